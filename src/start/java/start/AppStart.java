/*
 * Runs one Robolectric test, either under a JUnit runner or through main, that follows the app's
 * own launch sequence against a StandInCamera serving a temporary card folder. The test writes the
 * card files and puts the camera's address in CameraApi.HOST. It then follows launch intents: each
 * activity is built from the intent's class name, its main looper is drained, its visible texts
 * are printed, and the intent it started becomes the next one to build. The loop ends when an
 * activity stays open or starts nothing, and the camera is stopped afterwards.
 */
package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milato.hihz.network.CameraApi;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInCamera;

/**
 * Starts the app as Robolectric hosts it: the stand-in camera serves a card folder filled with a
 * few small files, the camera setting points at it, the manifest's launcher activity starts, and
 * each screen the app opens by itself is printed, up to the first that waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Lets the class run as a plain Java program: JUnitCore honours the runner annotation, each
     * failure's stack trace is printed, and the exit status is 0 only when every test passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // A new temporary directory on each run, so files from earlier runs never appear on the
        // card; nothing here deletes it afterwards.
        File card = Files.createTempDirectory("card").toFile();
        StandInCamera camera = new StandInCamera(card);
        // Each path is a top folder, then an F or R subfolder, then the file; sizes are byte
        // counts of zero-filled content.
        write(new File(card, "DCIM/F/20240101_101500.MOV"), 4096);
        write(new File(card, "DCIM/R/20240101_101500.MOV"), 2048);
        write(new File(card, "Photo/F/20240101_101600.JPG"), 1024);
        write(new File(card, "Event/F/20240101_101700.MOV"), 3072);
        // Set before the first activity is built, so the address is in place when the app starts.
        CameraApi.HOST = camera.start();
        System.out.println("stand-in camera at " + CameraApi.HOST + " serving " + card);

        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent; if it is null, the loop does not run at all.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            // setup() takes the activity through create, start, post-create, resume and visible;
            // the class comes from the intent's component, so the activity the previous screen
            // started is the one built.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs the tasks posted to the main looper, so the printed texts show the screen after
            // its start-up work.
            Shadows.shadowOf(activity.getMainLooper()).idle();
            List<String> texts = new ArrayList<String>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("screen: " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finishes)" : "") + " " + texts);
            // Read before the finishing check, so a screen that finishes and starts another passes
            // its intent on; a screen that finishes without starting one yields null and ends the
            // loop.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing()) {
                System.out.println("waits for the user");
                break;
            }
        }
        // Reached only when nothing above threw; an exception leaves the camera running.
        camera.stop();
    }

    /**
     * Creates any missing parent folders, then writes size zero bytes, overwriting an existing
     * file.
     */
    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden views are
        // skipped together with their whole subtrees.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first in child order, so texts come out in the order the views sit in the
        // hierarchy.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
