/*
 * Lets a user send a question about a poster. onCreate reads the current event id and that event's
 * stored login e-mail from the app's private preferences. onCreateView pre-fills the e-mail field,
 * and fills surname and name from the first item of the event's user XML file when that file
 * exists. The save button builds a request URL for the server's domandeeposter.do insert call and
 * runs it through UrlConnectionTask. The XML reply's "message" text is shown as a toast, then the
 * form is closed, unless the reply is missing or "0".
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Node;

public class PoniDomandaFragment extends Fragment
{
    private SharedPreferences prefs;
    /**
     * Event id read in onCreate; it is used both to build preference keys and as the _ID_EVENTO
     * request parameter.
     */
    private String idEvento;
    private String mail;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The default is an empty string when no event has been stored.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
        // The "appMULTI" value is mapped to "0", so the e-mail key and the user file are looked up
        // under id 0.
        if("appMULTI".equals(idEvento)){
            idEvento = "0";
        }
        // The key is suffixed with the event id, so event "12" reads
        // "com.pellaTia.apptc20.EMAIL12". "NO_LOGIN" marks that no login is stored.
        mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "NO_LOGIN");
        
    }
    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        // The view is inflated without a parent, which is why the InflateParams lint warning is
        // suppressed.
        View view = inflater.inflate(R.layout.poni_domanda_layout, null);
        // The caller must supply the poster id under the argument key "idPoster".
        final String idPoster = getArguments().getString("idPoster");
        final EditText mailCase = (EditText)view.findViewById(R.id.domanda_mail);
        if (mail != null && !mail.equals("NO_LOGIN"))
        { //utente loggato, riempio i campi
            // The stored value is passed through Html.fromHtml, so HTML entities are decoded
            // before display.
            mailCase.setText(Html.fromHtml(mail).toString());
        }
        final EditText cognome = (EditText)view.findViewById(R.id.domanda_cognome);
        final EditText nome = (EditText)view.findViewById(R.id.domanda_nome);
        final EditText testoDomanda = (EditText)view.findViewById(R.id.domanda_testo);
        // A null file means there is no stored profile for this event, and the name fields stay
        // empty.
        File fileUtente = GenericUtils.getFileUtente(getActivity(), idEvento);
        if (fileUtente != null)
        {
            Node item, child;
            try
            {
                WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(fileUtente));
                // Only the first item of the user file is read.
                item = parser.getItem(parser.getItemIdByIndex(0));
                child = parser.getChildWithName(item, "_COGNOME");
                // If the _COGNOME or _NOME child is absent, the resulting exception is passed to
                // ContainerActivity.handleException and the remaining fields are left unfilled.
                cognome.setText(Html.fromHtml(child.getTextContent()).toString());
                child = parser.getChildWithName(item, "_NOME");
                nome.setText(Html.fromHtml(child.getTextContent()).toString());
            }
            catch (Exception e)
            {
            	ContainerActivity.handleException(e);
            }
        }
        Button bottone_save = (Button)view.findViewById(R.id.domanda_save);
        bottone_save.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The empty string is the "nothing to send" marker tested before the request is
                // started.
                String url = "";
                try
                {
                    // If the base address resource is not found, url keeps its empty initial value
                    // and no request is made.
                    url = getActivity().getResources().getString(R.string.indirizzo) + "domandeeposter.do?fun=upd";
                    url += "&!nativeeditor_status=inserted";
                    url += "&_ID_EVENTO=" + idEvento;
                    // Every user value is URL-encoded as UTF-8. The question text is first
                    // HTML-escaped, so for example "a<b" becomes "a&lt;b" before encoding.
                    url += "&_ID_POSTER=" + URLEncoder.encode(idPoster, "utf-8");
                    url += "&_EMAIL=" + URLEncoder.encode(mailCase.getText().toString(), "utf-8");
                    url += "&_TESTO=" + URLEncoder.encode(TextUtils.htmlEncode(testoDomanda.getText().toString()), "utf-8");
                    url += "&_NOME=" + URLEncoder.encode(nome.getText().toString(), "utf-8");
                    url += "&_COGNOME=" + URLEncoder.encode(cognome.getText().toString(), "utf-8");
                    
                }
                catch (Resources.NotFoundException e)
                {
                	ContainerActivity.handleException(e);
                }
                catch (UnsupportedEncodingException e)
                {
                	ContainerActivity.handleException(e);
                }
                // The request is started only when url was assigned past its initial literal.
                if (url != "")
                {
                    // A new anonymous task is created on every click. Its processResponse turns
                    // the reply into a code, and onPostExecute reacts to that code.
                    UrlConnectionTask<String> connection = new UrlConnectionTask<String>(getActivity())
                    {

                        @Override
                        protected String processResponse(InputStream input)
                        {
                            WauXMLDomParser parser;
                            // "0" is the fallback, so an unparsable reply or one without a
                            // "message" node is reported as a failure.
                            String codiceRisposta = "0";
                            try
                            {
                                parser = new WauXMLDomParser(input);
                                Node messageNode = parser.getDirectChild("message");
                                codiceRisposta = messageNode.getTextContent();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            return codiceRisposta;
                        }

                        @Override
                        protected void onPostExecute(String result)
                        {
                            // A null or "0" result shows "Invio Fallito" and keeps the form open.
                            // Any other text, such as a server confirmation, is shown and the form
                            // is left.
                            if(result==null||result.equals("0")){
                                Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                // Simulating Back takes the user away from this form once the
                                // question is accepted.
                                PoniDomandaFragment.this.getActivity().onBackPressed();
                            }
                            super.onPostExecute(result);
                        }
                    };
                    // The task receives the complete URL as its only argument.
                    connection.execute(new String[]
                    { url });
                }
            }
        });
        return view;
    }

}
