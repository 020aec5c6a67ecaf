/*
 * Hands AndroidVideoPlayer its two constructor arguments: the shared media system context and the
 * QOS communication service, whose transport carries playback events to reporting. create keeps
 * both as providers, so the component can build players on demand.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link AndroidVideoPlayer}. Each get() builds a new instance from the providers.
 */
public final class AndroidVideoPlayer_Factory implements Factory<AndroidVideoPlayer> {
  private final Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  public AndroidVideoPlayer_Factory(Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    this.mediaSystemSharedContextProvider = mediaSystemSharedContextProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
  public AndroidVideoPlayer get() {
    // Java evaluates the arguments left to right, so the context provider runs first; if both
    // would throw, the context provider's failure is the one seen.
    return new AndroidVideoPlayer(mediaSystemSharedContextProvider.get(), qosCommunicationServiceProvider.get());
  }

  public static Factory<AndroidVideoPlayer> create(Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    return new AndroidVideoPlayer_Factory(mediaSystemSharedContextProvider, qosCommunicationServiceProvider);
  }
}
