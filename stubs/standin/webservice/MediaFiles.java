// Part of the stand-in for the video web service (VideoServiceStandIn): the media files that its URLs name,
// served from the media/ folder beside it.
package standin.webservice;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Serves {@code /media/<path>} from the media folder: the file as it is, with a content type taken from its
 * extension, and a byte range when the call asks for one ({@code Range: bytes=first-last}), as a CDN does.
 * A trickplay file {@code <name>.bif} is put together from the folder {@code <name>/} of JPEG images, each named
 * by its timecode in milliseconds (e.g. {@code 2000.jpg}).
 */
final class MediaFiles {
    private static final ImmutableMap<String, String> CONTENT_TYPES = ImmutableMap.<String, String>builder()
            .put("mpd", "application/dash+xml")
            .put("mp4", "video/mp4")
            .put("m4s", "video/iso.segment")
            .put("m4a", "audio/mp4")
            .put("m4v", "video/mp4")
            .put("ttml", "application/ttml+xml")
            .put("dfxp", "application/ttml+xml")
            .put("xml", "application/xml")
            .put("vmap", "application/xml")
            .put("jpg", "image/jpeg")
            .put("bif", "application/octet-stream")
            .put("json", "application/json")
            .build();

    private static final long BIF_MAGIC_NUMBER = 727905341903815305L;
    private static final int BIF_HEADER_SIZE = 64;

    private final File mRoot;

    MediaFiles(@Nonnull final File root) {
        mRoot = Preconditions.checkNotNull(root, "root").getAbsoluteFile();
    }

    @Nonnull
    VideoServiceStandIn.Reply get(@Nonnull final VideoServiceStandIn.Call call) throws IOException {
        final File file = new File(mRoot, call.mPath.substring("/media/".length())).getCanonicalFile();
        final File images = new File(file.getParentFile(), Files.getNameWithoutExtension(file.getName()));
        final boolean trickplay = file.getName().endsWith(".bif") && !file.isFile() && images.isDirectory();
        if (!file.getPath().startsWith(mRoot.getCanonicalPath() + File.separator) || !(file.isFile() || trickplay)) {
            return VideoServiceStandIn.Reply.notFound(call);
        }
        final String extension = Files.getFileExtension(file.getName()).toLowerCase(Locale.US);
        final String contentType = CONTENT_TYPES.containsKey(extension) ? CONTENT_TYPES.get(extension) : "application/octet-stream";
        final byte[] bytes = trickplay ? bif(images) : Files.toByteArray(file);
        final String range = call.mHeaders.get("range");
        if (range != null && range.startsWith("bytes=")) {
            final String[] bounds = range.substring("bytes=".length()).split("-", 2);
            final int first = bounds[0].isEmpty() ? Math.max(0, bytes.length - Integer.parseInt(bounds[1])) : Integer.parseInt(bounds[0]);
            final int last = bounds[0].isEmpty() || bounds.length < 2 || bounds[1].isEmpty()
                    ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
            if (first > last) {
                return new VideoServiceStandIn.Reply(416, contentType, new byte[0]);
            }
            final byte[] part = new byte[last - first + 1];
            System.arraycopy(bytes, first, part, 0, part.length);
            return new VideoServiceStandIn.Reply(206, contentType, part)
                    .withHeader("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", first, last, bytes.length));
        }
        return new VideoServiceStandIn.Reply(200, contentType, bytes).withHeader("Accept-Ranges", "bytes");
    }

    /**
     * A BIF file: a 64-byte header (magic number, version, image count, timecode multiplier, reserved), a table
     * of (timecode, offset) entries, one per image and one closing entry at the end of the data, then the images.
     * All numbers little endian; the timecodes are in milliseconds (multiplier 1).
     */
    @Nonnull
    private static byte[] bif(@Nonnull final File images) throws IOException {
        final File[] files = images.listFiles((dir, name) -> name.matches("\\d+\\.jpg"));
        final List<File> sorted = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        sorted.sort(Comparator.comparingLong(image -> Long.parseLong(Files.getNameWithoutExtension(image.getName()))));
        final int tableSize = (sorted.size() + 1) * 8;
        int size = BIF_HEADER_SIZE + tableSize;
        for (final File image : sorted) {
            size += (int) image.length();
        }
        final ByteBuffer bif = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        bif.putLong(BIF_MAGIC_NUMBER).putInt(0).putInt(sorted.size()).putInt(1);
        bif.position(BIF_HEADER_SIZE);
        int offset = BIF_HEADER_SIZE + tableSize;
        for (final File image : sorted) {
            bif.putInt((int) Long.parseLong(Files.getNameWithoutExtension(image.getName()))).putInt(offset);
            offset += (int) image.length();
        }
        bif.putInt(-1).putInt(offset);
        for (final File image : sorted) {
            bif.put(Files.toByteArray(image));
        }
        return bif.array();
    }
}
