/*
 * Downloads a PDF through HttpToFileTask and, once the file is in place, asks another app to show
 * it with an ACTION_VIEW intent on the file's URI.
 */
package com.pellaTia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;

import java.io.File;
import java.lang.reflect.Method;

public class PdfViewer {

	/**
	 * Downloads the PDF into the event's external cache folder and opens it in the device's PDF viewer.
	 */
	public static void showPdf(final Context context, String url) {
		String idEvento = StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		// The file goes into a folder named after the event id under the external cache dir,
		// always with the name prova.pdf.
		new HttpToFileTask(context.getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "prova.pdf", context, false) {
			@Override
			protected void doWithFile(File file) throws Exception {
				// A null file opens nothing and shows no message.
				if (file != null) {
					Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
					pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (Build.VERSION.SDK_INT >= 24) {
						try {
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						context.startActivity(pdfIntent);
					} catch (ActivityNotFoundException e) {
						// Reached when no installed app handles application/pdf.
						Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute(url);
	}
}
