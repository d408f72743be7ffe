/*
 * Plays a video stream for the key stored in shared preferences and lets the user save it to
 * external storage, share it, or send it to one app. onCreate reads the key and title and calls
 * executeVideo, which resolves a stream URL through YouTubeExtractor and hands it to the
 * VideoView; onPrepared then starts playback or restores a saved offset. Each bottom-sheet button
 * sets the request field, then either acts on an already saved file or starts a
 * ThinDownloadManager download, possibly after a storage permission round trip. onDownloadComplete
 * reads request to choose between sharing, sending and just reporting the save.
 */
package com.quateto.newstatus.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.RetryPolicy;
import com.thin.downloadmanager.ThinDownloadManager;
import com.quateto.newstatus.Applicationwa;
import com.quateto.newstatus.R;

import java.io.File;

/**
 * Acts as its own listener for player preparation, clicks and download status, so all these
 * callbacks work on the same fields below.
 */
public class PlayerTubeActivity extends AppCompatActivity implements
        MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnCompletionListener, DownloadStatusListenerV1
{


    private String TAG;
    private VideoView myVideoView;
    private ImageView openSheet;
    private CardView bottomSheet;
    private ImageView imgDownload;
    private ImageView imgShare;
    private ImageView imgWhatsApp;
    private Animation leftRight;
    private Animation bottomUp;
    /**
     * Playback offset in milliseconds; 0 means play from the start, any other value means seek
     * there and stay paused.
     */
    private int position;
    private ProgressDialog progressDialog;
    /**
     * Stream URL picked in executeVideo; it stays null until a stream qualifies, and it serves
     * both for playback and as the download source.
     */
    private String downloadUrl;
    private MediaController mediaControls;
    private File outputFile;
    private String title;
    /**
     * Empty when the preference is missing, in which case onCreate closes the screen.
     */
    private String key;
    private RelativeLayout relativeLayout;
    private InterstitialAd mInterstitialAd;
    private ImageView imgFullScreen;
    /**
     * Which action a pending download serves: 0 sends to the single app package, 1 opens the
     * general share chooser, 2 only saves.
     */
    private int request;
    private String path;
    /**
     * Destination of the latest download, kept so onDownloadComplete can scan and share that same
     * file.
     */
    private Uri destinationUri;
    /**
     * Title-based name of the saved file without its extension.
     */
    private String fileName;
    private NumberProgressBar progressbar;
    private TextView progressbarText;
    private DownloadManager dm;
    private long enqueue;
    /**
     * Extension of the chosen stream, e.g. mp4; with fileName it forms the exact name
     * checkFileExist looks for.
     */
    private String format;
    private AdRequest adRequest;
    BroadcastReceiver receiver;
    public static final int REQUEST_CODE_ASK_STORAGE_PERMISSION = 1;
    private ThinDownloadManager downloadManager;
    /**
     * Number of worker threads the ThinDownloadManager gets.
     */
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tube_player);

        TAG = this.getClass().getSimpleName();

        downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
        relativeLayout = findViewById(R.id.activity_player);
        myVideoView = findViewById(R.id.surface_video);
        SharedPreferences sharedPreferences = Applicationwa.getInstance().getSharedPreferences();
        key = sharedPreferences.getString("key", "");
        title = sharedPreferences.getString("title", "");
        // Each character outside letters, digits, dot and hyphen becomes one underscore, so "a
        // b/c" gives "a_b_c".
        fileName = title.replaceAll("[^a-zA-Z0-9.-]", "_");
        imgFullScreen = findViewById(R.id.fullScreen);
        imgFullScreen.setOnClickListener(this);
        // The adMobView container must be a RelativeLayout because of the cast inside.
        loadBannerAd();

        // The field is null on every new instance, so each instance gets its own controller.
        if (mediaControls == null)
        {
            mediaControls = new MediaController(this);
        }
        // The returned dialog is already showing, so the empty-key branch below must dismiss it
        // before finishing.
        progressDialog = createProgressDialog();
        openSheet = findViewById(R.id.download);
        bottomSheet = findViewById(R.id.bottom_sheet);
        imgDownload = findViewById(R.id.imgDownload);
        imgShare = findViewById(R.id.imgShare);
        imgWhatsApp = findViewById(R.id.imgWhatsApp);
        openSheet.setOnClickListener(this);
        imgDownload.setOnClickListener(this);
        imgShare.setOnClickListener(this);
        imgWhatsApp.setOnClickListener(this);
        bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        leftRight = AnimationUtils.loadAnimation(this,R.anim.left_right);
        myVideoView.requestFocus();
        myVideoView.setOnPreparedListener(this);
        myVideoView.setOnCompletionListener(this);

        // Without a key there is no stream to resolve, so the screen closes without playing
        // anything.
        if (!key.isEmpty())
        {
            executeVideo();
        }
        else
        {
            progressDialog.dismiss();
            finish();
        }

        progressbar = findViewById(R.id.progressbar);
        progressbarText = findViewById(R.id.progressbarText);
    }

    private void executeVideo() {

        // Covers the case where createProgressDialog could not show the dialog.
        if (!progressDialog.isShowing()) progressDialog.show();

        // The extractor takes a full watch-page link built from the key.
        String youtubeLink = "http://youtube.com/watch?v=" + key;
        new YouTubeExtractor(this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                if (ytFiles != null)
                {
                    // SparseArray indices run in ascending key order, so the first qualifying
                    // entry in that order is chosen.
                    for (int i = 0; i < ytFiles.size(); i++) {

                        YtFile ytFile = ytFiles.get(ytFiles.keyAt(i));
                        // Take the first stream of unknown height or at least 360p
                        if (ytFile.getFormat().getHeight() == -1 || ytFile.getFormat().getHeight() >= 360) {
                            Log.e("url", ytFile.getUrl());
                            downloadUrl = ytFile.getUrl();
                            format = ytFile.getFormat().getExt();
                            // apply() writes the preference asynchronously, so the callback is not
                            // held up by disk work.
                            Applicationwa.getInstance().getSharedPreferences().edit().putString("url", downloadUrl).apply();
                            break;
                        }
                    }
                    try {
                        myVideoView.setMediaController(mediaControls);
                        myVideoView.setVideoURI(Uri.parse(downloadUrl));
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // With no stream chosen there is nothing to play or save, so the screen closes.
                if (downloadUrl == null)
                {
                    Toast.makeText(PlayerTubeActivity.this, "Something went wrong try again latter.", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    finish();
                }
            }
        }.extract(youtubeLink, true, true);
    }
    /**
     * Shows the dialog first and ignores a BadTokenException, so the activity still opens when the
     * window cannot host a dialog yet. The custom layout is set after show because the dialog
     * installs its own content when first shown, which would replace a layout set earlier.
     * setCancelable(false) keeps the back key from dismissing it while the stream is resolved.
     */
    public ProgressDialog createProgressDialog()
    {
        ProgressDialog dialog = new ProgressDialog(this);
        try { dialog.show(); }
        catch (WindowManager.BadTokenException ignored) { }
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.prograss_dialog);
        return dialog;
    }


    /**
     * Builds a large banner in code and adds it to the adMobView container; the request object is
     * kept in the adRequest field.
     */
    private void loadBannerAd()
    {
        adRequest = new AdRequest.Builder().build();
        final View adContainer = findViewById(R.id.adMobView);
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(getString(R.string.banner_id));
        ((RelativeLayout) adContainer).addView(adView);
        adView.loadAd(adRequest);
    }

    /**
     * Runs once the VideoView has the stream ready. A restored offset, e.g. 42000 ms after a
     * rotation, seeks there and leaves the video paused; an offset of 0 starts playback at once.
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
     * Saves the current offset under "Position" for onRestoreInstanceState and pauses playback
     * while the activity is torn down.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
        myVideoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Storing the offset in position makes the next onPrepared seek to it and stay paused.
        position = savedInstanceState.getInt("Position");
        myVideoView.seekTo(position);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.download:
                // Pauses playback, hides both floating buttons and slides the bottom sheet with
                // the save and share actions into view.
                myVideoView.pause();
                openSheet.startAnimation(leftRight);
                imgFullScreen.startAnimation(leftRight);
                openSheet.setVisibility(View.GONE);
                imgFullScreen.setVisibility(View.GONE);
                bottomSheet.startAnimation(bottomUp);
                bottomSheet.setVisibility(View.VISIBLE);
                break;
            case R.id.fullScreen:
                Intent intent = new Intent(this, FavouriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                break;
            case R.id.imgDownload:
                // request is set before the permission check because a download started later from
                // onRequestPermissionsResult still needs to know which action it serves.
                request = 2;
                // A file already saved under the same name is reused instead of being downloaded
                // again.
                if (!checkFileExist())
                {
                    // When permission is missing this returns false after asking for it; the
                    // download then starts in onRequestPermissionsResult if the user grants it.
                    if (isStoragePermissionGranted()) {
                        requestToDownload();
                    }
                }
                else {
                    Toast.makeText(this, "Saved In Gallary  \uD83D\uDE0E.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgShare:
                request = 1;
                if (!checkFileExist()) {
                    if (isStoragePermissionGranted()) {
                        requestToDownload();
                    }
                }
                else
                {
                    Uri file = Uri.parse("file://" + outputFile.getAbsolutePath());
                    shareOnSocialMedia(file);
                }
                break;
            case R.id.imgWhatsApp:
                request = 0;
                if (!checkFileExist()) {
                    if (isStoragePermissionGranted()) {
                        requestToDownload();
                    }
                }
                else
                {
                    // Same as the share case, but sent to the single app package.
                    Uri file = Uri.parse("file://" + outputFile.getAbsolutePath());
                    shareOnWhatsApp(file);
                }

                break;
        }
    }

    /**
     * Downloads the chosen stream into the video_status folder on external storage under
     * fileName.format. Progress, completion and failure come back to this activity as the status
     * listener, and the outcome is handled in onDownloadComplete according to request.
     */
    private void requestToDownload()
    {
        RetryPolicy retryPolicy = new DefaultRetryPolicy();

        File mydir = new File(Environment.getExternalStorageDirectory(), "video_status");

        // mkdirs also creates any missing parent directories.
        if (!mydir.exists()) {
            mydir.mkdirs();
        }
        String path = mydir.getAbsolutePath();


        // A file URI, e.g. "file:///.../video_status/My_Video__1.mp4", so it can be shared as it is;
        // getPath() in onDownloadComplete returns the file path.
        destinationUri = Uri.parse("file://" + path + "/" + fileName + "." + format);

        // Queued at low priority with the default retry policy.
        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(downloadUrl))
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.LOW)
                .setRetryPolicy(retryPolicy)
                .setDownloadContext("Download")
                .setStatusListener(this);
        // The bar becomes visible when the request is queued; onProgress fills it.
        progressbar.setVisibility(View.VISIBLE);
        downloadManager.add(downloadRequest);
    }

    /**
     * Restricts the send intent to one app package and grants it read access to the video URI so
     * it can open the file.
     */
    private void shareOnWhatsApp(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download More Video From \n" + "*status-app.example/get*");
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share Video File"));
    }

    /**
     * Opens a chooser for any app that accepts a sent video, with the same accompanying text.
     */
    private void shareOnSocialMedia(Uri uri) {

        Intent intent_invite = new Intent(Intent.ACTION_SEND);
        intent_invite.setType("video/*");
        intent_invite.putExtra(Intent.EXTRA_STREAM, uri);
        intent_invite.putExtra(Intent.EXTRA_TEXT, "Download More Video From \n" + "*status-app.example/get*");
        startActivity(Intent.createChooser(intent_invite, "Video Status"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Returning to this screen never leaves the video running.
        if (myVideoView.isPlaying())
        {
            myVideoView.pause();
        }
    }

    /**
     * Sets outputFile to the file named fileName.format, the name requestToDownload saves under.
     */
    private boolean checkFileExist()
    {
        // listFiles returns null for a missing folder, so the null check covers the case where
        // nothing was saved yet. With fileName "My_Video__1" and format "mp4", only a file named
        // exactly "My_Video__1.mp4" matches.
        File directory = new File(Environment.getExternalStorageDirectory(), "video_status");
        File[] files = directory.listFiles();
        if (directory.exists() && files!=null && files.length!=0)
        {
            for (File aFile : files)
            {
                if (aFile.getName().equals(fileName + "." + format))
                {
                    outputFile = aFile;
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Below Android M the storage permission is granted at install, so this returns true. From M
     * on it returns true only if the permission is already granted; otherwise it shows a rationale
     * dialog whose positive button asks for it, or asks directly, and returns false so the caller
     * waits for onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("Write storage permission is necessary to download video!!!");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PlayerTubeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_STORAGE_PERMISSION);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_STORAGE_PERMISSION);
                }
                return false;
            }
        } else
        {

            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Only a granted result for this code starts the download, using the request value set
            // by the click that asked; a denial does nothing.
            case REQUEST_CODE_ASK_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestToDownload();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDownloadComplete(DownloadRequest downloadRequest)
    {
        // Scanning the saved file makes the media store index it so it appears in gallery apps;
        // getPath() turns the file URI into a plain path, and the callback only logs.
        MediaScannerConnection.scanFile(this, new String[]{destinationUri.getPath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

        // 1 opens the share chooser, 0 sends to the single app package, and any other value, such
        // as 2 from the save button, shows a snackbar.
        if (request == 1) {
            shareOnSocialMedia(destinationUri);
        } else if (request ==0) {
            shareOnWhatsApp(destinationUri);
        }
        else
            {
            Snackbar.make(relativeLayout, "Saved In Gallary  \uD83D\uDE0E.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    @Override
    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage)
    {
        Log.e("Download1 Failed",errorCode+"+"+errorMessage);
    }

    @Override
    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress)
    {
        progressbar.setProgress(progress);
    }
    @Override public void onPointerCaptureChanged(boolean hasCapture) {
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }
}
