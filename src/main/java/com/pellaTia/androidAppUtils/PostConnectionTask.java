/*
 * Sends params[1] as the request body to the URL in params[0]. On a 200 reply it hands the
 * response stream to processResponse; otherwise the result is null.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class PostConnectionTask<P> extends UrlConnectionTask<P>{
	
	public PostConnectionTask(Context context) {
		super(context);
	}


	@Override
	protected P doInBackground(String... params) {
		String urlString=params[0];
		String postArguments=params[1];
		// A null URL or body returns null with no network access and no status change.
		if(urlString==null){
			return null;
		}
		if(postArguments==null){
			return null;
		}
		
		try {
			HttpURLConnection urlConnection;
			URL url;
			String url2=urlString;
			// Only spaces are escaped, as %20, in both the URL and the body.
			url2=url2.replace(" ", "%20");
			String postArguments2=postArguments;
			postArguments2=postArguments2.replace(" ", "%20");
			url = new URL(url2);
			urlConnection = (HttpURLConnection) url.openConnection();
			try {
				// setDoOutput makes HttpURLConnection send a POST. Chunked mode with 0 uses the
				// default chunk length, so the body is streamed without a known size.
				urlConnection.setDoOutput(true); 
				urlConnection.setChunkedStreamingMode(0);
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			    writer.write(postArguments2);
			    writer.flush();
			    writer.close();
			    out.close();
			    urlConnection.connect();
				// A non-200 reply returns null without calling processException, so status stays
				// NO_ERROR and no dialog is shown.
				if(urlConnection.getResponseCode()!=200){
					return null;
		        }
		        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
		        return processResponse(inputStream);  	
			}catch (Exception e) {
				processException(e);
				return null;
			} finally {
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			processException(e);
			return null;
		}
	}

}
