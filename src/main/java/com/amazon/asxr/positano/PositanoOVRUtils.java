package com.amazon.asxr.positano;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PositanoOVRUtils
{
	// OVR schemes and packages
	private static final String INTENT_EXTRA_PACKAGE 	= "intent_pkg";
	private static final String INTENT_EXTRA_URI 		= "uri";
	private static final String URI_SCHEME 				= "apk";
	private static final String URI_AUTHORITY_HOME 		= "com.oculus.vrshell.home";
	private static final String URI_AUTHORITY_BROWSER 	= "com.oculus.browser";
	private static final String INTENT_APPLICATION 		= "com.oculus.vrshell";
	private static final String INTENT_ACTIVITY 		= "com.oculus.vrshell.MainActivity";

	/**
	 * Every intent targets the vrshell main activity and carries this app's package name under
	 * "intent_pkg".
	 */
	private static Intent CreateIntent(Activity pActivity)
	{
		// create initial oculus browser intent
		Intent ret = new Intent();
		ret.setClassName(INTENT_APPLICATION, INTENT_ACTIVITY);

		// add extra package key/value pair
		ret.putExtra(	INTENT_EXTRA_PACKAGE,
						pActivity.getApplicationContext().getPackageName());

		// return intent
		return ret;
	}

	/**
	 * The apk: URI in the intent data chooses the target by authority. The path or URL travels
	 * separately in the "uri" extra.
	 */
	private static void ExecuteURIIntent(Activity pActivity, String pAuthority, String pURI)
	{
		// create uri
		Uri.Builder builder = new Uri.Builder();
		builder.scheme( URI_SCHEME )
				.authority( pAuthority );

		// create intent
		Intent intent = CreateIntent(pActivity);

		// place the uri inside the extras section of the intent
		intent.putExtra( INTENT_EXTRA_URI, pURI );

		// also place the uri as the intent data (this overrides any previous data)
		intent.setData(builder.build());

		// start
		pActivity.startActivity(intent);
	}

	/**
	 * The ID is appended as given, so "123" becomes "/item/123" for the home authority.
	 */
	public static void OpenStore(Activity pActivity, String pAppID)
	{
		// create & execute uri
		String uri = "/item/" + pAppID;
		ExecuteURIIntent(pActivity, URI_AUTHORITY_HOME, uri);
	}

	/**
	 * The URL goes unchanged into the extra, and only the authority selects the browser.
	 */
	public static void OpenURL(Activity pActivity, String pURL)
	{
		// create and execute uri
		ExecuteURIIntent(pActivity, URI_AUTHORITY_BROWSER, pURL);
	}
}
