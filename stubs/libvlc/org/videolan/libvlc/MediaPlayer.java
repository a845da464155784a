/*
 * Each setter stores its value in a field that the matching getter returns, and the inner Vout
 * records the view, layout listener and window size, so areViewsAttached, getWindowWidth and
 * getWindowHeight read back only what callers set.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.view.SurfaceView;

/**
 * A plain stand-in for libVLC's native player: it decodes and draws nothing and sends no events by
 * itself; it keeps the player's state (media, playing, volume, scale, aspect ratio, video output).
 */
public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 0x103, Vout = 0x11a;
        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Vout vout = new Vout();
    private Media media;
    private boolean playing;
    private int volume = 100;
    private float scale;
    private String aspectRatio;
    private EventListener listener;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Uri getUri() {
        return media == null ? null : media.getUri();
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /** No media is decoded, so there is never a video track. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public boolean areViewsAttached() {
        return vout.listener != null;
    }

    public int getWindowWidth() {
        return vout.width;
    }

    public int getWindowHeight() {
        return vout.height;
    }

    private static class Vout implements IVLCVout {
        SurfaceView view;
        OnNewVideoLayoutListener listener;
        int width, height;

        public void setVideoView(SurfaceView videoView) {
            view = videoView;
        }

        public void attachViews(OnNewVideoLayoutListener l) {
            listener = l;
        }

        public void detachViews() {
            listener = null;
        }

        public void setWindowSize(int w, int h) {
            width = w;
            height = h;
        }
    }
}
