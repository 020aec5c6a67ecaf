package com.valvovik.sye.syeClient.closedCaptions;

import java.util.List;

/**
 * One caption update, queued by the caption manager and handed to the renderers at its display
 * time.
 */
public interface CaptionBlock {
    /**
     * Local display time in microseconds.
     */
    Long getDisplayTime();

    CCType getType();

    List<CaptionCell> getCaptions();
}
