package com.amazon.avod.media.downloadservice;

import com.amazon.avod.media.framework.error.MediaException;

import java.io.InputStream;

/**
 * Stores the body of a download.
 */
public interface SaveCallback {
    /**
     * @param inputStream the body of the response
     * @param size the length of the body in bytes
     * @throws MediaException when the body cannot be stored
     */
    void save(InputStream inputStream, int size) throws MediaException;
}
