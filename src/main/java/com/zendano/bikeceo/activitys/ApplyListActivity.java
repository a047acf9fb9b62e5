/*
 * Shows the applicants of one activity, whose id arrives as the "activity_id" intent extra, in a
 * pull-to-refresh list, and lets the user remove any applicant other than themself. Loading runs
 * on worker threads: MyRunnable fetches the first page and MyRunnableMore fetches the rows after
 * the last shown id. Both parse the JSON into the shared list under the activity's lock, then post
 * to handerUpdate, whose main-thread handler copies list into list_data for the adapter. Removal
 * goes from a confirmation dialog to a progress dialog, then KickRunnable, then handerDelUser,
 * which reloads the first page on success.
 */
package com.zendano.bikeceo.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Activity_API;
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

public class ApplyListActivity extends BaseActivity {
	/**
	 * Id of the activity whose applicants are listed; it is sent with every list request and every
	 * kick request.
	 */
	private String acitvityId = null;
	private Button btnReturn = null;
	private XListView lstView = null;
	private Handler mhandler;// 在onRefresh()和onLoadMore()里使用
	private ProgressBar pbarLoading = null;
	/**
	 * Created in initHandler on the main thread; the worker runnables post to it, and skip the
	 * post while it is still null.
	 */
	private Handler handerUpdate = null;
	private MyBaseAdapter adapter = new MyBaseAdapter();

	private Activity_API api = new Activity_API();
	/**
	 * Decides in activityJson whether parsed rows replace list (false) or are appended to it
	 * (true); it is only written and read under the activity's lock.
	 */
	private boolean bUpdateMore = false;
	/**
	 * Worker threads write list, and list_data is the copy the adapter reads on the main thread;
	 * both stay null until the first response or UI update.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;

	private ImageDownloader imgDownloader = new ImageDownloader();

	private String lastId = null;
	private int lastPosition = -1;

	private BikeCeoApp app = null;

	/**
	 * Hand-off between kickUser and the kick worker: the uid to remove, and whether the server
	 * answered exactly "true".
	 */
	private String kickUid = null;
	private boolean isKickSuccess = false;

	private ProgressDialog mdialog = null;

	/**
	 * Built as a field initializer, so it is bound to the thread that creates the activity. It
	 * runs after every kick attempt and closes the progress dialog; only on success does it show a
	 * toast and reload the first page.
	 */
	Handler handerDelUser = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mdialog != null) {
				if (mdialog.isShowing()) {
					mdialog.dismiss();
				}
			}

			if (isKickSuccess) {
				Toast.makeText(ApplyListActivity.this, "踢出用户成功！",
						Toast.LENGTH_SHORT).show();

				updateData();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_list);

		app = (BikeCeoApp) getApplication();

		init();
	}

	private void init() {
		acitvityId = getIntent().getStringExtra("activity_id");
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		initList();
		// Must run before updateData, because the worker posts its result to handerUpdate and the
		// result is dropped while that handler is null.
		initHandler();
		updateData();
	}

	private void initView() {
		btnReturn = (Button) this.findViewById(R.id.btn_apply_list_return);
		lstView = (XListView) this.findViewById(R.id.xlst_apply_list);
		pbarLoading = (ProgressBar) this.findViewById(R.id.pbar_apply_list);

		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ApplyListActivity.this.finish();
			}
		});
	}

	private void initList() {
		mhandler = new Handler();
		lstView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		lstView.setPullLoadEnable(true);
		lstView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Waits two seconds on the main thread before checking connectivity. onLoad then
				// stops the header at once while the fetch thread is still running, and the rows
				// change later through handerUpdate.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(ApplyListActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}

						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				// Same delay and flow as refresh, but MyRunnableMore asks for the rows after the
				// last shown id.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnableMore());
							thread.start();
						} else {
							Toast.makeText(ApplyListActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}

						onLoad();
					}
				}, 2000);
			}
		});
	}

	private void onLoad() {
		// Ends both the pull-down indicator and the load-more indicator, whichever one was active.
		lstView.stopRefresh();
		lstView.stopLoadMore();
		// 设置最后刷新时间
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lstView.setRefreshTime(date);
	}

	private void initHandler() {
		handerUpdate = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				updateUI();
			}
		};
	}

	private void updateData() {
		Tool tool = new Tool();
		// Without a connection nothing is started, so the progress bar stays visible and the list
		// keeps its rows.
		if (tool.isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
	}

	private void updateUI() {
		if (pbarLoading != null)
			pbarLoading.setVisibility(View.GONE);

		// The list filled by workers is copied into list_data, which is the only list the adapter
		// reads. An empty result empties the rows shown.
		synchronized (this) {
			// When no response has been parsed yet, list is null and only the progress bar is
			// hidden.
			if (list != null) {
				if (list_data == null)
					list_data = new ArrayList<Map<String, Object>>();
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);

					setAdapter();
				}
			}
		}
	}

	public void setAdapter() {
		// The adapter is attached only here, after list_data exists, because getCount reads
		// list_data.size().
		if (lstView.getAdapter() == null)
			lstView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void update() {
		String json = null;
		try {
			// The fourth argument is empty for the first page; updateMore passes the id of the
			// last shown row there instead. A failed call leaves json null, and the list stays
			// unchanged.
			json = api.get_apply_list(acitvityId, "0", "100", "", "1");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set under the same lock as the parse so activityJson replaces the list instead of
		// appending to it.
		synchronized (this) {
			bUpdateMore = false;
			if (!MyGlobal.isStringNull(json))
				activityJson(json);
		}
	}

	private void updateMore() {
		String json = null;
		synchronized (this) {
			// With 20 rows, lastPosition is 19 and lastId is that row's "id". With no rows the
			// method returns without a request, but MyRunnableMore still posts, so updateUI still
			// runs.
			lastPosition = (list_data == null) ? -1 : list_data.size() - 1;
			if (lastPosition >= 0) {
				lastId = list_data.get(lastPosition).get("id").toString();
			} else {
				return;
			}
		}

		try {
			json = api.get_apply_list(acitvityId, "0", "100", lastId, "1");
		} catch (Exception e) {
			e.printStackTrace();
		}

		synchronized (this) {
			bUpdateMore = true;
			if (!MyGlobal.isStringNull(json))
				activityJson(json);
		}
	}

	private void activityJson(String json) {
		if (!MyGlobal.isStringNull(json)) {
			if (list == null)
				list = new ArrayList<Map<String, Object>>();
			if (list != null) {
				if (!bUpdateMore)
					list.clear();
				try {
					JSONArray jsonArray = new JSONArray(json);
					// getString throws if a key is missing, which ends the loop. Rows added before
					// the bad element stay in list, because the exception is caught outside the
					// loop.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = (JSONObject) jsonArray
								.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("user_name", jsonObj.getString("name"));
						map.put("tel", jsonObj.getString("tel"));
						map.put("qq", jsonObj.getString("qq"));
						map.put("head", jsonObj.getString("avatar"));
						map.put("gender", jsonObj.getString("gender"));
						map.put("id", jsonObj.getString("id"));
						map.put("uid", jsonObj.getString("uid"));

						list.add(map);
					}

					Log.i("list", "" + list.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void tryKickUser(final String uid, String userName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("确认踢出用户" + userName + "吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				kickUser(uid);
			}
		});
		// Only the positive button leads on to kickUser; cancel just closes the dialog.
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void kickUser(String uid) {
		// The indeterminate dialog stays until handerDelUser dismisses it. isKickSuccess is
		// cleared so an earlier success cannot count for this attempt.
		mdialog = ProgressDialog.show(this, "", "正在踢除...", true);
		kickUid = uid;
		isKickSuccess = false;
		Thread thread = new Thread(new KickRunnable());
		thread.start();
	}

	private void kick() {
		String json = null;
		try {
			json = api.kickUserFromActivity(kickUid, acitvityId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!MyGlobal.isStringNull(json)) {
			// Any other answer, an empty answer or an exception leaves isKickSuccess false, so the
			// handler only closes the dialog.
			if (json.equals("true")) {
				isKickSuccess = true;
			}
		}
	}

	/**
	 * Runs kick off the main thread, then posts to handerDelUser whether the kick succeeded or
	 * not.
	 */
	class KickRunnable implements Runnable {
		@Override
		public void run() {
			kick();

			if (handerDelUser != null) {
				handerDelUser.sendEmptyMessage(1);
			}
		}
	}

	class MyBaseAdapter extends BaseAdapter {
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
		 * Holder of the row just built or reused; only the header image is cached, and the other
		 * views are looked up on each call.
		 */
		private ViewHolder mHolder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_apply_list, null);

				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView
						.findViewById(R.id.img_adapter_apply_list_header);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			LinearLayout lyUser = (LinearLayout) convertView
					.findViewById(R.id.ly_adapter_apply_list_join);
			LinearLayout lySponor = (LinearLayout) convertView
					.findViewById(R.id.ly_adapter_apply_list_sponor);
			TextView tvUserName = (TextView) convertView
					.findViewById(R.id.tv_adapter_apply_list_user_name);
			final ImageView imgGender = (ImageView) convertView
					.findViewById(R.id.img_adapter_apply_list_gender);
			final Button btnDel = (Button) convertView
					.findViewById(R.id.btn_adapter_apply_list_del);

			final TextView tvQQ = (TextView) convertView
					.findViewById(R.id.tv_adapter_apply_list_qq);
			final TextView tvTel = (TextView) convertView
					.findViewById(R.id.tv_adapter_apply_list_tel);

			// For every row, lyUser is hidden and lySponor is shown.
			lyUser.setVisibility(View.GONE);
			lySponor.setVisibility(View.VISIBLE);

			final String userName = list_data.get(position).get("user_name")
					.toString();
			String sQQ = list_data.get(position).get("qq").toString();
			String sTel = list_data.get(position).get("tel").toString();
			String sGender = list_data.get(position).get("gender").toString();
			String head = list_data.get(position).get("head").toString();
			final String uid = list_data.get(position).get("uid").toString();

			// 不能踢出自己
			if (!MyGlobal.isStringNull(uid)
					&& app != null
					&& !MyGlobal.isStringNull(app.getUid())
					&& uid.equals(app.getUid())) {
				// INVISIBLE rather than GONE keeps the button's space in the row.
				btnDel.setVisibility(View.INVISIBLE);
			} else {
				btnDel.setVisibility(View.VISIBLE);
			}

			if (tvUserName != null) {
				if (!MyGlobal.isStringNull(userName)) {
					tvUserName.setText(userName);
				} else {
					tvUserName.setText("");
				}
			}

			// An empty value shows the placeholder text instead of an empty label.
			if (tvQQ != null && !MyGlobal.isStringNull(sQQ)) {
				tvQQ.setText("QQ: " + sQQ);
			} else {
				tvQQ.setText("QQ: 未填写");
			}

			if (tvTel != null && !MyGlobal.isStringNull(sTel)) {
				tvTel.setText("Tel: " + sTel);
			} else {
				tvTel.setText("Tel: 未填写");
			}

			// Reset first because the row view may be reused. "0" shows the woman icon, "1" shows
			// the man icon, and "2" or any other value keeps the unknown icon.
			imgGender.setImageResource(R.drawable.gender_unknow);
			if (!MyGlobal.isStringNull(sGender)) {
				if (sGender.equals("0")) {
					imgGender.setImageResource(R.drawable.ic_woman);
				} else if (sGender.equals("1")) {
					imgGender.setImageResource(R.drawable.ic_man);
				} else if (sGender.equals("2")) {
					imgGender.setImageResource(R.drawable.gender_unknow);
				}
			}

			if (mHolder.imgHeader != null) {
				if (!MyGlobal.isStringNull(head)) {
					imgDownloader.download(head, mHolder.imgHeader);
				}
			}

			// The listener is replaced on each bind so that it captures this row's uid and name.
			btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tryKickUser(uid, userName);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;
		}
	}

	/**
	 * Used for the first load, for refresh and after a kick. It fetches the first page, then posts
	 * even on failure, so updateUI still hides the progress bar.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			update();

			if (handerUpdate != null) {
				handerUpdate.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Appends the next page, then posts to handerUpdate the same way MyRunnable does.
	 */
	class MyRunnableMore implements Runnable {
		@Override
		public void run() {
			updateMore();

			if (handerUpdate != null) {
				handerUpdate.sendEmptyMessage(1);
			}
		}
	}
}
