/*
 * Shows a share popup and hands its text and optional screenshot to the system's share chooser.
 * onCreate reads both values from the starting intent and gives all four buttons one listener.
 * Weixin, QQ and Sina all call share, which builds one ACTION_SEND intent and does not pick a
 * target app; only cancel behaves differently.
 */
package com.zendano.bikeceo.trip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.MyGlobal;

import java.io.File;

/**
 * 分享: 文字(extra "content")和截图(extra "img", 可为空)交给系统分享
 */
public class WXEntryActivity extends BaseActivity {

	private Button btnWeixin = null;
	private Button btnQQ = null;
	private Button btnSina = null;
	private Button btnCancle = null;
	private String content = null;
	private String img = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_share);

		content = getIntent().getStringExtra("content");
		img = getIntent().getStringExtra("img");

		btnWeixin = (Button) findViewById(R.id.btn__popshare_weixin);
		btnQQ = (Button) findViewById(R.id.btn_pop_share_qq);
		btnSina = (Button) findViewById(R.id.btn_pop_share_sina);
		btnCancle = (Button) findViewById(R.id.btn__popcancle);

		MyListener listener = new MyListener();
		btnWeixin.setOnClickListener(listener);
		btnQQ.setOnClickListener(listener);
		btnSina.setOnClickListener(listener);
		btnCancle.setOnClickListener(listener);
	}

	private void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// A null content is sent as an empty string, so the text extra is always present.
		intent.putExtra(Intent.EXTRA_TEXT, content == null ? "" : content);
		// 截图存在时一并分享
		File file = MyGlobal.isStringNull(img) ? null : new File(img);
		// isFile is false for a missing path or a directory, so then only the text is sent, as
		// text/plain.
		if (file != null && file.isFile()) {
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			intent.setType("text/plain");
		}
		startActivity(Intent.createChooser(intent, "分享到"));
		// Closing right after starting the chooser removes the popup whether the user shares or
		// backs out of the chooser.
		finish();
	}

	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Buttons are matched by reference against the fields set in onCreate; any button but
			// cancel shares.
			if (v == btnCancle) {
				finish();
			} else {
				share();
			}
		}
	}
}
