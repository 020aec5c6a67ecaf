/*
 * Implements QaComponent by delegating to one QaModule_Dagger. The builder supplies the module, or
 * a new default one when none was set, and the component calls the module's provide methods on
 * demand. Injecting a QaEventObservers fills three observer fields in turn, and
 * provideHttpInterceptorWrapper asks the module again on each call. A null from the module throws
 * NullPointerException with a fixed message.
 */
package com.amazon.avod.di;

import com.amazon.avod.util.HttpInterceptorWrapper;
import com.amazon.avod.util.QaEventObservers;
import com.amazon.avod.util.QaEventObservers_MembersInjector;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.Preconditions;

public final class DaggerQaComponent implements QaComponent {
  private QaModule_Dagger qaModule_Dagger;

  private DaggerQaComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for a builder with no module set, so build() falls back to a new default module.
   */
  public static QaComponent create() {
    return new Builder().build();
  }

  private void initialize(final Builder builder) {
    this.qaModule_Dagger = builder.qaModule_Dagger;

  }

  @Override
  @CanIgnoreReturnValue
  public QaEventObservers injectEventObservers(QaEventObservers qaEventObservers) {
    return injectQaEventObservers(qaEventObservers);
  }

  @CanIgnoreReturnValue
  private QaEventObservers injectQaEventObservers(QaEventObservers instance) {
    // Each injection asks the module again, so with the default module every injected
    // QaEventObservers gets new observer objects rather than shared ones.
    QaEventObservers_MembersInjector.injectMPageLoadEventObserver(
        instance, Preconditions.checkNotNull(
            qaModule_Dagger.provideQaPageLoadEventObserver(),
            "Cannot return null from a non-@Nullable @Provides method"));
    QaEventObservers_MembersInjector.injectMScreenChangeEventObserver(
        instance, Preconditions.checkNotNull(
            qaModule_Dagger.provideQaScreenChangeEventObserver(),
            "Cannot return null from a non-@Nullable @Provides method"));
    QaEventObservers_MembersInjector.injectMPlaybackUserInputReadyEventSignaler(
        instance, Preconditions.checkNotNull(
            qaModule_Dagger.provideQaPlaybackUserInputReadyEventSignaler(),
            "Cannot return null from a non-@Nullable @Provides method"));
    return instance;
  }

  @Override
  public HttpInterceptorWrapper provideHttpInterceptorWrapper() {
    return Preconditions.checkNotNull(
        qaModule_Dagger.provideHttpInterceptorWrapper(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static final class Builder {
    private QaModule_Dagger qaModule_Dagger;

    private Builder() {
    }

    public QaComponent build() {
      if (qaModule_Dagger == null) {
        this.qaModule_Dagger = new QaModule_Dagger();
      }
      return new DaggerQaComponent(this);
    }

    public Builder qaModule_Dagger(QaModule_Dagger qaModule_Dagger) {
      // Rejects null at once; a module passed here replaces the default that build() would
      // otherwise create.
      this.qaModule_Dagger = Preconditions.checkNotNull(qaModule_Dagger);
      return this;
    }
  }
}
