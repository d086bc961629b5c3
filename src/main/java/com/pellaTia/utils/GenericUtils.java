package com.pellaTia.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.google.zxing.integration.android.IntentIntegrator;
import com.pellaTia.apptc20.activities.CustomCaptureActivity;
import com.pellaTia.apptc20.activities.OrientationCaptureActivity;

import java.io.File;

public class GenericUtils {

	/**
	 * Mirror of pref com.pellaTia.apptc20.appMULTI.propagaUtenti: whoever writes the pref sets it too.
	 * When true the user file is shared by every event, in folder "0".
	 */
	public static boolean propagaUtenti = false;

	/**
	 * Prompt shown by CustomCaptureActivity.
	 */
	public static String barcodeMessage = "";

	/**
	 * files/("0" with propagaUtenti or for the app, idEvento ""; else idEvento)/dati_utente.xml, or null when it does not exist.
	 */
	public static File getFileUtente(Context context, String idEvento) {
		// A null idEvento is not "", so unless propagaUtenti is set the folder name becomes
		// "null".
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + (propagaUtenti || "".equals(idEvento) ? "0" : idEvento), "dati_utente.xml");
		return file.exists() ? file : null;
	}

	/**
	 * Scans from a fragment; the result comes to its onActivityResult with IntentIntegrator.REQUEST_CODE.
	 */
	public static void openCameraReader(Fragment fragment, String msg) {
		// The prompt is stored statically before the scan because the capture activity reads it
		// from here.
		barcodeMessage = msg;
		// The fragment path uses CustomCaptureActivity and the activity path uses
		// OrientationCaptureActivity. Both let the scanner rotate.
		IntentIntegrator.forFragment(fragment).setCaptureActivity(CustomCaptureActivity.class)
				.setPrompt(msg).setOrientationLocked(false).initiateScan();
	}

	/**
	 * Scans from an activity; the result comes to its onActivityResult with IntentIntegrator.REQUEST_CODE.
	 */
	public static void getBarcodeActivity(Activity activity, String msg) {
		barcodeMessage = msg;
		new IntentIntegrator(activity).setCaptureActivity(OrientationCaptureActivity.class)
				.setPrompt(msg).setOrientationLocked(false).initiateScan();
	}
}
