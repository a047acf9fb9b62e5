/*
 * Shows a chosen picture with rotate buttons and a text box, and on publish stores the text and a
 * thumbnail as a track point on the user's latest ride record. Loading the preview and saving the
 * track each run on a new thread behind a progress dialog. Each thread reports to the main thread
 * through handler: message 0 means the preview is ready, and message 1 means the save has ended. A
 * successful save closes TrackPopWnd.instance, flags TrackActivity for refresh and finishes.
 */
package com.zendano.bikeceo.track;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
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
import com.zendano.bikeceo.common.RecDataUtils;
import com.zendano.sdk.Article_API;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.json.JSONObject;

public class TrackWriteDiaryActivity extends BaseActivity {
	BikeCeoApp app = null;

	private ImageView imgPic = null;
	private EditText evDiary = null;
	private Button btnWrite = null;
	private String sPictureSelect = null;
 private String token = null;
 private String token_secret = null;

	private Article_API api = new Article_API();

	String uid = null;
	String aid = null;

	private ProgressDialog  mdialog = null;

	/**
	 * Written by addTrack on the worker thread and read by onAddTrack on the main thread after
	 * message 1 arrives.
	 */
	private boolean isTrackAdded = false;
	private String trackContent = null;
	/**
	 * Downsampled preview; each rotation replaces it, and onDestroy recycles it.
	 */
	private Bitmap bitmapShow = null;

	private Button btnRoateLeft = null;
	private Button btnRoateRight = null;
	/**
	 * Net turn in steps of 90, reset to 0 at a full turn either way, so it stays between -270 and
	 * 270; saving reads the original file, not the rotated preview.
	 */
	private int degreeRoate = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_write_diary);
		init();
		
	}
	
	
	@Override
	protected void onDestroy() {
		
		if (MyGlobal.isBitmapEnable(bitmapShow)) {
			bitmapShow.recycle();
			System.gc();
			bitmapShow = null;
		}
		super.onDestroy();
		
	}

	/**
	 * 初始化
	 * */
	private void init() {

		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		// getAid makes its API call synchronously, so init waits for the reply before binding
		// views.
		getAid();

		sPictureSelect = getIntent().getStringExtra("picture_select");
		imgPic = (ImageView) findViewById(R.id.img_tack_write_picture);
		evDiary = (EditText) findViewById(R.id.et_track_write_diary);
		btnRoateLeft = (Button) findViewById(R.id.btn_roate_left);
		btnRoateRight = (Button) findViewById(R.id.btn_roate_right);
		btnWrite = (Button) findViewById(R.id.btn_track_write_diary_write);
		btnWrite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				trackContent = evDiary.getText().toString();
				// Empty text shows a centred toast and nothing is saved.
				if (MyGlobal.isStringNull(trackContent)) {
					Toast toast = Toast.makeText(TrackWriteDiaryActivity.this,
							"请输入此刻的心情,再发布足迹哦！",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					writeDiary();
				}
			}
		});

		btnRoateLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				degreeRoate = degreeRoate - 90;
				if (degreeRoate == -360) {
					degreeRoate = 0;
				}
				// The rotated bitmap replaces bitmapShow, and the view is updated only if the
				// result is non-null.
				bitmapShow = MyUtil.rotaingImageView(-90, bitmapShow);
				if (bitmapShow != null && imgPic != null) {
					imgPic.setImageBitmap(bitmapShow);
				}
			}

		});

		btnRoateRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				degreeRoate = degreeRoate + 90;
				if (degreeRoate == 360) {
					degreeRoate = 0;
				}
				bitmapShow = MyUtil.rotaingImageView(90, bitmapShow);
				if (bitmapShow != null && imgPic != null) {
					imgPic.setImageBitmap(bitmapShow);
				}
			}

		});
		showPic();

	}

	/**
	 * 写足迹日记
	 */
	private void writeDiary() {

		// The dialog stays up until handler receives message 1 from MyRunnable.
		mdialog = ProgressDialog.show(TrackWriteDiaryActivity.this, "",
				"添加中...", true);
		MyRunnable mrun = new MyRunnable();
		Thread thread = new Thread(mrun);
		thread.start();
	}

	private void addTrack() {
		try {
			// Reset first, so an attempt that fails or throws reports failure to onAddTrack.
			isTrackAdded = false;

			String imgPath = sPictureSelect;
			// A failed thumbnail does not stop the save; saveTrackSection records "error" as its
			// path.
			String thumbPath = saveThumb(imgPath);
			
			boolean saved = saveTrackSection(trackContent, thumbPath, imgPath);

			// The app fields are set only when the record was written.
			if (saved && app != null) {
				app.iWritePointFlag = 1;
				app.sPointName = trackContent;
				isTrackAdded = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean saveTrackSection(String trackContent, String thumbPath, String imgPath) {
		boolean rc = false;
		// rideRec is created on first use.
		if(app.rideRec==null)app.initRideRec();
		int recid = -1;
		String userId = app.getUid();
		// Lookup order is the current user's newest record, then the newest record of any user,
		// which is reassigned to the current user; with neither, nothing is written and false is
		// returned.
		recid = app.rideRec.getLatestRideRecId(userId);
		if(recid==-1){
			// 没有当前用户的记录时，取最新的记录并归到当前用户
			recid = app.rideRec.getLatestRideRecId(null);
			if(recid!=-1) app.rideRec.setUidForRec(app.getUid(), recid);
		}
		if(recid==-1){
			rc = false;
		}else{
			//write rec
			RecDataUtils.TrackData tdata = new RecDataUtils.TrackData();
			tdata.content = trackContent;
			tdata.imgpath = imgPath;
			tdata.thumbpath = MyGlobal.isStringNull(thumbPath) ? "error" : thumbPath;
			// Current time minus the default zone's raw offset, in seconds; for a zone at UTC+8,
			// 28,800,000 ms is subtracted before dividing by 1000.
			tdata.createtime = (System.currentTimeMillis()-(TimeZone.getDefault().getRawOffset()))/1000;
			app.rideRec.updateTrack(recid, -1, tdata);
			rc = true;
		}
		return rc;
	}

	/**
	 * Sets aid from the "aid" field of the live-details JSON for uid; an empty uid or reply leaves
	 * aid null, and any error, including a missing key, is only logged.
	 */
	private void getAid() {

		try {
			if (uid != null && !uid.equals("")) {
				
				String response = api.getLiveDetails(uid);
				if (response != null && !response.equals("")) {

				      JSONObject json = new JSONObject(response);
				      aid = json.getString("aid");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class MyRunnable implements Runnable {
		@Override
		public void run() {
			addTrack();
			// Sent even when addTrack failed, so the dialog is always dismissed.
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Created while the activity is built, so messages are handled on the main thread; every
	 * message dismisses the current progress dialog after its case.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if(MyGlobal.isBitmapEnable(bitmapShow)){
				imgPic.setAdjustViewBounds(true);
				imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgPic.setImageBitmap(bitmapShow);
				}
			} else if (msg.what == 1) {

             onAddTrack();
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

	private void onAddTrack() {
		if (isTrackAdded) {
			// Closes the picker popup that launched this screen, if one is still referenced.
			if (TrackPopWnd.instance != null) {
				TrackPopWnd.instance.finish();
			}
			TrackActivity.needRefresh = true;
			finish();
		} else {
			Toast.makeText(this, "添加足迹失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示选择的图片
	 * */
	private void showPic() {
		mdialog = ProgressDialog.show(TrackWriteDiaryActivity.this, "",
				"加载图片...", true);
		MyRunnable1 mq = new MyRunnable1();
		Thread thread = new Thread(mq);
		thread.start();
	}

	class MyRunnable1 implements Runnable {
		@Override
		public void run() {
			try {
				bitmapShow = null;
				bitmapShow = getSmallBitmap(sPictureSelect);

				int degree = MyUtil.readPictureDegree(sPictureSelect);
				// Values 0 and 1 are both treated as no rotation.
				if (degree != 0 && degree != 1) {
					bitmapShow = MyUtil.rotaingImageView(degree, bitmapShow);
				}
			} catch (OutOfMemoryError e) {
				bitmapShow.recycle();
				System.gc();
			}
			// Sent even if decoding failed; handler shows the bitmap only when
			// MyGlobal.isBitmapEnable accepts it.
			handler.sendEmptyMessage(0);

		}
	}

	/**
	 * Decodes in two passes: the first reads only the size, and the second decodes with a sample
	 * size aimed at 200x150. It returns null if the file cannot be opened or memory runs out.
	 */
	public Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		InputStream is = null;// 将文件加载成流

		// A 4000x3000 photo gives ratios floor(3000/150)=20 and floor(4000/200)=20, so the sample
		// size is 20.
		options.inSampleSize = calculateInSampleSize(options, 200, 150);

		options.inJustDecodeBounds = false;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Bitmap bm = null;
		if (is != null) {
			try {
				bm = BitmapFactory.decodeStream(is, null, options);// 从 InputStream 中获取一个解码的
																	// bitmap
			} catch (OutOfMemoryError e) {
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
	 * Writes a 600x400 JPEG thumbnail named "thumb_" plus the source file name and returns its
	 * path, or null on empty input or a failed decode, crop or save.
	 */
	public String saveThumb(String filePath) {
		String imgPath = null;
		if (MyGlobal.isStringNull(filePath)) {
			return imgPath;
		}
		String prefix="thumb_";
		String fileName =prefix+ filePath.substring(filePath
				.lastIndexOf("/") + 1);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		InputStream is = null;// 将文件加载成流

		int outWidth = options.outWidth;
		int outHeigth = options.outHeight;
		int formatWidth = 600;
		int formatHeight = 400;
		// radio is the larger scale factor, the one at which the image covers 600x400 both ways;
		// for 4000x3000, 0.15 beats 0.133, giving 600x450 and sample size min(floor(3000/450),
		// floor(4000/600)) = 6.
		float radioW = (float) formatWidth / outWidth;
		float radioH = (float) formatHeight / outHeigth;
		float radio = radioW > radioH ? radioW : radioH;
		int reqWidth = (int) Math.ceil(outWidth * radio);
		int reqHeight = (int) Math.ceil(outHeigth * radio);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (is != null) {
			try {

				Bitmap bm = BitmapFactory.decodeStream(is, null, options);// 从
																			// InputStream
																			// 中获取一个解码的
																			// bitmap
				if(MyGlobal.isBitmapEnable(bm)){
				int w = bm.getWidth();
				int h = bm.getHeight();
				// If sampling left either side under 600x400, the bitmap is scaled again by the
				// same radio.
				if (w < 600 || h < 400) {
					Matrix matrix = new Matrix();
					matrix.postScale(radio, radio);
					bm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
					w = bm.getWidth();
					h = bm.getHeight();
				}
				int x = 0;
				int y = 0;
				// When width is exactly 600 the extra height is split evenly, so 600x450 gives y =
				// 25; when height is exactly 400 the width is centred; otherwise the crop starts
				// at the top-left.
				if (w == 600) {
					int startX = (h - 400) / 2;
					y = startX;
				} else if (h == 400) {
					int startX = (w - 600) / 2;
					x = startX;
				}

				// A bitmap smaller than 600x400 makes createBitmap throw, which is caught below,
				// and null is returned.
				Bitmap bmap = Bitmap.createBitmap(bm, x, y, 600, 400, null,
						false);
				if(MyGlobal.isBitmapEnable(bmap)){
				imgPath = save2Sdcard(bmap, fileName);
				}
			
				}

			} catch (OutOfMemoryError e) {
				System.gc();
			}catch(Exception e){
				e.printStackTrace();
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return imgPath;
	}

	private String save2Sdcard(Bitmap bitmap, String fileName) {
		String imgPath =null;
		// Fixed external-storage folder; an existing file with the same name is overwritten.
		File file = new File("/mnt/sdcard/BikeCeo/data/cache/imgs");
		if (!file.exists()) {
			file.mkdirs();
		}
		File thumbFile = new File("/mnt/sdcard/BikeCeo/data/cache/imgs"
				+ "/" + fileName);
		FileOutputStream out = null;
		try {

			out = new FileOutputStream(thumbFile);

			// JPEG at quality 70; the path is set only if compress succeeds and is cleared again
			// if closing the stream fails.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
				out.flush();
				imgPath = "/mnt/sdcard/BikeCeo/data/cache/imgs"
				+ "/" + fileName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					imgPath = null;
				}
			}
		}
		return imgPath;
	}

	/**
	 * With a 1000x600 image and a 200x150 target, heightRatio is 4 and widthRatio is 5, so 4 is
	 * returned; an image already within the target returns 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = (int) Math.floor((float) height / reqHeight);
			final int widthRatio = (int) Math.floor((float) width / reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

}
