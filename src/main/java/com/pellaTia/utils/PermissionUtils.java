/*
 * Checks a runtime permission and, when it is missing, starts the system request; the answer
 * arrives later in the activity's onRequestPermissionsResult with the matching request code.
 */
package com.pellaTia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

	public static final int CAMERA_REQ_CODE = 3;
	public static final int WRITE_EXTERNAL_STORAGE_REQ_CODE = 4;

	/**
	 * True when the camera may be used; otherwise asks for it (context must be an Activity) and returns false.
	 */
	public static boolean checkPermissionCAMERA(Context context) {
		// A Context that is not an Activity throws ClassCastException here.
		return checkPermission((Activity) context, Manifest.permission.CAMERA, CAMERA_REQ_CODE);
	}

	public static boolean checkPermissionWRITE_EXTERNAL_STORAGE(Activity activity) {
		return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_REQ_CODE);
	}

	private static boolean checkPermission(Activity activity, String permesso, int requestCode) {
		if (ContextCompat.checkSelfPermission(activity, permesso) == PackageManager.PERMISSION_GRANTED)
			return true;
		ActivityCompat.requestPermissions(activity, new String[]{permesso}, requestCode);
		// False only means that the request was started, not that it was refused.
		return false;
	}
}
