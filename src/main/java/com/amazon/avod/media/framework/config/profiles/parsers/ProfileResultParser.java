package com.amazon.avod.media.framework.config.profiles.parsers;

import javax.annotation.Nonnull;

/**
 * Turns the text of a device profile's configuration value into its typed value.
 *
 * @param <T> the type of the value
 */
public interface ProfileResultParser<T> {
    /**
     * @return the value, or null if the text is not a valid value
     */
    T parse(@Nonnull String input);
}
