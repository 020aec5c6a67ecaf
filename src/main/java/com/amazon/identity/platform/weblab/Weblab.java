package com.amazon.identity.platform.weblab;

/**
 * The experiments the sign-in library takes part in. The treatment of an experiment is read from
 * the system property named after it; control ({@link Treatment#C}) when unset or unknown.
 */
public enum Weblab {
    MAP_MSHOP_ANDROID_CSM_METRICS("MAP_MSHOP_ANDROID_CSM_METRICS_1");

    /**
     * Treatments: control and the three variants.
     */
    public enum Treatment {
        C, T1, T2, T3
    }

    private final String mName;

    Weblab(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public Treatment getTreatment() {
        final String configured = System.getProperty("weblab." + mName);
        if (configured != null) {
            for (final Treatment treatment : Treatment.values()) {
                if (treatment.name().equalsIgnoreCase(configured)) {
                    return treatment;
                }
            }
        }
        return Treatment.C;
    }
}
