/*
 * Screen that asks the server to send a password-reset email for a typed user name and shows the
 * server's reply as a toast. Tapping send shows a spinner dialog, then one second later it reads
 * the field, calls forget_password and maps each known reply string to a message. Only a "true"
 * reply closes the screen, and every path dismisses the dialog.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.sdk.My_API;

public class ForgetPassword extends BaseActivity{

	private Button returnBut,OkBut;//返回、发送按钮
	private EditText account;//用户名
	private ProgressDialog mdialog;// 进度条
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forget_password);
		account=(EditText)findViewById(R.id.forget_account);
		returnBut=(Button)findViewById(R.id.forget_returnBut);
		OkBut=(Button)findViewById(R.id.forget_OkBut);
		MyListener listener=new MyListener();
		returnBut.setOnClickListener(listener);
		OkBut.setOnClickListener(listener);
	}
	/**
	 * One listener serves both buttons and tells them apart by comparing the clicked view with the
	 * stored button fields.
	 */
	class MyListener implements View.OnClickListener{

		public void onClick(View v) {
			if(v==returnBut){
				finish();
			}else if(v==OkBut){
				mdialog = ProgressDialog.show(ForgetPassword.this, "","正在发送....", true);
				// The Handler is bound to the thread running onClick, so the delayed run()
				// executes on that thread and can touch the dialog and show toasts directly.
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						String accountStr=account.getText().toString();
						// An empty field skips the request entirely and only closes the dialog and
						// warns.
						if(!accountStr.equals("")){
							My_API api=new My_API();
							String response=null;
							try {
								// A thrown exception leaves response null, which leads below to
								// the dialog being dismissed with no toast at all.
								response=api.forget_password(accountStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.i("Response",""+response);
							if(response!=null){
								if(response.equals("true")){
									Toast.makeText(ForgetPassword.this, "重置密码邮件发送成功", Toast.LENGTH_SHORT).show();
									mdialog.dismiss();
									finish();
								}else if(response.equals("false")){
									Toast.makeText(ForgetPassword.this, "未找到用户或者用户被屏蔽", Toast.LENGTH_SHORT).show();
									mdialog.dismiss();
								}else if(response.equals("\"Username Length Error\"")){
									Toast.makeText(ForgetPassword.this, "用户名的长度不合法(2－20个字符)", Toast.LENGTH_SHORT).show();
									mdialog.dismiss();
								}else if(response.equals("\"Username Error\"")){
									Toast.makeText(ForgetPassword.this, "用户名的格式不合法", Toast.LENGTH_SHORT).show();
									mdialog.dismiss();
								}else{
									// The text from index 8 up to the first "]]" is shown as the
									// failure reason; a reply without it is shown whole.
									String s=response.indexOf("]]")>=8?response.substring(8, response.indexOf("]]")):response;
									Toast.makeText(ForgetPassword.this, "重置密码邮件发送失败("+s+")", Toast.LENGTH_LONG).show();
									mdialog.dismiss();
								}
							}else{
								mdialog.dismiss();
							}
						}else{
							mdialog.dismiss();
							Toast.makeText(ForgetPassword.this, "内容不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				}, 1000);
			}
		}
	}
}
