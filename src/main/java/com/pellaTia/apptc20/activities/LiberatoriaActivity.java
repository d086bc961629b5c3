/*
 * Shows a consent screen built at runtime from a main release and a list of optional uses passed
 * in the launching Intent, each shown as HTML text above an accept/decline radio pair. onCreate
 * reads event-specific theme colors from shared preferences, builds one block per item through
 * createElementLiberatoria, and appends a send button. Every radio group shares one listener that
 * enables the button only when every group has an answer and the main release is accepted. Sending
 * appends the ids of accepted uses to the "aggiunta" extra and returns the launching Intent as an
 * OK result.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LiberatoriaActivity extends Activity
{
    /**
     * One group per shown item, main release included; the send check requires each of them to
     * have a selection.
     */
    private ArrayList<RadioGroup> bottoniUsi;
    /**
     * Accept buttons of the optional uses only, each tagged with its use id.
     */
    private ArrayList<RadioButton> bottoniAccetto;
    /**
     * Accept button of the main release; it stays null when the Intent carries no "liberatoria"
     * extra.
     */
    private RadioButton liberatoriaAccettata;
    private String idEvento;
    private String email;
    private int verdino;
    private int verdone;
    private SharedPreferences prefs;
    private Button invioBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current event id suffixes the keys read below, so the saved username and the colors
        // are per event.
        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = StringUtils.getIdEvento(prefs);
        email = prefs.getString(getString(R.string.username_salvato) + idEvento, "");

        // Each color tries the event-specific key first, then the shared "appMULTI" key, then a
        // resource color; verdino fills backgrounds, while verdone colors text, icons and checked
        // radios.
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(R.color.bianco)));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(R.color.neretto)));

        //ArrayList contenente tutti i RadioGroup dei vari usi da dare
        bottoniUsi = new ArrayList<>();
        //ArrayList contenente tutti i radioButton relativi agli usi ACCETTATI
        bottoniAccetto = new ArrayList<>();

        setContentView(R.layout.liberatoria_scroll_layout);

        //TOOLBAR----------------------------------------------------------------------------------------------------------
        Toolbar toolbarTop = (Toolbar)findViewById(R.id.my_toolbar);
        setActionBar(toolbarTop);
        toolbarTop.setBackgroundColor(verdino);
        toolbarTop.setTitleTextColor(verdone);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The back arrow is tinted with the accent color so it stays visible on the verdino
        // toolbar.
        toolbarTop.getNavigationIcon().setColorFilter(verdone, PorterDuff.Mode.SRC_ATOP);

        Intent oldIntent = getIntent();

        // Both extras use maps with the keys Id, Contenuto, TestoAccetto and TestoNonAccetto;
        // "usi" is a list of such maps, and either extra may be absent.
        HashMap liberatoria = (HashMap) oldIntent.getSerializableExtra("liberatoria");
        ArrayList usi = (ArrayList) oldIntent.getSerializableExtra("usi");
        String nome = oldIntent.getStringExtra("nome");
        String cognome = oldIntent.getStringExtra("cognome");
        String mail = oldIntent.getStringExtra("mail");
        String password = oldIntent.getStringExtra("password");

        LinearLayout liberatoriaContainer = (LinearLayout) this.findViewById(R.id.liberatoriaContainer);

        //i layout vengono aggiunti dinamicamente all'interno di liberatoriaContainer
        LinearLayout liberatoriaLayout;
        String idVoceLiberatoria;
        if(liberatoria != null) {
            idVoceLiberatoria = (String) liberatoria.get("Id");
            // The main release goes first and is flagged true, so its accept button becomes
            // liberatoriaAccettata.
            liberatoriaLayout = createElementLiberatoria((String) liberatoria.get("Contenuto"), (String)liberatoria.get("TestoAccetto"), (String)liberatoria.get("TestoNonAccetto"), true, idVoceLiberatoria);
            liberatoriaContainer.addView(liberatoriaLayout);
        }
        // usi potrebbe essere null
        if(usi != null) {
            Iterator<HashMap> i = usi.iterator();
            while(i.hasNext()) {
                HashMap uso = i.next();
                idVoceLiberatoria = (String) uso.get("Id");
                // Uses are flagged false, so their accept buttons are tagged with the use id and
                // collected for the result.
                liberatoriaLayout = createElementLiberatoria((String)uso.get("Contenuto"), (String) uso.get("TestoAccetto"), (String) uso.get("TestoNonAccetto"), false, idVoceLiberatoria);
                liberatoriaContainer.addView(liberatoriaLayout);
            }
        }

        // The button is created after all items so it is added last in the container.
        invioBtn = new Button(this);
        LinearLayout.LayoutParams senderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = (int)getResources().getDimension(R.dimen.normal_item_padding);
        senderParams.setMargins(padding, padding, padding, padding);
        invioBtn.setLayoutParams(senderParams);
        invioBtn.setText(R.string.send_button);
        invioBtn.setTextColor(getResources().getColor(R.color.grigione));
        invioBtn.setBackgroundColor(verdino);
        invioBtn.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View v) {


                                            Intent oldIntent = getIntent();
                                            String aggiunta = oldIntent.getStringExtra("aggiunta");
                                            String textModulo = "";

                                            for(RadioButton b : bottoniAccetto)
                                                if(b.isChecked())
                                                    textModulo += b.getTag() + ",";

                                            // Drops the trailing comma: with accepted uses tagged
                                            // "12" and "15", textModulo is "12,15," and the suffix
                                            // becomes "&_USI_ACCETTATI=12,15"; with none accepted,
                                            // aggiunta is returned unchanged.
                                            aggiunta = !("".equals(textModulo)) ?
                                                    aggiunta + "&_USI_ACCETTATI=" + textModulo.substring(0, textModulo.length() - 1) : aggiunta;

                                            oldIntent.putExtra("aggiunta", aggiunta);
                                            // The flag is read with a default of true and written
                                            // back, so the result always carries it explicitly.
                                            boolean nuovaRegistrazione = oldIntent.getBooleanExtra("nuovaRegistrazione", true);
                                            oldIntent.putExtra("nuovaRegistrazione", nuovaRegistrazione);

                                            // The launching Intent itself, now holding the updated
                                            // extras, is handed back to the caller.
                                            setResult(Activity.RESULT_OK, oldIntent);
                                            finish();

                                        }
                                    }
        );

        // setOnClickListener makes a view clickable, so the button is switched off here
        // afterwards; the radio listener switches it back on.
        invioBtn.setClickable(false);
        liberatoriaContainer.addView(invioBtn);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves like the back key, leaving without setting an OK
                // result.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one vertical block with HTML text and a two-button radio group, registers the group
     * in bottoniUsi, and records the accept button either as liberatoriaAccettata or, tagged with
     * idVoceLiberatoria, in bottoniAccetto.
     */
    private LinearLayout createElementLiberatoria(String titoloContenuto, String titoloTA, String titoloTNA, boolean isLiberatoiora, String idVoceLiberatoria) {
        LinearLayout.LayoutParams parametri = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout template = new LinearLayout(this);
        int padding = (int)getResources().getDimension(R.dimen.normal_item_padding);
        float textSize = getResources().getDimension(R.dimen.testo_medio);

        template.setPadding(padding, padding, padding, padding);
        template.setOrientation(LinearLayout.VERTICAL);
        template.setLayoutParams(parametri);
        TextView contenuto = new TextView(this);

        contenuto.setLayoutParams(parametri);
        contenuto.setText(Html.fromHtml(titoloContenuto));
        contenuto.setTextColor(getResources().getColor(R.color.neretto));
        contenuto.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        RadioGroup radioGroup = new RadioGroup(this);

        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // bla stays true only if every registered group has a checked button; -1
                        // means no button is selected.
                        boolean bla = true;

                        for (RadioGroup g : bottoniUsi)
                            if (g.getCheckedRadioButtonId() == -1)
                                bla = false;

                        // Declining a use still counts as an answer, but the main release must be
                        // accepted; without a main release, liberatoriaAccettata is null and the
                        // button stays off.
                        if(!bla || liberatoriaAccettata == null || !liberatoriaAccettata.isChecked())
                        {
                            invioBtn.setClickable(false);
                            // grigino text marks the disabled state, verdone the enabled one.
                            invioBtn.setTextColor(getResources().getColor(R.color.grigino));
                        }
                        else if(invioBtn != null)
                        {
                            invioBtn.setClickable(true);
                            invioBtn.setTextColor(verdone);
                        }

                    }
                }
        );

        RadioButton texto1 = new RadioButton(this);
        texto1.setText(titoloTA);
        texto1.setTextColor(getResources().getColor(R.color.neretto));

        RadioButton texto2 = new RadioButton(this);
        texto2.setText(titoloTNA);
        texto2.setTextColor(getResources().getColor(R.color.neretto));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
             // The negated attribute matches the unchecked state, so unchecked radios use neretto
             // and checked ones verdone.
             ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                    		getResources().getColor(R.color.neretto), 
							verdone
                    }
            );
            texto1.setButtonTintList(colorStateList);
            texto2.setButtonTintList(colorStateList);
        }// setButtonTintList disponibile solo da Lollipop
        // texto1 is added first, so the accept option always comes before the decline option.
        radioGroup.addView(texto1);
        radioGroup.addView(texto2);

        if(isLiberatoiora)
            liberatoriaAccettata = texto1;
        else {
            texto1.setTag(idVoceLiberatoria);
            bottoniAccetto.add(texto1);
        }

        bottoniUsi.add(radioGroup);

        template.addView(contenuto);
        template.addView(radioGroup);
        return template;
    }

}
