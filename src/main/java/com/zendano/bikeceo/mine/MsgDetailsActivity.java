/*
 * Shows the details of one message. init reads the type, id, recipient id and status from the
 * launching intent, shows a loading dialog and starts a worker thread. The worker marks an unread
 * message as read, fetches the message details and parses the JSON into fields, then signals the
 * handler. The handler copies those fields into the views on the main thread and dismisses the
 * dialog. A reply bar, shown only for the "message" type, sends the typed text to the recipient.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgDetailsActivity extends BaseActivity {
	private String type = null;
	private String id = null;						//消息id
	private String rec_uid = null;					//收件人id
	private String remind_status = null;			//消息状态
	
	private String avatar = null;
	private String user_name = null;
	private String create_time = null;
	private String content = null;
	
	private Button btnReturn = null;
	private Button btnSend = null;
	
	private ImageView headImage = null;
	private TextView tvUserName = null;			//名称
	private TextView tvTime = null;				//时间
	private TextView tvContent = null;			//消息
	private EditText etMsg = null;
	private LinearLayout lySend = null;
	
	private ProgressDialog mdialog;
	private My_API api = new My_API();
	
	private BikeCeoApp app = null;
	private String uid = null;
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	/**
	 * Created along with the activity, so it is bound to the main thread's looper, and updateUI
	 * can touch views from here; the message content is ignored.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateUI();
			// mdialog is assigned in init before the worker starts, so it exists by the time this
			// signal arrives.
			mdialog.dismiss();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_detailse);
		app=(BikeCeoApp) getApplication();
		uid = app.getUid();
		init();
	}
	
	private void init(){
		type = getIntent().getStringExtra("type");
		id = getIntent().getStringExtra("id");
		rec_uid = getIntent().getStringExtra("rec_uid");
		remind_status = getIntent().getStringExtra("remind_status");
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		mdialog = ProgressDialog.show(this, "", "加载中...", true);
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}
	
	private void initView(){
		btnReturn = (Button)findViewById(R.id.btn_msg_details_return);
		btnSend = (Button)findViewById(R.id.btn_msg_send);
		
		headImage = (ImageView)findViewById(R.id.img_msg_details_head);
		tvUserName = (TextView)findViewById(R.id.tv_msg_details_username);
		tvTime = (TextView)findViewById(R.id.tv_msg_details_time);
		tvContent = (TextView)findViewById(R.id.tv_msg_details_content);
		etMsg = (EditText)findViewById(R.id.et_msg_send);
		lySend = (LinearLayout)findViewById(R.id.ly_msg_send);
		// A null type, or any type other than "message", hides the reply bar.
		if(type!=null&&type.equals("message")){
			lySend.setVisibility(View.VISIBLE);
		}else{
			lySend.setVisibility(View.GONE);
		}
		
		MyLitener listener = new MyLitener();
		btnReturn.setOnClickListener(listener);
		btnSend.setOnClickListener(listener);
	}
	
	private void update(){
		try {
			// Only status "0" triggers the read mark; if that call fails, the error is printed and
			// the details are still fetched.
			if(remind_status!=null&&remind_status.equals("0")){
				api.setMsgHasRead(id);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String str = null;
		try {
			str = api.getMsgDetails(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed or empty fetch leaves every field null, so updateUI skips all the views.
		if(str!=null&&!str.equals("")){
			acvtivity_Json(str);
		}
	}
	
	/**
	 * avatar is optional, but a missing user_name, create_time or content throws JSONException,
	 * which stops parsing; fields assigned before that point keep their values.
	 */
	private void acvtivity_Json(String str){
		try {
			JSONObject jobj = new JSONObject(str);
			if (jobj.has("avatar")) {
				avatar = jobj.getString("avatar");
				}
			user_name = jobj.getString("user_name");
			String time = jobj.getString("create_time");
			if(time!=null&&!time.equals("")){
				// create_time arrives as a numeric string, for example "1500", which becomes 1500L
				// before Tool formats it for display.
				Long time1 = Long.valueOf(time);
				create_time = new Tool().get_publish_Time(time1);
			}
			content = jobj.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void updateUI(){
		// Each view is filled only when its field was parsed, so a partial parse still shows what
		// it got.
		if(avatar!=null&&!avatar.equals("")&&headImage!=null){
			imgDownloader.download(avatar, headImage);
		}
		if(tvUserName!=null&&user_name!=null){
			tvUserName.setText(user_name);
		}
		if(tvTime!=null&&create_time!=null){
			tvTime.setText(create_time);
		}
		if(tvContent!=null&&content!=null){
			tvContent.setText(content);
		}
	}
	
	class MyRunnable implements Runnable{
		@Override
		public void run() {
			update();
			// Sent once update returns, whatever the fetch outcome, so the dialog is dismissed
			// even when nothing loaded.
			handler.sendEmptyMessage(1);
		}
	}
	
	class MyLitener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == btnSend){
				String msg = etMsg.getText().toString();
				String str = null;
				try {
					// This runs on the main thread and sends the current user's uid, the
					// recipient, the text and this message's id.
					str = api.sendPrivateMsg(uid,rec_uid,msg,id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(str!=null&&!str.equals("")){
					// Only the literal reply "false" counts as failure; any other non-empty reply
					// clears the input, and a null or empty reply shows no toast.
					if(str.equals("false")){
						Toast.makeText(MsgDetailsActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
					}else{
						etMsg.setText("");
						Toast.makeText(MsgDetailsActivity.this, "消息发送成功", Toast.LENGTH_SHORT).show();
					}
				}
			}else if(v == btnReturn){
				finish();
			}
		}
		
	}
	
}
