/*
 * Shows the body of one information entry in a WebView, with an optional logo. While building its
 * view it adds the entry's id to the shared set of read information ids. Its arguments come from
 * the list fragment's click: body text, id and a logo file path. While resumed it listens for
 * section changes and, when the INFORMAZIONI data changes, pops back to the categories fragment.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Il frammento che contiene il testo di una informazione.
 */
public class InformazioniDettaglioFragment extends BasicFragment implements SezioneCambiataListener {

	/** The prefs. */
	private SharedPreferences prefs;

	/** The id evento. */
	private String idEvento;

	/**
	 * Captured in onCreate before super.onCreate and reapplied in onCreateView, so the action bar
	 * keeps the title it had when this fragment was created.
	 */
	private CharSequence actionbarTitle;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pellaTia.apptc20.fragments.BasicFragment#onCreate(android
	 * .os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		actionbarTitle = (String) getActivity().getActionBar().getTitle();

		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.informazioni_3, container, false);

		// Recupero il bundle contenente gli argomenti passati al frammento e
		// costruisco il layout sulla base di questi.
		Bundle args = getArguments();
		CharSequence titolo = args.getCharSequence("titolo_actionbar");
		String text = args.getString("_V_CORPO");
		String idInfo = args.getString("idInfo");
		String logoPath = args.getString("nomeFile");

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		SharedPreferences.Editor editor = prefs.edit();
		// The stored set is copied rather than edited, because Android requires callers not to
		// modify the instance returned by getStringSet; a missing set starts empty.
		Set<String> salvate = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		HashSet<String> infoLette;

		if (salvate == null) {
			infoLette = new HashSet<String>();
		} else {
			infoLette = new HashSet<String>(salvate);
		}

		// Adding to a set is idempotent, so reopening an already read entry leaves it unchanged.
		infoLette.add(idInfo);

		editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", infoLette);
		editor.commit();

		// Matches ContainerActivity itself, not subclasses, before calling refreshMenuView now
		// that the read set has changed.
		if (getActivity().getClass().equals(ContainerActivity.class)) {
			((ContainerActivity) getActivity()).refreshMenuView();
		}

		// Getto il titolo corrente originale della toolbar
		getActivity().getActionBar().setTitle(actionbarTitle);

		WebView testo = (WebView) out.findViewById(R.id.info3_text);
		// The body goes through escapePredefinedEntities, is wrapped in a minimal HTML page and is
		// loaded as UTF-8 with no base URL.
		testo.loadDataWithBaseURL(null, "<html><body>" + WauXMLDomParser.escapePredefinedEntities(text) + "</body></html>",
				"text/html", "UTF-8", null);

		ImageView logo = (ImageView) out.findViewById(R.id.info3_logo);

		// A device name containing PHONE hides the logo. Other devices decode the logo file only
		// if it exists and otherwise leave the view empty.
		if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
			File logoFile = new File(logoPath);
			if (logoFile.exists()) {
				Bitmap logoB = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
				logo.setImageBitmap(logoB);
			}
		} else {
			logo.setVisibility(View.GONE);
		}

		return out;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so this fragment is a listener only while
		// resumed.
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

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if (sezione == Sezione.TipoSezione.INFORMAZIONI) {
			// Esci del dettaglio
			try {
				// With flags 0, popBackStack removes the entries above the one named after
				// InformazioniCategorieFragment and leaves that entry on top. Any exception goes
				// to ContainerActivity.handleException.
				getActivity().getFragmentManager().popBackStack(InformazioniCategorieFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}

}
