package com.zendano.bikeceo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zendano.R;

/**
 * 首次启动引导页: 点击翻页, 最后一页(或返回键)进入主界面
 */
public class Guidance extends BaseActivity {

	private int[] pages = new int[]{R.drawable.user_guide_00_bg, R.drawable.user_guide_01_bg,
			R.drawable.user_guide_02_bg, R.drawable.user_guide_03_bg, R.drawable.user_guide_04_bg};
	private int current = 0;
	private ImageView imgGuidance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidance);

		imgGuidance = (ImageView) findViewById(R.id.img_guidance);
		showPage();
		imgGuidance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (current < pages.length - 1) {
					current++;
					showPage();
				} else {
					startMain();
				}
			}
		});
	}

	private void showPage() {
		try {
			imgGuidance.setImageResource(pages[current]);
		} catch (java.lang.OutOfMemoryError e) {
			System.gc();
		}
	}

	// 返回键即跳过引导
	@Override
	public void onBackPressed() {
		startMain();
	}

	private void startMain() {
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent(Guidance.this, BicycleTravelActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}
}
