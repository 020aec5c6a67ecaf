package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.ContentException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A media file of a download, written and read by byte range.
 */
public interface MediaFile {
    void close() throws IOException;

    ByteBuffer get(ByteRange range) throws IOException;

    void put(InputStream inputStream, ByteRange range) throws IOException, ContentException;
}
