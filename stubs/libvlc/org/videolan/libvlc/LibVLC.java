package org.videolan.libvlc;

import android.content.Context;

/** A plain stand-in for libVLC's native library handle: it loads nothing and only records release(). */
public class LibVLC {
    private boolean released;

    public LibVLC(Context context) {
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
