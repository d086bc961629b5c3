/*
 * Lists a person's details through PersonaDettaglioAdapter and opens a talk or session detail
 * screen when a tagged row is tapped. The tapped row's tag decides the target fragment. For a
 * talk, the database supplies the talk's session, whose title, room and date are added to the
 * arguments. The chosen fragment is handed to the host through mCallback.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;

public class DettaglioPersonaFragment extends SectionFragment {

    private String idPersona;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying "idPersona", since getArguments() is dereferenced directly.
        idPersona = (String) getArguments().get("idPersona");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter is built on every resume, so returning to the screen reloads the
        // person's rows.
        PersonaDettaglioAdapter dda = new PersonaDettaglioAdapter(getActivity(), idPersona);
        setListAdapter(dda);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        Fragment f = null;
        // Row 0 never navigates.
        if (position == 0) {
        } else {
            // Tags have the form "<kind> <id>"; for example, "relazioni 42" splits on the space to
            // give the id "42".
            String tag = (String) v.getTag();
            if (tag != null) {
                // The fragment's own arguments bundle is extended and passed on, so "idPersona"
                // travels with the new keys.
                Bundle a = getArguments();
                if (tag.startsWith("relazioni")) {
                    String idRelazione = tag.split("\\ ")[1];
                    RelazioniBean rb = new RelazioniBean();
                    rb.set_ID_RELAZIONE(idRelazione);
                    ArrayList<BeanInterface> tmp = TCDBHelper.getInstance(getActivity()).getDatas(rb);
                    // If the talk is found, the bean is replaced by the database row; otherwise
                    // the session id is read from the bean holding only the talk id.
                    if (tmp != null && tmp.size() > 0) rb = (RelazioniBean) tmp.get(0);

                    String idSessione = rb.get_ID_SESSIONE();
                    SessioniBean s = new SessioniBean();
                    s.set_ID_SESSIONE(idSessione);
                    ArrayList<BeanInterface> set = TCDBHelper.getInstance(getActivity()).getDatas(s);
                    if (set != null && set.size() > 0) s = (SessioniBean) set.get(0);

                    RelazioneDettaglioFragment r = new RelazioneDettaglioFragment();
                    f = r;
                    a.putString("idRelazione", idRelazione);
                    if (s != null) {
                        a.putString("titolo_sessione", s.get_TITOLO());
                        a.putString("sala", s.get_V_NOME_SALA());
                        a.putString("data", s.get_D_SESSIONE());
                    }
                } else if (tag.startsWith("sessioni")) {
                    String sessione = tag.split("\\ ")[1];
                    SessioneDettaglioFragment sdf = new SessioneDettaglioFragment();
                    f = sdf;
                    a.putString("sessione", sessione);
                }
                if (f != null) {
                    f.setArguments(a);
                    // The host performs the transaction, receiving this fragment's container id as
                    // the parent id.
                    mCallback.onFragmentItemSelected(f, getId(), null);
                }
            }
        }
    }
}
