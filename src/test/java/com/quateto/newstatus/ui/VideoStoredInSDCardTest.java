/*
 * Tests the browser screen, which lists video files from a folder chosen by EXTRA_SUBJECT. "home"
 * in any case means video_status under storage, with the downloaded_video title. "friends" means
 * the friends_video path under storage, or under the files dir when unmounted. The screen loads
 * the first listed file into the VideoView, loads a file when its row is tapped, and shares the
 * loaded file through a chooser. It also exposes two static helpers that PlayerTubeActivityTest
 * reuses for the chooser and playback-position checks.
 */
package com.quateto.newstatus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.quateto.newstatus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoStoredInSDCardTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The folder for the home subject; the friends folder is built from the friends_video string
     * instead.
     */
    private final File downloads = new File(Environment.getExternalStorageDirectory(), "video_status");

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test starts mounted and with read granted; tests that need otherwise change it
        // themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
    }

    /** Makes the files in folder and returns the videos as the screen should list them. */
    private static List<File> videos(File folder) throws IOException {
        folder.mkdirs();
        // The expected filter keeps any name containing mp4. So c.mp4.part is listed with a.mp4
        // and b.mp4, and notes.txt is not.
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4.part", "notes.txt"}) {
            new File(folder, name).createNewFile();
        }
        List<File> videos = new ArrayList<>();
        for (File file : folder.listFiles()) {
            if (file.getName().contains("mp4")) videos.add(file);
        }
        // The expected order is the folder listing reversed. If listFiles gives a, b, c.mp4.part,
        // the screen should show c.mp4.part, b, a and load c.mp4.part first.
        Collections.reverse(videos);
        return videos;
    }

    private static VideoStoredInSDCard start(String subject) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoStoredInSDCard.class)
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        return Robolectric.buildActivity(VideoStoredInSDCard.class, intent).setup().get();
    }

    private static void assertListed(VideoStoredInSDCard browser, List<File> videos) {
        RecyclerView list = browser.findViewById(R.id.PhoneVideoList);
        assertEquals(videos.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < videos.size(); i++) {
            // The cast holds because the row's root view is itself the videoName TextView, which
            // the adapter's findViewById also finds.
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(videos.get(i).getName(), row.getText().toString());
        }
    }

    private static String loaded(VideoStoredInSDCard browser) {
        // Null when nothing was loaded, which the permission test relies on.
        return shadowOf((VideoView) browser.findViewById(R.id.surface_video)).getVideoPath();
    }

    private static Intent sharedIntent(VideoStoredInSDCard browser) {
        browser.findViewById(R.id.download).performClick();
        return sentThroughChooser(browser);
    }

    /** The ACTION_SEND of video/* that the activity last started through a chooser. */
    static Intent sentThroughChooser(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        return send;
    }

    /** Playback starts at 0 when prepared; after recreation it stays paused at the saved position. */
    static void assertKeepsThePlaybackPosition(ActivityController<? extends Activity> controller) {
        VideoView video = controller.get().findViewById(R.id.surface_video);
        // The prepared callback is fired by hand, as the media player would fire it once ready. A
        // fresh screen must start playing from 0.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());

        // 4200 ms is the position that must survive recreation. After the new instance is prepared
        // it has to be at 4200 and paused, not playing.
        video.seekTo(4200);
        video = controller.recreate().get().findViewById(R.id.surface_video);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(video.isPlaying());
        assertEquals(4200, video.getCurrentPosition());
    }

    @Test
    public void browsesDownloadsInReversedOrderAndLoadsTheLastListed() throws IOException {
        List<File> videos = videos(downloads);
        // "HoMe" checks that the subject matches regardless of case.
        VideoStoredInSDCard browser = start("HoMe");

        assertEquals(browser.getString(R.string.downloaded_video),
                ((TextView) browser.findViewById(R.id.titleText)).getText().toString());
        assertListed(browser, videos);
        assertEquals(videos.get(0).getAbsolutePath(), loaded(browser));
    }

    @Test
    public void aMissingFolderShowsTheNoVideoTextAndHidesTheRest() {
        // No video_status folder exists in this test, so the screen has nothing to list.
        VideoStoredInSDCard browser = start("home");

        assertEquals(View.VISIBLE, browser.findViewById(R.id.novideotext).getVisibility());
        for (View view : new View[] {browser.findViewById(R.id.surface_video), browser.findViewById(R.id.PhoneVideoList),
                browser.findViewById(R.id.download), ((ViewGroup) browser.findViewById(R.id.adMobView)).getChildAt(0)}) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void browsesFriendsStatusesFromStorageOrFromTheFilesDirWhenNotMounted() throws IOException {
        String friends = RuntimeEnvironment.getApplication().getString(R.string.friends_video);
        // The friends_video string is appended straight onto the root path, so it supplies its own
        // leading separator.
        List<File> videos = videos(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + friends));
        VideoStoredInSDCard browser = start("friends");
        assertEquals(browser.getString(R.string.friends_status),
                ((TextView) browser.findViewById(R.id.titleText)).getText().toString());
        assertListed(browser, videos);

        // Once unmounted, the same subject must be read from under getFilesDir instead of storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        videos = videos(new File(RuntimeEnvironment.getApplication().getFilesDir() + friends));
        assertListed(start("friends"), videos);
    }

    @Test
    public void tappingARowLoadsThatVideoAndSharesIt() throws IOException {
        List<File> videos = videos(downloads);
        VideoStoredInSDCard browser = start("home");

        ((RecyclerView) browser.findViewById(R.id.PhoneVideoList)).findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals(videos.get(1).getAbsolutePath(), loaded(browser));
        assertEquals(Uri.parse("file://" + videos.get(1).getAbsolutePath()),
                sharedIntent(browser).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingWithNoVideoLoadedWarnsAndStillOpensTheChooser() {
        VideoStoredInSDCard browser = start("home");

        // With nothing loaded the chooser still opens, but with no stream. A toast warns the user
        // and a line is logged under the FirebaseCrash tag.
        assertNull(sharedIntent(browser).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Something went wrong try again latter.", ShadowToast.getTextOfLatestToast());
        assertEquals("videoFile file null", ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
    }

    @Test
    public void readsTheFolderOnlyOnceReadPermissionIsGranted() throws IOException {
        List<File> videos = videos(downloads);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
        VideoStoredInSDCard browser = start("home");
        assertEquals(1, shadowOf(browser).getLastRequestedPermission().requestCode);
        assertEquals(READ, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);

        // A denial and an empty result, which is what a cancelled request gives, must both leave
        // the folder unread.
        browser.onRequestPermissionsResult(1, new String[] {READ}, new int[] {PackageManager.PERMISSION_DENIED});
        browser.onRequestPermissionsResult(1, new String[] {READ}, new int[0]);
        assertNull(loaded(browser));

        browser.onRequestPermissionsResult(1, new String[] {READ}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(videos.get(0).getAbsolutePath(), loaded(browser));
        // idle lets the list lay out its rows, which the row check needs.
        shadowOf(Looper.getMainLooper()).idle();
        assertListed(browser, videos);
    }

    @Test
    public void keepsThePlaybackPositionAcrossRecreation() throws IOException {
        videos(downloads);
        Intent intent = new Intent().putExtra(Intent.EXTRA_SUBJECT, "home");
        ActivityController<VideoStoredInSDCard> controller = Robolectric.buildActivity(VideoStoredInSDCard.class, intent).setup();
        assertKeepsThePlaybackPosition(controller);

        ((RecyclerView) controller.get().findViewById(R.id.PhoneVideoList)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // A row picked after recreation plays as soon as it is prepared, so the paused,
        // saved-position state applies only to the video shown at recreation.
        VideoView video = controller.get().findViewById(R.id.surface_video);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
    }
}
