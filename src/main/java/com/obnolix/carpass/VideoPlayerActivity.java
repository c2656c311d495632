package com.obnolix.carpass;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays whatever Uri string the intent passes as "video_path" in a VideoView with standard
 * playback controls.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // Recupera il percorso del video dall'intent
        String videoPath = getIntent().getStringExtra("video_path");

        // Inizializza il VideoView
        VideoView videoView = findViewById(R.id.video_view);

        // Configura il MediaController (opzionale, per i controlli di riproduzione)
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Imposta l'URI del video e avvia la riproduzione
        videoView.setVideoURI(Uri.parse(videoPath));
        // start() may be called before the video is prepared, in which case playback begins once
        // preparation finishes.
        videoView.start();
    }
}
