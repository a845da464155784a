package org.videolan.libvlc;

import android.content.Context;

/** A plain stand-in for libVLC's native library handle: it loads nothing, so release() has nothing to free. */
public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
