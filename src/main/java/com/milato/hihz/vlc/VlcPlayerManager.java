/*
 * Creates the shared LibVLC lazily with the application context and frees it on release.
 */
package com.milato.hihz.vlc;

import org.videolan.libvlc.LibVLC;

/** Holds the one LibVLC the players share. */
public class VlcPlayerManager {
    private static LibVLC libVLC;

    public static synchronized LibVLC getInstance() {
        if (libVLC == null)
            libVLC = new LibVLC(VLCApplication.getAppContext());
        return libVLC;
    }

    public static synchronized void release() {
        if (libVLC != null) {
            libVLC.release();
            // Clearing the field makes the next getInstance build a new LibVLC.
            libVLC = null;
        }
    }
}
