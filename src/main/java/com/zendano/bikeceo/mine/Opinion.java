/*
 * Collects a feedback text and an email address and sends them, with the user's name, through the
 * feedback API. On creation the activity reads the uid from the application object and starts a
 * thread whose only work is to send a message to handler, so getUserInfo runs on the thread that
 * owns handler and stores userName. The submit listener checks both fields, shows a progress
 * dialog and posts the feedback call one second later, then maps the response text to an error on
 * the email field or a toast.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.sdk.My_API;
import com.zendano.sdk.User_API;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈 Activity
 * */
public class Opinion extends BaseActivity {
	
	private EditText email, content;
	private Button submit, returnBut;
	private ProgressDialog mdialog;
	private String submitContent;
	/**
	 * Filled by getUserInfo; it stays null if the lookup failed or has not finished, and is then
	 * passed to feedback as null.
	 */
	private String userName;
	private String userEmail;
	
	
	private BikeCeoApp app = null;
	
	private String uid = null;
	
	private User_API user_Api = new User_API();
	private My_API myApi = new My_API();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.opinion);
		
		app = (BikeCeoApp)getApplication();
		uid = app.getUid();
		
		email = (EditText) findViewById(R.id.opinion_email);
		content = (EditText) findViewById(R.id.opinion_content);
		submit = (Button) findViewById(R.id.opinion_submit);
		returnBut = (Button) findViewById(R.id.opinion_ReturnBut);
		//通过线程获取用户信息
		Thread thread = new Thread(new MyRunnable());
		thread.start();
		
		returnBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userEmail = email.getText().toString();
				submitContent = content.getText().toString();
				if (!userEmail.equals("") && !submitContent.equals("")) {
					mdialog = ProgressDialog.show(Opinion.this, "", "正在提交...", true);
					
					// This Handler is created on the UI thread, so the posted runnable and the
					// network call inside it run there after a 1000 ms delay, while the dialog is
					// showing.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							String response = null;
							Log.i("userName", "" + userName);
							try {
								//调用反馈api
								response = myApi.feedback(userEmail, userName, "feedback@mail.example", "1", "意见反馈android", submitContent);
								Log.i("response", response);
							} catch (Exception e) {
								
								e.printStackTrace();
							}
							
							if (response != null){
								// The API answer is matched as raw text: the quoted string "Email
								// Error" marks a bad address, the bare word true marks success,
								// and anything else is reported as a network failure; a null
								// response, left by an exception, only closes the dialog.
								if (response.equals("\"Email Error\"")) {
									email.setError("邮箱格式不合法");
									mdialog.dismiss();
									email.setFocusable(true);
									email.setFocusableInTouchMode(true);
									email.requestFocus();
									email.requestFocusFromTouch();
								}else if (response.equals("true")) {
									Toast.makeText(Opinion.this, "您的反馈已提交，感谢对单车掌柜的支持", Toast.LENGTH_LONG).show();
									mdialog.dismiss();
								}else {
									Toast.makeText(Opinion.this, "提交失败,请检查网络后重试", Toast.LENGTH_LONG).show();
									mdialog.dismiss();
								}
								
							}else {
								mdialog.dismiss();
							}
						}
					}, 1000);
					
				} else {
					// Both checks run independently, so when both fields are empty each gets an
					// error and focus ends on content, which requests it last.
					if (userEmail.equals("")) {
						email.setError("邮箱不能为空");
						email.setFocusable(true);
						email.setFocusableInTouchMode(true);
						email.requestFocus();
						email.requestFocusFromTouch();
						
					}
					
					if (submitContent.equals("")) {
						content.setError("意见内容不能为空");
						content.setFocusable(true);
						content.setFocusableInTouchMode(true);
						content.requestFocus();
						content.requestFocusFromTouch();
					}
					
				}
			}
		});
		
		
		
	}
	
	/**
	 * Any message runs getUserInfo, whatever its what value; the handler belongs to the thread
	 * that created the activity.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			getUserInfo();
			
		}
		
	};
	
	
	
	/**
	 * A response of false means no user info; otherwise the JSON object's user_name is kept, and a
	 * parse error leaves userName unchanged.
	 */
	public void getUserInfo() {
		String response = null;
		JSONObject json = null;
		
		try {
			response = user_Api.getUserInfo(uid);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		if (response != null) {
			if (!response.equals("false")) {
			try {
					json = new JSONObject(response);
					userName = json.getString("user_name");
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			
			}
		}
	}
	
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			
		}
		
	}

	
}
