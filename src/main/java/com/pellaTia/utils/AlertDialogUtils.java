package com.pellaTia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class AlertDialogUtils {

	public static void createToastAndShow(Context context, String testo) {
		Toast.makeText(context, testo, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the dialog; with fields, the first one takes the focus and the keyboard opens.
	 */
	public static void show(Context context, AlertDialog dialog, EditText... campi) {
		// With no fields, the dialog is shown without touching focus or keyboard.
		if (campi.length > 0) {
			// The window must get the soft input mode before show() so the keyboard opens with the
			// dialog.
			campi[0].requestFocus();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		dialog.show();
	}
}
