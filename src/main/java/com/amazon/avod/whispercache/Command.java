package com.amazon.avod.whispercache;

/**
 * A request to refresh a whisper cache, handed to {@link WhisperCacheIntentInitiator} when the cache it relates to
 * expires or is otherwise outdated. Nothing in the app asks a command for more than its identity.
 */
public interface Command {
}
