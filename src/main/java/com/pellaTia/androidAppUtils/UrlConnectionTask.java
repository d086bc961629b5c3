/*
 * Base AsyncTask that GETs a URL in the background, passes the response stream to the subclass's
 * processResponse, and records CONNECTION_ERROR when anything throws. onPostExecute then shows
 * that status in a dialog if notityError is set and a context exists.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.Constants;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class UrlConnectionTask<P> extends AsyncTask<String, Integer, P>{
	protected Constants.Status status=Constants.Status.NO_ERROR;
	protected Context context;
	protected boolean notityError = false;

	public UrlConnectionTask(Context context) {
		this.context=context;
	}
	
	protected abstract P processResponse(InputStream inputStream);

	@Override
	protected P doInBackground(String... urls) {
		// Only the first non-null URL is fetched, because both success and failure return inside
		// the loop. For example, (null, "a b") fetches "a%20b".
		for(String urlToProcess:urls){
			if(urlToProcess==null){
				continue;
			}
			try {
				urlToProcess=urlToProcess.replace(" ", "%20");
				Log.w("TEST", urlToProcess);
				URL url = new URL(urlToProcess);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
					return processResponse(inputStream);		
				} finally {
					urlConnection.disconnect();
				} 
			} catch (Exception e) {
				processException(e);
				return null;
			}
		}
		return null;
	}

	protected void processException(Exception e){
		Log.e("ERROR", "connect", e);
		status=Constants.Status.CONNECTION_ERROR;
	}	
	
	@Override
	protected void onPostExecute(P result) {
		super.onPostExecute(result);
		if(notityError && context!=null){
			DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
		}
	}
	
}
