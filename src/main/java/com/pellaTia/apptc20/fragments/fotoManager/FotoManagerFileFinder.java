/*
 * Downloads one remote resource into a local file in the background and returns that file, or null
 * on any failure. With one argument, a section key, FotoManagerUrlGetter derives both the URL and
 * the file; with two, they are the file path and then the URL.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.androidAppUtils.HttpToFileTask;

import java.io.File;

public class FotoManagerFileFinder extends AsyncTask<String, Void, File> {

	protected Context context;

	public FotoManagerFileFinder(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected File doInBackground(String... params) {
		String url;
		File f;
		if (params.length <= 1) {
			url = FotoManagerUrlGetter.getRemoteUrl(context, params[0]);
			f = FotoManagerUrlGetter.getFileForSezione(context, params[0]);
		} else {
			url = params[1];
			f = new File(params[0]);
		}
		try {
			Log.w("FILEFINDER", "Scarico il file: " + url + " in: "
					+ f.toString());
			downloadFile(f, url);
			return f;
		} catch (Exception e) {
			processException(e);
		}
		return null;
	}

	/**
	 * get() blocks until the pooled download ends, so the file exists before it is returned and
	 * download errors reach the caller's catch.
	 */
	private void downloadFile(File f, String url) throws Exception {
		Log.w(this.getClass().toString(), "connessione a url: " + url);
		new HttpToFileTask(f.getParent(), f.getName(), context, true) {

			@Override
			protected void doWithFile(File file) throws Exception {
			}
		}.executeOnExecutor(THREAD_POOL_EXECUTOR, url).get();
	}

	private void processException(Exception e) {
		Log.e(this.getClass().getName(), e.getMessage(), e);
	}

}
