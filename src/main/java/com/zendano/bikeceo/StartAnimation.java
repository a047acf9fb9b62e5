/*
 * Runs the splash screen: it starts push and application setup, shows a background image, and then
 * decides whether to offer an APK update before moving on. init builds mHandler before starting
 * MyRunnable, because checkVersion runs on that worker thread and reports back only by sending
 * message 0 to mHandler. Message 0 leads either to the update dialog or to checkRideState, and
 * message 1 shows the mileage result and opens either Guidance or BicycleTravelActivity before
 * finishing. apkNeedUpdated is written on the worker thread and read in the handler after the
 * message arrives.
 */
package com.zendano.bikeceo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.zendano.R;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.dal.Version;
import com.zendano.sdk.OEUR_API;
import com.zendano.toolpackage.UpdateApk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 启动动画
 */
public class StartAnimation extends BaseActivity
{
	/**
	 * Static handle to the live splash activity; it is set in init and cleared in onDestroy, so it
	 * is null whenever no splash is showing.
	 */
	public static StartAnimation instance = null;
	
	private LinearLayout lyBk = null;
	private Version version = new Version();
	private OEUR_API api = new OEUR_API();
	private boolean update = false;
	private String lastedversionNumber = "";
	private  BikeCeoApp app = null;
	private Handler mHandler = null;
	
	private String sApkUrl = null;
	/**
	 * Written by checkVersion and read by onVersionGetted; any value other than 1 means no update
	 * dialog is shown.
	 */
	private int apkNeedUpdated = 0;                // 是否需要更新APK,不需要为0或-1，需要＝1
	/**
	 * Raw JSON array text from the server, turned into numbered lines by showAlertDialog; it stays
	 * null if fetching it fails.
	 */
	private String updateInfo = null;   // 更新信息	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_animation);
		MyGlobal.writeTxt("startamation oncreate");
		init();
	}
	
	private void init()
	{
		app = (BikeCeoApp)getApplication();
		initClient();
		instance = this;
		lyBk = (LinearLayout)findViewById(R.id.ly_loging);
		loadResource();
		// mHandler must exist before the thread starts, since checkVersion sends messages to it.
		onHandler();
		
		// Version lookup does network work, so it runs off the UI thread.
		new Thread(new MyRunnable()).start();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{	
		releaseResource();
		instance = null;
		super.onDestroy();
	}
	
	/*
	 * 加载背景图片资源
	 */
	private void loadResource()
	{
		if(lyBk != null)
		{
			try 
			{
				// The image is decoded only to test it; the background is set from the resource
				// id, and only when the decoded bitmap passes MyGlobal.isBitmapEnable.
				InputStream is = getResources().openRawResource(R.drawable.start_animation);
				if(is != null)
				{
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if(MyGlobal.isBitmapEnable(bitmap) == true)
					{
						lyBk.setBackgroundResource(R.drawable.start_animation);
					}
					is.close();
				}
			} 
			catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * 释放背景图片资源
	 */
	private void releaseResource()
	{
		try 
		{
			// The cast fails if the background is not a BitmapDrawable (for example, when none was
			// ever set); the catch below then swallows that failure.
			Drawable dw = lyBk.getBackground();
			BitmapDrawable bd = (BitmapDrawable)dw;
			Bitmap bm = bd.getBitmap();
			lyBk.setBackgroundResource(0);
			MyGlobal.isBitmapEnable(bm);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onHandler()
	{
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				int what = msg.what;
				if(what == 0) // 异步获取的版本更新
				{
					onVersionGetted();
				}
				else if(what == 1) // 骑行状态检查，并启动下一个Activity
				{
					// updateMileageState of -1 gives a failure toast, 1 gives an activity-ended
					// toast, and any other value shows nothing.
					if(app.updateMileageState == -1)
					{
						Toast.makeText(StartAnimation.this, "更新里程失败", Toast.LENGTH_SHORT).show();
					}
					else if(app.updateMileageState == 1)
					{
						Toast.makeText(StartAnimation.this, "您参加的活动已结束,\n 已更新数据到我的里程", Toast.LENGTH_SHORT).show();
					}
					// After the first guide is shown the flag is cleared, so later launches go
					// straight to BicycleTravelActivity.
					if(isGuideNeed())
					{
						Intent intent = new Intent(StartAnimation.this, Guidance.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
						setGuideHide();
					}
					else
					{
						Intent intent = new Intent(StartAnimation.this, BicycleTravelActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
					// The splash always finishes after starting the next screen, so it does not
					// stay on the back stack.
					finish();
				}
			}
		};
	}
	
	/*
	 * 当异步调用获取版本完成后
	 */
	private void onVersionGetted()
	{
		// Both 0 and -1 continue startup without asking; -1 also covers a failed or offline check.
		if (apkNeedUpdated == -1 || apkNeedUpdated == 0) 	// 不需要更新
		{  
			checkRideState();
		}
		else if(apkNeedUpdated == 1) 						// 需要更新
		{							
			showAlertDialog();
		}
	}
	
	/*
	 * 显示AlertDialog，更新版本用
	 */
	private void showAlertDialog()
	{
		String tipMsg = ""; // 提示信息
		if (updateInfo != null) 
		{
			try 
			{
				// Each array item needs "title" and "description"; an item missing one throws, and
				// the lines built so far are kept. For example, two items give "1.a:x\n2.b:y\n".
				JSONArray jsonArray = new JSONArray(
						updateInfo);
				for (int i = 0; i < jsonArray.length(); i++)
				{					
					JSONObject item = jsonArray.getJSONObject(i);
					String title = item.getString("title");
					String description = item
							.getString("description");
					tipMsg = tipMsg + (i + 1) + "." + title + ":"
							+ description + "\n";
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("更新提醒");
		dialog.setMessage(tipMsg);
		dialog.setButton("马上更新", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				version.clear(getApplicationContext());
				downLoadApk(sApkUrl);
			}
		});
		// Declining the update continues startup exactly as if no update were needed.
		dialog.setButton2("下次再说", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				checkRideState();
			}
		});
		// Showing a dialog on a finishing activity would fail, so it is skipped then.
		if(!isFinishing())
		{
			dialog.show();
		}
	}
	
	/*
	 * 检查版本
	 */
	private void checkVersion()
	{
		// When this flag is false, no message is sent and startup does not proceed from the
		// splash.
		if (MyLogin.have_StartAmanation)
		{
			String versionNumber = "2.15";
			Log.i("老版本号",""+versionNumber);
			
			if (versionNumber.equals(""))
			{
				version.write_versionNumber(this, "2.15");
				apkNeedUpdated = 0;
			}
			else 
			{
				com.zendano.toolpackage.Tool tool = new com.zendano.toolpackage.Tool();
				if(tool.isConnection(getApplicationContext()))
				{
					apkNeedUpdated = 0;
					try {
						String newversionNumber = api.get_latest_version();
						// A server reply of "false" or null means nothing newer is known.
						// Otherwise the first and last characters are stripped, because
						// lastIndexOf("") returns the length. For example, the quoted reply "2.16"
						// becomes 2.16, which is greater than 2.15 and so triggers the update
						// lookup.
						if(null != newversionNumber && !newversionNumber.equals("false"))
						{
							// 去掉首尾的引号
							lastedversionNumber = newversionNumber.substring(1, newversionNumber.lastIndexOf("") - 1);
							float fVersionNumber = Float.valueOf("2.15");
							float fLastedversionNumber = Float.valueOf(lastedversionNumber);
							if(fLastedversionNumber > fVersionNumber)
							{
								updateInfo = null;
								String apk_url = null;
								// If either call throws, apk_url stays null, so the branch below
								// also lands on -1.
								try 
								{
									updateInfo = api.getUpdateInfo(lastedversionNumber);
									apk_url = api.get_OEUR_URL(lastedversionNumber);
								}
								catch (Exception e) 
								{
									e.printStackTrace();
									apkNeedUpdated = -1;
								}
								if(null != apk_url)
								{
									// Strips the surrounding quotes and every backslash, so a
									// quoted JSON-escaped "a\/b.apk" becomes a/b.apk.
									sApkUrl = apk_url.substring(1, apk_url.lastIndexOf("") - 1).replace("\\", "");
									apkNeedUpdated = 1;
								}
								else
								{
									apkNeedUpdated = -1;
								}
							}	
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
						apkNeedUpdated = -1;
						// Returns after sending, so the send at the end of this method does not
						// post message 0 a second time.
						mHandler.sendEmptyMessage(0);
						return;
					}
				}
				else
				{
					apkNeedUpdated = -1;
				}
			}
			mHandler.sendEmptyMessage(0);
		}
	}
	/*
	 * 检查现在骑行的状态
	 */
	private void checkRideState()
	{
		if(app != null && mHandler != null)
		{
			// The handler is passed to the application, which receives mHandler for its status
			// check.
			app.checkMyStatus(mHandler);
		}
	}
	/**
	 * 点击后退按钮后是否执行onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The first back press is consumed so the splash cannot be dismissed by it; repeated key
		// events from a held key fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			return true;
		} 
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * 下载APK
	 */
	protected void downLoadApk(final String url) 
	{
		final ProgressDialog pd;
		pd = new ProgressDialog(this);
		pd.setProgressStyle(pd.STYLE_HORIZONTAL);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() 
		{
			@Override
			public void run() 
			{
				try 
				{
					UpdateApk update = new UpdateApk();
					// The progress dialog is passed in so the download can report progress on it.
					File file = update.getFileFromServer(url, pd);
					sleep(3000);
					installApk(file);
					// This runs only after the download and the install request succeeded, since
					// any earlier throw jumps to the catch.
					api.installAsk("2.15");//下载成功则告诉服务器。
					pd.dismiss(); // 结束掉进度条对话框
				} 
				catch (Exception e) 
				{
					// Failure handling touches views, so it is posted to the UI thread; it then
					// resumes normal startup through checkRideState.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(getApplicationContext(),
									"下载新版本失败", Toast.LENGTH_LONG).show();
							pd.dismiss();
							checkRideState();
						}
					});
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 安装APK
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK is set on the intent that starts the installer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ACTION_VIEW with the package-archive MIME type hands the downloaded file to the system
		// package installer.
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/*
	 * 如果"bikeceo_guide"中的"guide_need"值为"false"就不启动引导界面，否则启动
	 */
	private boolean isGuideNeed()
	{
		boolean is_guide_need = false;
		SharedPreferences sharedPreferences = getSharedPreferences("bikeceo_guide", MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			// A missing key defaults to true, so a fresh install shows the guide.
			is_guide_need = sharedPreferences.getBoolean("guide_need", true);
		}
		return is_guide_need;
	}
	
	private void setGuideHide()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("bikeceo_guide", MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putBoolean("guide_need", false);
				// commit writes synchronously, so the flag is stored before this activity
				// finishes.
				editor.commit();
			}
		}
	}
	
	private void initClient()
	{
		startBaiduPush();
		if(app != null)
		{
			app.init();
		}
	}
	
	private void startBaiduPush()
	{
		// Push work starts only when PushManager reports push as enabled for this context.
		if(PushManager.isPushEnabled(getApplicationContext()) == true)
		{
			PushManager.startWork(getApplicationContext(), 0, 
					"YOUR_BAIDU_PUSH_API_KEY");
		}
	}
	
	private void stopBaiduPush()
	{
		PushManager.stopWork(getApplicationContext());
	}
	
	/*
	 * 用于获取版本之类的耗时异步操作
	 */
	class MyRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			// The version flag is set at most once per application instance, and checkVersion
			// still runs on every splash start.
			if(app.isVersionSetted == false)
			{
				app.setVersion(true);
			}
			checkVersion(); 
		}
		
	}
}
