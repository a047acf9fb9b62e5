/*
 * Shows a scrolling help list in which each row pairs a caption from titles with a background
 * image from images at the same index. init measures the screen width, wires the return button to
 * close the activity and attaches an adapter that sizes each image row from that width.
 */
package com.zendano.bikeceo.mine;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;

import java.util.List;
import java.util.Map;

public class QuickHelpActivity extends BaseActivity{

	
	private ListView listView = null;
	private Button btnReturn = null;
	
	private List<Map<String, Object>> list_data = null;
	
	/**
	 * images and titles are read by the same position, so entries must stay paired and in the same
	 * order.
	 */
	private int[] images = new int[]{R.drawable.qr, R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4,
									R.drawable.help5, R.drawable.help6, R.drawable.help7, R.drawable.help8, 
									R.drawable.help9, R.drawable.help10, R.drawable.help11
								};
	private String[] titles = new String[]{"推荐下载，直接扫描二维码:", 
											"发布召集活动,让更多的骑友加入进来", "加入一个骑行活动", "开始活动", "加入一个骑行活动的直播", 
											"结束当前活动或直播", "下载旅途KML导航文件", "日记和旅途分享到微博", 
											"约伴,查找你周边的骑友", "发送私信,浏览骑友信息", "添加骑行足迹", ""
											};
	
	private int iPixWidth = 0;
	private int imgHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_help);
		
		init();
	}
	
	private void init() {
		DisplayMetrics dm = new DisplayMetrics();     
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		iPixWidth = dm.widthPixels;
		// Height keeps a 1.438 width-to-height ratio: a 1080-pixel-wide screen gives 1080 / 1.438
		// = 751 after truncation.
		imgHeight = (int) (iPixWidth / 1.438);
		
		listView = (ListView)findViewById(R.id.list_quick_help);
		btnReturn = (Button)findViewById(R.id.btn_help_fanhui);
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initList();
		
	}
	
	private void initList() {
		if (listView != null) {
			MyBaseAdapter adapter = new MyBaseAdapter();
			listView.setAdapter(adapter);
		}
	}
	
	
	class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed row count: positions 0 to 10 are requested, so both arrays are indexed within
			// their length.
			return 11;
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
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_quick_hlep, null);
			} 
			
			TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_adapter_help_conent);
			LinearLayout img = (LinearLayout) convertView.findViewById(R.id.img_adapter_help);
			// Layout params are set on every call because a reused row keeps the size set for its
			// previous position.
			LinearLayout.LayoutParams atts = (LinearLayout.LayoutParams) img.getLayoutParams();

			// Row 0 holds the QR image at a fixed 300 by 300 pixels; other rows use the screen
			// width less 10, so 1080 gives 1070 wide and 1070 / 1.438 = 744 high.
			if (position == 0) {
				atts.width = 300;
				atts.height = 300;
				
			}else {
				atts.width = iPixWidth - 10;
				atts.height = (int) (atts.width / 1.438);
			}
			img.setLayoutParams(atts);
			
			String title = titles[position];
			int resource = images[position];
			tvTitle.setText(title);
			try {
				img.setBackgroundResource(resource);
			} catch (java.lang.OutOfMemoryError e) {
				System.gc();
			}
			
			
			return convertView;
		}
		
	}
	
	
	
}
