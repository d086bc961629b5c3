/*
 * Lists the information entries of one category chosen in InformazioniCategorieFragment and opens
 * InformazioniDettaglioFragment for the entry that is tapped. onCreate expects domParser to be the
 * categories parser and the posizione argument to be the category's index. It builds an adapter
 * over that category's Informazioni children. Each row loads a subject logo and carries its
 * expected logo file path as its view tag. A click copies body, id, title and that tag into the
 * detail's arguments, logs the event and hands the detail to mCallback.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Il frammento che contiene la lista di informazioni cliccabili e apribili. La
 * lista contenuta ha poi come dettaglio un frammento di tipo
 * {@link InformazioniDettaglioFragment}.
 */
@SuppressLint("UseSparseArrays")
public class InformazioniListaFragment extends SectionFragment implements SezioneCambiataListener {

	/** The prefs. */
	private SharedPreferences prefs;
	/** The id evento. */
	private String idEvento;

	/**
	 * Returns the id as mapped in onCreate, so appMULTI is reported as 0; it is null before
	 * onCreate runs.
	 */
	protected String getIdEvento() {
		return idEvento;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ListFragment#onListItemClick(android.widget.ListView,
	 * android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		Bundle args = new Bundle();

		String corpo = ((WauXMLAdapter) getListAdapter()).getItemAttributeValue(position, "_V_CORPO");
		args.putString("_V_CORPO", corpo);

		String idInfo = ((WauXMLAdapter) getListAdapter()).getItemAttributeValue(position, "_ID_INFORMAZIONE");
		args.putString("idInfo", idInfo);

		// The title is taken from the row's displayed text view rather than from the parser.
		args.putCharSequence("titolo_actionbar", ((TextView) v.findViewById(R.id.info2_list_item_title)).getText());

		// This tag is set in getView; the detail fragment decodes that file only if it exists.
		args.putString("nomeFile", ((String) v.getTag()));

		InformazioniDettaglioFragment dettaglio = new InformazioniDettaglioFragment();
		dettaglio.setArguments(args);

		/*
		 * Utilizzo il metodo di interfaccia per sostituire il frammento che sto
		 * caricando.
		 */
		((TecnoConferenceActivity) getActivity()).logEvent(idInfo, "APP", "INFO", 1);
		// The logging call above requires the host activity to be a TecnoConferenceActivity,
		// otherwise the cast throws before this fragment switch.
		mCallback.onFragmentItemSelected(dettaglio, getId(), null);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pellaTia.apptc20.fragments.SectionFragment#onCreate(android
	 * .os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// appMULTI is mapped to 0, so the file paths and row tags below take their multi-event
		// branch.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}

		WauXMLAdapter infoAdapter = null;

		Bundle extra = getArguments();
		// Index of the clicked category in domParser; getInt returns 0 if the argument is missing.
		int selected = extra.getInt("posizione");

		/*
		 * Mapping nome attributo -> ID_Risorsa
		 */
		HashMap<Integer, String> map = new HashMap<Integer, String>();

		map.put(R.id.info2_list_item_title, "_V_TITOLO");

		// Relies on domParser being set before onCreate, as the categories fragment does with
		// setDomParser before handing this fragment on.
		String currentId = domParser.getItemIdByIndex(selected);
		Node current = domParser.getItem(currentId);

		NodeList items = domParser.getChilds(current, "Informazioni");

		try {
			// A sub-parser over this category's entries only, so adapter positions index entries,
			// not categories.
			WauXMLDomParser parserParziale = new WauXMLDomParser(items, null, null, (String) null);

			String appPath = getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento
					+ File.separator + "evento_" + idEvento + ".xml";
			// Example: idEvento 12 gives filesDir/12/evento_12.xml, while null or 0 gives
			// filesDir/appMULTI/dati_app.xml.
			if (idEvento == null || idEvento.equals("appMULTI") || idEvento.equals("0")) {
				appPath = getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator
						+ "dati_app.xml";
			}

			File eventoFile = new File(appPath);
			// The adapter is created only when this data file exists; otherwise no adapter is set
			// here.
			if (eventoFile.exists()) {
				// Creo l'adapter
				infoAdapter = new WauXMLAdapter(getActivity(), R.layout.informazioni_2_list_item, map, parserParziale) {
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);

						ImageView logo = (ImageView) v.findViewById(R.id.info2_list_item_img);

						// _ID_SOGGETTO is expected on every entry, while _COD_APP and _ID_EVENTO
						// are optional and are passed as null when absent.
						String idSoggetto = parserParziale.getChildWithName((Node) getItem(position), "_ID_SOGGETTO")
								.getTextContent();

						String codApp = null;
						if (parserParziale.getChildWithName((Node) getItem(position), "_COD_APP") != null) {
							codApp = parserParziale.getChildWithName((Node) getItem(position), "_COD_APP")
									.getTextContent();
						}

						String eventoId = null;
						if (parserParziale.getChildWithName((Node) getItem(position), "_ID_EVENTO") != null) {
							eventoId = parserParziale.getChildWithName((Node) getItem(position), "_ID_EVENTO")
									.getTextContent();
						}

						new LogoSetter(context, eventoId, codApp).set(idSoggetto, logo);

						// The tag path mirrors the data folder: idEvento 12 with subject 7 gives
						// filesDir/12/Logo_7.png, and null or 0 gives
						// filesDir/appMULTI/Logo_7.png.
						v.setTag(context.getFilesDir().getAbsolutePath()
								+ File.separator
								+ (idEvento == null || "0".equals(idEvento) ? "appMULTI" : idEvento)
								+ File.separator
								+ "Logo_"
								+ idSoggetto + ".png");

						return v;
					};

				};
			}

		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}

		if (infoAdapter != null) {
			setListAdapter(infoAdapter);
		}

	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if (sezione == Sezione.TipoSezione.INFORMAZIONI) {
			// Esci dal frammento perche obsoleto
			try {
				// Pops the entries above the categories fragment's back stack entry, because this
				// list was built from a parser that the data change has made outdated.
				getActivity().getFragmentManager().popBackStack(InformazioniCategorieFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Listens only between onResume and onPause, matching the removal below.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

}
