/*
 * Shows the rooms of the current event as a list, filtered by the tag1 and tag2 arguments. The
 * rooms are read from the local database through TCDBHelper and sorted by N_ORDINE. Clicking a
 * room opens ListaSessioniFragment with a filtro of [selected day, room id]. Pull-to-refresh
 * downloads the program update, writes it into the database on a background task, deletes the
 * event's PROGRAMMA folder and rebuilds the list. The fragment listens for data-change
 * notifications only between onResume and onPause, and reloads on each one.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ListaSaleFragment extends SectionFragment
		implements
            SezioneCambiataListener,
            TabLayout.OnTabSelectedListener
{
  
  private final String ID_SEPARATOR = "#";
  private final String NULL_TAG     = "null";
  HashMap<String, Object> strutturaSessioni;
  /**
   * Holds the raw tag of the last selected day tab. Only creaListaDelGiorno assigns it, so a room
   * clicked before any tab selection sends a null day, and the sessions list then picks today's
   * day itself.
   */
  String giornoSelezionato;
  /**
   * Holds the rooms bound to the list, in N_ORDINE order. onListItemClick indexes into it by
   * position, so it must stay the same list the current adapter was built on.
   */
  ArrayList<SaleBean> sale;
  String tag1, tag2;
  private SharedPreferences prefs;
  private String idEvento;
  
  private int coloreSfondo;
  private int coloreTesti;
  private DateFormat dateFormat;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    Bundle arguments = getArguments();
    // The fragment needs arguments: a null Bundle fails here before any field is set.
    tag1 = (String) arguments.get("tag1");
    tag2 = (String) arguments.get("tag2");
    prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    idEvento = StringUtils.getIdEvento(prefs);
    // Each colour is looked up three ways: the per-event key, then the appMULTI key, then the
    // platform light background. For example, idEvento "12" reads "com.pellaTia.apptc20.SFONDO12"
    // first.
    coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDO" + "appMULTI", getResources().getColor(android.R.color.background_light)));
    coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + "appMULTI", getResources().getColor(android.R.color.background_light)));
    dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Loading waits for the view because creaLista calls setListAdapter and getListView.
    caricaDati();
  }
  
  private void caricaDati() {
    // The returned helper is not kept; getSaleOrdinate fetches the same instance again when it
    // queries.
    TCDBHelper.getInstance(getActivity());
    creaLista();
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.programma_actionbar_menu, menu);
    // MenuProgrammaFragment builds the search entry with this fragment's colours and host
    // callback.
    MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
    
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  protected boolean getRefreshingEnabled() {
    return true;
  }
  
  @Override
  protected void refreshContent() {
    XmlUrlCreator creator = new XmlUrlCreator(getActivity(), null, idEvento);
    
    // Event "0" maps to the shared folder, so "0" gives files/appMULTI and "7" gives files/7.
    String localPathDir = getActivity().getFilesDir().getAbsolutePath() + File.separator + (idEvento.equals("0") ? "appMULTI" : idEvento);
    new HttpToFileTask(localPathDir, creator.getLocalUrl("PROGRAMMA_CARTACEO_UPDATE"), getActivity(), true) {
      @Override
      protected void doWithFile(File fileProg) throws Exception
      {
        // The downloaded file is parsed on a second AsyncTask, so the database update runs off the
        // UI thread and onPostExecute returns to it.
        AsyncTask<File, Void, Void> xmlElaborateTask = new AsyncTask<File, Void, Void>() {
          @Override
          protected Void doInBackground(File... params)
          {
            File fileProg = params[0];
            
            TCDBHelper db = TCDBHelper.getInstance(context);
            
            try {
              String programmaString = db.inputStreamToString(new FileInputStream(fileProg));
              db.updateDBProgrammaFromString(programmaString, null);
              
              // This path uses idEvento as it is, without the appMULTI mapping. The files are
              // removed first because File.delete cannot remove a directory that still has
              // entries.
              File fileDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA");
              if (fileDir.isDirectory()) {
                for (File file : fileDir.listFiles())
                  file.delete();
              }
              fileDir.delete();
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            }
            
            return null;
          }
          
          @Override
          protected void onPostExecute(Void result)
          {
            super.onPostExecute(result);
            // The fragment may have been detached while downloading. In that case the list is not
            // rebuilt and the refresh indicator is left alone.
            if (getActivity() == null)
              return;
            caricaDati();
            mSwipeRefreshLayout.setRefreshing(false);
          }
        };
        xmlElaborateTask.execute(fileProg);
      }
    }.execute(creator.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE"));
  }
  
  /**
   * Alla notifica di dati cambiati si ricarica la lista delle sale.
   */
  @Override
  public void onSezioneCambiata(Sezione.TipoSezione sezione) {
    caricaDati();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Registering here and removing in onPause means changes posted while the fragment is paused
    // never reach caricaDati.
    CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
  }
  
  /**
   * Alla selezione di un tab si crea la lista delle sale, salvando il giorno selezionato per uso futuro.
   */
  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    creaListaDelGiorno(tab.getTag().toString());
  }
  
  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
    
  }
  
  @Override
  public void onTabReselected(TabLayout.Tab tab) {
    
  }
  
  /**
   * Rebuilds the room list without touching giornoSelezionato, so a day chosen earlier is kept for
   * the next click.
   */
  public void creaLista() {
    SessioniBean queryBean = new SessioniBean();
    queryBean.set_ID_EVENTO(idEvento);
    queryBean.setTag1(tag1);
    queryBean.setTag2(tag2);
    
    sale = getSaleOrdinate(queryBean);
    // The row normally shows the room's toString. When a description is present, it is shown
    // instead, with HTML markup reduced to plain text.
    ArrayAdapter<SaleBean> adapter = new ArrayAdapter<SaleBean>(getActivity(), R.layout.sala_list_item, sale) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view;
        
        String text = sale.get(position).get_DESCRIZIONE();
        if (text != null && text.length() > 0)
          textView.setText(Html.fromHtml(text).toString());
        
        return view;
      }
    };
    // setListAdapter must run on the UI thread. Posting it lets this method be called from
    // notification callbacks and from the refresh task.
    getActivity().runOnUiThread(new Runnable() {
      
      @Override
      public void run()
      {
        setListAdapter(adapter);
        // On devices whose deviceName is not "PHONE", the first row is clicked at once, so
        // onListItemClick opens that room's sessions without user input.
        if (adapter.getCount() > 0 && !"PHONE".equals(getResources().getString(R.string.deviceName))) {
          final ListView lv = getListView();
          lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
        }
      }
    });
  }
  
  /**
   * Turns each row of the sessions query into a room by looking up SaleBean by event and room id,
   * and keeps the first match. Rows with no room record are dropped, and a room id returned twice
   * is added twice. The result is sorted ascending by N_ORDINE.
   */
  private ArrayList<SaleBean> getSaleOrdinate(SessioniBean queryBean)
  {
    TCDBHelper db = TCDBHelper.getInstance(getActivity());
    
    ArrayList<BeanInterface> beans = db.getDatasFromQuery(queryBean, queryBean.createSelectSale());
    ArrayList<SaleBean> sale = new ArrayList<SaleBean>();
    for (BeanInterface bean : beans) {
      SaleBean saleBean = new SaleBean();
      saleBean.set_ID_EVENTO(idEvento);
      saleBean.set_ID_SALA(((SessioniBean) bean).get_ID_SALA());
      
      ArrayList<BeanInterface> saleDB = db.getDatas(saleBean);
      if (saleDB != null && saleDB.size() > 0)
        sale.add((SaleBean) saleDB.get(0));
    }
    Collections.sort(sale, new Comparator<SaleBean>() {
      
      @Override
      public int compare(SaleBean s1, SaleBean s2)
      {
        return s1.get_N_ORDINE().compareTo(s2.get_N_ORDINE());
      }
    });
    return sale;
  }
  
  /**
   * Si salva il giorno selezionato e si popola la lista con le sale ordinate tramite un ArrayAdapter.
   * Il metodo getView dell'ArrayAdapter mostra la descrizione della sala come testo.
   * 
   * @param giornoSelezionato
   */
  public void creaListaDelGiorno(String giornoSelezionato) {
    TCDBHelper.getInstance(getActivity());
    
    // Kept so onListItemClick can pass the day on to the sessions list.
    this.giornoSelezionato = giornoSelezionato;
    
    SessioniBean queryBean = new SessioniBean();
    queryBean.set_ID_EVENTO(idEvento);
    queryBean.setTag1(tag1);
    queryBean.setTag2(tag2);
    
    // The query does not use the day, so the rooms equal those of creaLista. The day only travels
    // on through the filter.
    sale = getSaleOrdinate(queryBean);
    final ArrayAdapter<SaleBean> adapter = new ArrayAdapter<SaleBean>(getActivity(), R.layout.sala_list_item, sale) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view;
        
        String text = sale.get(position).get_DESCRIZIONE();
        if (text != null && text.length() > 0)
          textView.setText(Html.fromHtml(text).toString());
        
        return view;
      }
    };
    getActivity().runOnUiThread(new Runnable() {
      
      @Override
      public void run()
      {
        setListAdapter(adapter);
        if (adapter.getCount() > 0 && !"PHONE".equals(getResources().getString(R.string.deviceName))) {
          final ListView lv = getListView();
          lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
        }
      }
    });
  }
  
  /**
   * In base alla sala cliccata si apre la lista delle sessioni, filtrata per giorno selezionato e sala.
   * */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    
    // The position is only valid against this.sale, the list the adapter was built on.
    String idSala = this.sale.get(position).get_ID_SALA();
    ListaSessioniFragment detailFrag = new ListaSessioniFragment();
    // A copy of the fragment's own arguments is passed, so tag1/tag2 carry over to the sessions
    // fragment along with "filtro", and its clearing at onDestroyView leaves them here.
    Bundle args = new Bundle(getArguments());
    // The sessions fragment reads this as [day, room]. For example, day tag D with room "S1" gives
    // {D, "S1"}, and D may be null.
    args.putStringArray("filtro", new String[] { giornoSelezionato, idSala });
    detailFrag.setArguments(args);
    // The host receives the new fragment together with this fragment's container id.
    mCallback.onFragmentItemSelected(detailFrag, getId(), null);
  }
  
  @Override
  public void onDestroyOptionsMenu() {
    super.onDestroyOptionsMenu();
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Removes any custom view left in the action bar and turns custom display off, so the next
    // screen starts without it.
    final ActionBar actionBar = getActivity().getActionBar();
    actionBar.setCustomView(null);
    actionBar.setDisplayShowCustomEnabled(false);
  }
  
  @Override
  public void onStop() {
    super.onStop();
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
  }
  
}
