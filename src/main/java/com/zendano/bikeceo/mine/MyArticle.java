/*
 * Shows a user's published articles in a pull-to-refresh list and opens a tapped article in
 * TripDetailsActivity. Worker threads run the synchronized update methods: MyRunnable reloads the
 * first page and MyRunnable2 fetches the next page. Each update fetches JSON through My_API and
 * passes it to article_Json. article_Json builds one map per article and posts a runnable to the
 * UI thread, where the rows replace or extend the shared list. A message to handler or handler2
 * then refreshes the adapter and hides the spinner. onResume refetches when connectivity changed
 * since the last check and nothing has loaded yet.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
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
 * 我的文章类。
 */
public class MyArticle extends BaseActivity{

	private XListView listView;
	private TextView prompt;
	private ProgressBar loading;
	private int screenWidth;		//屏幕宽度
	private int pictureHeight;		//图片高度
	private int scrolledX;			//控件X轴滚动的距离
	private int scrolledY;			//控件Y轴滚动的距离
	/**
	 * Created with the activity, so it runs on the main thread, and a first-page load ends here.
	 * article_Json posts its list update to this same handler before MyRunnable sends message 1,
	 * so by the time this runs the new rows are already in list.
	 */
	Handler handler	=	new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// list stays null until a first page parses, so the adapter is attached only once rows
			// exist; the empty prompt shows when a parsed page had no entries.
			if(list!=null)
			{
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if(list.size()!=0)
				{
					prompt.setVisibility(View.GONE);
				}
				else
				{
					prompt.setVisibility(View.VISIBLE);
				}
			}
			loading.setVisibility(View.GONE);
		}
	};
	/**
	 * Finishes a load-more: restores the scroll offset saved when the list last came to rest and
	 * redraws rows already appended by article_Json's post, which was queued on the same main
	 * looper ahead of this message.
	 */
	Handler handler2	=	new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(list!=null)
			{
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			}
			loading.setVisibility(View.GONE);
		}
	};
	private BikeCeoApp app 							= null;
	private String uid								= null;		//用户ID
	private My_API api								= new My_API();
	/**
	 * Rows shown by the adapter, one map per article with keys aid, title, time, user_name, avatar
	 * and img; null until the first page arrives and only reassigned or extended inside runnables
	 * posted to handler.
	 */
	private List<Map<String, Object>> list			= null;
	private MyBaseAdapter adapter					= new MyBaseAdapter();
	/**
	 * Set to false by update and true by update2 so article_Json knows whether to replace the list
	 * or append to it.
	 */
	private boolean upUpdate						= false;
	/**
	 * History of connectivity checks, "1" for connected and "0" for not: one entry from onCreate
	 * and one per onResume; onResume compares the last two.
	 */
	private ArrayList<String> netlist				= new ArrayList<String>();
	private int lastPosition						= 0;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Handler	mhandler;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myarticle);
        //--------------------------------------------
        //控件绑定
        //--------------------------------------------
        app 								= (BikeCeoApp)getApplication();
        // The signed-in user's id is the default; it is replaced by HomePage.fuid when the
        // homepage flag or the fans or follows flags are set.
        uid									= app.getUid();
        screenWidth							= getWindowManager().getDefaultDisplay().getWidth();
        // Pictures are sized to a 3:2 ratio of the screen width, e.g. a 1080 px wide screen gives
        // (int)(1080/1.5) = 720 px.
        pictureHeight						= (int)(screenWidth/1.5);
        imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
        
        if(MineTabsActivity.for_homepage_uid_null==true)
        {
        	uid = HomePage.fuid;
        }
        else
        {
        	if(MyFans.fansfuid == true || MyFollows.followsfuid == true)
        	{
        		uid = HomePage.fuid;
        	}
        }
        
        
        mhandler							= new Handler();
        listView							= (XListView) findViewById(R.id.myarticle_listView);
        loading								= (ProgressBar) findViewById(R.id.myarticle_loading);
        prompt								= (TextView) findViewById(R.id.myarticle_prompt);
        
        //--------------------------------------------
        //初始化
        //--------------------------------------------
        loading.setVisibility(View.VISIBLE);
        String net							= (new Tool().isConnection(getApplicationContext()))?"1":"0";
        netlist.add(net);
        // Without a connection nothing is fetched here and the spinner stays visible until some
        // later load finishes.
        if(new Tool().isConnection(getApplicationContext()))
        {
        	Thread	thread					= new Thread(new MyRunnable());
    		thread.start();
        }
		listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.IXListViewListener() {
			
        	//-----------------------------------------------
			//下拉刷新
        	//-----------------------------------------------
			@Override
			public void onRefresh() {
				// The fetch starts after a 2000 ms delay, and onLoad closes the refresh header
				// right away without waiting for the background thread to finish.
				mhandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(new Tool().isConnection(getApplicationContext()))
						{
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						}
						else
						{
							Toast.makeText(MyArticle.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
			
			//-----------------------------------------------
			//更多加载
	        //-----------------------------------------------
			@Override
			public void onLoadMore() {
				// Same pattern as refresh, but MyRunnable2 appends the next page instead of
				// reloading from the start.
				mhandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(new Tool().isConnection(getApplicationContext()))
						{
							Thread thread2 = new Thread(new MyRunnable2());
							thread2.start();
						}
						else
						{
							Toast.makeText(MyArticle.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
        
        listView.setOnScrollListener(
        	new AbsListView.OnScrollListener() {
        	
        	//-----------------------------------------------
			//设置滚动状态监听器
        	//-----------------------------------------------
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the resting position is saved, so handler2 can put the list back where it
				// was after rows are appended.
				if(scrollState==SCROLL_STATE_IDLE)
				{
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
				}
			}
			
			//-----------------------------------------------
			//设置滚动监听器
			//-----------------------------------------------
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
        
        //-----------------------------------------------
		//点击事件响应
    	//-----------------------------------------------
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(new Tool().isConnection(getApplicationContext()))
				{
					// Positions run one ahead of list indices: row i of list is opened from
					// position i+1, and position 0 maps to no article and is ignored.
					if(position-1>=0)
					{
						Intent intent = new Intent(MyArticle.this,TripDetailsActivity.class);
			        	String aid = list.get(position-1).get("aid").toString();
			        	intent.putExtra("aid", aid+"");
			        	Log.i("aid1",""+aid);
			        	startActivity(intent);
			        	overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				}
				
				else
				{
					Toast.makeText(MyArticle.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
    }
    
    /**
     * Fetch and parse run on a worker thread; the message to handler lands after the list update
     * that article_Json posted to the same queue.
     */
    class MyRunnable implements Runnable
    {
    	@Override
    	public void run()
    	{
    		update();
    		handler.sendEmptyMessage(1);
    	}
    }
    
    //------------------------------------------------
    //刷新我的文章列表list
    //------------------------------------------------
    public synchronized void update()
	{
		upUpdate = false;
		String response = null;
		try 
		{
			// Asks for the page starting at offset 0 with 10 rows. A failure is only logged and
			// leaves response null, which keeps the rows already shown.
			response = api.get_article_published(uid, "0", 10+"");
			api.shutdownConnection();
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
			
		}
		Log.i("response111",""+response);
		if(response != null)
		{
			article_Json(response);
		}
	}
    
  //--------------------------------------------
  	//加载更多，更新数据的后台类
  	//--------------------------------------------
  	class MyRunnable2 implements Runnable
  	{
  		@Override
  		public void run()
  		{
  			update2();
  			handler2.sendEmptyMessage(1);
  		}
  	}
    
    //------------------------------------------------
    //向我的文章列表list追加下一页
    //------------------------------------------------
    public synchronized void update2()
	{
		upUpdate = true;
		String response = null;
		try 
		{
			// The current row count is the offset of the next page, e.g. 10 loaded rows request
			// from "10" with size "10". If nothing has loaded, list is null, the call throws into
			// the catch and nothing is appended.
			lastPosition = list.size();
			response = api.get_article_published(uid, list.size()+"", 10+"");
			api.shutdownConnection();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		if(response != null)
		{
			article_Json(response);
		}
	}
	
	//------------------------------------------------
    //item刷新与更多加载设置
    //------------------------------------------------
    private void onLoad() {
        // Both the pull header and the load-more footer are closed, and the header is stamped with
        // the current time in year, month, day, hour and minute form.
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");	//设置刷新时间显示的格式
        String date = dateFormat.format(new Date());
        listView.setRefreshTime(date);
    }
    
    
  	//------------------------------------------------
    //文章Json数据处理
    //------------------------------------------------
    public void article_Json(String response)
    {
    	String status = "false";
    	// A body equal to the text false produces no update at all, so the list keeps its current
    	// rows.
    	if(!response.equals(status))
    	{
    		// Copied now because a later update call may change upUpdate before the posted
    		// runnable runs.
    		final boolean append = upUpdate;
    		// A reload builds a new list rather than clearing the old one; the page is handed to
    		// the list on the UI thread, so the adapter keeps the old rows until then.
    		final List<Map<String,Object>> page = new ArrayList<Map<String,Object>>();
    		try 
    		{
				JSONArray jsonArray = new JSONArray(response);
				for(int i = 0; i < jsonArray.length(); ++i)
				{
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("aid", jsonObj.getString("aid"));
					map.put("title", jsonObj.getString("title"));
					// create_time is stored as a Long; getView casts it back before formatting it.
					map.put("time", jsonObj.getLong("create_time"));
					map.put("user_name", jsonObj.getString("user_name"));
					map.put("avatar", jsonObj.getString("avatar"));
					String pics = jsonObj.getString("thumb");
					// Only the img field of each thumb entry is kept; an unparsable thumb string
					// gives an empty list, which getView shows as the default image.
					map.put("img", article_json2(pics));
					// If a later entry fails to parse, the rows added before it stay in the page.
					page.add(map);
				}
				Log.i("list",""+page.toString());
			} 
    		catch (JSONException e) 
			{
				e.printStackTrace();
			}
    		handler.post(new Runnable()
    		{
    			public void run()
    			{
    				// Appends only for a load-more when a list already exists; otherwise the page,
    				// even an empty one, becomes the list.
    				if(append && list != null)
    					list.addAll(page);
    				else
    					list = page;
    				adapter.notifyDataSetChanged();
    			}
    		});
    	}
    }
    
    /**
     * Collects the img string of each object in a JSON array, in order; a parse error stops the
     * loop and returns whatever was collected before it.
     */
    public ArrayList<String> article_json2(String pics)
    {
    	ArrayList<String> pic = new ArrayList<String>();
    	try 
		{
			JSONArray jsonArray = new JSONArray(pics);
			for(int i = 0; i < jsonArray.length(); ++i)
			{
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				pic.add(jsonObj.getString("img"));
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
    	return pic;
    }
    
    //------------------------------------------------
    //MyArticle适配器
    //------------------------------------------------
    class MyBaseAdapter extends BaseAdapter
    {
		
		//-----------------------------------------------
		//取得列表元素个数
		//-----------------------------------------------
		@Override
		public int getCount() {
			// Reached only after handler has attached the adapter, which it does only when list is
			// non-null.
			return list.size();
		}

		//-----------------------------------------------
		//取得列表元素对象
		//-----------------------------------------------
		@Override
		public Object getItem(int position) {
			return null;
		}

		//-----------------------------------------------
		//取得列表元素ID
		//-----------------------------------------------
		@Override
		public long getItemId(int position) {
			return 0;
		}

		//-----------------------------------------------
		//取得列表项视图
		//-----------------------------------------------
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated on every call and convertView is ignored, so no state
			// carries over between positions.
			FrameLayout view = (FrameLayout)getLayoutInflater().inflate(R.layout.adapter_article, null);
			ImageView img	=	(ImageView)view.findViewById(R.id.adapter_article_articleimg);
			ImageView avatarImg = (ImageView)view.findViewById(R.id.adapter_article_avatarImg);
			TextView time	=	(TextView)view.findViewById(R.id.adapter_article_createTime);
			TextView title	=	(TextView)view.findViewById(R.id.adapter_article_titleContent);
			TextView username	=	(TextView)view.findViewById(R.id.adapter_article_username);
			img.setAdjustViewBounds(true);
			// Max and min are both pictureHeight, so the picture is pinned at that height while
			// view bounds adjust to the image's ratio.
			img.setMaxHeight(pictureHeight);
			img.setMinimumHeight(pictureHeight);
			time.setText(new Tool().get_publish_Time1((Long)list.get(position).get("time"))+"");
			title.setText(list.get(position).get("title").toString());
			username.setText(list.get(position).get("user_name").toString());
			ArrayList<String> pic = new ArrayList<String>();
			pic = (ArrayList<String>)list.get(position).get("img");
			// Only the first thumbnail is shown. A row with none gets the default drawable, and a
			// blank first URL downloads nothing.
			if(pic.size() != 0)
        	{
				String url = pic.get(0);
        		if(img != null)
        		{
        			if(MyGlobal.isStringNull(url) == false)
        			{
        				imgDownloader.download(url, img);
        			}
        		}
        		
        	}
			else
			{
				img.setImageDrawable(getResources().getDrawable(R.drawable.defaultimage));
			}
			final String avatarUrl = list.get(position).get("avatar").toString();
			if(avatarImg != null)
    		{
				if(MyGlobal.isStringNull(avatarUrl) == false)
    			{
    				imgDownloader.download(avatarUrl, avatarImg);
    			}
    		}
			return view;
		}
    }
    
    @Override
    protected void onResume() {
    	String net = (new Tool().isConnection(getApplicationContext()))?"1":"0";
    	netlist.add(net);
    	if(new Tool().isConnection(getApplicationContext()))
    	{
    		// Refetches only when the newest check differs from the one before it and no list has
    		// loaded; e.g. opened offline ("0") then resumed online ("1") loads the first page.
    		// The onCreate entry guarantees two entries exist here.
    		if(!netlist.get(netlist.size()-1).equals(netlist.get(netlist.size()-2)) && list == null)
        	{
        		Thread	thread					= new Thread(new MyRunnable());
        		thread.start();
        	}
    	}
    	else
    	{
    		Toast.makeText(MyArticle.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
    	}
    	super.onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	//屏蔽返回键
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
    	{
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}
}
