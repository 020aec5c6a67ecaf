package com.amazon.avod.identity;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Grover and non-Grover third party devices share the same device type id (A43PXU4ZN2AL1),
 * so the account manager is used to tell them apart at run time.
 */
public class GroverUtils {
	private static final String GROVER_PACKAGE_NAME = "com.amazon.fv";
	private static final String AMAZON_ACCOUNT_TYPE = "com.amazon.account";

	/**
	 * Checks for the presence of a system authenticator for accessing Amazon account credentials.
	 */
	private static boolean hasAmazonAuthenticator(@Nonnull final Context context) {
		// Returns false when the account manager throws, returns null, or has no authenticator of
		// AMAZON_ACCOUNT_TYPE.
		boolean hasAuthenticator = false;

		final AuthenticatorDescription[] authenticatorTypes;
		try {
			authenticatorTypes = AccountManager.get(context).getAuthenticatorTypes();
		} catch (final RuntimeException e) {
			// Treat a failing account manager as having no authenticator installed.
			return hasAuthenticator;
		}
		
		if (authenticatorTypes == null) {
			return hasAuthenticator;
		}

		// Only the first authenticator of the matching type is checked. The loop stops there
		// whether or not its signature matches.
		for (final AuthenticatorDescription description : authenticatorTypes) {
			if (!AMAZON_ACCOUNT_TYPE.equals(description.type)) {
				continue;
			}

			final PackageManager packageManager = context.getPackageManager();
			final int signatureMatchResult =
					packageManager.checkSignatures(description.packageName, context.getPackageName());
			// The authenticator's package must be signed with the same certificate as this app.
			if (PackageManager.SIGNATURE_MATCH == signatureMatchResult) {
				hasAuthenticator = true;
			}
			if (!hasAuthenticator) {
				DLog.errorf("Account Manager account type match but central package signature check failed");
			}

			break;
		}

		return hasAuthenticator;
	}

	/**
	 * Checks whether Grover is installed by looking for an Amazon account authenticator
	 * signed with the same signature as this app.
	 *
	 * @param context The represented context
	 * @return true if Grover is installed on the device, false otherwise.
	 */
	public static boolean isGroverInstalled(@Nonnull final Context context) {
		Preconditions.checkNotNull(context, "context");
		return hasAmazonAuthenticator(context);
	}
}
