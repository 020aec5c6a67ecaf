package com.amazon.avod.shadows;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of the application that stands in for a system class of the same name, which
 * devices provide from the given Android or FireOS version on; {@link ShadowPreconditions} checks
 * the running versions against it. By default the system class is never expected, and no version
 * is excepted.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ShadowsSystemClass {
    /** The Android SDK version from which the system class is expected. */
    int beforeAndroidVersion() default Integer.MAX_VALUE;

    /** The FireOS version from which the system class is expected. */
    float beforeFireOSVersion() default Float.MAX_VALUE;

    /** An Android SDK version on which the system class is expected; -1 for none. */
    int exceptAndroidVersion() default -1;

    /** A FireOS version on which the system class is expected; -1 for none. */
    float exceptFireOSVersion() default -1f;
}
