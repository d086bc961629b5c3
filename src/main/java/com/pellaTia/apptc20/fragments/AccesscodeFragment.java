/*
 * Shows a registration form for access by code and registers the user from it. onCreateView
 * inflates the form and keeps its root view in a field that respondSalvaClick reads later, so that
 * method can run only after the view exists. respondSalvaClick checks that the two passwords match
 * and that the email passes DatiPersonali.checkEmail. It then builds the registration URL from the
 * form and the fragment arguments and starts a UserRegistrationTask. The task's callbacks either
 * create the user at once or first require a token check, and createUserFromAccesscode calls the
 * URL and hands the credentials to LoginActivity.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.utils.CheckTokenManager;
import com.pellaTia.apptc20.utils.UserRegistrationTask;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;

/**
 * Creo la vista per la richiesta delle informazioni per la registrazione
 */
public class AccesscodeFragment extends BasicFragment{
    /**
     * Set in onCreateView and read by respondSalvaClick to find the form fields.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.login_accesscode_layout, container, false);

        final EditText pass1 = (EditText) view.findViewById(R.id.password);
        final EditText pass2 = (EditText) view.findViewById(R.id.password_rip);

        pass2.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Runs only when the repeat field loses focus and only marks that field; saving
                // repeats the comparison on its own.
                if(!hasFocus && !pass2.getText().toString().equals(pass1.getText().toString())){
                    pass2.setError("La password non corrisponde a quella precedente");
                }
            }
        });

        return view;
    }

    public void respondSalvaClick(){

        EditText passwordText = ((EditText) view.findViewById(R.id.password));
        EditText passwordIns = ((EditText) view.findViewById(R.id.password_rip));
        // If the repeat field had focus, clearing it runs the listener above, so a mismatch is
        // also marked on the field.
        passwordIns.clearFocus();

        String password = passwordText.getText().toString();
        String passwordRip = passwordIns.getText().toString();

        if(!passwordRip.equals(password)){
            Toast.makeText(getActivity(), "Dati non corretti", Toast.LENGTH_LONG).show();
            return;
        }

        final String email = ((EditText) view.findViewById(R.id.username)).getText().toString();
        // A null result from checkEmail stops the save before anything is sent.
        if(DatiPersonali.checkEmail(getContext(), email) == null){
            return;
        }

        final String nome = ((EditText) view.findViewById(R.id.nome)).getText().toString();
        final String cognome = ((EditText) view.findViewById(R.id.cognome)).getText().toString();
        // The arguments must hold loginAMulti, accesscode and, when loginAMulti is false,
        // idEvento.
        Bundle params = getArguments();

        // The URL is built once here so both registration callbacks below reuse it. With
        // loginAMulti true, the app package name takes the place of the event id.
        final String url = UtentiUrlGetter.getRegistraUtenteUrl(
                getActivity(),
                params.getBoolean("loginAMulti"),
                nome, cognome, email, password,
                params.getString("accesscode"),
                params.getBoolean("loginAMulti") ?
                        getActivity().getPackageName() : params.getString("idEvento"),
                "");

        // Gives COUNT_USER for multi-event login and COUNT_USER_EVENTO otherwise, and is passed to
        // the task's execute call.
        String countType = "COUNT_USER";
        if(!params.getBoolean("loginAMulti")){
            countType += "_EVENTO";
        }

        // The task gets the URI-encoded email, while the raw email goes into the registration URL
        // and the later login.
        new UserRegistrationTask(getActivity(), android.net.Uri.encode(email), true,
                UserRegistrationTask.REGISTRATION){

            @Override
            public void continueAfterPositiveResult(){
                continueLogin(true);
            }

            @Override
            public void existingUserWithSameEmail(){
                super.existingUserWithSameEmail();

                continueLogin(false);
            }

            /**
             * Continuo il login se l'utente è stato aggiunto correttamente o se
             * era già presente
             * @param insertedUser L'utente è stato aggiunto correttamente
             */
            private void continueLogin(Boolean insertedUser){

                // Reads the current event id, with appMULTI and a missing value both becoming 0,
                // and then the flag stored under fToken plus that id. With id 12 the key is
                // fToken12; with appMULTI it is fToken0.
                SharedPreferences settings = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                String idEvento = settings.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
                idEvento = idEvento.equals("appMULTI") ? "0" : idEvento;
                Boolean fToken = settings.getBoolean("fToken"+idEvento, false);

                //Se l'utente è stato inserito, continuo il login
                if(insertedUser && !fToken){
                    AccesscodeFragment.this.createUserFromAccesscode(url, email, password);
                }
                else{
                    // An existing user, or a new user whose event has the token flag set, must
                    // pass a registration token check first. The user is created only in
                    // tokenVerifiedWithSuccess, and cancelling runs only the inherited behaviour.
                    new CheckTokenManager(context, email, idEvento, CheckTokenManager.TOKEN_REGISTRAZIONE){

                        @Override
                        public void tokenVerifiedWithSuccess(){
                            AccesscodeFragment.this.createUserFromAccesscode(url, email, password);
                        }

                        @Override
                        public void tokenOnCancelPressed(){
                            super.tokenOnCancelPressed();
                        }
                    };
                }
            }
        }.execute(countType);

        // The soft keyboard is hidden once the task has been started, whatever its outcome.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordIns.getWindowToken(), 0);
    }

    /**
     * Calls the registration URL and reads the type attribute of the action element in the XML
     * reply. Any parsing or reading failure is turned into the string error.
     */
    private void createUserFromAccesscode(String url, final String username, final String password) {
        new UrlConnectionTask<String>(getActivity()) {

            @Override
            protected String processResponse(InputStream content) {
                try {
                    WauXMLDomParser parser = new WauXMLDomParser(content);
                    return parser.getDirectChildAttribute("action", "type").getTextContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "error";
            }


            @Override
            protected void onPostExecute(String content) {

                // Any type other than the literal error leads to login with the typed email and
                // password. The host activity must be a LoginActivity because it is cast without a
                // check.
                if(!content.equals("error")) {
                    ((LoginActivity) (AccesscodeFragment.this.getActivity())).onLoginPressed(username, password,
                            null, "Errore nell'inserimento delle credenziali");
                }
                else{
                    Toast.makeText(AccesscodeFragment.this.getActivity(),
                            "Errore nel programma, impossibile inserire l'utente", Toast.LENGTH_LONG).show();
                }

                super.onPostExecute(content);
            }

        }.execute(url);
    }
}
