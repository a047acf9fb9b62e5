package com.zendano.bikeceo.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.toolpackage.Tool;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图-全国: 按省份分组列出所有城市
 */
public class OfflineMapAllActivity extends BaseActivity {

	/**
	 * Set in onCreate, cleared in onDestroy. The popup refreshes the states through it.
	 */
	public static OfflineMapAllActivity instance = null;		//实例变量
	private ExpandableListView expList = null;
	private OfflineMapManager offlineManager = null;			//离线地图管理器
	private List<String> provinces = new ArrayList<String>();	//省份
	private List<List<OfflineMapCity>> citys = new ArrayList<List<OfflineMapCity>>();	//各省城市
	private MyAdapter adapter = new MyAdapter();
	private DecimalFormat df = new DecimalFormat("###0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map_all);
		// 管理器来自宿主tab activity
		if (OfflineMapActivity.instance != null) {
			offlineManager = OfflineMapActivity.instance.getManager();
		}
		instance = this;
		init();
	}

	private void init() {
		expList = (ExpandableListView) findViewById(R.id.explist_province);
		initList();
		expList.setAdapter(adapter);
		expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (!new Tool().isConnection(getApplicationContext())) {
					Toast.makeText(OfflineMapAllActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					return true;
				}
				if (OfflineMapActivity.instance == null) {
					return true;
				}
				String city = citys.get(groupPosition).get(childPosition).getCity();
				int state = OfflineMapActivity.instance.getCityState(city);
				// 下载中/等待中不弹窗, 已下载询问删除, 其余询问下载
				if (state == 4) {
					OfflineMapActivity.instance.startDownloadWnd(city, true);
				} else if (state != 0 && state != 2) {
					OfflineMapActivity.instance.startDownloadWnd(city, false);
				}
				return true;
			}
		});
	}

	/**
	 * 按省份分组, 保持管理器给出的顺序
	 */
	private void initList() {
		provinces.clear();
		citys.clear();
		if (offlineManager == null) {
			return;
		}
		List<OfflineMapCity> all = offlineManager.getOfflineMapCityList();
		if (all == null) {
			return;
		}
		for (OfflineMapCity city : all) {
			int index = provinces.indexOf(city.getProvince());
			if (index < 0) {
				provinces.add(city.getProvince());
				citys.add(new ArrayList<OfflineMapCity>());
				index = provinces.size() - 1;
			}
			citys.get(index).add(city);
		}
	}

	/**
	 * 下载开始或删除城市后刷新状态
	 */
	public void updateSelectGroup() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		// 可见时接收下载进度刷新
		updateSelectGroup();
		if (OfflineMapActivity.instance != null) {
			OfflineMapActivity.instance.setUpdateHandler(handler);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (OfflineMapActivity.instance != null) {
			OfflineMapActivity.instance.setUpdateHandler(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private String getStateText(String city) {
		int state = -2;
		if (OfflineMapActivity.instance != null) {
			state = OfflineMapActivity.instance.getCityState(city);
		}
		switch (state) {
		case -2:
			return "未下载";
		case 0:
			return "正在下载 " + OfflineMapActivity.instance.getCompletePre() + "%";
		case 2:
			return "等待中";
		case 4:
			return "已下载";
		case 5:
			return "已停止";
		default:
			return "已暂停";
		}
	}

	class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return provinces.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return citys.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return provinces.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return citys.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.group_offline_map, null);
			}
			TextView tvProvince = (TextView) convertView.findViewById(R.id.tv_province);
			tvProvince.setText(provinces.get(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.adapter_offline_map, null);
			}
			TextView tvCityName = (TextView) convertView.findViewById(R.id.tv_offline_city_name);
			TextView tvPktSize = (TextView) convertView.findViewById(R.id.tv_offline_city_pkt_size);
			TextView tvDownloadState = (TextView) convertView.findViewById(R.id.tv_offline_city_down_state);

			OfflineMapCity city = citys.get(groupPosition).get(childPosition);
			// 字节转MB, 两位小数
			float pkt_size_with_m = (float) city.getSize() / 1048576;
			tvCityName.setText(city.getCity());
			tvPktSize.setText(df.format(pkt_size_with_m) + "MB");
			tvDownloadState.setText(getStateText(city.getCity()));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * 宿主的下载回调只触发重绘
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateSelectGroup();
		}
	};
}
