/*
 * Lets the user enter a name and description for a new fleet, optionally pick a logo image, and
 * submit it through Fleet_API. The slow work runs on plain threads. The logo decode fills
 * bitmapShow and posts message 0, and the save call sets isFleetAdded and posts message 1. handler
 * turns each message into UI updates on the main thread and dismisses the progress dialog. imgPath
 * is shared: it is set when an image comes back from TrackPopWnd, then decoded for the preview and
 * sent with the save.
 */
package com.zendano.bikeceo.fleet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.common.MyUtil;
import com.zendano.bikeceo.track.TrackPopWnd;
import com.zendano.sdk.Fleet_API;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FleetCreateActivity extends BaseActivity {

	BikeCeoApp app = null;
	
	private Button btnReturn = null;
	
	private Button btnViewImg = null;
	private Button btnSave = null;
	
	private ImageView imgLogo = null;
	
	private EditText etName = null;
	private EditText etDesc = null;
	
	private ProgressDialog mdialog = null;
	
	/**
	 * Path of the chosen logo; it stays null when no image was picked, and then null is passed as
	 * the image to saveFleet.
	 */
	private String imgPath = null; 
	private Bitmap bitmapShow = null;
	
	
	/**
	 * 标记是否创建成功
	 */
	private boolean isFleetAdded = false;
	private String fleetName = null;
	private String fleetDesc = null;
	
	private Fleet_API api = new Fleet_API();
	
	/**
	 * Created on the UI thread, so messages sent by the worker threads are handled there. What 0
	 * means a logo decode finished, what 1 means a save attempt finished, and in both cases the
	 * pending progress dialog is closed.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				if (MyGlobal.isBitmapEnable(bitmapShow)) {
					imgLogo.setAdjustViewBounds(true);
	        	    imgLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imgLogo.setImageBitmap(bitmapShow);
				}
			} else if (msg.what == 1) {
				onCreateFleet();
			}
			
			try {
				if (mdialog != null) {
					mdialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs on the UI thread after create_fleet. On success it sets the static refresh flags of
	 * TeamActivity and FleetDetailsActivity and relabels the button of a live MyFleetActivity
	 * before closing. On failure the form stays open for another try.
	 */
	private void onCreateFleet() {
		if (isFleetAdded) {
			Toast.makeText(this, "创建车队成功", Toast.LENGTH_SHORT).show();
			TeamActivity.needFresh = true;
			FleetDetailsActivity.needRefresh = true;
			if (MyFleetActivity.instance != null) {
				MyFleetActivity.instance.setButton();
			}
			finish();
		} else {
			Toast.makeText(this, "创建车队失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fleet_create);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		app = (BikeCeoApp)getApplication();
		
		btnReturn = (Button)findViewById(R.id.btn_create_fleet_return);
		btnViewImg = (Button)findViewById(R.id.btn_fleet_create_select_ico);
		btnSave = (Button)findViewById(R.id.btn_create_fleet);
		imgLogo = (ImageView)findViewById(R.id.img_fleet_create);
		etName = (EditText)findViewById(R.id.edit_fleet_name);
		etDesc = (EditText)findViewById(R.id.edit_fleet_desc);
		
		MyClickLisener listener = new MyClickLisener();
		btnReturn.setOnClickListener(listener);
		btnViewImg.setOnClickListener(listener);
		btnSave.setOnClickListener(listener);
		
	}
	
	/**
	 * 创建车队
	 */
	private void createFleet() {
		fleetName = etName.getText().toString();
		fleetDesc = etDesc.getText().toString();
		
		// Both fields are required; if either is empty a toast is shown and no request is sent.
		if (MyGlobal.isStringNull(fleetName) || MyGlobal.isStringNull(fleetDesc)) {
			Toast.makeText(this, "车队名称和车队详情不能为空", Toast.LENGTH_SHORT).show();
		} else {
			mdialog = ProgressDialog.show(this, "", "创建中...", true);
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
	}
	
	private void create_fleet() {
		try {
			isFleetAdded = false;
			// Runs off the UI thread. Any non-empty reply other than the literal string false
			// counts as success, and an exception leaves isFleetAdded false.
			String ret = api.saveFleet(null, app.getUid(), fleetName, fleetDesc, imgPath, null, null);
			if (MyGlobal.isStringNull(ret) || ret.equals("false")) {
				;
			} else {
				isFleetAdded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取图片路径
	 */
	private void loadImage() {
		Intent intent = new Intent(this, TrackPopWnd.class);
		intent.putExtra("action", "set_fleet_logo");
		// Request code 2 is the value onActivityResult matches to take the chosen image path.
		startActivityForResult(intent, 2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or unrelated results are ignored, so imgPath and the current preview stay as
		// they were.
		if (resultCode == RESULT_OK && requestCode == 2) {
			imgPath = data.getStringExtra("img");
			mdialog = ProgressDialog.show(this, "", "正在设置...", true);
			Thread thread = new Thread(new MyRunnableSetLogo());
			thread.start();
		}
	}

	class MyClickLisener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == btnReturn) {
				finish();
			} else if (v == btnViewImg) {
				loadImage();
			}else if (v == btnSave) {
				createFleet();
			}
		}

	}
	
	/**
	 * 线程方法
	 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			create_fleet();
			handler.sendEmptyMessage(1);
		}

	}
	
	class MyRunnableSetLogo implements Runnable {
		@Override
		public void run() {
			try {
				bitmapShow = null;
				bitmapShow = getSmallBitmap(imgPath);
				// img根据手机角度进行旋转
				int degree = MyUtil.readPictureDegree(imgPath);
				if(degree != 0 && degree != 1){
					bitmapShow = MyUtil.rotaingImageView(degree, bitmapShow);
				}
			} catch (OutOfMemoryError ee) {
				bitmapShow.recycle();
				System.gc();
			}
			// Message 0 is sent even when decoding failed; the handler shows the bitmap only if
			// MyGlobal.isBitmapEnable accepts it.
			handler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, reads only the image size into
	 * options. The second decodes the pixels, scaled down by the sample size that
	 * calculateInSampleSize picks for roughly 200x150. Returns null when the file cannot be opened
	 * or decoding runs out of memory.
	 */
	public Bitmap getSmallBitmap(String filePath) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		InputStream is = null;
		options.inSampleSize = calculateInSampleSize(options, 200, 150);
		options.inJustDecodeBounds = false;
		

		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (is != null) {
			try {
				bm = BitmapFactory.decodeStream(is, null, options);
			} catch(OutOfMemoryError e) {
				System.gc();
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bm;
	}
	
	/**
	 * Returns 1 when the image fits within both limits; otherwise it returns the floor of the
	 * smaller of the height and width ratios. For a 1000x300 image against 200x150, the ratios are
	 * 2 for height and 5 for width, giving 2. For 1600x1200, both ratios are 8, giving 8.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final float ratioH = (float) height / reqHeight;
			final float ratioW = (float) width / reqWidth;
			float wantratio = ratioH;
			if (!(ratioH < ratioW))
				wantratio = ratioW;
			inSampleSize = (int) Math.floor(wantratio);
		}

		return inSampleSize;
	}

}
