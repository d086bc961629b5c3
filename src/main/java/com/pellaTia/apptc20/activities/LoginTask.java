/*
 * Handles the downloaded login response, treating a parsed file with at least one item as success.
 * On success it calls registraIdPush with the stored mail. It then either builds a
 * LoginResetUsernameTask, whose callbacks return to finishLogin, or calls finishLogin directly.
 * finishLogin saves the credentials for the event, and also under id 0 when propagaUtenti is set,
 * then notifies dopoLogin and may open the next activity. On failure it shows the error, clears
 * the event's saved mail, username and password, and returns the user to a login screen.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

final class LoginTask extends HttpToFileTask {
	final String idEvento;
	final String username;
	final boolean loginAMulti;
	final String password;
	final DopoLoginInterface dopoLogin;
	final Boolean apriActivity; 
	final String errore;
	final Intent oldIntent;
	final SharedPreferences prefs;
	 
	LoginTask(String filePath, String fileName, Context context,
			boolean useCache, String idEvento, String username,
			boolean loginAMulti, String password, DopoLoginInterface dopoLogin,
			Boolean apriActivity, String errore, Intent oldIntent, SharedPreferences prefs) {
		super(filePath, fileName, context, useCache);
		this.idEvento = idEvento;
		this.username = username;
		this.loginAMulti = loginAMulti;
		this.password = password;
		this.dopoLogin = dopoLogin;
		this.apriActivity = apriActivity;
		this.errore = errore;
		this.oldIntent = oldIntent;
		this.prefs = prefs;
	}

	@Override
	protected void doWithFile(File file) throws Exception {
		// A null file does nothing: no toast, no callback and no preference change.
		if(file!=null){
			// This local prefs shadows the field; finishLogin writes through the field passed to
			// the constructor instead.
			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			String mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
			WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
			if(parser.getItemsLength() > 0){
				Log.i("USERNAME", "gestore sottoscrizioni in login con email = "+mail);
				new GestoreSottoscrizioni(context).registraIdPush(idEvento, mail);
				boolean fUser = prefs.getBoolean("com.pellaTia.apptc20.fCambioUsername_"+idEvento, false);
				// The reset is skipped if it was declined for this event and user, or declined
				// under id 0 while the multi app propagates users.
				Boolean denied = prefs.getBoolean("com.pellaTia.apptc20.USER_EMAIL_DENIED"+idEvento+"_" + username, false) ||
						(prefs.getBoolean("com.pellaTia.apptc20.userEmailDenied_0_"+username, false) && 
						prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false));
				if(fUser && !StringUtils.isValidEmail(username) && !denied){
					new LoginResetUsernameTask(this, context, username, loginAMulti, idEvento, password, prefs, mail);
				}else{
					finishLogin(context, username, password, mail, dopoLogin, apriActivity);
				}
			}else{ //non sono riuscito a fare il login
				Toast.makeText(context, errore, Toast.LENGTH_SHORT).show();
				if(dopoLogin != null){
					dopoLogin.fallito();
				}
				// Removes the rejected credentials for this event so these keys no longer hold
				// them.
				SharedPreferences.Editor e = prefs.edit();
				e.remove("com.pellaTia.apptc20.EMAIL"+idEvento);
				e.remove(context.getString(R.string.username_salvato)+idEvento);
				e.remove(context.getString(R.string.password_salvata)+idEvento);
				e.commit();
				Log.i("USERNAME", "tolta mail dalle prefs = "+username);
				Fragment fragment = ((Activity) context).getFragmentManager().findFragmentById(R.id.fragment_container);
				// Inside LoginActivity showing another fragment, a fresh LoginFragment takes its
				// place, carrying the original intent's three flags; otherwise the activity
				// finishes and restarts with its own intent.
				if(context instanceof LoginActivity && fragment != null && !LoginFragment.class.equals(fragment.getClass())){
					fragment = new LoginFragment();
					Bundle args = new Bundle();
					boolean fromMulti = oldIntent.getBooleanExtra("eventoInMulti", false);
					boolean fAccesscode = oldIntent.getBooleanExtra("fAccesscode", false);
					boolean fRegistrazione = oldIntent.getBooleanExtra("fRegistrazione", false);
					args.putBoolean("eventoInMulti", fromMulti);
					args.putBoolean("fAccesscode", fAccesscode);
					args.putBoolean("fRegistrazione", fRegistrazione);
					fragment.setArguments(args);
					((Activity) context).getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
				}else{
					((Activity) context).finish();
					context.startActivity(((Activity)context).getIntent());
				}
			}
		}
	}
	
	public void finishLogin(Context context, String validUsername, String password, String mail, DopoLoginInterface dopoLogin, Boolean apriActivity) {
		// salva le credenziali e, se richiesto, apre l'activity successiva
		SharedPreferences.Editor e = prefs.edit();
		// With propagaUtenti set, the credentials are also written under id 0, the same suffix the
		// denial check in doWithFile reads.
		if(prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false)){
			e.putString("com.pellaTia.apptc20.EMAIL"+0, validUsername);
			e.putString(context.getString(R.string.username_salvato)+0, validUsername);
			e.putString(context.getString(R.string.password_salvata)+0, password);
		}
		e.putString(context.getString(R.string.username_salvato)+idEvento, validUsername);
		e.putString(context.getString(R.string.password_salvata)+idEvento, password);
		e.commit();
		if(dopoLogin != null){
			dopoLogin.risucito();
		}
		// The mail passed is the one read before any reset, not the new username.
		CentraleNotificheDatiCambiati.getInstance(context).setEmail(mail);
		// apriActivity must be non-null because it is unboxed here.
		if(apriActivity) LoginActivity.lanciaContainterActivity(context, oldIntent, loginAMulti);
	}
}
