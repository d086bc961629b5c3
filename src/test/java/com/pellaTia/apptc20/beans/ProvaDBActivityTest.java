/*
 * Launches the activity, then asks the database helper for the sessions of event 4107 and checks
 * the id, title and start time of each one, in list order. The activity must have stored them by
 * the time launch returns.
 */
package com.pellaTia.apptc20.beans;

import static org.junit.Assert.assertEquals;

import com.pellaTia.apptc20.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The test activity reads assets/4107.xml through XML→JSON into SessioniBean and stores the sessions. */
public class ProvaDBActivityTest extends AppTest {

	@Test
	public void launchedItFillsSessioniFromTheAsset() {
		ProvaDBActivity a = launch(ProvaDBActivity.class);
		// The bean passed to getDatas has only its event id set, and the rows come back as
		// BeanInterface, so each one is cast back to SessioniBean.
		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_EVENTO("4107");
		List<String> righe = new ArrayList<>();
		for (BeanInterface b : TCDBHelper.getInstance(a).getDatas(filtro))
			righe.add(((SessioniBean) b).get_ID_SESSIONE() + " " + ((SessioniBean) b).get_TITOLO() + " " + ((SessioniBean) b).get_D_ORA_INIZIO());
		// List equality also compares order, so the three sessions must come back sorted as 1, 2,
		// 3.
		assertEquals(Arrays.asList("1 Apertura dei lavori 12/10/2020 09:00:00", "2 Sessione plenaria 12/10/2020 11:00:00",
				"3 Tavola rotonda 13/10/2020 09:30:00"), righe);
	}
}
