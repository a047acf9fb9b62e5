/*
 * Loads the signed-in user's four bike equipment fields into a form and saves the edited values
 * back. The load and the save each run on a new background thread; both share the model fields and
 * report to one main-thread handler, with msg.what 0 for a load and 1 for a save. A load fills the
 * form only when the reply parses. A successful save closes the settings tab if it is open, asks
 * the travel screen to go to its login page, and finishes this activity.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.json.JSONObject;

public class UpdateEquipmentActivity extends BaseActivity {
	
	BikeCeoApp app = null;

	private Button btnReturn = null;
	private Button btnUpdate = null;
	
	private EditText etName = null;
	private EditText etFrame = null;
	private EditText etBrake = null;
	private EditText etDriver = null;
	
	/**
	 * Shared across threads: getEquipment writes these on a worker and updateUI reads them; update
	 * writes them on the main thread before updateEquipment reads them on a worker.
	 */
	private String modelName = null;
	private String modeFrame = null;
	private String modeBrake = null;
	private String modeDriver = null;

	private ProgressDialog mdialog = null; 
	private My_API api = new My_API(); 
	private boolean bGetEquipment = false;
	private boolean bUpdateOk = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_equipment);
		app = (BikeCeoApp) getApplication();
		init();
	}
	
	private void init(){
		initView();
		get();
	}
	
	private void initView(){
		etName = (EditText)findViewById(R.id.et_equipment_update_bike_name);
		etFrame = (EditText)findViewById(R.id.et_equipment_update_frame);
		etBrake = (EditText)findViewById(R.id.et_equipment_update_brake);
		etDriver = (EditText)findViewById(R.id.et_equipment_update_driver);
		
		btnReturn = (Button)findViewById(R.id.btn_equipment_update_return);
		btnUpdate = (Button)findViewById(R.id.btn_equipment_update);
		
		btnReturn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				finish();
			}			
		});
		btnUpdate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				update();
			}			
		});
	}
	
	private void get(){
		// Loading starts as soon as the view is built; handler dismisses this dialog once message
		// 0 arrives.
		mdialog = ProgressDialog.show(this, "", "加载中...", true);
		Thread t = new Thread(new MyRunnable());
		t.start();	
	}
	
	private void update(){
		modelName = etName.getText().toString();
		modeFrame = etFrame.getText().toString();
		modeBrake = etBrake.getText().toString();
		modeDriver = etDriver.getText().toString();
		// All four fields are required; if any is empty by MyGlobal.isStringNull, the save stops
		// before any dialog or thread starts.
		if(MyGlobal.isStringNull(modelName) || MyGlobal.isStringNull(modeFrame)
			|| MyGlobal.isStringNull(modeBrake) || MyGlobal.isStringNull(modeDriver)){
			Toast.makeText(UpdateEquipmentActivity.this, "设备资料不能为空！", Toast.LENGTH_SHORT).show();	
		}else{
			mdialog = ProgressDialog.show(this, "", "更新中...", true);
			Thread t = new Thread(new MyRunnable1());
			t.start();	
		}
	}
	
	Handler handler = new Handler(){			
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// No saved equipment, an error reply and a parse failure all lead to this same
				// message.
				if(!bGetEquipment){
					Toast.makeText(UpdateEquipmentActivity.this, "您还没有设置设备哦！", Toast.LENGTH_SHORT).show();
				}else{				
					updateUI();
				}
			}else if(msg.what == 1){
				if(bUpdateOk){
					Toast.makeText(UpdateEquipmentActivity.this, "装备信息修改成功！", Toast.LENGTH_SHORT).show();	
					//从骑行页跳转登录
					if(MyTabSheZhi.instance != null){
						MyTabSheZhi.instance.finish();		
					}
					if(BicycleTravelActivity.instance != null){
						BicycleTravelActivity.instance.jump2LoginPage();	
					}
					UpdateEquipmentActivity.this.finish();	
				}else{
					Toast.makeText(UpdateEquipmentActivity.this, "更新设备失败！", Toast.LENGTH_SHORT).show();	
				}
			}
			
			// Runs for both message kinds and closes whichever dialog was shown last.
			if(mdialog != null){
				mdialog.dismiss();
			}
		}			
	};
	
	private void updateUI(){
		// Only non-empty values overwrite the form, so an empty field from the server keeps the
		// layout's own text.
		if((etName != null) && !MyGlobal.isStringNull(modelName)){
			etName.setText(modelName);
		}
		if((etFrame != null) && !MyGlobal.isStringNull(modeFrame)){
			etFrame.setText(modeFrame);
		}
		if((etBrake != null) && !MyGlobal.isStringNull(modeBrake)){
			etBrake.setText(modeBrake);
		}
		if((etDriver != null) && !MyGlobal.isStringNull(modeDriver)){
			etDriver.setText(modeDriver);
		}		
	}
	
	class MyRunnable implements Runnable {     

		public void run() {   
			getEquipment();

			handler.sendEmptyMessage(0);
		}  
	}
	
	private void getEquipment(){
		String uid = app.getUid();
		bGetEquipment = false;
		try {
			String result = api.getEquipment(uid);
			// Loading counts as success for a non-empty reply other than "false" that holds all
			// four fields.
			if(!MyGlobal.isStringNull(result) && !result.equals("false")){
				JSONObject obj = new JSONObject(result);
				// If a later key is missing, the fields read before it keep their new values, but
				// bGetEquipment stays false, so updateUI does not run.
				modelName = obj.getString("model_name");
				modeFrame = obj.getString("frame_model");
				modeBrake = obj.getString("brake_system");
				modeDriver = obj.getString("drive_system");
				
				bGetEquipment = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class MyRunnable1 implements Runnable {     

		public void run() {   
			updateEquipment();

			handler.sendEmptyMessage(1);
		}  
	}
	
	private void updateEquipment(){
		String uid = app.getUid();
		bUpdateOk = false;
		try {
			String result = api.updateEquipment(uid, modelName, modeFrame, modeBrake, modeDriver);
			// Only the exact reply "true" counts as saved, a stricter rule than the load's, which
			// accepts any non-empty reply other than "false".
			if(!MyGlobal.isStringNull(result) && result.equals("true")){
				bUpdateOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
