package com.pellaTia.apptc20.activities;

import android.app.Activity;

import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

/**
 * Base delle activity che ospitano le sezioni: registra gli eventi di analytics nella tabella
 * Analytics, che DataFetchTimer invia al server.
 */
public abstract class TecnoConferenceActivity extends Activity {

	/**
	 * Inserts one Analytics row synchronously on the calling thread.
	 */
	public void logEvent(String label, String category, String action, int value) {
		AnalyticsBean bean = new AnalyticsBean(label, category, action, value);
		TCDBHelper.getInstance(this).getWritableDatabase().insert(bean.getTableName(), null, bean.createContentValues());
	}

	/**
	 * value defaults to 1.
	 */
	public void logEvent(String label, String category, String action) {
		logEvent(label, category, action, 1);
	}
}
