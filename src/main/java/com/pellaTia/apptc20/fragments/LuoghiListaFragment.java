/*
 * Shows the places from the LUOGHI data, either as places or as collapsible categories, and opens
 * a map or a category sublist on tap. onResume restores the title captured in onCreate, registers
 * for data-change notifications and loads the data; onPause unregisters. A refresh fetches LUOGHI
 * online, then runs a HOME lookup before rebuilding the adapter from the LUOGHI file. The options
 * menu adds a hashtag link and a submenu that sorts by category or by name. setListAdapter is
 * overridden to reset the section indexer and, in one device and event case, to open the first
 * row.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.pellaTia.androidAppUtils.ChainedFileFinder;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.MyListView;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.LuoghiAdapter;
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

/**
 * LuoghiListaFragment
 *
 * Fragment che contiene la lista dei luoghi.
 *
 */

@SuppressLint("UseSparseArrays")

public class LuoghiListaFragment extends SectionFragment implements SezioneCambiataListener{
	/**
	 * The title is captured before super.onCreate and set again on each resume, so the title from
	 * creation time comes back when the user returns here.
	 */
	private CharSequence actionbarTitle;
	private SharedPreferences prefs;
	/**
	 * Comes from the f_collassabili argument and defaults to false; when true the rows are
	 * categories.
	 */
	private Boolean catCollassabili;
	private String idEvento;
	/**
	 * Maps view ids to attributes; every adapter built here shares this map.
	 */
	private HashMap<Integer, String> map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		actionbarTitle = getActivity().getActionBar().getTitle();

		super.onCreate(savedInstanceState);

		// The same lazy lookup appears in onCreateOptionsMenu, so whichever runs first creates
		// prefs.
		if(prefs == null)
			this.prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		this.idEvento = StringUtils.getIdEvento(prefs);
		map = new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "_TITOLO");
		this.catCollassabili = getArguments().getBoolean("f_collassabili", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(this.actionbarTitle);
		// This pairs with the removal in onPause, so only a resumed fragment reloads on
		// onSezioneCambiata.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

		caricaDati();
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	private void caricaDati() {
		// The lookup hands its result to onPostExecute: the found file, or null.
		FileFinder task = new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				if (file != null) {
					// If the fragment was detached while the lookup ran, getActivity is null and
					// no adapter is built.
					if (getActivity() != null) {
						try {
							WauXMLDomParser newParser = new WauXMLDomParser(new FileInputStream(file));
							LuoghiAdapter adapter = new LuoghiAdapter(getActivity(), map, newParser);
							adapter.setShowCategorie(catCollassabili);
							setListAdapter(adapter);
						}catch (Exception e){
							ContainerActivity.handleException(e);
						}
					}
				} else {
					// When no file is found, an empty ArrayAdapter replaces the list, so no rows
					// show.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item);
					setListAdapter(adapter);
				}
			}
		};
		task.execute(new String[]{"LUOGHI"});
	}

	/**
	 * The refresh has two stages: an online LUOGHI fetch, then a chained HOME lookup.
	 */
	protected void refreshContent() {
		OnlineFinder task = new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				if (file != null) {
					ChainedFileFinder task = new ChainedFileFinder(getActivity()) {
						@Override
						protected void onPostExecute(File file) {
							super.onPostExecute(file);
							if (file != null){
								try {
									// The parser reads getPrevFile, the LUOGHI file set below; the
									// HOME result only decides whether the adapter is rebuilt.
									WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(getPrevFile()));
									LuoghiAdapter adapter = new LuoghiAdapter(getActivity(), map, domParser);
									adapter.setShowCategorie(catCollassabili);
									setListAdapter(adapter);
								}catch (Exception e){
									ContainerActivity.handleException(e);
								}
							}
						}
					};
					task.setPrevFile(file);
					task.execute(new String[]{"HOME"});

				} else {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item);
					setListAdapter(adapter);
				}

				// The spinner stops as soon as the first stage ends, whatever its outcome, without
				// waiting for the HOME stage.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		};
		task.execute(new String[]{"LUOGHI"});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		LuoghiAdapter adapter = (LuoghiAdapter) this.getListAdapter();
		Bundle arguments = new Bundle();
		Fragment fragment;
		// Without categories, a tap opens the map. With categories, the sublist gets the same
		// parser and this row's item id as idCat.
		if (!adapter.getShowCategorie()) {
			fragment = LuoghiListaFragment.preparaMappaFrag(position, adapter, arguments, this.idEvento);


		} else {
			LuoghiIntermedioFragment luoghiIntermedio = new LuoghiIntermedioFragment();
			luoghiIntermedio.setDomParser(adapter.getParser());
			arguments.putLong("idCat", adapter.getItemId(position));
			fragment = luoghiIntermedio;
		}

		fragment.setArguments(arguments);
		mCallback.onFragmentItemSelected(fragment, getId(), null);

	}

	/**
	 * Collects one marker for each item in the tapped item's category and for each item with
	 * _F_IS_SEDE "1". Each marker is keyed by position and holds nine text fields. It returns the
	 * map fragment with the tapped position and the sede position, and writes ids and FotoURL into
	 * the caller's bundle for the caller to apply.
	 */
	public static LuoghiMappaFragment preparaMappaFrag(int position, LuoghiAdapter adapter, Bundle arguments, String idEvento){
		HashMap<LatLng, String[]> details = new HashMap<>();

		String posizioneSede = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemAttributeValue(position, "_V_DESCRIZIONE_CATEGORIA").equals(
					adapter.getItemAttributeValue(i, "_V_DESCRIZIONE_CATEGORIA"))
					|| adapter.getItemAttributeValue(i, "_F_IS_SEDE").equals("1")) {

				try{
					String[] info = {
							adapter.getItemAttributeValue(i, "_TITOLO"),
							adapter.getItemAttributeValue(i, "_INDIRIZZO"),
							adapter.getItemAttributeValue(i, "_DESCRIZIONE"),
							adapter.getItemAttributeValue(i, "_TELEFONO"),
							adapter.getItemAttributeValue(i, "_WEB"),
							adapter.getItemAttributeValue(i, "_EMAIL"),
							adapter.getItemAttributeValue(i, "_ID_EVENTO"),
							adapter.getItemAttributeValue(i, "_ID_LUOGO"),
							adapter.getItemAttributeValue(i, "_F_LINK_ESTERNI")
					};

					// _POSIZIONE holds longitude first, so "9.19,45.46" becomes LatLng(45.46,
					// 9.19). An item whose position fails to parse is reported and left out, and a
					// later item at the same coordinates replaces an earlier one.
					String[] geoCoords = adapter.getItemAttributeValue(i, "_POSIZIONE").split(",");
					Double	longitudine = Double.parseDouble(geoCoords[0]),
							latitudine = Double.parseDouble(geoCoords[1]);
					details.put(new LatLng(latitudine, longitudine), info);

					// The position of the last sede item seen is kept.
					posizioneSede = "1".equals(adapter.getItemAttributeValue(i, "_F_IS_SEDE"))
							? adapter.getItemAttributeValue(i, "_POSIZIONE")
								: posizioneSede;

				}catch (Exception e){
					ContainerActivity.handleException(e);
				}
			}
		}

		LatLng sedePos = null;
		// sedePos stays null when no collected item is a sede, and falls back to 0,0 when the
		// stored text does not parse.
		if(posizioneSede != null){
			String[] geoCoords = posizioneSede.split(",");
			try{
				double  longitudine = Double.parseDouble(geoCoords[0]),
						latitudine = Double.parseDouble(geoCoords[1]);
				sedePos = new LatLng(latitudine, longitudine);
			}catch (Exception e){
				ContainerActivity.handleException(e);
				sedePos = new LatLng(0,0);
			}
		}

		LatLng currentPos;
		try{
			// The tapped item's own position, or 0,0 when it is missing or malformed.
			String[] geoCoords = adapter.getItemAttributeValue(position, "_POSIZIONE").split(",");
			double 	longitudine = Double.parseDouble(geoCoords[0]),
					latitudine = Double.parseDouble(geoCoords[1]);
			currentPos = new LatLng(latitudine, longitudine);
		}catch(Exception e){
			currentPos = new LatLng(0,0);
		}

		LuoghiMappaFragment fragment = LuoghiMappaFragment.newInstance(details, currentPos, sedePos);
		arguments.putString("idSoggetto", adapter.getItemAttributeValue(position, "_V_ID_SOGGETTO"));
		arguments.putString("idEvento", idEvento);
		arguments.putString("FotoURL", adapter.getItemAttributeValue(position, "FotoURL"));
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
		menuInflater.inflate(R.menu.actionbar_menu, menu);
		
		if(prefs == null)
			this.prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		// The hashtag is stored per event, and the Twitter item shows only when it is non-empty.
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		MenuItem item = menu.findItem(R.id.btn_twitter);
		if(!"".equals(hashtag)){
			item.setVisible(true);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					Intent intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag));
					startActivity(intentTwitter);
					return false;
				}
			});
		}else
			item.setVisible(false);

		// Items 0 and 1 of the submenu are the ids handled in onOptionsItemSelected.
		SubMenu sortSubmenu = menu.addSubMenu(0,0, 0, "prova");
		Drawable sortIcon = getResources().getDrawable(R.drawable.sortby);
		// The icon tint tries the event's PRINCIPALE colour, then the appMULTI one, then
		// background_light.
		sortIcon.setColorFilter(prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light))), PorterDuff.Mode.MULTIPLY);
		sortSubmenu.getItem().setIcon(sortIcon);
		sortSubmenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sortSubmenu.add(0, 0, 0, getActivity().getResources().getString(R.string.ordine_cat));
		sortSubmenu.add(0, 1, 1, getActivity().getResources().getString(R.string.ordine_nome));

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Indexing is turned off on every selection, and only the alphabetical sort turns it back
		// on.
		if (this.getListAdapter() instanceof WauXMLAdapter)
			((WauXMLAdapter)this.getListAdapter()).setIndexingActive(false);
		switch(item.getItemId()){
			case 0: //ordine categoria
				try {
					// Category order sorts by category description and then by title, with
					// programma_header headers and no initials.
					String[] sort = {"_V_DESCRIZIONE_CATEGORIA", "_TITOLO"};
					LuoghiAdapter adapter = (LuoghiAdapter) this.getListAdapter();
					adapter.setShowCategorie(catCollassabili);
					adapter.setIniziale(false);
					adapter.setHeaderId(R.id.programma_header);
					adapter.setSorting(sort);
					adapter.sort();
					adapter.setHeaderVisibility(true);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				return true;
			case 1: //Ordine Alfabetico
				try {
					// Alphabetical order shows no categories and uses initials as headers.
					String[] sort = {"_TITOLO"};
					LuoghiAdapter adapter = (LuoghiAdapter) this.getListAdapter();
					((WauXMLAdapter) this.getListAdapter()).setIndexingActive(true);
					adapter.setShowCategorie(false);
					adapter.setHeaderVisibility(true);
					adapter.setIniziale(true);
					adapter.setHeaderId(R.id.programma_header);
					adapter.setSorting(sort);
					adapter.sort();
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Only changes to the LUOGHI section cause a reload.
		if(sezione == Sezione.TipoSezione.LUOGHI){
			caricaDati();
		}
	}

	@Override
	public void setListAdapter(ListAdapter adapter){
		super.setListAdapter(adapter);
		((MyListView)getListView()).invalidateSectionIndexer();
		// The flag is false only when deviceName is not "PHONE" and idEvento is "0", because ""
		// and "appMULTI" already differ from "0". For example, a non-phone device with event "0"
		// gives false and opens the first row.
		final boolean POPULATE_MAP_AS_FRAG = getResources().getString(R.string.deviceName).equals("PHONE") || this.idEvento.equals("") || this.idEvento.equals("appMULTI") || !this.idEvento.equals("0");
		if (!POPULATE_MAP_AS_FRAG) {
			final ListView listView = getListView();
			// The first row is clicked only in place mode and only once rows are laid out.
			if (!catCollassabili && listView.getChildCount() > 0) {
				try {
					listView.performItemClick(listView, 0, listView.getItemIdAtPosition(0));
				} catch (ArrayIndexOutOfBoundsException e) {
					ContainerActivity.handleException(e);
				}
			}
		}
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
}
