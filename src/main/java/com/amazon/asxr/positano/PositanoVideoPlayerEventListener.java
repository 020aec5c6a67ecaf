/*
 * Callbacks for a PositanoVideoPlayer's preparation, completion and errors, which
 * PositanoVideoRenderer maps to its states.
 */
package com.amazon.asxr.positano;

import javax.annotation.Nonnull;

public interface PositanoVideoPlayerEventListener
{

	void onCompletion(@Nonnull PositanoVideoPlayer iMediaPlayer);
	void onError(PlayerErrorCode iWhatErrorCode);
	void onPrepared(@Nonnull PositanoVideoPlayer iMediaPlayer);
}
