/*
 * Drives the app from a cold launch through login into the multi-event menu and its event list,
 * against the backend server and sample data set up by AppTest. Tests check screens, toasts, saved
 * preferences and started activities. They reach their screen through shared helpers: loginScreen
 * follows PreLoginActivity to the login form, appMenu logs in as the sample user and waits for the
 * nine-entry menu, and apri and clicca pick rows by their visible text. Several tests first
 * rewrite the server's XML files to set dates or changed content. Native graphics mode lets
 * screen() render a real bitmap.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.WebPageFragment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The program's start: launcher, login, the multi-event app menu and its event list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends AppTest {

	/**
	 * The sample user; the sample data accept it with the password "mario", as appMenu uses it.
	 */
	private static final String MARIO = "mario.rossi@example.com";

	@Test
	public void coldStartReachesTheLoginScreen() throws Exception {
		LoginActivity login = loginScreen();
		// A launch that does not come from the event list shows registration but neither the
		// access-code field nor the back button; compare the event login further down.
		assertEquals(View.VISIBLE, login.findViewById(R.id.registrami_button).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.accesscode).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.indietro_button).getVisibility());
		// Waiting for the header image's drawable keeps the screenshot complete.
		waitFor(() -> ((ImageView) login.findViewById(R.id.header)).getDrawable() != null);
		screen(login, "target/screens/launcher.png");
	}

	@Test
	public void aSampleUserLogsInAndReachesTheAppMenu() {
		AppActivity app = appMenu();
		// The menu's nine entries in order; the sliding panel's buttons must carry the same labels
		// in the same order.
		assertEquals(Arrays.asList("Luoghi", "Video", "Eventi", "Sito", "Foto", "Guida", "Approfondimenti", "Chi siamo", "Informazioni"),
				righe(lista(app)));
		List<String> pulsanti = new ArrayList<>();
		for (View p : pulsanti(app)) pulsanti.add(((TextView) ((ViewGroup) p).getChildAt(0)).getText().toString());
		assertEquals(righe(lista(app)), pulsanti);
		assertEquals("Congressi TC20", app.getActionBar().getTitle().toString());
		SharedPreferences prefs = prefs(app);
		assertEquals("TC20", prefs.getString("com.pellaTia.apptc20.COD_APP", null));
		assertEquals("I", prefs.getString("com.pellaTia.apptc20.F_META_TABLETappMULTI", null));
		// Defaults opposite to the expected values make a missing key fail the assertion instead
		// of passing by default.
		assertFalse(prefs.getBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali", true));
		assertFalse(prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", true));
		assertFalse(prefs.getBoolean("com.pellaTia.apptc20.HAHELP", true));
		assertEquals(0xFFF2A33A, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0));
		// The saved username key ends in "0", the id that StringUtils.getIdEvento gives the
		// multi-event app.
		assertEquals(MARIO, prefs.getString(app.getString(R.string.username_salvato) + "0", null));
	}

	@Test
	public void theAppMenuFollowsAChangeOfTheAppData() throws Exception {
		AppActivity app = appMenu();
		Path dati = data.resolve("app.xml");
		// Changes both the title and the app code in the server's app data, so both the action bar
		// and the COD_APP preference must follow.
		Files.writeString(dati, Files.readString(dati).replace("Congressi TC20", "Congressi TC20 e corsi").replace("TC20</_COD_APP>", "TC21</_COD_APP>"));
		Files.setLastModifiedTime(dati, FileTime.fromMillis(System.currentTimeMillis() + 60000));
		// Runs main-thread work delayed by up to 31 seconds of looper time; the app's check for
		// changed data is expected in that span, and the wait then lets its download finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitFor(() -> "Congressi TC20 e corsi".equals(String.valueOf(app.getActionBar().getTitle())));
		assertEquals("TC21", prefs(app).getString("com.pellaTia.apptc20.COD_APP", null));
	}

	@Test
	public void aWrongPasswordStaysOnTheLoginScreenWithTheCodesMessage() {
		LoginActivity login = loginScreen();
		accedi(login, MARIO, "sbagliata");
		// A refused login restarts the login screen: a new LoginActivity starts and the old one
		// finishes.
		LoginActivity ancora = next(login, LoginActivity.class);
		assertEquals(login.getString(R.string.errore_login), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		waitFor(() -> ancora.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
		// After a refusal, nothing is stored under the e-mail key for event "0".
		assertNull(prefs(login).getString("com.pellaTia.apptc20.EMAIL0", null));
	}

	@Test
	public void emptyFieldsGiveTheCodesMessage() {
		LoginActivity login = loginScreen();
		// A form with both fields empty and one missing only the password each give a toast, and
		// neither starts an activity nor leaves the screen.
		accedi(login, "", "");
		assertEquals("Inserire e-mail e password o accesscode", ShadowToast.getTextOfLatestToast());
		accedi(login, MARIO, "");
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void theEventListShowsTheSampleEventsAndItsTabsAndSearchFilterThem() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long giorno = 86400000L, ora = System.currentTimeMillis();
		Path eventi = data.resolve("eventi.xml");
		// Moves the sample dates relative to now: the course ran from 400 to 399 days ago, and the
		// congress runs from yesterday to tomorrow.
		String xml = Files.readString(eventi)
				.replace("2026-03-05 09:00:00", f.format(new Date(ora - 400 * giorno))).replace("2026-03-06 17:00:00", f.format(new Date(ora - 399 * giorno)))
				.replace("2027-06-10 09:00:00", f.format(new Date(ora - giorno))).replace("2027-06-11 18:00:00", f.format(new Date(ora + giorno)));
		Files.writeString(eventi, xml);
		AppActivity app = appMenu();
		EventiMultiFragment eventiFragment = apri(app, "Eventi", EventiMultiFragment.class);
		ListView lista = lista(app);
		waitFor(() -> lista.getCount() == 2);
		assertEquals(Arrays.asList("Congresso nazionale TC 2027", "Corso di aggiornamento TC 2026"), righe(lista));
		// Expected rows per tab: tab 1 shows only the past course, tab 2 only the running
		// congress, and tab 3 neither. Index 0 is unused because tab 0 is checked through the
		// search.
		String[][] perTab = { null, {"Corso di aggiornamento TC 2026"}, {"Congresso nazionale TC 2027"}, {} };
		for (int t = 1; t < 4; t++) {
			eventiFragment.getTab(t).select();
			assertEquals(Arrays.asList(perTab[t]), righe(lista(app)));
		}
		eventiFragment.getTab(0).select();
		MenuItem cerca = shadowOf(app).getOptionsMenu().findItem(R.id.action_search);
		cerca.expandActionView();
		// Lets the expanded SearchView settle before the query is submitted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((SearchView) cerca.getActionView()).setQuery("corso", true);
		waitFor(() -> lista(app).getCount() == 1);
		assertEquals(Arrays.asList("Corso di aggiornamento TC 2026"), righe(lista(app)));
		// a tab chosen while searching shows its events that match
		eventiFragment.getTab(2).select();
		assertEquals(Arrays.asList(), righe(lista(app)));
		eventiFragment.getTab(1).select();
		assertEquals(Arrays.asList("Corso di aggiornamento TC 2026"), righe(lista(app)));
		cerca.collapseActionView();
		// Closing the search brings back both events.
		waitFor(() -> lista(app).getCount() == 2);
	}

	@Test
	public void aSearchDuringARefreshFiltersTheReloadedList() throws Exception {
		AppActivity app = appMenu();
		EventiMultiFragment eventi = apri(app, "Eventi", EventiMultiFragment.class);
		waitFor(() -> lista(app).getCount() == 2);
		// Ends the list's own downloads first, so the lock below holds back only the refresh's
		// download.
		finisciITask();
		SwipeRefreshLayout s = eventi.getView().findViewById(R.id.swiperefresh);
		// The listener is private, so it is fetched by reflection and called as a swipe would call
		// it.
		Field ascoltatore = SwipeRefreshLayout.class.getDeclaredField("mListener");
		ascoltatore.setAccessible(true);
		MenuItem cerca = shadowOf(app).getOptionsMenu().findItem(R.id.action_search);
		cerca.expandActionView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		synchronized (server) { // the stand-in answers one request at a time: while held, the refresh's download stays pending
			// Refreshing is set first, as a swipe does, so the wait below can tell when the reload
			// ends.
			s.setRefreshing(true);
			((SwipeRefreshLayout.OnRefreshListener) ascoltatore.get(s)).onRefresh();
			((SearchView) cerca.getActionView()).setQuery("corso", true);
		}
		waitFor(() -> !s.isRefreshing());
		// The reloaded list still applies the query submitted while it was loading.
		assertEquals(Arrays.asList("Corso di aggiornamento TC 2026"), righe(lista(app)));
	}

	@Test
	public void anEventFromTheListOpensThroughItsOwnLogin() {
		AppActivity app = appMenu();
		apri(app, "Eventi", EventiMultiFragment.class);
		waitFor(() -> lista(app).getCount() == 2);
		clicca(lista(app), "Congresso nazionale TC 2027");
		// Read with peek before next() consumes the started intent; request code 15 is the one
		// handed back at the end.
		Intent avvio = shadowOf(app).peekNextStartedActivityForResult().intent;
		assertEquals(15, shadowOf(app).peekNextStartedActivityForResult().requestCode);
		PreLoginActivity pre = next(app, PreLoginActivity.class);
		assertEquals("1", avvio.getStringExtra("idEvento"));
		LoginActivity login = next(pre, LoginActivity.class);
		// By the time the login starts, event id "1" is stored, and the login knows it runs inside
		// the multi-event app, so it shows the back button.
		assertEquals("1", prefs(login).getString("com.pellaTia.apptc20.ID_EVENTO", null));
		assertTrue(login.getIntent().getBooleanExtra("eventoInMulti", false));
		assertEquals(View.VISIBLE, login.findViewById(R.id.indietro_button).getVisibility());
		accedi(login, MARIO, "mario");
		ContainerActivity evento = next(login, ContainerActivity.class);
		// The login and the event activity both carry FLAG_ACTIVITY_FORWARD_RESULT, so the event's
		// result goes to the app that asked for it.
		assertTrue((login.getIntent().getFlags() & evento.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// leaving the event hands its result (request 15) back to the app, which is the app again
		evento.finish();
		// The result is delivered to the app by hand with the launch intent; the app then sets the
		// event id back to "appMULTI" and shows its menu again.
		shadowOf(app).receiveResult(avvio, Activity.RESULT_CANCELED, null);
		assertEquals("appMULTI", prefs(app).getString("com.pellaTia.apptc20.ID_EVENTO", null));
		waitFor(() -> app.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MenuListaFragment);
	}

	@Test
	public void aSavedLoginLogsInAgainWithoutTheForm() {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = prefs(ctx);
		String utente = ctx.getString(R.string.username_salvato) + "0", password = ctx.getString(R.string.password_salvata) + "0";
		// Saved credentials under the keys for event "0", committed synchronously before the
		// launch.
		prefs.edit().putString(utente, MARIO).putString(password, "mario").commit();
		LoginActivity login = next(launch(PreLoginActivity.class), LoginActivity.class);
		// With a saved login the form is never shown, so the username field is absent.
		assertNull(login.findViewById(R.id.username));
		AppActivity app = next(login, AppActivity.class);
		waitFor(() -> lista(app) != null && lista(app).getCount() == 9);
		// a saved password the server no longer accepts: the form comes back, the saved login is gone
		prefs.edit().putString(password, "vecchia").commit();
		LoginActivity rifiutato = next(launch(PreLoginActivity.class), LoginActivity.class);
		// The refused automatic login starts a new login screen with the form, and the saved
		// username is removed.
		LoginActivity modulo = next(rifiutato, LoginActivity.class);
		assertTrue(modulo.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
		assertNull(prefs.getString(utente, null));
	}

	@Test
	public void theAppMenuItemsOpenTheirScreens() throws Exception {
		AppActivity app = appMenu();
		Object[][] voci = { {"Luoghi", LuoghiListaFragment.class}, {"Video", WebPageFragment.class},
				{"Foto", PhotoPager2.class}, {"Approfondimenti", MULTIListaFragment.class}, {"Chi siamo", MULTISchedaFragment.class},
				{"Informazioni", InformazioniCategorieFragment.class} };
		// Each entry opens its screen and waits for its downloads, then returns to the nine-entry
		// menu so that the next click finds its row.
		for (Object[] voce : voci) {
			apri(app, (String) voce[0], (Class<?>) voce[1]);
			caricamentiFiniti();
			app.getFragmentManager().popBackStackImmediate();
			waitFor(() -> lista(app) != null && lista(app).getCount() == 9);
		}
		apri(app, "Sito", WebPageFragment.class);
		waitFor(() -> app.findViewById(R.id.webView1) != null);
		// The site page gets the user's e-mail as a URL-encoded query parameter, with @ written as
		// %40.
		assertTrue(((WebView) app.findViewById(R.id.webView1)).getUrl().endsWith("/media/pagina.html?utente=mario.rossi%40example.com"));
		caricamentiFiniti();
		app.getFragmentManager().popBackStackImmediate();
		waitFor(() -> lista(app) != null && lista(app).getCount() == 9);
		// Guida opens a PDF: the started intent views a downloaded file that is not empty.
		clicca(lista(app), "Guida");
		Intent[] pdf = new Intent[1];
		waitFor(() -> (pdf[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, pdf[0].getAction());
		assertEquals("application/pdf", pdf[0].getType());
		assertTrue(Files.size(Paths.get(pdf[0].getData().getPath())) > 0);
		// the sliding panel's buttons take the same path
		pulsanti(app).get(2).performClick();
		// Button index 2 is the third entry, Eventi, following the row order checked in the menu
		// test.
		waitFor(() -> app.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof EventiMultiFragment);
	}

	private LoginActivity loginScreen() {
		LoginActivity login = next(launch(PreLoginActivity.class), LoginActivity.class);
		// The login fragment can be added after the activity starts, hence the wait.
		waitFor(() -> login.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
		return login;
	}

	private static void accedi(LoginActivity login, String utente, String password) {
		((EditText) login.findViewById(R.id.username)).setText(utente);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Fields are set directly, so the form must be showing, otherwise the null view throws.
		login.findViewById(R.id.login_button).performClick();
	}

	private AppActivity appMenu() {
		LoginActivity login = loginScreen();
		accedi(login, MARIO, "mario");
		AppActivity app = next(login, AppActivity.class);
		// The list, the panel buttons and the title fill separately, so all three are awaited.
		waitFor(() -> lista(app) != null && lista(app).getCount() == 9 && pulsanti(app).size() == 9
				&& "Congressi TC20".equals(String.valueOf(app.getActionBar().getTitle())));
		return app;
	}

	private static <T> T apri(AppActivity app, String voce, Class<T> schermata) {
		clicca(lista(app), voce);
		// Waits until the fragment container holds the expected screen type.
		waitFor(() -> schermata.isInstance(app.getFragmentManager().findFragmentById(R.id.fragment_container)));
		Fragment f = app.getFragmentManager().findFragmentById(R.id.fragment_container);
		return schermata.cast(f);
	}

	private static void clicca(ListView lista, String voce) {
		// The row is found by its visible text, which must be among the rows.
		int riga = righe(lista).indexOf(voce);
		// A freshly built row view stands in for the clicked one, and the adapter's id is passed
		// as the list would pass it.
		lista.performItemClick(lista.getAdapter().getView(riga, null, lista), riga, lista.getAdapter().getItemId(riga));
	}

	/** Waits until the screen's downloads are done: no task running nor delivering, three checks running. */
	private static void caricamentiFiniti() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quieti = {0};
		// Counts consecutive quiet checks and resets to 0 on any busy one: quiet, busy, quiet,
		// quiet, quiet ends at the fifth check. Unlike finisciITask, the pool's queue is not
		// checked.
		waitFor(() -> (quieti[0] = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quieti[0] + 1 : 0) == 3);
	}

	private static ListView lista(Activity a) {
		return a.findViewById(android.R.id.list);
	}

	/** The texts of the list's rows, as the screen shows them. */
	private static List<String> righe(ListView lista) {
		ListAdapter a = lista.getAdapter();
		List<String> righe = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows are built fresh from the adapter, not read from the screen, so rows out of view
			// count too.
			View v = a.getView(i, null, lista);
			TextView t = v.findViewById(R.id.menu_multi_list_item_title);
			// Menu rows and event rows use different title ids; a row with neither is skipped.
			if (t == null) t = v.findViewById(R.id.eventi_list_item_title);
			if (t != null) righe.add(t.getText().toString());
		}
		return righe;
	}

	/** The sliding panel's buttons, in their rows' order. */
	private static List<View> pulsanti(AppActivity app) {
		List<View> pulsanti = new ArrayList<>();
		ViewGroup s = app.findViewById(R.id.button_container);
		if (s == null || s.getChildCount() == 0) return pulsanti;
		// The container's first child holds the rows, each row holds one group per button, and the
		// button is that group's first child.
		ViewGroup righe = (ViewGroup) s.getChildAt(0);
		for (int r = 0; r < righe.getChildCount(); r++) {
			ViewGroup riga = (ViewGroup) righe.getChildAt(r);
			for (int i = 0; i < riga.getChildCount(); i++) pulsanti.add(((ViewGroup) riga.getChildAt(i)).getChildAt(0));
		}
		return pulsanti;
	}

	private static SharedPreferences prefs(Context c) {
		// The same preferences file the app reads and writes.
		return c.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	}

	private static void screen(Activity a, String file) throws Exception {
		View d = a.getWindow().getDecorView();
		// Measures and lays out the window at a fixed 1080 by 1920 before drawing, so the image
		// has the same size whatever the test display.
		d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 1080, 1920);
		Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.createDirectories(Paths.get(file).getParent());
		Files.write(Paths.get(file), png.toByteArray());
	}
}
