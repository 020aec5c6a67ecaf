// Stands in for the device's media player (android.media.MediaPlayer, which plays the ads' MP4 files) in Robolectric
// runs. Robolectric's MediaPlayer plays a data source only once it knows its media; here the device opens the source
// (a file, a URL of this machine's service, or a file descriptor from its offset) and reads the presentation's duration
// from the MP4's movie header (mvhd), as the device's player would before playing it. A source it can't open or read stays unknown, and
// Robolectric's player fails to prepare it, as the device's does.
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class DeviceMediaPlayer {
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /** Descriptors that Robolectric named as sources, until the player reads them (in the same setDataSource). */
    private static final Map<String, FileDescriptor> DESCRIPTORS = new ConcurrentHashMap<>();

    private DeviceMediaPlayer() {
    }

    /** Lets Robolectric's MediaPlayer know each MP4 source's duration, a file descriptor's too. */
    public static void install() {
        DataSource.setFileDescriptorTransform(DeviceMediaPlayer::descriptorSource);
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMediaPlayer::mediaInfo);
    }

    /** Robolectric's name for a descriptor's source; the descriptor is kept under it for {@link #mediaInfo}. */
    private static String descriptorSource(final FileDescriptor descriptor, final long offset) {
        final String source = "fd:" + System.identityHashCode(descriptor) + "@" + offset;
        DESCRIPTORS.put(source, descriptor);
        return source;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(final DataSource dataSource) {
        final String source = ReflectionHelpers.getField(dataSource, "dataSource");
        final FileDescriptor descriptor = DESCRIPTORS.remove(source);
        try {
            final byte[] mp4;
            if (descriptor != null) {
                // Read from the offset on; the descriptor is the caller's to close, so its stream is left open.
                final FileInputStream in = new FileInputStream(descriptor);
                in.getChannel().position(Long.parseLong(source.substring(source.indexOf('@') + 1)));
                mp4 = readAll(in);
            } else {
                try (InputStream in = source.startsWith("http://") || source.startsWith("https://")
                        ? new URL(source).openStream() : new FileInputStream(source)) {
                    mp4 = readAll(in);
                }
            }
            final long durationMillis = durationMillis(ByteBuffer.wrap(mp4));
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
