// Stands in for Android's runtime (ART) at one method of the app, PositanoApplication.setFinalStaticField, in
// Robolectric runs. The method clears the final bit through Field's "accessFlags", a member that only Android's
// runtime has; on the JVM the lookup fails and the start would stop there. Robolectric instruments
// PositanoApplication (robolectric.properties names this shadow) and calls this method in its place: it writes the
// static field by the JVM's own reflection. The app's code is left as it is. As the shadow of an Application it extends
// Robolectric's ShadowApplication, which the rest of Robolectric expects of it.
package com.amazon.asxr.positano;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

@Implements(className = "com.amazon.asxr.positano.PositanoApplication", isInAndroidSdk = false)
public class ShadowPositanoApplication extends ShadowApplication {
    /**
     * Writes {@code value} into the static field {@code fieldName} of {@code clazz}. The JVM writes fields that
     * are not final (aapt makes the resource ids of R so); a final one is refused with the
     * {@link IllegalAccessException} that the caller reports, as a missing field is with NoSuchFieldException.
     */
    @Implementation
    protected static void setFinalStaticField(Class<?> clazz, String fieldName, Object value)
            throws ReflectiveOperationException {
        final Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
