/*
 * Chooses the file to look up, MULTIApp or HOME, from whether idEvento is present. It builds the
 * LoginActivity intent in the lookup callback, so the login starts only after the lookup finishes,
 * found or not. All original extras are carried over, with flags from the file added. The token
 * flag is mirrored into preferences under two keys before the activity finishes itself.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * Punto d'ingresso: senza idEvento apre l'app multi-evento, con idEvento (lista eventi, notifica)
 * apre quell'evento. Scrive ID_EVENTO, passa a LoginActivity i flag letti da HOME o MULTIApp e gli
 * extra della notifica, poi termina.
 */
public class PreLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent oldIntent = getIntent();
		final String idEvento = oldIntent.getStringExtra("idEvento");
		final SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		// Written first, because getIdEvento in the callback reads this value back.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", idEvento == null ? "appMULTI" : idEvento).commit();
		// Restores the flag that AppActivity saved, before any file has been read.
		GenericUtils.propagaUtenti = prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false);
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				String id = StringUtils.getIdEvento(prefs);
				Intent intent = new Intent(PreLoginActivity.this, LoginActivity.class);
				intent.putExtras(oldIntent);
				intent.putExtra("url", oldIntent.getStringExtra("imgUrl"));
				intent.putExtra("loginAMulti", idEvento == null);
				// only the event list starts this activity with FLAG_ACTIVITY_NO_HISTORY
				intent.putExtra("eventoInMulti", (oldIntent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
				if (result != null) {
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						intent.putExtra("fAccesscode", flag(parser, "_F_ACCESSCODE"));
						intent.putExtra("fRegistrazione", flag(parser, "_F_REGISTRAZIONE"));
						// The key includes the event id and is read back just below; with no file
						// or no tag the value is false.
						intent.putExtra("fToken" + id, flag(parser, "_F_TOKEN"));
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				boolean fToken = intent.getBooleanExtra("fToken" + id, false);
				prefs.edit().putBoolean("com.pellaTia.apptc20.fToken" + id, fToken).putBoolean("fToken" + id, fToken).commit();
				// FORWARD_RESULT makes LoginActivity return its result to whoever started this
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				if (idEvento == null) {
					// A multi-app start clears the task, so LoginActivity becomes its root.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				startActivity(intent);
				finish();
			}
		}.execute(idEvento == null ? "MULTIApp" : "HOME");
	}

	/**
	 * A missing tag counts as false.
	 */
	private static boolean flag(WauXMLDomParser parser, String nome) {
		Node nodo = parser.getDirectChild(nome);
		return nodo != null && StringUtils.string2logic(nodo.getTextContent());
	}
}
