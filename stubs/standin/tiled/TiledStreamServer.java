// Stand-in for the media server of the 360° tiled player: serves the small clear tiled DASH stream of this
// folder (manifest.mpd, fMP4 files made once with Debian's ffmpeg) from a loopback port, with byte ranges, as
// the player's DASH source asks for them.
package standin.tiled;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the files of a folder at "/tiled/...": 200 with the whole file, or 206 with the range asked
 * ("bytes=first-last" or "bytes=first-"); 404 for a file the folder lacks.
 */
public final class TiledStreamServer {
    /** The stream's folder in the checkout, as the build and the start run from its top. */
    public static final String MEDIA_DIR = "stubs/standin/tiled";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer mServer;
    private final File mDir;

    private TiledStreamServer(final File dir) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/tiled/", this::serve);
        mServer.start();
    }

    /** Starts serving the stream's folder on a free loopback port. */
    public static TiledStreamServer start() throws IOException {
        return new TiledStreamServer(new File(MEDIA_DIR));
    }

    /** The manifest's address, "http://127.0.0.1:port/tiled/manifest.mpd". */
    public String getManifestUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/tiled/manifest.mpd";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/tiled/".length());
        final File file = new File(mDir, name);
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] bytes = Files.readAllBytes(file.toPath());
        int first = 0;
        int last = bytes.length - 1;
        int code = 200;
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            first = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                last = Math.min(last, Integer.parseInt(matcher.group(2)));
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mpd") ? "application/dash+xml" : "video/mp4");
        exchange.sendResponseHeaders(code, last - first + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, first, last - first + 1);
        }
    }
}
