// Stand-in for the crash reporting library's com.amazon.device.crashmanager.CrashDetectionHelper (no registry serves it).
// Reports are written to the application's files and the crash is printed to the log; nothing is uploaded.
package com.amazon.device.crashmanager;

import android.content.Context;
import android.util.Log;

import com.amazon.device.utils.OAuthHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Catches uncaught exceptions and writes a crash report per crash into "crash_reports" under the
 * application's files directory, prints it to the log as the device's default handler does, then hands the crash
 * on to the handler that was installed before.
 */
public final class CrashDetectionHelper implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashDetectionHelper";
    private static final String REPORT_DIRECTORY = "crash_reports";
    /** The tag under which the device's default handler logs a crash. */
    private static final String RUNTIME_TAG = "AndroidRuntime";

    private final String mDeviceType;
    private final String mDeviceSerialNumber;
    private final Domain mDomain;
    private final File mReportDirectory;
    private final Thread.UncaughtExceptionHandler mPrevious;

    private CrashDetectionHelper(final String deviceType, final String deviceSerialNumber, final Domain domain,
                                 final File reportDirectory, final Thread.UncaughtExceptionHandler previous) {
        mDeviceType = deviceType;
        mDeviceSerialNumber = deviceSerialNumber;
        mDomain = domain;
        mReportDirectory = reportDirectory;
        mPrevious = previous;
    }

    /**
     * Installs crash detection for this process.
     *
     * @param oAuthHelper kept for uploads, which this device does not make
     * @param metricsFactory the metrics factory of the caller; crash counts are not reported
     * @param detectNativeCrashes whether native crashes would be collected; only Java crashes are
     */
    public static CrashDetectionHelper setUpCrashDetection(final String deviceType, final String deviceSerialNumber,
                                                           final OAuthHelper oAuthHelper, final Object metricsFactory,
                                                           final DomainChooser domainChooser, final Context context,
                                                           final boolean detectNativeCrashes) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final CrashDetectionHelper helper = new CrashDetectionHelper(deviceType, deviceSerialNumber,
                domainChooser.chooseDomain(), new File(context.getFilesDir(), REPORT_DIRECTORY),
                previous instanceof CrashDetectionHelper ? ((CrashDetectionHelper) previous).mPrevious : previous);
        Thread.setDefaultUncaughtExceptionHandler(helper);
        return helper;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        Log.e(RUNTIME_TAG, "FATAL EXCEPTION: " + thread.getName(), throwable);
        try {
            writeReport(thread, throwable);
        } catch (final IOException | RuntimeException e) {
            Log.e(TAG, "Could not write the crash report", e);
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }

    File writeReport(final Thread thread, final Throwable throwable) throws IOException {
        if (!mReportDirectory.isDirectory() && !mReportDirectory.mkdirs()) {
            throw new IOException("Cannot create " + mReportDirectory);
        }
        final StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        final String report = "Domain: " + mDomain + "\nDeviceType: " + mDeviceType
                + "\nDeviceSerialNumber: " + mDeviceSerialNumber + "\nThread: " + thread.getName()
                + "\nTime: " + System.currentTimeMillis() + "\n\n" + trace;
        final File file = new File(mReportDirectory, "crash-" + System.currentTimeMillis() + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
