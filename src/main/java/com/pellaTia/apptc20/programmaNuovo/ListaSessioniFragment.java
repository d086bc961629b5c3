/*
 * Shows the sessions of the current event as a list, filtered by tag1 and tag2 and by an optional
 * filtro of [day, room]. The days come from the database, are sorted by date and are shown as tabs
 * in the activity's TabLayout. Selecting a tab keeps the room, swaps in the day and rebuilds the
 * list through ProgrammaNuovoSessioniAdapter. When the action bar holds a visible custom view,
 * caricaDati reloads from that Spinner instead of building tabs. Clicking a session opens
 * SessioneDettaglioFragment, and refresh runs MenuProgrammaFragment.aggiornaProgramma on a worker
 * thread before reloading.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.text.WordUtils;

public class ListaSessioniFragment extends SectionFragment
		implements
            SezioneCambiataListener,
            TabLayout.OnTabSelectedListener
{
  private final String        ID_SEPARATOR     = "#";
  private final String        NULL_TAG         = "null";
  /**
   * Day strings from the database must match "dd/MM/yyyy HH:mm:ss". This single static parser is
   * shared by the sort, the tab labels and every fragment instance.
   */
  private static final DateFormat   parseFormat      = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  private TabLayout           tbl;
  String                      tag1;
  String                      tag2;
  private SharedPreferences   prefs;
  private String              idEvento;
  private int                 coloreTesti;
  private int                 coloreSfondo;
  private DateFormat          dateFormat;
  private boolean aggiuntoSpinner = false;
  private DateFormat timeFormat;
  /**
   * Holds [day, room], and either element may be null. creaListaGiornoSelezionato replaces it with
   * a new array that keeps the room.
   */
  String[] filtro;
  Menu menu;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    tag1 = (String) arguments.get("tag1");
    tag2 = (String) arguments.get("tag2");
    // Null when the fragment was opened without a filter. The day tab is then chosen from today's
    // date.
    filtro = (String[]) arguments.get("filtro");
    prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    idEvento = StringUtils.getIdEvento(prefs);
    coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
        prefs.getInt("com.pellaTia.apptc20.SFONDO" + "appMULTI", getResources().getColor(android.R.color.background_light)));
    coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
        prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + "appMULTI", getResources().getColor(android.R.color.background_light)));
    timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
    // Tab labels show the abbreviated weekday and day of month. WordUtils later capitalises them.
    dateFormat = new SimpleDateFormat("EE dd");
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    tbl = (TabLayout) getView().findViewById(R.id.tabs);
    tbl.setSelectedTabIndicatorHeight(0);
    // The search menu is added only when this fragment sits directly in fragment_container, and
    // left off in any other parent.
    if (R.id.fragment_container == ((ViewGroup) getView().getParent()).getId()) {
      setHasOptionsMenu(true);
    } else {
      setHasOptionsMenu(false);
    }
    
    // Posting to the swipe layout runs the first load once the view is attached, then clears the
    // refresh indicator.
    mSwipeRefreshLayout.post(new Runnable() {
      @Override
      public void run() {
        caricaDati();
        mSwipeRefreshLayout.setRefreshing(false);
      }
    });

  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.programma_actionbar_menu, menu);
    MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
    this.menu = menu;
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  private void caricaDati() {
    if(getActivity() != null)
    {
    	final TCDBHelper db = TCDBHelper.getInstance(getActivity());
    	// With no custom action-bar view, or a GONE one, the day tabs are built. Otherwise the
    	// custom view must be a Spinner: its selected row's tag reloads the list, or position 0 is
    	// selected when nothing is selected yet.
    	if(getActivity().getActionBar().getCustomView() == null || getActivity().getActionBar().getCustomView().getVisibility() == View.GONE)
    	{
    	    // For example, filtro {D, "S1"} gives giornoSel D and sala "S1". A null filtro gives
    	    // both null, so today's tab is chosen.
    	    String giornoSel = filtro == null ? null: filtro[0];
    	    String sala = filtro!=null && filtro[1]!=null? filtro[1]: null;
    	    
					creaSpinnerGiorni(getActivity(), db, coloreTesti, coloreSfondo, this, dateFormat,
							tag1, tag2, giornoSel, sala);
    	}
    	else
    	{
    		if(((Spinner)getActivity().getActionBar().getCustomView()).getSelectedView() != null)
    			creaListaGiornoSelezionato((String) ((Spinner)getActivity().getActionBar().getCustomView()).getSelectedView().getTag());
    		else ((Spinner)getActivity().getActionBar().getCustomView()).setSelection(0);
    	}
    }
  }
  
  public static void creaSpinnerGiorni(Activity activity, TCDBHelper db, int coloreTesti,
      int sfondo, TabLayout.OnTabSelectedListener lisn, DateFormat dateFormat, String tag1, String tag2, String filtroGiorni, String sala)
  {
    
    // Passing the room narrows the days to those with sessions in that room.
    final ArrayList<String> listaGiorni = db.getGiorni(tag1, tag2, sala);
    // Days are ordered by their parsed date. Two strings where either fails to parse compare as
    // equal.
    Collections.sort(listaGiorni, new Comparator() {
      
      @Override
      public int compare(Object lhs, Object rhs)
      {
        try {
          return parseFormat.parse((String) lhs).compareTo(parseFormat.parse((String) rhs));
        } catch (ParseException e) {
          e.printStackTrace();
        }
        return 0;
      }
    });
    final TabLayout tbl = (TabLayout) activity.findViewById(R.id.tabs);
    tbl.setVisibility(View.VISIBLE);
    {
      tbl.setTabTextColors(coloreTesti, coloreTesti);
      tbl.setBackgroundColor(sfondo);
      tbl.setSelectedTabIndicatorColor(coloreTesti);
    	// Tabs are built only when none exist. Later calls reuse the existing tabs, recolour them
    	// and pick one.
    	if(tbl.getTabCount() == 0)
      {
        ArrayList<String> displayedTabs = new ArrayList<String>();
        // Up to four days fill the width with fixed tabs. For example, three days give fixed tabs
        // and six days give a scrolling strip.
        if (listaGiorni.size() <= 4) {
          tbl.setTabMode(TabLayout.MODE_FIXED);
          tbl.setTabGravity(TabLayout.GRAVITY_FILL);
        } else {
          tbl.setTabMode(TabLayout.MODE_SCROLLABLE);
          tbl.setTabGravity(TabLayout.GRAVITY_CENTER);
        }
        for (String s : listaGiorni) {
          displayedTabs.add(s.contains(" ") ? s.split(" ")[0] : (s.contains("T")? s.split("T")[0] : s));
          
          TextView v = new TextView(activity);
          TabLayout.Tab t = tbl.newTab();
          // The tag keeps the full raw day string, which onTabSelected passes on as the day
          // filter.
          t.setTag(s);
          
          v.setAllCaps(false);
          v.setTextColor(coloreTesti);
          v.setLines(1);
          v.setGravity(Gravity.CENTER_HORIZONTAL);
          v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
          // A day that fails to parse gets no tab, because addTab is skipped with the exception.
          try {
            String dateToDisplay = dateFormat.format(parseFormat.parse(s));
            dateToDisplay = WordUtils.capitalize(dateToDisplay);
            v.setText(dateToDisplay);
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            t.setCustomView(v);
            v.setGravity(Gravity.CENTER);
            v.setBackgroundColor(sfondo);
            tbl.addTab(t);
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
        // The first child of TabLayout is the strip holding the tab views. A 1-pixel right padding
        // over a grey background leaves a grey line at each tab's edge.
        ViewGroup grp = (ViewGroup) tbl.getChildAt(0);
        for (int i = 0; i < tbl.getTabCount(); i++) {
          View tabView = grp.getChildAt(i);
          tabView.setPadding(0, 0, 1, 0);
          tabView.setBackgroundColor(activity.getResources().getColor(R.color.grigione));
        }
        // Added only together with the tabs, so the listener is registered once per TabLayout.
        tbl.addOnTabSelectedListener(lisn);
      }
      
      int selectedIndex = 0;
      // Without a day filter, the loop counts entries until one falls on today's year and day of
      // year. For example, with sorted days [d1, d2, d3] and today equal to d2, the index ends at
      // 1. An unparseable entry does not advance the index.
      if (filtroGiorni == null) {
        
        Calendar today = Calendar.getInstance();
        Iterator<String> iterator = listaGiorni.iterator();
        boolean flag = false;
        while (iterator.hasNext() && !flag) {
          String current = iterator.next();
          SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
          try {
            Date dataCurrent = dFormat.parse(current);
            Calendar c = Calendar.getInstance();
            c.setTime(dataCurrent);
            flag = flag
                || (today.get(Calendar.YEAR) == c.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == c
                    .get(Calendar.DAY_OF_YEAR));
            if (!flag)
              selectedIndex++;
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
        // nessun giorno corrisponde a oggi: si seleziona il primo
        if (!flag)
          selectedIndex = 0;
      }
      else selectedIndex = listaGiorni.indexOf(filtroGiorni);
      
      final TabLayout.Tab tab = tbl.getTabAt(selectedIndex);
      if(tab != null)
        tbl.post(new Runnable() {
          
          @Override
          public void run() {
            tab.select();
          }
        });
      // The listener is called directly as well as through the posted select(), so the list loads
      // immediately. A null tab is not passed to the listener.
      if(tab != null)
        lisn.onTabSelected(tab);
    }
  }
  
  @Override
  protected boolean getRefreshingEnabled()
  {
    return true;
  }

  @Override
  protected void refreshContent()
  {
    // aggiornaProgramma is started off the UI thread. Its callback hides the custom view so that
    // caricaDati rebuilds from the day tabs.
    new Thread(new Runnable() {
      
      @Override
      public void run()
      {
        MenuProgrammaFragment.aggiornaProgramma(getActivity(), idEvento, new Runnable() {
          
          @Override
          public void run()
          {
        	  View v = getActivity().getActionBar().getCustomView();
        	  if(v != null)
        		  v.setVisibility(View.GONE);
            caricaDati();
            mSwipeRefreshLayout.setRefreshing(false);
          }
        });
      }
      
      @Override
      protected void finalize() throws Throwable
      {
        super.finalize();
      }
    }).start();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    // Only phones clear the action bar's custom view when the fragment pauses.
    if("PHONE".equals(getResources().getString(R.string.deviceName)))
    {
      final ActionBar actionBar = getActivity().getActionBar();
      actionBar.setCustomView(null);
      actionBar.setDisplayShowCustomEnabled(false);
    }
  }
  
  @Override
  public void onSezioneCambiata(Sezione.TipoSezione sezione)
  {
    // Only paper-program changes reload, and only when a custom action-bar view exists. Without
    // one, the notification is ignored.
    if (sezione.equals(Sezione.TipoSezione.PROGRAMMA_CARTACEO)) {
      final View oldView = getActivity().getActionBar().getCustomView();
      if(oldView != null)
        getActivity().runOnUiThread(new Runnable() {
          
          @Override
          public void run()
          {
            oldView.setVisibility(View.GONE);
            caricaDati();
          }
        });
    }
  }
  
  @Override
  public void onTabSelected(TabLayout.Tab tab)
  {
    // The selected tab swaps its colours, text colour for background and background for text.
    // onTabUnselected swaps them back.
    tab.getCustomView().setBackgroundColor(coloreTesti);
    ((TextView) (tab.getCustomView())).setTextColor(coloreSfondo);
    creaListaGiornoSelezionato(tab.getTag().toString());
    
  }
  
  @Override
  public void onTabUnselected(TabLayout.Tab tab)
  {
    tab.getCustomView().setBackgroundColor(coloreSfondo);
    ((TextView) (tab.getCustomView())).setTextColor(coloreTesti);
  }
  
  @Override
  public void onTabReselected(TabLayout.Tab tab)
  {
    
  }
  
  /**
   * Keeps the room from the previous filter and replaces only the day. For example, {D1, "S1"}
   * followed by selecting D2 gives {D2, "S1"}.
   */
  public void creaListaGiornoSelezionato(String giorno) {
    String[] filter = new String[2];
    filter[0]= giorno;
    filter[1] = filtro!=null?filtro[1]:null;
    filtro = filter;
    creaLista(filtro);
  }

private void creaLista(String[] filter) {
	if(getActivity() != null)
	{
	    final ProgrammaNuovoSessioniAdapter adapter;
	    adapter = createAdapter(filter);
	    getActivity().runOnUiThread(new Runnable()
	    {
	      
	      @Override
	      public void run()
	      {
	    	  setListAdapter(adapter);
	          // Auto-opening the first session needs a non-phone device and this fragment in
	          // fragment_container. The click passes a freshly built row view, so onListItemClick
	          // relies on the adapter setting the row's tag in getView.
	          if (adapter.getCount() > 0 && !"PHONE".equals(getResources().getString(R.string.deviceName)) && getId()==R.id.fragment_container) {
	          	  ListView lv = getListView();
	          	  lv.performItemClick(lv.getAdapter().getView(0,null, null), 0, lv.getAdapter().getItemId(0));
	          }
	      }
	    });
	}
}
  
  private ProgrammaNuovoSessioniAdapter createAdapter(String[] filtro)
  {
    SessioniBean q = new SessioniBean();
    q.set_ID_EVENTO(idEvento);
    // Day and room are applied only when the array has both elements. Otherwise the query filters
    // by event and tags alone.
    if(filtro != null && filtro.length >1)
    {
      q.set_D_SESSIONE(filtro[0]);
      q.set_ID_SALA(filtro[1]);
    }
    // The literal string "null" coming from the arguments means no tag.
    q.setTag1("null".equals(tag1)? null : tag1);
    q.setTag2("null".equals(tag2)? null : tag2);
    return new ProgrammaNuovoSessioniAdapter(getActivity(), q);
  }
  
  /**
   * In base alla view cliccata si recupera l'id della sessione dal suo tag e si mostra il dettaglio della sessione.
   * */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);
    
    // The session id is read from the row view's tag, which the adapter sets.
    String tag = (String) v.getTag();
    SessioneDettaglioFragment detailFrag = new SessioneDettaglioFragment();
    // Only on API level 23 is the id also written to the preferences, synchronously via commit.
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
    	prefs.edit().putString("IdSessioneSelected23", tag).commit();
    // Copying the arguments passes tag1, tag2 and filtro on to the detail fragment, with the
    // session id added.
    Bundle args = new Bundle(getArguments());
    args.putString("sessione", tag);
    detailFrag.setArguments(args);
    
    mCallback.onFragmentItemSelected(detailFrag, getId(), null);
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    getArguments().remove("filtro");
    // After this, the Bundle holds no tag1, tag2 or filtro for any later reader of these
    // arguments.
    getArguments().clear();
    if(aggiuntoSpinner)
    {
      final ActionBar actionBar = getActivity().getActionBar();
      actionBar.setCustomView(null);
      actionBar.setDisplayShowCustomEnabled(false);
    }
  }
  
}
