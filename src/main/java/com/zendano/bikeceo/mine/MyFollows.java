/*
 * Shows a paged list of the users that a given user follows, loaded ten at a time from the server.
 * onCreate picks the uid (the logged-in user when the "uid" extra is empty), retitles the screen
 * when opened from a home page, and starts the first fetch. Pull-to-refresh and load-more run
 * after a two-second delay, starting update or update2 on a new thread. Those call the API and
 * hand the body to acvtivity_Json, which posts the list change to the main thread before handler
 * or handler2 redraw. The shared list of maps with keys "fuid", "head" and "user_name" feeds the
 * adapter and both click paths.
 */
package com.zendano.bikeceo.mine;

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
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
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

public class MyFollows extends BaseActivity {
	private Handler mhandler;
	private XListView listView;
	private String searchKey;
	/**
	 * Static flag, true from onCreate until onDestroy of any instance of this screen.
	 */
	public static boolean followsfuid = false;
	private ProgressBar loading;
	private Button returnBut;
	private TextView prompt;
	private BikeCeoApp app = null;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * Starts null and is only replaced or appended to by the runnable that acvtivity_Json posts to
	 * the main thread.
	 */
	private List<Map<String, Object>> list = null;
	private String uid = null;
	private My_API api = new My_API();
	/**
	 * Tells acvtivity_Json whether a response is a next page to append (true, from update2) or a
	 * first page that replaces the list (false, from update).
	 */
	private boolean upUpdate = false;
	private boolean down_null = false;
	private boolean cached_null = false;
	private int lastPosition = 0;
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * Recorded each time scrolling stops and restored by handler2 once more rows are added.
	 */
	private int scrolledX;
	private int scrolledY;
	/**
	 * Reset to false whenever handler shows a loaded list.
	 */
	private boolean cancle = false;
	private boolean isHomePage = false;
	private TextView tvTitle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfollows);
		
		app = ( BikeCeoApp )this.getApplication();
		uid = getIntent().getStringExtra("uid");
		if(MyGlobal.isStringNull(uid))
			uid = app.getUid();
		// The title is changed only when the caller passes "is_homepage" as true.
		isHomePage = getIntent().getBooleanExtra("is_homepage", false);
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		followsfuid = true;
		mhandler = new Handler();
		listView = (XListView)findViewById(R.id.follows_listView);
		loading = (ProgressBar)findViewById(R.id.follows_loading);
		returnBut = (Button)findViewById(R.id.follows_returnBut);
		prompt = (TextView)findViewById(R.id.follows_prompt);		
		MyListener myListener = new MyListener();
		returnBut.setOnClickListener(myListener);
		loading.setVisibility(View.VISIBLE);
		tvTitle = (TextView)findViewById(R.id.tv_follows_title);
		if(isHomePage)
			tvTitle.setText("关注");
		// The first page loads on a background thread; the spinner stays visible until handler
		// runs.
		Thread thread = new Thread(new MyRunnable());
		thread.start();
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list reports position 0 for a non-data row, so the tapped row at position n
				// reads list entry n-1; position 1 is entry 0. Rows open a home page only when
				// both HomePage and MineTabsActivity allow it.
				if(position >= 1 && HomePage.can_homepage && MineTabsActivity.can_homepage)
				{
					Tool tool = new Tool();
					if( tool.isConnection(getApplicationContext()) ){
						String fuid = list.get(position-1).get("fuid").toString();
						if(!MyGlobal.isStringNull(fuid)){
							Intent it = new Intent(MyFollows.this,HomePage.class);
							it.putExtra("fuid", fuid);
							it.putExtra("tab", 2);
							startActivity(it);
						}
					}else{
						Toast.makeText(MyFollows.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		//为列表设置刷新和加载时的回调函数
		listView.setXListViewListener(new XListView.IXListViewListener()
		{
			public void onRefresh()
			{
				//下拉刷新，此函数是在下拉里面就回调的，因此需要延时执行，否则看不到刷新效果
				//这里用一个Handler来维持当前的回调状态两秒
				mhandler.postDelayed(new Runnable(){
					// The delay keeps the pull-down header visible. onLoad is called right after
					// the thread starts, not when data arrives.
					public void run()
					{
						//更新列表
						Thread thread = new Thread(new MyRunnable());
						thread.start();
						//刷新结束之后掉用这个函数
						onLoad();
					}
				}, 2000);		
			}
			
			public void onLoadMore()
			{		
				//更新列表
				mhandler.postDelayed(new Runnable(){
					public void run()
					{
						// Fetches the next ten rows after those already loaded and lets handler2
						// redraw them in place.
						Thread thread = new Thread(new MyRunnable2());
						thread.start();
						//刷新结束之后掉用这个函数
						onLoad();
					}
				}, 2000);
			}
		});
		//监听滚动的动作，滚动结束之后记录滚动的X轴和Y轴的值，加载更多之后用scrollTo(X, Y)重置到指定位置
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void  onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Only the idle state updates the saved offsets, so handler2 restores the last
				// resting position.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				
			}
		});
	}
	class MyRunnable implements Runnable
	{
		public void run()
		{
			update();
			// acvtivity_Json posted its list change before this message was sent, so on the main
			// thread the list is updated before handleMessage runs.
			handler.sendEmptyMessage(1);
		}
	}
	
	class MyRunnable2 implements Runnable
	{
		public void run()
		{
			update2();
			handler2.sendEmptyMessage(1);
		}
	}
	
	class MySearchRunnable implements Runnable
	{
		public void run()
		{
			handler3.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Synchronized with update2, so only one request and one upUpdate value are in play at a time.
	 * It always asks for offset "0", count "10"; a thrown or null response changes nothing.
	 */
	public synchronized void update()
	{
		upUpdate = false;
		String response = null;
		try {
			response = api.get_myFollows(uid, "0", "10");
			Log.i("response", ""+response);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(response != null)
		{
			acvtivity_Json(response);
		}
	}
	
	public void updateSearch()
	{
		
	}
	
	public synchronized void update2()
	{
		upUpdate = true;
		String response = null;
		try {
			// Paging offset equals the rows already held: after 20 rows it requests offset "20",
			// count "10".
			lastPosition = list.size();
			response = api.get_myFollows(uid, String.valueOf(list.size()), "10");
			Log.i("response", ""+response);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(response != null)
		{
			acvtivity_Json(response);
		}
	}
	
	/**
	 * 自定义的回调函数，在此进行setAdapter
	 */
	Handler handler = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			//更新UI，重新加载列表
			if(list != null)
			{
				cancle = false;
				// Reattaching the adapter redraws from the current list. An empty list shows the
				// prompt, and a null list only hides the spinner.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();		
				if(list.size() != 0)
					prompt.setVisibility(View.GONE);
				else
				{
					prompt.setVisibility(View.VISIBLE);
				}
			}
			loading.setVisibility(View.GONE);
			// Re-enables pull-up loading after each first-page result.
			listView.setPullLoadEnable(true);
		}
	};
	
	/**
	 * 自定义的回调函数，在此进行setAdapter
	 */
	Handler handler3 = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			//更新UI，重新加载列表
			updateSearch();
			if(list != null)
			{
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			loading.setVisibility(View.GONE);
		}
	};
	
	/**
	 * 加载更多之后的回调函数，恢复滚动位置并刷新列表
	 */
	Handler handler2 = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			//更新UI，重新加载列表
			if(list != null)
			{
				// Keeps the reader's position while the appended rows are drawn.
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();		
			}
			loading.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Ends both refresh and load-more animations and shows the current time, formatted to the
	 * minute, as the last refresh.
	 */
	private void onLoad()
	{
		//停止刷新动作，复原界面
		listView.stopRefresh();
		listView.stopLoadMore();
		//设置按钮上的刷新时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String str = sdf.format(new Date());
		listView.setRefreshTime(str);	
	}
	
	/**
	 * json格式的文件解析
	 * @param s
	 */
	public void acvtivity_Json (String s)
	{
		// Copied before parsing because the list change is deferred to the main thread, while
		// update or update2 may run again and change the flag.
		final boolean append = upUpdate;
		JSONArray jsonArray;
		try
		{
			jsonArray = new JSONArray(s);
		} catch (JSONException e)
		{
			e.printStackTrace();
			// Input that is not a JSON array is dropped without touching the list.
			return;
		}
		final List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		try
		{
			// Each array element must supply "uid", "avatar" and "user_name" strings; a missing
			// key throws and ends the loop early.
			for( int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				Map<String, Object> item = new HashMap<String, Object>();
				
				item.put("fuid", jsonObj.getString("uid"));
				item.put("head", jsonObj.getString("avatar"));
				item.put("user_name", jsonObj.getString("user_name"));
				
				page.add(item);
			}
			
			Log.i("list", ""+page.toString());
			
		} catch (JSONException e)
		{
			// Rows parsed before the failing element are still kept and posted; for example, five
			// entries with the fourth broken yield three rows.
			e.printStackTrace();
		}
		handler.post(new Runnable(){
			public void run()
			{
				// Appends only for load-more with an existing list; a refresh or the first load
				// swaps in the new page.
				if(append && list != null)
					list.addAll(page);
				else
					list = page;
				adapter.notifyDataSetChanged();
			}
		});
		
	}
	
	class MyBaseAdapter extends BaseAdapter
	{
		private ViewHolder mHolder = null;
		@Override
		public int getCount() {
			// Safe to call only with a non-null list, which is why handler attaches the adapter
			// only after a successful load.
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a row and caches its avatar ImageView in the tag only when there is no view
			// to recycle.
			if( convertView == null ){
				convertView = (LinearLayout)getLayoutInflater().inflate(R.layout.adapter_follows, null);
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView)convertView.findViewById(R.id.adapter_follows_img);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			TextView user_name = (TextView)convertView.findViewById(R.id.adapter_follows_userName);
			String url = list.get(position).get("head").toString();
			// The avatar download is skipped when the layout has no image view; a row with no
			// avatar URL clears whatever image the recycled view already shows.
			if( mHolder.imgHeader!=null && !MyGlobal.isStringNull(url) ){
				imgDownloader.download(url, mHolder.imgHeader);
			}else if( mHolder.imgHeader!=null ){
				imgDownloader.download(null, mHolder.imgHeader);
				mHolder.imgHeader.setImageDrawable(null);
			}
			// The avatar listener is re-created on each bind so it captures the row's current
			// position.
			if(HomePage.can_homepage)
			{
				mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Tool tool = new Tool();
						if( tool.isConnection(getApplicationContext()) ){
							String fuid = list.get(position).get("fuid").toString();
							Intent it = new Intent(MyFollows.this,HomePage.class);
							it.putExtra("fuid", fuid);
							// Avatar taps open HomePage on tab 5; whole-row taps use tab 2.
							it.putExtra("tab", 5);
							startActivity(it);
						}else{
							Toast.makeText(MyFollows.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			user_name.setText(list.get(position).get("user_name").toString());
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView imgHeader = null;
		}
		
	}
	
	class MyListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(v == returnBut)
				finish();
			
		}
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Finishes on the first Back key event; repeated events from holding the key are passed
        // on.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {      
        	finish();    
        	return true;  
        }     
            return super.onKeyDown(keyCode, event);  
    }

	@Override
	protected void onDestroy() {
		// Resets the static flag as this instance is destroyed.
		followsfuid = false;
		super.onDestroy();
	}
	
	
	
}
