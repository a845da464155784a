package org.videolan.libvlc;

import android.net.Uri;

/** A plain stand-in for libVLC's native media: it opens nothing and only keeps its Uri. */
public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Ignored here, unlike libVLC, which adds hardware decoder options to the media.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }

    public Uri getUri() {
        return uri;
    }

    public static class VideoTrack {
        public enum Orientation { TopLeft, TopRight, BottomLeft, BottomRight, LeftTop, LeftBottom, RightTop, RightBottom }

        public int width, height, sarNum, sarDen;
        public Orientation orientation;
    }
}
