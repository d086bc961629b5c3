/*
 * Shows the user's favourite relations as a list and opens the detail of the one tapped. The
 * favourites come from an IGestorePreferiti created in onAttach. riempiLista builds the list on
 * each resume and again on every PROGRAMMA_CARTACEO change notice, and this fragment stays
 * registered for those notices only between onResume and onPause. A tap looks up the relation's
 * session in the database and hands a RelazioneDettaglioFragment to mCallback. If loading the
 * favourites fails, the list is shown empty and true-valued entries are cleared from the relatori
 * preferences.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestorePreferiti;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class RelazioniPreferiteFragment extends SectionFragment implements SezioneCambiataListener {

    /**
     * Event id read in onCreate from the relatori preferences, or empty if the key is missing; it
     * scopes the session lookup on click.
     */
    String idEvento;

    private IGestorePreferiti gestoreRelazioniPreferite;
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Created here because it needs a Context, and riempiLista reads through it, so onAttach
        // must have run before onResume.
        gestoreRelazioniPreferite = new GestoreRelazioniPreferite(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
    }

    public void onResume() {
        super.onResume();
        // The list is filled before registering, then refilled on PROGRAMMA_CARTACEO notices until
        // onPause removes this listener.
        riempiLista();
        CentraleNotificheDatiCambiati centraleNotificheDatiCambiati = CentraleNotificheDatiCambiati.getInstance(getActivity());
        centraleNotificheDatiCambiati.addListener(this);
    }

    private void riempiLista() {
        try {
            Set<RelazioniBean> setRelazioni = gestoreRelazioniPreferite.getListaRelazioniPreferite();
            // Copied into a list for the adapter, so row order follows the set's iteration order.
            ArrayList<RelazioniBean> listaRelazioni = new ArrayList<>(setRelazioni);
            final SessioneDettaglioAdapter adapter = new SessioneDettaglioAdapter(getActivity(), listaRelazioni, this);
            // The adapter is built on the calling thread; only attaching it and the first-row
            // click are posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setListAdapter(adapter);
                    // The count check guarantees a row at position 0 before it is clicked.
                    if (adapter.getCount() > 0 && !"PHONE".equals(getResources().getString(R.string.deviceName))) {
                        ListView lv = getListView();
                        long id = lv.getItemIdAtPosition(0);
                        lv.performItemClick(lv, 0, id);//seleziona il primo elemento della lista sui dispositivi che non sono telefoni
                    }

                }
            });
        } catch (Exception e) {
            // On any failure the list shows empty, and every relatori preference whose value is
            // true is removed and committed synchronously.
            ArrayList<String> listaRelazioniVuota = new ArrayList<>();
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, listaRelazioniVuota));
            SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    Map<String, ?> keys = prefs.getAll();
                    if (keys != null) {
                        Set<String> keySet = keys.keySet();
                        for (String key : keySet) {
                            if ((Boolean) keys.get(key)) {
                                edit.remove(key);
                            }
                        }
                        edit.commit();
                    }
                }
            }
        }
    }


    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row view's tag holds the relation id; rows without a tag do nothing.
        String myTag = (String) v.getTag();
        if (myTag != null) {
            RelazioniBean relazioni = (RelazioniBean) getListAdapter().getItem(position);
            String idSessione = relazioni.get_ID_SESSIONE();
            SessioniBean sessioniBean = new SessioniBean();
            sessioniBean.set_ID_EVENTO(idEvento);
            sessioniBean.set_ID_SESSIONE(idSessione);
            ArrayList<BeanInterface> sessioni = TCDBHelper.getInstance(getActivity()).getDatas(sessioniBean);
            // If no session matches, the probe bean is kept, carrying only the event and session
            // ids set above.
            if (sessioni != null && sessioni.size() > 0) {
                sessioniBean = (SessioniBean) sessioni.get(0);
            }

            RelazioneDettaglioFragment relazioneDettaglioFragment = new RelazioneDettaglioFragment();
            // The new fragment receives this fragment's own arguments Bundle, with the keys below
            // added or overwritten in place.
            Bundle bundle = getArguments();
            bundle.putString("idRelazione", myTag);
            bundle.putString("idSessione", sessioniBean.get_ID_SESSIONE());
            bundle.putString("titolo_sessione", sessioniBean.get_TITOLO());
            bundle.putString("sala", sessioniBean.get_V_NOME_SALA());
            bundle.putString("data", sessioniBean.get_D_SESSIONE());
            relazioneDettaglioFragment.setArguments(bundle);
            mCallback.onFragmentItemSelected(relazioneDettaglioFragment, getId(), null);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati centraleNotificheDatiCambiati = CentraleNotificheDatiCambiati.getInstance(getActivity());
        centraleNotificheDatiCambiati.removeListener(this);
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezioneChiamata) {
        if (Sezione.TipoSezione.PROGRAMMA_CARTACEO == sezioneChiamata)
            riempiLista();
    }

}
