/*
 * Drives the app's account flows as a user would: registration with the release form, field
 * checks, e-mail codes, accounts from an access code, password reset, user-name change, personal
 * data and logout. It then reads the backend's XML data files to check what was saved. Tests start
 * from PreLoginActivity, built with or without an event id, or from ContainerActivity with a
 * stored event id. Helpers find views by id, hint or button text, and wait on the main looper for
 * dialogs and started activities. Results of LiberatoriaActivity are handed back to the caller by
 * hand, since Robolectric does not deliver them.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Test
	public void registrazioneConLiberatoriaEAccessoAutomatico() throws Exception {
		// With no event id the flow ends in AppActivity, not ContainerActivity.
		LoginActivity login = login(null);
		click(login, R.id.registrami_button);
		// The form's extra fields are built after it loads, so the test waits for the field with
		// the "Data di nascita" hint before it types.
		waitFor(() -> campo(login, "Data di nascita") != null);
		datiRegistrazione(login, "Carla", "Neri", "carla.neri@example.com", "carla");
		// The date is typed with mixed separators, and the check below expects it saved as
		// 01/02/1990.
		campo(login, "Data di nascita").setText("01-02.1990");
		click(login, R.id.salva_registrazione);
		LiberatoriaActivity lib = next(login, LiberatoriaActivity.class);
		LinearLayout voci = lib.findViewById(R.id.liberatoriaContainer);
		assertTrue(testi(voci).contains("Informativa sul trattamento dei dati personali."));
		assertTrue(testi(voci).contains("Uso delle fotografie"));
		scegli(voci, 0, 0);
		// While only the first item is answered, the confirm view (the container's third child)
		// stays unclickable. Answering the second item enables it.
		assertFalse(voci.getChildAt(2).isClickable());
		scegli(voci, 1, 0);
		assertTrue(voci.getChildAt(2).isClickable());
		voci.getChildAt(2).performClick();
		// LiberatoriaActivity was started for a result. The release's result intent is passed back
		// to the login screen with RESULT_OK, as the system would pass it.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(lib).getResultIntent());
		next(login, AppActivity.class);
		// dati returns partecipanti.xml with the whitespace between tags removed, so one contains
		// call can match several adjacent tags.
		String utenti = dati("partecipanti");
		assertTrue(utenti.contains("<_EMAIL>carla.neri@example.com</_EMAIL>"));
		assertTrue(utenti.contains("<_PASSWORD>carla</_PASSWORD>"));
		assertTrue(utenti.contains("<c_1>01/02/1990</c_1>"));
		assertTrue(utenti.contains("<_USI_ACCETTATI>1</_USI_ACCETTATI>"));
	}

	@Test
	public void registrazioneCheIlServerNonSalva() throws Exception {
		LoginActivity login = login(null);
		click(login, R.id.registrami_button);
		waitFor(() -> campo(login, "Data di nascita") != null);
		datiRegistrazione(login, "Carla", "Neri", "carla.neri@example.com", "carla");
		click(login, R.id.salva_registrazione);
		LiberatoriaActivity lib = next(login, LiberatoriaActivity.class);
		// The server's data file is cut short after the form is sent but before the release is
		// accepted. The insert that follows therefore fails, and the app reports it with a toast.
		Files.writeString(data.resolve("partecipanti.xml"), "<data");
		accettaLiberatoria(login, lib, 0);
		waitFor(() -> "Errore nel programma, impossibile inserire l'utente".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registrazioneControlliEmailEsistenteEToken() throws Exception {
		LoginActivity login = login("2");
		click(login, R.id.registrami_button);
		waitFor(() -> campo(login, "Ente di appartenenza") != null);
		scrivi(login, R.id.dati_ins_nome, "Anna");
		scrivi(login, R.id.dati_ins_cognome, "Bianchi");
		scrivi(login, R.id.dati_ins_mail, "anna.bianchi");
		scrivi(login, R.id.dati_ins_password, "nuova");
		scrivi(login, R.id.dati_rip_password, "altra");
		// The checks run in order: e-mail format, then matching passwords, then required custom
		// fields. Each correction brings out the next toast. Each toast appears synchronously, so
		// the assertions need no wait.
		click(login, R.id.salva_registrazione);
		assertEquals("Formato email non valido", ShadowToast.getTextOfLatestToast());
		scrivi(login, R.id.dati_ins_mail, "anna.bianchi@example.com");
		click(login, R.id.salva_registrazione);
		assertEquals("Le password non coincidono", ShadowToast.getTextOfLatestToast());
		scrivi(login, R.id.dati_rip_password, "nuova");
		click(login, R.id.salva_registrazione);
		assertEquals("Campo obbligatorio: Ente di appartenenza", ShadowToast.getTextOfLatestToast());
		campo(login, "Ente di appartenenza").setText("ASL Milano");
		click(login, R.id.salva_registrazione);
		// This address already exists on the server. Confirming the warning leads to the e-mail
		// verification dialog.
		dialogo("Email già registrata").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog token = dialogo("Verifica email");
		((EditText) shadowOf(token).getView()).setText("XXXXX");
		token.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong code shows "Codice errato", and confirming it shows the verification dialog
		// again.
		dialogo("Codice errato").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		token = dialogo("Verifica email");
		((EditText) shadowOf(token).getView()).setText(token());
		token.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With an event id the flow ends in ContainerActivity.
		next(login, ContainerActivity.class);
		String utenti = dati("partecipanti");
		assertTrue(utenti.contains("<_PASSWORD>nuova</_PASSWORD>"));
		assertTrue(utenti.contains("<c_3>ASL Milano</c_3>"));
	}

	@Test
	public void accountDaAccesscode() throws Exception {
		LoginActivity login = login("2");
		// TC2027 is refused for event 2. CORSO26 opens the account form, whose last field is
		// password_rip.
		scrivi(login, R.id.accesscode, "TC2027");
		click(login, R.id.login_button);
		waitFor(() -> "Accesscode non autorizzato".equals(ShadowToast.getTextOfLatestToast()));
		scrivi(login, R.id.accesscode, "CORSO26");
		click(login, R.id.login_button);
		waitFor(() -> login.findViewById(R.id.password_rip) != null);
		scrivi(login, R.id.nome, "Paolo");
		scrivi(login, R.id.cognome, "Gialli");
		scrivi(login, R.id.username, "paolo.gialli@example.com");
		scrivi(login, R.id.password, "paolo");
		scrivi(login, R.id.password_rip, "polo");
		// The save button is found by its label through bottone, not by an id.
		bottone(login, "Salva").performClick();
		assertEquals("Dati non corretti", ShadowToast.getTextOfLatestToast());
		scrivi(login, R.id.password_rip, "paolo");
		bottone(login, "Salva").performClick();
		next(login, ContainerActivity.class);
		assertTrue(dati("partecipanti").contains("<_EMAIL>paolo.gialli@example.com</_EMAIL><_PASSWORD>paolo</_PASSWORD>"));
		// The access-code row pairs the code with the new account's e-mail.
		assertTrue(dati("accesscode").contains("<_ACCESSCODE>CORSO26</_ACCESSCODE><_EMAIL>paolo.gialli@example.com</_EMAIL>"));
	}

	@Test
	public void passwordDimenticata() throws Exception {
		LoginActivity login = login("1");
		click(login, R.id.password_reset);
		AlertDialog mail = dialogo("Password dimenticata");
		((EditText) shadowOf(mail).getView()).setText("nessuno@example.com");
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An unknown address shows "Email non trovata". The reset button is then clicked again to
		// reopen the dialog.
		dialogo("Email non trovata").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(login, R.id.password_reset);
		mail = dialogo("Password dimenticata");
		((EditText) shadowOf(mail).getView()).setText("mario.rossi@example.com");
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog token = dialogo("Verifica email");
		((EditText) shadowOf(token).getView()).setText(token());
		token.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog nuova = dialogo("Nuova password");
		// The dialog's view holds two EditTexts: child 0 is the new password and child 1 is its
		// repetition.
		ViewGroup campi = (ViewGroup) shadowOf(nuova).getView();
		((EditText) campi.getChildAt(0)).setText("mario2");
		((EditText) campi.getChildAt(1)).setText("mario3");
		nuova.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Le password non coincidono", ShadowToast.getTextOfLatestToast());
		((EditText) campi.getChildAt(1)).setText("mario2");
		nuova.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(login, ContainerActivity.class);
		// The reset keeps the name and e-mail and replaces only the password.
		assertTrue(dati("partecipanti").contains("<_NOME>Mario</_NOME><_COGNOME>Rossi</_COGNOME><_EMAIL>mario.rossi@example.com</_EMAIL><_PASSWORD>mario2</_PASSWORD>"));
	}

	@Test
	public void cambioNomeUtente() throws Exception {
		LoginActivity login = login("1");
		scrivi(login, R.id.username, "lverdi");
		scrivi(login, R.id.password, "luca");
		// The login uses "lverdi", which has no @. Afterwards fCambioUsername_1 becomes true, and
		// the next login for event 1 asks for a new user name.
		click(login, R.id.login_button);
		next(login, ContainerActivity.class);
		waitFor(() -> prefs().getBoolean("com.pellaTia.apptc20.fCambioUsername_1", false));
		LoginActivity ancora = login("1");
		AlertDialog nome = dialogo("Cambia nome utente");
		((EditText) shadowOf(nome).getView()).setText("anna.bianchi@example.com");
		nome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An address used by another user reopens the input under a new title.
		nome = dialogo("Email già usata da un altro utente");
		((EditText) shadowOf(nome).getView()).setText("luca.verdi@example.com");
		nome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog token = dialogo("Verifica email");
		((EditText) shadowOf(token).getView()).setText(token());
		token.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(ancora, ContainerActivity.class);
		assertTrue(dati("partecipanti").contains("<_EMAIL>luca.verdi@example.com</_EMAIL><_PASSWORD>luca</_PASSWORD>"));
		// After verification, both the server row and the USERNAME1 preference hold the new
		// address.
		assertEquals("luca.verdi@example.com", prefs().getString("com.pellaTia.apptc20.USERNAME1", ""));
	}

	@Test
	public void datiPersonaliDalMenu() throws Exception {
		ContainerActivity evento = accedi("1", "mario.rossi@example.com", "mario");
		sezione(evento, "DATI_PERSONALI");
		waitFor(() -> "Mario".equals(text(evento, R.id.dati_nome)));
		assertEquals("Rossi", text(evento, R.id.dati_cognome));
		assertEquals("mario.rossi@example.com", text(evento, R.id.dati_email));
		// testi turns each TextView into one line, so each list here holds a single organisation.
		waitFor(() -> testi(evento.findViewById(R.id.dati_lista_si)).equals("Società italiana TC\n"));
		assertEquals("Giovani medici\n", testi(evento.findViewById(R.id.dati_lista_no)));
		click(evento, R.id.dati_aggiungi);
		// An unknown code only shows a toast, so the add button is clicked again for the next try.
		codice("NOPE");
		waitFor(() -> "Accesscode non disponibile".equals(ShadowToast.getTextOfLatestToast()));
		click(evento, R.id.dati_aggiungi);
		codice("TC2027");
		// A valid code reopens the personal data as a dialog. The wait looks for dati_nome inside
		// the latest dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dati_nome) != null);
		click(evento, R.id.dati_logout);
		AlertDialog conferma = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Vuoi uscire dal tuo account?", shadowOf(conferma).getMessage());
		conferma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(evento, PreLoginActivity.class);
		// The preference keys end with the event id: EMAIL1 here, and EMAIL0 for the app-level
		// login further down.
		assertEquals("", prefs().getString("com.pellaTia.apptc20.EMAIL1", ""));
		assertEquals("", prefs().getString("com.pellaTia.apptc20.PASSWORD1", ""));
	}

	@Test
	public void logoutSenzaLaCartellaDellEvento() throws Exception {
		ContainerActivity evento = accedi("1", "mario.rossi@example.com", "mario");
		sezione(evento, "DATI_PERSONALI");
		click(evento, R.id.dati_logout);
		// The app's running tasks end first, so the folder is removed while the app is idle and
		// only the confirmation remains.
		finisciITask();
		// the event's files folder is gone (the app's files were cleared)
		try (Stream<Path> f = Files.walk(new File(evento.getFilesDir(), "1").toPath())) {
			// Reverse order puts deeper paths before their parents, so every directory is already
			// empty when it is deleted.
			f.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(evento, PreLoginActivity.class);
		assertEquals("", prefs().getString("com.pellaTia.apptc20.EMAIL1", ""));
	}

	@Test
	public void datiPersonaliNellApp() throws Exception {
		LoginActivity login = login(null);
		scrivi(login, R.id.username, "anna.bianchi@example.com");
		scrivi(login, R.id.password, "anna");
		click(login, R.id.login_button);
		AppActivity app = next(login, AppActivity.class);
		// The test waits until the app-level settings have saved nascondiDatiPersonali as false,
		// and only then opens the personal data from the menu.
		waitFor(() -> !prefs().getBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali", true));
		shadowOf(app).clickMenuItem(R.id.btn_section);
		Dialog dati = ShadowDialog.getLatestDialog();
		assertEquals("Anna", ((TextView) dati.findViewById(R.id.dati_nome)).getText().toString());
		waitFor(() -> testi(dati.findViewById(R.id.dati_lista_si)).equals("Società italiana TC\n"));
		// The first row of the list holds the organisation's logo as its first child, and the
		// logo's drawable arrives later.
		ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) dati.findViewById(R.id.dati_lista_si)).getChildAt(0)).getChildAt(0);
		waitFor(() -> logo.getDrawable() != null);
		dati.findViewById(R.id.dati_aggiungi).performClick();
		codice("TC20APP");
		// The new dialog must differ from the old one; otherwise the old dialog, which also has
		// dati_nome, would pass the check.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dati_nome) != null && ShadowDialog.getLatestDialog() != dati);
		// Outside an event, the access-code row also records the app's package id.
		assertTrue(dati("accesscode").contains("<_V_ID_ANDROID>com.pellaTia.apptc20</_V_ID_ANDROID><_ACCESSCODE>TC20APP</_ACCESSCODE><_EMAIL>anna.bianchi@example.com</_EMAIL>"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dati_logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(app, PreLoginActivity.class);
		assertEquals("", prefs().getString("com.pellaTia.apptc20.EMAIL0", ""));
	}

	@Test
	public void accessoERegistrazioneDaiDatiPersonali() throws Exception {
		// The stored ID_EVENTO lets ContainerActivity open event 1 with no login, so its personal
		// data shows the login and registration form.
		prefs().edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		ContainerActivity evento = launch(ContainerActivity.class);
		waitFor(() -> bottone(evento, "Dati personali") != null);
		bottone(evento, "Dati personali").performClick();
		Dialog dati = ShadowDialog.getLatestDialog();
		((EditText) dati.findViewById(R.id.dati_user)).setText("mario.rossi@example.com");
		((EditText) dati.findViewById(R.id.dati_pass)).setText("sbagliata");
		dati.findViewById(R.id.dati_salva).performClick();
		// A failed login starts a new ContainerActivity and shows "Accesso non riuscito". The test
		// carries on with the new instance.
		ContainerActivity ancora = next(evento, ContainerActivity.class);
		assertEquals("Accesso non riuscito", ShadowToast.getTextOfLatestToast());
		sezione(ancora, "DATI_PERSONALI");
		click(ancora, R.id.dati_registra);
		waitFor(() -> campo(ancora, "Specializzazione") != null);
		datiRegistrazione(ancora, "Sara", "Blu", "sara.blu@example.com", "sara");
		campo(ancora, "Specializzazione").setText("Cardiologia");
		click(ancora, R.id.dati_salva);
		// For event 1 the second release item is answered with its second choice, and the
		// registration still goes through.
		accettaLiberatoria(ancora, next(ancora, LiberatoriaActivity.class), 1);
		next(ancora, ContainerActivity.class);
		// Event 1 saves "Specializzazione" as c_2, the last element of the new row.
		assertTrue(dati("partecipanti").contains("<_EMAIL>sara.blu@example.com</_EMAIL><_PASSWORD>sara</_PASSWORD><c_2>Cardiologia</c_2></item>"));
		assertEquals("sara.blu@example.com", prefs().getString("com.pellaTia.apptc20.USERNAME1", ""));
	}

	@Test
	public void registrazioneDaiDatiPersonaliCheIlServerNonSalva() throws Exception {
		prefs().edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		ContainerActivity evento = launch(ContainerActivity.class);
		sezione(evento, "DATI_PERSONALI");
		click(evento, R.id.dati_registra);
		waitFor(() -> campo(evento, "Specializzazione") != null);
		datiRegistrazione(evento, "Sara", "Blu", "sara.blu@example.com", "sara");
		campo(evento, "Specializzazione").setText("Cardiologia");
		click(evento, R.id.dati_salva);
		LiberatoriaActivity lib = next(evento, LiberatoriaActivity.class);
		// Same cut-short data file as in the first failing registration, reached from the event's
		// personal data instead of the login screen.
		Files.writeString(data.resolve("partecipanti.xml"), "<data");
		accettaLiberatoria(evento, lib, 1);
		waitFor(() -> "Errore nel programma, impossibile inserire l'utente".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void versioneDalMenu() {
		prefs().edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		ContainerActivity evento = launch(ContainerActivity.class);
		sezione(evento, "CONTROLLO_VERSIONE");
		// The version section puts one text into fragment_container.
		assertEquals("Versione 1.0\n", testi(evento.findViewById(R.id.fragment_container)));
	}

	// ---- helpers ----

	private ContainerActivity accedi(String idEvento, String email, String password) {
		// Logs in to the given event with the given credentials and returns the ContainerActivity
		// that the login starts.
		LoginActivity login = login(idEvento);
		scrivi(login, R.id.username, email);
		scrivi(login, R.id.password, password);
		click(login, R.id.login_button);
		return next(login, ContainerActivity.class);
	}

	private static void sezione(ContainerActivity c, String tipo) {
		ListView l = c.findViewById(R.id.lista_drawer);
		// The drawer is filled later, so the test waits for its adapter and at least one entry.
		waitFor(() -> l.getAdapter() != null && l.getCount() > 0);
		for (int i = 0; i < l.getCount(); i++)
			if (((Sezione) l.getItemAtPosition(i)).getTipoSezione().name().equals(tipo))
				l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
		// Idles the main looper once, so the fragment transaction that the click started runs
		// before the caller goes on.
		waitFor(() -> true);
	}

	private static void codice(String codice) {
		AlertDialog d = dialogo("Codice di accesso");
		((EditText) d.findViewById(R.id.campo_accesscode)).setText(codice);
		// This dialog confirms the code with its neutral button, not its positive one.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}

	private static SharedPreferences prefs() {
		// Same preferences file name the app uses, so the tests read what the app wrote.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	}

	private static View bottone(Activity a, String testo) {
		// Searches only the activity's own window, so a button inside a dialog is not found.
		// Returns the first shown Button with that exact text, or null.
		return trova(a.getWindow().getDecorView(), v -> v instanceof Button && v.isShown() && testo.contentEquals(((TextView) v).getText()));
	}

	private static View trova(View v, Predicate<View> p) {
		// Depth-first search in child order that returns the first view that matches, or null when
		// none does.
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

	/** The registration form's name, surname, e-mail, and the password in both of its fields. */
	private static void datiRegistrazione(Activity a, String nome, String cognome, String mail, String password) {
		scrivi(a, R.id.dati_ins_nome, nome);
		scrivi(a, R.id.dati_ins_cognome, cognome);
		scrivi(a, R.id.dati_ins_mail, mail);
		scrivi(a, R.id.dati_ins_password, password);
		scrivi(a, R.id.dati_rip_password, password);
	}

	/** Answers the release's first item with its first choice and the second with this one, confirms, and hands the result back. */
	private static void accettaLiberatoria(Activity chi, LiberatoriaActivity lib, int secondaRisposta) {
		// The container's children are item 0, item 1 and, at index 2, the confirm view.
		LinearLayout voci = lib.findViewById(R.id.liberatoriaContainer);
		scegli(voci, 0, 0);
		scegli(voci, 1, secondaRisposta);
		voci.getChildAt(2).performClick();
		shadowOf(chi).receiveResult(shadowOf(chi).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(lib).getResultIntent());
	}

	/**
	 * Each item is a ViewGroup whose child 1 is a RadioGroup, and risposta indexes that group's
	 * RadioButtons.
	 */
	private static void scegli(LinearLayout voci, int voce, int risposta) {
		((RadioButton) ((RadioGroup) ((ViewGroup) voci.getChildAt(voce)).getChildAt(1)).getChildAt(risposta)).performClick();
	}

	private static AlertDialog dialogo(String titolo) {
		Dialog[] d = new Dialog[1];
		// Passes only while the latest dialog is a showing AlertDialog with exactly this title. An
		// older or other dialog keeps the wait going until waitFor times out after 60 seconds.
		waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && d[0].isShowing()
				&& titolo.equals(String.valueOf(shadowOf((AlertDialog) d[0]).getTitle())));
		return (AlertDialog) d[0];
	}

	private String token() throws Exception {
		String t = dati("token");
		// lastIndexOf picks the most recent code. Adding 8 skips "<_TOKEN>" and five characters
		// are taken, so "<_TOKEN>ABCDE</_TOKEN>" gives ABCDE.
		int i = t.lastIndexOf("<_TOKEN>");
		return t.substring(i + 8, i + 13);
	}

	/**
	 * The idEvento extra is added only when one is given. The login screen is whatever
	 * PreLoginActivity starts next.
	 */
	private LoginActivity login(String idEvento) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class);
		if (idEvento != null)
			i.putExtra("idEvento", idEvento);
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class, i).setup().get();
		return next(pre, LoginActivity.class);
	}

	private static void scrivi(Activity a, int id, String testo) {
		((EditText) a.findViewById(id)).setText(testo);
	}

	private static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// Some buttons become visible only when loading ends, so the click waits until the view is
		// shown.
		waitFor(() -> v.isShown());
		v.performClick();
	}

	private static EditText campo(Activity a, String hint) {
		// The form's custom fields have no fixed id, so they are found by their hint among the
		// shown EditTexts.
		return (EditText) trova(a.getWindow().getDecorView(), v -> v instanceof EditText && v.isShown() && hint.equals(String.valueOf(((EditText) v).getHint())));
	}

	private static String testi(View v) {
		// Any TextView, including buttons and edit fields, gives its text plus a newline. Other
		// leaf views give nothing, and groups join their children in order.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(testi(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private String dati(String entita) throws Exception {
		// For example, "</_NOME>\n  <_COGNOME>" becomes "</_NOME><_COGNOME>", so a check can span
		// adjacent elements.
		return Files.readString(data.resolve(entita + ".xml")).replaceAll(">\\s+<", "><");
	}
}
