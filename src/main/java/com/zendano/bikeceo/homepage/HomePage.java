/*
 * Shows another rider's profile page: a header with avatar, name, follow and fan counts and total
 * ride mileage, a list of that rider's rides with pull-to-refresh and load-more, a follow/unfollow
 * toggle, and buttons that open related screens. The rider is picked by the "fuid" intent extra.
 * onCreate starts two worker threads. MyRunnable runs update(), which fills the header fields and
 * then signals handler to copy them into the views on the main thread. MyRunnableMileage and
 * MyRunnableUpdteMore build `list` through acvtivity_Json under listLock, and handlerMileage then
 * copies `list` into list_data, the list the adapter reads. bUpdateUp tells a full refresh apart
 * from an append.
 */
package com.zendano.bikeceo.homepage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.mine.DiaryActivity;
import com.zendano.bikeceo.mine.EquipmentActivity;
import com.zendano.bikeceo.mine.MyAttention;
import com.zendano.bikeceo.mine.MyFans;
import com.zendano.bikeceo.mine.MyFollows;
import com.zendano.bikeceo.mine.MyHuodongActivity;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.bikeceo.mine.SendPrivateMsgActivity;
import com.zendano.sdk.Homepage_Api;
import com.zendano.sdk.My_API;
import com.zendano.sdk.User_follow;
import com.zendano.toolpackage.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePage extends BaseActivity {
	/**
	 * Static, so every instance shares the value written by the most recent onCreate; update, the
	 * list loaders and each screen launched from here read it.
	 */
	public static String fuid = "";
	/**
	 * Set false in onCreate and back to true in onDestroy, so it reads false while an instance is
	 * between those two calls.
	 */
	public static boolean can_homepage = true;
	/**
	 * Header strings written by update() on a worker thread and read later by handler on the main
	 * thread.
	 */
	private String avatarUrl;
	private String usernameStr;
	private String followsStr;
	private String fansStr;
	private String rideMileage;
	/**
	 * Avatar decoded from the network in update(); stays null if loading fails, and then handler
	 * leaves the layout's own avatar in place.
	 */
	private Drawable drawable;
	private ImageView avatar;
	private Button returnBut,attentionBut;
	private TextView user_name;
	/**
	 * Taken from the intent and passed back to MyLogin by go_to_login.
	 */
	private int tab;
	
	private LinearLayout lyHeaderBg = null;
	private TextView tvMileage = null;
	private TextView tvMileageName = null;
	private TextView tvFollows = null;
	private TextView tvFollowsName = null;
	private TextView tvFans = null;
	private TextView tvFanName = null;
	private TextView tvMore = null;
	private TextView tvMyMileageSelected = null;
	private TextView tvMyFollowsSelected = null;
	private TextView tvMyFansSelected = null;
	private TextView tvMyMoreSelected = null;
	private Homepage_Api api = new  Homepage_Api();
	private My_API api1 = new My_API();
	/**
	 * True means the attention button will follow the rider, false means it will unfollow. It
	 * starts false, so until frineds_is_attention gets a reply a tap takes the unfollow branch.
	 */
	private boolean friendfollow = false;
	private User_follow followapi = new User_follow();
	
	private Button btnSendPrivateMsg = null;
	private BikeCeoApp app = null;
	/**
	 * Logged-in user's id, read once in onCreate; null skips the follow-state check and sends
	 * attention taps to the login dialog.
	 */
	private String uid = null;
	
	/**
	 * Both come from the intent; when remind_status is "0", update() marks the message remid_id as
	 * read.
	 */
	private String remid_id = null;;
	private String remind_status = null;
	
	private View popView = null;
	private PopupWindow pWindow = null;
	/**
	 * Replaced in onCreate by getDensity(); it scales the popup width (200) and its horizontal
	 * offset (120) from dp to pixels.
	 */
	private float density = 1.5f;
	private Button btnMyMileage = null;
	private Button btnFollows = null;
	private Button btnFans = null;
	private Button btnMyHayou = null;
	private Button btnMore = null;
	private Button btnMyShoucang = null;
	private Button btnMyZhuangbei = null;
	private Button btnMyHuodong = null;
	
	private TextView tvTitle = null;
	
	/**
	 * False for a full refresh, true for load-more. acvtivity_Json uses it to choose between
	 * replacing and appending to `list`, and setAdapter uses it to choose between rebinding and
	 * notifying.
	 */
	private boolean bUpdateUp = false;
	private int lastPosition = 0;
	private String lastId = null;
	/**
	 * `list` is built on worker threads and list_data is what the adapter shows; listLock guards
	 * both so the adapter never sees a half-built list.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	private final Object listLock = new Object();
	
	private XListView xlstView = null;
	private ProgressBar pbarLoading = null;
	private MyBaseAdapter adapter = null;
	/**
	 * Scroll offsets captured whenever scrolling comes to rest; setAdapter restores them after a
	 * load-more.
	 */
	private int scrolledX = 0;
	private int scrolledY = 0;
	/**
	 * Created on the main thread in initList, so the delayed refresh and load-more runnables run
	 * there.
	 */
	private Handler handler1 = null;
	
	private ImageView imgFollow = null;
	private TextView tvFollow = null;
	
	/**
	 * Created on the main thread as a field, so handleMessage may touch views. A null follow or
	 * fan count shows "0", an empty mileage keeps the layout text, and the title becomes the user
	 * name followed by "的主页".
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {	
			super.handleMessage(msg);			
			if(drawable!=null){
				avatar.setBackgroundDrawable(drawable);
			}
			user_name.setText(usernameStr);
			if(followsStr==null){
				tvFollows.setText("0");
			}else{
				tvFollows.setText(followsStr);
			}
			if(fansStr==null){
				tvFans.setText("0");
			}else{
				tvFans.setText(fansStr);
			}
			if(MyGlobal.isStringNull(rideMileage)==false){
				tvMileage.setText(rideMileage);
			}
			
			if(tvTitle!=null&&MyGlobal.isStringNull(usernameStr)==false){
				tvTitle.setText(usernameStr+"的主页");
			}
		}
	 };
	 
	/**
	 * Both loaders post here (what 0 for refresh, 1 for load-more) and msg.what is not read. A
	 * null or empty `list` leaves the shown rows untouched; either way the loading spinner is
	 * hidden afterwards.
	 */
	Handler handlerMileage = new Handler(){
		public void handleMessage(Message msg) {	
			super.handleMessage(msg);
			synchronized (listLock) {
			if(list!=null&&list.size()>0){
				if(list_data==null){
					list_data = new ArrayList<Map<String,Object>>();
				}
				if(list_data!=null){
					// Clear-and-copy under the lock, so list_data holds a snapshot that later
					// worker runs cannot change while the adapter draws.
					list_data.clear();
					list_data.addAll(list);
					setAdapter();
				}
			}
			}
			if(pbarLoading!=null&&pbarLoading.isShown()){
				pbarLoading.setVisibility(View.GONE);
			}
		}
	 };
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		
		app = (BikeCeoApp)getApplication();
		uid = app.getUid();
		can_homepage = false;
		density = getDensity();
		
		// The intent must carry extras, because getExtras returns null when there are none and the
		// reads below would then throw.
		Bundle intent=getIntent().getExtras();
		fuid  = intent.getString("fuid");
		tab = intent.getInt("tab");
		
		remid_id = intent.getString("remid_id");
		remind_status= intent.getString("remind_status");
		
		user_name = (TextView) findViewById(R.id.homepage_user_name);
		
		imgFollow = (ImageView)findViewById(R.id.img_add_follow);
		tvFollow = (TextView)findViewById(R.id.tv_add_follow);
		tvTitle = (TextView)findViewById(R.id.tv_homepage_title);
		
		lyHeaderBg = (LinearLayout)findViewById(R.id.ly_user_head);
		// Needs lyHeaderBg, so it runs after that lookup.
		loadBackground();
		
		tvMileage = (TextView)findViewById(R.id.tv_home_mileage);
		tvMileageName = (TextView)findViewById(R.id.tv_home_mymileage_name);
		tvFollows = (TextView)findViewById(R.id.homepage_follows);
		tvFollowsName =  (TextView)findViewById(R.id.tv_myfollows_name);
		tvFans = (TextView)findViewById(R.id.homepage_fans);
		tvFanName = (TextView)findViewById(R.id.tv_myfans_name);
		tvMore = (TextView)findViewById(R.id.tv_home_more_name);
		
		tvMyMileageSelected = (TextView)findViewById(R.id.tv_home_select_mileage);
		tvMyFollowsSelected = (TextView)findViewById(R.id.tv_home_select_myfollows);
		tvMyFansSelected = (TextView)findViewById(R.id.tv_home_select_myfans);
		tvMyMoreSelected = (TextView)findViewById(R.id.tv_home_select_my_more);

		avatar = (ImageView) findViewById(R.id.homepage_head);
		
		returnBut = (Button) findViewById(R.id.homepage_returnBut);
		attentionBut = (Button) findViewById(R.id.homepage_attention);
		btnSendPrivateMsg = (Button)findViewById(R.id.btn_send_private_msg);
		
		btnMyMileage = (Button)findViewById(R.id.btn_home_mileage);
		btnFollows =  (Button)findViewById(R.id.btn_home_follows);
		btnFans =  (Button)findViewById(R.id.btn_home_fans);
		btnMore =  (Button)findViewById(R.id.btn_home_more);
		
		xlstView = (XListView)findViewById(R.id.xlst_milleage_home_list);
		pbarLoading = (ProgressBar)findViewById(R.id.pbar_home_milleage_list_loading);
		
		// Creates the adapter, list_data and handler1 that the loader threads' results depend on,
		// so it must run before those threads start.
		initList();
		
		// Header and ride list load on separate threads, so either may finish first.
		Thread thread=new Thread(new MyRunnable());
		thread.start();
		
		Thread thread1 = new Thread(new MyRunnableMileage());
		thread1.start();
		
		// Runs on the calling thread and sets the follow icon, label and friendfollow from the
		// server's answer.
		if(uid != null){
			frineds_is_attention();
		}
		
		// The popup's buttons exist only after this inflation, which is why they are wired up
		// below behind null checks.
		initPopWindow();
		
		MyListener listener=new MyListener();
		
		returnBut.setOnClickListener(listener);
		attentionBut.setOnClickListener(listener);
		btnSendPrivateMsg.setOnClickListener(listener);
		
		btnMyMileage.setOnClickListener(listener);
		btnFollows.setOnClickListener(listener);
		btnFans.setOnClickListener(listener);
		btnMore.setOnClickListener(listener);
		
		if(btnMyZhuangbei!=null){
			btnMyZhuangbei.setOnClickListener(listener);
		}
		if(btnMyHuodong!=null){
			btnMyHuodong.setOnClickListener(listener);
		}
		if(btnMyShoucang!=null){
			btnMyShoucang.setOnClickListener(listener);
		}
	}
	
	private void initPopWindow() {
		popView = View.inflate(this, R.layout.pop_menu1, null);
		// Width is 200 dp in pixels; for example, density 2.0 gives 400 px.
		pWindow = new PopupWindow(popView,(int)(200 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with focusable and outside-touchable lets a tap outside
		// the popup, or the back key, dismiss it.
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		pWindow.setFocusable(true);
		pWindow.setOutsideTouchable(true);
		
		pWindow.update();
		
		if(popView!=null){
			btnMyZhuangbei = (Button)popView.findViewById(R.id.btn_pop_equipment);
			btnMyHuodong = (Button)popView.findViewById(R.id.btn_pop_huodong);
			btnMyShoucang = (Button)popView.findViewById(R.id.btn_pop_shoucang);
		}
	}
	
	/**
	 * Runs on the MyRunnable worker thread and only fills fields; views are updated afterwards by
	 * handler.
	 */
	private void update() {
		Log.i("fuid", "" + fuid);
		String response = null;
        try {
        	response = api.get_homepage_up(fuid, null, null);
        	
        } catch (Exception e) {
			e.printStackTrace();
		}
		 
		Log.i("response","" + response);
		 
		 // The literal reply "false" is treated as a failure, just like a null reply or a thrown
		 // call, and the header fields stay unset.
		 if(response != null && !response.equals("false")){
			 try {
				JSONObject obj = new JSONObject(response);
				avatarUrl = obj.getString("avatar");
				usernameStr = obj.getString("user_name");
				followsStr = obj.getString("follows");
				fansStr = obj.getString("fans");
				
				// Default shown when the JSON has no usable ride_mileage.
				rideMileage = "0.0";
				if(obj.has("ride_mileage")){
					String smileage = obj.getString("ride_mileage");
					if(MyGlobal.isStringNull(smileage)==false){
						// Locale.US symbols keep '.' as the decimal separator, so parseDouble can
						// read the formatted text back on any device locale. For example, "12.345"
						// formats to "12.3" and becomes "12.3km", while "5" formats to "5", parses
						// to 5.0 and becomes "5.0km".
						DecimalFormat    decimalFormat=new   DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
						double	fmileage= Double.valueOf(smileage);
						Double fmileageformat = Double.parseDouble(decimalFormat.format(fmileage));
						
						rideMileage = fmileageformat + "km";
					}
				}
				 
			 } catch (JSONException e) {
				e.printStackTrace();
			 }
		 }
		 Log.i("usernameStr","" + usernameStr);
   
		// Failure to open or decode leaves drawable as it was, and the finally block closes the
		// stream even when decoding throws.
		try {
			//加载头像
			 URL url2 =new URL(avatarUrl);
			 InputStream in = url2.openStream();
			 try {
	         	drawable = Drawable.createFromStream(in, "src");
			 } finally {
			 	in.close();
			 }
	        
	    } catch (MalformedURLException e) {
	         e.printStackTrace();
	    } catch (IOException e) {
	          e.printStackTrace();
	    }
		// Only status "0" triggers the call, using a fresh My_API instead of the api1 field; a
		// failure is only logged.
		if(remind_status!=null){
			if(remind_status.equals("0")){
				My_API api1 = new My_API();
				try {
					api1.setMsgHasRead(remid_id);
		        } catch (Exception e) {
					e.printStackTrace();
		        }
			}
		}
    }
    
    /**
     * The positive button sets MyLogin.is_homepage_login, passes fuid and tab, opens MyLogin and
     * finishes this page. The null negative listener just closes the dialog.
     */
    public void go_to_login(){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示！");
			builder.setMessage("您尚未登录!是否登陆？");
			
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			//跳转到登录界面  
					Intent intent = new Intent(HomePage.this,MyLogin.class);
					MyLogin.is_homepage_login = true;
					intent.putExtra("fuid", fuid);
					intent.putExtra("tab",tab);
					startActivity(intent);
					overridePendingTransition(R.anim.fade,R.anim.hold);
					  finish();
			}
			});
			
			builder.setNegativeButton("取消", null);
			builder.show();
			
	}
    
    /**
     * A reply of "true" means the rider is already followed, so the UI shows the followed state
     * and the next tap unfollows; any other non-null reply shows the follow state. A null reply
     * changes nothing. shutdownConnection runs whatever the outcome.
     */
    public void frineds_is_attention(){
    	String response = null;
		try {
			 response = followapi.is_or_un_follow(uid, fuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(response != null){
			Log.i("response", "" + response);
			if(response.equals("true")){
				imgFollow.setImageResource(R.drawable.followed);
				tvFollow.setText("取消关注");
				friendfollow = false;
			}else{
				imgFollow.setImageResource(R.drawable.unfollow);
				tvFollow.setText("加关注");
				friendfollow = true;
			}
		}
	    
	    followapi.shutdownConnection();
    }
    
    @Override
    protected void onDestroy() {
    	// Restored before the background bitmap is released and before super.onDestroy.
    	can_homepage = true;
    	releaseBackground();
    	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean flag = true;
	    // Only the first back press (repeat count 0) finishes the page and reports the key as
	    // handled; held repeats and other keys go to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	        finish();
	    } else {
	        flag = super.onKeyDown(keyCode, event);
	    }
	    
	    return flag;
    }
    
    /**
     * Greys every tab label (86,86,86) and hides every indicator; the click handler then
     * highlights the single chosen tab in black.
     */
    private void resetTabs(){
    	tvMileageName.setTextColor(Color.rgb(86,86,86));
		tvFollowsName.setTextColor(Color.rgb(86,86,86));
		tvFanName.setTextColor(Color.rgb(86,86,86));
		tvMore.setTextColor(Color.rgb(86,86,86));
		
		tvMyMileageSelected.setVisibility(View.INVISIBLE);
		tvMyFollowsSelected.setVisibility(View.INVISIBLE);
		tvMyFansSelected.setVisibility(View.INVISIBLE);
		tvMyMoreSelected.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Also sets up the item-click, scroll and pull listeners; the adapter itself is attached only
     * when the first data arrives, in setAdapter.
     */
    private void initList(){
		handler1 = new Handler();
		list_data = new ArrayList<Map<String, Object>>();
		adapter = new MyBaseAdapter();
		
		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Without a connection a toast is shown and nothing is opened.
				Tool tool = new Tool();
		    	boolean isConnection = tool.isConnection(getApplicationContext());
		      	if(isConnection){
		      		// the list header occupies the first position
		      		position = position-1;
			    	// A tap on the header gives -1 after the shift and is ignored; any other
			    	// position indexes list_data, the same list the adapter draws.
			    	if(position>=0 ){
			    		Intent intent = new Intent(HomePage.this,DiaryActivity.class);
				    	String aid = (list_data.get(position)).get("aid").toString(); 
				    	String fuid = (list_data.get(position)).get("fuid").toString(); 
				    	String is_kml = (list_data.get(position)).get("is_kml").toString();
				    	
				    	intent.putExtra("aid", aid);
						intent.putExtra("fuid", fuid);
						intent.putExtra("is_kml",is_kml);
						startActivity(intent);
						overridePendingTransition(R.anim.fade,R.anim.hold);
			    	}
		        }else{
		        	Toast.makeText(HomePage.this,"无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();        	
		        }
			}
		});
		
		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrolledX = xlstView.getScrollX();
					scrolledY = xlstView.getScrollY();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		// 设置可以上拉加载更多数据
		xlstView.setPullLoadEnable(true);
		// 添加下拉刷新和上拉加载的监听器
		xlstView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Waits 2000 ms, then starts a full reload. onLoad runs right after the thread
				// starts, so the refresh indicator stops then, not when the data arrives.
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
		    	       	boolean isConnection = tool.isConnection(getApplicationContext());
		    	      	if(isConnection){
		    	      		Thread thread=new Thread(new MyRunnableMileage());
						    thread.start();
		    	        }else{
		    	        	Toast.makeText(HomePage.this,"无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();        	
		    	        }
						
						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				// Same delay and timing as onRefresh, but starts MyRunnableUpdteMore, which
				// appends rows after the last shown id.
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
		    	       	boolean isConnection = tool.isConnection(getApplicationContext());
		    	      	if(isConnection){
		    	      		Thread thread=new Thread(new MyRunnableUpdteMore());
						    thread.start();
		    	        }else{
		    	        	Toast.makeText(HomePage.this,"无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();        	
		    	        }
						
						onLoad();
					}
				}, 2000);
			}
		});

		 
	}
  
  //刷新后回调的
	private void onLoad() {
		// Stops both indicators, because this method is shared by refresh and load-more.
		xlstView.stopRefresh();
		xlstView.stopLoadMore();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
    	String date = dateFormat.format(new Date());
    	
		xlstView.setRefreshTime(date);
	}
	
	//设置列表适配器
	private void setAdapter() {
		// After a load-more, the list is scrolled back to the saved offsets and only notified, so
		// the view keeps its place. Otherwise setAdapter rebinds, which shows the list from the
		// top.
		if (xlstView != null) {
			if (bUpdateUp && scrolledX != -1 && scrolledY != -1) {
				xlstView.scrollTo(scrolledX, scrolledY);
				//通知已改变数据，以更新视图和选中位置
				adapter.notifyDataSetChanged(); 
			} else {
				xlstView.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Reloads the list from the start and posts what 0 to handlerMileage.
	 */
	class MyRunnableMileage implements Runnable{
		public void run() {
			updateMileageList();
			handlerMileage.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Appends the next rows and posts what 1 to handlerMileage.
	 */
	class MyRunnableUpdteMore implements Runnable{
		public void run() {
			updateMore();
			handlerMileage.sendEmptyMessage(1);
		}
	}
	
	// 刷新全部的里程列表
 	private synchronized void updateMileageList() {
 		// Synchronized on the activity, so a refresh and a load-more never parse at the same time.
 		// An empty fuid sends no request, and with a null response `list` is left as it was.
 		bUpdateUp = false;
 		String response = null;
 		try {
 			if(MyGlobal.isStringNull(fuid)==false){
 				response = api1.getMyMilleageList(fuid, "0","10", null);
	        } 
 		} catch (Exception e) {
			e.printStackTrace();
		}
 		if (response != null) {
			acvtivity_Json(response);
		}
	}

 	// 获取更多的列表
 	private synchronized void updateMore() {
 		// Set before parsing so acvtivity_Json appends rather than replaces.
 		bUpdateUp = true;
 		String response = null;
 		
 		try {
 			synchronized (listLock) {
 			lastPosition = list_data.size();
 			// The last shown row's "id" is the paging key. With an empty list_data, get(-1)
 			// throws, the catch logs it, and no request is made.
 			lastId = list_data.get(list_data.size() - 1).get("id").toString();
 			}
 			
 			if(MyGlobal.isStringNull(fuid)==false){
 				response = api1.getMyMilleageList(fuid, "0", "10",lastId);
 			} 
 		} catch (Exception e) {
			e.printStackTrace();
		}
 		if (response != null) {
			acvtivity_Json(response);
		}
	}
 	
 	// 解析JSON
 	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void acvtivity_Json(String response) {
 		synchronized (listLock) {
 		// A refresh starts a new `list`. A load-more appends to the existing one, which already
 		// holds every shown row because handlerMileage copied it into list_data.
 		if (!bUpdateUp) {
			list = new ArrayList<Map<String, Object>>();
		}
		try {
			JSONArray jsonArray = new JSONArray(response);
			// On malformed JSON the loop stops at the bad item; rows parsed before it stay in
			// `list`.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = (JSONObject) jsonArray.getJSONObject(i);
				Map map = new HashMap<String, Object>();
				
				map.put("aid", item.getString("aid"));
				map.put("title", item.getString("title"));
				// The server's "uid" is stored as "fuid", the key the item-click handler reads.
				map.put("fuid",item.getString("uid"));
				
				String is_kml = "0";
				if(item.has("is_kml")){
					 is_kml = item.getString("is_kml");
				}
				map.put("is_kml",is_kml);
				
				map.put("id",item.getString("id"));
				
				String totalMileage = "0.0km";
				String smileage = item.getString("mileage");
				if(MyGlobal.isStringNull(smileage)==false){
					DecimalFormat    decimalFormat=new   DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
					// Divided by 1000 before formatting; for example, "12345" becomes 12.345,
					// formats to "12.3" and is stored as "12.3km". An empty value keeps "0.0km".
					double	fmileage= Double.valueOf(smileage)/1000;
					Double fmileageformat = Double.parseDouble(decimalFormat.format(fmileage));
					
					totalMileage = fmileageformat + "km";
				}
				
				map.put("mileage",totalMileage);
				
				String create_time = item.getString("create_time");
				String date = "";
				// An empty create_time leaves the date empty, and the adapter then skips setting
				// it.
				if(create_time!=null&&create_time.equals("")==false){
					 Tool publish = new Tool();
			         date = publish.get_publish_Time1(Long.valueOf(create_time));
				}
				map.put("date", date);
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
 		}
	}
 	
 	
	private void loadBackground() {
		if(lyHeaderBg!=null){
			try {
				// If decoding runs out of memory, the header keeps no custom background and a
				// collection is requested instead.
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.top2);
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				lyHeaderBg.setBackgroundDrawable(bd);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
	}

	private void releaseBackground() {
		if(lyHeaderBg!=null){
			// The cast expects the BitmapDrawable set by loadBackground. The background is cleared
			// before the bitmap is recycled, so the view never draws a recycled bitmap.
			BitmapDrawable bd = (BitmapDrawable)lyHeaderBg.getBackground();
			lyHeaderBg.setBackgroundResource(0);
			if (null!=bd) {
				bd.setCallback(null);
				bd.getBitmap().recycle();
				System.gc();
			}
		}
	}

 	
 	
 	private float getDensity(){
		float density = 1.5f;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Replaces the 1.5 default with the display's real scale factor, for example 2.0 on an
		// xhdpi screen.
		density = dm.density;
		return density;
	}
 	
 	private void onMore(View view){
		if(pWindow != null&&view!=null){
			// Drops below the anchor and shifts left by 120 dp; for example, density 1.5 gives
			// -180 px.
			pWindow.showAsDropDown(view, -(int)(120 * density), 0);
		}
	}
	

    /**
     * Single listener for every button; it dispatches by comparing the clicked view with the
     * stored button fields.
     */
    class MyListener implements View.OnClickListener{
		public void onClick(View v) {
			if(v == returnBut){
				finish();
			}else if(v == attentionBut){
				
				// Checks the application's current uid first. The uid field, read in onCreate,
				// then decides between the follow flow and the login dialog.
				if(MyGlobal.isStringNull(app.getUid())){
		    		Toast.makeText(HomePage.this, "登陆后才能关注哦", Toast.LENGTH_SHORT).show();
		    	}else{
		    	  if(uid != null){
		    		Log.i("ID",uid + "," + fuid);
					if(uid.equals(fuid)){
						Toast.makeText(HomePage.this, "不能关注自己", Toast.LENGTH_SHORT).show();
					}else{
						Log.i("friendfollow","" + friendfollow);
						
						if(friendfollow){
							String response = null;
							try {
								response =followapi.follow_user(uid, fuid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.i("关注","" + response);
							
							if(!MyGlobal.isStringNull(response)){
								// Any reply containing "true" counts as success, "false" means
								// already following, other text is a failure, and an empty reply
								// shows nothing.
								if(response.equals("true")||response.contains("true")){
									Toast.makeText(HomePage.this, "关注成功", Toast.LENGTH_SHORT).show();
									imgFollow.setImageResource(R.drawable.followed);
									tvFollow.setText("取消关注");
									friendfollow = false;
								}else if(response.equals("false")){
									Toast.makeText(HomePage.this, "已关注", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(HomePage.this, "关注失败", Toast.LENGTH_SHORT).show();
								}
							}
						}else{
							String response = null;
							try {
								response = followapi.unfollow_user(uid, fuid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.i("取消","" + response);
							if(response != null){
								// Only the exact reply "true" counts as an unfollow; any other
								// non-null reply shows the failure toast.
								if(response.equals("true")){
									Toast.makeText(HomePage.this, "取消了关注", Toast.LENGTH_SHORT).show();
									imgFollow.setImageResource(R.drawable.unfollow);
									tvFollow.setText("加关注");
									friendfollow = true;
								}else{
									Toast.makeText(HomePage.this, "取消关注失败", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				 }else{
					go_to_login();
				 }
			  }
	    	}else if( v == btnSendPrivateMsg){
	    		if(MyGlobal.isStringNull(app.getUid())){
		    		Toast.makeText(HomePage.this, "登陆后才能发送私信哦", Toast.LENGTH_SHORT).show();
		    	}else{
		    		Intent intent = new Intent(HomePage.this,SendPrivateMsgActivity.class);
		    		// The recipient is the viewed rider; usernameStr is null until update() has
		    		// parsed the header.
		    		intent.putExtra("recv_uid",fuid);
			    	intent.putExtra("recv_user",usernameStr);
					startActivity(intent);
		    	}
	    	} else if(v == btnMyZhuangbei){
				// Each popup entry opens its screen for the viewed rider with is_homepage set,
				// then dismisses the popup.
				Intent intent = new Intent(HomePage.this,EquipmentActivity.class);
				intent.putExtra("uid",fuid);
				intent.putExtra("is_homepage", true);
				startActivity(intent);
				HomePage.this.overridePendingTransition(R.anim.fade,R.anim.hold);
				if(pWindow!=null&&pWindow.isShowing()){
					pWindow.dismiss();
				}
				
			} else if(v == btnMyHuodong){
				Intent intent = new Intent(HomePage.this,MyHuodongActivity.class);
				intent.putExtra("uid",fuid);
				intent.putExtra("is_homepage", true);
				startActivity(intent);
				HomePage.this.overridePendingTransition(R.anim.fade,R.anim.hold);
				if(pWindow!=null&&pWindow.isShowing()){
					pWindow.dismiss();
				}
			}else if(v == btnMyShoucang){
				Intent intent = new Intent(HomePage.this,MyAttention.class);
				intent.putExtra("uid",fuid);
				intent.putExtra("is_homepage", true);
				startActivity(intent);
				HomePage.this.overridePendingTransition(R.anim.fade,R.anim.hold);
				if(pWindow!=null&&pWindow.isShowing()){
					pWindow.dismiss();
				}
			}else if(v == btnMyMileage){
				// The mileage tab only changes the highlight, because its list is already on this
				// page.
				resetTabs();
				tvMileageName.setTextColor(Color.rgb(0,0,0));
				tvMyMileageSelected.setVisibility(View.VISIBLE);
			}else if(v == btnFollows){
				resetTabs();
				tvFollowsName.setTextColor(Color.rgb(0,0,0));
				tvMyFollowsSelected.setVisibility(View.VISIBLE);
				
				Intent intent = new Intent(HomePage.this,MyFollows.class);
				intent.putExtra("uid",fuid);
				intent.putExtra("is_homepage", true);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
			}else if(v == btnFans){
				resetTabs();
				tvFanName.setTextColor(Color.rgb(0,0,0));
				tvMyFansSelected.setVisibility(View.VISIBLE);
				
				Intent intent = new Intent(HomePage.this,MyFans.class);
				intent.putExtra("uid",fuid);
				intent.putExtra("is_homepage", true);
				startActivity(intent);
				overridePendingTransition(R.anim.fade,R.anim.hold);
			}else if(v == btnMore){
				resetTabs();
				tvMore.setTextColor(Color.rgb(0,0,0));
				tvMyMoreSelected.setVisibility(View.VISIBLE);
				
				onMore(v);
			}
		}
    }
    
    /**
     * Loads the header, then posts to handler so the views are filled on the main thread.
     */
    class MyRunnable implements Runnable{
		public void run() {
			update();
			handler.sendEmptyMessage(1);
		}
		
	 }
    
    /**
     * Reads list_data directly. getItem and getItemId return placeholders, so the click handler
     * indexes list_data itself.
     */
    class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_data.size();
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
			// Reuses recycled rows and inflates only when none is given.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_milleagelist, null);
			}
			
			TextView tv_date = (TextView) convertView.findViewById(R.id.tv_adapter_milleage_list_date);
			TextView tv_title = (TextView) convertView.findViewById(R.id.tv_adapter_milleage_list_title);
			TextView tv_km = (TextView) convertView.findViewById(R.id.tv_adapter_milleage_list_km);

			String sDate = (list_data.get(position)).get("date").toString();
			String sTitle = (list_data.get(position)).get("title").toString();
			String sKm = (list_data.get(position)).get("mileage").toString();
			
			// Empty values skip setText, so the row keeps whatever text it already holds.
			if(sDate != null && !sDate.equals("")){
				tv_date.setText(sDate);
			}
			if(sTitle != null && !sTitle.equals("")){
				tv_title.setText(sTitle);
			}
			if(sKm != null && !sKm.equals("")){
				tv_km.setText(sKm);
			}

			return convertView;
		}
	}
 }
