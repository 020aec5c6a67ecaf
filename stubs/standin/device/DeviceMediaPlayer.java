// Stands in for the device's media player (android.media.MediaPlayer) in Robolectric runs: Robolectric's
// ShadowMediaPlayer plays a source only once it knows the source's length. This tells it, for a progressive MP4 over
// HTTP, by reading the file as the device's player would: the duration in the movie header ("mvhd") of the file.
package standin.device;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

public final class DeviceMediaPlayer {
    private DeviceMediaPlayer() {
    }

    /** From now on, the media player reads the length of each HTTP source it is given from the file. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMediaPlayer::read);
    }

    private static ShadowMediaPlayer.MediaInfo read(final DataSource dataSource) {
        final String uri = ReflectionHelpers.getField(dataSource, "dataSource");
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return null;
        }
        try (InputStream in = new URL(uri).openStream()) {
            final byte[] file = in.readAllBytes();
            return new ShadowMediaPlayer.MediaInfo(durationMillis(file), 0);
        } catch (final IOException e) {
            return null;
        }
    }

    /** The movie header's duration, in milliseconds (version 0: 32-bit fields; version 1: 64-bit times). */
    static int durationMillis(final byte[] file) throws IOException {
        for (int at = 4; at + 4 <= file.length; at++) {
            if (file[at] == 'm' && file[at + 1] == 'v' && file[at + 2] == 'h' && file[at + 3] == 'd') {
                final ByteBuffer header = ByteBuffer.wrap(file, at + 4, file.length - at - 4);
                final int version = header.get() & 0xff;
                header.position(header.position() + 3 + (version == 1 ? 16 : 8));
                final long timescale = header.getInt() & 0xffffffffL;
                final long duration = version == 1 ? header.getLong() : header.getInt() & 0xffffffffL;
                return (int) (duration * 1000 / timescale);
            }
        }
        throw new IOException("No movie header");
    }
}
