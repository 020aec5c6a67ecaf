package com.amazon.avod.clickstream;

import javax.annotation.Nonnull;

/**
 * A value sent in a clickstream event, as the string the metrics service expects.
 */
public interface ClickstreamParam {
    @Nonnull
    String getReportableString();
}
