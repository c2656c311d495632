/*
 * Stand-in for the OpenTok video SDK's subscriber (see Session): the remote video is shown as a
 * plain View.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Subscriber {

    private final View view;

    public Subscriber(Context context, Stream stream) {
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Ignored here; OpenTok stops receiving the video.
     */
    public void setSubscribeToVideo(boolean subscribeToVideo) {
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }

    public View getView() {
        return view;
    }
}
