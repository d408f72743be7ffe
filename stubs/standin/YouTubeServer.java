/*
 * Stand-in for YouTube, which can't be reached here: an HTTP server on loopback over a folder.
 * /watch?v=ID answers the streams of the subfolder ID, one a line: "number height extension url",
 * numbered in name order, the height read from the file's name (360.mp4 is 360; a name with no
 * number, such as audio.m4a, gives -1). /file/ID/NAME serves that file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YouTubeServer {
    /** Starts serving root on the given port (0 for a free one) and returns the running server. */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // Answers plain text lines, unlike YouTube, which serves an HTML page at /watch.
        server.createContext("/watch", exchange -> {
            Matcher id = Pattern.compile("(?:^|&)v=([^&]+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            File[] files = id.find() ? new File(root, id.group(1)).listFiles(File::isFile) : null;
            if (files == null || files.length == 0) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            Arrays.sort(files);
            StringBuilder streams = new StringBuilder();
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String height = name.replaceAll("\\D.*", "");
                streams.append(i + 1).append(' ').append(height.isEmpty() ? "-1" : height).append(' ')
                        .append(name.substring(name.lastIndexOf('.') + 1)).append(' ')
                        .append(base).append("/file/").append(id.group(1)).append('/').append(name).append('\n');
            }
            reply(exchange, 200, streams.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/file/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring("/file/".length()));
            reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
