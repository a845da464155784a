/*
 * Exercises PreviewActivity under Robolectric against the camera kept by CameraTestBase: the
 * stream it plays, status icons and clock label, the record, mic, snapshot and camera-switch
 * commands, bar and back handling, and surface sizing. start opens the activity with a url in its
 * "url" extra and keeps the controller in pc so end can tear it down. player reads the private
 * mediaPlayer field and res names the resource an icon came from. Steps that depend on a camera
 * reply poll with await instead of asserting at once.
 */
package com.milato.hihz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hza.dhihz.R;
import com.milato.hihz.network.CameraApi;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PreviewTest extends CameraTestBase {
    static final String ST = "Camera.Preview.MJPEG.status.", URL = "rtsp://127.0.0.1/liveRTSP/av1";
    ActivityController<PreviewActivity> pc;

    @After
    public void end() {
        // Only the controller from the latest start call is kept, so a test that opens two
        // previews leaves the earlier one running; pc stays null in tests that never call start.
        if (pc != null) pc.pause().stop().destroy();
    }

    PreviewActivity start(String url) {
        pc = Robolectric.buildActivity(PreviewActivity.class, new Intent(context(), PreviewActivity.class).putExtra("url", url)).setup();
        return pc.get();
    }

    static MediaPlayer player(PreviewActivity a) {
        // Reads the field by name through reflection, so renaming mediaPlayer in PreviewActivity
        // breaks every test that calls this.
        return ReflectionHelpers.getField(a, "mediaPlayer");
    }

    static int res(ImageView v) {
        // The shadow remembers the resource id the drawable was built from, so comparing it with
        // an R.mipmap id tells which icon is shown.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static String toast(int id) {
        return context().getString(id);
    }

    static Button previewButton() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.setting_btn_preview);
    }

    @Test
    public void previewOpensPlayerWithStreamUrlAndFollowsLifecycle() throws Exception {
        camera.values.put("Camera.Preview.RTSP.av", "1");
        Button b = previewButton();
        MainActivity m = (MainActivity) b.getContext();
        b.performClick();
        // The button is disabled at once on click and, as the end of this test shows, enabled
        // again after a failed lookup.
        assertFalse(b.isEnabled());
        await(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent i = shadowOf(m).getNextStartedActivity();
        String url = "rtsp://" + CameraApi.HOST + "/liveRTSP/av1";
        assertEquals(url, i.getStringExtra("url"));
        // Robolectric only records the started intent, so the preview is built by hand from the
        // captured url.
        MediaPlayer p = player(start(url));
        assertEquals(Uri.parse(url), p.getUri());
        assertTrue(p.isPlaying() && p.areViewsAttached());
        assertEquals(0, p.getVolume());
        // Pausing stops playback, stopping detaches the views, and start then resume restores both
        // on the same player.
        pc.pause();
        assertFalse(p.isPlaying());
        pc.stop();
        assertFalse(p.areViewsAttached());
        pc.start().resume();
        assertTrue(p.isPlaying() && p.areViewsAttached());
        camera.stop();
        // This screen is clicked and destroyed before its request fails; the test only requires
        // that the late failure does not throw.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.setting_btn_preview).performClick();
        left.pause().stop().destroy();
        flush(); // the four tries run out after the screen is gone
        flush();
        Button b2 = previewButton();
        b2.performClick();
        await(b2::isEnabled);
        assertEquals(toast(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((MainActivity) b2.getContext()).getNextStartedActivity());
    }

    @Test
    public void statusSetsIconsAndCameraClock() throws Exception {
        camera.values.put(ST + "MovieAudio", "OFF");
        // 26,000,000 ms is a little over seven hours, far enough from the phone clock that a label
        // showing phone time could not match.
        long offset = 26000000L;
        camera.setClock(System.currentTimeMillis() + offset);
        wifi(true);
        PreviewActivity a = start(URL);
        await(() -> res(a.recordButton) == R.mipmap.record_off && res(a.micButton) == R.mipmap.guanbi);
        TextView label = a.findViewById(R.id.time_label);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
        await(() -> {
            // Readings from three seconds behind to one second ahead of the camera clock are
            // accepted; with the camera at 12:00:05, any label from 12:00:02 to 12:00:06 passes.
            for (int s = -3; s < 2; s++)
                if (label.getText().toString().equals(f.format(camera.clockMillis() + s * 1000))) return true;
            return false;
        });
        // Without MovieAudio in the status, a new preview shows illegal_device and finishes
        // itself.
        camera.values.remove(ST + "MovieAudio");
        PreviewActivity b = start(URL);
        await(b::isFinishing);
        assertEquals(toast(R.string.illegal_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandsChangeCameraAndIcons() throws Exception {
        PreviewActivity a = start(URL);
        await(() -> res(a.recordButton) == R.mipmap.record_off);
        a.micButton.performClick();
        await(() -> res(a.micButton) == R.mipmap.guanbi);
        assertEquals("OFF", camera.values.get(ST + "MovieAudio"));
        a.recordButton.performClick();
        await(() -> res(a.recordButton) == R.mipmap.record_on);
        assertEquals("Standby", camera.values.get(ST + "record"));
        a.snapshotButton.performClick();
        await(() -> new File(card, "Photo/F").list().length == 1);
        // The fourth bottom-bar child switches cameras: playback stops at once, restarts after the
        // reply, and the source becomes rear.
        MediaPlayer p = player(a);
        ((ViewGroup) a.bottomBar).getChildAt(3).performClick();
        assertFalse(p.isPlaying());
        await(p::isPlaying);
        assertEquals("rear", camera.values.get("Camera.Preview.Source.1.Camid"));
        assertTrue(p.areViewsAttached());
    }

    @Test
    public void screenBarsBackButtonAndDoubleBack() {
        PreviewActivity a = start(URL);
        View frame = a.findViewById(R.id.player_surface_frame);
        frame.performClick();
        assertEquals(View.GONE, a.topBar.getVisibility());
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        frame.performClick();
        assertEquals(View.VISIBLE, a.topBar.getVisibility());
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown is called directly; the first back press only warns, and a second one right
        // after finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(toast(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        PreviewActivity b = start(URL);
        b.backButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void layoutChangeFitsSurfaceToVideo() {
        PreviewActivity a = start(URL);
        MediaPlayer p = player(a);
        View frame = a.findViewById(R.id.player_surface_frame), surface = a.findViewById(R.id.player_surface);
        View decor = a.getWindow().getDecorView();
        int sw = decor.getWidth(), sh = decor.getHeight();
        // Scale and aspect ratio are set first so the asserts below prove that a layout change
        // clears them.
        p.setScale(2);
        p.setAspectRatio("4:3");
        frame.layout(1, 2, 3, 4);
        idle();
        assertEquals(sw, p.getWindowWidth());
        assertEquals(sh, p.getWindowHeight());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
        assertNull(p.getAspectRatio());
        assertEquals(0, p.getScale(), 0);
        // Video 640 by 320 with 320 by 160 visible and a 1:1 pixel ratio: the visible part is 2:1,
        // so the frame is screen width by half of it, and the surface is scaled by 640/320 = 2;
        // with sw = 480 the frame is 480 by 240 and the surface 960 by 480.
        a.onNewVideoLayout(p.getVLCVout(), 640, 320, 320, 160, 1, 1);
        assertEquals(sw, frame.getLayoutParams().width);
        assertEquals(sw / 2, frame.getLayoutParams().height);
        assertEquals(2 * sw, surface.getLayoutParams().width);
        assertEquals(sw, surface.getLayoutParams().height);
    }

    @Test
    public void failedCommandLeavesIcons() throws Exception {
        PreviewActivity a = start(URL);
        await(() -> res(a.recordButton) == R.mipmap.record_off);
        // With the front photo folder gone the snapshot cannot be stored, and the activity reports
        // command_failed_1 rather than command_failed.
        new File(card, "Photo/F").delete();
        a.snapshotButton.performClick();
        await(() -> toast(R.string.command_failed_1).equals(ShadowToast.getTextOfLatestToast()));
        camera.stop();
        a.micButton.performClick();
        await(() -> toast(R.string.command_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.mic, res(a.micButton));
        // The previous toast had the same text, so it is cleared; otherwise the next await would
        // pass before the record command fails.
        ShadowToast.reset();
        a.recordButton.performClick();
        await(() -> toast(R.string.command_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.record_off, res(a.recordButton));
    }
}
