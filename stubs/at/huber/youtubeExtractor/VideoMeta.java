/* Stand-in for the YouTube extractor library (see YouTubeExtractor): no member of it is read. */
package at.huber.youtubeExtractor;

/**
 * Empty, unlike the library's VideoMeta, which carries details such as the title.
 */
public class VideoMeta {
}
