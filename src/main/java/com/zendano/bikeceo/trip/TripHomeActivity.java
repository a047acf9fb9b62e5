/*
 * Shows trip categories as a two-column grid of picture tiles, with a search box that opens a
 * lookup screen and a refresh link for when loading fails. On the first resume the views are bound
 * and the cells sized. If the device is online, a worker thread fetches the home images and then
 * the category list, retrying each up to three times, and saves the raw JSON to SharedPreferences.
 * Offline, the saved JSON is parsed instead, unless it is older than three days. Both paths fill
 * the shared list and then post to the handler, which copies list into list_data, the only list
 * the adapter and click handler read.
 */
package com.zendano.bikeceo.trip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.activitys.LookupTabActivity;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Article_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripHomeActivity extends BaseActivity {
	private EditText etSearch = null;
	private Button btnSearch = null;
	private GridView lstView = null;
	private ProgressBar pbarLoading = null;
	private LinearLayout lyRefresh = null;
	private TextView tvRefresh = null;
	
	/**
	 * Created in init and bound to the grid only after list_data exists, because getCount reads
	 * list_data directly.
	 */
	private GridViewAdapter adapter = null;
	
	/**
	 * Working list filled by getHomeImgs and articleJson, possibly on the worker thread; the
	 * handler copies it into list_data on the main thread.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	
	/**
	 * Image URL from the home response's "new" field, kept until articleJson appends it as the
	 * last tile, so getHomeImgs must run first.
	 */
	private String sNewImg = null;
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	private Article_API api = new Article_API();
	
	private int screenWidth = 0;
    private int gridItemWidth = 0;
    private int gridItemHeigh = 0;
    
    private boolean getNetDataSuccess = false;
    
    private boolean isActivityInit = false;
    
    /**
     * Set before a worker thread starts and cleared in the handler, so getData does not start a
     * second fetch while one is running.
     */
    private boolean isFetching = false;
	
	/**
	 * Created with the no-argument constructor during activity construction, so messages are
	 * handled on the main thread where views may be touched.
	 */
	Handler handler = new Handler() {   
		   @SuppressWarnings("unchecked")
		   public void handleMessage(Message msg) {   
			   super.handleMessage(msg);
		   isFetching = false;
			   
			   if (pbarLoading != null) {
				   pbarLoading.setVisibility(View.GONE);
			   }
			   
			   // The refresh link shows only when the network fetch failed and nothing was parsed;
			   // a successful fetch with no tiles leaves the screen unchanged.
			   if (getNetDataSuccess == false && (list == null || list.size() == 0)) {
				   TripHomeActivity.this.lyRefresh.setVisibility(View.VISIBLE);
			   } else if (list == null || list.size() <= 0) {
				   
			   } else {
				   if (lyRefresh != null) {
					   lyRefresh.setVisibility(View.GONE);
				   }
				   
				   if (list_data == null) {
					   list_data = new ArrayList<Map<String,Object>>();
				   }
				   
				   // Copying into a separate list keeps the adapter's data stable while the worker
				   // thread clears and rebuilds list.
				   if (list_data != null) {
					   list_data.clear();
					   list_data.addAll(list);
					   setAdapter();
				   }
			   }
		   }   
       };

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_home);
	}
	
	private void init() {
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		adapter = new GridViewAdapter();
		
		getData();
	}
	
	@Override
	protected void onResume() {
		// The first resume does the full setup; later resumes refetch only when fewer than 8 tiles
		// are shown.
		if (isActivityInit == false) {
			init();
			isActivityInit = true;
		} else {
			if (list_data == null || list_data.size() < 8) {
				getData();
			}
		}
		
		StatService.onResume(this);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		StatService.onPause(this);
		
		super.onPause();
	}
	
	private void getData() {
		if (isFetching) {
			return;
		}
		
		// Online, the fetch runs on a new thread; offline, the cached JSON is parsed on the
		// calling thread.
		if (new Tool().isConnection(this.getApplicationContext()) == true) {
			isFetching = true;
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		} else {	
			String jonsFromCache0 = getJonsFromCache(0);
			String jonsFromCache1 = getJonsFromCache(1);
			
			// Both caches must hold data; a missing value, one rejected by isStringNull, or an
			// empty JSON array in either one shows the refresh link instead.
			if (MyGlobal.isStringNull(jonsFromCache1) || jonsFromCache1.equals("[]")
					|| MyGlobal.isStringNull(jonsFromCache0) || jonsFromCache0.equals("[]")) {
				if (lyRefresh != null && tvRefresh != null) {	
					if (pbarLoading != null) {
						pbarLoading.setVisibility(View.GONE);
					}			
					
					lyRefresh.setVisibility(View.VISIBLE);
				}
			} else { //缓存不为空时，更新界面		
				// The home images go first because getHomeImgs clears list and sets sNewImg, which
				// articleJson then appends to.
				getHomeImgs(jonsFromCache1);
			    articleJson(jonsFromCache0);
				handler.sendEmptyMessage(1);
			}
		}	
	}
	
	private void setAdapter() {
		if (lstView != null && adapter != null) {
			lstView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void initView() {
		etSearch = (EditText) findViewById(R.id.et_trip_home_search);
		btnSearch = (Button) findViewById(R.id.btn_trip_home_search);
		lstView = (GridView) findViewById(R.id.glist_trip_home);
		pbarLoading = (ProgressBar) findViewById(R.id.pbar_trip_home_loading);
		lyRefresh = (LinearLayout) findViewById(R.id.ly_trip_home_refresh);
		tvRefresh = (TextView) findViewById(R.id.tv_trip_home_refresh);	
		
		// Must run before any cell is inflated, because getView sizes each image from
		// gridItemWidth and gridItemHeigh.
		reMeasureView();
		
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				onClickAItem(position);
			}
		});
		
		btnSearch.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sKey = etSearch.getText().toString();
				
				Intent intent = new Intent(TripHomeActivity.this, LookupTabActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("key", sKey);
				TripHomeActivity.this.startActivity(intent);
			}
			
		});
		
		tvRefresh.setOnClickListener(new TextView.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a network fetch directly and does not check connectivity or isFetching
				// the way getData does.
				lyRefresh.setVisibility(View.INVISIBLE);
				
				pbarLoading.setVisibility(View.VISIBLE);
				
				//开始线程循环获取数据
				isFetching = true;
				Thread thread = new Thread(new MyRunnable());
			    thread.start();	
				
			}
			
		});
	}
	
	//按下一个item，做响应事件处理
	private void onClickAItem(int position) {
		// Fixed tiles carry an empty cid and a type code, and category tiles carry the server's
		// cid, so the cid decides which screen opens.
		String cid = list_data.get(position).get("cid").toString();
		String title = list_data.get(position).get("title").toString();
		
		if (MyGlobal.isStringNull(cid)) {
			String type = list_data.get(position).get("type").toString();
			int iType = -1;
			
			if (!MyGlobal.isStringNull(type)) {
				if (type.equals("0")) {
					iType = 0;
				} else if (type.equals("1")) {
					iType = 1;
				} else if (type.equals("2")) {
					iType = 2;
				}
			}
			
			// Type "2" is the latest tile added by articleJson; "0" and "1" are the two home
			// tiles, passed on with their title.
			if (iType == 2) {
				Intent intent = new Intent(TripHomeActivity.this, TripLastestActivity.class);
				startActivity(intent);
			} else if (iType == 0 || iType == 1){
				Intent intent = new Intent(TripHomeActivity.this, TripThridPageActivity.class);
				intent.putExtra("type", iType);
				intent.putExtra("title", title);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(TripHomeActivity.this, TripThridPageActivity.class);
			intent.putExtra("cid", cid);
			intent.putExtra("title", title);
			startActivity(intent);
		}
	}
	
	private void reMeasureView() {
		DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float des = dm.density;
        screenWidth = dm.widthPixels;
        // Splits the width into two columns after taking off 6 dp of spacing; for example 1080 px
        // at density 3 gives (1080 - 18) / 2 = 531 px, and the height is 531 * 2 / 3 = 354 px.
        gridItemWidth =  (int) (screenWidth - 6 * des) / 2;
        gridItemHeigh =  gridItemWidth * 2 / 3;
	}
	
	private void update() {
		getNetDataSuccess = false;
		boolean isHomeGetted = false;
		boolean isCatsGetted = false;
		
		for (int i = 0; i < 3; i++) {
			if (getTripHome() == true) {
				isHomeGetted = true;
				break;
			}
		}
		
		// Categories are requested only after the home images succeed, since articleJson appends
		// after the two home tiles and needs sNewImg.
		for (int i = 0; isHomeGetted && i < 3; i++) {
			if (getTripCats() == true) {
				isCatsGetted = true;
				break;
			}
		}
		
		// The handler reads this flag; it is true only when both requests succeeded.
		if (isHomeGetted == true && isCatsGetted == true) {
			getNetDataSuccess = true;
		}
	}
	
	private boolean getTripHome() {
		boolean success = true;
		String response = null;
		
		try {
			response = api.getArticleHome(2);			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if (MyGlobal.isStringNull(response)) {
			success = false;
		} else {
			getHomeImgs(response);
			
			// A parse error leaves list cleared and empty, so it counts as a failure and the bad
			// response is not cached.
			if (list == null || list.size() != 2) {
				return false;
			}
			
			setJson2Cache(1, response);
		}
		
		return success;
	}
	
	private boolean getTripCats() {
		boolean success = false;
		String response = null;
		
		try {
			response = api.getArticleCats(2, "0", "0", "10", null);			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if (MyGlobal.isStringNull(response)) {
			success = false;
		} else {
			// Appends to list without clearing it, so the category tiles follow the two home
			// tiles; any non-empty response counts as success and is cached even if it does not
			// parse.
			articleJson(response);
			
			setJson2Cache(0, response);
			
			success = true;
		}
		
		return success;
	}
	
	private void getHomeImgs(String sJsonData) {
		try {
			if (list == null) {
				list = new ArrayList<Map<String,Object>>();
			} else {
				list.clear();
			}
			
			// All three getString calls come before any add, so a missing key leaves list empty
			// instead of half filled.
			JSONObject jobj = new JSONObject(sJsonData);
			String select = jobj.getString("selected");
			String hot = jobj.getString("hot");
			sNewImg = jobj.getString("new");
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "精选");
			map.put("img", select);
			map.put("cid", "");
			map.put("type", "0");
			
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("title", "热门");
			map1.put("img", hot);
			map1.put("cid", "");
			map1.put("type", "1");
			
			list.add(map);
			list.add(map1);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void articleJson(String sJsonData) {
		if (list == null) {
			list = new ArrayList<Map<String,Object>>();
		}
		
		try {
			JSONArray jsonArray = new JSONArray(sJsonData);	
			
  			// Each category becomes a tile with its cid, cat_name as title, its image and an empty
  			// type; a parse error stops the loop and the latest tile is not added.
  			for (int i = 0; i < jsonArray.length(); i++) {
  				JSONObject item = jsonArray.getJSONObject(i);
  				
	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("cid", item.getString("cid"));
	            map.put("title", item.getString("cat_name"));
	            map.put("img", item.getString("img"));
	            map.put("type", "");
				   
	            list.add(map);
  			}
  			
  			Map<String, Object> map0 = new HashMap<String, Object>();
            map0.put("title", "最新");
            map0.put("img", sNewImg);
            map0.put("cid", "");
            map0.put("type", "2");
			   
            list.add(map0);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Type 0 reads the category JSON and type 1 the home JSON; it returns null when nothing is
	 * stored and an empty string once an entry has expired.
	 */
	private String getJonsFromCache(int type) {
		String s = null;
		String sCache = null;
		
		SharedPreferences sharedPreferences = getSharedPreferences("json_cache_trip", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (type == 0) {
				if (sharedPreferences.contains("t_home_cat_update_time")) {	
    				long cacheTime = sharedPreferences.getLong("t_home_cat_update_time", 0);
    				long nowTime = System.currentTimeMillis();
    				
    				// cached data expires after three days
    				if (nowTime - cacheTime > 259200000L) {
    					SharedPreferences.Editor editor = sharedPreferences.edit();
						
						if (editor == null) {
							return s;
						}
						
						if (sharedPreferences.contains("t_home_cats")) {
	                	    editor.putString("t_home_cats", "");
	                    }
	    				
	                    editor.putLong("t_home_cat_update_time", 0);
	                    editor.commit();
    				}
    			}
				
				if (sharedPreferences.contains("t_home_cats")) {
					sCache = sharedPreferences.getString("t_home_cats", "");
				}
			} else if (type == 1) {
				if (sharedPreferences.contains("t_home_other_update_time")) {
    				long cacheTime = sharedPreferences.getLong("t_home_other_update_time", 0);
    				long nowTime = System.currentTimeMillis();
    				
    				// Uses the same 259200000 ms limit as the category cache; resetting the time
    				// to 0 keeps the entry expired on later reads.
    				if (nowTime - cacheTime > 259200000L) {
    					SharedPreferences.Editor editor = sharedPreferences.edit();
						
						if (editor == null) {
							return s;
						}
						
						if (sharedPreferences.contains("t_home_other")) {
	                	    editor.putString("t_home_other", "");
	                    }
	    				
	                    editor.putLong("t_home_other_update_time", 0);
	                    editor.commit();
    				}
    			}
				
				if (sharedPreferences.contains("t_home_other")) {
					sCache = sharedPreferences.getString("t_home_other", "");
				}
			}
		}
		
		s = sCache;
		return s;
	}
	
	/**
	 * Stores the response with the current time under the keys for its type, which
	 * getJonsFromCache later checks for age; empty responses are not stored.
	 */
	private void setJson2Cache(int type, String sjson) {
		if (MyGlobal.isStringNull(sjson) == false) {
			SharedPreferences sharedPreferences = this.getSharedPreferences("json_cache_trip", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
            	if (type == 0) {
                	editor.putString("t_home_cats", sjson);
	                editor.putLong("t_home_cat_update_time", System.currentTimeMillis());
                } else if (type == 1) {
                	editor.putString("t_home_other", sjson);
	                editor.putLong("t_home_other_update_time", System.currentTimeMillis());
                }
                
                editor.commit();
            }
		}
	}
	
	private class GridViewAdapter extends BaseAdapter {

		private ViewHolder mHolder = null;
		
		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the tile map; callers look up list_data themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {							
				convertView = (FrameLayout) TripHomeActivity.this.getLayoutInflater().inflate(R.layout.adapter_trip_home, null);
				
				mHolder = new ViewHolder();	
				mHolder.imgView = (ImageView) convertView.findViewById(R.id.img_trip_item_pic);	
				mHolder.tvText = (TextView) convertView.findViewById(R.id.tv_trip_item_title);
				
				// Every cell image gets the size from reMeasureView, so the tiles form an even 3:2
				// grid.
				mHolder.imgView.getLayoutParams().height = gridItemHeigh;
				mHolder.imgView.getLayoutParams().width = gridItemWidth;
				
	            // 使图像居中
				mHolder.imgView.setAdjustViewBounds(true);
				mHolder.imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// The holder is kept on the view so recycled cells skip the findViewById lookups.
				convertView.setTag(mHolder);
				
			} else
				mHolder = (ViewHolder) convertView.getTag();
			
			try {
				String imgUrlColumn = list_data.get(position).get("img").toString();
				String sTitleColumn = list_data.get(position).get("title").toString();
				
				if (mHolder.tvText != null && MyGlobal.isStringNull(sTitleColumn) == false) {
					mHolder.tvText.setText(sTitleColumn);
				}
				
				
				if (mHolder.imgView != null && MyGlobal.isStringNull(imgUrlColumn) == false) {
					imgDownloader.download(imgUrlColumn, mHolder.imgView);
				} else if (mHolder.imgView != null) {
					// Clearing the drawable means a recycled cell does not keep the previous
					// tile's picture when this tile has no URL.
					imgDownloader.download(null, mHolder.imgView);
					mHolder.imgView.setImageDrawable(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgView = null;
			public TextView tvText = null;
		}
	}
	
	class MyRunnable implements Runnable{ 
        public void run(){   
        	// Runs the network requests on the worker thread, then the message hands the result to
        	// the handler, which ignores the message code.
        	update();
                
               //向handler发消息   
               handler.sendEmptyMessage(1);   
          }   
	}
}
