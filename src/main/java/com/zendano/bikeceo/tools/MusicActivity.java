package com.zendano.bikeceo.tools;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.service.MyService;

import java.util.Random;

/**
 * 音乐: 播放MyService读取的本机音乐
 */
public class MusicActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy. The volume keys of the main screen go here while
	 * it is set.
	 */
	public static MusicActivity instance = null;
	public static Button start_pauseBut = null;		//播放/暂停
	private Button nextBut = null;					//下一首
	private Button backBut = null;					//上一首
	private Button playModeBut = null;				//播放模式
	private Button openListBut = null;				//歌曲列表
	private TextView tvMusicName = null;
	private TextView tvMusicer = null;
	private TextView tvCurrentTime = null;
	private TextView tvTotalTime = null;
	private TextView tvCurrVol = null;
	private ProgressBar progressBar = null;			//播放进度
	private ProgressBar progressVol = null;			//音量
	private AudioManager audioManager = null;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);
		instance = this;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		start_pauseBut = (Button) findViewById(R.id.pause_startBut);
		nextBut = (Button) findViewById(R.id.nextBut);
		backBut = (Button) findViewById(R.id.backBut);
		playModeBut = (Button) findViewById(R.id.music_playModeBut);
		openListBut = (Button) findViewById(R.id.Open_list);
		tvMusicName = (TextView) findViewById(R.id.musicName);
		tvMusicer = (TextView) findViewById(R.id.musicer);
		tvCurrentTime = (TextView) findViewById(R.id.currentTime);
		tvTotalTime = (TextView) findViewById(R.id.totlaTime);
		tvCurrVol = (TextView) findViewById(R.id.tv_curr_vol);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressVol = (ProgressBar) findViewById(R.id.progress_vol);

		MyListener listener = new MyListener();
		start_pauseBut.setOnClickListener(listener);
		nextBut.setOnClickListener(listener);
		backBut.setOnClickListener(listener);
		playModeBut.setOnClickListener(listener);
		openListBut.setOnClickListener(listener);

		showPlayMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 界面可见时每半秒刷新一次
		handler.post(updateRunnable);
		showVol();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(updateRunnable);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
			start_pauseBut = null;
		}
		super.onDestroy();
	}

	/**
	 * 播放进度条, 界面不存在时为null
	 */
	public static ProgressBar getProgressBar() {
		if (instance == null) {
			return null;
		}
		return instance.progressBar;
	}

	/**
	 * 音量加减
	 */
	public void setVol(boolean up) {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
		showVol();
	}

	private void showVol() {
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		progressVol.setMax(max);
		progressVol.setProgress(vol);
		tvCurrVol.setText(String.valueOf(vol));
	}

	private boolean hasMusic() {
		return MyService.mediaPlayer != null && MyService.list != null && MyService.list.size() > 0;
	}

	private void playOrPause() {
		if (!hasMusic()) {
			Toast.makeText(this, "没有找到音乐", Toast.LENGTH_SHORT).show();
			return;
		}
		if (MyService.mediaPlayer.isPlaying()) {
			MyService.mediaPlayer.pause();
		} else {
			MyService.mediaPlayer.start();
		}
		updateUI();
	}

	/**
	 * 切歌: step为1下一首, -1上一首; 随机模式随机选一首
	 */
	private void playOther(int step) {
		if (!hasMusic() || BikeCeoApp.service == null || BikeCeoApp.clockControl == null) {
			Toast.makeText(this, "没有找到音乐", Toast.LENGTH_SHORT).show();
			return;
		}
		int size = MyService.list.size();
		if (MyService.playMode == MyService.RANDOM) {
			MyService.index = new Random().nextInt(size);
		} else {
			MyService.index = (MyService.index + step + size) % size;
		}
		if (MyService.mediaPlayer.isPlaying()) {
			MyService.mediaPlayer.pause();
		}
		BikeCeoApp.service.musicback();
		try {
			BikeCeoApp.clockControl.playmusic();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		updateUI();
	}

	/**
	 * 播放模式循环: 顺序 -> 列表循环 -> 单曲循环 -> 随机
	 */
	private void changePlayMode() {
		if (MyService.playMode == MyService.LIST_ORDER) {
			MyService.playMode = MyService.LIST_RECYCLE;
		} else if (MyService.playMode == MyService.LIST_RECYCLE) {
			MyService.playMode = MyService.SINGLE_RECYCLE;
		} else if (MyService.playMode == MyService.SINGLE_RECYCLE) {
			MyService.playMode = MyService.RANDOM;
		} else {
			MyService.playMode = MyService.LIST_ORDER;
		}
		String mode = showPlayMode();
		Toast.makeText(this, mode, Toast.LENGTH_SHORT).show();
	}

	private String showPlayMode() {
		if (MyService.playMode == MyService.LIST_RECYCLE) {
			playModeBut.setBackgroundResource(R.drawable.list_recycle);
			playModeBut.setText("循环");
			return "列表循环";
		} else if (MyService.playMode == MyService.SINGLE_RECYCLE) {
			playModeBut.setBackgroundResource(R.drawable.single_recycle);
			playModeBut.setText("单曲");
			return "单曲循环";
		} else if (MyService.playMode == MyService.RANDOM) {
			playModeBut.setBackgroundResource(R.drawable.random);
			playModeBut.setText("随机");
			return "随机播放";
		}
		playModeBut.setBackgroundResource(R.drawable.list_order);
		playModeBut.setText("顺序");
		return "顺序播放";
	}

	/**
	 * 刷新歌名、歌手、播放按钮和进度
	 */
	private void updateUI() {
		if (!hasMusic()) {
			tvMusicName.setText("没有找到音乐");
			tvMusicer.setText("");
			return;
		}
		tvMusicName.setText(MyService.curMusicName == null ? "" : MyService.curMusicName);
		tvMusicer.setText(MyService.curMusicer == null ? "" : MyService.curMusicer);
		MediaPlayer mp = MyService.mediaPlayer;
		boolean playing = mp.isPlaying();
		start_pauseBut.setBackgroundResource(playing ? R.drawable.pausechangebut : R.drawable.btns_play);
		start_pauseBut.setText(playing ? "暂停" : "播放");
		try {
			int duration = mp.getDuration();
			int position = mp.getCurrentPosition();
			if (duration > 0) {
				progressBar.setMax(duration);
				progressBar.setProgress(position);
				tvCurrentTime.setText(formatTime(position));
				tvTotalTime.setText(formatTime(duration));
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	// 毫秒转 分:秒
	private String formatTime(int ms) {
		int s = ms / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	private Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			updateUI();
			handler.postDelayed(this, 500);
		}
	};

	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == start_pauseBut) {
				playOrPause();
			} else if (v == nextBut) {
				playOther(1);
			} else if (v == backBut) {
				playOther(-1);
			} else if (v == playModeBut) {
				changePlayMode();
			} else if (v == openListBut) {
				Intent intent = new Intent(MusicActivity.this, MusiclistActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		}
	}
}
