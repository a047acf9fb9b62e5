/*
 * Adds one section, with text and an optional picture, to an existing trip or diary article on the
 * server. onCreate reads uid, aid and type from the intent. The gallery and camera buttons start
 * another activity, and onActivityResult turns its answer into picturePath and shows a downscaled
 * preview. publish checks the text and the network, then calls saveArticleSection on a worker
 * thread and passes the raw reply to handler on the UI thread. The handler either finishes with
 * RESULT_OK or turns the publish button back on. picturePath links the picture steps to publish,
 * and an empty path means no picture.
 */
package com.zendano.bikeceo.trip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.zendano.dal.NewPicture;
import com.zendano.sdk.Article_API;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 写章节: 给旅途(type 0)或日记(type 1)文章新增一段文字和一张可选图片
 */
public class Write_Section extends BaseActivity {

	/**
	 * Set while this screen is open, like CommentPage's flag; TripDetailsActivity clears it.
	 */
	public static boolean need_intent_uid = false;

	/**
	 * Request codes that tell the two branches of onActivityResult apart.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int RESULT_LOAD_TAKEPHOTO = 2;

	private EditText etContent = null;
	private ImageView imgSection = null;
	private Button btnSelectImg = null;		//相册
	private Button btnCamera = null;		//拍照
	private Button btnPublish = null;
	private Button btnCancle = null;
	private ProgressDialog mdialog = null;

	private BikeCeoApp app = null;
	private String uid = null;
	private String aid = null;
	private int type = 0;
	private String picturePath = "";		//所选图片路径, 空为无图
	/**
	 * Keeps the camera's target path between openCamera and onActivityResult.
	 */
	private NewPicture pictureStore = new NewPicture();
	private Article_API articleApi = new Article_API();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_section);
		app = (BikeCeoApp) getApplication();
		// Set as soon as this screen is created; nothing in this class resets it.
		need_intent_uid = true;

		uid = getIntent().getStringExtra("uid");
		aid = getIntent().getStringExtra("aid");
		// A missing type extra defaults to 0, a trip.
		type = getIntent().getIntExtra("type", 0);

		etContent = (EditText) findViewById(R.id.write_section_Content);
		imgSection = (ImageView) findViewById(R.id.write_section_image);
		btnSelectImg = (Button) findViewById(R.id.write_section_but1);
		btnCamera = (Button) findViewById(R.id.write_section_but2);
		btnPublish = (Button) findViewById(R.id.write_section_publish);
		btnCancle = (Button) findViewById(R.id.write_section_cancle);

		MyListener listener = new MyListener();
		btnSelectImg.setOnClickListener(listener);
		btnCamera.setOnClickListener(listener);
		btnPublish.setOnClickListener(listener);
		btnCancle.setOnClickListener(listener);
	}

	private void openCamera() {
		// mkdirs also creates any missing parent folders of the photo folder.
		String sPicDir = app.getAppDir() + "/data/bikeceo_pic";
		File file = new File(sPicDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String newCapturePhotoPath = sPicDir + "/" + formatter.format(new Date()) + ".jpg";
		// 路径先存起来, 返回时从pictureStore读取
		pictureStore.write_picturePath(getApplicationContext(), newCapturePhotoPath);
		// With EXTRA_OUTPUT the camera writes the photo to this file, so the photo branch of
		// onActivityResult reads the path from pictureStore and does not look at the result
		// intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newCapturePhotoPath)));
		startActivityForResult(intent, RESULT_LOAD_TAKEPHOTO);
	}

	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// If no app handles ACTION_PICK, the exception is only logged and the button does nothing.
		try {
			startActivityForResult(intent, RESULT_LOAD_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_LOAD_TAKEPHOTO && resultCode == RESULT_OK) {
			picturePath = pictureStore.get_picturePath(getApplicationContext());
			showImage();
		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				}
				cursor.close();
			}
			showImage();
		}
		// super runs for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 缩小后显示所选图片, 按EXIF方向旋转
	 */
	private void showImage() {
		// A path that does not name an existing file is cleared, so publish then passes an empty
		// path.
		if (MyGlobal.isStringNull(picturePath) || !new File(picturePath).isFile()) {
			picturePath = "";
			return;
		}
		// A bounds-only decode fills outWidth without allocating any pixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, opts);
		// 宽度缩到400像素左右
		int sample = 1;
		// The sample size doubles while the halved width stays at least 400. For a width of 3000:
		// 1500 gives 2, 750 gives 4, and 375 stops, so the decoded width is 750. Widths under 800
		// keep a sample of 1.
		while (opts.outWidth / (sample * 2) >= 400) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(picturePath, opts);
			if (bitmap == null) {
				return;
			}
			int degree = MyUtil.readPictureDegree(picturePath);
			if (degree != 0) {
				bitmap = MyUtil.rotaingImageView(degree, bitmap);
			}
			imgSection.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	private void publish() {
		final String content = etContent.getText().toString();
		// trim is used only for the emptiness check; the untrimmed text is what gets sent.
		if (content.trim().equals("")) {
			Toast.makeText(this, "章节内容不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!new Tool().isConnection(getApplicationContext())) {
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
			return;
		}
		// intent的type 0旅途/1日记, 对应接口的TRIP/DIARY
		final int apiType = (type == 1) ? Article_API.DIARY : Article_API.TRIP;
		// The path is copied when publish is pressed, so a later change to picturePath does not
		// reach the worker thread.
		final String imgPath = picturePath;
		// Disabling the button blocks a double publish; the handler turns it back on only on
		// failure.
		btnPublish.setEnabled(false);
		mdialog = ProgressDialog.show(this, "", "正在发布...", true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response = null;
				try {
					// If the call throws, response stays null and the handler treats it as a
					// failure.
					response = articleApi.saveArticleSection(apiType, null, uid, aid, content, imgPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The field initializer creates the handler on the UI thread, so handleMessage can
				// touch views and Toasts.
				handler.sendMessage(handler.obtainMessage(0, response));
			}
		}).start();
	}

	/**
	 * 发布结果: "true"或数字(新章节id)算成功
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mdialog != null && mdialog.isShowing()) {
				mdialog.dismiss();
			}
			String response = (String) msg.obj;
			// A reply of "true" or a number such as "42" counts as success; any other reply, such
			// as "false" or a JSON error, counts as failure.
			if ("true".equals(response) || MyGlobal.isNumeric(response)) {
				Toast.makeText(Write_Section.this, "发布成功", Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the calling screen that a section was added.
				setResult(RESULT_OK);
				finish();
			} else {
				btnPublish.setEnabled(true);
				Toast.makeText(Write_Section.this, "发布失败,请检查网络后重试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == btnSelectImg) {
				openGallery();
			} else if (v == btnCamera) {
				openCamera();
			} else if (v == btnPublish) {
				publish();
			} else if (v == btnCancle) {
				finish();
			}
		}
	}
}
