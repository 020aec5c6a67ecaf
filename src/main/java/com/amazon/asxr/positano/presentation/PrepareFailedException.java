package com.amazon.asxr.positano.presentation;

/**
 * Thrown by {@link PresentationCache#getPresentation(com.amazon.avod.media.playback.VideoSpecification, com.amazon.avod.media.playback.VideoOptions, com.amazon.avod.identity.User)}
 * when a video presentation could not be prepared for playback.
 */
public class PrepareFailedException extends Exception {}
