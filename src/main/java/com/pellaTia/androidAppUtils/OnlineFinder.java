/*
 * FileFinder variant that always tries the network first and falls back to an existing local copy
 * when the download fails. Only when neither works does it log the error and return null.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.Log;

import com.pellaTia.apptc20.datafetch.DataFetcher;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class OnlineFinder extends FileFinder {
	
	public OnlineFinder(Context context) {
		super(context);
	}
	
	@Override
	protected File doInBackground(String... params) {
		String stringUrl;
		File f;
		if(params.length<=1){
			stringUrl=urlCreator.getRemoteUrl(params[0]);
			f=urlCreator.getFileForSezione(params[0]);
		}else{
				// For "RICEVI_MESSAGGI", the second param is URL-encoded and appended to the
				// section URL. If encoding fails, the bare URL is used.
				if(params[0].compareTo("RICEVI_MESSAGGI")==0){
					try {
						stringUrl=urlCreator.getRemoteUrl(params[0])+DataFetcher.encodeURIComponent(params[1]);
					} catch (UnsupportedEncodingException e) {
						stringUrl=urlCreator.getRemoteUrl(params[0]);
						e.printStackTrace();
					}	
					f=urlCreator.getFileForSezione(params[0]);
				}else{
					stringUrl=params[1];
					f=new File(params[0]);
				}
		}
		
		try{
			Log.w("FILEFINDER", "Scarico il file: "+stringUrl+" in: "+f.toString());
			downloadFile(f, stringUrl);
			doWhenFileExists(f);
			return f;
		}catch(Exception e){
			// The fallback also calls doWhenFileExists, unlike FileFinder's cache path.
			if(f.exists()){
				Log.w("FILEFINDER", "Preso il file: "+stringUrl+" da: "+f.toString());
				doWhenFileExists(f);
				return f;
			}else{
				processException(e);
				return null;
			}
			
		}
	}
	
	@Override
	protected void doWhenFileExists(File f){
	}	
}
