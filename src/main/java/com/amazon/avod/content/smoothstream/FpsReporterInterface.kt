package com.amazon.avod.content.smoothstream

import com.amazon.avod.content.ContentSessionContext

/**
 * FpsReporter calculates frames per second and reports it for the title by posting an event to the
 * supplied event transport.
 */
interface FpsReporterInterface {
    /**
     * Notifies this FpsReporter of a video fragment and any associated information.
     *
     * @param context supplies interesting information like content type, etc which is
     *         used to filter content
     * @param fragmentUri containing stream information
     * @param fragment containing actual data corresponding to each sample in the fragment
     *         and corresponding durations
     */
    fun processFragment(context: ContentSessionContext,
                        fragmentUri: SmoothStreamingURI,
                        fragment: Fragment)
}
