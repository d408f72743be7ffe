/*
 * Lists the .mp4 videos of one folder in a horizontal list and plays one in a VideoView. The
 * intent's EXTRA_SUBJECT picks the folder: the home value selects the video_status folder that
 * downloads are saved to, and anything else selects a resource-defined path under external storage
 * or, when storage is not mounted, under the app's files directory. getAllVideo fills
 * fileArrayList and loads a video, init_phone_video_grid reverses that list and binds it to
 * SaveVideoAdapter, and loadVideo switches the player to a list index. The share button sends
 * whichever file was loaded last.
 */
package com.quateto.newstatus.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crash.FirebaseCrash;
import com.quateto.newstatus.R;
import com.quateto.newstatus.adapter.SaveVideoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class VideoStoredInSDCard extends AppCompatActivity implements MediaPlayer.OnPreparedListener,View.OnClickListener
{


    private VideoView myVideoView;
    private int position;
    private InterstitialAd mInterstitialAd;
    private MediaController mediaControls;
    private String TAG;
    /**
     * The file last given to the player; the share button sends this file.
     */
    private File videoFile;
    private RecyclerView recyclerView;
    private SaveVideoAdapter saveVideoAdapter;
    /**
     * Filled by getAllVideo and reversed by init_phone_video_grid; loadVideo indexes into it.
     */
    private ArrayList<File> fileArrayList = new ArrayList<File>();
    private Button download;
    /**
     * True when EXTRA_SUBJECT matches the home string, ignoring case; then the video_status folder
     * is read.
     */
    private boolean home;
    private TextView noVideoText;
    private AdView adView;
    /**
     * Path suffix from a string resource, appended to the storage root in getAllVideo; not used on
     * the home path.
     */
    private String source = "";




    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_load);
        myVideoView = findViewById(R.id.surface_video);
        download = findViewById(R.id.download);
        download.setOnClickListener(this);
        TextView titleText = findViewById(R.id.titleText);
        noVideoText = findViewById(R.id.novideotext);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        recyclerView = findViewById(R.id.PhoneVideoList);
        recyclerView.setLayoutManager(layoutManager);

        TAG = this.getClass().getSimpleName();

        if (mediaControls == null) { mediaControls = new MediaController(this); }

        if (getIntent() != null)
        {
            // home and source are set before getAllVideo runs, since together they decide which
            // folder is read.
            home = getIntent().getStringExtra(Intent.EXTRA_SUBJECT).equalsIgnoreCase(getString(R.string.home));
            if (home) {
                source = getString(R.string.downloaded_video_path);
                titleText.setText(R.string.downloaded_video);
            } else {
                source = getString(R.string.friends_video);
                titleText.setText(R.string.friends_status);
            }
        }

        // loadAds must come before getAllVideo because an empty folder makes getAllVideo hide
        // adView, which is only created here.
        loadAds();
        myVideoView.requestFocus();
        myVideoView.setOnPreparedListener(this);
        // Without read permission the list starts empty; onRequestPermissionsResult fills it once
        // the permission is granted.
        if (isStoragePermissionGranted())
        {
            getAllVideo();
        }
        init_phone_video_grid();
    }

    /**
     * One ad request serves both the interstitial and the banner; the listener shows the
     * interstitial as soon as it has loaded.
     */
    private void loadAds()
    {
        String interstitialAdUnitId = getResources().getString(R.string.intrestitialid);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(interstitialAdUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);


        final View adContainer = findViewById(R.id.adMobView);
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_id));
        ((RelativeLayout) adContainer).addView(adView);
        adView.loadAd(adRequest);


        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                mInterstitialAd.show();
            }
        });
    }

    private void init_phone_video_grid()
    {
        // Reverses the order in which getAllVideo added the files, so the file last set as the
        // video path ends up at index 0.
        Collections.reverse(fileArrayList);
        saveVideoAdapter = new SaveVideoAdapter(fileArrayList,R.layout.listitem,this);
        recyclerView.setAdapter(saveVideoAdapter);
    }
    /**
     * Every file whose name contains "mp4" is added, and each one replaces the player's path, so
     * the last match in listFiles order ends up loaded and stored in videoFile. With a.mp4 then
     * b.mp4, b.mp4 plays and, after the reverse, sits first in the list. An empty or missing
     * folder hides the player, banner, list and share button and shows the no-video text instead.
     */
    public void getAllVideo()
    {
        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        String path;

        if (home)
        {
            path = Environment.getExternalStorageDirectory()+ "/video_status/";
        }
        else
        {
            if (isSDPresent)
            {
                path = Environment.getExternalStorageDirectory().getAbsolutePath()+ source;
            } else
            {
                path = VideoStoredInSDCard.this.getFilesDir()+source;
            }
        }
        Log.e(TAG,path);
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (directory.exists() && files!=null && files.length!=0)
        {
            for (File f : files)
            {
                if (f.getName().contains("mp4"))
                {
                    fileArrayList.add(f);
                    videoFile = f;
                    myVideoView.setMediaController(mediaControls);
                    myVideoView.setVideoPath(f.getAbsolutePath());
                }
            }
        }
        else
        {
            noVideoText.setVisibility(View.VISIBLE);
            myVideoView.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
        }
    }
    /**
     * An offset of 0 starts playback at once; a restored offset seeks there and leaves the video
     * paused.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        myVideoView.seekTo(position);
        if (position == 0) {
            myVideoView.start();
        } else {
            myVideoView.pause();
        }
    }
    /**
     * Saves the current offset under "Position" for onRestoreInstanceState and pauses playback.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
        myVideoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("Position");
        myVideoView.seekTo(position);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.download:
                Uri uri = null;
                // With no video loaded the user gets a toast and the event goes to the crash log.
                if(videoFile!=null)
                    {
                    uri = Uri.parse("file://" + videoFile.getAbsolutePath());
                }
                else {
                    Toast.makeText(this, "Something went wrong try again latter.", Toast.LENGTH_SHORT).show();
                    FirebaseCrash.log("videoFile file null");
                }

                Intent intent_invite = new Intent(Intent.ACTION_SEND);
                intent_invite.setType("video/*");
                intent_invite.putExtra(Intent.EXTRA_STREAM, uri);
                intent_invite.putExtra(Intent.EXTRA_TEXT, "Download More Video From \n" + "*status-app.example/get*");
                startActivity(Intent.createChooser(intent_invite, "Video Status"));

                break;
        }
    }
    /**
     * Takes an index into fileArrayList after the reverse, so 0 is the last file getAllVideo
     * found. Setting a new path makes the VideoView prepare again, and onPrepared then starts it
     * because position is 0.
     */
    public void loadVideo(int position)
    {
        videoFile = fileArrayList.get(position);
        // The picked video starts from its beginning, not from a restored offset.
        this.position = 0;
        myVideoView.setVideoPath(videoFile.getAbsolutePath());
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE under request code 1 when it is missing and returns false;
     * the answer arrives in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                Log.v(TAG,"Permission is granted");
                return true;
            } else
            {
                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else
        {
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any granted result, whatever its request code, reads the folder and rebinds the list.
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
            getAllVideo();
            init_phone_video_grid();
        }

    }
}
