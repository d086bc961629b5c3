/*
 * Wraps the document category list in a screen whose toolbar uses the current event's background
 * and main colours. onCreate builds the DocumentiCategorie arguments from the intent's session and
 * category ids, adding the fragment only on a fresh start. Fragments selected in the list replace
 * it and go on the back stack, so back returns to the list.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toolbar;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.utils.StringUtils;

/**
 * Piccolo wrapper di {@link DocumentiCategorie} con una {@link Toolbar} colorata secondo l'evento
 *
 */
public class DocumentiActivity extends TecnoConferenceActivity implements OnRowSelectedListener {
    /**
     * Main colour of the event, used for the toolbar title.
     */
    private int verdone;
    private SharedPreferences prefs;
    private String idEvento;
    /**
     * Background colour of the event; it falls back to the app-wide key and then to the system
     * light background.
     */
    private int verdino;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = StringUtils.getIdEvento(prefs);
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
        // The intent must carry extras, since the bundle is read without a null check.
        Bundle bundle = this.getIntent().getExtras();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // Attach the Toolbar to the ActionBar
        this.setActionBar(toolbar);
        toolbar.setBackgroundColor(verdino);
        toolbar.setTitleTextColor(verdone);
        String idSessione = bundle.getString("idSessione");
        // An empty string is passed on when the key is missing.
        String idCategoria = bundle.getString("idCategoria", "");
        DocumentiCategorie categ = new DocumentiCategorie();
        Bundle arguments = new Bundle();
        arguments.putString("tipoDoc", null);
        arguments.putBoolean("haAtti", false);
        arguments.putBoolean("haPoster", false);
        arguments.putString("idSessione", idSessione);
        arguments.putString("idCategoria", idCategoria);

        categ.setArguments(arguments);
        // On recreation the fragment manager restores the earlier fragment, so adding the new one
        // would stack a duplicate; the bundle built above is simply discarded.
        if (savedInstanceState != null) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.contain, categ);
        ft.commit();
    }

    @Override
    public void onFragmentItemSelected(Fragment fragment, Integer parentId, String query) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.contain, fragment);
        // Using the fragment's class name as the back-stack entry name lets back return to the
        // previous content.
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }


}
