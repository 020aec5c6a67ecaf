// Stands in for the device's media player (android.media.MediaPlayer, which plays the ads' MP4 files) in Robolectric
// runs. Robolectric's MediaPlayer plays a data source only once it knows its media; here the device opens the source
// (a file, or a URL of this machine's service) and reads the presentation's duration from the MP4's movie header
// (mvhd), as the device's player would before playing it. A source it can't open or read stays unknown, and
// Robolectric's player fails to prepare it, as the device's does.
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class DeviceMediaPlayer {
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    private DeviceMediaPlayer() {
    }

    /** Lets Robolectric's MediaPlayer know each MP4 source's duration. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMediaPlayer::mediaInfo);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(final DataSource dataSource) {
        final String source = ReflectionHelpers.getField(dataSource, "dataSource");
        try (InputStream in = source.startsWith("http://") || source.startsWith("https://")
                ? new URL(source).openStream() : new FileInputStream(source)) {
            final long durationMillis = durationMillis(ByteBuffer.wrap(readAll(in)));
            return durationMillis < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) durationMillis, 0);
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) > 0 && out.size() < MAX_BYTES; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The moov/mvhd duration in milliseconds, or -1 when the file has none. */
    static long durationMillis(final ByteBuffer mp4) {
        int offset = 0;
        int end = mp4.limit();
        while (offset + 8 <= end) {
            final long size = mp4.getInt(offset) & 0xffffffffL;
            final String type = new String(new byte[] {mp4.get(offset + 4), mp4.get(offset + 5), mp4.get(offset + 6),
                    mp4.get(offset + 7)}, java.nio.charset.StandardCharsets.ISO_8859_1);
            if (size < 8 || offset + size > end) {
                return -1;
            }
            if ("moov".equals(type)) {
                end = (int) (offset + size);
                offset += 8;
                continue;
            }
            if ("mvhd".equals(type)) {
                final int body = offset + 8;
                final boolean version1 = mp4.get(body) == 1;
                final long timescale = mp4.getInt(body + (version1 ? 20 : 12)) & 0xffffffffL;
                final long duration = version1 ? mp4.getLong(body + 24) : mp4.getInt(body + 16) & 0xffffffffL;
                return timescale == 0 ? -1 : duration * 1000 / timescale;
            }
            offset += (int) size;
        }
        return -1;
    }
}
