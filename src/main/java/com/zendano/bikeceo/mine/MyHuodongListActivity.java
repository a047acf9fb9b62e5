/*
 * Shows a pull-to-refresh list of ride activities for one user: those the user built (type 0) or
 * joined (type 1), fetched from the server on background threads. A refresh runs MyRunnable, whose
 * update() fetches the first page and has acvtivity_Json rebuild the shared list. Its handler then
 * copies list into list_data, which backs MyBaseAdapter. Load-more runs MyRunnable3, which asks
 * for entries after the last shown aid, appends them to list, and lets handler3 copy them across
 * and restore the saved scroll offset. Worker threads and handlers lock on the activity instance
 * around list and list_data, and a RESULT_OK from the details screen closes this one.
 */
package com.zendano.bikeceo.mine;

import android.content.Intent;
import android.graphics.Color;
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
import com.zendano.sdk.My_API;
import com.zendano.sdk.OEUR_API;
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

public class MyHuodongListActivity extends BaseActivity {
	/**
	 * Picks which API call update() and update3() make; with no "type" extra it is -1, so neither
	 * call runs and no rows load.
	 */
	private int type = 0;
	private BikeCeoApp app = null;
	private String uid = null;
	private ProgressBar loading;
	 /**
	  * Parser output, written on worker threads under the activity lock; list_data is the copy the
	  * adapter reads, replaced wholesale by the two handlers.
	  */
	 private List<Map<String, Object>> list = null;
	 private List<Map<String, Object>> list_data = null;
	 private MyBaseAdapter adapter = new MyBaseAdapter();
	  /**
	   * Tells acvtivity_Json whether to clear list first (false, refresh) or append to it (true,
	   * load-more).
	   */
	  private boolean upUpdate = false;
	  private boolean down_null = false;
	private Handler mhandler;
	private XListView listView;
	private My_API api = new My_API();
	private OEUR_API api1 = new OEUR_API();
	/**
	 * Row count and aid of the last shown row, taken when load-more starts; lastaid is the cursor
	 * sent to the server.
	 */
	private int lastPosition = 0;
	private String lastaid = "";
	private String fuid = null;
	private ArrayList<String> netlist = new ArrayList<String>();
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * Scroll offsets saved each time the list comes to rest, reapplied by handler3 after more rows
	 * arrive.
	 */
	private int scrolledX;
	private int scrolledY;
	 class MyListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
			}
		 }
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_my_huodong_list);
			init();
		}

		private void init() {
			type = this.getIntent().getIntExtra("type", -1);
			app = (BikeCeoApp) this.getApplication();
			uid = this.getIntent().getStringExtra("uid"); 
			imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
			// With no uid extra, the list falls back to the uid held by the application object.
			if (MyGlobal.isStringNull(uid)) {
				uid = app.getUid();
			}
			mhandler = new Handler();
			listView = (XListView) findViewById(R.id.my_activity_listView);
			loading = (ProgressBar) findViewById(R.id.my_activity_loading);
			new MyListener();
			loading.setVisibility(View.VISIBLE);
			
			String status = "0";
			if (new Tool().isConnection(this.getApplicationContext())) {
				status = "1";
			}
			netlist.add(status);
			list_data = new ArrayList<Map<String, Object>>();
			// Without a connection no fetch starts, so nothing hides the spinner made visible
			// above.
			if (new Tool().isConnection(this.getApplicationContext())) {
				Thread thread = new Thread(new MyRunnable());
				thread.start();
		    }
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(android.widget.AdapterView<?> arg0,
						View arg1, int position, long arg3) {
					if(new Tool().isConnection(getApplicationContext())){
						Intent intent = new Intent(MyHuodongListActivity.this,
								ActivityDetailsActivity.class);
						// position 0 is the list header
						if (position - 1 >= 0) {
							// The header shifts indices by one, so the row at position 3 reads
							// list_data entry 2.
							String aid = list_data.get(position - 1).get("aid").toString();
							intent.putExtra("aid", aid);
							// Request code 5 is the one onActivityResult checks before finishing
							// this screen.
							MyHuodongListActivity.this.startActivityForResult(intent, 5);
							overridePendingTransition(R.anim.fade,R.anim.hold);
						}
					}else{
						Toast.makeText(MyHuodongListActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Scroll state 0 is the idle state, so offsets are recorded only once
					// scrolling has stopped.
					if (scrollState == 0) {

						scrolledX = listView.getScrollX();
						scrolledY = listView.getScrollY();
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			listView.setPullLoadEnable(true);
			listView.setXListViewListener(new XListView.IXListViewListener() {
				 @Override
					public void onRefresh() {
						// Runs 2000 ms after the pull. onLoad is called right after the thread
						// starts, so the refresh indicator stops then, not when the data arrives.
						mhandler.postDelayed(new Runnable() {
							public void run() {
								if (new Tool().isConnection(getApplicationContext())) {
									Thread thread = new Thread(new MyRunnable());
									thread.start();
							    }else{
							    	Toast.makeText(MyHuodongListActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
							    }
								onLoad();
							}
						}, 2000);
					}
					@Override
					public void onLoadMore() {
						// Load-more posts through the field handler with the same 2000 ms delay,
						// then starts MyRunnable3.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (new Tool().isConnection(getApplicationContext())) {
									Thread thread = new Thread(new MyRunnable3());
									thread.start();
							    }else{
							    	Toast.makeText(MyHuodongListActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
							    }
								onLoad();
							}
						}, 2000);
					}
				});
			
			
		}
		/**
		 * Closes both the pull-down and load-more indicators and stamps the header with the
		 * current time, e.g. "2024年03月05日  14:07".
		 */
		private void onLoad() {
			listView.stopRefresh();
			listView.stopLoadMore();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
			String nowdate = sdf.format(new Date());
			listView.setRefreshTime(nowdate);
		}
		/**
		 * Runs on a worker thread and fetches the first page: a null cursor, with the same "0" and
		 * "10" arguments load-more uses.
		 */
		public void update() {
			upUpdate = false;
			String resultJson = null;
			try {
				if (type == 0) {
					resultJson = api.getMyActivityBuild(uid,"0", "10", null);
				} else if (type == 1) {
					resultJson = api.getMyActivityJoin(uid,"0", "10", null);
				}
				// Any exception leaves resultJson null, so list stays as it was and the handler
				// only hides the spinner.
				api.shutdownConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resultJson != null) {
				synchronized (MyHuodongListActivity.this) {
					// Set again under the lock because a load-more running in parallel may have
					// set it to true during the network call.
					upUpdate = false;
					acvtivity_Json(resultJson);
				}
			}
		}

		/**
		 * Expects a top-level JSON array. Each object becomes one map, with the server's "uid"
		 * stored as "fuid" and departure_time kept as a Long for the cast in getView. A
		 * JSONException stops the loop but keeps the rows already added.
		 */
		public void acvtivity_Json(String resultJson) {
			if (!upUpdate) {
				if (list == null) {
					list = new ArrayList<Map<String, Object>>();
				}
				list.clear();
			}
			try {
				JSONArray array = new JSONArray(resultJson);
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("head", jsonObject.getString("avatar"));
					map.put("user_name", jsonObject.getString("user_name"));
					map.put("fuid", jsonObject.getString("uid"));
					map.put("title", jsonObject.getString("title"));
					map.put("kilometers", jsonObject.getString("kilometers"));
					map.put("departure_city", jsonObject.getString("departure_city"));
					map.put("departure_time", jsonObject.getLong("departure_time"));
					map.put("aid", jsonObject.getString("aid"));
					jsonObject.getString("status");
					map.put("status", jsonObject.getString("status"));
					list.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				synchronized (MyHuodongListActivity.this) {
				// An empty or missing result leaves list_data and the adapter untouched, though
				// the spinner is still hidden below.
				if (list != null && list.size() > 0) {
					if (list_data == null) {
						list_data = new ArrayList<Map<String, Object>>();
					}
					if (list_data != null) {
						list_data.clear();
						list_data.addAll(list);
						// Attaches the adapter the first time rows arrive and refreshes it on
						// later calls; handler3 only notifies it.
						setAdapter();
					}
				}
				}
				loading.setVisibility(View.GONE);
			}
		};
		
  public void setAdapter() {
	    listView.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
	  }
  class MyRunnable implements Runnable {

		@Override
		public void run() {
			update();
			// The message's what value is never read; the message only hands control to the main
			// thread.
			handler.sendEmptyMessage(1);
		}
	}

	Handler handler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (MyHuodongListActivity.this) {
			if (list != null && list.size() > 0) {
				
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					// Puts the list back at the offset saved when scrolling last stopped, before
					// the new rows are drawn.
					listView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();
				}
			}
			}
			loading.setVisibility(View.GONE);
		}
	};
	

	class MyRunnable3 implements Runnable {

		@Override
		public void run() {
			update3();
			handler3.sendEmptyMessage(1);
		}

		/**
		 * Reads the last row under the lock. If list_data is empty, get(-1) throws, the catch
		 * below swallows it, and no request is sent.
		 */
		public void update3() {
			upUpdate = true;
			String resultJson = null;
			try {
				synchronized (MyHuodongListActivity.this) {
					lastPosition = list_data.size();
					lastaid = list_data.get(list_data.size() - 1).get("aid").toString();
				}
				if (type == 0) {
					resultJson = api.getMyActivityBuild(uid,"0", "10", lastaid);
				} else if (type == 1) {
					// Same paging arguments as update(), but lastaid makes the server return
					// entries after that activity.
					resultJson = api.getMyActivityJoin(uid,"0", "10", lastaid);
				}
				api.shutdownConnection();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (resultJson != null) {
				synchronized (MyHuodongListActivity.this) {
					// Makes acvtivity_Json append to the existing list instead of clearing it.
					upUpdate = true;
					acvtivity_Json(resultJson);
				}
			}
		}
	}
 class MyBaseAdapter extends BaseAdapter {
	  private ViewHolder mHolder = null;

	  @Override
	  public int getCount() {
	    // list_data is created in init, so the count is 0 until the first handler copy.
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
	    if (convertView == null) {
	      // The holder caches only the avatar view; the text views are looked up on every call.
	      convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_activity,null);
	      mHolder = new ViewHolder();
	      mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.adapter_activity_head);
	      convertView.setTag(mHolder);
	    } else {
	      mHolder = (ViewHolder) convertView.getTag();
	    }
	    TextView user_name = (TextView) convertView.findViewById(R.id.adapter_activity_username);	
	    TextView title = (TextView) convertView.findViewById(R.id.adapter_activity_titleContent);
	    TextView kilometers = (TextView) convertView.findViewById(R.id.adapter_activity_KM);
	    TextView departure_city = (TextView) convertView.findViewById(R.id.adapter_activity_departure_city);
	    TextView departure_time = (TextView) convertView.findViewById(R.id.adapter_activity_departure_time);
	    // A position past the end returns the view without filling it.
	    if (position>(list_data.size()-1)) {
			return convertView;
		}
	    String imgHeader = list_data.get(position).get("head").toString();
		  if(mHolder.imgHeader != null && !MyGlobal.isStringNull(imgHeader) ){
		   imgDownloader.download(imgHeader, mHolder.imgHeader);
		  }
		    // Avatars become clickable only when both static can_homepage flags are true.
		    if(HomePage.can_homepage && MineTabsActivity.can_homepage){
		    mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (new Tool().isConnection(getApplicationContext())) {
					Intent intent = new Intent(MyHuodongListActivity.this, HomePage.class);
					// The clicked row's fuid is read when the tap happens, using the position
					// captured for this view.
					fuid = list_data.get(position).get("fuid").toString();
					intent.putExtra("fuid", fuid);
					intent.putExtra("tab", 2);
					startActivity(intent);
					}else{
						Toast.makeText(MyHuodongListActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
		   }
	    title.setText(list_data.get(position).get("title").toString());
	    user_name.setText(list_data.get(position).get("user_name").toString());
	    kilometers.setText("路程   "+list_data.get(position).get("kilometers")+"km");
	    departure_city.setText("出发地   "+list_data.get(position).get("departure_city"));	   
	    // Works only because acvtivity_Json stored departure_time with getLong.
	    departure_time.setText(new Tool().get_publish_Time1((Long)list_data.get(position).get("departure_time")));	   
	    String status = list_data.get(position).get("status").toString();
	    // Status "1" turns the title, distance, city and time red, "2" light grey, and anything
	    // else black. The user name keeps its layout color.
	    int color = Color.rgb(0, 0, 0);
	    if (status != null) {
			if (status.equals("1")) {
				color = Color.rgb(255, 0, 0);
			} else if(status.equals("2")){
				color = Color.rgb(192, 192, 192);
			}
		}
	   
	    title.setTextColor(color);
	    kilometers.setTextColor(color);
	    departure_city.setTextColor(color);
	    departure_time.setTextColor(color);
	    return convertView;
	  }

	  private class ViewHolder {
		  public ImageView imgHeader = null;
	  }
	}
	
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	super.onActivityResult(requestCode, resultCode, data);
  	// Closes this list when the details screen opened with request code 5 reports RESULT_OK.
  	if (resultCode == RESULT_OK && requestCode == 5) {
			finish();
		}
  }
}
