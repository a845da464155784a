/*
 * Shows a full-screen live preview of a camera stream through libVLC, muted and with hardware
 * decoding off, with buttons that send microphone, record and snapshot commands to the camera over
 * HTTP. The lifecycle drives playback: onResume starts it, onPause pauses, onStop stops it, and
 * onDestroy releases the player and the shared VLC instance. VLC size reports and layout changes
 * of the surface frame both lead to updateVideoLayout, which sizes the surface and the frame that
 * crops it. Camera requests run in AsyncTasks whose replies are parsed into key/value maps on the
 * UI thread. A once-a-second clock thread drives the camera time, the record blink and the
 * download rate from static state those tasks set.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.network.CameraApi;
import com.milato.hihz.network.CameraCommands;
import com.milato.hihz.vlc.VlcPlayerManager;
import com.hza.dhihz.R;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PreviewActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener, View.OnClickListener {
    private FrameLayout surfaceFrame = null;
    private SurfaceView surface = null;
    private MediaPlayer mediaPlayer = null;
    private String mediaUrl = null;
    private final Handler handler = new Handler();
    private View.OnLayoutChangeListener layoutChangeListener = null;
    /**
     * Sizes last reported by onNewVideoLayout; while visibleWidth or visibleHeight is 0,
     * updateVideoLayout just fills the window and leaves scaling to VLC.
     */
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int videoHeight = 0;
    private int videoWidth = 0;
    /**
     * Sample aspect ratio as a fraction; equal values mean square pixels and leave the video width
     * unchanged.
     */
    private int sarNum = 0;
    private int sarDen = 0;
    View topBar;
    View bottomBar;
    ImageView micButton, snapshotButton, recordButton, recordIndicator;
    Button backButton;
    /**
     * Assumed on until StatusTask reads the camera's real audio state.
     */
    private boolean micOn = true;
    /**
     * Received-KB reading from the previous clock tick; 0 means no sample yet, so nothing is shown
     * for the first tick.
     */
    private long lastTrafficKb = 0;
    private TextView rateLabel;
    private TextView timeLabel;

    View progressBar;
    /**
     * Static so the clock handler can read the record state that StatusTask last fetched.
     */
    public static String recordStatus = "";
    public static String deviceInfo;
    /**
     * The camera's clock time paired with the device uptime taken at the same moment; their offset
     * gives the displayed time. Being static, they survive the activity being recreated, when
     * TimestampTask is skipped.
     */
    private static long startUptime;
    private static Date startTime;

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private long lastBackPressTime;


    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    private static int aspectMode = SURFACE_BEST_FIT;

    private ClockThread clockThread;

    /**
     * Sets VLC's own scale and aspect ratio for the given window size; scale 0 with a null ratio
     * lets VLC fit the video to the window itself.
     */
    private void applyAspectRatio(final int width, final int height) {
        switch (aspectMode) {
            case SURFACE_BEST_FIT:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                final Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                // Scales so the video covers the whole window, cropping the overflow. Example: a
                // 1280x720 video in a 1080x1920 window gives ar 1.78 and dar 0.56; dar < ar, so
                // scale = 1920/720 = 2.67, the height fills and the width overflows.
                if (aspectMode == SURFACE_FIT_SCREEN) {
                    int vw = vtrack.width;
                    int vh = vtrack.height;

                    // Rotated tracks store width and height swapped, so they are exchanged before
                    // the ratio is taken.
                    if (videoSwapped) {
                        int swap = vw;
                        vw = vh;
                        vh = swap;
                    }
                    // Non-square pixels widen the width; for example 720 with sar 4:3 becomes 960.
                    if (vtrack.sarNum != vtrack.sarDen)
                        vw = vw * vtrack.sarNum / vtrack.sarDen;

                    float ar = vw / (float) vh;
                    float dar = width / (float) height;

                    float scale;
                    if (dar >= ar)
                        scale = width / (float) vw;
                    else
                        scale = height / (float) vh;
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    // Forces the window's own ratio, stretching the video; the ratio is flipped
                    // for rotated tracks so it matches the decoded frame.
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(!videoSwapped ? "" + width + ":" + height : "" + height + ":" + width);
                }
                break;
            }
            case SURFACE_16_9:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows one video pixel per screen pixel.
                mediaPlayer.setScale(1);
                break;
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns 0 when the per-uid counter reports UNSUPPORTED; otherwise the device-wide total
     * received bytes in KB.
     */
    private long getTotalRxKb() {
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ?
                0 : (TrafficStats.getTotalRxBytes() / 1024);
    }

    private void bindViews() {
        surfaceFrame = findViewById(R.id.player_surface_frame);
        surface = findViewById(R.id.player_surface);
        // Tapping the video toggles the top and bottom bars (see onClick).
        surfaceFrame.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBarView);

        micButton = findViewById(R.id.btn_mic);
        recordButton = findViewById(R.id.btn_record);
        snapshotButton = findViewById(R.id.btn_snapshot);
        recordIndicator = findViewById(R.id.image_rec);
        // Starts hidden; the clock handler blinks it while recording.
        recordIndicator.setVisibility(View.INVISIBLE);
        timeLabel = findViewById(R.id.time_label);
        rateLabel = findViewById(R.id.rate_label);
        backButton = findViewById(R.id.preview_back);
        backButton.setOnClickListener(this);

        micButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        findViewById(R.id.preview_back).setOnClickListener(this);
        topBar = findViewById(R.id.preview_topbar);
        bottomBar = findViewById(R.id.preview_bottombar);
        topBar.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
    }

    /**
     * Creates the player on the first call and resumes it on later ones; in both cases it attaches
     * the surface, because stopPlayback detaches it.
     */
    private void startPlayback() {
        // Initialize the media player if necessary.
        setProgressVisible(true);
        if (mediaPlayer == null) {
            // Create new media player.
            mediaPlayer = new MediaPlayer(VlcPlayerManager.getInstance());

            // Set up video output.
            final IVLCVout vout = mediaPlayer.getVLCVout();
            if (surface != null)
                vout.setVideoView(surface);
            vout.attachViews(this);

            // Set up media source.
            Media media = new Media(VlcPlayerManager.getInstance(), Uri.parse(mediaUrl));
            // Turns hardware decoding off, so the stream is decoded in software.
            media.setHWDecoderEnabled(false, true);
            mediaPlayer.setMedia(media);
            mediaPlayer.setVolume(0);
            // Drops this method's reference once the player has been given the media.
            media.release();

            // Start playback.
            mediaPlayer.play();

            // Shows the spinner while VLC buffers and hides it once a video output exists.
            mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {
                        case MediaPlayer.Event.Vout:
                            setProgressVisible(false);
                            break;
                        case MediaPlayer.Event.Buffering:
                            setProgressVisible(true);
                            break;
                    }
                }
            });
        } else {
            if (!mediaPlayer.isPlaying())
                mediaPlayer.play();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            if (surface != null)
                vout.setVideoView(surface);
            vout.attachViews(this);
            // Volume is set to 0 again on every resume, keeping the preview muted.
            mediaPlayer.setVolume(0);
        }

        // Set up callback to update the surface when the viewport size changes.
        if (layoutChangeListener == null) {
            final Runnable updateLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    updateVideoLayout();
                }
            };
            layoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only real bounds changes reschedule; re-layouts at the same size are
                    // ignored.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        // Avoid unnecessary layouts by canceling the previous update runnable and scheduling
                        // a new one instead.
                        handler.removeCallbacks(updateLayoutRunnable);
                        handler.post(updateLayoutRunnable);
                    }
                }
            };
        }
        // The listener is registered on each call, outside the null check, because stopPlayback
        // removes it and sets it to null.
        surfaceFrame.addOnLayoutChangeListener(layoutChangeListener);

        // One clock thread per start/stop cycle; stopPlayback ends it and clears the field so the
        // next start makes a new one.
        if (clockThread == null) {
            clockThread = new ClockThread();
            clockThread.start();
        }
    }

    private void stopPlayback() {
        // The layout listener is removed first, so no more layout updates are posted for a stopped
        // player.
        if (layoutChangeListener != null) {
            surfaceFrame.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        if (mediaPlayer != null) {
            // Stop playback.
            mediaPlayer.stop();
            // Detach the video output view from the media player.
            mediaPlayer.getVLCVout().detachViews();
        }

        // The thread finishes only after its current one-second sleep, so one more tick can still
        // arrive.
        if (clockThread != null) {
            clockThread.requestStop();
            clockThread = null;
        }
    }

    /**
     * Called once per clock tick, so the KB difference reads as KB per second. Example: readings
     * of 5000 and then 5120 show "120KB/S".
     */
    private void updateRate() {
        long currentKb = getTotalRxKb();
        long rate = currentKb - lastTrafficKb;
        if (lastTrafficKb != 0) {
            rateLabel.setText(rate + "KB/S");
        }
        lastTrafficKb = currentKb;
    }

    /**
     * Ticks once per second off the UI thread and hands each tick to clockHandler, which updates
     * the views.
     */
    private class ClockThread extends Thread {
        boolean running = true;

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // No ticks are sent until TimestampTask has set the camera's start time.
                if (startTime == null) {
                    continue;
                }
                clockHandler.sendMessage(clockHandler.obtainMessage());
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor on the thread that creates the activity, so
     * handleMessage runs on that thread's looper and may touch views.
     */
    private Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long uptime = SystemClock.uptimeMillis();
            long runtime = uptime - startUptime;
            // Camera time = camera clock at sync + uptime since sync. Example: a camera time of
            // 12:00:00 and 65 000 ms of uptime later shows 12:01:05.
            Date nowDate = new Date(startTime.getTime() + runtime);
            timeLabel.setText(new SimpleDateFormat("HH:mm:ss", Locale.US).format(nowDate));
            // While recording, each tick flips the indicator, so it blinks with a two-second
            // period; otherwise it is hidden.
            recordIndicator.setVisibility("Recording".equals(recordStatus)
                    && recordIndicator.getVisibility() != View.VISIBLE ?
                    View.VISIBLE : View.INVISIBLE);
            updateRate();
            super.handleMessage(msg);
        }

    };

    /**
     * Sizes the surface and its frame from the window, the video size and aspectMode. It runs
     * after every VLC layout report and after each frame bounds change.
     */
    private void updateVideoLayout() {
        // Get window size.
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // The decor view has no size before its first layout; the call then does nothing and a
        // later layout change runs it again.
        if (sw * sh == 0) {
            Log.e("VLCPlayerActivity", "Invalid surface size");
            return;
        }

        // Update the window size.
        mediaPlayer.getVLCVout().setWindowSize(sw, sh);

        // Resize the video frame to the target aspect ratio.
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        if (visibleWidth * visibleHeight == 0) {
            // If size information is missing, just fill the window.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            surface.setLayoutParams(lp);

            // Resize the surface frame.
            lp = surfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceFrame.setLayoutParams(lp);

            // In this fallback VLC does the aspect handling itself, via applyAspectRatio.
            applyAspectRatio(sw, sh);
            return;
        } else if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            // We handle the cropping ourselves.
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(0);
        }

        double dw = sw, dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // If the decor size disagrees with the configured orientation, width and height are
        // swapped. Example: 1920x1080 reported in portrait gives dw 1080 and dh 1920.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // Compute the aspect ratio.
        double ar, vw;
        // ar is the display aspect of the video, with the width widened by the sample aspect ratio
        // when it is not 1:1.
        if (sarDen == sarNum) {
            vw = videoWidth;
            ar = vw / (double) videoHeight;
        } else {
            vw = videoWidth * (double) sarNum / sarDen;
            ar = vw / videoHeight;
        }

        // Compute the target aspect ratio.
        double tar = dw / dh;

        switch (aspectMode) {
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (tar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (tar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = videoHeight;
                dw = vw;
                break;
            // The opposite test to BEST_FIT: the frame grows past the window and the overflow is
            // cropped. Example: dw 1080, dh 1920, ar 1.78 gives dw = 1920 x 1.78 ≈ 3413.
            case SURFACE_FIT_SCREEN:
                if (tar >= ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Letterboxes inside the window. Example: dw 1080, dh 1920, tar 0.56 < ar 1.78 gives
            // dh = 1080 / 1.78 ≈ 607.
            case SURFACE_BEST_FIT:
                if (tar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
        }

        // Set display size.
        lp.width = (int) Math.ceil(dw * visibleWidth / (double) videoWidth);
        lp.height = (int) Math.ceil(dh * visibleHeight / (double) videoHeight);
        surface.setLayoutParams(lp);

        // Set frame size (crop if necessary).
        lp = surfaceFrame.getLayoutParams();
        // The frame uses floor, so it is never larger than the computed area and crops any surplus
        // surface pixel.
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
    }

    /**
     * Two presses within 2000 ms leave for MainActivity; a slower press only shows the confirm
     * toast and restarts the window.
     */
    public void handleBackPress() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Playback is stopped first. After a one-second pause the current source is read, and the
     * preview URL of the other camera is requested; the reply is ignored and playback restarts.
     * On a null reply, playback stays stopped.
     */
    public void switchCamera() {
        stopPlayback();
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPostExecute(String s) {
                // With a null reply playback is not restarted and the spinner set in onPreExecute
                // stays visible.
                if (s != null) {
                    final HashMap<String, String> params = CameraCommands.parseParams(s);
                    // "front" switches to the back preview; any other value, including a missing
                    // key, switches to the front one.
                    URL url = "front".equals(params.get("Camera.Preview.Source.1.Camid")) ?
                            CameraApi.getBackPreviewUrl() : CameraApi.getFrontPreviewUrl();
                    new AsyncTask<URL, Integer, String>() {
                        @Override
                        protected String doInBackground(URL... params) {
                            return CameraApi.requestText(params[0]);
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            startPlayback();
                        }
                    }.execute(url);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // The one-second pause runs on the background thread, after stopPlayback has
                    // already run.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                URL url = CameraApi.getBaseUrl();
                return url != null ? CameraApi.requestText(url) : null;
            }

            @Override
            protected void onPreExecute() {
                setProgressVisible(true);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The stream URL comes only from the "url" extra.
        if (getIntent() != null && getIntent().hasExtra("url")) {
            mediaUrl = getIntent().getStringExtra("url");
        }
        if (mediaUrl == null) {
            // finish() only schedules the close, so the rest of onCreate still runs.
            finish();
        }
        bindViews();
        deviceInfo = CameraApi.getDeviceInfo();

        // Time sync and status run only on a fresh creation; onStart also starts a StatusTask, so
        // a first launch requests status twice.
        if (deviceInfo != null && savedInstanceState == null) {
            new TimestampTask().execute();
            new StatusTask().execute();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Released after the player, which was created from this shared instance.
        VlcPlayerManager.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down counts, so holding back cannot make a double press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewVideoLayout(final IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // The callback's width and height go into visibleWidth/visibleHeight and its visible sizes
        // into videoWidth/videoHeight; updateVideoLayout reads these fields in that sense.
        this.visibleWidth = width;
        this.visibleHeight = height;
        this.videoWidth = visibleWidth;
        this.videoHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateVideoLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; the views stay attached until onStop calls stopPlayback.
        mediaPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPlayback();
    }

    @Override
    protected void onStart() {
        super.onStart();
        new StatusTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the views and stops the player; onResume calls startPlayback, which resumes the
        // same player.
        stopPlayback();
    }

    public void switchCameraClick(View v) {
        switchCamera();
    }

    /**
     * Reads the camera's clock once and anchors startTime and startUptime to it.
     */
    private class TimestampTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraApi.getTimestampUrl();
            return url != null ? CameraApi.requestText(url) : null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                HashMap<String, String> params = CameraCommands.parseParams(s);
                if (params.size() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    try {
                        // Calendar months are zero-based, hence the -1. The arguments are parsed
                        // before set runs, so any missing or bad value throws first and leaves the
                        // calendar at the device's current time.
                        calendar.set(Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.year")),
                                Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.month")) - 1,
                                Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.day")),
                                Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.hour")),
                                Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.minute")),
                                Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.second")));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set even when parsing failed, so the clock then shows device time.
                    startTime = calendar.getTime();
                    startUptime = SystemClock.uptimeMillis();
                } else {
                    // An empty reply map counts as a lost connection; startTime stays unset and
                    // the clock does not tick.
                    Toast.makeText(PreviewActivity.this, getResources().getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(s);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private class MicToggleTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            // Requests the opposite of the currently known mic state.
            URL url = CameraApi.getMicUrl(micOn ? "off" : "on");
            if (url != null) {
                Log.d("VLCPlayerActivity", url.toString());
                return CameraApi.requestText(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null reply, or one equal to this literal, counts as failure; otherwise micOn and
            // its icon flip.
            if (s != null && !s.equals("709\n?")) {
                Toast.makeText(PreviewActivity.this, getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                if (micOn) {
                    micOn = false;
                    micButton.setImageResource(R.mipmap.guanbi);
                } else {
                    micOn = true;
                    micButton.setImageResource(R.mipmap.mic);
                }
            } else {
                Toast.makeText(PreviewActivity.this, getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private class RecordTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraApi.getRecordUrl();
            return url != null ? CameraApi.requestText(url) : null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null && !s.equals("709\n?")) {
                Toast.makeText(PreviewActivity.this, getResources().getString(R.string.command_succeeded), Toast
                        .LENGTH_SHORT).show();
                // Success is not applied locally; a fresh StatusTask reads the new record state
                // and sets the button icon.
                new StatusTask().execute();
            } else {
                Toast.makeText(PreviewActivity.this, getResources().getString(R.string.command_failed), Toast
                        .LENGTH_SHORT).show();
            }
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Parses the camera status to set the record state, the record and mic icons and a mode
     * warning.
     */
    private class StatusTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraApi.getStatusUrl();
            return url != null ? CameraApi.requestText(url) : null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                HashMap<String, String> params = CameraCommands.parseParams(s);
                if (params.size() > 0) {
                    // A reply lacking the MovieAudio key is treated as a foreign device; finish()
                    // still lets the updates below run.
                    if (!params.containsKey("Camera.Preview.MJPEG.status.MovieAudio")) {
                        Toast.makeText(PreviewActivity.this, getResources().getString(R.string.illegal_device), Toast
                                .LENGTH_SHORT).show();
                        finish();
                    }
                    recordStatus = params.get("Camera.Preview.MJPEG.status.record");
                    recordButton.setImageResource("Recording".equals(recordStatus) ? R.mipmap.record_off : R.mipmap.record_on);
                    // Any value other than "ON", ignoring case, including a missing one, means the
                    // mic is off.
                    micOn = "ON".equalsIgnoreCase(params.get("Camera.Preview.MJPEG.status.MovieAudio"));
                    micButton.setImageResource(micOn ? R.mipmap.mic : R.mipmap.guanbi);
                    if ("NotVideomode".equals(params.get("Camera.Preview.MJPEG.status.mode"))) {
                        Toast.makeText(PreviewActivity.this, "Not At Video Mode", Toast
                                .LENGTH_SHORT).show();
                    }
                }
            }
            super.onPostExecute(s);
        }
    }

    private class SnapshotTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraApi.getSnapshotUrl();
            return url != null ? CameraApi.requestText(url) : null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Uses the same failure rule as the other command tasks, with separate messages for
            // snapshots.
            if (s != null && !s.equals("709\n?")) {
                Toast.makeText(PreviewActivity.this, getResources().getString(R.string.command_succeeded_1), Toast
                        .LENGTH_SHORT).show();

            } else {
                Toast.makeText(PreviewActivity.this, getResources().getString(R.string.command_failed_1), Toast
                        .LENGTH_SHORT).show();
            }
            super.onPostExecute(s);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_surface_frame:
                // Both bars follow the top bar's state, so they always show or hide together.
                int vis = topBar.getVisibility() != View.GONE ? View.GONE : View.VISIBLE;
                topBar.setVisibility(vis);
                bottomBar.setVisibility(vis);
                break;

            case R.id.preview_back:
                // Leaves straight away, unlike the hardware back key, which needs two presses.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            // The command tasks each start a new request per tap; replies are handled in the order
            // they arrive.
            case R.id.btn_mic:
                new MicToggleTask().execute();
                break;
            case R.id.btn_record:
                new RecordTask().execute();
                break;
            case R.id.btn_snapshot:
                new SnapshotTask().execute();
                break;
        }
    }
}
