/*
 * Fragment for the personal-data screen, whose layout is built and validated by a DatiPersonali
 * helper. onCreate reads the event id and the token flag from shared preferences and builds that
 * helper, and onCreateView inflates the layout through it and wires the login/save, logout,
 * add-access-code and password-reset buttons. Saving a new participant validates the form, asks
 * UserRegistrationTask whether the email already exists, then downloads the release XML. If the
 * release applies, LiberatoriaActivity is opened and onActivityResult resumes the flow; otherwise
 * the flow goes straight to registraPartecipante. registraPartecipante registers directly or only
 * after a token check.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LiberatoriaActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.social.GestoreMessaggi;
import com.pellaTia.apptc20.utils.CheckTokenManager;
import com.pellaTia.apptc20.utils.ResetPasswordTask;
import com.pellaTia.apptc20.utils.UserRegistrationTask;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DatiPersonaliFragment extends BasicFragment
{

    /**
     * Helper that builds the layout, validates the fields and clears the per-user section cache;
     * created in onCreate, so onCreateView relies on onCreate having run first.
     */
    DatiPersonali dp;
    /**
     * Only ever set to false in onCreate, so every branch below that tests it takes its
     * single-event side.
     */
    Boolean sonoInMulti;
    Boolean riapriContainer;

    /**
     * Passed unchanged to the login and registration calls so they can continue after a successful
     * login.
     */
    DopoLoginInterface dopoLog;

    /**
     * Read from preferences with default "appMULTI"; setClickListeners declares its own local
     * idEvento that shadows this field, while the save and registration paths use this field.
     */
    private String idEvento;
    private SharedPreferences prefs;

    /**
     * Extra input fields whose tag and text are appended to the registration query string as
     * "&c_<tag>=<value>".
     */
    ArrayList<EditText> aggiungiAUrl = new ArrayList<EditText>();

    /**
     * Per-event flag; when true, even a brand-new registration must pass a token check first.
     */
    private Boolean fToken = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The event id is the suffix for the per-event keys, such as the fToken key read two lines
        // below.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
        sonoInMulti = false;
        riapriContainer = true;
        fToken = prefs.getBoolean("com.pellaTia.apptc20.fToken" + idEvento, false);

        // The helper receives the fixed sonoInMulti=false and riapriContainer=true values set just
        // above, so those assignments must stay before this line.
        dp = new DatiPersonali(getActivity(), sonoInMulti, null, riapriContainer, null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view comes from the helper, so the ids looked up below exist only if its layout
        // provides them; each lookup is null-checked.
        View view = dp.createLayout(inflater, container);


        // The dati_cancel button is left visible but made inert: no focus, no clicks, and white
        // background with grey text.
        Button logout = (Button) view.findViewById(R.id.dati_cancel);
        if(logout!=null)
        {
            logout.setFocusable(false);
            logout.setClickable(false);
            logout.setActivated(false);
            logout.setBackgroundColor(getResources().getColor(R.color.bianco));
            logout.setTextColor(getResources().getColor(R.color.grigione));
        }

        //Chiudi
        Button chiudi = (Button) view.findViewById(R.id.dati_chiudi);
        // When the close button exists, it and the dati_tools2 area are hidden and the
        // empty_bottom spacer is shown instead.
        if(chiudi!=null)
        {
            //Nascondiamo tutto
            View v = view.findViewById(R.id.dati_tools2);
            v.setVisibility(View.GONE);
            chiudi.setVisibility(View.GONE);
            View empty_bottom = view.findViewById(R.id.empty_bottom);
            if(empty_bottom!=null) empty_bottom.setVisibility(View.VISIBLE);
        }

        setClickListeners(view);

        return view;
    }



    private void setClickListeners(View view)
    {
        // The prefs and idEvento declared here are final locals captured by the listeners below,
        // and idEvento comes from StringUtils rather than from the field set in onCreate.
        final SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        final String idEvento = StringUtils.getIdEvento(prefs);

        final EditText usr = (EditText) view.findViewById(R.id.dati_user);
        final EditText pass = (EditText) view.findViewById(R.id.dati_pass);
        final EditText nome = (EditText) view.findViewById(R.id.dati_ins_nome);
        final EditText cognome = (EditText) view.findViewById(R.id.dati_ins_cognome);
        final EditText mailIns = (EditText) view.findViewById(R.id.dati_ins_mail);
        final EditText passIns = (EditText) view.findViewById(R.id.dati_ins_password);
        final EditText passRip = (EditText) view.findViewById(R.id.dati_rip_password);
        // Which panel is visible decides what the save button does.
        final LinearLayout loginLayout = view.findViewById(R.id.login_view);

        Button salva = (Button) view.findViewById(R.id.dati_salva);
        if(salva!=null)
            salva.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With the login panel visible, the button logs in with the username and
                    // password fields; otherwise it runs the new-participant save flow.
                    if(loginLayout.getVisibility()==View.VISIBLE)
                        LoginActivity.faiLogin(getActivity(), idEvento, sonoInMulti, getActivity().getIntent(), usr.getText().toString(), pass.getText().toString(), null, getActivity().getResources().getString(R.string.login_error), riapriContainer, dopoLog);
                    else
                        onSalvaPartecipanteClick(nome, cognome, mailIns, passIns, passRip);

                    // Runs right after either call starts, without waiting for the login or
                    // registration result, so the cached per-user sections are dropped in both
                    // cases.
                    dp.eliminaSezioniPerUtente();
                }
            });

        //Logout solo in mono
        Button logout = (Button) view.findViewById(R.id.dati_logout);
        // Logout is wired only for a single concrete event: users are not propagated across
        // events, and the id is neither "0" nor "appMULTI"; otherwise the button gets no listener.
        if( logout!=null && !prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false) && !idEvento.equals("0") && !idEvento.equals("appMULTI"))
        {
            logout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    DialogInterface.OnClickListener confermaLogout = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int button)
                        {
                            //Rimuovi preferenze
                            SharedPreferences.Editor edit = prefs.edit();
                            // The saved credentials, email, availability state and comparison keys
                            // are removed only for this event's suffix, while CONTATTATI has no
                            // suffix and is removed for every event; commit writes them
                            // synchronously before the cleanup continues.
                            edit.remove(getActivity().getResources().getString(R.string.username_salvato)+idEvento);
                            edit.remove(getActivity().getResources().getString(R.string.password_salvata)+idEvento);
                            edit.remove("com.pellaTia.apptc20.EMAIL"+idEvento);
                            edit.remove("com.pellaTia.apptc20.CONTATTATI");
                            edit.remove("com.pellaTia.apptc20.STATO_DISP"+idEvento);
                            edit.remove("com.pellaTia.apptc20.D_CONFRONTO"+idEvento);
                            edit.commit();

                            //Cancella notifiche push
                            GestoreSottoscrizioni gs = new GestoreSottoscrizioni(getActivity());
                            gs.registraIdPush(idEvento, null);

                            //cancella tutti i messaggi
                            GestoreMessaggi gm = GestoreMessaggi.getNewInstance(getActivity());
                            gm.pulisci();

                            //pulisci file
                            File dir = new File(getActivity().getFilesDir().getAbsolutePath()+ File.separator+idEvento);
                            // listFiles returns null when the event folder does not exist, and the
                            // loop then has nothing to remove.
                            File[] esiste = dir.listFiles();
                            // A missing folder yields an empty array.
                            if(esiste==null) esiste = new File[0];
                            for(File f : esiste)
                            {
                                String nome = f.getName();
                                // Only files whose names start with "messaggi" are deleted; others
                                // in the event folder, such as accesscode_aggiunto.xml written by
                                // the add-access-code flow, are kept.
                                if(nome.startsWith("messaggi"))
                                {
                                    f.delete();
                                }
                            }

                            //Cancella eventuale email presente in CENTRALE_NOTIFICHE
                            CentraleNotificheDatiCambiati cndc = CentraleNotificheDatiCambiati.getInstance(getActivity());
                            cndc.setEmail("");

                            //ripulisci cache sezioniperutente
                            dp.eliminaSezioniPerUtente();

                            // PreLoginActivity is started on top; this activity is not finished
                            // here.
                            Intent i = new Intent(getActivity(), PreLoginActivity.class);
                            getActivity().startActivity(i);
                        }
                    };
                    // The cancel button's listener is empty, so cancelling just closes the dialog
                    // with nothing changed.
                    alert.setMessage(R.string.logout).setPositiveButton("OK", confermaLogout).setNegativeButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int button)
                        {

                        }
                    });
                    alert.create();
                    alert.show();
                }
            });
        }

        //Aggiunta di un accesscode all'utente
        Button aggiungi = (Button) view.findViewById(R.id.dati_aggiungi);
        if(aggiungi!=null)
        {
            // The email is read once, when the listeners are set, with "NO_LOGIN" as the default;
            // a login made later is not seen until the view is rebuilt.
            final String mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "NO_LOGIN");
            aggiungi.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    // This dialog is created only to borrow its LayoutInflater; the dialog
                    // actually shown is a new one made by alert.show() below.
                    AlertDialog ad = alert.create();

                    //Prima fai una cosa piccina per inserire l'accesscode
                    LayoutInflater inflater = ad.getLayoutInflater();
                    final View smallView = inflater.inflate(R.layout.insert_accesscode_dialog, null);
                    alert.setView(smallView);
                    alert.setTitle(getActivity().getResources().getString(R.string.ins_accesscode)).setNeutralButton("Conferma", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int button)
                        {
                            // The field is looked up when Conferma is pressed, so its text is
                            // whatever the user typed in the dialog.
                            final EditText campoAcc = (EditText) smallView.findViewById(R.id.campo_accesscode);

                            // The server reply is saved as
                            // <filesDir>/<idEvento>/accesscode_aggiunto.xml and handed to
                            // doWithFile; the URL gets the email, the typed code and, since
                            // sonoInMulti is false, the event id rather than the package name.
                            new HttpToFileTask(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento, "accesscode_aggiunto.xml", getActivity(), false)
                            {
                                @Override
                                protected void doWithFile(File f) throws Exception
                                {
                                    if(f!=null)
                                    {
                                        FileInputStream fis = new FileInputStream(f);
                                        WauXMLDomParser wfp = new WauXMLDomParser(fis);
                                        Node n = wfp.getDirectChildAttribute("action", "type");
                                        //Controllo correttezza del risultato
                                        String result = n.getTextContent();
                                        // Any action type other than the literal "error" counts as
                                        // success.
                                        if(!result.equals("error"))
                                        {
                                            //Accesscode valido: dimentica i dati e riapri il container
                                            dp.eliminaSezioniPerUtente();
                                            // The host activity must be a ContainerActivity, or
                                            // this cast throws; onDatiPressed with riapriContainer
                                            // reopens the container after the cache is cleared.
                                            ContainerActivity a = (ContainerActivity) context;
                                            a.onDatiPressed(riapriContainer);
                                        } else
                                        {
                                            Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }.execute(UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(), sonoInMulti, mail, campoAcc.getText().toString(), sonoInMulti?getActivity().getPackageName():idEvento));
                        }
                    });
                    alert.show();
                }
            });
        }

        //reset password
        Button resetPass = view.findViewById(R.id.dati_pass_reset);
        if(resetPass != null)
        {
            resetPass.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Reads the raw preference with default "0", not the field or local idEvento,
                    // so a missing id and the multi container both end up as "0".
                    String idEvent = getContext().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "0");
                    //dal container multi il reset password usa l'idEvento "0"
                    if ("appMULTI".equals(idEvent))
                    {
                        idEvent = "0";
                    }
                    new ResetPasswordTask(getContext(), idEvent)
                    {
                        @Override
                        public void onResetTaskEndedWithSuccess(String nome, String cognome, String password, String nomeUtente)
                        {
                            // Esegue la registrazione senza sovrascrivere i campi gia' presenti sull'utente
                            String aggiunta = "&NonSovrascriviCampi=1";
                            // After a successful reset, the returned name, surname, password and
                            // username are sent through registration with NonSovrascriviCampi=1
                            // added to the query.
                            UserRegistrationTask.registerUser(nome, cognome, password, nomeUtente, aggiunta, dp, getActivity(), sonoInMulti, riapriContainer, dopoLog, null);
                        }
                    };
                }
            });
        }

    }//End setClickListeners




    public void onSalvaPartecipanteClick(EditText nome, EditText cognome, EditText mail, EditText pass, EditText pConf)
    {
        // checkPassword compares the two password fields and returns null when they are not
        // acceptable, which stops the save below.
        final String password = dp.checkPassword(pass,pConf);
        final String nome_p = nome.getText().toString();
        final String cognome_p = cognome.getText().toString();
        // The trimmed email is what gets sent and stored, while checkEmail below is given the
        // untrimmed text.
        final String username = mail.getText().toString().trim();

        if(password == null){
            return;
        }

        //controllo di validita' dell'username prima di tutto, che ha precedenza su altri messaggi
        if (DatiPersonali.checkEmail(getContext(),mail.getText().toString()) == null) {
            return;
        }

        // When a required field fails, nothing further happens here.
        if (dp.checkObbligatori())
        {
            // Because sonoInMulti is always false here, the existence check runs as
            // COUNT_USER_EVENTO.
            String controllo = sonoInMulti ? "COUNT_USER" : "COUNT_USER_EVENTO";
            //come precondizione necessaria al salvataggio dati, verifica se username passato (mail) e' esistente sul WEB
            UserRegistrationTask checkTask = new UserRegistrationTask(getContext(), android.net.Uri.encode(username), true, true)
            {
                @Override
                public void continueAfterPositiveResult()
                {
                    // No account with this email exists, so the flow continues as a new
                    // registration.
                    continuaSalvataggio(true);
                }
                @Override
                public void existingUserWithSameEmail()
                {
                    // The base handling for an existing email runs first, then saving goes on with
                    // nuovaRegistrazione=false, which later forces the token check.
                    super.existingUserWithSameEmail();
                    continuaSalvataggio(false);
                }
                private void continuaSalvataggio(Boolean nuovaRegistrazione)
                {
                    // The release document URL for this event, looked up under the
                    // LIBERATORIA_EVENTO key because sonoInMulti is false.
                    String liberatoriaUrl = new XmlUrlCreator(getActivity(), null, idEvento).getRemoteUrl(sonoInMulti ? "LIBERATORIA_APP" : "LIBERATORIA_EVENTO");
                    new UrlConnectionTask<String>(getActivity())
                    {
                        @Override
                        protected String processResponse(InputStream response)
                        {
                            // With no response, nothing is registered and the flow ends silently.
                            if(response!=null)
                            {
                                try
                                {
                                    //Leggi liberatoria
                                    WauXMLDomParser wxdp = new WauXMLDomParser(response);

                                    String aggiunta = "";
                                    String collaborazione = "";

                                    if(wxdp!=null)
                                    {
                                        Node nTmp = wxdp.getDirectChild("Id");
                                        // The release Id is the first value of collaborazione,
                                        // which decides below whether the release screen is shown.
                                        collaborazione = nTmp.getTextContent();

                                        // Each extra field is normalised: backslashes, dashes and
                                        // dots all become "/", so a field tagged 7 holding
                                        // "12.03.2020" adds "&c_7=12/03/2020".
                                        for(EditText e : aggiungiAUrl)
                                        {
                                            String tmp = e.getText().toString();
                                            tmp = tmp.replace("\\", "/");
                                            tmp = tmp.replace("-", "/");
                                            tmp = tmp.replace(".", "/");

                                            //Nelle date gli spazi diventano separatori
                                            if(e.getHint().toString().toUpperCase().contains("DATA"))
                                                tmp = tmp.replace(" ", " / ");

                                            String tag = (String)e.getTag();
                                            // Each field's tag replaces collaborazione, so after
                                            // the loop it holds the last field's tag, or the
                                            // release Id when the list is empty.
                                            collaborazione = tag;
                                            if(!tmp.equals(""))
                                                aggiunta += "&c_"+tag+"="+tmp;
                                        }

                                        // A non-empty collaborazione opens the release screen; an
                                        // empty one, for example an empty Id with no extra fields,
                                        // registers at once.
                                        if(!"".equals(collaborazione) && collaborazione!=null )
                                        {
                                            HashMap<String, String> hm = new HashMap<String, String>();
                                            nTmp = wxdp.getDirectChild("ContenutoHTML");
                                            // Missing elements become empty strings, and
                                            // Html.fromHtml(...).toString() reduces each HTML
                                            // snippet to plain text.
                                            String contenutoHtml = nTmp==null?"":nTmp.getTextContent();
                                            String contenuto = Html.fromHtml(contenutoHtml).toString();
                                            nTmp = wxdp.getDirectChild("TestoAccetto");
                                            String testoAccetto = nTmp==null?"":nTmp.getTextContent();
                                            testoAccetto = Html.fromHtml(testoAccetto).toString();
                                            nTmp = wxdp.getDirectChild("TestoNonAccetto");
                                            String testoNonAccetto = nTmp==null?"":nTmp.getTextContent();
                                            testoNonAccetto = Html.fromHtml(testoNonAccetto).toString();
                                            nTmp = wxdp.getDirectChild("Id");
                                            String id = nTmp==null?"":nTmp.getTextContent();
                                            hm.put("Id", Html.fromHtml(id).toString());
                                            hm.put("Contenuto", contenuto);
                                            hm.put("TestoAccetto", testoAccetto);
                                            hm.put("TestoNonAccetto", testoNonAccetto);

                                            // One map per use, each with the same four keys as the
                                            // main release map.
                                            ArrayList<Map<String, String>> hmA = new ArrayList<Map<String, String>>();
                                            //Ora ricava Usi se ce ne sono
                                            nTmp = wxdp.getDirectChild("Usi");
                                            if(nTmp!=null)
                                            {
                                                // A second parser is built over the children of Usi
                                                // and reused through wxdp, so the loop below walks
                                                // the uses rather than the whole document.
                                                wxdp = new WauXMLDomParser(nTmp.getChildNodes(),null,null,(String)null);
                                                int count = wxdp.getItemsLength();
                                                for(int i = 0; i < count; i++)
                                                {
                                                    String idUso = wxdp.getItemIdByIndex(i);
                                                    Node item = wxdp.getItem(idUso);
                                                    HashMap<String, String> hm2 = new HashMap<String, String>();
                                                    nTmp = wxdp.getChildWithName(item, "Contenuto");
                                                    contenutoHtml = nTmp==null?"":nTmp.getTextContent();
                                                    contenuto = Html.fromHtml(contenutoHtml).toString();
                                                    nTmp = wxdp.getChildWithName(item, "TestoAccetto");
                                                    testoAccetto = nTmp==null?"":nTmp.getTextContent();
                                                    testoAccetto = Html.fromHtml(testoAccetto).toString();
                                                    nTmp = wxdp.getChildWithName(item, "TestoNonAccetto");
                                                    testoNonAccetto = nTmp==null?"":nTmp.getTextContent();
                                                    testoNonAccetto = Html.fromHtml(testoNonAccetto).toString();
                                                    nTmp = wxdp.getChildWithName(item, "Id");
                                                    id = nTmp==null?"":nTmp.getTextContent();
                                                    hm2.put("Id", Html.fromHtml(id).toString());
                                                    hm2.put("Contenuto", contenuto);
                                                    hm2.put("TestoAccetto", testoAccetto);
                                                    hm2.put("TestoNonAccetto", testoNonAccetto);
                                                    hmA.add(hm2);
                                                }
                                            }
                                            // Every value needed to register is carried in the
                                            // extras, because onActivityResult reads them back
                                            // under the same names to finish the flow.
                                            Intent i = new Intent(getActivity(), LiberatoriaActivity.class);
                                            i.putExtra("liberatoria", hm);
                                            i.putExtra("usi", hmA);
                                            i.putExtra("nome", nome_p);
                                            i.putExtra("cognome", cognome_p);
                                            i.putExtra("mail", username);
                                            i.putExtra("password", password);
                                            i.putExtra("aggiunta", aggiunta);
                                            i.putExtra("nuovaRegistrazione",nuovaRegistrazione);
                                            startActivityForResult(i, 0);
                                        } else
                                        {
                                            // aggiunta is reassigned in the loop, so an
                                            // effectively final copy is needed for the Runnable;
                                            // the registration itself is posted to the UI thread.
                                            final String aggiunta1 = aggiunta;
                                            getActivity().runOnUiThread(new Runnable() { public void run() { registraPartecipante(nome_p, cognome_p, username, password, aggiunta1, nuovaRegistrazione); } });
                                        }
                                    }
                                } catch (ParserConfigurationException e)
                                {
                                    // A parse or read failure is only printed, and no registration
                                    // follows.
                                    e.printStackTrace();
                                } catch (SAXException e)
                                {
                                    e.printStackTrace();
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }
                    }.execute(liberatoriaUrl);
                }
            };
            checkTask.execute(controllo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request and result codes are not checked: any returned Intent restarts registration
        // from its extras, and nuovaRegistrazione defaults to true when it is absent.
        if(data!=null)
            registraPartecipante(data.getStringExtra("nome"), data.getStringExtra("cognome"), data.getStringExtra("mail"), data.getStringExtra("password"), data.getStringExtra("aggiunta"),data.getBooleanExtra("nuovaRegistrazione",true));
    }

    private void registraPartecipante(final String nome_p, final String cognome_p, final String username, final String password, final String aggiunta, final Boolean nuovaRegistrazione)
    {
        // Only a new registration with fToken off goes straight to registerUser; an existing email
        // or fToken on goes through a TOKEN_REGISTRAZIONE check, and registration then runs only
        // in tokenVerifiedWithSuccess.
        if (nuovaRegistrazione && !fToken) {
            UserRegistrationTask.registerUser(nome_p, cognome_p, password, username, aggiunta, dp, getActivity(), sonoInMulti, riapriContainer, dopoLog, null);
        } else {
            //controlla token con successivo proseguimento registrazione
            new CheckTokenManager(getActivity(), username, idEvento, CheckTokenManager.TOKEN_REGISTRAZIONE)
            {
                @Override
                public void tokenVerifiedWithSuccess() {
                    UserRegistrationTask.registerUser(nome_p, cognome_p, password, username, aggiunta, dp, getActivity(), sonoInMulti, riapriContainer, dopoLog, null);
                }
            };
        }
    }

}//End DatiPersonaliFragment
