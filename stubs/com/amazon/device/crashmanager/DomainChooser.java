// Stand-in for the crash reporting library's com.amazon.device.crashmanager.DomainChooser (no registry serves it).
package com.amazon.device.crashmanager;

/**
 * Picks the {@link Domain} of crash reports.
 */
public interface DomainChooser {
    Domain chooseDomain();
}
