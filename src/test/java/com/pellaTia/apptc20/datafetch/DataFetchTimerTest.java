/*
 * Tests the timer that polls for changes after login. Each test signs in through PreLoginActivity
 * and LoginActivity, and records the section types the change notifier reports through a listener.
 * It then edits the XML files under data that the app downloads, and moves the main looper 30 s
 * ahead so the next poll runs. The timer's private handler and runnable are read by reflection, so
 * the clock only moves once the next run has been posted. Outcomes are checked in views, in the
 * reported sections and in SQLite row counts.
 */
package com.pellaTia.apptc20.datafetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The change poll every 30 s after login, and the analytics upload it carries. */
public class DataFetchTimerTest extends AppTest {

	/** The user logs in, to event 1 (from the event list) or to the app, and gets to the host. */
	private static <T extends Activity> T accedi(String idEvento, Class<T> host) {
		// A null idEvento logs into the app rather than an event. This is how the events-list test
		// reaches AppActivity.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", idEvento);
		LoginActivity login = next(Robolectric.buildActivity(PreLoginActivity.class, i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)).setup().get(), LoginActivity.class);
		// The login fields are looked up only once the button exists, because the form may not be
		// ready right after setup.
		waitFor(() -> login.findViewById(R.id.login_button) != null);
		((EditText) login.findViewById(R.id.username)).setText("mario.rossi@example.com");
		((EditText) login.findViewById(R.id.password)).setText("mario");
		login.findViewById(R.id.login_button).performClick();
		return next(login, host);
	}

	/** The sections the timer reports as downloaded again. */
	private static List<Sezione.TipoSezione> segnalate() {
		// A synchronized list lets the listener add reports while the test reads and clears the
		// same list, whatever thread the notifier calls from.
		List<Sezione.TipoSezione> l = Collections.synchronizedList(new ArrayList<>());
		// The returned list stays live, so callers register it before logging in, in order to
		// catch the reports of the first poll.
		CentraleNotificheDatiCambiati.getInstance(RuntimeEnvironment.getApplication()).addListener(l::add);
		return l;
	}

	/** Once the app's running downloads are done, changes a data file of the stand-in, and its time, at once, as a write on the server does. */
	private void cambia(String file, String da, String a) throws Exception {
		finisciITask();
		// The new text goes to a sibling file and is then moved over the original atomically. A
		// poll therefore reads either the old file or the new one, never a partial write.
		Path p = data.resolve(file), nuovo = data.resolve(file + ".nuovo");
		String prima = Files.readString(p);
		// The expected text must be present, otherwise replace would change nothing and the test
		// would fail later for an unclear reason.
		assertTrue(prima.contains(da));
		Files.writeString(nuovo, prima.replace(da, a));
		// The modification time is set one minute ahead, so the changed file is newer than
		// anything seen before, even if it is written in the same second as the last download.
		Files.setLastModifiedTime(nuovo, FileTime.fromMillis(System.currentTimeMillis() + 60000));
		Files.move(nuovo, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Returns the drawer sections' display names, in the order they are shown.
	 */
	private static List<String> drawer(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.lista_drawer);
		List<String> nomi = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++)
			nomi.add(((Sezione) l.getItemAtPosition(i)).getNomeSezione());
		return nomi;
	}

	/**
	 * Runs a single-value query such as COUNT(*) on the helper's readable database and returns the
	 * first column of the first row.
	 */
	private static long conta(String sql) {
		return DatabaseUtils.longForQuery(TCDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), sql, null);
	}

	@Test
	public void unaSezioneCambiataSulServerVieneRiscaricataELaSuaSchermataAggiornata() throws Exception {
		List<Sezione.TipoSezione> segnalate = segnalate();
		ContainerActivity c = accedi("1", ContainerActivity.class);
		// The event title on the home screen confirms that event 1 was opened before any file is
		// changed.
		waitFor(() -> "Congresso nazionale TC 2027".equals(text(c, R.id.home_evento_title)));
		// the first poll after login downloads every section once
		waitFor(() -> segnalate.contains(Sezione.TipoSezione.MENU_EVENTO) && segnalate.contains(Sezione.TipoSezione.NEWS_EVENTO)
				&& segnalate.contains(Sezione.TipoSezione.PROGRAMMA_CARTACEO) && segnalate.contains(Sezione.TipoSezione.HOME));
		assertTrue(drawer(c).contains("Informazioni"));
		// Reports from the first poll are dropped here, so the checks after the edits see only the
		// sections re-downloaded because of them.
		segnalate.clear();

		cambia("evento.xml", "Congresso nazionale TC 2027", "Congresso nazionale TC 2027 (rinviato)");
		cambia("menuevento.xml", "<_TESTO>Informazioni</_TESTO>", "<_TESTO>Info utili</_TESTO>");
		cambia("news.xml", "</data>", "<item id=\"9\"><_ID_EVENTO>1</_ID_EVENTO><_ID_NEWS>9</_ID_NEWS><_D_NEWS>15/12/2026 10:00:00</_D_NEWS>"
				+ "<_TESTO>Nuova sala.</_TESTO><_URL_LINK>.-.</_URL_LINK><_F_ESTERNO>0</_F_ESTERNO></item></data>");
		// The programme change is dated two minutes after now, in the same dd/MM/yyyy HH:mm:ss
		// form as the file's other dates, so it is later than the moment of the earlier download.
		String dopo = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + 120000));
		cambia("modificheprogramma.xml", "</data>", "<item id=\"3\"><_ID_EVENTO>1</_ID_EVENTO><_TIPO_TABELLA>SESSIONI</_TIPO_TABELLA>"
				+ "<_TIPO_MODIFICA>updated</_TIPO_MODIFICA><_CHIAVE_PRIMARIA>4#1</_CHIAVE_PRIMARIA><_DATI_NUOVI>{\"_ID_SESSIONE\":\"4#1\","
				+ "\"_TITOLO\":\"Chiusura anticipata\"}</_DATI_NUOVI><_D_MODIFICA>" + dopo + "</_D_MODIFICA></item></data>");
		// News 9 must be absent before the poll, so that the count of 1 after it comes from the
		// poll.
		assertEquals(0, conta("SELECT COUNT(*) FROM News WHERE ID_NEWS='9'"));

		// A single timer run must pick up all four changes: the menu, the title, the news item and
		// the programme change.
		trentaSecondi();
		waitFor(() -> drawer(c).contains("Info utili"));
		waitFor(() -> "Congresso nazionale TC 2027 (rinviato)".equals(text(c, R.id.home_evento_title)));
		waitFor(() -> segnalate.contains(Sezione.TipoSezione.NEWS_EVENTO) && segnalate.contains(Sezione.TipoSezione.PROGRAMMA_CARTACEO));
		assertEquals(1, conta("SELECT COUNT(*) FROM News WHERE ID_NEWS='9' AND TESTO='Nuova sala.'"));
		assertEquals(1, conta("SELECT COUNT(*) FROM Sessioni WHERE ID_SESSIONE='4#1' AND TITOLO='Chiusura anticipata'"));
	}

	@Test
	public void laListaEventiCambiataSiAggiorna() throws Exception {
		List<Sezione.TipoSezione> segnalate = segnalate();
		// With a null event the login ends in AppActivity, whose first screen is a ListFragment
		// menu.
		AppActivity app = accedi(null, AppActivity.class);
		waitFor(() -> schermo(app) instanceof ListFragment && ((ListFragment) schermo(app)).getListAdapter() != null);
		ListView menu = ((ListFragment) schermo(app)).getListView();
		// Position 2 of the app menu is taken to be the events list. Its click is expected to show
		// EventiMultiFragment.
		int eventi = 2;
		menu.performItemClick(menu.getAdapter().getView(eventi, null, menu), eventi, menu.getAdapter().getItemId(eventi));
		waitFor(() -> schermo(app) instanceof EventiMultiFragment && titoli(app).contains("Congresso nazionale TC 2027"));
		// The events list must have been downloaded once before eventi.xml changes, so that the
		// next poll sees a difference.
		waitFor(() -> segnalate.contains(Sezione.TipoSezione.LISTA_EVENTI));
		cambia("eventi.xml", "Congresso nazionale TC 2027", "Congresso nazionale TC 2028");
		trentaSecondi();
		waitFor(() -> titoli(app).contains("Congresso nazionale TC 2028"));
	}

	private static Fragment schermo(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static List<String> titoli(Activity a) {
		// When the adapter is still null the loop body never runs and an empty list comes back, so
		// waitFor keeps polling instead of failing.
		ListView l = ((ListFragment) schermo(a)).getListView();
		List<String> t = new ArrayList<>();
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			t.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.eventi_list_item_title)).getText().toString());
		return t;
	}

	@Test
	public void leRigheDiAnalyticsRestanoFinoAQuandoIlServerLeInserisce() throws Exception {
		// A directory sitting at the log file's path keeps the upload from writing the file, so
		// the upload fails for as long as the directory exists.
		Path log = data.resolve("analytics_log.xml");
		Files.createDirectory(log);
		List<Sezione.TipoSezione> segnalate = segnalate();
		ContainerActivity c = accedi("1", ContainerActivity.class);
		// The advertising section's report is used as the sign that the first poll has reached it,
		// before the drawer is used.
		waitFor(() -> segnalate.contains(Sezione.TipoSezione.ADVERTISING_EVENTO));
		ListView drawer = (ListView) c.findViewById(R.id.lista_drawer);
		waitFor(() -> drawer.getCount() > 0);
		int info = drawer(c).indexOf("Informazioni");
		// Tapping the Informazioni entry writes one Analytics row: label 16, category 1, action
		// MENU.
		drawer.performItemClick(drawer.getAdapter().getView(info, null, drawer), info, drawer.getItemIdAtPosition(info));
		String riga = "SELECT COUNT(*) FROM Analytics WHERE LABEL='16' AND CATEGORY='1' AND ACTION='MENU'";
		assertEquals(1, conta(riga));

		DataFetchTimer timer = timer();
		trentaSecondi();
		// The flag is checked right after the 30 s have passed, which shows that this timer run
		// started the analytics upload.
		assertTrue(timer.analyticsRequestIsRunning);
		waitFor(() -> !timer.analyticsRequestIsRunning);
		// The upload failed, so the row is still there.
		assertEquals(1, conta(riga));

		// With the directory gone, the next upload can write the log file.
		Files.delete(log);
		trentaSecondi();
		// After a successful upload the Analytics table is emptied, and the file then holds the
		// uploaded row's fields.
		waitFor(() -> !timer.analyticsRequestIsRunning && conta("SELECT COUNT(*) FROM Analytics") == 0);
		String inviate = Files.readString(log);
		assertTrue(inviate, inviate.contains("<_LABEL>16</_LABEL>") && inviate.contains("<_ACTION>MENU</_ACTION>"));
	}

	private static DataFetchTimer timer() throws Exception {
		// Reads the notifier singleton's private field timer, the DataFetchTimer that the tests
		// drive.
		return (DataFetchTimer) campo(CentraleNotificheDatiCambiati.getInstance(RuntimeEnvironment.getApplication()), "timer");
	}

	private static Object campo(Object o, String nome) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so the field must be
		// declared there and not in a superclass.
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Once the timer has posted its next run, the 30 s go by. */
	private static void trentaSecondi() throws Exception {
		Handler h = (Handler) campo(timer(), "timerHandler");
		Runnable r = (Runnable) campo(timer(), "timerRunnable");
		// Waiting until the runnable is queued on the handler makes sure the 30 s jump actually
		// runs it. Moving the clock before it is posted would skip that run.
		waitFor(() -> h.hasCallbacks(r));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}
}
