/*
 * Turns a JSON response body into a map from weblab name to ServiceAssignment. parse reads the
 * InvalidWeblabs object first and adds a placeholder for each name there, with null treatment and
 * version and no trigger. It then reads the Assignments object and builds each entry through
 * unwrapAssignment. An assignment for a name already listed as invalid replaces the placeholder,
 * because it is put later. Any JSON error, including either top-level object being absent, is
 * rethrown as an IOException, and no partial map is returned.
 */
package com.amazon.weblab.mobile.service;

import android.util.Log;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceAssignmentJSONParser {
	private static final String TAG = ServiceAssignmentJSONParser.class.getSimpleName();
	private static final String TREATMENT            = "Treatment";
	private static final String ALLOCATION_VERSION   = "AllocationVersion";
	private static final String MAY_TRIGGER          = "MayTrigger";
	private static final String ASSIGNMENTS          = "Assignments";
	private static final String INVALID_WEBLABS      = "InvalidWeblabs";

	static Map<String, ServiceAssignment> parse(final String responsePayload, final String weblabClientIdentifier)
			throws IOException {

		Map<String, ServiceAssignment> assignments = null;
		// A null payload yields an immutable empty map rather than an error, so callers can treat
		// a missing body as no assignments.
		if (responsePayload == null) {
			assignments = Collections.emptyMap();
		} else {
			String weblabName;
			try {
				assignments = new HashMap<String, ServiceAssignment>();

				final JSONObject jObject = new JSONObject(responsePayload);
				// getJSONObject throws when the key is absent or not an object, so a response
				// lacking InvalidWeblabs fails the whole parse, not just this section.
				final JSONObject invalidWeblabs = jObject.getJSONObject(INVALID_WEBLABS);

				final Iterator<String> i = invalidWeblabs.keys();
				while (i.hasNext()) {
					weblabName = i.next();
					String message = invalidWeblabs.getString(weblabName);
					// Generate the entry corresponding to an invalid weblab
					assignments.put(weblabName, new ServiceAssignment(weblabName, null, null, false));
					Log.e(TAG, "[ERROR] Invalid weblab detected: " + weblabName + " - " + message);
					MobileWeblabMetricTask.logMetric("ServiceResponseInvalidWeblab", weblabClientIdentifier);
					MobileWeblabMetricTask.logMetric("ServiceResponseInvalidWeblab:" + weblabName, weblabClientIdentifier);
				}

				final JSONObject jsonObjectAssignments = jObject.getJSONObject(ASSIGNMENTS);

				final Iterator<String> iterator = jsonObjectAssignments.keys();
				while (iterator.hasNext()) {
					weblabName = iterator.next();
					final JSONObject jsonAssignment = jsonObjectAssignments
							.getJSONObject(weblabName);
					final ServiceAssignment serviceAssignment = unwrapAssignment(weblabName, jsonAssignment);

					assignments.put(weblabName, serviceAssignment);
				}
			} catch (final JSONException e) {
				throw new IOException("Error parsing JSON.", e);
			}
		}
		return assignments;
	}

	/**
	 * Returns a ServiceAssignment based on a json object.
	 *
	 * @param weblabName of the assignment.
	 * @param jsonObject to unwrap assignment data.
	 * @return ServiceAssignment containing the assignment data.
	 */
	private static ServiceAssignment unwrapAssignment(String weblabName,
			final JSONObject jsonObject) throws JSONException {
		// Both keys must be present, but either may hold JSON null, which becomes a Java null
		// below; MayTrigger is read with getBoolean, so a missing or non-boolean value also fails
		// the parse.
		if (!jsonObject.has(TREATMENT)) {
			throw new JSONException(String.format(
					"Payload doesn't have Treatment for Weblab %s.",
					weblabName));
		}

		if (!jsonObject.has(ALLOCATION_VERSION)) {
			throw new JSONException(
					String.format(
							"Payload doesn't have AllocationVersion for Weblab %s.",
							weblabName));
		}

		final String version = jsonObject.isNull(ALLOCATION_VERSION) ? null
				: jsonObject.getString(ALLOCATION_VERSION);
		final String treatment = jsonObject.isNull(TREATMENT) ? null
				: jsonObject.getString(TREATMENT);

		return new ServiceAssignment(weblabName, treatment, version,
				jsonObject.getBoolean(MAY_TRIGGER));
	}
}
