package com.amazon.avod.media.framework.platform;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.avod.util.DLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds the screen size with width always the larger side, whatever the orientation. Both values
 * are 0 until intialize is called.
 */
public class DeviceConfiguration {

    private int mScreenWidth;
    private int mScreenHeight;
    private static final String PRIVATE_METHOD_GETMETRICS = "getRealMetrics";

    @SuppressWarnings("deprecation")
    private void updateDeviceConfigurationAPI1(final Display iDisplay) {
        /*
         *  Uses the deprecated Display getWidth and getHeight methods,
         *  which are still available for use.
         */
        setWidthHeight(iDisplay.getWidth(), iDisplay.getHeight());
    }

    private void updateDeviceConfigurationAPI15(final Display iDisplay) {
        /*
         * Calls getRealMetrics through reflection, which also counts the size used by the Navigation Bars.
         * If the method can't be found or invoked, the values set before are kept.
         */
        final DisplayMetrics tmetrics = new DisplayMetrics();
        Method tmethod = null;

        // Get reference to getRealMetrics method
        try {
            // getMethod finds only public methods. If lookup fails, the width and height set
            // earlier are kept.
            tmethod = iDisplay.getClass().getMethod(PRIVATE_METHOD_GETMETRICS, new Class[] {
                    DisplayMetrics.class
            });
        } catch (final SecurityException e) {
            DLog.exceptionf(e, "Could not get %s method using reflection", PRIVATE_METHOD_GETMETRICS);
        } catch (final NoSuchMethodException e) {
            DLog.exceptionf(e, "Could not get %s method using reflection", PRIVATE_METHOD_GETMETRICS);
        }

        // Now invoke getRealMetrics
        if (tmethod != null) {
            try {
                tmethod.invoke(iDisplay, tmetrics);
                // These real metrics also count the navigation bar area, so they can be larger
                // than the getWidth and getHeight values.
                setWidthHeight(tmetrics.widthPixels, tmetrics.heightPixels);
            } catch (final IllegalArgumentException e) {
                DLog.exceptionf(e, "Could not invoke %s method using reflection", PRIVATE_METHOD_GETMETRICS);
            } catch (final IllegalAccessException e) {
                DLog.exceptionf(e, "Could not invoke %s method using reflection", PRIVATE_METHOD_GETMETRICS);
            } catch (final InvocationTargetException e) {
                DLog.exceptionf(e, "Could not invoke %s method using reflection", PRIVATE_METHOD_GETMETRICS);
            }
        }
    }

    /**
     * @return Height of the device in Landscape mode.
     */
    public int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * @return Width of the device in Landscape mode.
     */
    public int getScreenWidth() {
        return mScreenWidth;
    }

    public void intialize(final Context context) {
        final WindowManager tWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display tDisplay = tWindowManager.getDefaultDisplay();

        // Order matters. The first call always sets a size, and the reflective call overwrites it
        // only when getRealMetrics can be found and invoked.
        updateDeviceConfigurationAPI1(tDisplay);
        updateDeviceConfigurationAPI15(tDisplay);
        DLog.logf("DeviceConfiguration Width=%d, Height=%d", mScreenWidth, mScreenHeight);
    }

    /*
     * set width and height
     * width always set to the higher value and height to the lower
     */
    private void setWidthHeight(final int iWidth, final int iHeight) {
        // Example: 1080 wide by 1920 high is stored as width 1920, height 1080. Equal sides take
        // the else branch with the same result.
        if (iWidth > iHeight) {
            this.mScreenWidth = iWidth;
            this.mScreenHeight = iHeight;
        } else {
            this.mScreenWidth = iHeight;
            this.mScreenHeight = iWidth;
        }
    }
}
