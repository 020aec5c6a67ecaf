// Stand-in for the crash reporting library's com.amazon.device.crashmanager.Domain (no registry serves it).
package com.amazon.device.crashmanager;

/**
 * Which crash collection stage reports belong to; kept with each report.
 */
public enum Domain {
    PROD,
    BETA,
    DEVO
}
