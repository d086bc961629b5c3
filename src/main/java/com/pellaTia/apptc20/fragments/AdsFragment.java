/*
 * Shows a full-page advertisement in a WebView with an optional OK button and an optional exit
 * button, all driven by the fragment arguments. onAttach takes the host context as both click
 * listeners, so the hosting activity must implement both interfaces. onCreateView colours the
 * buttons from stored preferences and sets button text and handlers only for the arguments that
 * are present. It then loads either an image page built from the url argument or raw HTML. An
 * argument equal to 0, which is also the default for a missing key, switches the matching part
 * off.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

/**
 * Un fragment per la vista intera di un wau. Le azioni di pressione dei pulsanti ok e esci sono delegate
 * ad altri componenti della applicazione.
 */
public class AdsFragment extends BasicFragment{

    /**
     * Both listeners are the host context; they are set in onAttach and used only from the button
     * click handlers.
     */
    private OnOKPressedListener OKListener;
    private OnAnnullaPressedListener AnnullaListener;

    public interface OnOKPressedListener{
        public void onOKPressed(String idString);
    }

    public interface OnAnnullaPressedListener{
        public void onAnnullaPressed(String tipoEsci, String paramEsci);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            OKListener = (OnOKPressedListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString()+" must implement onOKPressedListener");
        }
        try{
            AnnullaListener = (OnAnnullaPressedListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString()+" must implement OnAnnullaPressedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences settings = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = StringUtils.getIdEvento(settings);
        // Colour lookup falls back in three steps: the key for the current event, then the
        // appMULTI key, then the resource colour. For event 12 the background comes from SFONDO12,
        // else from SFONDOappMULTI, else from bianco.
        int backgroundColor =
                settings.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                        settings.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                                getResources().getColor(R.color.bianco)));
        int textColor =
                settings.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                        settings.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                                getResources().getColor(R.color.neretto)));
        final Bundle data = getArguments();
        // Button texts are decoded from HTML entities. A missing text defaults to 0, which is
        // still 0 after decoding and skips the button setup below.
        String ok = data.getString("testoOK","0");
        ok = Html.fromHtml(ok).toString();
        String esci = data.getString("testoEsci","0");
        esci = Html.fromHtml(esci).toString();
        final String url = data.getString("url","0");
        String html = data.getString("html","0");

        View view = inflater.inflate(R.layout.advertising_fullpage_layout, container, false);
        final WebView browser = (WebView) view.findViewById(R.id.container);
        final String idString = data.getString("idString","0");
        Button okButton = (Button) view.findViewById(R.id.button_ok);
        Button esciButton = (Button) view.findViewById(R.id.button_esci);

        okButton.setTextColor(textColor);
        okButton.setBackgroundColor(backgroundColor);
        esciButton.setTextColor(textColor);
        esciButton.setBackgroundColor(backgroundColor);
        // Without OK text, the button keeps its layout text and gets no click handler.
        if(!ok.equals("0")){
            okButton.setText(ok);
            okButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    OKListener.onOKPressed(idString);
                }
            });
        }

        // The exit button is made visible only here. tipoEsci and paramEsci are read from the
        // arguments at click time and are null if absent.
        if(!esci.equals("0")){
            esciButton.setText(esci);
            esciButton.setVisibility(View.VISIBLE);
            esciButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AnnullaListener.onAnnullaPressed(
                            data.getString("tipoEsci"),
                            data.getString("paramEsci"));
                }
            });
        }

        // url takes precedence over html, and when both are 0 the WebView loads nothing.
        if(!url.equals("0")){
            browser.getSettings().setLoadWithOverviewMode(true);
            browser.getSettings().setUseWideViewPort(true);
            browser.setDrawingCacheEnabled(true);

            // The image source is the R.string.indirizzo address followed by the decoded url,
            // shown at full width. The %% in the format produces a literal percent sign, so the
            // page gets width: 100%.
            String imgText =
                    String.format(
                            "<html><body style=\"text-align: center; background-color: null; vertical-align: middle;\"><img style=\"text-align: center; width: 100%%;\" src = \"%s\" /></body></html>",
                            getActivity().getResources().getString(R.string.indirizzo) + Html.fromHtml(url));
            browser.loadDataWithBaseURL("", imgText, "text/html", "UTF-8", "");
        }
        else if(!html.equals("0")){
            // The raw HTML is loaded as it is, with an empty base URL.
            browser.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }
        return view;
    }
}
