/*
 * Converts Bundles, Serializable values and collections of string maps to Base64 text and back by
 * marshalling them through an Android Parcel. Encoding writes into an obtained Parcel and
 * Base64-encodes its raw bytes; decoding Base64-decodes, unmarshalls into a fresh Parcel and
 * rewinds it before reading. Each public method recycles the Parcel it obtains, and null input
 * gives null.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class ParcelEncoder {

	private static final String TAG = ParcelEncoder.class.getName();

	private ParcelEncoder() {
	}

	public static String bundleToString(final Bundle bundle) {
		if (null == bundle) {
			return null;
		}

		final Parcel parcel = Parcel.obtain();

		try {
			parcel.writeBundle(bundle);
			return parcelToString(parcel);
		} finally {
			parcel.recycle();
		}
	}

	public static Collection<Map<String, String>> stringToCollection(final String string) {
		if (null == string) {
			return null;
		}

		final Parcel parcel = stringToParcel(string);
		if (null == parcel) {
			return null;
		}

		try {
			final Collection<Map<String, String>> returnCollection = (Collection<Map<String, String>>) parcel.readSerializable();
			return returnCollection;
		} finally {
			parcel.recycle();
		}
	}

	public static Bundle stringToBundle(final String string) {
		if (null == string) {
			return null;
		}

		Bundle bundle = null;

		// Unlike the other decoders, any exception here, such as bad Base64 or corrupt parcel
		// data, is logged and turned into a null result.
		try {
			final Parcel parcel = stringToParcel(string);

			if (null == parcel) {
				return null;
			}

			try {
				bundle = parcel.readBundle();
				return bundle;
			} finally {
				parcel.recycle();
			}
		} catch (Exception e) {
			DcpLog.logException(TAG, "Failed to deserialize parcel", e);
		}

		return bundle;
	}

	private static Parcel stringToParcel(final String string) {
		final byte[] bytes = Base64.decode(string, 0);
		if (null == bytes) {
			return null;
		} else {
			final Parcel parcel = Parcel.obtain();
			parcel.unmarshall(bytes, 0, bytes.length);
			// Unmarshalling leaves the data position at the end of the bytes, so it is reset to 0
			// before anything is read.
			parcel.setDataPosition(0);
			return parcel;
		}
	}

	public static Serializable stringToSerializable(final String string) {
		if (null == string) {
			return null;
		}

		final Parcel parcel = stringToParcel(string);

		try {
			return parcel.readSerializable();
		} finally {
			parcel.recycle();
		}
	}

	private static String parcelToString(final Parcel parcel) {
		return Base64.encodeToString(parcel.marshall(), 0);
	}

	public static String collectionToString(final Collection<Map<String, String>> collection) {
		if (null == collection) {
			return null;
		}

		final Parcel parcel = Parcel.obtain();

		try {
			// Each map is copied into a HashMap inside an ArrayList, so the written object is
			// Serializable whatever Map and Collection types the caller passed.
			final ArrayList<HashMap<String, String>> safeCollection = new ArrayList<HashMap<String, String>>();
			for (Map<String, String> map : collection) {
				safeCollection.add(new HashMap<String, String>(map));
			}
			parcel.writeSerializable(safeCollection);

			return parcelToString(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
