package com.amazon.avod.media.error;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * An error code that the media system surfaces to its clients. Codes are told apart by name;
 * several may share one number.
 */
public interface MediaErrorCode extends MetricParameter {
    /**
     * @return the unique name of this code
     */
    @Nonnull
    String getName();

    /**
     * @return the numeric value of this code, not necessarily unique
     */
    int getNumber();
}
