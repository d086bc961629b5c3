/*
 * Saves a response body as dirPath/fileName and hands the file, or null on failure, to the
 * subclass's doWithFile on the UI thread. The superclass opens the connection and passes the
 * stream to processResponse, which writes it. notify decides whether a failure status is shown in
 * a dialog when the task ends.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class HttpToFileTask extends UrlConnectionTask<File>{
	
	protected final String fileName;
	protected final String dirPath;
	
	public HttpToFileTask(String dirPath, String fileName, Context context, boolean notify) {
		super(context);
		this.fileName=fileName;
		this.dirPath=dirPath;
		// Sets the superclass flag that its onPostExecute checks before showing the error dialog.
		this.notityError = notify;
		Log.i("DOWNLOAD", "inizializzato "+fileName);
	}
	
	@Override
	protected File processResponse(InputStream inputStream) {
		// The bytes go to a temporary file that replaces the target only once it is whole; on a
		// write failure null is returned and the target is left as it was.
		File file = null;
		File parziale = null;
		 Log.i("DOWNLOAD", "processResponse "+ fileName);
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			file = new File(dir, fileName);
			parziale = File.createTempFile(fileName, null, dir);
			FileOutputStream fout = new FileOutputStream(parziale);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				fout.write(buffer, 0, length);
			}
			fout.close();
			if (!parziale.renameTo(file))
				throw new IOException("Impossibile sostituire " + file);
		} catch (FileNotFoundException e) {
			file = null;
			processException(e);
		} catch (IOException e) {
			file = null;
			 processException(e);
		} finally {
			if (parziale != null)
				parziale.delete();
			// The stream is closed here; the superclass only disconnects the connection in its own
			// finally block.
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
		// super shows any error dialog first. doWithFile then runs even with a null result, so
		// implementations must accept null.
		super.onPostExecute(result);
		try {
			doWithFile(result);
		} catch (Exception e) {
			processException(e);	
		}
	}
    
}
