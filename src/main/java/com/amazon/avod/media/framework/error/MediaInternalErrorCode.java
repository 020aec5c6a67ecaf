package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * An error code internal to the media system. Each maps to the {@link MediaErrorCode} that is
 * surfaced to clients.
 */
public interface MediaInternalErrorCode extends MetricParameter {
    /**
     * @return the code reported to clients for this internal error
     */
    MediaErrorCode getExternalCode();
}
