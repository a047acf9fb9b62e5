/*
 * Shows a grid of ride-activity categories with a web-based banner above it, fed from the network
 * or, when offline, from a three-day preferences cache. On first resume, init finds the views,
 * sizes the grid cells and banner, and calls getData. getData either runs update on a worker
 * thread (retrying two requests up to three times each and caching both replies) or rebuilds the
 * items from the cache. Both paths fill the shared list and then message handler, which runs on
 * the main thread and copies list into list_data for the adapter. A tap on a grid item opens
 * either a list screen (for the two fixed tiles) or a category screen, depending on whether the
 * item has a cid.
 */
package com.zendano.bikeceo.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.cartalk.CarTalkActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.riding.CreateHuodongActivity;
import com.zendano.sdk.Activity_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHomeActivity extends BaseActivity
{
    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views. The message code (0 from the cache path, 1 from the worker) is ignored. The
     * refresh panel appears only when the last network attempt failed and no items exist.
     * Otherwise the items are copied into list_data, so the adapter reads a list separate from the
     * one the worker fills.
     */
    Handler handler = new Handler()
    {
	public void handleMessage(Message msg)
	{
	    super.handleMessage(msg);

	    if (pbarLoading != null)
	    {
		pbarLoading.setVisibility(View.GONE);
	    }
	    if (!getNetDataSuccess&&(list==null||list.size()==0))
	    {
		lyRefresh.setVisibility(View.VISIBLE);
	    } else
	    {
		if(list!=null&&list.size()>0)
		{
		    if (lyRefresh != null)
		    {
			lyRefresh.setVisibility(View.GONE);
		    }
		    if (list_data == null)
		    {
			list_data = new ArrayList<Map<String, Object>>();
		    }
		    if (list_data != null)
		    {
			list_data.clear();
			list_data.addAll(list);
			setAdapter();
		    }
		}
	    }
	}
    };
    /**
     * Supplies the logged-in uid and the last known location for the banner URL.
     */
    BikeCeoApp app = null;
    private EditText etSearch = null;
    private Button btnSearch = null;
    private GridView lstView = null;
    private ProgressBar pbarLoading = null;
    private Button btnFabu = null;
    private GridViewAdapter adapter = null;
    /**
     * Built by getHomeImgs (two fixed tiles) and then articleJson (appended categories); only
     * getHomeImgs clears it.
     */
    private List<Map<String, Object>> list = null;
    /**
     * Holds the adapter's rows; it is filled only in handleMessage, from list.
     */
    private List<Map<String, Object>> list_data = null;
    private ImageDownloader imgDownloader = new ImageDownloader();
    private Activity_API api = new Activity_API();
    /**
     * Derived in reMeasureView and used by getView to size each cell's image.
     */
    private int screenWidth = 0;
    private int gridItemWidth = 0;
    private int gridItemHeigh = 0;
    private LinearLayout lyAd = null;
    private WebView wvAd = null;
    private LinearLayout lyRefresh = null;
    private TextView tvRefresh = null;
    /**
     * Written by the worker thread in update and read by handleMessage afterwards.
     */
    private boolean getNetDataSuccess = false;
    /**
     * Makes onResume run init only once, so views and the first data load are set up on the first
     * resume rather than in onCreate.
     */
    private boolean isActivityInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_huodong_home);
    }

    private void init()
    {
	app = (BikeCeoApp) getApplication();
	imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
	initView();
	if (adapter == null)
	{
	    adapter = new GridViewAdapter();
	}
	getData();
    }

    @Override
    public void onLowMemory()
    {
	super.onLowMemory();
    }

    /**
     * Every resume reloads the banner page, but the grid data is fetched only on the first resume.
     */
    @Override
    protected void onResume()
    {
	if (!isActivityInit)
	{
	    init();
	    isActivityInit = true;
	    Log.d("", "init activity");
	}
	if (wvAd != null)
	{
	    wvAd.reload();
	}
	StatService.onResume(this);
	super.onResume();
    }

    @Override
    protected void onPause()
    {
	StatService.onPause(this);
	super.onPause();
    }

    /**
     * With a connection, the grid data loads in the background and the banner loads separately.
     * Offline, both cache entries must hold something other than empty or "[]", or the refresh
     * panel is shown. The home entry (type 1) must be parsed before the categories (type 0),
     * because getHomeImgs clears list and articleJson appends to it.
     */
    private void getData()
    {
	Tool tool = new Tool();
	if (tool.isConnection(getApplicationContext()))
	{
	    Thread thread = new Thread(new MyRunnable());
	    thread.start();
	    getImg();
	} else
	{
	    String jsonCache0 = getJonsFromCache(0);
	    String jsonCache1 = getJonsFromCache(1);
	    if (MyGlobal.isStringNull(jsonCache1) || jsonCache1.equals("[]")
		    || MyGlobal.isStringNull(jsonCache0) || jsonCache0.equals("[]"))
	    {
		if (lyRefresh != null)
		{
		    if (tvRefresh != null)
		    {
			if (pbarLoading != null)
			{
			    pbarLoading.setVisibility(View.GONE);
			}
			lyRefresh.setVisibility(View.VISIBLE);
		    }
		}
	    } else
	    {
		getHomeImgs(jsonCache1);
		articleJson(jsonCache0);
		getImg();
		handler.sendEmptyMessage(0);
	    }

	}
    }

    private void getImg()
    {
	Tool tool = new Tool();
	if (tool.isConnection(getApplicationContext()))
	{
	    loadPage();
	}
    }

    private void loadPage()
    {
	Thread thread = new Thread(new MyRunnableLoadPage());
	thread.start();
    }

    /**
     * Runs on the MyRunnableLoadPage thread. When a last location is known, its longitude and
     * latitude are added to the banner URL as query parameters.
     */
    private void loadpage()
    {
	try
	{
	    String baseUrl = "http://www.cycling.example/app.php?action=bikeadv&adv_name=app_activity_home";
	    if (wvAd != null)
	    {
		AMapLocation loc = app.locLast;
		if (loc != null)
		{
		    wvAd.loadUrl(baseUrl + "&longitude=" + loc.getLongitude()
			    + "&latitude=" + loc.getLatitude());
		} else
		{
		    wvAd.loadUrl(baseUrl);
		}
	    }
	} catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Re-attaching the adapter on every update means the grid shows list_data even if it was empty
     * when first laid out.
     */
    private void setAdapter()
    {
	if (lstView != null && adapter != null)
	{
	    lstView.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
	}
    }

    /**
     * Finds the views, sizes the banner, and wires the search, publish and refresh buttons and the
     * banner's WebView. Init must call this before getData, which relies on these fields.
     */
    private void initView()
    {
	etSearch = (EditText) findViewById(R.id.et_trip_home_search);
	btnSearch = (Button) findViewById(R.id.btn_trip_home_search);
	btnFabu = (Button) findViewById(R.id.btn_activity_home_fabu);
	lstView = (GridView) findViewById(R.id.glist_trip_home);
	pbarLoading = (ProgressBar) findViewById(R.id.pbar_trip_home_loading);
	lyAd = (LinearLayout) findViewById(R.id.ly_activity_ad);
	wvAd = (WebView) findViewById(R.id.webview_activity_ad);
	lyRefresh = (LinearLayout) findViewById(R.id.ly_trip_home_refresh);
	tvRefresh = (TextView) findViewById(R.id.tv_trip_home_refresh);
	reMeasureView();
	lstView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{

	    @Override
	    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
		    long arg3)
	    {
		onClickAItem(position);
	    }
	});
	btnSearch.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		// Opens the lookup screen with type 1 and whatever text is in the box, including empty
		// text.
		String sKey = etSearch.getText().toString();
		Intent intent = new Intent(ActivityHomeActivity.this,
			LookupTabActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("key", sKey);
		startActivity(intent);
	    }
	});
	btnFabu.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		if (MyGlobal.isStringNull(app.getUid()))
		{
		    go2Login();
		} else
		{
		    Intent intent = new Intent(ActivityHomeActivity.this,
			    CreateHuodongActivity.class);
		    startActivity(intent);
		}
	    }

	});

	// Retry from the refresh panel: it hides the panel, shows the spinner and repeats the network
	// load. It does not check for a connection first.
	tvRefresh.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		lyRefresh.setVisibility(View.INVISIBLE);
		pbarLoading.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new MyRunnable());
		thread.start();
		getImg();
	    }
	});
	initWebView();
    }

    /**
     * Builds the dialog on getParent() as its context. Any failure to show it is caught and only
     * logged. Confirming asks the app's main screen to open the login page, if that screen exists.
     */
    private void go2Login()
    {
	try
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
	    builder.setTitle("提示！");
	    builder.setMessage("登录以后才可以发布活动哦!");
	    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		    if (BicycleTravelActivity.instance != null)
		    {
			BicycleTravelActivity.instance.jump2LoginPage();
		    }
		}
	    });
	    builder.setNegativeButton("取消", null);
	    builder.show();
	} catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * The two fixed tiles have an empty cid and a type of "0" or "1", so they open
     * ActivityListActivity with that type. Category rows have a cid and go to ActivityCatActivity.
     * An item with an empty cid and any other type does nothing.
     */
    private void onClickAItem(int position)
    {
	String cid = list_data.get(position).get("cid").toString();
	String title = list_data.get(position).get("title").toString();
	if (MyGlobal.isStringNull(cid))
	{
	    String type = list_data.get(position).get("type").toString();
	    int iType = -1;
	    if (!MyGlobal.isStringNull(type))
	    {
		if (type.equals("0"))
		{
		    iType = 0;
		} else if (type.equals("1"))
		{
		    iType = 1;
		}
	    }
	    if (iType == 0 || iType == 1)
	    {
		Intent intent = new Intent(ActivityHomeActivity.this,
			ActivityListActivity.class);
		intent.putExtra("type", iType);
		intent.putExtra("title", title);
		startActivity(intent);
	    }
	} else
	{
	    Intent intent = new Intent(ActivityHomeActivity.this,
		    ActivityCatActivity.class);
	    intent.putExtra("parent_cid", cid);
	    intent.putExtra("title", title);
	    startActivity(intent);
	}

    }

    /**
     * Each cell is half the screen width after 6dp of gaps, with a 3:2 shape. For example, 1080px
     * at density 3 gives (1080-18)/2 = 531 wide and 531*2/3 = 354 high. The banner is the screen
     * width less 10dp at a 4.5:1 ratio, so 1050 wide and 233 high at that size.
     */
    private void reMeasureView()
    {
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	float des = dm.density;

	screenWidth = dm.widthPixels;
	gridItemWidth = (int) ((screenWidth - 6 * des)) / 2;
	gridItemHeigh = gridItemWidth * 2 / 3;

	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lyAd.getLayoutParams();
	if (lp != null)
	{
	    lp.width = (int) (screenWidth - 10 * des);
	    lp.height = (int) (lp.width / 4.5f);
	    lyAd.setLayoutParams(lp);
	}
    }

    /**
     * Worker body. It signals handler only after update has finished, so getNetDataSuccess and
     * list are complete when handleMessage reads them.
     */
    class MyRunnable implements Runnable
    {
	public void run()
	{
	    update();
	    handler.sendEmptyMessage(1);
	}
    }

    /**
     * Each request is tried up to three times, stopping at the first success. The flag is set only
     * if both requests succeed. Home runs first so that its two tiles lead the list before the
     * categories are appended.
     */
    private void update()
    {
	getNetDataSuccess = false;
	boolean getHomeOk = false;
	boolean getCats = false;
	int i = 0;
	for (i = 0; i < 3; i++)
	{
	    if (getActivityHome())
	    {
		getHomeOk = true;
		break;
	    }
	}
	for (i = 0; i < 3; i++)
	{
	    if (getActivityCats())
	    {
		getCats = true;
		break;
	    }
	}
	if (getHomeOk && getCats)
	{
	    getNetDataSuccess = true;
	}
    }

    /**
     * Success depends only on a non-empty response. JSON errors inside getHomeImgs are caught
     * there, so such a reply still counts and is still cached as type 1.
     */
    private boolean getActivityHome()
    {
	boolean z = true;
	String response = null;
	try
	{
	    response = api.getActivityHome();
	} catch (Exception e)
	{
	    e.printStackTrace();
	    return false;
	}
	if (!MyGlobal.isStringNull(response))
	{
	    getHomeImgs(response);
	    setJson2Cache(1, response);
	} else
	{
	    z = false;
	}
	return z;
    }

    /**
     * On a non-empty reply, it parses the categories into list and caches them as type 0. A thrown
     * call returns false, and update retries it.
     */
    private boolean getActivityCats()
    {
	boolean z = false;
	String response = null;
	try
	{
	    response = api.getActivityCats("0", "0", "10", null);
	} catch (Exception e)
	{
	    e.printStackTrace();
	    return z;
	}
	if (!MyGlobal.isStringNull(response))
	{
	    articleJson(response);
	    setJson2Cache(0, response);
	    z = true;
	}
	return z;
    }

    /**
     * Expects an object with "nearby" and "new" image URLs and makes them the first two tiles,
     * which have no cid. If either key is missing, the exception is caught after the clear,
     * leaving list empty.
     */
    private void getHomeImgs(String sJsonData)
    {
	try
	{
	    if (list == null)
	    {
		list = new ArrayList<Map<String, Object>>();
	    } else
	    {
		list.clear();
	    }
	    JSONObject jobj = new JSONObject(sJsonData);
	    String nearby = jobj.getString("nearby");
	    String latest = jobj.getString("new");

	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put("title", "周边");
	    map.put("img", nearby);
	    map.put("cid", "");
	    map.put("type", "0");
	    Map<String, Object> map1 = new HashMap<String, Object>();
	    map1.put("title", "最新");
	    map1.put("img", latest);
	    map1.put("cid", "");
	    map1.put("type", "1");
	    list.add(map);
	    list.add(map1);
	} catch (JSONException e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Expects an array of objects with cid, cat_name and img. A bad element stops the loop, but
     * items already added stay in list. The empty type makes onClickAItem route these items by
     * cid.
     */
    private void articleJson(String sJsonData)
    {
	if (list == null)
	{
	    list = new ArrayList<Map<String, Object>>();
	}
	try
	{
	    JSONArray jsonArray = new JSONArray(sJsonData);

	    for (int i = 0; i < jsonArray.length(); i++)
	    {
		JSONObject item = jsonArray.getJSONObject(i);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("cid", item.getString("cid"));
		map.put("title", item.getString("cat_name"));
		map.put("img", item.getString("img"));
		map.put("type", "");
		list.add(map);
	    }
	} catch (JSONException e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Type 0 is the category array and type 1 is the home object. An entry older than three days
     * (259,200,000 ms) is blanked and its timestamp reset to 0 before it is read, so it comes back
     * empty. A key that was never written gives null.
     */
    private String getJonsFromCache(int type)
    {
	String s = null;
	String sCache = null;
	SharedPreferences sharedPreferences = getSharedPreferences(
		"json_cache_activity", 0);
	if (sharedPreferences != null)
	{
	    if (type == 0)
	    {
		if (sharedPreferences.contains("a_home_cat_update_time"))
		{
		    long cacheTime = sharedPreferences.getLong(
			    "a_home_cat_update_time", 0);
		    long nowTime = System.currentTimeMillis();
		    if (nowTime - cacheTime > 3 * 24 * 60 * 60 * 1000)
		    {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor == null)
			{
			    return s;
			}
			if (sharedPreferences.contains("a_home_cats"))
			{
			    editor.putString("a_home_cats", "");
			}
			editor.putLong("a_home_cat_update_time", 0);
			editor.commit();
		    }
		}
		if (sharedPreferences.contains("a_home_cats"))
		{
		    sCache = sharedPreferences.getString("a_home_cats", "");
		}
	    } else if (type == 1)
	    {
		if (sharedPreferences.contains("a_home_other_update_time"))
		{
		    long cacheTime = sharedPreferences.getLong(
			    "a_home_other_update_time", 0);
		    long nowTime = System.currentTimeMillis();
		    if (nowTime - cacheTime > 3 * 24 * 60 * 60 * 1000)
		    {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor == null)
			{
			    return s;
			}
			if (sharedPreferences.contains("a_home_other"))
			{
			    editor.putString("a_home_other", "");
			}
			editor.putLong("a_home_other_update_time", 0);
			editor.commit();
		    }
		}
		if (sharedPreferences.contains("a_home_other"))
		{
		    sCache = sharedPreferences.getString("a_home_other", "");
		}
	    }

	}
	s = sCache;
	return s;
    }

    /**
     * Stores the reply with the current time, which getJonsFromCache later compares against its
     * three-day limit. Empty input writes nothing.
     */
    private void setJson2Cache(int type, String sjson)
    {
	if (!MyGlobal.isStringNull(sjson))
	{
	    SharedPreferences sharedPreferences = getSharedPreferences(
		    "json_cache_activity", 0);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    if (editor != null)
	    {
		if (type == 0)
		{
		    editor.putString("a_home_cats", sjson);
		    editor.putLong("a_home_cat_update_time",
			    System.currentTimeMillis());
		} else if (type == 1)
		{
		    editor.putString("a_home_other", sjson);
		    editor.putLong("a_home_other_update_time",
			    System.currentTimeMillis());
		}
		editor.commit();
	    }
	}
    }

    @SuppressWarnings("unused")
    private boolean isCacheEnable(int type, String jsonCache)
    {
	boolean bCacheAble = false;
	if (MyGlobal.isStringNull(jsonCache) || jsonCache.equals("[]"))
	{
	    bCacheAble = false;
	} else
	{
	    try
	    {
		JSONArray jsonArray = new JSONArray(jsonCache);
		if (jsonArray.length() > 0)
		{
		    bCacheAble = true;
		} else
		{
		    setJson2Cache(type, "");
		}
	    } catch (JSONException e)
	    {
		e.printStackTrace();
	    }
	}
	return bCacheAble;
    }

    /**
     * JavaScript is enabled for the banner page, and cached copies are preferred over the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView()
    {
	if (wvAd != null)
	{
	    WebSettings webSettings = wvAd.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	    wvAd.setWebViewClient(new WebViewClient()
	    {
		@Override
		public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl)
		{
		    super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
		    super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
		    super.onPageStarted(view, url, favicon);
		}

		// Returns true for every link the banner follows, so the WebView never navigates by
		// itself. Instead, the URL opens CarTalkActivity as its home_url.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
		    Intent intent = new Intent(ActivityHomeActivity.this,
			    CarTalkActivity.class);
		    if (intent != null)
		    {
			intent.putExtra("home_url", url);
			startActivity(intent);
		    }
		    return true;
		}
	    });
	}
    }

    /**
     * Reads list_data directly, so it must only be attached after handleMessage has created and
     * filled that list.
     */
    private class GridViewAdapter extends BaseAdapter
    {
	private ViewHolder mHolder = null;

	@Override
	public int getCount()
	{
	    return list_data.size();
	}

	@Override
	public Object getItem(int position)
	{
	    // Returns the position, not the row map. onClickAItem reads list_data itself.
	    return position;
	}

	@Override
	public long getItemId(int position)
	{
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // A newly inflated cell gets the image size from reMeasureView and a holder stored as its
	    // tag. Recycled cells reuse that holder, so the lookups and sizing happen once per view.
	    if (convertView == null)
	    {
		convertView = (FrameLayout) getLayoutInflater().inflate(
			R.layout.adapter_trip_home, null);
		mHolder = new ViewHolder();
		mHolder.imgView = (ImageView) convertView
			.findViewById(R.id.img_trip_item_pic);
		mHolder.tvText = (TextView) convertView
			.findViewById(R.id.tv_trip_item_title);
		mHolder.imgView.getLayoutParams().height = gridItemHeigh;
		mHolder.imgView.getLayoutParams().width = gridItemWidth;
		mHolder.imgView.setAdjustViewBounds(true);
		mHolder.imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		convertView.setTag(mHolder);
	    } else
	    {
		mHolder = (ViewHolder) convertView.getTag();
	    }
	    String imgUrlColumn = list_data.get(position).get("img").toString();
	    String sTitleColumn = list_data.get(position).get("title").toString();

	    // Empty titles or URLs leave whatever a recycled cell showed before.
	    if (mHolder.tvText != null && !MyGlobal.isStringNull(sTitleColumn))
	    {
		mHolder.tvText.setText(sTitleColumn);
	    }
	    if (mHolder.imgView != null && !MyGlobal.isStringNull(imgUrlColumn))
	    {
		imgDownloader.download(imgUrlColumn, mHolder.imgView);
	    }
	    return convertView;
	}

	private class ViewHolder
	{
	    public ImageView imgView = null;
	    public TextView tvText = null;
	}
    }

    /**
     * Runs loadpage off the caller's thread; loadPage starts one of these for each banner load.
     */
    class MyRunnableLoadPage implements Runnable
    {
	public void run()
	{
	    loadpage();
	}
    }
}
