/*
 * Registers a new account from four inputs: email, nickname, password and confirmation. A tap on
 * the register button snapshots the fields, rejects empty input, shows a progress dialog and
 * starts a worker thread. The worker calls My_API.saveMyInfo, stores the reply in the shared
 * response field, and sends a message to the handler. On the UI thread the handler runs
 * onResponse, then closes the dialog. A numeric reply is stored as the uid and opens ZhuCeFinish.
 * Any other reply becomes a toast. Separate helpers check email and password through Validate_API
 * when a field loses focus.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.My_API;
import com.zendano.sdk.Validate_API;

public class ZhuCe extends BaseActivity {
	private EditText passWordText;
	private EditText confirm_passwordText;
	private EditText emailText;
	private EditText etNick;
	private Button btnZhuCe;
	private Button btnReturn = null;
	private ProgressDialog mdialog;
	private BikeCeoApp app = null;
	private String uid = null;
	private String password;
	private String confirm_password;
	private String email;
	private String nick;
	/**
	 * Only MyEditTextListener sets these three flags, each to true when its field passes its
	 * check, and nothing in this class resets them to false.
	 */
	private boolean can_next1=false;
	private boolean can_next2=false;
	private boolean can_next3=false;
	/**
	 * Written by MyRunnable on the worker thread and read by onResponse on the UI thread, after
	 * the handler message has passed it across.
	 */
	private String response = null;
	private My_API api = new My_API();
	/**
	 * Built while the activity is being constructed on the main thread, so handleMessage runs
	 * there; msg.what is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// onResponse runs before the dismiss and may call finish(), and the dismiss still runs
			// afterward because finish() only schedules the close.
			onResponse();
			if(mdialog != null)
				mdialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuce);

		app = (BikeCeoApp) this.getApplication();
		uid = app.getUid();

		emailText = (EditText) findViewById(R.id.zhuce_email);// 电子邮箱输入控件
		passWordText = (EditText) findViewById(R.id.zhuce_passWord);
		confirm_passwordText = (EditText) findViewById(R.id.zhuce_confirm_password);
		etNick = (EditText) findViewById(R.id.et_zhuce_my_nick);
		
		emailText.setHint("请输入您的邮箱");
		etNick.setHint("请输入6-20位字符或3-10个汉字");
		passWordText.setHint("请输入6-20位字符");
		confirm_passwordText.setHint("请输入6-20位字符");
		
		btnZhuCe = (Button) findViewById(R.id.btn_zhuce);// 注册的按钮
		btnReturn = (Button) findViewById(R.id.btn_zhuce_fanhui);

		// 注册
		btnZhuCe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getValues();
				// Empty input is rejected before any dialog or network call, so nothing else needs
				// cleaning up on this path.
				if(MyGlobal.isStringNull(email) || MyGlobal.isStringNull(nick) || MyGlobal.isStringNull(password) || MyGlobal.isStringNull(confirm_password)){
					Toast.makeText(ZhuCe.this, "注册内容不能为空", Toast.LENGTH_SHORT).show();						
					return;
				}
				
				mdialog = ProgressDialog.show(ZhuCe.this, "", "正在注册...", true);
				
				// Runs the request off the UI thread, and only the handler message brings the
				// result back to the UI.
				Thread thread = new Thread(new MyRunnable());
				thread.start();
			}
		});

		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});
	}

	/**
	 * errCode must be non-null, since it comes only from onResponse after the empty check. Known
	 * codes are matched with their quotes: for example, "\"Email Exists\"" shows the email-taken
	 * text. An unmatched code is shown raw after the generic failure prefix.
	 */
	private void onErrMsg(final String errCode) {
		String errMsg = null;
		if (errCode.equals("\"Require Email\"")) {
			errMsg = "邮件为空";
		}else if (errCode.equals("\"Email Error\"")) {
			errMsg = "邮件格式不合法";
		}else if (errCode.equals("\"Email Exists\"")) {
			errMsg = "邮件已经存在";
		} else if (errCode.equals("\"Require Username\"")) {
			errMsg = "昵称为空";
		}else if (errCode.equals("\"Username Length Error\"")) {
			errMsg = "昵称长度不合法";
		} else if (errCode.equals("\"Username Error\"")) {
			errMsg = "昵称格式不合法";
		} else if (errCode.equals("\"Username Exists\"")) {
			errMsg = "昵称已经存在";
		} else if (errCode.equals("\"Require Password\"")) {
			errMsg = "密码为空";
		} else if (errCode.equals("\"Password Length Error\"")) {
			errMsg = "密码长度不合法（6－20个字符）";
		} else if (errCode.equals("\"Require Confirm Password\"")) {
			errMsg = "重复密码为空";
		} else if (errCode.equals("\"Confirm Password Error\"")) {
			errMsg = "重复密码和密码不一致";
		}
		if(errMsg == null)
			errMsg = "注册失败:" + errCode;
		if(errMsg != null)
			Toast.makeText(ZhuCe.this, errMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * A numeric response is taken as the new account's uid and stored in the app. ZhuCeFinish is
	 * shown, this screen closes, and the login page opens if BicycleTravelActivity.instance is
	 * set. A null or empty response shows nothing.
	 */
	private void onResponse(){
		if (!MyGlobal.isStringNull(response)) {
			// Checked before the numeric test and without regard to case, so "FALSE" also counts
			// as failure.
			if(response.equalsIgnoreCase("false")){
				Toast.makeText(ZhuCe.this, "注册失败", Toast.LENGTH_SHORT).show();
			}else if(MyGlobal.isNumeric(response)){
				Toast.makeText(ZhuCe.this, "注册成功", Toast.LENGTH_SHORT).show();
				app.setUid(response);
				startActivity(new Intent(ZhuCe.this, ZhuCeFinish.class).putExtra("uid", response));
				finish();
				// Runs after finish() has been called, so the login page is asked for while this
				// screen is closing.
				if(BicycleTravelActivity.instance != null)
					BicycleTravelActivity.instance.jump2LoginPage();
			}else{
				onErrMsg(response);
			}
		}
	}
	
	/**
	 * Every value is reset to null first, so a field whose view is missing stays null instead of
	 * keeping text from an earlier tap.
	 */
	private void getValues(){
		email = null;		
		password= null;
		confirm_password= null;
		nick = null;
		
		if(emailText != null)
			email = emailText.getText().toString();		
		if(etNick != null)
			nick = etNick.getText().toString();
		if(passWordText != null)
			password = passWordText.getText().toString();
		if(confirm_passwordText != null)
			confirm_password=confirm_passwordText.getText().toString();
	}
	/**
	 * Also overwrites the email field as a side effect. Returns null when the validation call
	 * throws.
	 */
	public String Validate_email() {
		String response = null;
		email = emailText.getText().toString();
		Validate_API validate_API = new Validate_API();
		try {
			response = validate_API.email_validate(email);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	
	/**
	 * Like Validate_email, it overwrites the password field and returns null when the call throws.
	 */
	public String Validate_password() {
		String response = null;
		password = passWordText.getText().toString();
		
		Validate_API validate = new Validate_API();
		try {
			response = validate.password_validate(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
		
	}
	
	/**
	 * Checks a field only when it loses focus. For the password, any non-null reply except the
	 * length error counts as a pass, so can_next2 becomes true.
	 */
	class MyEditTextListener implements View.OnFocusChangeListener {

				
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == emailText && !v.hasFocus()) {
				String response = Validate_email();
				Log.i("response", "" + response);
				if(response == null){
					emailText.setError("无网络链接");
				}else if (response.equals("\"Email Error\"") )
					emailText.setError("邮件格式不合法");
				else if (response.equals("\"Exists\"") )
					emailText.setError("邮件已经存在");
				else if(response.equals("\"OK\""))
					can_next1=true;
				}			
			else if (v == passWordText && !v.hasFocus()) {
					String response = Validate_password();
					if(response != null){
						if (response.equals("\"Password Length Error\"") )
							passWordText.setError("密码长度不合法（6－20个字符");
						else
							can_next2=true;
					}else
						passWordText.setError("无网络链接");
					
			}else if (v == confirm_passwordText && !v.hasFocus()) {
					// Checked locally against the current password text, with no server call, and
					// the result is written to the confirm_password field.
					confirm_password = confirm_passwordText.getText().toString();
					String password = passWordText.getText().toString();
	
					if (confirm_password.equals(password) )
						can_next3=true;
					else
						confirm_passwordText.setError("重复密码和密码不一致");
			}else
				return;
		}		
	}

	class MyRunnable implements Runnable {

		@Override
		public void run() {
			// Cleared first so that if saveMyInfo throws, onResponse sees null and shows nothing,
			// not the reply from the previous attempt.
			response = null;
			try {
				response = api.saveMyInfo(email, nick, password, confirm_password, null, null, null, null, null, null, null);				
			} catch (Exception e) {
				e.printStackTrace();
			}			
			// Always sent, even after an exception, so the dialog is closed on every path.
			handler.sendEmptyMessage(1);
		}
	}
	
	// 返回键的监听

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts, because a repeat count of 0 skips auto-repeats. Back
		// opens MyLogin with a fade and closes this screen, not just popping the stack.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, MyLogin.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
