/*
 * Shows the comment list for one item (an activity, or an article of type diary, live or trip),
 * lets the user post a new comment or a reply, and keeps the comment counter in sync. Loads run on
 * worker threads: MyRunnable or MyRunnable1 fill the shared list, then send a message to handler
 * or handler1, which copy list into list_data on the main thread for MyBaseAdapter to draw.
 * Posting runs on the main thread after a short delay and starts a fresh MyRunnable load when it
 * succeeds. Intent extras read in init decide every branch later: activity or article, and new
 * comment or reply.
 */
package com.zendano.bikeceo.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.zendano.bikeceo.live.LiveDetailsActivity;
import com.zendano.bikeceo.mine.DiaryActivity;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.bikeceo.trip.CommentPageList;
import com.zendano.bikeceo.trip.TripDetailsActivity;
import com.zendano.dal.NewPicture;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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

public class CommentPage extends BaseActivity{
	private BikeCeoApp app = null;
	
	private Activity_API api2 = new Activity_API();
	private Button btnReturn;
	private String postTitle = null;
	private String postCount = null;
	private TextView tvPostCount = null;
	private TextView tvTitle = null;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera result from a gallery pick.
	 */
	private static int RESULT_LOAD_TAKEPHOTO = 1;
	private static int RESULT_LOAD_IMAGE = 2;
	/**
	 * After onActivityResult at most one of newCapturePhotoPath and picturePath is non-empty,
	 * because a gallery pick clears the captured path; the send branches test exactly these
	 * combinations.
	 */
	private String newCapturePhotoPath = ""; 
	private String picturePath = "";
	private CharSequence temp;// text before the change
    private int selectionStart; // cursor start position
    private int selectionEnd;  // cursor end position
    private boolean isEdit = true;
    private List<String> fileList = new ArrayList<String>();
    private NewPicture pictureStore = new NewPicture(); 
	private String aid;
	private EditText writeThing;
    private Button sendBut;
    private Bundle intent;
    /**
     * True when the screen was opened to answer a specific comment; pid and user_name are then
     * read from the extras and the send button takes the reply path.
     */
    private boolean isreply; 
    private String pid ;
    /**
     * Selects the Article_API (with article_type) instead of the Activity_API for loading, posting
     * and back navigation.
     */
    private boolean is_article; 
    private String uid ;

    /**
     * Static flag, set to true each time init runs, so other screens can read it without a
     * reference to this activity.
     */
    public static boolean need_intent_uid = false;
    private ProgressDialog mdialog ;
    private Button photograph;// take a photo
    private Button picture;// pick from the album
	private String user_name;
	
    /**
     * Filled on worker threads by updateComment/updateMore: index 0 is a header map with TYPE 1
     * and each later entry a comment map with TYPE 2. Only the handlers copy it into list_data.
     */
    private List<Map<String, Object>> list = null;
    /**
     * The adapter's backing list; it is written only on the main thread by the handlers, so the
     * adapter never sees list while a worker is still adding to it.
     */
    private List<Map<String, Object>> list_data = null;
    private ImageDownloader imgDownloader = new ImageDownloader();
    /**
     * History of connectivity checks as "1"/"0" strings; init adds the first entry, so onResume
     * always has at least two entries to compare.
     */
    private ArrayList<String> netlist = new ArrayList<String>();
	private XListView listview;
	private ProgressBar pbarLoading = null;
	private Handler handler2 = null;
	/**
	 * Tells the parser whether to rebuild list from its header (false, first page) or append to it
	 * (true, load more).
	 */
	private boolean bUpdateMore = false;
	private MyBaseAdapter adapter = null;
	private int lastPosition = 0;
	private String lastpid = "";
	/**
	 * Scroll offsets saved when scrolling stops, so handler1 can put the list back in place after
	 * appending a page.
	 */
	private int scrolledX;
	private int scrolledY;
	
	private String article_type = null;
	private Article_API articleApi = null;
	 
	/**
	 * Target of an in-list reply: set by a row's reply button, sent as the parent pid of a new
	 * comment, and cleared after a successful post.
	 */
	private String currPid = null;
	private String currUserName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.commentpage);
		app = (BikeCeoApp) this.getApplication();
		init();
		
	}
	
	@Override
	protected void onResume() {
		// Records the current connectivity and reloads the first page when the state changed since
		// the previous check (for example "0" then "1"), or when CommentPageList.refresh was
		// raised elsewhere.
		String s = "0";
		if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
			s = "1";
		}
		netlist.add(s);
		if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
			// reload when the connection state has changed since the last check
			if (!netlist.get(netlist.size() - 1).equals(netlist.get(netlist.size() - 2))) {
				Thread t = new Thread(new MyRunnable());
				t.start();
			}
			// The flag is reset before the load starts, so one request to refresh triggers exactly
			// one reload.
			if (CommentPageList.refresh) {
				CommentPageList.refresh = false;
				Thread t = new Thread(new MyRunnable());
				t.start();
			}
		}else{
			Toast.makeText(this, "\u65e0\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}
	
	/**
	 * First-page load: clears bUpdateMore so updateComment rebuilds list from the header, then
	 * hands off to handler on the main thread.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			bUpdateMore = false;
			updateComment();
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Main-thread side of a first-page load; an empty or missing result leaves list_data and the
	 * screen as they were and only hides the spinner.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((list != null) && (list.size() > 0)) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					// setAdapter reattaches the adapter, which redraws the list from its top.
					setAdapter();
				}
			}
			pbarLoading.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Main-thread side of load-more; it keeps the current adapter and only notifies it, restoring
	 * the saved scroll offsets first.
	 */
	Handler handler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((list != null) && (list.size() > 0)) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					listview.scrollTo(scrolledX,scrolledY);
					adapter.notifyDataSetChanged();
				}
			}
			pbarLoading.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Reads the intent extras, prepares the reply prefix, builds the views and list, then starts
	 * the first load only when connected. The first netlist entry it adds is what onResume
	 * compares against.
	 */
	private void init() {
		need_intent_uid = true;
		writeThing = (EditText) this.findViewById(R.id.commentpage_txt);
		// getExtras() is used without a null check, so this screen expects to be started with
		// extras.
		intent = this.getIntent().getExtras();
		isreply = intent.getBoolean("isreply");
		article_type = intent.getString("article_type");
		Log.i("\u63a5\u6536", "" + isreply);
		
		is_article = intent.getBoolean("is_article");
		
		aid = intent.getString("aid");
		uid = intent.getString("uid");
		postTitle = intent.getString("title");
		postCount = intent.getString("post_count");
		
		Log.i("\u63a5\u6536",""+aid);
		// For a reply the box is prefilled with a prefix plus the target's user name and a colon,
		// and the cursor is moved to the end.
		if(isreply){
			user_name = intent.getString("user_name");
			pid = intent.getString("pid");
			String replyText = "\u56de\u590d@" + user_name + ":";
			writeThing.setText(replyText);
			// lastIndexOf("") returns the string length, so for a prefix of 10 characters the
			// cursor lands at index 10, after the colon.
			writeThing.setSelection(replyText.lastIndexOf(""));
			Log.i("\u63a5\u6536", "" + pid);
		}
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		handler2 = new Handler();
		adapter = new MyBaseAdapter();
		
		initView();
		initList();
		String s = "0";
		if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
    		
    		s = "1";
    	}
    	netlist.add(s);
      if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
    		
			Thread t = new Thread(new MyRunnable());
			t.start();
		}
	}

	
	
	
	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_comment_title);
		tvPostCount = (TextView) findViewById(R.id.tv_comment_count);
		listview = (XListView) findViewById(R.id.read_function_listView);
		pbarLoading = (ProgressBar) findViewById(R.id.pbar_comment_list_loading);
		sendBut = (Button) this.findViewById(R.id.commentpage_sendBut);
		btnReturn = (Button) this.findViewById(R.id.commentpage_returnBut);
    	
		MyListener listener = new MyListener();
		sendBut.setOnClickListener(listener);
		btnReturn.setOnClickListener(listener);
		
		// Caps the comment at 256 characters: a change that pushes the text past the limit shows
		// an error and removes the character just typed.
		writeThing.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				// Keeps the text as it was before the edit; afterTextChanged reads its length to
				// decide whether to trim.
				temp = s;

			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = writeThing.getSelectionStart();
				selectionEnd = writeThing.getSelectionEnd();
				
				Log.i("gongbiao1","" + selectionStart);
				Log.i("temp.length","" + temp.length());
				if (temp.length() > 256) {
						writeThing.setError("\u8bc4\u8bba\u4e0d\u80fd\u8d85\u8fc7256\u4e2a\u5b57\u7b26");
						// Deletes from one character before the cursor to the selection end, so
						// with the cursor at 257 the character at index 256 goes. Re-setting the
						// text resets the cursor, so the saved start position is restored right
						// after.
						s.delete(selectionStart-1, selectionEnd);
						int tempSelection = selectionStart;
						writeThing.setText(s);
						writeThing.setSelection(tempSelection);
				}
			}

		});
		  // Title and count come from the extras; a missing value leaves the layout's own text in
		  // place.
		  if (!MyGlobal.isStringNull(postTitle) && (tvTitle != null)) {
		  tvTitle.setText(postTitle); }
		  
		  if (!MyGlobal.isStringNull(postCount) && (tvPostCount != null)) {
			  tvPostCount.setText(postCount+"\u6761\u8bc4\u8bba"); 
			  }
			 
		  
	}
	
	private void initList() {
		list_data = new ArrayList<Map<String, Object>>();
		// Only the idle state (0) is handled, so the offsets handler1 restores are the ones from
		// the last time scrolling stopped.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			 
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
				if (scrollState == 0) {
					scrolledX = listview.getScrollX();
					scrolledY = listview.getScrollY();
			}
			 
			}
			 
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
			 
			}
			 
			});
		// Enables the footer that fires onLoadMore; pull-down calls onRefresh.
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Both listeners wait 2000 ms, then start the load on a worker thread or show a
				// toast when offline.
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
					    		Thread t = new Thread(new MyRunnable());
								t.start();
						}else{
						 	Toast.makeText(CommentPage.this, "\u65e0\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT).show();
						}
						// onLoad runs right after the thread starts, so the pull indicators stop
						// before the data arrives; the handlers refresh the rows later.
						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
							Thread t = new Thread(new MyRunnable1());
							t.start();
						}else{
						 	Toast.makeText(CommentPage.this, "\u65e0\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
	}
	/**
	 * Load-more: appends the next page through updateMore and reports to handler1, which keeps the
	 * scroll position.
	 */
	class MyRunnable1 implements Runnable {
		@Override
		public void run() {
				updateMore();
			handler1.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Fetches the comments after the last row shown and appends them to list. Activities ask for
	 * 10 rows and articles for 30, with the last pid as the paging cursor.
	 */
	private void updateMore() {
		bUpdateMore = true;
		String response = null;
		try {
			// The cursor is the pid of the last row in list_data; when that row is the header map
			// it has no pid, toString throws, and the catch below leaves response null, so nothing
			// is appended.
			lastPosition = list_data.size();
			lastpid = list_data.get(list_data.size()-1).get("pid").toString(); 
			if (!is_article) {
				// shutdownConnection is called after each request on this path; updateComment does
				// not call it.
				response = api2.get_comment_new(aid,"0","10",lastpid);
				api2.shutdownConnection();
			} else {
				if (articleApi == null) {
					articleApi = new Article_API();
				}
				// article type codes: live 1, trip 2, diary 3
				int articleType = -1;
				if (article_type.equals("diary")) {
					articleType = 3;
				} else if (article_type.equals("live")) {
					articleType = 1;
				} else if (article_type.equals("trip")) {
					articleType = 2;
				}
				if (articleType == -1) {
					return;
				}
				
				// The type codes match updateComment and commentArticle: live 1, trip 2, diary 3.
				// Any other article_type returns before anything is fetched.
				response = articleApi.getArticleCommentList(articleType, aid, "0", "30", lastpid);
				articleApi.shutdownConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!MyGlobal.isStringNull(response)) {
			// bUpdateMore is true here, set at the top, so the header rebuild is skipped and new
			// rows are added after the existing ones.
			if(bUpdateMore != true){
				  if(list == null) { 
					  list = new ArrayList<Map<String, Object>>(); }
					    list.clear(); 
					    Map<String, Object> map1 = new HashMap<String,Object>();
					    map1.put("TYPE", 1); list.add(map1); 
			  		}
			   
			if (!response.equals("false")) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("user_name",item.getString("user_name"));
						map.put("pid", item.getString("pid"));
						map.put("content", item.getString("content"));
						map.put("create_time", item.getLong("create_time"));
						map.put("avatar", item.getString("avatar"));
						map.put("TYPE", 2);
						list.add(map);
					}
					Log.i("list", "" + list.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Stops both pull indicators and stamps the header with the current time in a local date
	 * format.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5  HH:mm");
		String date = sDateFormat.format(new java.util.Date());
		listview.setRefreshTime(date);
	}
	
	/**
	 * Called from handler after each first-page load: setting the adapter again and notifying
	 * makes the list redraw from list_data.
	 */
	public void setAdapter() {
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * One listener serves the send, return and photo buttons and tells them apart by reference.
	 */
	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == sendBut) {
				if(!new Tool().isConnection(CommentPage.this.getApplicationContext())){
					Toast.makeText(CommentPage.this, "\u65e0\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", Toast.LENGTH_SHORT).show();
				}else{
						final String wrtieStr = writeThing.getText().toString();
						// Rejects an empty box and a box that holds only the in-list reply prefix
						// "@name:" that a row's reply button writes.
						if(wrtieStr.equals("") ||wrtieStr.equals("@" + currUserName + ":") ||wrtieStr == null){
							Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
						}else{
							    // The progress dialog stays up until each path below dismisses it.
							    // The post runs 1000 ms later on the main thread through a local
							    // Handler.
							    mdialog=ProgressDialog.show(CommentPage.this,"", "\u6b63\u5728\u53d1\u9001...",true);
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
										// Four cases: new comment on an article goes to
										// commentArticle, new comment on an activity goes to
										// comment_artivity, and a reply goes to
										// replyArticleComment or comment_artivity with the pid
										// from the extras.
										if (!isreply) {
											if (is_article) {
												commentArticle(wrtieStr);
											} else {
												Log.i("Tab", "\u8bc4\u8bba\u6d3b\u52a8");
												String response = null;
				
												try {
													Log.i("picturePath", "" + picturePath);
													Log.i("newCapturePhotoPath",""+ newCapturePhotoPath);
													// All three branches make the same call without
													// image data. When both paths are set, none runs,
													// response stays null, and only the dialog is
													// dismissed.
													if (newCapturePhotoPath.equals("")&& !picturePath.equals("") ) {
														Log.i("picturePath", "\u672c\u5730\u56fe\u7247\u53d1\u9001");
														Log.i("uid", "" + uid);
														response = api2.comment_artivity(aid,uid, "",wrtieStr,currPid);
													} else if(!newCapturePhotoPath.equals("")&&picturePath.equals("")){
														response = api2.comment_artivity(aid,uid, "",wrtieStr,currPid);
													} else if(newCapturePhotoPath.equals("")&&picturePath.equals("")){
														response = api2.comment_artivity(aid,uid, "",wrtieStr,currPid);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
				
												// A null response (request threw) only closes the
												// dialog. "false" shows a failure toast; anything
												// else counts as success.
												if (response != null) {
													if (!response.equals("false")) {
														mdialog.dismiss();
														currPid = null;
														currUserName = null;
														Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u6210\u529f",Toast.LENGTH_SHORT).show();
														writeThing.setText("");
		
														try {
															// Integer.valueOf throws for a missing or
															// non-numeric count; the catch keeps the old label,
															// so a count of "5" becomes "6" and anything else
															// stays as it was.
															postCount = String.valueOf(Integer.valueOf(postCount) + 1);
															tvPostCount.setText(postCount+"\u6761\u8bc4\u8bba");
														} catch (Exception e) {
															e.printStackTrace();
														}
														
														// Pushes the new count to a live details screen when
														// one is registered, then reloads the first page so
														// the new comment appears.
														if (LiveDetailsActivity.instance != null ) {
															if(!MyGlobal.isStringNull(postCount)){
																LiveDetailsActivity.instance.setComment(postCount);
															}
														}
														
														if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
												    		Thread t = new Thread(new MyRunnable());
															t.start();
														}

													} else {
														mdialog.dismiss();
														Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u5931\u8d25",Toast.LENGTH_SHORT).show();
													}
				
												} else {
													mdialog.dismiss();
												}
											}
										} else if (isreply) {
											if (is_article) {
												replyArticleComment(wrtieStr, pid);
											} else {
												String response = null;
												try {
													Log.i("uid",""+ uid);
													Log.i("pid", "" + pid);
													// Same call for each path combination, but with the
													// pid taken from the extras instead of currPid.
													if (newCapturePhotoPath.equals("")&& !picturePath.equals("")) {
														response = api2.comment_artivity(aid, uid, "",wrtieStr, pid);
													} else if (!newCapturePhotoPath.equals("")&& picturePath.equals("")) {
														response = api2.comment_artivity(aid, uid, "",wrtieStr, pid);
													} else if (newCapturePhotoPath.equals("")&& picturePath.equals("")) {
														response = api2.comment_artivity(aid, uid, "",wrtieStr, pid);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
				
												if (response != null) {
													Log.i("\u56de\u590d\u6d3b\u52a8\u8bc4\u8bba",""+ response);
													if (!response.equals("false")) {
														Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u6210\u529f",Toast.LENGTH_SHORT).show();
														// After a successful reply to an activity comment,
														// the screen opens ActivityDetailsActivity for the
														// same aid and uid and closes itself, without
														// reloading here.
														Intent intent = new Intent(CommentPage.this,ActivityDetailsActivity.class);
														Log.i("aid", "" + aid);
														intent.putExtra("aid", aid);
														intent.putExtra("uid", uid);
														startActivity(intent);
														overridePendingTransition(R.anim.fade,R.anim.hold);
														mdialog.dismiss();
														CommentPage.this.finish();
				
													} else {
														mdialog.dismiss();
														Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u5931\u8d25",Toast.LENGTH_SHORT).show();
				
													}
												} else {
													mdialog.dismiss();
												}
											}
										}
									}
									}, 1000);
						}
				
				  }
			} else if (v == photograph) {
				if (app != null) {
					// Files go in bikeceo_pic under the app directory; an old picture directory is
					// renamed to it first, and the directory is created when missing.
					String sPicDirOld = app.getAppDir() + "/data/picture";
					String sPicDir = app.getAppDir() + "/data/bikeceo_pic";
					
					try{
						File file0 = new File(sPicDirOld);
						File file = new File(sPicDir);
						if (file0.exists()) {
							file0.renameTo(file);
						}
						if(!file.exists()){
							file.mkdirs();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Date date = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					// File name from the current time, pattern yyyy-MM-dd_HH-mm-ss.jpg; two
					// captures in the same second get the same name.
					newCapturePhotoPath = sPicDir + "/" + formatter.format(date) + ".jpg";
					// The path is saved in pictureStore as well as in the field, and
					// onActivityResult reads it back from there when the camera returns OK.
					pictureStore.write_picturePath(getApplicationContext(),newCapturePhotoPath);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(newCapturePhotoPath)));
					startActivityForResult(intent, RESULT_LOAD_TAKEPHOTO);
				}
			} else if (v == picture) {
				// Gallery pick from external images; the returned content Uri is resolved to a
				// file path in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, RESULT_LOAD_IMAGE);
			} else if(v == btnReturn){
				CommentPage.this.finish();
			}
		}
	}
	
	public void updateArticleComment() {
		
	}
	
	/**
	 * Loads the first page of comments into list.
	 */
	public void updateComment() {
		// Runs on a worker thread from MyRunnable; writes only list, never the adapter's
		// list_data.
		String response = null;

		try {
			if (!is_article) {
				// First page: empty cursor, 30 rows.
				response = api2.get_comment_new(aid, "0", "30", "");
			} else {
				if (articleApi == null) {
					articleApi = new Article_API();
				}
				// article_type must be "diary", "live" or "trip"; any other value returns with
				// list untouched, and a null value throws, which the catch turns into a null
				// response.
				int articleType = -1;
				if (article_type.equals("diary")) {
					articleType = 3;
				} else if (article_type.equals("live")) {
					articleType = 1;
				} else if (article_type.equals("trip")) {
					articleType = 2;
				}
				if (articleType == -1) {
					return;
				}
				
				response = articleApi.getArticleCommentList(articleType, aid, "0", "30", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("response", "" + response);
		if (!MyGlobal.isStringNull(response)) {
			// bUpdateMore is false on this path (MyRunnable clears it), so list is cleared and
			// restarted with the TYPE 1 header map; the adapter hides that row.
			if(bUpdateMore != true){
				  if(list == null) { 
					  list = new ArrayList<Map<String, Object>>(); }
					    list.clear(); 
					    Map<String, Object> map1 = new HashMap<String,Object>();
					    map1.put("TYPE", 1); list.add(map1); 
			  		}
			   
			// A "false" response leaves list as just the header; handler then copies that single
			// row, so the list shows no comments.
			if (!response.equals("false")) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("user_name",item.getString("user_name"));
						map.put("pid", item.getString("pid"));
						map.put("content", item.getString("content"));
						map.put("create_time", item.getLong("create_time"));
						map.put("avatar", item.getString("avatar"));
						map.put("TYPE", 2);
						list.add(map);
					}
					Log.i("list", "" + list.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Posts a comment directly on the article.
	 * 
	 * @param content
	 */
	private void commentArticle(String content) {
		// Runs on the main thread inside the send runnable, so the request blocks the UI until it
		// returns. currPid, from a row's reply button, is passed as the parent comment when set.
		if (articleApi == null) {
			articleApi = new Article_API();
		}
		if (articleApi != null) {
			if (article_type != null && !article_type.equals("")) {
				int articleType = -1;
				if (article_type.equals("diary")) {
					articleType = 3;
				} else if (article_type.equals("live")) {
					articleType = 1;
				} else if (article_type.equals("trip")) {
					articleType = 2;
				}
				if (articleType == -1) {
					return;
				}
				String response = null;
				try {
					// The null argument is passed where the activity call passes an empty string.
					response = articleApi.commentArticle(articleType, aid, null, uid, content, currPid);
					articleApi.shutdownConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (response != null && !response.equals("")) {
					mdialog.dismiss();
					writeThing.setText("");
					currPid = null;
					currUserName = null;
					// The count is bumped only when it is present and numeric; otherwise the label
					// and the details screen get the unchanged value.
					if (!MyGlobal.isStringNull(postCount) && MyGlobal.isNumeric(postCount)) {
						postCount = String.valueOf(Integer.valueOf(postCount) + 1);
					}
					if (!MyGlobal.isStringNull(postCount)) {
						tvPostCount.setText(postCount+"\u6761\u8bc4\u8bba");
					}
					
					// The new count goes to the details screen matching the article type through
					// its static instance, which is used without a null check.
					if (article_type.equals("diary")) {
						DiaryActivity.instance.setComment(postCount);
					} else if (article_type.equals("live")) {
						LiveDetailsActivity.instance.setComment(postCount);
					} else if (article_type.equals("trip")) {
						TripDetailsActivity.instance.setComment(postCount);
					}
					
					LiveDetailsActivity instance = LiveDetailsActivity.instance;
					 Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u6210\u529f", Toast.LENGTH_SHORT).show();					
																 
						if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
				    		Thread t = new Thread(new MyRunnable());
							t.start();
						}
					
				} else {
					mdialog.dismiss();
					Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u5931\u8d25", Toast.LENGTH_SHORT).show();

				}
			}
		}
	}
	
	/**
	 * Replies to a comment on the article; only diaries are supported.
	 * 
	 * @param content
	 */
	private void replyArticleComment(String content, String pid) {
		// Replies to the comment whose pid came from the intent extras. Only the diary type is
		// handled; other types return without dismissing the dialog the caller opened.
		if (articleApi == null) {
			articleApi = new Article_API();
		}
		if (articleApi != null) {
			if (article_type != null && !article_type.equals("")) {
				int articleType = -1;
				if (article_type.equals("diary")) {
					articleType = 3;
				}
				if (articleType == -1) {
					return;
				}
				String response = null;
				try {
					// 3 is the diary code used elsewhere in this class; the check above guarantees
					// article_type is "diary" here.
					response = articleApi.commentArticle(3, aid, null, uid, content, pid);
					articleApi.shutdownConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (response != null && !response.equals("")) {
					mdialog.dismiss();
					Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u6210\u529f", Toast.LENGTH_SHORT).show();
					if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
			    		Thread t = new Thread(new MyRunnable());
						t.start();
					}
					
				} else {
					mdialog.dismiss();
					Toast.makeText(CommentPage.this, "\u8bc4\u8bba\u5931\u8d25", Toast.LENGTH_SHORT).show();

				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera result only restores the path saved before launch; a cancelled capture leaves
		// newCapturePhotoPath as it was.
		if (requestCode == RESULT_LOAD_TAKEPHOTO) {
			Log.i("resultCode", "" + resultCode);
			if (resultCode == RESULT_OK) {
				newCapturePhotoPath = pictureStore.get_picturePath(getApplicationContext());
				Log.i("PATH", "\u6709\u6728\u6709" + newCapturePhotoPath);
			}
		} else if (requestCode == RESULT_LOAD_IMAGE&& resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			// Queries the DATA column of the picked image to get its file path; the cursor is read
			// at its first row and closed afterwards.
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

			picturePath = cursor.getString(columnIndex);
			Log.i("picturePath", "" + picturePath);
			// Clearing the captured path keeps the two sources apart, so picturePath alone
			// describes the chosen picture.
			newCapturePhotoPath = "";
			cursor.close();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scales to newWidth while keeping the aspect ratio, and recycles the source bitmap, so
	 * callers must not use the bitmap they passed in.
	 */
	public static Bitmap ResizeBitmap(Bitmap bitmap,int newWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Example: 800x600 at newWidth 400 gives ratio 0.75, newHeight 300, and a scale of 0.5 on
		// both axes.
		float temp = (float) height / width;
		// keep the aspect ratio at the new width
		int newHeight = (int) (newWidth * temp);
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		bitmap.recycle();
		return resizedBitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled; key repeats go straight to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (is_article && !"trip".equals(article_type)) {
				// A live or diary page goes back to its details screen, still underneath.
				CommentPage.this.finish();
			} else if(is_article){
				// A trip page returns to TripDetailsActivity here.
				Intent intent = new Intent(this, TripDetailsActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("uid", uid);
				Log.i("\u56de\u9000", "" + uid);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				CommentPage.this.finish();	
			}else{
				Intent intent = new Intent(this,
						ActivityDetailsActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("uid", uid);
				Log.i("\u56de\u9000", "" + uid);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				CommentPage.this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Decodes a picture from a file path, sampling it down when the file is large. A missing file
	 * leaves the length at 0, so the decode uses sample size 1.
	 */
	private Bitmap getimage(String srcPath) {	    	     	      
	    BitmapFactory.Options newOpts = new BitmapFactory.Options();
	    newOpts.inJustDecodeBounds = false;
	    Bitmap bitmap = null;
			    int fileLen = 0;
			    FileInputStream fis;
				try {
				    File file=new File(srcPath);  
				    fis = new FileInputStream(file);
				   
				    // available() gives the file length in bytes
				    fileLen = fis.available();
				    
				} catch (FileNotFoundException e) {
				    e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// sample files over 1 MB down to a third
				if(fileLen>1024*1024){  
				    // With inSampleSize 3 the decoder reads every third pixel in each direction,
				    // roughly a ninth of the pixels; files up to 1048576 bytes decode at full
				    // size.
				    newOpts.inSampleSize=3;  
				}else{  
				    newOpts.inSampleSize=1;                  
				}  
	    bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
	    
		return bitmap;
	}
	
	/**
	 * Draws list_data rows: a TYPE 1 header row with both layouts hidden, or a TYPE 2 comment row
	 * with name, text, time, avatar and a reply button.
	 */
	class MyBaseAdapter extends BaseAdapter {
		private ViewHolder mHolder = null;
		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The holder caches only the avatar view; the other views are looked up on every call,
		 * whether the row view is new or recycled.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_comment_activity, null);
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.adapte_comment2_img);
				convertView.setTag(mHolder);
				
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final TextView user_name = (TextView) convertView.findViewById(R.id.adapte_comment2_username);
			TextView view =  (TextView) convertView.findViewById(R.id.adapte_comment2_conetnt);
			
			TextView create_time = (TextView) convertView.findViewById(R.id.adapte_comment2_time);
			final ImageView commentPic = (ImageView) convertView.findViewById(R.id.adapte_comment2_cimg);
			Button replyBut = (Button) convertView.findViewById(R.id.adapte_comment2_reply);
			final LinearLayout inearLayout = (LinearLayout) convertView.findViewById(R.id.adapter_comment2_position0);
			final RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.adapter_comment2_position);
			// TYPE is always present: updateComment and updateMore set it on every map they add.
			int type = (Integer) list_data.get(position).get("TYPE");
			// type 1 is the header placeholder, type 2 a comment
			Log.i("type", "" + type);
			if (type == 1) {
				inearLayout.setVisibility(View.GONE);
				relativeLayout.setVisibility(View.GONE);
			} else {
				inearLayout.setVisibility(View.GONE);
				relativeLayout.setVisibility(View.VISIBLE);
				String sUserName = list_data.get(position).get("user_name").toString() + ":  ";
				String postContent = sUserName + "  " + list_data.get(position).get("content").toString();
				SpannableString ss = new SpannableString(postContent);
				// The colour runs to length - 1 of the name part. For "ab" the part is "ab:  "
				// (length 5), so "ab: " is coloured and the last space is not.
				ss.setSpan(new ForegroundColorSpan(Color.rgb(103, 192, 206)), 0, sUserName.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				user_name.setText(ss);
				
				create_time.setText(new Tool().get_publish_Time((Long) list_data.get(position).get("create_time")));
				// user avatar
				final String url = list_data.get(position).get("avatar").toString();
				if (mHolder.imgHeader != null) {
					// The avatar is only requested when a URL is present; otherwise it is cleared.
					if (!MyGlobal.isStringNull(url)) {
						imgDownloader.download(url, mHolder.imgHeader);
					} else {
						imgDownloader.download(url, mHolder.imgHeader);
						mHolder.imgHeader.setImageDrawable(null);
					}
				}
				commentPic.setVisibility(View.GONE);
			}
			
			// The reply button is bound for every row, header included, using the position
			// captured in pos.
			replyBut.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if(new Tool().isConnection(CommentPage.this.getApplicationContext())){
						if (uid!= null){
								// A signed-in user (uid present) makes this row the reply target
								// and gets "@name:" in the box; the send check treats that exact
								// text as empty. Without a uid the login prompt opens.
								currPid = list_data.get(pos).get("pid").toString();
								currUserName = list_data.get(pos).get("user_name").toString();
                                writeThing.setText("@" + currUserName + ":");
							
						}else{
							go_to_login();
						}
					
					}else{
					Toast.makeText(CommentPage.this, "\u65e0\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT).show();
					}
					
				}
			});
			
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;// avatar
		}
	}
	
	/**
	 * Collects the "img" string of each object in a JSON array; a parse error returns the entries
	 * read so far, and bad input gives an empty list.
	 */
	public ArrayList<String> activity_json2(String pics) {
		ArrayList<String> pic = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(pics);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				pic.add(item.getString("img"));
				
			}
			return pic;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return pic;
	}
	
	/**
	 * Asks the user to log in. Confirming sets MyLogin.is_activity_login, opens MyLogin with the
	 * current aid, and closes this screen; cancelling just closes the dialog.
	 */
	public void go_to_login(){
		AlertDialog.Builder builder = new AlertDialog.Builder(CommentPage.this);
		builder.setTitle("\u63d0\u793a\uff01");
		builder.setMessage("\u60a8\u5c1a\u672a\u767b\u5f55!\u662f\u5426\u767b\u9646\uff1f");
		builder.setPositiveButton("\u786e\u5b9a",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								CommentPage.this,
								MyLogin.class);
						MyLogin.is_activity_login = true;
						intent.putExtra("aid", aid);
						CommentPage.this.startActivity(intent);
						CommentPage.this.finish();
					}
				});
		builder.setNegativeButton("\u53d6\u6d88",null);
		builder.show();
	}
}
