/*
 * Shows one session in a list: the session's own data in the first row and its relations below.
 * The session comes from the "sessione" argument, with a saved fallback on API level 23, and a new
 * SessioneDettaglioAdapter is built on each resume. Tapping a relation row looks up the session in
 * the database and opens a RelazioneDettaglioFragment through mCallback. apriPersona opens a
 * person's detail the same way. While resumed, the fragment rebuilds its adapter on
 * PROGRAMMA_CARTACEO change notices.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;

public class SessioneDettaglioFragment extends SectionFragment implements SezioneCambiataListener {

    private SharedPreferences prefs;
    private String idSessione;
    private String idEvento;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        idSessione = (String) arguments.get("sessione");
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // Only on API level 23, and only when the argument is missing, the id falls back to the
        // IdSessioneSelected23 preference; it stays null if that is absent too.
        if (idSessione == null && Build.VERSION.SDK_INT == 23)
            idSessione = prefs.getString("IdSessioneSelected23", idSessione);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on every resume makes returning to the screen reload the session by its
        // id.
        setListAdapter(new SessioneDettaglioAdapter(getActivity(), idSessione, this));
        CentraleNotificheDatiCambiati centraleNotificheDatiCambiati = CentraleNotificheDatiCambiati.getInstance(getActivity());
        centraleNotificheDatiCambiati.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati centraleNotificheDatiCambiati = CentraleNotificheDatiCambiati.getInstance(getActivity());
        centraleNotificheDatiCambiati.removeListener(this);
    }


    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (position != 0) {//Ignoro il click sulla prima riga perché contiene le informazioni della sessione
            // Adapter items are indexed one less than the row, because row 0 is the session
            // header, so tapping row 3 opens item 2.
            RelazioniBean relazioni = (RelazioniBean) getListAdapter().getItem(position - 1);
            RelazioneDettaglioFragment relazioneDettaglioFragment = new RelazioneDettaglioFragment();
            // The new fragment receives this fragment's own arguments Bundle, with these keys
            // added or overwritten in place.
            Bundle bundle = getArguments();
            bundle.putString("idRelazione", relazioni.get_ID_RELAZIONE());
            bundle.putString("idSessione", relazioni.get_ID_SESSIONE());

            SessioniBean sessioniBean = new SessioniBean();
            sessioniBean.set_ID_EVENTO(idEvento);
            sessioniBean.set_ID_SESSIONE(relazioni.get_ID_SESSIONE());
            ArrayList<BeanInterface> sessioni = TCDBHelper.getInstance(getActivity()).getDatas(sessioniBean);
            // If no session matches, the probe bean is kept, so title, room and date come from a
            // bean holding only the ids.
            if (sessioni != null && sessioni.size() > 0) {
                sessioniBean = (SessioniBean) sessioni.get(0);
            }

            bundle.putString("titolo_sessione", sessioniBean.get_TITOLO());
            bundle.putString("sala", sessioniBean.get_V_NOME_SALA());
            bundle.putString("data", sessioniBean.get_D_SESSIONE());

            relazioneDettaglioFragment.setArguments(bundle);
            mCallback.onFragmentItemSelected(relazioneDettaglioFragment, getId(), null);
        }
    }


    //Click sulla persona
    public void apriPersona(View v) {
        // The view's tag is taken as the person id.
        String idPersona = (String) v.getTag();


        DettaglioPersonaFragment dettaglioPersonaFragment = new DettaglioPersonaFragment();
        Bundle bundle = new Bundle();
        // Unlike a relation tap, this uses a fresh Bundle carrying only tag1 from this fragment's
        // arguments plus the person id.
        bundle.putString("tag1", getArguments().getString("tag1"));
        bundle.putString("idPersona", idPersona);

        dettaglioPersonaFragment.setArguments(bundle);
        mCallback.onFragmentItemSelected(dettaglioPersonaFragment, getId(), null);
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezioneChiamata) {
        if (Sezione.TipoSezione.PROGRAMMA_CARTACEO == sezioneChiamata) {

            // The adapter is both built and swapped inside the Runnable, on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SessioneDettaglioAdapter sessioneDettaglioAdapter = new SessioneDettaglioAdapter(getActivity(), idSessione, SessioneDettaglioFragment.this);
                    // Clearing first makes the ListView drop the old adapter before the freshly
                    // built one is installed.
                    setListAdapter(null);
                    setListAdapter(sessioneDettaglioAdapter);
                }
            });
        }
    }
}
