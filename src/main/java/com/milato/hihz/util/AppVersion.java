/*
 * Static helpers for the download folder, installed packages, the media scanner, the app's version
 * name and APK installs. The helpers without a Context parameter use the application context from
 * VLCApplication.
 */
package com.milato.hihz.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.milato.hihz.vlc.VLCApplication;

import java.io.File;

public class AppVersion {

    /**
     * The folder downloads go to, which the Local tab lists.
     */
    public static File getDownloadDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DHiHZ");
        // mkdirs leaves an existing folder as it is, so this step can run on every call.
        dir.mkdirs();
        return dir;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands the file to the media scanner so galleries see it.
     */
    public static void scanFile(Context context, File file) {
        // No MIME types and no callback are given, so nothing reports when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Hands an APK file to the system installer.
     */
    public static void installApk(String path) {
        if (path == null) {
            return;
        }
        Context context = VLCApplication.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the intent is started from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 a content URI is used, which needs a FileProvider declared with the
            // package name as its authority. The read grant lets the installer open that URI.
            uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
