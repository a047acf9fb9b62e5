/*
 * Final step of publishing a ride event. It takes the title, route file name, route length, start
 * time, places and contacts passed in the Intent from the previous step, and adds the gathering
 * city, total time, mileage and description typed here. It then sends them all through
 * Activity_API.saveActivity on a separate thread. That thread reports back through handler with
 * message 0 for failure or 1 for success, so toasts and the progress dialog are handled on the
 * thread that built the activity. On success it closes itself and both earlier steps through their
 * static instance fields.
 */
package com.zendano.bikeceo.riding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Activity_API;
import com.zendano.toolpackage.Tool;

import java.text.DecimalFormat;

public class CreatHuodong2Activity extends BaseActivity {

	BikeCeoApp app = null;
	
	private String title = null;
	private String kml = null;
	private String start_time = null;
	private String gather_place = null;
	private String dest_place = null;
	private String qq = null;
	private String tel = null;
	private int routeLen =0; //里程长度
	
	private Button btnReturn = null;
	private Button btnCreate = null;
	
	private EditText etGatherCity = null;
	private EditText etTotalTime = null;
	private EditText etMileage = null;
	private EditText etDesc = null;
	
	private String sGatherCity = null;
	private String sTotalTime = null;
	private String sMileage = null;
	private String sDesc = null;
	private String sKmlFile = null;
	
	private ProgressDialog mdialog = null;
	
	private Activity_API api = new Activity_API();
	
	/**
	 * Pattern keeps at least one integer digit and exactly one decimal, so a route length of 500
	 * is shown as "0.5".
	 */
	DecimalFormat df2 = new DecimalFormat("###0.0");	//格式化小数
	
	/**
	 * Written by the worker thread in create_activity and read by handler when it shows the
	 * failure toast.
	 */
	private String errMsg = null;
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				Toast.makeText(getApplicationContext(), "发布活动失败  "+errMsg, Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == 1){
				onStartSuccess();
			}
			// Runs for both outcomes, so the dialog opened in createActivity is always closed once
			// a message arrives.
			if(mdialog != null)
				mdialog.dismiss();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_huodong_step3);
		init();
	}
	
	private void init(){
		app = (BikeCeoApp)getApplication();
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		kml = intent.getStringExtra("kml");
		// Defaults to 0 when the extra is missing; then initView leaves the mileage field for the
		// user to fill.
		routeLen =  getIntent().getIntExtra("route_len", 0);
		start_time = intent.getStringExtra("start_time");
		gather_place = intent.getStringExtra("gather_place");
		dest_place = intent.getStringExtra("dest_place");
		qq = intent.getStringExtra("qq");
		tel = intent.getStringExtra("tel");
		initView();
	}
	
	private void initView(){
		btnReturn = (Button)findViewById(R.id.btn_create_activity2_return);
		btnCreate = (Button)findViewById(R.id.btn_create_activity_now);
		etGatherCity = (EditText)findViewById(R.id.et_activity_gather_city);
		etTotalTime = (EditText)findViewById(R.id.et_activity_total_time);
		etMileage = (EditText)findViewById(R.id.et_activity_mileage);
		etDesc = (EditText)findViewById(R.id.et_activity_desc);
		
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnCreate.setOnClickListener(listener);
		
		if(routeLen > 0){
			// Divided by 1000 before display, e.g. 12300 becomes "12.3".
			String sMileage = df2.format((float)routeLen / (float)1000);
			etMileage.setText(sMileage);//自动设置路线长度
		}
	}
	
	private void createActivity(){
		sGatherCity = etGatherCity.getText().toString();
		sTotalTime =etTotalTime.getText().toString();
		sMileage =etMileage.getText().toString();
		sDesc = etDesc.getText().toString();
		
		// The route path is set only when a route name was passed; otherwise sKmlFile stays null
		// and is sent as null.
		if(!MyGlobal.isStringNull(kml)){
			sKmlFile = app.getAppDir() + "/data/kml/"+kml;
		}
		// Indeterminate and non-cancelable until handler dismisses it after the upload thread
		// reports.
		mdialog = ProgressDialog.show(CreatHuodong2Activity.this, "", "发布中...", true);
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}
	
	private void create_activity(){
		
		// Cleared first so an earlier failure's text is not shown for this attempt.
		errMsg = null;
		
		String response = null;
		try{
			String uid = app.getUid();
			// Arguments are positional, and the nulls fill slots this screen does not collect. If
			// this call throws, response stays null and shutdownConnection is skipped.
			response = api.saveActivity(null, uid, title, sGatherCity, dest_place, start_time, gather_place, null, sMileage, sTotalTime, sDesc, null, sKmlFile, qq, tel);
			api.shutdownConnection();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// A response that is null-like or the literal "false" counts as failure, and errMsg takes
		// that response for the toast. Any other text counts as success.
		if(MyGlobal.isStringNull(response) || response.equals("false")){//返回null或false，发布失败，返回错误信息。
			errMsg = response;
			handler.sendEmptyMessage(0);
		}
		else{
			handler.sendEmptyMessage(1);
		}
		
	}
	
	/**
	 * Finishing the two earlier steps as well returns the user to the screen that started the
	 * flow.
	 */
	private void onStartSuccess(){
		Toast.makeText(getApplicationContext(), "您的"+title+"活动已经发布成功", Toast.LENGTH_SHORT).show();
		finish();
		//同时关闭上一页，和上二页。
		if(CreateHuodong1Activity.instance != null)
			CreateHuodong1Activity.instance.finish();
		if(CreateHuodongActivity.instance != null)
			CreateHuodongActivity.instance.finish();
	}
	
	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == btnReturn){
				finish();
			}
			else if(v == btnCreate){
				// Publishing starts only when a network connection is reported; otherwise a toast
				// is shown and nothing is sent.
				Tool tool = new Tool();//判断当前有无网络
				boolean isConnection = tool.isConnection(getApplicationContext());
				if(isConnection)
					createActivity();
				else
					Toast.makeText(CreatHuodong2Activity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class MyRunnable implements Runnable{
		public void run() {
			create_activity();
		}
	}

}
