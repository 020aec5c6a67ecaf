/*
 * Lists four places an install can come from, with static helpers that test a value by identity
 * against one constant each; a null argument yields false.
 */
package com.amazon.avod.app;

/**
 * Indicates where this application was installed from on the device.
 */
public enum InstallationSource {
	AMAZON_APP_STORE, GOOGLE_PLAY, SAMSUNG_GALAXY_APP_STORE, SYSTEM_FIRMWARE;
	
	public static boolean fromAmazonAppstore (final InstallationSource installationSource) {
		return (installationSource == AMAZON_APP_STORE);
	}

	public static boolean fromGalaxyAppStore (final InstallationSource installationSource) {
		return (installationSource == SAMSUNG_GALAXY_APP_STORE);
	}

	public static boolean fromGooglePlay (final InstallationSource installationSource) {
		return (installationSource == GOOGLE_PLAY);
	}
}
