/*
 * Empty base for AsyncTasks taking String params, reporting Integer progress and returning P.
 */
package com.pellaTia.androidAppUtils;

import android.os.AsyncTask;

public abstract class HttpConnectionTask<P> extends AsyncTask<String, Integer, P>{
	
}
