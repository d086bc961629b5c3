/*
 * Registration form whose extra fields are defined by a server-side XML list. onAttach requires
 * the host to implement OnRegisterPressedListener, which receives the collected data. onCreateView
 * shows a progress dialog, registers the four fixed fields as required, and starts a FileFinder
 * for either the app-level or the event-level field list. That FileFinder adds an EditText for
 * each labelled item and dismisses the dialog. On save, the click handler validates the e-mail,
 * the password match and every required field. It then packs the extra fields into
 * "&c_<id>=<value>" pairs and runs a UserRegistrationTask, which reports back through the listener
 * as a new user or an existing one. The two EditText lists are shared: onCreateView and the
 * FileFinder fill them, and the click handler reads them.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.utils.UserRegistrationTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;

@SuppressLint("DefaultLocale")
public class RegistraUtenteFragment extends Fragment
{
    /**
     * Shown as soon as the view is created; it is dismissed when the field list has been
     * processed, or in onPause.
     */
    private ProgressDialog dialog;
    OnRegisterPressedListener lListener;
    /**
     * Fields that must be non-empty: the four fixed fields, plus any dynamic field whose
     * _F_OBBLIGATORIO is "1".
     */
    ArrayList<EditText> campiObbligatori = new ArrayList<EditText>();
    /**
     * Dynamic fields whose values are sent as extra parameters; each field's tag holds its field
     * id.
     */
    ArrayList<EditText> aggiungiAUrl = new ArrayList<EditText>();
    /**
     * Taken from the "loginAMulti" argument. It selects the app-level field list and the
     * COUNT_USER address instead of the event variants.
     */
    private Boolean registraAMulti = false;

    // Container Activity must implement this interface
    public interface OnRegisterPressedListener
    {
        /**
         * campiExtra holds the packed extra-field pairs. nuovoUtente is true after a positive
         * result and false when the e-mail already belongs to a user.
         */
        public void onRegisterPressed(String nome, String cognome, String mail, String password, String campiExtra, Boolean nuovoUtente);
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the interface fails here, and the cast error is
            // rethrown with the host's description.
            lListener = (OnRegisterPressedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnLoginPressedListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.registrazione_view, container, false);
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The dialog stays up while the field list is fetched, until FileFinder's onPostExecute
        // dismisses it.
        dialog.show();
        // getBoolean returns false when the key is absent, which selects the event-level variants.
        registraAMulti = getArguments().getBoolean("loginAMulti");
        final EditText nomeBox = (EditText) view.findViewById(R.id.dati_ins_nome);
        final EditText cognomeBox = (EditText) view.findViewById(R.id.dati_ins_cognome);
        final EditText mailBox = (EditText) view.findViewById(R.id.dati_ins_mail);
        final EditText passBox = (EditText) view.findViewById(R.id.dati_ins_password);
        final EditText ripPassBox = (EditText) view.findViewById(R.id.dati_rip_password);

        campiObbligatori.add(nomeBox);
        campiObbligatori.add(cognomeBox);
        campiObbligatori.add(mailBox);
        campiObbligatori.add(passBox);
        Log.i("REGISTRA_A_MULTI", registraAMulti.toString());
        Button bottone_registrati = (Button) view.findViewById(R.id.salva_registrazione);
        bottone_registrati.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String nome = nomeBox.getText().toString();
                final String cognome = cognomeBox.getText().toString();
                // Only the e-mail is trimmed. The name and password values are used exactly as
                // typed.
                final String mail = mailBox.getText().toString().trim();
                final String password = passBox.getText().toString();
                String ripPass = ripPassBox.getText().toString();
                // A null result from DatiPersonali.checkEmail stops the submission.
                if (DatiPersonali.checkEmail(RegistraUtenteFragment.this.getContext(), mail) == null)
                {
                    return;
                }

                // The repeated password is compared here, but it is not in the required list.
                if (!password.equals(ripPass))
                {
                    Toast.makeText(getActivity(), RegistraUtenteFragment.this.getResources().getString(R.string.psw_diff), Toast.LENGTH_LONG).show();
                    return;
                }
                Boolean continua = true;
                // The loop stops at the first empty field and names it by its hint. Fixed fields
                // come first in the list, so they are checked before dynamic ones.
                if (campiObbligatori.size() > 0)
                {
                    for (EditText testo : campiObbligatori)
                    {
                        if (testo.getText().length() == 0)
                        {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.campo_obbl) + " " + testo.getHint(), Toast.LENGTH_LONG).show();
                            continua = false;
                            break;
                        }
                    }
                }
                if (continua)
                {
                    String aggiunta = "";
                    // Separators are normalised to "/": backslash, "-" and "." all become "/", so
                    // "1-2.3" gives "1/2/3". If the hint contains "DATA" in any letter case,
                    // spaces also become " / ".
                    for (EditText testo : aggiungiAUrl)
                    {
                        String temp = testo.getText().toString();
                        if (temp != null)
                        {
                            temp = temp.replace("\\", "/").replace("-", "/");
                            temp = temp.replace(".", "/");
                            if (testo.getHint().toString().toUpperCase().contains("DATA"))
                            {
                                temp = temp.replace(" ", " / ");
                            }
                        }
                        String tag = (String) testo.getTag();
                        // Empty values are skipped; a field tagged "7" holding "x" adds "&c_7=x".
                        if (!temp.equals(""))
                        {
                            aggiunta += "&c_" + tag + "=" + temp;
                        }
                    }

                    // Registration to multi uses COUNT_USER; otherwise "_EVENTO" is appended.
                    String addr = "COUNT_USER";
                    if (!registraAMulti)
                    {
                        addr += "_EVENTO";
                    }
                    // The string is copied into a final local so the anonymous task can capture
                    // it.
                    final String aggiunta1 = aggiunta;
                    // The e-mail passed to the task is encoded with Uri.encode, but the listener
                    // callbacks receive the raw trimmed value.
                    UserRegistrationTask task = new UserRegistrationTask(getActivity(), android.net.Uri.encode(mail), true, true)
                    {
                        @Override
                        public void continueAfterPositiveResult()
                        {
                            lListener.onRegisterPressed(nome, cognome, mail, password, aggiunta1, true);
                        }

                        @Override
                        public void existingUserWithSameEmail()
                        {
                            // The superclass handling runs first, then the listener is called with
                            // nuovoUtente set to false.
                            super.existingUserWithSameEmail();
                            lListener.onRegisterPressed(nome, cognome, mail, password, aggiunta1, false);
                        }
                    };

                    task.execute(new String[]
                            { addr });

                }
            }
        });
        String tipoUrl;
        // The app-wide field list is used when registering to multi or when
        // GenericUtils.propagaUtenti is set; otherwise the event-specific list is used.
        if (registraAMulti || GenericUtils.propagaUtenti)
        {
            tipoUrl = "CAMPI_LOGIN_APP";
        }
        else
        {
            tipoUrl = "CAMPI_LOGIN_EVENTO";
        }
        Log.i("TIPO_URL", tipoUrl);
        FileFinder fileFinder = new FileFinder(getActivity())
        {
            // A null file adds no fields and leaves the dialog open until onPause dismisses it.
            protected void onPostExecute(File result)
            {
                super.onPostExecute(result);
                if (result != null)
                {
                    try
                    {
                        LinearLayout linear = (LinearLayout) view.findViewById(R.id.registrazione_layout);
                        WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
                        // Every item is visited, but only items with a non-empty _LABEL become
                        // input fields.
                        for (int i = 0; i < parser.getItemsLength(); i++)
                        {
                            Node tmpNode = parser.getItem(parser.getItemIdByIndex(i));
                            Node elem = parser.getChildWithName(tmpNode, "_LABEL");
                            String label = "";
                            if (elem != null)
                            {
                                label = elem.getTextContent();
                            }
                            elem = parser.getChildWithName(tmpNode, "_ID_CAMPO");
                            String id = "";
                            if (elem != null)
                            {
                                id = elem.getTextContent();
                            }
                            elem = parser.getChildWithName(tmpNode, "_F_OBBLIGATORIO");
                            Boolean obbligatorio = false;
                            if (elem != null)
                            {
                                // Only the exact text "1" marks a field as required.
                                obbligatorio = "1".equals(elem.getTextContent());
                            }
                            if (!label.equals(""))
                            {
                                EditText edit = new EditText(RegistraUtenteFragment.this.getActivity());
                                // The label is passed through Html.fromHtml, so markup in it is
                                // rendered in the hint.
                                edit.setHint(Html.fromHtml(label));
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                params.setMargins(0, 10, 0, 10);
                                edit.setLayoutParams(params);
                                // The field id stored as the tag becomes the parameter name in the
                                // "&c_" pairs.
                                edit.setTag(id);
                                edit.setGravity(Gravity.CENTER_HORIZONTAL);
                                edit.setTextColor(RegistraUtenteFragment.this.getActivity().getResources().getColor(R.color.neretto));
                                edit.setHintTextColor(RegistraUtenteFragment.this.getActivity().getResources().getColor(R.color.grigione));
                                linear.addView(edit);
                                // Each created field is added to the extra-parameter list, and to
                                // the required list when obbligatorio is set.
                                aggiungiAUrl.add(edit);
                                if (obbligatorio)
                                {
                                    campiObbligatori.add(edit);
                                }
                            }
                        }
                        // The dialog is dismissed only after every field has been added.
                        if (RegistraUtenteFragment.this.dialog != null)
                        {
                            RegistraUtenteFragment.this.dialog.dismiss();
                        }
                    }
                    catch (Exception e)
                    {
                        // If parsing fails partway, the fields already added stay on screen and in
                        // both lists.
                        if (RegistraUtenteFragment.this.dialog != null)
                        {
                            RegistraUtenteFragment.this.dialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                }
            }
        };
        fileFinder.execute(new String[]
                { tipoUrl });

        return view;
    }

    @Override
    public void onPause()
    {
        // The dialog is dismissed on pause so it does not stay showing over the paused fragment.
        if (dialog.isShowing())
        {
            dialog.dismiss();
        }
        super.onPause();
    }
}
