/*
 * Shows the current ride's track diary as a list under a header with the live title, user name and
 * avatar, and offers buttons to add a track point, pause or resume timing, and end the live.
 * refreshPage runs MyRunnable on a new thread: it fetches live details from the server when a
 * connection exists, reads the latest ride record's tracks through app.rideRec, and parses that
 * JSON into list. It then posts to handler, which copies list into list_data and rebinds the
 * adapter on the UI thread. Ending a live runs finishMyLive on a worker thread, and handlerFinish
 * reports the outcome. Each resume decodes the header and guide bitmaps, and each pause recycles
 * them.
 */
package com.zendano.bikeceo.track;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.tools.DataActivity;
import com.zendano.sdk.Article_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.ImageShower;
import com.zendano.toolpackage.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackActivity extends BaseActivity {

	/**
	 * Set to this activity in init, so code holding the static reference can call refreshPage or
	 * resetUI on it.
	 */
	public static TrackActivity instance = null;
    /**
     * Starts true so the first onResume loads data; onResume clears it, and setting it true again
     * makes the next resume reload.
     */
    public static boolean needRefresh = true;
	BikeCeoApp app = null;
	
	private ListView xlstView = null;
	private ProgressBar pbarLoading = null;
	/**
	 * Written by the worker thread, which swaps in a whole new list in acvtivity_Json, and read by
	 * handler on the UI thread; volatile so the handler sees the new reference.
	 */
	private volatile List<Map<String, Object>> list = null;
	/**
	 * UI-side copy that the adapter reads; it is refilled only from list in handler and emptied in
	 * resetUI.
	 */
	private List<Map<String,Object>> list_data = null;
	private MyBaseAdapter adapter = null;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private int screenWidth;
	/**
	 * Screen width divided by 1.5, e.g. 720 px gives 480 px; used as both minimum and maximum
	 * thumbnail height.
	 */
	private int pictureHeight;
	private Handler handler2 = null;
	/**
	 * When true, acvtivity_Json appends new rows to the existing list; update sets it false, so
	 * each refresh replaces the rows.
	 */
	private boolean bUpdateUp = false;
	private LinearLayout lyHeader = null;
	private Button btnAddPoint = null;
	private Button btnPause = null;
	private Button btnFinish = null;

	// 下来列表的时候保存X坐标
	private int scrolledX;
	// 下来列表的时候保存Y坐标
	private int scrolledY;
	private Article_API api = new Article_API();
	private int lastPosition = 0;
	private String lastsid = "";
	private String fuid = "";
	private String uid = null;
	/**
	 * Live article id from getLiveDetails; finishLive sends an empty string if it was never
	 * fetched.
	 */
	private String aid;
	private String avatar;
	private String user_name;
	private String title = null;
	private String date;
	private TextView tvTitle = null;
	private TextView tvDate = null;
	private ImageView headImg = null;
	private LinearLayout lyHelp = null;
	
	/**
	 * Progress dialog shown while ending the live; the worker thread sets the next two fields, and
	 * handlerFinish reads them.
	 */
	private ProgressDialog mdialog = null;
	private boolean isFinishSuccess = false;
	private String diaryAid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track);
		init();
	}

    @Override
    protected void onResume() {
		// Runs before super.onResume and decodes the header bitmap again, because onPause recycled
		// the previous one.
		setBackground();
        if(needRefresh) {
            needRefresh = false;
            refreshPage();
        }
        super.onResume();
    }
    
    @Override
    protected void onPause() {	
    	// Recycles the header and guide bitmaps so they are not held while the screen is hidden.
    	releaseBackground();
        super.onPause();
    }

	@Override
	public void onLowMemory() {
        Log.d("bikeceodebug", "onLowMemory Data");
		super.onLowMemory();
		// Passes the low-memory signal on to DataActivity when it exists.
		if(DataActivity.instance != null) {
			DataActivity.instance.onLow();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setBackground() {
    	if(lyHeader != null) {
    		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bg_track_header);
			BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
	        lyHeader.setBackgroundDrawable(bd);
    	}
    	
		// The guide overlay is shown on every resume until the user taps it away, which stores
		// false under track_help.
		if(isGuideNeed()) {
			setHelpView();
		}
    }
    
    private void releaseBackground() {
    	if(lyHeader != null) {
	    	// The cast relies on setBackground having installed a BitmapDrawable; the background
	    	// is cleared first so the view stops drawing the bitmap before it is recycled.
	    	BitmapDrawable bd = (BitmapDrawable)lyHeader.getBackground();
	    	lyHeader.setBackgroundResource(0);
	    	
	    	bd.setCallback(null);
	        bd.getBitmap().recycle();
	        System.gc();
    	}
    	
    	releaseHelp();
    }
    
	// 初始化
	private void init() {
        TrackActivity.instance = this;
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
	
		handler2 = new Handler();
		adapter = new MyBaseAdapter();
		screenWidth = getWindowManager().getDefaultDisplay().getWidth(); // 获取屏幕宽度
		pictureHeight = (int) (screenWidth / 1.5);
		// Sets the downloader's CORRECT mode for every image this screen loads.
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		initView();
		initList();
	}

	private void initView() {
		headImg = (ImageView) findViewById(R.id.img_track_header);
		tvTitle = (TextView) findViewById(R.id.tv_track_title);
		tvDate = (TextView) findViewById(R.id.tv_track_date);
		xlstView = (ListView) this.findViewById(R.id.xlst_track);
		pbarLoading = (ProgressBar) this.findViewById(R.id.pbar_track_loading);
		lyHeader = (LinearLayout) findViewById(R.id.ly_header);
		btnAddPoint = (Button) this.findViewById(R.id.btn_fleet_add_point);
		btnPause = (Button) this.findViewById(R.id.btn_track_pasue);
		btnFinish = (Button) this.findViewById(R.id.btn_track_over);
		
		MyListener listener = new MyListener();  
		btnAddPoint.setOnClickListener(listener);
		btnPause.setOnClickListener(listener);
		btnFinish.setOnClickListener(listener);
		
		// Mirrors DataActivity's timer state on the pause button: 1 running, 2 paused, 0 not
		// started; any other value leaves the layout's text.
		if(DataActivity.instance != null) {
			int state = DataActivity.instance.getTimerState();
			if(state == 1) {
				btnPause.setText("暂停");
			} else if(state == 2) {
				btnPause.setText("恢复");
			} else if(state == 0) {
				btnPause.setText("开始");
			}
		}
	}
	
	/**
	 * One listener serves all three buttons and tells them apart by view identity.
	 */
	class MyListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(v == btnAddPoint) {
				Intent intent = new Intent(TrackActivity.this, TrackPopWnd.class);
				intent.putExtra("action", "add_track");
				TrackActivity.this.startActivity(intent);
			} else if(v == btnPause) {
				// Defaults to 1 when DataActivity is absent, so the label still flips to resume;
				// state 0 or any other value leaves the timer and label unchanged.
				int state = 1;
				if(DataActivity.instance != null) {
					state = DataActivity.instance.getTimerState();
				}
				
				if(state == 1) {
					if(DataActivity.instance != null) {
						DataActivity.instance.pauseTiming();
						DataActivity.instance.setIimerState(2);
					}
					
					btnPause.setText("恢复");
				} else if(state == 2) {
					if(DataActivity.instance != null) {
						DataActivity.instance.startTiming();
						DataActivity.instance.setIimerState(1);
					}
					
					btnPause.setText("暂停");
				}
			} else if(v == btnFinish) {
				tryFinishLive();
			}
		}
	}
	//点击结束按钮时要给个提示框
	public void tryFinishLive() {	
		// Asks for confirmation; on confirm it switches the main screen's tab and hands the actual
		// finish to DataActivity.tryfinish; cancel does nothing.
		AlertDialog.Builder builder = new Builder(TrackActivity.this);
		builder.setTitle("提示！");
		builder.setMessage("您确认结束直播吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jump2Tab5();
				}
				
				if(DataActivity.instance != null) {
					DataActivity.instance.tryfinish();
				}
				
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	// 直播完成
	private void liveFinish() {
		// Modal dialog blocks input while the network call runs off the UI thread; handlerFinish
		// dismisses it.
		mdialog = ProgressDialog.show(TrackActivity.this, "", "正在结束直播...", true);
		
		Thread thread = new Thread(new RunnableFinishLive());
		thread.start();
	}
	
	class RunnableFinishLive implements Runnable {
		@Override
		public void run() {
			finishMyLive();
			// Sent only after finishMyLive returns, so isFinishSuccess and diaryAid are settled
			// when the handler reads them.
			handlerFinish.sendEmptyMessage(0); 
		}
	}
	
	// 上传直播数据给服务器，在服务器端标记为结束。
	private String finishLive() {
		// Reloads route data first so rideLog holds the latest ride figures before they are read.
		if (app != null) {
			app.getRouteData();
		}
		
		String route_Mileage = String.valueOf(app.rideLog.getMileage());
		String route_time = String.valueOf(app.rideLog.getRouteTime());
		String top_speed = String.valueOf(app.rideLog.getTopSpeed());
		String avg_speed = String.valueOf(app.rideLog.getAvgSpeed());
		String min_altitude = String.valueOf(app.rideLog.getMinAltitude());
		String max_altitude = String.valueOf(app.rideLog.getMaxAltitude());
		String kml = app.getAppDir() + "/data/kml/" + app.rideLog.getKmlName(app.getUid()) + ".kml";

		
		// The mileage sent to the server is this value, rideLog mileage multiplied by 1000.
		String	route_Mileage_m =  String.valueOf(app.rideLog.getMileage()*1000);

		String result = null;
		try {
			if (MyGlobal.isStringNull(aid)) {
				aid = "";
			}
	
			result = api.finishLive(aid, uid, route_Mileage_m,
					route_time, top_speed, avg_speed, min_altitude,
					max_altitude ,kml, null, (System.currentTimeMillis()-TimeZone.getDefault().getRawOffset())/1000);
			// Any exception skips to the catch block and leaves result null, which the caller
			// treats as failure.
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Tries the server twice. A first result that passes MyGlobal.isStringNull and is not "false"
	 * counts as success and is the diary id. Otherwise, a second null result means failure; "" or
	 * "false" means asking the server for the riding state and finishing locally, without a diary
	 * id, if that state is 0; any other string counts as success with a diary id.
	 */
	private void finishMyLive() {
		isFinishSuccess = false;
		diaryAid = null;
		String result = finishLive();
		if(!MyGlobal.isStringNull(result) && !result.equals("false")) {
			if(app != null) {
				app.clearLiveInf();
				app.setRidingState(0);
			}
			
			isFinishSuccess = true;
			app.rideLog.reset(app.getUid());
			diaryAid = result;
			return;
        }

		result = finishLive();
		if(result == null) {
			return;
		} else if (result.equals("") || result.equals("false")) {
			// Server status decides whether an empty or "false" reply still means the live already
			// ended there.
			app.getStatusFromServer();
			if (app.getRidingState() == 0) {
				if (app != null) {
					app.getRouteData();
				}
				
				app.updateMileage();
				
				if(app != null) {
					app.clearLiveInf();
				}
				
				isFinishSuccess = true;
				app.rideLog.reset(app.getUid());
			}
			return;
		}
		
		if(app != null) {
			app.clearLiveInf();
			app.setRidingState(0);
		}
		
		isFinishSuccess = true;
		app.rideLog.reset(app.getUid());
		diaryAid = result;
	}
	
	/**
	 * Created as a field on the UI thread, so it runs there. On success it restarts location,
	 * resets both screens while keeping user info, and opens the new diary.
	 */
	Handler handlerFinish = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mdialog != null) {
				mdialog.dismiss();
			}
			
			if(isFinishSuccess) {
				if(app != null) {
					app.reStartLocation(); // 结束后重新启动定位。
				}
				
				if(DataActivity.instance != null) {
					DataActivity.instance.resetUI();
				}
				resetUI(false);
				Toast.makeText(getApplicationContext(), "您的直播已经结束，日记保存在我的里程中", 1000).show();
				if(BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jumpPage(true);
					BicycleTravelActivity.instance.showDiary(diaryAid);
				}
			} else {
				Toast.makeText(getApplicationContext(), "结束直播失败", 1000).show();
			}
		}
	};
	
	/**
	 * Starts with an empty data list; item clicks do nothing, and the scroll listener only records
	 * the offset once scrolling stops.
	 */
	private void initList() {
		list_data = new ArrayList<Map<String, Object>>();
		
		// 点击第几条骑行日记事件事件
		xlstView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

		// 监听下来的date列表
		xlstView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// SCROLL_STATE_FLING 　　//用户在手指离开屏幕之前，
				// 由于用力的滑了一下，视图仍然依靠惯性继续滑动
				// SCROLL_STATE_IDLE 　　 // 视图已经停止滑动
				// SCROLL_STATE_TOUCH_SCROLL // 手指没有离开屏幕，视图正在滑动
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					scrolledX = xlstView.getScrollX();
					//如果列表的长度不够屏幕，则滚动条的Y坐标为0
					scrolledY = xlstView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	
	/**
	 * Runs on the worker thread; a null or failed read leaves list untouched.
	 */
	private void update() {
		bUpdateUp = false;
		String result = null;
		try {
			result = getTrackSections();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!MyGlobal.isStringNull(result)) {
			acvtivity_Json(result);
		}
	}
	
	/**
	 * Looks up the latest ride record for the user; -1 means none, in which case it takes the
	 * latest record with no user and assigns it to this user. The title comes from the record only
	 * if the server did not already supply one.
	 */
	private String getTrackSections() {
		String result = null;
		if (null == app.rideRec) {
			app.initRideRec();
		}
		
		int ridingRecId = app.rideRec.getLatestRideRecId(app.getUid());
		if (ridingRecId == -1) {  // 取未关联用户的最新记录并关联到当前用户
			ridingRecId = app.rideRec.getLatestRideRecId(null);
			if (ridingRecId != -1) {
				app.rideRec.setUidForRec(app.getUid(), ridingRecId);
			}
		}
		
		if (ridingRecId != -1) {
			int recId = ridingRecId;
			if (MyGlobal.isStringNull(title)) {
				title = app.rideRec.getTitle(recId);
			}
			result = app.rideRec.getTracks(recId);
		}
		return result;
	}

	/**
	 * The server call depends on connectivity, but the local tracks are always read, and message 1
	 * is always sent so the spinner hides even when nothing was found.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			boolean con = (new Tool()).isConnection(getApplicationContext());
			if(con) {
				getLiveDetails();
			}
			
			update();
			handler.sendEmptyMessage(1);
		}
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setHeaderView();
			// A null or empty list leaves list_data untouched, so rows already shown stay on
			// screen.
			if (list != null && list.size() > 0) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}

				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					setAdapter();
				}
			} else {
				xlstView.setAdapter(adapter);
			}
			
			if(pbarLoading!=null){
				pbarLoading.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Needs a non-empty uid. getString throws if a key is missing; the exception is caught, and
	 * fields assigned before it keep their new values.
	 */
	private void getLiveDetails() {		
		try {	
			if(uid != null && !uid.equals("")) {
				String result = api.getLiveDetails(uid);
				if(result != null && !result.equals("")) {
					JSONObject obj = new JSONObject(result);					
					aid = obj.getString("aid");
					title = obj.getString("title");
					user_name = obj.getString("user_name");
					avatar = obj.getString("avatar");					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds rows in a local list and publishes them with one assignment, so the UI thread never
	 * sees a half-built list; on a JSON error, rows parsed so far are still published.
	 */
	private void acvtivity_Json(String result) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (bUpdateUp && list != null){
			rows.addAll(list);
		}

		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", item.getInt("id"));
				map.put("status", item.getInt("status"));
				long timestamp = item.getLong("createtime");
				map.put("track_diary_time", new Tool().get_publish_Time(timestamp));
				map.put("track_diary_content", item.getString("content"));
				//将数据都放入list中
				String thumb = item.getString("thumbpath");
				// Empty or null paths are stored as "" so the adapter's toString calls never see
				// null.
				if (MyGlobal.isStringNull(thumb)) {
					thumb = "";
				}
				
				map.put("thumb", thumb);
				String img = item.getString("imgpath");
				if (MyGlobal.isStringNull(img)) {
					img = "";
				}
				
				map.put("track_pic", img);
				
				rows.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		list = rows;
	}

	//实例化适配器类
	class MyBaseAdapter extends BaseAdapter {
		private ViewHolder mHolder = null;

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

			// Inflates and sets up the thumbnail view once per row view, then reuses it through
			// the tag.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_track_diary, null);

				mHolder = new ViewHolder();
				mHolder.imgThumb = (ImageView) convertView.findViewById(R.id.img_adapter_track_diary_pic);
				
				mHolder.imgThumb.setAdjustViewBounds(true);
				mHolder.imgThumb.setMaxHeight(pictureHeight);
				mHolder.imgThumb.setMinimumHeight(pictureHeight);
				mHolder.imgThumb.setScaleType(ScaleType.CENTER_CROP);
				
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			TextView tv_track_diary_time = (TextView) convertView
					.findViewById(R.id.tv_adapter_track_diary_time);
			TextView tv_track_diary_content = (TextView) convertView
					.findViewById(R.id.tv_adapter_track_diary_content);
			
			String thumburl = list_data
					.get(position).get("thumb").toString();
			
			if (mHolder.imgThumb != null) {
				imgDownloader.download(thumburl, mHolder.imgThumb);	
			}
			
			// The listener is replaced on each bind so it captures the current position; it opens
			// the full image only when imgpath is non-empty.
			mHolder.imgThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String articleIMGbig = list_data
							.get(position).get("track_pic").toString();
					
					if(!MyGlobal.isStringNull(articleIMGbig)) {
						Intent intent = new Intent(TrackActivity.this, ImageShower.class);
						intent.putExtra("url", articleIMGbig);
						intent.putExtra("is_local", true);
						startActivity(intent);
					}
				}
			});
			
			tv_track_diary_time.setText(list_data.get(position)
					.get("track_diary_time").toString());
			tv_track_diary_content.setText(list_data.get(position)
					.get("track_diary_content").toString());
		
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgThumb = null;
		}
	}
	
	/**
	 * Setting the adapter again before notifying rebinds the list to the current list_data.
	 */
	public void setAdapter() {	
		if(xlstView != null) {
			xlstView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Starts a new thread on every call; nothing stops two refreshes from overlapping.
	 */
	public void refreshPage() {
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}
	
	/**
	 * Clears both the worker list and the displayed copy; passing false keeps the avatar and user
	 * name for the header.
	 */
	public void resetUI(boolean isUserInfoClear) {
		if(list != null) {
			list.clear();
		}
		
		if(list_data != null) {
			list_data.clear();
			setAdapter();
		}
		
		title = null;
		if(isUserInfoClear) {
			avatar = null;
			user_name = null;
		}
		tvTitle.setText("");
		tvDate.setText("");
	}
	
	/**
	 * Shows the avatar URL, or the default image when it is empty, and puts the user name into the
	 * date text view.
	 */
	private void setHeaderView() {
		if (!MyGlobal.isStringNull(avatar) && headImg != null) {
			imgDownloader.download(avatar, headImg);
		} else {
			if(headImg != null) {
				headImg.setImageResource(R.drawable.default_header);
			}
		}
		
		if(tvTitle != null && title != null) {
			tvTitle.setText(title);
		}
		
		if(tvTitle != null && user_name != null) {
			tvDate.setText(user_name);
		}
		
		xlstView.setAdapter(adapter);
	}
	
	//引导界面
	private void setHelpView() {
		// Looks up the overlay each time because releaseHelp nulls the field; if decoding runs out
		// of memory, the overlay has no background but still gets its tap handler.
		lyHelp = (LinearLayout) findViewById(R.id.ly_track_help);
		lyHelp.setClickable(true);
		if (lyHelp != null) {
			try {
				Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.track_help);
		        BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
		        lyHelp.setBackgroundDrawable(bd);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
		
		if(lyHelp != null) {
			// A tap hides and disables the overlay, stores that the guide was seen, and frees its
			// bitmap.
			lyHelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(lyHelp != null) {
							if(lyHelp.isEnabled()) {
								lyHelp.setEnabled(false);
							}
							
							if(lyHelp.getVisibility() == View.VISIBLE) {
								lyHelp.setVisibility(View.GONE);
							}
						}
						
						setGuideHide();
						releaseHelp();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			
			});
		}
	}
	
	/**
	 * Nulls lyHelp afterwards, so repeated calls from onPause do nothing until setHelpView runs
	 * again.
	 */
	private void releaseHelp() {
		if(lyHelp != null) {
			BitmapDrawable bd1 = (BitmapDrawable)lyHelp.getBackground();
			lyHelp.setBackgroundResource(0);
			if(bd1 != null) {
				bd1.setCallback(null);
				bd1.getBitmap().recycle();
				System.gc();
			}
			lyHelp = null;
		}
	}
	
	/**
	 * Defaults to true when the key is absent, so the guide appears the first time the screen is
	 * used.
	 */
	private boolean isGuideNeed() {
		boolean is_guide_need = false;
		SharedPreferences sharedPreferences = getSharedPreferences("bikeceo_guide", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			is_guide_need = sharedPreferences.getBoolean("track_help", true);
		}

		return is_guide_need;
	}
	
	/**
	 * Writes track_help false with commit, which saves synchronously, so isGuideNeed returns false
	 * from then on.
	 */
	private void setGuideHide() {
		SharedPreferences sharedPreferences = getSharedPreferences("bikeceo_guide", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putBoolean("track_help", false);
				editor.commit();
			}	
		}
	}
}
