package com.milato.hihz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.milato.hihz.network.CameraApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.StandInCamera;

/** Starts the stand-in camera on a card folder for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestBase {
    /**
     * Each test gets its own card folder, removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected StandInCamera camera;
    protected File card;

    @Before
    public void startCamera() throws Exception {
        card = temp.newFolder("card");
        camera = new StandInCamera(card);
        CameraApi.HOST = camera.start();
        // Reset so that a value left by an earlier test does not count as connected.
        MainActivity.networkAvailable = false;
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the phone on Wi-Fi (or off it) and tells the app, as the system's broadcast does. */
    protected static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s, failing the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            // Lets background threads progress between checks.
            Thread.sleep(20);
        }
    }

    /** How many of the queries the camera received hold the text. */
    protected long count(String part) {
        return camera.queries.stream().filter(q -> q.contains(part)).count();
    }

    /** Waits for the tasks queued so far and those their results start. */
    protected static void flush() throws Exception {
        // AsyncTask.execute runs tasks one at a time, so get() returns only after the tasks queued
        // before it. Idling then delivers their results, which may queue more; the second round
        // waits for those.
        for (int i = 0; i < 2; i++) {
            new CameraApi.BaseCommandTask().execute(CameraApi.getBaseUrl()).get();
            idle();
        }
    }

    protected File cardFile(String path, int size) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
