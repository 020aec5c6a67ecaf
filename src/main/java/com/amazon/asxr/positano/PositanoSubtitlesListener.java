/*
 * Receives one subtitle cue with its start and end times in milliseconds.
 */
package com.amazon.asxr.positano;

public interface PositanoSubtitlesListener 
{

	void onRenderSubtitles(String iToken, long iStartTimeInMs, long iEndTimeInMs, String iFullString);
}
