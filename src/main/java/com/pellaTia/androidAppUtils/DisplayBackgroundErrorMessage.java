/*
 * Shows a modal error alert for any status other than NO_ERROR. The text is the string resource
 * whose id Constants.messagesMap gives for that status.
 */
package com.pellaTia.androidAppUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pellaTia.apptc20.utils.Constants;

public class DisplayBackgroundErrorMessage {
	public static void displayErrorMessage(Context context, Constants.Status status) {
		// NO_ERROR shows nothing, so a caller can pass a task's final status without checking it
		// first.
		if (!status.equals(Constants.Status.NO_ERROR)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle("Error");
			String message = getErrorMessage(status, context);
			alertDialogBuilder.setMessage(message);

			// The dialog cannot be cancelled, so only the Ok button closes it.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialogBuilder.create().show();
		}
	}

	private static String getErrorMessage(Constants.Status status, Context context) {
		return context.getResources().getString(Constants.messagesMap.get(status));
	}
}
