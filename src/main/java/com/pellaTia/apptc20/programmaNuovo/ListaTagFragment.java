/*
 * Shows the tags of the current event as a coloured list and opens the matching sessions when one
 * is picked. On view creation it queries the local database for the tags selected by the "tag1"
 * argument and sets an adapter that colours each row from the tag's own colour. A click builds a
 * ListaSessioniFragment carrying "tag1" and the chosen tag id as "tag2" and hands it to the host
 * through mCallback. The list reloads when the data-change centre reports the PROGRAMMA_CARTACEO
 * section while the fragment is resumed, or after a pull-to-refresh update of the programme.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;

public class ListaTagFragment extends SectionFragment implements SezioneCambiataListener {

	/**
	 * Read from preferences in onCreate; it suffixes the colour keys and scopes the tag query.
	 */
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;

	private SharedPreferences prefs;

	String tag1;
	String tag2;
	/**
	 * Filled by prendiListaTag; the adapter and the click handler both index this same list, so a
	 * position in the view is a position here.
	 */
	ArrayList<BeanInterface> tags;
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle b = getArguments();
		tag1 = (String) b.get("tag1");
		tag2 = (String) b.get("tag2");

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Lookup order: event-specific key, then the "appMULTI" key, then the platform light
		// background colour.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(
								android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources()
						.getColor(android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.programma_actionbar_menu, menu);

		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti,
				coloreSfondo, this, mCallback);

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void caricaDati() {

		prendiListaTag();

		// A new adapter is built on every load because prendiListaTag replaces the tags list
		// rather than refilling it.
		ArrayAdapter<BeanInterface> mArrayAdapter = new ArrayAdapter<BeanInterface>(
				getActivity(), R.layout.tag_item_list_item, tags) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				final View riga = (View) super.getView(position, convertView,
						parent);

				// Each item is cast to TagBean, so the query must return only tag beans.
				TagBean tag = (TagBean) tags.get(position);

				final String s = tag.get_DESCRIZIONE();
				// The cast holds only while the row layout's root view is itself a TextView.
				final TextView testo = (TextView) riga;
				// Markup is rendered and then flattened to plain text, so "<b>Rock</b>" shows as
				// "Rock".
				testo.setText(Html.fromHtml(s).toString());
				int bgColor = Color.WHITE;
				// A null colour, or one that Color.parseColor rejects, leaves the row white.
				try {
					if (tag.get_COLORE() != null)
						bgColor = Color.parseColor(tag.get_COLORE());
				} catch (Exception e) {
					bgColor = Color.WHITE;
				}
				riga.setBackgroundColor(bgColor);
				// Text is set for contrast: a white row gets black text, a dark row gets white
				// text.
				final int txtColor = SessioneDettaglioAdapter
						.isBright(bgColor) ? Color.BLACK : Color.WHITE;
				testo.setTextColor(txtColor);

				return riga;

			}
		};

		// The adapter is always set on the UI thread, whichever thread calls caricaDati.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setListAdapter(mArrayAdapter);
			}
		});
	}

	private void prendiListaTag() {
		TagBean tag = new TagBean();
		tag.set_ID_EVENTO(idEvento);
		// The query is built from tag1, and the bean carrying the event id is passed along with
		// it.
		tags = TCDBHelper.getInstance(getActivity()).getDatasFromQuery(tag,
				tag.createSelectTag(tag1));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		String tagScelto = ((TagBean) tags.get(position)).get_ID_TAG();

		// put dei dati in un nuovo fragment
		final ListaSessioniFragment f = new ListaSessioniFragment();

		// A copy of this fragment's arguments is passed, since ListaSessioniFragment clears its own
		// arguments when its view is destroyed.
		Bundle args = new Bundle(getArguments());
		// "tag1" is kept from this fragment's arguments, while "tag2" becomes the clicked tag's
		// id.
		args.putString("tag1", getArguments().getString("tag1"));
		args.putString("tag2", tagScelto);
		f.setArguments(args);

		// This fragment's container id is passed with the new fragment to mCallback.
		mCallback.onFragmentItemSelected(f, getId(), null);

	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Other section types are ignored.
		if (sezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO)
			caricaDati();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered only while resumed and removed in onPause, so no reload is
		// triggered while the fragment is paused.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(
				this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}

	@Override
	protected void refreshContent() {
		// The programme update runs on a new thread; its completion callback reloads the list and
		// stops the swipe spinner.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MenuProgrammaFragment.aggiornaProgramma(getActivity(),
						idEvento, new Runnable() {

							@Override
							public void run() {

								caricaDati();
								mSwipeRefreshLayout.setRefreshing(false);
							}
						});
			}

			@Override
			protected void finalize() throws Throwable {
				super.finalize();
			}

		}).start();

	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

}
