/*
 * Turns camera commands into URLs against HOST and PATH and fetches the replies as text. Settings
 * go through set, which wraps one property and value in an action=set query. Reads use action=get
 * queries with fixed property names. requestText does the blocking request, and BaseCommandTask
 * moves it off the main thread.
 */
package com.milato.hihz.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.milato.hihz.state.AppStateChecker;
import com.milato.hihz.vlc.VLCApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera's CGI interface: builds the request URLs and sends them.
 */
public class CameraApi {

    /**
     * The camera's address, "host" or "host:port"; the system property camera.host overrides the
     * camera's usual address.
     */
    public static String HOST = System.getProperty("camera.host", "192.72.1.1");
    /**
     * The CGI script every command goes to. buildUrl puts it between the host and the query.
     */
    public static final String PATH = "/cgi-bin/Config.cgi";

    public static String getCameraIp() {
        return HOST;
    }

    /**
     * Values are inserted verbatim. A caller must encode any value that may hold '&', '=' or
     * spaces, as WifiSettingsDialog does with Uri.encode.
     */
    public static String buildParam(String property, String value) {
        return "property=" + property + "&value=" + value;
    }

    /**
     * Given {buildParam("Video", "record")}, the result is action=set&property=Video&value=record.
     * An empty array gives just action=set.
     */
    public static String joinParams(String[] params) {
        StringBuilder query = new StringBuilder("action=set");
        for (String param : params) {
            query.append('&').append(param);
        }
        return query.toString();
    }

    /**
     * Gives null when the parts do not make a valid URL.
     */
    public static URL buildUrl(String host, String path, String query) {
        try {
            return new URL("http://" + host + path + "?" + query);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Reads HOST on each call, so a change to it affects every URL built afterwards.
     */
    private static URL command(String query) {
        return buildUrl(HOST, PATH, query);
    }

    private static URL set(String property, String value) {
        return command(joinParams(new String[]{buildParam(property, value)}));
    }

    public static URL getStatusUrl() {
        return command("action=get&property=Camera.Preview.MJPEG.status.*&property=Camera.Menu.*");
    }

    public static URL getTimestampUrl() {
        return command("action=get&property=Camera.Preview.MJPEG.TimeStamp.*");
    }

    /**
     * Sets the camera's clock to the phone's time now.
     */
    public static URL getSetTimeUrl() {
        // The fields are joined by '$' and taken in the default time zone. Locale.US keeps the
        // digits ASCII whatever the phone's language.
        return set("TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.US).format(new Date()));
    }

    public static URL getRecordUrl() {
        return set("Video", "record");
    }

    public static URL getSnapshotUrl() {
        return set("Video", "capture");
    }

    public static URL getMicUrl(String value) {
        return set("MovieAudio", value);
    }

    public static URL getPreviewOnUrl() {
        return set("Preview", "on");
    }

    public static URL getPreviewOffUrl() {
        return set("Preview", "off");
    }

    public static URL getRtspSettingsUrl() {
        return command("action=get&property=Camera.Preview.RTSP.av");
    }

    public static URL getSdCardUrl() {
        return command("action=get&property=Camera.Menu.CardInfo.*");
    }

    /**
     * Asks which camera is being previewed.
     */
    public static URL getBaseUrl() {
        return command("action=get&property=Camera.Preview.Source.1.Camid");
    }

    public static URL getFrontPreviewUrl() {
        return set("Camera.Preview.Source.1.Camid", "front");
    }

    public static URL getBackPreviewUrl() {
        return set("Camera.Preview.Source.1.Camid", "rear");
    }

    /**
     * Slashes in the path become '$', so a/b.mp4 is sent as a$b.mp4.
     */
    public static URL getDeleteUrl(String path) {
        return command("action=del&property=" + path.replace('/', '$'));
    }

    /**
     * GETs the URL and gives the reply text, or null when the request fails.
     */
    public static String requestText(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            // Five-second limits on connecting and on each read make a silent camera end in null
            // rather than block.
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The whole body is collected before decoding, so a UTF-8 character split across two
            // reads still decodes correctly.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // connection stays null if openConnection threw, hence the check. Otherwise the
            // connection is released on every path, including the early null return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The Wi-Fi network the phone is on, or null when there is none.
     */
    public static String getDeviceInfo() {
        if (!AppStateChecker.isConnected()) {
            return null;
        }
        // Having passed isConnected also means the application context is set.
        WifiManager wifiManager = (WifiManager) VLCApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID();
    }

    /**
     * Sends its URL and hands the reply, or null, to onPostExecute.
     */
    public static class BaseCommandTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            // Only the first URL is sent. onPostExecute then runs on the main thread with the
            // reply text or null.
            return requestText(params[0]);
        }
    }
}
