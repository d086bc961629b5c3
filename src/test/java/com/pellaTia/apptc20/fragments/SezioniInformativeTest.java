/*
 * Robolectric tests drive ContainerActivity (an event with a drawer) and AppActivity (the app
 * menu) by clicking drawer rows and list rows, then checking the fragment that takes over
 * R.id.fragment_container. Most navigation helpers record the current fragment, perform a click
 * and wait for a different, non-null fragment, which is then inspected. The tests share the
 * preferences file that prefs() opens: evento seeds the event id before building the activity, and
 * tests read back read-markers and saved scan URLs from it. Some tests rewrite the server's files
 * through modifica before any activity loads them, and several stop the server to reach the
 * offline branches.
 */
package com.pellaTia.apptc20.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.client.android.Intents;
import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.CustomCaptureActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.OrientationCaptureActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.Duration;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Information, news, places, web pages and barcode, from the event's drawer and from the app menu. */
public class SezioniInformativeTest extends AppTest {

	/**
	 * Prefix for every key read or written here, so a key reads e.g.
	 * "com.pellaTia.apptc20.ID_EVENTO"; the file name itself has no trailing dot.
	 */
	private static final String PREF = "com.pellaTia.apptc20.";

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	}

	/** Event 1 started as LoginActivity.lanciaContainterActivity starts it, with the event id a login leaves. */
	private static ActivityController<ContainerActivity> evento() {
		// commit writes synchronously, so the id is stored before the activity is built; setup()
		// then runs create, start and resume in one call.
		prefs().edit().putString(PREF + "ID_EVENTO", "1").commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		return Robolectric.buildActivity(ContainerActivity.class, i).setup();
	}

	/**
	 * Null until the first fragment transaction has been applied, which is why callers wait for a
	 * non-null value.
	 */
	private static Fragment schermo(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Requires a different instance as well as a non-null one, so neither the old screen nor a
	 * briefly empty container counts as the new screen.
	 */
	private static Fragment dopo(Activity a, Fragment prima) {
		waitFor(() -> schermo(a) != prima && schermo(a) != null);
		return schermo(a);
	}

	/**
	 * Each row is built fresh with a null convertView and its tag is cast to Sezione, so every
	 * drawer row must carry one; the first row whose name matches exactly is clicked, with the
	 * position also passed as the id, and no match raises an AssertionError.
	 */
	private static void clicca(Activity a, String sezione) {
		ListView lista = (ListView) a.findViewById(R.id.lista_drawer);
		waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View riga = lista.getAdapter().getView(i, null, lista);
			if (((Sezione) riga.getTag()).getNomeSezione().equals(sezione)) {
				lista.performItemClick(riga, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + sezione);
	}

	/**
	 * The screen is captured before the click so dopo can tell the new fragment apart; sections
	 * that start an activity or show a dialog instead of a fragment are clicked with clicca.
	 */
	private static Fragment apri(Activity a, String sezione) {
		waitFor(() -> schermo(a) != null);
		Fragment prima = schermo(a);
		clicca(a, sezione);
		return dopo(a, prima);
	}

	/**
	 * Waits for an exact count, so n = 0 checks that a list has been emptied; the fragment must be
	 * a ListFragment.
	 */
	private static ListView righe(Fragment f, int n) {
		ListFragment l = (ListFragment) f;
		waitFor(() -> l.getView() != null && l.getListAdapter() != null && l.getListAdapter().getCount() == n);
		return l.getListView();
	}

	/**
	 * Builds a new row view on each call, so text and style reflect the adapter's current data
	 * rather than a recycled view.
	 */
	private static TextView riga(ListView l, int i, int id) {
		return (TextView) l.getAdapter().getView(i, null, l).findViewById(id);
	}

	/**
	 * Unlike clicca, this passes the adapter's own item id for the clicked row.
	 */
	private static Fragment clic(Activity a, ListView l, int i) {
		Fragment prima = schermo(a);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
		return dopo(a, prima);
	}

	/** The row of the app menu with that title. */
	private static Fragment voceApp(AppActivity a, String titolo) {
		// Waits until the screen is a ListFragment with an adapter, then matches the title text of
		// each row in order.
		waitFor(() -> schermo(a) instanceof ListFragment && ((ListFragment) schermo(a)).getListAdapter() != null);
		ListView l = ((ListFragment) schermo(a)).getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (titolo.equals(riga(l, i, R.id.menu_multi_list_item_title).getText().toString()))
				return clic(a, l, i);
		throw new AssertionError("no item " + titolo);
	}

	private static void indietro(Activity a) {
		// The pop runs at once, so the next line already sees the previous fragment.
		a.getFragmentManager().popBackStackImmediate();
	}

	/**
	 * String.valueOf turns a null message into "null", so a dialog without a message simply never
	 * matches.
	 */
	private static void dialogo(String messaggio) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& messaggio.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * Expected URLs are the R.string.indirizzo base followed by a relative path, e.g.
	 * indirizzo("media/pagina.html").
	 */
	private static String indirizzo(String resto) {
		return RuntimeEnvironment.getApplication().getString(R.string.indirizzo) + resto;
	}

	/**
	 * Replaces every occurrence of da in a file under data; if da is absent the file is rewritten
	 * unchanged, so an outdated pattern makes no change at all. Calls must come before the screen
	 * that reads the file.
	 */
	private void modifica(String file, String da, String a) throws Exception {
		Path p = data.resolve(file);
		Files.writeString(p, Files.readString(p, StandardCharsets.UTF_8).replace(da, a));
	}

	/**
	 * A null typeface counts as not bold.
	 */
	private static boolean grassetto(TextView t) {
		return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	@Test
	public void informazioniDalMenuConLetture() {
		ContainerActivity c = evento().get();
		Fragment f = apri(c, "Informazioni");
		ListView l = righe(f, 4);
		assertEquals("Come arrivare", riga(l, 0, R.id.menu_multi_list_item_title).getText().toString());
		// The bold title marks an entry not yet read.
		assertTrue(grassetto(riga(l, 0, R.id.menu_multi_list_item_title)));

		Fragment scheda = clic(c, l, 0);
		assertTrue(scheda instanceof MULTISchedaFragment);
		assertEquals("Come arrivare", ((TextView) scheda.getView().findViewById(R.id.scheda_titolo)).getText().toString());
		ViewGroup galleria = (ViewGroup) scheda.getView().findViewById(R.id.gallerylayout);
		waitFor(() -> galleria.getChildCount() == 1 && galleria.getChildAt(0) instanceof ImageView);
		// Opening the card adds the entry's id, "1", to the set of read entries.
		assertTrue(prefs().getStringSet(PREF + "ELENCO_INFO_LETTE", null).contains("1"));

		indietro(c);
		l = righe(schermo(c), 4);
		// After the pop the list is rebuilt, so row 0 is no longer bold while row 1, never opened,
		// still is.
		assertFalse(grassetto(riga(l, 0, R.id.menu_multi_list_item_title)));
		assertTrue(grassetto(riga(l, 1, R.id.menu_multi_list_item_title)));
		// Row 1 opens a nested list of three services, whose row 1 is a web page.
		ListView servizi = righe(clic(c, l, 1), 3);
		assertEquals("Sito del congresso", riga(servizi, 1, R.id.menu_multi_list_item_title).getText().toString());
		assertEquals(indirizzo("media/pagina.html"), ((WebPageFragment) clic(c, servizi, 1)).mUrl);

		indietro(c);
		// Two pops: one for the web page and one for the services list.
		indietro(c);
		l = righe(schermo(c), 4);
		// Clicked with position 2 but id 3; the started intent is expected to name pdf_3.pdf.
		l.performItemClick(l.getAdapter().getView(2, null, l), 2, 3);
		Intent pdf = waitForStarted(c);
		assertEquals("application/pdf", pdf.getType());
		assertTrue(pdf.getData().getPath().endsWith("pdf/pdf_3.pdf"));
	}

	private static Intent waitForStarted(Activity a) {
		// A one-element array carries the result out of the lambda; getNextStartedActivity removes
		// the intent it returns, so later calls see the next one.
		Intent[] avviata = new Intent[1];
		waitFor(() -> (avviata[0] = shadowOf(a).getNextStartedActivity()) != null);
		return avviata[0];
	}

	@Test
	public void informazioneDalMenuESenzaConnessione() {
		ContainerActivity c = evento().get();
		// A drawer row that names a single information entry opens its card directly.
		clicca(c, "Come arrivare");
		waitFor(() -> schermo(c) instanceof MULTISchedaFragment);
		assertEquals("Come arrivare", ((TextView) schermo(c).getView().findViewById(R.id.scheda_titolo)).getText().toString());

		// The cached copy for event 1 lives under the event's folder in filesDir and is deleted,
		// so the next open must use the server.
		new java.io.File(c.getFilesDir(), "1/informazioni.xml").delete();
		finisciITask(); // no request is left half-answered when the server goes
		server.stop();
		apri(c, "Come arrivare");
		waitFor(() -> {
			// Each poll advances the main looper clock by 200 ms, letting delayed posts, such as
			// the toast, run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return c.getString(R.string.dati_non_pronti).equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void categorieDalMenuDellApp() {
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		Fragment categorie = voceApp(a, "Informazioni");
		assertTrue(categorie instanceof InformazioniCategorieFragment);
		ListView l = righe(categorie, 1);
		assertEquals("Comunicazioni", riga(l, 0, R.id.informazioni_list_item_text).getText().toString());
		// The square next to the category shows the entry count, matching the two rows opened
		// below.
		assertEquals("2", riga(l, 0, R.id.informazioni_list_item_sqr).getText().toString());

		ListView info = righe(clic(a, l, 0), 2);
		assertEquals("Congresso 2027", riga(info, 1, R.id.info2_list_item_title).getText().toString());
		Fragment dettaglio = clic(a, info, 1);
		assertTrue(dettaglio instanceof InformazioniDettaglioFragment);
		// The detail text is loaded as data with a base URL, and that data must contain "Roma".
		assertTrue(shadowOf((WebView) dettaglio.getView().findViewById(R.id.info3_text)).getLastLoadDataWithBaseURL().data.contains("Roma"));
		assertTrue(prefs().getStringSet(PREF + "ELENCO_INFO_LETTE", null).contains("2"));
	}

	@Test
	public void newsDalMenuConLettureELink() throws Exception {
		ContainerActivity c = evento().get();
		Fragment f = apri(c, "News");
		ListView l = righe(f, 2);
		// Waits for both row views to be laid out, after which every stored news item is expected
		// to be flagged as read.
		waitFor(() -> l.getChildCount() == 2);
		for (BeanInterface b : TCDBHelper.getInstance(c).getDatas(new NewsBean()))
			assertEquals("1", ((NewsBean) b).get_F_LETTA());
		assertEquals("Pubblicato il programma definitivo.", riga(l, 0, R.id.tv_news_testo).getText().toString());
		// The expected text is the server's dd/MM/yyyy HH:mm:ss value reformatted in the default
		// locale's short date-time style, so the assertion holds under any default locale.
		String data = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
				.format(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("10/12/2026 09:00:00"));
		assertEquals(data, riga(l, 0, R.id.tv_news_ora).getText().toString());
		// A news item without a link hides its icon as INVISIBLE, keeping its space; the linked
		// item at row 1 shows it and opens the page.
		assertEquals(View.INVISIBLE, l.getAdapter().getView(0, null, l).findViewById(R.id.news_link_img).getVisibility());
		assertEquals(View.VISIBLE, l.getAdapter().getView(1, null, l).findViewById(R.id.news_link_img).getVisibility());
		assertEquals(indirizzo("media/pagina.html"), ((WebPageFragment) clic(c, l, 1)).mUrl);
	}

	@Test
	public void newsTolteDalServerESenzaConnessione() throws Exception {
		ContainerActivity c = evento().get();
		NewsFragment f = (NewsFragment) apri(c, "News");
		righe(f, 2);
		// Moving every news item to event 9 leaves event 1 without news: after the refresh the
		// list and the database are both empty.
		modifica("news.xml", "<_ID_EVENTO>1</_ID_EVENTO>", "<_ID_EVENTO>9</_ID_EVENTO>");
		f.refreshContent();
		righe(f, 0);
		assertEquals(0, TCDBHelper.getInstance(c).getDatas(new NewsBean()).size());

		server.stop();
		apri(c, "News");
		// With the server stopped, reopening News shows the connection error dialog.
		dialogo(c.getString(R.string.errore_connessione));
	}

	@Test
	public void luoghiPerCategoriaMappaEScheda() {
		ContainerActivity c = evento().get();
		ListView l = righe(apri(c, "Luoghi"), 2);
		assertEquals("Alberghi", riga(l, 0, R.id.informazioni_list_item_text).getText().toString());
		Fragment intermedio = clic(c, l, 0);
		assertTrue(intermedio instanceof LuoghiIntermedioFragment);
		ListView alberghi = righe(intermedio, 1);
		assertEquals("Hotel Centrale", riga(alberghi, 0, R.id.titolo_sessione).getText().toString());

		LuoghiMappaFragment mappa = (LuoghiMappaFragment) clic(c, alberghi, 0);
		GoogleMap[] g = new GoogleMap[1];
		// g[0] is read on the next line, so the map callback is expected to run inside
		// getMapAsync.
		mappa.getMapAsync(m -> g[0] = m);
		assertEquals(1, g[0].getMarkers().size());
		Marker hotel = g[0].getMarkers().get(0);
		assertTrue(hotel.isInfoWindowShown());
		// On opening, the camera centres on the single marker and its info window is already
		// shown.
		assertEquals(hotel.getPosition(), g[0].getCameraTarget());
		View finestra = g[0].getInfoWindowAdapter().getInfoContents(hotel);
		assertEquals("Hotel Centrale", ((TextView) finestra.findViewById(R.id.info_window_text)).getText().toString());

		Fragment prima = schermo(c);
		// The info-window listener is invoked directly, standing in for a tap on the window.
		g[0].getOnInfoWindowClickListener().onInfoWindowClick(hotel);
		View scheda = dopo(c, prima).getView();
		assertEquals("Via Nazionale 10, Roma", ((TextView) scheda.findViewById(R.id.luogo_indirizzo)).getText().toString());
		// The phone number is shown with the prefix "Tel : ".
		assertEquals("Tel : 06 7654321", ((TextView) scheda.findViewById(R.id.luogo_telefono)).getText().toString());
		ViewGroup galleria = (ViewGroup) scheda.findViewById(R.id.gallerylayout);
		waitFor(() -> galleria.getChildCount() == 1 && galleria.getChildAt(0) instanceof ImageView);
		prima = schermo(c);
		scheda.findViewById(R.id.luogo_web).performClick();
		assertEquals("http://www.example.com", ((WebPageFragment) dopo(c, prima)).mUrl);
	}

	@Test
	public void luoghiDellAppSenzaCategorieEListaVuota() throws Exception {
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		// The app menu lists its single place directly, with no category step.
		ListView l = righe(voceApp(a, "Luoghi"), 1);
		assertEquals("Segreteria TC20", riga(l, 0, R.id.titolo_sessione).getText().toString());
		assertTrue(clic(a, l, 0) instanceof LuoghiMappaFragment);

		// With the places moved to event 9, the Luoghi list of event 1 ends with no rows.
		modifica("luoghi.xml", "<_ID_EVENTO>1</_ID_EVENTO>", "<_ID_EVENTO>9</_ID_EVENTO>");
		ContainerActivity c = evento().get();
		righe(apri(c, "Luoghi"), 0);
	}

	@Test
	public void paginaWebConISegnapostoDopoIlLogin() {
		Context app = RuntimeEnvironment.getApplication();
		// Saved credentials are keyed by a string resource plus the event id, here "1", as the
		// login screen reads them.
		prefs().edit().putString(PREF + "COD_APP", "TC20").putString(app.getString(R.string.username_salvato) + "1", "mario.rossi@example.com")
				.putString(app.getString(R.string.password_salvata) + "1", "mario").commit();
		Intent i = new Intent(app, PreLoginActivity.class).putExtra("idEvento", "1");
		ContainerActivity c = next(next(Robolectric.buildActivity(PreLoginActivity.class, i).setup().get(), LoginActivity.class), ContainerActivity.class);
		WebPageFragment f = (WebPageFragment) apri(c, "Sito");
		// Placeholders are filled from the app code, the event and the logged-in user, with the
		// '@' of the username encoded as %40.
		String url = indirizzo("media/pagina.html?app=TC20&evento=1&nome=Mario&cognome=Rossi&utente=mario.rossi%40example.com");
		assertEquals(url, f.mUrl);
		assertEquals(url, shadowOf((WebView) f.getView().findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void linkControlloPdfESenzaUtente() {
		ContainerActivity c = evento().get();
		// With no login the user fields are empty and the user value is NO_LOGIN.
		assertEquals(indirizzo("media/pagina.html?app=&evento=1&nome=&cognome=&utente=NO_LOGIN"), ((WebPageFragment) apri(c, "Sito")).mUrl);

		apri(c, "Regolamento");
		Intent pdf = waitForStarted(c);
		assertEquals("application/pdf", pdf.getType());
		// The document is saved under the event's folder, "/1/", before being opened with the PDF
		// type.
		assertTrue(pdf.getData().getPath().endsWith("/1/prova.pdf"));

		server.stop();
		clicca(c, "Regolamento");
		// With the server stopped, the same row shows a dialog instead of starting a viewer.
		dialogo("Regolamento non disponibile");
	}

	@Test
	public void codiceLettoDalMenuERicordato() {
		ActivityController<ContainerActivity> controller = evento();
		ContainerActivity c = controller.get();
		clicca(c, "Registra presenza");
		// The drawer row starts a scan for a result, with its own prompt, in
		// OrientationCaptureActivity.
		ShadowActivity.IntentForResult scan = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(OrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals("Inquadra il codice del badge", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));

		Fragment prima = schermo(c);
		// The scanned code replaces the [BARCODE] placeholder, and the resulting URL is saved
		// under a key made of BARCODE, the event id and the template URL.
		shadowOf(c).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "A123"));
		String url = indirizzo("media/pagina.html?codice=A123");
		assertEquals(url, ((WebPageFragment) dopo(c, prima)).mUrl);
		assertEquals(url, prefs().getString(PREF + "BARCODE.1." + indirizzo("media/pagina.html?codice=[BARCODE]"), ""));

		// Opening Sito first changes the screen so that apri can detect the page shown next.
		apri(c, "Sito");
		Fragment f = apri(c, "Registra presenza");
		// The second time no scan is started, and the saved URL is shown again.
		assertNull(shadowOf(c).getNextStartedActivityForResult());
		assertEquals(url, ((WebPageFragment) f).mUrl);
	}

	@Test
	public void codiceLettoDaUnaPagina() {
		// The camera permission is granted up front, so the page can start its scan without
		// asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<ContainerActivity> controller = evento();
		ContainerActivity c = controller.get();
		ListView servizi = righe(clic(c, righe(apri(c, "Informazioni"), 4), 1), 3);
		WebPageFragment f = (WebPageFragment) clic(c, servizi, 2);
		ShadowActivity.IntentForResult scan = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

		// The result arrives while the activity is paused; after resume the fragment's URL carries
		// the code and the WebView loads it.
		controller.pause();
		shadowOf(c).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "B456"));
		controller.resume();
		String url = indirizzo("media/pagina.html?badge=B456");
		assertEquals(url, f.mUrl);
		waitFor(() -> url.equals(shadowOf((WebView) f.getView().findViewById(R.id.webView1)).getLastLoadedUrl()));
	}

	@Test
	public void galleriaDelleInformazioni() {
		ContainerActivity c = evento().get();
		Fragment pager = clic(c, righe(apri(c, "Informazioni"), 4), 3);
		assertTrue(pager instanceof PhotoPager2);
		// The action bar title reads position, the R.string.di word, then total, here "1 di 1".
		assertEquals("1 " + c.getString(R.string.di) + " 1", c.getActionBar().getTitle().toString());
		waitFor(() -> pager.getChildFragmentManager().getFragments().size() == 1);
		PhotoFragment2 foto = (PhotoFragment2) pager.getChildFragmentManager().getFragments().get(0);
		assertEquals(indirizzo("media/sede.png"), foto.getUrl());
		ImageView immagine = (ImageView) foto.getView().findViewById(R.id.SingleView);
		waitFor(() -> immagine.getDrawable() != null);
	}

	@Test
	public void videoDalMenuDellApp() throws Exception {
		// The video entry is switched from load type 1 with an embed URL to load type 0 with a
		// media file, which opens in a VideoView.
		modifica("menuapp.xml", "<TipoCaricamento>1</TipoCaricamento><Src>https://www.youtube.com/embed/tc20</Src>",
				"<TipoCaricamento>0</TipoCaricamento><Src>media/video.mp4</Src>");
		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		Fragment player = voceApp(a, "Video");
		assertTrue(player instanceof PlayerFragment);
		assertEquals(indirizzo("media/video.mp4"), shadowOf((VideoView) player.getView().findViewById(R.id.videoView)).getVideoPath());
		// The player screen hides the action bar.
		assertFalse(a.getActionBar().isShowing());
	}

	/** Luoghi, Alberghi, then the map of Hotel Centrale. */
	private static GoogleMap mappaAlberghi(ContainerActivity c) {
		LuoghiMappaFragment mappa = (LuoghiMappaFragment) clic(c, righe(clic(c, righe(apri(c, "Luoghi"), 2), 0), 1), 0);
		GoogleMap[] g = new GoogleMap[1];
		mappa.getMapAsync(m -> g[0] = m);
		return g[0];
	}

	@Test
	public void sitoDelLuogoSenzaLink() throws Exception {
		// A web value that is not a link leaves the card in place when luogo_web is tapped.
		modifica("luoghi.xml", "<_WEB>www.example.com</_WEB><_EMAIL>hotel", "<_WEB>non disponibile</_WEB><_EMAIL>hotel");
		ContainerActivity c = evento().get();
		GoogleMap g = mappaAlberghi(c);
		Fragment prima = schermo(c);
		g.getOnInfoWindowClickListener().onInfoWindowClick(g.getMarkers().get(0));
		Fragment scheda = dopo(c, prima);
		scheda.getView().findViewById(R.id.luogo_web).performClick();
		assertTrue(schermo(c) == scheda);
	}

	@Test
	public void mappaDeiLuoghiDopoUnaRotazione() {
		ActivityController<ContainerActivity> controller = evento();
		mappaAlberghi(controller.get());
		// recreate rebuilds the activity as a configuration change does; afterwards the container
		// must again hold a fragment.
		controller.recreate();
		waitFor(() -> schermo(controller.get()) != null);
	}

	@Test
	public void ordinaLuoghiSenzaDati() {
		ContainerActivity c = evento().get();
		waitFor(() -> schermo(c) != null);
		// The server is stopped before Luoghi opens, so the list loads without data.
		server.stop();
		ListFragment f = (ListFragment) apri(c, "Luoghi");
		waitFor(() -> f.getListAdapter() != null);
		// clickMenuItem returns true only when the options item with id 1 is handled, which must
		// still happen with the list loaded without data.
		assertTrue(shadowOf(c).clickMenuItem(1));
	}
}
