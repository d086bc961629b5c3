/*
 * Shows a login form and passes the typed credentials to the hosting activity. Boolean arguments
 * decide whether the access-code fields, the register button and the back button are shown.
 * onAttach binds the activity as the listener, onCreate reads two of the flags, and onCreateView
 * inflates the layout, applies the flags and wires each button. Login, register and reset clicks
 * go to the listener. The back button instead restarts AppActivity and removes the stored event id
 * from shared preferences.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

/**
 * Create a simple login form accepting credentials and passing the created values.
 */

public class LoginFragment extends BasicFragment {

    /**
     * The host activity must implement these callbacks; onLoginPressed gets the localized
     * R.string.errore_login text as its fourth argument.
     */
    public interface OnLoginPressedListener{
        void onLoginPressed(String username, String password, String accesscode, String erroreLogin);
        void onRegistramiPressed();
        void onResetPasswordPressed();
    }

    /**
     * The inflated root is kept so the click handlers look up the fields when clicked, reading the
     * text typed by then rather than text from creation time.
     */
    private View view;
    /**
     * Both flags stay false unless the arguments set them, which hides the access-code fields and
     * the register button.
     */
    private boolean fAccesscode = false;
    private boolean fRegistrazione = false;
    OnLoginPressedListener lListener;

    /**
     * The cast is done on attach, so a host that does not implement the listener fails at once,
     * with a message naming the context, instead of on the first click.
     */
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            lListener = (OnLoginPressedListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnLoginPressedListener");
        }
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // This reads a bundle passed in as arguments, and any key missing from it reads as false.
        Bundle extras = getArguments();
        this.fAccesscode = extras.getBoolean("fAccesscode");
        this.fRegistrazione = extras.getBoolean("fRegistrazione");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.login_layout, container, false);

        if (!fAccesscode){

            // GONE removes the fields from the layout, so they take up no space.
            view.findViewById(R.id.accesscode).setVisibility(View.GONE);
            view.findViewById(R.id.accesscode_text).setVisibility(View.GONE);
        }
        if (!fRegistrazione){

            view.findViewById(R.id.registrami_button).setVisibility(View.GONE);

        }
        Button login_button = (Button) view.findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText passwordEditText = (EditText) view.findViewById(R.id.password);
                String password = passwordEditText.getText().toString();
                String username = ((EditText) view.findViewById(R.id.username)).getText().toString();
                EditText accesscodeEditText = (EditText) view.findViewById(R.id.accesscode);
                String accesscode = accesscodeEditText.getText().toString();

                // The keyboard is closed through the window tokens of both fields before the
                // values are handed over.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(accesscodeEditText.getWindowToken(), 0);

                lListener.onLoginPressed(username, password, accesscode, getString(R.string.errore_login));
            }
        });

        Button indietro_button = (Button) view.findViewById(R.id.indietro_button);

        // The button is made VISIBLE only when eventoInMulti is true; otherwise the visibility set
        // in the layout stays.
        boolean eventoInMulti = getArguments().getBoolean("eventoInMulti");
        if (eventoInMulti){
            indietro_button.setVisibility(View.VISIBLE);
        }

        indietro_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent apriApp = new Intent(getActivity(), AppActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an AppActivity already in the task and finishes
                // the activities stacked above it.
                apriApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(apriApp);
                SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsE = prefs.edit();

                // The event id key is removed after the activity is started; commit writes it
                // synchronously.
                prefsE.remove("com.pellaTia.apptc20.ID_EVENTO");
                prefsE.commit();

            }
        });

        Button registrami_button = (Button) view.findViewById(R.id.registrami_button);
        registrami_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lListener.onRegistramiPressed();

            }
        });

        Button passwordReset = (Button) this.view.findViewById(R.id.password_reset);
        passwordReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lListener.onResetPasswordPressed();
            }
        });

        return this.view;
    }

}
