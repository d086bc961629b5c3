/*
 * Shows the programme menu as a scrolling column of buttons built from XML node lists, and sets up
 * the action-bar search over the local database. In onCreate the fragment reads the event id and
 * two colours from shared preferences. In onViewCreated the node lists (set through the setters)
 * go to MenuProgrammaOMenuEventoViewCreator. A button tap builds a loading sub-menu fragment for
 * that button's tag and hands it to the host activity's OnRowSelectedListener. Typing in the
 * search box fills a suggestion list and submitting opens a results list, while static helpers
 * download a programme update into the database and return sorted favourites.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.LoadingMenuProgrammaFragment;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.w3c.dom.NodeList;

public class MenuProgrammaFragment extends BasicFragment implements SezioneCambiataListener {

	/**
	 * Background and main colours, read in onCreate from per-event preference keys and used to
	 * style both the buttons and the search bar.
	 */
	private int coloreS;
	private int coloreP;
	static boolean daAggiornare;
	private String idEvento;
	private TCDBHelper dbHelper;
	private ProgressDialog progressDialog;
	private Boolean mostraHelp = false;
	protected OnRowSelectedListener mCallback;
	/**
	 * Both node lists are read in onViewCreated, so the setters must be called before the view is
	 * created.
	 */
	NodeList coloriBottoni ;
	NodeList pulsanti ;
	private SharedPreferences prefs;
	View view;
	Menu menu;
	
	public void setColoriBottoni(NodeList coloriBottoni) {
		this.coloriBottoni = coloriBottoni;
	}

	public void setPulsanti(NodeList pulsanti) {
		this.pulsanti = pulsanti;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnRowSelectedListener; a failed cast is rethrown
			// with a message naming the activity.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE","ONCREATE");
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// The multi-event id "appMULTI" becomes "0", the id used in database queries and in the
		// preference key suffixes below.
		if("appMULTI".equals(idEvento)){
			idEvento="0";
		}
		// Two-level fallback: the per-event key first, then the appMULTI key, then the platform
		// light background; with idEvento "0" the first key tried is
		// "com.pellaTia.apptc20.SFONDO0".
		coloreS=prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		// Arguments must be set on the fragment or this throws NullPointerException; haHelp
		// defaults to false when absent.
		mostraHelp=getArguments().getBoolean("haHelp",false);
		// Without this call onCreateOptionsMenu, and with it the search bar, would never be set
		// up.
		setHasOptionsMenu(true);

	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);
		// The listener is added in onResume and removed in onPause, so change notifications reach
		// this fragment only while it is in the foreground.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	

	/**
	 * Downloads the event's programme update file and loads it into the database. The local URL
	 * goes to the task constructor and the remote URL to execute, and the task's doWithFile
	 * override receives the downloaded file. Event "0" is stored under the appMULTI directory.
	 */
	public static void aggiornaProgramma(final Context activity,final String idEvento, final Runnable afterUpdate){
		final String directory=activity.getFilesDir().getAbsolutePath()+File.separator+((idEvento.equals("0"))?"appMULTI":idEvento);
		XmlUrlCreator xmlUrlC= new XmlUrlCreator(activity,null,idEvento);
		
		String url=xmlUrlC.getLocalUrl("PROGRAMMA_CARTACEO_UPDATE");
		HttpToFileTask btttf = new HttpToFileTask(directory,url,activity,false) {

			@Override
			protected void doWithFile(File file) throws Exception {
				TCDBHelper dbHelper = TCDBHelper.getInstance(activity);
				String xmlProgramma = dbHelper.inputStreamToString(new FileInputStream(file));
				dbHelper.updateDBProgrammaFromString(xmlProgramma,null);
				// After the import, the event's PROGRAMMA folder is emptied and then removed;
				// File.delete on a directory only succeeds once it holds no files, so the files go
				// first.
				File b = new File(activity.getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"PROGRAMMA");
				if(b.isDirectory()){
					File[] files=b.listFiles();
					for(File file1:files){
						file1.delete();
					}
				}
				b.delete();
				
				// When afterUpdate is given, the context is cast to Activity so the callback can
				// run on the UI thread.
				if(afterUpdate!=null)((Activity)activity).runOnUiThread(afterUpdate);
			}
		};
		
		btttf.execute(xmlUrlC.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE"));
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.programma_menu_layout, null);
		Log.i("ONCREATEVIEW","ONCREATEVIEW");
		return view;
	}

	
	/**
	 * ottiene il fragment di sottoMenu del programma
	 * 
	 * @param activity - activity corrente
	 * @param args - argomenti da passare al fragment
	 * @param idEvento - id dell'evento
	 * @param tag - tag del pulsante toccato
	 * @param mCallback - listener per la selezione
	 * @return il fragment della lista di sottoMenu del programma
	 */
	public static Fragment getFragment(Activity activity,Bundle args,String idEvento, String tag, OnRowSelectedListener mCallback) {
		TCDBHelper dbHelper = TCDBHelper.getInstance(activity);
		// Only configures the loading fragment; dbHelper is handed over so the fragment can query
		// the programme for this tag.
		LoadingMenuProgrammaFragment loadingMenuFragment = new LoadingMenuProgrammaFragment();
		loadingMenuFragment.setParameters(idEvento, tag, mCallback, dbHelper);
		loadingMenuFragment.setArguments(args);
		return loadingMenuFragment;
	}



	private void click(View v) {
		
		// The tapped view's tag must be a String, otherwise the cast throws ClassCastException.
		String touchedTag=(String) v.getTag();
		Fragment fragment=getFragment(getActivity(),getArguments(),idEvento, touchedTag, mCallback);
		Log.d("LENTEZZA", "click "+new Date());
		// The new fragment goes to the host activity's listener together with this fragment's id.
		mCallback.onFragmentItemSelected(fragment, getId(), null);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ScrollView sv= (ScrollView) view.findViewById(R.id.button_container);
		try{
			View.OnClickListener onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					click(v);
					
				}
			};
			// Every button gets the same click listener, which routes through click with the
			// tapped view.
			MenuBottoniViewCreator menuBottoniViewCreator = new MenuProgrammaOMenuEventoViewCreator(getActivity(),coloriBottoni, coloreP, coloreS, sv,true,"I");
			LinearLayout l = menuBottoniViewCreator.creaLayout(pulsanti, onClickListener);
			// Bottom padding of altezza_totale_menu lets the last buttons scroll clear of that
			// height at the bottom of the screen.
			l.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.altezza_totale_menu));
			sv.addView(l);
			}catch(Exception e){
				// Any failure while building the layout goes to ContainerActivity.handleException
				// instead of crashing; the scroll view is then left without the button layout.
				ContainerActivity.handleException(e);
		}
	}




	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// Guard for prefs still being unset when the menu is built.
		if(prefs==null){
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		creaRicerca(menu, getActivity(), coloreP, coloreS,this,mCallback);
		// The inflated menu is kept so later code can reach the search item.
		this.menu=menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	/**
	 * Builds the query and suggestion listeners for the menu's action_search SearchView and hands
	 * them to creaRicercaInt. The menu must contain action_search, context must be an Activity for
	 * the casts further on, and frag must carry arguments with "tag1".
	 */
	public static void creaRicerca(final Menu menu,final Context context,final int colorePrincipale, final int coloreSecondario, final Fragment frag, final OnRowSelectedListener mCallback) {
		
		final TCDBHelper dbHelper = TCDBHelper.getInstance(context);
		//****************************************************************
		//BARRA DI RICERCA
		//****************************************************************
		final SearchView search=(SearchView) menu.findItem(R.id.action_search).getActionView();
		SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
			
			@Override
			public boolean onSuggestionSelect(int position) {
				// Selecting or clicking a suggestion copies its text into the query and submits
				// it, which runs onQueryTextSubmit.
				String text=((SuggestionAdapter)search.getSuggestionsAdapter()).getTextItem(position);
				search.setQuery(text, true);
				return true;
			}
			
			@Override
			public boolean onSuggestionClick(int position) {
				String text=((SuggestionAdapter)search.getSuggestionsAdapter()).getTextItem(position);
				search.setQuery(text, true);
				return true;
			}
		};
		SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
			// The handler and pending runnable are shared by both callbacks. Each change or submit
			// cancels the pending search and schedules a new one 100 ms later, so while typing
			// fast only the last text is searched.
			Handler serachHandler= new Handler();
			Runnable searchRunnable;
			@Override
			public boolean onQueryTextSubmit(final String query) {
				SharedPreferences prefs= context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				// Same event-id mapping as in onCreate, but read fresh on each submit with "" as
				// the default.
				String idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
				if("appMULTI".equals(idEvento)){
					idEvento="0";
				}
				// A submit only searches when the event's programme is in the database; otherwise
				// it is consumed silently.
				if(dbHelper.isProgrammFilled(idEvento)){
					menu.findItem(R.id.action_search).collapseActionView();
					if(searchRunnable!=null){
						serachHandler.removeCallbacks(searchRunnable);
					}
					searchRunnable = new Runnable() {

						@Override
						public void run() {
							ArrayList<BeanInterface>[] resultArrayList=Searcher.find(context,dbHelper, query, (String)frag.getArguments().get("tag1"),null);
							
							// The five lists come in the order of the bundle keys below (sessioni,
							// relazioni, sale, persone, tags); if all are empty the no-results
							// dialog appears instead of a list.
							if(resultArrayList[0].size()+resultArrayList[1].size()+resultArrayList[2].size()+resultArrayList[3].size()+resultArrayList[4].size()==0){
								Searcher.showDialogNoRisultati(context);
							}else{
								Fragment f = new TrovatiListFragment();
								Bundle b = new Bundle();
								b.putSerializable("sessioni", resultArrayList[0]);
								b.putSerializable("relazioni", resultArrayList[1]);
								b.putSerializable("sale", resultArrayList[2]);
								b.putSerializable("persone", resultArrayList[3]);
								b.putSerializable("tags", resultArrayList[4]);
								b.putString("tag1", frag.getArguments().getString("tag1"));
								f.setArguments(b);
								// The results fragment goes to the listener under the id of the
								// fragment that owns the menu.
								mCallback.onFragmentItemSelected(f, frag.getId(), null);
							}
						}
					};
					
					serachHandler.postDelayed(searchRunnable, 100);
				}
				return true;
			}


			@Override
			public boolean onQueryTextChange(final String newText) {
				Log.d("SEARCH_HANDLER", "INIZIO "+new Date());
				
				
				final TCDBHelper dbHelper = TCDBHelper.getInstance(context);
				// When no database helper is available, the search view is closed and a "data not
				// ready" toast is shown instead of searching.
				if(dbHelper!=null){
					if(searchRunnable!=null){
						serachHandler.removeCallbacks(searchRunnable);
					}
					searchRunnable = new Runnable() {

						@Override
						public void run() {
							Log.d("SEARCH_HANDLER", "inizio search "+new Date());
							ArrayList<BeanInterface>[] resultArrayList=Searcher.find(context, dbHelper, newText, (String)frag.getArguments().get("tag1"),null);
							Log.d("SEARCH_HANDLER", "inizio loadHistory "+new Date());
							// Rebuilds the suggestion adapter from the fresh results; context is
							// cast to Activity here.
							loadHistory((Activity) context, newText, resultArrayList, menu, dbHelper);
							Log.d("SEARCH_HANDLER", "fine loadHistory "+new Date());
						}
					};
					
					serachHandler.postDelayed(searchRunnable, 100);
				}else{
					menu.findItem(R.id.action_search).collapseActionView();
					Toast.makeText(context, context.getResources().getString(R.string.dati_non_pronti), Toast.LENGTH_SHORT).show();
				}
				Log.d("SEARCH_HANDLER", "FINE "+new Date());
				return true;
			}
		};
		creaRicercaInt(menu, context, colorePrincipale, coloreSecondario, frag, mCallback, listener, suggestionListener);
		
		
	}


	public static void creaRicercaInt(final Menu menu, final Context context,
			final int colorePrincipale, final int coloreSecondario,
			final Fragment frag, final OnRowSelectedListener mCallback,
			final SearchView.OnQueryTextListener listener,
			final SearchView.OnSuggestionListener suggestionListener) {
		SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		final SearchView search =
		        (SearchView) menu.findItem(R.id.action_search).getActionView();
		// MATCH_PARENT together with setMaxWidth(5000) lets the expanded search field stretch
		// across the action bar.
		search.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		search.setSearchableInfo(searchManager.getSearchableInfo(((Activity)context).getComponentName()));
		// Recolours every TextView nested anywhere inside the SearchView, including its text
		// field, with the main colour.
		for (TextView tx : findChildrenByClass(search, TextView.class)) {
			tx.setTextColor(colorePrincipale);
		}
		List<TextView> textViewList=new ArrayList<TextView>();
		search.setActivated(false);
		Drawable d = context.getResources().getDrawable(android.R.drawable.ic_menu_search);
		// SRC_ATOP tints the opaque pixels of the search icon and the up arrow with the main
		// colour.
		d.setColorFilter(colorePrincipale, PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.action_search).setIcon(d);
		d = context.getResources().getDrawable(R.drawable.arrow_left_black);
		d.setColorFilter(colorePrincipale, PorterDuff.Mode.SRC_ATOP);
		((Activity) context).getActionBar().setHomeAsUpIndicator(d);

		search.setMaxWidth(5000);
		final Handler handler = new Handler();
		final Runnable run = new Runnable() {
			
			@Override
			public void run() {
				search.setOnQueryTextListener(listener);
				Log.d("LENTEZZA", "settato Query "+new Date());
				search.setOnSuggestionListener(suggestionListener);
				Log.d("LENTEZZA", "settato Suggestion "+new Date());
			}
		};
		// Listeners are attached 100 ms later on the calling thread's looper, so query changes
		// before then trigger no search.
		handler.postDelayed(run, 100);
		
		
	}


	
	public static <V extends View> Collection<V> findChildrenByClass(
			ViewGroup viewGroup, Class<V> clazz) {
	 
		// Depth-first walk that collects matches at every nesting level; subclasses of clazz count
		// too.
		return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
	}
	 
	private static <V extends View> Collection<V> gatherChildrenByClass(
			ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {
	 
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View child = viewGroup.getChildAt(i);
			if (clazz.isAssignableFrom(child.getClass())) {
				// The unchecked cast holds because isAssignableFrom was checked just above.
				childrenFound.add((V) child);
			}
			if (child instanceof ViewGroup) {
				gatherChildrenByClass(((ViewGroup) child), clazz, childrenFound);
			}
		}
	 
		return childrenFound;
	}
	
	
	  
    /**
     * Builds one cursor row per result across all five lists, with the bean itself in the "text"
     * column. _id is the index within its own list, so ids repeat: the first session and the first
     * person both get _id 0. The adapter also receives the lists directly.
     */
    public static void loadHistory(Activity context,String query, ArrayList<BeanInterface>[] resultArrayList,Menu menu,TCDBHelper dbHelper){
    	 String[] columns = { "_id", "text" };
		 Object[] temp = new Object[] { 0, "default" };

		 MatrixCursor cursor = new MatrixCursor(columns);

		 for(int i=0; i<resultArrayList.length;i++) {
			 for(int j=0;j<resultArrayList[i].size();j++){
				 temp[0] = j;
				 temp[1] = resultArrayList[i].get(j);
				 cursor.addRow(temp);
			 }
		 }

		 
		 SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
   		SearchView search=(SearchView) menu.findItem(R.id.action_search).getActionView();

		 SuggestionAdapter adapter = new SuggestionAdapter(context, cursor, resultArrayList);
		 search.setSuggestionsAdapter(adapter);
    	
    }

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		
		
	}
	
	
	/**
	 * Favourites come from sets with no order, so each is copied into a list and sorted with the
	 * bean's comparator to give a fixed display order.
	 */
	public static class AgendaGetter{
		public static ArrayList<RelazioniBean> getListRelazioni(Activity activity){
			GestoreRelazioniPreferite gestorePreferiti= new GestoreRelazioniPreferite(activity);
			Set<RelazioniBean> listaSessioniPreferite = gestorePreferiti.getListaRelazioniPreferite();
			ArrayList<RelazioniBean> listaSessioniPreferite_ = new ArrayList<RelazioniBean>(listaSessioniPreferite);
			Collections.sort(listaSessioniPreferite_,RelazioniBean.getComparator());
			return listaSessioniPreferite_;
		}
		public static ArrayList<SessioniBean> getListSessioni(Activity activity){
			GestoreSessioniPreferite gestorePreferiti= new GestoreSessioniPreferite(activity);
			Set<SessioniBean> listaSessioniPreferite = gestorePreferiti.getListaRelazioniPreferite();
			ArrayList<SessioniBean> listaSessioniPreferite_ = new ArrayList<SessioniBean>(listaSessioniPreferite);
			Collections.sort(listaSessioniPreferite_,SessioniBean.getComparator());
			return listaSessioniPreferite_;
		}
		/**
		 * Fills a SessioniBean with the event id and a _NOTE value and passes it to getDatas as
		 * the query; every returned bean is cast to SessioniBean.
		 */
		public static ArrayList<SessioniBean> getListSessioniNote(Activity activity, String idEvento){
			TCDBHelper dbHelper = TCDBHelper.getInstance(activity);
			SessioniBean sB= new SessioniBean();
			sB.set_NOTE("NOT_#NULL#_");
			sB.set_ID_EVENTO(idEvento);
			ArrayList<BeanInterface> lista = dbHelper.getDatas(sB);
			ArrayList<SessioniBean> list = new ArrayList<SessioniBean>();
			 for(int i=0; i<lista.size();i++) {
				 list.add((SessioniBean) lista.get(i));
			 }
			return list;
		}
		
		
	}
}
