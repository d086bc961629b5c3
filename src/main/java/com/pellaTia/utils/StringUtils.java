/*
 * Static helpers that read the event id from preferences, test and convert text, and read the
 * first line of a file.
 */
package com.pellaTia.utils;

import android.content.SharedPreferences;
import android.util.Patterns;

import org.apache.commons.text.StringEscapeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class StringUtils {

	/**
	 * The event id of prefs com.pellaTia.apptc20.ID_EVENTO; the multi-event app ("appMULTI") gives "0".
	 */
	public static String getIdEvento(SharedPreferences prefs) {
		// A missing preference gives an empty id.
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento))
			idEvento = "0";
		return idEvento;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean string2logic(String valore) {
		// "1", "true" and "TRUE" give true; null and "0" give false.
		return "1".equals(valore) || "true".equalsIgnoreCase(valore);
	}

	/**
	 * Resolves HTML entities, so "a&amp;b" becomes "a&b".
	 */
	public static String escapeHtml(String testo) {
		return StringEscapeUtils.unescapeHtml4(testo);
	}

	public static String eliminaAmp(String url) {
		// Replaces only the "&amp;" entity, unlike escapeHtml.
		return url.replace("&amp;", "&");
	}

	public static String readFirstLineFromFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			// An empty file gives null; the finally block closes the reader even when reading
			// throws.
			return reader.readLine();
		} finally {
			reader.close();
		}
	}
}
