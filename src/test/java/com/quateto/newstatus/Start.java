/*
 * Starts one screen inside Robolectric, driven by system properties, and prints what would be on
 * screen. The order matters. Storage is mounted before the folder is copied into it. The optional
 * local YouTubeServer is started and its address published before the screen is built. The
 * preferences are written before the activity's onCreate reads them. After setup the test waits
 * for any progress dialog to close, gives the main looper another second, and then walks the view
 * tree.
 */
package com.quateto.newstatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import standin.YouTubeServer;

/**
 * The host's part in starting one screen, as Android would; run by the README's start command.
 * Settings: screen (the activity's class name), subject (EXTRA_SUBJECT), folder (copied into the
 * storage root), grant=true (storage permissions granted), youtube (the folder that the YouTube
 * stand-in serves), key and title (left in the preferences as the choosing screen would).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // This is set first because the screens choose their folder by this state; the browser's
        // tests show it reads from the files dir when storage is unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Path storage = Environment.getExternalStorageDirectory().toPath();
        if (System.getProperty("folder") != null) {
            Path folder = new File(System.getProperty("folder")).toPath();
            // Files.walk returns a directory before its contents, so each directory is created
            // before anything is copied into it. The first entry is the folder itself, which maps
            // onto the storage root.
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = storage.resolve(folder.relativize(file).toString());
                    // Files.copy without REPLACE_EXISTING throws if the target already exists, so
                    // the copied tree must not clash with files already in storage.
                    if (Files.isDirectory(file)) Files.createDirectories(copy); else Files.copy(file, copy);
                }
            }
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any
        // other value, or none, leaves the permissions as they are.
        if (Boolean.getBoolean("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (System.getProperty("youtube") != null) {
            // Port 0 lets the system pick a free port. The chosen port is read back and published
            // as youtube.base, which is where the extractor looks on each fetch.
            int port = YouTubeServer.start(new File(System.getProperty("youtube")), 0).getAddress().getPort();
            System.setProperty("youtube.base", "http://127.0.0.1:" + port);
        }
        // Both keys are always written, as empty values when the setting is absent, so the screen
        // never sees a key left over from an earlier run.
        Applicationwa.getInstance().getSharedPreferences().edit().putString("key", System.getProperty("key", ""))
                .putString("title", System.getProperty("title", "")).apply();

        // Only classes in the ui package are looked up. A class that is not an Activity fails here
        // with ClassCastException, and an unknown name fails with ClassNotFoundException.
        Class<? extends Activity> screen = Class.forName("com.quateto.newstatus.ui." + System.getProperty("screen"))
                .asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(Intent.EXTRA_SUBJECT, System.getProperty("subject"));
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the wait begins.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each round sleeps 10 ms of real time, which lets background threads run, and advances
        // the main looper 10 ms so their posted results are handled. After 500 rounds, about 5 s,
        // it stops waiting.
        for (int i = 0; i < 500 && dialog != null && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // One more second of looper time lets any work posted just as the dialog closed run before
        // printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // isFinishing reveals a screen that closed itself during setup, for example because its
        // input was missing.
        System.out.println("screen: " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("progress dialog up: " + (dialog != null && dialog.isShowing()));
        print(activity.getWindow().getDecorView(), "");
    }

    /** Prints each visible view that has an id: its text, the video it holds or its children. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // getId is -1 for a view without an id, so such a view prints no line and adds no indent,
        // but its children are still visited.
        String line = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView) line = (line == null ? "" : line + ": ") + ((TextView) view).getText();
        if (view instanceof VideoView) {
            // Both the path and the URI are printed because a screen may set either one; the one
            // that was not set shows as null.
            line += ": " + shadowOf((VideoView) view).getVideoPath() + " " + shadowOf((VideoView) view).getVideoURIString();
        }
        if (line != null) System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are indented two more spaces only when their parent printed a line.
                print(((ViewGroup) view).getChildAt(i), line == null ? indent : indent + "  ");
            }
        }
    }
}
