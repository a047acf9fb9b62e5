/*
 * First step of publishing a ride event. The user enters an event name and picks a route, either
 * by planning a new one in RoutePlanActivity (request code 1) or by choosing an existing file in
 * KmlFileListActivity (request code 0). onActivityResult shows the returned file name in tvKmlName
 * and keeps the returned route length. Next checks the name and passes the title, the displayed
 * route name and the length to CreateHuodong1Activity. The static instance lets the final step
 * close this screen.
 */
package com.zendano.bikeceo.riding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.tools.RoutePlanActivity;

public class CreateHuodongActivity extends BaseActivity {
	
	public static CreateHuodongActivity instance = null;
	BikeCeoApp app = null;
	
	private Button btnReturn = null;
	private Button btnNext = null;
	private Button btnCreateKml = null;
	private Button btnImportKml = null;
	
	private EditText etRideName = null;
	private TextView tvKmlName = null;
	private int routeLen =0; //里程长度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_huodong);
		init();
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only when it still points to this screen, so a newer instance is not lost.
		if(instance == this){
			instance = null;
		}
		super.onDestroy();
	}
	
	private void init(){
		instance = this;
		app = (BikeCeoApp)getApplication();
		initView();
		
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnCreateKml.setOnClickListener(listener);
		btnImportKml.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
	}

	private void initView(){
		etRideName = (EditText)findViewById(R.id.et_activity_name);
		tvKmlName = (TextView)findViewById(R.id.tv_kmlname_create_activity);
		btnReturn = (Button)findViewById(R.id.btn_create_activity_return);
		btnCreateKml = (Button)findViewById(R.id.btn_kml_create_create_activity);
		btnImportKml = (Button)findViewById(R.id.btn_kml_import_create_activity);
		btnNext = (Button)findViewById(R.id.btn_create_activity_next);
	}
	
	/**
	 * 创建KML文件
	 */
	private void createKml(){
		String title = etRideName.getText().toString();
		
		Intent intent = new Intent(CreateHuodongActivity.this, RoutePlanActivity.class);
		// The planner gets the ride title only when one has been typed.
		if(!MyGlobal.isStringNull(title))
			intent.putExtra("ride_title", title);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * 导入KML文件
	 */
	private void importKml(){
		Intent intent = new Intent(CreateHuodongActivity.this,KmlFileListActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * 获取子页面返回的路线文件名和路线长度
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		String kmlName;
		
		// Cancelled or failed results are ignored, so the previously chosen route and length stay.
		if(resultCode == Activity.RESULT_OK){
			//导入已有路线
			if(requestCode == 0)
			{
				kmlName = data.getStringExtra("kml_name");
				// The name and length are updated together only when a name comes back. Both
				// request codes are handled the same way.
				if(kmlName != null)
				{
					if(tvKmlName != null){
						tvKmlName.setText(kmlName);
					}
					routeLen = data.getIntExtra("route_len", 0);

				}
			}
			//创建新路线
			else if(requestCode == 1)
			{
				kmlName = data.getStringExtra("kml_name");
				
				if(kmlName != null)
				{
					if(tvKmlName != null){
						tvKmlName.setText(kmlName);
					}
					routeLen = data.getIntExtra("route_len", 0);

				}

			}
		}
	}
	
	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == btnReturn){
				finish();
			}
			else if(v == btnNext){
				String title = etRideName.getText().toString();
				if(MyGlobal.isStringNull(title)){
					Toast.makeText(getApplicationContext(), "活动名称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The route name is taken from the label, which is the only place the chosen file
				// name is kept.
				String kmlName = tvKmlName.getText().toString();
				Intent intent = new Intent(CreateHuodongActivity.this,CreateHuodong1Activity.class);
				intent.putExtra("title", title);
				intent.putExtra("kml", kmlName);
				intent.putExtra("route_len", routeLen);
				startActivity(intent);
			}
			
			// Checked separately from the return and Next branches; those buttons never match
			// here, so only one action runs per click.
			if(v == btnCreateKml)
			{
				createKml();
			}
			else if(v == btnImportKml)
			{
				importKml();
			}
		}
	}

}
