package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Menu a sinistra dell'evento, costruito da MENU_EVENTO: una riga per Sezione, con la Sezione come tag.
 * Frammento senza vista, riceve il risultato di AdsActivity e completa il click.
 */
public class MenuDinamicoSinistra extends Fragment {
	private static MenuDinamicoSinistra istanza;
	private Activity activity;
	private MenuDinamicoGestoreClick gestore;
	private ListView lista;

	/**
	 * Ricostruisce il menu dal file; con activity null usa quella della chiamata precedente.
	 */
	public static MenuDinamicoSinistra getNewInstance(boolean selezionaPrimo, Activity activity, File menuFile) {
		if (activity == null)
			activity = istanza.activity;
		if (istanza == null || istanza.activity != activity) {
			istanza = new MenuDinamicoSinistra();
			istanza.activity = activity;
			istanza.gestore = new MenuDinamicoGestoreClick(activity, istanza);
			activity.getFragmentManager().beginTransaction().add(istanza, MenuDinamicoSinistra.class.getName()).commit();
		}
		istanza.riempi(menuFile);
		if (selezionaPrimo)
			istanza.selezionaPrimoNonProgramma();
		return istanza;
	}

	private void riempi(File menuFile) {
		ArrayList<Sezione> sezioni = new ArrayList<Sezione>();
		try {
			WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(menuFile));
			for (int i = 0; i < p.getItemsLength(); i++) {
				Node item = p.getItems().item(i);
				try {
					if (item.getNodeType() == Node.ELEMENT_NODE)
						sezioni.add(MenuBottoniViewCreator.creaSezione(p, item));
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		lista = (ListView) activity.findViewById(R.id.lista_drawer);
		lista.setAdapter(new ArrayAdapter<Sezione>(activity, android.R.layout.simple_list_item_activated_1, sezioni) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView riga = (TextView) super.getView(position, convertView, parent);
				Sezione sezione = getItem(position);
				riga.setText(Html.fromHtml(sezione.getNomeSezione()));
				riga.setCompoundDrawablesWithIntrinsicBounds(sezione.getIconaSezione(), null, null, null);
				riga.setTag(sezione);
				return riga;
			}
		});
		lista.setOnItemClickListener(gestore);
	}

	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
		gestore.setOnSceltaSelezionata(onSceltaSelezionata);
	}

	public void selezionaPrimoNonProgramma() {
		for (int i = 0; i < lista.getCount(); i++) {
			if (!((Sezione) lista.getItemAtPosition(i)).getTipoSezione().name().startsWith("PROGRAMMA")) {
				lista.setItemChecked(i, true);
				return;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
			gestore.faiIlCLick();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (istanza == this)
			istanza = null;
	}
}
