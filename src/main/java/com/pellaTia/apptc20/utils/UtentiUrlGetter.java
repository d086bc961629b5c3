/*
 * Builds the request URLs the app sends to its server. Each static method joins the base address
 * from the string resource R.string.indirizzo with an endpoint path and query parameters, and
 * holds no state between calls. Five methods take a flag that chooses between an "_app" endpoint
 * and the plain endpoint; the "_app" endpoint names the event id _V_ID_ANDROID or _ID_ANDROID, and
 * the plain endpoint names it _ID_EVENTO. Several methods also read the device's
 * Settings.Secure.ANDROID_ID and send it as IdDevice.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.GenericUtils;

public class UtentiUrlGetter {
	
	/**
	 * Uri.encode percent-escapes email and password, so "a b@x" is sent as "a%20b%40x". The plain
	 * branch sends sprq=TRACE instead of FROMAPP. It also passes the whole URL through
	 * Html.fromHtml and toString, so any HTML entity or tag text in it comes back as plain text.
	 */
	public static String getLoginUrl(Context context, boolean useBackupUrl, String userCredential, String passwordCredential, String idEvento) {
		String result = null;
		if(useBackupUrl) {
			//BACKUP URL
			result = context.getResources().getString(R.string.indirizzo) + "partecipanti_app.do?fun=getAll&_EMAIL=" + Uri.encode(userCredential) + "&sprq=FROMAPP&_PASSWORD=" + Uri.encode(passwordCredential) + "&_V_ID_ANDROID=" + idEvento;
		} else {
			//ORIGINAL URL
			result = Html.fromHtml(context.getResources().getString(R.string.indirizzo) + "partecipanti.do?fun=getAll&_EMAIL=" + Uri.encode(userCredential) + "&sprq=TRACE&_PASSWORD=" + Uri.encode(passwordCredential) + "&_ID_EVENTO=" + idEvento).toString();
		}
		return result;
	}

	/**
	 * accessCode and idEvento are appended as given, so callers must pass values that need no URL
	 * escaping.
	 */
	public static String getControllaAccesscodeUrl(Context context, boolean useBackUpUrl, String accessCode, String idEvento) {
		String result = null;
		if(useBackUpUrl) {
			//BACKUP URL
			result = context.getResources().getString(R.string.indirizzo) + "accesscode_app.do?fun=getAll&sprq=FROMAPP&_ACCESSCODE=" + accessCode + "&_V_ID_ANDROID=" + idEvento;
		} else {
			//ORIGINAL URL
			result = context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=getAll&sprq=FROMAPP&_ACCESSCODE=" + accessCode + "&_ID_EVENTO=" + idEvento;
		}
		return result;
	}

	/**
	 * The "_app" branch is also taken whenever GenericUtils.propagaUtenti is true, whatever
	 * useBackUpUrl says. FCM_TOKEN_PARAM is appended straight after the IdDevice value. It
	 * therefore needs its own leading "&" to form a separate parameter, or it can be empty to send
	 * nothing.
	 */
	public static String getRegistraUtenteUrl(Context context, boolean useBackUpUrl, String nome, String cognome, String email, String password, String accesscode, String idEvento, String FCM_TOKEN_PARAM) {
		String result = null;
		if(useBackUpUrl || GenericUtils.propagaUtenti) {
			//BACKUP URL
			result = context.getResources().getString(R.string.indirizzo) + "partecipanti_app.do?fun=insertFromApp&_NOME=" + Uri.encode(nome) + "&_COGNOME=" + Uri.encode(cognome)
					+ "&_ACCESSCODE=" + accesscode + "&_ID_ANDROID=" + idEvento + "&_EMAIL=" + Uri.encode(email) + "&_PASSWORD=" + Uri.encode(password)
					+ "&!nativeeditor_status=inserted" + "&IdDevice=" + Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID) + FCM_TOKEN_PARAM;
		} else {
			//ORIGINAL URL
			result = context.getResources().getString(R.string.indirizzo) + "partecipanti.do?fun=insertFromApp&_NOME=" + Uri.encode(nome) + "&_COGNOME=" + Uri.encode(cognome)
					+ "&_ACCESSCODE=" + accesscode + "&_ID_EVENTO=" + idEvento + "&_EMAIL=" + Uri.encode(email) + "&_PASSWORD=" + Uri.encode(password)
					+ "&!nativeeditor_status=inserted" + "&IdDevice=" + Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID) + FCM_TOKEN_PARAM;
		}
		return result;
	}

	/**
	 * Both branches send the same parameters apart from the endpoint and the event id name, and
	 * both add the device id.
	 */
	public static String getGruppiPerPartecipanteUrl(Context context, boolean useBackUpUrl, String email, String idEvento) {
		String result = null;
		if(useBackUpUrl) {
			//BACKUP URL
			result = context.getResources().getString(R.string.indirizzo) + "gruppi_app.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + Uri.encode(email) + "&_V_ID_ANDROID=" + idEvento + "&IdDevice=" + Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} else {
			//ORIGINAL URL
			result = context.getResources().getString(R.string.indirizzo) + "gruppi.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=" + Uri.encode(email) + "&_ID_EVENTO=" + idEvento + "&IdDevice=" + Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return result;
	}

	/**
	 * Sends an update request marked with nativeeditor_status=updated. Only the username is
	 * percent-escaped; the access code and event id go in as given.
	 */
	public static String getAggiungiAccesscodeUrl(Context context, boolean useBackUpUrl, String username, String accesscode, String idEvento) {
        String result = null;
        if(useBackUpUrl) {
			//BACKUP URL
            result = context.getResources().getString(R.string.indirizzo) + "accesscode_app.do?fun=upd&!nativeeditor_status=updated&_V_ID_ANDROID="
                    + idEvento + "&_ACCESSCODE=" + accesscode + "&_EMAIL=" + Uri.encode(username) + "&IdDevice=" +
					Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
        } else {
			//ORIGINAL URL
            result = context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=upd&!nativeeditor_status=updated&_ID_EVENTO="
                    + idEvento + "&_ACCESSCODE=" + accesscode + "&_EMAIL=" + Uri.encode(username) + 
                    "&IdDevice=" + Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
        }
        return result;
    }

	/**
	 * Has no "_app" variant and always uses accesscode.do. It differs from getPermessoAbstract
	 * only in sprq=FORATTIONLINE.
	 */
	public static String getPermessoAtti(Context context, String idEvento, String username) {
		return context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=getAll&sprq=FORATTIONLINE&_ID_EVENTO=" +
                idEvento + "&_EMAIL=" + Uri.encode(username) +
                "&IdDevice=" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}

	/**
	 * Same request as getPermessoAtti but with sprq=FORABSTRACT.
	 */
	public static String getPermessoAbstract(Context context, String idEvento, String username) {
		return context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=getAll&sprq=FORABSTRACT&_ID_EVENTO=" +
				idEvento + "&_EMAIL=" + Uri.encode(username) +
				"&IdDevice=" + Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * answers is appended as IdRisposte without escaping. Unlike the other calls, no device id is
	 * sent.
	 */
	public static String getInvioSurvey(Context context, String idEvento, String username, String answers) {
		return context.getResources().getString(R.string.indirizzo) + "surveyrispostedate.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=" +
				idEvento + "&_EMAIL=" + Uri.encode(username) + "&IdRisposte=" + answers;
	}
}
