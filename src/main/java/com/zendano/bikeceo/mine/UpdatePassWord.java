/*
 * Lets the signed-in user change their password on the server and reports the result as a toast.
 * The uid is read from the application once, when the screen is created. Pressing OK shows a
 * progress dialog, then posts a runnable one second later on a Handler built on the UI thread.
 * That runnable reads the three fields, calls My_API.update_password, and matches the reply
 * against known server codes. Every branch closes the dialog, and only the literal reply "true"
 * closes the screen.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.sdk.My_API;

public class UpdatePassWord extends BaseActivity {
	private EditText oldpassword;
	private EditText newpassword;
	private EditText twicepassword;
	private Button  returnBut;
	private Button OkBut;
	private ProgressDialog mdialog;
	private BikeCeoApp app = null;
	/**
	 * Copied from BikeCeoApp in onCreate, so a login change after this screen opens is not seen
	 * here.
	 */
	private String uid = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password);
		
		app = (BikeCeoApp)this.getApplication();
		uid = app.getUid();
		  oldpassword=(EditText)findViewById(R.id.update_password_oldpass);
		  newpassword=(EditText)findViewById(R.id.update_password_newpass);
		  twicepassword=(EditText)findViewById(R.id.update_password_twicepass);
		  OkBut=(Button)findViewById(R.id.update_password_Ok);
		  returnBut=(Button)findViewById(R.id.update_password_returnBut);
		  returnBut.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					finish();
				}
		  });
		  // Each tap shows a new dialog and schedules its own request, so repeated taps can send
		  // several requests.
		  OkBut.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
			    	mdialog = ProgressDialog.show(UpdatePassWord.this, "", "正在修改...", true);
					// A Handler made with no arguments on the UI thread runs the runnable on that
					// same thread, which lets it touch the dialog, fields and toasts directly.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
						// The fields are read when the delayed runnable runs, not at tap time, so
						// edits typed during the one-second wait are sent.
						String oldStr=oldpassword.getText().toString();
							String newStr=newpassword.getText().toString();
							String twiceStr=twicepassword.getText().toString();
							My_API api=new My_API();
							
							// Stays null if the request throws; a null response shows a failure
							// message, and a null uid only closes the dialog.
							String response = null;
							try {
								response = api.update_password(uid,oldStr,newStr,twiceStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(response != null && uid != null){
								// Error codes are matched with their surrounding double quotes, as
								// JSON string bodies, so a reply of "\"Password Incorrect\"" with
								// its quotes hits the incorrect-old-password branch.
								if(response.equals("\"Account not found\"")){
								mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "未找到对应的用户信息", Toast.LENGTH_SHORT).show();
								}
								else if(response.equals("\"Require Old Password\"")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "旧密码为空", Toast.LENGTH_SHORT).show();
								}
								else if(response.equals("\"Old Password Length Error\"")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "旧密码长度不对", Toast.LENGTH_SHORT).show();
								}
								else if(response.equals("\"Password Incorrect\"")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "旧密码不正确", Toast.LENGTH_SHORT).show();
								}
								else if(response.equals("\"Require Password\"")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "新密码为空", Toast.LENGTH_SHORT).show();
								}
								
								else if(response.equals("\"Password Length Error\"")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "新密码长度不合法（6－20个字符）", Toast.LENGTH_SHORT).show();
								}
								else if(response.equals("\"Require Confirm Password\"")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "重复密码为空", Toast.LENGTH_SHORT).show();
								}
								else if(response.equals("\"Confirm Password Error\"")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "重复密码和新密码不一致", Toast.LENGTH_SHORT).show();
								}
								else if(response.equals("true")){
									mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "修改成功", Toast.LENGTH_SHORT).show();
									finish();
								}
								else{
							         mdialog.dismiss();
									Toast.makeText(UpdatePassWord.this, "修改失败", Toast.LENGTH_SHORT).show();
								}
							}else{
						         mdialog.dismiss();
								if(response == null){
									Toast.makeText(UpdatePassWord.this, "修改失败", Toast.LENGTH_SHORT).show();
								}
							}							
							
						}
					},1000);
				}
			});
	}
}
