/*
 * Decides in the background whether a URL may be opened, then opens it on the UI thread.
 * doInBackground checks the page with an HTTP request only when fCheckUrl is "1" and passes in
 * every other case. onPostExecute then opens the URL in an external viewer through an ACTION_VIEW
 * intent, or in the app through the subclass's goToWebPageFragment. If the check failed, it shows
 * the selected Sezione's error message in a dialog. Both steps read the url field, so setUrl
 * affects a run only if it is called before execute.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class OpenUrlTask extends AsyncTask<Object, Object, Boolean> {

	private final String fCheckUrl;
	private final String fLinkEsterni;
	private final Sezione selected;
	private final String fRememberBarcode;
	private final Activity activity;
	private String url;
	private String barcodeMessage;

	public OpenUrlTask(Activity activity, String url, String fLinkEsterni,
			String fCheckUrl, Sezione selected, String fRememberBarcode,
			String barcodeMessage) {
		this.url = url;
		this.activity=activity;
		this.fCheckUrl = fCheckUrl;
		this.fLinkEsterni = fLinkEsterni;
		this.selected = selected;
		this.fRememberBarcode = fRememberBarcode;
		this.barcodeMessage = barcodeMessage;
	}

	@Override
	protected Boolean doInBackground(Object... url) {

		boolean checkOK = false;

		// CONTROLLO ESISTENZA PAGINA?
		if (fCheckUrl != null && "1".equals(fCheckUrl))
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(this.url)
						.openConnection();
				c.setConnectTimeout(2000);
				c.connect();
				if (c.getResponseCode() == 200) {
					checkOK = true;
				}
			} catch (IOException e) {
				checkOK = false;
			}
		else
			checkOK = true;

		return checkOK;
	}

	@Override
	protected void onPostExecute(Boolean pageOK) {
		// Any fLinkEsterni value other than null, "" or "0" (for example "1") opens the URL
		// outside the app; those three values show it inside the app.
		if (pageOK) {
			if (fLinkEsterni != null && !"".equals(fLinkEsterni)
					&& !"0".equals(fLinkEsterni)) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(i);
			} else {
				goToWebPageFragment();
			}
		} else {
			// The stored error message may contain HTML, which fromHtml turns into plain text for
			// the dialog.
			String message = Html.fromHtml(selected.getError_message())
					.toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message);
			builder.setNeutralButton(
					activity.getResources().getString(
							R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							if (dialog != null)
								dialog.cancel();
						}
					});
			builder.create().show();
		}
	}

	protected abstract void goToWebPageFragment();
	
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getfRememberBarcode() {
		return fRememberBarcode;
	}

	public String getfLinkEsterni() {
		return fLinkEsterni;
	}

	public String getBarcodeMessage() {
		if(barcodeMessage==null)
			return "";
		return barcodeMessage;
	}

	public String getfCheckUrl() {
		return fCheckUrl;
	}

}
