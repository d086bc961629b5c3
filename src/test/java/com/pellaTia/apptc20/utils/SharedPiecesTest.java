/*
 * Checks the rules of small shared helpers against the app's preferences file. getIdEvento maps
 * the stored event id, LinkExtractor finds links with or without a scheme, getFileUtente picks the
 * per-event or app-wide user file depending on the static propagaUtenti, and XmlUrlCreator builds
 * section URLs and local files by scope. Each test stores the event id with evento before calling
 * what reads it.
 */
package com.pellaTia.apptc20.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.LinkExtractor;
import com.pellaTia.utils.StringUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** The rules of the small shared helpers: event id, links, user file, section URLs. */
public class SharedPiecesTest extends AppTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

	private void evento(String id) {
		// commit, not apply, so the value is written before the next read.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", id).commit();
	}

	@Test
	public void eventIdLinksAndUserFile() throws Exception {
		// With nothing stored the id is "". The multi-app marker appMULTI reads as "0", and any
		// other value passes through unchanged.
		assertEquals("", StringUtils.getIdEvento(prefs));
		evento("appMULTI");
		assertEquals("0", StringUtils.getIdEvento(prefs));
		evento("7");
		assertEquals("7", StringUtils.getIdEvento(prefs));

		assertEquals(Arrays.asList("www.esempio.it", "https://a.b.com/x?y=1"),
				LinkExtractor.extractLinks("Sito: www.esempio.it, oppure https://a.b.com/x?y=1 (modulo)."));
		assertEquals(Collections.emptyList(), LinkExtractor.extractLinks("nessun collegamento qui"));

		File evento = new File(context.getFilesDir(), "7/dati_utente.xml");
		File app = new File(context.getFilesDir(), "0/dati_utente.xml");
		// Gives null while neither file exists.
		assertNull(GenericUtils.getFileUtente(context, "7"));
		evento.getParentFile().mkdirs();
		evento.createNewFile();
		app.getParentFile().mkdirs();
		app.createNewFile();
		// With both files present, the event's own file wins unless propagaUtenti is set.
		assertEquals(evento, GenericUtils.getFileUtente(context, "7"));
		GenericUtils.propagaUtenti = true;
		try {
			assertEquals(app, GenericUtils.getFileUtente(context, "7"));
		} finally {
			// Reset in finally because the flag is static and would otherwise carry into other
			// tests.
			GenericUtils.propagaUtenti = false;
		}
	}

	@Test
	public void sectionUrlsAndFilesByScope() throws Exception {
		String base = context.getString(R.string.indirizzo);
		// For example, an Italian default locale gives "&Lingua=ITA".
		String lingua = "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		evento("appMULTI");
		XmlUrlCreator app = new XmlUrlCreator(context);
		// App scope identifies itself with _V_ID_ANDROID set to the package name, and its file
		// lives under appMULTI.
		assertEquals(base + "news.do?fun=getAll&_V_ID_ANDROID=" + context.getPackageName() + lingua, app.getRemoteUrl("NEWS_APP"));
		assertEquals(new File(context.getFilesDir(), "appMULTI/news_app.xml"), app.getFileForSezione("NEWS_APP"));

		XmlUrlCreator evento = new XmlUrlCreator(context, null, "1");
		assertEquals(base + "news.do?fun=getAll&_ID_EVENTO=1" + lingua, evento.getRemoteUrl("NEWS_EVENTO"));
		// HOME maps to evento_<id>.xml in the event's directory, while MULTIApp and MENU_APP go to
		// appMULTI whether the event is "1" or "0".
		assertEquals(new File(context.getFilesDir(), "1/evento_1.xml"), evento.getFileForSezione("HOME"));
		assertEquals(new File(context.getFilesDir(), "appMULTI/dati_app.xml"), evento.getFileForSezione("MULTIApp"));
		assertEquals(new File(context.getFilesDir(), "appMULTI/menu_app.xml"), new XmlUrlCreator(context, null, "0").getFileForSezione("MENU_APP"));

		// a key nobody listed (the change poll passes any) still has a page and a file
		assertEquals(base + "sezione_nuova.do?fun=getAll&_ID_EVENTO=1" + lingua, evento.getRemoteUrl("SEZIONE NUOVA"));
		// The unknown key is lowercased and its space becomes an underscore, giving both the page
		// name and the file name.
		assertEquals(new File(context.getFilesDir(), "1/sezione_nuova.xml"), evento.getFileForSezione("SEZIONE NUOVA"));
	}
}
