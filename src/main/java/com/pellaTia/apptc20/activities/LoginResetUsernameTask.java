/*
 * Brings a username reset back into the login flow. Either outcome ends in LoginTask.finishLogin
 * with the stored mail, using the username returned by the reset or, if the reset stops, the one
 * first entered.
 */
package com.pellaTia.apptc20.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.utils.ResetUsernameTask;

class LoginResetUsernameTask extends ResetUsernameTask {
	final LoginTask loginTask;
	final SharedPreferences prefs;
	final String mail;
	final Context context;
	 
	LoginResetUsernameTask(LoginTask loginTask, Context context, String username, Boolean apriActivity, String idEvento, String password, SharedPreferences prefs, String mail)  {
		super(context, username, apriActivity, idEvento, password);
		this.loginTask = loginTask;
		this.prefs = prefs;
		this.mail = mail;
		this.context = context;
	}
	
	@Override
	public void onResetTaskEndedWithSuccess(String validUsername) {
		SharedPreferences.Editor e = prefs.edit();
		// The returned username is saved under this event's EMAIL key before finishing, which is
		// the key LoginTask reads as the mail on later logins.
		e.putString("com.pellaTia.apptc20.EMAIL"+loginTask.idEvento, validUsername);
		e.commit();
		loginTask.finishLogin(context, validUsername, loginTask.password, mail, loginTask.dopoLogin, loginTask.apriActivity);
	}
	@Override
	public void onResetTaskStopped() {
		// Stopping is not treated as a failure: login completes with the username originally
		// entered.
		loginTask.finishLogin(context, loginTask.username, loginTask.password, mail, loginTask.dopoLogin, loginTask.apriActivity);
	}
}
