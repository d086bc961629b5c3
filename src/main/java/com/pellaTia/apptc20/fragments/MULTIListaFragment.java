/*
 * Shows a list of XML items as menu rows and opens a child fragment when a row is tapped. onCreate
 * reads the "id_info" argument and calls ricarica, which builds a MenuAdapter from an existing
 * domParser or, for info lists with no parser yet, loads the "INFORMAZIONI" file asynchronously.
 * onViewCreated installs a click handler that records read items in shared preferences and may
 * auto-click the first id in idsToClick. refreshContent downloads fresh XML, and onResume/onPause
 * subscribe to section-change notifications that trigger a reload. setInfoEvento, setIdTipo and
 * setIdsToClick take effect only if called before onCreate and onViewCreated read them.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.NodeList;

@SuppressLint("UseSparseArrays")
public class MULTIListaFragment extends SectionFragment implements SezioneCambiataListener {

	/**
	 * When true, rows are info items whose read state is kept in shared preferences; the click
	 * handler sets it on child MULTIListaFragment instances.
	 */
	private boolean isInfoEvento;

	/**
	 * Taken from the "id_info" argument; when non-null, refreshContent narrows the list to the
	 * direct "item" children of that node, and pull-to-refresh is enabled.
	 */
	private String idInfoScelta;

	/**
	 * Ids to open automatically: the first is clicked in onViewCreated, and the same list instance
	 * is handed to a child list, so removals here are seen there too.
	 */
	private ArrayList<String> idsToClick;

	/**
	 * Set only on the file-loading path of ricarica and used only to enable refreshing.
	 */
	private boolean primaPaginaInfo = false;

	/**
	 * Makes the automatic click happen at most once per instance, even if the view is recreated.
	 */
	private boolean idCliccato=false;
	
	/**
	 * Value for the "_ID_TIPO" filter; null means no filter.
	 */
	private String idTipo=null;
	
	public void setIdTipo(String idTipo){
		this.idTipo=idTipo;
	}

	@Override
	public void onCreate(Bundle outState) {
		super.onCreate(outState);
		// Arguments may be absent, leaving idInfoScelta null.
		Bundle b = getArguments();
		if (b != null) {
			idInfoScelta = b.getString("id_info", null);
		}
		// Reads isInfoEvento and idTipo, so setters called after this point do not affect the
		// first load.
		ricarica();
	}

	/**
	 * Builds the adapter synchronously when a parser exists; otherwise only info lists load,
	 * asynchronously, and other lists get no adapter.
	 */
	private void ricarica() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		// Binds the row title view to each item's "Titolo" value.
		map.put(R.id.menu_multi_list_item_title, "Titolo");
		if (domParser != null) {
			if(idTipo!=null){
				domParser.setFilter("_ID_TIPO", idTipo);
				domParser.filterInChild(null);
			}
			MenuAdapter adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, domParser, isInfoEvento);

			if (isInfoEvento) {
				// The set may be null when nothing has been read yet.
				SharedPreferences sp = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				Set<String> infos = sp.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
				adapter.setInfoLette(infos);

			}
			setListAdapter(adapter);
		} else { // primo avvio
			if (isInfoEvento) {
				primaPaginaInfo = true;
				// Looks up the "INFORMAZIONI" file; the result, possibly null, arrives in
				// onPostExecute.
				new FileFinder(getActivity()) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						BaseAdapter adapter = null;
						if (result != null) {
							try {
								// Unlike the synchronous branch, an empty idTipo is treated like
								// null here.
								if(idTipo!=null && !idTipo.equals("")){
									domParser = new WauXMLDomParser(new FileInputStream(result));
									domParser.setFilter("_ID_TIPO", idTipo);
									domParser.filterInChild(null);
									
								}else{
									domParser = new WauXMLDomParser(new FileInputStream(result));
								}

								adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, domParser, true);
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
						} else {
							// Without a file the list gets an empty ArrayAdapter; onResume's
							// instanceof check depends on this.
							adapter = new ArrayAdapter<>(context, R.layout.espositori_list_item);
						}
						setListAdapter(adapter);

					}

				}.execute(new String[] { "INFORMAZIONI" });
			}
		}
	}

	public void setIdsToClick(ArrayList<String> idsToClick) {
		this.idsToClick = idsToClick;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Called with the fragment chosen for a tapped row and its id in the DOM.
		MenuDinamicoSceltaSelezionata scelta = new MenuDinamicoSceltaSelezionata() {

			@Override
			public void onSceltoFrammento(Fragment f, String idFromDom) {
				if (isInfoEvento) {
					final SharedPreferences sp = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					sp.getString("com.pellaTia.apptc20.ID_EVENTO", null);
					final SharedPreferences.Editor editor = sp.edit();
					// A fresh copy is made because a set returned by getStringSet must not be
					// modified in place.
					Set<String> elencoInfoLette = sp.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
					if (elencoInfoLette == null) {
						elencoInfoLette = new HashSet<String>();
					} else {
						elencoInfoLette = new HashSet<String>(elencoInfoLette);
					}
					String idQuestoItem = f.getArguments().getString("ID_QUESTO_ITEM");
					// Null or empty item ids are not recorded as read.
					if (idQuestoItem != null && !"".equals(idQuestoItem)) {
						elencoInfoLette.add(idQuestoItem);
					}

					// controllo se è una lista di liste
					if (f.getClass().equals(MULTIListaFragment.class)) {
						((MULTIListaFragment) f).setInfoEvento(true);
					}

					// commit writes synchronously, so refreshMenuView below already sees the new
					// set.
					editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", elencoInfoLette);
					editor.commit();

					// Exact class comparison: subclasses of ContainerActivity are not refreshed.
					if (getActivity().getClass().equals(ContainerActivity.class)) {
						((ContainerActivity) getActivity()).refreshMenuView();
					}
				}
				if (idsToClick != null && idsToClick.size() > 0 && f.getClass().equals(MULTIListaFragment.class)) {
					((MULTIListaFragment) f).setIdsToClick(idsToClick);
				}
				((OnRowSelectedListener) getActivity()).onFragmentItemSelected(f, getId(), null);
			}
		};

		GestoreClickListaMultiEvento evento = new GestoreClickListaMultiEvento(scelta, getActivity(), this);
		// Passes the type filter so the handler resolves rows against the same filtered list.
		evento.setFiltroLista(idTipo);
		getListView().setOnItemClickListener(evento);

		if (idsToClick != null && idsToClick.size() > 0 && !idCliccato) {
			String idToClick = idsToClick.get(0);
			// Requires domParser to be set; for an id not in the list i is -1, nothing is clicked
			// or removed, and idCliccato stays false.
			int i = domParser.getItemIndexById(idsToClick.get(0));
			if (i > -1) {
				setSelection(i);
				// Calls the listener directly to act like a tap on row i.
				evento.onItemClick(getListView(), getView(), i, getSelectedItemId());
				idsToClick.remove(0);
				idCliccato=true;
			}
		}
	}

	public void setInfoEvento(boolean infoEvento) {
		isInfoEvento = infoEvento;
	}

	@Override
	protected boolean getRefreshingEnabled() {

		// Refreshing is allowed only for the first info page or a list narrowed by id_info.
		return primaPaginaInfo || idInfoScelta != null;
	}

	@Override
	protected void refreshContent() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.menu_multi_list_item_title, "Titolo");

		// Only info lists refresh; otherwise nothing happens here.
		if (isInfoEvento) {
			// svuota e cancella directory menu informazioni
			File toFilter = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu");
			if (toFilter.isDirectory()) {
				File[] files = toFilter.listFiles();
				for (File file : files) {
					file.delete();
				}
			}
			toFilter.delete();

			// Downloads fresh "INFORMAZIONI" XML; the parser and adapter are replaced on the UI
			// thread afterwards.
			new OnlineFinder(getActivity()) {
				@Override
				protected void onPostExecute(File asXMLFile) {
					super.onPostExecute(asXMLFile);
					BaseAdapter adapter = null;
					if (asXMLFile != null) {
						try {
							WauXMLDomParser tmpDomParser = new WauXMLDomParser(new FileInputStream(asXMLFile));

							if (idInfoScelta != null) {
								// Finds the node for idInfoScelta and keeps its "item" children;
								// the idTipo filter is not applied in this branch.
								NodeList children = InfoDetailLoadingFragment.getItemParser(tmpDomParser, idInfoScelta).getAllDirectChildWithName("item");
								domParser = new WauXMLDomParser(children, null, null, (String) null);
							}  else {
								domParser = tmpDomParser;
								if(idTipo!=null){
									domParser.setFilter("_ID_TIPO", idTipo);
									domParser.filterInChild(null);
								}
							}
							adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, domParser, true);

							if (isInfoEvento) {
								SharedPreferences sp = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
								Set<String> infos = sp.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
								((MenuAdapter) adapter).setInfoLette(infos);
							}
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					} else {
						adapter = new ArrayAdapter<>(context, R.layout.espositori_list_item);
					}
					// Runs on success, failure and missing file alike, so the refresh spinner
					// always stops.
					setListAdapter(adapter);
					mSwipeRefreshLayout.setRefreshing(false);
				}

			}.execute(new String[] { "INFORMAZIONI" });
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione t) {

		// Only info lists reload, and only for INFORMAZIONI changes.
		if (isInfoEvento) {
			if (t == Sezione.TipoSezione.INFORMAZIONI) {
				try {
					// Clearing the parser sends ricarica down the file-loading path.
					domParser = null;
					ricarica();
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unsubscribes while paused so notifications reach only a visible fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

		if (isInfoEvento) {
			// senza file la lista usa un ArrayAdapter
			if (getListAdapter() instanceof MenuAdapter) {
				// Reapplies read state, which a child screen may have changed, and redraws the
				// rows.
				final MenuAdapter adapter = (MenuAdapter) getListAdapter();
				SharedPreferences sp = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				Set<String> infos = sp.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
				adapter.setInfoLette(infos);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
