/*
 * Drives a remote-controlled playback bar over a VideoView: three buttons (rewind, play/pause,
 * fast-forward), a progress slider and two time labels. The hosting activity passes key presses to
 * handleKeyEvents. That method moves a highlight index across the buttons by swapping background
 * drawables, shifts focus between the buttons and the slider, or starts playback actions. Seeks
 * and toggles call setProgress, which redraws the position, buffer level and times. show() makes
 * mHandler refresh about once a second while the video plays, and posts FADE_OUT to call hide()
 * after the timeout. setAnchorView must get a non-null view before show() marks the bar as showing
 * or hide() does anything.
 */
package com.solvirel.afrikastvandroidtvapp.playbar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvirel.afrikastvandroidtvapp.R;
import com.solvirel.afrikastvandroidtvapp.VideoPlayerActivity;

import java.util.Formatter;
import java.util.Locale;

public class CustomPlaybar {

    private static final String tagAppClass = "CustomPlaybar";
    private Context mContext;

    private Button mRewButton;
    private Button btnCurrentlySelected; //store currently selected button by state
    private Button mFfwdButton;
    private ProgressBar mProgress;
    private TextView mEndTime, mCurrentTime;
    private boolean mShowing;
    private boolean mDragging;
    /**
     * Delay in milliseconds before FADE_OUT calls hide(), so 3000 means three seconds after the
     * last show() call.
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Message codes for mHandler: FADE_OUT calls hide(), and SHOW_PROGRESS refreshes the slider
     * and labels.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * Reused buffer behind mFormatter; stringForTime empties it before each format so the strings
     * do not pile up.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };

    /**
     * All three arrays are indexed by EPBButton ordinal: 0 rewind, 1 play/pause, 2 forward. The
     * two drawable arrays hold each slot's normal and highlighted art, and updatePausePlay
     * rewrites slot 1 to switch between pause and play images.
     */
    private Button[] arrayPBarButtons = new Button[3];
    private int[] arrayPBarButtonNormalStateResc = new int[3];
    private int[] arrayPBarButtonSelectedStateResc = new int[3];
    /**
     * Index of the highlighted button in the arrays above; the navigation methods keep it within
     * 0..2.
     */
    private int currentButton;

    private Button mPauseButton;
    private View mRoot;
    private VideoPlayerActivity refVideoPlayerActivity;

    private VideoView videoPlayer;

    /**
     * The root view must contain the slider, because initControllerView calls requestFocus on it
     * without a null check; the bar starts with play/pause highlighted.
     */
    public CustomPlaybar(View root,VideoView videoPlayerObj,VideoPlayerActivity refVideoPlayerActivity) {

        Log.i(tagAppClass,tagAppClass+"():: Called");
        mRoot = root;
        videoPlayer=videoPlayerObj;
        this.refVideoPlayerActivity=refVideoPlayerActivity;

        initControllerView(mRoot); //setup the main view

        currentButton=EPBButton.PB_BUTTON_PLAY_PAUSE.ordinal();//default its play , pause

        Log.i(tagAppClass,tagAppClass+"():: Exiting");

    }


    /**
     * Moves the highlight one button left by repainting the old slot normal and the new slot
     * highlighted. From index 1, button 1 turns normal and button 0 is highlighted. From index 0,
     * the index drops to -1, is reset to 0, and nothing is repainted.
     */
    private void gotoPreviousButton() {
        int prevButton = currentButton;
        currentButton--;
        if (currentButton < 0) currentButton = 0;
        else {
            arrayPBarButtons[prevButton].setBackgroundResource(arrayPBarButtonNormalStateResc[prevButton]);

            btnCurrentlySelected = arrayPBarButtons[currentButton];
            btnCurrentlySelected.setBackgroundResource(arrayPBarButtonSelectedStateResc[currentButton]);
        }
    }

    /**
     * Mirror of gotoPreviousButton: from 2 the index goes to 3, is reset to 2, and nothing is
     * repainted.
     */
    private void gotoNextButton() {
        int prevButton = currentButton;
        currentButton++;
        if (currentButton > 2) {
            currentButton = 2;
        } else {
            arrayPBarButtons[prevButton].setBackgroundResource(arrayPBarButtonNormalStateResc[prevButton]);

            btnCurrentlySelected = arrayPBarButtons[currentButton];
            btnCurrentlySelected.setBackgroundResource(arrayPBarButtonSelectedStateResc[currentButton]);
        }
    }


    //showButtonAsSelected  allows us to refresh the previous button selected and also
    //the current button selected as well on a keypress
    //show only the current selected button
    private void showButtonAsSelectedByState( EPBButton eButton) {
        // The old index is captured before it is overwritten so its highlight can be cleared; if
        // eButton is already current, the same button is painted normal and then highlighted,
        // ending highlighted.
        int prevButton = currentButton;

        currentButton=eButton.ordinal();

        Log.i(tagAppClass,"showButtonAsSelectedByState():: Called with prevButton "+prevButton+" this.currentButton "+this.currentButton);
        arrayPBarButtons[prevButton].setBackgroundResource(arrayPBarButtonNormalStateResc[prevButton]);

        btnCurrentlySelected = arrayPBarButtons[currentButton];
        btnCurrentlySelected.setBackgroundResource(arrayPBarButtonSelectedStateResc[currentButton]);

    }

    /**
     * Declaration order matters because the ordinals 0, 1 and 2 are used directly as array
     * indices.
     */
    private enum EPBButton
    {
        PB_BUTTON_REW,
        PB_BUTTON_PLAY_PAUSE,
        PB_BUTTON_FORWARD,
    }

    /**
     * Returns true for every key, handled or not, so the caller treats every key as consumed. Left
     * and right move the highlight, down hands focus to the slider, up returns it to the
     * highlighted button, and center clicks that button.
     */
    public boolean handleKeyEvents ( int keyCode , KeyEvent event) {
        Log.i(tagAppClass,"handleKeyEvents():: Called with "+keyCode+" this.currentButton "+currentButton);

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { //see keyevent docs
            Log.i(tagAppClass, "handleKeyEvents():: Handling KEYCODE_DPAD_LEFT this.currentButton "+currentButton);

            gotoPreviousButton();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Log.i(tagAppClass, "handleKeyEvents():: Handling KEYCODE_DPAD_RIGHT this.currentButton "+currentButton);

            gotoNextButton();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.i(tagAppClass, "handleKeyEvents():: Handling KEYCODE_DPAD_DOWN this.currentButton "+currentButton);

            // currentButton is left unchanged here, so a later DPAD_UP restores the highlight on
            // the same button.
            btnCurrentlySelected.setBackgroundResource(arrayPBarButtonNormalStateResc[currentButton]);
            btnCurrentlySelected.clearFocus();
            btnCurrentlySelected.setSelected(false);


            mProgress.requestFocus();
            mProgress.setSelected(true);

            mProgress.requestFocus();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Log.i(tagAppClass, "handleKeyEvents():: Handling  KEYCODE_DPAD_UP this.currentButton "+currentButton);


            btnCurrentlySelected.setBackgroundResource(arrayPBarButtonSelectedStateResc[currentButton]);
            btnCurrentlySelected.requestFocus();

            mProgress.setSelected(false);

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            //select the currently focused button, which also will get performed click
            Log.i(tagAppClass, "handleKeyEvents():: Handling KEYCODE_DPAD_CENTER");

            // Fires the listener that initControllerView registered on the highlighted button:
            // toggle play/pause, jump back 5 s, or jump ahead 15 s.
            btnCurrentlySelected.performClick();

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
            // Obey headset hook and media center toggle buttons

            Log.i(tagAppClass,"handleKeyEvents():: Handling KEYCODE_MEDIA_PLAY_PAUSE");

            doPauseResume();
            // show() also resets the pending FADE_OUT, so each toggle keeps the bar up for another
            // sDefaultTimeout.
            show(sDefaultTimeout);

            if(mPauseButton != null ) {
                mPauseButton.requestFocus();
                showButtonAsSelectedByState(EPBButton.PB_BUTTON_PLAY_PAUSE);
            }

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {

            Log.i(tagAppClass,"handleKeyEvents():: Handling KEYCODE_MEDIA_PLAY");

            // Acts only when the video is paused, so repeated PLAY presses do not restart
            // playback; updatePausePlay then switches slot 1 to the pause art.
            if(!videoPlayer.isPlaying()) {
                videoPlayer.start();
                mPauseButton.requestFocus();
                showButtonAsSelectedByState(EPBButton.PB_BUTTON_PLAY_PAUSE);
                updatePausePlay(true);

                show(sDefaultTimeout);
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Should pause/stop even when paused,don't toggle
            Log.i(tagAppClass,"handleKeyEvents():: Handling KEYCODE_MEDIA_PAUSE||KEYCODE_MEDIA_STOP");
            // Both PAUSE and STOP only pause, and only while playing; unlike the other branches,
            // this one returns directly.
            if(videoPlayer.isPlaying()) {
                videoPlayer.pause();
                updatePausePlay(true);
                //Show the playbar controls
                show(sDefaultTimeout);

                mPauseButton.requestFocus();
                showButtonAsSelectedByState(EPBButton.PB_BUTTON_PLAY_PAUSE);
            }

            return true;
        }

        else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {

            Log.i(tagAppClass,"handleKeyEvents():: Handling KEYCODE_MEDIA_REWIND");
            // Moves the highlight to rewind, and the performClick below runs the rewind listener,
            // so the key both shows and performs the seek.
            showButtonAsSelectedByState(EPBButton.PB_BUTTON_REW);

            mRewButton.requestFocus();
            btnCurrentlySelected.performClick();  //also perform the action

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {

            Log.i(tagAppClass,"handleKeyEvents():: Handling KEYCODE_MEDIA_FAST_FORWARD");
            showButtonAsSelectedByState(EPBButton.PB_BUTTON_FORWARD);

            mFfwdButton.requestFocus();
            btnCurrentlySelected.performClick();  //also perform the action

        }

        return true;
    }

    /**
     * Fills the drawable arrays and the button array by index; a button missing from the layout
     * leaves a null slot and gets no listener.
     */
    private void initControllerView(View v) {
        Log.i(tagAppClass,"initControllerView():: Called");

        arrayPBarButtonNormalStateResc[0]=R.drawable.player_rewind_btn;
        arrayPBarButtonSelectedStateResc[0]=R.drawable.player_rewind_btn_selected;

        arrayPBarButtonNormalStateResc[1]=R.drawable.player_pause_btn;
        arrayPBarButtonSelectedStateResc[1] = R.drawable.player_pause_btn_selected;

        arrayPBarButtonNormalStateResc[2]=R.drawable.player_forward_btn;
        arrayPBarButtonSelectedStateResc[2] = R.drawable.player_forward_btn_selected;


        mRewButton = v.findViewById(R.id.btnPBarRwd);
        if (mRewButton != null) {
            Log.i(tagAppClass, "initControllerView():: RewindButton Found...");

            arrayPBarButtons[0] = mRewButton;
            mRewButton.setOnClickListener(mRewListener);
        }

        mPauseButton = v.findViewById(R.id.btnPBarPause);
        if (mPauseButton != null) {
            Log.i(tagAppClass, "initControllerView():: PauseButton Found...");

            arrayPBarButtons[1] = mPauseButton;
            btnCurrentlySelected = mPauseButton;
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mFfwdButton = v.findViewById(R.id.btnPBarFfwd);
        if (mFfwdButton != null) {
            Log.i(tagAppClass, "initControllerView():: ForwardButton Found...");

            arrayPBarButtons[2] = mFfwdButton;
            mFfwdButton.setOnClickListener(mFfwdListener);
        }

        mProgress = v.findViewById(R.id.sliderPBarProgress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                Log.i(tagAppClass, "initControllerView():: SliderButton Found...");

                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // The slider works in thousandths of the duration; setProgress and the seek listener
            // both scale by this 1000.
            mProgress.setMax(1000);
        }


        // Starts with focus on the slider, while the play/pause button is still the highlighted
        // button index.
        mProgress.requestFocus();
        mProgress.setSelected(true);

        mEndTime = (TextView) v.findViewById(R.id.tvPBarTotalDuration);
        mCurrentTime = (TextView) v.findViewById(R.id.tvPBarCurrTime);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());


        //by default we have selected play/pause button selected state
        btnCurrentlySelected = mPauseButton;
        currentButton=EPBButton.PB_BUTTON_PLAY_PAUSE.ordinal();//default its play , pause

        Log.i(tagAppClass,"initControllerView():: Exiting");
    }

    /**
     * Seeks 5000 ms back from the current position, shows the activity's buffering indicator,
     * redraws the bar and re-arms the hide timer. At 3000 ms the target is -2000, which is handed
     * to seekTo as is.
     */
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (videoPlayer == null) {
                return;
            }

            int pos = videoPlayer.getCurrentPosition();
            pos -= 5000; // milliseconds
            videoPlayer.seekTo(pos);
            refVideoPlayerActivity.showBufferProgressBar();
            setProgress();

            show(sDefaultTimeout);
        }
    };

    /**
     * Seeks 15000 ms ahead, with the same follow-up as rewind; the target is not clamped to the
     * duration.
     */
    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (videoPlayer == null) {
                return;
            }

            int pos = videoPlayer.getCurrentPosition();
            pos += 15000; // milliseconds
            videoPlayer.seekTo(pos);
            refVideoPlayerActivity.showBufferProgressBar();
            setProgress();

            show(sDefaultTimeout);
        }
    };




    /**
     * Reads position and duration in ms, stores the position in VideoPlayerActivity.stopPosition,
     * and returns it so mHandler can time the next tick. Example: position 90000 and duration
     * 3600000 give slider value 1000*90000/3600000 = 25. A duration of 0 or less leaves the
     * primary progress unchanged.
     */
    private int setProgress() {
        int position = videoPlayer.getCurrentPosition();
        int duration = videoPlayer.getDuration();
        VideoPlayerActivity.stopPosition=position;

        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;

                mProgress.setProgress((int) pos);
            }

            int percent = videoPlayer.getBufferPercentage();

            // The buffer percentage (0..100) is scaled by 10 onto the same 0..1000 range, so 40%
            // becomes 400.
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null) {
            mEndTime.setText( stringForTime(duration));
        }

        if (mCurrentTime != null) {
            mCurrentTime.setText( stringForTime(position));
        }

        return position;
    }


    /**
     * While the video plays, the button shows pause art, otherwise play art. The highlighted
     * variant is painted only when play/pause is the current highlight index.
     */
    public void updatePausePlay(boolean justShowing) {


        if (videoPlayer.isPlaying()) {
            arrayPBarButtonNormalStateResc[1] = R.drawable.player_pause_btn;
            arrayPBarButtonSelectedStateResc[1] = R.drawable.player_pause_btn_selected;
        } else {
            arrayPBarButtonNormalStateResc[1] = R.drawable.player_play_btn;
            arrayPBarButtonSelectedStateResc[1] = R.drawable.player_play_btn_selected;
        }

        if (EPBButton.PB_BUTTON_PLAY_PAUSE.ordinal() == currentButton) {
            mPauseButton.setBackgroundResource(arrayPBarButtonSelectedStateResc[1]);
        } else {
            mPauseButton.setBackgroundResource(arrayPBarButtonNormalStateResc[1]);
        }
    }

    /**
     * Toggles playback, then redraws the play/pause art to match the new state.
     */
    private void doPauseResume() {
        if (videoPlayer == null) {
            return;
        }

        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
        } else {
            videoPlayer.start();
        }

        updatePausePlay(mPauseButton.isFocused()|mPauseButton.isSelected());
    }

    //show the playbar controls
    public void show(int timeout) {

        Log.i(tagAppClass, "show():: Called with mShowing " + mShowing );
        if (!mShowing && mAnchor != null) {


            Log.i(tagAppClass, "Calling setProgress()");
            setProgress();

            mShowing = true;
        }



        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);

        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds this object, which must therefore have one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    pos = setProgress();
                    if (!mDragging && mShowing && videoPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Lines the next refresh up with the next whole second of playback: at pos
                        // 12345 the delay is 1000 - 345 = 655 ms. The loop stops while dragging,
                        // when hidden or when paused.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };


    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        private int lastProgressChange;

        public void onStartTrackingTouch(SeekBar bar) {
            // 3600000 ms is one hour, so the bar stays up while the user drags; removing
            // SHOW_PROGRESS stops the handler from moving the thumb under the finger.
            show(3600000);

            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (videoPlayer == null) {
                return;
            }

            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Maps the 0..1000 slider value back to milliseconds: duration 600000 and progress 250
            // give 150000. The long cast keeps the product from overflowing.
            long newposition = (long) videoPlayer.getDuration() * progress / 1000L;
            videoPlayer.seekTo( (int) newposition);

            refVideoPlayerActivity.showBufferProgressBar();

            if (mCurrentTime != null)
            {
                mCurrentTime.setText(stringForTime((int) newposition));
            }

            lastProgressChange = progress;
        }

        // Clears the drag flag, redraws from the real position, re-arms the normal hide timer and
        // restarts the refresh loop.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay(false);

            //Show the controls for sDefaultTimeout
            show(sDefaultTimeout);

            //Resume progress updates
            mHandler.sendEmptyMessage(SHOW_PROGRESS);

        }
    };



    /**
     * Once the anchor is set, show() can mark the bar as showing and hide() can take effect.
     */
    public void setAnchorView(View view) {
        mAnchor = view;

    }


    private View mAnchor;

    /**
     * Whole seconds only, with hours shown only when non-zero. For example, 3725000 ms gives 3725
     * s and formats as 1:02:05, and 65000 ms formats as 01:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }




    //Stop progress updates and mark the playbar as hidden
    public void hide() {

        // Only stops the refresh loop and clears mShowing; it changes no view visibility and
        // leaves any pending FADE_OUT in place.
        if (mAnchor == null) {
            return;
        }

        try {
            mHandler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w(tagAppClass, "already removed");
        }
        mShowing = false;
    }

}
