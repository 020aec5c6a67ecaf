// Stand-in for com.amazon.fireos.sdk.annotations.FireOsSdk of the FireOS SDK, which no package
// registry serves. Written from the callers in this project: it marks API of the device SDK.
package com.amazon.fireos.sdk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that belongs to the FireOS SDK's API.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface FireOsSdk {
}
