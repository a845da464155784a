/*
 * Hosts the app's four main pages in a tabbed ViewPager and relays Wi-Fi connectivity changes to
 * three of them. onCreate reuses restored page fragments, builds the tabs and the pager, registers
 * three pages as NetworkStateListeners and starts a connectivity receiver, which onDestroy
 * unregisters. The activity also checks permissions on each start and calls
 * CameraCommands.toggleRecord on resume when a standby preference is set. It installs the APK at
 * apkPath once the install permission is answered, and it ends the whole process on a second back
 * press within two seconds.
 */
package com.milato.hihz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.network.CameraCommands;
import com.milato.hihz.state.AppStateChecker;
import com.milato.hihz.util.AppVersion;
import com.milato.hihz.util.PermissionHelper;
import com.milato.hihz.util.Prefs;
import com.milato.hihz.vlc.VlcPlayerManager;
import com.hza.dhihz.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{

    /**
     * Static so other classes can read it without holding the activity; the receiver sets it false
     * when the active network is mobile data or there is none.
     */
    public static boolean networkAvailable;

    String apkPath;
    /**
     * Time of the back press that last showed the exit toast; 0 until the first press.
     */
    private long lastBackPressTime;
    private BroadcastReceiver networkReceiver;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetwork;
    /**
     * Filled in onCreate; addListener must not be called before then.
     */
    private List<NetworkStateListener> listeners;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;

    /**
     * tabIcons and tabTitles run parallel to fragments: index i gives the icon, the title and the
     * page of tab i, so all three arrays need the same length.
     */
    final int tabIcons[] = new int[]{R.drawable.tab_device, R.drawable.tab_browser, R.drawable.tab_local, R.drawable.tab_user};
    final int tabTitles[] = new int[]{R.string.menu_device, R.string.menu_browser, R.string.menu_local, R.string.menu_settings};
    /**
     * The pages are created once and reused by the pager adapter; after a rotation or process
     * restore onCreate puts the restored pages in their place. Indices 0, 1 and 3 must
     * implement NetworkStateListener because onCreate casts them.
     */
    final Fragment fragments[] = new Fragment[]{new DeviceFragment(), new FileBrowserFragment(), new LocalFilesFragment(), new SettingsFragment()};

    public interface NetworkStateListener
    {
        void onNetworkStateChanged(NetworkInfo.State state);
    }

    /**
     * Calls each listener on the calling thread after a 200 ms sleep, so with the three pages
     * registered in onCreate a change takes about 600 ms to reach all of them; an interrupt is
     * only logged and the listener is still called.
     */
    private void notifyNetworkState(NetworkInfo.State state)
    {
        if (null == listeners)
        {
            return;
        }
        for (NetworkStateListener listener : listeners)
        {
            try
            {
                Thread.sleep(200);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            listener.onNetworkStateChanged(state);
        }
    }

    public void addListener(NetworkStateListener l)
    {
        listeners.add(l);
    }

    private void setupTabs(TabLayout tabLayout, LayoutInflater inflater, int textResource[], int icons[])
    {
        // The loop runs for textResource's length and indexes icons with the same i.
        for (int i = 0; i < textResource.length; i++)
        {
            TabLayout.Tab tab = tabLayout.newTab();
            View item = inflater.inflate(R.layout.tab_item, null);
            tab.setCustomView(item);
            TextView tabText = item.findViewById(R.id.tab_tv);
            tabText.setText(textResource[i]);
            ImageView imageView = item.findViewById(R.id.tab_icon);
            imageView.setImageResource(icons[i]);
            tabLayout.addTab(tab);
        }
    }

    public void handleBackPress()
    {
        // A first press, or one more than 2000 ms after the last toast, only shows the toast and
        // restarts the window; e.g. a second press 1500 ms later exits, while one 2500 ms later
        // shows the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000)
        {
            Toast.makeText(this, getString(R.string.confirm_exit_app), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else
        {
            // Exiting finishes the activity, releases the VLC player and then kills the process,
            // so the whole app process ends.
            finish();

            // 结束vlc
            VlcPlayerManager.getInstance().release();

            // 结束app
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 marks a return from the unknown-sources settings screen; installation is retried
        // whatever the result code is.
        if (requestCode == 10001)
        {
            AppVersion.installApk(apkPath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The pager reuses the pages the fragment manager restored, under its own tags.
        for (int i = 0; savedInstanceState != null && i < fragments.length; i++)
        {
            // The tag follows FragmentPagerAdapter's naming scheme of pager id plus item id, and
            // MainPagerAdapter keeps the default item id, which equals the position.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (restored != null)
            {
                fragments[i] = restored;
            }
        }

        initViews();
        // Listeners exist before the receiver is registered because the sticky connectivity
        // broadcast can arrive right after registration.
        listeners = new ArrayList<MainActivity.NetworkStateListener>();
        // Page 2, the local files list, is not registered as a listener.
        addListener((NetworkStateListener) fragments[0]);
        addListener((NetworkStateListener) fragments[1]);
        addListener((NetworkStateListener) fragments[3]);

        registerNetworkReceiver();
        Log.d("HiZH", "CONFIGURATION:" + getResources()
                .getConfiguration()
                .toString());
    }

    private void initViews()
    {
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        setupTabs(tabLayout, getLayoutInflater(), tabTitles, tabIcons);
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewpager);
        // A limit of 4 covers the three other pages, so no page is destroyed while swiping and
        // each keeps its state.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        // The two listeners keep the tabs and the pager in step both ways: swiping selects the
        // tab, and tapping a tab moves the pager.
        TabLayout.TabLayoutOnPageChangeListener onPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    protected void onDestroy()
    {
        if (null != networkReceiver)
        {
            unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first down event of a held back key counts, so key repeats can't trigger the
        // exit.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            handleBackPress();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void registerNetworkReceiver()
    {
        networkReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Wi-Fi connected notifies CONNECTED, mobile data or no active network notifies
                // DISCONNECTED, and Ethernet or other types notify nothing.
                if (intent.getAction()
                        .equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (null != activeNetwork && activeNetwork.getState() == NetworkInfo.State.CONNECTED)
                    {
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                        {
                            notifyNetworkState(NetworkInfo.State.CONNECTED);
                        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                        {
                            // 以太网不作处理
                        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                        {
                            networkAvailable = false;
                            notifyNetworkState(NetworkInfo.State.DISCONNECTED);
                        }
                    } else
                    {
                        networkAvailable = false;
                        notifyNetworkState(NetworkInfo.State.DISCONNECTED);
                    }
                }
            }

        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            // 10000 answers the install-packages permission request: if granted the APK is
            // installed, otherwise the user is sent to the unknown-sources settings and
            // onActivityResult retries under 10001.
            case 10000:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    AppVersion.installApk(apkPath);
                } else
                {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 10001);
                }
                return;
            case PermissionHelper.READ_AND_WRITE_REQUEST_CODE:
                // A refused storage permission is only logged; nothing else changes.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("HIHZ", " GRANT READ_AND_WRITE_REQUEST_CODE FAIL ! ");
                }

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("HIHZ", "onResume");
        // 停留状态
        if (AppStateChecker.isConnected() && (boolean) Prefs.get(this, "standby", false))
        {
            CameraCommands.toggleRecord(true, false);
            Prefs.put(MainActivity.this, "standby", false);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Called on every onStart, not only on the first one.
        PermissionHelper.checkPermissions(this);
    }

    /*
        碎片管理
     */
    private class MainPagerAdapter extends FragmentPagerAdapter
    {

        public MainPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // The page count follows the fragments array, four here.
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls this only when no fragment with the page's tag exists
            // yet, so it hands over the shared instance.
            return fragments[position];
        }
    }
}
