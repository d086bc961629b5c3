package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.InformazioniCategoriaAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Il frammento che mostra la lista di categorie di informazioni utili. Un click
 * in un elemento della lista apre la lista di informazioni di quella categoria.
 * 
 */
@SuppressLint("UseSparseArrays")
public class InformazioniCategorieFragment extends SectionFragment implements SezioneCambiataListener {

	private CharSequence actionbarTitle;

	/** The categories map. */
	private HashMap<Integer, String> map;

	/** The prefs. */
	private SharedPreferences prefs;

	/** The id evento. */
	private String idEvento;

	/** The daNotifica. */
	private boolean daNotifica = false;

	private boolean prendiOnline = false;

	private HashSet<String> infoLette;

	/**
	 * Sets the da notifica.
	 * 
	 * @param daNotifica
	 *            the new da notifica
	 */
	public void setDaNotifica(boolean daNotifica) {
		this.daNotifica = daNotifica;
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

		// Read before super.onCreate so the original action bar title can be restored on every
		// reload.
		this.actionbarTitle = (String) getActivity().getActionBar().getTitle();

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);

		map = new HashMap<Integer, String>();

		// Maps list row views to XML fields: the category name and its count of information items.
		map.put(R.id.informazioni_list_item_text, "_V_NOME");
		map.put(R.id.informazioni_list_item_sqr, "_V_N_INFO");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.ListFragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		caricaInformazioni();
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

		/*
		 * Recupero il titolo della categoria cliccata e lo inserisco come
		 * argomento nel bundle per passarlo al frammento che costruiro'.
		 */
		String titolo = ((WauXMLAdapter) getListAdapter()).getItemAttributeValue(position, "_V_NOME");
		args.putString("titolo_actionbar", titolo);

		/*
		 * Recupero l'id della categoria cliccata e lo inserisco come argomento
		 * nel bundle per passarlo al frammento che costruiro'.
		 */
		String id_cat = ((WauXMLAdapter) getListAdapter()).getItemAttributeValue(position, "_ID_CATEGORIA_INFO");
		args.putString("_ID_CATEGORIA_INFO", id_cat);

		// The position lets InformazioniListaFragment find the same category again in the shared
		// parser.
		args.putInt("posizione", position);

		InformazioniListaFragment informazioni = new InformazioniListaFragment();
		informazioni.setArguments(args);

		// The detail list reuses this parser rather than reading the file again.
		informazioni.setDomParser(((WauXMLAdapter) getListAdapter()).getParser());

		/*
		 * Utilizzo il metodo di interfaccia per sostituire il frammento che sto
		 * caricando.
		 */
		mCallback.onFragmentItemSelected(informazioni, getId(), null);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so reloads from section changes never reach a paused
		// fragment.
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

	/**
	 * Carica le informazioni nella lista.
	 */
	private void caricaInformazioni() {
		
		
		// Restores the title that child fragments may have changed.
		getActivity().getActionBar().setTitle(actionbarTitle);

		// Scarico infoLette da prefs
		infoLette = (HashSet<String>) prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		// First run: an empty read set is stored so later reads find a value.
		if (infoLette == null) {
			infoLette = new HashSet<String>();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", new HashSet<String>());
			editor.commit();
		}

		final ListView lista = getListView();
		
		
		// A pull-to-refresh downloads fresh data; otherwise the locally stored file is used.
		if (prendiOnline) {
			new OnlineFinder(getActivity()) {

				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					scaricateInformazioni(lista, result);
					mSwipeRefreshLayout.setRefreshing(false);
					// Cleared after one online load so later reloads read from disk again.
					prendiOnline = false;
				};

			}.execute("INFORMAZIONI");
		} else {

			new FileFinder(getActivity()) {

				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					scaricateInformazioni(lista, result);
				}
			}.execute("INFORMAZIONI");
		}

	}

	private void scaricateInformazioni(ListView lista, File result) {
		
		
		BaseAdapter categoriaAdapter;

		// A null file gives an empty ArrayAdapter, so the list shows as empty rather than failing.
		if (result != null) {
			try {
				WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
				Log.w("INFORMAZIONI",
						"Il numero di categorie del parser di: " + result.toString() + "è: "
								+ parser.getItemsLength());
				categoriaAdapter = new InformazioniCategoriaAdapter(getActivity(), map, parser);

			} catch (Exception e) {
				// Se il parser ha qualche problema...
				ContainerActivity.handleException(e);
				// On a parse error the adapter is null, so the automatic opening below is skipped.
				categoriaAdapter = null;
			}

		} else {
			// Se il file ha qualche problema...
			categoriaAdapter = new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item);
		}

		setListAdapter(categoriaAdapter);

		// On non-phone layouts the first category opens on its own, unless the event id is empty
		// or appMULTI, the screen was opened from a notification, or the list is empty.
		if (!getActivity().getResources().getString(R.string.deviceName).equals("PHONE") && !idEvento.equals("")
				&& !idEvento.equals("appMULTI") && !daNotifica && getListAdapter() != null
				&& getListAdapter().getCount() > 0) {
			lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Fragment#onCreateOptionsMenu(android.view.Menu,
	 * android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		/*
		 * Inserisco le voci nella menuBar
		 */
		inflater.inflate(R.menu.actionbar_menu, menu);
		// Aggiungo il codice di gestione del twitter
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		MenuItem twitterMI = menu.findItem(R.id.btn_twitter);
		// The hashtag button is hidden when no hashtag is saved for this event.
		if ("".equals(hashtag) || hashtag == null) {
			twitterMI.setVisible(false);
		} else {
			twitterMI.setVisible(true);
			twitterMI.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(final MenuItem item) {

					final Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(intent);

					// Returning false leaves the click open to other handlers as well.
					return false;
				}
			});
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if (sezione == Sezione.TipoSezione.INFORMAZIONI) {
			// Ricarica la lista
			caricaInformazioni();
		}
	}

	@Override
	protected void refreshContent() {
		// Marks the next load as online; caricaInformazioni clears it when the download finishes.
		this.prendiOnline = true;
		caricaInformazioni();

	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

}
