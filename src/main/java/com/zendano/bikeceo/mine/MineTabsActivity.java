/*
 * Runs the signed-in rider's profile tab: a header with name, avatar, total mileage, follows,
 * fans, signature and an unread-message badge, a "more" popup menu, and a pull-to-refresh list of
 * ride records. Local rides are listed first and server rides are appended after them. Worker
 * threads fetch the profile, the ride list, message counts and recommendations, and upload a new
 * avatar. They write results into shared fields and then post to one of three Handlers, which
 * apply those fields to the views on the UI thread. Server responses are cached in the
 * "bk_curr_user" preferences so the screen can be filled offline. Public static flags let other
 * screens ask for a badge, avatar or name refresh on the next onResume.
 */
package com.zendano.bikeceo.mine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.fleet.MyFleetActivity;
import com.zendano.bikeceo.track.TrackPopWnd;
import com.zendano.sdk.My_API;
import com.zendano.sdk.User_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineTabsActivity extends BaseActivity{

	/**
	 * Receives results from the worker threads. A message with what equal to SET_HEADER (2)
	 * reports an avatar upload: a non-null headBitmap means it succeeded, and null means it
	 * failed. Any other code (MyRunnable and getDataFromCache both send 1) pushes the fields that
	 * parserJsonData filled into the header views. A field that is null or empty leaves the view's
	 * current text.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == SET_HEADER) {//设置头像结果
				if (headBitmap != null&&headimg!=null) {
					headimg.setAdjustViewBounds(true);  
					headimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
					headimg.setImageBitmap(headBitmap);
				} else {
					Toast.makeText(MineTabsActivity.this, "上传头像失败！",
							Toast.LENGTH_SHORT).show();
				}
				
				// The dialog is shown in onActivityResult before the upload thread starts, so it
				// is dismissed here whether the upload succeeded or failed.
				if(mdialog!=null)
					mdialog.dismiss();
			} else {
				username.setText(usernameStr);//用户名
				if(tvMyMileage!=null&&!MyGlobal.isStringNull(myMileageTotal))
					tvMyMileage.setText(myMileageTotal);//设首页置里程数
				if(tvMyFollows!=null&&!MyGlobal.isStringNull(sFollows))
					tvMyFollows.setText(sFollows);//设关注
				
				if(tvMyFans!=null&&!MyGlobal.isStringNull(sFans))
					tvMyFans.setText(sFans);//设粉丝
				
				if(tvSign!=null&&!MyGlobal.isStringNull(sSignature))
					tvSign.setText(sSignature);//设个性签名
				
				// Counts above 99 are capped for display; for example, 150 shows as "99+". A count
				// of zero makes the badge INVISIBLE, so it keeps its layout space.
				if (app.msgCount > 0) {
					String sNumber = String.valueOf(app.msgCount);
					if (app.msgCount > 99){
						sNumber = "99+";
					}
					lyMsgNum.setVisibility(View.VISIBLE);
					tvMsgNum.setText(sNumber);
				} else {
					lyMsgNum.setVisibility(View.INVISIBLE);
				}
				
				if (!MyGlobal.isStringNull(headImgUrl)) {
					imgDownloader.download(headImgUrl, headimg);
				}
				
				// recommendData is non-null only when getRecommends ran and the server answered.
				// The popup's result comes back as RECOMMEND_USER (8) and is handled in
				// onActivityResult.
				if(!MyGlobal.isStringNull(recommendData)){
					 Intent intent = new Intent(MineTabsActivity.this,RecommendPopWnd.class);
					 intent.putExtra("data", recommendData);
					 startActivityForResult(intent, RECOMMEND_USER);
				}
				// Cleared after the first profile fill; the flag is static, so it is visible
				// outside this instance.
				for_homepage_uid_null = false;
				Log.i("can_homepage1", "" + can_homepage);
			}
		};
	};

	/**
	 * Copies the worker-built list into list_data, which backs the adapter, here on the UI thread.
	 * The adapter's data therefore changes only between frames. The codes are 0 for a refresh, 1
	 * for load-more, and -1 for a failed server request.
	 */
	Handler handlerMileage = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// A failed request (what < 0) keeps the rows already shown; an empty result empties
			// them.
			if (list != null && msg.what >= 0) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					setAdapter();
				}
			}
			// Hidden on every message, including a failed request, so the spinner never stays up.
			pbarLoading.setVisibility(View.GONE);
		};
	};
	
	/**
	 * Applies the requests that other screens left in the static flags, after refresh() has run on
	 * a worker thread. shouldAvatarRefresh is reset here so each request causes one download.
	 * shouldMsgRefresh and newUserName are not reset here.
	 */
	Handler handlerMileageRefresh = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (shouldMsgRefresh) {
				if (app.msgCount > 0) {
					String sNumber = String.valueOf(app.msgCount);
					if (app.msgCount > 99){
						sNumber = "99+";
					}
					lyMsgNum.setVisibility(View.VISIBLE);
					tvMsgNum.setText(sNumber);
				} else {
					lyMsgNum.setVisibility(View.INVISIBLE);
				}
			}
			
			if (shouldAvatarRefresh) {
				shouldAvatarRefresh = false;
				if (!MyGlobal.isStringNull(headImgUrl)) {
					imgDownloader.download(headImgUrl, headimg);
				}
			}
			
			if(newUserName!=null&&username!=null){
				username.setText(newUserName);
			}
		};
	};
	
	/**
	 * Holds the most recently started profile thread (MyRunnable), replaced on each start.
	 */
	private Thread thread;
	/**
	 * Read from the application in onCreate; update() and updateMore reload it when it is empty.
	 */
	private String uid;// 用户id
	
	private ImageView headimg;//头像
	private TextView username;//用户名
	
	/**
	 * Public and static so other screens can set them; checkRefresh reads them on each onResume.
	 */
	public static boolean shouldMsgRefresh = true;
	public static boolean shouldAvatarRefresh = false;
	public static String newUserName = null;	
	public static boolean showdialog = true;
	
	public static boolean can_homepage = true;
	public static boolean for_homepage_uid_null = true;
	
	private String recommendData = null;
	/**
	 * The 1.5 default applies only until onCreate calls getDensity, which happens before
	 * initPopWindow uses the value.
	 */
	private float density = 1.5f;
	BikeCeoApp app = null;
//	============================
	private Button btnHead = null;
	private ProgressDialog mdialog = null;
	/**
	 * Written by the upload thread and read by handler on SET_HEADER; null there means the upload
	 * failed.
	 */
	private Bitmap headBitmap = null;
	/**
	 * File path returned by the avatar picker; setHeader clears it before each pick.
	 */
	private String headerImg = null;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Button btnMsg = null;//消息按钮
	private TextView tvMsgNum = null;//消息数
	private LinearLayout lyMsgNum = null;//消息数背景
	
	private String usernameStr = null;
	private String headImgUrl = null;//头像图片
	private String myMileageTotal = null;//总里程
	
	private My_API api = new My_API();
	/**
	 * Loop flag for MyRunnable. Once a fetch has completed it stays false, so any MyRunnable
	 * started later returns without fetching.
	 */
	private boolean uid_null = true;
	private boolean can_edit = false;
	
	/**
	 * onActivityResult compares the literals 2 and 8, which equal SET_HEADER and RECOMMEND_USER.
	 */
	private final static int SET_HEADER = 2;
	private final static int RECOMMEND_USER = 8;
	private final static int CODE_RECYCLE_DIARY = 9;
	/**
	 * History of connectivity, with "1" for connected and "0" for not. An entry is appended in
	 * onCreate and on each onResume, and onResume compares the last two entries to detect a
	 * change.
	 */
	private ArrayList<String> netlist = new ArrayList<String>();
	
	private LinearLayout lyHelp = null;//帮助图片
	private Button btnMyMileage = null;//我的里程，其实是查看行程列表
	private Button followsBut = null;
	private Button fansBut = null;
	private Button btnMyHayou = null;
	private Button btnMore = null;//更多
	private Button btnMyZhuangbei = null;
	private Button btnMyHuodong = null;//我的活动
	private Button btnMyShoucang = null;//我的收藏
	private Button btnMyChedui = null;//我的车队
	
	private LinearLayout lyHeaderBg = null;//表头背景
	private Button shezhiBut = null;
	
	
	
	// ===============================
	private boolean bUpdateUp = false;
	/**
	 * Paging cursor: the size of list_data and the id of its last row when load-more was
	 * requested.
	 */
	private int lastPosition = 0;
	private String lastId = null;
	/**
	 * Built off the UI thread by getFromLocal, update, updateMore and the cache reader;
	 * handlerMileage copies it into list_data on the UI thread.
	 */
	private List<Map<String, Object>> list = null;// 数据集合
	private List<Map<String, Object>> list_data = null;// 显示的数据集合

	private XListView xlstView = null;// 显示历史数据的控件
	private ProgressBar pbarLoading = null;// 加载进度条
	private MyBaseAdapter adapter = null;
	/**
	 * Saved when scrolling stops and restored by setAdapter after load-more.
	 */
	private int scrolledX = 0;// 滚动之后的X
	private int scrolledY = 0;// 滚动之后的Y
	/**
	 * Created in initList on the UI thread; it delays the pull-to-refresh and load-more work by
	 * two seconds.
	 */
	private Handler handler1 = null;
	// ===============================
	/**
	 * 功能：单Tab试验的标题
	 */
	private TextView tvMyMileage = null;
	/**
	 * Each tab has three views: a number, a label and a selection marker. resetTabs greys all the
	 * labels and hides all the markers.
	 */
	private TextView tvMyMileageName = null;
	private TextView tvMyMileageSelected = null;

	private TextView tvMyFollows = null;
	private TextView tvMyFollowsName = null;
	private TextView tvMyFollowsSelected = null;
	
	private TextView tvMyFans = null;
	private TextView tvMyFansName = null;
	private TextView tvMyFansSelected = null;
	
	private TextView tvMyFriend = null;
	private TextView tvMyFriendName = null;
	private TextView tvMyFriendSelected = null;
	
	private TextView tvMyMore = null;
	private TextView tvMyMoreName = null;
	private TextView tvMyMoreSelected = null;
	
	private TextView tvSign = null;
	//=================================
	private String sFollows = null;
	private String sFans = null;
	private String sSignature = null;
	
	/**
	 * Count of newly followed users returned by the recommendation popup; updateFollows adds it to
	 * sFollows.
	 */
	private int followsNew = 0;
	
	private View popView = null;
	private PopupWindow pWindow = null;
	/**
	 * Filled by update2 with the avatar image decoded from the server.
	 */
	Drawable drawable = null;

	/**
	 * Sets up the screen. getData starts worker threads before the tab TextViews are looked up.
	 * Their messages are handled on this UI thread only after onCreate returns, so the views are
	 * assigned by then.
	 */
	@Override
	protected void onCreate(Bundle savedstance) {
		super.onCreate(savedstance);
		setContentView(R.layout.activity_tab_mine);
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		showdialog = false;
		newUserName = null;// 新登录时用户名以服务器为准
		
		username = (TextView) findViewById(R.id.tab2_username);
		try{
			headimg = (ImageView) findViewById(R.id.tab2_head);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Must be set before initPopWindow, which sizes the popup from it.
		density = getDensity();
		shezhiBut = (Button)findViewById(R.id.tab2_shezhiBut);
		
		btnHead = (Button)findViewById(R.id.btn_head);
		followsBut  = (Button)findViewById(R.id.tab2_followsBut);
		fansBut  = (Button)findViewById(R.id.tab2_fansBut);
		btnMore  = (Button)findViewById(R.id.btn_mine_more);
		btnMsg = (Button)findViewById(R.id.btn_mine_msg);
		lyMsgNum = (LinearLayout)findViewById(R.id.ly_msgnum);
		tvMsgNum = (TextView)findViewById(R.id.tv_msgnum);
		// The first badge state comes from the count the application already holds;
		// reciveMsgFromServer updates it later.
		if (app.msgCount > 0) {
			String sNumber = String.valueOf(app.msgCount);
			if (app.msgCount > 99){
				sNumber = "99+";
			}
			lyMsgNum.setVisibility(View.VISIBLE);
			tvMsgNum.setText(sNumber);
		} else {
			lyMsgNum.setVisibility(View.INVISIBLE);
		}

		btnMyMileage = (Button) findViewById(R.id.btn_my_mileage);
		btnMyHayou = (Button) findViewById(R.id.my_haoyou);
		
		lyHeaderBg = (LinearLayout)findViewById(R.id.ly_mine_head);
		// Besides drawing the header, this also shows the first-run help overlay when it is
		// needed.
		loadBackground();
		
		xlstView = (XListView) findViewById(R.id.xlst_milleage_list);
		pbarLoading = (ProgressBar) findViewById(R.id.pbar_milleage_list_loading);
		
		// Creates list_data and the adapter; it must run before getData so handlerMileage has an
		// adapter to bind.
		initList();//初始化list

		// get the network is connection
		String sNet = "1";
		Tool mTool = new Tool();
		if (!mTool.isConnection(getApplicationContext())) {
			sNet = "0";
		}
		netlist.add(sNet);
		
		getData();
		
		tvMyMileage = (TextView) findViewById(R.id.tv_my_mileage);
		tvMyMileageName = (TextView) findViewById(R.id.tv_mymileage_name);
		tvMyMileageSelected = (TextView) findViewById(R.id.tv_select_mileage);
		
		tvMyFollows = (TextView) findViewById(R.id.tv_my_follows);
		tvMyFollowsName = (TextView) findViewById(R.id.tv_myfollows_name);
		tvMyFollowsSelected = (TextView) findViewById(R.id.tv_select_myfollows);
		
		tvMyFans = (TextView) findViewById(R.id.tv_my_fans);
		tvMyFansName = (TextView) findViewById(R.id.tv_myfans_name);
		tvMyFansSelected = (TextView) findViewById(R.id.tv_select_myfans);
		
		tvMyFriend = (TextView) findViewById(R.id.tv_my_friend);
		tvMyFriendName = (TextView) findViewById(R.id.tv_myfriend_name);
		tvMyFriendSelected = (TextView) findViewById(R.id.tv_select_myfriend);
		
		tvMyMoreName = (TextView) findViewById(R.id.tv_mymore_name);
		tvMyMoreSelected = (TextView) findViewById(R.id.tv_select_my_more);
		
		tvSign = (TextView) findViewById(R.id.tv_my_sign);

		// Assigns the popup's four buttons, so it must run before listeners are attached to them
		// below.
		initPopWindow();
		
		MyLitener listener = new MyLitener();
		shezhiBut.setOnClickListener(listener);
		followsBut.setOnClickListener(listener);
		fansBut.setOnClickListener(listener);
		btnMsg.setOnClickListener(listener);
		btnHead.setOnClickListener(listener);
		btnMyMileage.setOnClickListener(listener);
		btnMore.setOnClickListener(listener);
		btnMyHayou.setOnClickListener(listener);
		
		if(btnMyZhuangbei!=null) btnMyZhuangbei.setOnClickListener(listener);
		if(btnMyHuodong!=null) btnMyHuodong.setOnClickListener(listener);
		if(btnMyShoucang!=null) btnMyShoucang.setOnClickListener(listener);
		if(btnMyChedui!=null) btnMyChedui.setOnClickListener(listener);
		
		// Shows the locally logged total, truncated; 12.7 gives "12km". The profile handler
		// replaces it with the server value when one arrives.
		String mileageTotal = String.valueOf((int)app.rideLog.getMileageTotal(app.getUid())) + "km";// 总里程
		tvMyMileage.setText(mileageTotal);
	}

	/**
	 * When online, starts both the profile thread and the ride-list thread. When offline, starts
	 * only the thread that reads local rides and the cached responses.
	 */
	private void getData() {
		Tool mTool = new Tool();
		if (mTool.isConnection(getApplicationContext())) {
			thread = new Thread(new MyRunnable());
			thread.start();
			// start
			Thread thread2 = new Thread(new MyRunnableMileage());
			thread2.start();
		} else {
			// start
			Thread thread2 = new Thread(new MyRunnableMileageOffline());
			thread2.start();
		}
	}//end func getData

	private void initPopWindow() {
		popView = View.inflate(this,R.layout.pop_menu, null);
		
		// The width is 200 density-independent pixels; at density 2 that is 400 px.
		pWindow = new PopupWindow(popView, (int)(200 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
		// 这里需要用一个空的Drawable填充
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		pWindow.setFocusable(true);
		pWindow.setOutsideTouchable(true);
		
		//强制刷新
		pWindow.update();
		if(popView!=null){
			btnMyZhuangbei = (Button)popView.findViewById(R.id.btn_pop_equipment);
			btnMyHuodong = (Button)popView.findViewById(R.id.btn_pop_huodong);
			btnMyShoucang = (Button)popView.findViewById(R.id.btn_pop_shoucang);
			btnMyChedui = (Button)popView.findViewById(R.id.btn_pop_chedui);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity closes the "more" popup.
		if (pWindow != null && pWindow.isShowing()) {
			pWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		// Recycles the header and help bitmaps before the activity is torn down.
		releaseBackground();
		super.onDestroy();
	}
	
	private void onMore(View baseView){
		if (pWindow != null && baseView != null) {
			// The negative x offset pulls the popup left of its anchor by 120 dp; at density 1.5
			// that is -180 px.
			pWindow.showAsDropDown(baseView, -(int)(120 * density), 0);
		}
	}
	
	/**
	 * Greys every tab label (0x565656) and hides every marker. The friend tab's number view is
	 * also reset because selecting that tab turns it black.
	 */
	private void resetTabs(){
		tvMyMileageName.setTextColor(Color.rgb(0x56, 0x56, 0x56));
		tvMyFollowsName.setTextColor(Color.rgb(0x56, 0x56, 0x56));
		tvMyFansName.setTextColor(Color.rgb(0x56, 0x56, 0x56));
		tvMyFriendName.setTextColor(Color.rgb(0x56, 0x56, 0x56));
		tvMyMoreName.setTextColor(Color.rgb(0x56, 0x56, 0x56));
		
		tvMyFriend.setTextColor(Color.rgb(0x56, 0x56, 0x56));
		tvMyMileageSelected.setVisibility(View.INVISIBLE);
		tvMyFollowsSelected.setVisibility(View.INVISIBLE);
		tvMyFansSelected.setVisibility(View.INVISIBLE);
		tvMyFriendSelected.setVisibility(View.INVISIBLE);
		tvMyMoreSelected.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The settings button is checked in its own if, outside the else-if chain; it matches none of
	 * the later branches. The mileage tab only highlights itself because the ride list is already
	 * on this screen. Each popup-menu entry closes the popup after starting its screen.
	 */
	class MyLitener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			//点击设置菜单
			if (v==shezhiBut) {
				Intent intent = new Intent(MineTabsActivity.this, MyTabSheZhi.class);
				intent.putExtra("uid", uid);
				intent.putExtra("user_name", usernameStr);
				intent.putExtra("avatar", headImgUrl);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
			
			if (v == btnMyMileage) {
				resetTabs();
				tvMyMileageName.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				tvMyMileageSelected.setVisibility(View.VISIBLE);
			} else if (v == followsBut) {//点击关注
				resetTabs();
				tvMyFollowsName.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				tvMyFollowsSelected.setVisibility(View.VISIBLE);
				Intent intent = new Intent(MineTabsActivity.this, MyFollows.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.fade,R.anim.hold);
			} else if (v == fansBut) {//点击粉丝
				resetTabs();
				tvMyFansName.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				tvMyFansSelected.setVisibility(View.VISIBLE);
				
				Intent intent = new Intent(MineTabsActivity.this, MyFans.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.fade,R.anim.hold);
			} else if (v == btnMyHayou) {//进入群管理
				resetTabs();
				tvMyFriendName.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				tvMyFriend.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				tvMyFriendSelected.setVisibility(View.VISIBLE);
				
				Intent intent = new Intent(MineTabsActivity.this, MyGroups.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.fade,R.anim.hold);
			} else if (v == btnMore) {
				resetTabs();
				tvMyMoreName.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				tvMyMoreSelected.setVisibility(View.VISIBLE);
				onMore(v);
			} else if(v == btnMsg){
				Intent intent = new Intent(MineTabsActivity.this, MyMsgActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
			} else if(v == btnHead){
				setHeader();
			} else if(v == btnMyZhuangbei){
				Intent intent = new Intent(MineTabsActivity.this, EquipmentActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				if(pWindow!=null&&pWindow.isShowing()){
					pWindow.dismiss();
				}
			} else if(v == btnMyHuodong){
				Intent intent = new Intent(MineTabsActivity.this, MyHuodongActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				if(pWindow!=null&&pWindow.isShowing()){
					pWindow.dismiss();
				}
			} else if(v == btnMyShoucang){
				Intent intent = new Intent(MineTabsActivity.this, MyAttention.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				if(pWindow!=null&&pWindow.isShowing()){
					pWindow.dismiss();
				}
			} else if(v == btnMyChedui){
				Intent intent = new Intent(MineTabsActivity.this, MyFleetActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				if(pWindow!=null&&pWindow.isShowing()){
					pWindow.dismiss();
				}
			}
		};
	}

	/**
	 * The picker screen is started with action "set_header" and returns the chosen image path in
	 * the extra "img".
	 */
	private void setHeader() {
		headerImg = null;
		Intent intent = new Intent(this, TrackPopWnd.class);
		intent.putExtra("action", "set_header");
		startActivityForResult(intent, SET_HEADER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, and super is called only for them.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				Log.i("resultCode", "" + resultCode);
				if (resultCode == Activity.RESULT_OK) {
					headerImg = data.getStringExtra("img");
					// Shown before the upload thread starts; handler dismisses it when SET_HEADER
					// arrives.
					mdialog = ProgressDialog.show(this, "", "正在设置...", true);
					Thread thread3 = new Thread(new MyRunnable3());
					thread3.start();
				}
			//我的推荐
			} else if(requestCode==8){
				// Defaults to 0 when the popup returns no count, which leaves the follows number
				// unchanged.
				followsNew = data.getIntExtra("new_follows", 0);
				updateFollows();
			}else if(requestCode==CODE_RECYCLE_DIARY){//回收站返回刷新
				Tool mTool = new Tool();
				if (mTool.isConnection(getApplicationContext())) {
					// start
					Thread thread2 = new Thread(new MyRunnableMileage());
					thread2.start();
				} else {
					// start
					Thread thread2 = new Thread(new MyRunnableMileageOffline());
					thread2.start();
					Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs the upload off the UI thread, then sends SET_HEADER (2) so handler shows the result.
	 */
	class MyRunnable3 implements Runnable {
		public void run() {
			setheader();
			handler.sendEmptyMessage(2);
		};
	}

	private void setheader() {
		if (headerImg != null) {
			// headBitmap is null if there is no path or decoding or the upload fails; the SET_HEADER
			// handler then shows the failure toast.
			headBitmap = null;
			// Downsamples the picked image to roughly 320 px before it is saved and uploaded.
			headBitmap = getSmallBitmap(headerImg);
			if (headBitmap != null) {
				// The bitmap is written as appDir/temp/pic_header.jpg, and the next lines rebuild
				// that same path for the upload.
				String tempPath1 = app.getAppDir() + "/temp";
				put2Sdcard(headBitmap, tempPath1);
				String imgPath = tempPath1 + "/pic_header.jpg";
				String sHeads = null;
				try {
					sHeads = api.upload_avartar(app.getUid(), imgPath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The upload counts as successful only when the response equals "true" ignoring
				// case; every other check in this condition holds whenever that one does.
				if (!MyGlobal.isStringNull(sHeads) && !sHeads.equals("\"Uid Required\"") && !sHeads.equals("\"Account not found\"") 
						&& !sHeads.equalsIgnoreCase("false")
						&& sHeads.equalsIgnoreCase("true")) {
					//刷新头像
					imgDownloader.deleteCacheFile(headImgUrl);
				} else {
					headBitmap = null;
				}
			}
		}
	}

	/**
	 * Creates the folder if needed and writes the bitmap as a JPEG at quality 75 under the fixed
	 * name pic_header.jpg. Exceptions are swallowed.
	 */
	public void put2Sdcard(Bitmap bitmap, String destPath) {
		File file = new File(destPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		File file2 = new File(destPath + "/" + "pic_header.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file2);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
		}
	}

	// 压缩图片
	public Bitmap getSmallBitmap(String filePath) {
		// The first decode reads only the dimensions; the second decodes pixels at the chosen
		// sample size. decodeFile returns null when the file cannot be decoded.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, 320, 320);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Picks the smaller of the two rounded ratios, so neither side drops far below the requested
	 * size. For 1280x960 against 320x320 the ratios are 4 and 3, so 3 is used and the result is
	 * about 426x320. For 500x300 the ratios are 2 and 1, so 1 is used. The decoder may round the
	 * value down to a power of two.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	class MyRunnable implements Runnable {
		@Override
		public void run() {
			// Polls every 500 ms until uid is non-null. The order is message count, profile,
			// optional recommendations, then message 1, so handler sees every field filled.
			while (uid_null) {
				//清掉原推荐列表
				recommendData = null;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (uid != null) {
					//启动时检索一次，以后在onResume里检索
					reciveMsgFromServer();
					// 从服务器取资料
					update1();// 处理
					
					if(isRecommendNeed()){
						//上传LBS
						getRecommends();
					}
					handler.sendEmptyMessage(1);
					uid_null = false;
				}
			}
		};
	}//end MyRunnable
	
	class MyRunnableMileage implements Runnable {
		@Override
		public void run() {
			// getFromLocal empties list and refills it with local rides; update then appends
			// server rows after them. On failure (-1), handlerMileage leaves the visible rows as
			// they were.
			getFromLocal();
			handlerMileage.sendEmptyMessage(update() ? 0 : -1);// 处理
		};
	}//end MyRunnableMileage
	
	class MyRunnableMileageOffline implements Runnable {
		@Override
		public void run() {
			// Offline path: local rides, then the cached profile and cached server rides. It
			// always reports success (0).
			getFromLocal();
			getDataFromCache();
			handlerMileage.sendEmptyMessage(0);
		};
	}//end MyRunnableMileageOffline

	/**
	 * Fetches the profile. A non-empty response is parsed and cached under "user_info" for
	 * getDataFromCache; a failure leaves the fields as they were.
	 */
	public void update1() {
		String response = null;
		try {
			response = api.get_my_info(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("response1", "" + response);
		if (!MyGlobal.isStringNull(response)) {
			//JSON解析
			parserJsonData(response);
			//缓存
			setUserCache("user_info",response);
		}
	}// end update1
	
	/**
	 * "user_name" is required: if it is missing, JSONException stops parsing, and the later fields
	 * keep their old values. The other keys are optional.
	 */
	private void parserJsonData(String jsonData){
		try {
			JSONObject item = new JSONObject(jsonData);
			
			usernameStr = item.get("user_name").toString();
			if(item.has("avatar")){
				headImgUrl = item.getString("avatar").toString();//头像
			}
			
			if(item.has("ride_mileage")){// 我的里程数
				
				String mileage =item.get("ride_mileage").toString();
				if (!MyGlobal.isStringNull(mileage)) {
					// The mileage is truncated for display; "123.9" gives "123 km".
					float mileage1 = Float.valueOf(mileage);
					int im = (int) mileage1;
					String s = String.valueOf(im);
					myMileageTotal = s + " km";// 总里程
					//初始化
					if(!this.hasMileageInit()){
						setMileage2Local(mileage1);
					}
				}
			}
			
			if(item.has("follows")){//关注
				sFollows =item.getString("follows");
			}
			
			if(item.has("fans")){//粉丝
				sFans =item.getString("fans");
			}
			
			if(item.has("signature")){//个性签名
				sSignature =item.getString("signature");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 用于获取服务器端的头像
	public void update2(){
		User_API api = new User_API();
		String response = null;
		try {
			response = api.getUserHead(uid, "s");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("response2", "" + response);
		if (response != null) {
			// lastIndexOf("") returns the string's length, so the substring drops the first and
			// last characters (the surrounding quotes), and the backslashes are then removed. For
			// example, the response "a\/b" with quotes becomes a/b.
			String url = response.substring(1, response.lastIndexOf("") - 1)
					.replace("\\", "");
			Log.i("url", "" + url);
			URL url2;

			try {
				url2 = new URL(url);
				drawable = Drawable.createFromStream(url2.openStream(), "src");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 用于获取服务器端的签名
	public void update3(){
		String response = null;

		try {
			response = api.get_new_signature(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("response3", "" + response);
		if (response != null && !response.equals("null")) {
			response.substring(1,
					response.lastIndexOf("") - 1);
		}

	}
	
	private void getRecommends(){
		recommendData = null;
		
		
		// Uses the last location the application recorded; with none, recommendData stays null and
		// no popup opens.
		AMapLocation currLoc = app.locLast;
		if(currLoc!=null){
			String slong = String.valueOf(currLoc.getLongitude());
			String slat = String.valueOf(currLoc.getLatitude());
			
			try {
				recommendData = api.getRecommendList(app.getUid(), slong, slat, "0", "8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed, so back does nothing on this screen; only auto-repeat
		// events reach super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static String UnicodeToString(String str) {
		Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
		Matcher matcher = pattern.matcher(str);
		char ch;
		while (matcher.find()) {
			ch = (char) Integer.parseInt(matcher.group(2), 16);
			str = str.replace(matcher.group(1), ch + "");
		}
		return str;
	}

	@Override
	protected void onResume() {
		// Runs the refresh check before anything is fetched, so pending badge, avatar or name
		// updates start at once.
		showdialog = false;
		
		//1获取网络连接状态
		String sNet = "1";
		Tool mTool = new Tool();
		if (!mTool.isConnection(getApplicationContext())) {
			sNet = "0";
		}
		netlist.add(sNet);
		
		//2检测是否需要刷新
		this.checkRefresh();//检测，并更新图片
		
		//开始网络连接
		if(mTool.isConnection(getApplicationContext())){
			//连接状态不一致
			if (!netlist.get(netlist.size() - 1).equals(
					netlist.get(netlist.size() - 2))) {
				thread = new Thread(new MyRunnable());
				thread.start();
				// start
				Thread thread2 = new Thread(new MyRunnableMileage());
				thread2.start();
			}
			
		}else{
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
		
		// Statistics calls are paired: onResume here and onPause below.
		StatService.onResume(this);//百度统计
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		StatService.onPause(this);//百度统计
		super.onPause();
	}
	
	/**
	 * A non-numeric response throws NumberFormatException, which the catch absorbs; an empty or
	 * null response also leaves app.msgCount unchanged.
	 */
	private void reciveMsgFromServer(){
		//从服务器获取消息数
		String response = null;
		try {
			response = api
					.getRemindCounts(uid, "0");// 提醒
			if(response!=null && !response.equals("")){
				int msgnum = Integer.valueOf(response);
				app.msgCount = msgnum;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Decodes the header image into a BitmapDrawable so releaseBackground can recycle it. On
	 * OutOfMemoryError the header keeps its layout background.
	 */
	private void loadBackground(){
		if(lyHeaderBg!=null){
			try{
				Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.top2);
				BitmapDrawable bd= new BitmapDrawable(this.getResources(),bm);
				lyHeaderBg.setBackgroundDrawable(bd);
			}
			catch(OutOfMemoryError e)
			{
				System.gc();
			}
		}
		//检测提示
		if(this.isGuideNeed()) {
			this.setHelpView();
		}
	}
	
	/**
	 * Detaches the drawable before recycling its bitmap, so the view never draws a recycled
	 * bitmap.
	 */
	private void releaseBackground() {
		if (lyHeaderBg != null) {
			BitmapDrawable bd = (BitmapDrawable) lyHeaderBg.getBackground();
			lyHeaderBg.setBackgroundResource(0);
			if (bd != null) {
				bd.setCallback(null);
				bd.getBitmap().recycle();
				bd = null;
				System.gc();
			}
		}
		this.releaseHelp();
	}
	
	/**
	 * The one-time help overlay. Tapping it hides it, stores the "seen" flag and frees its bitmap.
	 */
	private void setHelpView(){
		lyHelp = (LinearLayout) findViewById(R.id.ly_mine_help);
		lyHelp.setClickable(true);
		
		if(lyHelp!=null){
			try{
				Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.mine_help);
				BitmapDrawable bd= new BitmapDrawable(this.getResources(),bm);
				lyHelp.setBackgroundDrawable(bd);
			}
			catch(OutOfMemoryError e)
			{
				System.gc();
			}
		}
		
		//1.单击，隐藏
		if(lyHelp!=null){
			lyHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v0) {
					try{
						if(lyHelp!=null){
							if(lyHelp.isEnabled()) lyHelp.setEnabled(false);
							if(lyHelp.getVisibility()==View.VISIBLE) lyHelp.setVisibility(View.GONE);
						}
						//关闭提示
						setGuideHide();
						releaseHelp();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Sets lyHelp to null, so a second call, for example from onDestroy after the overlay was
	 * tapped, does nothing.
	 */
	private void releaseHelp() {
		if (lyHelp != null) {
			BitmapDrawable bd1 = (BitmapDrawable) lyHelp.getBackground();
			lyHelp.setBackgroundResource(0);
			if (bd1 != null) {
				bd1.setCallback(null);
				bd1.getBitmap().recycle();
				bd1 = null;
				System.gc();
			}
			lyHelp=null;
		}
	}
	
	/**
	 * Defaults to true, so the overlay shows until setGuideHide stores false.
	 */
	private boolean isGuideNeed() {
		boolean is_guide_need = false;
		SharedPreferences sharedPreferences = this.getSharedPreferences("bikeceo_guide", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			is_guide_need = sharedPreferences.getBoolean("mine_help", true);
		}
		return is_guide_need;
	}
	
	private void setGuideHide() {
		SharedPreferences sharedPreferences = this.getSharedPreferences("bikeceo_guide", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putBoolean("mine_help", false);
				editor.commit();
			}
		}
	}
	
	/**
	 * One week is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. With no stored time the
	 * stored value is 0, so the first check is true. The time is stored before the fetch, so a
	 * failed fetch still waits another week.
	 */
	private boolean isRecommendNeed(){
		boolean is_recommend_need = false;
		
		long last_recomm_time = 0;
		long now_time = System.currentTimeMillis();
		SharedPreferences sharedPreferences = this.getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			last_recomm_time = sharedPreferences.getLong("recom_time", 0);
			
			// 距上次推荐超过一周
			if((now_time-last_recomm_time)>(7*24*60*60*1000)){
				is_recommend_need = true;
			}
		}
		
		//需要推荐时记录本次时间
		if(is_recommend_need){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putLong("recom_time", now_time);
				editor.commit();
			}
		}
		return is_recommend_need;
	}
	
	private void initList() {
		// 上下拉历史数据
		handler1 = new Handler();
		
		list_data = new ArrayList<Map<String, Object>>();
		adapter = new MyBaseAdapter();
		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				// Position 0 is the list header, so row n of list_data is at position n+1; for
				// example, arg2 = 1 reads list_data[0]. Local rows open the offline diary with
				// their kml path and id. Server rows need a connection.
				if (arg2 - 1 >= 0) {
					String is_local = list_data.get(arg2 - 1).get("is_local").toString();
					if(!MyGlobal.isStringNull(is_local)){
						if (is_local.equals("1")) {
							String id = list_data.get(arg2 - 1).get("id").toString();
							String sKml = list_data.get(arg2 - 1).get("kml").toString();
							Intent intent = new Intent(MineTabsActivity.this, OfflineDiaryActivity.class);
							intent.putExtra("kml", sKml);
							intent.putExtra("id", id);
							startActivityForResult(intent, CODE_RECYCLE_DIARY);
							overridePendingTransition(R.anim.fade,R.anim.hold);
						} else if (is_local.equals("0")) {
							Tool mTool = new Tool();
							if (mTool.isConnection(getApplicationContext())) {
								if (arg2 - 1 >= 0) {
									
									Intent intent = new Intent(MineTabsActivity.this, DiaryActivity.class);
									String aid = list_data.get(arg2 - 1).get("aid").toString();
									String fuid = list_data.get(arg2 - 1).get("fuid").toString();
									String is_route = list_data.get(arg2 - 1).get("is_route").toString();
									String is_kml = list_data.get(arg2 - 1).get("is_kml").toString();
									intent.putExtra("aid", aid);
									intent.putExtra("fuid", fuid);
									intent.putExtra("is_route", is_route);
									intent.putExtra("is_kml", is_kml);
									startActivityForResult(intent, CODE_RECYCLE_DIARY);
									
									overridePendingTransition(R.anim.fade,R.anim.hold);
								}
							} else {
								Toast.makeText(MineTabsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		});
		
		// 滚动监听器
		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The offsets are saved only when scrolling stops; setAdapter restores them after
				// load-more.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrolledX = xlstView.getScrollX();
					scrolledY = xlstView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		
		xlstView.setPullLoadEnable(true);
		xlstView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The reload starts after a two-second delay. onLoad stops the pull indicators
				// right after the thread starts, not when the data arrives.
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool mTool = new Tool();
						if (mTool.isConnection(getApplicationContext())) {
							// start
							Thread thread3 = new Thread(new MyRunnableMileage());
							thread3.start();
						} else {
							Thread thread2 = new Thread(new MyRunnableMileageOffline());
							thread2.start();
							Toast.makeText(MineTabsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				// Load-more runs only when online; offline it only shows a toast and stops the
				// indicator.
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool mTool0 = new Tool();
						if (mTool0.isConnection(getApplicationContext())) {
							// start
							Thread thread1 = new Thread(new MyRunnableUpdteMore());
							thread1.start();
						} else {
							Toast.makeText(MineTabsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
	}

	/**
	 * updateMore keeps list and appends to it (bUpdateUp is true). If it returns early, list is
	 * unchanged and the same rows are published again.
	 */
	class MyRunnableUpdteMore implements Runnable {

		@Override
		public void run() {
			// 在此处更新更多数据
			updateMore();
			// handlerMileage republishes list.
			handlerMileage.sendEmptyMessage(1);
		}
	}

	/**
	 * Stops both pull indicators and labels the header with the current time.
	 */
	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		xlstView.setRefreshTime(date);
	}
	
	/**
	 * Profile and ride list are cached under separate keys, so either can be restored without the
	 * other. A cached profile also triggers the header update (message 1).
	 */
	private void getDataFromCache() {
		String sCache0 = this.getUserCache("user_info");
		String sCache1 = this.getUserCache("user_mileage_list");
		if (!MyGlobal.isStringNull(sCache0)
				|| !MyGlobal.isStringNull(sCache1)) {
			if (!MyGlobal.isStringNull(sCache0)) {
				parserJsonData(sCache0);
				handler.sendEmptyMessage(1);
			}
			if (!MyGlobal.isStringNull(sCache1)) {
				acvtivity_Json(sCache1);
			}
		}
	}
	
	private void getFromLocal(){
		if(app.rideRec==null) app.initRideRec();
		
		// After load-more, list is emptied in place; otherwise a new list is made. Either way the
		// local rides replace the previous contents.
		if(!bUpdateUp){
			list = new ArrayList<Map<String, Object>>();
		}else{
			list.clear();
		}
		//1获取本地
		String sLocalData = app.rideRec.getRideDatas(app.getUid());
		if(!MyGlobal.isStringNull(sLocalData)){
			parserLocalJonsData(sLocalData);
		}
		//2获取没有用户的数据
		String sLocalDataNoUser = app.rideRec.getRideDatas(null);
		if(!MyGlobal.isStringNull(sLocalDataNoUser)){
			parserLocalJonsData(sLocalDataNoUser);
		}
	}
	
	private void parserLocalJonsData(String sLocalData){
		try {
			JSONArray jsonArray = new JSONArray(sLocalData);
			// Walks the stored array in reverse order. "mileage" and "create_time" are required:
			// if one is missing, the loop stops, and the rows added so far stay.
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("is_local", "1");//是否本机记录
				
				String title = "";
				if(item.has("title")){
					title = item.getString("title");
				}
				map.put("title", title);
				map.put("id", item.getString("id"));
				
				String kmlPath = "";
				if(item.has("kml")){
					kmlPath = item.getString("kml");
					if (kmlPath.contains("\r\n")) {
						kmlPath = kmlPath.replaceAll("\r\n", "");
					}
				}
				map.put("kml", kmlPath);
				
				//里程
				String totalMileage = "0.0km";
				String smileage = item.getString("mileage");
				
				if (!MyGlobal.isStringNull(smileage)) {
					// Local mileage is already in km and is only rounded to one decimal. "12.345"
					// gives "12.3", and then "12.3km"; 0.5 formats as ".5" and parses back to
					// "0.5km".
					DecimalFormat decimalFormat = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));// 格式化小数，保留一位
					double fmileage = Double.valueOf(smileage);
					double fmileageformat = Double.parseDouble(decimalFormat.format(fmileage));
					totalMileage = String.valueOf(fmileageformat) + "km";
				}
				map.put("mileage", totalMileage);

				//Date
				String create_time = item.getString("create_time");
				String date = "";
				if (create_time != null && !create_time.equals("")) {
					date = new Tool().get_publish_Time1(Long.valueOf(create_time));
				}
				map.put("date", date);
				list.add(map);

			}// end for
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the first page of server rides (no cursor) and caches only that page. The return
	 * value says whether any response arrived.
	 */
	private boolean update() {
		bUpdateUp = false;
		String response = null;
		try {
			if(MyGlobal.isStringNull(uid))	uid = app.getUid();
			if(!MyGlobal.isStringNull(uid)) response = api.getMyMilleageList(uid, "0", "10", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			acvtivity_Json(response);
			//缓存
			setUserCache("user_mileage_list", response);
		}
		return response != null;
	}

	// 用于读取更多数据
	private void updateMore() {
		bUpdateUp = true;
		String response = null;
		
		try {
			if(MyGlobal.isStringNull(uid)) uid = app.getUid();
			// Load-more is skipped when the list is empty or its last row is local. Local rows
			// come first, so a local last row means no server rows are listed. Otherwise the last
			// server row's id is the cursor.
			lastPosition = list_data.size();
			if(lastPosition-1<0){
				return;
			}
			String lastIsLocal = list_data.get(lastPosition-1).get("is_local").toString();
			//如果最后一条是本机数据，则取消更多
			if(MyGlobal.isStringNull(lastIsLocal)) return;
			if(!lastIsLocal.equals("0")) return;
			
			lastId = list_data.get(lastPosition-1).get("id").toString();
			
			if(!MyGlobal.isStringNull(uid)) response = api.getMyMilleageList(uid, "0", "10", lastId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			acvtivity_Json(response);
		}
	}

	/**
	 * Appends server rows to list. "aid", "title", "uid", "id", "mileage" and "create_time" are
	 * required. "is_route" defaults to "1" and "is_kml" to "0".
	 */
	private void acvtivity_Json(String response) {
		if (!bUpdateUp && list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		try {
			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("is_local", "0");//是否本机记录
				map.put("aid", item.getString("aid"));
				map.put("title", item.getString("title"));
				map.put("fuid", item.getString("uid"));// 用户id
				map.put("id", item.getString("id"));
				
				//需要针对有些数据没有is_route的情况
				String is_route = "1";
				if (item.has("is_route")) {
					is_route = item.getString("is_route");
				}
				map.put("is_route", is_route);
				
				String is_kml = "0";
				if (item.has("is_kml")) {
					is_kml = item.getString("is_kml");
				}
				map.put("is_kml", is_kml);
				String totalMileage = "0.0km";
				String smileage = item.getString("mileage");
				if (!MyGlobal.isStringNull(smileage)) {
					DecimalFormat decimalFormat = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));// 格式化小数，保留一位
					// Server mileage is in metres: 12345 becomes 12.345 km, rounded to "12.3",
					// giving "12.3km".
					double fmileage = Double.valueOf(smileage) / 1000;
					double fmileageformat = Double.parseDouble(decimalFormat
							.format(fmileage));
					totalMileage = String.valueOf(fmileageformat) + "km";
				}
				map.put("mileage", totalMileage);

				String create_time = item.getString("create_time");
				String date = "";
				if (create_time != null && !create_time.equals("")) {
					date = new Tool().get_publish_Time1(Long.valueOf(create_time));
				}
				map.put("date", date);

				list.add(map);
			}// end for

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Load-more keeps the adapter and restores the saved scroll position. A full reload sets the
	 * adapter again, which returns the list to the top.
	 */
	private void setAdapter() {
		if (xlstView != null) {
			if (bUpdateUp && scrolledX != -1 && scrolledY != -1) {
				xlstView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			} else {
				xlstView.setAdapter(adapter);
			}
		}
	}
	
	class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one. Local rows get the "(本机)"
			// prefix so they can be told apart from server rows.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_milleagelist, null);
			}
			TextView tv_date = (TextView) convertView.findViewById(R.id.tv_adapter_milleage_list_date);
			TextView tv_title = (TextView) convertView.findViewById(R.id.tv_adapter_milleage_list_title);
			TextView tv_km = (TextView) convertView.findViewById(R.id.tv_adapter_milleage_list_km);

			String sDate = list_data.get(position).get("date").toString();
			String sTitle = list_data.get(position).get("title").toString();
			String sKm = list_data.get(position).get("mileage").toString();
			String is_local = list_data.get(position).get("is_local").toString();
			
			if(!MyGlobal.isStringNull(is_local)){
				if(is_local.equals("1")){
					sTitle = "(本机)" + sTitle;
				}
			}

			tv_date.setText(sDate);
			tv_title.setText(sTitle);
			tv_km.setText(sKm);
			return convertView;
		}
	}// end MyBaseAdapter ------------------------------------------------------------
	
	/**
	 * Screen density scale; for example 1.5 on hdpi and 2 on xhdpi.
	 */
	private float getDensity() {
		float reVal = 1.5f;
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		reVal = dm.density;
		return reVal;
	}
	
	//=========================检测是否需要刷新=================================
	private void checkRefresh() {
		// Starts a worker only when some other screen has left a request.
		if(shouldMsgRefresh || shouldAvatarRefresh || newUserName!=null){
			Thread thread3 = new Thread(new MyRunnableRefresh());
			thread3.start();
		}
	}
	
	class MyRunnableRefresh implements Runnable {
		@Override
		public void run() {
			refresh();
		};
	}
	
	private void refresh() {
		// The count is fetched on this worker thread; handlerMileageRefresh then applies the count
		// and the other flags on the UI thread.
		if (shouldMsgRefresh) {//点击从消息返回
			reciveMsgFromServer();
		}
		handlerMileageRefresh.sendEmptyMessage(0);
	}
	
	// ======================缓存用户信息================================================
	public String getUserCache(String key) {
		// Returns null when the key was never stored and "" only if an empty string was stored.
		String sCache = null;
		if (!MyGlobal.isStringNull(key)) {
			SharedPreferences sharedPreferences = this.getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);
			if ((sharedPreferences != null)&&(sharedPreferences.contains(key))) {
				sCache = sharedPreferences.getString(key, "");
			}
		}
		return sCache;
	}
		
	public void setUserCache(String key, String sJson) {
		// Empty keys or values are skipped, so a blank response never overwrites a good cache
		// entry.
		if (!MyGlobal.isStringNull(key) && !MyGlobal.isStringNull(sJson)) {
			SharedPreferences sharedPreferences = this.getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, sJson);
				editor.commit();
			}
		}
	}
	
	/**
	 * With sFollows "10" and followsNew 3 the result is "13". A non-numeric sFollows counts as 0.
	 * A total of 0 or less leaves the view unchanged.
	 */
	private void updateFollows(){
		int follows = 0;
		if(!MyGlobal.isStringNull(sFollows)&&MyGlobal.isNumeric(sFollows))	follows = Integer.valueOf(sFollows);
		if(followsNew!=0) follows += followsNew;
		if(follows>0){
			sFollows = String.valueOf(follows);
			if(tvMyFollows!=null) tvMyFollows.setText(sFollows);
		}
	}
	
	/**
	 * Seeds the local ride log with the server total and marks it done, so parserJsonData never
	 * seeds it again.
	 */
	private void setMileage2Local(float mileage){
		if(app.rideLog==null) app.initRideLog();
		if(app.rideLog!=null){
			app.rideLog.setMileageTotal(app.getUid(), mileage);
			this.setMileageInited();
		}
	}
	
	/**
	 * Reads the one-time flag "mileage_setted"; it defaults to false, so the first profile parse
	 * seeds the local total.
	 */
	private boolean hasMileageInit(){
		boolean hasMileageInited = false;
		SharedPreferences sharedPreferences = this.getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);
		if ((sharedPreferences != null)){
			hasMileageInited = sharedPreferences.getBoolean("mileage_setted", false);
		}
		return hasMileageInited;
	}
	
	private void setMileageInited() {
		SharedPreferences sharedPreferences = this.getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor != null) {
			editor.putBoolean("mileage_setted", true);
			editor.commit();
		}
	}
}//end MineTabsActivity class --------------------------------------------------
