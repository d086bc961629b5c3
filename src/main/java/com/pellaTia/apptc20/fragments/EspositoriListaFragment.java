/*
 * Shows a conference's exhibitor list, built from an XML file fetched under the key "ESPOSITORI".
 * On resume, caricaDati shows a progress dialog and loads the file into an EspositoriAdapter
 * sorted by title and filtered by tipo. addTabs then either builds Category/Name tabs or applies
 * one fixed ordering through ordinaEspositori. A row click goes through preparaAperturaEspositore,
 * which picks a floor-plan, bookcase, web-page or detail fragment, or opens the browser.
 * Pull-to-refresh reloads through OnlineFinder, and the floor-plan files recorded while opening
 * exhibitors are deleted in onDestroy.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Integer-keyed HashMap in map would otherwise raise the lint suggestion to use a SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class EspositoriListaFragment extends SectionFragment implements SezioneCambiataListener, TabbedFragmentInterface {

	/**
	 * Binds the list row's text view id to the "_TITOLO" attribute; it is handed to every
	 * EspositoriAdapter built here.
	 */
	private HashMap<Integer, String> map;
	/**
	 * Created by caricaDati and dismissed when the load finishes, on the first ordinaEspositori
	 * call, or in onPause.
	 */
	private ProgressDialog dialog;
	private String testoRicerca = "";
	private SharedPreferences prefs;
	/**
	 * Event id read from preferences, with "appMULTI" turned into "0". It suffixes the color and
	 * hashtag preference keys and names the directory holding plan files.
	 */
	private String idEvento;
	/**
	 * When non-null, every adapter is filtered on "_ID_TIPO" with this value; null means no
	 * filter.
	 */
	private String tipo;
	/**
	 * Tab background color; verdone below is the tab indicator color.
	 */
	private int verdino;
	private int verdone;
	private int tabSelected = 0;
	/**
	 * Makes ordinaEspositori collapse the container menu and dismiss the dialog only on its first
	 * call.
	 */
	private Boolean firstTabSelected = false;
	/**
	 * From argument "f_collassabili": when true the list shows categories, tabs are hidden and a
	 * click opens an intermediate fragment.
	 */
	private Boolean catCollassabili;
	/**
	 * Localized tab labels; tab text is compared against these to choose category or name
	 * ordering.
	 */
	String CATEGORIA;
	String NOME;
	private final int ID_ORD_CAT = 1;
	private final int ID_ORD_NOM = 2;
	/**
	 * "S" gives Category/Name tabs, "C" fixed category order, any other non-null value name order;
	 * "N" also makes the intermediate fragment show its header.
	 */
	private String ordinamento="S";
	/**
	 * Plan ids recorded by preparaAperturaEspositore; their files are deleted in onDestroy.
	 */
	private ArrayList<String> planAperte = new ArrayList<String>();

	public EspositoriListaFragment(){
		super();
	}

	/**
	 * An empty string leaves the current value, while null is accepted and removes the type
	 * filter.
	 */
	public void setTipo(String tipo) {
		if (!"".equals(tipo)) {
			this.tipo = tipo;
		}
	}

	/**
	 * Null is ignored, so the default "S" stays.
	 */
	public void setOrdinamento(String ordinamento) {
		if (ordinamento != null) {
			this.ordinamento = ordinamento;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.CATEGORIA = getString(R.string.tipoCat);
		this.NOME = getString(R.string.tipoNome);

		// Requires arguments to be set; a non-empty "tipo" argument overrides any earlier setTipo
		// value.
		String tipoArgomento = getArguments().getString("tipo", "");
		if (!"".equals(tipoArgomento)) {
			this.tipo = tipoArgomento;
		}
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Normalized so the preference keys below end in "0", e.g. "com.pellaTia.apptc20.SFONDO0".
		if ("appMULTI".equals(idEvento))
			idEvento = "0";
		// Falls back from the event-specific key to the "appMULTI" key, then to the system light
		// background color; verdone uses the same chain.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs
				.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(
								android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs
				.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(
								android.R.color.background_light)));
		map = new HashMap<Integer, String>();
		map.put(R.id.espositori_list_item_text, "_TITOLO");
		catCollassabili = getArguments().getBoolean("f_collassabili", false);
	}

	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Shows or hides the tabs before any data is loaded.
		setNavigationTab();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("ESPOSITORI", "OnConfigurationChanged");
	}

	/**
	 * Runs after every load or refresh, once the adapter is set, so ordinaEspositori finds it. A
	 * null ordinamento is treated like "S" here.
	 */
	private void addTabs() {
		if ((ordinamento== null || "S".equals(ordinamento)) && !catCollassabili) {
			// Shadows the field; the order sets Category as tab 0 and Name as tab 1.
			String[] ordinamento = { CATEGORIA, NOME };
			setNavigationTab();
			setTabListener(new TabLayout.OnTabSelectedListener() {

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}
				
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					tabSelected = tab.getPosition();
					String testo = (String) tab.getText();
					// The tab label alone selects the ordering inside ordinaEspositori.
					ordinaEspositori(testo);
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					tabSelected = tab.getPosition();
					// Reselecting re-sorts only when the adapter is a WauXMLAdapter; otherwise it
					// does nothing.
					if (!(getListAdapter() instanceof WauXMLAdapter))
						return;
					WauXMLAdapter adapter = ((WauXMLAdapter) getListAdapter());
					String[] ordinamento = null;
					String testo = (String) tab.getText();
					if (CATEGORIA.equals(testo)) {
						ordinamento = new String[] { "_V_DESCRIZIONE_CATEGORIA",
								"_TITOLO" };
						adapter.setIniziale(false);
					} else {
						ordinamento = new String[] { "_TITOLO" };
						adapter.setIniziale(true);
					}
					if (tipo != null) {
						adapter.setFilter("_ID_TIPO", tipo);
						adapter.filter();
					}
					adapter.setSorting(ordinamento);
					adapter.sort();
					adapter.setHeaderVisibility(true);
					setListAdapter(adapter);
					testoRicerca = "";
				}
			});
			createTabs(ordinamento, verdone, verdino);
			selectTabAt(0);
		} else if (catCollassabili || "C".equals(ordinamento)) {
			ordinaEspositori(CATEGORIA);
		} else {
			ordinaEspositori(NOME);
		}
	
	}


	/**
	 * Returns without sorting while the adapter is the empty ArrayAdapter fallback. Category mode
	 * sorts by category description then title, or, with collapsible categories, just switches to
	 * showing categories with a null sort. Name mode sorts by title with initials on. The type
	 * filter is applied before sorting.
	 */
	public void ordinaEspositori(String testo) {
		
		if (!firstTabSelected){
			((ContainerActivity)getActivity()).collassaMenu();
			firstTabSelected = true;
			if (dialog != null)
				dialog.dismiss();
		}
		if (!(getListAdapter() instanceof EspositoriAdapter))
			return;
			
		EspositoriAdapter adapter = ((EspositoriAdapter) getListAdapter());
		String[] ordinamento = null;
		if (CATEGORIA.equals(testo)) {
			if (catCollassabili){
				adapter.setShowCategorie(catCollassabili);
				adapter.setHeaderVisibility(false);
			}
			else{
				ordinamento = new String[] { "_V_DESCRIZIONE_CATEGORIA",
						"_TITOLO" };
				adapter.setIniziale(false);
				adapter.setHeaderVisibility(true);
			}
		} else {
			ordinamento = new String[] { "_TITOLO" };
			adapter.setShowCategorie(catCollassabili);
			adapter.setIniziale(true);
			adapter.setHeaderVisibility(true);
		}

		if (tipo != null) {
			adapter.setFilter("_ID_TIPO", tipo);
			adapter.filter();
		}
		adapter.setSorting(ordinamento);
		adapter.sort();
		adapter.setHeaderVisibility(true);

		// Tells the list to redraw with the new order before the adapter is set again.
		adapter.notifyDataSetChanged();

		setListAdapter(adapter);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actionbar_menu, menu);
		
		
		// The Twitter button appears only when the event has a non-empty hashtag preference.
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
		MenuItem item = menu.findItem(R.id.btn_twitter);
				
			if (!"".equals(hashtag)) {
				item.setVisible(true);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Opens the hashtag page with ACTION_VIEW, so any app that handles web
						// links can take it.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag));
						startActivity(i);
						return false;
					}
				});
			} else {
				item.setVisible(false);
			}

		
		
	}

		
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Assumes the adapter is an EspositoriAdapter whenever one is set.
		EspositoriAdapter adapter = (EspositoriAdapter) getListAdapter();
		if (adapter != null) {
			if (!adapter.getShowCategorie()){
				FragAndExtras fragExtra = preparaAperturaEspositore(position,
					adapter, planAperte, getActivity());
				// A null result means the exhibitor link was already opened in an external
				// activity, so nothing is shown in-app.
				if (fragExtra != null) {
					Bundle extras = fragExtra.getExtras();
					Fragment f = fragExtra.getFrag();
					// The "altezza" value is passed on from this fragment's own arguments.
					extras.putInt("altezza", getArguments().getInt("altezza"));
					f.setArguments(extras);
					mCallback.onFragmentItemSelected(f, getId(), null);
				}
			}
			// se sono in visualizzazione collassata apro solo la categoria e
			// faccio comparire gli espositori in un fragment intermedio
			else {
				EspositoriIntermedioFragment ef = new EspositoriIntermedioFragment();
				ef.setVisibleHeader("N".equals(ordinamento));
				ef.setDomParser(adapter.getParser());
				Bundle extras = new Bundle();
				// In category view the row id is the category id, which the intermediate fragment
				// receives as "idCat".
				extras.putLong("idCat", adapter.getItemId(position));
				extras.putInt("altezza", getArguments().getInt("altezza"));
				extras.putString("ordinamento", ordinamento);
				extras.putString("tipo", tipo);
				ef.setArguments(extras);
				mCallback.onFragmentItemSelected(ef, getId(), null);
			}
		}
	}

	/**
	 * Static so other lists can reuse it. daCanc, which may be null, collects opened plan ids.
	 * Returns the fragment to show with its arguments, or null after starting an external browser.
	 */
	public static FragAndExtras preparaAperturaEspositore(int position,
			EspositoriAdapter adapter, ArrayList<String> daCanc, Activity act) {
		WauXMLDomParser parser = adapter.getParser();
		// se ho una categoria, devo prima cercare l' Item al posto giusto
		Node item = null;
		if (adapter.getShowCategorie()) {
			item = parser.getItem(Long.toString(adapter.getItemId(position)));
		} else {
			item = (Node) adapter.getItem(position);
		}
		// The plan branch is taken only when the item has a Planimetria child containing
		// _ID_PLANIMETRIA.
		Node pianNode = parser.getChildWithName(item, "Planimetria");
		Node idNode = null;
		if (pianNode != null) {
			idNode = parser.getChildWithName(pianNode, "_ID_PLANIMETRIA");
		}
		if (idNode != null) {
			PlanFragment plan = new PlanFragment();
			NodeList schede = parser.getChildWithName(item, "Schede")
					.getChildNodes();
			plan.setSchedeList(schede);
			String idPiano = idNode.getTextContent();
			if (daCanc != null)
				daCanc.add(idPiano);
			// Coordinates of every filtered exhibitor in the same category are collected so the
			// plan can show them alongside this one's center.
			String idCatEspositore = adapter.getItemAttributeValue(position,
					"_ID_CATEGORIA");
			ArrayList<String> x = adapter.getAllFilteredItemsAttributeValue(
					"_COORDINATAX", "_V_ID_CATEGORIA", idCatEspositore);
			ArrayList<String> y = adapter.getAllFilteredItemsAttributeValue(
					"_COORDINATAY", "_V_ID_CATEGORIA", idCatEspositore);
			Bundle extras = new Bundle();
			String centroX = adapter.getItemAttributeValue(position,
					"_COORDINATAX");
			String centroY = adapter.getItemAttributeValue(position,
					"_COORDINATAY");

			// Descrizione e link solo se c'è una sola scheda
			if (schede.getLength() <= 1) {

				Node node = parser.getChildWithName(schede.item(0),
						"_DESCRIZIONE");
				if (node != null) {
					extras.putString("descrizione", node.getTextContent());
				}

				Node link = parser.getChildWithName(schede.item(0),
						"_F_LINK_ESTERNI_DESCRIZIONE");
				if (link != null) {
					extras.putString("fLinkEsterni", link.getTextContent());
				}
			}
			// The plan URL is read through a separate parser over the Planimetria children. Any
			// failure, including a missing URL node, is handed to handleException and the "URL"
			// extra is left out.
			NodeList childs = adapter.getParser().getChilds(
					(Node) adapter.getItem(position), "Planimetria");
			try {
				WauXMLDomParser localParser = new WauXMLDomParser(childs, null,
						null, (String) null);
				Node localPlan = localParser.getDirectChild("URL");
				extras.putString("URL", localPlan.getTextContent());
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}

			extras.putString("planimetria", idPiano);
			extras.putString("centerX", centroX);
			extras.putString("centerY", centroY);
			extras.putStringArrayList("coordX", x);
			extras.putStringArrayList("coordY", y);
			extras.putString("titolo", adapter.getItemAttributeValue(position,
					"_TITOLO"));
			// Label/value pairs for the detail view; an ArrayList of String arrays can be stored
			// as a Serializable.
			ArrayList<String[]> campi = new ArrayList<String[]>();
			campi.add(new String[] { "Titolo",
					adapter.getItemAttributeValue(position, "_TITOLO") });
			campi.add(new String[] { "Descrizione",
					adapter.getItemAttributeValue(position, "_V_DESCRIZIONE") });
			campi.add(new String[] { "Stand",
					adapter.getItemAttributeValue(position, "_PADIGLIONE") });
			campi.add(new String[] { "Web",
					adapter.getItemAttributeValue(position, "_WEB") });
			campi.add(new String[] { "Email",
					adapter.getItemAttributeValue(position, "_EMAIL") });
			campi.add(new String[] { "Telefono",
					adapter.getItemAttributeValue(position, "_TELEFONO") });
			campi.add(new String[] { "Fax",
					adapter.getItemAttributeValue(position, "_FAX") });
			campi.add(new String[] { "Contatto",
					adapter.getItemAttributeValue(position, "_CONTATTO") });

			extras.putSerializable("campi", campi);
			extras.putString(
					"idEspositore",
					adapter.getItemAttributeValue(position, "_ID_ESPOSITORE"));

			return new FragAndExtras(plan, extras);
		}

		// Se c'è una sola scheda con l'opzione F_SOLO_LOCANDINA attiva,
		// carico direttamente la locandina
		boolean locandinaOnly = false;
		// Reached only for exhibitors without a floor plan.
		NodeList schede = parser.getChildWithName(item, "Schede")
				.getChildNodes();
		if (schede.getLength() == 1) {
			Node locandina = parser.getChildWithName(schede.item(0),
					"_F_SOLO_LOCANDINA");
			if (locandina != null) {
				// Only the exact text "1" turns on poster-only mode.
				locandinaOnly = "1".equals(locandina.getTextContent());
			}
		}

		// Several cards, or one poster-only card, open the bookcase fragment with an empty extras
		// bundle.
		if (schede.getLength() > 1 || locandinaOnly) {
			EspositoriBookCaseFragment fragment = new EspositoriBookCaseFragment();
			fragment.setSchedeList(schede);
			return new FragAndExtras(fragment, new Bundle());

		}

		else {
			 Bundle extras = new Bundle();
		
			BasicFragment fragment = null;
			
			Node descrizione = parser.getChildWithName(schede.item(0), "_DESCRIZIONE");
			String idEspositore = adapter.getItemAttributeValue(position, "_ID_ESPOSITORE");

			Node idScheda = parser.getChildWithName(schede.item(0), "_ID_SCHEDA");
			String idS = "";
			
			if (idScheda != null){
				 idS = idScheda.getTextContent();
			}
			
			if (descrizione != null){
				
				Node link = parser.getChildWithName(schede.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
				String fLinkEsterni = null;
				if (link != null){
					fLinkEsterni = link.getTextContent();	
				}
				Boolean isIntro = descrizione.getTextContent().toUpperCase().startsWith("http".toUpperCase());
				if (isIntro) {
					// A missing flag or "0" keeps the page inside the app. Any other value
					// launches the browser and returns null, which onListItemClick treats as
					// nothing to open.
					if (fLinkEsterni == null || "0".equals(fLinkEsterni)) {
						WebPageFragment wpf = new WebPageFragment(descrizione.getTextContent(), true);
						fragment = wpf;
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(descrizione.getTextContent()));
						act.startActivity(intent);
						return null;
					}
				}
				else{
					EspositoreDettaglioFragment edf = new EspositoreDettaglioFragment();
					edf.setSchedaNode(schede.item(0));
					extras.putString("idEspositore", idEspositore);
					fragment = edf;
					
				}
			}
			else{
				EspositoreDettaglioFragment edf = new EspositoreDettaglioFragment();
				edf.setSchedaNode(schede.item(0));
				extras.putString("idEspositore", idEspositore);
				fragment = edf;
				
			}
			
			// The external-link flag is passed to whichever fragment was chosen.
			Node link = parser.getChildWithName(schede.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
			if (link != null){
				extras.putString("fLinkEsterni", link.getTextContent());	
			}
		
			
			// Logs the view with the card id, or "" when _ID_SCHEDA is absent, and the raw event
			// id from preferences. act must be a TecnoConferenceActivity.
			String idEvento = act.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
			((TecnoConferenceActivity)act).logEvent(idS, idEvento,"ESPOSITORE");
			
			return new FragAndExtras(fragment, extras);
		}
	}

	/**
	 * Tabs appear only for ordering "S" without collapsible categories, colored with the event's
	 * preference colors.
	 */
	private void setNavigationTab() {
		if ("S".equals(ordinamento) && !catCollassabili) {
			setTabVisible(true);
			setBackGroundTabsColor(verdino);
			setIndicatorTabsColor(verdone);
		} else {
			setTabVisible(false);
		}

	}

	@Override
	public void onResume() {
		super.onResume();	
		// Registered on each resume and removed in onPause, so section-change notifications reload
		// only while visible.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
		.addListener(this);
				
		
		getActivity().getActionBar();
		setNavigationTab();
		
		// Data is reloaded on every resume, not only on the first.
		caricaDati();
	}

	@Override
	public void showTabs() {
		// A null ordinamento shows the tabs with no further check.
		if (ordinamento !=null){
			setNavigationTab();
		}
		else{
			setTabVisible(true);
		}
	}

	@Override
	public void hideTabs() {
		setTabVisible(false);
	}

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onPause() {
		super.onPause();	
		
		// Tabs are hidden so they don't linger over the next fragment.
		setTabVisible(false);
		
		CentraleNotificheDatiCambiati.getInstance(getActivity())
		.removeListener(this);
		if (dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Loads the cached exhibitor XML, builds and filters the adapter, then calls addTabs to apply
	 * the ordering.
	 */
	private void caricaDati() {

		// The loading dialog is dismissed when the file lookup finishes, or by the first
		// ordinaEspositori call; a load that starts while another runs closes the earlier one.
		if (dialog != null)
			dialog.dismiss();
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();

		new FileFinder(getActivity()) {

			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// Drops the result if the fragment was detached while the file lookup ran.
				if (getActivity() == null)
					return;
				BaseAdapter adapter = null;
				// A null or unreadable file gives an empty ArrayAdapter, which ordinaEspositori
				// leaves unsorted.
				if (result != null) {
					InputStream file;
					try {
						file = new FileInputStream(result);
						// Initial title order; addTabs re-sorts once the mode is known.
						String[] ordinamento = { "_TITOLO" };
						adapter = new EspositoriAdapter(getActivity(), map,
								file, ordinamento);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				if (adapter == null) {
					adapter = new ArrayAdapter<String>(getActivity(),
							R.layout.espositori_list_item);
				}
				// An exact class match, so only an EspositoriAdapter itself, not a subclass, gets
				// the type filter.
				if (adapter.getClass().equals(EspositoriAdapter.class)) {
					if (tipo != null) {
						EspositoriAdapter tmpAdapter = (EspositoriAdapter) adapter;
						tmpAdapter.setFilter("_ID_TIPO", tipo);
						tmpAdapter.filter();
					}
				}

				setListAdapter(adapter);
				if (dialog != null)
					dialog.dismiss();
				addTabs();
			};
		}.execute("ESPOSITORI");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each opened plan is stored as "planimetria_<id>" under filesDir/<idEvento>, e.g.
		// files/12/planimetria_7 for event "12" and plan "7".
		for (String nomePlan : planAperte) {
			File plan = new File(getActivity().getFilesDir()
					.getAbsolutePath()
					+ File.separator + idEvento, "planimetria_" + nomePlan);
			if (plan.exists())
				plan.delete();
		}

	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sez) {
		// Reloads only when the exhibitors section reports changed data.
		if (sez == Sezione.TipoSezione.ESPOSITORI) 
			caricaDati();
	}

	@Override
	protected void refreshContent() {
		// Same flow as caricaDati but fetched through OnlineFinder, with no dialog; it ends by
		// stopping the swipe spinner.
		new OnlineFinder(getActivity()) {
			
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (getActivity() == null)
					return;
				BaseAdapter adapter = null;
				if (result != null) {
					InputStream file;
					try {
						file = new FileInputStream(result);
						String[] ordinamento = { "_TITOLO" };
						adapter = new EspositoriAdapter(getActivity(), map,
								file, ordinamento);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				if (adapter == null) {
					adapter = new ArrayAdapter<String>(getActivity(),
							R.layout.espositori_list_item);
				}
				if (adapter.getClass().equals(EspositoriAdapter.class)) {
					if (tipo != null) {
						EspositoriAdapter tmpAdapter = (EspositoriAdapter) adapter;
						tmpAdapter.setFilter("_ID_TIPO", tipo);
						tmpAdapter.filter();
					}
				}

				setListAdapter(adapter);				
				addTabs();
				mSwipeRefreshLayout.setRefreshing(false);
			};
		}.execute("ESPOSITORI");
	}

	  @Override
	    public void setListAdapter(ListAdapter adapter) {
	        super.setListAdapter(adapter);

	        // When the deviceName resource isn't "PHONE" and a specific event is set (not "",
	        // "appMULTI" or "0"), the first row is clicked automatically so the detail view has
	        // content.
	        if (getContext() != null && !getResources().getString(R.string.deviceName).equals("PHONE") && !idEvento.equals("") && !idEvento.equals("appMULTI") && !idEvento.equals("0")) {
	            final ListView lv = getListView();
	            if (!catCollassabili) {
	            	 final int firstPosition = 0;
		                // if the list has items, trigger the click on the first one
		                if (lv.getChildCount() > 0) {
		                	try {
		                		lv.performItemClick(lv, firstPosition, lv.getItemIdAtPosition(firstPosition));	
		                	}
		    				catch (ArrayIndexOutOfBoundsException e){
		    					ContainerActivity.handleException(e);
		    				}
		                	
		                }
	            }
	           
	        }
	    }
	

	@Override
	protected boolean getRefreshingEnabled() {
		// Always enables swipe refresh in the base fragment.
		return true;
	}

	/**
	 * Pairs the chosen fragment with its arguments bundle; the caller adds "altezza" and calls
	 * setArguments.
	 */
	static final class FragAndExtras {
		private final Fragment frag;
		private final Bundle extras;

		public FragAndExtras(Fragment frag, Bundle extras) {
			this.frag = frag;
			this.extras = extras;
		}

		public Fragment getFrag() {
			return frag;
		}

		public Bundle getExtras() {
			return extras;
		}

	}
}
