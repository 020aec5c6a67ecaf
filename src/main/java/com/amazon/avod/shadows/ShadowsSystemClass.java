package com.amazon.avod.shadows;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of the app that stands in for a system class on the OS versions that lack it;
 * {@link ShadowPreconditions} checks the running versions against these bounds.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ShadowsSystemClass {
    /**
     * @return the Android SDK version from which the system class exists (by default: none)
     */
    int beforeAndroidVersion() default Integer.MAX_VALUE;

    /**
     * @return the FireOS version from which the system class exists (by default: none)
     */
    float beforeFireOSVersion() default Float.MAX_VALUE;

    /**
     * @return an Android SDK version on which the system class is missing although expected (by default: none)
     */
    int exceptAndroidVersion() default -1;

    /**
     * @return a FireOS version on which the system class is missing although expected (by default: none)
     */
    float exceptFireOSVersion() default -1f;
}
