/*
 * Eight player error categories. Their ordinals follow declaration order, ending with
 * UNKNOWN_ERROR.
 */
package com.amazon.asxr.positano;

public enum PlayerErrorCode 
{
	ANDROID_MEDIAPLAYER_ERROR,
	NETWORK_ERROR,
	USER_NOT_ENTITLED,
	DATA_CONNECTION_UNAVAILABLE,
	STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT,
	NO_AVAILABLE_ONLINE_STREAMS,
	LIVE_PARENTAL_CONTROL,
	UNKNOWN_ERROR,
}
