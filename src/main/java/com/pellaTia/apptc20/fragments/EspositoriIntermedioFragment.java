/*
 * Shows the exhibitors of the category whose id comes in the arguments. The list is either sorted
 * once by the "ordinamento" argument or, when that value is "S", through two tabs (category, name)
 * whose selection re-sorts it. onCreate reads the arguments and the event colours from shared
 * preferences, and onResume sets tab visibility and reloads. Each load builds a new
 * EspositoriAdapter. A click opens a PDF viewer when the target is a WebPageFragment with a ".pdf"
 * URL, and otherwise passes the prepared fragment to the callback.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.PdfViewer;
import com.pellaTia.utils.StringUtils;

import java.util.HashMap;

public class EspositoriIntermedioFragment extends SectionFragment implements
        EspositoriAdapter.RiempitaListaListener,
        TabbedFragmentInterface {

    private String tipo, idEvento, ordinamento;
    String CATEGORIA, NOME;
    private int verdino;
    private int verdone;
    private Boolean visibleHeader;

    public void setVisibleHeader(Boolean visibleHeader) {
        this.visibleHeader = visibleHeader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CATEGORIA = getString(R.string.tipoCat);
        NOME = getString(R.string.tipoNome);

        // tipo is set only for a non-empty argument, so a missing or empty one leaves it null.
        String temp = getArguments().getString("tipo", "");
        if (!"".equals(temp))
            tipo = temp;

        ordinamento = getArguments().getString("ordinamento");

        SharedPreferences shPref = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

        idEvento = StringUtils.getIdEvento(shPref);
        // Each colour falls back three ways: the event key (idEvento "12" gives
        // "com.pellaTia.apptc20.SFONDO12"), then the shared "appMULTI" key, then the system light
        // background.
        verdino = shPref.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, shPref.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        verdone = shPref.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, shPref.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
    }

    @Override
    public void onResume() {
        super.onResume();
        setNavigationTab();
        caricaDati();
    }

    private void ordinaEspositori(String sort) {
        // category ordering sorts by order number, anything else by title
        String[] field = {"C".equals(sort) || CATEGORIA.equals(sort) ? "_N_ORDINE" : "_TITOLO"};

        HashMap<Integer,String> viewMap = new HashMap<>();
        viewMap.put(R.id.espositori_list_item_text, "_TITOLO");

        EspositoriAdapter grossiAdapter = new EspositoriAdapter(getActivity(), R.layout.espositori_list_item, viewMap,domParser);
        grossiAdapter.setSorting(field);
        // Bundle.getLong returns 0 when "idCat" is absent, so the filter then matches category
        // "0".
        grossiAdapter.setFilter("_ID_CATEGORIA", Long.toString(getArguments().getLong("idCat")));
        // The header stays visible unless setVisibleHeader(false) was called before the first
        // load.
        if (visibleHeader == null)
            visibleHeader = true;
        grossiAdapter.setHeaderVisibility(visibleHeader);
        grossiAdapter.setIniziale(true);
        grossiAdapter.filter();
        grossiAdapter.sort();

        Log.i(EspositoriBookCaseFragment.class.getName(), "setto listener");
        grossiAdapter.setListener(this);

        setListAdapter(grossiAdapter);
    }

    private void caricaDati() {
        // Any value but "S", null included, sorts directly. In ordinaEspositori, null matches
        // neither "C" nor CATEGORIA, so null sorts by title.
        if (!"S".equals(ordinamento)) {
            ordinaEspositori(ordinamento);
        } else {
            String[] tabs = {CATEGORIA, NOME};
            setNavigationTab();
            setTabListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The tab text is CATEGORIA or NOME, so the category tab sorts by "_N_ORDINE"
                    // and the name tab by "_TITOLO".
                    String sort = (String) tab.getText();
                    EspositoriIntermedioFragment.this.ordinaEspositori(sort);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            createTabs(tabs,verdone,verdino);
            selectTabAt(0);
        }
    }

    private void setNavigationTab() {
        if ("S".equals(ordinamento)) {
            setTabVisible(true);
        } else {
            setTabVisible(false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        EspositoriAdapter gridAdapter = (EspositoriAdapter) getListAdapter();
        if (gridAdapter != null) {
            EspositoriListaFragment.FragAndExtras fAnE = EspositoriListaFragment.preparaAperturaEspositore(position, gridAdapter, null, getActivity());
            if (fAnE != null) {
                Bundle args = fAnE.getExtras();
                Fragment frag = fAnE.getFrag();

                String url = "";
                // url stays empty for other fragment types, so the ".pdf" test below fails for
                // them.
                if("WebPageFragment".equals(frag.getClass().getSimpleName())) {
                    url = ((WebPageFragment) frag).mUrl;
                }
                if("WebPageFragment".equals(frag.getClass().getSimpleName()) && url.endsWith(".pdf")) {
                    PdfViewer.showPdf(getContext(), url);
                } else {
                    // The opened fragment inherits this fragment's "altezza" value.
                    args.putInt("altezza", getArguments().getInt("altezza"));
                    frag.setArguments(args);
                    mCallback.onFragmentItemSelected(frag, this.getId(), null);
                }
            }
        }
    }

    @Override
    public void onRiempite() {
        ListView lst = getListView();
        // getChildCount counts only the row views currently attached, not all adapter items.
        Log.i("LISTA", lst == null ? "vuota" : "lunga: " + lst.getChildCount());
    }

    @Override
    public void hideTabs() {
        setTabVisible(false);
    }

    @Override
    public void showTabs() {
        // With no ordinamento the tabs are always shown. Otherwise visibility follows whether it
        // equals "S".
        if (ordinamento != null) {
            setNavigationTab();
        } else {
            setTabVisible(true);
        }
    }
}
