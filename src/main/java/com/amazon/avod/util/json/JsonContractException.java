package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * JsonContractException signals a violation of the expected contract while reading or writing
 * a Json object model, optionally carrying the {@link JsonLocation} where it occurred.
 */
public class JsonContractException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds. Change it only when the
     * serialized fields change.
     */
    private static final long serialVersionUID = 7751790092113425060L;

    private final Optional<JsonLocation> mJsonLocation;

    /**
     * Constructor for when you have only a message.
     */
    public JsonContractException(@Nonnull final String message) {
        super(message);

        mJsonLocation = Optional.absent();
    }

    /**
     * Constructor for when you have a message and a JSON location.
     */
    public JsonContractException(@Nonnull final String message, @Nullable final JsonLocation jsonLocation) {
        super(message);

        // A null location becomes absent, so toString then omits the location suffix.
        mJsonLocation = Optional.fromNullable(jsonLocation);
    }

    /**
     * Constructor for when you have a message and an exception.
     */
    public JsonContractException(@Nonnull final String message, @Nonnull final Throwable cause) {
        super(message, cause);

        mJsonLocation = Optional.absent();
    }

    /**
     * Constructor for when you have a message, an exception and a JSON location.
     */
    public JsonContractException(@Nonnull final String message, @Nonnull final Throwable cause, @Nullable final JsonLocation jsonLocation) {
        super(message, cause);

        mJsonLocation = Optional.fromNullable(jsonLocation);
    }

    /**
     * Constructor for when you have wrapped another instances of a throwable
     */
    public JsonContractException(@Nonnull final Throwable cause) {
        // With only a cause, Exception uses cause.toString() as the message.
        super(cause);

        mJsonLocation = Optional.absent();
    }

    @Override
    public String toString() {
        // With a location present the output is the usual class name and message followed by "
        // jsonLocation: " and the location's own string.
        return mJsonLocation.isPresent()
                ? super.toString() + " jsonLocation: " + mJsonLocation.get()
                        : super.toString();
    }
}
