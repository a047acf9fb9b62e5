/*
 * Shows one fleet's header and a paged member list, and lets the current user apply to join, leave
 * or disband it, or, as the fleet's owner, approve, reject or remove members. Each network job
 * runs on a new worker thread. The thread fills shared fields such as fid, fuid, joinStatus, list
 * and the deal flags, then posts a message to one of three Handlers, which update the views on the
 * main thread. A load calls getFleetData, getMyStatus and getMembers in that order, because the
 * last two use the fid that the first may fill in. Parsed members go into list and are copied into
 * list_data, which the adapter reads; both steps hold the activity's lock.
 */
package com.zendano.bikeceo.fleet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Fleet_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetDetailsActivity extends BaseActivity {
	
	// 当前页面实例
	public static FleetDetailsActivity instance = null;

	// 是否需要刷新数据
	public static boolean needRefresh = false;

	// 全局
	private BikeCeoApp app = null;

	// 页面控件
	private LinearLayout lyNoChedui = null;
	/**
	 * Exactly one of these two layouts is visible, chosen by hasChedui each time handler processes
	 * a load result.
	 */
	private LinearLayout lyHasChedui = null;

	private FrameLayout fyTitle = null;
	private Button btnReturn = null;
	private Button btnFollow = null;
	private Button btnJoin = null;

	/**
	 * Pull-down list: a pull refreshes the first page and a scroll to the bottom appends the next
	 * page of members.
	 */
	private XListView listView = null;

	/**
	 * Progress dialog shown before each background job; whichever Handler receives the result
	 * dismisses it. Each new job replaces this reference.
	 */
	private ProgressDialog mdialog = null;

	private String type = null;	

	private ImageView imgLogo = null;
	private TextView tvFleetTitle = null;
	private TextView tvFUserName = null;
	private TextView tvJoinCount = null;
	
	// 下一页加载
	private Handler handler2 = null;

	/**
	 * False means the next load replaces the member list from the first page; true means it
	 * appends the page after the last loaded member. MyRunnable also reads it to choose message 1
	 * or 0.
	 */
	private boolean bUpdateMore = false;
	private MyBaseAdapter adapter = null;

	// 数据集
	// 1.LOGO路径
	// 2.车队名称
	// 3.车队团长
	// 4.加入人数
	private String logoPath = null;
	/**
	 * Filled by parserFleetData from the fleet details response.
	 */
	private String fleetTitle = null;
	private String fUserName = null;
	private String joinNum = null;
	/**
	 * Uid of the fleet's owner. It is compared with app.getUid() to grant owner actions and to
	 * show the captain icon on the owner's row.
	 */
	private String fuid = null;

	// 加入成员 滑动加载数据
	// 集合
	private List<Map<String, Object>> list = null;
	// listview数据源集合
	private List<Map<String, Object>> list_data = null;
	// 图片加载
	private ImageDownloader imgDownloader = new ImageDownloader();

	// 加载更多时 记录list_data最后一个对象的位置 得到其mid
	private int lastPosition = 0;

	/**
	 * Fleet id from the "fid" intent extra. When it is empty, getFleetData asks for the current
	 * user's own fleet and parserFleetData fills it from the response's "id".
	 */
	private String fid = null;
	
	// 是否有车队 决定显示哪个布局
	public boolean hasChedui = false;

	/**
	 * Mid of the member being handled, stored here because Runnable1 and Runnable2 read it on
	 * their own thread.
	 */
	private String dealMid = null;
	/**
	 * Message code that handerUser receives: 0 removed, 1 approved, 2 rejected.
	 */
	private int dealType = 0;
	/**
	 * Set by the confirm dialog before the fleet worker starts, then sent back unchanged as the
	 * handerFleet message code.
	 */
	private int dealFleet = 0;
	
	private Fleet_API api = new Fleet_API();
	
	/**
	 * Each worker resets its flag to false at start and sets it to true only when the API answers
	 * exactly "true"; the handler reads the flag after the message arrives.
	 */
	private boolean dealUserSuccess = false;
	private boolean dealFleetSuccess = false;
	
	// 我在这个队的状态;
	// -1无状态，0申请中，1已加入
	private int joinStatus = -1;
	
	/**
	 * Contact details typed into the join dialog; at least one is non-empty before RunnableJoin
	 * sends them.
	 */
	private String sQQ = null;
	private String sTel = null;

	/**
	 * needRefresh is cleared before the load starts, so one request causes one reload. bUpdateMore
	 * is reset so the reload starts again from the first page.
	 */
	@Override
	protected void onResume() {

		if (needRefresh) {

			needRefresh = false;
			bUpdateMore = false;
			tryGetFleetData();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Clears the static reference only when it still points to this screen, so a newer
		// instance that has already replaced it keeps its reference.
		if (instance == this) {

			instance = null;
		}

		super.onDestroy();
	}

	// 有车队时调用此方法，更新头部
	private void setHeader() {
		
		// Example: joinNum "12" shows "12名成员" (12 members).
		tvFleetTitle.setText(fleetTitle);
		tvFUserName.setText(fUserName);
		tvJoinCount.setText(joinNum + "名成员");
		
		btnJoin.setVisibility(View.VISIBLE);
		btnJoin.setEnabled(true);
		
		// The owner always gets the disband action. Other users get a label from joinStatus: 0
		// shows a disabled "applying" button, 1 shows leave, and -1 shows join.
		if(!MyGlobal.isStringNull(fuid) && fuid.equals(app.getUid())) {
			
			btnJoin.setText("解散车队");
		} else {
			
			if( joinStatus == 0 ) {
				
				btnJoin.setEnabled(false);
				btnJoin.setText("申请中...");
				
			} else if(joinStatus == 1) {
				
				btnJoin.setText("退出车队");
				
			} else {
				
				btnJoin.setText("加入车队");
			}
		}
		
		// With no logo path the download is skipped and the image view keeps whatever it showed
		// before.
		if (!MyGlobal.isStringNull(logoPath)) {

			imgDownloader.download(logoPath, imgLogo);
		}
		
		// Keeps the fleet hub's button in step with the new join state while that screen is open.
		if(MyFleetActivity.instance!=null) {
			
			MyFleetActivity.instance.setButton();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fleet_details);

		init();
	}

	private void init() {

		app = (BikeCeoApp) getApplication();

		instance = this;

		// The intent extras must be read before the first load, because every API call below uses
		// fid.
		fid = getIntent().getStringExtra("fid");

		type = getIntent().getStringExtra("type");
		
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);

		lyNoChedui = (LinearLayout) findViewById(R.id.ly_fleet_details_no_chedui);
		lyHasChedui = (LinearLayout) findViewById(R.id.ly_fleet_details_has_chedui);

		fyTitle = (FrameLayout) findViewById(R.id.fy_fleet_details_title);
		btnReturn = (Button) findViewById(R.id.btn_fleet_details_return);
		btnFollow = (Button) findViewById(R.id.btn_fleet_details_follow);
		btnJoin = (Button) findViewById(R.id.btn_fleet_details_join);

		listView = (XListView) findViewById(R.id.list_fleet_details_member);

		imgLogo = (ImageView) findViewById(R.id.img_fleet_details);
		tvFleetTitle = (TextView) findViewById(R.id.tv_fleet_details_title);
		tvFUserName = (TextView) findViewById(R.id.tv_fleet_details_sponsor);
		tvJoinCount = (TextView) findViewById(R.id.tv_fleet_details_join_count);

		initList();

		MyClickListener listener = new MyClickListener();
		btnReturn.setOnClickListener(listener);
		btnFollow.setOnClickListener(listener);
		btnJoin.setOnClickListener(listener);

		// With no fid the screen shows the user's own fleet, so the title bar is hidden.
		if (MyGlobal.isStringNull(fid)) {

			fyTitle.setVisibility(View.GONE);
		}

		// 数据加载
		mdialog = ProgressDialog.show(FleetDetailsActivity.this, "", "正在努力加载中...", true);

		// First load; handler dismisses the progress dialog opened just above.
		tryGetFleetData();
	}
	
	// 加入、退出或解散车队
	private void onJoinButton() {
		
		// The owner check comes first, so an owner who is also listed as a member can only
		// disband.
		if(!MyGlobal.isStringNull(fuid) && fuid.equals(app.getUid())) {
			
			tryDelFleet();
		} else {
			
			if(joinStatus==0) {
				
				tryJoinFleet();
				
			} else if(joinStatus==1) {
				
				tryExitFleet();
			} else {
				
				tryJoinFleet();
			}
		}
	}

	// 初始化成员列表
	private void initList() {

		// Created on the main thread, so the delayed load-more task below runs there and then
		// starts its own worker.
		handler2 = new Handler();

		adapter = new MyBaseAdapter();

		list_data = new ArrayList<Map<String, Object>>();

		// 给listview 滚动条设置监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}

		});

		// 设置加载更多
		listView.setPullLoadEnable(true);

		// listview下拉刷新 上拉加载更多
		listView.setXListViewListener(new XListView.IXListViewListener() {

			// 下拉刷新时实现该方法
			@Override
			public void onRefresh() {

				// Resets paging so the reload replaces the list. onLoad stops the pull indicators
				// at once and does not wait for the worker to finish.
				bUpdateMore = false;

				tryGetFleetData();
				onLoad();
			}

			// 当加载更多时实现该方法
			@Override
			public void onLoadMore() {

				// Waits 2000 ms before fetching the next page. The flag is set inside the task, so
				// it holds when the worker reads it.
				handler2.postDelayed(new Runnable() {

					@Override
					public void run() {

						bUpdateMore = true;

						tryGetFleetData();
						onLoad();
					}
				}, 2000);
			}

		});

		// 给listView设置监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				// Position 0 is the list's header row, so only positions from 1 up are member
				// rows.
				if (position >= 1) {

					// 只有车队团长才能管理本队员
					if(!MyGlobal.isStringNull(fuid) && !MyGlobal.isStringNull(app.getUid()) && fuid.equals(app.getUid())) {
						
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {

							// 点击item position 其下标已经+1 故应为-1
							String uid = list_data.get(position - 1).get("uid").toString();
							String status = list_data.get(position-1).get("status").toString();
							String username = list_data.get(position-1).get("user_name").toString();
							String mid = list_data.get(position-1).get("mid").toString();

							if (!MyGlobal.isStringNull(uid) && !MyGlobal.isStringNull(status)) {

								onMemberClick(mid, uid, status, username);
							}

						} else {

							Toast.makeText(FleetDetailsActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}
						
					}
					
				}
			}
		});

	}

	
	// 车队团长点击其他队员时触发
	private void onMemberClick(String mid, String uid, String status, String userName) {

		// The owner's own row is ignored. Status "0" (pending) offers approve or reject, status
		// "1" (joined) offers removal, and any other status shows nothing.
		if ( (fuid==null || !fuid.equals(uid)) && !MyGlobal.isStringNull(status) ) {

			if (status.equals("0")) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(FleetDetailsActivity.this);
				builder.setTitle("是否同意"+userName+"加入车队?");
				builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						mdialog = ProgressDialog.show(FleetDetailsActivity.this, "", "正在添加队员...", true);
						// dealType must be set before the worker starts, because the worker posts
						// it as the message code when the call returns.
						dealType = 1;
						agreeUser(mid);
						
					}
				});
				
				builder.setNeutralButton("拒绝", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						mdialog = ProgressDialog.show(FleetDetailsActivity.this, "", "拒绝添加队员...", true);
						// Rejection and removal both call rejectUser; handerUser tells them apart
						// only by dealType, 2 here and 0 below.
						dealType = 2;
						rejectUser(mid);
						
					}
				});
				
				builder.setNegativeButton("取消", null);
				builder.show();
				
			} else if (status.equals("1")) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(FleetDetailsActivity.this);
				builder.setTitle("是否踢除队员 "+userName+"?");
				builder.setPositiveButton("踢除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						mdialog = ProgressDialog.show(FleetDetailsActivity.this, "", "正在踢出队员...", true);
						dealType = 0;
						rejectUser(mid);
						
					}
				});
				
				builder.setNegativeButton("取消", null);
				builder.show();
				
			}
		}
	}

	// 同意队员
	private void agreeUser(String mid) {
		
		// Stored in a field because Runnable1 reads the mid on its own thread.
		dealMid = mid;
		
		Thread thread = new Thread( new Runnable1() );
		thread.start();
		
		
	}

	// 拒绝队员
	private void rejectUser(String mid) {
		
		dealMid = mid;

		Thread thread = new Thread( new Runnable2() );
		thread.start();
		
	}

	/**
	 * Ends both the pull-to-refresh and the load-more indicators on the list.
	 */
	private void onLoad() {

		listView.stopRefresh();
		listView.stopLoadMore();
	}

	// 获取车队数据
	private void tryGetFleetData() {

		Tool tool = new Tool();

		// Without a connection no worker starts, and a toast reports the missing network.
		if (tool.isConnection(getApplicationContext())) {

			Thread thread = new Thread( new MyRunnable() );
			thread.start();							

		} else {

			Toast.makeText(FleetDetailsActivity.this, "无网络连接，请检查网络设置！",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs on a worker thread. hasChedui is false during the calls and becomes true only if fid is
	 * non-empty afterwards, which covers an fid that getFleetData has just filled in.
	 */
	private void getData() {

		hasChedui = false;

		getFleetData();
		getMyStatus();
		getMembers();		
		
		if (!MyGlobal.isStringNull(fid)) {

			hasChedui = true;
		}
	}

	// 查询我在这个车队中的状态：已加入或申请中
	private void getMyStatus() {
		
		// isMember answering "true" gives 1; otherwise isJoining answering "true" gives 0. Any
		// other answer, or an exception, leaves -1.
		joinStatus = -1;
		try {
			
			String response = api.isMember(app.getUid(), fid);
			
			if(!MyGlobal.isStringNull(response)) {
				
				if(response.equals("true")) {
					
					joinStatus = 1;
				} else {
					
					response = api.isJoining(app.getUid(), fid);
					if(!MyGlobal.isStringNull(response)) {
						
						if(response.equals("true")) {
							
							joinStatus = 0;							
						}
					}					
				}				
			} else {
				
				joinStatus = -1;
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}

	// 获取车队基本信息
	private void getFleetData() {

		String response = null;
		try {

			// An empty fid asks for the fleet that belongs to the current user's uid.
			if (MyGlobal.isStringNull(fid)) {
				
				// 获取车队为空时
				response = api.getFleetDetails1(app.getUid());
			} else {

				response = api.getFleetDetails(fid);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		// An empty or "false" response leaves the header fields as they were.
		if (!MyGlobal.isStringNull(response)) {
			
			if(!response.equals("false")) {
				
				parserFleetData(response);
			}			
		}
	}
	
	// 获取车队成员
	private void getMembers() {
		
		String response = null;

		String lastMid = null;

		// Reads list_data under the same lock that handler uses when it replaces list_data.
		// Example: with 10 rows loaded, lastPosition is 9 and lastMid is the mid of the tenth row.
		synchronized (FleetDetailsActivity.this) {
		if (bUpdateMore && list_data.size() > 0) {

			lastPosition = list_data.size() - 1;
			lastMid = list_data.get(lastPosition).get("mid").toString();
		}
		}

		try {

			// Asks for up to 10 members after lastMid; a null lastMid asks for the first page.
			response = api.getFleetMember(fid, "0", "10", lastMid, null);

		} catch (Exception e) {

			e.printStackTrace();
		}

		if (!MyGlobal.isStringNull(response)) {
			
			if(!response.equals("false")) {
				
				parserJsonData(response);
			}		
			
		}
		
	}

	/**
	 * Fills the fields one key at a time. A JSONException stops the remaining assignments, so
	 * fields read before the failing key get new values and the rest keep their old ones; for
	 * example, a missing "thumb" leaves logoPath unchanged.
	 */
	private void parserFleetData(String data) {
		
		try {

			JSONObject obj = new JSONObject(data);
			
			// fid is filled only when it is empty, so a fleet opened by id keeps that id.
			if(MyGlobal.isStringNull(fid) && obj.has("id")) {
				
				fid = obj.getString("id");
			}

			fleetTitle = obj.getString("name");
			fuid = obj.getString("uid");
			fUserName = obj.getString("user_name");			
			
			joinNum = obj.getString("member_count");
			
			// "thumb" holds a JSON array in string form; the logo is the "img" of its first entry.
			JSONArray arr = new JSONArray( obj.getString("thumb") );
			
			
			logoPath = arr.getJSONObject(0).getString("img");
			
			

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the activity, the same lock that guards the copy in handler. Without
	 * bUpdateMore the list is cleared first; with it, each new page is appended after the rows
	 * already loaded.
	 */
	private synchronized void parserJsonData(String jsonData) {

		if (list == null) {

			list = new ArrayList<Map<String, Object>>();
		}

		if (!bUpdateMore) {

			list.clear();
		}

		try {

			JSONArray jsonArray = new JSONArray(jsonData);

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject item = jsonArray.getJSONObject(i);

				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("mid", item.getString("mid"));
				map.put("uid", item.getString("uid"));
				map.put("avatar", item.getString("avatar"));				
				map.put("user_name", item.getString("user_name"));
				map.put("status", item.getString("status"));

				list.add(map);
			}

			Log.i("list", "" + list.toString());

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}
	
	/**
	 * Message 0 sets the adapter afresh and message 1 only notifies it of new rows. An empty list
	 * leaves list_data and the adapter as they were.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (mdialog != null && mdialog.isShowing()) {

				mdialog.dismiss();
			}
			
			if (!hasChedui) {

				lyNoChedui.setVisibility(View.VISIBLE);
				lyHasChedui.setVisibility(View.GONE);

			} else {

				lyNoChedui.setVisibility(View.GONE);
				lyHasChedui.setVisibility(View.VISIBLE);
				
				// setHeader runs on every result that has a fleet, so the join button follows the
				// joinStatus just fetched.
				setHeader();

				if (list != null && list.size() > 0) {

					// 先加入结果集
					synchronized (FleetDetailsActivity.this) {
						list_data.clear();
						list_data.addAll(list);
					}

					if (msg.what == 0) {

						listView.setAdapter(adapter);

					} else {

						adapter.notifyDataSetChanged();
					}
					
				}
			}		

		}

	};
	
	/**
	 * Message codes come from dealType. After a successful change, the first page is reloaded on a
	 * new worker so the rows show the new member states.
	 */
	Handler handerUser = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (mdialog != null && mdialog.isShowing()) {

				mdialog.dismiss();
			}
			
			if(msg.what == 0) {
				
				if(dealUserSuccess) {
					
					Toast.makeText(FleetDetailsActivity.this, "踢出队员成功！", Toast.LENGTH_SHORT).show();
					
					bUpdateMore = false;
					
					Thread thread2 = new Thread( new MyRunnable() );					
					thread2.start();
					
				} else {
					
					Toast.makeText(FleetDetailsActivity.this, "踢出队员失败！", Toast.LENGTH_SHORT).show();
				}
				
			} else if(msg.what == 1) {
				
				if(dealUserSuccess) {
					
					Toast.makeText(FleetDetailsActivity.this, "添加队员成功！", Toast.LENGTH_SHORT).show();
					
					bUpdateMore = false;
					
					Thread thread2 = new Thread( new MyRunnable() );					
					thread2.start();
					
				} else {
					
					Toast.makeText(FleetDetailsActivity.this, "添加队员失败！", Toast.LENGTH_SHORT).show();
				}
				
			} else if(msg.what == 2) {
				
				if(dealUserSuccess) {
					
					Toast.makeText(FleetDetailsActivity.this, "拒绝添加队员成功！", Toast.LENGTH_SHORT).show();
					
					bUpdateMore = false;
					
					Thread thread2 = new Thread( new MyRunnable() );					
					thread2.start();
				}				
			}
		}
	};
	
	/**
	 * msg.what equals dealFleet: 0 join, 1 exit, 2 disband. A successful disband clears
	 * TeamActivity.hasTeam and hasChedui, updates the hub's button and closes the screen.
	 */
	Handler handerFleet = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (mdialog != null && mdialog.isShowing()) {

				mdialog.dismiss();
			}
			
			// After a successful join or exit the whole screen reloads, which refreshes joinStatus
			// and so the join button's label.
			if(msg.what == 0) {
				
				if(dealFleetSuccess) {
					
					Toast.makeText(FleetDetailsActivity.this, "申请已发出，等待审核！", Toast.LENGTH_SHORT).show();
					bUpdateMore = false;					
					Thread thread = new Thread( new MyRunnable() );					
					thread.start();
					
				} else {
					
					Toast.makeText(FleetDetailsActivity.this, "申请加入车队失败！", Toast.LENGTH_SHORT).show();
				}
				
			} else if(msg.what == 1) {
				
				if(dealFleetSuccess) {
					
					Toast.makeText(FleetDetailsActivity.this, "退出车队成功！", Toast.LENGTH_SHORT).show();
					
					bUpdateMore = false;
					
					Thread thread = new Thread( new MyRunnable() );					
					thread.start();
					
				} else {
					
					Toast.makeText(FleetDetailsActivity.this, "退出车队失败！", Toast.LENGTH_SHORT).show();
				}
				
			} else if(msg.what == 2) {
				
				if(dealFleetSuccess) {
					
					Toast.makeText(FleetDetailsActivity.this, "车队已经解散！", Toast.LENGTH_SHORT).show();
					TeamActivity.hasTeam = false;					
					hasChedui = false;
					if(MyFleetActivity.instance!=null)
						MyFleetActivity.instance.setButton();
					finish();
					
				} else {
					// On a failed disband the team flag stays true, because the fleet still
					// exists.
					TeamActivity.hasTeam = true;
					Toast.makeText(FleetDetailsActivity.this, "解散车队失败！", Toast.LENGTH_SHORT).show();
				}
			}

		}

	};

	// ListView适配器
	class MyBaseAdapter extends BaseAdapter {

		/**
		 * One holder field serves the whole adapter; it points to the holder of the row that
		 * getView is binding at that moment.
		 */
		private ViewHolder mHolder = null;

		//填充数据
		@Override
		public int getCount() {

			// Counts list_data, the copy that the main thread fills, not list, which the workers
			// fill.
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated only when there is no recycled view, and its holder is kept in
			// the view's tag for later reuse.
			if (convertView == null) {

				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_fleet_details, null);

				mHolder = new ViewHolder();
				
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.img_fleet_details_adapter_header);
				
				convertView.setTag(mHolder);

			} else {

				mHolder = (ViewHolder) convertView.getTag();
			}
				
			TextView user_name = (TextView) convertView.findViewById(R.id.tv_fleet_details_user_name);
			TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_fleet_details_user_status);
			
			// 如果本列队员是车队团长 ，显示团长图标
			String uid = list_data.get(position).get("uid").toString();
			
			ImageView imgCaptain = (ImageView) convertView.findViewById(R.id.img_fleet_details_adapter_capatin);
			// The captain icon shows only on the row whose uid equals the owner's uid.
			if(!MyGlobal.isStringNull(uid) && !MyGlobal.isStringNull(fuid) && uid.equals(fuid) ) {
				
				imgCaptain.setVisibility(View.VISIBLE);
			} else {
				
				imgCaptain.setVisibility(View.GONE);
			}
			
			String url = list_data.get(position).get("avatar").toString();
			// With an empty avatar URL the image is also cleared, so a recycled row does not keep
			// the previous member's picture.
			if(mHolder.imgHeader!=null && !MyGlobal.isStringNull(url)) {
				
				imgDownloader.download(url, mHolder.imgHeader);
			} else if(mHolder.imgHeader!=null) {
				
				imgDownloader.download(null, mHolder.imgHeader);
				mHolder.imgHeader.setImageDrawable(null);
			}

			user_name.setText(list_data.get(position).get("user_name").toString());
			
			// 0申请中
			// 1已加入
			
			String status = list_data.get(position).get("status").toString();
			// Status "0" shows pending and "1" shows joined; any other value leaves the status
			// text as it was.
			if(status.equals("0")) {
				
				tvStatus.setText("申请中");
			} else if(status.equals("1")) {
				
				tvStatus.setText("已加入");
			}

			return convertView;

		}

		//ViewHolder
		private class ViewHolder {
			
			public ImageView imgHeader = null;
		}
	}

	class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v == btnReturn) {

				finish();

			} else if (v == btnFollow) {

				
			} else if (v == btnJoin) {

				onJoinButton();
			}
		}
	}
	
	/**
	 * bUpdateMore is read after getData returns, so the message code matches the kind of load that
	 * just ran.
	 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {					

			getData();						

			if (bUpdateMore) {

				handler.sendEmptyMessage(1);

			} else {

				handler.sendEmptyMessage(0);
			}
			
		}
	}
	
	// 同意队员加入
	class Runnable1 implements Runnable {
		
		@Override
		public void run() {
			
			dealUserSuccess = false;
			
			String response = null;
			
			try {
				
				// Success only when the response is exactly "true"; an exception or any other
				// answer reports failure with the same dealType code.
				response = api.agreeFleetMember(app.getUid(), dealMid);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			if(!MyGlobal.isStringNull(response) && response.equals("true")) {
				
				dealUserSuccess = true;
			}
			
			handerUser.sendEmptyMessage(dealType);
		}
	}
	
	// 拒绝或踢出队员
	class Runnable2 implements Runnable {
		
		@Override
		public void run() {
			
			dealUserSuccess = false;
			
			String response = null;
			
			try {
				
				// Used both for rejecting an applicant and for removing a member; dealType, set
				// before the thread starts, says which.
				response = api.rejectFleetMember(app.getUid(), dealMid);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			if(!MyGlobal.isStringNull(response) && response.equals("true")) {
				
				dealUserSuccess = true;
			}
			
			handerUser.sendEmptyMessage(dealType);
		}
	}
	
	// 删除车队
	class RunnableDel implements Runnable {
		
		@Override
		public void run() {
			
			dealFleetSuccess = false;
			
			String response = null;
			
			try {
				
				// Sends this screen's fid and the current user's uid; the result is reported as
				// dealFleet, which is 2 here.
				response = api.deleteFleet(fid, app.getUid());
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			if(!MyGlobal.isStringNull(response) && response.equals("true")) {
				
				dealFleetSuccess = true;
			}
			
			handerFleet.sendEmptyMessage(dealFleet);
		}
	}
	
	// 退出车队
	class RunnableExit implements Runnable {
		
		@Override
		public void run() {
			
			dealFleetSuccess = false;
			
			String response = null;
			
			try {
				
				// Result reported as dealFleet, which tryExitFleet sets to 1.
				response = api.exitFleet(fid, app.getUid());
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			if(!MyGlobal.isStringNull(response) && response.equals("true")) {
				
				dealFleetSuccess = true;
			}
			
			handerFleet.sendEmptyMessage(dealFleet);
		}
	}
	
	// 申请加入车队	
	class RunnableJoin implements Runnable {
		
		@Override
		public void run() {
			
			dealFleetSuccess = false;
			
			String response = null;
			
			try {
				
				// Sends the contact details that the join dialog has just checked.
				response = api.joinFleet(fid, app.getUid(), sTel, sQQ);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			if(!MyGlobal.isStringNull(response) && response.equals("true")) {
				
				dealFleetSuccess = true;
			}
			
			handerFleet.sendEmptyMessage(dealFleet);
		}
	}
	
	// 删除车队	
	public void tryDelFleet() {
		
		// Asks for confirmation first; only the confirm button sets dealFleet to 2 and starts the
		// delete worker.
		AlertDialog.Builder builder = new AlertDialog.Builder(FleetDetailsActivity.this);
		builder.setTitle("提示");
		builder.setMessage("您确认要解散车队吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				mdialog = ProgressDialog.show(FleetDetailsActivity.this, "", "正在解散...", true);
				dealFleet = 2;
				Thread thread = new Thread( new RunnableDel() );
				thread.start();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();		
	}
	
	// 退出车队	
	private void tryExitFleet() {
		
		// After confirmation dealFleet is set to 1 before the exit worker starts, so handerFleet
		// treats the result as an exit.
		AlertDialog.Builder builder = new AlertDialog.Builder(FleetDetailsActivity.this);
		builder.setTitle("提示");
		builder.setMessage("您确认退出车队吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				mdialog = ProgressDialog.show(FleetDetailsActivity.this, "", "正在退出...", true);
				dealFleet = 1;
				Thread thread = new Thread( new RunnableExit() );
				thread.start();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	// 加入车队
	private void tryJoinFleet() {
		
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_join_fleet, null);
		
	    final EditText editTextTel = (EditText) textEntryView.findViewById(R.id.editTelNum);
	    final EditText editTextQQ = (EditText) textEntryView.findViewById(R.id.editQQNum);
	    
	    //构造提示对话框
	    AlertDialog.Builder joinDlog = new AlertDialog.Builder(FleetDetailsActivity.this);
	    joinDlog.setTitle("加入车队:");
	    joinDlog.setView(textEntryView);
	    joinDlog.setPositiveButton("是", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int i) {
	        
	        	sTel = editTextTel.getText().toString();
	        	sQQ = editTextQQ.getText().toString();
	        	
	        	// When both fields are empty, a toast is shown and no request is sent; one filled
	        	// field is enough.
	        	if( MyGlobal.isStringNull(sTel) && MyGlobal.isStringNull(sQQ) ) {
	        		
	        		Toast.makeText(FleetDetailsActivity.this, "联系方式至少填写一项！", Toast.LENGTH_SHORT).show();
	        	} else {
	        		
	        		dialog.dismiss();
	        		mdialog = ProgressDialog.show(FleetDetailsActivity.this, "", "加入车队...", true);
	        		dealFleet = 0;
	        		Thread thread = new Thread( new RunnableJoin() );
	        		thread.start();
	        	}
	        }
	    });
	    joinDlog.setNegativeButton("否", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int i) {
	        
	        	dialog.dismiss();
	        }
	    });
	    joinDlog.show(); 
	}
}
