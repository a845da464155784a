/*
 * Lists the photos and videos in the app's download directory and lets the user open, select,
 * delete or share them. Each time the page becomes visible, loadFiles rebuilds the files list from
 * disk and FileAdapter draws it. The click handlers, the adapter and the edit bar share three
 * pieces of state: the list, the editMode flag and each item's selected flag. A normal tap opens a
 * file, and in edit mode a tap toggles its selection. A long press or the edit button enters edit
 * mode, and cancel, delete or share then act on the selected items.
 */
package com.milato.hihz;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milato.hihz.util.AppVersion;
import com.milato.hihz.util.FileSizeFormatter;
import com.milato.hihz.util.ImageLoader;
import com.milato.hihz.vlc.VLCApplication;
import com.hza.dhihz.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 本地文件
 */
public class LocalFilesFragment extends Fragment implements View.OnClickListener
{
    /**
     * Shared by every FileItem to format modification times as year-month-day hour:minute:second;
     * it is only used while loadFiles builds items.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * When true, taps toggle selection instead of opening files, and every row shows its checkbox
     * and tinted background; setEditMode keeps the edit bar and the selections in step with it.
     */
    boolean editMode = false;
    /**
     * Created in onCreate and rebuilt by loadFiles; its positions are the list view positions that
     * the click listeners and the adapter index with.
     */
    List<FileItem> files;
    ListView listView;
    FileAdapter adapter;
    RelativeLayout editLayout;
    /**
     * Saved in onCreateView so the adapter can inflate rows later.
     */
    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        files = new ArrayList<>();
        adapter = new FileAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.local_files_fragment, null);
        editLayout = v.findViewById(R.id.edit_layout);
        v.findViewById(R.id.edit_button).setOnClickListener(this);
        v.findViewById(R.id.cancel_button).setOnClickListener(this);
        v.findViewById(R.id.all_button).setOnClickListener(this);
        v.findViewById(R.id.del_button).setOnClickListener(this);
        v.findViewById(R.id.share_button).setOnClickListener(this);
        listView = v.findViewById(R.id.file_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Outside edit mode a tap opens the file: JPG and JPEG go to the in-app image
                // viewer, and anything else is treated as video.
                if (!editMode)
                {
                    Uri uri;
                    Intent intent;
                    if (files.get(position).extension.equalsIgnoreCase("JPG") ||
                            files.get(position).extension.equalsIgnoreCase("JPEG"))
                    {
                        intent = new Intent(getActivity(), ShowImgActivity.class); // 展示图片
                        intent.putExtra("image", files.get(position).path);
                        intent.putExtra("type", "local");
                        intent.putExtra("fileurl", files.get(position).path);
                    } else
                    {
                        // A video goes to VLC's player activity, named by its explicit class, when
                        // that package is installed; otherwise it goes to the app's own
                        // PreviewActivity.
                        if (AppVersion.isAppInstalled(getActivity(), "org.videolan.vlc"))
                        {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (Build.VERSION.SDK_INT >= 24)
                            {
                                uri = FileProvider.getUriForFile(
                                        VLCApplication.getAppContext(),
                                        VLCApplication.getAppContext()
                                                .getPackageName(), new File(files.get(position).path));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else
                            {
                                uri = Uri.fromFile(new File(files.get(position).path));
                            }
                            intent.setDataAndType(uri, "video/*");
                            intent.setClassName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
                        } else
                        {
                            intent = new Intent(getActivity(), PreviewActivity.class);
                            intent.putExtra("url", Uri.fromFile(new File(files.get(position).path)).toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }
                    startActivity(intent);
                } else
                {
                    // In edit mode a tap flips the selection and redraws the list so the checkbox
                    // follows.
                    files.get(position).selected = !files.get(position).selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The pressed item is selected before edit mode is entered, and entering keeps
                // existing selections; returning true consumes the press so no click follows.
                files.get(position).selected = true;
                setEditMode(true);
                return true;
            }
        });

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void loadFiles()
    {
        // The list is emptied first, so a missing directory or no matching files leaves it empty.
        files.clear();
        File rootDir = AppVersion.getDownloadDir();
        if (rootDir == null || !rootDir.exists())
        {
            return;
        }

        // The filter matches suffixes regardless of case, e.g. "clip.mp4" becomes "CLIP.MP4" and
        // passes on ".MP4"; File.list gives no fixed order, so rows appear in file-system order.
        String[] fileNames = rootDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.toUpperCase().endsWith(".JPG") || name.toUpperCase().endsWith(".MOV") || name.toUpperCase().endsWith(".TS") || name.toUpperCase().endsWith(".MP4") || name.toUpperCase().endsWith(".MKV");
            }
        });
        // list returns null when the directory can't be read.
        if (fileNames == null || fileNames.length == 0)
        {
            return;
        }
        for (String name : fileNames)
        {
            files.add(new FileItem(rootDir.getAbsolutePath() + "/" + name));

        }
        adapter.notifyDataSetChanged();
    }

    private void setEditMode(boolean edit)
    {
        editMode = edit;
        editLayout.setVisibility(edit ? View.VISIBLE : View.GONE);
        // Leaving edit mode clears every selection, so the next edit session starts with nothing
        // selected.
        if (!editMode)
        {
            for (FileItem item : files)
            {
                item.selected = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    class FileAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return files.size();
        }

        @Override
        public Object getItem(int position)
        {
            return files.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FileAdapter.ViewHolder vh;
            // Rows are recycled: a new row is inflated and its ViewHolder is stored as the row's
            // tag, and a reused row gets its holder back from that tag.
            if (null == convertView)
            {
                convertView = inflater.inflate(R.layout.file_item, null);
                vh = new FileAdapter.ViewHolder(convertView);
                convertView.setTag(vh);
            } else
            {
                vh = (FileAdapter.ViewHolder) convertView.getTag();
            }
            vh.nameText.setText(files.get(position).name);
            vh.sizeText.setText(FileSizeFormatter.format(files.get(position).size));
            vh.dateText.setText(files.get(position).date);
            // Only items whose extension is JPG get a loaded thumbnail; every other item shows the
            // generic video icon.
            if (files.get(position).extension.equalsIgnoreCase("JPG"))
            {
                ImageLoader.load(vh.thumbnail, files.get(position).path);
            } else
            {
                vh.thumbnail.setImageResource(R.mipmap.type_video);
            }

            // The background and the checkbox are set on every bind because a recycled row may
            // still carry the other mode's look.
            convertView.setBackgroundResource((editMode ? R.color.translucence : R.color.transparency));
            vh.checkBox.setVisibility((editMode ? View.VISIBLE : View.GONE));
            vh.checkBox.setChecked(files.get(position).selected);


            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs once per inflated row.
         */
        class ViewHolder
        {
            public ImageView thumbnail;
            public TextView nameText;
            public TextView sizeText;
            public TextView dateText;
            public CheckBox checkBox;

            public ViewHolder(View v)
            {
                thumbnail = v.findViewById(R.id.imageview);
                nameText = v.findViewById(R.id.file_name_tv);
                sizeText = v.findViewById(R.id.file_size_tv);
                dateText = v.findViewById(R.id.file_date_tv);
                checkBox = v.findViewById(R.id.checkbox);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // 当可见时 加载数据
        if (isVisibleToUser)
        {
            loadFiles();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.edit_button:
                setEditMode(true);
                break;
            case R.id.cancel_button:
                setEditMode(false);
                break;
            case R.id.all_button:
                // Marks every item selected and redraws the list.
                for (FileItem item : files)
                {
                    item.selected = true;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.del_button:
                // Deletes each selected file from disk, then leaves edit mode and reloads; the
                // selected flags need no clearing because loadFiles builds fresh items from what
                // remains.
                for (FileItem item : files)
                {
                    if (item.selected)
                    {
                        File file = new File(item.path);
                        file.delete();
                    }
                }
                editMode = false;
                editLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                loadFiles();
                break;
            case R.id.share_button:
                // Hands the selected files to the system's share sheet; with none selected nothing
                // starts.
                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> uris = new ArrayList<>();
                for (FileItem item : files)
                {
                    if (item.selected)
                    {
                        File file = new File(item.path);
                        if (Build.VERSION.SDK_INT >= 24)
                        {
                            uris.add(FileProvider.getUriForFile(VLCApplication.getAppContext(),
                                    VLCApplication.getAppContext().getPackageName(), file));
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else
                        {
                            uris.add(Uri.fromFile(file));
                        }
                    }
                }
                if (!uris.isEmpty())
                {
                    // A wildcard type is used because the selection can mix images and videos.
                    share.setType("*/*");
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    startActivity(Intent.createChooser(share, getString(R.string.share_title)));
                }
                break;
        }
    }

    class FileItem
    {
        public String path;
        public String name;
        public long size;
        String extension;
        public String date;
        boolean selected;

        /**
         * Reads the file's metadata once; if the file no longer exists, name, date and extension
         * stay null and size stays 0.
         */
        public FileItem(String path)
        {
            this.path = path;
            File file = new File(path);
            if (file.exists())
            {
                // The name is everything after the last slash, e.g. "/dl/clip.mp4" gives
                // "clip.mp4"; the extension is the last three characters, here "mp4".
                name = path.substring(path.lastIndexOf("/") + 1);
                size = file.length();
                date = dateFormat.format(new Date(file.lastModified()));
                extension = path.substring(path.length() - 3);
            }
        }
    }

}
