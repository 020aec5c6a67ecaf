package com.amazon.avod.acos;

import com.amazon.avod.util.DLog;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;

/**
 * A helper class that kills this process if it is running as a user other than the current user,
 * if the platform supports it.
 */
public final class BackgroundApplicationInstanceKiller {

    /**
     * Construction is disallowed because all of the functionality on this class is static.
     */
    private BackgroundApplicationInstanceKiller() {
    }

    /**
     * The exception is logged and not rethrown, so the caller continues as if no other user were
     * active.
     */
    private static void handleSecurityException(final SecurityException e) {
        // If we don't have permissions to call these methods, there's no benefit to throwing. Ensure that developers
        // know they're missing permissions that are required for this to do anything at all.
        DLog.devf("Could not call ActivityManager#getCurrentUser or UserHandle#myUserId. If this is a platform that "
                + "utilizes multiple users, system permissions INTERACT_ACROSS_USERS and MANAGE_USERS must be added to "
                + "the manifest.");
    }

    @SuppressFBWarnings(value = "DM_EXIT", justification = "We really need the app dead here.")
    public static void killApplicationIfBackgroundUser() {
        try {
            // Both methods are hidden platform APIs, so they are reached through reflection.
            final Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
            final Method getCurrentUserMethod = activityManagerClass.getDeclaredMethod("getCurrentUser");
            // The argument is null because getCurrentUser is a static method. The boxed Integer
            // result is unwrapped.
            final int currentUserId = ((Integer) getCurrentUserMethod.invoke(null)).intValue();

            final Class<?> userHandleClass = Class.forName("android.os.UserHandle");
            final Method myUserIdMethod = userHandleClass.getDeclaredMethod("myUserId");
            final int myUserId = ((Integer) myUserIdMethod.invoke(null)).intValue();

            // The process exits only when the IDs differ; when they match, the method returns
            // normally.
            if (myUserId != currentUserId) {
                DLog.logf("This application instance is running as user ID %d, and %d is the current user ID. "
                        + "This instance is being killed.", myUserId, currentUserId);
                System.exit(0);
            }
        } catch (final SecurityException e) {
            handleSecurityException(e);
        } catch (final RuntimeException e) {
            // Runtime exceptions reach the caller as-is.
            throw e;
        } catch (final Exception e) {
            // Reflection failed; unwrap the cause thrown by the invoked method, if any.
            final Throwable cause = e.getCause();
            // Only an exception thrown inside the invoked method arrives wrapped with a cause. A
            // missing class or method has no cause and falls through to the log below.
            if (cause instanceof SecurityException) {
                handleSecurityException((SecurityException) cause);
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                // This logs the failure and returns without killing the process.
                DLog.exceptionf(e,  "Could not call getCurrentUser or myUserId, will not exit.");
            }
        }
    }
}
