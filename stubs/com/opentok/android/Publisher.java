/*
 * Stand-in for the OpenTok video SDK's publisher (see Session): no camera or microphone, its view
 * is a plain View.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Publisher {

    private final boolean video;
    private final View view;
    private final Capturer capturer = new Capturer();

    public Publisher(Context context, String name, boolean audio, boolean video) {
        this.video = video;
        this.view = new View(context);
    }

    boolean hasVideo() {
        return video;
    }

    /**
     * Ignored here, unlike OpenTok, which applies the style to the video.
     */
    public void setStyle(String key, String value) {
    }

    public Capturer getCapturer() {
        return capturer;
    }

    public View getView() {
        return view;
    }

    public void destroy() {
        capturer.stopCapture();
    }

    public static class Capturer {

        public void stopCapture() {
        }
    }
}
