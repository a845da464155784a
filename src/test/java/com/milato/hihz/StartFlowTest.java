package com.milato.hihz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hza.dhihz.R;
import com.milato.hihz.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/**
 * Walks the start screens: the guide, shown only under a Chinese locale, leads to the disclaimer,
 * which leads to the main screen once agreed. assertOpened checks both that the expected activity
 * was started and that the current one is finishing. The disagree test swaps in a SecurityManager
 * to catch System.exit, and the last test covers tabs, the storage permission request and double
 * back on the main screen.
 */
public class StartFlowTest extends CameraTestBase {
    private static <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    private static void assertOpened(Activity a, Class<?> next) {
        assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseGuideShowsPagesWithDotsAndEnterOpensDisclaimer() {
        GuideActivity g = start(GuideActivity.class);
        ViewPager pager = g.findViewById(R.id.guide_viewpager);
        LinearLayout dots = g.findViewById(R.id.guide_indicator);
        // Four guide pages with one indicator dot each; the selected dot follows the pager.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        pager.setCurrentItem(3);
        assertTrue(dots.getChildAt(3).isSelected() && !dots.getChildAt(0).isSelected());
        // Only the last page shows the enter button, and nothing is started until it is clicked.
        assertEquals(View.GONE, g.pageViews.get(0).findViewById(R.id.enter_button).getVisibility());
        View enter = g.pageViews.get(3).findViewById(R.id.enter_button);
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertNull(shadowOf(g).getNextStartedActivity());
        enter.performClick();
        assertOpened(g, DisclaimerActivity.class);
    }

    @Test
    public void otherLocaleSkipsGuide() {
        // Without the zh qualifier the guide opens the disclaimer straight away.
        assertOpened(start(GuideActivity.class), DisclaimerActivity.class);
    }

    @Test
    public void agreeOpensMainAndIsRemembered() {
        DisclaimerActivity d = start(DisclaimerActivity.class);
        assertFalse(d.isFinishing());
        d.findViewById(R.id.agree).performClick();
        assertOpened(d, MainActivity.class);
        // Agreement is remembered: a new disclaimer forwards to the main screen without a click.
        assertOpened(start(DisclaimerActivity.class), MainActivity.class);
    }

    @Test
    public void disagreeStoresRefusalAndExits() {
        DisclaimerActivity d = start(DisclaimerActivity.class);
        // Stays -1 if exit is never called.
        final int[] exit = {-1};
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything so the old manager can be put back; checkExit records
        // the status and throws to keep the JVM running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // The throw ends the click handler at its exit call, so the stored refusal and finish
            // asserted below must happen before that call.
            d.findViewById(R.id.disagree).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(0, exit[0]);
        assertFalse((Boolean) Prefs.get(d, "isAgreeIn", true));
        assertTrue(d.isFinishing());
    }

    @Test
    public void mainTabsFollowPagesBackTwiceExitsAndStoragePermissionAsked() {
        MainActivity m = start(MainActivity.class);
        TabLayout tabs = m.findViewById(R.id.tablayout);
        ViewPager pager = m.findViewById(R.id.viewpager);
        String[] titles = {"Device", "Browser", "Local", "Settings"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tab_tv)).getText().toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable());
        }
        ((View) tabs.getTabAt(2).getCustomView().getParent()).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
        // Opening the main screen asks for two permissions with request code 10003.
        assertEquals(10003, shadowOf(m).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(m).getLastRequestedPermission().requestedPermissions.length);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(m.getString(R.string.confirm_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        // A second back right after the confirm_exit_app toast finishes the activity and kills the
        // process.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(m.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
