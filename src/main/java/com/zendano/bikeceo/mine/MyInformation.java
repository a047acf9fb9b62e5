/*
 * Shows and edits the profile of the user whose uid arrives in the starting intent: nickname,
 * gender, birthday, hobby, introduction, signature and home province and city. onCreate binds the
 * views and builds the linked province and city spinners. It then starts a worker thread that,
 * only when the static update flag is set, fetches the account JSON and passes control to the
 * main-thread handler, which fills the views and restores the spinner selection. Places travel to
 * and from the server as 1-based positions in the flat weizhi table, and the find_* methods
 * convert between those numbers and names. The update button sends the edited values plus the
 * signature and turns the server's reply into a toast.
 */
package com.zendano.bikeceo.mine;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.dal.NewPicture;
import com.zendano.sdk.My_API;
import com.zendano.sdk.User_API;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 个人信息界面，进入该界面时，应该从服务器拉取这些数据，同时填充该界面
public class MyInformation extends BaseActivity {
	/**
	 * Dialog id passed to showDialog by the birthday button and handled in onCreateDialog.
	 */
	private static final int DATE_PICK = 0;
	private EditText nickText, bicycle_modelText, hobbyText, introduceText;
	private Button birthdayText, returnBut, updateBut;
	private ImageButton nickBut, planBut, interestBut, introductionBut;
	/**
	 * gender starts at "1", so if the fetch fails or the JSON lacks that key, the handler still
	 * checks the male button.
	 */
	private String username, birth_year, birth_month, birth_day, gender = "1", hobby,
			introduce, reside_province, reside_city;
	private String[] currentCities;
	private RadioButton male, female, unKnownGender;
	/**
	 * Static, so it is shared by every instance of this screen. onCreate fetches from the server
	 * only while it is true, and the return button sets it so the next opening fetches again.
	 */
	public static boolean update = false;
	private ProgressDialog mdialog;

	/**
	 * Built as a field while the activity is constructed on the main thread, so it is bound to the
	 * main looper. That lets MyRunnable's worker thread hand results to code that may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!MyGlobal.isStringNull(birth_year)
					&& !MyGlobal.isStringNull(birth_month))
				birthdayText.setText(birth_year + "-" + birth_month + "-"
						+ birth_day);
			if (!MyGlobal.isStringNull(username))
				nickText.setText(username);
			if (!MyGlobal.isStringNull(gender)) {
				if (gender.equals("1")) {
					male.setChecked(true);
				} else if (gender.equals("0")) {
					female.setChecked(true);
				} else if (gender.equals("2")) {
					unKnownGender.setChecked(true);
				}
			}
			if (!MyGlobal.isStringNull(hobby))
				hobbyText.setText(hobby);
			if (!MyGlobal.isStringNull(introduce))
				introduceText.setText(introduce);
			if (!MyGlobal.isStringNull(signature) && etSign != null)
				etSign.setText(signature);
			// Both fields start null and are set only by initializeNick, so both being null means
			// the fetch failed or stopped before those keys. If exactly one is null, parseInt
			// throws, the catch below runs, and the dialog is still dismissed.
			if (reside_province == null && reside_city == null) {
				mdialog.dismiss(); // 停止加载条
			} else {
				try {
					// The server numbers are 1-based indexes into weizhi. For example, province
					// "1" and city "40" give provincePosition 0 and weizhi[39], which is "朝阳".
					int provincePosition = Integer.parseInt(reside_province) - 1;
					int selectcityPosition = Integer.parseInt(reside_city) - 1;
					if (provincePosition > -1 && selectcityPosition > -1) {
						String selectCity = weizhi[selectcityPosition];
						String[] citys_son = citys[provincePosition];
						for (int i = 0; i < citys_son.length; i++) {
							// Identity comparison matches here because weizhi and citys hold the
							// same interned string literals. Continuing the example, "朝阳" is found
							// at index 4 of citys[0], so cityPosition becomes 4.
							if (citys_son[i] == selectCity)
								cityPosition = i;
						}
					}
					if (provincePosition > -1 && cityPosition > -1) {
						provinceSpinner.setSelection(provincePosition);
						// This flag lets the province listener apply cityPosition once, after it
						// has swapped in that province's city adapter. Selecting the city before
						// the adapter is replaced would have no effect. If the listener has
						// already shown this province's cities, no notice follows, so the city is
						// selected here.
						can_show = currentCities != citys[provincePosition];
						if (!can_show)
							citySpinner.setSelection(cityPosition);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mdialog.dismiss();
			}
		}
	};

	private ImageView avartar;
	private Button updateAvartar;
	private Dialog dialog = null;
	private EditText etSign = null;
	private String birthStr = null;
	private Spinner provinceSpinner, citySpinner;
	private String selectProvince, selectCity, uid;
	private boolean can_show = false;
	private boolean can_upload = false;
	private My_API api = new My_API();
	private List<String> fileList = new ArrayList<String>();
	private String picturePath = "";
	private String newCapturePhotoPath = "";
	private NewPicture pictureStore = new NewPicture();
	int cityPosition = 0;

	private String signature = null;
	private Drawable head = null;

	/**
	 * One listener serves every button. Each branch is picked by comparing the clicked view with
	 * the fields.
	 */
	class MyListener implements OnClickListener {
		public void onClick(View v) {
			if (v == planBut) {
				bicycle_modelText.setEnabled(true);
				bicycle_modelText.setInputType(InputType.TYPE_CLASS_TEXT);
				// Borrows a fresh EditText's default background, so the field now looks editable.
				bicycle_modelText.setBackgroundDrawable(new EditText(
						getBaseContext()).getBackground());
			} else if (v == interestBut) {
				hobbyText.setEnabled(true);
				hobbyText.setInputType(InputType.TYPE_CLASS_TEXT);
				hobbyText.setBackgroundDrawable(new EditText(getBaseContext())
						.getBackground());
			} else if (v == introductionBut) {
				introduceText.setEnabled(true);
				introduceText.setInputType(InputType.TYPE_CLASS_TEXT);
				introduceText.setBackgroundDrawable(new EditText(
						getBaseContext()).getBackground());
			} else if (v == nickBut) {
				nickText.setEnabled(true);
				nickText.setInputType(InputType.TYPE_CLASS_TEXT);
				nickText.setBackgroundDrawable(new EditText(getBaseContext())
						.getBackground());
			} else if (v == birthdayText) {
				showDialog(DATE_PICK);
			} else if (v == returnBut) {
				// Forces a server reload the next time this screen opens.
				MyInformation.update = true;
				finish();
			} else if (v == updateBut) {
				mdialog = ProgressDialog.show(MyInformation.this, "", "正在更新...", true);// 进度等待条
				// The Handler is created on the UI thread, so the delayed Runnable also runs
				// there. That is why it can show Toasts and call finish directly.
				Handler savehandle = new Handler();
				savehandle.postDelayed(new Runnable() {
					public void run() {
						String response_update = null;
						// This local shadows the gender field. It stays "0" if no radio button is
						// checked.
						String gender = "0";

						if (male.isChecked()) {
							gender = "1";
						} else if (female.isChecked()) {
							gender = "0";
						} else if (unKnownGender.isChecked()) {
							gender = "2";
						}
						String username = nickText.getText().toString();
						String hobby = hobbyText.getText().toString();
						String introduce = introduceText.getText().toString();
						// Both lookups return null when nothing has been selected or there is no
						// match, and that null is passed on to update_info.
						String reside_province = find_provinceNum(selectProvince);
						String reside_city = find_cityNum(selectCity);

						String sign = "";
						if (etSign != null) {
							sign = etSign.getText().toString();
						}

						// If no date was picked, this falls back to the button text, which is the
						// "year-month-day" string the handler filled in from the server, or the
						// layout's own text.
						if (birthStr == null) {
							birthStr = birthdayText.getText().toString();
						}

						// Both calls share one try block, so if update_info throws, the signature
						// call is skipped and response_update stays null.
						try {
							response_update = api.update_info(uid, username,
									gender, birthStr, reside_province,
									reside_city, hobby, introduce);
							api.add_new_signature(uid, sign);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A null reply, from an exception or from the API, only closes the
						// progress dialog and shows no toast.
						if (response_update != null) {
							// Replies are compared exactly. Error replies include their
							// surrounding double quotes, as JSON string bodies do.
							if (response_update.equals("true")) {
								mdialog.dismiss();
								Toast.makeText(MyInformation.this, "修改成功",
										Toast.LENGTH_LONG).show();
								// Hands the new name through a static field on MineTabsActivity
								// before this screen closes.
								MineTabsActivity.newUserName = username;
								finish();

							} else if (response_update
									.equals("\"Account not found\"")) {
								mdialog.dismiss();
								Toast.makeText(MyInformation.this, "未找到对应的用户信息",
										Toast.LENGTH_SHORT).show();
							} else if (response_update
									.equals("\"Username Length Error\"")) {
								mdialog.dismiss();
								Toast.makeText(MyInformation.this,
										"用户名长度不合法（2－20个字符）", Toast.LENGTH_SHORT)
										.show();
							} else if (response_update
									.equals("\"Username Error\"")) {
								mdialog.dismiss();
								Toast.makeText(MyInformation.this, "用户名格式不合法",
										Toast.LENGTH_SHORT).show();

							} else if (response_update
									.equals("\"Username Exists\"")) {
								mdialog.dismiss();
								Toast.makeText(MyInformation.this, "新用户名被他人使用了",
										Toast.LENGTH_SHORT).show();
							} else {
								mdialog.dismiss();
								Toast.makeText(MyInformation.this, "修改失败",
										Toast.LENGTH_SHORT).show();
							}

						} else {
							mdialog.dismiss();
						}

					}
				}, 1000);

			}
		}
	}

	/**
	 * Runs on the worker thread started in onCreate. It fetches over the network and then posts
	 * message 1 so that the views are filled on the main thread.
	 */
	class MyRunnable implements Runnable {
		public void run() {
			if (update) {
				initializeNick();
				handler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinformation);

		// The starting intent must carry extras with a "uid" string. Without any extras,
		// getExtras() returns null and this line throws.
		uid = getIntent().getExtras().getString("uid");
		Log.i("MyInfo", "" + uid);

		Log.i("MyInfo", "" + update);
		male = (RadioButton) findViewById(R.id.apply_userinfo_update_maleRadio);
		female = (RadioButton) findViewById(R.id.apply_userinfo_update_femaleRadio);
		unKnownGender = (RadioButton) findViewById(R.id.apply_userinfo_update_noGenderRadio);
		returnBut = (Button) findViewById(R.id.btn_userinfo_update_return);
		updateBut = (Button) findViewById(R.id.btn_userinfo_update);
		nickText = (EditText) findViewById(R.id.apply_userinfo_update_nick);
		etSign = (EditText) findViewById(R.id.et_userinfo_sign);
		hobbyText = (EditText) findViewById(R.id.et_infoupdate_hob);
		introduceText = (EditText) findViewById(R.id.et_userinfo_intro);
		birthdayText = (Button) findViewById(R.id.myinformation_birthdayText);

		MyListener listener = new MyListener();
		birthdayText.setOnClickListener(listener);
		returnBut.setOnClickListener(listener);
		updateBut.setOnClickListener(listener);

		// The progress dialog is shown only when a fetch will happen. The handler is what
		// dismisses it.
		if (update) {
			mdialog = ProgressDialog.show(this, "", "Loading. Please wait...",
					true);// 进度等待条
		}
		// 初始化省、市的spinner
		process();

		// Started after process() so that both spinner fields are assigned before the handler can
		// use them.
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}

	/**
	 * Blocking network call. It must run off the main thread, as MyRunnable does.
	 */
	public void initializeNick() {
		String response = null;

		try {
			response = api.get_my_accout(uid);
			api.shutdownConnection();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (response != null) {
			try {
				// getString throws on a missing key, and the fields are read in this order. So one
				// missing key leaves it and every later field at its previous value, which is null
				// or the gender default.
				JSONObject jsonobject = new JSONObject(response);
				username = jsonobject.getString("user_name");
				birth_year = jsonobject.getString("birth_year");
				birth_month = jsonobject.getString("birth_month");
				birth_day = jsonobject.getString("birth_day");
				gender = jsonobject.getString("gender");
				hobby = jsonobject.getString("hobby");
				introduce = jsonobject.getString("introduce");
				reside_province = jsonobject.getString("reside_province");
				reside_city = jsonobject.getString("reside_city");
				signature = jsonobject.getString("signature");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the avatar URL for this uid with size argument "s" and loads the image into head on
	 * the calling thread.
	 */
	public void updateAvatar() {
		User_API api = new User_API();
		String response = null;

		try {
			response = api.getUserHead(uid, "s");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Log.i("response2", "" + response);

		if (response != null) {

			// lastIndexOf("") returns the string's length, so this drops the first and last
			// characters (the JSON quotes) and then removes escaping backslashes. For example,
			// "a\/b.png" in quotes becomes a/b.png.
			String url = response.substring(1, response.lastIndexOf("") - 1)
					.replace("\\", "");

			Log.i("url", "" + url);
			try {
				URL url2 = new URL(url);
				head = Drawable.createFromStream(url2.openStream(), "src");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * This scans the province part of weizhi only, so a province that is also a city name, like
	 * "吉林", keeps its province position. No match, or a null argument, returns null.
	 */
	public String find_provinceNum(String province) {
		int i = 0;
		String province_position = null;
		for (i = 0; i < provinces.length; i++) {

			if (weizhi[i] == province) {

				// Positions are 1-based, so "上海" at index 1 gives "2".
				province_position = String.valueOf(i + 1);

			}

		}
		return province_position;

	}

	/**
	 * City numbers are 1-based positions in weizhi. The scan starts at the selected province's
	 * cities, so a city name used in two provinces, like "朝阳", gets the selected one's position.
	 */
	public String find_cityNum(String city) {
		// weizhi places the 35 provinces first, then each province's city block in citys order. So
		// the scan begins after the provinces plus every block before the selected one.
		int i = provinces.length;
		String city_position = null;
		// currentCities is matched by reference, which stops the loop at the block the province
		// spinner installed. For example, with Shanghai selected, i becomes 35 + 18 = 53.
		for (int k = 0; k < citys.length && citys[k] != currentCities; k++)
			i += citys[k].length;
		// The scan stops at the first match at or after the start. Continuing the example, "黄浦" at
		// weizhi[54] gives "55". A name not found in the selected block is looked for in later
		// blocks.
		for (; i < weizhi.length && city_position == null; i++) {

			if (weizhi[i] == city) {

				city_position = String.valueOf(i + 1);
			}

		}
		return city_position;

	}

	/**
	 * Converts a 1-based number back to a name in weizhi. "0" or a negative number gives null, and
	 * a non-numeric string makes parseInt throw.
	 */
	public String find_province(String provinceNum) {
		int i = 0;
		String province = null;
		i = Integer.parseInt(provinceNum) - 1;
		if (i > -1) {
			province = weizhi[i];

		}

		return province;

	}

	/**
	 * Same conversion as find_province, over the same 1-based weizhi numbering.
	 */
	public String find_city(String citynum) {
		int i = 0;
		String city = null;
		i = Integer.parseInt(citynum) - 1;
		if (i > -1) {
			city = weizhi[i];

		}

		return city;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is a gallery pick, which is resolved to a file path through the
		// MediaStore data column. Request code 2 is a camera capture, whose path comes from
		// NewPicture.
		if (requestCode == 1) {

			if (resultCode == RESULT_OK && null != data) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
				Log.i("picturePath", "" + picturePath);
				cursor.close();
				// Setting one path clears the other, so at most one of the two paths holds the
				// image last chosen.
				if (!picturePath.equals("")) {
					newCapturePhotoPath = "";
					updateAvartar.setText("上传");
					can_upload = true;
				}
				avartar.setBackgroundDrawable(Drawable
						.createFromPath(picturePath));

			}
		} else if (requestCode == 2) {
			Log.i("resultCode", "" + resultCode);
			if (resultCode == RESULT_OK) {

				// The camera path is read from the store rather than from the returned intent, so
				// data may be null in this branch.
				newCapturePhotoPath = pictureStore
						.get_picturePath(getApplicationContext());
				Log.i("PATH", "有木有" + newCapturePhotoPath);
				avartar.setBackgroundDrawable(Drawable
						.createFromPath(newCapturePhotoPath));
				if (!newCapturePhotoPath.equals("")) {
					picturePath = "";
					updateAvartar.setText("上传");
					can_upload = true;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android's managed dialogs cache the result per id, so the picker is built once and keeps
		// the date it was built with. Any other id returns whatever the dialog field already
		// holds.
		switch (id) {
		case DATE_PICK:
			// Today's date seeds the picker; any birthday already loaded is not used.
			calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The picker's month is zero-based, so adding 1 turns 5 March 2000,
							// which arrives as month 2, into "2000-3-5".
							birthStr = year + "-" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
							birthdayText.setText(birthStr);

						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;

		default:
			break;
		}
		return dialog;
	}

	// 省、市的spinner初始化所有的省、市数据
	private Calendar calendar;// 用来装日期的
	// 省直辖市
	public static String[] provinces = new String[] { "北京", "上海", "重庆", "安徽",
			"福建", "甘肃", "广东", "广西", "贵州", "海南", "河北", "黑龙江", "河南", "香港", "湖北", "湖南",
			"江苏", "江西", "吉林", "辽宁", "澳门", "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "四川",
			"台湾", "天津", "新疆", "西藏", "云南", "浙江", "海外" };
	/**
	 * One row per province, in the same order as provinces, so citys[p] holds the cities of
	 * provinces[p].
	 */
	public static String[][] citys = { { "东城", "西城", "崇文", "宣武", "朝阳", "丰台",
			"石景山", "海淀", "门头沟", "房山", "通州", "顺义", "昌平", "大兴", "平谷", "怀柔", "密云",
			"延庆" }, { "崇明", "黄浦", "卢湾", "徐汇", "长宁", "静安", "普陀", "闸北", "虹口", "杨浦",
					"闵行", "宝山", "嘉定", "浦东", "金山", "松江", "青浦", "南汇", "奉贤" }, { "万州",
					"涪陵", "渝中", "大渡口", "江北", "沙坪坝", "九龙坡", "南岸", "北碚", "万盛", "双挢", "渝北",
					"巴南", "黔江", "长寿", "綦江", "潼南", "铜梁", "大足", "荣昌", "壁山", "梁平", "城口",
					"丰都", "垫江", "武隆", "忠县", "开县", "云阳", "奉节", "巫山", "巫溪", "石柱", "秀山",
					"酉阳", "彭水", "江津", "合川", "永川", "南川" }, { "合肥", "安庆", "蚌埠", "亳州",
							"巢湖", "滁州", "阜阳", "贵池", "淮北", "淮化", "淮南", "黄山", "九华山", "六安",
							"马鞍山", "宿州", "铜陵", "屯溪", "芜湖", "宣城" }, { "福州", "福安", "龙岩",
							"南平", "宁德", "莆田", "泉州", "三明", "邵武", "石狮", "永安", "武夷山", "厦门",
							"漳州" }, { "兰州", "白银", "定西", "敦煌", "甘南", "金昌", "酒泉", "临夏",
							"平凉", "天水", "武都", "武威", "西峰", "张掖" }, { "广州", "潮阳", "潮州",
							"澄海", "东莞", "佛山", "河源", "惠州", "江门", "揭阳", "开平", "茂名", "梅州",
							"清远", "汕头", "汕尾", "韶关", "深圳", "顺德", "阳江", "英德", "云浮", "增城",
							"湛江", "肇庆", "中山", "珠海" }, { "南宁", "百色", "北海", "桂林", "防城港",
							"河池", "贺州", "柳州", "钦州", "梧州", "玉林" }, { "贵阳", "安顺", "毕节", "都匀",
							"凯里", "六盘水", "铜仁", "兴义", "玉屏", "遵义" }, { "海口", "儋县", "陵水",
							"琼海", "三亚", "通什", "万宁" }, { "石家庄", "保定", "北戴河", "沧州", "承德",
							"丰润", "邯郸", "衡水", "廊坊", "南戴河", "秦皇岛", "唐山", "新城", "邢台",
							"张家口" }, { "哈尔滨", "北安", "大庆", "大兴安岭", "鹤岗", "黑河", "佳木斯", "鸡西",
							"牡丹江", "齐齐哈尔", "七台河", "双鸭山", "绥化", "伊春" }, { "郑州", "安阳", "鹤壁",
							"潢川", "焦作", "济源", "开封", "漯河", "洛阳", "南阳", "平顶山", "濮阳", "三门峡",
							"商丘", "新乡", "信阳", "许昌", "周口", "驻马店" }, { "香港", "九龙", "新界" }, {
							"武汉", "恩施", "鄂州", "黄冈", "黄石", "荆门", "荆州", "潜江", "十堰", "随州",
							"武穴", "仙桃", "咸宁", "襄阳", "襄樊", "孝感", "宜昌" }, { "长沙", "常德", "郴州",
							"衡阳", "怀化", "吉首", "娄底", "邵阳", "湘潭", "益阳", "岳阳", "永州", "张家界",
							"株洲" }, { "南京", "常熟", "常州", "海门", "淮安", "江都", "江阴", "昆山", "连云港",
							"南通", "启东", "沭阳", "宿迁", "苏州", "太仓", "泰州", "同里", "无锡", "徐州",
							"盐城", "扬州", "宜兴", "仪征", "张家港", "镇江", "周庄" }, { "南昌", "抚州", "赣州",
							"吉安", "景德镇", "井冈山", "九江", "庐山", "萍乡", "上饶", "新余", "宜春", "鹰潭" },
			{ "长春", "白城", "白山", "珲春", "辽源", "梅河", "吉林", "四平", "松原", "通化", "延吉" },
			{ "沈阳", "鞍山", "本溪", "朝阳", "大连", "丹东", "抚顺", "阜新", "葫芦岛", "锦州", "辽阳", "盘锦",
					"铁岭", "营口" }, { "澳门" }, { "呼和浩特", "阿拉善盟", "包头", "赤峰", "东胜", "海拉尔",
					"集宁", "临河", "通辽", "乌海", "乌兰浩特", "锡林浩特" },
			{ "银川", "固源", "石嘴山", "吴忠" }, { "西宁", "德令哈", "格尔木", "共和", "海东", "海晏",
					"玛沁", "同仁", "玉树" }, { "济南", "滨州", "兖州", "德州", "东营", "菏泽", "济宁", "莱芜",
					"聊城", "临沂", "蓬莱", "青岛", "曲阜", "日照", "泰安", "潍坊", "威海", "烟台", "枣庄",
					"淄博" }, { "太原", "长治", "大同", "侯马", "晋城", "离石", "临汾", "宁武", "朔州", "忻州",
					"阳泉", "榆次", "运城" }, { "西安", "安康", "宝鸡", "汉中", "渭南", "商州", "绥德",
					"铜川", "咸阳", "延安", "榆林" }, { "成都", "巴中", "达川", "德阳", "都江堰", "峨眉山",
					"涪陵", "广安", "广元", "九寨沟", "康定", "乐山", "泸州", "马尔康", "绵阳", "眉山", "南充",
					"内江", "攀枝花", "遂宁", "汶川", "西昌", "雅安", "宜宾", "自贡", "资阳" }, { "台北",
					"基隆", "台南", "台中", "高雄", "屏东", "南投", "云林", "新竹", "彰化", "苗栗", "嘉义",
					"花莲", "桃园", "宜兰", "台东", "金门", "马祖", "澎湖" }, { "天津", "和平", "东丽",
					"河东", "西青", "河西", "津南", "南开", "北辰", "河北", "武清", "红挢", "塘沽", "汉沽",
					"大港", "宁河", "静海", "宝坻", "蓟县" }, { "乌鲁木齐", "阿克苏", "阿勒泰", "阿图什",
					"博乐", "昌吉", "东山", "哈密", "和田", "喀什", "克拉玛依", "库车", "库尔勒", "奎屯", "石河子",
					"塔城", "吐鲁番", "伊宁" }, { "拉萨", "阿里", "昌都", "林芝", "那曲", "日喀则", "山南" },
			{ "昆明", "大理", "保山", "楚雄", "东川", "个旧", "景洪", "开远", "临沧", "丽江", "六库",
					"潞西", "曲靖", "思茅", "文山", "西双版纳", "玉溪", "中甸", "昭通" }, { "杭州", "安吉",
					"慈溪", "定海", "奉化", "海盐", "黄岩", "湖州", "嘉兴", "金华", "临安", "临海", "丽水",
					"宁波", "瓯海", "平湖", "千岛湖", "衢州", "江山", "瑞安", "绍兴", "嵊州", "台州", "温岭",
					"温州", "余姚", "舟山" }, { "欧洲", "北美", "南美", "亚洲", "非洲", "大洋洲" } };
	/**
	 * The flat table behind all server place numbers: the provinces in order, then every citys row
	 * laid out block by block. find_cityNum's offset arithmetic depends on this exact order.
	 */
	public static String[] weizhi = new String[] { "北京", "上海", "重庆", "安徽", "福建",
			"甘肃", "广东", "广西", "贵州", "海南", "河北", "黑龙江", "河南", "香港", "湖北", "湖南", "江苏",
			"江西", "吉林", "辽宁", "澳门", "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "四川", "台湾",
			"天津", "新疆", "西藏", "云南", "浙江", "海外", "东城", "西城", "崇文", "宣武", "朝阳", "丰台",
			"石景山", "海淀", "门头沟", "房山", "通州", "顺义", "昌平", "大兴", "平谷", "怀柔", "密云", "延庆",
			"崇明", "黄浦", "卢湾", "徐汇", "长宁", "静安", "普陀", "闸北", "虹口", "杨浦", "闵行", "宝山",
			"嘉定", "浦东", "金山", "松江", "青浦", "南汇", "奉贤", "万州", "涪陵", "渝中", "大渡口", "江北",
			"沙坪坝", "九龙坡", "南岸", "北碚", "万盛", "双挢", "渝北", "巴南", "黔江", "长寿", "綦江", "潼南",
			"铜梁", "大足", "荣昌", "壁山", "梁平", "城口", "丰都", "垫江", "武隆", "忠县", "开县", "云阳",
			"奉节", "巫山", "巫溪", "石柱", "秀山", "酉阳", "彭水", "江津", "合川", "永川", "南川", "合肥",
			"安庆", "蚌埠", "亳州", "巢湖", "滁州", "阜阳", "贵池", "淮北", "淮化", "淮南", "黄山", "九华山",
			"六安", "马鞍山", "宿州", "铜陵", "屯溪", "芜湖", "宣城", "福州", "福安", "龙岩", "南平", "宁德",
			"莆田", "泉州", "三明", "邵武", "石狮", "永安", "武夷山", "厦门", "漳州", "兰州", "白银", "定西",
			"敦煌", "甘南", "金昌", "酒泉", "临夏", "平凉", "天水", "武都", "武威", "西峰", "张掖", "广州",
			"潮阳", "潮州", "澄海", "东莞", "佛山", "河源", "惠州", "江门", "揭阳", "开平", "茂名", "梅州",
			"清远", "汕头", "汕尾", "韶关", "深圳", "顺德", "阳江", "英德", "云浮", "增城", "湛江", "肇庆",
			"中山", "珠海", "南宁", "百色", "北海", "桂林", "防城港", "河池", "贺州", "柳州", "钦州", "梧州",
			"玉林", "贵阳", "安顺", "毕节", "都匀", "凯里", "六盘水", "铜仁", "兴义", "玉屏", "遵义", "海口",
			"儋县", "陵水", "琼海", "三亚", "通什", "万宁", "石家庄", "保定", "北戴河", "沧州", "承德", "丰润",
			"邯郸", "衡水", "廊坊", "南戴河", "秦皇岛", "唐山", "新城", "邢台", "张家口", "哈尔滨", "北安",
			"大庆", "大兴安岭", "鹤岗", "黑河", "佳木斯", "鸡西", "牡丹江", "齐齐哈尔", "七台河", "双鸭山", "绥化",
			"伊春", "郑州", "安阳", "鹤壁", "潢川", "焦作", "济源", "开封", "漯河", "洛阳", "南阳", "平顶山",
			"濮阳", "三门峡", "商丘", "新乡", "信阳", "许昌", "周口", "驻马店", "香港", "九龙", "新界", "武汉",
			"恩施", "鄂州", "黄冈", "黄石", "荆门", "荆州", "潜江", "十堰", "随州", "武穴", "仙桃", "咸宁",
			"襄阳", "襄樊", "孝感", "宜昌", "长沙", "常德", "郴州", "衡阳", "怀化", "吉首", "娄底", "邵阳",
			"湘潭", "益阳", "岳阳", "永州", "张家界", "株洲", "南京", "常熟", "常州", "海门", "淮安", "江都",
			"江阴", "昆山", "连云港", "南通", "启东", "沭阳", "宿迁", "苏州", "太仓", "泰州", "同里", "无锡",
			"徐州", "盐城", "扬州", "宜兴", "仪征", "张家港", "镇江", "周庄", "南昌", "抚州", "赣州", "吉安",
			"景德镇", "井冈山", "九江", "庐山", "萍乡", "上饶", "新余", "宜春", "鹰潭", "长春", "白城", "白山",
			"珲春", "辽源", "梅河", "吉林", "四平", "松原", "通化", "延吉", "沈阳", "鞍山", "本溪", "朝阳",
			"大连", "丹东", "抚顺", "阜新", "葫芦岛", "锦州", "辽阳", "盘锦", "铁岭", "营口", "澳门", "呼和浩特",
			"阿拉善盟", "包头", "赤峰", "东胜", "海拉尔", "集宁", "临河", "通辽", "乌海", "乌兰浩特", "锡林浩特",
			"银川", "固源", "石嘴山", "吴忠", "西宁", "德令哈", "格尔木", "共和", "海东", "海晏", "玛沁", "同仁",
			"玉树", "济南", "滨州", "兖州", "德州", "东营", "菏泽", "济宁", "莱芜", "聊城", "临沂", "蓬莱",
			"青岛", "曲阜", "日照", "泰安", "潍坊", "威海", "烟台", "枣庄", "淄博", "太原", "长治", "大同",
			"侯马", "晋城", "离石", "临汾", "宁武", "朔州", "忻州", "阳泉", "榆次", "运城", "西安", "安康",
			"宝鸡", "汉中", "渭南", "商州", "绥德", "铜川", "咸阳", "延安", "榆林", "成都", "巴中", "达川",
			"德阳", "都江堰", "峨眉山", "涪陵", "广安", "广元", "九寨沟", "康定", "乐山", "泸州", "马尔康",
			"绵阳", "眉山", "南充", "内江", "攀枝花", "遂宁", "汶川", "西昌", "雅安", "宜宾", "自贡", "资阳",
			"台北", "基隆", "台南", "台中", "高雄", "屏东", "南投", "云林", "新竹", "彰化", "苗栗", "嘉义",
			"花莲", "桃园", "宜兰", "台东", "金门", "马祖", "澎湖", "天津", "和平", "东丽", "河东", "西青",
			"河西", "津南", "南开", "北辰", "河北", "武清", "红挢", "塘沽", "汉沽", "大港", "宁河", "静海",
			"宝坻", "蓟县", "乌鲁木齐", "阿克苏", "阿勒泰", "阿图什", "博乐", "昌吉", "东山", "哈密", "和田",
			"喀什", "克拉玛依", "库车", "库尔勒", "奎屯", "石河子", "塔城", "吐鲁番", "伊宁", "拉萨", "阿里",
			"昌都", "林芝", "那曲", "日喀则", "山南", "昆明", "大理", "保山", "楚雄", "东川", "个旧", "景洪",
			"开远", "临沧", "丽江", "六库", "潞西", "曲靖", "思茅", "文山", "西双版纳", "玉溪", "中甸", "昭通",
			"杭州", "安吉", "慈溪", "定海", "奉化", "海盐", "黄岩", "湖州", "嘉兴", "金华", "临安", "临海",
			"丽水", "宁波", "瓯海", "平湖", "千岛湖", "衢州", "江山", "瑞安", "绍兴", "嵊州", "台州", "温岭",
			"温州", "余姚", "舟山", "欧洲", "北美", "南美", "亚洲", "非洲", "大洋洲" };

	/**
	 * Wires the province spinner to rebuild the city spinner each time the selection changes. Both
	 * listeners store the chosen names, which the save path converts to numbers.
	 */
	public void process() {
		provinceSpinner = (Spinner) findViewById(R.id.province);
		citySpinner = (Spinner) findViewById(R.id.city);

		// 为省填充的适配器
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, provinces);
		provinceSpinner.setAdapter(adapter);
		// Affects only the drop-down rows; the closed spinner keeps simple_spinner_item.
		adapter.setDropDownViewResource(R.layout.spinner);

		// 选择省后与市联动的监听事件
		provinceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectProvince = provinces[position];
				// currentCities keeps the reference to this row, which find_cityNum and the
				// handler's can_show check both compare by identity.
				currentCities = citys[position];
				TextView tv = (TextView) view;
				tv.setTextSize(13.0f);

				// 重新为市填充适配器
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						MyInformation.this,
						android.R.layout.simple_spinner_item, currentCities);
				// A new adapter resets the city selection to its first item, which fires the city
				// listener below and updates selectCity.
				citySpinner.setAdapter(adapter);

				// Only a restore carries a saved city, and only for the restored province: a
				// selection notice still pending from the first layout comes first. Clearing the
				// flag makes a later manual province change start at that province's first city.
				if (can_show && position == Integer.parseInt(reside_province) - 1) {
					citySpinner.setSelection(cityPosition);
					can_show = false;
				}

				adapter.setDropDownViewResource(R.layout.spinner);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 选择市后的监听事件
		citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Exceptions are caught here so that a failed lookup or a null view leaves
					// selectCity unchanged instead of crashing the listener.
					selectCity = currentCities[position];
					TextView tv = (TextView) view;
					tv.setTextSize(13.0f);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/*** 图片压缩 **/
	public static Bitmap ResizeBitmap(Bitmap bitmap, int newWidth) {
		// Scales to the requested width and keeps the aspect ratio.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Example: 800×600 to width 400 gives temp 0.75, newHeight 300 and both scale factors 0.5.
		// The (int) cast truncates any fractional height.
		float temp = ((float) height) / ((float) width);
		int newHeight = (int) ((float) newWidth * temp);

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		// The input bitmap is recycled, so callers must use only the returned one afterward.
		bitmap.recycle();
		return resizedBitmap;
	}
}
