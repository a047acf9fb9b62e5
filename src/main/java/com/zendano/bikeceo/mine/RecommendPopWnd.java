/*
 * Shows recommended riders in a grid, lets the user check them and follows the checked ones in one
 * API call. Data comes either from the "data" intent extra, parsed at once, or from a worker
 * thread that fetches a page near the last known location; both paths end with message 0, which
 * copies list into list_data and attaches the adapter. Taps and the all or none buttons edit
 * checkedItemts and refresh the grid, while the follow button joins the checked uids and a second
 * worker thread posts message 1 with the result. followsNew counts successful follows and is
 * returned to the caller when the user skips.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐骑友 pop 窗体
 * */
public class RecommendPopWnd extends BaseActivity{

	/**
	 * 记录一次获取多少条记录
	 * */
	private final static int LIMIT_COUNT = 8;
	/**
	 * Holds the activity that last ran init.
	 */
	public static RecommendPopWnd instance = null;
	
	BikeCeoApp app = null;
	
	private ProgressDialog mdialog = null;
	private GridView glstView = null;
	
	private String sData = null;
	
	
	private GridViewAdapter adapter = null;
	/**
	 * Filled by parserJsonData, which may run on a worker thread; the grid reads it only through
	 * list_data after message 0 copies it on the UI thread.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	private My_API api = new My_API();
	
	/**
	 * Offset of the next page; each press of the change button adds LIMIT_COUNT, so pages start at
	 * 0, 8, 16 and so on.
	 */
	private int start = 0;
	/**
	 * Written by follow on the worker thread before it sends message 1, and read when that message
	 * is handled.
	 */
	private boolean isFollowSuccess = false;
	
	private AMapLocation currLoc = null;
	
	/**
	 * 选中的骑友UID列表
	 * */
	private ArrayList<String> checkedItemts = null;
	
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	/**
	 * Comma-separated uids built by onFollowBtn and read by follow on the worker thread.
	 */
	private String followUids = null;
	
	/**
	 * 记录新关注数量,作用于回退时设置返回结果
	 * */
	private int followsNew = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_recommend);
		
		init();
	}
	
	private void init() {
		
		app = (BikeCeoApp)getApplication();
		instance = this;
		
		sData = getIntent().getStringExtra("data");
		
		glstView = (GridView)findViewById(R.id.glist_pop_recommend);
		
		
		adapter = new GridViewAdapter();
		// With preloaded data the list is parsed here on the UI thread and shown through message 0
		// without a network call; otherwise a dialog covers the fetch of the page at offset 0.
		if (!MyGlobal.isStringNull(sData)) {
			parserJsonData(sData);
			handler.sendEmptyMessage(0);
		}else {
			mdialog = ProgressDialog.show(this, "", "加载中...", true);
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
		
		if (glstView != null) {
			glstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					
					if (position >= 0 && position <= list_data.size()) {
						String uid = list_data.get(position).get("uid").toString();
						setCheckState(uid);
					}
				}
			});
		}
		
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Every message closes the progress dialog first, so both the load path and the follow
			// path end it here.
			if (mdialog != null) {
				mdialog.dismiss();
			}
			
			switch (msg.what) {
			case 0:
				// An empty or failed fetch leaves list_data and the grid as they were.
				if (list != null && list.size() > 0) {
					if (list_data == null) {
						list_data = new ArrayList<Map<String,Object>>();
					}
					if (list_data != null) {
						list_data.clear();
						
						list_data.addAll(list);
						
						setAdapter();
						
					}
				}
				break;
			case 1:
				if (isFollowSuccess) {
					Toast.makeText(RecommendPopWnd.this, "关注成功", Toast.LENGTH_LONG).show();
					// the followed riders are counted once: a second press has nothing checked
					onCheckNoneBtn(null);
				}else {
					Toast.makeText(RecommendPopWnd.this, "关注失败", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
		
	};
	
	private void setAdapter() {
		if (glstView != null && adapter != null) {
			glstView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 换一组
	 * */
	public void onChangeBtn(View v) {
		// The next page is fetched by the same path as the first load and replaces the grid
		// contents when it returns entries.
		start += LIMIT_COUNT;
		mdialog = ProgressDialog.show(this, "", "加载中...", true);
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}
	
	/**
	 * 全选
	 * */
	public void onCheckAllBtn(View v) {
		
		if (list_data != null) {
			int size = list_data.size();
			if (size >= 1) {
				// Clearing first and then adding each shown uid leaves only the current page's
				// uids checked.
				resetCheckStates();
				for (int i = 0; i < size; i++) {
					String uid = list_data.get(i).get("uid").toString();
					addCheckedItem(uid);
				}
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * 全不选
	 * */
	public void onCheckNoneBtn(View v) {
		resetCheckStates();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 关注选中的骑友
	 * */
	public void onFollowBtn(View v) {
		// Reset on each press so uids from an earlier press are not sent again; the loop joins the
		// checked uids with commas, so 12, 34 and 56 give 12,34,56, and nothing is sent when none
		// are checked.
		followUids = "";
		if (app != null && checkedItemts != null) {
			int checkedSize = checkedItemts.size();
			if (checkedSize >= 1) {
				for (int i = 0; i < checkedSize; i++) {
					String uid = checkedItemts.get(i).toString();
					if (!MyGlobal.isStringNull(uid)) {
						followUids += uid;
						if (i != (checkedSize - 1)) {
							followUids += ",";
						}
					}
				}
				
				followUsers();
			}
		}
	}
	
	/**
	 * 跳过不选择骑友直接返回
	 * */
	public void onSkipBtn(View v) {
		Intent intent = new Intent();
		// Returns the count of riders followed during this visit under new_follows, with
		// RESULT_OK.
		intent.putExtra("new_follows", followsNew);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void followUsers() {
		mdialog = ProgressDialog.show(this, "", "关注中...", true);
		Thread thread = new Thread(new MyRunnableFollow());
		thread.start();
	}
	
	private void follow() {
		// Runs on a worker thread; only the exact response true counts as success, and then every
		// checked uid is added to followsNew, so three checked riders raise it by 3.
		if (!MyGlobal.isStringNull(followUids)) {
			isFollowSuccess = false;
			String response = null;
			try {
				response = api.FollowManyUsers(app.getUid(), followUids);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (!MyGlobal.isStringNull(response)) {
				if (response.equals("true")) {
					isFollowSuccess = true;
					if (checkedItemts != null) {
						followsNew += checkedItemts.size();
					}
				}
			}
		}
	}
	
	private void update() {
		getRecommends();
	}
	
	/**
	 * 获取推荐骑友列表
	 * */
	private void getRecommends() {
		if (start >= 0) {
			// The location is taken from the application once and reused for later pages; with no
			// location nothing is fetched and list keeps its old entries.
			if (currLoc == null) {
				currLoc = app.locLast;
			}
			
			if (currLoc != null) {
				String response = null;
				String slong = String.valueOf(currLoc.getLongitude());
				String slat = String.valueOf(currLoc.getLatitude());
				try {
					response = api.getRecommendList(app.getUid(), slong, slat, String.valueOf(start), String.valueOf(LIMIT_COUNT));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (!MyGlobal.isStringNull(response)) {
					parserJsonData(response);
				}
			}
		}
	}
	
	/**
	 * list is cleared before parsing; each element must carry uid, follows, avatar, fans and
	 * user_name, and a missing key stops the loop, keeping only the entries parsed before it.
	 */
	private void parserJsonData(String sJsonData) {
		if (list == null) {
			list = new ArrayList<Map<String,Object>>();
		}else {
			list.clear();
		}
		try {
			JSONArray jsonArray = new JSONArray(sJsonData);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("uid", item.getString("uid"));
				map.put("follows", item.getString("follows"));
				map.put("avatar", item.getString("avatar"));
				map.put("fans", item.getString("fans"));
				map.put("user_name", item.getString("user_name"));
				
				list.add(map);
				
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates checkedItemts on first use, which lets setCheckState add or remove without its own
	 * null check.
	 */
	private boolean isItemChecked(String uid) {
		boolean isChecked = false;
		if (!MyGlobal.isStringNull(uid)) {
			
			if (checkedItemts == null) {
				checkedItemts = new ArrayList<String>();
			}
			
			if (checkedItemts.contains(uid)) {
				isChecked = true;
			}
		}
		return isChecked;
	}
	
	private class GridViewAdapter extends BaseAdapter {

		private ViewHolder mHolder = null;
		
		
		@Override
		public int getCount() {
			// list_data is filled before setAdapter attaches this adapter, so it is non-null
			// whenever the grid asks for a count.
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_recommend, null);
				// The holder is kept as the view's tag so a recycled view skips the findViewById
				// lookups.
				mHolder = new ViewHolder();
				mHolder.lyBg = (LinearLayout) convertView.findViewById(R.id.ly_recommend_item);
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.img_recommend_item_pic);
				mHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_recommend_item_user_name);
				mHolder.tvFollows = (TextView)convertView.findViewById(R.id.tv_recommend_item_follows);
				
				mHolder.imgHeader.setAdjustViewBounds(true);
				mHolder.imgHeader.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView.setTag(mHolder);
			}else {
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			String imgUrlHeader = list_data.get(position).get("avatar").toString();
			String uid = list_data.get(position).get("uid").toString();
			String sUserName = list_data.get(position).get("user_name").toString();
			String sFollows = list_data.get(position).get("follows").toString();
			
			if (mHolder.tvUserName != null) {
				if (!MyGlobal.isStringNull(sUserName)) {
					mHolder.tvUserName.setText(sUserName);
				}
			}
			
			if (!MyGlobal.isStringNull(uid)) {
				// The background shows the checked state; it is set on every branch because
				// recycled views keep the previous row's background.
				if (isItemChecked(uid)) {
					mHolder.lyBg.setBackgroundResource(R.drawable.bg_recommend_checked);
				}else {
					mHolder.lyBg.setBackgroundResource(R.drawable.bg_recommend_unchecked);
				}
			}else {
				mHolder.lyBg.setBackgroundResource(R.drawable.bg_recommend_unchecked);
			}
			
			if (mHolder.tvFollows != null) {
				if (!MyGlobal.isStringNull(sFollows)) {
					mHolder.tvFollows.setText(sFollows + "人关注");
				}
			}
			
			if (mHolder.imgHeader != null) {
				if (!MyGlobal.isStringNull(imgUrlHeader)) {
					// Avatar loading is handed to ImageDownloader together with the target view.
					imgDownloader.download(imgUrlHeader, mHolder.imgHeader);
				}
			}
			
			return convertView;
		}
		
		
		private class ViewHolder {
			public LinearLayout lyBg = null;
			public ImageView imgHeader = null;
			public TextView tvUserName = null;
			public TextView tvFollows = null;
		}
	}
	
	private void resetCheckStates() {
		if (checkedItemts == null) {
			checkedItemts = new ArrayList<String>();
		}
		
		if (checkedItemts != null) {
			checkedItemts.clear();
		}
	}
	
	private void addCheckedItem(String uid) {
		if (!MyGlobal.isStringNull(uid)) {
			if (checkedItemts == null) {
				checkedItemts = new ArrayList<String>();
			}
			
			if (!checkedItemts.contains(uid)) {
				checkedItemts.add(uid);
			}
		}
	}
	
	private void setCheckState(String uid) {
		if (!MyGlobal.isStringNull(uid)) {
			// isChecked is the new state: a tap on an unchecked uid adds it, a tap on a checked
			// one removes it, and either way the grid is redrawn.
			boolean isChecked = !isItemChecked(uid);
			boolean needUpdateUI = false;
			if (!isChecked) {
				if (checkedItemts.contains(uid)) {
					checkedItemts.remove(uid);
					needUpdateUI = true;
				}
			}else {
				checkedItemts.add(uid);
				needUpdateUI = true;
			}
			
			if (needUpdateUI) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Runs the fetch off the UI thread and then always posts message 0, even when nothing new was
	 * parsed.
	 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			update();
			handler.sendEmptyMessage(0);
			
		}
		
	}
	
	/**
	 * Posts message 1 after follow, so a result toast shows whether or not a request was made.
	 */
	class MyRunnableFollow implements Runnable {

		@Override
		public void run() {
			follow();
			handler.sendEmptyMessage(1);
			
		}
		
	}
}
