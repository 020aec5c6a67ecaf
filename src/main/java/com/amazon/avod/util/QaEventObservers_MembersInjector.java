/*
 * Fills the three observer fields of a QaEventObservers instance for Dagger's member injection.
 * The constructor or create stores one Provider per field. injectMembers then asks each provider
 * for a value and passes it to a matching static setter, which writes the field directly. The
 * static setters can also be called on their own to set a single field without a provider.
 */
package com.amazon.avod.util;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QaEventObservers_MembersInjector implements MembersInjector<QaEventObservers> {
  /**
   * Supplies the page-load observer; its get() is called once per injectMembers call.
   */
  private final Provider<QaEventObservers.PageLoadEventObserver> mPageLoadEventObserverProvider;

  private final Provider<QaEventObservers.ScreenChangeEventObserver> mScreenChangeEventObserverProvider;

  private final Provider<QaEventObservers.PlaybackUserInputReadyEventSignaler>
      mPlaybackUserInputReadyEventSignalerProvider;

  public QaEventObservers_MembersInjector(
      Provider<QaEventObservers.PageLoadEventObserver> mPageLoadEventObserverProvider,
      Provider<QaEventObservers.ScreenChangeEventObserver> mScreenChangeEventObserverProvider,
      Provider<QaEventObservers.PlaybackUserInputReadyEventSignaler> mPlaybackUserInputReadyEventSignalerProvider) {
    this.mPageLoadEventObserverProvider = mPageLoadEventObserverProvider;
    this.mScreenChangeEventObserverProvider = mScreenChangeEventObserverProvider;
    this.mPlaybackUserInputReadyEventSignalerProvider = mPlaybackUserInputReadyEventSignalerProvider;
  }

  /**
   * Same as calling the constructor, but returns the injector typed as the MembersInjector
   * interface.
   */
  public static MembersInjector<QaEventObservers> create(
      Provider<QaEventObservers.PageLoadEventObserver> mPageLoadEventObserverProvider,
      Provider<QaEventObservers.ScreenChangeEventObserver> mScreenChangeEventObserverProvider,
      Provider<QaEventObservers.PlaybackUserInputReadyEventSignaler> mPlaybackUserInputReadyEventSignalerProvider) {
    return new QaEventObservers_MembersInjector(mPageLoadEventObserverProvider,
        mScreenChangeEventObserverProvider, mPlaybackUserInputReadyEventSignalerProvider);
  }

  public static void injectMPageLoadEventObserver(
      QaEventObservers instance, QaEventObservers.PageLoadEventObserver mPageLoadEventObserver) {
    // Direct assignment works because the field is visible within this package. There is no null
    // check, so a null value is stored as given.
    instance.mPageLoadEventObserver = mPageLoadEventObserver;
  }

  public static void injectMPlaybackUserInputReadyEventSignaler(
      QaEventObservers instance,
      QaEventObservers.PlaybackUserInputReadyEventSignaler mPlaybackUserInputReadyEventSignaler) {
    instance.mPlaybackUserInputReadyEventSignaler = mPlaybackUserInputReadyEventSignaler;
  }

  public static void injectMScreenChangeEventObserver(
      QaEventObservers instance, QaEventObservers.ScreenChangeEventObserver mScreenChangeEventObserver) {
    instance.mScreenChangeEventObserver = mScreenChangeEventObserver;
  }

  @Override
  public void injectMembers(QaEventObservers instance) {
    // Fields are filled in a fixed order: page load, then screen change, then the playback
    // signaler. If a provider throws, the fields after it are not set.
    injectMPageLoadEventObserver(instance, mPageLoadEventObserverProvider.get());
    injectMScreenChangeEventObserver(instance, mScreenChangeEventObserverProvider.get());
    injectMPlaybackUserInputReadyEventSignaler(instance, mPlaybackUserInputReadyEventSignalerProvider.get());
  }
}
