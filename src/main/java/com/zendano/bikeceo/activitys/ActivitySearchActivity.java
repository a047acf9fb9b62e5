/*
 * Searches activities by keyword and shows the results in a pull-to-refresh list. startSearch
 * stores the key and runs update on a new thread. update fetches the first page into list, then
 * posts to handler, which copies list into list_data on the UI thread; list_data is what the
 * adapter reads. Load-more runs updateMore, which requests the page after the last row's aid. It
 * sets upUpdate so acvtivity_Json appends, and handler3 then copies the rows and restores the
 * scroll offset. listLock guards list and list_data between the worker threads and the UI thread.
 */
package com.zendano.bikeceo.activitys;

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
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.sdk.Activity_API;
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

public class ActivitySearchActivity extends BaseActivity {
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this object, so
	 * destroying an older instance cannot clear a newer one.
	 */
	public static ActivitySearchActivity instance = null;
	
	private XListView listView;
	private ProgressBar loading;
	
	private BikeCeoApp app = null;
	private String uid = null;
	/**
	 * list is filled by acvtivity_Json on worker threads. list_data is the copy the adapter reads,
	 * and it changes only inside the two handlers.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	private Handler mhandler;
	/**
	 * Picks how acvtivity_Json treats list: false (set by update) clears it first, true (set by
	 * updateMore) appends to it.
	 */
	private boolean upUpdate = false;
	private boolean searchmore = false;
	private boolean down_null = false;
	private boolean cached_null = false;
	private final Object listLock = new Object();
	
	private int scrolledX;
	private int scrolledY;

	private Activity_API api = new Activity_API();
	private OEUR_API api1 = new OEUR_API();
	private int lastPosition = 0;
	private String lastaid = "";
	private String fuid = "";
	private ArrayList<String> netlist = new ArrayList<String>();
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	private String sKey = null;
	
	/**
	 * Handles the first page. The rows are always replaced, so an empty or failed search shows an
	 * empty list. The spinner is hidden either way.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			synchronized (listLock) {
				if(list_data==null){
					list_data = new ArrayList<Map<String,Object>>();
				}
				if(list_data!=null){
					list_data.clear();
					if (list != null) {
						list_data.addAll(list);
					}
					setAdapter();
				}
			}
			loading.setVisibility(View.GONE);
			
		}
	};
	
	/**
	 * Handles a load-more result. Unlike handler, it touches list_data only when list has rows, so
	 * an empty list keeps the rows already shown. It then scrolls back to the offset saved when
	 * scrolling last stopped.
	 */
	Handler handler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (listLock) {
				if (list != null && list.size() > 0) {
					if(list_data==null){
						list_data = new ArrayList<Map<String,Object>>();
					}
					if(list_data!=null){
						list_data.clear();
						list_data.addAll(list);
						listView.scrollTo(scrolledX, scrolledY);
						adapter.notifyDataSetChanged();
					}
				}
			}
			loading.setVisibility(View.GONE);	
		}
	};
	
	/**
	 * Reads list_data directly by position. getItem and getItemId return fixed values, so callers
	 * such as the item click listener index list_data themselves.
	 */
	class MyBaseAdapter extends BaseAdapter{
		private ViewHolder mHolder = null;
		private class ViewHolder{
			public ImageView imgHeader = null;
		}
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				// The holder caches only the avatar view; the text views below are looked up again
				// on every call.
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_activity, null);
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView)convertView.findViewById(R.id.adapter_activity_head);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			TextView user_name = (TextView) convertView.findViewById(R.id.adapter_activity_username);
			TextView title = (TextView) convertView.findViewById(R.id.adapter_activity_titleContent);
			TextView kilometers = (TextView) convertView.findViewById(R.id.adapter_activity_KM);
			TextView departure_city = (TextView) convertView.findViewById(R.id.adapter_activity_departure_city);
			TextView departure_time = (TextView) convertView.findViewById(R.id.adapter_activity_departure_time);

			// Rows past the end of list_data are returned without being filled.
			if(position<=list_data.size()-1){
				String url = list_data.get(position).get("head").toString();
				
				//在这，获取服务器图片，异步下载url中，
				if(mHolder.imgHeader!=null&&!MyGlobal.isStringNull(url)){
					imgDownloader.download(url, mHolder.imgHeader);
				}else if(mHolder.imgHeader!=null){
					imgDownloader.download(null, mHolder.imgHeader);
					mHolder.imgHeader.setImageDrawable(null);
				}
				// The avatar opens HomePage on tab 2 with this row's fuid, but only while both
				// can_homepage flags are set.
				if(HomePage.can_homepage&&MineTabsActivity.can_homepage){
					mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(new Tool().isConnection(getApplicationContext())){
								Intent intent = new Intent(ActivitySearchActivity.this, HomePage.class);
								fuid = list_data.get(position).get("fuid").toString();
								intent.putExtra("fuid",fuid);
								intent.putExtra("tab", 2);
								startActivity(intent);
		                    }else{
		                    	Toast.makeText(ActivitySearchActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		                    }		
						}
		            });
				}
				title.setText(list_data.get(position).get("title").toString());
				user_name.setText(list_data.get(position).get("user_name").toString());
	
				kilometers.setText("路程"+"   "+list_data.get(position).get("kilometers")+"km");
				departure_city.setText("出发地"+"   "+list_data.get(position).get("departure_city"));
								
				// acvtivity_Json stores departure_time as a Long, which this cast relies on.
				departure_time.setText("活动时间"+"  "+new Tool().get_publish_Time1((Long)list_data.get(position).get("departure_time")));
				
				String status = list_data.get(position).get("status").toString();
				
				// Status "1" gives red, "2" gives grey, and anything else gives black. The colour
				// goes to four fields; user_name keeps its layout colour.
				int rgb = Color.rgb(0, 0, 0);
				if(status!=null){					
					if(status.equals("1")){
						rgb = Color.rgb(255, 0, 0);
					}else if(status.equals("2")){
						rgb = Color.rgb(192, 192, 192);
					}
				}
				title.setTextColor(rgb);
				kilometers.setTextColor(rgb);
				departure_city.setTextColor(rgb);
				departure_time.setTextColor(rgb);				
			}			
			return convertView;
		}
	}
	
	static class ViewHolder {
        ImageView head;
        TextView user_name;
        TextView title;
        TextView kilometers;
        TextView departure_city;
        TextView departure_time;
        TextView applyCount;
        TextView create_time;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_activity);
		
		instance = this;

		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		// Runs the delayed refresh work on the UI thread.
		mhandler = new Handler();

		listView = (XListView) findViewById(R.id.activity_listView);
		loading = (ProgressBar) findViewById(R.id.activity_loading);
		String iisConnection = null;
		if (new Tool().isConnection(getApplicationContext())) {
			iisConnection = "1";
		} else {
			iisConnection = "0";
		}
		// Records the connection state at creation as "1" (connected) or "0".
		netlist.add(iisConnection);
		
		
		list_data = new ArrayList<Map<String, Object>>();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                if (new Tool().isConnection(getApplicationContext())) {
                	Intent intent = new Intent(ActivitySearchActivity.this, ActivityDetailsActivity.class);
                	// XListView counts its pull-to-refresh header as position 0, so list_data row
                	// n is at position n+1. A tap on the header gives -1 and is ignored.
                	int position = arg2 - 1;
    				String aid = null;
    				if (position >= 0) {
    					aid = list_data.get(position).get("aid")
    							.toString();

    					intent.putExtra("aid", aid);
    					// Request code 5 is the one onActivityResult checks.
    					startActivityForResult(intent, 5);
    					overridePendingTransition(R.anim.fade, R.anim.hold);
    				}
                } else {
            		Toast.makeText(ActivitySearchActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
            				.show();
            	}
            }

        });
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state saves offsets, so handler3 restores the position where the
				// user stopped.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
				}
			}
		});
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// After 2000 ms, reruns the first-page search on a new thread. onLoad stops the
				// header animation right away, without waiting for that thread.
				mhandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (new Tool().isConnection(getApplicationContext())) {
							Thread m = new Thread(new MyRunnable());
							m.start();
						} else {
							Toast.makeText(ActivitySearchActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
									.show();
						}
						onLoad();
					}
				}, 2000);
			}
			@Override
			public void onLoadMore() {
				// Posts on handler's queue; a posted Runnable runs directly and does not reach
				// handleMessage. The 2000 ms delay matches refresh.
				handler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								if (new Tool()
										.isConnection(getApplicationContext())) {
									Thread m = new Thread(new MyRunnable3());
									m.start();
								} else {
									Toast.makeText(ActivitySearchActivity.this,
											"无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
											.show();
								}
								onLoad();
							}
						}, 2000);
			}
		});

		// sKey is still null at creation, so the spinner stays hidden until startSearch shows it.
		if (MyGlobal.isStringNull(sKey)) {
			loading.setVisibility(View.GONE);
		} 
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the header with the time the load finished, e.g. "2024年05月01日  14:30" style with
		// two spaces before the hour.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
	    Date d1 = new Date();
	    String saynow=sdf.format(d1);
		listView.setRefreshTime(saynow);
	}

	class MyRunnable implements Runnable
	{
	    @Override
	    public void run()
	    {
            // Sets the app version first if it has not been set yet.
            if(!app.isVersionSetted){
            	//若app没有version，则设置一下
            	app.setVersion(false);
            }
	        
	        update();
	        handler.sendEmptyMessage(1);
	    }
	}
	/**
	 * Being synchronized on the activity, this cannot run at the same time as updateMore. A null
	 * lastaid asks for the first page. When the request throws, result stays null and list is
	 * emptied, so handler shows an empty list.
	 */
	public synchronized void update()
	{	
		upUpdate = false;
		String result = null;
		lastaid = null;
		try {			
			result = api.searchActivity(sKey, "0", "10", lastaid);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		synchronized (listLock) {
			if (result != null) {
				acvtivity_Json(result);
			} else if (list != null) {
				list.clear();
			}
		}
	}
	
	class MyRunnable3 implements Runnable
	{
	    @Override
	    public void run()
	    {
	        updateMore();
	        handler3.sendEmptyMessage(1);
	    }
	}
	
	/**
	 * Returns early with nothing loaded; handler3 then finds list empty and leaves the rows as
	 * they are.
	 */
	public synchronized void updateMore()
	{	
		String result = null;
		upUpdate = true;
		try {
			synchronized (listLock) {
				// nothing loaded yet, so there is no last item to continue from
				if (list == null || list.size() < 1) 
					return;
				// The next page continues after the aid of the last row loaded, e.g. the 10th row's aid
				// when 10 rows are loaded.
				lastPosition = list.size() - 1;
				lastaid = list.get(lastPosition).get("aid").toString();
			}
			// The request runs outside listLock, so the UI handlers are not blocked during network
			// I/O.
			result = api.searchActivity(sKey, "0", "10", lastaid);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// A failed request leaves list unchanged, and handler3 re-shows the same rows.
		if (result != null) {
			synchronized (listLock) {
				acvtivity_Json(result);
			}
		}
		
	}

	/**
	 * Clears list unless upUpdate is set. Appending is reached only after list has rows,
	 * so list is non-null there. A missing key or bad item stops
	 * parsing, and the items before it stay.
	 */
	public void acvtivity_Json(String result)
	{
        if (!upUpdate) {
            if (list == null){
                list = new ArrayList<Map<String, Object>>();
            }
                
            list.clear();
        }
        try
        {
            // Each element must carry every key read below. departure_time is read as a long, and
            // the rest as strings.
            JSONArray jsonObjs = new JSONArray(result);
            for (int i = 0; i < jsonObjs.length(); ++i)
            {
                JSONObject jsonObj = jsonObjs.getJSONObject(i);
                Map<String, Object> map = new HashMap<String, Object>();
                
                map.put("head", jsonObj.getString("avatar"));
                map.put("user_name", jsonObj.getString("user_name"));
                map.put("fuid", jsonObj.getString("uid"));

                map.put("title", jsonObj.getString("title"));
                map.put("kilometers", jsonObj.getString("kilometers"));
                map.put("departure_city",
                        jsonObj.getString("departure_city"));
                map.put("departure_time", jsonObj.getLong("departure_time"));
                map.put("aid", jsonObj.getString("aid"));
                map.put("status", jsonObj.getString("status"));
                list.add(map);
            }
        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }

	public void setAdapter(){
		// Called on every first-page result, so the list re-attaches the adapter and returns to
		// the top.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * Shows the spinner and, when online, runs update on a new thread; handler hides the spinner
	 * when it finishes. The empty-key toast does not stop the search.
	 */
	public void startSearch(String k){
		sKey = k;
		if(MyGlobal.isStringNull(sKey)){
			Toast.makeText(this, "搜索关键词不能为空", Toast.LENGTH_SHORT).show();
		}
		loading.setVisibility(View.VISIBLE);
		if (new Tool().isConnection(getApplicationContext())) {
			Thread m = new Thread(new MyRunnable());
            m.start();
		} else {
			loading.setVisibility(View.GONE);
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	   	
        // An OK result from the details screen (request 5) finishes the hosting parent activity,
        // if this one is embedded in one.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 5:
            	if(this.getParent()!=null){
            		this.getParent().finish();
            	}
				break;
			default:
				break;
			}
        }
    }
}
