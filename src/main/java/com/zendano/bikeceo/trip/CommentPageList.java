/*
 * Shows the comment thread for one item and lets the user post comments and replies to it.
 * onResume starts a worker thread that fetches the first page, and articleCommentsJSon parses it
 * into maps in list. updatehandler then copies list into list_data, which the adapter reads, on
 * the main thread. Pulling up fetches the next page with the last shown pid as cursor, appends it
 * to list, and pullUphandler copies it across. A successful post raises postCount, reports it to
 * the detail screen and reloads the first page, while the static shouldRefresh flag decides
 * whether onResume reloads.
 */
package com.zendano.bikeceo.trip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.live.LiveDetailsActivity;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.sdk.Article_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in two modes picked by the is_section extra: "1" uses the section endpoints
 * (getCommentSectionsList, commentSection) with a numeric type code and sid, any other value uses
 * the article endpoints (get_comment_new, comment_article) keyed by aid.
 */
public class CommentPageList extends BaseActivity {

	private XListView listview;
	private Button returnBut;
	private EditText conmentContent;
	private Button commentBut;
	/**
	 * onResume reloads only while this is true and then clears it; onCreate, the return button and
	 * the back key set it again.
	 */
	public static boolean shouldRefresh = true;
	/**
	 * Set to true after a comment is posted successfully.
	 */
	public static boolean refresh = false;
	private String uid;
	private Handler mhandler;
	/**
	 * Scroll offsets saved when the list goes idle and restored by pullUphandler after a page
	 * load.
	 */
	private int scrolledX = 0;
	private int scrolledY = 0;
	/**
	 * Row count after the last load; if a pull-up leaves list_data at this size, no new rows came
	 * back and load-more is switched off.
	 */
	private int pullupStop;
	private String is_section;

	/**
	 * Created during field initialisation, so it handles messages on the main thread; an empty or
	 * null list leaves the displayed rows untouched, and the spinner hides either way.
	 */
	Handler updatehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (prgress != null) {
				prgress.setVisibility(View.GONE);
			}

			if (list != null) {
				if (list.size() > 0) {
					if (list_data == null) {
						list_data = new ArrayList<Map<String, Object>>();
					}
					if (list_data != null) {
						list_data.clear();
						list_data.addAll(list);
						setAdapter();
					}

					if (list_data.size() == 0) {
						listview.setPullLoadEnable(false);
					} else {
						// The first-page size becomes the baseline that pullUphandler compares
						// against.
						listview.setPullLoadEnable(true);
						pullupStop = list_data.size();
					}
				}
			}
		}
	};

	/**
	 * Because paging appends to list, list already holds every page loaded so far, so copying it
	 * whole into list_data is enough.
	 */
	Handler pullUphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			listview.scrollTo(scrolledX, scrolledY);

			if (list != null) {
				if (list.size() > 0) {
					if (list_data == null) {
						list_data = new ArrayList<Map<String, Object>>();
					}
					if (list_data != null) {
						list_data.clear();
						list_data.addAll(list);

						// Example: 10 rows after the first load, a pull-up gives 20 so the
						// baseline becomes 20; if the next pull-up still gives 20, load-more is
						// disabled.
						if (list_data.size() == pullupStop) {
							listview.setPullLoadEnable(false);
						} else {
							pullupStop = list_data.size();
						}
						// Setting the adapter again would put the list back at its top.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	private BikeCeoApp app = null;
	private Article_API articleAPI = new Article_API();
	/**
	 * Written by worker threads in articleCommentsJSon; list_data is the copy the adapter reads
	 * and is changed only by the two handlers.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	private String sid;
	private String articleIMG;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private ProgressDialog mdialog = null;
	private String type = null;
	private String postCount = null;
	private ProgressBar prgress = null;
	/**
	 * Pid and name of the comment being replied to, set by a row's reply button; currPid goes to
	 * commentSection as the parent and both are cleared after a successful post.
	 */
	private String currPid = null;
	private String currUserName = null;
	private String aid;
	/**
	 * The section's index on the detail screen, handed back with the new count.
	 */
	private int secPosition = -1;
	private int screenWidth;
	/**
	 * Fixed height of the header image, screen width divided by 1.5, e.g. 720 px wide gives 480.
	 */
	private int pictureHeight;

	private MyBaseAdapter adapter;
	private String content;

	/**
	 * Built once and reattached; reattaching scrolls the list back to its top.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new MyBaseAdapter();
		}

		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_comments);
		shouldRefresh = true;
		app = (BikeCeoApp) getApplication();
		// The intent's "uid" extra overwrites this below; if that extra is missing uid becomes
		// null and onResume falls back to the app's uid.
		uid = app.getUid();

		mhandler = new Handler();

		Bundle intent = this.getIntent().getExtras();
		sid = intent.getString("sid");
		content = intent.getString("content");
		articleIMG = intent.getString("articleIMG");
		uid = intent.getString("uid");
		is_section = intent.getString("is_section");
		aid = intent.getString("aid");
		type = intent.getString("type");
		// Bundle.getInt returns 0 when "position" is absent.
		secPosition = intent.getInt("position");
		postCount = intent.getString("post_count");

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		pictureHeight = (int) (screenWidth / 1.5);

		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);

		prgress = (ProgressBar) findViewById(R.id.pbar_section_comment_loading);
		listview = (XListView) findViewById(R.id.article_comments_listView);
		returnBut = (Button) findViewById(R.id.article_comments_returnBut);
		commentBut = (Button) findViewById(R.id.article_comments_commentBut);
		conmentContent = (EditText) findViewById(R.id.article_comments_commentContent);

		// Only pull-up paging is used; pull-to-refresh stays disabled.
		listview.setPullRefreshEnable(false);
		listview.setPullLoadEnable(true);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 当不滚动时
					// 记录当前滚动的位置
					scrolledX = listview.getScrollX();
					scrolledY = listview.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		listview.setXListViewListener(new XListView.IXListViewListener() {

			public void onRefresh() {
			}

			public void onLoadMore() {

				// The next-page fetch starts after a 2 s delay; onLoad stops the footer as soon as
				// the thread starts, and the rows appear later through pullUphandler.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (is_section.equals("1")) {
							Thread thread = new Thread(new My_pullUpRunnable());
							thread.start();
							onLoad();
						} else {
							Thread thread = new Thread(new My_pullUp2Runnable());
							thread.start();
							onLoad();
						}
					}
				}, 2000);
			}
		});

		MyListener listener = new MyListener();
		returnBut.setOnClickListener(listener);
		commentBut.setOnClickListener(listener);
	}

	/**
	 * Stops both header and footer animations and stamps the current time in year-month-day
	 * hour:minute form as the refresh time.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();

		SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");// 设置日期格式
		String date = df.format(new Date());
		listview.setRefreshTime(date);
	}

	/**
	 * The message is sent even when the fetch failed, so the spinner still hides.
	 */
	class My_updateRunnable implements Runnable {

		@Override
		public void run() {
			update();
			updatehandler.sendEmptyMessage(1);
		}

	}

	/**
	 * Maps type to the API code (trip 2, article 0, live 1); any other type, or a null type,
	 * fetches nothing.
	 */
	public void update() {
		if (type != null) {
			try {
				int iType = -1;
				if (type.equals("trip")) {
					iType = 2;
				} else if (type.equals("article")) {
					iType = 0;
				} else if (type.equals("live")) {
					iType = 1;
				}

				if (iType != -1) {
					// list is replaced before the request, so a failed request leaves it empty and
					// updatehandler keeps the old rows.
					list = new ArrayList<Map<String, Object>>();
					String response = articleAPI.getCommentSectionsList(iType,
							sid, "0", "10", null);

					if (response != null) {
						Log.i("response", response);

						// The literal response "false" is treated as a failed request.
						if (!response.equals("false")) {
							articleCommentsJSon(response, false);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class My_pullUpRunnable implements Runnable {

		@Override
		public void run() {
			pullUp();
			pullUphandler.sendEmptyMessage(1);
		}

	}

	/**
	 * Runs on a worker thread; uses the pid of the last displayed comment as the cursor, and does
	 * nothing when list_data is empty.
	 */
	public void pullUp() {

		String lastpid = null;
		if (list_data.size() >= 1) {
			if (list_data.size() >= 1) {
				lastpid = list_data.get(list_data.size() - 1).get("pid")
						.toString();
			}

			if (type != null) {
				int iType = -1;
				if (type.equals("trip")) {
					iType = 2;
				} else if (type.equals("article")) {
					iType = 0;
				} else if (type.equals("live")) {
					iType = 1;
				}

				if (iType != -1) {
					try {
						String response = articleAPI.getCommentSectionsList(
								iType, sid, "0", "10", lastpid);
						if (response != null && !response.equals("false")) {
							articleCommentsJSon(response, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	class My_update2Runnable implements Runnable {
		@Override
		public void run() {
			update2();
			updatehandler.sendEmptyMessage(1);
		}

	}

	/**
	 * Article-mode counterpart of update, keyed by aid with a null cursor.
	 */
	public void update2() {
		try {
			list = new ArrayList<Map<String, Object>>();
			String response = articleAPI.get_comment_new(aid, "0", "10", null);
			if (response != null && !response.equals("false")) {
				articleCommentsJSon(response, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class My_pullUp2Runnable implements Runnable {

		@Override
		public void run() {
			pullUp2();
			pullUphandler.sendEmptyMessage(1);
		}

	}

	/**
	 * Article-mode paging with the same last-pid cursor as pullUp.
	 */
	public void pullUp2() {

		String lastpid = null;
		if (list_data.size() >= 1) {
			if (list_data.size() >= 1) {
				lastpid = list_data.get(list_data.size() - 1).get("pid")
						.toString();
			}
			try {
				String response = articleAPI.get_comment_new(aid, "0", "10",
						lastpid);
				if (response != null && !response.equals("false")) {
					articleCommentsJSon(response, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expects a JSON array of objects and stores each under renamed keys (user_name to username,
	 * content to commentContent, uid to fuid). A missing key or bad element throws JSONException
	 * and stops the loop, keeping the rows added before it.
	 */
	public void articleCommentsJSon(String response, boolean isUpdateMore) {
		try {
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
			}

			// A first-page load replaces the contents, while paging appends to them.
			if (!isUpdateMore) {
				list.clear();
			}

			JSONArray jsonarray = new JSONArray(response);

			for (int i = 0; i < jsonarray.length(); i++) {

				Map<String, Object> map = new HashMap<String, Object>();

				JSONObject obj = jsonarray.getJSONObject(i);
				String avatar = obj.getString("avatar");
				String username = obj.getString("user_name");
				String commentContent = obj.getString("content");
				String pid = obj.getString("pid");
				String fuid = obj.getString("uid");

				Long createTime = obj.getLong("create_time");

				map.put("avatar", avatar);
				map.put("username", username);
				map.put("commentContent", commentContent);
				map.put("createTime", createTime);
				map.put("pid", pid);
				map.put("fuid", fuid);

				list.add(map);
			}
			Log.i("list", "" + list.size());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The return button closes the screen; the comment button posts the text as a new comment or
	 * as a reply to currPid.
	 */
	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == returnBut) {
				finish();
				shouldRefresh = true;
			} else if (v == commentBut) {
				// With no logged-in uid the login prompt is shown instead.
				if (uid != null) {
					final String commentContents = conmentContent.getText()
							.toString();
					// Rejects empty text and text that is only the "@name:" prefix inserted by a
					// reply button.
					if (!commentContents.equals("")
							&& !commentContents.equals("@" + currUserName
									+ ":")) {
						Tool tool = new Tool();
						if (!tool.isConnection(getApplicationContext())) {
							Toast.makeText(CommentPageList.this,
									"无网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
						} else {
							// The progress dialog shows first, and the request runs one second
							// later from a Handler on the main thread.
							mdialog = ProgressDialog.show(CommentPageList.this,
									"", "正在发送...", true);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if(is_section.equals("1"))
									{
										try {
											if (type == null) {
												mdialog.dismiss();
											} else {
												// Same type codes as update, plus diary as 3; an
												// unknown type just closes the dialog.
												int iType = -1;
												if (type.equals("article")) {
													iType = 0;
												} else if (type.equals("trip")) {
													iType = 2;
												} else if (type.equals("diary")) {
													iType = 3;
												} else if (type.equals("live")) {
													iType = 1;
												}

												if (iType == -1) {
													mdialog.dismiss();
												} else {
													String response = articleAPI.commentSection(iType, sid, null,
															uid, commentContents, currPid);
													// Besides null and "false", these quoted server
													// messages count as failure.
													if (!MyGlobal.isStringNull(response)
															&& !response.equals("false")
															&& !response
																	.equals("\"Uid Required\"")
															&& !response
																	.equals("\"Article Section ID Required\"")
															&& !response
																	.equals("\"Content Required\"")) {
														// Example: "5" becomes "6"; a null or non-numeric
														// count throws, and the catch closes the dialog.
														postCount = ""
																+ (Integer
																		.valueOf(postCount) + 1);
														// Pushes the new count to the open detail screen's
														// entry at secPosition so its list stays in step.
														if (type.equals("trip")) {
															if (TripDetailsActivity.instance != null) {
																TripDetailsActivity.instance
																		.setSectionComment(
																				postCount,
																				secPosition);
															}
														} else if (type
																.equals("live")) {
															if (LiveDetailsActivity.instance != null) {
																LiveDetailsActivity.instance
																		.setSectionComment(
																				postCount,
																				secPosition);
															}
														}

														Thread thread = new Thread(
																new My_updateRunnable());
														thread.start();
														conmentContent
																.setText("");
														conmentContent
																.clearFocus();
														refresh = true;
														mdialog.dismiss();

														// Clearing the reply target makes the next post a
														// top-level comment.
														currPid = null;
														currUserName = null;

														Toast.makeText(
																getApplicationContext(),
																"评论成功", 1000).show();
													} else {
														Toast.makeText(
																getApplicationContext(),
																"评论失败", 1000).show();
														mdialog.dismiss();
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											mdialog.dismiss();
										}
									
									}else{
										try {
											String response = articleAPI
													.comment_article(uid, aid,
															commentContents,
															null);
											// Article mode sends no parent id, so replies are not
											// threaded here.
											if (response != null && !response.equals("false")) {

												Thread thread_comment = new Thread(
														new My_update2Runnable());
												thread_comment.start();
												refresh = true;

												mdialog.dismiss();
												Toast.makeText(
														getApplicationContext(),
														"评论成功", 1000).show();

												postCount = ""
														+ (Integer
																.valueOf(postCount) + 1);

												// Rebinds the current rows right away so the header
												// shows the raised count; the reload thread sends
												// its own message when it finishes.
												updatehandler.sendEmptyMessage(0);
											} else {
												mdialog.dismiss();
											}
										} catch (Exception e) {
											e.printStackTrace();
											mdialog.dismiss();
										}


									}
									
									
								}
							}, 1000);
						}
					} else {
						// Shows the error on the input field itself.
						conmentContent.setError("评论内容不能为空！");
					}
				} else {
					go_to_login();
				}
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Repeated key events are ignored; the event still goes on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			finish();
			shouldRefresh = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button opens MyLogin; after returning, onResume reads the uid from the app if
	 * it is still null.
	 */
	public void go_to_login() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("您尚未登录!是否登陆？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				Intent intent = new Intent(CommentPageList.this, MyLogin.class);
				startActivity(intent);

			}
		});

		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	protected void onResume() {

		if (uid == null) {
			uid = app.getUid();
		}

		// Returning from login or a profile screen reloads only if something set the flag again.
		if (shouldRefresh) {
			if (is_section.equals("1")) {
				Thread thread = new Thread(new My_updateRunnable());
				thread.start();
			} else {
				Thread thread_comment = new Thread(new My_update2Runnable());
				thread_comment.start();
			}

			shouldRefresh = false;
		}

		super.onResume();
	}

	/**
	 * Row 0 is the header; row n shows list_data[n - 1], so getCount is size + 1, e.g. 3 comments
	 * give 4 rows.
	 */
	class MyBaseAdapter extends BaseAdapter {

		public int getCount() {
			return list_data.size() + 1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder mHolder = null;

			// The holder caches only the two image views; the other views are looked up on every
			// call.
			if (convertView == null) {
				convertView = (FrameLayout) getLayoutInflater().inflate(
						R.layout.adapter_articlecomments, null);

				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView
						.findViewById(R.id.adapter_articlecomments_img);
				mHolder.imgContent = (ImageView) convertView
						.findViewById(R.id.adapter_articlecomments_contentimg);
				mHolder.imgContent.setAdjustViewBounds(true);
				mHolder.imgContent.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mHolder.imgContent.setMaxHeight(pictureHeight);
				mHolder.imgContent.setMinimumHeight(pictureHeight);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			RelativeLayout relayoutLayout = (RelativeLayout) convertView
					.findViewById(R.id.adapter_articlecomments_relativeLayout);

			LinearLayout linearLayout = (LinearLayout) convertView
					.findViewById(R.id.adapter_articlecomments_linearLayout);

			TextView contents = (TextView) convertView
					.findViewById(R.id.adapter_articlecomments_conetnts);

			TextView userName = (TextView) convertView
					.findViewById(R.id.adapter_articlecomments_username);

			Button replyBut = (Button) convertView
					.findViewById(R.id.adapter_articlecomments_reply);

			TextView createTime = (TextView) convertView
					.findViewById(R.id.adapter_articlecomments_time);

			TextView tvPostCount = (TextView) convertView
					.findViewById(R.id.tv_section_comment_count);

			// The header row hides the comment layout and shows the item's image, text and comment
			// count.
			if (position == 0) {
				relayoutLayout.setVisibility(View.GONE);
				linearLayout.setVisibility(View.VISIBLE);
				// The string "null" in articleIMG means no image, so the default drawable is used.
				if (!articleIMG.equals("null")) {
					if (mHolder.imgContent != null) {
						imgDownloader.download(articleIMG, mHolder.imgContent);
					}
				} else {
					mHolder.imgContent.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.defaultimage));
				}

				contents.setText(content);

				if (tvPostCount != null && !MyGlobal.isStringNull(postCount)) {
					tvPostCount.setText(postCount + "条评论");
				}
			} else {
				relayoutLayout.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.GONE);

				String avatarURL = list_data.get(position - 1).get("avatar")
						.toString();

				if (mHolder.imgHeader != null
						&& !MyGlobal.isStringNull(avatarURL)) {
					imgDownloader.download(avatarURL, mHolder.imgHeader);
				}

				// Text is name + ":  " + " " + content; the span colours the first
				// sUserName.length() - 1 characters, e.g. for "Ann:  " (6 chars) indices 0 to 4.
				String sUserName = (list_data.get(position - 1).get("username")
						.toString() + ":  ");
				String postContent = sUserName
						+ " "
						+ (list_data.get(position - 1).get("commentContent")
								.toString());

				SpannableString ss = new SpannableString(postContent);
				ss.setSpan(new ForegroundColorSpan(Color.rgb(103, 192, 206)),
						0, sUserName.length() - 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				userName.setText(ss);

				// createTime was stored as a Long by articleCommentsJSon, so the cast matches;
				// Tool formats the value.
				createTime.setText(new Tool().get_publish_Time(((Long) list_data
						.get(position - 1).get("createTime")).longValue()));

				// Stores the target's pid and name and prefills "@name:"; posting then sends
				// currPid as the parent.
				replyBut.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (uid != null) {
							currPid = list_data.get(position - 1).get("pid")
									.toString();
							currUserName = list_data.get(position - 1)
									.get("username").toString();
							conmentContent.setText("@" + currUserName + ":");
						} else {
							go_to_login();
						}
					}
				});

				// Opens the commenter's profile with fuid and tab 3, only while both static flags
				// allow it.
				mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (HomePage.can_homepage && MineTabsActivity.can_homepage) {
							Intent intent = new Intent(CommentPageList.this,
									HomePage.class);
							intent.putExtra("fuid", list_data.get(position - 1)
									.get("fuid").toString());
							intent.putExtra("tab", 3);
							startActivity(intent);
						}
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;
			public ImageView imgContent = null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned "reply_ok" raises the count by one and reloads the first page.
		if (resultCode == Activity.RESULT_OK) {
			boolean isReplyOk = data.getBooleanExtra("reply_ok", false);

			if (isReplyOk) {
				postCount = String.valueOf(Integer.valueOf(postCount) + 1);

				Thread thread = new Thread(new My_updateRunnable());
				thread.start();
			}
		}
	}
}
