/*
 * Shows the app's main menu as a pull-to-refresh list built from a downloaded XML menu file, and
 * hands taps to a click handler that asks the host activity to load the chosen fragment into its
 * container. onAttach requires the host to implement HomeFragment.OnDatiPressedListener, which the
 * personal-data action calls. onCreateOptionsMenu reads shared preferences to keep or remove the
 * personal-data and help actions and tints them with the stored primary color. onViewCreated wires
 * the click handler and starts the first load; refreshContent runs again on each swipe and on
 * MENU_APP notifications received between onResume and onPause.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Fragment che visualizza il menu principale dell'applicazione.
 * Mostra le scelte in una lista e fornisce un MenuDinamicoSceltaSelezionata
 * alla attività che sa cosa caricare in corrispondenza della scelta cliccata .
 */
public class MenuListaFragment extends ListFragment implements SezioneCambiataListener{

	/**
	 * Protected so subclasses can reach it; the refresh callback clears its spinner once the menu
	 * has been rebuilt.
	 */
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	
	private Menu menu;
	
	/**
	 * Host activity cast in onAttach; it receives onDatiPressed(true) when the personal-data
	 * action is chosen.
	 */
	private HomeFragment.OnDatiPressedListener dListener;
	
	private GestoreClickListaMultiEvento gestore;
	
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Casting at attach time makes a host without the listener fail at once instead of on the
        // first tap.
        try {
            dListener = (HomeFragment.OnDatiPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDatiPressedListener");
        }
    }

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
		
		inflater.inflate(R.menu.actionbar_menu, menu);
		
		SharedPreferences prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		int fondo=prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);
		int principale=prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",1);
		
		// The stored flag means hide, so it is negated; with no stored value the personal-data
		// action stays hidden.
		boolean mostradati=!prefs.getBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali",true);
		
		if(mostradati)
		{
			
			MenuItem item=menu.findItem(R.id.btn_section);
			item.setVisible(true);
			SpannableString s = new SpannableString(getResources().getString(R.string.dati_personali));
		    // The title is wrapped in a span so it is drawn in the stored primary color instead of
		    // the theme text color.
		    s.setSpan(new ForegroundColorSpan(principale), 0, s.length(), 0);
		    item.setTitle(s);
			
		}
		else
		{
			
			MenuItem item=menu.findItem(R.id.btn_section);
			item.setVisible(false);
			// The item is also removed, so later lookups of btn_section on the stored menu return
			// nothing.
			menu.removeItem(item.getItemId());
			
		}
		
		MenuItem item=menu.findItem(R.id.btn_help);
		
		// mutate() gives this icon its own drawable state, so the color filter does not tint other
		// users of the same help drawable.
		Drawable d=getResources().getDrawable(R.drawable.help).mutate();
        
        d.setColorFilter(principale,  PorterDuff.Mode.SRC_IN );
        
        item.setIcon(d);
		
		
		//mostro pulsante del menu se impostato nella config
		if(prefs.getBoolean("com.pellaTia.apptc20.HAHELP",false))
		{	
			item.setVisible(true);
			// Returning false leaves the click unconsumed, so normal options-item dispatch still
			// follows the help dialog.
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp("0", getActivity(), "START_APP","1");
					return false;
				}
				
			});
		}
		else
		{
			item.setVisible(false);
			menu.removeItem(item.getItemId());
			
		}
		
	
		//chiama la superclasse
		super.onCreateOptionsMenu(menu, inflater);
		
		this.menu=menu;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the personal-data action is handled here; every item still goes to the superclass,
		// whose result is returned.
		if(item.getItemId() == R.id.btn_section)
		{
			dListener.onDatiPressed(true);
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.sectionlist_layout, null);

        // Setup the SwipeRefreshLayout to be used for pull to refresh.
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

		// Set the four colors used in the progress animation. The number of
		// colors must match the size of the color scheme array.
		mSwipeRefreshLayout.setColorScheme(R.color.grigino, R.color.grigione, android.R.color.background_dark,
				R.color.grigione);
		// getRefreshingEnabled is an overridable hook; returning false disables the pull-down
		// gesture, though refreshContent can still be called directly.
		mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
				Log.d("SECTION_FRAGMENT", "on refresh");
			}
		});
        
        
		return view;
	}

	/**
	 * Dice all'host di aggiornare il menu con la selezione indicata (il testo della item selezionato) per vedere 
	 * riflesso sul titolo ANCHE senza onclick
	 */
	private void seleziona()
	{
		((AppActivity)getActivity()).onFragmentItemSelected(this, (Integer)null, null);		
	}
	
	
	protected void refreshContent()
	{
		
		// The cached menu images are cleared first: each file in the directory is deleted, then
		// the directory itself, before the new menu is fetched.
		File file2=new File(getActivity().getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+"immaginiMenu");
		if(file2.isDirectory())
		{
			File[] files=file2.listFiles();
			for(File f: files)
			{
				f.delete();
			}
			
		}
		file2.delete();
		
		// disegna il menu principale secondo il file XML
			OnlineFinder onli=new OnlineFinder(getActivity()){
				
				@SuppressLint("UseSparseArrays")
				@Override
				protected void onPostExecute(File finito) {
					
					// Receives the downloaded MULTIMenu file; errors while parsing or building the
					// adapter go to ContainerActivity.handleException, and the spinner is cleared
					// after the try either way.
					super.onPostExecute(finito);
					try 
					{
						WauXMLDomParser wauParser = new WauXMLDomParser(new FileInputStream(finito));
						HashMap<Integer, String> titoli=new HashMap<Integer, String>();
						// Maps the row's title view id to the name Titolo; MenuAdapter gets this
						// map together with the parser.
						titoli.put(R.id.menu_multi_list_item_title, "Titolo");					
						MenuAdapter adapterDrawer= new MenuAdapter(MenuListaFragment.this.getActivity(), R.layout.menu_multi_list_item ,titoli, wauParser,false);
						setListAdapter(adapterDrawer);
						// With the adapter set, the host is told to refresh its selection display
						// even though nothing was clicked.
						seleziona();
						MenuListaFragment.this.getActivity().getIntent().getStringArrayExtra("ids");
					}
					catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					mSwipeRefreshLayout.setRefreshing(false);
					
				}
				
			};
			String jsontoparse="MULTIMenu";
			onli.execute(new String[]{jsontoparse});
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		//crea un evento personalizzato che va alla scelta fragment cliccata
		MenuDinamicoSceltaSelezionata scelta=new MenuDinamicoSceltaSelezionata(){
			
			// Called by the click handler with the fragment to show; it goes into
			// R.id.fragment_container of the host, which must be an AppActivity.
			@Override
			public void onSceltoFrammento(Fragment frammento,String nomeFrammento) {
				((AppActivity)getActivity()).onFragmentItemSelected(frammento, R.id.fragment_container, nomeFrammento);
			}
		};
		
		
		this.gestore=new GestoreClickListaMultiEvento(scelta, getActivity(), this);
		getListView().setOnItemClickListener(gestore);
		// The first load starts once the list and its click handler are in place.
		refreshContent();
		
	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with removal in onPause, so notification-driven reloads happen only while the
		// fragment is resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	/**
	 * indica se lo swipe è abilitato oppure no. Se false non è possibile fare lo swipe down per fare il refresh
	 */
	protected boolean getRefreshingEnabled()
	{
		// Default for the hook read in onCreateView; subclasses may override it to turn off
		// pull-to-refresh.
		return true;
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Only MENU_APP changes reload the list; NewsAdapter marking a news item read sends
		// MENU_APP and so triggers a full refetch here.
		if(Sezione.TipoSezione.MENU_APP == sezione )
		{	
			refreshContent();
		}
		
	}
	
}
