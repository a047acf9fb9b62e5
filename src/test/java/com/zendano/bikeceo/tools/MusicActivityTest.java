/*
 * Drives the music tab of BicycleTravelActivity end to end under Robolectric. Songs are first
 * inserted into the MediaStore and given durations for ShadowMediaPlayer. startMusic then binds a
 * real MyService instance, opens the riding tabs and waits for the service to fill its static song
 * list. The tests press the play, next and list buttons and read the song name, the button label
 * and the volume label back from MusicActivity. They check playback directly on MyService's static
 * media player. Because these statics outlive a single test, startMusic clears them before
 * building the screens.
 */
package com.zendano.bikeceo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.service.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The music slot of the tab host playing the device's music through MyService and its ClockControl binder. */
public class MusicActivityTest extends AppTestCase {

	/**
	 * Both fields are set only by startMusic, so text and click can be used only after it has run.
	 */
	private BicycleTravelActivity host;
	private MusicActivity music;

	/**
	 * Reads the current text of a view on the music screen; the id must belong to a TextView or
	 * the cast fails.
	 */
	private String text(int id) {
		return ((TextView) music.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		music.findViewById(id).performClick();
	}

	/**
	 * The order matters: the statics are cleared and the binding is registered before the host is
	 * built, so the host's screens find MyService's binder from the start.
	 */
	private void startMusic() {
		// MyService.list is set to null here so the wait at the end can tell when the service has
		// loaded songs again.
		BikeCeoApp.clockControl = null;
		MyService.index = 0;
		MyService.list = null;
		MyService service = Robolectric.buildService(MyService.class).create().get();
		// Robolectric answers any bindService for MyService with this instance's binder instead of
		// starting a service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
		app.setRidingState(1); // the tab host's second page, with music, is there while riding
		host = Robolectric.buildActivity(BicycleTravelActivity.class).setup().get();
		host.findViewById(R.id.btn_tab2).performClick();
		// Runs pending main-looper tasks between the two tab clicks, so the second page is in
		// place before tab4 is pressed.
		idleFor(0);
		host.findViewById(R.id.btn_tab4).performClick();
		music = (MusicActivity) host.getLocalActivityManager().getActivity("tab8");
		// The second test reaches its toast only after this wait, so the list becomes non-null
		// even when the device has no songs.
		waitFor(() -> MyService.list != null);
		idleFor(600);
	}

	@Test
	public void songsListedPlayedPausedSkippedChosenAndLouder() {
		// Each entry is a display name, an artist and a title; the title is what musicName shows.
		String[][] songs = { { "a.mp3", "甲", "晨风" }, { "b.mp3", "乙", "山路" } };
		for (String[] song : songs) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Audio.Media.DISPLAY_NAME, song[0]);
			row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
			row.put(MediaStore.Audio.Media.ARTIST, song[1]);
			row.put(MediaStore.Audio.Media.TITLE, song[2]);
			Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
			Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
			c.moveToFirst();
			// ShadowMediaPlayer can only prepare data sources it has media info for, so each song
			// is given 180000 ms and no preparation delay under the path MediaStore assigned to
			// its row.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		startMusic();
		// Before any press, the first song in list order is shown.
		assertEquals("晨风", text(R.id.musicName));

		// One button toggles playback, and its label follows the play state.
		click(R.id.pause_startBut);
		idleFor(600);
		assertTrue(MyService.mediaPlayer.isPlaying());
		assertEquals("暂停", text(R.id.pause_startBut));
		click(R.id.pause_startBut);
		assertFalse(MyService.mediaPlayer.isPlaying());
		// Next moves from index 0 to 1 and starts playing, even though playback was paused just
		// before.
		click(R.id.nextBut);
		assertEquals("山路", text(R.id.musicName));
		assertTrue(MyService.mediaPlayer.isPlaying());

		click(R.id.Open_list);
		// The list screen is started from the host activity, so the test builds it itself from the
		// captured intent.
		Intent list = shadowOf((Activity) host).getNextStartedActivity();
		MusiclistActivity songList = Robolectric.buildActivity(MusiclistActivity.class, list).setup().get();
		ListView rows = (ListView) songList.findViewById(R.id.music_listView);
		assertEquals(2, rows.getAdapter().getCount());
		// Choosing position 0 finishes the list screen and switches playback back to the first
		// song.
		rows.performItemClick(null, 0, 0);
		assertTrue(songList.isFinishing());
		idleFor(600);
		assertEquals("晨风", text(R.id.musicName));
		assertTrue(MyService.mediaPlayer.isPlaying());

		((AudioManager) music.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The key goes to the tab host, which has to pass the change on to the music screen:
		// volume 5 plus one step is shown as "6".
		host.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("6", text(R.id.tv_curr_vol));
	}

	@Test
	public void noMusicOnTheDevice() {
		// No songs are inserted here, so pressing play shows a toast instead of starting playback.
		startMusic();
		click(R.id.pause_startBut);
		assertEquals("没有找到音乐", ShadowToast.getTextOfLatestToast());
	}
}
