/*
 * Tests the event programme, the live and room-status screens, surveys, ratings, the televoter and
 * the audio player. Each test saves event 1 and a login into SharedPreferences, starts
 * ContainerActivity, and opens a section by clicking the drawer entry whose TipoSezione name
 * matches. Screens are driven through ListView item clicks on rows built by the adapter, through
 * action bar entries picked from the shadow options menu, and through touches on views drawn off
 * screen. The current fragment is then read back from its container. Several tests first rewrite
 * programma.xml under data (moving a session to now, dropping a floor map, removing an end time),
 * and check views, toasts and the files the app writes under data.
 */
package com.pellaTia.apptc20.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.activities.AttoActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.dialogs.DialogActivity;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.touchimage.TouchImageView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The XML programme (drawer PROGRAMMA), the live screen and its surveys, the televoter. */
public class ProgrammaLiveTest extends AppTest {

	@Test
	public void programmaApreSessioneRelazioneEPianta() {
		ContainerActivity a = apriEvento();
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		ListView l = p.getListView();
		// The programme lists four rows for event 1, and the first row carries the day header
		// 10/06/2027.
		waitFor(() -> l.getCount() == 4);
		// Opening the section records a back stack entry named after ProgrammaFragment's class.
		assertEquals(ProgrammaFragment.class.getName(), a.getFragmentManager().getBackStackEntryAt(0).getName());
		assertEquals("Apertura dei lavori", testo(riga(l, 0), R.id.titolo_sessione));
		assertEquals("10/06/2027", testo(riga(l, 0), R.id.programma_header));
		clicca(l, 0);
		View d = schermo(a).getView();
		assertEquals("Apertura dei lavori", testo(d, R.id.relazione_titolo));
		ViewGroup tabs = (ViewGroup) d.findViewById(R.id.bottoni_tabs);
		// The session detail has three tabs. Tab 0 lists two rows, and tab 1 below shows a single
		// Presentazioni row.
		assertEquals(3, tabs.getChildCount());
		ListView rel = (ListView) d.findViewById(R.id.relazione_list_container);
		assertEquals(2, rel.getCount());
		tabs.getChildAt(1).performClick();
		waitFor(() -> rel.getCount() == 1);
		assertEquals("Presentazioni", testo(riga(rel, 0), R.id.informazioni_list_item_text));
		// A change notice for PROGRAMMA must leave the same fragment instance on screen and reload
		// its four rows, rather than replace the screen.
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(Sezione.TipoSezione.PROGRAMMA);
		assertSame(p, schermo(a));
		waitFor(() -> l.getCount() == 4);
		clicca(l, 0);
		// Opening the first talk of the first session shows its speaker, and its room link leads
		// to the floor map.
		clicca((ListView) schermo(a).getView().findViewById(R.id.relazione_list_container), 0);
		View r = schermo(a).getView();
		assertEquals("Saluto del presidente", testo(r, R.id.titolo_relazione));
		assertEquals("Verdi Giulia", testo(r, R.id.nome_relatore));
		r.findViewById(R.id.sala_relazione).performClick();
		PlanFragment plan = (PlanFragment) schermo(a);
		// The map bitmap is loaded asynchronously, so the test waits for it instead of asserting
		// at once.
		waitFor(() -> ((TouchImageView) plan.getView().findViewById(R.id.planimetria)).getBitmap() != null);
	}

	@Test
	public void dalProgrammaLaSalaDellaSessioneApreLaPianta() {
		ContainerActivity a = apriEvento();
		ListView l = ((ProgrammaFragment) sezione(a, "PROGRAMMA")).getListView();
		waitFor(() -> l.getCount() == 4);
		clicca(l, 0);
		// The room link on the session detail, not only the one on a talk, opens the PlanFragment.
		schermo(a).getView().findViewById(R.id.relazione_sala).performClick();
		assertTrue(schermo(a) instanceof PlanFragment);
	}

	@Test
	public void sinotticoApreLaSessioneInDialogActivityEPoiLaSala() {
		ContainerActivity a = apriEvento();
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		waitFor(() -> p.getListView().getCount() == 4);
		voce(a, a.getString(R.string.programma_sinottico));
		View griglia = schermo(a).getView().findViewById(R.id.sinottico);
		// The day spinner is the action view of menu item 4. Event 1's programme spans two days.
		Spinner giorni = (Spinner) shadowOf(a).getOptionsMenu().findItem(4).getActionView();
		assertEquals(2, giorni.getCount());
		// the spinner's own first selection comes before it has a view, and is ignored: the user picks a day
		giorni.setSelection(1);
		waitFor(() -> true);
		giorni.setSelection(0);
		waitFor(() -> true);
		// The tap on session 1 in the grid starts DialogActivity with the session's title and id
		// as extras.
		Intent i = toccaSessione(a, griglia, "1");
		assertEquals("Apertura dei lavori", i.getStringExtra("titolo"));
		// The recorded intent is launched by hand in a new DialogActivity, because Robolectric
		// only records started activities.
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
		View d = dialog.getFragmentManager().findFragmentById(R.id.contain).getView();
		assertEquals("Sala Blu", testo(d, R.id.relazione_sala));
		d.findViewById(R.id.relazione_sala).performClick();
		waitFor(() -> dialog.getFragmentManager().findFragmentById(R.id.contain) instanceof PlanFragment);
		TouchImageView pianta = (TouchImageView) dialog.getFragmentManager().findFragmentById(R.id.contain).getView().findViewById(R.id.planimetria);
		waitFor(() -> pianta.getBitmap() != null);
		// Draws the map once into an off-screen bitmap, because nothing is drawn on screen in
		// these tests.
		pianta.draw(new Canvas(Bitmap.createBitmap(pianta.getWidth(), pianta.getHeight(), Bitmap.Config.ARGB_8888)));
		// the balloon over the room's marker (the view's centre): its card's description is a link opened outside
		Intent web = null;
		// Steps up from the centre in 5 px steps until a tap starts an activity.
		// getNextStartedActivity consumes each intent it returns.
		for (int y = pianta.getHeight() / 2; y > 0 && web == null; y -= 5) {
			tocca(pianta, pianta.getWidth() / 2, y);
			web = shadowOf(dialog).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The balloon's link ends with /media/pagina.html and opens through ACTION_VIEW.
		assertTrue(web.getDataString().endsWith("/media/pagina.html"));
	}

	@Test
	public void situazioneSaleMostraLeRelazioniInCorso() throws IOException {
		// The programme file is rewritten before the event opens, so the loaded programme already
		// has session 3 in progress.
		inCorso();
		ContainerActivity a = apriEvento();
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		waitFor(() -> p.getListView().getCount() == 4);
		voce(a, a.getString(R.string.programma_situazione_sale));
		ListView l = ((SituazioneSaleFragment) schermo(a)).getListView();
		// finche is used here because this screen starts its refresh with a delay.
		finche(() -> l.getAdapter() != null);
		// Only session 3 is in progress, so a single room row (Sala Blu) shows its current talk.
		assertEquals(1, l.getCount());
		assertEquals("Sala Blu", testo(riga(l, 0), R.id.relazione_header));
		assertEquals("Farmaci di nuova generazione", testo(riga(l, 0), R.id.titolo_relazione));
		clicca(l, 0);
		assertEquals("Farmaci di nuova generazione", testo(schermo(a).getView(), R.id.titolo_relazione));
	}

	@Test
	public void liveMostraLeSessioniInCorsoEIlSondaggioInviaLeRisposte() throws IOException {
		inCorso();
		ContainerActivity a = apriEvento();
		ListView l = ((LiveFragment) sezione(a, "LIVE")).getListView();
		finche(() -> l.getAdapter() != null);
		// Three rows: the session in progress under the discussions header, the open survey under
		// the survey header, and a plain text row at the end.
		assertEquals(3, l.getCount());
		assertEquals("Nuove terapie", testo(riga(l, 0), R.id.titolo_sessione));
		assertEquals(a.getString(R.string.Discussioni), testo(riga(l, 0), R.id.programma_header));
		assertEquals("Gradimento del congresso", testo(riga(l, 1), R.id.titolo_sessione));
		assertEquals(a.getString(R.string.Survey), testo(riga(l, 1), R.id.programma_header));
		assertEquals("Qui trovi le sessioni in corso e i sondaggi aperti.", ((TextView) riga(l, 2)).getText().toString());
		clicca(l, 1);
		View s = schermo(a).getView();
		ViewGroup domande = (ViewGroup) s.findViewById(R.id.survey_domande);
		// Survey children alternate: a question TextView, then its RadioGroup. Children 1 and 3
		// are therefore the answer groups of the two questions.
		assertEquals("Come valuti il congresso?", ((TextView) domande.getChildAt(0)).getText().toString());
		((RadioGroup) domande.getChildAt(1)).getChildAt(0).performClick();
		((RadioGroup) domande.getChildAt(3)).getChildAt(1).performClick();
		// Choosing option 0 of the first question and option 1 of the second is expected to send
		// the answer ids 1,5, together with the saved email.
		s.findViewById(R.id.survey_invia).performClick();
		waitFor(() -> a.getString(R.string.survey_inviato).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(leggi("surveyrispostedate.xml").contains("<_ID_RISPOSTE>1,5</_ID_RISPOSTE>"));
		assertTrue(leggi("surveyrispostedate.xml").contains("<_EMAIL>mario.rossi@example.com</_EMAIL>"));
		// The send button is disabled after a successful send.
		assertFalse(s.findViewById(R.id.survey_invia).isEnabled());
		// Going back returns to the live list, whose row 0 opens the in-progress session's detail.
		a.getFragmentManager().popBackStack();
		clicca(l, 0);
		assertEquals("Nuove terapie", testo(schermo(a).getView(), R.id.relazione_titolo));
	}

	@Test
	public void televoterElencaISondaggiApertiEneMostraLeDomandeInOrdine() {
		ContainerActivity a = apriEvento();
		ListView l = ((TelevoterSessioneFragment) sezione(a, "TELEVOTER")).getListView();
		waitFor(() -> l.getAdapter() != null);
		assertEquals(1, l.getCount());
		assertEquals("Gradimento del congresso", testo(riga(l, 0), R.id.titolo_sessione));
		clicca(l, 0);
		ViewGroup domande = (ViewGroup) schermo(a).getView().findViewById(R.id.survey_domande);
		// Four children, a question and its options twice, in the order of the file: the rating
		// question first, then the next-year question.
		assertEquals(4, domande.getChildCount());
		assertEquals("Come valuti il congresso?", ((TextView) domande.getChildAt(0)).getText().toString());
		assertEquals("Parteciperai il prossimo anno?", ((TextView) domande.getChildAt(2)).getText().toString());
		// The third option of the first question is Sufficiente.
		assertEquals("Sufficiente", ((TextView) ((ViewGroup) domande.getChildAt(1)).getChildAt(2)).getText().toString());
	}

	@Test
	public void valutazioneConLeStelleEPoiSoloLettura() {
		ContainerActivity a = apriEvento();
		// One tap on the rating tab gives one ValutationActivity, with its two criteria rows laid
		// out.
		ValutationActivity v = apriValutazione(a, 1).get(0);
		ListView criteri = (ListView) v.findViewById(R.id.elenco);
		assertEquals("Contenuti", testo(criteri.getChildAt(0), R.id.valutazione_domanda));
		// Four stars for the first criterion (Contenuti), two for the second.
		stella(criteri, 0, 4);
		stella(criteri, 1, 2);
		v.findViewById(R.id.save).performClick();
		// Saving finishes the activity and shows the server's reply as a toast.
		waitFor(v::isFinishing);
		assertEquals("Inserimento riuscito", ShadowToast.getTextOfLatestToast());
		// valutazioni.xml is indented, so each criterion id is followed by a newline, two spaces
		// and its value.
		assertTrue(leggi("valutazioni.xml").contains("<_ID_CRITERIO>1</_ID_CRITERIO>\n  <_VALORE>4</_VALORE>"));
		assertTrue(leggi("valutazioni.xml").contains("<_ID_CRITERIO>2</_ID_CRITERIO>\n  <_VALORE>2</_VALORE>"));
		ValutationActivity letta = apriValutazione(a, 1).get(0);
		// Once a rating exists, reopening the tab shows it read-only: the save button has no click
		// listener.
		assertFalse(letta.findViewById(R.id.save).hasOnClickListeners());
		// Child 1 of a criterion row is the star group. With 4 stars given, index 3 is on and
		// index 4 is off.
		ViewGroup stelle = (ViewGroup) ((ViewGroup) ((ListView) letta.findViewById(R.id.elenco)).getChildAt(0)).getChildAt(1);
		assertEquals(android.R.drawable.btn_star_big_on, shadowOf(stelle.getChildAt(3).getBackground()).getCreatedFromResId());
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(stelle.getChildAt(4).getBackground()).getCreatedFromResId());
	}

	@Test
	public void secondaValutazioneDelloStessoDispositivoRifiutataDalServer() {
		ContainerActivity a = apriEvento();
		// Both rating screens are opened before either is saved, so the second one still accepts
		// input when the first one's rating is stored.
		List<ValutationActivity> due = apriValutazione(a, 2);
		for (ValutationActivity v : due) {
			stella((ListView) v.findViewById(R.id.elenco), 0, 5);
			stella((ListView) v.findViewById(R.id.elenco), 1, 5);
		}
		due.get(0).findViewById(R.id.save).performClick();
		waitFor(due.get(0)::isFinishing);
		assertEquals("Inserimento riuscito", ShadowToast.getTextOfLatestToast());
		due.get(1).findViewById(R.id.save).performClick();
		waitFor(due.get(1)::isFinishing);
		assertEquals("Valutazione già inserita", ShadowToast.getTextOfLatestToast());
		// The split count gives the number of criterion tags. For example, two tags split the text
		// into three pieces, which gives 3 - 1 = 2, so only the first save's two criteria were
		// stored.
		assertEquals(2, leggi("valutazioni.xml").split("<_ID_CRITERIO>").length - 1);
	}

	@Test
	public void attoOnlineSuonaLAudioConLeSlide() {
		ContainerActivity a = apriEvento();
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		waitFor(() -> p.getListView().getCount() == 4);
		clicca(p.getListView(), 0);
		clicca((ListView) schermo(a).getView().findViewById(R.id.relazione_list_container), 0);
		View atto = schermo(a).getView().findViewById(R.id.atto);
		// The first talk has an online record, and its atto button is visible.
		assertEquals(View.VISIBLE, atto.getVisibility());
		// The audio address is the indirizzo string resource plus the talk's file path.
		String mp3 = a.getString(R.string.indirizzo) + "tcplusdocs/1/relazione1_a.mp3";
		// MediaInfo(10000, 0) registers this source as 10 s long and ready with no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(10000, 0));
		atto.performClick();
		AttoActivity player = next(a, AttoActivity.class);
		waitFor(() -> "Saluto del presidente".equals(text(player, R.id.player_title)));
		// The player shows the speaker as first name then surname, while the talk screen shows
		// Verdi Giulia.
		assertEquals("Giulia Verdi", text(player, R.id.player_speaker_nome));
		// The player starts on slide1, and the next button moves it to slide2.
		waitFor(() -> "slide1".equals(text(player, R.id.player_slide_n_txt)));
		player.findViewById(R.id.player_next_btn).performClick();
		waitFor(() -> "slide2".equals(text(player, R.id.player_slide_n_txt)));
	}

	@Test
	public void playDuranteIlCaricamentoEAlRitornoNelPlayer() {
		ContainerActivity a = apriEvento();
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		waitFor(() -> p.getListView().getCount() == 4);
		clicca(p.getListView(), 0);
		clicca((ListView) schermo(a).getView().findViewById(R.id.relazione_list_container), 0);
		String mp3 = a.getString(R.string.indirizzo) + "tcplusdocs/1/relazione1_a.mp3";
		// the audio takes 5 s to buffer, and a call in a wrong state fails, as it throws on a device
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(10000, 5000));
		ShadowMediaPlayer.setCreateListener((mp, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		schermo(a).getView().findViewById(R.id.atto).performClick();
		// A one-element array lets the lambda store the intent it finds.
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		// The player is built from the recorded intent with a controller, so its lifecycle can be
		// driven below.
		ActivityController<AttoActivity> c = Robolectric.buildActivity(AttoActivity.class, i[0]).setup();
		waitFor(() -> "Saluto del presidente".equals(text(c.get(), R.id.player_title)));
		View play = c.get().findViewById(R.id.player_play_btn);
		// Play is pressed while the 5 s buffering is still going on.
		play.performClick();
		// A full pause, stop, restart, start and resume, as when the user leaves the player and
		// comes back.
		c.pause().stop().restart().start().resume();
		play.performClick();
		// Finishing the pending tasks runs the buffering to its end, and any media call made in
		// the wrong state fails the test here.
		finisciITask();
	}

	@Test
	public void indietroMentreLaSituazioneSaleSiAggiorna() throws IOException {
		inCorso();
		ContainerActivity a = apriEvento();
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		waitFor(() -> p.getListView().getCount() == 4);
		voce(a, a.getString(R.string.programma_situazione_sale));
		assertTrue(schermo(a) instanceof SituazioneSaleFragment);
		// the first refresh starts 1 ms after the screen shows: Back comes before its reply
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// The back step is immediate, so the room-status fragment is gone before its first reply
		// comes in.
		a.getFragmentManager().popBackStackImmediate();
		// The late reply is then processed while the fragment is off screen, and the programme
		// must still be showing.
		finisciITask();
		assertSame(p, schermo(a));
	}

	@Test
	public void relazioneInUnaSalaSenzaPlanimetria() throws IOException {
		Path f = data.resolve("programma.xml");
		// The non-greedy pattern removes only the first Planimetria element, and only one written
		// on a single line, because the dot does not match line breaks.
		Files.writeString(f, Files.readString(f).replaceFirst("<Planimetria>.*?</Planimetria>", ""));
		ContainerActivity a = apriEvento();
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		waitFor(() -> p.getListView().getCount() == 4);
		voce(a, a.getString(R.string.programma_sinottico));
		View griglia = schermo(a).getView().findViewById(R.id.sinottico);
		Spinner giorni = (Spinner) shadowOf(a).getOptionsMenu().findItem(4).getActionView();
		giorni.setSelection(1);
		waitFor(() -> true);
		giorni.setSelection(0);
		waitFor(() -> true);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, toccaSessione(a, griglia, "1")).setup().get();
		// Without a floor map, the first talk still opens its RelazioneSpecificaFragment inside
		// the dialog.
		clicca((ListView) schermo(dialog, R.id.contain).getView().findViewById(R.id.relazione_list_container), 0);
		assertTrue(schermo(dialog, R.id.contain) instanceof RelazioneSpecificaFragment);
	}

	@Test
	public void domandeAperteInUnaSessioneSenzaOraDiFine() throws IOException {
		Date ora = new Date();
		Path f = data.resolve("programma.xml");
		// Moves the 10/06/2027 session to today, starting now, and removes its end time.
		Files.writeString(f, Files.readString(f).replace(
				"<_V_D_GIORNO>10/06/2027</_V_D_GIORNO><_ORA_INIZIO>09:00</_ORA_INIZIO><_ORA_FINE>10:30</_ORA_FINE>",
				"<_V_D_GIORNO>" + new SimpleDateFormat("dd/MM/yyyy").format(ora) + "</_V_D_GIORNO><_ORA_INIZIO>"
						+ new SimpleDateFormat("HH:mm").format(ora) + "</_ORA_INIZIO>"));
		ContainerActivity a = apriEvento();
		ListView l = ((ProgrammaFragment) sezione(a, "PROGRAMMA")).getListView();
		waitFor(() -> l.getCount() == 4);
		// today's session is found by its title, wherever its day puts it in the list
		int i = 0;
		// The search starts at row 0 and goes on until it finds the title. The rewritten session
		// is expected to be among the four rows.
		while (!"Apertura dei lavori".equals(testo(riga(l, i), R.id.titolo_sessione)))
			i++;
		clicca(l, i);
		clicca((ListView) schermo(a).getView().findViewById(R.id.relazione_list_container), 0);
		View domanda = schermo(a).getView().findViewById(R.id.domanda);
		// One 10 ms advance of the main looper lets the delayed work of the talk screen run.
		finche(() -> true);
		// A session that has started and has no end time counts as open, so the question button is
		// shown and clickable.
		assertTrue(domanda.isShown() && domanda.hasOnClickListeners());
	}

	@Test
	public void lAttiDeiDocumentiApreIlProgramma() {
		ContainerActivity a = apriEvento();
		ListView l = ((DocumentiCategorie) sezione(a, "DOCUMENTI")).getListView();
		// The last document category must be the e-poster one, which tells the test the list is
		// complete.
		waitFor(() -> l.getCount() > 0 && testo(riga(l, l.getCount() - 1), R.id.doc2_list_item_text).equals(a.getString(R.string.Eposter)));
		// The row just before the e-poster one is the proceedings entry, and it opens the
		// programme.
		clicca(l, l.getCount() - 2);
		ProgrammaFragment p = (ProgrammaFragment) schermo(a);
		waitFor(() -> p.getListView().getCount() == 4);
	}

	/** Opens the first session's rating tab n times (as many taps), and the rating screens it starts. */
	private static List<ValutationActivity> apriValutazione(ContainerActivity a, int n) {
		ProgrammaFragment p = (ProgrammaFragment) sezione(a, "PROGRAMMA");
		waitFor(() -> p.getListView().getCount() == 4);
		clicca(p.getListView(), 0);
		ViewGroup tabs = (ViewGroup) schermo(a).getView().findViewById(R.id.bottoni_tabs);
		List<ValutationActivity> l = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// Tab 2 of the session detail is the rating tab. Each tap starts one
			// ValutationActivity.
			tabs.getChildAt(2).performClick();
			ValutationActivity v = next(a, ValutationActivity.class);
			ListView criteri = (ListView) v.findViewById(R.id.elenco);
			// The screen is ready once both criteria rows have been laid out as child views.
			waitFor(() -> criteri.getChildCount() == 2);
			l.add(v);
		}
		return l;
	}

	/** Taps the n-th star of a criterion's row. */
	private static void stella(ListView criteri, int riga, int n) {
		// Child 1 of the row is the star group. n counts from 1, so n = 4 taps child 3.
		ViewGroup stelle = (ViewGroup) ((ViewGroup) criteri.getChildAt(riga)).getChildAt(1);
		stelle.getChildAt(n - 1).performClick();
	}

	/** Moves session 3 (Sala Blu, talk "Farmaci di nuova generazione") to now. */
	private void inCorso() throws IOException {
		// Both replacements must match the file's text exactly. For example, at 14:25 the day
		// becomes today and the session runs from 14:25 to 24:00.
		Date ora = new Date();
		String oggi = new SimpleDateFormat("dd/MM/yyyy").format(ora), adesso = new SimpleDateFormat("HH:mm").format(ora);
		Path f = data.resolve("programma.xml");
		Files.writeString(f, Files.readString(f)
				.replace("<_V_D_GIORNO>11/06/2027</_V_D_GIORNO><_ORA_INIZIO>09:00</_ORA_INIZIO><_ORA_FINE>10:30</_ORA_FINE>",
						"<_V_D_GIORNO>" + oggi + "</_V_D_GIORNO><_ORA_INIZIO>" + adesso + "</_ORA_INIZIO><_ORA_FINE>24:00</_ORA_FINE>")
				.replace("<_TITOLO>Farmaci di nuova generazione</_TITOLO><_ORA_INIZIO>09:00</_ORA_INIZIO>",
						"<_TITOLO>Farmaci di nuova generazione</_TITOLO><_ORA_INIZIO>" + adesso + "</_ORA_INIZIO>"));
	}

	/**
	 * An empty string on a read error lets callers check contains and fail the assertion, instead
	 * of throwing.
	 */
	private String leggi(String file) {
		try {
			return Files.readString(data.resolve(file));
		} catch (IOException e) {
			return "";
		}
	}

	private ContainerActivity apriEvento() {
		Context c = RuntimeEnvironment.getApplication();
		// The event id, the email and the credentials keyed with the event id 1 are saved before
		// ContainerActivity starts. commit writes them synchronously, before setup reads them.
		c.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.ID_EVENTO", "1")
				.putString("com.pellaTia.apptc20.EMAIL1", "mario.rossi@example.com")
				.putString(c.getString(R.string.username_salvato) + "1", "mario.rossi@example.com")
				.putString(c.getString(R.string.password_salvata) + "1", "mario").commit();
		ContainerActivity a = Robolectric.buildActivity(ContainerActivity.class).setup().get();
		ListView drawer = (ListView) a.findViewById(R.id.lista_drawer);
		// The activity is returned only once the drawer has entries to click.
		waitFor(() -> drawer.getCount() > 0);
		return a;
	}

	private static Fragment sezione(ContainerActivity a, String tipo) {
		ListView drawer = (ListView) a.findViewById(R.id.lista_drawer);
		// Every entry whose TipoSezione name matches is clicked. The returned fragment is whatever
		// screen is current afterwards.
		for (int i = 0; i < drawer.getCount(); i++)
			if (((Sezione) drawer.getItemAtPosition(i)).getTipoSezione().name().equals(tipo))
				clicca(drawer, i);
		return schermo(a);
	}

	private static Fragment schermo(Activity a) {
		return schermo(a, R.id.fragment_container);
	}

	private static Fragment schermo(Activity a, int id) {
		// The waitFor step comes before the container's fragment is read.
		waitFor(() -> true);
		return a.getFragmentManager().findFragmentById(id);
	}

	/** waitFor, letting the main looper's clock move on: some screens start their work with postDelayed. */
	private static void finche(BooleanSupplier condizione) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return condizione.getAsBoolean();
		});
	}

	private static void clicca(ListView l, int i) {
		// The clicked row is a fresh view from the adapter, passed with its position and the
		// adapter's item id.
		l.performItemClick(riga(l, i), i, l.getAdapter().getItemId(i));
	}

	private static View riga(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void tocca(View v, float x, float y) {
		// A down event and an up event at the same time and point make up a single tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		waitFor(() -> true);
	}

	/** Draws the synoptic grid, then taps across it until the session is opened; returns the intent. */
	private static Intent toccaSessione(Activity a, View griglia, String idSessione) {
		// The grid is drawn once off screen before any tap.
		griglia.draw(new Canvas(Bitmap.createBitmap(griglia.getWidth(), griglia.getHeight(), Bitmap.Config.ARGB_8888)));
		// Scans the grid in 10 px steps, row by row. Intents for other sessions are consumed and
		// skipped until one carries the wanted idSessione.
		for (int y = 0; y < griglia.getHeight(); y += 10)
			for (int x = 0; x < griglia.getWidth(); x += 10) {
				tocca(griglia, x, y);
				Intent i = shadowOf(a).getNextStartedActivity();
				if (i != null && idSessione.equals(i.getStringExtra("idSessione")))
					return i;
			}
		// Reached only when no tap on the grid opened that session.
		throw new AssertionError("session not found");
	}

	/** Picks the action bar entry with that title, as a tap on it does. */
	private static void voce(Activity a, String titolo) {
		// The options menu is rebuilt so that its titles reflect the current screen before it is
		// searched.
		a.invalidateOptionsMenu();
		waitFor(() -> true);
		Menu m = shadowOf(a).getOptionsMenu();
		for (int i = 0; i < m.size(); i++)
			if (titolo.equals(String.valueOf(m.getItem(i).getTitle())))
				((MenuBuilder) m).performItemAction(m.getItem(i), 0);
		waitFor(() -> true);
	}
}
