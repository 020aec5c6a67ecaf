/*
 * Lets Unity code check and request the microphone-recording runtime permission, and sends the
 * outcome as a string message to a Unity GameObject. A request can end early: below Android M, or
 * if the permission is already held, PERMISSION_GRANTED is sent at once. Otherwise a view-less
 * InnerFragment is added to the activity. It asks for the permission in onStart, reports the
 * result in onRequestPermissionsResult and then removes itself.
 */
package com.amazon.asxr.positano;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PositanoRuntimePermission {
	/**
	 * Only permissions in this array can be requested, and a permission's index is its request
	 * code, so RECORD_AUDIO uses code 0.
	 */
	private static final String[] permissionsArr = new String[] {
			Manifest.permission.RECORD_AUDIO
	};

	private static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestJavaCallback";
	private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "PositanoRuntimePermission";
	public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
	public static final String PERMISSION_DENIED = "PERMISSION_DENIED";

	private static int getPermissionCode(String permission) {
		for (int i = 0; i < permissionsArr.length; i++) {
			if (permission.equals(permissionsArr[i])) {
				return i;
			}
		}
		return -1;
	}

	public static void UnitySendMessage(String message) {
		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, message);
	}

	/**
	 * Below Android M, permissions are granted at install time, so GRANTED is returned without any
	 * check.
	 */
	public static int checkPermission(Activity currentActivity, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				currentActivity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			return PackageManager.PERMISSION_DENIED;
		} else {
			return PackageManager.PERMISSION_GRANTED;
		}
	}
	public static void requestPermission(Activity currentActivity, String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			UnitySendMessage(PERMISSION_GRANTED);
			return;
		}

		// A permission that is not in permissionsArr returns here without sending any message to
		// Unity.
		if (getPermissionCode(permission) == -1) {
			return;
		}
		else if (currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			UnitySendMessage(PERMISSION_GRANTED);
			return;
		}

		FragmentManager fragmentManager = currentActivity.getFragmentManager();
		Fragment myFragment = new InnerFragment(permission, fragmentManager);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Container id 0 attaches the fragment without placing it in any view; it exists only to
		// receive the permission result.
		fragmentTransaction.add(0, myFragment);
		fragmentTransaction.commit();
	}
	public static class InnerFragment extends Fragment {
		String permission;
		int PERMISSIONS_REQUEST_CODE;
		FragmentManager fragmentManager;

		public InnerFragment(String permission, FragmentManager fragmentManager) {
			this.PERMISSIONS_REQUEST_CODE = getPermissionCode(permission);
			this.permission = permission;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public void onStart() {
			super.onStart();
			if (PERMISSIONS_REQUEST_CODE != -1) {
				requestPermissions(new String[] { permission }, PERMISSIONS_REQUEST_CODE);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode,
											   String[] permissions,int[] grantResults) {
			if (requestCode == PERMISSIONS_REQUEST_CODE) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					UnitySendMessage(PERMISSION_GRANTED);
				} else {
					UnitySendMessage(PERMISSION_DENIED);
				}
				// The fragment removes itself once the result is delivered; results with any other
				// request code are ignored.
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(this);
				fragmentTransaction.commit();
			}
		}
	}
}
