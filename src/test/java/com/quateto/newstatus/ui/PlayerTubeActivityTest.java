/*
 * Tests the player screen against a local YouTubeServer that serves three files under the id abc:
 * a 240-high mp4, a 360-high mp4 and a webm. The preferences hold that id and the title "My Video:
 * 1". The screen is expected to pick a stream and record its address under "url"; the tests wait
 * on that key before doing anything that needs a stream. The tests then cover stream choice,
 * full-screen play, saving under a name built from the title, sharing, and the write-permission
 * flow.
 */
package com.quateto.newstatus.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdView;
import com.quateto.newstatus.Applicationwa;
import com.quateto.newstatus.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTubeActivityTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A fresh folder for each test. Its root is what the server serves, with the video's files in
     * a subfolder named by its id.
     */
    @Rule public final TemporaryFolder youtube = new TemporaryFolder();
    private HttpServer server;
    private byte[] stream360;
    /**
     * The expected saved name comes from the title: "My Video: 1" with each space and colon turned
     * into an underscore becomes My_Video__1.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "video_status/My_Video__1.mp4");
    /**
     * These are the same preferences the screens use. The tests treat the appearance of "url" in
     * them as the sign that a stream was chosen.
     */
    private final SharedPreferences preferences = Applicationwa.getInstance().getSharedPreferences();

    @Before
    public void serveAVideo() throws IOException {
        File video = youtube.newFolder("abc");
        Files.write(new File(video, "240.mp4").toPath(), new byte[1000]);
        stream360 = new byte[100_000];
        // One marked byte makes the 360 stream differ from the zero-filled 240 file, so the
        // byte-for-byte check on the saved copy shows which stream was downloaded.
        stream360[12_345] = 7;
        Files.write(new File(video, "360.mp4").toPath(), stream360);
        Files.write(new File(video, "720.webm").toPath(), new byte[10]);
        server = YouTubeServer.start(youtube.getRoot(), 0);
        // The address is published before any activity starts because the extractor reads this
        // property when it fetches.
        System.setProperty("youtube.base", "http://127.0.0.1:" + server.getAddress().getPort());
        preferences.edit().putString("key", "abc").putString("title", "My Video: 1").apply();
        // Granted by default so the download tests skip the permission request; the permission
        // test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * Polls up to 1000 times, each time with a real 10 ms sleep for worker threads and 10 ms of
     * main-looper time for their posted callbacks. That is about 10 s before the final assert
     * fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the player and waits until it has chosen a stream. */
    private PlayerTubeActivity streaming() throws InterruptedException {
        PlayerTubeActivity player = Robolectric.buildActivity(PlayerTubeActivity.class).setup().get();
        await(() -> preferences.contains("url"));
        return player;
    }

    private static VideoView video(android.app.Activity activity) {
        return activity.findViewById(R.id.surface_video);
    }

    private static Intent sharedIntent(PlayerTubeActivity player) throws InterruptedException {
        // The chooser may open only after a download on another thread has finished, hence the
        // wait before reading it.
        await(() -> shadowOf(player).peekNextStartedActivity() != null);
        return VideoStoredInSDCardTest.sentThroughChooser(player);
    }

    @Test
    public void streamsTheFirstStreamOfAtLeast360pWhileTheDialogShows() throws InterruptedException {
        ActivityController<PlayerTubeActivity> controller = Robolectric.buildActivity(PlayerTubeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        // The dialog must be gone and a url stored before the choice is checked. The 240 file is
        // below 360, so 360.mp4 is the expected pick.
        await(() -> !dialog.isShowing() && preferences.contains("url"));

        String url = preferences.getString("url", "");
        // The url is passed as the assert message so a wrong pick shows which address was chosen.
        assertTrue(url, url.endsWith("/abc/360.mp4"));
        VideoView video = video(controller.get());
        assertEquals(url, shadowOf(video).getVideoURIString());
        video.start();
        // After a pause and resume the video must stay stopped, so resuming does not restart
        // playback.
        controller.pause().resume();
        assertFalse(video.isPlaying());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anEmptyKeyOrAVideoWithNoStreamsFinishesTheScreen() throws InterruptedException {
        preferences.edit().putString("key", "").apply();
        assertTrue(Robolectric.buildActivity(PlayerTubeActivity.class).setup().get().isFinishing());

        // An empty key finishes during setup, before any fetch. An id the server does not know
        // finishes only after the empty reply arrives, and the progress dialog must be dismissed
        // by then.
        preferences.edit().putString("key", "missing").apply();
        PlayerTubeActivity player = Robolectric.buildActivity(PlayerTubeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(player::isFinishing);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bothScreensAddABannerIntoTheirAdContainer() {
        PlayerTubeActivity player = Robolectric.buildActivity(PlayerTubeActivity.class).setup().get();
        Intent home = new Intent().putExtra(Intent.EXTRA_SUBJECT, "home");
        VideoStoredInSDCard browser = Robolectric.buildActivity(VideoStoredInSDCard.class, home).setup().get();
        // Each screen's ad container is expected to hold an AdView as its first child.
        assertTrue(((ViewGroup) player.findViewById(R.id.adMobView)).getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) browser.findViewById(R.id.adMobView)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void theDownloadButtonPausesAndOpensTheSheet() throws InterruptedException {
        PlayerTubeActivity player = streaming();
        video(player).start();

        player.findViewById(R.id.download).performClick();

        // The click must pause playback and swap the two buttons for the bottom sheet.
        assertFalse(video(player).isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.download).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.fullScreen).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.bottom_sheet).getVisibility());
    }

    @Test
    public void fullScreenPlaysTheSavedStream() throws InterruptedException {
        PlayerTubeActivity player = streaming();

        player.findViewById(R.id.fullScreen).performClick();

        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(FavouriteActivity.class.getName(), intent.getComponent().getClassName());
        // getNextStartedActivity consumes the intent. The FavouriteActivity built from it must
        // play the same url the player stored.
        assertEquals(R.anim.slide_in, shadowOf(player).getPendingTransitionEnterAnimationResourceId());
        FavouriteActivity favourite = Robolectric.buildActivity(FavouriteActivity.class, intent).setup().get();
        assertEquals(preferences.getString("url", ""), shadowOf(video(favourite)).getVideoURIString());
    }

    @Test
    public void keepsThePlaybackPositionAcrossRecreation() throws InterruptedException {
        ActivityController<PlayerTubeActivity> controller = Robolectric.buildActivity(PlayerTubeActivity.class).setup();
        await(() -> preferences.contains("url"));
        // The url is awaited first so the stream is set before the shared position check runs.
        VideoStoredInSDCardTest.assertKeepsThePlaybackPosition(controller);
    }

    @Test
    public void savesTheStreamOnceAndThenFindsIt() throws Exception {
        saved.getParentFile().mkdirs();
        // A file whose name merely contains the expected name sits beside the target. It must not
        // be taken as the saved copy, so the download still runs.
        new File(saved.getParentFile(), "Best_My_Video__1.mp4").createNewFile();
        PlayerTubeActivity player = streaming();
        player.findViewById(R.id.imgDownload).performClick();
        NumberProgressBar progress = player.findViewById(R.id.progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The media-scanner call on the saved path marks the end of the download. Only then are
        // the bytes, the full progress and the snackbar checked.
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertArrayEquals(stream360, Files.readAllBytes(saved.toPath()));
        assertEquals(100, progress.getProgress());
        TextView snackbar = player.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertTrue(snackbar.getText().toString().startsWith("Saved In Gallary"));

        // The modified time is reset to 0 and must still be 0 after 200 ms. This shows the second
        // click found the saved file and only reported it with a toast, without writing it again.
        saved.setLastModified(0);
        player.findViewById(R.id.imgDownload).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved In Gallary"));
        Thread.sleep(200);
        assertEquals(0, saved.lastModified());
    }

    @Test
    public void aStreamTheServerLacksEndsInAFailedDownload() throws Exception {
        PlayerTubeActivity player = streaming();
        // The file is deleted after the stream was chosen, so the choice succeeds but the download
        // gets a 404. That failure is logged under "Download1 Failed" with the status code at the
        // start of the message.
        new File(youtube.getRoot(), "abc/360.mp4").delete();

        player.findViewById(R.id.imgDownload).performClick();

        await(() -> !ShadowLog.getLogsForTag("Download1 Failed").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Download1 Failed").get(0).msg.startsWith("404"));
    }

    @Test
    public void sharesTheSavedFileOrDownloadsItFirst() throws Exception {
        PlayerTubeActivity player = streaming();
        player.findViewById(R.id.imgShare).performClick();
        assertEquals(Uri.parse("file://" + saved.getPath()), sharedIntent(player).getParcelableExtra(Intent.EXTRA_STREAM));

        // The second click finds the file already saved and must share the same Uri.
        player.findViewById(R.id.imgShare).performClick();
        assertEquals(Uri.parse("file://" + saved.getPath()), sharedIntent(player).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesToWhatsAppOnlyTheSavedFileOrDownloadsItFirst() throws Exception {
        PlayerTubeActivity player = streaming();
        player.findViewById(R.id.imgWhatsApp).performClick();
        Intent send = sharedIntent(player);
        // The send intent is limited to the com.whatsapp package and must still carry the saved
        // file, both after a download and when the file already exists.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.parse("file://" + saved.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        player.findViewById(R.id.imgWhatsApp).performClick();
        send = sharedIntent(player);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.parse("file://" + saved.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void asksForWritePermissionWithARationaleAfterADenialAndDownloadsOnGrant() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        PlayerTubeActivity player = streaming();
        player.findViewById(R.id.imgDownload).performClick();
        // With permission denied and no rationale, the click requests permission directly with
        // code 1, and nothing is saved.
        ShadowActivity.PermissionsRequest first = shadowOf(player).getLastRequestedPermission();
        assertEquals(1, first.requestCode);
        assertEquals(WRITE, first.requestedPermissions[0]);
        assertFalse(saved.exists());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // Once a rationale is due, the click shows a dialog instead of requesting.
        player.findViewById(R.id.imgDownload).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission necessary", shadowOf(rationale).getTitle().toString());
        // Still the same request object, which proves no new request was made before the dialog
        // was answered.
        assertSame(first, shadowOf(player).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work posted by the dialog button so the new request is recorded before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadowOf(player).getLastRequestedPermission());
        assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);

        // A grant delivered with code 1 must start the download that was asked for, which ends in
        // the media-scanner call.
        player.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }
}
