/*
 * Drives VideoPlayerActivity under Robolectric and checks what a viewer sees and hears. Each test
 * first calls start, which fills GlobalSettings as a listing screen would and builds the activity.
 * It then fires the VideoView's prepared, error or completion listener, or sends key events, and
 * advances the main looper with idle so that posted work runs. Assertions read the shadowed video
 * URI, playing state, view visibility and background drawables. Two tests also wait on the
 * activity's own polling thread through the static currentPosition field.
 */
package com.solvirel.afrikastvandroidtvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvirel.afrikastvandroidtvapp.dto.ChannelDTO;
import com.solvirel.afrikastvandroidtvapp.dto.DVRDTO;
import com.solvirel.afrikastvandroidtvapp.util.GlobalSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	/**
	 * start reassigns these three fields, so each one always refers to the activity built most
	 * recently.
	 */
	private ActivityController<VideoPlayerActivity> controller;
	private VideoPlayerActivity activity;
	private VideoView video;

	// Fills GlobalSettings as the listing screens do and starts the player on the second channel,
	// or, with a DVR id, on that channel's second DVR item.
	private void start(String dvrId) {
		// The second DVR item gets the id under test, because start selects index 1; the first
		// item only sets that index apart from index 0.
		ArrayList<DVRDTO> dvrList = new ArrayList<DVRDTO>();
		dvrList.add(new DVRDTO("1", "http://example.test/dvr1.m3u8"));
		dvrList.add(new DVRDTO(dvrId, "http://example.test/dvr2.m3u8"));
		ArrayList<ChannelDTO> channels = new ArrayList<ChannelDTO>();
		channels.add(new ChannelDTO("http://example.test/ch1.m3u8", new ArrayList<DVRDTO>()));
		channels.add(new ChannelDTO("http://example.test/ch2.m3u8", dvrList));
		GlobalSettings.setArrayActiveChannelsList(channels);
		GlobalSettings.setSelectedChannel(1);
		GlobalSettings.setSelectedDVRItem(1);
		GlobalSettings.setPlayingDVR(dvrId != null);
		controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
		activity = controller.get();
		video = activity.findViewById(R.id.player);
	}

	/**
	 * Calls the listener that the activity registered on the VideoView, as the device does once
	 * the stream is ready. The player argument is null.
	 */
	private void prepared() {
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		idle();
	}

	private void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/**
	 * Runs the tasks already posted to the paused main looper. Without this, handler-posted UI
	 * changes would not yet be visible to the assertions.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns the drawable resource id that a button's background was built from, which is how
	 * these tests tell the highlighted art from the plain art.
	 */
	private int art(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Waits for the position fetcher, which polls on its own thread about once a second.
	private void waitForFetcher(int position) throws InterruptedException {
		// Polls at most 100 times at 50 ms each, so the wait is about 5 seconds. It stops once the
		// polled position matches and the spinner is hidden, and it returns quietly on a timeout.
		for (int i = 0; i < 100 && (VideoPlayerActivity.currentPosition != position || shown(R.id.progressBar1)); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	@After
	public void tearDown() {
		// Tests that destroy their own controller are skipped here, so no activity is destroyed
		// twice.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void channelPlaysSelectedUrlLiveOncePrepared() {
		start(null);
		assertEquals("http://example.test/ch2.m3u8", shadowOf(video).getVideoURIString());
		assertFalse(video.isPlaying());
		prepared();
		assertTrue(video.isPlaying());
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(shown(R.id.playBar));
	}

	@Test
	public void dvrItemPlaysSelectedUrlWithPlaybar() {
		start("42");
		prepared();
		assertEquals("http://example.test/dvr2.m3u8", shadowOf(video).getVideoURIString());
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(shown(R.id.playBar));
	}

	@Test
	public void dvrItemWithLiveIdInAnyCaseIsLive() {
		start("lIvE");
		prepared();
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(shown(R.id.playBar));
	}

	/**
	 * The hide timer restarts on each key: 5 s, then a key, then another 5 s still shows the bar,
	 * and 1.1 s more (6.1 s after that key) hides it.
	 */
	@Test
	public void playbarHidesSixSecondsAfterLastKeyAndOnBack() {
		start("42");
		prepared();
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shown(R.id.playBar));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(shown(R.id.playBar));

		// With the bar showing, the first BACK only hides it; the second BACK finishes the
		// activity.
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(shown(R.id.playBar));
		assertFalse(activity.isFinishing());
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void buttonsMoveHighlightAndCentreClicksIt() {
		start("42");
		prepared();
		assertEquals(R.drawable.player_pause_btn_selected, art(R.id.btnPBarPause));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(video.isPlaying());
		assertEquals(R.drawable.player_play_btn_selected, art(R.id.btnPBarPause));
		// Moving left to rewind puts the pause button back on its plain art, which at that point
		// is the play symbol because playback is paused.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(R.drawable.player_rewind_btn_selected, art(R.id.btnPBarRwd));
		assertEquals(R.drawable.player_play_btn, art(R.id.btnPBarPause));
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(video.isPlaying());
		assertEquals(R.drawable.player_pause_btn_selected, art(R.id.btnPBarPause));
		assertEquals(R.drawable.player_rewind_btn, art(R.id.btnPBarRwd));
	}

	/**
	 * From pause, two LEFTs followed by one RIGHT land back on pause, so the row has a single
	 * button to its left. The RIGHT presses show the same bound on the forward side.
	 */
	@Test
	public void buttonRowIsClampedAtBothEnds() {
		start("42");
		prepared();
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(R.drawable.player_pause_btn_selected, art(R.id.btnPBarPause));
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(R.drawable.player_pause_btn_selected, art(R.id.btnPBarPause));
		assertEquals(R.drawable.player_forward_btn, art(R.id.btnPBarFfwd));
	}

	/**
	 * PLAY while already playing keeps playing and PAUSE/STOP pause, so neither of these toggles.
	 * Only PLAY_PAUSE flips the current state.
	 */
	@Test
	public void mediaKeysPlayAndPauseDoNotToggle() {
		start("42");
		prepared();
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(video.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(video.isPlaying());
		assertEquals(R.drawable.player_play_btn_selected, art(R.id.btnPBarPause));
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(video.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(video.isPlaying());
	}

	@Test
	public void rewindAndForwardSeekShowingSpinner() {
		start("42");
		shadowOf(video).setDuration(600000);
		prepared();
		// Forward from 60000 ms reaches 75000 (+15 s, shown as "01:15"). Rewind from there reaches
		// 70000 (−5 s, "01:10"). Each seek shows the spinner again.
		video.seekTo(60000);
		activity.hideBufferProgressBar();
		// The spinner is hidden first so that the following assertion proves the seek itself
		// showed it again.
		press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		assertEquals(75000, video.getCurrentPosition());
		assertEquals("01:15", text(R.id.tvPBarCurrTime));
		assertTrue(shown(R.id.progressBar1));
		activity.hideBufferProgressBar();
		press(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(70000, video.getCurrentPosition());
		assertEquals("01:10", text(R.id.tvPBarCurrTime));
		assertTrue(shown(R.id.progressBar1));
	}

	@Test
	public void sliderTakesFocusSeeksAndLabelsShowTime() {
		start("42");
		shadowOf(video).setDuration(3725000);
		prepared();
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		SeekBar slider = activity.findViewById(R.id.sliderPBarProgress);
		assertTrue(slider.isFocused());
		// 3725000 ms is 1 h 2 min 5 s. At an hour or more the label carries an hour field, while
		// shorter times show only mm:ss.
		assertEquals("1:02:05", text(R.id.tvPBarTotalDuration));
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		// One RIGHT on the slider gives progress 50 and a position of 186250 ms, which is 3725000
		// × 50 / 1000, or 186 s shown as "03:06".
		assertEquals(50, slider.getProgress());
		assertEquals(186250, video.getCurrentPosition());
		assertEquals("03:06", text(R.id.tvPBarCurrTime));
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(activity.findViewById(R.id.btnPBarPause).isFocused());
	}

	/**
	 * The spinner shown at preparation stays up until the polling thread reports a moved position.
	 * A BUFFERING_START info event shows it again.
	 */
	@Test
	public void spinnerHidesOnceThePolledPositionMoves() throws InterruptedException {
		start("42");
		prepared();
		assertTrue(shown(R.id.progressBar1));
		video.seekTo(5000);
		waitForFetcher(5000);
		assertFalse(shown(R.id.progressBar1));
		activity.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertTrue(shown(R.id.progressBar1));
	}

	@Test
	public void resumedPlayerSeeksBackToLastPolledPosition() throws InterruptedException {
		start("42");
		prepared();
		video.seekTo(42000);
		waitForFetcher(42000);
		// The poller runs roughly once a second, so the 1.5 s sleep lets it observe the zero. The
		// later assertion shows that 42000 is still the value kept.
		video.seekTo(0);											// a zero position is not kept
		Thread.sleep(1500);
		controller.pause();
		assertFalse(video.isPlaying());
		controller.resume();
		// The restore seek happens on the rendering-start info, not on resume alone. The same
		// position is saved under the key "position".
		activity.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		assertEquals(42000, video.getCurrentPosition());
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals(42000, state.getInt("position"));

		// A freshly started activity seeks to 0, not to the previous activity's position.
		controller.pause().stop().destroy();
		start("42");
		activity.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		assertEquals(0, video.getCurrentPosition());
	}

	@Test
	public void playbackErrorShowsDialogWhoseOkClosesThePlayer() {
		start(null);
		prepared();
		// This what code produces no dialog, while MEDIA_ERROR_UNKNOWN does. The player closes
		// only once OK is clicked.
		shadowOf(video).getOnErrorListener().onError(null, Integer.MIN_VALUE, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Playback Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Error in playing video", shadowOf(dialog).getMessage().toString());
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		assertFalse(activity.isFinishing());
		ok.performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void completionClosesThePlayer() {
		start(null);
		prepared();
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	/**
	 * A transient loss pauses playback and a regain resumes it, and neither gives focus up. Focus
	 * is abandoned, with the same listener, only when the activity pauses.
	 */
	@Test
	public void audioFocusRequestedOnStartAndGivenUpOnPause() {
		start(null);
		prepared();
		AudioManager am = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(video.isPlaying());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(ShadowVideoView.RESUME, shadowOf(video).getCurrentVideoState());
		assertNull(shadowOf(am).getLastAbandonedAudioFocusListener());
		controller.pause();
		assertSame(listener, shadowOf(am).getLastAbandonedAudioFocusListener());
	}

	/**
	 * A permanent loss abandons focus at once and stops the video instead of pausing it.
	 */
	@Test
	public void audioFocusLossGivesFocusUpAndStopsPlayback() {
		start(null);
		prepared();
		AudioManager am = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertSame(listener, shadowOf(am).getLastAbandonedAudioFocusListener());
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
	}
}
