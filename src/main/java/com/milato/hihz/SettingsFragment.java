/*
 * Builds a menu of camera settings, shows it in a ListView, and turns taps into commands sent to
 * the camera over HTTP. onCreate fills the shared items list, and which entries appear depends on
 * the app label and package name. The click handler in onCreateView chooses by item type whether
 * to confirm first, flip a switch, open an option popup or open a dialog. Every command goes
 * through sendCommand to CommandResultTask, which refetches status after an "OK" reply.
 * StatusFetchTask parses the camera's status text into key/value pairs, writes them back into
 * items and refreshes the adapter; it also runs whenever the fragment becomes visible and 800 ms
 * after the network reports connected.
 */
package com.milato.hihz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.network.CameraApi;
import com.milato.hihz.network.CameraCommands;
import com.milato.hihz.util.AppVersion;
import com.milato.hihz.util.Prefs;
import com.milato.hihz.view.OptionPopupWindow;
import com.milato.hihz.view.SdCardInfoDialog;
import com.milato.hihz.view.ToggleButton;
import com.milato.hihz.view.WifiSettingsDialog;
import com.milato.hihz.vlc.VLCApplication;
import com.hza.dhihz.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SettingsFragment extends Fragment implements MainActivity.NetworkStateListener {
    /**
     * Shared by onCreate, the adapter, the click handler and StatusFetchTask. Row positions index
     * straight into it, so removing an entry (StatusFetchTask removes MemoryType) shifts every
     * later position.
     */
    List<MenuItem> items;
    ListView listView;
    /**
     * Saved in onCreateView so the adapter can inflate rows; rows can only be built after
     * onCreateView has run.
     */
    LayoutInflater inflater;
    MenuAdapter adapter;
    /**
     * Holds the camera firmware version, which is set only when a non-empty status reply arrives.
     */
    TextView dvrVersionView;
    /**
     * Reused while it exists; the dismiss listener clears it, so the next showProgress after a
     * dismissal builds a new dialog.
     */
    ProgressDialog progressDialog;

    public SettingsFragment() {
    }

    /**
     * Shows a non-cancelable spinner that stays up until a caller dismisses it, as SdCardInfoTask
     * does when its request ends.
     */
    private void showProgress() {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });
    }

    /**
     * Wraps one property=value pair into the camera request URL and runs it on a background task.
     * If CameraApi cannot build the URL, the failure toast appears at once and no request is made.
     */
    private void sendCommand(String property, String value) {
        String param = CameraApi.buildParam(property, value);
        URL url = CameraApi.buildUrl(CameraApi.HOST, CameraApi.PATH, CameraApi.joinParams(new String[]{param}));
        if(url != null) {
            new CommandResultTask().execute(url);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the positive button sends the command; cancel just closes the dialog.
     */
    private void showConfirmDialog(String msg, final String cmd, final String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tips_warning);
        builder.setMessage(msg);
        builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.confirm_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCommand(cmd, value);
                // The "format" flag is saved as soon as the command is sent, whatever the camera
                // later replies.
                if("format".equals(value) || "MemoryType".equals(cmd)) {
                    Prefs.put(getActivity(), "format", true);
                }

            }
        });
        builder.create().show();
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo.State state) {
        // Acts only on CONNECTED while attached to an activity; the status fetch is posted to run
        // 800 ms later on the list view's queue, and each reconnect schedules one more fetch.
        if(state == NetworkInfo.State.CONNECTED
                && getActivity() != null) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new StatusFetchTask().execute();
                }
            }, 800);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order here is display order. Items built with a String[] get options and no value
        // until a status reply fills it; Format carries a fixed key and value; Memory and SSID
        // have neither and only open dialogs.
        items = new ArrayList<MenuItem>();
        items.add(new MenuItem(getString(R.string.menu_time_setting), MenuItemType.Time,
                R.mipmap.lv_item1, "LoopingVideo", new String[]{"1MIN", "2MIN", "3MIN"}));

        // Parking monitor is added only when the app label neither ends with one given suffix nor
        // starts with one given prefix; the sound switch below is dropped by that prefix check
        // alone.
        if(!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager())
                .toString().endsWith("JL-A6")){
            if(!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager())
                    .toString().startsWith("LCKT")) {
                items.add(new MenuItem(getString(R.string.menu_parking_monitor), MenuItemType.Parking,
                        R.mipmap.lv_item3, "ParkingMonitor", new String[]{"ENABLE", "DISABLE"}));
            }
        }
        if(!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager())
                .toString().startsWith("LCKT")) {
            items.add(new MenuItem(getString(R.string.menu_sound_switch), MenuItemType.Sound,
                    R.mipmap.voiceswitch, "VoiceSwitch", new String[]{"ON", "OFF"}));
        }
        items.add(new MenuItem(getString(R.string.menu_tv_mode), MenuItemType.TVMode,
                R.mipmap.lv_item4, "TVSystem", new String[]{"NTSC", "PAL"}));
        items.add(new MenuItem(getString(R.string.menu_format), MenuItemType.Format,
                R.mipmap.lv_item5, "SD0", "format"));
        items.add(new MenuItem(getString(R.string.menu_memory_info), MenuItemType.Memory,
                R.mipmap.lv_item7));

        // Both entries are skipped for one package name; the memory-type check ignores case while
        // the decoder check does not.
        if(!"com.gact.wificamera".equalsIgnoreCase(VLCApplication.getAppContext().getPackageName())){
            // Typed TVMode, so taps open the generic option popup; its key, not its type, is what
            // the click handler and StatusFetchTask test.
            items.add(new MenuItem(getString(R.string.menu_memory_type), MenuItemType.TVMode,
                    R.mipmap.lv_item8, "MemoryType", new String[]{"SDCARD", "EMMC"}));
        }
        
        if(!"com.gact.wificamera".equals(VLCApplication.getAppContext().getPackageName())){
            // These options are localized labels, not camera values; StatusFetchTask picks index 1
            // (hard) or 0 (soft) from the saved HWDecode flag.
            items.add(new MenuItem(getString(R.string.video_decode), MenuItemType.Decoder,
                    R.mipmap.lv_item6, "VideoDecodeMode", new String[]{getString(R.string.decode_soft), getString(R.string.decode_hard)}));
            
        }
        items.add(new MenuItem(getString(R.string.menu_set_ssid), MenuItemType.SSID,
                R.mipmap.setting_selected));

        adapter = new MenuAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.settings_fragment, null);
        listView = root.findViewById(R.id.settings_list_view);

        TextView appVersionName = root.findViewById(R.id.app_versionName);
        String version = AppVersion.getVersionName(getActivity());
        appVersionName.setText(getString(R.string.app_version_name) + version);
        dvrVersionView = root.findViewById(R.id.dvr_versionName);

        listView.setAdapter(adapter);
        // Dispatches on the type of the tapped row; the position equals the index in items because
        // the adapter maps rows to items one to one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                switch (items.get(position).type) {
                    case Format:
                        showConfirmDialog(getString(R.string.msg_format_sdcard), items.get(position).key, items.get(position).value);
                        break;
                    case Reset:
                        showConfirmDialog(getString(R.string.msg_factory_reset), items.get(position).key, items.get(position).value);
                        break;
                    case Parking:
                    case Sound:
                        // The switch flips locally first, then sends options[0] when now checked
                        // or options[1] when not. For Parking, checking sends ENABLE. A later
                        // status fetch overwrites the local state with the camera's value.
                        items.get(position).checked = !items.get(position).checked;
                        sendCommand(items.get(position).key, items.get(position).checked ? items.get(position).options.get(0) : items.get(position).options.get(1));
                        adapter.notifyDataSetChanged();
                        break;
                    case Memory:
                        new SdCardInfoTask().execute();
                        break;
                    case SSID:
                        new WifiSettingsDialog(getActivity()).show();
                        break;
                    default:
                        // All other types, including Time, TVMode and the MemoryType row, open a
                        // popup of the item's options anchored under the tapped row.
                        final OptionPopupWindow popup = new OptionPopupWindow(getActivity(), items.get(position));
                        popup.showAsDropDown(view);
                        popup.setOnOptionSelectedListener(new OptionPopupWindow.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(String value) {
                                items.get(position).value = value;
                                adapter.notifyDataSetChanged();
                                // The decoder choice stays on the phone: it saves whether the
                                // picked label equals the hard-decode string and sends nothing to
                                // the camera.
                                if (items.get(position).type == MenuItemType.Decoder) {
                                    Prefs.put(getActivity(), "HWDecode", getResources().getString(R.string.decode_hard).equals(value));
                                } else {
                                    // Key VideoRes is sent as Videores, and 1080P or 720P gets 30
                                    // appended, so picking 720P sends 720P30. StatusFetchTask
                                    // strips that suffix again when it reads status.
                                    sendCommand("VideoRes".equals(items.get(position).key) ? "Videores" : items.get(position).key, ("1080P".equals(value) || "720P".equals(value)) ? value + "30" : value);
                                    if ("MemoryType".equals(items.get(position).key)) {
                                        Prefs.put(getActivity(), "format", true);
                                    }
                                }
                            }
                        });
                }
            }
        });

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            new StatusFetchTask().execute();
        }
    }

    enum MenuItemType {
        Time , Motion , Parking , Sound , TVMode , Format , Memory , Reset , SSID, Decoder
    }

    /**
     * One menu row. key is the camera property name, options the allowed values, value the text
     * shown beside the title, and checked the switch state, which the adapter reads only for
     * Parking and Sound.
     */
    public static class MenuItem {
        public String key;
        public String title;
        public MenuItemType type;
        public String value;
        int iconRes;
        public List<String> options;
        boolean checked;

        public MenuItem(String title, MenuItemType type, int iconRes) {
            this.title = title;
            this.type = type;
            this.iconRes = iconRes;
            this.checked = false;
        }

        public MenuItem(String title, MenuItemType type, int iconRes, String key, String value) {
            this(title, type, iconRes);
            this.key = key;
            this.value = value;
        }

        /**
         * Copies the array into a new list. A null array leaves options null, and the adapter then
         * hides the value text.
         */
        public MenuItem(String title, MenuItemType type, int iconRes, String key, String[] options) {
            this(title, type, iconRes);
            this.key = key;
            if(options != null) {
                this.options = new ArrayList<>();
                for(String option : options) {
                    this.options.add(option);
                }
            }
        }

    }

    /**
     * Rows are recycled: a reused convertView keeps its MenuViewHolder in the view tag, so the
     * lookups are done once per row view.
     */
    class MenuAdapter extends  BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuViewHolder viewHolder = null;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.settings_list_item, null);
                viewHolder = new MenuViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MenuViewHolder) convertView.getTag();
            }

            viewHolder.icon.setImageResource(items.get(position).iconRes);
            viewHolder.nameView.setText(items.get(position).title);

            // Switch rows show the toggle and hide the value text. Other rows show the value only
            // when the item has options, so the Format, Memory and SSID rows show just icon and
            // title.
            if(items.get(position).type == MenuItemType.Parking
                    || items.get(position).type == MenuItemType.Sound) {
                viewHolder.toggle.setVisibility(View.VISIBLE);
                viewHolder.valueView.setVisibility(View.GONE);
                viewHolder.toggle.setChecked(items.get(position).checked);
            } else {
                viewHolder.toggle.setVisibility(View.GONE);
                viewHolder.valueView.setVisibility(items.get(position).options != null ? View.VISIBLE : View.GONE);
                if(items.get(position).value != null) {
                    viewHolder.valueView.setText(items.get(position).value);
                }
            }


            return convertView;
        }

        class MenuViewHolder {
            public ImageView icon;
            public TextView nameView;
            public ToggleButton toggle;
            public TextView valueView;

            public MenuViewHolder(View view) {
                icon = view.findViewById(R.id.menu_icon);
                nameView = view.findViewById(R.id.menu_name_tv);
                toggle = view.findViewById(R.id.switch_button);
                valueView = view.findViewById(R.id.menu_value_tv);
            }
        }

    }

    /**
     * Fetches SD card info from the camera behind the progress spinner: showProgress runs in
     * onPreExecute and the dialog is dismissed when the reply arrives.
     */
    private class SdCardInfoTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            URL url = CameraApi.getSdCardUrl();
            if(url != null) {
                return CameraApi.requestText(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen left while the request ran has no activity to show the card info in.
            if(getActivity() == null) return;
            progressDialog.dismiss();

            // A null reply only closes the spinner. Otherwise the four card-info keys go to the
            // dialog, and any key missing from the reply is passed as null.
            if(result != null) {
                HashMap<String, String> params = CameraCommands.parseParams(result);
                SdCardInfoDialog dialog = new SdCardInfoDialog(getActivity());
                dialog.show();
                dialog.showInfo(params.get("Camera.Menu.CardInfo.LifeTimeTotal"),
                                params.get("Camera.Menu.CardInfo.RemainLifeTime"),
                                params.get("Camera.Menu.CardInfo.RemainWrGBNum"),
                                params.get("Camera.Menu.CardInfo.SizeOfDevSMART"));
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * After the base task runs the command, success needs a non-null reply containing "OK". It
     * then refetches status so the list shows the camera's new values.
     */
    private class CommandResultTask extends CameraApi.BaseCommandTask {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Context context = VLCApplication.getAppContext();
            if(context != null && result != null && result.contains("OK")) {
                Toast.makeText(context, context.getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                new StatusFetchTask().execute();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 获取状态，更新Adapter
    private class StatusFetchTask extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraApi.getStatusUrl();
            if(url != null) {
                return CameraApi.requestText(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result == null) return;
            // The reply becomes a map keyed as Camera.Menu.<key>; an empty map leaves the list
            // untouched.
            HashMap<String, String> params = CameraCommands.parseParams(result);
            if(params.size() == 0) {
                return;
            }

            if(getActivity() == null) return;

            dvrVersionView.setText(getString(R.string.dvr_version_name) + params.get("Camera.Menu.FWversion"));

            for(MenuItem item : items) {
                switch (item.type) {
                    case Parking:
                    case Sound:
                        // checked is true only when the camera reports options[0], for example ON
                        // for VoiceSwitch; any other or missing value unchecks it.
                        item.checked = item.options.get(0).equals(params.get("Camera.Menu." + item.key));
                        break;
                    case Format:
                    case Reset:
                        break;
                    case Decoder:
                        // Decoder state comes from the saved HWDecode flag, false by default, so
                        // with nothing saved the soft-decode label shows.
                        item.value = ((Boolean) Prefs.get(getActivity(), "HWDecode", false)) ? item.options.get(1) : item.options.get(0);
                        break;
                    default:
                        // A missing key sets value to null. 1080P30 becomes 1080P by dropping the
                        // last two characters, the reverse of the suffix added when sending.
                        item.value = params.get("Camera.Menu." + item.key);
                        if("1080P30".equals(item.value) || "720P30".equals(item.value)) {
                            item.value = item.value.substring(0, item.value.length() - 2);
                        }
                        break;
                }

            }

            // A status without Camera.Menu.MemoryType drops the MemoryType row. Only the first
            // match is removed, and nothing here adds the row back on later fetches.
            if(!params.containsKey("Camera.Menu.MemoryType")) {
                Iterator<MenuItem> iterator = items.iterator();
                while(iterator.hasNext()) {
                    if("MemoryType".equals(iterator.next().key)) {
                        iterator.remove();
                        break;
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // Cancels before the request when MainActivity reports no network; a cancelled
            // AsyncTask skips onPostExecute.
            if(!MainActivity.networkAvailable) {
                cancel(true);
            }
        }
    }
}
