/*
 * Second step of publishing a ride event. It receives the title, route file name and route length
 * from the first step. It gathers a start time chosen in a date-time dialog, the gathering place,
 * the destination, and a QQ number and phone number. The contact fields are prefilled from the
 * "bk_curr_user" preferences when a user id exists. After validation the contacts are saved back
 * to those preferences and everything is forwarded to CreatHuodong2Activity. The static instance
 * lets that final step close this screen after a successful publish.
 */
package com.zendano.bikeceo.riding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.DateTimePickDialogUtil;
import com.zendano.bikeceo.common.MyGlobal;

public class CreateHuodong1Activity extends BaseActivity {

	/**
	 * Set in init and read by CreatHuodong2Activity so it can finish this screen after publishing.
	 */
	public static CreateHuodong1Activity instance = null;
	BikeCeoApp app = null;
	
	private String title = null;
	private String kmlName = null;
	private int routeLen =0; //里程长度
	
	private Button btnReturn = null;
	private Button btnNext = null;
	private TextView tvStartTime = null;
	private EditText etGatherPlace = null; //集合地点
	private EditText etDestPlace = null; //目的地
	private EditText etCractQQ = null; //联系qq
	private EditText etCractTel = null; //联系电话
	
	private String sTel = null;
	private String sQQ = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_huodong_step2);
		init();
	}
	
	private void init(){
		app = (BikeCeoApp)getApplication();
		instance = this;
		title = getIntent().getStringExtra("title");
		kmlName = getIntent().getStringExtra("kml");
		routeLen =  getIntent().getIntExtra("route_len", 0);
		initView();
		// initView must run first because the picker and contact setup use the views it looks up.
		initTimePicker();
		initContact();
	}
	
	private void initContact(){
		getUserInfoLocal();
		if(!MyGlobal.isStringNull(sTel))
			etCractTel.setText(sTel);
		if(!MyGlobal.isStringNull(sQQ))
			etCractQQ.setText(sQQ);
	}
	
	private void initView(){
		btnReturn = (Button)findViewById(R.id.btn_create_activity1_return);
		btnNext = (Button)findViewById(R.id.btn_create_activity_next1);
		tvStartTime = (TextView)findViewById(R.id.tv_activity_start_time);
		etGatherPlace = (EditText)findViewById(R.id.et_activity_gather_place);
		etDestPlace = (EditText)findViewById(R.id.et_activity_dest_place);
		etCractQQ = (EditText)findViewById(R.id.et_activity_cract_qq);
		etCractTel = (EditText)findViewById(R.id.et_activity_cract_tel);
		
	
		
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		
	}
	
	/**
	 * 时间选择器设置初始值，和监听选择事件
	 */
	private void initTimePicker(){
		// The dialog starts from the text currently shown and writes the chosen time back into
		// tvStartTime, which the Next handler later reads as start_time.
		tvStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTime = tvStartTime.getText().toString();
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						CreateHuodong1Activity.this,strTime);
				dateTimePicKDialog.dateTimePicKDialog(tvStartTime);
			}
		});
	}
	
	/**
	 * 从本地读取已保存的联系方式（电话、QQ），始终返回false
	 */
	private boolean getUserInfoLocal(){
		// Preferences are read only when a user id is present. A missing key leaves sTel or sQQ
		// null, so initContact leaves that field empty.
		String uid = app.getUid();
		if(!MyGlobal.isStringNull(uid)){
			SharedPreferences sharedPreferences = getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);
			 if(sharedPreferences != null){
				
				if(sharedPreferences.contains("tel")){
					sTel = sharedPreferences.getString("tel", "");
				}
				if(sharedPreferences.contains("qq")){
					sQQ = sharedPreferences.getString("qq", "");
				}
			 }
		}
		return false;
	}
	
	
	/**
	 * 保存设置
	 */
	public void saveUserInfoLocal(){
		// Only non-empty values are written, so leaving a field blank keeps the stored value. For
		// example, a blank QQ with a filled phone overwrites only "tel".
		SharedPreferences sharedPreferences= getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE); 
	    SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
	    if(editor != null){
	    	if(!MyGlobal.isStringNull(sTel))
	    		editor.putString("tel", sTel);
			if(!MyGlobal.isStringNull(sQQ))
				editor.putString("qq", sQQ);
			
			// commit writes synchronously on this thread before the next screen starts.
			editor.commit();//提交修改
	    }
	}
	
	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == btnReturn){
				finish();
			}
			else if(v == btnNext){
				String start_time = tvStartTime.getText().toString();
				String sGatherPlace = etGatherPlace.getText().toString();
				String sDestPlace = etDestPlace.getText().toString();
				String sContactQQ = etCractQQ.getText().toString();
				String sContactTel = etCractTel.getText().toString();
				// Updated before validation so that saveUserInfoLocal stores exactly what was
				// typed.
				sTel = sContactTel;//重置新联系方式
				sQQ = sContactQQ;//重置新联系方式
				
				//开始时间、集合地、目的地均不能为空
				if(!(MyGlobal.isStringNull(start_time)
						|| MyGlobal.isStringNull(sGatherPlace)
						|| MyGlobal.isStringNull(sDestPlace))){
					
					// At least one of QQ or phone is required; the other may be empty.
					if(MyGlobal.isStringNull(sContactQQ) && MyGlobal.isStringNull(sContactTel)){
						Toast.makeText(getApplicationContext(), "需要留下QQ 或手机号才能发布哦!", Toast.LENGTH_SHORT).show();
					}
					else{

						// Saved only after all checks pass, so rejected input never reaches the
						// preferences.
						saveUserInfoLocal();
						
						Intent intent = new Intent(CreateHuodong1Activity.this,CreatHuodong2Activity.class);
						intent.putExtra("title", title);
						intent.putExtra("kml", kmlName);
						intent.putExtra("start_time", start_time);
						intent.putExtra("gather_place", sGatherPlace);
						intent.putExtra("dest_place", sDestPlace);
						intent.putExtra("qq", sContactQQ);
						intent.putExtra("tel", sContactTel);
						// The route length from the first step is passed through unchanged so the
						// last step can prefill the mileage.
						intent.putExtra("route_len", routeLen);
						startActivity(intent);
					}
				}
				else{
					//弹出提示框
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateHuodong1Activity.this);   
					builder.setTitle("提示！");   
					builder.setMessage("请设置开始时间,填写集合地,目的地");   
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
						}
					
					});  
					builder.show();
				}
			}
		}
	}

}
