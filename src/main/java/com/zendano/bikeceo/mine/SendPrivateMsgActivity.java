/*
 * Shows a private-message conversation with one other user and lets the signed-in user send that
 * user a new message. Each network call runs on a new background thread that ends by messaging a
 * Handler created on the main thread. Loading goes through update or updateMore, which fill list
 * via acvtivity_Json; handlerMessages then copies list into list_data, and the adapter reads only
 * list_data. Sending goes through sendPrivateMsg, which sets bSendOk, and handler then reports the
 * result. bLoadingMsgs is set before a load thread starts and cleared only in handlerMessages, so
 * pull-to-refresh cannot start a second load while one is running.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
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

public class SendPrivateMsgActivity extends BaseActivity {
	
	BikeCeoApp app = null;
	private ProgressDialog mdialog = null; 	
	/**
	 * Set by sendPrivateMsg on the worker thread and read by handler after that thread posts its
	 * message; each send resets it to false first.
	 */
	private boolean bSendOk = false;
	private My_API api = new My_API(); 
	private String userName = null;
	/**
	 * Other party of the conversation, from the "recv_uid" extra; every list request and every
	 * send is made against it.
	 */
	private String recv_uid = null;
	private Button btnReturn = null;
	private Button btnSend = null;
	private TextView tvRecvUserName = null;
	private EditText etMsgContent = null;
	
	private MyBaseAdapter adapter = new MyBaseAdapter();
	private ProgressBar loading = null;
	/**
	 * Scratch list that acvtivity_Json rebuilds on a worker thread; it is never handed to the
	 * adapter directly.
	 */
	private List<Map<String, Object>> list = null;
	
	/**
	 * Copy of list made on the main thread in handlerMessages, so a worker rebuilding list does
	 * not change the rows on screen. It stays null until the first non-empty load, and setAdapter
	 * is not called before then.
	 */
	private List<Map<String, Object>> list_data = null;
	private XListView listView = null;
	private int scrolledX ;                     // 记录listView滚动的X距离    
	private int scrolledY;                    // 记录listView滚动的Y距离    
	
	/**
	 * Chooses how acvtivity_Json merges a reply: false replaces list, true puts the new page in
	 * front of the rows list already holds.
	 */
	private boolean isUpdateMore = false;
	private String lastId = null;
	/**
	 * updateMore always resets this to 0, so lastId is always the id of the top row.
	 */
	private int lastPosition = 0;
	
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Handler mhandler = null;//用于listview下拉刷新实现
	private boolean bLoadingMsgs = false;
	
	private String remid_id = null;//消息已阅处理
	/**
	 * Only the value "0" makes update mark remid_id as read.
	 */
	private String remind_status = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_private_msg);
		app = (BikeCeoApp) getApplication();
		init();
	}
	
	private void init(){
		recv_uid = this.getIntent().getStringExtra("recv_uid");
		userName = this.getIntent().getStringExtra("recv_user");
		remid_id =  this.getIntent().getStringExtra("remid_id");
		remind_status = this.getIntent().getStringExtra("remind_status");
		
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		
		// Set before the thread starts, so a pull-to-refresh during the first load does not launch
		// a second one; handlerMessages clears it.
		bLoadingMsgs = true;
		Thread thread  = new Thread(new MyRunnableMsgs());
		thread.start();	
	}

	
	private void initView(){
		loading = (ProgressBar) findViewById(R.id.pbar_chat_list);
		listView = (XListView)findViewById(R.id.xlist_chat_msgs);
		initList();

		tvRecvUserName = (TextView)findViewById(R.id.tv_chat_user_name);
		
		etMsgContent = (EditText)findViewById(R.id.tv_chat_content);
		btnReturn = (Button)findViewById(R.id.btn_chat_return);
		btnSend = (Button)findViewById(R.id.btn_chat_send);
		
		tvRecvUserName.setText(userName);
		
		btnReturn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				finish();
			}			
		});
		
		btnSend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Login is checked first, so a signed-out user with an empty message gets the
				// login prompt.
				if(MyGlobal.isStringNull(app.getUid())){
					Toast.makeText(SendPrivateMsgActivity.this, "登陆后，才能发送私信哦！", Toast.LENGTH_SHORT).show();
				}else if(MyGlobal.isStringNull(etMsgContent.getText().toString())){
					Toast.makeText(SendPrivateMsgActivity.this, "发送内容不能为空哦！", Toast.LENGTH_SHORT).show();
				}else{
					send();
				}								
			}			
		});		
		
	}
	
	private void initList(){
		mhandler = new Handler();
		if(listView != null){
			// Only pull-down is used: it fetches the page keyed by the top row's id and places it
			// above the current rows, while onLoadMore stays empty.
			listView.setPullLoadEnable(false);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {                

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {                        

						scrolledX = listView.getScrollX();

						scrolledY = listView.getScrollY();                        

					}                
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,                        
						int visibleItemCount, int totalItemCount) {                
				}
			});             

			listView.setXListViewListener(new XListView.IXListViewListener() {                

				@Override
				public void onRefresh() {
					// The body runs on the main thread 2000 ms after the pull. onLoad is called
					// right after the load thread starts, so the header closes without waiting;
					// the rows change later, when handlerMessages runs.
					mhandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Tool tool = new Tool();
							Boolean isOpen = tool.isConnection(getApplicationContext());	
							if(isOpen == true){
								// If a load is already running, the pull is dropped, but onLoad
								// still closes the header.
								if(!bLoadingMsgs){
									bLoadingMsgs = true;
									Thread thread = new Thread(new MyRunnableMsgsMore());	
									thread.start();
								}
							}else{
								Toast.makeText(SendPrivateMsgActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
							}

							onLoad();
						}
					}, 2000);
				}

				@Override
				public void onLoadMore() {
				}
			});
		}
	}
	
	private void onLoad() {
		// Closes both the header and footer states, then stamps the header with the current local
		// time.
		listView.stopRefresh();
		listView.stopLoadMore();

		//设置系统时间
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");  
		String date = format.format(new Date());

		listView.setRefreshTime(date);
	}
	
	private void send(){
		// The dialog stays up until handler dismisses it, whether the send worked or not.
		mdialog = ProgressDialog.show(SendPrivateMsgActivity.this, "", "发送中...", true);
		Thread t = new Thread(new MyRunnable());
		t.start();	
	}

	private void sendPrivateMsg(){
		String uid = app.getUid();
		bSendOk = false;
		try {
			String sContent = etMsgContent.getText().toString();
			// Any reply that is non-empty and not exactly "false" counts as sent; an exception
			// leaves bSendOk false.
			String result = api.sendPrivateMsg(uid, recv_uid, sContent, null);
			if(!MyGlobal.isStringNull(result) && !result.equals("false")){
				bSendOk = true;	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Handler handler = new Handler(){			
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the input box is cleared; the conversation list is not reloaded here, so the
			// new message shows only after a later load.
			if(bSendOk){				
				etMsgContent.setText("");
				Toast.makeText(SendPrivateMsgActivity.this, "消息已经成功发送给" + userName + "!", Toast.LENGTH_SHORT).show();	
				
			}else{
				Toast.makeText(SendPrivateMsgActivity.this, "发送私信失败！", Toast.LENGTH_SHORT).show();
			}
			
			if(mdialog != null){
				mdialog.dismiss();
			}
		}			
	};
	
	class MyRunnable implements Runnable {     

		public void run() {   
			sendPrivateMsg();

			handler.sendEmptyMessage(0);
		}  
	}
	
	private void updateMore(){
		String result = null;	
		// The flag is set even when list_data is empty and nothing is fetched; handlerMessages
		// still runs afterwards and clears bLoadingMsgs.
		isUpdateMore = true;
		if((list_data != null) && (list_data.size() >= 1) ){
			try {
				lastPosition = 0;
				// Because acvtivity_Json reverses each reply, a reply [A, B, C] is shown as C, B,
				// A, and lastId becomes C's id.
				lastId = list_data.get(lastPosition).get("id").toString();
		
				// Same arguments as update except the last: the page is keyed by lastId instead of
				// null.
				result = api.getPrivateMsgList(app.getUid(), recv_uid, "0", "10", lastId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(!MyGlobal.isStringNull(result)){	
				acvtivity_Json(result);
			}	
		}	

	}
	
	private void update(){	
		String result = null;	
		isUpdateMore = false;

		try {
			result = api.getPrivateMsgList(app.getUid(), recv_uid, "0", "10", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!MyGlobal.isStringNull(result)){	
			acvtivity_Json(result);
		}	
		
		// Runs after the list request whether or not it returned data; a failure here is only
		// logged.
		if((remind_status != null) && remind_status.equals("0")){
			My_API api = new My_API(); 
			try {
				api.setMsgHasRead(remid_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void acvtivity_Json(String jsonstr) {    

		List<Map<String, Object>> listTemp = null;	

		// Refresh: list is emptied and then refilled from the reply alone.
		if(!isUpdateMore){
			if(list == null){
				list = new ArrayList<Map<String, Object>>();
			}else{
				list.clear();
			}
		}else{
			// Load-more: the current rows are saved, list is refilled with the new page, and the
			// saved rows are appended after it.
			listTemp = new ArrayList<Map<String, Object>>();
			listTemp.addAll(list);
			list.clear();
		
		}
		
		try { 
			JSONArray jsonarray; 
			JSONObject jsonobject; 

			jsonarray = new JSONArray(jsonstr); 
			// Walks the array from last to first, so a reply [A, B, C] becomes rows C, B, A. With
			// C, B, A already shown, a load-more reply [D, E] gives E, D, C, B, A.
			for (int i = jsonarray.length()-1; i >= 0; i--) { 
				jsonobject = jsonarray.getJSONObject(i); 
				Map<String, Object> map = new HashMap<String, Object>();  
				// getString throws if any of these nine keys is missing. The loop then stops and
				// keeps the items already added, and the saved rows are still appended after the
				// catch.
				map.put("id", jsonobject.getString("id"));
				map.put("uid", jsonobject.getString("uid"));                        
				map.put("rec_uid", jsonobject.getString("rec_uid"));
				
				map.put("avatar", jsonobject.getString("avatar"));
				map.put("rec_avatar", jsonobject.getString("rec_avatar"));
				
				map.put("user_name", jsonobject.getString("user_name"));
				map.put("rec_user_name", jsonobject.getString("rec_user_name"));
				
				map.put("create_time", jsonobject.getString("create_time"));				
				map.put("content", jsonobject.getString("content"));

				list.add(map);	
			} 
		} catch (JSONException e) { 
			e.printStackTrace(); 
		}			

		if(listTemp != null){
			list.addAll(listTemp);
		}
	}
	
	Handler handlerMessages = new Handler(){			
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread after either kind of load; clearing the flag here lets
			// pull-to-refresh start again.
			bLoadingMsgs = false;
			if(loading != null){
				loading.setVisibility(View.GONE);
			}
			
			// An empty or failed result leaves list_data, and so the rows shown, as they were.
			if((list != null) && (list.size() > 0)){
				if(list_data == null){
					list_data = new ArrayList<Map<String, Object>>();
				}else{
					list_data.clear();
				}	
				
				list_data.addAll(list);
				
				setAdapter();
			}
		}			
	};	
	
	class MyRunnableMsgs implements Runnable {     

		public void run() {   
			update();

			handlerMessages.sendEmptyMessage(1);
		}  
	}
	
	class MyRunnableMsgsMore implements Runnable {     

		public void run() {   
			updateMore();

			handlerMessages.sendEmptyMessage(1);
		}  
	}
	
	public void setAdapter(){
		// The adapter is attached again on every load, always after list_data has been filled.
		listView.setAdapter(adapter);	
		adapter.notifyDataSetChanged();
	}
	
	class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			// list_data is non-null here because setAdapter runs only after handlerMessages has
			// created it.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
			// for newly inflated rows. mHolder is one adapter field reassigned on every call, not
			// per-row state.
			if(convertView == null){
				
				convertView = (FrameLayout)getLayoutInflater().inflate(R.layout.adapter_private_msg, null);
				mHolder = new ViewHolder();
				mHolder.lyMine = (LinearLayout)convertView.findViewById(R.id.ly_msg_mine);
				mHolder.imgHeaderMine = (ImageView)convertView.findViewById(R.id.img_msg_header_mine);
				mHolder.tvContentMine = (TextView)convertView.findViewById(R.id.tv_msg_mine);
				mHolder.tvTimeMine = (TextView)convertView.findViewById(R.id.tv_msg_mine_time);
				
				mHolder.lyOther = (LinearLayout)convertView.findViewById(R.id.ly_msg_other);
				mHolder.imgHeaderOther = (ImageView)convertView.findViewById(R.id.img_msg_header_other);
				mHolder.tvContentOther = (TextView)convertView.findViewById(R.id.tv_msg_other);
				mHolder.tvTimeOther = (TextView)convertView.findViewById(R.id.tv_msg_other_time);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			
			String currUid = app.getUid();
			String uid = list_data.get(position).get("uid").toString();
			
			// If either uid is empty, the row's views are left as they were, whether freshly
			// inflated or recycled.
			if( (!MyGlobal.isStringNull(currUid))&& !MyGlobal.isStringNull(uid)){
				String sContent = list_data.get(position).get("content").toString();
				String sCreateTime = list_data.get(position).get("create_time").toString();
				// create_time must be a decimal integer string; otherwise Long.parseLong throws
				// NumberFormatException, which is not caught here.
				String sTime = new Tool().get_publish_Time(Long.parseLong(sCreateTime));
				
				
				// A message goes on the mine side when its sender uid equals the signed-in uid,
				// and on the other side otherwise; the other layout is hidden.
				if(currUid.equals(uid)){
					 String sHeaderUrl = list_data.get(position).get("avatar").toString();
					 Log.d("", "msg get img :" + sHeaderUrl);
					 
					//说明是我说的话啦
					mHolder.lyMine.setVisibility(View.VISIBLE);
					mHolder.lyOther.setVisibility(View.GONE);
					
					mHolder.tvContentMine.setText(sContent);
					mHolder.tvTimeMine.setText(sTime);
					if( (mHolder.imgHeaderMine != null) && !MyGlobal.isStringNull(sHeaderUrl)){
						imgDownloader.download(sHeaderUrl, mHolder.imgHeaderMine);
					}		
					 
				}else{
					 // Both branches read "avatar", the sender's picture; rec_avatar is not used
					 // for display.
					 String sHeaderUrl = list_data.get(position).get("avatar").toString();
					 Log.d("", "msg get img :" + sHeaderUrl);
					//说明是别人说的话啦
					mHolder.lyMine.setVisibility(View.GONE);
					mHolder.lyOther.setVisibility(View.VISIBLE);
					
					try {
						mHolder.tvContentOther.setText(sContent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHolder.tvTimeOther.setText(sTime);
					
					if( (mHolder.imgHeaderOther != null) && !MyGlobal.isStringNull(sHeaderUrl)){
						imgDownloader.download(sHeaderUrl, mHolder.imgHeaderOther);
					}		
				}
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			public LinearLayout lyMine;
			public ImageView imgHeaderMine;
			public TextView tvContentMine;
			public TextView tvTimeMine;
			
			public LinearLayout lyOther;
			public ImageView imgHeaderOther;
			public TextView tvContentOther;
			public TextView tvTimeOther;
		}
		
		private ViewHolder mHolder = null;		
	}
}
