/*
 * Drives the chat of event 1 end to end under Robolectric. Each test logs a user in through
 * PreLoginActivity and LoginActivity into ContainerActivity, opens the drawer's chat row and then
 * a conversation, and acts on the real views. Every login starts with nuovaInstallazione, so one
 * user's local state never carries into the next user's run within a test. Time moves only through
 * avanza on the main looper, and AppTest's waitFor retries a condition until it holds, which is
 * how the 5-second polls are reached. What reached the server is checked by reading its XML files
 * with leggi.
 */
package com.pellaTia.apptc20.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.notifiche_push.TCFirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat of event 1 as its two sample users run it: each run is a fresh install on its own device (the data of the
 * previous run is cleared), against the stand-in. The stand-in's sample data holds one unread message from Anna to Mario.
 */
public class ChatTest extends AppTest {

	/**
	 * The two sample accounts. ANNA is also the sender address that push() sends and that the
	 * notification intent must return as mailMittente.
	 */
	private static final String MARIO = "mario.rossi@example.com", ANNA = "anna.bianchi@example.com";
	private final Context app = RuntimeEnvironment.getApplication();

	/** A fresh install on another device: the shared chat manager of the last run is gone, and so are its data. */
	private void nuovaInstallazione() {
		finisciITask();
		// The manager is replaced and emptied before the next login, so no conversation cached for
		// the previous user is shown to the next one.
		GestoreMessaggi.getNewInstance(app).pulisci();
		// commit writes synchronously, so the cleared preferences, the stored event id among them,
		// are on disk before PreLoginActivity starts.
		app.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit().clear().commit();
		// Empties the files directory but keeps the directory itself.
		cancella(app.getFilesDir());
	}

	/** Mario writes to Anna from the conversation screen; his poll confirms it; Anna's conversation shows it. */
	@Test
	public void unMessaggioArrivaAllAltro() throws Exception {
		ActivityController<ContainerActivity> mario = entra(MARIO, "mario");
		MessaggiFragment m = apriConversazione(mario.get(), apriChat(mario.get()), "Anna Bianchi");
		// Before sending, the conversation holds only the sample message from ANNA.
		assertEquals(1, lista(m).getCount());
		((EditText) m.getView().findViewById(R.id.ins_msg)).setText("Ci vediamo alle 11?");
		m.getView().findViewById(R.id.send_btn).performClick();
		// Index 1 is the new bubble, appended after the sample one. It shows at once, before any
		// server reply, with the received mark still INVISIBLE.
		View mio = bolla(m, 1);
		assertEquals("Ci vediamo alle 11?", testo(mio, R.id.chat_msg));
		assertEquals(View.INVISIBLE, mio.findViewById(R.id.msg_ricevuto).getVisibility());
		// The server's messaggi file containing the text means the send request reached it.
		waitFor(() -> leggi("messaggi").contains("Ci vediamo alle 11?"));
		mario.pause().resume();
		// the next poll (5 s) brings it back with the server's id, in place of the temporary one, to the open conversation
		waitFor(() -> { avanza(5000); return confermato(bolla(m, 1)); });
		// The confirmed copy replaced the temporary one instead of being added, so the count stays
		// at 2.
		assertEquals(2, lista(m).getCount());
		chiudi(mario);

		ActivityController<ContainerActivity> anna = entra(ANNA, "anna");
		MessaggiFragment a = apriConversazione(anna.get(), apriChat(anna.get()), "Mario Rossi");
		// ANNA's device starts wiped, so the message can only come from a poll. A count of 2 means
		// the sample message plus the one just sent.
		waitFor(() -> { avanza(5000); return lista(a).getCount() == 2; });
		View ricevuto = bolla(a, 1);
		assertEquals("Ci vediamo alle 11?", testo(ricevuto, R.id.chat_msg));
		// For ANNA the roles swap: the new bubble is received and has no sent mark, while her own
		// sample message at index 0 carries it.
		assertEquals(View.GONE, ricevuto.findViewById(R.id.msg_inviato).getVisibility());
		assertEquals(View.VISIBLE, bolla(a, 0).findViewById(R.id.msg_inviato).getVisibility());
		chiudi(anna);
	}

	/** Mario's contacts count Anna's unread message; opening the conversation reads it, and Anna sees the read mark. */
	@Test
	public void nonLettiESegnoDiLettura() throws Exception {
		ActivityController<ContainerActivity> mario = entra(MARIO, "mario");
		ContattiFragment contatti = apriChat(mario.get());
		// The unread badge on ANNA's row reads "1" once a poll has fetched the sample message.
		// Each retry moves the clock 5 s.
		waitFor(() -> { avanza(5000); return "1".equals(testo(riga(contatti, "Anna Bianchi"), R.id.informazioni_list_item_sqr)); });
		assertEquals(View.VISIBLE, riga(contatti, "Anna Bianchi").findViewById(R.id.informazioni_list_item_sqr).getVisibility());
		MessaggiFragment m = apriConversazione(mario.get(), contatti, "Anna Bianchi");
		assertEquals("Ciao Mario, ci vediamo alla plenaria?", testo(bolla(m, 0), R.id.chat_msg));
		// Opening the conversation sends a read receipt, seen as a _D_LETTURA element appearing in
		// the server's messaggi file.
		waitFor(() -> leggi("messaggi").contains("<_D_LETTURA>"));
		// the user goes back to the contacts (the drawer's CHAT row)
		ContattiFragment dopo = apriChat(mario.get());
		// After the read, the badge is hidden rather than showing 0.
		assertEquals(View.INVISIBLE, riga(dopo, "Anna Bianchi").findViewById(R.id.informazioni_list_item_sqr).getVisibility());
		chiudi(mario);

		ActivityController<ContainerActivity> anna = entra(ANNA, "anna");
		ContattiFragment suoi = apriChat(anna.get());
		MessaggiFragment a = apriConversazione(anna.get(), suoi, "Mario Rossi");
		View suo = bolla(a, 0);
		assertEquals("Ciao Mario, ci vediamo alla plenaria?", testo(suo, R.id.chat_msg));
		// ANNA's device starts empty, so this read mark reflects what MARIO's run stored on the
		// server.
		assertEquals(View.VISIBLE, suo.findViewById(R.id.msg_letto).getVisibility());
		chiudi(anna);
	}

	/**
	 * Mario sets himself unavailable and on site; the stand-in stores it, the dialog shows it back, his own sending
	 * stops, and Anna sees him unavailable.
	 */
	@Test
	public void ilCambioDiStatoVieneSalvato() throws Exception {
		ActivityController<ContainerActivity> mario = entra(MARIO, "mario");
		ContattiFragment contatti = apriChat(mario.get());
		// the sample data has him available (_F_ONLINE 0) and away (_F_SEDE 0)
		Spinner[] s = apriStato(mario.get());
		// Position 0 of the first spinner matches _F_ONLINE 0, but position 1 of the second
		// matches _F_SEDE 0. The site spinner stores 1 minus its position, so the two selections
		// below give _F_ONLINE 1 and _F_SEDE 1.
		waitFor(() -> s[0].getSelectedItemPosition() == 0 && s[1].getSelectedItemPosition() == 1);
		s[0].setSelection(1);
		s[1].setSelection(0);
		// Only OK saves the choice. Cancel, used below, just closes the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		waitFor(() -> leggi("statoutente").contains("<_F_ONLINE>1</_F_ONLINE>"));
		assertTrue(leggi("statoutente").contains("<_F_SEDE>1</_F_SEDE>"));
		// Reopening the dialog reloads the stored status, so the spinners must come back at
		// positions 1 and 0.
		Spinner[] s2 = apriStato(mario.get());
		waitFor(() -> s2[0].getSelectedItemPosition() == 1 && s2[1].getSelectedItemPosition() == 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();

		MessaggiFragment m = apriConversazione(mario.get(), contatti, "Anna Bianchi");
		EditText campo = (EditText) m.getView().findViewById(R.id.ins_msg);
		// While he is unavailable, the message field is prefilled with the tu_non_disp text
		// instead of being empty.
		assertEquals(app.getString(R.string.tu_non_disp), campo.getText().toString());
		m.getView().findViewById(R.id.send_btn).performClick();
		// Pressing send adds nothing: the list still holds only the sample message.
		assertEquals(1, lista(m).getCount());
		chiudi(mario);

		ActivityController<ContainerActivity> anna = entra(ANNA, "anna");
		ContattiFragment suoi = apriChat(anna.get());
		// ANNA's contact row for an unavailable user is drawn in grigione.
		assertEquals(app.getColor(R.color.grigione), ((TextView) riga(suoi, "Mario Rossi").findViewById(R.id.informazioni_list_item_text)).getCurrentTextColor());
		MessaggiFragment a = apriConversazione(anna.get(), suoi, "Mario Rossi");
		// The recipient sees the other user's name between spaces, followed by the dest_non_disp
		// text.
		assertEquals(" Mario Rossi " + app.getString(R.string.dest_non_disp), ((EditText) a.getView().findViewById(R.id.ins_msg)).getText().toString());
		chiudi(anna);
	}

	/** Mario sends a second message right after the first one has reached the stand-in: the conversation keeps both. */
	@Test
	public void dueMessaggiDiSeguito() throws Exception {
		ActivityController<ContainerActivity> mario = entra(MARIO, "mario");
		MessaggiFragment m = apriConversazione(mario.get(), apriChat(mario.get()), "Anna Bianchi");
		EditText campo = (EditText) m.getView().findViewById(R.id.ins_msg);
		campo.setText("Ci vediamo alle 11?");
		m.getView().findViewById(R.id.send_btn).performClick();
		// The second message is sent only after the first has reached the server.
		waitFor(() -> leggi("messaggi").contains("Ci vediamo alle 11?"));
		campo.setText("Davanti alla sala A");
		m.getView().findViewById(R.id.send_btn).performClick();
		// The sample message plus the two sent ones make 3, so neither send overwrote the other.
		assertEquals(3, lista(m).getCount());
		chiudi(mario);
	}

	/**
	 * A chat push (idMsg, the sender in idCategoria): in the open event it asks, and "Visualizza" opens the conversation
	 * (no second dialog while in it); with the app closed it posts a notification whose tap opens the conversation.
	 */
	@Test
	public void unaPushDiChatApreLaConversazione() throws Exception {
		ActivityController<ContainerActivity> mario = entra(MARIO, "mario");
		// Waits until a fragment is in the container, meaning the event screen is up before the
		// push arrives.
		waitFor(() -> corrente(mario.get()) != null);
		push();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Anna ti ha scritto", shadowOf(d).getMessage().toString());
		// The positive button opens the conversation named in the push.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> corrente(mario.get()) instanceof MessaggiFragment);
		MessaggiFragment m = (MessaggiFragment) corrente(mario.get());
		// The opened conversation loads its single sample message after a poll.
		waitFor(() -> { avanza(5000); return lista(m).getCount() == 1; });
		assertEquals("Ciao Mario, ci vediamo alla plenaria?", testo(bolla(m, 0), R.id.chat_msg));
		// A second push while that conversation is open must not raise a new dialog, so the latest
		// dialog is still the first one.
		push();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d == ShadowDialog.getLatestDialog());
		// The activity is paused and stopped but not destroyed, which sends the next push down the
		// notification path.
		mario.pause().stop();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push();
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// getSavedIntent gives the intent a tap on the notification would launch.
		Intent tocco = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ANNA, tocco.getStringExtra("mailMittente"));
		Activity pre = Robolectric.buildActivity(PreLoginActivity.class, tocco).setup().get();
		// No credentials are typed here: the login from this install carries on by itself into
		// ContainerActivity, and the tap's extras lead straight to the conversation.
		ContainerActivity c = segui(segui(pre, LoginActivity.class).get(), ContainerActivity.class).get();
		waitFor(() -> corrente(c) instanceof MessaggiFragment);
		MessaggiFragment m2 = (MessaggiFragment) corrente(c);
		waitFor(() -> { avanza(5000); return lista(m2).getCount() == 1; });
	}

	private void push() {
		// A new service is built for each push and handed a data payload: message text, sender
		// email in idCategoria, event 1 and message id 1.
		TCFirebaseMessagingService s = Robolectric.buildService(TCFirebaseMessagingService.class).create().get();
		s.onMessageReceived(new RemoteMessage(Map.of("messaggio", "Anna ti ha scritto", "idCategoria", ANNA, "idEvento", "1", "idMsg", "1")));
	}

	// ---- helpers ----

	private ActivityController<ContainerActivity> entra(String email, String password) {
		// Always starts from a wiped install. The idEvento extra makes the login target event 1.
		nuovaInstallazione();
		Intent i = new Intent(app, PreLoginActivity.class).putExtra("idEvento", "1");
		Activity login = segui(Robolectric.buildActivity(PreLoginActivity.class, i).setup().get(), LoginActivity.class).get();
		waitFor(() -> login.findViewById(R.id.login_button) != null);
		((EditText) login.findViewById(R.id.username)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Returns the ContainerActivity that the login click started, already set up.
		return segui(login, ContainerActivity.class);
	}

	/**
	 * Waits for the next activity that da starts, checks that it is classe, and builds it from
	 * that very intent so its extras pass through.
	 */
	private static <T extends Activity> ActivityController<T> segui(Activity da, Class<T> classe) {
		// A one-element array lets the lambda keep the intent it found.
		Intent[] avviato = new Intent[1];
		waitFor(() -> (avviato[0] = shadowOf(da).getNextStartedActivity()) != null);
		assertEquals(classe.getName(), avviato[0].getComponent().getClassName());
		return Robolectric.buildActivity(classe, avviato[0]).setup();
	}

	private static void chiudi(ActivityController<ContainerActivity> c) {
		c.pause().stop().destroy();
	}

	private static void avanza(long ms) {
		// Moves the paused main looper forward by ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Fragment corrente(Activity c) {
		// The fragment now in the container, or null before the first one is added.
		return c.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The drawer's CHAT row, as the user clicks it; waits for the contacts list. */
	private static ContattiFragment apriChat(Activity c) {
		ListView drawer = (ListView) c.findViewById(R.id.lista_drawer);
		waitFor(() -> drawer.getAdapter() != null && drawer.getCount() > 0);
		for (int i = 0; i < drawer.getCount(); i++)
			if (((Sezione) drawer.getItemAtPosition(i)).getTipoSezione() == Sezione.TipoSezione.CHAT)
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
		waitFor(() -> corrente(c) instanceof ContattiFragment);
		ContattiFragment f = (ContattiFragment) corrente(c);
		// Each retry advances 10 ms so the list's loading tasks can run. The method returns once
		// at least one contact is shown.
		waitFor(() -> { avanza(10); return f.getListView().getCount() > 0; });
		return f;
	}

	private static View riga(ContattiFragment f, String nome) {
		ListView l = f.getListView();
		for (int i = 0; i < l.getCount(); i++) {
			View riga = l.getAdapter().getView(i, null, l);
			if (nome.equals(testo(riga, R.id.informazioni_list_item_text)))
				return riga;
		}
		// Fails the test instead of returning null when no row shows that name.
		throw new AssertionError("no contact " + nome);
	}

	private static MessaggiFragment apriConversazione(Activity c, ContattiFragment f, String nome) {
		ListView l = f.getListView();
		for (int i = 0; i < l.getCount(); i++) {
			View r = l.getAdapter().getView(i, null, l);
			if (nome.equals(testo(r, R.id.informazioni_list_item_text)))
				l.performItemClick(r, i, i);
		}
		// Every row matching the name is clicked. The method then waits for the conversation and
		// its first message.
		waitFor(() -> corrente(c) instanceof MessaggiFragment);
		MessaggiFragment m = (MessaggiFragment) corrente(c);
		waitFor(() -> { avanza(10); return lista(m).getCount() > 0; });
		return m;
	}

	/** The Stato item of the contacts' action bar: the dialog's two spinners once the stored status has filled them. */
	private static Spinner[] apriStato(Activity c) {
		// Finds the item by its title "Stato" in the options menu that Robolectric captured.
		Menu menu = shadowOf(c).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if ("Stato".contentEquals(menu.getItem(i).getTitle()))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// The order matters to callers: index 0 is the status spinner and index 1 is the site
		// spinner.
		return new Spinner[] { (Spinner) d.findViewById(R.id.spinner_stato), (Spinner) d.findViewById(R.id.spinner_sede) };
	}

	private static ListAdapter lista(MessaggiFragment m) {
		return m.getListAdapter();
	}

	private static View bolla(MessaggiFragment m, int i) {
		return m.getListAdapter().getView(i, null, m.getListView());
	}

	private static boolean confermato(View bolla) {
		// The received mark turns VISIBLE only on the server-confirmed copy, as the INVISIBLE
		// check right after sending shows.
		return "Ci vediamo alle 11?".equals(testo(bolla, R.id.chat_msg)) && bolla.findViewById(R.id.msg_ricevuto).getVisibility() == View.VISIBLE;
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String leggi(String entita) {
		try {
			File f = data.resolve(entita + ".xml").toFile();
			// A missing file gives "", so contains checks inside waitFor simply stay false. Read
			// errors fail the test.
			return f.exists() ? Files.readString(f.toPath()) : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void cancella(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				// Recursion runs first so a directory is empty before delete. For a plain file
				// listFiles returns null, which ends the recursion.
				cancella(f);
				f.delete();
			}
	}
}
