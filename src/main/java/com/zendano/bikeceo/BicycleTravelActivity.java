/*
 * Hosts the main screen: a five-button bar at the bottom and a container that shows one child
 * activity at a time, started through the local activity manager under the id "tab" plus its
 * index. The bar has two pages, with indices 0–4 on page 0 and 5–8 on page 1. The middle button
 * either opens ride planning or flips pages, and iSelect remembers the last index per page so a
 * flip can restore it. A click first updates iCurrPage and iSelect; resetTabs then repaints every
 * button for that page, and setCurrentTab or setSuitableResouce swaps the content and highlights
 * one button. The back key and the menu lead to confirmation dialogs that save timing, drop
 * credentials when the password isn't remembered, and close the app.
 */
package com.zendano.bikeceo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.activitys.ActivityTabsActivity;
import com.zendano.bikeceo.cartalk.CarTalkActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.fleet.TeamActivity;
import com.zendano.bikeceo.mine.DiaryActivity;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.bikeceo.mine.ZhuCeFinish;
import com.zendano.bikeceo.riding.RidePlanningActivity;
import com.zendano.bikeceo.tools.DataActivity;
import com.zendano.bikeceo.tools.MusicActivity;
import com.zendano.bikeceo.tools.MyMapActivity;
import com.zendano.bikeceo.track.TrackActivity;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.ImageDownloader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BicycleTravelActivity extends BaseActivityGroup {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null while no main screen exists.
	 */
	public static BicycleTravelActivity instance = null;
	public static ImageDownloader imgDownloader = new ImageDownloader();

	private Button btnTab0, btnTab1, btnTab3, btnTab4;

	private BikeCeoApp app = null;
	private String uid = null;

	private LocationManager alm = null;
	private boolean bGpsOpened = false;
	private LinearLayout container = null;

	private View btnLastClick = null;
	private int iTabSelect = -1;
	private boolean bNeedJump = false; // 是否需要跳转
	private boolean bMileageUpdated = false; // 里程数是否更新
	private boolean bLocNeedRestart = false; // 位置信息是否需要重新启动

	private boolean isStateChanged = false; // 用来标识骑行状态是否发生变化
	private boolean isNewLive = false; // 用于标识是否有新活动
	private ProgressDialog mdialog = null;

	/**
	 * Runs the middle-button action on the main thread after onTab2Clicked posts message 0,
	 * reading the flags set just before. With bNeedJump it flips pages through jumpPage. Otherwise
	 * it stays on the page, stores index 2 so ride planning becomes the page's remembered tab, and
	 * shows it through setSuitableResouce, where icon index 2 leaves every button unhighlighted.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (mdialog != null)
				mdialog.dismiss();

			if (bNeedJump) {
				jumpPage(isStateChanged);
			} else {
				if (bMileageUpdated) {
					Toast.makeText(BicycleTravelActivity.this,
							"您的活动已经结束，日记保存在我的里程中", Toast.LENGTH_SHORT)
							.show();
				}
				resetTabs();

				iSelect[iCurrPage] = 2;
				iTabSelect = iSelect[iCurrPage];
				int iIconIndex = iTabSelect;
				setSuitableResouce(iTabSelect, iIconIndex);
			}

			// Independent of the branch above: location restarts only when this flag is set and
			// app exists, and the toast also needs isNewLive.
			if (bLocNeedRestart) {
				if (app != null) {
					app.reStartLocation();
					if (isNewLive) {
						Toast.makeText(BicycleTravelActivity.this, "您参加的活动已经开始!",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	private TextView tvTab0 = null, tvTab1 = null, tvTab2 = null, tvTab3 = null,
			tvTab4 = null;
	private ImageView imgTab0 = null, imgTab1 = null, imgTab2 = null,
			imgTab3 = null, imgTab4 = null;

	/**
	 * Current bar page, 0 or 1; it is the first index into iSelect, drawdowns, drawups and
	 * sBtnTitle.
	 */
	private int iCurrPage = 0;
	/**
	 * Last content index chosen on each page, starting at 0 and 5. Page 0 holds 0–4 and page 1
	 * holds 5–8, so jumpPage restores a page by reading its slot.
	 */
	private int[] iSelect = { 0, 5 };

	/**
	 * Highlighted icons per [page][button]. Column 2 is the middle button, which keeps its plain
	 * image because setSuitableResouce never highlights icon index 2.
	 */
	private int[][] drawdowns = {
			{ R.drawable.btn_activity_hot, R.drawable.btn_cartalk_hot,
					R.drawable.tab_mid_0, R.drawable.btn_fleet_hot,
					R.drawable.btn_mine_hot },
			{ R.drawable.btn_data_hot, R.drawable.btn_map_hot,
					R.drawable.tab_mid_1, R.drawable.btn_track_hot,
					R.drawable.btn_music_hot } };
	/**
	 * Unhighlighted icons per [page][button], applied by resetTabs.
	 */
	private int[][] drawups = {
			{ R.drawable.btn_activity_nor, R.drawable.btn_cartalk_nor,
					R.drawable.tab_mid_0, R.drawable.btn_fleet_nor,
					R.drawable.btn_mine_nor },
			{ R.drawable.btn_data_nor, R.drawable.btn_map_nor,
					R.drawable.tab_mid_1, R.drawable.btn_track_nor,
					R.drawable.btn_music_nor } };
	/**
	 * Middle-button images: 0 for page 0 when not riding, 1 for page 1, and 2 for page 0 while the
	 * riding state is 1.
	 */
	private int[] tab_mid_rc = { R.drawable.tab_mid_0, R.drawable.tab_mid_1,
			R.drawable.tab_mid_2 };
	/**
	 * Labels per [page][button], applied by resetTabs and by the code that redraws the middle
	 * button.
	 */
	private String[][] sBtnTitle = { { "首页", "车语", "骑行", "车队", "我的" },
			{ "数据", "地图", "返回", "足迹", "音乐" } };

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		// Paired with StatService.onResume in onResume so the statistics session follows the
		// activity's visibility.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Back key-down is consumed here without calling super, so neither child views nor
		// onKeyDown receive it through this path; exit() asks for confirmation instead of closing
		// directly.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			exit();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Volume keys go to the music screen while its static instance exists, and to default
		// handling otherwise.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (MusicActivity.instance != null) {
				MusicActivity.instance.setVol(false);
				result = true;
			} else
				result = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (MusicActivity.instance != null) {
				MusicActivity.instance.setVol(true);
				result = true;
			} else
				result = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			exit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * The message changes to a warning when the riding state is 1, but confirming still quits.
	 * Confirm keeps the uid and password only when app.isPwdRembed() is true, lets a live
	 * DataActivity save its timing, then calls exitClient() and finish().
	 */
	private void exit() {
		String tipMsg = "确认退出吗？";
		if (app.getRidingState() == 1) {
			tipMsg = "本次骑行还没有结束,\n若需后台运行,请按手机home键,\n若要结束骑行,请点击码表结束键";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				BicycleTravelActivity.this);
		builder.setMessage(tipMsg);
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Static flag read outside this class; the menu's exit path does not set it.
				MyLogin.have_StartAmanation = true;
				if (!app.isPwdRembed()) {
					app.deleteUid();
					app.clearPwd();
				}
				if (DataActivity.instance != null)
					DataActivity.instance.saveTiming();
				exitClient();
				finish();
			}
		});

		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	protected void onResume() {
		if (DataActivity.instance != null)
			DataActivity.instance.remove();
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, which looks up the container and the bar views
		// by id.
		setContentView(R.layout.activity_tab_main);
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		instance = BicycleTravelActivity.this;
		// read() queries through this resolver, so it has to be assigned before read() is called.
		contentResolver = getContentResolver();
		StatService.setSessionTimeOut(30);
		// initView loads tab 0 into the container before the GPS prompt can appear.
		initView();
		checkGpsState();
	}

	@Override
	protected void onDestroy() {
		// 初始化需要用到的变量
		MyLogin.showLogin = true;
		// Clearing these static fields lets the login and mine screens start from their initial
		// state if the app is opened again in the same process. Clearing instance makes any code
		// checking BicycleTravelActivity.instance see null.
		ZhuCeFinish.uid = null;
		ZhuCeFinish.showLogin = true;
		MineTabsActivity.can_homepage = true;
		MineTabsActivity.for_homepage_uid_null = true;
		instance = null;
		super.onDestroy();
	}

	private MenuItem zhuxiao = null, exit = null, set = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Both items share one listener, which tells them apart by comparing the clicked item with
		// these fields.
		zhuxiao = menu.add(Menu.NONE, Menu.FIRST, 0, "注销");
		exit = menu.add(Menu.NONE, Menu.FIRST + 1, 1, "退出");
		MyMenuListener listener = new MyMenuListener();
		zhuxiao.setOnMenuItemClickListener(listener);
		exit.setOnMenuItemClickListener(listener);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Provider URI whose rows read() scans for a uid.
	 */
	private static final String CONTENT_URI_MYLOGIN = "content://com.zendano.dal.MyContentProvider/mylogin";
	private ContentResolver contentResolver;

	/**
	 * Forces page 0 with tab 4 selected; setCurrentTab(4) starts MyLogin when app.getUid() is
	 * empty and MineTabsActivity otherwise. btnLastClick is set to btnTab4 so MyListener ignores a
	 * following click on that button.
	 */
	public void jump2LoginPage() {
		btnLastClick = btnTab4;
		iCurrPage = 0;
		// With iCurrPage 0 this gives 0*5+4 = 4.
		iSelect[iCurrPage] = iCurrPage * 5 + 4;

		resetTabs();
		// resetTabs gave the middle button the idle page-0 image, so the riding image replaces it
		// here.
		if (app.getRidingState() == 1)
			imgTab2.setImageResource(tab_mid_rc[2]);
		setCurrentTab(iSelect[iCurrPage]);
		btnTab4.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_bottom_tabs_hot));
		imgTab4.setImageResource(drawdowns[iCurrPage][4]);
		tvTab4.setTextColor(Color.rgb(215, 239, 63));
	}

	private void resetUI() {
		ActivityTabsActivity instance = ActivityTabsActivity.instance;
	}

	/**
	 * Reloads the current page's remembered content without repainting the bar.
	 */
	public void jump2PrePage() {
		setCurrentTab(iSelect[iCurrPage]);
	}

	/**
	 * Keeps the uid of the last row the cursor returns; with no rows, uid keeps its previous
	 * value.
	 */
	public void read() {
		Uri uri = Uri.parse(CONTENT_URI_MYLOGIN);
		Cursor cursor = contentResolver.query(uri, new String[] { "id", "uid" },
				null, null, null);
		while (cursor.moveToNext()) {
			uid = cursor.getString(cursor.getColumnIndex("uid"));
		}
		cursor.close();
	}

	private void initTabs() {
		setCurrentTab(0);
	}

	/**
	 * Replaces the container content with child activity number index, 0–8; an index outside that
	 * range or a missing container leaves the content untouched. The container is emptied before
	 * the new view is attached, so only one child view is shown. Each index has its own id
	 * "tab"+index in the local activity manager.
	 */
	public void setCurrentTab(final int index) {
		if (container != null && (index > -1 && index < 9)) {
			container.removeAllViews();
			Intent intent = null;
			switch (index) {

			case 0: {
				intent = new Intent(this, ActivityTabsActivity.class);
				break;
			}
			case 1: {
				intent = new Intent(this, CarTalkActivity.class);
				break;
			}
			case 2: {
				intent = new Intent(this, RidePlanningActivity.class);
				break;
			}
			case 3: {
				intent = new Intent(this, TeamActivity.class);
				break;
			}
			case 4: {
				// Tab 4 depends on login: an empty uid routes to MyLogin.
				if (!MyGlobal.isStringNull(app.getUid())) {
					intent = new Intent(this, MineTabsActivity.class);
				} else {
					intent = new Intent(this, MyLogin.class);
				}
				break;
			}
			case 5: {
				intent = new Intent(this, DataActivity.class);
				break;
			}
			case 6: {
				intent = new Intent(this, MyMapActivity.class);
				// CLEAR_TOP changes how the local activity manager treats a map activity already
				// running under the same id.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			}
			case 7: {
				intent = new Intent(this, TrackActivity.class);
				break;
			}
			case 8: {
				intent = new Intent(this, MusicActivity.class);
				break;
			}
			}

			if (container != null && intent != null) {
				@SuppressWarnings("deprecation")
				final View childView = getLocalActivityManager().startActivity(
						"tab" + index, intent).getDecorView();
				if (childView != null) {
					// The child's decor view is sized to fill the container.
					childView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					container.addView(childView);
				}
			}
		}
	}

	/**
	 * Shows DataActivity (index 5) and marks the first button selected with the current page's
	 * highlighted icon, storing 5 as the current page's remembered tab. iCurrPage itself is not
	 * changed.
	 */
	public void jump2Tab5() {
		resetTabs();
		setCurrentTab(5);
		btnLastClick = btnTab0;
		iTabSelect = 5;
		setCurrentTab(iTabSelect);
		iSelect[iCurrPage] = iTabSelect;
		btnTab0.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_bottom_tabs_hot));
		tvTab0.setTextColor(Color.rgb(215, 239, 63));
		imgTab0.setImageResource(drawdowns[iCurrPage][0]);
	}

	private void initView() {

		// The container is found before initTabs because setCurrentTab does nothing while it is
		// null; the bar views come after, since loading tab 0 doesn't touch them.
		container = (LinearLayout) findViewById(R.id.containerBody);

		initTabs();

		// 初始化几个基本控件的变量
		btnTab0 = (Button) findViewById(R.id.btn_tab0);
		btnTab1 = (Button) findViewById(R.id.btn_tab1);
		btnTab2 = (Button) findViewById(R.id.btn_tab2);
		btnTab3 = (Button) findViewById(R.id.btn_tab3);
		btnTab4 = (Button) findViewById(R.id.btn_tab4);

		tvTab0 = (TextView) findViewById(R.id.tv_tab0);
		tvTab1 = (TextView) findViewById(R.id.tv_tab1);
		tvTab2 = (TextView) findViewById(R.id.tv_tab2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab3);
		tvTab4 = (TextView) findViewById(R.id.tv_tab4);

		imgTab0 = (ImageView) findViewById(R.id.img_tab0);
		imgTab1 = (ImageView) findViewById(R.id.img_tab1);
		imgTab2 = (ImageView) findViewById(R.id.img_tab2);
		imgTab3 = (ImageView) findViewById(R.id.img_tab3);
		imgTab4 = (ImageView) findViewById(R.id.img_tab4);

		// 默认第一个按钮显示为点击状态,作按钮变量做前期准备
		btnLastClick = btnTab0;

		// One listener serves all five buttons and branches on the clicked view.
		MyListener listener = new MyListener();
		btnTab0.setOnClickListener(listener);
		btnTab1.setOnClickListener(listener);
		btnTab2.setOnClickListener(listener);
		btnTab3.setOnClickListener(listener);
		btnTab4.setOnClickListener(listener);

		// Sets the middle button for the starting page; at creation iCurrPage is 0, so the riding
		// state picks tab_mid_rc[2] or tab_mid_rc[0].
		if (iCurrPage == 0) {
			// 第一标签页
			if (app.getRidingState() == 1) {
				// 正在骑行
				imgTab2.setImageResource(tab_mid_rc[2]);
				tvTab2.setText(sBtnTitle[0][2]);
			} else {
				imgTab2.setImageResource(tab_mid_rc[0]);
				tvTab2.setText(sBtnTitle[0][2]);
			}
		} else {
			imgTab2.setImageResource(tab_mid_rc[1]);
			tvTab2.setText(sBtnTitle[1][2]);
		}
	}

	// 各屏幕分辨率下Tab按钮大小及Tab高度重新调整
	@SuppressWarnings("deprecation")
	private void reMeasurePos() {
		// Scales the bar to the screen width using a 537-pixel design: side buttons take 98/537 of
		// the width and the middle one 145/537, heights keep the 98:83 and 145:91 ratios, and the
		// bar is 91 dp tall. For a 1080-pixel screen the side width is 197 and the middle width
		// 291; the side height is 19306/83 = 232 and the middle height 42195/91 = 463.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		int iPixWidth = dm.widthPixels;

		int iPixTotal = 537;
		int iPixTab0W = (int) (98.0f / iPixTotal * iPixWidth);
		int iPixTab1W = iPixTab0W;
		int iPixTab2W = (int) (145.0f / iPixTotal * iPixWidth);
		int iPixTab3W = iPixTab0W;
		int iPixTab4W = iPixTab0W;
		// The cast applies before the division, so the height is truncated by integer division.
		int iPixTab0H = (int) (98.0f * iPixTab0W) / 83;
		int iPixTab1H = iPixTab0H;
		int iPixTab2H = (int) (145.0f * iPixTab2W) / 91;
		int iPixTab3H = iPixTab0H;
		int iPixTab4H = iPixTab0H;

		RelativeLayout ly1 = (RelativeLayout) findViewById(R.id.ly_tab_main_1);
		RelativeLayout.LayoutParams lyParams = (RelativeLayout.LayoutParams) ly1
				.getLayoutParams();
		// Multiplying by density converts the 91 dp bar height to pixels.
		lyParams.height = (int) (91.0f * density);
		ly1.setLayoutParams(lyParams);

		LinearLayout.LayoutParams relativeParams = (LinearLayout.LayoutParams) btnTab0
				.getLayoutParams();
		relativeParams.width = iPixTab0W;
		relativeParams.height = iPixTab0H;
		btnTab0.setLayoutParams(relativeParams);
		LinearLayout.LayoutParams relativeParams1 = (LinearLayout.LayoutParams) btnTab1
				.getLayoutParams();
		relativeParams1.width = iPixTab1W;
		relativeParams1.height = iPixTab1H;
		btnTab1.setLayoutParams(relativeParams1);
		LinearLayout.LayoutParams relativeParams2 = (LinearLayout.LayoutParams) btnTab2
				.getLayoutParams();
		relativeParams2.width = iPixTab2W;
		relativeParams2.height = iPixTab2H;
		btnTab2.setLayoutParams(relativeParams2);
		LinearLayout.LayoutParams relativeParams3 = (LinearLayout.LayoutParams) btnTab3
				.getLayoutParams();
		relativeParams3.width = iPixTab3W;
		relativeParams3.height = iPixTab3H;
		btnTab3.setLayoutParams(relativeParams3);
		LinearLayout.LayoutParams relativeParams4 = (LinearLayout.LayoutParams) btnTab4
				.getLayoutParams();
		relativeParams4.width = iPixTab4W;
		relativeParams4.height = iPixTab4H;
		btnTab4.setLayoutParams(relativeParams4);
	}

	/**
	 * Asks the user to log in; confirming runs jump2LoginPage, and cancel does nothing.
	 */
	public void go_to_login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				BicycleTravelActivity.this);
		builder.setTitle("提示！");
		builder.setMessage("你尚未登录！现在登录!");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				jump2LoginPage();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void onTabChanged() {

	}

	/**
	 * Flips the bar to the other page and restores that page's remembered tab. When isStateChanged
	 * is true, the page being left gets its default back (0 or 5), so a later return starts there.
	 * Page 1 indices map to button positions by subtracting 5 for 5–6 and 4 for 7–8; for example,
	 * iSelect[1]=7 highlights button 3. Page 0 indices equal positions.
	 */
	public void jumpPage(boolean isStateChanged) {
		int iIconIndex = -1;
		iTabSelect = -1;
		if (iCurrPage == 0) {
			// 切换成第二个标签页
			if (isStateChanged) {
				iSelect[0] = 0;
			}
			iCurrPage = 1;
			iTabSelect = iSelect[1];
			// iCurrPage changes before resetTabs, so the labels and icons come from the new page.
			resetTabs();
			imgTab2.setImageResource(tab_mid_rc[1]);
			tvTab2.setText(sBtnTitle[1][2]);

			if (iTabSelect == 5 || iTabSelect == 6) {
				iIconIndex = iTabSelect - 5;
			} else if (iTabSelect == 7 || iTabSelect == 8) {
				iIconIndex = iTabSelect - 4;
			}
		} else if (iCurrPage == 1) {
			// 默认切换成第一个标签页
			if (isStateChanged)
				iSelect[1] = 5;

			iCurrPage = 0;
			iTabSelect = iSelect[0];
			resetTabs();
			if (app.getRidingState() == 1) {
				// 正在骑行
				imgTab2.setImageResource(tab_mid_rc[2]);
				tvTab2.setText(sBtnTitle[0][2]);
			} else {
				imgTab2.setImageResource(tab_mid_rc[0]);
				tvTab2.setText(sBtnTitle[0][2]);
			}
			// A remembered index of 2 (ride planning) passes through here but gets no highlight in
			// setSuitableResouce.
			iIconIndex = iTabSelect;
		}
		setSuitableResouce(iTabSelect, iIconIndex);
	}

	/**
	 * Starts the diary as a full activity, not inside the container, passing aid as the extra
	 * "aid".
	 */
	public void showDiary(String aid) {
		Intent intent = new Intent(this, DiaryActivity.class);
		intent.putExtra("aid", aid);
		startActivity(intent);
		this.overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * Loads content index iTabSelect and highlights the button at iIconIndex; a value of -1 in
	 * either argument skips both steps. Icons 0, 1, 3 and 4 are highlighted from drawdowns of the
	 * current iCurrPage, so callers must switch pages first; index 2 only loads content.
	 */
	private void setSuitableResouce(int iTabSelect, int iIconIndex) {
		if (iTabSelect != -1 && iIconIndex != -1) {
			setCurrentTab(iTabSelect);
			Button btnSelect = null;
			TextView tvSelect = null;
			ImageView imgSelect = null;
			// 中间按钮(iIconIndex == 2)不做高亮处理
			if (iIconIndex == 0) {
				btnSelect = btnTab0;
				tvSelect = tvTab0;
				imgSelect = imgTab0;
			} else if (iIconIndex == 1) {
				btnSelect = btnTab1;
				tvSelect = tvTab1;
				imgSelect = imgTab1;
			} else if (iIconIndex == 3) {
				btnSelect = btnTab3;
				tvSelect = tvTab3;
				imgSelect = imgTab3;
			} else if (iIconIndex == 4) {
				btnSelect = btnTab4;
				tvSelect = tvTab4;
				imgSelect = imgTab4;
			}
			if (btnSelect != null)
				btnSelect.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_bottom_tabs_hot));
			if (tvSelect != null)
				tvSelect.setTextColor(Color.rgb(215, 239, 63));
			if (imgSelect != null) {
				imgSelect.setImageResource(drawdowns[iCurrPage][iIconIndex]);
			}
		}
	}

	/**
	 * Repaints all five buttons as unselected with the labels and icons of iCurrPage. The middle
	 * button gets drawups[page][2], the idle image, so callers that need the riding image set it
	 * afterwards.
	 */
	private void resetTabs() {

		btnTab0.setBackgroundDrawable(null);
		tvTab0.setText(sBtnTitle[iCurrPage][0]);
		tvTab0.setTextColor(Color.rgb(255, 255, 255));
		imgTab0.setImageResource(drawups[iCurrPage][0]);

		btnTab1.setBackgroundDrawable(null);
		tvTab1.setText(sBtnTitle[iCurrPage][1]);
		tvTab1.setTextColor(Color.rgb(255, 255, 255));
		imgTab1.setImageResource(drawups[iCurrPage][1]);
		// 中间按钮
		tvTab2.setText(sBtnTitle[iCurrPage][2]);
		imgTab2.setImageResource(drawups[iCurrPage][2]);

		btnTab3.setBackgroundDrawable(null);
		tvTab3.setText(sBtnTitle[iCurrPage][3]);
		tvTab3.setTextColor(Color.rgb(255, 255, 255));
		imgTab3.setImageResource(drawups[iCurrPage][3]);

		btnTab4.setBackgroundDrawable(null);
		tvTab4.setText(sBtnTitle[iCurrPage][4]);
		tvTab4.setTextColor(Color.rgb(255, 255, 255));
		imgTab4.setImageResource(drawups[iCurrPage][4]);
	}

	/**
	 * Shows a prompt when the GPS provider is off. The positive button opens the system location
	 * settings with request code 0; the negative one only shows a toast.
	 */
	private void checkGpsState() {
		// 判断手机GPS是否开启
		isGpsOpened();
		if (!bGpsOpened) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("提示信息");
			dialog.setMessage("GPS服务尚未开启");
			dialog.setButton("开启服务",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// A failure to open the settings screen is only logged, and the dialog
							// closes either way.
							try {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			dialog.setButton2("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Toast.makeText(BicycleTravelActivity.this,
									"GPS服务不可用", Toast.LENGTH_SHORT).show();
						}
					});

			dialog.show();
			// Applied after show, it still keeps back from dismissing the dialog, so a button must
			// be chosen.
			dialog.setCancelable(false);
		}
	}

	/**
	 * Stores the result in bGpsOpened instead of returning it; checkGpsState reads that field
	 * right after the call.
	 */
	private void isGpsOpened() {
		alm = (LocationManager) getSystemService(BicycleTravelActivity.LOCATION_SERVICE);
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			bGpsOpened = true;
		} else {
			bGpsOpened = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns today's date as eight digits in year, month, day order, using the default time zone.
	 */
	private String getCurrDay() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String nowTime = formatter.format(curDate); // 时间转化为字符串
		return nowTime;
	}

	/**
	 * Names the ride's KML file after the title from the live-details response, joined to the day
	 * by an underscore. If the request fails, the response is empty or it has no title, the name
	 * is the day alone. The network call runs on the calling thread.
	 */
	private void setKmlFileName() {
		String title = null;
		Article_API api = new Article_API();
		try {
			String respose = api.getLiveDetails(uid);
			if (respose != null && !respose.equals("")) {
				JSONObject item = new JSONObject(respose);
				if (item.has("title")) {
					title = item.getString("title");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (title == null || title.equals("")) {
			app.rideLog.setKmlName(getCurrDay(), app.getUid());
		} else {
			app.rideLog.setKmlName(title + "_" + getCurrDay(), app.getUid());
		}
	}

	private Button btnTab2 = null;

	private void onTab2Clicked() {
		// 首页未骑行时"骑行"显示骑行规划(index 2), 骑行中或第二页时切换标签页
		bNeedJump = iCurrPage == 1 || app.getRidingState() == 1;
		// isStateChanged makes jumpPage reset the page being left to its default tab.
		isStateChanged = true;
		// The handler reads bNeedJump and isStateChanged when the message runs, so both are set
		// before sending.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Fetches the user's info and stores ride_mileage in the ride log. A failed request leaves
	 * response null and skips the update, as does a missing or empty field. A value that isn't a
	 * number makes Float.valueOf throw NumberFormatException, which is not caught here.
	 */
	private void getTotalMileage() {
		My_API api = new My_API();
		String response = null;
		try {
			response = api.get_my_info(app.getUid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String myMileageTotal = null;
		if (response != null) {
			try {
				JSONObject item = new JSONObject(response);
				if (item.has("ride_mileage")) {
					myMileageTotal = item.get("ride_mileage").toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!MyGlobal.isStringNull(myMileageTotal) && app.rideLog != null) {
			app.rideLog.setMileageTotal(app.getUid(),
					Float.valueOf(myMileageTotal));
		}
	}

	/**
	 * Handles the logout and exit items; returning false leaves the click marked as not consumed.
	 */
	class MyMenuListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item == zhuxiao) {
				// 获取登录用户的uid
				uid = app.getUid();

				// Logout with no uid only shows a toast.
				if (MyGlobal.isStringNull(uid)) {
					Toast.makeText(BicycleTravelActivity.this, "尚未登陆",
							Toast.LENGTH_SHORT).show();
				} else {
					// The ride log is reset before deleteUid, because reset receives app.getUid()
					// and needs the old uid.
					if (app.rideLog != null) {
						app.rideLog.reset(app.getUid());
					}
					app.deleteUid();
					app.clearPwd();
					uid = null;
					resetUI();
					// Screens that are alive switch to a logged-out state; TrackActivity also gets
					// needRefresh set.
					if (TrackActivity.instance != null) {
						TrackActivity.needRefresh = true;
						TrackActivity.instance.resetUI(true);
					}
					if (DataActivity.instance != null)
						DataActivity.instance.resetUI();
					// With the uid deleted, setCurrentTab(4) resolves to MyLogin.
					jump2LoginPage();

					// 清除Cookie
					CookieSyncManager.createInstance(BicycleTravelActivity.this);
					// CookieSyncManager is created first because older Android versions require it
					// before CookieManager is used.
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
				}
				// Logs the uid field, which is null after a successful logout.
				Log.i("uid", uid + "");

			} else if (item == exit) {
				// Same dialog as exit(), except that this path does not set
				// MyLogin.have_StartAmanation.
				String tipMsg = "确认退出吗？";
				if (app.getRidingState() == 1) {
					tipMsg = "本次骑行还没有结束,\n若需后台运行,请按手机home键,\n若要结束骑行,请点击码表结束键";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BicycleTravelActivity.this);
				builder.setMessage(tipMsg);
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (!app.isPwdRembed()) {
									app.deleteUid();
									app.clearPwd();
								}
								if (DataActivity.instance != null)
									DataActivity.instance.saveTiming();
								dialog.dismiss();
								exitClient();
								finish();
							}
						});

				builder.setNegativeButton("取消", null);
				builder.show();
			}
			return false;
		}
	}

	/**
	 * A repeated click on the selected button is ignored, except for the middle button, which
	 * always acts. Side buttons compute their content index from iCurrPage and store it in iSelect
	 * for the page.
	 */
	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			iTabSelect = -1;
			if (btnLastClick != null && v == btnLastClick && v != btnTab2) {
				return;
			}

			// vOldClick lets the footprint branch restore the previous selection when it refuses
			// the click.
			View vOldClick = btnLastClick;
			btnLastClick = v;

			if (v == btnTab2) {
				onTab2Clicked();
			} else {
				// Button 3 is reset later, after its riding check, so a refused click leaves the
				// old highlight in place.
				if (v != btnTab3)
					resetTabs();

				// 重新显示中间按钮资源
				if (iCurrPage == 0) {
					// 第一标签页
					if (app.getRidingState() == 1) {
						// 正在骑行
						imgTab2.setImageResource(tab_mid_rc[2]);
						tvTab2.setText(sBtnTitle[0][2]);
					} else {
						imgTab2.setImageResource(tab_mid_rc[0]);
						tvTab2.setText(sBtnTitle[0][2]);
					}
				} else {
					imgTab2.setImageResource(tab_mid_rc[1]);
					tvTab2.setText(sBtnTitle[1][2]);
				}

				if (v == btnTab0) {
					// Tab0对应iCurrPage==0的"首页",iCurrPage==1的"数据"

					iTabSelect = iCurrPage * 5;
					// 0*5 gives 0 on page 0 and 1*5 gives 5 on page 1.
					setCurrentTab(iTabSelect);
					iSelect[iCurrPage] = iTabSelect;
					btnTab0.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_bottom_tabs_hot));
					tvTab0.setTextColor(Color.rgb(215, 239, 63));
					imgTab0.setImageResource(drawdowns[iCurrPage][0]);
				} else if (v == btnTab1) {
					// Tab1对应iCurrPage==0的"车语",iCurrPage==1的"地图"

					iTabSelect = iCurrPage * 5 + 1;
					// Only this branch catches failures from setCurrentTab; the button is still
					// highlighted if loading failed.
					try {
						setCurrentTab(iTabSelect);
					} catch (Exception e) {
						e.printStackTrace();
					}
					iSelect[iCurrPage] = iTabSelect;
					btnTab1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_bottom_tabs_hot));
					tvTab1.setTextColor(Color.rgb(215, 239, 63));
					imgTab1.setImageResource(drawdowns[iCurrPage][1]);
				} else if (v == btnTab3) {

					// Tab3对应iCurrPage==0的"车队",iCurrPage==1的"足迹"
					if (iCurrPage == 1) {
						// On page 1 the footprint tab needs riding state 1. Otherwise the page's
						// remembered tab becomes 5, the selection returns to the previous button,
						// and the content stays as it was.
						if (app.getRidingState() != 1) {
							iSelect[iCurrPage] = iCurrPage * 5;
							btnLastClick = vOldClick;
							Toast.makeText(BicycleTravelActivity.this,
									"您还没有开始骑行,无法添加足迹", Toast.LENGTH_SHORT)
									.show();
							return;
						}
					}

					resetTabs();
					if (iCurrPage == 0) {
						if (app.getRidingState() == 1) {
							imgTab2.setImageResource(tab_mid_rc[2]);
							tvTab2.setText(sBtnTitle[0][2]);
						} else {
							imgTab2.setImageResource(tab_mid_rc[0]);
							tvTab2.setText(sBtnTitle[0][2]);
						}
					} else {
						imgTab2.setImageResource(tab_mid_rc[1]);
						tvTab2.setText(sBtnTitle[1][2]);
					}
					// Page 0 gives 3 and page 1 gives 7, matching the cases in setCurrentTab.
					iTabSelect = iCurrPage * 4 + 3;
					setCurrentTab(iTabSelect);
					iSelect[iCurrPage] = iTabSelect;
					// 添加背景按钮框，修改字体颜色
					btnTab3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_bottom_tabs_hot));
					imgTab3.setImageResource(drawdowns[iCurrPage][3]);
					tvTab3.setTextColor(Color.rgb(215, 239, 63));
				} else if (v == btnTab4) {

					// Tab4对应iCurrPage==0的"我的",iCurrPage==1的"音乐"

					iTabSelect = iCurrPage * 4 + 4;
					// iCurrPage*4+4 gives 4 on page 0 and 8 on page 1.
					setCurrentTab(iTabSelect);
					iSelect[iCurrPage] = iTabSelect;
					btnTab4.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_bottom_tabs_hot));
					imgTab4.setImageResource(drawdowns[iCurrPage][4]);
					tvTab4.setTextColor(Color.rgb(215, 239, 63));
				}
				onTabChanged();
			}
		}

	}

	/**
	 * Falls back to getApplication() when app has not been set yet, then calls exitApp on the
	 * application.
	 */
	public void exitClient() {
		if (app == null)
			app = (BikeCeoApp) getApplication();
		if (app != null) {
			app.exitApp();
		}
	}
}
