/* Stand-in for the YouTube extractor library (see YouTubeExtractor): a stream's format. */
package at.huber.youtubeExtractor;

public class Format {
    private final int height;
    private final String ext;

    Format(int height, String ext) {
        this.height = height;
        this.ext = ext;
    }

    /** The video's height in pixels, or -1 when unknown (audio). */
    public int getHeight() {
        return height;
    }

    public String getExt() {
        return ext;
    }
}
