package com.zendano.toolpackage;

import android.app.Dialog;
import android.content.Context;

import com.zendano.R;

/** The spinner shown while a big picture loads. */
public class ImageLoadingDialog extends Dialog {

	public ImageLoadingDialog(Context context) {
		super(context, R.style.ImageloadingDialogStyle);
		setContentView(R.layout.dialog_imageloading);
	}
}
