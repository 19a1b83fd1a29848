/*
 * Plays the video at a given path full screen through a MediaPlayer that draws on a SurfaceView.
 * onCreateView builds the layout and the controller, and onActivityCreated restores a saved
 * position and registers for surface callbacks. surfaceCreated then creates and prepares a player
 * asynchronously, and onPrepared sizes the view, starts playback, seeks to the kept position and
 * binds the controller. The fragment is itself the controller's MediaPlayerControl, so the
 * controller's buttons call start, pause and seekTo here. seekPos carries the position across
 * onStop, surface loss and recreation, and back or home returns to the fragment given through
 * setLastFragment.
 */
package de.galtevel.neckarquelle.ui.media.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class FullScreenVideoFragment extends AbstractBaseFragment implements
        View.OnTouchListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        MediaController.MediaPlayerControl,
        View.OnClickListener {

    private static final String TAG = "MediaPlayerFullScreen";
    private SurfaceView surfaceVideoView;

    private SurfaceHolder holder;
    private MediaPlayer mediaPlayer;

    /**
     * Fragment shown again by actionBack; it is set only through setLastFragment.
     */
    private AbstractBaseFragment lastFragment;

    private String path;

    private int videoWidth;
    private int videoHeight;
    private int screenWidth;


    private Handler handler = new Handler();
    private P2PMediaController controller;
    /**
     * Position in milliseconds to resume at, or -1 to start from the beginning; it is written in
     * onStop, surfaceDestroyed and onActivityCreated.
     */
    private int seekPos = -1;

    /**
     * Only stores the path; no player exists until the surface is created.
     */
    public FullScreenVideoFragment(String path) {
        this.path = path;
    }

    @Override
    public boolean actionBack() {
        rootActivity.replaceFragment(lastFragment);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.video_layout, null);
        relativeLayout.setOnTouchListener(this);
        surfaceVideoView = (SurfaceView) relativeLayout.findViewById(R.id.fullScreenSurface);
        // The controller keeps this view as its anchor, whatever view setAnchorView is later
        // given.
        controller = new P2PMediaController(getActivity(), (View) relativeLayout.findViewById(R.id.mediaController));
        return relativeLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the position saved by onSaveInstanceState, keeping -1 if the key is absent.
            seekPos = savedInstanceState.getInt("seek", -1);
        }

        holder = surfaceVideoView.getHolder();
        // The push-buffers type is deprecated and ignored on newer platform versions; the
        // class-wide SuppressWarnings covers it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Once registered, surfaceCreated starts playback, so holder is set before any player uses
        // it.
        holder.addCallback(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the position in milliseconds for onActivityCreated to read back after recreation.
        // Without a player (released in onStop, or not yet created) the kept position is saved.
        outState.putInt("seek", mediaPlayer != null ? mediaPlayer.getCurrentPosition() : seekPos);
        super.onSaveInstanceState(outState);
    }

    private void playVideo(String videoPath) {
        try {
            // Each call creates a new player; the previous one was released in onStop and the
            // field cleared.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setDisplay(holder);
            // prepareAsync returns at once, and preparation ends in onPrepared, which starts
            // playback.
            mediaPlayer.prepareAsync();


            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } catch (IOException e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.destroyDrawingCache();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the position, then stops and releases here; surfaceCreated builds a new player
        // that seeks to it.
        if (mediaPlayer != null) {
            seekPos = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases a player that onStop did not release, then clears the stored video size.
        super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated called");
        // Every new surface gets a fresh player from path, which onPrepared then moves to seekPos.
        playVideo(path);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed called");
        // Keeps the position while the player still exists; the player itself is released in
        // onStop.
        if (mediaPlayer != null) {
            seekPos = mediaPlayer.getCurrentPosition();
        }
        Log.d(TAG, "seek Position: " + seekPos);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 1;
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0 percent; onBufferingUpdate only logs its value.
        return 0;
    }

    @Override
    public void start() {
        // The player is null before the surface exists and after onStop, so calls then do nothing.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }

    }

    @Override
    public int getDuration() {
        // Returns 1 when there is no player or getDuration throws IllegalStateException in the
        // player's current state.
        int ret = 1;
        try {
            if (mediaPlayer != null) {
                ret = mediaPlayer.getDuration();
            }
        } catch (IllegalStateException e) {
            Log.e("MediaPlayerFullScreen getDuration() " + e.getMessage(), "To fast by rotate the screen " + e);
        }
        return ret;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 20 when there is no player or the call throws.
        int ret = 20;
        try {
            if (mediaPlayer != null) {
                ret = mediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            Log.e("MediaPlayerFullScreen getCurrentPosition() " + e.getMessage(), "To fast by rotate the screen " + e);
        }
        return ret;
    }

    @Override
    public void seekTo(int pos) {
        Log.d(TAG, "seekTo()");
        try {
            // No null check: with no player, the resulting NullPointerException is caught and
            // logged.
            mediaPlayer.seekTo(pos);
        } catch (Exception e) {
            Log.e("MediaPlayerFullScreen " + e.getMessage(), e.getLocalizedMessage());
        }

    }

    @Override
    public boolean isPlaying() {
        boolean isPlay = false;
        try {
            // With no player or a failing call, false is returned and the error is logged.
            isPlay = mediaPlayer.isPlaying();
        } catch (Exception e) {
            Log.e("MediaPlayerFullScreen isPlaying() " + e.getMessage(), "To fast by rotate the screen\n " + e);
        }
        return isPlay;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "onBufferingUpdate percent:" + percent);

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion called");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared called");
        // Sizes the view before starting, so the first frames already have the final layout.
        getAndPrepareVideoSize();
        startVideoPlayback(mp);
    }

    /**
     * Fits the view to screen width and keeps the aspect ratio. For example, 640x360 on a
     * 1080-wide screen gives 360/640*1080 = 607.5, cast to 607. While no video size is known
     * (0, e.g. audio only) the view keeps its layout.
     */
    private void getAndPrepareVideoSize() {
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if (videoWidth == 0 || videoHeight == 0)
            return;
        // getActivity must be non-null here; the deprecated getWidth gives the display width in
        // pixels.
        screenWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();

        ViewGroup.LayoutParams lp = surfaceVideoView.getLayoutParams();
        lp.width = screenWidth;
        lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);

        surfaceVideoView.setLayoutParams(lp);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged called");
        // Refits the view whenever the player reports a new video size.
        getAndPrepareVideoSize();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // Releases without stop, unlike onStop.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void doCleanUp() {
        videoWidth = 0;
        videoHeight = 0;
    }

    private void startVideoPlayback(MediaPlayer mp) {
        Log.v(TAG, "startVideoPlayback");
        // Sets the surface buffer to the video's own pixel size, while the layout params from
        // getAndPrepareVideoSize scale it on screen.
        holder.setFixedSize(videoWidth, videoHeight);
        mp.start();
        Log.d(TAG, "Seek Pos in start: " + seekPos);
        // Seeks after start through this fragment's seekTo, which catches and logs errors.
        if (seekPos > -1) {
            seekTo(seekPos);
        }
        // The controller is bound only after preparation, so its calls find a prepared player.
        controller.setMediaPlayer(this);
        controller.setAnchorView(this.surfaceVideoView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the layout shows the controller; returning true consumes the event.
        controller.setEnabled(true);
        controller.show();
        return true;
    }

    @Override
    public void configToolbars(IToolbarTop top, IToolbarBottom bottom) {
        // Hides the top toolbar and clears the bottom one, so the only control is the home button.
        top.hide();
        bottom.clean();

        ImageButton homeButton = new ImageButton(rootActivity.getApplicationContext());
        homeButton.setId(BTN_HOME);
        homeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        homeButton.setImageResource(R.drawable.icn_home);
        homeButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
        bottom.setCenterButton(homeButton);
        homeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // BTN_HOME is the id given to the home button in configToolbars.
            case BTN_HOME:
                Log.i("KioskFragment", "Home");
                actionBack();
                break;

            default:
                Log.i("KioskFragment", String.format("Not supported button ID %d", v.getId()));
                break;
        }

    }

    public AbstractBaseFragment getLastFragment() {
        return lastFragment;
    }

    public void setLastFragment(AbstractBaseFragment lastFragment) {
        this.lastFragment = lastFragment;
    }

}
