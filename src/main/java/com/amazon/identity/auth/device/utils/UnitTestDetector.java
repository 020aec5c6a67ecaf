package com.amazon.identity.auth.device.utils;

import com.amazon.identity.auth.device.api.MAPInit;

public final class UnitTestDetector {

    private static final String TAG = UnitTestDetector.class.getName();
    private static final boolean runningInTest;

    private UnitTestDetector() {

    }

    static {
        runningInTest = detectUnitTestRuntime();
    }

    /**
     * Are we currently running in a unit test? This always returns false
     * while running in a functional test.
     * 
     * @return true if unit test, false otherwise
     */
    public static boolean isUnitTest() {
        return runningInTest && (!MAPInit.isRunningInFunctionalTest());
    }

    // A unit test is detected by the presence of both marker classes on the classpath
    private static boolean detectUnitTestRuntime() {
        try {
            Class.forName("android.test.mock.MockContext");
            Class.forName("com.amazon.identity.auth.unittest.IsRunningInUnitTest");
            DcpLog.log(TAG, "Is running in unit test!");
            return true;
        } catch (ClassNotFoundException e) {
        }

        return false;
    }

}
