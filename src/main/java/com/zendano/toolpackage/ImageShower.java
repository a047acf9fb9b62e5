/*
 * Shows one picture full screen. onCreate reads the extras, gives the loader the screen size as
 * its decode limit, and shows a loading dialog. It then loads from a file or from the network
 * through AsyncImageLoader. One callback handles both paths: it dismisses the dialog and either
 * sets the bitmap or shows a failure toast. onDestroy dismisses the dialog if it is still showing,
 * detaches the picture from the view and clears the loader's cache.
 */
package com.zendano.toolpackage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.common.MyGlobal;

/**
 * One picture, full screen. Extras: "url", and "is_local" true when it is a file path. A tap
 * closes it.
 */
public class ImageShower extends Activity {

	private AsyncImageLoader loader = new AsyncImageLoader();
	private ImageLoadingDialog dialog;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.big_img);

		imageView = (ImageView) findViewById(R.id.big_img);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String url = getIntent().getStringExtra("url");
		boolean isLocal = getIntent().getBooleanExtra("is_local", false);
		// With an empty URL no dialog is ever created, which is why onDestroy checks dialog for
		// null.
		if (MyGlobal.isStringNull(url)) {
			Toast.makeText(this, "图片地址为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// decoded for the screen, not at the small size used for list rows
		DisplayMetrics dm = getResources().getDisplayMetrics();
		loader.setMaxWH(dm.widthPixels, dm.heightPixels);
		dialog = new ImageLoadingDialog(this);
		dialog.show();
		AsyncImageLoader.ImageDownloadCallBack callBack = new AsyncImageLoader.ImageDownloadCallBack() {
			@Override
			public void downloaded(String imgUrl, Bitmap bitmap, ImageView iv) {
				// If the activity is already finishing when the callback runs, nothing is touched.
				if (isFinishing())
					return;
				// The dialog is dismissed on success and on failure.
				dialog.dismiss();
				if (MyGlobal.isBitmapEnable(bitmap)) {
					iv.setImageBitmap(bitmap);
				} else {
					Toast.makeText(ImageShower.this, "图片加载失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		if (isLocal) {
			loader.getDrawableFromLocal(url, imageView, callBack, dialog);
			// Checked as soon as getDrawableFromLocal returns; if the view still has no drawable,
			// the failure toast is shown.
			if (imageView.getDrawable() == null) {
				Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			loader.downloadDrawableFromURL1(url, imageView, callBack, dialog);
		}
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The view drops its reference to the picture before the loader's cache is cleared.
		imageView.setImageDrawable(null);
		loader.clearCache();
		super.onDestroy();
	}
}
