/*
 * Plays whatever address is stored under "url" in the shared preferences, with standard media
 * controls, and starts as soon as the screen is created.
 */
package com.quateto.newstatus.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quateto.newstatus.Applicationwa;
import com.quateto.newstatus.R;

/**
 * Full-screen player for the stream that PlayerTubeActivity chose and saved under "url".
 */
public class FavouriteActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);
        VideoView videoView = findViewById(R.id.surface_video);
        videoView.setMediaController(new MediaController(this));
        // The url is read only once, at creation, so a later change in the preferences reaches
        // this screen only when it is started again.
        videoView.setVideoURI(Uri.parse(Applicationwa.getInstance().getSharedPreferences().getString("url", "")));
        videoView.start();
    }
}
