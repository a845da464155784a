package com.milato.hihz.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {

    /**
     * Loads a file path or an http URL into the view.
     */
    public static void load(ImageView view, String path) {
        // Glide handles both kinds of path; a new load into the same view replaces the earlier
        // one.
        Glide.with(view.getContext()).load(path).into(view);
    }
}
