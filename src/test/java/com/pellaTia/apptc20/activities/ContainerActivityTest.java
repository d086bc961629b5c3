/*
 * Opens events through the same intent the event list sends, logs in as a known participant, and
 * checks ContainerActivity. It covers the home's event data, the drawer and bottom-panel menus,
 * ads shown before a section, analytics rows, per-event preferences, the way back to the app menu,
 * and push notifications. accedi is the common path: it goes from PreLoginActivity to
 * LoginActivity, enters the credentials, and builds ContainerActivity from the started intent. It
 * then waits for HomeFragment. Some tests edit the backend's data files before opening an event.
 * Others hold the server's lock so a request stays pending while the activity changes state.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.AdsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.social.MessaggiFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The event: from the event list's intent through the login to ContainerActivity, its home, menus and pushes. */
public class ContainerActivityTest extends AppTest {

	/** The intent EventiMultiFragment starts for an event. */
	private static Intent evento(String id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class);
		i.putExtra("idEvento", id);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		return i;
	}

	/**
	 * Returns the controller rather than the activity, so tests can drive the lifecycle (pause,
	 * stop, restart) themselves. Every caller starts from a loaded home page.
	 */
	private static ActivityController<ContainerActivity> accedi(PreLoginActivity pre) {
		LoginActivity login = next(pre, LoginActivity.class);
		waitFor(() -> login.findViewById(R.id.login_button) != null);
		((EditText) login.findViewById(R.id.username)).setText("mario.rossi@example.com");
		((EditText) login.findViewById(R.id.password)).setText("mario");
		login.findViewById(R.id.login_button).performClick();
		Intent[] started = new Intent[1];
		// The started intent is taken without checking its class, unlike next, because the
		// controller is built and kept here.
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class, started[0]).setup();
		waitFor(() -> sezione(c.get()) instanceof HomeFragment);
		return c;
	}

	private static ContainerActivity apriEvento(String id) {
		return accedi(Robolectric.buildActivity(PreLoginActivity.class, evento(id)).setup().get()).get();
	}

	private static Fragment sezione(Activity a) {
		// Returns the fragment now in the content area, or null before any has been added.
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static ListView drawer(ContainerActivity c) {
		ListView l = (ListView) c.findViewById(R.id.lista_drawer);
		// The menu is loaded after the home opens, so the test waits until the drawer has entries.
		waitFor(() -> l.getCount() > 0);
		return l;
	}

	private static void clicca(ListView l, String nome) {
		// Clicks only the first entry with that exact label. A missing label fails with the label
		// as the message.
		for (int i = 0; i < l.getCount(); i++)
			if (nome.equals(((Sezione) l.getItemAtPosition(i)).getNomeSezione())) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError(nome);
	}

	/** The clickable buttons of the bottom panel, each tagged with its Sezione, in screen order. */
	private static void pulsanti(View v, List<View> trovati) {
		// A tagged, clickable view is collected and its children are not searched. Any other group
		// is searched child by child, which keeps screen order.
		if (v.getTag() instanceof Sezione && v.hasOnClickListeners())
			trovati.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				pulsanti(((ViewGroup) v).getChildAt(i), trovati);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	}

	/** The menu of event 2; event 1 has three more sections after "Sito". */
	private static final List<String> MENU = Arrays.asList("Home", "Programma", "Sessioni per orario", "Sessioni per sala",
			"Sinottico", "Faculty", "Argomenti", "La mia agenda", "Programma per sala", "Live", "Televoter", "Espositori", "Luoghi",
			"E-poster", "Documenti", "Informazioni", "News", "Chat", "Foto", "Dati personali", "Sito", "Versione", "Tutti gli eventi");

	@Test
	public void laHomeMostraIDatiDellEvento() {
		ContainerActivity c = apriEvento("1");
		// The home fills in after its download, so the test waits for the venue before it checks
		// the other fields.
		waitFor(() -> "Centro Congressi Roma".equals(text(c, R.id.home_sede_subtitle)));
		assertEquals("Congresso nazionale TC 2027", text(c, R.id.home_evento_title));
		assertEquals("Dal 10/06/2027 al 11/06/2027", text(c, R.id.home_giorni_subtitle));
		// The web address is the server base from R.string.indirizzo followed by the page path.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.indirizzo) + "media/pagina.html", text(c, R.id.home_web_subtitle));
		waitFor(() -> "Congresso nazionale TC 2027".equals(c.getActionBar().getTitle().toString()));
		assertTrue(shadowOf(c).getOptionsMenu().findItem(R.id.btn_twitter).isVisible());
		waitFor(() -> ((ImageView) c.findViewById(R.id.locandina)).getDrawable() != null
				&& ((ImageView) c.findViewById(R.id.header)).getDrawable() != null);
		waitFor(() -> {
			// The sponsor image appears only after time passes on the main looper. Each poll moves
			// the looper's clock 10 seconds ahead so scheduled work runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return ((ImageView) c.findViewById(R.id.sponsor)).getDrawable() != null;
		});
	}

	@Test
	public void ilDrawerElencaIlMenuEUnClickApreLaSezione() {
		ContainerActivity c = apriEvento("1");
		ListView l = drawer(c);
		List<String> nomi = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++)
			nomi.add(((Sezione) l.getItemAtPosition(i)).getNomeSezione());
		List<String> menu1 = new ArrayList<>(MENU);
		// Event 1's drawer is event 2's list with three entries inserted right after "Sito".
		menu1.addAll(MENU.indexOf("Sito") + 1, Arrays.asList("Registra presenza", "Regolamento", "Come arrivare"));
		assertEquals(menu1, nomi);
		assertFalse(c.isMenuFromBottom());
		clicca(l, "Informazioni");
		waitFor(() -> sezione(c) instanceof MULTIListaFragment);
		assertEquals("Informazioni", c.getActionBar().getTitle().toString());
	}

	@Test
	public void unMenuCambiatoRicostruisceIlDrawer() throws Exception {
		ContainerActivity c = apriEvento("1");
		ListView l = drawer(c);
		Path menu = Files.createTempFile(data, "menu", ".xml");
		Files.writeString(menu, "<data><item id=\"16\"><_TIPO>INFORMAZIONI</_TIPO><_TESTO>Info</_TESTO></item>"
				+ "<item id=\"23\"><_TIPO>INDIETRO</_TIPO><_TESTO>Esci</_TESTO></item></data>");
		// The drawer takes the rebuilt two-item menu at once, with no wait, so the count is
		// checked straight away.
		MenuDinamicoSinistra.getNewInstance(false, null, menu.toFile());
		assertEquals(2, l.getCount());
		clicca(l, "Info");
		waitFor(() -> sezione(c) instanceof MULTIListaFragment);
	}

	@Test
	public void ilPannelloInBassoElencaIlMenuEUnClickApreLaSezione() {
		ContainerActivity c = apriEvento("2");
		assertTrue(c.isMenuFromBottom());
		// An event with a bottom panel locks the drawer closed.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) c.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
		List<View> bottoni = new ArrayList<>();
		waitFor(() -> {
			// The panel can be rebuilt between polls, so the list is emptied before each search.
			bottoni.clear();
			pulsanti(c.findViewById(R.id.button_container), bottoni);
			return !bottoni.isEmpty();
		});
		List<String> nomi = new ArrayList<>();
		for (View b : bottoni)
			nomi.add(((Sezione) b.getTag()).getNomeSezione());
		assertEquals(MENU, nomi);
		bottoni.get(MENU.indexOf("Informazioni")).performClick();
		waitFor(() -> sezione(c) instanceof MULTIListaFragment);
		assertEquals("Informazioni", c.getActionBar().getTitle().toString());
	}

	@Test
	public void unaSezioneConPubblicitaMostraPrimaLaPubblicita() {
		ContainerActivity c = apriEvento("1");
		// The click happens only after the event's ad list is saved, so the section sees the list.
		waitFor(() -> prefs().getStringSet("com.pellaTia.apptc20.ELENCO_ADS1", null) != null);
		clicca(drawer(c), "Espositori");
		Intent[] ad = new Intent[1];
		waitFor(() -> (ad[0] = shadowOf(c).getNextStartedActivity()) != null);
		assertEquals(AdsActivity.class.getName(), ad[0].getComponent().getClassName());
		// While the ad is shown, the container still shows the home. The section opens only when
		// the ad's result comes back.
		assertTrue(sezione(c) instanceof HomeFragment);
		AdsActivity a = Robolectric.buildActivity(AdsActivity.class, ad[0]).setup().get();
		waitFor(() -> sezione(a) instanceof AdsFragment);
		a.findViewById(R.id.button_ok).performClick();
		assertTrue(a.isFinishing());
		// The ad activity's result code is handed back to the container as the system would.
		shadowOf(c).receiveResult(ad[0], shadowOf(a).getResultCode(), null);
		waitFor(() -> sezione(c) instanceof EspositoriListaFragment);
	}

	@Test
	public void unaPubblicitaConfermataPrimaDelTempoLasciaLaSuccessiva() throws Exception {
		Path ads = data.resolve("advertising.xml");
		String xml = Files.readString(ads);
		// a second ad for the same section, with neither _F_RIPETI nor _N_DURATA, after one that lasts a second
		String seconda = xml.substring(xml.indexOf("<item"), xml.indexOf("</item>") + 7).replace("\"1\"", "\"2\"")
				.replace("<_ID_AD>1", "<_ID_AD>2").replace("<_F_RIPETI>1</_F_RIPETI>", "").replace("<_N_DURATA>5</_N_DURATA>", "");
		// The first ad's duration drops from 5 seconds to 1, and the second ad is appended before
		// the closing tag.
		Files.writeString(ads, xml.replace("<_N_DURATA>5", "<_N_DURATA>1").replace("</data>", seconda + "</data>"));
		ContainerActivity c = apriEvento("1");
		waitFor(() -> prefs().getStringSet("com.pellaTia.apptc20.ELENCO_ADS1", null) != null);
		clicca(drawer(c), "Espositori");
		Intent[] ad = new Intent[1];
		waitFor(() -> (ad[0] = shadowOf(c).getNextStartedActivity()) != null);
		AdsActivity a = Robolectric.buildActivity(AdsActivity.class, ad[0]).setup().get();
		waitFor(() -> sezione(a) instanceof AdsFragment);
		Fragment prima = sezione(a);
		a.findViewById(R.id.button_ok).performClick();
		waitFor(() -> sezione(a) instanceof AdsFragment && sezione(a) != prima);
		Fragment dopo = sezione(a);
		// 1.5 seconds is past the first ad's 1-second duration, so any timer left from that ad
		// would have fired by now.
		long scaduta = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > scaduta);
		assertFalse(a.isFinishing());
		assertSame(dopo, sezione(a));
	}

	@Test
	public void unaPubblicitaScadutaNonFermaLaSezione() throws Exception {
		Path ads = data.resolve("advertising.xml");
		// Every ad's end date is moved into the past.
		Files.writeString(ads, Files.readString(ads).replace("2099-12-31", "2020-12-31"));
		ContainerActivity c = apriEvento("1");
		waitFor(() -> prefs().getStringSet("com.pellaTia.apptc20.ELENCO_ADS1", null) != null);
		// The list still holds ad 12, as it does with current dates, so the expiry is applied only
		// when the section opens.
		assertEquals(Collections.singleton("12"), prefs().getStringSet("com.pellaTia.apptc20.ELENCO_ADS1", null));
		clicca(drawer(c), "Espositori");
		waitFor(() -> sezione(c) instanceof EspositoriListaFragment);
		// No activity was started, so no ad came before the section.
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void unClickScriveUnaRigaInAnalytics() {
		ContainerActivity c = apriEvento("1");
		// LABEL holds the section id 16, which is the INFORMAZIONI id in the menu file above.
		// Counting before and after means earlier rows do not matter.
		String conta = "SELECT COUNT(*) FROM Analytics WHERE LABEL='16' AND CATEGORY='1' AND ACTION='MENU'";
		long prima = DatabaseUtils.longForQuery(TCDBHelper.getInstance(c).getReadableDatabase(), conta, null);
		clicca(drawer(c), "Informazioni");
		waitFor(() -> sezione(c) instanceof MULTIListaFragment);
		assertEquals(prima + 1, DatabaseUtils.longForQuery(TCDBHelper.getInstance(c).getReadableDatabase(), conta, null));
	}

	@Test
	public void unaSezioneWebDalDrawerDaIlSuoTitolo() {
		ContainerActivity c = apriEvento("1");
		clicca(drawer(c), "Sito");
		waitFor(() -> sezione(c) instanceof WebPageFragment);
		assertEquals("Sito", c.getActionBar().getTitle().toString());
	}

	@Test
	public void lasciatoMentreCaricaLEventoNonMostraNulla() {
		prefs().edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		synchronized (server) { // the stand-in answers one request at a time: while held, the HOME read stays pending
			Robolectric.buildActivity(ContainerActivity.class).setup().pause().stop().destroy();
		}
		// Once the lock is released the pending read completes. The event title must stay unsaved,
		// because the activity was already destroyed.
		finisciITask();
		assertNull(prefs().getString("com.pellaTia.apptc20.titoloEvento1", null));
	}

	@Test
	public void indietroTornaAlMenuDellApp() {
		AppActivity app = launch(AppActivity.class);
		Intent lista = evento("1");
		// The list is started for a result so the event's result can be passed back to AppActivity
		// below.
		app.startActivityForResult(lista, 15);
		ContainerActivity c = accedi(next(app, PreLoginActivity.class)).get();
		assertEquals("1", prefs().getString("com.pellaTia.apptc20.ID_EVENTO", null));
		clicca(drawer(c), "Tutti gli eventi");
		// "Tutti gli eventi" finishes the container instead of opening a fragment.
		assertTrue(c.isFinishing());
		// FLAG_ACTIVITY_FORWARD_RESULT hands the event's result to the list's caller, as the system would
		shadowOf(app).receiveResult(lista, shadowOf(c).getResultCode(), null);
		// Back in the app, the current event id returns to "appMULTI" and the app's menu list is
		// shown.
		assertEquals("appMULTI", prefs().getString("com.pellaTia.apptc20.ID_EVENTO", null));
		assertTrue(sezione(app) instanceof MenuListaFragment);
	}

	@Test
	public void leImpostazioniDellaHomeValgonoPerIlSuoEvento() {
		ContainerActivity uno = apriEvento("1");
		waitFor(() -> prefs().getStringSet("com.pellaTia.apptc20.ELENCO_ADS1", null) != null);
		Menu m = shadowOf(uno).getOptionsMenu();
		assertTrue(m.findItem(R.id.btn_help).isVisible());
		// The help dialog's image loads on its own, so the test waits for it before closing the
		// dialog.
		m.performIdentifierAction(R.id.btn_help, 0);
		Dialog help = ShadowDialog.getLatestDialog();
		waitFor(() -> ((ImageView) help.findViewById(R.id.help_iv)).getDrawable() != null);
		help.dismiss();
		ContainerActivity due = accedi(Robolectric.buildActivity(PreLoginActivity.class, evento("2")).setup().get()).get();
		waitFor(() -> prefs().getStringSet("com.pellaTia.apptc20.ELENCO_ADS2", null) != null);
		SharedPreferences p = prefs();
		// Each setting is saved under a key that ends with its event id, so opening event 2 leaves
		// event 1's values in place.
		assertFalse(p.getBoolean("com.pellaTia.apptc20.fMenuBottoni1", true));
		assertTrue(p.getBoolean("com.pellaTia.apptc20.fMenuBottoni2", false));
		assertEquals("TC2027", p.getString("com.pellaTia.apptc20.HASHTAG1", null));
		assertEquals("CorsoTC2026", p.getString("com.pellaTia.apptc20.HASHTAG2", null));
		assertEquals("Corso di aggiornamento TC 2026", p.getString("com.pellaTia.apptc20.titoloEvento2", null));
		assertEquals(Collections.singleton("12"), p.getStringSet("com.pellaTia.apptc20.ELENCO_ADS1", null));
		assertTrue(p.getStringSet("com.pellaTia.apptc20.ELENCO_ADS2", null).isEmpty());
		assertFalse(shadowOf(due).getOptionsMenu().findItem(R.id.btn_help).isVisible());
		assertFalse(uno.isMenuFromBottom());
	}

	@Test
	public void leNotificheApronoLaLoroSchermata() {
		ActivityController<ContainerActivity> ctrl = accedi(Robolectric.buildActivity(PreLoginActivity.class, evento("1")).setup().get());
		ContainerActivity c = ctrl.get();
		Intent push = new Intent(c.getPackageName() + ".GOT_PUSH");
		push.putExtra("idSurvey", "1");
		push.putExtra("idEvento", "1");
		push.putExtra("messaggio", "Nuovo questionario");
		Dialog prima = ShadowDialog.getLatestDialog();
		ctrl.pause();
		c.sendOrderedBroadcast(push, null);
		// While the activity is paused the broadcast is delivered but shows no new dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(prima, ShadowDialog.getLatestDialog());
		ctrl.resume();
		c.sendOrderedBroadcast(push, null);
		// After resume the same broadcast shows a dialog, and its positive button opens the
		// survey.
		waitFor(() -> ShadowDialog.getLatestDialog() != prima);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> sezione(c) instanceof SurveyDomandeContainerFragment);

		String[][] extra = { { "idNews", "1" }, { "mailMittente", "anna.bianchi@example.com" }, { "idInfo", "1" } };
		Class<?>[] schermate = { NewsFragment.class, MessaggiFragment.class, InformazioniDettaglioFragment.class };
		for (int i = 0; i < extra.length; i++) {
			// Each tapped notification reopens PreLoginActivity with the event id and one extra
			// that picks the screen. _V_CORPO is set only for the information.
			Intent notifica = new Intent(c, PreLoginActivity.class).putExtra("idEvento", "1").putExtra(extra[i][0], extra[i][1])
					.putExtra("_V_CORPO", "idInfo".equals(extra[i][0]) ? "Testo" : null);
			PreLoginActivity pre = Robolectric.buildActivity(PreLoginActivity.class, notifica).setup().get();
			// Each notification goes through the login screen again before the container opens its
			// screen.
			ContainerActivity aperta = next(next(pre, LoginActivity.class), ContainerActivity.class);
			Class<?> attesa = schermate[i];
			waitFor(() -> attesa.isInstance(sezione(aperta)));
		}
	}

	@Test
	public void unaNotificaDiInformazioneScaricataConLAppInBackground() {
		ActivityController<ContainerActivity> ctrl = accedi(Robolectric.buildActivity(PreLoginActivity.class, evento("1")).setup().get());
		finisciITask();
		Intent push = new Intent(ctrl.get().getPackageName() + ".GOT_PUSH").putExtra("idEvento", "1").putExtra("idCat", "2")
				.putExtra("idInfo", "21").putExtra("messaggio", "Nuova informazione");
		Dialog prima = ShadowDialog.getLatestDialog();
		ctrl.get().sendOrderedBroadcast(push, null);
		waitFor(() -> ShadowDialog.getLatestDialog() != prima);
		synchronized (server) { // the information's download stays pending while the user goes Home
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Stopping and saving the state is what going to the Home screen does to the activity.
			ctrl.pause().stop().saveInstanceState(new Bundle());
		}
		// With the lock released, the download finishes while the activity is stopped.
		finisciITask();
		ctrl.restart().start().resume();
		// Back in the foreground, the information downloaded meanwhile opens in
		// MULTISchedaFragment.
		waitFor(() -> sezione(ctrl.get()) instanceof MULTISchedaFragment);
	}
}
