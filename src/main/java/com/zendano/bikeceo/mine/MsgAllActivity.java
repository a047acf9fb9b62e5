/*
 * Shows the user's reminder messages in a pull-to-refresh XListView and opens a matching screen
 * when one is tapped. Loading runs on worker threads: update() fetches the first page, and
 * updateMore() fetches the page after the last shown id. Both parse the JSON reply into the shared
 * list under a lock on the activity. A Handler on the UI thread then copies list into list_data,
 * and only list_data backs the adapter. onResume and pull-down reload the first page, and pull-up
 * appends the next one. Tapping a row routes on its rec_type, action and type to a details, diary,
 * profile, live or private-message screen.
 */
package com.zendano.bikeceo.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.activitys.ActivityDetailsActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.live.LiveDetailsActivity;
import com.zendano.bikeceo.trip.TripDetailsActivity;
import com.zendano.sdk.My_API;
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
 * 
 * 功能描述: 消息列表
 */
public class MsgAllActivity extends BaseActivity 
{
	/**
	 * Parse target filled by worker threads. A first-page load clears it and a load-more appends
	 * to it, so it holds every row fetched since the last refresh.
	 */
	private List<Map<String,Object>> list = null; // 临时列表
	/**
	 * Rows read by the adapter and the click handler; they are only replaced as a whole from list,
	 * on the UI thread, under the activity lock.
	 */
	private List<Map<String,Object>> list_data = null;
	private XListView xlstView = null; // 自定义列表	
	private MyBaseAdapter  adapter = null ;
	private ProgressBar pbarLoading = null;
	private Handler handler2 = null;
	/**
	 * Tells acvtivity_Json whether to clear list first (false, first page) or append to it (true,
	 * load more); it is set and read under the same lock as the parse.
	 */
	private boolean bUpdateMore = false;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private My_API api = new My_API();
	private int lastPosition = 0;
	/**
	 * Id of the last shown row, sent as the cursor for the next page.
	 */
	private String lastId ;
	/**
	 * Scroll offsets saved when scrolling stops and restored after a load-more.
	 */
	private int scrolledX ;
	private int scrolledY ;
	
	private BikeCeoApp app = null;
	private String uid = null;
	private String status = null;// "0": 只取未读
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_msg_all_list);
		
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		status = getIntent().getStringExtra("status");
		init();
	}
	
	private void init()
	{
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		// 进度圆条
		pbarLoading = (ProgressBar)this.findViewById(R.id.pbar_msg_all_loading);
		// 系统消息列表
		xlstView = (XListView)this.findViewById(R.id.xlst_msg_all_list);
		
		handler2 = new Handler();
		
		adapter = new MyBaseAdapter();
		initList();
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first page is refetched every time the screen comes back, including on return from a
		// details screen; without a connection no load starts and the progress bar is left as it
		// is.
		boolean isNetConnected = new Tool().isConnection(getApplicationContext());
		if (isNetConnected ) 
		{
			//加载消息列表
			Thread thread = new Thread(new MyRunnable());		
			thread.start();
		}
		
	}
	
	private void initList()
	{

		list_data = new ArrayList<Map<String, Object>>(); 

		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) 
			{
				boolean isNet = new Tool().isConnection(getApplicationContext());
				if (isNet) 
				{
					// Position 0 is not a data row: the row at position p reads list_data entry
					// p-1, so position 3 opens the third message.
					if (position-1 >= 0) 
					{
						
						String id = list_data.get(position-1).get("id").toString();
						String type = list_data.get(position-1).get("type").toString();
						String rec_type = list_data.get(position-1).get("rec_type").toString();
						String rec_uid = list_data.get(position-1).get("rec_uid").toString();
						String remind_status = list_data.get(position-1).get("remind_status").toString();
						String action = list_data.get(position-1).get("action").toString();
						String rec_id = list_data.get(position-1).get("rec_id").toString();
						String fuid = list_data.get(position-1).get("fuid").toString();
						String fuserName = list_data.get(position-1).get("user_name").toString();
						// The fuid value is passed for both the rec_uid and the fuid parameters of
						// jumpPage.
						jumpPage(id,type,rec_type,action,fuid,rec_id,remind_status,fuid,fuserName);
					}

				}else
				{
					Toast.makeText(MsgAllActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		//设置列表滚动事件
		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {
			//拖动列表到一个新位置的时候触发
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == 0 /*停止滚动时*/){
					scrolledX = xlstView.getScrollX(); //保存当前位置坐标(x轴)
					scrolledY = xlstView.getScrollY(); //保存当前位置坐标(y轴)
					
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		// Enables the pull-up footer that triggers onLoadMore.
		xlstView.setPullLoadEnable(true);

		xlstView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() 
			{
				// After a two-second delay the refresh starts the first-page thread, then onLoad
				// closes the indicators at once; the rows arrive later through handler.
				handler2.postDelayed(new Runnable() {			
					@Override
					public void run() {
						
						boolean isNet = new Tool().isConnection(getApplicationContext());
						if (isNet) 
						{
							Thread thread = new Thread(new MyRunnable());		
							thread.start();
						}else
						{
							Toast.makeText(MsgAllActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
				
			}
			
			@Override
			public void onLoadMore() 
			{

				// Same pattern as refresh, but it starts MyRunnable1, whose rows arrive through
				// handler1.
				handler2.postDelayed(new Runnable() {			
					@Override
					public void run() {
						boolean isNet = new Tool().isConnection(getApplicationContext());
						if (isNet) 
						{
							Thread thread = new Thread(new MyRunnable1());		
							thread.start();
						}else
						{
							Toast.makeText(MsgAllActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
		
	}
	
	/**
	 * Nothing happens unless both type and action are nonempty. An empty rec_type routes on type
	 * alone; otherwise rec_type picks the area and action picks the screen, and each unmatched
	 * combination falls back to jump2MsgDetails. For example, rec_type "trip" with action "praise"
	 * opens TripDetailsActivity, while "user" with "praise" reaches the final else.
	 */
	private void jumpPage(String id,String type,String rec_type,String action,String rec_uid,String rec_id,
			String remind_status,String fuid, String fUserName)
	{
		if (!MyGlobal.isStringNull(type) &&  !MyGlobal.isStringNull(action)) 
		{
			
			if (MyGlobal.isStringNull(rec_type)) 
			{
				if (!MyGlobal.isStringNull(type)) 
				{
					if (type.equals("message")) 
					{
						// 私信
						
						Intent intent = new Intent(MsgAllActivity.this,SendPrivateMsgActivity.class);
						intent.putExtra("recv_uid", fuid);
						intent.putExtra("recv_user", fUserName);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						startActivity(intent);
					}else 
					{
						jump2MsgDetails(type,id,fuid,remind_status);
					}
				}
				
			}else 
			{
				if (rec_type.equals("activity")) 
				{
					// 骑行动态
					if (action.equals("create") || action.equals("comment") || action.equals("reply_comment") ||action.equals("join") || action.equals("apply")) 
					{
						// 创建活动,评论,回复评论, 参加活动 ，申请参加私密活动
						Intent intent = new Intent(MsgAllActivity.this,ActivityDetailsActivity.class);
						intent.putExtra("aid", rec_id);
						intent.putExtra("uid", uid);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						// Request code 5 is checked in onActivityResult, which finishes the parent
						// on RESULT_OK.
						startActivityForResult(intent, 5);		
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}else if(action.equals("follow"))
					{
						// 关注人
						Intent intent = new Intent(MsgAllActivity.this,HomePage.class);
						intent.putExtra("fuid", fuid);
						// The profile opened is that of fuid, the user who sent the reminder, not
						// one taken from rec_id.
						intent.putExtra("tab", 2);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						startActivity(intent);
					}else if (action.equals("start")) 
					{
						// 活动开始
						Intent intent = new Intent(MsgAllActivity.this,LiveDetailsActivity.class);
						// The live screen is keyed by the sender's uid, not by the activity id
						// rec_id.
						intent.putExtra("live_uid", fuid);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}else if (action.equals("finish")) 
					{
						// 活动结束
						Intent intent = new Intent(MsgAllActivity.this,TripDetailsActivity.class);
						intent.putExtra("aid", rec_id);
						intent.putExtra("uid", uid);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						// Code 6 is handled the same way as code 5 in onActivityResult.
						startActivityForResult(intent, 6);						
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}else 
					{
						jump2MsgDetails(type,id,fuid,remind_status);
					}
				}else if (rec_type.equals("trip")) 
				{
					// 我的骑迹
					if (action.equals("comment") || action.equals("reply_comment") || action.equals("praise")) 
					{
						// 评论 回复评论 点赞
						Intent intent = new Intent(MsgAllActivity.this,TripDetailsActivity.class);
						intent.putExtra("aid", rec_id);
						intent.putExtra("uid", uid);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						startActivityForResult(intent, 6);						
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}else if (action.equals("follow")) 
					{
						// 关注
						Intent intent = new Intent(MsgAllActivity.this,HomePage.class);
						intent.putExtra("fuid", fuid);
						intent.putExtra("tab", 2);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						startActivity(intent);
					}else 
					{
						jump2MsgDetails(type,id,fuid,remind_status);
					}
				}else if (rec_type.equals("diary")) 
				{
					// 日记日志
					if (action.equals("comment") || action.equals("reply_comment") ) 
					{
						// 评论 回复评论
						Intent intent = new Intent(MsgAllActivity.this,DiaryActivity.class);
						// DiaryActivity is started without a request code, so returning from it
						// never finishes the parent.
						intent.putExtra("aid", rec_id);
						intent.putExtra("uid", uid);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						startActivity(intent);					
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}else if (action.equals("follow")) 
					{
						// 关注
						Intent intent = new Intent(MsgAllActivity.this,HomePage.class);
						intent.putExtra("fuid", fuid);
						intent.putExtra("tab", 2);
						intent.putExtra("remid_id", id);
						intent.putExtra("remind_status", remind_status);
						startActivity(intent);
					}else 
					{
						jump2MsgDetails(type, id, fuid, remind_status);
					}
				
				}else if (rec_type.equals("user") && action.equals("follow")) 
				{
					// 用户关注
					Intent intent = new Intent(MsgAllActivity.this,HomePage.class);
					intent.putExtra("fuid", fuid);
					intent.putExtra("tab", 2);
					intent.putExtra("remid_id", id);
					intent.putExtra("remind_status", remind_status);
					startActivity(intent);
				}else if (rec_type.equals("message")) 
				{	
					// 消息
					Intent intent = new Intent(MsgAllActivity.this,SendPrivateMsgActivity.class);
					intent.putExtra("recv_uid", fuid);
					intent.putExtra("recv_user", fUserName);
					intent.putExtra("remid_id", id);
					intent.putExtra("remind_status", remind_status);
					startActivity(intent);
				}else 
				{
					jump2MsgDetails(type,id,fuid,remind_status);
				}
			}
		}
		
	}

	
	/**
	 * Fallback target for every unmatched combination; the third argument arrives from jumpPage as
	 * the sender's fuid.
	 */
	private void jump2MsgDetails(String type,String id,String rec_uid,String remind_status)
	{
		Intent intent = new Intent(MsgAllActivity.this,MsgDetailsActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("rec_uid", rec_uid);
		intent.putExtra("remind_status", remind_status);
		startActivity(intent);					
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	/**
	 * Hides both pull indicators and stamps the header with the current time. It runs right after
	 * a fetch thread starts, not when the fetch ends.
	 */
	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String curDate = formatter.format(new Date());
		xlstView.setRefreshTime(curDate);
	}

	/**
	 * Called on every first-page load; setting the adapter again resets the list's rows, while
	 * load-more only notifies the existing adapter.
	 */
	public void setAdapter()
	{
		if(xlstView != null)
		{
			xlstView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds rows straight from the list_data maps, and getCount follows list_data, so that list
	 * may only change on the UI thread before a notify.
	 */
	class MyBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() 
		{
			return list_data.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		/**
		 * Holder for the row being bound, kept as an adapter field and reassigned on every getView
		 * call.
		 */
		private ViewHolder mHolder = null;
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null) 
			{
				convertView = (LinearLayout)getLayoutInflater().inflate(R.layout.adapter_msg_list,null);
				mHolder = new ViewHolder();
				// Only the avatar view is cached in the holder; the three text views are looked up
				// again on every bind.
				mHolder.imgHeader = (ImageView)convertView.findViewById(R.id.img_adapter_msg_list_head);
				convertView.setTag(mHolder);
			}else
			{
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			
			TextView tv_username = (TextView)convertView.findViewById(R.id.tv_adapter_msg_list_username);
			TextView tv_create_time = (TextView)convertView.findViewById(R.id.tv_adapter_msg_list_time);
			TextView tv_content = (TextView)convertView.findViewById(R.id.tv_adapter_msg_list_content);
			
			String url = list_data.get(position).get("head").toString();
			if (mHolder.imgHeader != null) 
			{
				if (!MyGlobal.isStringNull(url)) 
				{
					imgDownloader.download(url, mHolder.imgHeader);
				}else
				{
					// With an empty url the image is cleared after the download call, so a
					// recycled row shows no avatar instead of the one from its previous row.
					imgDownloader.download(url, mHolder.imgHeader);
					mHolder.imgHeader.setImageDrawable(null);
				}
			}

			tv_username.setText(list_data.get(position).get("user_name").toString());
			tv_create_time.setText(list_data.get(position).get("create_time").toString());
			tv_content.setText(list_data.get(position).get("content").toString());
			
			return convertView;
		}
		
		private class ViewHolder
		{
			public ImageView imgHeader = null;
		}


	}

	class MyRunnable implements Runnable {

		public void run() {
			update();
			// The message is posted only after update returns, so handler reads list once the
			// parse has finished.
			handler.sendEmptyMessage(1);
		}
	}

	class MyRunnable1 implements Runnable {

		public void run() {
			updateMore();
			// handler1 is the load-more counterpart of handler.
			handler1.sendEmptyMessage(1);
		}
	}

	/**
	 * Field Handlers are created along with the activity on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A failed fetch leaves the shown list unchanged; an empty one (e.g. no unread left)
			// empties it. The progress bar is hidden in every case.
			if(list != null)
			{
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
	
				if(list_data != null)
				{
					// The lock keeps a worker's parse into list from running during this copy.
					synchronized (MsgAllActivity.this) {
						list_data.clear();
						list_data.addAll(list);
					}
					setAdapter();
				}
			}
			pbarLoading.setVisibility(View.GONE);
		}

	};

	Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// An empty list leaves the shown rows untouched. Otherwise list already holds the
			// earlier pages plus the new one, so list_data is replaced rather than appended: 10
			// shown rows plus a page of 10 give list 20 entries, and list_data becomes those 20.
			if(list != null && list.size() > 0)
			{
				if(list_data != null)
				{
					synchronized (MsgAllActivity.this) {
						list_data.clear();
						list_data.addAll(list);
					}
					// Restores the offset saved in onScrollStateChanged before the adapter is
					// notified.
					xlstView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();
	
	
				}
			}
			pbarLoading.setVisibility(View.GONE);
		}

	};

	private void update() {

		String acvtivity_Json = null;
		try {
			// First page: the last argument is null here, while updateMore passes the id of the
			// last shown row and keeps the other arguments the same.
			acvtivity_Json = api.getMyRemindList(uid, "0", "10", status, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
		synchronized (MsgAllActivity.this) {
			// The flag is set inside the same lock as the parse, so a concurrent load-more cannot
			// flip it mid-parse.
			bUpdateMore = false;
			if (acvtivity_Json != null) {
				acvtivity_Json(acvtivity_Json);
			}
		}

	}

	private void updateMore() {
		String acvtivity_Json = null;
		try 
		{
			synchronized (MsgAllActivity.this) {
				// With list_data empty, get(-1) throws and the catch below takes it, so no request
				// is made; handler1 then keeps whatever list holds.
				lastPosition = list_data.size();
				 lastId = list_data.get(list_data.size()-1).get("id").toString();
			}
			acvtivity_Json = api.getMyRemindList(uid, "0", "10", status,lastId);
			
			api.shutdownConnection();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		synchronized (MsgAllActivity.this) {
			// true makes the parse append to list instead of clearing it.
			bUpdateMore = true;
			if (acvtivity_Json != null) {
				acvtivity_Json(acvtivity_Json);
			}
		}



	}

	private void acvtivity_Json(String acvtivity_Json) 
	{
		// Clearing happens only for a first-page load; a load-more appends after the rows already
		// in list.
		if (!bUpdateMore) {
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
			}else
			{
				list.clear();
			}
		}

		try {
			// A reply that is not a JSON array, or an item missing a required key such as id or
			// content, throws JSONException; items parsed before that point stay in list.
			JSONArray activitysArray = new JSONArray(acvtivity_Json);
			for (int i = 0; i < activitysArray.length(); i++) {

				JSONObject jsonObject = activitysArray.getJSONObject(i);

				Map<String, Object> map = new HashMap<String, Object>();
				String id = jsonObject.getString("id");
				map.put("id",id);
				// The sender's id is stored under fuid, the key onItemClick reads to route the
				// tap.
				map.put("fuid", jsonObject.getString("uid"));
				String user_name = jsonObject.getString("user_name");	
				map.put("user_name", user_name);
				String type = jsonObject.getString("type");
				map.put("type", type);
				String remind_status = jsonObject.getString("remind_status");
				map.put("remind_status", remind_status);
				String content = jsonObject.getString("content");
				map.put("content",content);
				String action = jsonObject.getString("action");
				map.put("action", action);
				// The optional keys rec_type, rec_id and rec_uid default to the empty string, so
				// every row map has them when onItemClick calls toString on them.
				if (jsonObject.has("rec_type")) 
				{
					String activity_status = jsonObject.getString("rec_type");
					map.put("rec_type",activity_status);
				}else
				{
					map.put("rec_type", "");
				}
				if (jsonObject.has("rec_id")) 
				{
					String rec_id = jsonObject.getString("rec_id");
					if (rec_id != null && !rec_id.equals("")) 
					{
						map.put("rec_id", rec_id);
					}else
					{
						map.put("rec_id", "");
					}

				}else
				{
					map.put("rec_id", "");
				}
				
				if (jsonObject.has("rec_uid")) 
				{
					String rec_id = jsonObject.getString("rec_uid");
					if (rec_id != null && !rec_id.equals("")) 
					{
						map.put("rec_uid", rec_id);
					}else
					{
						map.put("rec_uid", "");
					}

				}else
				{
					map.put("rec_uid", "");
				}
				
				String create_time = jsonObject.getString("create_time");
				// A nonempty numeric timestamp is converted by get_publish_Time.
				if (create_time != null && !create_time.equals("")) 
				{
					Long create_timeTamp = Long.valueOf(create_time);
					create_time = new Tool().get_publish_Time(create_timeTamp);
				}
				map.put("create_time", create_time);
	
				if (jsonObject.has("avatar")) 
				{
					String avatar = jsonObject.getString("avatar");
	
					if (avatar != null && !avatar.equals("")) 
					{
						// Stored as head, the key getView reads for the avatar url; a missing or
						// empty avatar gives the empty string.
						map.put("head", avatar);
					}else
					{
						map.put("head", "");
					}
	
				}else
				{
					map.put("head", "");
				}
				
				list.add(map);
				
			}

		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the activity-details (5) or trip-details (6) screen acts here;
		// either one finishes the hosting parent when this activity is embedded in one.
		if (resultCode == Activity.RESULT_OK) 
		{
			if (requestCode == 5) 
			{
				if (getParent() != null) 
				{
					getParent().finish();
				}
			}else if (requestCode == 6) 
			{
				if (getParent() != null) 
				{
					getParent().finish();
				}
			}
		}
	}
}
