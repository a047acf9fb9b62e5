package com.zendano.bikeceo.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;

/**
 * 关于
 */
public class About extends BaseActivity {

	private int[] texts = new int[]{R.string.about1, R.string.about2, R.string.about3,
			R.string.aboutqq, R.string.about4, R.string.about5};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		LinearLayout lyAbout = (LinearLayout) findViewById(R.id.ly_about);
		Button btnReturn = (Button) findViewById(R.id.btn_about_return);

		// 逐行显示关于文字
		for (int i = 0; i < texts.length; i++) {
			TextView tv = new TextView(this);
			tv.setText(texts[i]);
			tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			tv.setTextSize(16);
			tv.setPadding(0, 10, 0, 10);
			lyAbout.addView(tv);
		}

		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
