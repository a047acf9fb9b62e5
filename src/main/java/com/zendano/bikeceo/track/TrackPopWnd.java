/*
 * Lets the user take a photo or pick one from the gallery, then passes the resulting file path on
 * according to the "action" extra read in onCreate. A camera shot goes to a file named by
 * timestamp under the app's picture folder. That path is stored through NewPicture before the
 * camera starts and read back from the store in onActivityResult. For "add_track" the path is sent
 * to TrackWriteDiaryActivity, which later closes this window through the static instance. For
 * "set_header" and "set_fleet_logo" it is returned to the caller under "img", and the window
 * finishes.
 */
package com.zendano.bikeceo.track;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.dal.NewPicture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackPopWnd extends BaseActivity {
	BikeCeoApp app = null;

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult to tell a
	 * camera result from a gallery result.
	 */
	private static final int RESULT_LOAD_TAKEPHOTO = 1;

	private static final int RESULT_LOAD_IMAGE = 2;
	private static int RESULT_WRITE_STATE = 3;

	/**
	 * Set in onCreate to the newest window so TrackWriteDiaryActivity can finish it after a track
	 * is saved; it is not cleared here.
	 */
	public static TrackPopWnd instance = null;
	private LinearLayout layout;
	private ImageView image;
	

	private String newCapturePhotoPath = "";
	private String picturePath = "";

	private NewPicture pictureStore = new NewPicture();
	public String aid = null;

/**
 * Null or any unrecognised value means a chosen picture is dropped and the window stays open.
 */
private String action = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_track);
		app = (BikeCeoApp) getApplication();
		instance = this;
		
		action=getIntent().getStringExtra("action");

	}

	
	

	/**
	 * A touch that reaches the activity itself, rather than a child view, closes the popup.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	// /////拍照///////////////////////
	public void onOpenCrmera(View v) {

		if (app != null) {
		
			// If the older folder exists it is renamed to the new one, and the new folder is then
			// created if still absent; failures are only logged and the camera still starts.
			String sPicDirOld =app.getAppDir()+"/data/picture";
			String sPicDir =app.getAppDir()+"/data/bikeceo_pic";
			try {
				File oldFile = new File(sPicDirOld);
				File file = new File(sPicDir);
				if (oldFile.exists()) {
					oldFile.renameTo(file);
				}
				if (!file.exists()) {
					file.mkdirs();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Date data = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			// The file name is the capture time to the second in yyyy_MM_dd_HH_mm_ss form, so two
			// shots within the same second share one name.
			newCapturePhotoPath = sPicDir + "/" + format.format(data) + ".jpg";
			pictureStore.write_picturePath(getApplicationContext(),
					newCapturePhotoPath);
			// EXTRA_OUTPUT makes the camera write the full image to this file, so only the stored
			// path is used afterwards, not the returned Intent.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(newCapturePhotoPath)));
			startActivityForResult(intent, TrackPopWnd.RESULT_LOAD_TAKEPHOTO);
		}
	}

	// /////相册///////////////////////
	public void onSelectImgBtn(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, TrackPopWnd.RESULT_LOAD_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onCancleBtn(View v) {
		finish();
	}

	/************* 拍照/相册返回结果处理 ************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TrackPopWnd.RESULT_LOAD_TAKEPHOTO) {
			Log.i("resultCode", resultCode + "");

			// A cancelled capture gives no result to the caller and leaves the window open.
			if (resultCode == RESULT_OK) {

				newCapturePhotoPath = pictureStore
						.get_picturePath(getApplicationContext());
				
				try {
					if(!MyGlobal.isStringNull(action)){
					if(action.equals("add_track")){
						Intent intent = new Intent(TrackPopWnd.this,
								TrackWriteDiaryActivity.class);
						intent.putExtra("picture_select", newCapturePhotoPath);
						startActivity(intent);
					}else if(action.equals("set_header")){
						Intent in = new Intent();
						in.putExtra("img", newCapturePhotoPath);
						setResult(RESULT_OK,in);
						finish();						
					}else if(action.equals("set_fleet_logo")){
						Intent in = new Intent();
						in.putExtra("img", newCapturePhotoPath);
						setResult(RESULT_OK,in);
						finish();						
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} 
		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			// The content URI is resolved to a file path through the MediaStore DATA column; with
			// no cursor the method hands off to the base handler and returns.
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			try {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
			} catch (RuntimeException e) {
				cursor.close();
				throw e;
			}
			
			try{
				if(!MyGlobal.isStringNull(action)){
					if(action.equals("add_track")){
						Intent in = new Intent(TrackPopWnd.this,
								TrackWriteDiaryActivity.class);
						if(in!=null){
						in.putExtra("picture_select", picturePath);
						startActivity(in);
						}
					}else if(action.equals("set_header")){
						Intent in = new Intent();
						if(in!=null){
						in.putExtra("img", picturePath);
						setResult(RESULT_OK,in);
						finish();	
						}

					}else if(action.equals("set_fleet_logo")){
						Intent in = new Intent();
						if(in!=null){
						in.putExtra("img", picturePath);
						setResult(RESULT_OK,in);
						finish();
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if (cursor != null) {
				cursor.close();
			}
		} 


		// Runs for every request code, even after finish() above.
		super.onActivityResult(requestCode, resultCode, data);
	}


	public String getImgPath() {
		return picturePath;
	}

	// 获取拍照后的图片路径
	public String getCapImgPath() {
		return newCapturePhotoPath;
	}

}
