/*
 * Live list of the talks in each room. While the screen is resumed, a Handler loads the XML from
 * the server at once and again every 10 seconds, and onPause stops the loop. Each response is
 * parsed into a WauXMLDomParser keyed on _V_NOME_SALA. It is shown through a
 * RelazioniPreferiteAdapter, which is created on the first non-empty result and afterwards only
 * given the new parser. Tapping a row builds a Bundle for a RelazioneSpecificaFragment from that
 * row's attributes and passes it to the host through mCallback.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@SuppressLint("UseSparseArrays")
public class SituazioneSaleFragment extends SectionFragment {

    private String idEvento;
    private SharedPreferences prefs;
    /**
     * Milliseconds between reloads: 10000 ms, that is 10 seconds.
     */
    private static final long INTERVALLO_REFRESH = 10000;
    /**
     * Becomes true once the first adapter is set; later loads reuse that adapter.
     */
    private boolean adapterSet = false;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private int verdone;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (prefs == null)
            prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

        idEvento = StringUtils.getIdEvento(prefs);

        // Same fallback chain as the other screens; the value is passed to the detail screen as
        // "verdone".
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + "appMULTI", getResources().getColor(android.R.color.background_light)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new handler and runnable are made on each resume, and onPause removes the pending run.
        // The runnable schedules itself again right after starting a load, so loads start every 10
        // s whether or not the previous one has finished.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                caricaDati();
                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
            }
        };
        // The first load starts after 1 ms, not after the full interval.
        timerHandler.postDelayed(timerRunnable, 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void caricaDati() {
        new UrlConnectionTask<com.pellaTia.apptc20.xml.WauXMLDomParser>(getActivity()) {
            @Override
            protected com.pellaTia.apptc20.xml.WauXMLDomParser processResponse(InputStream content) {
                try {
                    String[] keySala = {"_V_NOME_SALA"};
                    // On a parse error the exception goes to ContainerActivity.handleException,
                    // and the null result shows the empty message.
                    return new com.pellaTia.apptc20.xml.WauXMLDomParser(keySala, content, null, null);
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(com.pellaTia.apptc20.xml.WauXMLDomParser parser) {
                super.onPostExecute(parser);
                // The fragment may have been detached while the request was running; in that case
                // the result is dropped.
                if (getActivity() == null)
                    return;

                // On a failed or empty result the current adapter is kept and the empty-state text
                // is shown over it.
                if (parser == null || parser.getItemsLength() == 0) {
                    View view = getView();
                    if (view != null) {
                        view.findViewById(R.id.txt_lista_vuota).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.txt_lista_vuota)).setText("La situazione sale non è al momento disponibile");
                    }
                } else {
                    String[] keySala = {"_V_NOME_SALA"};
                    // relatori
                    HashMap<Integer, String> bindRelazioneText = new HashMap<Integer, String>();
                    // Maps each row view id to the XML attribute whose value it shows.
                    bindRelazioneText.put(R.id.titolo_relazione, "_TITOLO");
                    bindRelazioneText.put(R.id.cognome_relatore, "_V_COGNOME");
                    bindRelazioneText.put(R.id.nome_relatore, "_V_NOME");
                    HashMap<Integer, String> bindRelazioneImage = null;
                    // Speaker images are bound only when the deviceName resource is not "PHONE";
                    // on phones the image map stays null.
                    if (!getActivity().getResources().getString(R.string.deviceName).equals("PHONE")) {
                        bindRelazioneImage = new HashMap<Integer, String>();
                        bindRelazioneImage.put(R.id.img_relatore, "URL");
                    }

                    try {
                        // On later loads the existing adapter gets the new parser and is
                        // refreshed, which keeps the list in place.
                        if (adapterSet) {
                            final RelazioniPreferiteAdapter relazioneAdapter = (RelazioniPreferiteAdapter) getListAdapter();
                            relazioneAdapter.setParser(parser);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    relazioneAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            RelazioniPreferiteAdapter relazioneAdapter = new RelazioniPreferiteAdapter(getActivity(), R.layout.relazione_list_item, bindRelazioneText, bindRelazioneImage, idEvento, parser, keySala, R.id.relazione_header, true);
                            setListAdapter(relazioneAdapter);
                            adapterSet = true;
                        }

                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(getActivity().getResources().getString(R.string.indirizzo) + "relazioni.do?fun=getAll&sprq=SITUAZIONESALA&_V_ID_EVENTO=" + idEvento);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);

        RelazioneSpecificaFragment detail = new RelazioneSpecificaFragment();
        WauXMLAdapter waux = (WauXMLAdapter) getListAdapter();

        Bundle args = new Bundle();
        // The literal string "null" marks a missing value and is replaced with an empty string;
        // the surname is HTML-decoded but the first name is not. For example, surname "Rossi" with
        // first name "null" gives "Rossi " with a trailing space.
        String relatore = android.text.Html.fromHtml(waux.getItemAttributeValue(position, "_V_COGNOME")).toString();

        if (relatore.equals("null"))
            relatore = "";
        String nome_relatore = waux.getItemAttributeValue(position, "_V_NOME");
        if (nome_relatore.equals("null"))
            nome_relatore = "";

        args.putString("relatore", relatore + " " + nome_relatore);
        // Date and time are sent as a single space.
        args.putString("data", " ");
        args.putString("orario", " ");
        String titolo = waux.getItemAttributeValue(position, "_TITOLO");
        if (titolo.equals("null"))
            titolo = "";
        args.putString("titolo", titolo);
        String aula = waux.getItemAttributeValue(position, "_V_NOME_SALA");
        if (aula.equals("null"))
            aula = "";
        args.putString("sala", aula);
        // Passed exactly as read, without the "null" check.
        args.putString("id_relazione", waux.getItemAttributeValue(position, "_ID_RELAZIONE"));
        args.putInt("verdone", verdone);

        // haAtto is true only when _F_ATTOONLINE is exactly "30", and only then is idRelazioneOld
        // added.
        boolean haAtto = "30".equals(waux.getItemAttributeValue(position, "_F_ATTOONLINE"));
        args.putBoolean("haAtto", haAtto);
        if (haAtto)
            args.putString("idRelazioneOld", waux.getItemAttributeValue(position, "_ID_RELAZIONE_OLD"));

        args.putString("abstractPath", waux.getItemAttributeValue(position, "_ABSTRACT_PATH"));

        // The row's tag must be a String array of at least two items: index 1 goes to url and
        // index 0 to path.
        args.putString("url", ((String[]) view.getTag())[1]);
        args.putString("path", ((String[]) view.getTag())[0]);

        detail.setArguments(args);
        // Hands the detail screen to the host activity together with this fragment's id.
        mCallback.onFragmentItemSelected(detail, getId(), null);
    }

}
