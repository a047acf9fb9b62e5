/*
 * Links the logged-in account to a QQ or Sina Weibo login. Each button first asks the server
 * whether that kind is already bound, then starts the provider's authorization. QQ answers through
 * a broadcast handled by AuthReceiver, which looks up the openid asynchronously, while Weibo
 * answers through AuthDialogListener. Both paths end in public_bing, which sends the token, plus
 * the openid for QQ, to the server with the "bind" action and reports the reply in a toast.
 * mAccessToken and mOpenId carry the QQ results from the receiver into its callback.
 */
package com.zendano.bikeceo.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.sdk.OtherLogin_API;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenAPI2;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

public class Bind extends BaseActivity {
	
	private BikeCeoApp app = null;
	private Button returnBut,qq,sina;
	private OtherLogin_API api = new  OtherLogin_API();
	public String mAppid = "YOUR_QQ_APP_ID";
	private String scope = "get_user_info";
	public String mAccessToken = null;
	public String mOpenId = null;
	/**
	 * Set when a QQ login starts and unregistered in onDestroy. Non-null means registration has
	 * already happened.
	 */
	private AuthReceiver receiver;
	public static final int PROGRESS = 0;
	public static final int REQUEST_PICK_PICTURE = 1001;
    private static final String CALLBACK = "auth://tauth.qq.com/";
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "http://www.redirect.example";
    private Weibo mWeibo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind);
		
		app = ((BikeCeoApp) getApplication());
		
		returnBut = (Button)findViewById(R.id.bind_returnBut);
		qq = (Button)findViewById(R.id.bind_qq);
		sina = (Button)findViewById(R.id.bind_sina);
		MyListener listener = new MyListener();
		returnBut.setOnClickListener(listener);
		qq.setOnClickListener(listener);
		sina.setOnClickListener(listener);
		
	}
	
	class MyListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v==returnBut){
				Bind.this.finish();
			}else if(v==qq){
				if(is_or_not_bind("qq")==false){
					// The QQ result arrives later as a broadcast, so the receiver is registered
					// right after the login starts. mOpenId stays null until an openid lookup has
					// succeeded.
					TencentOpenAPI2.logIn(getApplicationContext(), mOpenId, scope, mAppid, "_self", CALLBACK, null, null);
					registerIntentReceivers();
				}else{
					Toast.makeText(Bind.this, "该账号已绑定QQ", Toast.LENGTH_LONG).show();
				}
			}else if(v==sina){
				if(is_or_not_bind("sina")==false){
					mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		            mWeibo.authorize(Bind.this, new AuthDialogListener());
				}else{
					Toast.makeText(Bind.this, "该账号已绑定Sina微博", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	// Treats a failed lookup (null response) as already bound
	public boolean is_or_not_bind(String appType){
		String result=null;
		try{
			String uid=app.getUid();
			result=api.is_or_not_bind(uid,appType);
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(result!=null){
			// Any reply other than the exact string "false" counts as already bound.
			if(!result.equals("false")){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterIntentReceivers();
		}
	}

	private void registerIntentReceivers() {
		// Returns early when a receiver exists, so pressing the QQ button twice does not register
		// it twice.
		if (receiver != null) {
			return;
		}
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		// Only senders holding the named permission can deliver the "com.tencent.auth.BROWSER"
		// broadcast to this receiver.
		registerReceiver(receiver, filter, "com.zendano.permission.QQ_AUTH", null);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}

	public void setOpenIdText(String text) {
		System.out.println("mOpenId:" + text);
		mOpenId = text;
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("请求中,请稍等...");
			break;
		}
		return dialog;
	}

	public void showMessage(String title, String msg) {
		Dialog dialog = new Dialog(this);
		ScrollView rootView = new ScrollView(this);
		TextView msgtext = new TextView(this);
		msgtext.setText(msg);
		rootView.addView(msgtext);
		dialog.setContentView(rootView);
		dialog.setTitle(title);

		// The dialog is skipped while the activity is finishing. Any exception thrown by show is
		// logged instead of propagating.
		if (!this.isFinishing() && !dialog.isShowing()) {
			try {
				dialog.show();
			} catch (Exception e) {
				Log.d("tauthdemo", "activity is finished.");
			}
		}
	}
	
	public class AuthReceiver extends BroadcastReceiver {

		private static final String TAG = "AuthReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String access_token = extras.getString("access_token");
			String expires_in = extras.getString("expires_in");
			String error_ret = extras.getString("error");
			String error_des = extras.getString("error_description");
			Log.i(TAG, String.format("expires_in:%s", expires_in));

			// A token and an error extra are checked independently, so one broadcast can trigger
			// both the lookup and the error toast.
			if (access_token != null) {

				mAccessToken = access_token;
				// The progress dialog is not shown once the activity is finishing.
				if (!Bind.this.isFinishing()) {
					showDialog(PROGRESS);
				}
				TencentOpenAPI.openid(access_token, new Callback() {
					@Override
					public void onCancel(int flag) {

					}

					@Override
					public void onSuccess(final Object obj) {
						// runOnUiThread makes the dialog dismissal, the openid update and the bind
						// request with its toasts run on the main thread, whichever thread
						// delivers the callback.
						Bind.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissDialog(PROGRESS);
								Bind.this.setOpenIdText(((OpenId) obj)
										.getOpenId());
								
								public_bing("qq",mOpenId,mAccessToken);
							}
						});
					}

					@Override
					public void onFail(int ret, final String msg) {
						Bind.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissDialog(PROGRESS);
								TDebug.msg(msg, getApplicationContext());
							}
						});
					}
				});
			}
			if (error_ret != null) {
				Toast.makeText(
						getApplicationContext(),
						"获取access token失败"
								+"\n错误码: " + error_ret + "\n错误信息: "
								+ error_des, Toast.LENGTH_SHORT).show();
			}
		}
	}
	 class AuthDialogListener implements WeiboAuthListener {
	        @Override
	        public void onComplete(Bundle values) {
	            String token = values.getString("access_token");
	            String expires_in = values.getString("expires_in");
	            // Weibo binding sends no openid, so null is passed in its place.
	            public_bing("sina",null,token);
	        }

	        @Override
	        public void onError(WeiboDialogError e) {
	            Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
	        }

	        @Override
	        public void onCancel() {
	            Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
	        }

	        @Override
	        public void onWeiboException(WeiboException e) {
	            Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
	        }
	    }
	 
	 public void public_bing(String app_kind,String openId,String token){
		 String result=null;
		 try{
			 String uid = app.getUid();
			 // If the request throws, result stays null and falls through to the bind failure
			 // toast.
			 result=api.login(app_kind, "bind", token, openId, uid, null, null, null, null);
		 }catch (Exception e) {
			e.printStackTrace();
		 }
		 if(result!=null){
				// The reply is compared as raw text, so "Account not found" matches only with its
				// surrounding quotes. "false" gets the already-bound toast for that provider, and
				// any other non-null reply counts as success.
				if(result.equals("\"Account not found\"")){
					Toast.makeText(Bind.this, "没有找到对应的帐户信息", Toast.LENGTH_LONG).show();
				}else if(result.equals("false")){
					if(app_kind.equals("qq")){
						Toast.makeText(Bind.this, "该QQ账号已被绑定", Toast.LENGTH_LONG).show();
					}else if(app_kind.equals("sina")){
						Toast.makeText(Bind.this, "该Sina微博账号已被绑定", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(Bind.this, "绑定账号成功", Toast.LENGTH_LONG).show();
				}
	    	}else{
	    		Toast.makeText(Bind.this, "绑定失败", Toast.LENGTH_LONG).show();
	    	}
	 }
}
