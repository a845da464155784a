/*
 * Shows whether the camera is reachable and lets the user open its live preview, the Wi-Fi
 * settings or the tips screen. Network changes from MainActivity's listener, resuming and becoming
 * visible start ConnectionCheckTask, which asks the camera for its timestamp and, on a valid
 * reply, marks it connected and syncs the clock. The state lives in the static
 * MainActivity.networkAvailable flag, which this fragment both writes and displays. The preview
 * button starts PreviewUrlTask, which reads the camera's RTSP settings, picks a stream URL and
 * opens PreviewActivity, retrying when no reply comes.
 */
package com.milato.hihz;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.state.AppStateChecker;
import com.milato.hihz.network.CameraApi;
import com.milato.hihz.network.CameraCommands;
import com.hza.dhihz.R;

import java.net.URL;

public class DeviceFragment extends Fragment implements MainActivity.NetworkStateListener {
    Button previewButton, connectButton;
    TextView connectStateView;
    ImageView infoView;

    String connectedText, disconnectedText;
    
    /**
     * Counts consecutive null replies across chained PreviewUrlTask runs; it is reset only when
     * the retries are used up.
     */
    private int retryCount = 0;

    private void initViews(View root) {
		
       previewButton = root.findViewById(R.id.setting_btn_preview);
	   previewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Disabled until the lookup finishes so one tap starts one lookup; each failure
			    // path re-enables it.
			    previewButton.setEnabled(false);
				new PreviewUrlTask().execute();
			}
	   });
	   
       connectButton = root.findViewById(R.id.setting_btn_connect);
	   connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Intent intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
			    DeviceFragment.this.startActivity(intent);
			}
	   });
	   connectStateView = root.findViewById(R.id.connect_state);
	   infoView = root.findViewById(R.id.setting_info);
	   infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserTipsActivity.class);
				DeviceFragment.this.startActivity(intent);
			}
		});
    }
	
	private void updateConnectionState(boolean available) {
		// The flag is written even when the view cannot be updated, so a later setUserVisibleHint
		// can still show it.
		MainActivity.networkAvailable = available;
		
		// Guards calls made before onCreateView or after detaching, since setUserVisibleHint can
		// arrive before the views exist.
		if (getActivity() != null && connectStateView != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The flag is read when the runnable runs, so the newest state is shown.
					connectStateView.setText(MainActivity.networkAvailable ? connectedText
							: disconnectedText);
				}
			});
		}
	}
	
	@Override
	public void onNetworkStateChanged(NetworkInfo.State newState) {
		// CONNECTED only means the network link is up, so the camera must answer before the state
		// shows connected; DISCONNECTED clears it at once and other states are ignored.
		if (newState == NetworkInfo.State.CONNECTED) {
			new ConnectionCheckTask().execute();
		}
		if(newState == NetworkInfo.State.DISCONNECTED){
		    updateConnectionState(false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.device_fragment, null);
		initViews(root);
		connectedText = getResources().getString(R.string.connected);
		disconnectedText = getResources().getString(R.string.disconnected);
		return root;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(AppStateChecker.isConnected()){
			new ConnectionCheckTask().execute();
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			updateConnectionState(MainActivity.networkAvailable);
			if(AppStateChecker.isConnected()){
				new ConnectionCheckTask().execute();
			}
		}
	}

    private class PreviewUrlTask extends AsyncTask<URL, Integer, String> {
        String cameraHost;

        @Override
        protected String doInBackground(URL... params) {
			URL url = CameraApi.getRtspSettingsUrl();
            if (url != null)
                return CameraApi.requestText(url);
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen left while the lookup ran has no activity to open preview from or retry in.
            if (getActivity() == null) return;
            // The MJPEG URL is only logged; preview opens only for RTSP values 1 to 4.
            String liveStreamUrl = "http://" + cameraHost + "/cgi-bin/liveMJPEG";
            Log.d("HiHZ", "liveStreamUrl:" + liveStreamUrl);
            if (result != null) {
                try {
                    // Takes the text after "Camera.Preview.RTSP.av=" up to the next line
                    // separator: a reply line "Camera.Preview.RTSP.av=3" gives 3 and the av2
                    // stream; a missing key or non-number throws and is caught below.
                    int streamSupport = Integer.valueOf(result.split("Camera.Preview.RTSP.av=")[1].split(System.getProperty("line.separator"))[0]);
                    switch (streamSupport) {
                        case 1:
                            liveStreamUrl = "rtsp://" + cameraHost + "/liveRTSP/av1";
                            break;
                        case 2:
                            liveStreamUrl = "rtsp://" + cameraHost + "/liveRTSP/v1";
                            break;
                        case 3:
                            liveStreamUrl = "rtsp://" + cameraHost + "/liveRTSP/av2";
                            break;
                        case 4:
                            liveStreamUrl = "rtsp://" + cameraHost + "/liveRTSP/av4";
                            break;
                        default:
                            break;
                    }
                    if (streamSupport == 1 || streamSupport == 2 || streamSupport == 3 || streamSupport == 4) {
                        Intent intent = new Intent(getActivity(), PreviewActivity.class);
                        intent.putExtra("url", liveStreamUrl);
                        startActivity(intent);
                        // Finishing the host activity lets the preview replace it.
                        getActivity().finish();
                    } else {
                        previewButton.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    previewButton.setEnabled(true);
                }
            }else{
                retryCount++;
                // The first null reply is followed by up to three retries, four requests in all,
                // before the button comes back with the disconnected toast.
                if(retryCount <= 3){
                    new PreviewUrlTask().execute();
                }else{
                    retryCount = 0;
                    previewButton.setEnabled(true);
                    Toast.makeText(getActivity(), disconnectedText, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The host is read on the UI thread before the request and used for every stream URL
            // built in onPostExecute.
            cameraHost = CameraApi.getCameraIp();
        }
    }

	private class ConnectionCheckTask extends AsyncTask<URL, Integer, String> {

		@Override
		protected String doInBackground(URL... params) {
			URL url = CameraApi.getTimestampUrl();

			if (url != null)
				return CameraApi.requestText(url);
			else
				return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The reply must contain both "OK" and "MJPEG.TimeStamp"; a null or any other reply
			// marks the camera disconnected, and syncTime gets the whole reply.
			if (result != null && result.contains("OK")
					&& result.contains("MJPEG.TimeStamp")) {
			    updateConnectionState(true);
			    CameraCommands.syncTime(result);
			}else{
				updateConnectionState(false);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
