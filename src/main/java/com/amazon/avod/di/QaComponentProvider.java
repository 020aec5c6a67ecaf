package com.amazon.avod.di;

import com.amazon.avod.qahooks.QaSettings;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/*
 * Manages QA-specific components.
 */
public class QaComponentProvider {
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * volatile, so a module set on one thread is seen by components built later on any thread.
     * Components that already exist keep their old module.
     */
    private volatile QaModule_Dagger mQaModule_dagger = new QaModule_Dagger();
    
    public static QaComponentProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Create a new QaComponent from the current QA module.
     */
    @Nonnull
    public QaComponent newQaComponent() {
      // The module is read once per call, so each component is bound to the module that was
      // current at build time.
      return DaggerQaComponent.builder()
              .qaModule_Dagger(mQaModule_dagger)
              .build();
    }

    /**
     * Special override API which enables test code to replace the QA module used to build
     * new QaComponents. Ignored unless the app mode supports QA. Not meant to be used by regular
     * application code.
     */
    public void setQaModuleOverride(@Nonnull final QaModule_Dagger qaModuleOverride) {
        // Outside QA-capable app modes the override is logged and dropped, and the default module
        // stays in place.
        if (!QaSettings.getInstance().getAppMode().supportsQa()) {
            DLog.logf("Only test code can perform this action.");
            return;
        }

        DLog.logf("Setting diModule from test package: %s", qaModuleOverride.toString());
        mQaModule_dagger = Preconditions.checkNotNull(qaModuleOverride, "qaModuleOverride");
    }
    
    private static final class SingletonHolder {
        /**
         * Created on the first getInstance() call.
         */
        public static final QaComponentProvider INSTANCE = new QaComponentProvider();
    }
}
