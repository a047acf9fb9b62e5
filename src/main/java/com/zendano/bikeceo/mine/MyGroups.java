/*
 * Shows a pull-to-refresh list of group feed entries for the application's current uid and opens a
 * detail screen for the entry whose button is tapped. Fetches run on background threads:
 * MyRunnable reloads from the start, MyRunnable2 continues after the last loaded id, and both pass
 * the JSON to groups_Json. groups_Json posts the list change through mhandler, and the runnable
 * then messages handler or handler2 to redraw. A button tap stores the entry's rec_id and uid in
 * aid and fuid, which inDetails and handler3 read when they build the next intent.
 */
package com.zendano.bikeceo.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.zendano.sdk.Article_API;
import com.zendano.sdk.Groups_API;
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

public class MyGroups extends BaseActivity {
	private BikeCeoApp app = null;
	
	/**
	 * Its getCount reads list directly, so it is only attached in handler once list is non-null.
	 */
	private MyBaseAdapter adapter = new MyBaseAdapter();
	private ArrayList<String> data;
	private Handler mhandler;
	/**
	 * Each map holds one parsed entry under the keys set in groups_Json. The list is only assigned
	 * or extended inside runnables posted to mhandler, so it changes on the main thread.
	 */
	private List<Map<String, Object>> list = null;
	private XListView listView;
	private ProgressBar loading;
	private TextView prompt;
	private String uid = null;
	/**
	 * Saved when scrolling stops and restored by handler2 after a load-more, so appending rows
	 * does not move the view.
	 */
	private int scrolledX;
	private int scrolledY;
	/**
	 * Set by update (false) or update2 (true) just before a fetch, and read once by groups_Json to
	 * decide between replacing and appending.
	 */
	private boolean upUpdate = false;
	private Groups_API api = new Groups_API();
	private Article_API articleApi = new Article_API();
	private String lastid = "";
	private boolean uid_null = true;
	/**
	 * Gets one "1"/"0" connectivity sample in onCreate and one on every onResume. onResume
	 * compares the two newest samples, and there are at least two by then.
	 */
	private ArrayList<String> netlist = new ArrayList<String>();
	private ArrayList<String> peoplelist = new ArrayList<String>();
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * Set from the tapped row just before inDetails, so the intents carry that row's rec_id and
	 * uid.
	 */
	private String aid = null;
	private String fuid = null;
	private Button btnReturn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);
		app = (BikeCeoApp)getApplication();
		// The uid may be null or the literal string "null"; both count as not logged in below.
		uid = app.getUid();
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		listView = (XListView) findViewById(R.id.groups_xListView);
		loading = (ProgressBar) findViewById(R.id.groups_loading);
		prompt = (TextView) findViewById(R.id.groups_prompt);
		btnReturn = (Button) findViewById(R.id.btn_renturn_group);
		
		mhandler = new Handler();
		String test;
		if(new Tool().isConnection(this.getApplicationContext()))
			test = "1";
		else
			test = "0";
		netlist.add(test);
		if( new Tool().isConnection(this.getApplicationContext()) ) {
			// With no usable uid nothing is fetched here, and onResume may show the login prompt
			// instead.
			if( uid != null && !uid.equals("null") ) {
				loading.setVisibility(View.VISIBLE);
				Thread thread = new Thread(new MyRunnable());
				thread.start();
			}
		} else {
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
		listView.setPullLoadEnable(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int locationPosition, long id) {
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if( scrollState == SCROLL_STATE_IDLE ) {
					scrolledX =listView.getScrollX();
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
				// The refresh indicator is stopped by onLoad 2000 ms after the pull, even though
				// the fetch thread started here may still be running.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if( new Tool().isConnection(getApplicationContext()) ) {
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(MyGroups.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
			@Override
			public void onLoadMore() {
				// Posts to handler only for the delay; a posted Runnable runs directly and never
				// reaches handleMessage.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if( new Tool().isConnection(getApplicationContext()) ) {
							Thread thread = new Thread(new MyRunnable2());
							thread.start();
						} else {
							Toast.makeText(MyGroups.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Chooses a screen from the entry's rec_type. For example, "trip" opens TripDetailsActivity
	 * with aid and uid under request code 6. "live" and "default" first run MyRunnable3 to ask the
	 * server which screen applies, and any other value does nothing.
	 */
	private void inDetails(String type) {
		if( type.equals("activity") ) {
			Intent intent = new Intent(MyGroups.this, ActivityDetailsActivity.class);
			intent.putExtra("aid", aid);
			intent.putExtra("uid", uid);
			// Request codes 5 and 6 are checked in onActivityResult, where a RESULT_OK closes this
			// screen or its parent.
			startActivityForResult(intent, 5);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		} else if( type.equals("trip") ) {
			Intent intent = new Intent(MyGroups.this, TripDetailsActivity.class);
			intent.putExtra("aid", aid);
			intent.putExtra("uid", uid);
			startActivityForResult(intent, 6);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		} else if( type.equals("diary") ) {
			Intent intent = new Intent(MyGroups.this, DiaryActivity.class);
			intent.putExtra("aid", aid);
			intent.putExtra("uid", uid);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		} else if( type.equals("user") ) {
			String _uid =fuid;
			Intent intent = new Intent(MyGroups.this,HomePage.class);
			intent.putExtra("fuid",_uid);
			intent.putExtra("tab", 4);
			startActivity(intent);
		} else if( type.equals("live") || type.equals("default") ) {
			Thread thread = new Thread(new MyRunnable3());
			thread.start();
		}
	}
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stops both header and footer indicators, then labels the header with the current time in
		// year-month-day hour:minute form.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = dateFormat.format(new Date());
		listView.setRefreshTime(date);
	}
	
	/**
	 * Receives the message sent after a full reload. Because mhandler and this handler share the
	 * main looper, the runnable groups_Json posted is handled first and list is already replaced
	 * here. The adapter is set again each time, and the prompt view is shown only when the list is
	 * empty.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if( list != null ) {
				Log.i("list",""+list.toString());
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				if( list.size() != 0 ) {
					prompt.setVisibility(View.GONE);
				} else {
					prompt.setVisibility(View.VISIBLE);
				}
			}
			loading.setVisibility(View.GONE);
		};
	};
	
	/**
	 * Handles the message sent after a load-more and redraws the rows that groups_Json appended.
	 * It scrolls back to the position saved by the scroll listener.
	 */
	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if( list != null ) {
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			}
			loading.setVisibility(View.GONE);
		};
	};
	
	/**
	 * what 0 opens the live page for fuid; what 1 opens trip details with aid and uid under
	 * request code 6, as inDetails does for "trip".
	 */
	Handler handler3 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int flag = msg.what;
			if( flag == 0 ) {
				Intent intent = new Intent(MyGroups.this, LiveDetailsActivity.class);
				intent.putExtra("live_uid", fuid);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			} else if( flag == 1 ) {
				Intent intent = new Intent(MyGroups.this, TripDetailsActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("uid", uid);
				startActivityForResult(intent, 6);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		};
	};
	
	class MyRunnable implements Runnable {
		public void run() {
			update();
			handler.sendEmptyMessage(1);
		}
	}
	
	class MyRunnable2 implements Runnable {
		public void run() {
			update2();
			handler2.sendEmptyMessage(1);
		}
	}
	
	class MyRunnable3 implements Runnable {
		@Override
		public void run() {
			// If the call throws or isStringNull reports the result empty, no message is sent and
			// nothing opens. The literal "false" routes to trip details, and any other text routes
			// to the live page.
			String result = null;
			try {
				result = articleApi.getLiveDetails(fuid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if( !MyGlobal.isStringNull(result) ) {
				if( result.equals("false") ) {
					handler3.sendEmptyMessage(1);
				} else {
					handler3.sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * Being synchronized, a reload and a load-more on this activity never fetch at the same time,
	 * so the upUpdate each one sets is the value groups_Json reads.
	 */
	public synchronized void update() {
		upUpdate = false;
    	String result = null;
    	try {
    		result = api.get_groups_date(uid, null, "0", "10");
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	if (result!=null){
    		groups_Json(result);
    	}
	}
	
	/**
	 * Uses the id of the last loaded entry as the point to continue from. Any exception, including
	 * an empty or unloaded list, is caught, so result stays null and nothing changes.
	 */
	public synchronized void update2() {
    	upUpdate = true;
    	String result = null;
    	try {
    		lastid = list.get(list.size()-1).get("id").toString();
    		result = api.get_groups_date(uid, lastid, "0", "10");
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	if (result!=null){
    		groups_Json(result);
    	}
	}
	
	public void groups_Json(String json) {
		// Captured now because another fetch thread may change upUpdate before the posted runnable
		// runs.
		final boolean append = upUpdate;
		final List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
		boolean replace = false;
		try {
			JSONArray jsona = new JSONArray(json);
			// Set only after the outer array parses. If parsing fails there, replace stays false
			// and a reload leaves list untouched. If an entry fails later, the entries parsed
			// before it are still applied.
			replace = !append;
			for(int i=0;i<jsona.length();i++){
				JSONObject jobj = jsona.getJSONObject(i);
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("id",jobj.getString("id"));
				map.put("username", jobj.getString("user_name"));
				map.put("avatar", jobj.getString("avatar"));
				map.put("friendsuid", jobj.getString("uid"));
				map.put("action", jobj.getString("action"));
				map.put("content",jobj.getString("content"));
				map.put("type", jobj.getString("type"));
				map.put("rec_id", jobj.getString("rec_id"));
				// The same uid is stored as "friendsuid" and "fuid"; the row clicks read "fuid".
				map.put("fuid", jobj.getString("uid"));
				map.put("rec_type", jobj.getString("rec_type"));
				map.put("create_time", jobj.getLong("create_time"));
				items.add(map);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		final boolean replaceList = replace;
		// The change is applied on the main thread, where the adapter reads list, instead of on
		// this fetch thread.
		mhandler.post(new Runnable() {
			@Override
			public void run() {
				if(replaceList){
					list = items;
				} else if(append){
					list.addAll(items);
				}
			}
		});
	}
	
	class MyBaseAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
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
		 * Caches only the avatar view; the text views and button are looked up on every getView
		 * call.
		 */
		private class  ViewHolder {
			public ImageView imgHeader = null;
			
		}
		private ViewHolder mHolder = null;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
							R.layout.adapter_groups, null);
				mHolder = new  ViewHolder();
				mHolder.imgHeader=(ImageView)convertView.findViewById(R.id.adapter_mygroup_head);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			final TextView user_name = (TextView) convertView.findViewById(R.id.adapter_groups_username);
			final TextView content = (TextView) convertView.findViewById(R.id.adapter_groups_content);
			final TextView create_time = (TextView) convertView.findViewById(R.id.adapter_groups_time);
			Button btnLoadMore = (Button) convertView.findViewById(R.id.btn_adapter_mygroup);
			
			String avatar = list.get(position).get("avatar").toString();
			if( mHolder.imgHeader != null && !MyGlobal.isStringNull(avatar)) {
				imgDownloader.download(avatar,mHolder.imgHeader);
			}
			user_name.setText(list.get(position).get("username").toString());
			content.setText(list.get(position).get("content").toString());
			create_time.setText(new Tool().get_publish_Time((Long)list.get(position).get("create_time")));
			// position is final and captured per bind, so a recycled row's button acts on the
			// entry it currently shows. The bounds check guards against a list that changed since
			// then.
			btnLoadMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( new Tool().isConnection(getApplicationContext()) ) {
						Log.d("", "pos pos " + position);
						if( position >= 0 && position < list.size() ) {
							String type = list.get(position).get("type").toString();
							String rec_type = list.get(position).get("rec_type").toString();
							aid = list.get(position).get("rec_id").toString();
							fuid = list.get(position).get("fuid").toString();
							if( !MyGlobal.isStringNull(type) && !MyGlobal.isStringNull(rec_type) )
								inDetails(rec_type);
						}
					} else {
						Toast.makeText(MyGroups.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			// Opens HomePage on tab 4 for the row's uid, like the "user" branch of inDetails,
			// without the connectivity check.
			mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String _uid = list.get(position).get("fuid").toString();
					Intent intent = new Intent(MyGroups.this,HomePage.class);
					intent.putExtra("fuid",_uid);
					intent.putExtra("tab", 4);
					startActivity(intent);
					
				}
			});
			return convertView;
		}
	}
	
	static class ViewHolder {
        TextView applyCount;
        ImageView head;
        TextView title;
        TextView user_name;
        TextView departure_city;
        TextView kilometers;
        TextView create_time;
        TextView departure_time;
    }
	
	public void go_to_login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle("提示！");
		builder.setMessage("您尚未登录!是否登陆？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Flag read by MyLogin. Cancelling leaves it and the dialog simply closes.
				MyLogin.is_groups_login = true;
				Intent intent = new Intent(MyGroups.this, MyLogin.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press (repeat count 0) is consumed and does nothing, so the return button
		// is the way out. Only repeated key events reach the default handling.
		if( (keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0 ) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onResume() {
		String test;
		if(new Tool().isConnection(this.getApplicationContext()))
			test = "1";
		else
			test = "0";
		netlist.add(test);
		if( new Tool().isConnection(this.getApplicationContext()) ) {
			uid = app.getUid();
			if( uid == null || uid.equals("null") ) {
				// The dialog shows only while MineTabsActivity.showdialog is true. The flag is
				// then set true, so if it was false the prompt is skipped this time and shown on
				// the next resume.
				if( MineTabsActivity.showdialog ) {
					go_to_login();
				}
				MineTabsActivity.showdialog = true;
			}
			// A one-shot reload requested through MyLogin, for example after logging in. The flag
			// is cleared so later resumes do not refetch.
			if( MyLogin.Groups_firstupdate ) {
				uid = app.getUid();
				Thread thread = new Thread(new MyRunnable());
				thread.start();
				MyLogin.Groups_firstupdate = false;
			}
			// reload when the connection state changed since the last check and nothing is loaded yet
			if(!(netlist.get(netlist.size()-1).equals(netlist.get(netlist.size()-2)))  && (list==null)){
				Thread thread = new Thread(new MyRunnable());
				thread.start();
			}
		} else {
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( resultCode == RESULT_OK ) {
			// Code 5 comes from activity details and code 6 from trip details (via inDetails or
			// handler3).
			if( requestCode == 5 ) {
				finish();
			} else if( requestCode == 6 ) {
				if( this.getParent() != null )
					this.getParent().finish();
			}
		}
	}
}
