package com.amazon.identity.platform.metric;

/**
 * Whether the library records metrics: only where the client metrics library is present, and not
 * when the system property "com.amazon.identity.metrics.disabled" is true.
 */
final class MetricsConfiguration {
    private static final boolean METRICS_LIBRARY_PRESENT = isClassPresent("com.amazon.client.metrics.AndroidMetricsFactoryImpl");

    private MetricsConfiguration() {
    }

    static boolean isMetricsEnabled() {
        return METRICS_LIBRARY_PRESENT && !Boolean.getBoolean("com.amazon.identity.metrics.disabled");
    }

    private static boolean isClassPresent(final String className) {
        try {
            Class.forName(className, false, MetricsConfiguration.class.getClassLoader());
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }
}
