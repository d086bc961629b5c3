/*
 * Shows a list of events read from an XML file, either cached on the device or downloaded, split
 * into four tabs (all, past, current, future) by comparing each event's start and end strings with
 * the current time. Tab selection drives loading: selecting a tab calls caricaLista, which starts
 * an asynchronous fetch when no parsed document exists and otherwise builds an EventiAdapter from
 * the cached id list for that tab. When a fetch completes, scaricataLista parses the file and
 * picks a tab from the ordinamento argument, and that selection calls caricaLista again with the
 * parser in place. The aggiornamentoSezione and prendiOnline flags carry state between these steps
 * for refreshContent and for section-change notices, and the filtri map caches the four id lists.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.adapter.EventiAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;

@SuppressLint({ "SimpleDateFormat", "UseSparseArrays" })
public class EventiMultiFragment extends SectionFragment implements SezioneCambiataListener {

    // Main colour for tabs and search, read in onCreate from a per-event preference with
    // fallbacks.
    private int verdone;
    // Background colour, read the same way as verdone.
    private int verdino;
    // Indeterminate progress shown from onCreate until the first adapter is set in caricaLista or
    // the fragment pauses.
    private ProgressDialog dialog;
    private SharedPreferences prefs;
    private Menu menu;
    // Event id from preferences, with appMULTI mapped to 0; it forms the keys of the colour
    // preferences.
    private String idEvento;
    // Category id from the idCat argument, handed to the parser together with the
    // _V_ID_CATEGORIA_APP field name.
    private String categoria;
    private TabLayout.OnTabSelectedListener tabListener;
    // Tab selected when the fragment last paused; onResume selects it again.
    private TabLayout.Tab tabInPause;

    // Caches event id lists under the keys Passati, Presenti, Futuri and Tutti; dividiPerData
    // fills all four at once and each getter calls it only when its own key is missing.
    private HashMap<String, ArrayList<String>> filtri = new HashMap<String, ArrayList<String>>();

    // True while a reload is pending: onTabReselected reloads only then, and scaricataLista then
    // reloads the requested tab instead of choosing one from ordinamento.
    private boolean aggiornamentoSezione=false;
    // Set by refreshContent so the next load downloads the file instead of reading the stored one;
    // cleared when the download finishes.
    private boolean prendiOnline = false;
    // Set in onPause so onResume knows tabInPause holds a tab to restore.
    private boolean paused=false;

    // Current search text, empty when no search is active; given to each new EventiAdapter and to
    // the parser's refilter.
    private String testoRicerca = "";

    // Tab selection code from the arguments: T, P, R and F pick tabs 0 to 3, D shows the full list
    // with tabs hidden, and any other value picks a tab automatically once the data is parsed.
    private String ordinamento;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        domParser=null;

        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The appMULTI id is treated as event 0, the same mapping aggiornaToken applies.
        if("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }
        // Each colour falls back first to the appMULTI key and then to the platform light
        // background, so a missing per-event entry still yields a colour.
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",getResources().getColor(android.R.color.background_light)));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));

        categoria = getArguments().getString("idCat","");
        ordinamento = getArguments().getString("ordinamento","");

        // Shown before any data exists; caricaLista dismisses it once the adapter is set.
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        tabListener = new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The list is chosen by the tab's text, so the tab texts must equal the strings
                // caricaLista compares against.
                try {
                    caricaLista((String) tab.getText());
                } catch (Exception ex) {
                    ContainerActivity.handleException(ex);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A reselection reloads only during a pending update, as when refreshContent or
                // onSezioneCambiata reselect the current tab.
                if (aggiornamentoSezione) {
                    try {
                        caricaLista((String) tab.getText());
                    } catch (Exception ex) {
                        ContainerActivity.handleException(ex);
                    }
                }
            }
        };

        // This order fixes the positions used elsewhere: 0 all, 1 past, 2 current, 3 future.
        createTabs(new String[]{ getResources().getString(R.string.tutti), getResources().getString(R.string.passati), getResources().getString(R.string.presenti), getResources().getString(R.string.futuri) }, verdone, verdino);
        setTabListener(tabListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In D mode there are no tabs, so the full list is loaded directly.
        if ("D".equals(ordinamento)) {
            setTabVisible(false);
            try {
                caricaLista(getResources().getString(R.string.tutti));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            setTabVisible(true);
            // Tab 0 is selected first and, after a pause, the saved tab is selected again, so a
            // resumed fragment returns to the tab it left.
            selectTabAt(0);
            if (paused) {
                paused=false;
                selectTabAt(tabInPause.getPosition());
            }
        }
        // Registered here and removed in onPause, so section-change notices only arrive between
        // onResume and onPause.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.eventi_actionbar_menu, menu);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            public boolean onQueryTextChange(String newText) {
                return false;
            }

            // Submitting stores the query, redraws an EventiAdapter already in place and has the
            // parser filter again; typing alone changes nothing because onQueryTextChange returns
            // false.
            public boolean onQueryTextSubmit(String query) {
                testoRicerca = query;
                if (getListView().getAdapter() instanceof EventiAdapter) {
                    ((EventiAdapter)getListView().getAdapter()).notifyDataSetChanged();
                }
                if (domParser != null) {
                    domParser.refilter(testoRicerca);
                }
                return true;
            }
        };


        MenuProgrammaFragment.creaRicercaInt(menu, getActivity(), verdone, verdino, null, mCallback, queryTextListener, null);

        MenuItem itemRicerca = menu.findItem(R.id.action_search);
        itemRicerca.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search clears the text and undoes the filter through the same
                // steps as a submit.
                testoRicerca = "";
                if (getListView().getAdapter() instanceof EventiAdapter) {
                    ((EventiAdapter)getListView().getAdapter()).notifyDataSetChanged();
                }
                if (domParser != null) {
                    domParser.refilter(testoRicerca);
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
        // The menu is kept in a field after the base class has handled it.
        EventiMultiFragment.this.menu = menu;
    }


    // Works in two phases. With no parser it starts an asynchronous load and returns at once; the
    // result goes to scaricataLista, which parses it and selects a tab, and that selection calls
    // here again. With a parser it sets the filtered items for the named tab, builds the adapter
    // and clears aggiornamentoSezione. A tab name matching none of the four strings leaves the
    // filtered items as they were but still rebuilds the adapter.
    private void caricaLista(final String tab) throws Exception {
        Log.w("EVENTI", "chiamata caricoLista su " + tab);
        if (domParser == null) {

            Log.w("EVENTI", "caricoLista");
            if (prendiOnline) {
                //Elimina la cartella dei loghi delle varie sedi se dovessero essere cambiate
                File cartellaLoghiEventi = new File( getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "loghiEventi");
                if(cartellaLoghiEventi.isDirectory()){
                    for (File file : cartellaLoghiEventi.listFiles()) {
                        file.delete(); //Elimina i singoli file logo
                    }
                }
                // The folder is deleted only after its files, because File.delete does not remove
                // a directory that still holds files.
                cartellaLoghiEventi.delete(); //Elimina la cartella loghiEventi
                // faccio partire il task e alla fine parso il file
                new OnlineFinder(getActivity()) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        scaricataLista(tab, result);
                        aggiornamentoSezione = false;
                        prendiOnline =false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        Log.w("EVENTI", "aggsezione = false dom null");
                    }
                }.execute("EVENTI");
            }else{
                // Without a refresh request the file is looked up locally; prendiOnline is not
                // touched here because it is already false.
                new FileFinder(getActivity()) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);

                        scaricataLista(tab, result);
                        aggiornamentoSezione = false;
                        Log.w("EVENTI", "aggsezione = false dom null");
                    }
                }.execute("EVENTI");
            }
        }else{
            Log.w("EVENTI", "lista caricata");

            // se ho già dom faccio la lista
            if (getResources().getString(R.string.tutti).equals(tab)) {
                domParser.setFilteredItems(getEventiTutti(domParser));
                Log.w("EVENTI", "dati eventi tutti");
            } else if (getResources().getString(R.string.passati).equals(tab)) {
                domParser.setFilteredItems(getEventiPassati(domParser));
                Log.w("EVENTI", "dati eventi passati");
            } else if (getResources().getString(R.string.presenti).equals(tab)) {
                domParser.setFilteredItems(getEventiPresenti(domParser));
                Log.w("EVENTI", "dati eventi presenti");
            } else if (getResources().getString(R.string.futuri).equals(tab)) {
                domParser.setFilteredItems(getEventiFuturi(domParser));
                Log.w("EVENTI", "dati eventi futuri");
            }

            Log.w("EVENTI", "faccio adapter");

            // Maps each row view to the XML child whose text fills it: the event title and the
            // venue.
            HashMap<Integer, String> associazioni = new HashMap<>();
            associazioni.put(R.id.eventi_list_item_title, "_TITOLO_EVENTO");
            associazioni.put(R.id.eventi_list_item_luogo, "_V_SEDE_EVENTO");
            // The adapter receives the current search text, so a list rebuilt during a search
            // stays filtered.
            EventiAdapter adapter = new EventiAdapter(getActivity(), associazioni, domParser, testoRicerca);

            Log.w("EVENTI", "metto l'adapter");
            setListAdapter(adapter);
            Log.w("EVENTI", "messo adapter");
            if (dialog!=null) dialog.dismiss();
            aggiornamentoSezione=false;
            Log.w("EVENTI", "aggsezione = false dom diverso null");

        }
    }

    // Turns a fetched file into a parser and decides what to show. On a first load it selects a
    // tab from ordinamento and the tab listener then builds the list; during an update it reloads
    // the requested tab directly. With no file the list is replaced by an empty adapter.
    private void scaricataLista(String tab, File result) {

        Log.w("EVENTI", "parso lista");
        if (result != null) {
            // se il parse va a buon fine scelgo la tab da mostrare
            try {

                domParser = new WauXMLDomParser(null,
                        new FileInputStream(result), "_V_ID_CATEGORIA_APP", categoria);

                if (!aggiornamentoSezione) {
                    Log.w("EVENTI", "ho parsato, scelgo la tab da selezionare");
                    if ("T".equals(ordinamento)) {
                        selectTabAt(0);
                    } else if ("P".equals(ordinamento)) {
                        selectTabAt(1);

                    } else if ("R".equals(ordinamento)) {
                        selectTabAt(2);

                    } else if ("F".equals(ordinamento)) {
                        selectTabAt(3);

                    } else if ("D".equals(ordinamento)) {
                        // Tabs are hidden in D mode, so the full list is built here instead of
                        // through a tab selection.
                        caricaLista(getResources().getString(R.string.tutti));

                        // nel caso ordinamento sia automatico: con meno di 6 eventi si visualizza la lista completa, altrimenti si controlla se ci sono eventi in corso, poi si prova con gli eventi futuri, se ci sono solo eventi passati si visualizza la lista completa
                    } else if (domParser.getItemsLength() < 6) {
                        // Tab 0 may already be selected after onResume, in which case selecting it
                        // counts as a reselection; raising the flag around the call lets
                        // onTabReselected load the list anyway.
                        aggiornamentoSezione = true;
                        selectTabAt(0);
                        Log.w("EVENTI", "selezioni tutti");
                        aggiornamentoSezione = false;

                    } else if (getEventiPresenti(domParser).size() > 0) {
                        selectTabAt(2);
                        Log.w("EVENTI", "selezioni presenti");

                    } else if (getEventiFuturi(domParser).size() > 0) {
                        selectTabAt(3);
                        Log.w("EVENTI", "selezioni futuri");

                    } else {
                        aggiornamentoSezione = true;
                        selectTabAt(0);
                        aggiornamentoSezione = false;
                        Log.w("EVENTI", "selezioni tutti (else)");
                    }
                } else {
                    caricaLista(tab);
                }
            } catch (Exception ex) {
                Log.w("EVENTI", "errore in parsing");
                ContainerActivity.handleException(ex);
                // The file that failed to parse is deleted so it is not read again on the next
                // load, and the toast is shown only while the fragment is attached to an activity.
                File f = new File(result.getAbsolutePath());
                f.delete();
                if (getActivity() != null) {
                    AlertDialogUtils.createToastAndShow(getActivity(), getActivity().getResources().getString(R.string.errore_caricamento));
                }
            }
        } else {
            Log.w("EVENTI", "faccio adapter se il restult è null");
            setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.espositori_list_item));
        }
    }

    // Each of these getters fills all four lists on first use, so calling any one of them also
    // prepares the others.
    private ArrayList<String> getEventiFuturi(WauXMLDomParser d) throws Exception {
        if (filtri.get("Futuri")==null) {
            dividiPerData(d);
        }
        return filtri.get("Futuri");
    }

    private ArrayList<String> getEventiPresenti(WauXMLDomParser d) throws Exception {
        if (filtri.get("Presenti")==null) {
            dividiPerData(d);
        }
        return filtri.get("Presenti");
    }

    private ArrayList<String> getEventiPassati(WauXMLDomParser d) throws Exception {
        if (filtri.get("Passati")==null) {
            dividiPerData(d);
        }
        return filtri.get("Passati");
    }

    private ArrayList<String> getEventiTutti(WauXMLDomParser d) throws Exception {
        if (filtri.get("Tutti")==null) {
            dividiPerData(d);
        }
        return filtri.get("Tutti");
    }

    // Splits the parser's items into past, current and future id lists by comparing their date
    // strings with the current time in the same yyyy-MM-dd HH:mm:ss form; this fixed-width form
    // orders like the dates themselves, so String.compareTo is enough.
    private void dividiPerData(WauXMLDomParser d) throws ParseException {
        ArrayList<String> passati = new ArrayList<>();
        ArrayList<String> presenti = new ArrayList<>();
        ArrayList<String> futuri = new ArrayList<>();
        ArrayList<String> tutti = new ArrayList<>();

        String adesso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        Log.w("EVENTI", "divido per data");
        // filtraggio degli eventi in base alla data.
        boolean presenti_o_futuri_found = false;
        for(int i=0; i<d.getItemsLength(); i++){

            Node item = d.getItem(d.getItemIdByFilteredIndex(i));
            String id = d.getChildWithName(item, "_ID_EVENTO").getTextContent();

            // Prepending gives Tutti the reverse of the parser's order; passati is also prepended,
            // while presenti and futuri keep the parser's order.
            tutti.add(0,id);

            // Once one item has been found not yet ended, later items are never checked against
            // their end date and go only to presenti or futuri.
            if (presenti_o_futuri_found) {
                String d_inizio = " ";
                try{
                    d_inizio = d.getChildWithName(d.getItem(d.getItemIdByFilteredIndex(i)), "_D_INIZIO").getTextContent();
                }catch(NullPointerException ignored){}
                if(d_inizio.compareTo(adesso)>0){
                    futuri.add(id);
                }else{
                    presenti.add(id);
                }
            } else {
                // If reading _D_FINE throws NullPointerException the single space stays, and a
                // space sorts before any digit, so the item counts as past.
                String d_fine = " ";
                try{
                    d_fine = d.getChildWithName(d.getItem(d.getItemIdByFilteredIndex(i)), "_D_FINE").getTextContent();
                }catch(NullPointerException ignored){}

                if(d_fine.compareTo(adesso)<0){
                    passati.add(0,id);
                }else{
                    // Likewise an unreadable start date leaves a space, which is never after
                    // adesso, so the item counts as current.
                    String d_inizio = " ";
                    try{
                        d_inizio = d.getChildWithName(d.getItem(d.getItemIdByFilteredIndex(i)), "_D_INIZIO").getTextContent();
                    }catch(NullPointerException ignored){}
                    if(d_inizio.compareTo(adesso)>0){
                        futuri.add(id);
                    }else{
                        presenti.add(id);
                    }
                    presenti_o_futuri_found = true;
                }
            }
        }
        // All four keys are replaced together, overwriting any list still cached.
        filtri.put("Passati", passati);
        filtri.put("Presenti", presenti);
        filtri.put("Futuri", futuri);
        filtri.put("Tutti", tutti);
        Log.w("EVENTI", "diviso per Data");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cast requires the current adapter to be a WauXMLAdapter whose items are Nodes; the
        // event id is read from the clicked node's _ID_EVENTO child.
        super.onListItemClick(l, v, position, id);
        // This local value, not the field of the same name, is what gets passed on.
        String idEvento =
                ((WauXMLAdapter) getListAdapter()).getParser().getChildWithName((Node)getListAdapter().getItem(position), "_ID_EVENTO").getTextContent();

        Intent intent = new Intent(getActivity(), PreLoginActivity.class);
        intent.putExtra("idEvento", idEvento);
        // The no-history flag keeps PreLoginActivity out of the back stack; the result returns to
        // the hosting activity under request code 15.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((TecnoConferenceActivity)getActivity()).logEvent(idEvento, "APP", "EVENTO", 1);
        getActivity().startActivityForResult(intent, 15);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The selected tab is saved before the tabs are hidden so onResume can select it again.
        tabInPause = getTabLayout().getTabAt(getTabLayout().getSelectedTabPosition());
        this.paused=true;
        setTabVisible(false);
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
        // The progress dialog is dismissed if still showing so it does not stay over a paused
        // fragment.
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    protected void refreshContent() {
        domParser = null;
        if ("D".equals(ordinamento)){
            filtri.remove(getResources().getString(R.string.tutti));
        }else {
            filtri.remove(getTabLayout().getTabAt(getTabLayout().getSelectedTabPosition()).getText());
        }
        aggiornamentoSezione = true;
        prendiOnline = true;
        Log.w("EVENTI", "aggsezione = true");
        if (!"D".equals(ordinamento)) {
            // Reselecting the current tab goes through onTabReselected, which reloads because the
            // flag is now set.
            selectTabAt(getTabLayout().getSelectedTabPosition());
        } else {
            try {
                caricaLista(getResources().getString(R.string.tutti));
                //aggiorno il token del telefono
                aggiornaToken();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Registers the push id on a background thread with the event id, mapped from appMULTI to 0 as
    // in onCreate, and the email stored for that event or an empty string; only the D mode refresh
    // calls it.
    private void aggiornaToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GestoreSottoscrizioni gs = new GestoreSottoscrizioni(getActivity());
                SharedPreferences sp = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
                String idEventoLocale = sp.getString("com.pellaTia.apptc20.ID_EVENTO", "");
                if(idEventoLocale.equals("appMULTI")){
                    idEventoLocale = "0";
                }
                gs.registraIdPush(idEventoLocale, sp.getString("com.pellaTia.apptc20.EMAIL"+idEventoLocale, ""));
            }
        }).start();
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione inSezione) {
        if (inSezione == Sezione.TipoSezione.ITEM_EVENTO || inSezione == Sezione.TipoSezione.LISTA_EVENTI) {
            domParser = null;
            TabLayout.Tab tab = getTabLayout().getTabAt(getTabLayout().getSelectedTabPosition());
            if (tab != null) {
                filtri.remove(tab.getText());
            }
            aggiornamentoSezione = true;
            Log.w("EVENTI", "aggsezione = true");
            if (tab != null) {
                selectTabAt(getTabLayout().getSelectedTabPosition());
            }
        }
    }

    @Override
    public void onActivityResult(int code, int result, Intent data) {
        // Only passes the result on to the base class.
        super.onActivityResult(code, result, data);
    }

    @Override
    protected boolean getRefreshingEnabled() {
        return true;
    }
}
