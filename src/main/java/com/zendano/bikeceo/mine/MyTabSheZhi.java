/*
 * A settings screen shows the user's name and avatar from the launching intent, sends each button
 * to a sub-screen or action through one shared click listener, and keeps a location-report toggle
 * in the application object. Changing the avatar is a round trip: setHeader starts a picker for a
 * result, onActivityResult starts a worker thread that shrinks, saves and uploads the image, and
 * handler then shows the new bitmap on the main thread. An update check fetches a version string
 * and compares it with the local one. A newer package is downloaded on a background thread and
 * installed only if its signer and package name match this app's. Logout clears stored
 * credentials, tells other screens through their static instances, and removes WebView cookies.
 */
package com.zendano.bikeceo.mine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.tools.DataActivity;
import com.zendano.bikeceo.track.TrackActivity;
import com.zendano.bikeceo.track.TrackPopWnd;
import com.zendano.dal.Version;
import com.zendano.sdk.My_API;
import com.zendano.sdk.OEUR_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;
import com.zendano.toolpackage.UpdateApk;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import me.maxwin.view.MySlipSwitch;

public class MyTabSheZhi extends BaseActivity {

	BikeCeoApp app = null;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this activity, so an
	 * older instance being destroyed never unsets a newer one.
	 */
	public static MyTabSheZhi instance = null;
	private ListView listView;

	private Button returnBut;

	private String uid;
	private ArrayList<String> arrayList = new ArrayList<String>();

	private Version version = new Version();
	private OEUR_API api = new OEUR_API();
	private My_API api1 = new My_API();
	/**
	 * Server version with its first and last characters removed; written by checkUpdate and read
	 * later by the update dialog's confirm callback to request the package path.
	 */
	private String lastedversionNumber = "";

	private Button btnMyEquipment = null;
	private Button btnMyInfo = null;
	private Button btnChangPwd = null;
	private Button btnBindAccount = null;
	private Button btnClearCookie = null;
	private Button btnCheckUpdate = null;
	private Button btnHelp = null;
	private Button btnFeedBack = null;
	private Button btnAbout = null;
	private Button btnLogout = null;
	private Button btnOfflineMap = null;

	private MySlipSwitch slipswitchReportLoc = null;
	private LinearLayout lyReportLoc = null;

	private Button btnSettingHeader = null;
	private ImageView imgHeader = null;
	private TextView tvUserName = null;

	private String sUserName = null;
	private String avatarUrl = null;
	/**
	 * Picker result stored by onActivityResult and read on the worker thread by setheader; reset
	 * to null in setHeader before each pick.
	 */
	private String  headerImg = null;

	/**
	 * Serves both as the picker's request code and as the message code the worker sends to
	 * handler, which ignores the code.
	 */
	private static final int SET_HEADER = 2;
	private ProgressDialog mdialog = null;
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * Written by the worker thread in setheader and read by handler on the main thread; null means
	 * there is nothing new to show.
	 */
	private Bitmap  headBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytab_shezhi);

		app = (BikeCeoApp)getApplication();
		instance = this;

		// Expects uid, user_name and avatar extras; an intent with no extras makes b null and the
		// getString call throws.
		Bundle b = this.getIntent().getExtras();
		uid = b.getString("uid");
		sUserName = b.getString("user_name");
		avatarUrl = b.getString("avatar");
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		MyInformation.update = true;

		Log.i("MyTabSheZhi",""+uid);

		returnBut = (Button)findViewById(R.id.btn_settings_fanhui);
		returnBut.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyTabSheZhi.this.finish();
			}
		});

		initView();
		// Must follow initView, because loadHeader writes to tvUserName and imgHeader, which
		// initView looks up.
		loadHeader();

	}
	
	/**
	 * Each part is skipped when its value is empty or its view was not found; the avatar is
	 * fetched by imgDownloader straight into imgHeader.
	 */
	private void loadHeader(){
		if(!MyGlobal.isStringNull(sUserName)&&tvUserName != null){
			tvUserName.setText(sUserName);
		}
		if(!MyGlobal.isStringNull(avatarUrl)&&imgHeader != null){
			imgDownloader.download(avatarUrl,imgHeader);
		}	
	}
	
	 @Override 
	 protected void onResume() { 		
		super.onResume(); 		
		// A non-null MineTabsActivity.newUserName replaces the name from the intent each time the
		// screen resumes.
		if(MineTabsActivity.newUserName!=null&&tvUserName != null){
			tvUserName.setText(MineTabsActivity.newUserName); 			
		}		
	 }
	
	private void initView(){
		btnMyInfo = (Button)findViewById(R.id.btn_my_info);
		btnMyEquipment = (Button)findViewById(R.id.btn_my_equipment);
		btnChangPwd = (Button)findViewById(R.id.btn_change_pwd);
		btnBindAccount = (Button)findViewById(R.id.btn_bind_acount);
		btnClearCookie = (Button)findViewById(R.id.btn_clear_cookie);
		btnCheckUpdate = (Button)findViewById(R.id.btn_check_update);
		btnHelp = (Button)findViewById(R.id.btn_quick_help);
		btnFeedBack = (Button)findViewById(R.id.btn_feed_back);
		btnAbout = (Button)findViewById(R.id.btn_about);
		btnLogout = (Button)findViewById(R.id.btn_log_out);
		btnOfflineMap = (Button)findViewById(R.id.btn_offline_map);
		btnSettingHeader = (Button)findViewById(R.id.btn_shezhi_header);
		imgHeader = (ImageView)findViewById(R.id.img_shezhi);
		tvUserName  = (TextView)findViewById(R.id.tv_shezhi_username);
		
		// One listener instance serves every button; MyClickListener tells them apart by comparing
		// view references.
		MyClickListener l = new MyClickListener();
		btnSettingHeader.setOnClickListener(l);
		btnMyInfo.setOnClickListener(l);
		btnMyEquipment.setOnClickListener(l);
		btnChangPwd.setOnClickListener(l);
		btnBindAccount.setOnClickListener(l);
		btnClearCookie.setOnClickListener(l);
		btnCheckUpdate.setOnClickListener(l);
		btnHelp.setOnClickListener(l);
		btnFeedBack.setOnClickListener(l);
		btnAbout.setOnClickListener(l);
		btnLogout.setOnClickListener(l);
		btnOfflineMap.setOnClickListener(l);
		
		lyReportLoc = (LinearLayout) findViewById(R.id.ly_report_loc);
		slipswitchReportLoc = new MySlipSwitch(this);
		
		if (lyReportLoc != null && slipswitchReportLoc != null) {
			lyReportLoc.addView(slipswitchReportLoc);
			
			// The density from getDesity is handed to the switch together with its open, closed
			// and slider drawables.
			float desity = getDesity();
			slipswitchReportLoc.setImageResource(R.drawable.bkg_switch_open, R.drawable.bkg_switch_close, R.drawable.btn_slip ,
											   desity);

			// Only a stored value of 1 turns the switch on; any other value, such as 0, shows it
			// off.
			int report = app.getReportLoc();
			if (report == 1) {
				slipswitchReportLoc.setSwitchState(true);
			} else {
				slipswitchReportLoc.setSwitchState(false);
			}
																				
			// Toggling writes 1 for on and 0 for off back to the application object, the same
			// value read above to set the starting state.
			slipswitchReportLoc.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {			
				@Override
				public void onSwitched(boolean isSwitchOn) 
				{
					if (isSwitchOn) {
						if (app != null) {
							app.setReportLoc(1);
						}
						
						Log.d("", "reportxx loc");
					}else {
						if (app != null) {
							app.setReportLoc(0);
						}

						Log.d("", "reportxx loc not");
					}
					
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// The switch is detached from its container before its reference is dropped.
		lyReportLoc.removeView(slipswitchReportLoc);
		slipswitchReportLoc = null;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void logout() {
		BikeCeoApp app = (BikeCeoApp)getApplication();
		// uid is reloaded from the application rather than from the intent; an empty stored uid
		// leads only to a toast and no dialog.
		uid = app.getUid();
		if (MyGlobal.isStringNull(uid)) {
			Toast.makeText(this, "尚未登陆", Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
			mAlertDialog.setTitle("温馨提示");
			mAlertDialog.setMessage("您确定要退出当前账号吗?");
			mAlertDialog.setButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					BikeCeoApp app = (BikeCeoApp) getApplication();
					if (app != null) {
						// On confirmation, the stored uid and password are cleared, then each
						// screen with a live static instance is told to reset or jump to login;
						// screens without one are skipped.
						app.deleteUid();
						app.clearPwd();
						uid = null;
					}

					if (TrackActivity.instance != null) {
						TrackActivity.needRefresh = true;
						TrackActivity.instance.resetUI(true);
					}
					
					if (DataActivity.instance != null) {
						DataActivity.instance.resetUI();
					}		
					
					if (BicycleTravelActivity.instance != null) {
						BicycleTravelActivity.instance.jump2LoginPage();
					}
					
					// The cookie sync manager is created before CookieManager is used, then every
					// WebView cookie is removed.
					CookieSyncManager.createInstance(MyTabSheZhi.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();

					Toast.makeText(MyTabSheZhi.this, "退出成功",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			mAlertDialog.setButton2("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			mAlertDialog.show();
		}
		// Runs right after the dialog is shown and before the user answers, so it logs the uid
		// read from the application.
		Log.i("uid", "" + uid);
	}

	private void checkUpdate() {		
		// The local version is a fixed string; any inequality with the server value, newer or
		// older, brings up the update prompt.
		String versionNumber = "2.15";
		Log.i("老版本号", "" + versionNumber);

		Tool tool = new Tool();
		// With no connection nothing happens, neither toast nor dialog. The server call runs on
		// the calling thread, which here is the UI thread.
		if (tool.isConnection(getApplicationContext())) {
			String serverVersionNumber = null;
			try {
				// A failed call leaves null, which, like the literal reply false, leads to the
				// error toast below.
				serverVersionNumber = api.get_latest_version();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			if (serverVersionNumber != null
					&& !serverVersionNumber.equals("false")) {
				// lastIndexOf("") returns the string length, so this drops the first and last
				// characters; for example the six-character quoted reply "2.16" becomes 2.16
				// through substring(1, 5).
				lastedversionNumber = serverVersionNumber.substring(1,
						serverVersionNumber.lastIndexOf("") - 1);
				Log.i("最新版本号", "" + lastedversionNumber);
				Log.i("老版本号2", "" + versionNumber);
				if (!versionNumber.equals(lastedversionNumber)) {
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
							.create();
					mAlertDialog.setTitle("温馨提示");
					mAlertDialog.setMessage("检测到有新版本，是否需要更新？");
					mAlertDialog.setButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// version.clear runs before the package path is requested,
									// whether or not that request succeeds.
									version.clear(getApplicationContext());
									String filePath = null;
									try {
										filePath = api.get_OEUR_URL(lastedversionNumber); // 获取最新版本安装包路径
									} catch (Exception e) {
										e.printStackTrace();
									}									
									if (filePath != null) {
										// The same trimming as for the version string, then every
										// backslash is removed, so an escaped \/ separator becomes
										// a plain slash.
										filePath = filePath.substring(1,
												filePath.lastIndexOf("") - 1)
												.replace("\\", "");										
										//下载apk
										downLoadApk(filePath);
									} else {
										Toast.makeText(
												getApplicationContext(),
												"获取服务器更新信息失败", Toast.LENGTH_LONG).show();
									}
								}
							});
					mAlertDialog.setButton2("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					mAlertDialog.show();
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							this);
					alertDialog.setTitle("温馨提示");
					alertDialog.setMessage("这已经是最新版本");
					alertDialog.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "获取服务器更新信息失败",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	protected void downLoadApk(final String path) {
		final ProgressDialog pd;
		//下载对话框	
		pd = new ProgressDialog(this);
		// The dialog is passed, together with the path, to UpdateApk.getFileFromServer on the
		// worker thread.
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		// Any exception here, including a null file or a signer mismatch, reaches the catch, which
		// dismisses the dialog and shows the failure toast on the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					UpdateApk updateApk = new UpdateApk();
					File file = updateApk.getFileFromServer(path, pd);
					// Waits three seconds after the download returns, before the signature check.
					sleep(3000);
					// A file that fails the check is deleted before the exception is thrown, so it
					// never reaches installApk.
					if (!hasSameSigner(file)) {
						if (file != null) {
							file.delete();
						}
						throw new IllegalStateException("package signature does not match");
					}
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					// a toast must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG)
									.show();
						}
					});
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, declares this
	 * app's package name, and has a signature array equal, element by element and in order, to the
	 * installed app's; a missing file or unknown installed package gives false.
	 */
	private boolean hasSameSigner(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			if (!getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 安装apk
	protected void installApk(File file) {
		// The file is opened through ACTION_VIEW with the package-archive MIME type, so the
		// system's package installer handles it.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	private void clearCache() {
		// Three preference files are emptied one after another; commit writes each one
		// synchronously.
		SharedPreferences preferences = getSharedPreferences(
				"json_cache_activity", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.clear();
			editor.commit();
		}

		preferences = getSharedPreferences("json_cache_trip", MODE_PRIVATE);
		editor = preferences.edit();
		if (editor != null) {
			editor.clear();
			editor.commit();
		}

		preferences = getSharedPreferences("json_cache_live", MODE_PRIVATE);
		editor = preferences.edit();
		if (editor != null) {
			editor.clear();
			editor.commit();
		}

		// The toast appears only when delAllFile reports success; the preferences above are
		// cleared either way.
		String sPath = "/mnt/sdcard/BikeCeo/data/cache/";
		boolean status = MyGlobal.delAllFile(sPath);
		if (status) {
			Toast.makeText(getApplicationContext(), "缓存已清除", Toast.LENGTH_LONG).show();
		}
	}
	
	private float getDesity() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		return density;
	}
	
	/**
	 * headerImg is reset so a cancelled pick leaves nothing from an earlier one; the result comes
	 * back in onActivityResult under SET_HEADER.
	 */
	private void setHeader(){	
		headerImg = null;
		Intent intent = new Intent(this, TrackPopWnd.class);
		intent.putExtra("action", "set_header");
		startActivityForResult(intent, SET_HEADER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SET_HEADER) {	  	     
			Log.i("resultCode",""+resultCode);		
			// Only RESULT_OK starts the worker; the progress dialog shown here is dismissed by
			// handler when the worker finishes.
			if (resultCode == RESULT_OK) {
				headerImg = data.getStringExtra("img");
				mdialog = ProgressDialog.show(MyTabSheZhi.this, "", "正在设置...", true);
				Thread t = new Thread(new MyRunnable3());
				t.start();
			}  
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Created during construction on the main thread, so it runs there and can touch views; it
	 * shows headBitmap only if the worker left it non-null.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){			
			super.handleMessage(msg);	        	
			if(headBitmap != null && imgHeader != null){
				imgHeader.setImageBitmap(headBitmap);				
			}
			if(mdialog != null){
				mdialog.dismiss();
			}
		}
	};
	
	class MyRunnable3 implements Runnable{
		@Override
		public void run() {			
			setheader();			
			// The message is sent whatever the upload result, so the progress dialog is always
			// dismissed.
			handler.sendEmptyMessage(SET_HEADER);
		}
	}	
	
	private void setheader(){		
		// The steps are: decode a reduced bitmap, write it as JPEG to the app's temp folder,
		// upload that file, and keep the bitmap only if the server replied true.
		if (headerImg != null){			
			headBitmap = null;
			headBitmap = getSmallBitmap(headerImg);		
			if(headBitmap != null){
				String sPath = app.getAppDir()+"/temp";
				put2Sdcard(headBitmap,sPath);
				String fullPath = sPath+"/"+"pic_header.jpg";
				String response = null;
				try {
					// put2Sdcard writes to sPath/pic_header.jpg, the same name built above, so the
					// two names must stay in step.
					response = api1.upload_avartar(app.getUid(), fullPath);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if(MyGlobal.isStringNull(response)) {
					
				} else {
					// Quoted error replies and false are matched but do nothing; only true sets
					// the MineTabsActivity refresh flag and deletes the cached copy of the old
					// avatar URL.
					if (response.equals("\"Uid Required\"")) {
					} else if (response.equals("\"Account not found\"")) {
					} else if (response.equalsIgnoreCase("false")) {
					} else if (response.equalsIgnoreCase("true")) {
						MineTabsActivity.shouldAvatarRefresh = true;
						imgDownloader.deleteCacheFile(avatarUrl);
					}
				}		
				// the old avatar stays on screen when the upload failed
				if (!"true".equalsIgnoreCase(response)) {
					headBitmap = null;
				}
				
			}
		}	
	}
	
	public void put2Sdcard(Bitmap bitmap,String path){
		File file = new File(path);
		// Creates the folder chain if it is missing; an existing path is left as it is.
		if  (!file .exists()  && !file .isDirectory())      
		{       
			file.mkdirs();    
		}
		File pic_album = new File(path+"/"+"pic_header.jpg");
		FileOutputStream out = null;
		try  
		{  
			out = new FileOutputStream(pic_album);  
			// JPEG at quality 75. The stream is flushed when compress reports success and is
			// always closed.
			if(bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out))  {  
				out.flush(); 
				out.close();
			}  

		}catch(Exception e)   {		
		}finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}	
	
	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, only reads the size into options,
	 * which calculateInSampleSize turns into the factor for the real decode against a 320 by 320
	 * target.
	 */
	public  Bitmap getSmallBitmap(String filePath) {  
		final BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true;  
		BitmapFactory.decodeFile(filePath, options);  
		options.inSampleSize = calculateInSampleSize(options, 320, 320);  
		options.inJustDecodeBounds = false;  
		return BitmapFactory.decodeFile(filePath, options);  
	}  

	/**
	 * Takes the smaller of the rounded height and width ratios; for example 1280 wide by 960 high
	 * gives ratios 3 and 4, so 3. A side under half the target rounds to 0, and BitmapFactory
	 * treats values below 1 as 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {        
		final int height = options.outHeight;  
		final int width = options.outWidth;  
		int inSampleSize = 1;  
		if (height > reqHeight || width > reqWidth) {  

			final int heightRatio = Math.round((float) height/ (float) reqHeight);  
			final int widthRatio = Math.round((float) width / (float) reqWidth);  
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;  
		}
		return inSampleSize;  
	}

	/**
	 * Matches the clicked view by identity against the fields set in initView; a view matching
	 * none does nothing. Only the info and equipment screens receive uid, and every navigation
	 * uses the same fade and hold transition.
	 */
	class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {			
			if(v == btnMyInfo) {
				Intent intent =new Intent(MyTabSheZhi.this, MyInformation.class);
				intent.putExtra("uid", uid);
				MyTabSheZhi.this.startActivity(intent);
				MyTabSheZhi.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				
			} else if(v == btnMyEquipment) {
				Intent intent =new Intent(MyTabSheZhi.this, UpdateEquipmentActivity.class);
				intent.putExtra("uid", uid);
				MyTabSheZhi.this.startActivity(intent);
				MyTabSheZhi.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				
			} else if(v == btnChangPwd) {
				Intent intent =new Intent(MyTabSheZhi.this, UpdatePassWord.class);
                MyTabSheZhi.this.startActivity(intent);
                MyTabSheZhi.this.overridePendingTransition(R.anim.fade, R.anim.hold);
                
			} else if(v == btnBindAccount) {
				Intent intent =new Intent(MyTabSheZhi.this, Bind.class);
                MyTabSheZhi.this.startActivity(intent);
                MyTabSheZhi.this.overridePendingTransition(R.anim.fade, R.anim.hold);
                
			} else if(v == btnClearCookie) {
				// The cache is cleared only after the user confirms.
				AlertDialog mAlertDialog = new AlertDialog.Builder(MyTabSheZhi.this).create();
				mAlertDialog.setTitle("温馨提示");
				mAlertDialog.setMessage("您确认清空缓存?");	
				mAlertDialog.setButton("是",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						clearCache();
					}
				});
				mAlertDialog.setButton2("否",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();
					}
				});
				mAlertDialog.show();
				
			} else if(v == btnCheckUpdate) {
				// checkUpdate runs its network request directly inside this click handler.
				checkUpdate();
				
			} else if(v == btnHelp) {
				Intent intent =new Intent(MyTabSheZhi.this, QuickHelpActivity.class);
                MyTabSheZhi.this.startActivity(intent);
                MyTabSheZhi.this.overridePendingTransition(R.anim.fade,R.anim.hold);
                
			} else if(v == btnFeedBack) {
				Intent intent =new Intent(MyTabSheZhi.this, Opinion.class);
                MyTabSheZhi.this.startActivity(intent);
                MyTabSheZhi.this.overridePendingTransition(R.anim.fade,R.anim.hold);
                
			} else if(v == btnAbout) {
				Intent intent =new Intent(MyTabSheZhi.this, About.class);
                MyTabSheZhi.this.startActivity(intent);
                MyTabSheZhi.this.overridePendingTransition(R.anim.fade,R.anim.hold);
                
			} else if(v == btnLogout) {				
				logout();               
			} else if (v == btnOfflineMap)	{
				Intent intent = new Intent(MyTabSheZhi.this, OfflineMapActivity.class);
				MyTabSheZhi.this.startActivity(intent);
                MyTabSheZhi.this.overridePendingTransition(R.anim.fade,R.anim.hold);
			} else if(v == btnSettingHeader){
				setHeader();
			}
		}
	}
}
