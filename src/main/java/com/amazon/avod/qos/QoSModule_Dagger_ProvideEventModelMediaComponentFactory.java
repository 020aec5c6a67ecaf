/*
 * Supplies a MediaComponent for dependency injection: each get() takes a
 * QosEventModelMediaComponent from its provider and hands it to the module's
 * provideEventModelMediaComponent. A null result is rejected with NullPointerException. create
 * builds a factory, and the static proxy calls the module method without that check.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class QoSModule_Dagger_ProvideEventModelMediaComponentFactory implements Factory<MediaComponent> {
  private final QoSModule_Dagger module;
  private final Provider<QosEventModelMediaComponent> componentProvider;

  public QoSModule_Dagger_ProvideEventModelMediaComponentFactory(
      QoSModule_Dagger module, Provider<QosEventModelMediaComponent> componentProvider) {
    this.module = module;
    this.componentProvider = componentProvider;
  }

  @Override
  public MediaComponent get() {
    // A new component is fetched from the provider on every call, so this factory does no caching
    // of its own.
    return Preconditions.checkNotNull(
        module.provideEventModelMediaComponent(componentProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaComponent> create(
      QoSModule_Dagger module, Provider<QosEventModelMediaComponent> componentProvider) {
    return new QoSModule_Dagger_ProvideEventModelMediaComponentFactory(module, componentProvider);
  }

  /** Proxies {@link QoSModule_Dagger#provideEventModelMediaComponent(QosEventModelMediaComponent)}. */
  public static MediaComponent proxyProvideEventModelMediaComponent(
      QoSModule_Dagger instance, QosEventModelMediaComponent component) {
    // Unlike get(), this returns whatever the module returns, null included.
    return instance.provideEventModelMediaComponent(component);
  }
}
