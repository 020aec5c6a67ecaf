package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;

import javax.annotation.Nonnull;

/**
 * An object whose content can be replaced by a newer version of itself, e.g. after a live
 * manifest was downloaded again.
 *
 * @param <T> the type of the newer version.
 */
public interface Refreshable<T> {
    void refresh(@Nonnull T refreshable) throws ContentException;
}
