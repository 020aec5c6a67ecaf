// Part of the stand-in for the video web service (VideoServiceStandIn): the media files that its URLs name,
// served from the media/ folder beside it.
package standin.webservice;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Serves {@code /media/<path>} from the media folder: the file as it is, with a content type taken from its
 * extension, and a byte range when the call asks for one ({@code Range: bytes=first-last}), as a CDN does.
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

    private final File mRoot;

    MediaFiles(@Nonnull final File root) {
        mRoot = Preconditions.checkNotNull(root, "root").getAbsoluteFile();
    }

    @Nonnull
    VideoServiceStandIn.Reply get(@Nonnull final VideoServiceStandIn.Call call) throws IOException {
        final File file = new File(mRoot, call.mPath.substring("/media/".length())).getCanonicalFile();
        if (!file.getPath().startsWith(mRoot.getCanonicalPath() + File.separator) || !file.isFile()) {
            return VideoServiceStandIn.Reply.notFound(call);
        }
        final String extension = Files.getFileExtension(file.getName()).toLowerCase(Locale.US);
        final String contentType = CONTENT_TYPES.containsKey(extension) ? CONTENT_TYPES.get(extension) : "application/octet-stream";
        final byte[] bytes = Files.toByteArray(file);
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
}
