/*
 * Exercises the paper programme of event 1 under Robolectric. apriEvento seeds the app preferences
 * as a login would and opens ContainerActivity, and drawer taps a section by its PC_* code.
 * corrente finds the current fragment, trova and testi walk the view tree, and righe, riga and
 * clicca read and tap list rows by their visible text. aspetta advances the main looper in 10 ms
 * steps, which the programme screens' delayed posts need, so it replaces waitFor wherever loading
 * is involved. Tests that change data rewrite files in the per-test data directory (programma,
 * sposta, sostituisci), always before apriEvento, and holding the server's lock keeps a download
 * pending.
 */
package com.pellaTia.apptc20.programmaNuovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.sinottico.TouchEventView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The programme of event 1 from the drawer's PROGRAMMA_CARTACEO section and its PC_* codes. */
public class ProgrammaCartaceoTest extends AppTest {

	/** Event 1 open in ContainerActivity as after a login (email null: anonymous); a finger puts the window in touch mode. */
	private static ContainerActivity apriEvento(String email) {
		// These are the keys the app reads for the current event and its email. putString with
		// null removes the key, so apriEvento(null) leaves no email stored.
		prefs().edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").putString("com.pellaTia.apptc20.EMAIL1", email).commit();
		// Set before launch so the activity's window is created in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ContainerActivity a = launch(ContainerActivity.class);
		// The drawer rows appear only once the event's menu is loaded; drawer() needs them, so the
		// activity is returned only when at least one row exists.
		waitFor(() -> ((ListView) a.findViewById(R.id.lista_drawer)).getCount() > 0);
		return a;
	}

	private static android.content.SharedPreferences prefs() {
		// This is the app's own preference file, so writes here change what the app sees.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	}

	/** Like waitFor, but the clock moves 10 ms a turn, so the app's delayed posts (the 10 ms poll) run. */
	private static void aspetta(BooleanSupplier condizione) {
		// A 15-second wall-clock budget. Each turn runs 10 ms of looper time, then sleeps 10 ms of
		// real time so that background threads such as downloads can progress.
		long fine = System.currentTimeMillis() + 15000;
		while (!condizione.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (System.currentTimeMillis() > fine)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void drawer(Activity a, String codice) {
		ListView l = a.findViewById(R.id.lista_drawer);
		// Rows are matched by section type, not by position: the code is turned into a type and
		// the first drawer row of that type is clicked.
		for (int i = 0; i < l.getCount(); i++)
			if (((Sezione) l.getItemAtPosition(i)).getTipoSezione() == Sezione.getTipoSezionePerCodice(codice)) {
				// The row view comes from the adapter, and the position doubles as the id
				// argument.
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				return;
			}
		// If no row has that type, the test fails with the code as its message.
		fail(codice);
	}

	private static Fragment corrente(Activity a) {
		Fragment f = a.getFragmentManager().findFragmentById(R.id.fragment_container);
		// Falls back to the contain frame when fragment_container is empty, so callers see
		// whichever frame holds the current screen.
		return f != null ? f : a.getFragmentManager().findFragmentById(R.id.contain);
	}

	private static View trova(View v, java.util.function.Predicate<View> p) {
		// Depth-first and pre-order: a view is tested before its children, the first match in
		// child order wins, and null means no match.
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = trova(((ViewGroup) v).getChildAt(i), p);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The button of the programme menu whose Pulsanti item has that _TIPO. */
	private static View pulsante(Activity a, String tipo) {
		Fragment f = corrente(a);
		// Only the programme menu is searched. Buttons are tagged with their type plus " null",
		// e.g. "AGENDA null", and views carrying such a tag without a click listener are skipped.
		// Returns null while the menu is not current, so aspetta can poll it.
		return f instanceof MenuProgrammaFragment && f.getView() != null
				? trova(f.getView(), v -> (tipo + " null").equals(v.getTag()) && v.hasOnClickListeners()) : null;
	}

	/** The visible texts of a view, joined by " | ". */
	private static String testi(View v) {
		// Invisible or gone views count as empty, so hidden labels never reach the assertions.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().replace("\uf017", "").trim();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = testi(((ViewGroup) v).getChildAt(i));
				// Empty children are dropped, so separators fall only between non-empty texts,
				// e.g. "9:00 AM | Apertura dei lavori | Sala Blu".
				if (!t.isEmpty())
					b.append(b.length() == 0 ? "" : " | ").append(t);
			}
		return b.toString();
	}

	private static ArrayList<String> righe(ListView l) {
		ArrayList<String> r = new ArrayList<>();
		// Rows are built through the adapter rather than read from the ListView's children, so
		// rows that are off screen are included too.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			r.add(testi(l.getAdapter().getView(i, null, l)));
		return r;
	}

	private static View riga(ListView l, String testo) {
		// Returns the first row whose joined text contains testo; when none matches, the failure
		// lists every row.
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			if (testi(v).contains(testo))
				return v;
		}
		throw new AssertionError(testo + " not in " + righe(l));
	}

	/** A tap on the row: the list asks the adapter for the row id, as AbsListView does. */
	private static void clicca(ListView l, String testo) {
		View v = riga(l, testo);
		// riga returns a fresh view without its index, so the position is found again by comparing
		// whole row texts; of two identical rows the first one is clicked.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (testi(l.getAdapter().getView(i, null, l)).equals(testi(v))) {
				l.performItemClick(v, i, l.getAdapter().getItemId(i));
				return;
			}
	}

	private static ListView lista(Activity a, Class<? extends ListFragment> c) {
		// Waits for both the fragment type and its adapter, because the list view exists before
		// its data is loaded.
		aspetta(() -> c.isInstance(corrente(a)) && ((ListFragment) corrente(a)).getListAdapter() != null);
		return ((ListFragment) corrente(a)).getListView();
	}

	private static void giorno(Activity a, int i) {
		((TabLayout) a.findViewById(R.id.tabs)).getTabAt(i).select();
	}

	/** The session list, on its g-th day tab (the list opens on today's tab, if the programme has today). */
	private static ListView sessioni(Activity a, int g) {
		// The list is fetched before the tab changes; the same ListView then shows the chosen day,
		// which is why callers can keep using it after giorno.
		ListView l = lista(a, ListaSessioniFragment.class);
		giorno(a, g);
		return l;
	}

	private static AlertDialog dialogo(String testo) {
		// The text may be the dialog's title or its message. The dialog must still be showing, so
		// an earlier dismissed dialog with the same text does not count.
		aspetta(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && (testo.equals(shadowOf(d).getTitle().toString()) || testo.equals(shadowOf(d).getMessage().toString()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static RelazioneDettaglioFragment apriRelazione(Activity a, int g, String sessione, String relazione) {
		// Goes the whole way: time list, day tab g, session row, talk row, waiting on each list
		// before tapping it.
		drawer(a, "PC_ORARIO");
		clicca(sessioni(a, g), sessione);
		clicca(lista(a, SessioneDettaglioFragment.class), relazione);
		aspetta(() -> corrente(a) instanceof RelazioneDettaglioFragment && corrente(a).getView() != null);
		// One extra 10 ms tick runs posts made while the detail was being set up, before callers
		// inspect its buttons.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return (RelazioneDettaglioFragment) corrente(a);
	}

	/** Rewrites the stand-in's programme (its copy for this test). */
	private void programma(String vecchio, String nuovo) throws Exception {
		Path p = data.resolve("programmacartaceo.xml");
		String x = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		// The assertion fails with the searched text if that text is missing, so the file can
		// never be left unchanged without notice; every occurrence is replaced.
		assertTrue(vecchio, x.contains(vecchio));
		Files.write(p, x.replace(vecchio, nuovo).getBytes(StandardCharsets.UTF_8));
	}

	/** Moves a session (found by its start and end) to start and end that many minutes from now. */
	private void sposta(String inizio, String fine, int daMinuti, int aMinuti) throws Exception {
		// The same layout as the _D_ORA tags in the programme file.
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		long adesso = System.currentTimeMillis();
		// E.g. daMinuti 20 and aMinuti 80 make the session run from 20 to 80 minutes after now.
		// The offset is multiplied as a long.
		programma("<_D_ORA_INIZIO>" + inizio + "</_D_ORA_INIZIO><_D_ORA_FINE>" + fine + "</_D_ORA_FINE>",
				"<_D_ORA_INIZIO>" + f.format(new Date(adesso + daMinuti * 60000L)) + "</_D_ORA_INIZIO><_D_ORA_FINE>"
						+ f.format(new Date(adesso + aMinuti * 60000L)) + "</_D_ORA_FINE>");
	}

	/** Rewrites another file of the stand-in (its copy for this test). */
	private void sostituisci(String file, String vecchio, String nuovo) throws Exception {
		Path p = data.resolve(file);
		String x = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		assertTrue(vecchio, x.contains(vecchio));
		Files.write(p, x.replace(vecchio, nuovo).getBytes(StandardCharsets.UTF_8));
	}

	/** Clinica (tag 2) is left on its talks only: the topic list still shows it, but no session, so no day, has it. */
	private void clinicaSoloSulleRelazioni() throws Exception {
		// Both replacements match a session's Tags followed by its Rels. The first takes tag 2
		// from the session tagged only 2 whose first talk is 3, the second from the session tagged
		// 1 and 2. The talks' own tags are untouched.
		programma("<Tags><item id=\"2\"/></Tags><Rels><item id=\"3\"/>", "<Tags></Tags><Rels><item id=\"3\"/>");
		programma("<Tags><item id=\"1\"/><item id=\"2\"/></Tags><Rels>", "<Tags><item id=\"1\"/></Tags><Rels>");
	}

	private String domandeRicevute() throws Exception {
		Path p = data.resolve("domandediscussione.xml");
		// Empty until a question has been written.
		return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void ilProgrammaVuotoSiScaricaUnaVoltaEIlTrascinamentoApplicaLeModifiche() throws Exception {
		ContainerActivity a = apriEvento(null);
		synchronized (server) { // the stand-in answers one request at a time: while held, the zip download stays pending
			drawer(a, "PC_ORARIO");
			// 300 ms of looper time lets the section start its zip request while the lock is still
			// held.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		// With the lock released the zip can arrive; sessioni waits for the list to fill.
		ListView l = sessioni(a, 0);
		// The programme spans two days, so there are two tabs.
		assertEquals(2, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
		assertEquals(Arrays.asList("9:00 AM | Apertura dei lavori | Sala Blu", "11:00 AM | Casi clinici | Sala Verde"), righe(l));
		giorno(a, 1);
		assertEquals(Arrays.asList("9:00 AM | Nuove terapie | Sala Blu", "11:00 AM | Chiusura | Sala Verde"), righe(l));

		SwipeRefreshLayout s = corrente(a).getView().findViewById(R.id.swiperefresh);
		// The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
		// and called directly, with the spinner set as a pull gesture would set it.
		Field ascoltatore = SwipeRefreshLayout.class.getDeclaredField("mListener");
		ascoltatore.setAccessible(true);
		s.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ascoltatore.get(s)).onRefresh();
		aspetta(() -> !s.isRefreshing());
		// the refresh's download queues behind any other download task, so every zip request has been made by now
		assertEquals(1, server.richieste("programmacartaceo.do"));
		assertEquals(1, server.richieste("modificheprogramma.do"));
		// The changes rename the second day's closing session.
		assertEquals("11:00 AM | Chiusura e premiazioni | Sala Verde", righe(sessioni(a, 1)).get(1));
	}

	@Test
	public void ilMenuDelProgrammaApreLaFacultyELaRicercaCercaNelProgramma() {
		ContainerActivity a = apriEvento(null);
		drawer(a, "PROGRAMMA_CARTACEO");
		// AGENDA is the last button checked below, so the loop starts only once it is present.
		aspetta(() -> pulsante(a, "AGENDA") != null);
		// Each pair is a button type and its label; "TAG 1" is a button for one topic.
		for (String[] p : new String[][] { { "ORARIO", "Per orario" }, { "SALA", "Per sala" }, { "SINOTTICO", "Sinottico" },
				{ "TAG 1", "Plenarie" }, { "LISTA_TAG", "Argomenti" }, { "FACULTY", "Faculty" }, { "AGENDA", "La mia agenda" } })
			assertEquals(p[1], testi(pulsante(a, p[0])));
		pulsante(a, "FACULTY").performClick();
		ListView l = lista(a, ListaPersoneFragment.class);
		// The faculty list of the test programme has three people.
		assertEquals(3, l.getCount());
		// A person's row lists their role for each talk on its own line.
		assertEquals("Dott. Neri Luca\nRelatore: Lo stato dell'arte\nRelatore: Un caso difficile\nRelatore: Farmaci di nuova generazione",
				testi(riga(l, "Neri")));

		// The search box is the action view of the action_search item in the options menu.
		SearchView s = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		s.setQuery("neri", false);
		// The suggestions adapter is set only after a query is typed.
		aspetta(() -> s.getSuggestionsAdapter() != null);
		assertEquals(1, s.getSuggestionsAdapter().getCount());
		assertEquals("Neri Luca", ((SuggestionAdapter) s.getSuggestionsAdapter()).getTextItem(0));
		((AutoCompleteTextView) trova(s, v -> v instanceof AutoCompleteTextView)).getOnItemClickListener().onItemClick(null, null, 0, 0);
		ListView p = lista(a, TrovatiListFragment.class);
		// Results are grouped under headings, and Persone is the first row.
		assertEquals("Persone", righe(p).get(0));
		clicca(p, "Neri Luca");
		assertEquals("Neri Luca", righe(lista(a, DettaglioPersonaFragment.class)).get(0));
	}

	@Test
	public void leListePerSalaEPerTagMostranoLeSessioniDiOgniGiorno() {
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_SALE");
		ListView l = lista(a, ListaSaleFragment.class);
		// The room list shows each room of the programme once.
		assertEquals(Arrays.asList("Sala Blu", "Sala Verde"), righe(l));
		clicca(l, "Sala Verde");
		l = sessioni(a, 0);
		// After a room is picked, the session list still has day tabs, each with only that room's
		// sessions.
		assertEquals(Arrays.asList("11:00 AM | Casi clinici | Sala Verde"), righe(l));
		giorno(a, 1);
		assertEquals(Arrays.asList("11:00 AM | Chiusura | Sala Verde"), righe(l));

		drawer(a, "PC_TAG");
		l = lista(a, ListaTagFragment.class);
		// Topics are listed by name.
		assertEquals(Arrays.asList("Plenaria", "Clinica"), righe(l));
		clicca(l, "Clinica");
		l = sessioni(a, 0);
		// The Clinica topic has one session on each day, in different rooms.
		assertEquals(Arrays.asList("11:00 AM | Casi clinici | Sala Verde"), righe(l));
		giorno(a, 1);
		assertEquals(Arrays.asList("9:00 AM | Nuove terapie | Sala Blu"), righe(l));
	}

	@Test
	public void nelSinotticoUnToccoSullaSessioneNeApreIlDettaglio() throws Exception {
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_SINOTTICO");
		// With no filter both sessions are drawn. The TreeSet sorts the keys, so the string does
		// not depend on map order.
		assertEquals("[1#1, 2#1]", new java.util.TreeSet<>(sessioniDisegnate(a).keySet()).toString());
		drawer(a, "PROGRAMMA_CARTACEO");
		aspetta(() -> pulsante(a, "TAG 1") != null);
		// The TAG 1 button opens the grid filtered to that topic, so only one box is drawn.
		pulsante(a, "TAG 1").performClick();
		Map<String, int[]> disegnate = sessioniDisegnate(a);
		assertEquals("[1#1]", disegnate.keySet().toString());

		TouchEventView griglia = corrente(a).getView().findViewById(R.id.sinottico);
		// The zoom factor is private, so it is read by reflection.
		Field scala = TouchEventView.class.getDeclaredField("mScaleFactor");
		scala.setAccessible(true);
		int[] r = disegnate.get("1#1");
		// The tap lands at the box centre scaled by the zoom; e.g. a box [0,0,100,60] at k=2 gives
		// (100,60). The box entries are read as left, top, right, bottom.
		float k = (Float) scala.get(griglia), x = (r[0] + r[2]) / 2f * k, y = (r[1] + r[3]) / 2f * k;
		// Down and up at the same point, 50 ms apart, make a tap rather than a drag.
		griglia.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		griglia.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// The tap starts DialogActivityNuovo, whose first row begins with the session title.
		DialogActivityNuovo d = next(a, DialogActivityNuovo.class);
		assertEquals("Apertura dei lavori", righe(lista(d, SessioneDettaglioFragment.class)).get(0).split(" \\| ")[0]);
	}

	@Test
	public void conLOrologioDa12OreIlSinotticoMetteLaSessioneDelPomeriggioNelleSueOre() throws Exception {
		// the device's locale (en-US) writes this end as "2:00 PM"
		programma("<_D_ORA_FINE>10/06/2027 12:30:00</_D_ORA_FINE>", "<_D_ORA_FINE>10/06/2027 14:00:00</_D_ORA_FINE>");
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_SINOTTICO");
		Map<String, int[]> disegnate = sessioniDisegnate(a);
		int[] mattino = disegnate.get("1#1"), pomeriggio = disegnate.get("2#1");
		// 9:00-10:30, then 11:00-14:00: twice as tall, and below
		assertEquals(2 * (mattino[3] - mattino[1]), pomeriggio[3] - pomeriggio[1]);
		// The afternoon box starts below the point where the morning box ends.
		assertTrue(pomeriggio[1] > mattino[3]);
	}

	/** Where the grid has drawn each session (the boxes a tap is matched against). */
	@SuppressWarnings("unchecked")
	private static Map<String, int[]> sessioniDisegnate(Activity a) throws Exception {
		// Waits until the grid has its data.
		aspetta(() -> corrente(a) instanceof SinotticoNuovoFragment && corrente(a).getView() != null
				&& ((TouchEventView) corrente(a).getView().findViewById(R.id.sinottico)).isDatiSetted());
		TouchEventView g = corrente(a).getView().findViewById(R.id.sinottico);
		// The grid is then drawn once onto an off-screen bitmap of its own size, so the positions
		// exist before the private map is read by reflection.
		g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
		Field f = TouchEventView.class.getDeclaredField("sezioniPosizionate");
		f.setAccessible(true);
		return (Map<String, int[]>) f.get(g);
	}

	@Test
	public void sessioneRelazioneERelatoreMostranoIlProgrammaEsiRimandano() {
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_ORARIO");
		clicca(sessioni(a, 0), "Apertura dei lavori");
		ListView l = lista(a, SessioneDettaglioFragment.class);
		// The header row joins title, date, time span, room, topic and moderators; then there is
		// one row per talk, with time, title and speaker.
		assertEquals(Arrays.asList("Apertura dei lavori | 6/10/27 | 9:00 AM - 10:30 AM | Sala Blu | Plenaria | Moderatori | Verdi Giulia",
				"9:00 AM | Saluto del presidente | Prof. Verdi Giulia", "9:30 AM | Lo stato dell'arte | Dott. Neri Luca"), righe(l));
		clicca(l, "Lo stato dell'arte");
		aspetta(() -> corrente(a) instanceof RelazioneDettaglioFragment && corrente(a).getView() != null);
		View v = corrente(a).getView();
		// The talk page shows its session, its own time span and the buttons for proceedings,
		// abstract and question.
		assertEquals("Apertura dei lavori | Lo stato dell'arte | 6/10/27 | 9:30 AM - 10:30 AM | Sala Blu | Plenaria | Dott. Neri Luca"
				+ " | Atti online | Leggi abstract | Fai una domanda", testi(v));
		// Tapping the speaker's name opens the speaker page.
		trova(v, t -> t instanceof TextView && "Dott. Neri Luca".equals(((TextView) t).getText().toString())).performClick();
		l = lista(a, DettaglioPersonaFragment.class);
		// The speaker page starts with the name and role, then lists the talks as time, title and
		// speaker rows.
		assertEquals(Arrays.asList("Neri Luca", "Relatore", "9:30 AM | Lo stato dell'arte | Dott. Neri Luca",
				"11:00 AM | Un caso difficile | Dott.ssa Gialli Sara", "9:00 AM | Farmaci di nuova generazione | Dott. Neri Luca"), righe(l));
		clicca(l, "Farmaci di nuova generazione");
		aspetta(() -> corrente(a) instanceof RelazioneDettaglioFragment && corrente(a).getView() != null);
		// The day-two talk opens under its own session's title.
		assertTrue(testi(corrente(a).getView()).startsWith("Nuove terapie | Farmaci di nuova generazione"));
	}

	@Test
	public void stelleENoteFinisconoNellAgendaENellaMail() throws Exception {
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_AGENDA");
		aspetta(() -> corrente(a) instanceof TrovatiListFragment && corrente(a).getView() != null);
		// An empty agenda shows the placeholder text in txt_lista_vuota.
		assertEquals("La tua agenda è vuota", testi(corrente(a).getView().findViewById(R.id.txt_lista_vuota)));

		drawer(a, "PC_ORARIO");
		clicca(sessioni(a, 0), "Apertura dei lavori");
		ListView l = lista(a, SessioneDettaglioFragment.class);
		View intestazione = l.getAdapter().getView(0, null, l);
		// The checkbox in the session header stars the session.
		trova(intestazione, v -> v instanceof CheckBox).performClick();
		// The notes field is found by its "Note" hint; tapping it opens the notes dialog.
		trova(intestazione, v -> v instanceof TextView && "Note".equals(String.valueOf(((TextView) v).getHint()))).performClick();
		AlertDialog nota = dialogo("Note");
		((EditText) shadowOf(nota).getView()).setText("Portare il badge");
		nota.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// cb_star on a talk row stars that talk.
		riga(l, "Saluto del presidente").findViewById(R.id.cb_star).performClick();

		drawer(a, "PC_AGENDA");
		ListView agenda = lista(a, TrovatiListFragment.class);
		// The agenda groups notes, starred sessions and starred talks, each under a heading row.
		assertEquals(Arrays.asList("Note", "Portare il badge | Apertura dei lavori", "Sessioni preferite", "Apertura dei lavori | Sala Blu",
				"Relazioni preferite", "9:00 AM | Saluto del presidente | Prof. Verdi Giulia"), righe(agenda));
		shadowOf(a).clickMenuItem(R.id.menu_item_share);
		// Sharing starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("La mia agenda: Congresso nazionale TC 2027", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String testo = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail text carries the note, the session with its date, time and room, and the
		// starred talk.
		for (String s : new String[] { "Portare il badge", "Sessione: Apertura dei lavori", "6/10/27 - 9:00 AM - Sala Blu", "Saluto del presidente" })
			assertTrue(testo, testo.contains(s));

		// Unstarring from the agenda removes the talk once the agenda is reopened.
		riga(agenda, "Saluto del presidente").findViewById(R.id.cb_star).performClick();
		drawer(a, "PC_AGENDA");
		assertFalse(righe(lista(a, TrovatiListFragment.class)).toString().contains("Saluto del presidente"));
	}

	@Test
	public void laDomandaSiPuoFareDaMezzOraPrimaAMezzOraDopoLaSessione() throws Exception {
		// The day-one session now starts in 20 minutes, inside the 30-minute margin, so its talks
		// accept questions.
		sposta("10/06/2027 09:00:00", "10/06/2027 10:30:00", 20, 80);
		// The day-two session ended 45 minutes ago, beyond the margin.
		sposta("11/06/2027 09:00:00", "11/06/2027 10:30:00", -180, -45);
		// Questions are switched on (_F_DISCUSSIONE 1) for the closing talk, whose own times are
		// left as they were, so only the time window can keep its button inert.
		programma("<_TITOLO>Conclusioni</_TITOLO><_D_ORA_RELAZIONE>11/06/2027 11:00:00</_D_ORA_RELAZIONE><_D_ORA_FINE_REL>11/06/2027 12:00:00</_D_ORA_FINE_REL><_F_ATTOONLINE>0</_F_ATTOONLINE><_F_DISCUSSIONE>0",
				"<_TITOLO>Conclusioni</_TITOLO><_D_ORA_RELAZIONE>11/06/2027 11:00:00</_D_ORA_RELAZIONE><_D_ORA_FINE_REL>11/06/2027 12:00:00</_D_ORA_FINE_REL><_F_ATTOONLINE>0</_F_ATTOONLINE><_F_DISCUSSIONE>1");
		ContainerActivity a = apriEvento(null);
		// A question button without a click listener does nothing.
		assertFalse(apriRelazione(a, 1, "Nuove terapie", "Farmaci di nuova generazione").getView().findViewById(R.id.domanda).hasOnClickListeners());
		assertFalse(apriRelazione(a, 1, "Chiusura", "Conclusioni").getView().findViewById(R.id.domanda).hasOnClickListeners());

		// A talk of the session that starts soon.
		View domanda = apriRelazione(a, 0, "Apertura dei lavori", "Lo stato dell'arte").getView().findViewById(R.id.domanda);
		assertEquals(View.VISIBLE, domanda.getVisibility());
		domanda.performClick();
		AlertDialog d = dialogo("Fai una domanda");
		((EditText) shadowOf(d).getView()).setText("Quali dati?");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		aspetta(() -> "Domanda inviata con successo".equals(ShadowToast.getTextOfLatestToast()));
		String ricevute = domandeRicevute();
		// The stored record has the event, the talk as _ID_RELAZIONE_OLD, NO_LOGIN for an
		// anonymous user, and the text.
		for (String s : new String[] { "<_ID_EVENTO>1<", "<_ID_RELAZIONE_OLD>2<", "<_EMAIL>NO_LOGIN<", "<_TESTO>Quali dati?<" })
			assertTrue(ricevute, ricevute.contains(s));
	}

	@Test
	public void seLEventoVuoleUtentiRegistratiLaDomandaChiedePrimaIlLogin() throws Exception {
		// The session started 10 minutes ago and ends in an hour, so questions are open.
		sposta("10/06/2027 09:00:00", "10/06/2027 10:30:00", -10, 60);
		Path evento = data.resolve("evento.xml");
		// _F_REG_DIS 1 is inserted in event 1's record, just before its start date.
		Files.write(evento, new String(Files.readAllBytes(evento), StandardCharsets.UTF_8).replace("<_ID_PCO>1</_ID_PCO>\n  <_D_INIZIO>2027",
				"<_ID_PCO>1</_ID_PCO><_F_REG_DIS>1</_F_REG_DIS>\n  <_D_INIZIO>2027").getBytes(StandardCharsets.UTF_8));
		ContainerActivity a = apriEvento(null);
		// Waits until the app has stored the flag for event 1, because the question button checks
		// it.
		aspetta(() -> prefs().getBoolean("com.pellaTia.apptc20.F_REG_DIS1", false));
		apriRelazione(a, 0, "Apertura dei lavori", "Saluto del presidente").getView().findViewById(R.id.domanda).performClick();
		// Confirming the prompt opens the login dialog.
		dialogo("Registrati per fare una domanda").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		aspetta(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dati_user) != null);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.dati_user)).setText("mario.rossi@example.com");
		((EditText) login.findViewById(R.id.dati_pass)).setText("mario");
		// Saving the credentials logs in, and the question dialog follows.
		login.findViewById(R.id.dati_salva).performClick();
		AlertDialog d = dialogo("Fai una domanda");
		((EditText) shadowOf(d).getView()).setText("Una domanda");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		aspetta(() -> "Domanda inviata con successo".equals(ShadowToast.getTextOfLatestToast()));
		String ricevute = domandeRicevute();
		// The question is filed under the logged-in email and talk 1.
		assertTrue(ricevute, ricevute.contains("<_EMAIL>mario.rossi@example.com<") && ricevute.contains("<_ID_RELAZIONE_OLD>1<"));
	}

	@Test
	public void attiEAbstractChiedonoIlLoginEIlCodiceDAccesso() throws Exception {
		ContainerActivity a = apriEvento(null);
		apriRelazione(a, 0, "Apertura dei lavori", "Lo stato dell'arte").getView().findViewById(R.id.atto).performClick();
		// With no email stored, opening the proceedings asks for a login first.
		dialogo("Per consultare gli atti devi accedere con il tuo account.");

		// An email in the preferences is enough for the next attempt to count as logged in.
		prefs().edit().putString("com.pellaTia.apptc20.EMAIL1", "anna.bianchi@example.com").commit();
		// The page is opened again so that its view reflects the stored email.
		RelazioneDettaglioFragment r = apriRelazione(a, 0, "Apertura dei lavori", "Lo stato dell'arte");
		r.getView().findViewById(R.id.atto).performClick();
		AlertDialog codice = dialogo("Per questo contenuto serve un codice di accesso.");
		((EditText) shadowOf(codice).getView()).setText("TC2027");
		// The access code is confirmed with the neutral button.
		codice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AttoCartaceoActivity atto = next(a, AttoCartaceoActivity.class);
		assertEquals("Lo stato dell'arte", ((TextView) atto.findViewById(R.id.player_title)).getText().toString());
		assertEquals("Neri Luca", ((TextView) atto.findViewById(R.id.player_speaker_nome)).getText().toString());
		// The player's web view loads the page under the app's server address.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.indirizzo) + "media/pagina.html", shadowOf((WebView) atto.findViewById(R.id.player)).getLastLoadedUrl());

		r.getView().findViewById(R.id.abstr).performClick();
		Intent[] pdf = new Intent[1];
		// The abstract is handed to a viewer through an ACTION_VIEW intent.
		aspetta(() -> (pdf[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, pdf[0].getAction());
		assertEquals("application/pdf", pdf[0].getType());
		assertTrue(pdf[0].getData().getPath().endsWith("/1/abstract_2#1.pdf"));
		// The downloaded file sits under the event's folder and has the same size as the server's
		// document, so the whole file was saved.
		assertEquals(Files.size(data.resolve("media/documento.pdf")), new java.io.File(pdf[0].getData().getPath()).length());
	}

	@Test
	public void dueSessioniSenzaTitoloAllaStessaOraSonoEntrambeNelProgramma() throws Exception {
		// Both day-one sessions now start at 9:00, and neither has a title.
		programma("<_D_ORA_INIZIO>10/06/2027 11:00:00</_D_ORA_INIZIO>", "<_D_ORA_INIZIO>10/06/2027 09:00:00</_D_ORA_INIZIO>");
		programma("<_TITOLO>Apertura dei lavori</_TITOLO>", "");
		programma("<_TITOLO>Casi clinici</_TITOLO>", "");
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_ORARIO");
		// Both rows are kept; the second shows no time of its own, because the hour is already
		// shown on the first.
		assertEquals(Arrays.asList("9:00 AM | Sala Blu", "Sala Verde"), righe(sessioni(a, 0)));
	}

	@Test
	public void laRelazioneDiUnaSessioneSenzaOraDiFineSiApre() throws Exception {
		// The end tag of the first session is removed.
		programma("<_D_ORA_FINE>10/06/2027 10:30:00</_D_ORA_FINE>", "");
		ContainerActivity a = apriEvento(null);
		View v = apriRelazione(a, 0, "Apertura dei lavori", "Lo stato dell'arte").getView();
		assertTrue(testi(v).startsWith("Apertura dei lavori | Lo stato dell'arte"));
		// The question button is shown even without an end time.
		assertEquals(View.VISIBLE, v.findViewById(R.id.domanda).getVisibility());
	}

	@Test
	public void indietroMentreIlProgrammaSiCaricaTornaAlMenu() {
		ContainerActivity a = apriEvento(null);
		drawer(a, "PROGRAMMA_CARTACEO");
		aspetta(() -> pulsante(a, "ORARIO") != null);
		synchronized (server) { // the programme zip stays pending: the loading screen keeps polling
			pulsante(a, "ORARIO").performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			// While the download waits, the loading screen is current.
			assertTrue(corrente(a) instanceof LoadingFragment);
			a.getFragmentManager().popBackStackImmediate(); // Back, as ContainerActivity.onBackPressed does it
			// Five seconds of looper time run the loading screen's polls after it was popped; the
			// menu must stay current.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		assertTrue(corrente(a) instanceof MenuProgrammaFragment);
	}

	@Test
	public void unArgomentoSenzaSessioniApreUnaListaSenzaGiorni() throws Exception {
		clinicaSoloSulleRelazioni();
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_TAG");
		clicca(lista(a, ListaTagFragment.class), "Clinica");
		aspetta(() -> corrente(a) instanceof ListaSessioniFragment && corrente(a).getView() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// No session carries the topic, so no day tab is built.
		assertEquals(0, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
	}

	@Test
	public void dopoIndietroGliArgomentiDiUnaVoceFiltranoAncoraPerLaVoce() throws Exception {
		sostituisci("menuevento.xml", "<_TIPO>PC_TAG</_TIPO>", "<_TIPO>PC_TAG</_TIPO><_URL>1</_URL>"); // the entry shows the plenary topics
		ContainerActivity a = apriEvento(null);
		drawer(a, "PC_TAG");
		clicca(lista(a, ListaTagFragment.class), "Clinica");
		// Clinica together with the entry's topic 1 leaves one session, on a single day tab.
		assertEquals(Arrays.asList("9:00 AM | Nuove terapie | Sala Blu"), righe(sessioni(a, 0)));
		a.getFragmentManager().popBackStackImmediate(); // Back, as ContainerActivity.onBackPressed does it
		clicca(lista(a, ListaTagFragment.class), "Clinica");
		// After Back, the same tap still applies the entry's topic filter.
		assertEquals(Arrays.asList("9:00 AM | Nuove terapie | Sala Blu"), righe(sessioni(a, 0)));
	}

	@Test
	public void ilSinotticoDiUnArgomentoSenzaSessioniSiTrascina() throws Exception {
		clinicaSoloSulleRelazioni();
		// The menu's topic button now points to topic 2, which has no sessions.
		sostituisci("menuevento.xml", "<_TIPO>TAG 1</_TIPO>", "<_TIPO>TAG 2</_TIPO>");
		ContainerActivity a = apriEvento(null);
		drawer(a, "PROGRAMMA_CARTACEO");
		aspetta(() -> pulsante(a, "TAG 2") != null);
		pulsante(a, "TAG 2").performClick();
		aspetta(() -> corrente(a) instanceof SinotticoNuovoFragment && corrente(a).getView() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TouchEventView griglia = corrente(a).getView().findViewById(R.id.sinottico);
		// A drag from (200,300) to (100,150), with the move between down and up.
		griglia.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
		griglia.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		griglia.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 150, 0));
		// After the drag the grid still holds no data.
		assertFalse(griglia.isDatiSetted());
	}
}
