/*
 * Drives the app's push handling under Robolectric. Logins go through PreLoginActivity and
 * LoginActivity into a ContainerActivity, and the androidtoken.xml file in the shared data
 * directory, read back by tokenSalvati, shows which token, event and email were registered. Data
 * messages are built as key/value maps and handed straight to
 * TCFirebaseMessagingService.onMessageReceived. While the container is resumed a dialog is
 * expected; once it is stopped, a system notification is expected, whose tap intent replays the
 * login hop and must land on the screen for the message's id key. accedi has to run before any
 * push so that an event and a user are current.
 */
package com.pellaTia.apptc20.notifiche_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.social.MessaggiFragment;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push: the token sent to the server, and a data message from the Firebase service to its screen. */
public class NotifichePushTest extends AppTest {

	/** The user opens event 1 from the event list: its login screen. */
	private static LoginActivity loginEvento() {
		// The idEvento extra of "1" picks the event; next takes the activity that PreLoginActivity
		// starts and requires it to be a LoginActivity.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", "1");
		return next(Robolectric.buildActivity(PreLoginActivity.class, i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)).setup().get(), LoginActivity.class);
	}

	private static void credenziali(LoginActivity login, String email) {
		// The fields are filled only once the login button exists, that is once the layout is in
		// place. The password is fixed here, so the email alone decides whether the login
		// succeeds.
		waitFor(() -> login.findViewById(R.id.login_button) != null);
		((EditText) login.findViewById(R.id.username)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("mario");
		login.findViewById(R.id.login_button).performClick();
	}

	/** The user opens event 1 from the event list and logs in. */
	private static ActivityController<ContainerActivity> accedi() {
		LoginActivity login = loginEvento();
		credenziali(login, "mario.rossi@example.com");
		// A one-element array lets the polling lambda store the intent it found, since a lambda
		// can only capture effectively final locals.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		// The container is built from the exact intent LoginActivity started, so its extras reach
		// ContainerActivity as they would after a real login.
		ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class, started[0]).setup();
		// Callers get the controller only once a first screen is attached to fragment_container.
		waitFor(() -> schermo(c.get()) != null);
		return c;
	}

	private static Fragment schermo(Activity a) {
		// Null until the container has put a fragment in fragment_container.
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The message as Firebase hands it to the app's service. */
	private static void push(String... chiaviValori) {
		// Arguments alternate key and value, e.g. ("messaggio","X","idEvento","1") gives
		// {messaggio=X, idEvento=1}; an odd count throws on the last key.
		Map<String, String> dati = new HashMap<>();
		for (int i = 0; i < chiaviValori.length; i += 2)
			dati.put(chiaviValori[i], chiaviValori[i + 1]);
		// Each message goes to a freshly created service instance, which receives it directly
		// through onMessageReceived.
		Robolectric.buildService(TCFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(dati));
	}

	private String tokenSalvati() {
		try {
			// Empty text while nothing has been written yet, so the contains checks just fail and
			// waitFor keeps polling; an IOException fails the test.
			return Files.exists(data.resolve("androidtoken.xml")) ? Files.readString(data.resolve("androidtoken.xml")) : "";
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void ilTokenArrivaAlServerDopoIlLoginEDaUnNuovoToken() throws Exception {
		accedi();
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		// One registration record as it appears in the file: event id, token and email, in that
		// order and with that indentation.
		String riga = "<_ID_EVENTO>1</_ID_EVENTO>\n  <_TOKEN>" + token + "</_TOKEN>\n  <_EMAIL>mario.rossi@example.com</_EMAIL>";
		waitFor(() -> tokenSalvati().contains(riga));
		// a new token that finds none stored (say, the first fetch failed) is sent for the current event and user
		Context app = RuntimeEnvironment.getApplication();
		// Emptying the GestoreSottoscrizioni preferences removes the stored token, so onNewToken
		// finds none.
		app.getSharedPreferences(GestoreSottoscrizioni.class.getName(), 0).edit().clear().commit();
		Robolectric.buildService(TCFirebaseMessagingService.class).create().get().onNewToken("nuovo");
		// Passes only once riga occurs at two different positions, i.e. a second record for the
		// same event and email has been written.
		waitFor(() -> tokenSalvati().indexOf(riga) != tokenSalvati().lastIndexOf(riga));
		// The argument given to onNewToken must be what the preferences now hold.
		assertEquals("nuovo", new GestoreSottoscrizioni(app).getIdPushFromPrefereces());
	}

	@Test
	public void unLoginFallitoNonRegistraIlTokenEQuelloRiuscitoSi() {
		LoginActivity login = loginEvento();
		// This email is misspelt, so the login fails.
		credenziali(login, "mario.rosi@example.com");
		// After the failure the user is left on a new LoginActivity, which is reused for the
		// second attempt.
		LoginActivity ancora = next(login, LoginActivity.class);
		finisciITask();
		assertFalse(tokenSalvati().contains("mario.rosi@example.com"));
		// The same screen with the correct email must now register the token.
		credenziali(ancora, "mario.rossi@example.com");
		waitFor(() -> tokenSalvati().contains("<_EMAIL>mario.rossi@example.com</_EMAIL>"));
	}

	@Test
	public void unMessaggioArrivaComeNotificaOComeDialogoEApreLaSuaSchermata() {
		ActivityController<ContainerActivity> ctrl = accedi();
		// While the container is resumed, this message (info 21, category 2) must show as a dialog
		// carrying the messaggio text.
		push("messaggio", "Nuova informazione", "idEvento", "1", "idCategoria", "2", "idInfo", "21");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Nuova informazione".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Confirming the dialog opens the info card; "Guardaroba" is the title the test data gives
		// info 21.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> schermo(ctrl.get()) instanceof MULTISchedaFragment);
		assertEquals("Guardaroba", ((TextView) schermo(ctrl.get()).getView().findViewById(R.id.scheda_titolo)).getText().toString());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A message handled in the foreground posts no system notification.
		assertEquals(0, shadowOf(nm).size());
		// The container is stopped so that the following messages arrive in the background and
		// become notifications.
		ctrl.pause().stop();

		// Row i pairs a content key with its idCategoria value and must open schermate[i]: idInfo,
		// idSurvey, idMsg and idNews in turn. For idMsg the category holds an email address.
		String[][] messaggi = { { "idInfo", "21", "idCategoria", "2" }, { "idSurvey", "1", "idCategoria", "" },
				{ "idMsg", "5", "idCategoria", "anna.bianchi@example.com" }, { "idNews", "1", "idCategoria", "" } };
		Class<?>[] schermate = { MULTISchedaFragment.class, SurveyDomandeContainerFragment.class, MessaggiFragment.class, NewsFragment.class };
		for (int i = 0; i < messaggi.length; i++) {
			// Clearing first makes size()==1 refer to this iteration's notification only.
			nm.cancelAll();
			push("messaggio", "Avviso " + i, "idEvento", "1", messaggi[i][0], messaggi[i][1], messaggi[i][2], messaggi[i][3]);
			String avviso = "Avviso " + i;
			waitFor(() -> shadowOf(nm).size() == 1 && avviso.equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString()));
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			// The notification's channel must already have been created on the manager.
			assertNotNull(nm.getNotificationChannel(String.valueOf(n.getChannelId())));
			// The intent saved in the content PendingIntent is what a tap launches; replaying it
			// through PreLoginActivity goes through the same login hop as a cold start.
			Intent tocco = shadowOf(n.contentIntent).getSavedIntent();
			LoginActivity login = next(Robolectric.buildActivity(PreLoginActivity.class, tocco).setup().get(), LoginActivity.class);
			Intent[] avviata = new Intent[1];
			waitFor(() -> (avviata[0] = shadowOf(login).getNextStartedActivity()) != null);
			ActivityController<ContainerActivity> aperta = Robolectric.buildActivity(ContainerActivity.class, avviata[0]).setup();
			Class<?> attesa = schermate[i];
			// E.g. for i=1 (idSurvey 1) the container must end up on
			// SurveyDomandeContainerFragment.
			waitFor(() -> attesa.isInstance(schermo(aperta.get())));
			// Stopped again so the next message also arrives in the background.
			aperta.pause().stop();
		}
	}
}
