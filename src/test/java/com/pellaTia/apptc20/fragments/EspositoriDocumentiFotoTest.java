/*
 * Drives the event screens end to end under Robolectric. Each test logs in to event 1 through
 * evento, opens a drawer section with apri, and then walks lists, detail screens, dialogs and
 * started activities the way a user would. Screens are read back as text by testo and righe, which
 * end every text view with '|' and every row with a newline, so the expected strings spell out the
 * layout. Most steps go through waitFor because the data arrives from background tasks against the
 * server whose XML files live under data. Tests that edit those files do so before the app
 * requests them, and server reads them back to check what the app wrote.
 */
package com.pellaTia.apptc20.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.DocumentiActivity;
import com.pellaTia.apptc20.touchimage.TouchImageView;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import customViews.BookCaseView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Exhibitors, floor plan, e-posters, documents and the photo manager, from the drawer of event 1. */
public class EspositoriDocumentiFotoTest extends AppTest {

	/** Event 1 after a login (PreLoginActivity with idEvento, then LoginActivity), once the first poll has passed. */
	private ContainerActivity evento() {
		// Collects every section reported as changed, so the final wait can tell when the first
		// poll has announced the event's advertising.
		Set<TipoSezione> avvisi = new HashSet<>();
		CentraleNotificheDatiCambiati.getInstance(RuntimeEnvironment.getApplication()).addListener(avvisi::add);
		// Starts from the pre-login screen with idEvento 1; next follows each activity the
		// previous one starts.
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", "1")).setup().get();
		LoginActivity login = next(pre, LoginActivity.class);
		// Waits until the login button exists before filling the form and pressing it.
		waitFor(() -> login.findViewById(R.id.login_button) != null);
		((EditText) login.findViewById(R.id.username)).setText("mario.rossi@example.com");
		((EditText) login.findViewById(R.id.password)).setText("mario");
		login.findViewById(R.id.login_button).performClick();
		ContainerActivity a = next(login, ContainerActivity.class);
		// Returns only after the advertising change has been announced and the drawer has rows, so
		// callers can tap sections straight away.
		waitFor(() -> avvisi.contains(TipoSezione.ADVERTISING_EVENTO) && ((ListView) a.findViewById(R.id.lista_drawer)).getCount() > 0);
		return a;
	}

	/** Taps a drawer row and, if its advertising shows, goes on past it. */
	private static <T extends Fragment> T apri(ContainerActivity a, TipoSezione tipo, Class<T> atteso) {
		ListView l = a.findViewById(R.id.lista_drawer);
		// Clicks every row of the requested type. Each row view is built fresh because
		// performItemClick takes a view, not only a position.
		for (int i = 0; i < l.getCount(); i++)
			if (((Sezione) l.getItemAtPosition(i)).getTipoSezione() == tipo)
				l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
		// A one-element array lets the lambda hand back the intent it finds. A section either
		// shows its fragment at once or first starts an advertising activity.
		Intent[] ad = new Intent[1];
		waitFor(() -> atteso.isInstance(schermo(a)) || (ad[0] = shadowOf(a).getNextStartedActivity()) != null);
		// Answering the advertising activity with RESULT_OK lets the app go on to the section's
		// fragment.
		if (ad[0] != null)
			shadowOf(a).receiveResult(ad[0], Activity.RESULT_OK, null);
		return mostrato(a, atteso);
	}

	private static Fragment schermo(Activity a) {
		// DocumentiActivity hosts its screens in R.id.contain, and the other activities here use
		// R.id.fragment_container.
		return a.getFragmentManager().findFragmentById(a instanceof DocumentiActivity ? R.id.contain : R.id.fragment_container);
	}

	private static <T extends Fragment> T mostrato(Activity a, Class<T> atteso) {
		// Also waiting for isResumed means the fragment has its view and has run its start-up
		// callbacks before the caller reads it.
		waitFor(() -> atteso.isInstance(schermo(a)) && schermo(a).isResumed());
		return atteso.cast(schermo(a));
	}

	/** Back, as Activity.onBackPressed does it (Robolectric's shadow of it only finishes the activity). */
	private static void indietro(Activity a, int volte) {
		// Each pop runs synchronously, so the previous fragment is back before the next step. With
		// an empty back stack the pop simply returns false.
		for (int i = 0; i < volte; i++)
			a.getFragmentManager().popBackStackImmediate();
	}

	/** The texts of a view, each followed by '|'. */
	private static String testo(View v) {
		// Any TextView counts, including buttons and edit fields, whatever its visibility. A
		// group's children count only while the group itself is VISIBLE. An empty field still adds
		// a lone '|', as in the question form's expected text.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(testo(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static View riga(AdapterView<?> l, int i) {
		// A null convertView makes the adapter build a new row, independent of the views the list
		// currently shows.
		return l.getAdapter().getView(i, null, (ViewGroup) l);
	}

	private static String righe(AdapterView<?> l) {
		StringBuilder sb = new StringBuilder();
		// Checking the adapter first makes a list with no adapter yet read as an empty string
		// instead of failing.
		for (int i = 0; l.getAdapter() != null && i < l.getCount(); i++)
			sb.append(testo(riga(l, i))).append('\n');
		return sb.toString();
	}

	private static void clicca(AdapterView<?> l, String testoRiga) {
		// Waits for the text first, since rows come from background loads, then clicks only the
		// first row that contains it. A partial text, such as a category without its count, is
		// enough.
		waitFor(() -> righe(l).contains(testoRiga));
		for (int i = 0; i < l.getCount(); i++)
			if (testo(riga(l, i)).contains(testoRiga)) {
				l.performItemClick(riga(l, i), i, l.getItemIdAtPosition(i));
				return;
			}
	}

	/** The plan as the screen draws it, tapped at its centre, where the marker of the stand sits. */
	private static void toccaMarcatore(PlanFragment plan) {
		TouchImageView v = plan.getView().findViewById(R.id.planimetria);
		waitFor(() -> v.getBitmap() != null);
		// Drawing once on a bitmap of the view's size runs the view's drawing code before the
		// touch. Only ACTION_DOWN is sent, with no matching up event.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	/** A multi-touch event on the view, as a screen sends it: fingers with these pointer ids, side by side. */
	private static void dita(View v, int azione, int... id) {
		// Each finger's x is 100 + 40 × its id at y 100, so ids 0, 1 and 2 sit at x 100, 140 and
		// 180. For POINTER_DOWN and POINTER_UP the caller puts the pointer index into azione.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[id.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[id.length];
		for (int i = 0; i < id.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = id[i];
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = 100 + 40 * id[i];
			c[i].y = 100;
		}
		long t = SystemClock.uptimeMillis();
		// Pointer count and arrays, then meta and button state 0, x and y precision 1, and device,
		// edge flags, source and flags all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, azione, id.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A context-menu item of a list row, as a long press hands it over. */
	private static MenuItem voce(int id, AdapterView<?> l, int posizione) {
		// Overriding getMenuInfo gives the item the AdapterContextMenuInfo a real long press
		// attaches, so the activity's context-menu handling can find the row by position and id.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(riga(l, posizione), posizione, l.getItemIdAtPosition(posizione));
			}
		};
	}

	private static void conferma(String titolo) {
		// Takes the latest alert dialog, whose view must be the title field, types the title and
		// presses the positive button.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(titolo);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Intent avviata(Activity a) {
		Intent[] i = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call consumes one started
		// activity.
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	/** The PDF viewer was started on the downloaded copy of the server's file. */
	private void pdfAperto(Activity a, String percorso) throws Exception {
		// The viewer intent must carry the PDF type and a path ending in the given event and file.
		// Its bytes must equal media/documento.pdf, so the download has to be complete before the
		// viewer starts.
		Intent vista = avviata(a);
		assertEquals("application/pdf", vista.getType());
		assertTrue(vista.getData().getPath().endsWith(percorso));
		assertArrayEquals(Files.readAllBytes(data.resolve("media/documento.pdf")), Files.readAllBytes(new File(vista.getData().getPath()).toPath()));
	}

	private String server(String entita) throws Exception {
		// Removes whitespace between tags so the assertions can search for runs of adjacent
		// elements, whatever the file's indentation.
		return Files.readString(data.resolve(entita + ".xml")).replaceAll(">\\s+<", "><");
	}

	private static ListView lista(PhotoGalleryActivity g) {
		// The gallery's list is read as the first child of android.R.id.content, and the helper
		// waits until it has an adapter.
		ListView l = (ListView) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> l.getAdapter() != null);
		return l;
	}

	/** The camera or the gallery (scelta 0 or 1 of the add menu) hands back its picture, which the user names. */
	private static void aggiungiFoto(PhotoGalleryActivity g, int scelta, Intent risultato, String titolo) {
		// Add opens a choice dialog. The activity that the choice starts is answered with
		// risultato, and then the naming dialog is confirmed.
		shadowOf(g).clickMenuItem(R.id.action_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(scelta);
		shadowOf(g).receiveResult(avviata(g), Activity.RESULT_OK, risultato);
		conferma(titolo);
	}

	private static Intent fotocamera() {
		// A camera result carries the picture as a Bitmap extra named data. This one is 40 by 30
		// pixels, and the upload test checks the stored width of 40.
		return new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
	}

	/** The loading dialogs still on screen. */
	private static long caricamenti() {
		// Only ProgressDialogs still showing are counted, so loading dialogs already dismissed
		// don't count.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count();
	}

	@Test
	public void espositoriPerCategoriaPlanimetriaScaffaleEScheda() {
		ContainerActivity a = evento();
		EspositoriListaFragment lista = apri(a, TipoSezione.ESPOSITORI, EspositoriListaFragment.class);
		// The first screen groups exhibitors by category, with the number of exhibitors in each.
		waitFor(() -> righe(lista.getListView()).equals("Aziende farmaceutiche|1|\nEditoria|1|\n"));
		clicca(lista.getListView(), "Editoria");
		EspositoriIntermedioFragment categoria = mostrato(a, EspositoriIntermedioFragment.class);
		assertEquals("|Editrice Beta|\n", righe(categoria.getListView()));
		clicca(categoria.getListView(), "Editrice Beta");
		// Choosing an exhibitor opens the floor plan, and tapping its marker leads to the bookcase
		// of that exhibitor's cards.
		toccaMarcatore(mostrato(a, PlanFragment.class));
		BookCaseView scaffale = mostrato(a, EspositoriBookCaseFragment.class).getView().findViewById(R.id.espositori_bookcase_view);
		assertEquals("Editrice Beta|\nCatalogo Beta|\n", righe(scaffale));
		// Row 0, the exhibitor's own card, can be opened.
		assertTrue(scaffale.getAdapter().isEnabled(0));
		assertFalse("a card that is only a poster can't be opened", scaffale.getAdapter().isEnabled(1));
		clicca(scaffale, "Editrice Beta");
		EspositoreDettaglioFragment scheda = mostrato(a, EspositoreDettaglioFragment.class);
		// The detail screen lists each label followed by its value.
		assertTrue(testo(scheda.getView()).contains("Descrizione|Novità editoriali dell'anno.|Padiglione|B|"));
		assertTrue(testo(scheda.getView()).contains("Stand|B03|"));
	}

	@Test
	public void schedaConLeSueFoto() {
		ContainerActivity a = evento();
		clicca(apri(a, TipoSezione.ESPOSITORI, EspositoriListaFragment.class).getListView(), "Aziende farmaceutiche");
		clicca(mostrato(a, EspositoriIntermedioFragment.class).getListView(), "Farmaceutica Alfa");
		toccaMarcatore(mostrato(a, PlanFragment.class));
		EspositoreDettaglioFragment scheda = mostrato(a, EspositoreDettaglioFragment.class);
		assertTrue(testo(scheda.getView()).contains("Indirizzo|Via Milano 3, Roma|Fax|06 2222223|Stand|A12|"));
		ViewGroup foto = scheda.getView().findViewById(R.id.gallerylayout);
		// The photo strip is filled asynchronously; a single ImageView with a drawable means its
		// picture has arrived.
		waitFor(() -> foto.getChildCount() == 1 && foto.getChildAt(0) instanceof ImageView && ((ImageView) foto.getChildAt(0)).getDrawable() != null);
		foto.getChildAt(0).performClick();
		PhotoPager2 pager = mostrato(a, PhotoPager2.class);
		// The action bar shows the page position as index "di" total.
		assertEquals("1 di 1", a.getActionBar().getTitle().toString());
		waitFor(() -> !pager.getChildFragmentManager().getFragments().isEmpty());
		PhotoFragment2 pagina = (PhotoFragment2) pager.getChildFragmentManager().getFragments().get(0);
		// Each page's URL is the server address from R.string.indirizzo followed by the media
		// path.
		assertEquals(a.getString(R.string.indirizzo) + "media/foto_1.png", pagina.getUrl());
		waitFor(() -> ((ImageView) pagina.getView().findViewById(R.id.SingleView)).getDrawable() != null);
	}

	@Test
	public void espositoriPerCategoriaEPerNomeInSchede() throws Exception {
		Path menu = data.resolve("menuevento.xml");
		// This rewritten menu entry gives the exhibitors section the tabbed layout checked below.
		// It has to be written before evento triggers the first poll.
		Files.writeString(menu, Files.readString(menu).replace("<_PARAM2>C</_PARAM2><_F_COLLASS>1</_F_COLLASS>", "<_PARAM2>S</_PARAM2><_F_COLLASS>0</_F_COLLASS>"));
		ContainerActivity a = evento();
		EspositoriListaFragment lista = apri(a, TipoSezione.ESPOSITORI, EspositoriListaFragment.class);
		TabLayout schede = lista.getView().findViewById(R.id.tabs);
		// In this layout the rows list each category with its exhibitors directly.
		waitFor(() -> righe(lista.getListView()).equals("Aziende farmaceutiche|Farmaceutica Alfa|\nEditoria|Editrice Beta|\n"));
		assertEquals("Per nome", schede.getTabAt(1).getText());
		schede.getTabAt(1).select();
		// The second tab groups the exhibitors by initial letter, in alphabetical order.
		assertEquals("E|Editrice Beta|\nF|Farmaceutica Alfa|\n", righe(lista.getListView()));
		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		// Passing false opens and closes the drawer without animation, so the visibility of the
		// tabs changes immediately.
		drawer.openDrawer(GravityCompat.START, false);
		assertEquals("the drawer hides the tabs", View.GONE, schede.getVisibility());
		drawer.closeDrawer(GravityCompat.START, false);
		assertEquals(View.VISIBLE, schede.getVisibility());
	}

	@Test
	public void espositoriIlleggibiliDannoUnaListaVuota() throws Exception {
		Path menu = data.resolve("menuevento.xml");
		Files.writeString(menu, Files.readString(menu).replace("<_PARAM2>C</_PARAM2><_F_COLLASS>1</_F_COLLASS>", "<_PARAM2>S</_PARAM2><_F_COLLASS>0</_F_COLLASS>"));
		ContainerActivity a = evento();
		// Finishing the pending tasks first means the truncated file written next is the one the
		// section reads.
		finisciITask();
		Path file = new XmlUrlCreator(a).getFileForSezione("ESPOSITORI").toPath();
		Files.createDirectories(file.getParent());
		// Unparseable XML must give an empty list, not a loading dialog left on screen.
		Files.writeString(file, "<data><item");
		EspositoriListaFragment lista = apri(a, TipoSezione.ESPOSITORI, EspositoriListaFragment.class);
		waitFor(() -> lista.getListAdapter() instanceof ArrayAdapter);
		finisciITask();
		((TabLayout) lista.getView().findViewById(R.id.tabs)).getTabAt(0).select();
		assertEquals(0, lista.getListView().getCount());
		assertEquals(0, caricamenti());
	}

	@Test
	public void dueAggiornamentiDegliEspositoriNonLascianoIlCaricamento() {
		ContainerActivity a = evento();
		apri(a, TipoSezione.ESPOSITORI, EspositoriListaFragment.class);
		// Two change notices in a row for the open section; once the tasks end, every loading
		// dialog they opened must be closed.
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(TipoSezione.ESPOSITORI);
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(TipoSezione.ESPOSITORI);
		finisciITask();
		assertEquals(0, caricamenti());
	}

	@Test
	public void indietroPrimaCheArrivinoGliEspositori() throws Exception {
		// With an empty advertising file no advertising activity comes between the drawer and the
		// section.
		Files.writeString(data.resolve("advertising.xml"), "<data></data>");
		// event 1 opened again, without a login
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class).setup();
		waitFor(() -> ((ListView) c.get().findViewById(R.id.lista_drawer)).getCount() > 0);
		finisciITask();
		// Without the cached exhibitors file, the section has to wait for the request held below.
		Files.deleteIfExists(new XmlUrlCreator(c.get()).getFileForSezione("ESPOSITORI").toPath());
		synchronized (server) { // while held, the exhibitors' request stays pending
			apri(c.get(), TipoSezione.ESPOSITORI, EspositoriListaFragment.class);
			// Back and destroy happen while the request is still held. The final finisciITask lets
			// the request complete after the activity is gone, and the test passes if nothing
			// fails then.
			c.get().onBackPressed();
			c.pause().stop().destroy();
		}
		finisciITask();
	}

	@Test
	public void gliAggiornamentiDegliEposterRaggiungonoSoloLoSchermoAperto() {
		ContainerActivity a = evento();
		apri(a, TipoSezione.EPOSTER, EposterTopicsFragment.class);
		// Two notices for the open e-poster screen must leave no loading dialog behind.
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(TipoSezione.EPOSTER);
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(TipoSezione.EPOSTER);
		finisciITask();
		assertEquals(0, caricamenti());
		apri(a, TipoSezione.DOCUMENTI, DocumentiCategorie.class);
		finisciITask();
		// Counts every dialog shown so far; a notice for a section that is no longer on screen
		// must not add one.
		int mostrati = ShadowDialog.getShownDialogs().size();
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(TipoSezione.EPOSTER);
		finisciITask();
		assertEquals(mostrati, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void eposterPerTopicPerAutoreRicercaEPdf() throws Exception {
		ContainerActivity a = evento();
		EposterTopicsFragment topics = apri(a, TipoSezione.EPOSTER, EposterTopicsFragment.class);
		// Each topic row shows the area, the topic and its time.
		waitFor(() -> righe(topics.getListView()).equals("Area poster|Ricerca clinica|10/06/2027 15:00|\n"));
		assertEquals("a topic with a PDF is marked", View.VISIBLE, riga(topics.getListView(), 0).findViewById(R.id.icona_abstract).getVisibility());
		SearchView cerca = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
		// The second argument submits the query. A search with no match empties the list and opens
		// the no-results dialog.
		cerca.setQuery("cardiologia", true);
		assertEquals("", righe(topics.getListView()));
		assertEquals(a.getString(R.string.norisultatiricerca), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Options item 1 switches to the list by author, and item 0 switches back to topics.
		shadowOf(a).clickMenuItem(1);
		assertEquals("G|Giulia Verdi|1 poster|\nL|Luca Neri|1 poster|\n", righe(topics.getListView()));
		cerca.setQuery("gialli", true);
		// The search also matches authors other than the first one of a poster.
		assertEquals("other authors are searched too", "L|Luca Neri|1 poster|\n", righe(topics.getListView()));
		clicca(topics.getListView(), "Luca Neri");
		assertEquals("|Uno studio multicentrico|Luca Neri|\n", righe(mostrato(a, EposterListaFragment.class).getListView()));
		indietro(a, 1);
		shadowOf(a).clickMenuItem(0);
		clicca(mostrato(a, EposterTopicsFragment.class).getListView(), "Ricerca clinica");
		EposterListaFragment posters = mostrato(a, EposterListaFragment.class);
		assertTrue(testo(posters.getView()).startsWith("Ricerca clinica|10/06/2027 15:00|Area poster|"));
		// The topic's screen lists both of its posters, each with its author.
		assertEquals("|Uno studio multicentrico|Luca Neri|\n|Risultati preliminari|Giulia Verdi|\n", righe(posters.getListView()));
		clicca(posters.getListView(), "Risultati preliminari");
		assertEquals("no PDF, no link", View.GONE, mostrato(a, EposterDetailFragment.class).getView().findViewById(R.id.poster_pdf).getVisibility());
		indietro(a, 1);
		clicca(mostrato(a, EposterListaFragment.class).getListView(), "Uno studio multicentrico");
		EposterDetailFragment poster = mostrato(a, EposterDetailFragment.class);
		assertTrue(testo(poster.getView()).startsWith("Uno studio multicentrico|Luca Neri|Area poster|"));
		poster.getView().findViewById(R.id.poster_pdf).performClick();
		// The downloaded file is stored under the event id, as /1/eposter_1.pdf.
		pdfAperto(a, "/1/eposter_1.pdf");
	}

	@Test
	public void domandaSulPoster() throws Exception {
		ContainerActivity a = evento();
		clicca(apri(a, TipoSezione.EPOSTER, EposterTopicsFragment.class).getListView(), "Ricerca clinica");
		clicca(mostrato(a, EposterListaFragment.class).getListView(), "Uno studio multicentrico");
		mostrato(a, EposterDetailFragment.class).getView().findViewById(R.id.poster_domanda).performClick();
		View domanda = mostrato(a, PoniDomandaFragment.class).getView();
		// The name and email fields are filled from the login, and the question field starts
		// empty.
		assertEquals("the form is filled from the login", "Mario|Rossi|mario.rossi@example.com||Invia|", testo(domanda));
		((EditText) domanda.findViewById(R.id.domanda_testo)).setText("Quanti pazienti & quali centri?");
		domanda.findViewById(R.id.domanda_save).performClick();
		waitFor(() -> "Domanda inviata con successo".equals(ShadowToast.getTextOfLatestToast()));
		String d = server("domandeeposter");
		// In the raw server file the typed ampersand appears as &amp;amp;, and the name fields
		// come from the login.
		assertTrue(d, d.contains("<_ID_EVENTO>1</_ID_EVENTO><_ID_POSTER>1</_ID_POSTER><_EMAIL>mario.rossi@example.com</_EMAIL>"
				+ "<_TESTO>Quanti pazienti &amp;amp; quali centri?</_TESTO><_NOME>Mario</_NOME><_COGNOME>Rossi</_COGNOME>"));
	}

	@Test
	public void documentiFotoVideoPdfEPoster() throws Exception {
		ContainerActivity a = evento();
		DocumentiCategorie categorie = apri(a, TipoSezione.DOCUMENTI, DocumentiCategorie.class);
		// Five categories: the photo, video and other-document rows show their counts, while the
		// proceedings and e-poster rows show none.
		waitFor(() -> categorie.getListView().getCount() == 5);
		for (String r : new String[] { "Foto (1)|", "Video (2)|", "Altro (1)|", "Atti|", "E-poster|" })
			assertTrue(righe(categorie.getListView()).contains(r));
		clicca(categorie.getListView(), "Foto");
		ListView rullini = mostrato(a, DocumentiListaFragment.class).getListView();
		assertEquals("Prima giornata|\n", righe(rullini));
		waitFor(() -> rullini.getChildCount() > 0 && ((ImageView) rullini.getChildAt(0).findViewById(R.id.doc2_list_item_img)).getDrawable() != null);
		clicca(rullini, "Prima giornata");
		mostrato(a, PhotoPager2.class);
		assertEquals("1 di 2", a.getActionBar().getTitle().toString());
		// Two pops leave the pager and the roll list and go back to the categories.
		indietro(a, 2);
		clicca(mostrato(a, DocumentiCategorie.class).getListView(), "Video");
		clicca(mostrato(a, DocumentiListaFragment.class).getListView(), "Il congresso in un minuto");
		// A video given by a web address opens in WebPageFragment, checked through its mUrl field.
		assertEquals("https://www.youtube.com/embed/tc2027", mostrato(a, WebPageFragment.class).mUrl);
		indietro(a, 1);
		clicca(mostrato(a, DocumentiListaFragment.class).getListView(), "Intervista al presidente");
		PlayerFragment player = mostrato(a, PlayerFragment.class);
		// A video file plays in PlayerFragment from the server address plus media/video.mp4.
		assertEquals(a.getString(R.string.indirizzo) + "media/video.mp4", shadowOf((VideoView) player.getView().findViewById(R.id.videoView)).getVideoPath());
		// The player hides the action bar, and the bar shows again once the player is left.
		assertFalse(a.getActionBar().isShowing());
		indietro(a, 2);
		waitFor(() -> a.getActionBar().isShowing());
		clicca(mostrato(a, DocumentiCategorie.class).getListView(), "Altro");
		clicca(mostrato(a, DocumentiListaFragment.class).getListView(), "Programma in PDF");
		// The programme PDF is stored as /1/pdf_1_1.pdf under the event's directory.
		pdfAperto(a, "/1/pdf_1_1.pdf");
		indietro(a, 1);
		clicca(mostrato(a, DocumentiCategorie.class).getListView(), "E-poster");
		waitFor(() -> righe(mostrato(a, EposterTopicsFragment.class).getListView()).contains("Ricerca clinica"));
	}

	@Test
	public void indietroPrimaCheArrivinoIDocumenti() {
		// event 1 opened again, without a login
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		// The container starts straight away, without the pre-login and login screens.
		ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class).setup();
		waitFor(() -> ((ListView) c.get().findViewById(R.id.lista_drawer)).getCount() > 0);
		finisciITask();
		synchronized (server) { // the stand-in answers one request at a time: while held, the documents' requests stay pending
			apri(c.get(), TipoSezione.DOCUMENTI, DocumentiCategorie.class);
			c.get().onBackPressed();
			// With only the documents screen opened, back finishes the container activity instead
			// of popping a fragment.
			assertTrue(c.get().isFinishing());
			c.pause().stop().destroy();
		}
		finisciITask();
	}

	@Test
	public void documentiDiUnaSessione() throws Exception {
		evento();
		// DocumentiActivity gets the session and category ids as extras and shows only that
		// session's documents.
		DocumentiActivity d = Robolectric.buildActivity(DocumentiActivity.class, new Intent(RuntimeEnvironment.getApplication(), DocumentiActivity.class)
				.putExtra("idSessione", "1").putExtra("idCategoria", "1")).setup().get();
		ListView categorie = mostrato(d, DocumentiCategorie.class).getListView();
		waitFor(() -> righe(categorie).contains("Altro (1)"));
		assertEquals("only the documents of the session (the three lists load in turn)", "Altro (1)|\n", righe(categorie));
		clicca(categorie, "Altro (1)");
		clicca(mostrato(d, DocumentiListaFragment.class).getListView(), "Slide di apertura");
		// The session's PDF is stored under a different name from the event-wide one,
		// /1/pdf_2_1.pdf.
		pdfAperto(d, "/1/pdf_2_1.pdf");
	}

	@Test
	public void rulliniCreatiRinominatiEliminati() throws Exception {
		ContainerActivity a = evento();
		ListView rolls = apri(a, TipoSezione.FOTO_MANAGER, RollListFragment.class).getListView();
		// The roll list has two headed sections, the event's rolls and the exhibitors' cards.
		waitFor(() -> righe(rolls).equals("RULLINI|Prima giornata|\nESPOSITORI|Editrice Beta|\n|Farmaceutica Alfa|\n"));
		shadowOf(a).clickMenuItem(R.id.action_add);
		conferma("Cena di gala");
		waitFor(() -> righe(rolls).startsWith("RULLINI|Cena di gala|\n|Prima giornata|\n"));
		// The new roll is written to the server with id 5 and order 1, which puts it first in the
		// list.
		assertTrue(server("rolls").contains("<item id=\"5\"><_ID_ROLL>5</_ID_ROLL><_ID_EVENTO>1</_ID_EVENTO><_N_ORDINE>1</_N_ORDINE><_TITOLO>Cena di gala</_TITOLO></item>"));
		// Rename through the context menu of row 0, as a long press would deliver it.
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, voce(R.id.action_edit, rolls, 0));
		conferma("Cena");
		waitFor(() -> righe(rolls).startsWith("RULLINI|Cena|\n"));
		assertTrue(server("rolls").contains("<_TITOLO>Cena</_TITOLO></item>"));
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, voce(R.id.action_delete, rolls, 0));
		waitFor(() -> righe(rolls).startsWith("RULLINI|Prima giornata|\n"));
		assertFalse(server("rolls").contains("Cena"));
		// The non-greedy pattern removes only the first item with id 1 from the server file. The
		// next rename then targets a roll the server no longer has.
		Files.writeString(data.resolve("rolls.xml"), server("rolls").replaceFirst("<item id=\"1\">.*?</item>", ""));
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, voce(R.id.action_edit, rolls, 0));
		conferma("Giorno 1");
		// A roll added after that failed rename still goes first, and the earlier row stays below
		// it.
		shadowOf(a).clickMenuItem(R.id.action_add);
		conferma("Giorno 2");
		waitFor(() -> righe(rolls).startsWith("RULLINI|Giorno 2|\n"));
		assertTrue("the roll the server no longer has keeps its row", righe(rolls).startsWith("RULLINI|Giorno 2|\n|Prima giornata|\n"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // images decoded from their files
	public void miniatureDeiRulliniSenzaImmaginiAltrui() throws Exception {
		// a roll with no thumbnail and no photos
		Files.writeString(data.resolve("rolls.xml"), Files.readString(data.resolve("rolls.xml")).replace("</data>",
				"<item id=\"5\"><_ID_ROLL>5</_ID_ROLL><_ID_EVENTO>1</_ID_EVENTO><_TITOLO>Vuoto</_TITOLO><_N_ORDINE>2</_N_ORDINE></item></data>"));
		ContainerActivity a = evento();
		ListView rolls = apri(a, TipoSezione.FOTO_MANAGER, RollListFragment.class).getListView();
		waitFor(() -> righe(rolls).startsWith("RULLINI|Prima giornata|\n|Vuoto|\n"));
		// a row reused for the empty roll while the first roll's image still loads
		View riga = riga(rolls, 0);
		// Position 1 reuses the view of row 0.
		rolls.getAdapter().getView(1, riga, rolls);
		finisciITask();
		ImageView immagine = riga.findViewById(R.id.eventi_item_img);
		// After the tasks finish, the reused row must hold no image for the empty roll.
		assertNull(immagine.getDrawable());
		// roll 1 of event 1 shows its image, which a reuse for the empty roll takes away
		View prima = riga(rolls, 0);
		ImageView miniatura = prima.findViewById(R.id.eventi_item_img);
		waitFor(() -> miniatura.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) miniatura.getDrawable()).getBitmap() != null);
		// Reusing the row now, with the first roll's image already shown, must clear it.
		rolls.getAdapter().getView(1, prima, rolls);
		finisciITask();
		assertNull(miniatura.getDrawable());
	}

	@Test
	public void fotoDiUnRullinoCaricateRinominateEliminate() throws Exception {
		ContainerActivity a = evento();
		clicca(apri(a, TipoSezione.FOTO_MANAGER, RollListFragment.class).getListView(), "Prima giornata");
		// Tapping a roll starts PhotoGalleryActivity for it.
		PhotoGalleryActivity g = next(a, PhotoGalleryActivity.class);
		ListView foto = lista(g);
		waitFor(() -> righe(foto).equals("Apertura|\nPlatea|\n"));
		// Granting the camera permission lets the camera choice go on without a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		aggiungiFoto(g, 0, fotocamera(), "Il buffet");
		waitFor(() -> righe(foto).equals("Apertura|\nPlatea|\nIl buffet|\n"));
		// The camera picture is stored as foto_6.jpg under roll 1 and keeps the 40-pixel width of
		// the returned bitmap.
		assertTrue(server("foto").contains("<_ID_ROLL>1</_ID_ROLL><_TITOLO>Il buffet</_TITOLO><Src>foto/foto_6.jpg</Src>"));
		assertEquals(40, javax.imageio.ImageIO.read(data.resolve("foto/foto_6.jpg").toFile()).getWidth());
		Uri scelta = Uri.parse("content://media/external/images/media/7");
		// The gallery choice returns this content Uri, and its stream serves a media file from the
		// data directory.
		shadowOf(g.getContentResolver()).registerInputStream(scelta, new FileInputStream(data.resolve("media/foto_2.png").toFile()));
		aggiungiFoto(g, 1, new Intent().setData(scelta), "Dal telefono");
		// The picked picture is uploaded as foto_7.jpg and listed after the camera photo.
		waitFor(() -> righe(foto).endsWith("Il buffet|\nDal telefono|\n") && Files.exists(data.resolve("foto/foto_7.jpg")));
		g.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, voce(R.id.action_edit, foto, 0));
		conferma("Apertura dei lavori");
		waitFor(() -> righe(foto).startsWith("Apertura dei lavori|\nPlatea|\n"));
		// Deleting row 1 removes that photo from the list and from the server file.
		g.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, voce(R.id.action_delete, foto, 1));
		waitFor(() -> righe(foto).equals("Apertura dei lavori|\nIl buffet|\nDal telefono|\n"));
		assertFalse(server("foto").contains("Platea"));
		foto.performItemClick(riga(foto, 0), 0, foto.getItemIdAtPosition(0));
		// Tapping a photo puts a full-screen fragment into android.R.id.content and hides the
		// list.
		waitFor(() -> g.getFragmentManager().findFragmentById(android.R.id.content) != null);
		Fragment intera = g.getFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> intera.getView() != null);
		assertTrue(((TouchImageView) intera.getView().findViewById(R.id.SingleView)).getBitmap() != null);
		assertEquals(View.GONE, foto.getVisibility());
	}

	@Test
	public void fotoDelleSchedeEspositore() throws Exception {
		ContainerActivity a = evento();
		ListView rolls = apri(a, TipoSezione.FOTO_MANAGER, RollListFragment.class).getListView();
		clicca(rolls, "Farmaceutica Alfa");
		// Each exhibitor row opens a gallery of that exhibitor's card photos, and a card that
		// already has one lists it.
		PhotoGalleryActivity unaScheda = next(a, PhotoGalleryActivity.class);
		waitFor(() -> righe(lista(unaScheda)).equals("Lo stand|\n"));
		clicca(rolls, "Editrice Beta");
		// The second exhibitor opens its bookcase first, and tapping its own card starts a gallery
		// with idRoll 2.
		clicca(mostrato(a, EspositoriBookCaseFragment.class).getView().findViewById(R.id.espositori_bookcase_view), "Editrice Beta");
		PhotoGalleryActivity g = next(a, PhotoGalleryActivity.class);
		assertEquals("2", g.getIntent().getStringExtra("idRoll"));
		ListView foto = lista(g);
		assertEquals("", righe(foto));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		aggiungiFoto(g, 0, fotocamera(), "Lo stand B");
		waitFor(() -> righe(foto).equals("Lo stand B|\n"));
		// The photo is recorded under card 2 and stored as foto_schede_espositori_2.jpg.
		assertTrue(server("foto_schede_espositori").contains("<_ID_SCHEDA>2</_ID_SCHEDA><_DESCRIZIONE>Lo stand B</_DESCRIZIONE><Src>foto/foto_schede_espositori_2.jpg</Src>"));
		g.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, voce(R.id.action_edit, foto, 0));
		conferma("Lo stand nuovo");
		waitFor(() -> righe(foto).equals("Lo stand nuovo|\n"));
		g.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, voce(R.id.action_delete, foto, 0));
		waitFor(() -> righe(foto).isEmpty());
		// Deleting the card's only photo removes its record from the server.
		assertFalse(server("foto_schede_espositori").contains("<_ID_SCHEDA>2</_ID_SCHEDA>"));
	}

	@Test
	public void planimetriaConTreDitaEUnoAlzato() {
		ContainerActivity a = evento();
		clicca(apri(a, TipoSezione.ESPOSITORI, EspositoriListaFragment.class).getListView(), "Editoria");
		clicca(mostrato(a, EspositoriIntermedioFragment.class).getListView(), "Editrice Beta");
		PlanFragment plan = mostrato(a, PlanFragment.class);
		TouchImageView v = plan.getView().findViewById(R.id.planimetria);
		waitFor(() -> v.getBitmap() != null);
		dita(v, MotionEvent.ACTION_DOWN, 0);
		// ACTION_POINTER_DOWN is 5 and ACTION_POINTER_INDEX_SHIFT is 8, so index 1 gives 5 + 256 =
		// 261: a second finger at pointer index 1.
		dita(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1);
		dita(v, MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1, 2);
		// ACTION_POINTER_UP with no index bits lifts the finger at index 0, leaving ids 1 and 2,
		// which the next move reports on their own.
		dita(v, MotionEvent.ACTION_POINTER_UP, 0, 1, 2);
		dita(v, MotionEvent.ACTION_MOVE, 1, 2);
		// After the gesture the plan must still be the screen shown.
		assertTrue(schermo(a) == plan);
	}
}
