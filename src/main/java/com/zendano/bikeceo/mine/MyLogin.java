/*
 * Runs the app's login screen: account-and-password login through My_API, plus QQ and Sina Weibo
 * sign-in whose tokens go to OtherLogin_API. onCreate reads static entry flags set by the caller,
 * wires the buttons and registers AuthReceiver. A QQ login ends in a broadcast that AuthReceiver
 * turns into an openid and then a public_login call, while a Weibo login reaches public_login
 * through AuthDialogListener. Each successful path stores the uid and the remember-password choice
 * in BikeCeoApp and asks BicycleTravelActivity.instance, when set, to jump2LoginPage. public_login
 * may open a bind dialog whose form sends a second, bind request.
 */
package com.zendano.bikeceo.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.My_API;
import com.zendano.sdk.OtherLogin_API;
import com.zendano.toolpackage.Tool;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenAPI2;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLogin extends BaseActivity {
	  
	private EditText account,password;
	private Button loginBut,forgetBut,qqlogin,sinalogin,zhuceBut;
	private int tab;
	private CheckBox checkBox;
	/**
	 * Set to the most recently created activity in onCreate so other screens can reach it.
	 */
	public static MyLogin instance=null;
	public static final int REQUEST_PICK_PICTURE=1001;
	public static boolean showLogin=true;
	
	/**
	 * Entry flags a caller sets before starting this screen; onCreate checks them in the order
	 * activity, article, groups, homepage, copies the first true one into its loginback field and
	 * resets it to false, so only one is honoured per launch.
	 */
	public static boolean is_article_login=false;
	public static boolean is_activity_login=false;	
	public static boolean is_groups_login=false;
	public static boolean is_homepage_login=false;
	
	/**
	 * Per-instance copies of the entry flag that was set when this screen was opened.
	 */
	private boolean is_article_loginback=false;
	private boolean is_activity_loginback=false;	
	private boolean is_groups_loginback=false;
	private boolean is_homepage_loginback=false;
	private String fuid;
	private String aid;//文章id
	
	/**
	 * Filled by read() with the uid of the last row the login provider returns.
	 */
	public static  String readuid=null;
	private ContentResolver contentResolver;
	private Dialog dialog;//登录扩展窗口
	
	public static boolean have_StartAmanation=true;
	public static boolean Groups_firstupdate=false;   //在群组发表帖子的刷新标志
	private ProgressDialog mdialog;
	private AuthReceiver receiver;
	private Weibo mWeibo ;
	/**
	 * Shared by public_login, its bind request and sendQQWeibo for every third-party server call.
	 */
	private OtherLogin_API loginApi=new OtherLogin_API();
	public static final String CONSUMER_KEY="YOUR_WEIBO_APP_KEY";//appKey
	public static final String REDIRECT_URL="http://www.cyclingclub.example";//授权回调地址
	/**
	 * Dialog id built by onCreateDialog and shown and dismissed by AuthReceiver through showDialog
	 * and dismissDialog.
	 */
	public static final int PROGRESS = 0;
	public String mAppid = "YOUR_QQ_APP_ID";

	/**
	 * Content provider URI that read() queries for the stored login rows.
	 */
	private static final String CONTENT_URI_MYLOGIN="content://com.zendano.dal.MyContentProvider/mylogin";
	private static final String CALLBACK = "auth://tauth.qq.com/";   //QQ登陆
    /**
     * Permission scope passed to the QQ logIn call.
     */
    private String scope = "all";
    
    private BikeCeoApp app=null;
    
    /**
     * Set by AuthReceiver when the QQ broadcast carries a token, then used for the share post and
     * public_login.
     */
    public String mAccessToken = null;
    /**
     * Null until setOpenIdText stores the openid from TencentOpenAPI.openid; the QQ logIn call
     * also receives its current value.
     */
    public String mOpenId = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylogin);
		app = ((BikeCeoApp) this.getApplication());

		
		instance=this;
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		Intent gintent=getIntent();		
		Bundle bundle=gintent.getExtras();
		contentResolver=getContentResolver();
		// The bundle is read only in the branches that need extras; aid, tab and fuid come from
		// the caller's intent.
		if(is_activity_login){
			aid=bundle.getString("aid");
			is_activity_loginback=is_activity_login;//给返回的时候用
			is_activity_login=false;
		}
	    else if(is_article_login){
	    	aid=bundle.getString("aid");
			is_article_loginback=is_article_login;//给返回的时候用
			is_article_login=false;
	    }else if(is_groups_login){
			is_groups_loginback=is_groups_login;//给返回的时候用
			is_groups_login=false;
		}else if(is_homepage_login){
			tab=bundle.getInt("tab");
			fuid=bundle.getString("fuid");
			is_homepage_loginback=is_homepage_login;//给返回的时候用
			is_homepage_login=false;
		}
        zhuceBut=(Button)findViewById(R.id.mine_zhuce);  			
		loginBut=(Button)findViewById(R.id.mine_login);
		forgetBut=(Button)findViewById(R.id.mylogin_forgetpassword);
		account=(EditText)findViewById(R.id.mylogin_account);
		password=(EditText)findViewById(R.id.mylogin_password);
		checkBox=(CheckBox)findViewById(R.id.mylogin_checkBox);
		
		// One listener serves the three buttons and tells them apart by comparing the clicked view
		// with each field.
		MyListener mylistener=new MyListener();
		zhuceBut.setOnClickListener(mylistener);
		loginBut.setOnClickListener(mylistener);
		forgetBut.setOnClickListener(mylistener);
		
		qqlogin = (Button)this.findViewById(R.id.qq_login);
		sinalogin=(Button)this.findViewById(R.id.websina_login);
		
		account.setHint("账号/邮箱");
		password.setHint("请输入密码");

		// Registering here, before the QQ button can be pressed, means the broadcast that ends a
		// QQ login already has a receiver.
		registerIntentReceivers();
		
		qqlogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			
				// Starts QQ authorization; the outcome arrives as the broadcast AuthReceiver is
				// registered for, not as a return value.
				TencentOpenAPI2.logIn(getApplicationContext(),mOpenId, scope, mAppid, "_self",
						CALLBACK, null, null);
			}
		});
		

		sinalogin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				// Opens Weibo authorization; AuthDialogListener receives the token or the error.
				mWeibo.authorize(MyLogin.this, new AuthDialogListener());
			}
		});
	}
	//查询本地的数据库信息，用于获取登陆信息
		public void read(){
			// Queries id and uid from the login provider; every row overwrites readuid, so it ends
			// with the last row's uid, and with no rows it keeps its previous value.
			Uri uri=Uri.parse(CONTENT_URI_MYLOGIN);               		    		
   		    String[] projection=new String[]{"id","uid"};
   			Cursor cursor=contentResolver.query(uri,projection,null,null, null);			
   			while(cursor.moveToNext()){
   				readuid=cursor.getString(cursor.getColumnIndex("uid"));
   			}
   			cursor.close();
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Unregisters only a receiver that registerIntentReceivers created.
			if(receiver != null){
				unregisterIntentReceivers();
			}
		}
		
				/**
		 * 注册监听登陆的广播
		 */
		private void registerIntentReceivers(){
			receiver = new AuthReceiver();
			  IntentFilter filter = new IntentFilter();
		        filter.addAction("com.tencent.auth.BROWSER");
	            // The permission argument limits delivery to senders that hold it.
	            registerReceiver(receiver, filter, "com.zendano.permission.QQ_AUTH", null);
		}
		
		/**
		 * 注销广播
		 */
		private void unregisterIntentReceivers(){
			unregisterReceiver(receiver);
		}
		
		/**
		 * Stores the openid from the QQ lookup and prints it.
		 */
		public void setOpenIdText(String txt) {
	    	System.out.println("mOpenId:"+txt);
		    mOpenId = txt;
		}

		/**
		 * Posts a fixed promotional text through OtherLogin_API with the QQ app id, openid and
		 * token in json format; any exception is printed and swallowed, so the login that follows
		 * still runs.
		 */
		private void sendQQWeibo(String id,String sntoken,String expires_in) {

	      String data ="我正在使用单车掌柜，一个有趣的骑行社区，有丰富的骑行数据，骑行线路和旅途分享，小伙伴们快去看看吧！#单车掌柜# http://www.cyclingclub.example";
	   
	        try {
				loginApi.sendQQWeibo(mAppid,id, sntoken, "json", data);
				//分享出去
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
		
	    /**
	     * Builds the dialog for showDialog: PROGRESS gives a spinner with a waiting message, and
	     * any other id returns null.
	     */
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog = null;
	        switch (id) {
	        case PROGRESS:
	            dialog = new ProgressDialog(this);
	            ((ProgressDialog)dialog).setMessage("请求中,请稍等...");
	            break;
	        default:
	            break;
	        }
	        return dialog;
	    }

	

		
	    /**
	     * Shows msg in a scrollable dialog titled title; nothing is shown while the activity is
	     * finishing, and an exception from show is only logged.
	     */
	    public void showMessage(String title,String msg){
	    	Dialog dialog = new Dialog(this);
	    	ScrollView rootView = new ScrollView(this);
	    	TextView tv = new TextView(this);
	    	tv.setText(msg);
	    	rootView.addView(tv);
	    	dialog.setContentView(rootView);

	    	dialog.setTitle(title);
	    	if(!isFinishing() && !dialog.isShowing()){                                    
	    		try{
	    			dialog.show();
	    		}catch(Exception ex){
	    			Log.d("tauthdemo", "activity is finished.");
	    		}
	    	}        
	    }
	    
	    
		/**
		 * Posts the same promotional status to Weibo with the token and expiry from the
		 * authorization; the listener callbacks are empty, so the result is not reported to the
		 * user.
		 */
		private void shareSinaWeibo(String sina_sntoken,String sina_expires){
			Oauth2AccessToken oAutnSina=new Oauth2AccessToken(sina_sntoken,sina_expires);//微博
    		StatusesAPI apiSina=new StatusesAPI(oAutnSina);
    		String str="我正在使用单车掌柜，一个有趣的骑行社区，有丰富的骑行数据，骑行线路和旅途分享，小伙伴们快去看看吧！#单车掌柜# http://www.cyclingclub.example";
    		//获取token来分享

    		apiSina.update(str,"","", new RequestListener(){

    			public void onComplete(String result) {
    				
    			}
    			public void onError(WeiboException e) {
    				
    			}
    			public void onIOException(IOException e) {
    				
    			}});
		}
		
		/**
		 * Logs in with a third-party token, type being qq or sina. A null or empty reply does
		 * nothing, Account Locked shows a toast, a reply starting with { opens the bind form,
		 * false or Account not found shows a failure, and anything else is taken as a quoted uid.
		 */
		public  void public_login(final String type,final String openid,final String sntoken){//type   qq sina
			String response=null;
			try {
				response = loginApi.login(type,"login",sntoken, openid, null, null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

					if(!MyGlobal.isStringNull(response)){
						Log.i("response", ""+response);	 
						Log.i("type", ""+type);	
							
						String isAsstoken=null;
						if(!MyGlobal.isStringNull(response)){
							 // Only the first character is kept, for the bind check below.
							 isAsstoken=response.substring(0, 1);
							response.substring(1,response.lastIndexOf("")-1);
						}
						Log.i("isAsstoken", ""+isAsstoken);	
						// Matches the reply including its quote marks, as every error string in
						// this method is compared.
						if (response.equals("\"Account Locked\"")) {
							Toast.makeText(getApplicationContext(), "用户状态被锁定!", Toast.LENGTH_SHORT).show();
						}else {
								 // A reply whose first character is { leads to the bind dialog
								 // instead of a direct login.
								 if(isAsstoken.equals("{")){
									 // Kept in the field so the bind success path can dismiss this
									 // dialog; DialogOnKeyListener handles its back key.
									 dialog=new Dialog(MyLogin.this,R.style.ThemeActivity);
						    		 dialog.setContentView(R.layout.dialog_login);								    	
						    		 DialogOnKeyListener listener = new DialogOnKeyListener();
						    		 dialog.setOnKeyListener(listener);
						    		 LinearLayout ly_dialog=(LinearLayout)dialog.findViewById(R.id.ly_dialog);
						    		 final EditText email=(EditText)dialog.findViewById(R.id.dialog_login_email);
						    		 final EditText nick=(EditText)dialog.findViewById(R.id.dialog_login_nick);
						    		 final EditText password=(EditText)dialog.findViewById(R.id.dialog_login_Password);
						    		 final EditText second_password=(EditText)dialog.findViewById(R.id.dialog_login_second_Password);	
						    		 Button okBut=(Button)dialog.findViewById(R.id.dialog_login_OkBut);
						    		 // Touching the form background calls setSoftKeyBroad;
						    		 // returning false lets the touch continue to the views.
						    		 if (ly_dialog!=null) {
										ly_dialog.setOnTouchListener(new View.OnTouchListener() {		
											@Override
											public boolean onTouch(View v, MotionEvent event) {
												setSoftKeyBroad();
												return false;
											}
										});
									}
						    		 dialog.show();
						    		 okBut.setOnClickListener(new android.view.View.OnClickListener() {							
										@Override
										public void onClick(View v) {
											final String emailStr=email.getText().toString();
											final String nickStr=nick.getText().toString();
											final String passwordStr=password.getText().toString();
											final String second_passwordStr=second_password.getText().toString();
											// Fields are checked top to bottom and only the first
											// empty one gets an error, so one tap reports one
											// problem.
											if(emailStr.equals("")){
												email.setError("邮箱不能为空！");
											 }else if(nickStr.equals("")){
												 nick.setError("昵称不能为空！");
											 }else if(passwordStr.equals("")){
												 password.setError("密码不能为空！");
											 }else if(second_passwordStr.equals("")){
												 second_password.setError("确定密码不能为空！");
											 }else if(!emailStr.equals("")&&!nickStr.equals("")&&!passwordStr.equals("")&&!second_passwordStr.equals("")){
												 // The progress dialog is shown first; the bind
												 // request runs one second later on the handler of
												 // the current thread, the main thread of this click.
												 mdialog=ProgressDialog.show(MyLogin.this,null,"请求中,请稍等...", true);
				  									Handler handler=new Handler();
				  									handler.postDelayed(new Runnable() {																				
				  										@Override
				  										public void run() {
				  											String response=null;
				  											try {
				  												// Same call as the first login but with action bind
				  												// and the four form values.
				  												response = loginApi.login(type,"bind",sntoken, openid, null, emailStr, nickStr, passwordStr, second_passwordStr);
				  											} catch (Exception e) {
				  												e.printStackTrace();
				  											}

				  											Log.i("response2", ""+response);	
				  											// A null reply, from a failed call, only closes the
				  											// progress dialog.
				  											if(response!=null){
				  												// Each known server error string maps to its own
				  												// toast; the bind dialog stays open so the user can
				  												// correct the form.
				  												if (response.equals("\"Require Email\"")) {
				  													Toast.makeText(getApplicationContext(), "邮件为空", Toast.LENGTH_SHORT).show();
																}
																else if (response.equals("\"Email Error\"")) {
																	Toast.makeText(getApplicationContext(), "邮件格式不合法", Toast.LENGTH_SHORT).show();
																}
																else if (response.equals("\"Email Exists\"")) {
																	Toast.makeText(getApplicationContext(), "邮件已经存在", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Require Username\"")) {
																	Toast.makeText(getApplicationContext(), "用户名为空", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Username Length Error\"")) {
																	Toast.makeText(getApplicationContext(), "用户名长度不合法", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Username Error\"")) {
																	Toast.makeText(getApplicationContext(), " 用户名格式不合法", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Username Exists\"")) {
																	Toast.makeText(getApplicationContext(), "用户名已经存在", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Require Password\"")) {
																	Toast.makeText(getApplicationContext(), "密码为空", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Password Length Error\"")) {
																	Toast.makeText(getApplicationContext(), "密码长度不合法", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Require Confirm Password\"")) {
																	Toast.makeText(getApplicationContext(), "重复密码为空", Toast.LENGTH_SHORT).show();
																}else if (response.equals("\"Confirm Password Error\"")) {
																	Toast.makeText(getApplicationContext(), "重复密码和密码不一致", Toast.LENGTH_SHORT).show();
																}else if (response.equals("false")||response.equals("\"Account not found\"")) {
																	Toast.makeText(getApplicationContext(), "登陆失败", Toast.LENGTH_SHORT).show();
																}else {
																	// Strips the surrounding quote marks: for a reply
																	// "42" of length 4, lastIndexOf("") gives 4 and
																	// substring(1, 3) yields 42.
																	String uid=response.substring(1, response.lastIndexOf("")-1);																	
																	 // Third-party logins set remember-password to true
																	 // on every success, unlike the account login, which
																	 // follows the checkbox.
																	 app.setRembPwd(true);
																	 app.setUid(uid);
																	if (dialog!=null) {
						    											  dialog.dismiss();
																	}														
																	if(BicycleTravelActivity.instance!=null){
																		BicycleTravelActivity.instance.jump2LoginPage();
																	}
																	
																}																																																						
				  												// The progress dialog is closed after every non-null
				  												// reply, success or error.
				  												mdialog.dismiss();
				  											
				  											}else {
				  												mdialog.dismiss();
				  											}
				  										}
				  									}, 1000);
											 }							
										}
									});
						    		
									}else if (response.equals("false")||response.equals("\"Account not found\"")) {
										Toast.makeText(this, "登陆失败", Toast.LENGTH_SHORT).show();
									}else {
										// Same quote stripping as in the bind path; the reply is
										// expected in the form "uid".
										String uid=response.substring(1, response.lastIndexOf("")-1);

										 app.setRembPwd(true);
										 app.setUid(uid);
										 if(BicycleTravelActivity.instance!=null){
												BicycleTravelActivity.instance.jump2LoginPage();
											}
										 Toast.makeText(this, "登陆成功", Toast.LENGTH_SHORT).show();
									}							
						}
					}
		}
		/**
		 * Receives the Weibo authorization result; on success it shares first, then logs in.
		 */
		class AuthDialogListener implements WeiboAuthListener {

			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				shareSinaWeibo(token,expires_in);//新浪
				// Weibo gives no openid here, so null is passed and only the token identifies the
				// user.
				public_login("sina",null,token);
				Toast.makeText(MyLogin.this, "认证成功", Toast.LENGTH_SHORT).show();
			}

			public void onError(WeiboDialogError e) {
				Toast.makeText(getApplicationContext(),"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
			}

			public void onCancel() {
				Toast.makeText(getApplicationContext(), "Auth cancel",Toast.LENGTH_LONG).show();
			}

			public void onWeiboException(WeiboException e) {
				Toast.makeText(getApplicationContext(), "Auth exception : "+ e.getMessage(), Toast.LENGTH_LONG).show();
			}

		}
		
	    //根据用户的登陆信息情况跳转到相应的界面	   
	    class MyListener implements android.view.View.OnClickListener{
			/**
			 * Handles the register, forgot-password and login buttons; register and
			 * forgot-password each open their screen with a fade animation.
			 */
			@Override
			public void onClick(View v) {	
							
				if (v==zhuceBut) {
					Intent intent=new Intent(MyLogin.this,ZhuCe.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				if (v==forgetBut) {
					Intent intent=new Intent(MyLogin.this,ForgetPassword.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}else if(v==loginBut){
					// No request is made unless Tool reports a connection.
					if(!new Tool().isConnection(getApplicationContext())){
						
						Toast.makeText(MyLogin.this, "无法连接服务器，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}else{
						final String accountStr=account.getText().toString();
						final String passwordStr=password.getText().toString();
						// With both fields filled the request is sent; otherwise the branches
						// below name which field is empty.
						if (!accountStr.equals("")&&!passwordStr.equals("")) {	
							mdialog=ProgressDialog.show(MyLogin.this,"", "正在登陆...", true);
							Handler handler=new Handler();
							// Runs one second after the progress dialog appears, on the handler of
							// the main thread.
							handler.postDelayed(new Runnable() {	
								@Override
								public void run() {
									My_API api=new My_API();
									String response = null;
										try {
											response = api.login(accountStr,passwordStr);
										} catch (Exception e) {
											e.printStackTrace();
										}
							
									if(!MyGlobal.isStringNull(response)){
										// Reply false means wrong credentials, the three quoted
										// strings are validation errors, and anything else is
										// parsed as JSON.
										if (!response.equals("false")) {
											if (response.equals("\"Username Length Error\"")) {
												Toast.makeText(MyLogin.this, "用户名的长度不合法", Toast.LENGTH_SHORT).show();
												mdialog.dismiss();
											}else if(response.equals("\"Username Error\"")){
												Toast.makeText(MyLogin.this, "用户名格式不合法", Toast.LENGTH_SHORT).show();
												mdialog.dismiss();
											}else if(response.equals("\"Password Length Error\"")){
												Toast.makeText(MyLogin.this, "密码长度不合法(6－20个字符)", Toast.LENGTH_SHORT).show();
												mdialog.dismiss();
											}else {
												String uid=null;
												try {
													// For a reply like {"uid":"42"} this gives 42; a
													// missing key or malformed JSON throws, leaves uid
													// null and ends in a failure toast.
													uid = new JSONObject(response).getString("uid");
												} catch (JSONException e) {
													e.printStackTrace();
												}
												if (uid == null) {
													Toast.makeText(MyLogin.this, "登陆失败", Toast.LENGTH_SHORT).show();
													mdialog.dismiss();
													return;
												}
												Toast.makeText(MyLogin.this, "登陆成功", Toast.LENGTH_SHORT).show();
												// The checkbox decides whether BikeCeoApp remembers
												// the password.
												if (checkBox.isChecked()) {
													app.setRembPwd(true);
	    										}else {
	    											app.setRembPwd(false);
	    										}
												app.setUid(uid);
												mdialog.dismiss();
												if(BicycleTravelActivity.instance!=null){
													BicycleTravelActivity.instance.jump2LoginPage();
												}
											}
										}else {
											Toast.makeText(MyLogin.this, "登陆失败", Toast.LENGTH_SHORT).show();
											mdialog.dismiss();
										}
										
									}else {
										Toast.makeText(MyLogin.this, "登陆失败", Toast.LENGTH_SHORT).show();
										mdialog.dismiss();
										mdialog.dismiss();
									}								
								}
							}, 1000);												
							
						}else if (!accountStr.equals("")&&passwordStr.equals("")) {
							Toast.makeText(MyLogin.this, "密码不能为空", Toast.LENGTH_SHORT).show();
						}else if (accountStr.equals("")&&!passwordStr.equals("")) {
							Toast.makeText(MyLogin.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
						}else if (accountStr.equals("")&&passwordStr.equals("")) {
							Toast.makeText(MyLogin.this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
						}
					}									
				}
			}	
		   }
	    /**
	     * Back-key handling for the bind dialog.
	     */
	    public class DialogOnKeyListener implements DialogInterface.OnKeyListener{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the first back event, not on auto-repeats: it dismisses the dialog
				// and clears all WebView cookies, and returning false leaves the key unconsumed.
				if (keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {
					dialog.dismiss();
					CookieSyncManager.createInstance(MyLogin.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
				}									
				return false;
			}
			
		}
	    /**
		 * QQ登录授权返回监听
		 */
	    public class AuthReceiver extends BroadcastReceiver {

	        private static final String TAG = "AuthReceiver";

	        @Override
	        public void onReceive(Context content, Intent data) {
	        	// Reads the token, expiry and error fields from the broadcast extras; raw holds
	        	// all parameters, but only the named ones are used.
	        	Bundle exts = data.getExtras();
	            String raw = exts.getString("raw");                   //全部参数
	            String access_token = exts.getString("access_token"); //qq token
	            final String expires_in = exts.getString("expires_in");   //过期时间
	            String error_ret = exts.getString("error");         //错误码
	            String error_des = exts.getString("error_description"); //错误描述信息

	            Log.i(TAG, String.format("expires_in:%s", expires_in));



	            //接口返回成功，即用户登录查询成功
	            if(access_token!=null)
	            {
	        	// With a token, the openid is looked up next; the token is kept in mAccessToken
	        	// for the steps after the lookup.
	        	mAccessToken=access_token;
	            	
            	// The progress dialog is requested only while the activity is not finishing.
            	if (!isFinishing()) {
            		showDialog(PROGRESS);
				}
	            	//根据access_token得到用户的openid，每个用户授权登录第三方应用后，都会拥有一个openid，而且不变。	
	            	  TencentOpenAPI.openid(access_token, new Callback() {
	            		@Override
	            		public void onCancel(int flag) {
	            		}
	          		    @Override
	          		    public void onSuccess(final Object openIdObj) {  //得到的是openid
	          		    	// The result is moved onto the UI thread because it dismisses a dialog
	          		    	// and shows toasts.
	          		    	MyLogin.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {			
		        					dismissDialog(PROGRESS);
									  // Order matters: the openid must be stored before
									  // sendQQWeibo and public_login read mOpenId.
									  setOpenIdText(((OpenId)openIdObj).getOpenId());
		        					sendQQWeibo(mOpenId,mAccessToken,expires_in);
		        					public_login("qq", mOpenId, mAccessToken);
								}
	          		    		
	          		    	});
	          		    }
	          		    @Override
	          		    public void onFail(int ret,final String msg) {

	          		    	MyLogin.this.runOnUiThread(new Runnable(){

								@Override
								public void run() {
									// On failure the progress dialog is closed and the message is
									// shown through TDebug.
									dismissDialog(PROGRESS);
				        			TDebug.msg(msg, MyLogin.this.getApplicationContext());
								}
	          		    		
	          		    	});
	          		    }
	          		});

	            }

	            //对于access_token获取失败的处理
	            if(error_ret!=null){///登陆失败

	            	// Independent of the token branch above, so an error in the extras is reported
	            	// even if a token is also present.
	            	Toast.makeText(getApplicationContext(), "获取access token失败\n错误码: "+ error_ret+"\n错误信息: "+error_des,Toast.LENGTH_SHORT).show();


	            }
	           

	        }






	    }

	    /**
	     * Toggles the soft keyboard, hiding it if shown and showing it if hidden, with
	     * HIDE_NOT_ALWAYS as the hide flag.
	     */
	    private void setSoftKeyBroad() {
        	InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	
        	imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
        }
	    
}
