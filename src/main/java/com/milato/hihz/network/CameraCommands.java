/*
 * Sends HTTP commands to a camera through CameraApi and interprets its plain-text replies. Replies
 * are parsed into key/value maps by parseParams, which toggleRecord and syncTime use to read the
 * camera's recording state and clock. Requests run in AsyncTask background work, and results are
 * handled in onPostExecute on the UI thread, where toasts may report the outcome. toggleRecord
 * reads status first and only then chains sendRecordCommand, so the record command goes out only
 * when the reported state differs from the wanted one.
 */
package com.milato.hihz.network;

import android.os.AsyncTask;
import android.widget.Toast;

import com.milato.hihz.vlc.VLCApplication;
import com.hza.dhihz.R;

import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

public class CameraCommands {

    /**
     * Null input gives an empty map. A kept line must split into exactly two parts, so "a=b=c" and
     * a line with an empty value such as "key=" are dropped, and a repeated key keeps its last
     * value.
     */
    public static HashMap<String, String> parseParams(String data) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (null == data) {
            return params;
        }
        // Each line is trimmed before splitting, so a trailing carriage return from a CRLF reply
        // does not end up in the value.
        String[] lines = data.split(System.getProperty("line.separator"));
        for (String line : lines) {
            // Skip lines too short to hold a "key=value" setting
            if (line.length() > 15 && line.contains("=")) {
                String[] keyValuePair = line.trim().split("=");
                if (keyValuePair.length == 2) {
                    params.put(keyValuePair[0].trim(), keyValuePair[1].trim());
                }
            }
        }
        return params;
    }

    /**
     * Nothing is sent unless the status reply contains "OK" and parses to at least one entry. For
     * example, with shouldRecord true and a status of "Recording", nothing is sent; any other
     * status sends the record command.
     */
    public static void toggleRecord(final boolean shouldRecord, final boolean hasToast) {
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                URL requestUrl = CameraApi.getStatusUrl();
                if (null != requestUrl) {
                    return CameraApi.requestText(requestUrl);
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if (null == s || !s.contains("OK")) {
                    if (hasToast) {
                        Toast.makeText(VLCApplication.getAppContext(), VLCApplication.getAppContext().getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    HashMap<String, String> params = parseParams(s);
                    if (params.size() > 0) {
                        // A missing key or any value other than "Recording" counts as not
                        // recording.
                        boolean isRecording = "Recording".equals(params.get("Camera.Preview.MJPEG.status.record"));
                        if (isRecording != shouldRecord) {
                            sendRecordCommand(hasToast);
                        }
                    }
                }
                super.onPostExecute(s);
            }
        };
        task.execute();
    }

    /**
     * Camera months are 1-based and Calendar months 0-based, so a reported 3 becomes index 2. If
     * any field fails to parse, set is never reached and the calendar keeps the current time,
     * which gives a delta near zero and skips the time push.
     */
    public static void syncTime(String response) {
        HashMap<String, String> params = parseParams(response);
        if (params.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.set(Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.year")),
                        Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.month")) - 1,
                        Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.day")),
                        Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.hour")),
                        Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.minute")),
                        Integer.parseInt(params.get("Camera.Preview.MJPEG.TimeStamp.second")));
            } catch (Exception e) {
            }
            // Example: a camera clock 40 seconds behind gives a delta of 40000, which is over
            // 30000, so the set-time command is sent.
            long deltaTime = System.currentTimeMillis() - calendar.getTimeInMillis();
            // Only push the phone's time when the camera clock is off by more than 30 seconds
            if (Math.abs(deltaTime) > 30000) {
                URL url = CameraApi.getSetTimeUrl();
                if (null != url) {
                    new CameraApi.BaseCommandTask().execute(url);
                }
            }
        }
    }

    /**
     * Sends the record URL without checking state; callers decide whether it is needed. When
     * hasToast is set, a reply containing "OK" shows success and anything else, including null,
     * shows failure.
     */
    private static void sendRecordCommand(final boolean hasToast) {
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                URL requestUrl = CameraApi.getRecordUrl();
                if (null != requestUrl) {
                    return CameraApi.requestText(requestUrl);
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if (hasToast) {
                    if (null == s || !s.contains("OK")) {
                        Toast.makeText(VLCApplication.getAppContext(), VLCApplication.getAppContext().getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(VLCApplication.getAppContext(), VLCApplication.getAppContext().getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                    }
                }
                super.onPostExecute(s);
            }
        };
        task.execute();
    }

    /**
     * The flag travels as params[0] to choose the on or off URL, and the reply is ignored.
     */
    public static void switchPreview(boolean openPreview) {
        AsyncTask<Boolean, Integer, String> task = new AsyncTask<Boolean, Integer, String>() {
            @Override
            protected String doInBackground(Boolean... params) {
                URL requestUrl;
                if (params[0]) {
                    requestUrl = CameraApi.getPreviewOnUrl();
                } else {
                    requestUrl = CameraApi.getPreviewOffUrl();
                }
                if (null != requestUrl) {
                    return CameraApi.requestText(requestUrl);
                } else {
                    return null;
                }
            }
        };
        task.execute(openPreview);
    }

}
