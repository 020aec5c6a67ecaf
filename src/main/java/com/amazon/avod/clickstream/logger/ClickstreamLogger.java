/*
 * Declares the one method through which callers hand over clickstream events.
 */
package com.amazon.avod.clickstream.logger;

import com.amazon.avod.clickstream.api.ClickstreamData;

/**
 * Reports clickstream events.
 */
public interface ClickstreamLogger {
    void report(ClickstreamData data);
}
