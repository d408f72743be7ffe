/*
 * Stand-in for the YouTube extractor library, which no registry here serves, and YouTube can't be
 * reached: it asks the YouTube stand-in server (standin.YouTubeServer) at the base URL in the
 * system property "youtube.base" for the streams of the link's v= id. The link's host is never
 * called.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class YouTubeExtractor {
    public YouTubeExtractor(Context context) {
    }

    /** Fetches off the main thread; onExtractionComplete gets null when no streams were found. */
    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        final String id = Uri.parse(youtubeLink).getQueryParameter("v");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            SparseArray<YtFile> ytFiles = fetch(id);
            main.post(() -> onExtractionComplete(ytFiles, ytFiles == null ? null : new VideoMeta()));
        }).start();
    }

    private static SparseArray<YtFile> fetch(String id) {
        try {
            URL watch = new URL(System.getProperty("youtube.base", "http://127.0.0.1:8090")
                    + "/watch?v=" + URLEncoder.encode(id, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) watch.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            SparseArray<YtFile> ytFiles = new SparseArray<>();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] stream = line.split(" ", 4);
                    ytFiles.put(Integer.parseInt(stream[0]),
                            new YtFile(new Format(Integer.parseInt(stream[1]), stream[2]), stream[3]));
                }
            }
            return ytFiles;
        } catch (IOException e) {
            return null;
        }
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
