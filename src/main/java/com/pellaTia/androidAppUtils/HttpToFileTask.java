package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the response body to dirPath/fileName, then passes the file to doWithFile on the UI
 * thread.
 */
public abstract class HttpToFileTask extends UrlConnectionTask<File>{
	
	protected final String fileName;
	protected final String dirPath;
	
	public HttpToFileTask(String dirPath, String fileName, Context context, boolean notify) {
		super(context);
		this.fileName=fileName;
		this.dirPath=dirPath;
		// Decides whether onPostExecute of the base class shows an error alert.
		this.notityError = notify;
		Log.i("DOWNLOAD", "inizializzato "+fileName);
	}
	
	@Override
	protected File processResponse(InputStream inputStream) {
		// On a write failure the File object is still returned, even though its content may be
		// partial or missing.
		File file = null;
		 Log.i("DOWNLOAD", "processResponse "+ fileName);
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			file = new File(dir, fileName);
			FileOutputStream fout = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				fout.write(buffer, 0, length);
			}
			fout.close();
		} catch (FileNotFoundException e) {
			processException(e);
		} catch (IOException e) {
			 processException(e);
		} finally {
			// The input stream is closed here in every case, so subclasses must not read it
			// afterwards.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;

	}
	

	protected abstract void doWithFile(File file) throws Exception;


	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		try {
			// doWithFile may receive null when processResponse returned nothing; its exceptions
			// are only passed to processException.
			doWithFile(result);
		} catch (Exception e) {
			processException(e);	
		}
	}
    
}
