/*
 * Plays one HLS stream in a VideoView, picking a DVR item or live channel URL from GlobalSettings
 * when created, and shows a buffering spinner and, for non-live items, a custom play bar driven by
 * remote keys. The MediaPlayer callbacks handle start, buffering, completion and errors, while
 * lifecycle methods request and abandon audio focus, pause and resume the view, and save the
 * position. A background fetcher thread started in onResume polls the playback position about once
 * a second into the static currentPosition and hides the spinner once playback moves past
 * stopPosition. A semaphore wakes that thread when the user leaves, and the saved position is
 * sought to when rendering starts again.
 */
package com.solvirel.afrikastvandroidtvapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.solvirel.afrikastvandroidtvapp.dto.ChannelDTO;
import com.solvirel.afrikastvandroidtvapp.dto.DVRDTO;
import com.solvirel.afrikastvandroidtvapp.playbar.CustomPlaybar;
import com.solvirel.afrikastvandroidtvapp.util.Dialogs;
import com.solvirel.afrikastvandroidtvapp.util.GlobalSettings;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoPlayerActivity extends Activity implements IErrorHandler, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, 
											MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {
	
	/**
	 * Static, so it is shared between the UI thread, which sets it in showBufferProgressBar, and
	 * the fetcher thread, which clears it before hiding the spinner.
	 */
	private static boolean isShowingProgressBar = true; 								// Flag to check if ProgressBar is visible
	private boolean isShowingPBar;													// Flag to check if PlayBar is visible
	
	/**
	 * Set in configurePlayer; when true, keys other than back do not show the play bar.
	 */
	private boolean isLive; 														// Flag for checking video is live
	
	private static boolean isStopped;
	private static boolean isStarted;
	private static String tagAppClass = "VideoPlayerActivity";  					// TAG for Log
	private AudioManager am; 														// Audio manager for audio focus
	private AudioFocusChangedHandler audioFocusChangeHandler; 						// Handler for audio focus 
	private VideoView videoPlayer;													// Video Player
	private View viewPlayBar;														// PlayBar View
	private ProgressBar bufferProgBar;												// ProgressBar while Buffering
	private CustomPlaybar customPlayBar;											// Custom PlayBar 
	/**
	 * Position in ms copied from currentPosition each time the spinner is shown; the fetcher hides
	 * the spinner only once the player reports a different position, e.g. stopPosition 12000 and a
	 * read of 12950.
	 */
	public static int stopPosition;
	/**
	 * Last positive playback position in ms read by the fetcher; being static it outlives a
	 * recreated activity in the same process, it is saved to and restored from the bundle under
	 * "position", and onDestroy resets it to 0.
	 */
	public static int currentPosition;
	private static final int BINARY_SEM_COUNT = 1;									// BinarySemaphore Count
	/**
	 * Taken in onCreate so it holds no permit; the fetcher's timed tryAcquire then serves as a
	 * one-second sleep, which a release in onPause or on back cuts short.
	 */
	private final Semaphore binarySemaphore = new Semaphore(BINARY_SEM_COUNT,false);
	/**
	 * Read by the fetcher thread as a loop condition; cleared in onPause, onDestroy and on back.
	 */
	private boolean isUserOnPlayer;													// User is on  Player Activity
	/**
	 * Identity of the one fetcher that should keep running; each fetcher exits once this no longer
	 * points at it.
	 */
	private Thread threadCurrPlaybackPositionFetcher;								// Thread for fetching the Current Playback Position
    // Playbar Controller Buttons
	private Button mRewButton;
	private Button mPauseButton;
	private Button mFfwdButton;
	private String path; 															// Path for Playback
	private MediaController mcontroller;
    // For auto hiding the Play Bar
	private Handler autoPlayBarHider = new Handler();
    private boolean mVideoSizeIsSet = false; 										// FLAG sets TRUE when video size is set
    private boolean mMediaPlayerIsPrepared = false; 								// FLAG sets TRUE when MediaPlayer is prepared
	private ArrayList<ChannelDTO> channelsList; 									// Active channels list
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(tagAppClass, "onCreate():: Called");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_activity);
		isLive = false;
		isUserOnPlayer = true;
		GlobalSettings.setScreenLevel(5);		// playback screen level
		isShowingPBar = false;
		channelsList = GlobalSettings.getArrayActiveChannelsList();
		
		videoPlayer 		= findViewById(R.id.player);
		viewPlayBar 		= findViewById(R.id.playBar);
		viewPlayBar.setVisibility(View.GONE);
		
		bufferProgBar		= findViewById(R.id.progressBar1);	

	    audioFocusChangeHandler = new AudioFocusChangedHandler(); 									// Defining and Handler for Playback
		// The spinner stays up from creation until the fetcher sees the position advance.
		showBufferProgressBar();

    	videoPlayer.setOnPreparedListener(this);
    	// Defining Custom Play Bar
		customPlayBar = new CustomPlaybar(viewPlayBar, videoPlayer , this);
		customPlayBar.setAnchorView( videoPlayer );

		isStopped = false;

		try{
			binarySemaphore.acquire(); 	// Take the permit so the fetcher thread waits on it between polls
		}catch(InterruptedException ie){
			Log.i(tagAppClass, "onCreate():: Exception while Acquire binary Semaphore!");
			ie.printStackTrace();
		}
    	// Sets the stream URI and listeners; playback itself starts later in onPrepared.
    	configurePlayer();

		Log.i(tagAppClass, "onCreate():: Exiting");
	}	
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// A what of Integer.MIN_VALUE is logged and skipped so playback goes on; every other error
		// shows the playback error dialog. Returning true in both cases marks the error handled,
		// so onCompletion is not called for it.
		if (what == Integer.MIN_VALUE) {
			Log.i(tagAppClass, "onError():: ERROR ABOUT IO DELAY I GUESS, CONTINUE PLAYING");
			return true;
		} else {
			Log.i(tagAppClass, "onError():: Called ");
            showErrorDialog("", "", "", null, this );

			return true;
		}
		
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {

		Log.i(tagAppClass, "onCompletion():: Called ");
		// Closes the player when the stream ends.
		finish();
	}
	
	// Method to configure the Player
	private void configurePlayer(){
		// Both indexes are read from GlobalSettings and used without range checks, so they must
		// point into the active channel list and into that channel's DVR list.
		int selectedChannelIndex = GlobalSettings.getSelectedChannel();
		int selectedChannelDVRItem;					// if Dvr item of a channel is selected.
		ChannelDTO selectedChannel;  				// selected Channel
		selectedChannelDVRItem = GlobalSettings.getSelectedDVRItem();
		Log.i("VideoPlayerActivity::configurePlayer()"," selectedChannelIndex "+selectedChannelIndex  + " selectedChannelDVRItem "+selectedChannelDVRItem);
		
		// DVR playback reads the URL of the selected DVR item; only an item whose id equals
		// "LIVE", ignoring case, is treated as live and loses the media controller, so recorded
		// items keep the play bar on keys.
		if( GlobalSettings.isPlayingDVR() == true ){
			Log.i(tagAppClass, "configurePlayer():: DVR_LISTING_SCREEN ");
			
			DVRDTO selectedChannelDVR = GlobalSettings.getArrayActiveChannelsList().get(selectedChannelIndex).getDvrList().get(selectedChannelDVRItem);
			
		    if(selectedChannelDVR != null){
		    	path = selectedChannelDVR.getDvrHLSStreamURL();	
		    }
	    
		    if(selectedChannelDVR != null && selectedChannelDVR.getDvrId().equalsIgnoreCase("LIVE")){
		    	videoPlayer.setMediaController(null);
		    	isLive = true;
		    }
		    
		 }else{
			// Channel playback is always live: the channel's HLS URL is used and the play bar is
			// never shown.
			Log.i(tagAppClass, "configurePlayer():: CHANNELS_LISTING_SCREEN ");
			
			selectedChannel = channelsList.get(selectedChannelIndex);
			
		    if(selectedChannel != null){
		    	path = selectedChannel.getChannelHLSStreamURL();	    	
		    }
		    
		    videoPlayer.setMediaController(null);
		    isLive = true;
		 }
	    // The view starts preparing the stream asynchronously; onPrepared then starts it.
	    videoPlayer.setVideoURI(Uri.parse(path));
	   
	    videoPlayer.setOnErrorListener(this);
	    videoPlayer.setOnCompletionListener(this);
	    videoPlayer.setOnInfoListener(this);
	    Log.i(tagAppClass, "configurePlayer():: Exiting..."); 
	}
	
	// Method for handling On Info
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
		Log.i(tagAppClass, "onInfo():: Called with "+what+" "+extra );
		
		  // Rendering start is where a restored or earlier position is applied: a currentPosition
		  // of 45000 seeks to 45 s, while 0 leaves a new stream at its start. Buffering start
		  // shows the spinner again and snapshots stopPosition.
		  switch (what) {			  
		  	case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:	

		  		// Restore the last known playback position
		  		Log.i(tagAppClass, "onInfo()::MEDIA_INFO_VIDEO_RENDERING_START and stopPosition "+stopPosition +" currentPosition "+currentPosition );
		  		if( currentPosition > 0 ){
		  			Log.i(tagAppClass, "onInfo():: SEEKING TO "+currentPosition);
		  			videoPlayer.seekTo( currentPosition );
		  		}
			    break;
			    
		    case MediaPlayer.MEDIA_INFO_BUFFERING_START:			    	
		    	Log.i(tagAppClass, "onInfo()::MEDIA_INFO_BUFFERING_START and stopPosition "+stopPosition);
		    	showBufferProgressBar();
			    break;

		    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
		    	Log.i(tagAppClass, "onInfo()::MEDIA_INFO_BUFFERING_END");
		    	// Only the progress value is set here; the spinner itself is hidden by the fetcher
		    	// once the position moves.
		    	bufferProgBar.setProgress(100);
			    break;
			    
			default:
			    break;  
		  } 
		// Always true, marking every info event handled.
		return true;
	}

	
	@Override
	public void showErrorDialog(String dialogHeader, String textMessage , String buttonLabel , DialogInterface.OnClickListener listener, Context context ) {
		
		Log.i("VideoPlayerActivity::showErrorDialog()"," showing Error Dialog" );
		// The parameters are not used; the dialog always shows a fixed title, message and OK
		// button, whose listener finishes the activity.
		Dialogs.errorDialogOneButton("Playback Error", "Error in playing video", "OK", new PlaybackErrorDialogListener() , context).show();
		
	}
	
	/**
	 * Listener for the playback error dialog; closes the player.
	 */
	private class PlaybackErrorDialogListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			Log.i("VideoPlayerActivity:PlaybackErrorDialogListener::onClick()", " Exiting App..." );
			finish();
			
		}
		
	}
	
	/**
	 * Only logs the message.
	 */
	public void successMessage(String message) {
		Log.i(tagAppClass, "successMessage():: Called with message "+message );
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.i(tagAppClass, "onKeyDown():: Called with "+keyCode );
		
		// Back first hides a visible play bar and cancels its pending hide; a second back marks
		// the user as leaving, releases three permits so a waiting fetcher wakes at once and sees
		// isUserOnPlayer false, and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(tagAppClass, "onKeyDown():: Handling KEY_CODE_BACK" );
			
			if(isShowingPBar){
				isShowingPBar = false;
				autoPlayBarHider.removeCallbacksAndMessages(null);
				viewPlayBar.setVisibility(View.GONE);				
				return true;
			}else{				
				isUserOnPlayer = false;
				binarySemaphore.release(BINARY_SEM_COUNT + 2);
				finish();
				return true;
			}	
		}else{
			
			// Other keys on a non-live item show the play bar for six seconds, pass the key to it,
			// and restart the hide timer; on live items they only reach the default handling
			// below.
			if (!isLive) {
				customPlayBar.show(6000);
				viewPlayBar.setVisibility(View.VISIBLE);
				isShowingPBar = true;
				customPlayBar.handleKeyEvents(keyCode,event);
				autoPlayBarHider.removeCallbacksAndMessages(null);
				autoPlayBarHider.postDelayed(new Runnable() {
					@Override
					public void run() {
						isShowingPBar = false;
						viewPlayBar.setVisibility(View.GONE);						
						}
				}, 6000);
			}	
			
		}
		
	    // Non-back keys still reach the framework's default handling after the play bar has seen
	    // them.
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
		Log.i(tagAppClass, "onVideoSizeChanged called  and stopPosition "+stopPosition  );
        // A zero width or height is logged and ignored, so mVideoSizeIsSet only becomes true for a
        // real size.
        if (width == 0 || height == 0) {
        	Log.i(tagAppClass,"invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mVideoSizeIsSet = true;
	}

	
	// Hiding the BufferProgressBar
	public void hideBufferProgressBar(){
		Log.i(tagAppClass, "hideBufferProgressBar():: Called" );
		// INVISIBLE keeps the spinner's layout space, unlike GONE.
		bufferProgBar.setVisibility(View.INVISIBLE);
		bufferProgBar.setEnabled(false);
		Log.i(tagAppClass, "hideBufferProgressBar():: Exiting" );
	}
	
	// Method to show BufferProgressBar
	public void showBufferProgressBar(){
		Log.i(tagAppClass, "showBufferProgressBar():: Called" );
		// Snapshotting the position here is what lets the fetcher tell later that playback has
		// moved on.
		stopPosition = currentPosition;
		isShowingProgressBar = true;
		bufferProgBar.bringToFront();
		bufferProgBar.setVisibility(View.VISIBLE);
		bufferProgBar.setEnabled(true);
	    Log.i(tagAppClass, "showBufferProgressBar():: Exiting" );
	}
	
	// Called when the player is prepared; starts playback
	@Override
	public void onPrepared(MediaPlayer mp) {

	    Log.i(tagAppClass, "onPrepared():: Called and stopPosition "+stopPosition +" currentPosition "+currentPosition);
	    int fileDuration = videoPlayer.getDuration();
	    Log.i(tagAppClass, "onPrepared():: fileDuration "+fileDuration);
	    
    	// Playback starts as soon as the stream is ready; the duration is only logged.
    	mMediaPlayerIsPrepared  = true;

	    videoPlayer.requestFocus();
		videoPlayer.start();

	    Log.i(tagAppClass, "onPrepared()::Exiting");
	}
	
	@Override
	protected void onResume() {
		Log.i(tagAppClass, "onResume():: Called and stopPosition "+stopPosition+" currentPosition "+currentPosition);
		super.onResume();
		showBufferProgressBar();
		isUserOnPlayer = true;
		// Each resume shows the spinner again until the position moves, and starts a new fetcher.
		videoPlayer.resume();
		// A new fetcher starts on every resume; the one from the last pause exits on its own once
		// it is no longer this field's thread.
		threadCurrPlaybackPositionFetcher = new Thread(new CurrentPlaybackTimeFetcher());
		threadCurrPlaybackPositionFetcher.start();
		Log.i(tagAppClass, "onResume():: Exiting");
	}
	@Override
	protected void onPause() {

		Log.i(tagAppClass, "onPause():: Called");

		isUserOnPlayer = false;

		// Wakes a fetcher waiting in tryAcquire so it sees isUserOnPlayer false and exits without
		// waiting out its second; permits it does not take remain, so a later fetcher's first
		// waits return at once.
		binarySemaphore.release(BINARY_SEM_COUNT + 2);
		// am is set in onStart, which always runs before onPause.
		am.abandonAudioFocus(audioFocusChangeHandler);
		super.onPause();
		// This only drops the reference; the thread stops itself once it sees it is no longer
		// this field's thread, or isUserOnPlayer is false.
		threadCurrPlaybackPositionFetcher = null;
		videoPlayer.pause();
		Log.i(tagAppClass, "onPause():: Exiting with currentPosition "+currentPosition);
	}
	
	@Override
	protected void onStop() {
		Log.i(tagAppClass, "onStop():: Called currentPosition "+currentPosition);
		super.onStop();
		isStopped = true;
		Log.i(tagAppClass, "onStop():: Exiting currentPosition "+currentPosition);
	}
	
	@Override
	protected void onStart() {
		Log.i(tagAppClass, "onStart():: Called currentPosition "+currentPosition);
		super.onStart();
		isStarted = true;
		// Focus is requested on every start for the music stream; the result is only logged, so
		// playback does not wait for it.
		am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int result = am.requestAudioFocus(audioFocusChangeHandler,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.i(tagAppClass, "onStart():: AUDIO FOCUS RECEIVED, STARTING PLAYBACK" );
		}
		Log.i(tagAppClass, "onStart():: Exiting currentPosition "+currentPosition);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		  // Restore UI state from the savedInstanceState.
		  // This bundle has also been passed to onCreate.
		Log.i(tagAppClass, "onRestoreInstanceState():: Called");
		// A missing bundle leaves the static currentPosition as it was.
		if(savedInstanceState != null){
			// The seek in onInfo reads currentPosition.
			currentPosition = savedInstanceState.getInt("position");
			Log.i(tagAppClass, "onRestoreInstanceState():: currentPosition "+currentPosition);
		}
		Log.i(tagAppClass, "onRestoreInstanceState():: Exiting with currentPosition "+currentPosition);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Save UI state changes to the savedInstanceState.
	  // This bundle will be passed to onCreate if the process is
	  // killed and restarted.
		Log.i(tagAppClass, "onSaveInstanceState():: Called");
		super.onSaveInstanceState(savedInstanceState);
		// The key "position" must match the one read in onRestoreInstanceState.
		savedInstanceState.putInt("position", currentPosition);
		Log.i(tagAppClass, "onSaveInstanceState():: Exiting with currentPosition "+currentPosition);
	}
	
	@Override
	protected void onDestroy() {
		Log.i(tagAppClass, "onDestroy():: Called");
		isUserOnPlayer = false;
		videoPlayer.stopPlayback();
		videoPlayer.suspend();
		// Resetting the static position keeps the next opened stream from seeking to this one's
		// last position.
		currentPosition = 0;
		super.onDestroy();
		Log.i(tagAppClass, "onDestroy():: Exiting");
	}
	
	
	/**
	 * AudioFocusChanged Listener inner class provides the implementation for the onAudioFocusChange method of the OnAudioFocusChangeListener
	 * 
	 */
	private class AudioFocusChangedHandler implements AudioManager.OnAudioFocusChangeListener {

		/**
		 * Transient loss pauses and a gain resumes the view; a permanent loss gives up focus and
		 * stops playback if it is playing. Any other change, such as a loss that allows ducking,
		 * is ignored.
		 */
		@Override
		public void onAudioFocusChange(int focusChange) {
		
			// Pause playback
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			    
			    Log.i(tagAppClass, "onAudioFocusChange():: AUDIOFOCUS_LOSS_TRANSIENT" );
			    videoPlayer.pause();
			}
			// Resume playback
			else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				
			    Log.i(tagAppClass, "onAudioFocusChange():: AUDIOFOCUS_GAIN" );
			    videoPlayer.resume();
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				
			    am.abandonAudioFocus(audioFocusChangeHandler);
			    Log.i(tagAppClass, "onAudioFocusChange():: AUDIOFOCUS_LOSS" );
			    // Stop playback
			    if( videoPlayer.isPlaying() == true ){
			    	Log.i(tagAppClass, "onAudioFocusChange():: STOPPING VIDEO PLAYBACK" );
			    	videoPlayer.stopPlayback();
			    }
			}
			
		}
	
	}
	
	/**
	 * Runs on its own thread, one per resume, reading the player and writing the static position
	 * fields; hiding the spinner is posted back to the UI thread with runOnUiThread.
	 */
	private class CurrentPlaybackTimeFetcher implements Runnable{

		private static final String tagAppClass = "CurrentPlaybackTimeFetcher";
		
		@Override
		public void run() {
			
			Log.i(tagAppClass,"run():: Called");
			
			// The identity check ends this fetcher once onPause clears the field or onResume
			// replaces it with a newer one.
			while(isUserOnPlayer && threadCurrPlaybackPositionFetcher == Thread.currentThread()){

				Log.i(tagAppClass,"run():: Loop Start");
				
				try {

					if(videoPlayer != null && videoPlayer.isPlaying()){
						
							int currentPlaybackPosition	= videoPlayer.getCurrentPosition();
							
							// Positions of 0 are skipped, so a stream not yet started never
							// overwrites a saved position.
							if(currentPlaybackPosition > 0){
								
								// The spinner is hidden once per show: the flag is cleared here on
								// this thread before the hide is posted, so later passes do not
								// post it again.
								if( currentPlaybackPosition != stopPosition && isShowingProgressBar ){
									
									isShowingProgressBar = false;									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hideBufferProgressBar();
										}
									});

								}
								Log.i(tagAppClass, "run():: Setting Current Position to "+currentPlaybackPosition );
								currentPosition = currentPlaybackPosition;
							}
					}
					
					Log.i(tagAppClass,"run():: Looping with Current Position" + currentPosition);
					// The return value is ignored: a taken permit just ends the wait early,
					// otherwise the call waits one second, so polls run about once a second.
					binarySemaphore.tryAcquire(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			
			}
			
			Log.i(tagAppClass,"run():: Exiting and Current Position" + currentPosition);
			
		}
		
	}

	
}
