/*
 * For a section key, builds the server URL to fetch it from and the local file to keep it in,
 * treating each key as either app-level or event-level. An event ID that is null, empty, "0" or
 * "appMULTI" makes every key app-level; otherwise only the listed keys and those ending in _APP
 * are app-level. getRemoteUrl joins the indirizzo resource, the page from getPagina, the package
 * name or event ID and the device language, then adds user parameters for some keys.
 * getFileForSezione puts getLocalUrl's file name under the appMULTI folder or the event's folder.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * Gives each section key its page on the server (indirizzo + page) and its file,
 * files/<idEvento, or appMULTI for the app level>/<getLocalUrl>. The page names are listed in the README.
 */
public class XmlUrlCreator implements UrlCreator {

	private final Context context;
	/**
	 * Never null, because a null extra is stored as "".
	 */
	private final String extra;
	/** null for the app level (no event, "0" or "appMULTI"). */
	private final String idEvento;

	public XmlUrlCreator(Context context) {
		this(context, null);
	}

	/** extra is appended to the user pages (COUNT_USER…, GET_USER…, CHECK_TOKEN…): an e-mail, possibly followed by "&…". */
	public XmlUrlCreator(Context context, String extra) {
		this(context, extra, StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)));
	}

	public XmlUrlCreator(Context context, String extra, String idEvento) {
		this.context = context;
		this.extra = extra == null ? "" : extra;
		// For example, "0" or "appMULTI" becomes null, while "12" is kept.
		this.idEvento = (idEvento == null || "".equals(idEvento) || "0".equals(idEvento) || "appMULTI".equals(idEvento)) ? null : idEvento;
	}

	private boolean isApp(String sezione) {
		// With no event every key is app-level. With an event, only these keys and any key ending
		// in _APP are.
		return idEvento == null || sezione.endsWith("_APP") || "MULTIApp".equals(sezione) || "MULTIMenu".equals(sezione)
				|| "EVENTI".equals(sezione) || "LISTA_EVENTI".equals(sezione) || "COUNT_USER".equals(sezione) || "GET_USER_BY_EMAIL".equals(sezione);
	}

	private static String getPagina(String sezione) {
		switch (sezione) {
			case "HOME": return "evento.do?fun=getAll";
			case "MULTIApp": case "DATI_APP": return "app.do?fun=getAll";
			case "MULTIMenu": case "MENU_APP": return "menuapp.do?fun=getAll";
			case "MENU_EVENTO": return "menuevento.do?fun=getAll";
			case "EVENTI": case "LISTA_EVENTI": case "ITEM_EVENTO": return "eventi.do?fun=getAll";
			case "NEWS_APP": case "NEWS_EVENTO": return "news.do?fun=getAll";
			case "ADVERTISING_APP": case "ADVERTISING_EVENTO": return "advertising.do?fun=getAll";
			case "ISTRUZIONI_SURVEY": return "istruzionisurvey.do?fun=getAll";
			case "CAMPI_LOGIN_APP": case "CAMPI_LOGIN_EVENTO": return "campilogin.do?fun=getAll";
			case "LIBERATORIA_APP": case "LIBERATORIA_EVENTO": return "liberatoria.do?fun=getAll";
			case "PROGRAMMA_CARTACEO": case "PROGRAMMA_CARTACEO_ZIP": return "programmacartaceo.do?fun=getZip";
			case "PROGRAMMA_CARTACEO_UPDATE": return "modificheprogramma.do?fun=getAll";
			case "COUNT_USER": case "COUNT_USER_EVENTO": return "partecipanti.do?fun=count";
			case "GET_USER_BY_EMAIL": case "GET_USER_EVENTO_BY_EMAIL": return "partecipanti.do?fun=getByEmail";
			case "CHECK_TOKEN_APP": case "CHECK_TOKEN_EVENTO": return "token.do?fun=upd&!nativeeditor_status=inserted";
			case "STATO_UTENTE": return "statoutente.do?fun=getAll";
			case "CAMBIO_STATO": return "statoutente.do?fun=upd&!nativeeditor_status=updated";
			case "RICEVI_MESSAGGI": return "messaggi.do?fun=getAll";
			case "INVIA_MESSAGGIO": return "messaggi.do?fun=upd&!nativeeditor_status=inserted";
			case "LETTO_MESSAGGIO": return "messaggi.do?fun=upd&sprq=LETTO&!nativeeditor_status=updated";
			case "FOTO_MANAGER": return "fotomanager.do?fun=getAll";
		}
		// INFORMAZIONI, LUOGHI, ESPOSITORI, EPOSTER, PROGRAMMA, SURVEY, CONTATTI and any other key
		return sezione.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_") + ".do?fun=getAll";
	}

	@Override
	public String getRemoteUrl(String sezione) {
		boolean app = isApp(sezione);
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// App-level requests use "0" in the preference keys below; event requests use the event's
		// own ID.
		String id = app ? "0" : idEvento;
		String email = android.net.Uri.encode(prefs.getString("com.pellaTia.apptc20.EMAIL" + id, ""));
		// Every page already contains "?fun=…", so each parameter is added with "&". For example,
		// HOME for event 12 on an Italian-language device gives indirizzo +
		// "evento.do?fun=getAll&_ID_EVENTO=12&Lingua=ITA".
		String url = context.getResources().getString(R.string.indirizzo) + getPagina(sezione)
				+ (app ? "&_V_ID_ANDROID=" + context.getPackageName() : "&_ID_EVENTO=" + idEvento)
				+ "&Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		switch (sezione) {
			case "COUNT_USER": case "COUNT_USER_EVENTO": case "GET_USER_BY_EMAIL": case "GET_USER_EVENTO_BY_EMAIL":
			case "CHECK_TOKEN_APP": case "CHECK_TOKEN_EVENTO":
				// extra is appended as given, without encoding, so it can carry further parameters
				// after the e-mail.
				return url + "&_EMAIL=" + extra;
			case "STATO_UTENTE": case "CAMBIO_STATO": return url + "&_EMAIL=" + email;
			case "CONTATTI": return url + "&_V_EMAIL=" + email;
			// The URL ends with an empty _V_D_CONFRONTO value.
			case "RICEVI_MESSAGGI": return url + "&_V_EMAIL=" + email + "&_V_D_CONFRONTO=";
			case "INVIA_MESSAGGIO": return url + "&_EMAIL_MITTENTE=" + email;
			case "LETTO_MESSAGGIO": return url + "&_EMAIL_DESTINATARIO=" + email;
			case "PROGRAMMA_CARTACEO_UPDATE":
				// Only spaces in the stored programme date are escaped, and if no date was saved,
				// DataDa is left empty.
				return url + "&DataDa=" + prefs.getString("com.pellaTia.apptc20.dProgramma." + id, "").replace(" ", "%20");
		}
		return url;
	}

	/** A file name, not a path. */
	public String getLocalUrl(String sezione) {
		switch (sezione) {
			// HOME is named after the event, or evento_0.xml at app level.
			case "HOME": return "evento_" + (idEvento == null ? "0" : idEvento) + ".xml";
			case "MULTIApp": case "DATI_APP": return "dati_app.xml";
			case "MULTIMenu": case "MENU_APP": return "menu_app.xml";
			case "EVENTI": case "LISTA_EVENTI": return "lista_eventi.xml";
			case "PROGRAMMA_CARTACEO": case "PROGRAMMA_CARTACEO_ZIP": return "programma_cartaceo.zip";
		}
		// Uses the same normalisation as getPagina, so "NEWS_EVENTO" gives news_evento.xml.
		return sezione.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_") + ".xml";
	}

	@Override
	public File getFileForSezione(String sezione) {
		// Only builds the path and creates no folder or file. For example, NEWS_APP gives
		// files/appMULTI/news_app.xml.
		return new File(context.getFilesDir(), (isApp(sezione) ? "appMULTI" : idEvento) + File.separator + getLocalUrl(sezione));
	}
}
