/*
 * Drives MainActivity under Robolectric against the camera that CameraTestBase starts for each
 * test. The tests cover the device tab's connection state, syncing the clock on connect, the
 * device tab's buttons and the screens they open, pausing recording while a camera file plays, and
 * the settings tab. They wait on the main looper through await. They judge what the app sent by
 * counting the queries the camera received or by reading its values map.
 */
package com.milato.hihz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hza.dhihz.R;
import com.milato.hihz.util.Prefs;
import com.milato.hihz.view.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CameraLinkTest extends CameraTestBase {
    /**
     * The camera value key that the playback test watches switch between Standby and Recording.
     */
    static final String REC = "Camera.Preview.MJPEG.status.record";
    ActivityController<MainActivity> ctl;
    MainActivity main;

    /**
     * Builds and resumes a fresh MainActivity, then reports Wi-Fi up; the wait requires both the
     * static networkAvailable flag and the connected text before the test goes on.
     */
    void connect() throws Exception {
        main = (ctl = Robolectric.buildActivity(MainActivity.class).setup()).get();
        wifi(true);
        await(() -> MainActivity.networkAvailable && text(main, R.id.connect_state).equals(main.getString(R.string.connected)));
    }

    /**
     * Accepts an activity or a view; any other object fails the cast to Activity, and an id
     * without a TextView fails on the cast or with a NullPointerException.
     */
    static String text(Object v, int id) {
        return ((TextView) (v instanceof View ? ((View) v).findViewById(id) : ((Activity) v).findViewById(id))).getText().toString();
    }

    @Test
    public void deviceTabShowsConnection() throws Exception {
        connect();
        // Connecting has sent exactly one TimeStamp query.
        assertEquals(1, count("TimeStamp"));
        // recreate() replaces the activity, so main must be reassigned before later lookups.
        main = ctl.recreate().get(); // as on a rotation, the pager keeps the pages the activity restored
        await(() -> text(main, R.id.connect_state).equals(main.getString(R.string.connected)));
        // No wait is needed here, because wifi() already drains the looper before the text is
        // read.
        wifi(false);
        assertEquals(main.getString(R.string.disconnected), text(main, R.id.connect_state));
        wifi(true);
        await(() -> text(main, R.id.connect_state).equals(main.getString(R.string.connected)));
        // With the camera stopped, a Wi-Fi report alone no longer gives connected, and
        // networkAvailable must turn false.
        camera.stop();
        wifi(true);
        await(() -> !MainActivity.networkAvailable && text(main, R.id.connect_state).equals(main.getString(R.string.disconnected)));
    }

    @Test
    public void connectingSyncsAFarOffClockOnce() throws Exception {
        // Puts the camera clock 3,600,000 ms, one hour, behind the phone; the wait then accepts up
        // to 3 seconds of difference once the app has set it.
        camera.setClock(System.currentTimeMillis() - 3600000);
        connect();
        await(() -> Math.abs(camera.clockMillis() - System.currentTimeMillis()) < 3000);
        // A second Wi-Fi report gives a second TimeStamp query, but after flush only one
        // TimeSettings query has been sent, because the clock is already close.
        wifi(true);
        await(() -> count("TimeStamp") == 2);
        flush();
        assertEquals(1, count("TimeSettings"));
    }

    @Test
    public void deviceTabButtonsOpenWifiSettingsTipsAndSupport() {
        // No connect step, so these buttons are expected to work without the camera.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.setting_btn_connect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.setting_info).performClick();
        // Each next activity is built from the intent the previous one started, and started()
        // checks its class first.
        UserTipsActivity tips = Robolectric.buildActivity(UserTipsActivity.class, started(a, UserTipsActivity.class)).setup().get();
        assertTrue(text(tips, R.id.tv_usertips_iphone).contains("(DHiHZ)") && text(tips, R.id.tv_usertips_android).contains("(DHiHZ)"));
        tips.findViewById(R.id.usertips_back).performClick();
        started(tips, MainActivity.class);
        tips.findViewById(R.id.usertips_tosupport).performClick();
        TecSupportActivity sup = Robolectric.buildActivity(TecSupportActivity.class, started(tips, TecSupportActivity.class)).setup().get();
        sup.findViewById(R.id.support_back).performClick();
        started(sup, UserTipsActivity.class);
        // Pressing back on either screen both starts the previous screen and finishes the current
        // one.
        assertTrue(tips.isFinishing() && sup.isFinishing());
        for (int id : new int[]{R.id.tv_teach_phone_1, R.id.tv_teach_phone_2, R.id.tv_hotline_1}) {
            sup.findViewById(id).performClick();
            Intent dial = shadowOf(sup).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // Each tapped number's own text is dialed as a tel: URI.
            assertEquals("tel:" + text(sup, id), dial.getDataString());
        }
    }

    /**
     * Takes the next started intent and asserts its target class; if nothing was started, this
     * fails with a NullPointerException.
     */
    static Intent started(Activity from, Class<?> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void playingACameraVideoPausesRecordingUntilResume() throws Exception {
        // A single file in DCIM/F, so the list's count reaching 1 shows that the load finished.
        cardFile("DCIM/F/20240101_101500.MOV", 1024);
        connect();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        ListView list = main.findViewById(R.id.file_listview);
        await(() -> list.getCount() == 1);
        // Opening a camera file must put the camera in Standby and store standby=true in Prefs;
        // pausing and resuming the activity must bring back Recording and clear the flag.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(PreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        await(() -> "Standby".equals(camera.values.get(REC)));
        assertTrue((Boolean) Prefs.get(main, "standby", false));
        ctl.pause().resume();
        await(() -> "Recording".equals(camera.values.get(REC)));
        assertFalse((Boolean) Prefs.get(main, "standby", true));
    }

    @Test
    public void settingsTabShowsAndChangesCameraSettings() throws Exception {
        connect();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(3).select();
        ListView list = main.findViewById(R.id.settings_list_view);
        // The version text comes from the camera, so this wait also means the settings have
        // arrived before the rows are read.
        await(() -> text(main, R.id.dvr_versionName).endsWith("V1.0.0-standin"));
        // Rows 0, 3 and 6 show text values, while rows 1 and 2 show toggles.
        assertEquals("1MIN", row(list, 0, true));
        assertEquals("NTSC", row(list, 3, true));
        assertEquals("SDCARD", row(list, 6, true));
        assertEquals(false, row(list, 1, false));
        assertEquals(true, row(list, 2, false));
        // Changed only on the camera, so row 3 can show PAL only after the app rereads the
        // settings following the choice below.
        camera.values.put("Camera.Menu.TVSystem", "PAL");
        list.performItemClick(list.getChildAt(0), 0, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = (ListView) popup.getContentView();
        // Picks option 2 in the first row's popup; the camera then holds 3MIN for LoopingVideo and
        // row 0 shows it.
        options.performItemClick(null, 2, 2);
        assertFalse(popup.isShowing());
        await(() -> "PAL".equals(row(list, 3, true)));
        assertEquals("3MIN", camera.values.get("Camera.Menu.LoopingVideo"));
        assertEquals("3MIN", row(list, 0, true));
    }

    /**
     * Builds a fresh row view from the adapter instead of using the list's children, so rows that
     * are not laid out can still be read; value chooses between the text and the toggle state.
     */
    static Object row(ListView list, int i, boolean value) {
        View v = list.getAdapter().getView(i, null, list);
        return value ? text(v, R.id.menu_value_tv) : (Object) ((ToggleButton) v.findViewById(R.id.switch_button)).isChecked();
    }
}
