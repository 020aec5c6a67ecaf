package com.amazon.avod.di;

import com.amazon.avod.util.HttpInterceptorWrapper;
import com.amazon.avod.util.QaEventObservers;

import dagger.Component;

/**
 * Dagger component of the QA hooks: the HTTP interceptor wrapper and the QA event observers.
 */
@Component(modules = QaModule_Dagger.class)
public interface QaComponent {
    /**
     * Injects the QA event observers' fields.
     *
     * @return the instance given
     */
    QaEventObservers injectEventObservers(QaEventObservers qaEventObservers);

    HttpInterceptorWrapper provideHttpInterceptorWrapper();
}
