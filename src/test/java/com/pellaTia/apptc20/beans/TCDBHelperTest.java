/*
 * Exercises the programme database through the import of a zipped programme, its queries by event,
 * day, tag and room, and the application of change records. Each test first stores the current
 * event id in the app's shared preferences with evento, because imports and queries are tied to
 * that event. importa then unzips a stream into the files directory and hands the extracted text
 * to stringToDB. Rows read back carry ids joined to the event with '#', so session 2 of event 7
 * reads as 2#7.
 */
package com.pellaTia.apptc20.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The programme database: the zip import, its queries and the change records, as DataFetchTimer runs them. */
public class TCDBHelperTest extends AppTest {

	private static final String PROGRAMMA = "<data><_ID_EVENTO>7</_ID_EVENTO><Sessioni>"
			+ "<item id=\"1\"><_TITOLO>Apertura</_TITOLO><_D_SESSIONE>30/06/2027 00:00:00</_D_SESSIONE>"
			+ "<_D_ORA_INIZIO>30/06/2027 09:00:00</_D_ORA_INIZIO><_ID_SALA>1</_ID_SALA><Tags><item id=\"5\"/></Tags></item>"
			+ "<item id=\"2\"><_TITOLO>Chiusura</_TITOLO><_D_SESSIONE>01/07/2027 00:00:00</_D_SESSIONE>"
			+ "<_D_ORA_INIZIO>01/07/2027 09:00:00</_D_ORA_INIZIO><_ID_SALA>2</_ID_SALA></item></Sessioni>"
			+ "<Relazioni><item id=\"3\"><_ID_SESSIONE>2</_ID_SESSIONE><_TITOLO>Saluti</_TITOLO>"
			+ "<Peoples><item id=\"4\"><_F_MAIN_SPEAKER>1</_F_MAIN_SPEAKER></item></Peoples></item></Relazioni>"
			+ "<Persone><item id=\"4\"><_NOME>Anna</_NOME><_COGNOME>Bianchi</_COGNOME></item></Persone>"
			+ "<Sale><item id=\"1\"><Description>Sala Blu</Description></item></Sale></data>";

	/**
	 * The Robolectric application context; db is the helper's shared instance for it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final TCDBHelper db = TCDBHelper.getInstance(context);

	private void evento(String id) {
		// commit rather than apply, so the event id is written before the import or query that
		// follows reads it.
		context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit().putString("com.pellaTia.apptc20.ID_EVENTO", id).commit();
	}

	private void importa(InputStream zip) throws Exception {
		// The unzipped bytes are turned into a String with the platform default charset before
		// being parsed.
		db.stringToDB(new String(TCDBHelper.unzipProgramma(zip, context.getFilesDir().getPath())), null);
	}

	/**
	 * Builds a filter bean carrying only the event id and collects the titles of the matching
	 * sessions, in the order getDatas returns them.
	 */
	private List<String> titoli(String idEvento) {
		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_EVENTO(idEvento);
		List<String> titoli = new ArrayList<>();
		for (BeanInterface b : db.getDatas(filtro))
			titoli.add(((SessioniBean) b).get_TITOLO());
		return titoli;
	}

	/**
	 * Reads the whole response body as UTF-8 text; try-with-resources closes the stream even when
	 * reading fails.
	 */
	private static String scarica(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aZipWrittenHereIsImportedAndReadBack() throws Exception {
		evento("7");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			// An entry with no body comes before the programme XML, so the import has to find the
			// programme among the entries rather than take the first one.
			zos.putNextEntry(new ZipEntry("leggimi.txt"));
			zos.putNextEntry(new ZipEntry("programma_7.xml"));
			zos.write(PROGRAMMA.getBytes(StandardCharsets.UTF_8));
		}
		// Before the import event 7 is not filled; afterwards it is, and no fill is still marked
		// as running.
		assertFalse(db.isProgrammFilled("7"));
		importa(new ByteArrayInputStream(bos.toByteArray()));
		assertTrue(db.isProgrammFilled("7"));
		assertFalse(db.isDbFilling());

		assertEquals(new HashSet<>(Arrays.asList("Apertura", "Chiusura")), new HashSet<>(titoli("7")));
		RelazioniBean relazione = (RelazioniBean) db.getDatas(new RelazioniBean()).get(0);
		// The relation's session id 2 is stored joined to the event id, as 2#7.
		assertEquals("2#7", relazione.get_ID_SESSIONE());
		assertEquals("Saluti", relazione.get_TITOLO());
		PersoneBean persona = (PersoneBean) db.getDatas(new PersoneBean()).get(0);
		assertEquals("Bianchi", persona.get_COGNOME());

		// days in date order (not text order), narrowed by tag and by room
		assertEquals(Arrays.asList("30/06/2027 00:00:00", "01/07/2027 00:00:00"), db.getGiorni(null, null, null));
		// Tag 5 belongs only to the first session, so only its day is left.
		assertEquals(Arrays.asList("30/06/2027 00:00:00"), db.getGiorni("5", "", null));
		// Room 2 holds only the second session, so only the second day is left.
		assertEquals(Arrays.asList("01/07/2027 00:00:00"), db.getGiorni(null, null, "2"));
	}

	@Test
	public void theStandInsZipImportsAndItsChangeRecordsApply() throws Exception {
		evento("1");
		XmlUrlCreator url = new XmlUrlCreator(context, null, "1");
		// The zip for event 1 is fetched from the URL that XmlUrlCreator builds for the paper
		// programme.
		importa(new URL(url.getRemoteUrl("PROGRAMMA_CARTACEO_ZIP")).openStream());
		assertEquals(Arrays.asList("Apertura dei lavori", "Casi clinici", "Nuove terapie", "Chiusura"), titoli("1"));
		assertEquals(5, db.getDatas(new RelazioniBean()).size());

		// The change records rename the last session and take the relation count from 5 down to 4,
		// leaving ids 1#1 to 4#1 in that order.
		db.updateDBProgrammaFromString(scarica(url.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE")), null);
		assertEquals(Arrays.asList("Apertura dei lavori", "Casi clinici", "Nuove terapie", "Chiusura e premiazioni"), titoli("1"));
		List<String> relazioni = new ArrayList<>();
		for (BeanInterface b : db.getDatas(new RelazioniBean()))
			relazioni.add(((RelazioniBean) b).get_ID_RELAZIONE());
		assertEquals(Arrays.asList("1#1", "2#1", "3#1", "4#1"), relazioni);
	}

	@Test
	public void liveFindsASessionRunningAcrossTheMonthsEnd() throws Exception {
		evento("7");
		// A single session that starts five minutes before midnight on the last day of a month and
		// ends ten minutes into the next month.
		db.stringToDB("<data><_ID_EVENTO>7</_ID_EVENTO><Sessioni><item id=\"1\"><_TITOLO>Notturna</_TITOLO>"
				+ "<_D_SESSIONE>31/01/2027 00:00:00</_D_SESSIONE><_D_ORA_INIZIO>31/01/2027 23:55:00</_D_ORA_INIZIO>"
				+ "<_D_ORA_FINE>01/02/2027 00:10:00</_D_ORA_FINE><_F_DISCUSSIONE>1</_F_DISCUSSIONE></item></Sessioni></data>", null);
		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_EVENTO("7");
		SimpleDateFormat ora = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// The window opens five minutes before the start and closes ten minutes after the end, so
		// the session must match even though its start and end fall in different months and days.
		String live = filtro.createSelectLive(ora.parse("31/01/2027 23:50"), ora.parse("01/02/2027 00:20"));
		assertEquals(1, db.getDatasFromQuery(filtro, live).size());
	}
}
