/*
 * Hosts the two offline-map tabs and owns the download queue. mapDownload maps each city name to a
 * state code: 0 downloading, 2 waiting, 4 downloaded and 5 stopped, as the downloaded list labels
 * them. Child tabs and the popup reach this activity through the static instance. They pick a city
 * with startDownloadWnd, then call startDownloading or removeSelectCity. OfflineMapManager reports
 * progress to onDownload, and a finished or stopped city hands over to the next waiting one
 * through startNextDownloading. The queue is saved as JSON in onDestroy and reloaded in onCreate,
 * and a registered Handler is signalled after changes so the visible list redraws.
 */
package com.zendano.bikeceo.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线地图-启动页
 */
public class OfflineMapActivity extends BaseTabActivity implements OfflineMapManager.OfflineMapDownloadListener{

	/**
	 * Holds the last created instance. It is set before init because the tab activities started by
	 * initTabs look it up.
	 */
	public static OfflineMapActivity instance = null;				//实例变量
	/**
	 * Registered by the downloaded tab in onResume and cleared in onPause. Sends are skipped while
	 * it is null.
	 */
	private Handler hUpdateUI = null;
	private BikeCeoApp app = null;
	private Button btnReturn = null;								//返回键
	private Button btnTabDownloaded = null;							//已下载  bar
	private Button btnTabAll = null;								//全国		 bar	
	private LinearLayout lyTab = null;								//bar容器
	private TabHost tabhost = null;									//tabhost
	private TabHost.TabSpec spec = null;							//spec
	/**
	 * Keys are the city names given to OfflineMapManager, so a city appears at most once and
	 * queuing it again overwrites its state.
	 */
	private HashMap<String, Integer> mapDownload = new HashMap<String, Integer>();
	private OfflineMapManager mOffline = null;			//离线管理
	private int selectTab = 0;
	/**
	 * City chosen in a list, restored by initList or started by startNext; startDownloading and
	 * removeSelectCity act on it.
	 */
	private String selectCity = null;
	private int completePre = 0;			//正在下载状态时,完成度
	private boolean finishedByProgress = false;	//已按进度100完成,忽略随后的完成回调
	private String cityDowning = null;		//正在下载的城市	
	
	
	/**
	 * (non-Javadoc)
	 * 系统返回
	 * @param savedInstanceState
	 * @see com.zendano.bikeceo.BaseTabActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map);
		
		app = (BikeCeoApp) getApplication();
		// Assigned before init so the tab contents created during init can reach this instance and
		// its manager.
		instance = this;
		init();
	}

	/**
	 * 初始化方法
	 */
	private void init(){
		// Created before initTabs so getManager already returns it when the tab activities start.
		mOffline = new OfflineMapManager(this, this);
		if(mapDownload == null){
			mapDownload = new HashMap<String, Integer>();
		}
		checkOfflineDir();		//检查离线地图缓存路径
		initView();						//初始化控件
		initTabs();						//初始化Tabs
		initList();						//初始化列表
		// Acts on the selectCity restored by initList, so the city that was downloading when the
		// list was saved resumes. If there was none, nothing starts.
		startDownloading();
	}
	
	/**
	 * 初始化当前城市状态
	 */
	private void initList(){
		String sList = getDownloadList();
		if (!MyGlobal.isStringNull(sList)){
			try {
				JSONArray jarry = new JSONArray(sList);
				for (int i = 0; i < jarry.length(); i++) {
					JSONObject jobj = jarry.getJSONObject(i);
					String city_name = jobj.getString("city");
					int state = jobj.getInt("state");
					if(state == 0){
						//第一个下载中的城市继续下载,其余改为等待
						if(selectCity == null){
							selectCity = city_name;
						}
						state = 2;
					}
					// Downloaded (4) and waiting (2) entries keep their saved state. A parse error
					// stops the loop and keeps the entries read before it.
					mapDownload.put(city_name, state);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView(){
		lyTab 	= (LinearLayout) findViewById(R.id.ly_tabs_offline_map);
		
		btnReturn 			= (Button) findViewById(R.id.btn_offline_map_return);
		btnTabDownloaded= (Button) findViewById(R.id.btn_offline_map_downloaded);
		btnTabAll 			= (Button) findViewById(R.id.btn_offline_map_all);
		
		MyListener listener = new MyListener();
		if (listener != null) {
			// One listener serves all three buttons and tells them apart by identity.
			btnReturn.setOnClickListener(listener);
			btnTabDownloaded.setOnClickListener(listener);
			btnTabAll.setOnClickListener(listener);
		}
	}
	
	/**
	 * 初始化tab内容
	 */
	private void initTabs(){
		
		tabhost = getTabHost();
		// The indicators are empty because the buttons in lyTab switch tabs. Tab 0 shows the
		// downloaded list and tab 1 hosts OfflineMapAllActivity.
		spec = tabhost.newTabSpec("tag1").setIndicator("").setContent(new Intent(this, OfflineMapDownloadedActivity.class));
		tabhost.addTab(spec);
		
		spec = tabhost.newTabSpec("tag2").setIndicator("").setContent(new Intent(this, OfflineMapAllActivity.class));
		tabhost.addTab(spec);
		
		tabhost.setCurrentTab(0);
	}
	

	
	/**
	 * 重置tab字体颜色
	 */
	private void resetTabs(){
		// Sets both labels to white; the click handler then turns the chosen one black.
		if (lyTab != null) {
			if (btnTabDownloaded != null) {
				btnTabDownloaded.setTextColor(Color.rgb(255, 255, 255));
			}
			if (btnTabAll != null) {
				btnTabAll.setTextColor(Color.rgb(255, 255, 255));
			}
		}
	}
	
	/**
	 * 检测离线地图文件路径并创建
	 */
	private void checkOfflineDir(){
		if (MapsInitializer.sdcardDir == null) {//防止程序多次进入时候重复创建文件
			if (app.offlineDir == null) {
				// Stored on the application object, so the path outlives this activity.
				app.offlineDir = app.getAppDir()+"/data/offlinemap/";
			}
			if (app.offlineDir != null) {
				File fileOffline = new File(app.offlineDir);
				if (!fileOffline.exists()) {
					fileOffline.mkdirs();
				}
			}
			// Sets the storage path used by the AMap SDK. Once it is set, later calls skip this
			// whole block.
			MapsInitializer.sdcardDir = app.offlineDir;
		}
	}
	
	/**
	 * 获取离线地图管理器
	 * @return mOffline 离线地图管理器
	 */
	public OfflineMapManager getManager(){
		return mOffline;
	}
	
	/**
	 * Used when the popup is cancelled, so a declined city is not kept as the selection.
	 */
	public void resetSelectCity(){
		selectCity = null;
	}
	
	/**
	 * Stores the city for the popup's later startDownloading or removeSelectCity call.
	 * isDeleteVisible travels as the deleteable extra, which turns the popup's main button into a
	 * delete button.
	 */
	public void startDownloadWnd(String city, boolean isDeleteVisible){
		selectCity = city;
		Intent intent = new Intent(this, OfflineMapPopWnd.class);
		intent.putExtra("deleteable", isDeleteVisible);
		startActivity(intent);
	}
	
	/**
	 * 开始下载选中的城市,若已有城市在下载则将其设为等待
	 */
	public void startDownloading(){
		if(mOffline == null){
			mOffline = new OfflineMapManager(this, this);
		}
		if(!MyGlobal.isStringNull(selectCity)){
			// -2 is recorded when the start returns false or throws. getCityState also returns -2
			// for cities that are not in the map.
			int downloadState = -2;
			if(!hasCityDownloading()){
				cityDowning = selectCity;
				try {
					// Removes the city's existing offline data first, so each start begins from
					// scratch.
					mOffline.remove(cityDowning);
					boolean isStartOk = mOffline.downloadByCityName(cityDowning);
					if(isStartOk){
						downloadState = 0;
					}
				} catch (AMapException e) {
					e.printStackTrace();
				}
			}else{
				// Another city already has state 0, so this one waits as 2 until startNext picks
				// it up.
				downloadState = 2;
			}
			if(mapDownload == null){
				mapDownload = new HashMap<String, Integer>();
			}
			// Overwrites any earlier state for the selected city, so choosing a queued city again
			// only records its new state.
			mapDownload.put(selectCity, downloadState);
			if (hUpdateUI != null) {
				hUpdateUI.sendEmptyMessage(0);
			}
		}
		return;
	}
	
	/**
	 * 移除选中记录
	 * @return 没有选中城市时为true
	 */
	public boolean removeSelectCity(){
		boolean ret = true;
		if(MyGlobal.isStringNull(selectCity)){
			return ret;
		}
		ret = false;
		// Reads the state before removal because only deleting the running city (0) frees the slot
		// and starts the next waiting one.
		int state = getCityState(selectCity);
		mOffline.remove(selectCity);//删除此城市
		removeCity(selectCity);
		selectCity = null;
		if(state == 0){
			cityDowning = null;
			startNext();			//开始下一个
		}
		return ret;
	}
	
	/**
	 * 是否有正在下载的城市地图
	 */
	private boolean hasCityDownloading(){
		// Looks for any value 0; a null or empty map counts as idle.
		if(mapDownload == null || mapDownload.size() == 0){
			return false;
		}
		boolean ret = false;
		int state = -2;
		Iterator iter = mapDownload.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
			state = entry.getValue();
			if(state == 0){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * 开始下一个城市的下载工作
	 */
	private void startNextDownloading(int downloadState){
		// Records the current city's final state before choosing a successor, so startNext cannot
		// pick the same city again.
		resetCity(downloadState);
		startNext();
	}
	
	/**
	 * 更新已下载列表中的城市下载状态
	 * @param downloadState  新的下载状态
	 */
	private void resetCity(int downloadState){
		if(mapDownload == null || mapDownload.size() == 0){
			return;
		}
		if(mapDownload.containsKey(cityDowning)){
			mapDownload.remove(cityDowning);
		}
		mapDownload.put(cityDowning, downloadState);
		// Clears progress so the next city's first report of 0 is not treated as a drop to zero in
		// onDownload.
		completePre = 0;
	}
	
	/**
	 * 查找下一个待下载的城市
	 */
	private void startNext(){
		int state = -2;
		// Starts the first waiting (2) entry in HashMap iteration order, which is not the order
		// cities were queued. The city is marked 0 only if downloadByCityName returns true, else -2. Only
		// one city is started per call.
		Iterator iter = mapDownload.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
			state = entry.getValue();
			if(state == 2){
				cityDowning = entry.getKey();
				selectCity = cityDowning;
				// Marked -2 before the attempt, so a start that fails or throws is not retried by
				// later startNext calls.
				entry.setValue(-2);
				try {
					mOffline.remove(cityDowning);
					if(mOffline.downloadByCityName(cityDowning)){
						entry.setValue(0);
					}
				} catch (AMapException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * 根据城市名称,查找下载状态
	 * @param city 城市名称
	 * @return 城市下载状态
	 */
	public int getCityState(String city){
		// -2 marks a city that is not recorded.
		int ret = -2;
		if(mapDownload.containsKey(city)){
			ret = mapDownload.get(city);
		}
		return ret;
	}
	
	/**
	 * 移除城市
	 * @param city
	 */
	private void removeCity(String city){
		if(mapDownload.containsKey(city)){
			mapDownload.remove(city);
		}
	}
	
	/**
	 * Last percentage reported for the running city. It is reset to 0 when a city finishes or
	 * stops.
	 */
	public int getCompletePre(){
		return completePre;
	}
	
	/**
	 * 设置UI界面更新Handler
	 * @param h
	 */
	public void setUpdateHandler(Handler h){
		// Only one handler is kept; a new registration replaces the old one, and null turns UI
		// messages off.
		hUpdateUI = h;
	}
	
	/**	(non-Javadoc)
	 *	下载状态回调
	 */
	@Override
	public void onDownload(int status, int hasCompletePre, String message){
		// Ignores callbacks that arrive after onDestroy has cleared mOffline.
		if(mOffline == null){
			return;
		}
		switch (status) {
		case 0:
			// Example: after 37%, a report of 0 triggers pause and restart while completePre stays
			// at 37, so the list does not jump back.
			if(hasCompletePre == 0 && completePre > 0){
				//进度归零时重新开始下载
				mOffline.pause();
				mOffline.restart();
			}else{
				completePre = hasCompletePre;
			}
			// At 100 the city is recorded as 4 and the next one starts at once. The flag stops the
			// later status-4 callback from advancing the queue a second time.
			if(completePre == 100){
				startNextDownloading(4);
				finishedByProgress = true;
			}else{
				finishedByProgress = false;
			}
			Log.d("", "正在下载离线地图 " + cityDowning + completePre + "%");
			break;
		case 4:
			// Handles a completion that came without a prior 100% progress report.
			if(!finishedByProgress){
				startNextDownloading(4);
			}
			finishedByProgress = false;
			Log.d("", "正在下载离线地图完成" + cityDowning);
			break;
		case 5:
			// Records the city as stopped (5) and moves on to the next waiting city.
			startNextDownloading(5);
			break;
		default:
			break;
		}
		// Every callback, including ignored statuses, refreshes the registered list.
		if (hUpdateUI != null) {
			hUpdateUI.sendEmptyMessage(0);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Saved before super so recorded cities survive the activity being destroyed.
		saveDownloadList();
		super.onDestroy();
		// mOffline is cleared before stop, so any callback during or after stopping returns early
		// in onDownload.
		OfflineMapManager manager = mOffline;
		mOffline = null;
		manager.stop();
	}
	
	private void saveDownloadList(){
		// An empty map writes an empty string, which replaces the stored list.
		if(mapDownload == null || mapDownload.size() == 0){
			saveDownloadList("");
			return;
		}
		JSONArray jsonArray = null;
		Iterator iter = mapDownload.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
			if(jsonArray == null){
				jsonArray = new JSONArray();
			}
			JSONObject jsonObj = new JSONObject();
			String key = entry.getKey();
			int state = entry.getValue();
			// Finished, running and waiting cities are stored so downloads resume on the next
			// entry. If the map holds none of them, an empty list replaces the earlier stored one.
			if(state != 4 && state != 0 && state != 2){
				continue;
			}
			try {
				jsonObj.put("city", key);
				jsonObj.put("state", state);
				jsonArray.put(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Example: a map with A at 4 and B at 5 stores only A with state 4.
		if(jsonArray != null){
			String sDownloadList = jsonArray.toString();
			if(!MyGlobal.isStringNull(sDownloadList)){
				saveDownloadList(sDownloadList);
			}
		}
	}
	
	private void saveDownloadList(String sJsonData){
		// Stored under down_list in the private amap_downloaded_list preferences, where
		// getDownloadList reads it back. commit writes synchronously, so the list is saved before
		// destruction continues.
		SharedPreferences sharedPreferences = getSharedPreferences("amap_downloaded_list", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if(editor != null){
			editor.putString("down_list", sJsonData);
			editor.commit();
		}
	}
	
	private String getDownloadList(){
		String sDownloadlist = null;
		SharedPreferences sharedPreferences = getSharedPreferences("amap_downloaded_list",Context.MODE_PRIVATE);
		
		if(sharedPreferences != null){
			// Returns null rather than an empty string when the key has never been written.
			if(sharedPreferences.contains("down_list")){
				sDownloadlist = sharedPreferences.getString("down_list","");
			}
		}
		return sDownloadlist;
	}
	
	public HashMap<String,Integer> getDownloadingList(){
		// Returns the live map itself, so callers see state changes as they happen.
		return mapDownload;
	}
	
	/**
	 * 监听器
	 */
	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The chosen tab gets black text and a matching background, and its index goes into
			// selectTab.
			if(v == btnReturn){
				OfflineMapActivity.this.finish();
			}else if (v == btnTabDownloaded) {
				resetTabs();
				tabhost.setCurrentTab(0);
				lyTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_mine0));
				if (btnTabDownloaded != null) {
					btnTabDownloaded.setTextColor(Color.rgb(0, 0, 0));
				}
				selectTab = 0;
			}else if (v == btnTabAll) {
				resetTabs();
				tabhost.setCurrentTab(1);
				lyTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_mine1));
				if (btnTabAll != null) {
					btnTabAll.setTextColor(Color.rgb(0, 0, 0));
				}
				selectTab = 1;
			}
		}
		
	}
}
