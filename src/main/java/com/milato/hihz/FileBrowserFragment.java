/*
 * Lists the media files stored on a camera reachable at a network host and lets the user open,
 * download or delete them. Loading is a chain of LoadTask runs that page through a FileBrowser
 * from a running offset until the listing is complete, then filters by the selected tab and sorts
 * the result. The camera, folder and type tabs set fields that the next load reads, and
 * scheduleReload applies a tab change. Downloads and deletes both start from the entries marked
 * selected in edit mode. Downloads run one at a time: downloadNext, downloadFile and the
 * DownloadCallback runnables call each other through the shared queue until it is empty.
 */
package com.milato.hihz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.download.DownloadListener;
import com.milato.hihz.download.DownloadTask;
import com.milato.hihz.download.Downloader;
import com.milato.hihz.network.CameraApi;
import com.milato.hihz.network.CameraCommands;
import com.milato.hihz.util.AppVersion;
import com.milato.hihz.util.FileSizeFormatter;
import com.milato.hihz.util.ImageLoader;
import com.milato.hihz.util.Prefs;
import com.hza.dhihz.R;

import app.xml.FileBrowser;
import app.xml.FileEntry;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserFragment extends Fragment implements View.OnClickListener, MainActivity.NetworkStateListener {
    ListView listView;
    FileAdapter adapter;
    /**
     * Backing list for the adapter and the single source for selection, download and delete; it is
     * rebuilt from scratch by loadFiles.
     */
    List<FileEntry> files;
    LayoutInflater inflater;
    /**
     * Passed to each fetch and used after the last page to drop entries: jpeg keeps only photos,
     * while all removes photos.
     */
    FileEntry.Format typeFilter = FileEntry.Format.all;
    RelativeLayout editLayout;
    /**
     * While true, a row tap toggles its selection instead of opening it, and rows show a checkbox
     * and a tinted background.
     */
    boolean editMode = false;
    int camIndex = 0;
    /**
     * 1 is the photo tab, set by the image button alongside the 0 and 2 noted here.
     */
    int mediaType = 0;   //视频和事件，0表示视频，2表示事件.
    boolean isDhihz = false;
    /**
     * Set when a load was cancelled because the fragment became hidden, so the next visible call
     * restarts it from offset 0.
     */
    boolean resumeLoad = false;
    String host;
    String configPath = CameraApi.PATH;
    String folder = "DCIM";
    /**
     * Position the next fetch starts from; each page's fetchFiles returns the new value and
     * loadFiles resets it to 0.
     */
    private int offset;
    /**
     * Non-null while a load is running: onPreExecute sets it and onPostExecute or onCancelled
     * clears it, and scheduleReload reads it to see whether a load is still active.
     */
    LoadTask loadTask;
    TextView countTv;
    TextView videoBtn;
    TextView imageBtn;
    TextView emgBtn;
    TextView frontCamBtn;
    TextView backCamBtn;
    /**
     * Work list that download and delete build from the selection; delete hands its chain a copy.
     * The head entry is always the one being processed, and each step removes it before moving on.
     */
    List<FileEntry> queue;
    private boolean wasRemoteOn;
    /**
     * Number of files in the current download batch, fixed when Download is pressed and used only
     * for the "n/total" progress text.
     */
    private int queueTotal = 0;

    /**
     * Takes the next file from the queue and starts its download, or asks first when a file of the
     * same name is already in the download folder. The screen orientation is locked for the whole
     * batch and set back to user control once the queue is empty, when the user skips the last
     * file, or when a download is cancelled or fails.
     */
    final void downloadNext() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (queue.size() == 0) {
            queueTotal = 0;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        // Unchecking the head entry lets the list show progress as each file leaves the batch.
        queue.get(0).selected = false;
        adapter.notifyDataSetChanged();

        // The local name is the part after the last slash, so "/DCIM/Front/a.mp4" becomes "a.mp4";
        // with no slash, lastIndexOf gives -1 and the whole path is used.
        final String name = queue.get(0).path.substring(queue.get(0).path.lastIndexOf("/") + 1);
        final File target = new File(AppVersion.getDownloadDir(), name);
        Log.i("FileBrowser", "target path:" + target.getAbsolutePath());
        if (target.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(name);
            dialog.setMessage(getString(R.string.msg_file_exists));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE
                    , getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skipping pops the head and moves straight on to the next file; for
                            // the last file nothing is popped, and only the orientation lock is
                            // released.
                            if (queue.size() > 1) {
                                queue.remove(0);
                                downloadNext();
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                            dialog.dismiss();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE
                    , getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Overwrite removes the local copy first so the download writes a
                            // fresh file; downloadFile then pops the head.
                            target.delete();
                            downloadFile(queue.get(0).path, target.getAbsolutePath());
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else {
            downloadFile(queue.get(0).path, target.getAbsolutePath());
        }
    }

    /**
     * Colours and shapes the tab labels for the current selection: white text and a focus
     * background for the selected tab, grey for the rest. The DHiHZ layout shows front and back
     * camera tabs plus video, image and event tabs, with the image tab in the middle. Otherwise
     * only video and image remain, and the image tab takes the right-hand rounded background.
     */
    private void updateTabs(int camIndex, int mediaType, boolean isDhihz) {
        int white = ContextCompat.getColor(getActivity(), R.color.white);
        int grey = ContextCompat.getColor(getActivity(), R.color.grey);

        if (isDhihz) {
            frontCamBtn.setTextColor(camIndex == 0 ? white : grey);
            frontCamBtn.setBackgroundResource(camIndex == 0 ? R.drawable.label_bg_left_focus : R.drawable.label_bg_left_normal);
            backCamBtn.setTextColor(camIndex == 1 ? white : grey);
            backCamBtn.setBackgroundResource(camIndex == 1 ? R.drawable.label_bg_right_focus : R.drawable.label_bg_right_normal);
            emgBtn.setTextColor(mediaType == 2 ? white : grey);
            emgBtn.setBackgroundResource(mediaType == 2 ? R.drawable.label_bg_right_focus : R.drawable.label_bg_right_normal);
            imageBtn.setBackgroundResource(mediaType == 1 ? R.drawable.label_bg_center_focus : R.drawable.label_bg_center_normal);
            frontCamBtn.setVisibility(View.VISIBLE);
            backCamBtn.setVisibility(View.VISIBLE);
            emgBtn.setVisibility(View.VISIBLE);
        } else {
            frontCamBtn.setVisibility(View.GONE);
            backCamBtn.setVisibility(View.GONE);
            emgBtn.setVisibility(View.GONE);
            imageBtn.setBackgroundResource(mediaType == 1 ? R.drawable.label_bg_right_focus : R.drawable.label_bg_right_normal);
        }
        imageBtn.setTextColor(mediaType == 1 ? white : grey);
        videoBtn.setTextColor(mediaType == 0 ? white : grey);
        videoBtn.setBackgroundResource(mediaType == 0 ? R.drawable.label_bg_left_focus : R.drawable.label_bg_left_normal);
    }

    /**
     * Pops the head entry and then downloads remotePath to localPath. It must be popped first so the
     * progress count and the success callback's empty-queue test already exclude this file. With
     * queueTotal 3 and 2 left after the pop, the dialog shows "1/3".
     */
    private void downloadFile(final String remotePath, String localPath) {
        if (queue.size() > 0) {
            queue.remove(0);
        }
        String url = "http://" + host + remotePath;
        int index = remotePath.lastIndexOf("/") + 1;
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getString(R.string.dialog_title_tips));
        dialog.setMessage(getString(R.string.file_downloading) + "\n" + remotePath.substring(index) + "\n" + getString(R.string.please_wait) + " " + (queueTotal - queue.size()) + "/" + queueTotal);
        dialog.setCancelable(false);
        dialog.setProgress(0);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The callback holds this dialog so progress, success and failure can update or close it;
        // success is what moves the batch on to the next file.
        final DownloadTask downloadTask = Downloader.download(url, localPath, new DownloadCallback(this, dialog));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.down_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling stops only this transfer; the entries still in the queue stay there
                // and no further download is started.
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Leaving edit mode clears every selection, so a later Download or Delete starts with nothing
     * marked.
     */
    private void setEditMode(boolean isEdit) {
        editMode = isEdit;
        editLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        if (!isEdit) {
            for (FileEntry file : files) {
                file.selected = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies a tab change by cancelling any load in progress and reloading 600 ms later. The
     * reload runs only if loadTask has been cleared by then, and a cancelled task clears it in
     * onCancelled.
     */
    private void scheduleReload() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadTask == null) loadFiles();
            }
        }, 600);
    }

    /**
     * Empties the list and restarts paging from offset 0. Nothing is fetched while no camera host
     * is known, so the list stays empty.
     */
    private void loadFiles() {
        files.clear();
        adapter.notifyDataSetChanged();
        offset = 0;
        try {
            if (host == null || host.isEmpty()) return;
            // The FileBrowser is built for the camera's listing URL and then reused by every
            // chained LoadTask, so it keeps the paging state between pages.
            new LoadTask().execute(new FileBrowser(new URL("http://" + host + configPath), 16));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void onIdle() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = new ArrayList<FileEntry>();
        adapter = new FileAdapter();
        // When the network is already up at creation, the host is read and loading starts before
        // the view exists. The adapter is created here so that early load has something to notify.
        if (MainActivity.networkAvailable) {
            host = CameraApi.getCameraIp();
            loadFiles();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.file_browser_fragment, null);
        editLayout = view.findViewById(R.id.edit_layout);
        countTv = view.findViewById(R.id.num_tv);
        videoBtn = view.findViewById(R.id.videoBtn);
        imageBtn = view.findViewById(R.id.imageBtn);
        emgBtn = view.findViewById(R.id.emgTv);
        frontCamBtn = view.findViewById(R.id.frontCam);
        backCamBtn = view.findViewById(R.id.backCam);
        frontCamBtn.setOnClickListener(this);
        backCamBtn.setOnClickListener(this);
        imageBtn.setOnClickListener(this);
        videoBtn.setOnClickListener(this);
        emgBtn.setOnClickListener(this);
        view.findViewById(R.id.all_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.edit_button).setOnClickListener(this);
        view.findViewById(R.id.down_button).setOnClickListener(this);
        view.findViewById(R.id.del_button).setOnClickListener(this);

        // The tab layout depends on the app label: only a label equal to "DHiHZ" shows the camera
        // and event tabs.
        isDhihz = "DHiHZ".equals(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()));
        updateTabs(camIndex, mediaType, isDhihz);

        listView = view.findViewById(R.id.file_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry file = files.get(position);
                if (!editMode) {
                    Intent intent ;
                    // Outside edit mode a jpeg or jpg opens in ShowImgActivity, and any other
                    // format is treated as video.
                    if (files.get(position).format==FileEntry.Format.jpeg || files.get(position).format==FileEntry.Format.jpg){  //点击图片
                        intent= new Intent(getActivity(), ShowImgActivity.class) ;
                        intent.putExtra("image", "http://" + host + files.get(position).path) ;
                        intent.putExtra("fileurl", "http://" + host + files.get(position).path) ;
                        Log.e("android","ip="+host+"  path="+files.get(position).path);
                        intent.putExtra("type","http") ;
                    }else{
                        // Video goes to the VLC player when that package is installed, and to
                        // PreviewActivity otherwise; both are given the file's HTTP URL on the
                        // camera.
                        if (AppVersion.isAppInstalled(getActivity(), "org.videolan.vlc")) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.parse("http://" + host + files.get(position).path)
                                    , "video/*");
                            intent.setClassName("org.videolan.vlc"
                                    , "org.videolan.vlc.gui.video.VideoPlayerActivity");
                        } else {
                            intent = new Intent(getActivity(), PreviewActivity.class);
                            intent.putExtra("url", "http://" + host + files.get(position).path);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // Before playback the camera is told to stop recording and the "standby"
                        // preference is set.
                        CameraCommands.toggleRecord(false,false);
                        Prefs.put(getActivity(), "standby", true);
                    }

                    startActivity(intent);
                } else {
                    file.selected = !files.get(position).selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press marks the pressed row and enters edit mode, so that row starts out
                // selected.
                files.get(position).selected = true;
                setEditMode(true);
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    onIdle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem
                    , int visibleItemCount, int totalItemCount) {
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops paging while the fragment is paused so a result does not land on a detached view;
        // cancel clears loadTask through onCancelled.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onNetworkStateChanged(final NetworkInfo.State state) {
        if (getActivity() == null) {
            return;
        }
        // The state may arrive off the main thread, so the list change is posted to the UI thread.
        // Only a disconnect is handled, by emptying the list and showing a count of 0.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == NetworkInfo.State.DISCONNECTED) {
                    countTv.setText("0");
                    files.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.all_button:
                for (FileEntry file : files) {
                    file.selected = true;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.cancel_button:
                setEditMode(false);
                break;
            case R.id.edit_button:
                setEditMode(true);
                break;
            // Download collects the selected entries in list order into the shared queue and
            // starts the chain. With nothing selected, downloadNext finds the queue empty and only
            // resets queueTotal and the orientation.
            case R.id.down_button:
                if (queue == null) {
                    queue = new ArrayList<FileEntry>();
                } else {
                    queue.clear();
                }
                for (FileEntry file : files) {
                    if (file.selected) {
                        queue.add(file);
                    }
                }
                queueTotal = queue.size();
                downloadNext();
                editMode = false;
                editLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                break;
            // Delete collects the selection the same way but gives DeleteTask a copy, so its chain
            // does not share the download queue.
            case R.id.del_button:
                if (queue == null) {
                    queue = new ArrayList<FileEntry>();
                } else {
                    queue.clear();
                }

                for (FileEntry file : files) {
                    if (file.selected) {
                        queue.add(file);
                    }
                }
                if (!queue.isEmpty()) {
                    new DeleteTask(new ArrayList<FileEntry>(queue)).execute();
                }
                editMode = false;
                editLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                break;
            // Each media tab sets the type filter and camera folder for the next fetch: video uses
            // DCIM, photo uses Photo and event uses Event. The camera tabs change only camIndex.
            case R.id.videoBtn:
                mediaType = 0;
                updateTabs(camIndex, mediaType, isDhihz);
                typeFilter = FileEntry.Format.all;
                folder = "DCIM";
                scheduleReload();
                break;
            case R.id.frontCam:
                camIndex = 0;
                updateTabs(camIndex, mediaType, isDhihz);
                scheduleReload();
                break;
            case R.id.backCam:
                camIndex = 1;
                updateTabs(camIndex, mediaType, isDhihz);
                scheduleReload();
                break;
            case R.id.imageBtn:
                mediaType = 1;
                updateTabs(camIndex, mediaType, isDhihz);
                typeFilter = FileEntry.Format.jpeg;
                folder = "Photo";
                scheduleReload();
                break;
            case R.id.emgTv:
                mediaType = 2;
                updateTabs(camIndex, mediaType, isDhihz);
                typeFilter = FileEntry.Format.all;
                folder = "Event";
                scheduleReload();
                break;
            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("FileBrowser", "isVisibleToUser = " + isVisibleToUser);
        // On becoming visible with the network up, the host is read again and an empty list is
        // loaded.
        if (MainActivity.networkAvailable && isVisibleToUser) {
            host = CameraApi.getCameraIp();
            if (files.size() == 0) {
                loadFiles();
            }
        }
        // Hiding the fragment during a load cancels it and sets resumeLoad, so showing it again
        // restarts the load from the first page.
        if (!isVisibleToUser && loadTask != null) {
            loadTask.cancel(true);
            resumeLoad = true;
        } else if (isVisibleToUser && resumeLoad) {
            resumeLoad = false;
            loadFiles();
        } else if (isVisibleToUser && (boolean) Prefs.get(getActivity(), "format", false)) {
            loadFiles();
            Prefs.put(getActivity(), "format", false);
        }

        // On hiding, if wasRemoteOn is set, the camera preview is switched off and the flag is
        // cleared.
        if (!isVisibleToUser && wasRemoteOn) {
            CameraCommands.switchPreview(false);
            wasRemoteOn = false;
        }
    }

    /**
     * Fetches one page of the camera listing in the background and adds it to the list on the UI
     * thread. It starts a follow-on task while more pages remain. Only the last task in the chain
     * filters and sorts the list.
     */
    private class LoadTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

        @Override
        protected FileBrowser doInBackground(FileBrowser... browsers) {
            // Each page reads the camera, folder and filter fields at the time it runs, so a tab
            // change during paging affects the pages that follow.
            offset = browsers[0].fetchFiles(camIndex, folder, typeFilter, offset);  //读文件，然后设置offset，下次从offset开始读。
            return browsers[0];
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }

        @Override
        protected void onPreExecute() {
            loadTask = this;
        }

        @Override
        protected void onPostExecute(FileBrowser browser) {
            loadTask = null;
            if (getActivity() == null) return;
            List<FileEntry> loaded = browser.getFiles();
            for (FileEntry f : loaded) {
                // A new entry is added only when it is not already in the list, by FileEntry's
                // equals, and its size is above zero; empty files never appear.
                if (!files.contains(f) && f.size > 0)
                    files.add(f);
            }
            adapter.notifyDataSetChanged();
            countTv.setText(files.size() + "");
            // Another page is fetched only while the browser reports the listing incomplete and
            // the last page returned entries; an empty page ends the chain even if isComplete is
            // false.
            if (!browser.isComplete() && loaded.size() != 0) {
                loadTask = new LoadTask();
                loadTask.execute(browser);
            }
            // loadTask is still null here only when no follow-on task was started, so the filter
            // and sort below run once per full load.
            if (loadTask == null) {
                onIdle();

                //根据查看时的类型，去掉不是所看类型的文件。
                for(int i=0;i<files.size();i++){
                    // When the photo tab's filter is active, every entry that is not jpg or jpeg
                    // is removed; stepping i back after a removal re-checks the entry that moved
                    // into that slot.
                    if((typeFilter==FileEntry.Format.jpeg||typeFilter==FileEntry.Format.jpg) && (files.get(i).format!=FileEntry.Format.jpg && files.get(i).format!=FileEntry.Format.jpeg)){//拍照时，去掉视频
                        files.remove(i);
                        i--;
                        continue;
                    }
                    // Under the all filter, used by the video and event tabs, photos are removed.
                    if(typeFilter==FileEntry.Format.all && (files.get(i).format==FileEntry.Format.jpeg || files.get(i).format==FileEntry.Format.jpg)){
                        files.remove(i);
                        i--;
                        continue;
                    }
                }
                //拼接时，排序
                Collections.sort(files, new Comparator<FileEntry>() {
                    @Override
                    public int compare(FileEntry lhs, FileEntry rhs) {
                        // Compares the date strings in reverse, so the list is in descending
                        // string order of date.
                        return rhs.date.compareTo(lhs.date);
                    }
                });

                adapter.notifyDataSetChanged();
                countTv.setText(files.size() + "");
            }
        }
    }

    /**
     * Draws each row from the current list and edit state, so every change to files, selection or
     * editMode must be followed by notifyDataSetChanged.
     */
    class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, because entries have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the view's tag, and only new rows
            // inflate the layout and look up their children.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            // Shows only the name after the last slash, in the same way the download target name
            // is built.
            holder.nameTv.setText(files.get(position).path
                    .substring(files.get(position).path.lastIndexOf("/") + 1));
            holder.sizeTv.setText(FileSizeFormatter.format(files.get(position).size));
            holder.dateTv.setText(files.get(position).date);
            convertView.setBackgroundResource(editMode ?
                    R.color.translucence : R.color.transparency);
            holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(files.get(position).selected);
            // Photo rows load their image from the camera over HTTP, and every other format shows
            // a fixed video icon.
            if (files.get(position).format == FileEntry.Format.jpeg || files.get(position).format == FileEntry.Format.jpg) {   //是图片
                ImageLoader.load(holder.image, "http://" + host + files.get(position).path);
            } else {
                holder.image.setImageResource(R.mipmap.type_video);
            }

            return convertView;
        }

        class ViewHolder {
            public TextView nameTv;
            public ImageView image;
            public TextView sizeTv;
            public TextView dateTv;
            public CheckBox checkBox;

            public ViewHolder(View v) {
                image = v.findViewById(R.id.imageview);
                nameTv = v.findViewById(R.id.file_name_tv);
                sizeTv = v.findViewById(R.id.file_size_tv);
                dateTv = v.findViewById(R.id.file_date_tv);
                checkBox = v.findViewById(R.id.checkbox);
            }
        }
    }

    /**
     * Deletes the head of its list on the camera, then chains itself until that list is empty and
     * finally reloads the file listing. The first failure stops the chain and drops the rest.
     * The list is the chain's own, so a Download or Delete pressed meanwhile cannot change it.
     */
    class DeleteTask extends AsyncTask<String, Integer, String> {
        final List<FileEntry> items;

        DeleteTask(List<FileEntry> items) {
            this.items = items;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Only the head entry is handled per task. A missing delete URL, a null reply, or a
            // reply that does not contain "OK" returns null, which onPostExecute treats as
            // failure.
            URL url = CameraApi.getDeleteUrl(items.get(0).path);
            if (url == null) return null;
            String reply = CameraApi.requestText(url);
            if (reply != null && reply.contains("OK")) {
                String path = items.get(0).path;
                // The entry is removed only after the camera confirms, so a failed entry is still
                // at the head of the list.
                items.remove(0);
                return path;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String deletedPath) {
            if (getActivity() == null) return;
            if (deletedPath != null) {
                Toast.makeText(getActivity(), getString(R.string.file_delete_success) + " " + deletedPath
                        , Toast.LENGTH_SHORT).show();
                if (items.size() > 0) {
                    new DeleteTask(items).execute();
                } else {
                    // The listing reloads only after the whole list is deleted; after a failure
                    // the list is cleared and no reload is started.
                    loadFiles();
                }
            } else {
                Toast.makeText(getActivity(), R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
                items.clear();
            }
        }
    }

    /**
     * Links one transfer to the fragment and its progress dialog. Success and failure are posted
     * to the UI thread, and only while the fragment still has an activity.
     */
    static class DownloadCallback implements DownloadListener {
        final FileBrowserFragment fragment;
        final ProgressDialog dialog;

        DownloadCallback(FileBrowserFragment fragment,ProgressDialog dialog) {
            this.fragment=fragment;
            this.dialog = dialog;
        }

        @Override
        public void onDownloadFailed() {
            Log.e("FileBrowser", "download failed !");
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new FailureRunnable(this));
            }
        }

        /**
         * Scales both counts by 1024 until the total is 1024 or less, using integer division.
         * Example: a total of 5,000,000 bytes becomes 4882 KB and then 4 MB; a current of
         * 2,600,000 bytes becomes 2539 KB and then 2 MB, so the dialog shows "2/4 MB".
         */
        @Override
        public void onDownloadProgress(long current, long total) {
            String unit = "Bytes";
            if (total > 1024) {
                current /= 1024;
                total /= 1024;
                unit = "KB";
            }
            if (total > (1024)) {
                current /= 1024;
                total /= 1024;
                unit = "MB";
            }
            dialog.setMax((int) total);
            dialog.setProgress((int) current);
            dialog.setProgressNumberFormat("%1d/%2d " + unit);
        }

        @Override
        public void onDownloadSuccess(final String path) {
            Log.d("FileBrowser", " download success:" + path);
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new SuccessRunnable(this,path));
            }
        }

        /**
         * Finishes one file. It registers the file with the media scanner, closes the dialog and
         * asks downloadNext for the next file. downloadNext returns at once when the queue is
         * already empty.
         */
        static class SuccessRunnable implements Runnable {
            final DownloadCallback callback;
            final String path;

            SuccessRunnable(DownloadCallback callback,String path) {
                this.callback = callback;
                this.path = path;
            }

            @Override
            public void run() {
                AppVersion.scanFile(callback.fragment.getActivity(), new File(path));
                // The queue was popped when this file started, so an empty queue here means this
                // was the last file of the batch.
                if (callback.fragment.queue.size() == 0) {
                    callback.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    Toast.makeText(callback.fragment.getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                }
                if (callback.dialog.isShowing()) {
                    callback.dialog.dismiss();
                }
                callback.fragment.downloadNext();
            }
        }

        /**
         * Ends the batch on a failed transfer. It releases the orientation lock and replaces the
         * dialog text with the failure message. The dialog stays open until the user presses
         * cancel, and the remaining queue is not started.
         */
        static class FailureRunnable implements Runnable {
            final DownloadCallback callback;

            FailureRunnable(DownloadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                if (callback.dialog.isShowing()) {
                    callback.dialog.setMessage(callback.fragment.getString(R.string.down_failed));
                }
            }
        }
    }
}
