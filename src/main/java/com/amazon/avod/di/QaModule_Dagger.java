/*
 * Supplies the default QA bindings: a pass-through HTTP interceptor wrapper, and a
 * QaEventObservers.LoggingEventObserver for each of the three observer roles. Every provide method
 * builds a new object on each call, so no two callers share an instance.
 */
package com.amazon.avod.di;

import com.amazon.avod.util.HttpInterceptorWrapper;
import com.amazon.avod.util.PassThroughHttpInterceptorWrapper;
import com.amazon.avod.util.QaEventObservers;

import dagger.Provides;

@dagger.Module
public class QaModule_Dagger {

    @Provides
    public HttpInterceptorWrapper provideHttpInterceptorWrapper() {
        return new PassThroughHttpInterceptorWrapper();
    }

    @Provides
    public QaEventObservers.PageLoadEventObserver provideQaPageLoadEventObserver() {
        return new QaEventObservers.LoggingEventObserver("");
    }

    @Provides
    public QaEventObservers.ScreenChangeEventObserver provideQaScreenChangeEventObserver() {
        return new QaEventObservers.LoggingEventObserver("");
    }

    @Provides
    public QaEventObservers.PlaybackUserInputReadyEventSignaler provideQaPlaybackUserInputReadyEventSignaler() {
        return new QaEventObservers.LoggingEventObserver("");
    }
}
