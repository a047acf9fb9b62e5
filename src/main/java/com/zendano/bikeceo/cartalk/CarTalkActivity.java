/*
 * Shows web pages in an in-app WebView in one of two modes. With no "home_url" extra it opens a
 * default page, and the title and return button change with whether the WebView has back history.
 * With the extra it opens that page, keeps the return button visible and closes the screen once no
 * history is left. onResume loads the start page whenever there is no history and a network
 * connection exists.
 */
package com.zendano.bikeceo.cartalk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.toolpackage.Tool;

/**
 * 车语Activity
 */
public class CarTalkActivity extends BaseActivity {

	/**
	 * Set to the latest instance in onCreate.
	 */
	public static CarTalkActivity instance = null;
	
	private Button btnReturn = null;
	private WebView wbCartalk = null;
	private TextView tvTitle = null;
	
	/**
	 * Default start page, which init replaces when the intent carries "home_url".
	 */
	private String currUrl = "http://www.media.example/index.php?action=bikemedia";
	/**
	 * True unless init receives a non-empty "home_url" extra.
	 */
	private boolean isCartalkMode = true;	//车语模式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cartalk);
		
		instance = this;
		
		init();
	}
	
	@Override
	protected void onDestroy() {
		// Stops, clears and destroys the WebView before the activity's own teardown.
		if(wbCartalk != null){
			wbCartalk.stopLoading();
			wbCartalk.clearCache(true);
			wbCartalk.clearView();
			wbCartalk.freeMemory();
			wbCartalk.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume. A page with history is kept as it is; otherwise the start page is
		// loaded again.
		Tool tool = new Tool();
		if(tool.isConnection(getApplicationContext())){
			if(!wbCartalk.canGoBack())
				loadpage();
		}else{
			Toast.makeText(CarTalkActivity.this, "无法连接服务器，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
		StatService.onResume(this);
		super.onResume();
	}
	
	private void init(){
		String url = getIntent().getStringExtra("home_url");
		if(!MyGlobal.isStringNull(url)){
			currUrl = url;
			isCartalkMode = false;
		}
		tvTitle = (TextView) findViewById(R.id.tv_cartalk);
		btnReturn = (Button) findViewById(R.id.btn_cartalk_fanhui);
		wbCartalk = (WebView) findViewById(R.id.webview_cartalk);
		if(!isCartalkMode){
			btnReturn.setVisibility(View.VISIBLE);
			tvTitle.setText("");
		}else{
			btnReturn.setVisibility(View.INVISIBLE);
		}
		setWebView();
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Steps back through page history first. At the root, only the home_url mode
				// closes the screen; the default mode does nothing.
				if(wbCartalk.canGoBack()){
					wbCartalk.goBack();
				}else{
					if(!isCartalkMode){
						CarTalkActivity.this.finish();
					}
				}
			}
		});
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	};
	
	private void loadpage(){
		// Runs loadPage on a new thread each time it is called.
		Thread t = new Thread(new MyRunnable());
		t.start();
	}
	
	class MyRunnable implements Runnable{
		@Override
		public void run() {
			loadPage();
		}
	}

	private void loadPage(){
		try{
			// When history exists this steps back instead of reloading, and currUrl then takes
			// whatever URL the WebView reports.
			if(wbCartalk.canGoBack()){
				wbCartalk.goBack();
			}else{
				wbCartalk.loadUrl(currUrl);
			}
			currUrl = wbCartalk.getUrl();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setWebView(){
		wbCartalk.getSettings().setJavaScriptEnabled(true);
		
		wbCartalk.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The default page has no history, so it hides the button and shows the
				// recommendation title. Any page reached from it has history and shows the
				// category title with the button.
				if(isCartalkMode){
					if(wbCartalk.canGoBack()){
						btnReturn.setVisibility(View.VISIBLE);
						tvTitle.setText("车语分类");
					}else{
						btnReturn.setVisibility(View.INVISIBLE);
						tvTitle.setText("车语推荐");
					}
				}else{
					tvTitle.setText("");
					wbCartalk.canGoBack();
				}
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Tool tool = new Tool();
				// Without a connection a toast is shown and the superclass callback is skipped.
				if(tool.isConnection(getApplicationContext())){
					super.onPageStarted(view, url, favicon);
				}else{
					Toast.makeText(CarTalkActivity.this, "无法连接服务器，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every followed link is loaded in this same WebView.
				view.loadUrl(url);
				return false;
			}
		});
		
		wbCartalk.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {

				super.onReceivedTitle(view, title);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history. At the root, home_url mode finishes the activity,
		// while default mode returns false, leaving the key unhandled here.
		if (wbCartalk.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			wbCartalk.goBack();
			return true;
		}else if(!isCartalkMode && !wbCartalk.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK){
			CarTalkActivity.this.finish();
			return true;
		}
		return false;
		
	}

	/**
	 * Changes the URL that loadPage opens when there is no history to go back to.
	 */
	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}
	
}
