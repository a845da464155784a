/*
 * Checks the settings page of MainActivity against the camera's values. open builds the activity,
 * waits for the network, turns the pager and, for page 3, waits until the firmware label is
 * filled, the sign that settings have been read. Rows are found by key or title, rebuilt from the
 * adapter to read their value text or toggle, and clicked as a user would; choose picks an option
 * from the popup a row opens, and dialog returns the latest dialog after checking its type and
 * that it shows.
 */
package com.milato.hihz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hza.dhihz.R;
import com.milato.hihz.util.Prefs;
import com.milato.hihz.view.OptionPopupWindow;
import com.milato.hihz.view.SdCardInfoDialog;
import com.milato.hihz.view.ToggleButton;
import com.milato.hihz.view.WifiSettingsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends CameraTestBase {
    ActivityController<MainActivity> ctl;
    MainActivity main;
    ViewPager pager;
    ListView list;

    private void open(int page) throws Exception {
        main = (ctl = Robolectric.buildActivity(MainActivity.class).setup()).get();
        pager = main.findViewById(R.id.viewpager);
        list = main.findViewById(R.id.settings_list_view);
        wifi(true);
        await(() -> MainActivity.networkAvailable);
        pager.setCurrentItem(page);
        if (page == 3)
            await(() -> text(main.findViewById(R.id.dvr_versionName)).length() > 0);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Returns -1 when no row matches, which is how a hidden row is detected; view and tap must not
     * be given such a name.
     */
    private int row(String name) {
        for (int i = 0; i < list.getCount(); i++) {
            SettingsFragment.MenuItem item = (SettingsFragment.MenuItem) list.getItemAtPosition(i);
            if (name.equals(item.key) || name.equals(item.title))
                return i;
        }
        return -1;
    }

    private View view(String name) {
        // No view is passed for reuse, so each call renders the row from the adapter's current
        // data.
        return list.getAdapter().getView(row(name), null, list);
    }

    private String value(String key) {
        return text(view(key).findViewById(R.id.menu_value_tv));
    }

    private boolean on(String key) {
        return ((ToggleButton) view(key).findViewById(R.id.switch_button)).isChecked();
    }

    private void tap(String name) {
        list.performItemClick(view(name), row(name), row(name));
    }

    private void choose(String key, int option) {
        tap(key);
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof OptionPopupWindow && popup.isShowing());
        ((ListView) popup.getContentView()).performItemClick(null, option, option);
        assertFalse(popup.isShowing());
    }

    private Dialog dialog(Class<?> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(type.isInstance(d) && d.isShowing());
        return d;
    }

    private static View child(Dialog d, int i) {
        // Takes the i-th view under the dialog's root layout, so the tests depend on child order:
        // name, password and confirm button in the Wi-Fi dialog, the four values in the card info
        // dialog.
        return ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    @Test
    public void choicesShowInRowAndGoToCameraDecoderStaysOnPhoneTogglesFlip() throws Exception {
        open(3);
        assertEquals("NTSC", value("TVSystem"));
        // Option 1 is the hardware decoder; it is saved in Prefs as HWDecode and, as the Decode
        // count below shows, never sent to the camera.
        choose("VideoDecodeMode", 1);
        assertEquals(main.getString(R.string.decode_hard), value("VideoDecodeMode"));
        assertTrue((Boolean) Prefs.get(main, "HWDecode", false));
        choose("TVSystem", 1);
        assertEquals("PAL", value("TVSystem"));
        await(() -> "PAL".equals(camera.values.get("Camera.Menu.TVSystem")));
        assertEquals(0, count("Decode"));
        assertFalse(on("ParkingMonitor"));
        tap("ParkingMonitor");
        assertTrue(on("ParkingMonitor"));
        tap("VoiceSwitch");
        assertFalse(on("VoiceSwitch"));
        await(() -> "ENABLE".equals(camera.values.get("Camera.Menu.ParkingMonitor"))
                && "OFF".equals(camera.values.get("Camera.Menu.VoiceSwitch")));
        // The choice is made and the screen destroyed at once; after flush the camera holds NTSC
        // and the success toast shows, so a pending command outlives the screen.
        choose("TVSystem", 0);
        ctl.pause().stop().destroy();
        flush();
        assertEquals("NTSC", camera.values.get("Camera.Menu.TVSystem"));
        assertEquals(main.getString(R.string.command_succeeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void togglesFollowStatusAndMemoryTypeRowGoesWhenNotReported() throws Exception {
        // A missing VoiceSwitch reads as off, and a missing MemoryType removes its row rather than
        // showing it empty.
        camera.values.put("Camera.Menu.ParkingMonitor", "ENABLE");
        camera.values.remove("Camera.Menu.VoiceSwitch");
        camera.values.remove("Camera.Menu.MemoryType");
        open(3);
        assertTrue(on("ParkingMonitor"));
        assertFalse(on("VoiceSwitch"));
        assertEquals(-1, row("MemoryType"));
    }

    @Test
    public void formatAsksFirstThenEmptiesCardAndBrowserReloads() throws Exception {
        java.io.File video = cardFile("DCIM/F/a.MP4", 100);
        open(1);
        TextView count = main.findViewById(R.id.num_tv);
        await(() -> "1".equals(text(count)));
        pager.setCurrentItem(3);
        await(() -> text(main.findViewById(R.id.dvr_versionName)).length() > 0);
        assertNotEquals(-1, row("MemoryType"));
        // Cancel is tried before confirm, and the format flag is checked false before each tap, so
        // cancel must not set it.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertFalse((Boolean) Prefs.get(main, "format", false));
            tap("SD0");
            AlertDialog d = (AlertDialog) dialog(AlertDialog.class);
            d.getButton(button).performClick();
            idle();
            assertFalse(d.isShowing());
        }
        assertTrue((Boolean) Prefs.get(main, "format", false));
        // Confirming sets the flag and empties the card with one request; the browser count stays
        // 1 until its page is shown again, which reloads it and clears the flag.
        await(() -> !video.exists());
        assertEquals(1, count("property=SD0&value=format"));
        assertEquals("1", text(count));
        pager.setCurrentItem(1);
        await(() -> "0".equals(text(count)));
        assertFalse((Boolean) Prefs.get(main, "format", true));
    }

    @Test
    public void memoryInfoShowsFourCardValues() throws Exception {
        open(3);
        tap(main.getString(R.string.menu_memory_info));
        await(() -> ShadowDialog.getLatestDialog() instanceof SdCardInfoDialog);
        Dialog d = dialog(SdCardInfoDialog.class);
        // Each line of the card info dialog ends in ': ' and one of the four card values, in this
        // order.
        String[] expected = {"100", "90", "29", "32"};
        for (int i = 0; i < 4; i++)
            assertTrue(text(child(d, i)).endsWith(": " + expected[i]));
        // The second tap starts another request that is left to finish after the screen is
        // destroyed.
        tap(main.getString(R.string.menu_memory_info));
        ctl.pause().stop().destroy();
        flush();
    }

    @Test
    public void wifiNameAndPasswordSentInOneRequestBadInputRefused() throws Exception {
        open(3);
        tap(main.getString(R.string.menu_set_ssid));
        Dialog d = dialog(WifiSettingsDialog.class);
        // An empty name and a seven-character password are refused with their own toasts; an
        // eight-character password is accepted.
        String[][] cases = {{"", "12345678", main.getString(R.string.wifi_name_empty)},
                {"My Cam", "1234567", main.getString(R.string.wifi_password_short)}, {"My Cam", "12345678", null}};
        for (String[] c : cases) {
            ((TextView) child(d, 0)).setText(c[0]);
            ((TextView) child(d, 1)).setText(c[1]);
            child(d, 2).performClick();
            if (c[2] != null)
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        await(() -> !d.isShowing());
        assertEquals(1, count("WIFI_AP"));
        // Name and key travel in one set request, the space in the name sent as %20.
        assertEquals(1, count("property=Net.WIFI_AP.SSID&value=My%20Cam&property=Net.WIFI_AP.CryptoKey&value=12345678"));
        assertEquals("My Cam", camera.values.get("Camera.Menu.Net.WIFI_AP.SSID"));
    }

    @Test
    public void appAndFirmwareVersionsAtFoot() throws Exception {
        open(3);
        assertEquals("App version: 1.0", text(main.findViewById(R.id.app_versionName)));
        assertEquals("Firmware version: V1.0.0-standin", text(main.findViewById(R.id.dvr_versionName)));
    }
}
