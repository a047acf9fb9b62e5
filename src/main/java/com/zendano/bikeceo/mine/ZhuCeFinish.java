/*
 * Shows the registration-complete screen. Its extras are copied into the public static uid and
 * showLogin only when the home-page button is tapped, then the screen closes so other screens can
 * read those values.
 */
package com.zendano.bikeceo.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;

public class ZhuCeFinish extends BaseActivity {
	private Button HomePageBut;
	public static boolean showLogin = true;
	public static String uid = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuce_finish);
		// ZhuCe sends only "uid", so getBoolean("showLogin") returns its default of false, and a
		// tap sets showLogin to false.
		final Bundle intent = this.getIntent().getExtras();
		final String u = intent.getString("uid");
		final boolean show = intent.getBoolean("showLogin");
		HomePageBut = (Button)findViewById(R.id.zhuce_homePageBut);
		HomePageBut.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showLogin = show;
				uid = u;
				finish();
			}		
		});
	}
	// 返回键的监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MyLogin but leaves the static fields unchanged, unlike the home-page button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, MyLogin.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
