/*
 * Background task that returns a local file for a section name, or for an explicit path and URL,
 * downloading it when it is missing or when force is set. The URL and target file come from a
 * UrlCreator, by default an XmlUrlCreator built from the context and an optional section.
 * doInBackground returns a cached file without network access; otherwise it calls downloadFile and
 * then the doWhenFileExists hook. Subclasses override onPostExecute, doWhenFileExists or
 * processException to use the result. Failures are logged and give null.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileFinder extends AsyncTask<String, Void, File>{
	protected UrlCreator urlCreator;
	protected Context context;
	/**
	 * When true, an existing file is ignored and fetched again.
	 */
	protected Boolean force = false;

	public FileFinder(Context context) {
		this.context = context;
		this.urlCreator=new XmlUrlCreator(context);
	}

	public FileFinder(Context context, UrlCreator urlCreator) {
		this.context = context;
		this.urlCreator = urlCreator;
	}

	public FileFinder(Context context, Boolean force) {
		this.context = context;
		this.urlCreator=new XmlUrlCreator(context);
		this.force = force;
	}

	public FileFinder(Context context, String sezione) {
		this.context = context;
		this.urlCreator=new XmlUrlCreator(context, sezione);
	}
	
	public FileFinder(Context context, String sezione, Boolean force) {
		this.context = context;
		this.urlCreator=new XmlUrlCreator(context, sezione);
		this.force = force;
	}

	@Override
	protected File doInBackground(String... params) {
		String stringUrl;
		File f;
		// With one param, it is a section name resolved through urlCreator. With two, the local
		// path comes first and the remote URL second.
		if(params.length<=1){
			stringUrl=urlCreator.getRemoteUrl(params[0]);
			f=urlCreator.getFileForSezione(params[0]);
		}else{
			stringUrl=params[1];
			f=new File(params[0]);
		}
		// The cache check comes first, so with force false any existing file is returned as is,
		// and doWhenFileExists runs only after a fresh download.
		if(!force && f!=null && f.exists()){
			Log.w("FILEFINDER", "Preso il file: "+stringUrl+" da: "+f.toString());
			return f;
		}else{
			try{
				Log.w("FILEFINDER", "Scarico il file: "+stringUrl+" in: "+f.toString());
				downloadFile(f, stringUrl);
				doWhenFileExists(f);
				return f;
			}catch(Exception e){
				processException(e);
				return null;
			}
		}
	}
	
	/**
	 * Errors inside the transfer are thrown out of this method, so the caller reports them and
	 * returns null. The bytes go to a temporary file that replaces f only once it is whole, so a
	 * reader never finds a partial f.
	 */
	protected void downloadFile(File f, String stringUrl) throws Exception {
		Log.w(this.getClass().toString(), "connessione a url: " + stringUrl);
		URL url = new URL(stringUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		File parziale = null;
		try {
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			// The parent directory must exist before createTempFile can create the partial file in
			// it.
			f.getParentFile().mkdirs();
			// The suffix gives a short name, such as a row id, the three characters a prefix needs.
			parziale = File.createTempFile(f.getName() + ".part", null, f.getParentFile());
			FileOutputStream fileOutputStream = new FileOutputStream(parziale);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, length);
			}
			fileOutputStream.close();
			if (!parziale.renameTo(f))
				throw new IOException("Impossibile sostituire " + f);
		} finally {
			urlConnection.disconnect();
			// After a successful rename the partial path no longer exists, so this delete only
			// removes what is left after a failed transfer.
			if (parziale != null)
				parziale.delete();
		}
	}
	
	/**
	 * Hook run on the background thread after a fresh download; empty here.
	 */
	protected void doWhenFileExists(File f){
	}

	protected void processException(Exception e){
		Log.e(getClass().getName(), e.getMessage(), e);
	}
}
