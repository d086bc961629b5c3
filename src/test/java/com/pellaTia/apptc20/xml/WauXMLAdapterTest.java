/*
 * Builds a RelazioniPreferiteAdapter over a four-item XML list parsed by WauXMLDomParser, with two
 * row views mapped to fields. It filters on _F_DISCUSSIONE, sorts by room and then title, and
 * reads back each row's header and texts.
 */
package com.pellaTia.apptc20.xml;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.AppTest;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A list screen's adapter (as SituazioneSaleFragment builds it) over an XML list: filter, sort, headers, nullText. */
public class WauXMLAdapterTest extends AppTest {

	/**
	 * Item 14 is the only one with _F_DISCUSSIONE 0, and item 12 has no _V_NOME.
	 */
	private static final String LISTA = "<data>"
			+ "<item id=\"11\"><_TITOLO>Zeta</_TITOLO><_V_NOME_SALA>Sala Verde</_V_NOME_SALA><_V_COGNOME>Neri</_V_COGNOME><_V_NOME>Luca</_V_NOME><_F_DISCUSSIONE>1</_F_DISCUSSIONE></item>"
			+ "<item id=\"12\"><_TITOLO>Alfa</_TITOLO><_V_NOME_SALA>Sala Blu</_V_NOME_SALA><_V_COGNOME>Rossi</_V_COGNOME><_F_DISCUSSIONE>1</_F_DISCUSSIONE></item>"
			+ "<item id=\"13\"><_TITOLO>Beta</_TITOLO><_V_NOME_SALA>Sala Verde</_V_NOME_SALA><_V_COGNOME>Gialli</_V_COGNOME><_V_NOME>Sara</_V_NOME><_F_DISCUSSIONE>1</_F_DISCUSSIONE></item>"
			+ "<item id=\"14\"><_TITOLO>Aaa</_TITOLO><_V_NOME_SALA>Sala Blu</_V_NOME_SALA><_F_DISCUSSIONE>0</_F_DISCUSSIONE></item>"
			+ "</data>";

	@Test
	public void filtersSortsHeadsAndShowsADashForAMissingField() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HashMap<Integer, String> campi = new HashMap<>();
		// Keys are row view ids and values are the XML fields whose text they show.
		campi.put(R.id.titolo_relazione, "_TITOLO");
		campi.put(R.id.nome_relatore, "_V_NOME");
		WauXMLDomParser parser = new WauXMLDomParser(new ByteArrayInputStream(LISTA.getBytes(StandardCharsets.UTF_8)));
		RelazioniPreferiteAdapter adapter = new RelazioniPreferiteAdapter(context, R.layout.relazione_list_item, campi, null, "1",
				parser, new String[]{"_V_NOME_SALA", "_TITOLO"}, R.id.relazione_header, true);
		// Before filtering, all four items are counted.
		assertEquals(4, adapter.getCount());

		// setFilter only records the condition. filter() applies it, which drops item 14.
		adapter.setFilter("_F_DISCUSSIONE", "1");
		adapter.filter();
		List<String> righe = new ArrayList<>();
		FrameLayout parent = new FrameLayout(context);
		for (int i = 0; i < adapter.getCount(); i++) {
			View riga = adapter.getView(i, null, parent);
			View header = riga.findViewById(R.id.relazione_header);
			// The header view is visible only on the first row of each room, so its text is
			// prefixed only there.
			righe.add((header.getVisibility() == View.VISIBLE ? ((TextView) header).getText() + ": " : "")
					+ ((TextView) riga.findViewById(R.id.titolo_relazione)).getText() + " "
					+ ((TextView) riga.findViewById(R.id.nome_relatore)).getText());
		}
		// Sorted by room and then title: Sala Blu/Alfa, Sala Verde/Beta, Sala Verde/Zeta. Alfa has
		// no _V_NOME, so its row shows "-".
		assertEquals(Arrays.asList("Sala Blu: Alfa -", "Sala Verde: Beta Sara", "Zeta Luca"), righe);
		// Positions follow the filtered, sorted order, so 0 is Alfa and 1 is Beta. For the missing
		// field this call returns the string "null", not the row's dash.
		assertEquals("null", adapter.getItemAttributeValue(0, "_V_NOME"));
		assertEquals("Gialli", adapter.getItemAttributeValue(1, "_V_COGNOME"));
	}
}
