/*
 * Owns the app's single SQLite database: getInstance keeps one helper per application context,
 * onCreate runs each SCHEMA create statement in order, and onUpgrade drops them in reverse before
 * recreating. The program is loaded in full by stringToDB, which SAX-parses the XML into maps and
 * inserts every entity in one transaction. It is updated by updateDBProgrammaFromString, which
 * turns an XML change list into JSON and applies inserts, updates and deletes. Reads go through
 * getDatas and getDatasFromQuery, which build one bean per cursor row by reflection. dbFilling is
 * true only while stringToDB runs.
 */
package com.pellaTia.apptc20.beans;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.datafetch.DataFetchTimer;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.ProgrammaParserHandler;
import com.pellaTia.utils.StringUtils;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Database locale (programma, news, analytics), unico per il processo. Lo schema viene dai bean:
 * prima le tabelle, poi le viste.
 */
public class TCDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "apptc20.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates every table,
	 * so all stored rows are lost.
	 */
	private static final int DB_VERSION = 1;
	// le prime N_TABELLE_PROGRAMMA sono le tabelle del programma
	private static final GenericDbTableBean[] SCHEMA = {new SessioniBean(), new RelazioniBean(), new PersoneBean(),
			new SaleBean(), new TagBean(), new SessioniTagBean(), new RelazioniTag(), new RelazioniPersone(),
			new SessioniPersoneBean(), new TipiPersoneBean(), new CriteriValutazione(), new NewsBean(), new AnalyticsBean(),
			new ViewSessioniTagBean(), new ViewRelazioniTagBean(), new ViewRelazioniPersoneBean(), new ViewSessioniPersoneBean()};
	/**
	 * Counts from the start of SCHEMA: indexes 0 to 10, SessioniBean through CriteriValutazione,
	 * are what resetProgramma empties, while NewsBean, AnalyticsBean and the views after them are
	 * left alone, so reordering SCHEMA must keep these eleven first.
	 */
	private static final int N_TABELLE_PROGRAMMA = 11;

	private static TCDBHelper instance;
	private final Context context;
	/**
	 * Volatile so isDbFilling, called from any thread, sees the value written by stringToDB
	 * without locking.
	 */
	private volatile boolean dbFilling = false;

	private TCDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/** One per application (a new one when the application changes, as between tests). */
	public static synchronized TCDBHelper getInstance(Context context) {
		// Any Context passed is reduced to its application context, so the helper never holds an
		// Activity, and a different application context replaces the cached helper.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new TCDBHelper(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (BeanInterface bean : SCHEMA)
			db.execSQL(bean.getCreateString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping in reverse order removes the views before the tables they are built on.
		for (int i = SCHEMA.length - 1; i >= 0; i--)
			db.execSQL(SCHEMA[i].getDropString());
		onCreate(db);
	}

	/**
	 * Torna il contenuto del primo file .xml dello zip del programma.
	 */
	public static byte[] unzipProgramma(InputStream zip, String dirPath) throws IOException {
		// Only the first entry whose name ends in .xml is read and later entries are never
		// reached; the finally closes the ZipInputStream, and with it the given stream, whether or
		// not an entry was found.
		ZipInputStream zis = new ZipInputStream(zip);
		try {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
				if (entry.getName().endsWith(".xml"))
					return leggi(zis);
		} finally {
			zis.close();
		}
		// Reached only when no entry ends in .xml, including an empty zip.
		throw new FileNotFoundException("Nessun file xml nello zip del programma");
	}

	private static byte[] leggi(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until read returns -1; leggi itself never closes the stream.
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public String inputStreamToString(InputStream in) {
		try {
			// Any IOException, from reading or from closing, goes to handleException and the
			// method returns an empty string instead of throwing.
			byte[] dati = leggi(in);
			in.close();
			return new String(dati, StandardCharsets.UTF_8);
		} catch (IOException e) {
			ContainerActivity.handleException(e);
			return "";
		}
	}

	public boolean isDbFilling() {
		return dbFilling;
	}

	public boolean isProgrammFilled(String idEvento) {
		// SCHEMA[0] is the sessions table, so the program counts as loaded for an event once at
		// least one of its sessions exists.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), SCHEMA[0].getTableName(), "ID_EVENTO = ?", new String[]{idEvento}) > 0;
	}

	/**
	 * Carica l'xml del programma (letto da ProgrammaParserHandler) in tutte le tabelle del programma
	 * dell'evento corrente. Gli id di sessioni e relazioni prendono il suffisso #idEvento come nel parser.
	 */
	public void stringToDB(String xml, DataFetchTimer timer) throws ParserConfigurationException, SAXException, IOException {
		// Set before parsing so isDbFilling is true for the whole load; the outer finally clears
		// it even when parsing or inserting throws.
		dbFilling = true;
		SQLiteDatabase db = getWritableDatabase();
		try {
			ProgrammaParserHandler h = new ProgrammaParserHandler();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// The whole XML is parsed into the handler's maps before the transaction opens, so a
			// parse error throws without touching the database.
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), h);
			String idEvento = StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
			// Every insert of this load shares one transaction: if anything throws before
			// setTransactionSuccessful, endTransaction rolls all of them back.
			db.beginTransaction();
			try {
				for (Map.Entry<String, HashMap<String, Object>> s : h.getSessioni().entrySet()) {
					String idSessione = conEvento(s.getKey(), idEvento);
					inserisci(db, new SessioniBean(), s.getValue(), "_ID_SESSIONE", idSessione, "_ID_EVENTO", idEvento);
					// Each session map must hold a list under tags and a map under tipipersone
					// from type key to list of person ids; a missing key throws a
					// NullPointerException and rolls back the load.
					for (Object tag : (ArrayList<?>) s.getValue().get("tags"))
						inserisci(db, new SessioniTagBean(), null, "_ID_TAG", tag, "_V_ID_SESSIONE", idSessione, "_ID_EVENTO", idEvento);
					for (Map.Entry<?, ?> tipo : ((Map<?, ?>) s.getValue().get("tipipersone")).entrySet()) {
						// The type key is stored both as the type id and as its description.
						inserisci(db, new TipiPersoneBean(), null, "_ID_TIPO_PERSONA", tipo.getKey(), "_DESCRIZIONE", tipo.getKey(),
								"_ID_SESSIONE", idSessione, "_ID_EVENTO", idEvento);
						for (Object persona : (ArrayList<?>) tipo.getValue())
							inserisci(db, new SessioniPersoneBean(), null, "_ID_PERSONA", persona, "_ID_TIPO_PERSONA", tipo.getKey(),
									"_ID_SESSIONE", idSessione, "_ID_EVENTO", idEvento);
					}
				}
				for (Map.Entry<String, HashMap<String, Object>> r : h.getRelazioni().entrySet()) {
					String idRelazione = conEvento(r.getKey(), idEvento);
					inserisci(db, new RelazioniBean(), r.getValue(), "_ID_RELAZIONE", idRelazione, "_ID_EVENTO", idEvento);
					for (Object tag : (ArrayList<?>) r.getValue().get("tags"))
						inserisci(db, new RelazioniTag(), null, "_ID_TAG", tag, "_ID_RELAZIONE", idRelazione, "_ID_EVENTO", idEvento);
					// ordine restarts at 0 for each relazione and follows its persone map's
					// iteration order; each map value is stored as the main-speaker flag.
					int ordine = 0;
					for (Map.Entry<?, ?> persona : ((Map<?, ?>) r.getValue().get("persone")).entrySet())
						inserisci(db, new RelazioniPersone(), null, "_ID_PERSONA", persona.getKey(), "_F_MAIN_SPEAKER", persona.getValue(),
								"_N_ORDINE", Integer.toString(ordine++), "_ID_RELAZIONE", idRelazione, "_ID_EVENTO", idEvento);
				}
				for (Map.Entry<String, HashMap<String, Object>> p : h.getPersone().entrySet())
					inserisci(db, new PersoneBean(), p.getValue(), "_ID_PERSONA", p.getKey(), "_ID_EVENTO", idEvento);
				for (Map.Entry<String, HashMap<String, String>> t : h.getTag().entrySet())
					inserisci(db, new TagBean(), t.getValue(), "_ID_TAG", t.getKey(), "_ID_EVENTO", idEvento);
				for (Map.Entry<String, HashMap<String, String>> v : h.getValutazioni().entrySet())
					inserisci(db, new CriteriValutazione(), v.getValue(), "_ID_CRITERIO", v.getKey(), "_ID_EVENTO", idEvento);
				// le sale hanno solo la descrizione: l'ordine e' quello degli id
				int ordine = 0;
				// TreeSet sorts room ids as strings, so "10" comes before "2" and gets the lower
				// _N_ORDINE.
				for (String sala : new TreeSet<String>(h.getSale().keySet()))
					inserisci(db, new SaleBean(), null, "_ID_SALA", sala, "_DESCRIZIONE", h.getSale().get(sala),
							"_N_ORDINE", Integer.toString(ordine++), "_ID_EVENTO", idEvento);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			dbFilling = false;
		}
		// The timer is told only after the transaction has ended and dbFilling is cleared, and not
		// at all if anything above threw.
		if (timer != null)
			timer.segnalaSezioneAggiornata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
	}

	private static String conEvento(String id, String idEvento) {
		// Ids that already hold a # are kept as they are: "12" with event "7" becomes "12#7",
		// while "12#7" stays "12#7".
		return id.contains("#") ? id : id + "#" + idEvento;
	}

	/**
	 * Riempie il bean con parseJson dai campi letti e dalle coppie nome, valore passate, e lo inserisce.
	 */
	private static void inserisci(SQLiteDatabase db, GenericDbTableBean bean, Map<String, ?> campi, Object... nomiValori) {
		// campi is copied so the parser's maps stay unchanged; pairs are read two at a time, so
		// nomiValori needs even length with a String at each even index, and a pair replaces a
		// field of the same name from campi.
		HashMap<String, Object> valori = campi == null ? new HashMap<String, Object>() : new HashMap<String, Object>(campi);
		for (int i = 0; i < nomiValori.length; i += 2)
			valori.put((String) nomiValori[i], nomiValori[i + 1]);
		bean.parseJson(new JSONObject(valori));
		db.insert(bean.getTableName(), null, bean.createContentValues());
	}

	/**
	 * Applica le modifiche (lista di ModificheBean): _TIPO_MODIFICA inserted, updated o deleted.
	 */
	public void updateDBProgrammaFromString(String xml, DataFetchTimer timer) {
		JSONArray modifiche = new JSONArray();
		try {
			// The change list is the item child of data: an array for several changes, an object
			// for one; anything else, a missing data included, leaves the list empty.
			JSONObject data = XML.toJSONObject(xml, true).optJSONObject("data");
			Object item = data == null ? null : data.opt("item");
			if (item instanceof JSONArray)
				modifiche = (JSONArray) item;
			else if (item instanceof JSONObject)
				modifiche.put(item);
		} catch (JSONException e) {
			// A JSON error also leaves the list empty, so the empty transaction below commits and
			// the timer is still notified.
			ContainerActivity.handleException(e);
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < modifiche.length(); i++) {
				ModificheBean modifica = new ModificheBean();
				modifica.parseJson(modifiche.getJSONObject(i));
				// A change for which getModifiedBean returns null is skipped.
				GenericDbTableBean bean = modifica.getModifiedBean(context);
				if (bean == null)
					continue;
				// Any other _TIPO_MODIFICA value is ignored; updates and deletes find their row
				// through getSelectFromIdWhere(true) and its matching conditions.
				if ("inserted".equals(modifica.get_TIPO_MODIFICA()))
					db.insert(bean.getTableName(), null, bean.createContentValues());
				else if ("updated".equals(modifica.get_TIPO_MODIFICA()))
					db.update(bean.getTableName(), bean.createContentValues(), bean.getSelectFromIdWhere(true), bean.getSelectFomIdConditions(true));
				else if ("deleted".equals(modifica.get_TIPO_MODIFICA()))
					db.delete(bean.getTableName(), bean.getSelectFromIdWhere(true), bean.getSelectFomIdConditions(true));
			}
			// An exception from any change skips this line, so endTransaction rolls back every
			// change of the list.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (timer != null)
			timer.segnalaSezioneAggiornata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
	}

	public ArrayList<BeanInterface> getDatas(BeanInterface bean) {
		// The bean is only a template: its where clause, values and order-by choose the rows.
		return leggiBeans(bean, getReadableDatabase().query(bean.getTableName(), null, bean.getWhereClause(),
				bean.getWhereValues(), null, null, bean.getOrderBy()));
	}

	public ArrayList<BeanInterface> getDatasFromQuery(BeanInterface bean, String sql) {
		return leggiBeans(bean, getReadableDatabase().rawQuery(sql, null));
	}

	private ArrayList<BeanInterface> leggiBeans(BeanInterface bean, Cursor cursor) {
		ArrayList<BeanInterface> lista = new ArrayList<BeanInterface>();
		try {
			while (cursor.moveToNext()) {
				// Each row gets a new instance of the template's runtime class, so that class
				// needs an accessible no-argument constructor; if reflection fails, the rows built
				// so far are returned.
				BeanInterface riga = bean.getClass().newInstance();
				riga.fillFromCursor(cursor);
				lista.add(riga);
			}
		} catch (ReflectiveOperationException e) {
			ContainerActivity.handleException(e);
		} finally {
			cursor.close();
		}
		return lista;
	}

	/**
	 * Id delle sessioni che corrispondono al bean, separati da ", " come li divide getWhereClause.
	 */
	public String getListIdSessions(SessioniBean sessione) {
		ArrayList<String> id = new ArrayList<String>();
		for (BeanInterface bean : getDatas(sessione))
			id.add(((SessioniBean) bean).get_ID_SESSIONE());
		// Sessions "3#7" and "5#7" give "3#7, 5#7"; no matching sessions give an empty string.
		return TextUtils.join(", ", id);
	}

	/**
	 * Relazioni dell'evento del bean la cui sessione esiste.
	 */
	public ArrayList<BeanInterface> getRelazioniVisibili(RelazioniBean relazione) {
		SessioniBean sessione = new SessioniBean();
		sessione.set_ID_EVENTO(relazione.get_ID_EVENTO());
		// Replaces the bean's _ID_SESSIONE with every session id of its event, so getDatas keeps
		// only relazioni whose session exists; the caller's bean stays changed.
		relazione.set_ID_SESSIONE(getListIdSessions(sessione));
		return getDatas(relazione);
	}

	/**
	 * Valori distinti di D_SESSIONE (testo del db) delle sessioni dell'evento corrente, in ordine di
	 * data, con entrambi i tag (se dati) e nella sala (se data).
	 */
	public ArrayList<String> getGiorni(String tag1, String tag2, String idSala) {
		ArrayList<String> parametri = new ArrayList<String>();
		parametri.add(StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)));
		// The event id is always the first parameter; each later condition appends one ? and one
		// value together, keeping the SQL and the parameter list aligned.
		String sql = "SELECT DISTINCT D_SESSIONE FROM Sessioni s WHERE ID_EVENTO = ?";
		if (idSala != null) {
			sql += " AND ID_SALA = ?";
			parametri.add(idSala);
		}
		for (String tag : new String[]{tag1, tag2})
			if (tag != null && !"".equals(tag)) {
				sql += " AND ID_SESSIONE IN (SELECT V_ID_SESSIONE FROM TagSessioni WHERE ID_EVENTO = s.ID_EVENTO AND ID_TAG = ?)";
				parametri.add(tag);
			}
		// Sorts by characters 7 to 10, then 4 to 5, then 1 to 2, which orders values laid out as
		// dd/mm/yyyy by year, month and day.
		sql += " ORDER BY substr(D_SESSIONE, 7, 4), substr(D_SESSIONE, 4, 2), substr(D_SESSIONE, 1, 2)";
		ArrayList<String> giorni = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, parametri.toArray(new String[0]));
		while (cursor.moveToNext())
			giorni.add(cursor.getString(0));
		cursor.close();
		return giorni;
	}

	public boolean checkifTableAlreadyHas(BeanInterface bean) {
		// True when at least one row matches the bean's where clause and values.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), bean.getTableName(), bean.getWhereClause(), bean.getWhereValues()) > 0;
	}

	public int updateBeanInDB(BeanInterface bean, boolean conNull) {
		// Returns the number of rows changed; conNull goes to both the where clause and its values
		// so the two match.
		return getWritableDatabase().update(bean.getTableName(), bean.createContentValues(),
				bean.getSelectFromIdWhere(conNull), bean.getSelectFomIdConditions(conNull));
	}

	public int deleteRows(String tabella, String where, String[] parametri) {
		return getWritableDatabase().delete(tabella, where, parametri);
	}

	public void resetProgramma() {
		SQLiteDatabase db = getWritableDatabase();
		// Empties the first N_TABELLE_PROGRAMMA tables for every event, one delete per table with
		// no shared transaction.
		for (int i = 0; i < N_TABELLE_PROGRAMMA; i++)
			db.delete(SCHEMA[i].getTableName(), null, null);
	}
}
