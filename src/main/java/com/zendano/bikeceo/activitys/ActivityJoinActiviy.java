/*
 * Shows the form for joining or leaving an activity and the list of people who have already
 * applied. onCreate takes the uid from the app, and init reads the intent extras. A MyRunnable
 * thread then loads the user's profile, checks whether this user has applied, and fetches the
 * applicant list. When it is done it sends message 1 to hanler, which on the UI thread dismisses
 * the progress dialog, fills or locks the form, and attaches the list adapter. The join button
 * branches on the stored response: "true" offers to leave, and "false" validates and submits the
 * form.
 */
package com.zendano.bikeceo.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityJoinActiviy extends BaseActivity {
	BikeCeoApp app = null;
	/**
	 * aid and fuid come from the intent; uid comes from the app and falls back to the "uid" extra
	 * when the app has none; hanler compares uid with fuid to detect the organizer.
	 */
	private String aid,fuid,uid;
	private Button btnReturn = null;
	private Button btnJoin = null;
	private EditText etUserName = null;
	private EditText telephone;
	private EditText qqNo;
	private RadioButton male;
	private RadioButton female;
	private MyListView listView;
	private List<Map<String,Object>> list = null;
	private Activity_API api = new Activity_API();
	private Article_API api1 = new Article_API();
	private My_API myApi = new My_API();
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * The profile values are filled on the background thread and shown by initUserUI; the click
	 * handler overwrites them with what was submitted, and saveUserInfoLocal persists them.
	 */
	private String sNick = null;
	private String sTel = null;
	private String sQQ = null;
	private String sGender = "0";
	private ProgressDialog mdialog;
	private boolean can_join;
	private boolean can_xialaSHUXIN;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong_join);
		app = (BikeCeoApp)getApplication();
		uid = app.getUid();
		init();
	}
	
	private void init() {
		Intent intent = getIntent();
		Bundle extr = intent.getExtras();
		// The launching intent must carry extras; with none, extr is null and this read throws.
		aid = extr.getString("aid");
		fuid = extr.getString("fuid");//发起人id
		if(uid==null){
			uid = extr.getString("uid"); 
		}
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		
		// The network calls run here off the UI thread; results reach the views only through
		// hanler's message.
		Thread t = new Thread(new MyRunnable());
		t.start();
		
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
			}

		});
	}
	
	private void initView() {
		etUserName = (EditText)findViewById(R.id.apply_activity_username);
		telephone = (EditText)findViewById(R.id.apply_activity_telephoneTxt);
		qqNo = (EditText)findViewById(R.id.apply_activity_qqTxt);
		male = (RadioButton)findViewById(R.id.apply_activity_maleRadio);
		female = (RadioButton)findViewById(R.id.apply_activity_femaleRadio);
		// Male is the default choice, matching the reset done after a successful join.
		male.setChecked(true);
		btnReturn = (Button)findViewById(R.id.btn_activity_join_return);
		btnJoin = (Button)findViewById(R.id.btn_acitvity_join);
		MyListener l = new MyListener();
		btnReturn.setOnClickListener(l);
		btnJoin.setOnClickListener(l);
		listView = (MyListView)findViewById(R.id.adapter_apply_activity_listView);
		listView.setDivider(null);
		// This dialog stays up until hanler handles the background thread's message.
		mdialog = ProgressDialog.show(ActivityJoinActiviy.this, "", "Loading. Please wait...", true);
	}
	
	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v==btnReturn){
				finish();
			}else if(v==btnJoin){
				// response stays null when the background check failed, and a tap then says so.
				// "true" means already applied, so the button offers to leave; "false"
				// means the user can apply.
				if(response==null){
					Toast.makeText(ActivityJoinActiviy.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
					return;
				}
				if(response!=null){
					if(response.equals("true")){
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityJoinActiviy.this);
						builder.setTitle("提示！");
						builder.setMessage("您确认退出活动吗?");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
									// exitLive runs before the unapply request, so a ride in
									// progress is closed on the server first.
									exitLive();
									try {
										if ("true".equals(api.unApplyActivity(aid, uid))) {
											Toast.makeText(ActivityJoinActiviy.this, "已成功退出活动", Toast.LENGTH_SHORT).show();
											finish();
											if (ActivityDetailsActivity.instance != null) {
												// The details screen, when it exists, is told the
												// user left so it can update itself.
												ActivityDetailsActivity.instance.onJoinResult(false);
											}
										} else {
											Toast.makeText(ActivityJoinActiviy.this, "退出活动失败", Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
							}
						});
						builder.setNegativeButton("取消",null);
						builder.show();
						return;
					}else if(response.equals("false")){
						try {
							String tel = telephone.getText().toString();
							String gender = null;
							String qq = qqNo.getText().toString();
							String name = etUserName.getText().toString();
							// Male maps to "1" and female to "0"; gender stays null only when
							// neither radio is checked.
							if (male.isChecked()) {
								gender = "1";
							}else if (female.isChecked()) {
								gender = "0";
							}
							if(name==null||name.equals("")||gender==null){
								Toast.makeText(ActivityJoinActiviy.this, "必填资料不完整", Toast.LENGTH_SHORT).show();
								return;
							}
							// At least one contact must be filled, so tel "" with qq "12345"
							// passes but both empty is rejected.
							if((qq==null||qq.equals(""))&&(tel==null||tel.equals(""))){
								Toast.makeText(ActivityJoinActiviy.this, "联系方式至少选填一项", Toast.LENGTH_SHORT).show();
								return;
							}
							// The fields are copied before the request, so they hold the submitted
							// values even when the request fails.
							sNick = name;
							sGender = gender;
							sTel = tel;
							sQQ = qq;
							String res = api.apply_activity(aid, uid, tel, gender, qq, name);
							// A null result throws here, and the catch below shows the same
							// failure toast.
							if(res.equals("true")){
								etUserName.setText("");
								qqNo.setText("");
								telephone.setText("");
								male.setChecked(true);
								Toast.makeText(ActivityJoinActiviy.this, "你已成功加入活动", Toast.LENGTH_SHORT).show();
								saveUserInfoLocal();
								finish();
								if (ActivityDetailsActivity.instance != null) {
									ActivityDetailsActivity.instance.onJoinResult(true);
								}
							}else {
								Toast.makeText(ActivityJoinActiviy.this, "加入活动失败", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ActivityJoinActiviy.this, "加入活动失败", Toast.LENGTH_SHORT).show();
						}

					}
				}
			}
		}
		
	}
	
	/**
	 * Asks the server for the current status and, when the riding state is 1, reads the ride log
	 * stats and reports a finished live ride under the aid from getAid.
	 */
	private void exitLive(){
		if(app!=null){
		app.getStatusFromServer();
		if(app.getRidingState() == 1){
			try {
			String uid = app.getUid();
			String kmlok = app.getAppDir()+"/data/kml/"+app.rideLog.getKmlName(uid)+".kml";
			app.rideLog.getData(uid);
			String routeLen = String.valueOf(app.rideLog.getMileage());
			String routeTime = String.valueOf(app.rideLog.getRouteTime());
			String maxSpd = String.valueOf(app.rideLog.getTopSpeed());
			String avgSpd = String.valueOf(app.rideLog.getAvgSpeed());
			String minAlt = String.valueOf(app.rideLog.getMinAltitude());
			String maxAlt = String.valueOf(app.rideLog.getMaxAltitude());
			// Epoch seconds shifted by the zone's raw offset; in UTC+8 the offset is 28,800,000
			// ms, so the value is 28,800 seconds below plain epoch seconds.
			long finishTime = (System.currentTimeMillis()-TimeZone.getDefault().getRawOffset())/1000;
			api1.finishLive(getAid(), uid,routeLen, routeTime, maxSpd, avgSpd, minAlt, maxAlt, kmlok, null, finishTime);
		}catch (Exception e) {
			e.printStackTrace();
		}
		}		
	}
	}

	/**
	 * Returns the "aid" of the user's current live ride, which can differ from this activity's aid
	 * field, or null on an empty response or any error.
	 */
	private String getAid(){
		String response = null;
		String aid = null;
		try {
			response = api1.getLiveDetails(uid);
			if(response!=null&&!response.equals("")){
				JSONObject jobj = new JSONObject(response);
				aid = jobj.getString("aid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aid;
	}
	
	class MyRunnable implements Runnable{

		@Override
		public void run() {
		    // The order matters: hanler reads the profile, response and list, so all three are set
		    // before the message is sent.
		    getUserInfo();
			is_or_not_apply();
			update();
			hanler.sendEmptyMessage(1);
		} 
		
	}
	
	/**
	 * Stores the raw reply in the response field, and leaves it null when the call throws.
	 */
	public void is_or_not_apply(){
		try {
			response = api.activity_is_or_not_apply(aid, uid);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Rebuilds list from the JSON reply, mapping "avatar" to "head"; a null or "false" reply
	 * leaves list as it was. A missing key stops the loop, and the rows already added are kept.
	 */
	public void update(){
		String response = null;
		try {
			response = api.get_apply_list(aid, "0", "100", "", "1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response!=null&&!response.equals("false")) {
			list = new ArrayList<Map<String,Object>>();
				try {
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0;i<jsonArray.length();i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						 Map<String,Object>  map = new HashMap<String, Object>();
						 map.put("name", jsonObj.getString("name"));
						 map.put("tel", jsonObj.getString("tel"));
						 map.put("qq", jsonObj.getString("qq"));
						 map.put("head", jsonObj.getString("avatar"));
						 list.add(map);
					}
					Log.i("list", ""+list.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * A fresh adapter reads the list field, which is set on the background thread before the
	 * message that leads here.
	 */
	public void setAdapter(){
		MybaseAdapter mybaseAdapter = new MybaseAdapter();
		listView.setAdapter(mybaseAdapter);
		mybaseAdapter.notifyDataSetChanged();
	}
	//显示登陆者的信息
	private void initUserUI()
	{
		// Only non-empty values are shown; a gender of "1" checks male, and any other non-empty
		// value checks female.
		if (!MyGlobal.isStringNull(sNick)) {
			etUserName.setText(sNick);
		}
		if (!MyGlobal.isStringNull(sGender)) {
			if (sGender.equals("1")) {
				male.setChecked(true);
			}else {
				female.setChecked(true);
			}			
		}
		if (!MyGlobal.isStringNull(sTel)) {
			telephone.setText(sTel);
		}
		if (!MyGlobal.isStringNull(sQQ)) {
			qqNo.setText(sQQ);
		}
	}
	
	/**
	 * Only the input fields are toggled; the join button keeps its own visibility.
	 */
	private void enableControls(boolean flag)
	{
		etUserName.setEnabled(flag);
		male.setEnabled(flag);
		female.setEnabled(flag);
		telephone.setEnabled(flag);
		qqNo.setEnabled(flag);
	}
	
	/**
	 * Reads the saved preferences first, then, because getUserInfoLocal returns false, fetches the
	 * account from the server, whose user_name and gender replace the saved ones.
	 */
	private void getUserInfo()
	{
		if (!getUserInfoLocal()) {
			try {
				String userData = myApi.get_my_accout(app.getUid());
				myApi.shutdownConnection();
				if (!MyGlobal.isStringNull(userData)) {
					JSONObject jobj = new JSONObject(userData);
					if (jobj.has("user_name")) {
						sNick = jobj.getString("user_name");
					}
					if (jobj.has("gender")) {
						sGender = jobj.getString("gender");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//从本地加载信息
	private boolean getUserInfoLocal()
	{
		// flag is never set to true here, so the caller always goes on to the server.
		boolean flag = false;
		String tempCode = app.getUid();
		// Preferences are read only when the app has a non-empty uid.
		if (!MyGlobal.isStringNull(tempCode)) {
			SharedPreferences sp = getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);				
			if (sp != null) {
				if (sp.contains("user_name")) {
					sNick = sp.getString("user_name", "");
				}
				if (sp.contains("gender")) {
					sGender = sp.getString("gender", "");
				}
				if (sp.contains("tel")) {
					sTel = sp.getString("tel", "");
				}
				if (sp.contains("qq")) {
					sQQ = sp.getString("qq", "");
				}
			}
		}
		return flag;
	}
	
	/**
	 * Writes only non-empty values, so a blank field leaves the earlier saved value in place;
	 * commit writes synchronously.
	 */
	public void saveUserInfoLocal()
	{
		SharedPreferences sp = getSharedPreferences("bk_curr_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (editor != null) {			
			if (!MyGlobal.isStringNull(sNick)) {
				editor.putString("user_name", sNick);
			}
			if (!MyGlobal.isStringNull(sGender)) {
				editor.putString("gender", sGender);
			}
			if (!MyGlobal.isStringNull(sTel)) {
				editor.putString("tel", sTel);
			}
			if (!MyGlobal.isStringNull(sQQ)) {
				editor.putString("qq", sQQ);
			}
			editor.commit();
		}
	}
	
	
	/**
	 * Written by the background thread and read by hanler and the click handler; it stays null
	 * until the check finishes and stays null when the check fails.
	 */
	String response = null;
	/**
	 * This Handler is built during activity creation on the UI thread, so handleMessage runs
	 * there.
	 */
	Handler hanler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mdialog.dismiss();
			// The organizer gets a locked form with a notice and no join button; uid must be
			// non-null here or this call throws.
			if(uid.equals(fuid)){
				btnJoin.setVisibility(View.GONE);
				etUserName.setText("发起人无需填写资料!");
				telephone.setText("发起人无需填写资料!");
				qqNo.setText("发起人无需填写资料!");
				btnJoin.setTextColor(Color.rgb(56, 56, 56));
				telephone.setTextColor(Color.rgb(56, 56, 56));
				qqNo.setTextColor(Color.rgb(56, 56, 56));
				enableControls(false);
			}else {
				// Someone who has already applied cannot edit the form, but the button stays so
				// they can leave.
				if("true".equals(response)){
					enableControls(false);
				}else {
					enableControls(true);
				}
				
				initUserUI();
			}
			setAdapter();
		};
	};
	
	class MybaseAdapter extends BaseAdapter{
		private  ViewHolder mHolder = null;
		@Override
		public int getCount() {
			// A null list, for example after a failed fetch, shows an empty list.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView==null){
				// The holder caches only the avatar ImageView; the other views are looked up on
				// every call.
				convertView = (LinearLayout)getLayoutInflater().inflate(R.layout.adapter_apply_list, null);
				mHolder = new  ViewHolder();
				mHolder.imgHeader = (ImageView)convertView.findViewById(R.id.img_adapter_apply_list_header);
				convertView.setTag(mHolder);
			}
			else {
				mHolder = (ViewHolder)convertView.getTag();
			}		
			LinearLayout lyUser = (LinearLayout)convertView.findViewById(R.id.ly_adapter_apply_list_join);
			LinearLayout lySponor = (LinearLayout)convertView.findViewById(R.id.ly_adapter_apply_list_sponor);
			// Every row shows the user layout and hides the sponsor layout.
			lySponor.setVisibility(View.GONE);
			lyUser.setVisibility(View.VISIBLE);
			TextView userName = (TextView)convertView.findViewById(R.id.tv_adapter_apply_list_user_name0);
			
			String heads = list.get(position).get("head").toString();
			
			// The avatar is downloaded only when its URL string is non-empty.
			if (mHolder.imgHeader != null &&!MyGlobal.isStringNull(heads)) {
				imgDownloader.download(heads, mHolder.imgHeader);
			}
		
			userName.setText(list.get(position).get("name").toString());
			return convertView;
		}
		 private class ViewHolder
		 {
			public ImageView imgHeader = null;
		 }
	}

}
