/*
 * Background fetch that passes a URL's response stream straight to the subclass's
 * doWithInputStream without saving it, and returns whatever that produces. The URL comes from the
 * UrlCreator when there is one param, or is the second param when there are two.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class OnlyOnlineFinder extends AsyncTask<String, Void, Object>{
	protected UrlCreator urlCreator;
	protected Context context;

	public OnlyOnlineFinder(Context context) {
		this.context = context;
		this.urlCreator=new XmlUrlCreator(context);
	}

	@Override
	protected Object doInBackground(String... params) {
		String stringUrl;
		if(params.length<=1){
			stringUrl=urlCreator.getRemoteUrl(params[0]);
		}else{
			stringUrl=params[1];
		}
		try{
			Log.w("FILEFINDER", "Scarico: "+stringUrl);
			return downloadFile(stringUrl);	
		}catch(Exception e){
				processException(e);
				return null;
		}
	}
	
	protected Object downloadFile(String stringUrl) throws Exception {
		URL url = new URL(stringUrl);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    // 15-second read and connect limits; a timeout throws, and doInBackground turns it into
	    // null through processException.
	    conn.setReadTimeout(15000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    
	    // Any status other than 200 returns null without reading the body.
	    if(conn.getResponseCode()==HttpURLConnection.HTTP_OK ){
            return doWithInputStream(conn.getInputStream());
       } else 
          return null;
	}

	protected abstract Object doWithInputStream(InputStream inputStream);
	
	protected void processException(Exception e){
		Log.e(getClass().getName(), e.getMessage(), e);
	}
	
}
