/*
 * Lists the cities recorded in OfflineMapActivity's queue with their package size and download
 * state, and opens the start-or-delete popup for a tapped city. getAllDownloadingCitys rebuilds
 * the rows from the host's live map at startup, on resume and after a deletion. Between rebuilds,
 * the handler registered with the host in onResume only redraws the existing rows. Each row reads
 * its state and the running percentage from the host when drawn, so progress appears without a
 * rebuild.
 */
package com.zendano.bikeceo.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.toolpackage.Tool;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OfflineMapDownloadedActivity extends BaseActivity{

	public static OfflineMapDownloadedActivity instance = null;		//实例变量
	private ListView listView = null;								//listView
	/**
	 * One map per row, with city_name, pkt_size and state keys, filled by getAllDownloadingCitys.
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Taken from the host in onCreate. It stays null without a host, and initList then shows
	 * nothing.
	 */
	private OfflineMapManager offlineManager = null;				//离线地图管理器
	private MyBaseAdapter adapter = new MyBaseAdapter();	
	/**
	 * Two decimals with at least one integer digit; for example, half a megabyte shows as 0.50.
	 */
	private DecimalFormat df = new DecimalFormat("###0.00");
	private View popView = null;									//弹出窗口view
	private PopupWindow pWindow = null;								//弹出窗口
	private Button btnStartPause = null; 							//开始/暂停按钮
	private Button btnCancle = null;								//取消按钮
	private View viewMaodian = null;								//锚点
	private int statusBarHeight = 0;
	
	/**
	 * Redraws rows without rebuilding the list. States and progress are read again from the host,
	 * but cities added or removed since the last rebuild are not picked up.
	 */
	public void updateUI(){
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * (non-Javadoc)
	 * 系统返回
	 * @param savedInstanceState
	 * @see com.zendano.bikeceo.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map_downloaded);
		// The host creates this tab during its own init, after it has set instance and its
		// manager.
		if (OfflineMapActivity.instance != null) {
			offlineManager = OfflineMapActivity.instance.getManager();
		}
		instance = this;	
		init();
	}
	
	/**
	 * 初始化方法
	 */
	private void init(){
		viewMaodian = findViewById(R.id.tv_offline_downloaded);
		listView = (ListView) findViewById(R.id.list_offline_downloaded);
		initList();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position < 0){
					return;
				}
				Tool tool = new Tool();
				
				// Without a network no popup opens, even for deleting an already downloaded city.
				if(!tool.isConnection(getApplicationContext())){
					Toast.makeText(OfflineMapDownloadedActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				//待下载城市名称
				String city = list.get(position).get("city_name").toString();
				int state = -2;
				if(OfflineMapActivity.instance != null){
					state = OfflineMapActivity.instance.getCityState(city);
				}
				// A tap on a running (0) or waiting (2) row does nothing. Any other state,
				// including -2 for an unknown city, offers a download.
				if(OfflineMapActivity.instance != null){
					if(state == 4){		//已下载，询问是否删除
						OfflineMapActivity.instance.startDownloadWnd(city, true);
					}else if(state != 0 && state != 2){	//未下载/已停止/已暂停/已出错,询问是否下载
						OfflineMapActivity.instance.startDownloadWnd(city, false);
					}
				}
			}
		});
		
		initPopWindow();
	}
	
	private void initPopWindow(){
		popView = View.inflate(this, R.layout.pop_offlinemap, null);
		pWindow = new PopupWindow(popView);
		pWindow.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		btnStartPause = (Button) popView.findViewById(R.id.btn_pop_offline_map_start);
		btnCancle = (Button) popView.findViewById(R.id.btn_pop_offline_map_cancle);
		MyListener listener = new MyListener();
		btnStartPause.setOnClickListener(listener);
		btnCancle.setOnClickListener(listener);
	}
	
	@Override
	protected void onResume() {
		// Rebuilds before registering the handler, so cities queued while this tab was paused
		// appear when it returns.
		getAllDownloadingCitys();
		if (OfflineMapActivity.instance != null) {
			OfflineMapActivity.instance.setUpdateHandler(handler);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (OfflineMapActivity.instance != null) {
			// Removes the handler so the host stops redrawing this list while it is not visible.
			OfflineMapActivity.instance.setUpdateHandler(null);
		}
		super.onPause();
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_offline_map, null);
			TextView tvCityName = (TextView) view.findViewById(R.id.tv_offline_city_name);
			TextView tvPktSize = (TextView) view.findViewById(R.id.tv_offline_city_pkt_size);
			TextView tvDownloadState = (TextView) view.findViewById(R.id.tv_offline_city_down_state);
			
			String city_name = list.get(position).get("city_name").toString();
			String sPktSize = list.get(position).get("pkt_size").toString();
			// -1 is only the fallback when there is no host. With a host, an unrecorded city
			// returns -2 and gets the default label.
			int state = -1;
			if(OfflineMapActivity.instance != null){
				state = OfflineMapActivity.instance.getCityState(city_name);
			}
			
			tvCityName.setText(city_name);
			tvPktSize.setText(sPktSize);
			
			String strShowMsg = null;
			
			switch(state){
			case -1:
				strShowMsg = "下载出错";
				break;
			case 0:
				// There is only one percentage, the host's current one, so it belongs to the
				// single running city.
				strShowMsg = "正在下载 " + getCompletePre() + "%";
				break;
			case 2:
				strShowMsg = "等待中";
				break;
			case 3:
				strShowMsg = "已暂停";
				break;
			case 4:
				strShowMsg = "已下载";
				break;
			case 5:
				strShowMsg = "已停止";
				break;
			default:
				strShowMsg = "已暂停";
				break;
			}
			if(!MyGlobal.isStringNull(strShowMsg)){
				tvDownloadState.setText(strShowMsg);
			}
			
			return view;
		}
		
	}

	/**
	 * 初始化列表,获取所有下载过和正在下载的城市
	 */
	private void initList(){
		if(offlineManager != null){
			getAllDownloadingCitys();
		}
	}
	
	/**
	 * 获取下载列表中的所有城市
	 */
	public void getAllDownloadingCitys(){
		HashMap<String, Integer> hashDownload = null;
		if(OfflineMapActivity.instance != null){
			hashDownload = OfflineMapActivity.instance.getDownloadingList();
		}
		if(list == null){
			list = new ArrayList<Map<String, Object>>();
		}else{
			list.clear();
		}
		// The adapter is still set, so a missing host or an empty map shows an empty list.
		if(hashDownload == null || hashDownload.size() == 0){
			setAdapter();
			return;
		}
		Iterator iter = hashDownload.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
			String cityName = entry.getKey();
			
			if (MyGlobal.isStringNull(cityName)){
				continue;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			String sPktSize = null;
			// A city the manager cannot find by this name is left out of the list but stays in the
			// host's queue.
			OfflineMapCity downCity = offlineManager.getItemByCityName(cityName);
			if(downCity == null){
				continue;
			}
			
			long packetSize = downCity.getSize();
			int state = entry.getValue();
			
			// Bytes to megabytes: 5242880 / 1048576 = 5.0, shown as 5.00MB.
			float pkt_size_with_m = (float)packetSize / 1048576;
			String s = String.valueOf(df.format(pkt_size_with_m));
			sPktSize = s + "MB";
			
			map.put("city_name",cityName);
			map.put("pkt_size", sPktSize);
			map.put("state",state);
			list.add(map);
		}
		setAdapter();
	}
	
	private void setAdapter(){
		if(listView != null && adapter != null){
			// Setting the adapter and then notifying makes the ListView show the refilled list.
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	private int getCompletePre(){
		// 0 when the host no longer exists.
		int ret = 0;
		if(OfflineMapActivity.instance != null){
			ret = OfflineMapActivity.instance.getCompletePre();
		}
		return ret;
	}
	
	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == btnStartPause){
			}else if (v == btnCancle) {
				if (pWindow != null) {
					pWindow.dismiss();
				}
			}
		}
		
	}
	
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message redraws, whatever its what value; the host sends 0.
			updateUI();
		}
	};
}
