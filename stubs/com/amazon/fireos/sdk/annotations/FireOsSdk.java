// Stand-in for the device SDK's annotation com.amazon.fireos.sdk.annotations.FireOsSdk (no registry serves it).
package com.amazon.fireos.sdk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member as part of the device SDK's public surface. Documentation only.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface FireOsSdk {
}
