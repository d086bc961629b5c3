/*
 * Searches the current event's sessions, relations, people, rooms and tags for a typed text. find
 * escapes the text to HTML entities, upper-cases it and strips whitespace. It then normalises each
 * candidate's title or description the same way and keeps those that contain the search.
 * ignoreSpecialChar reduces every entity to one letter on both sides of each comparison, so
 * accented and plain letters compare alike. The results come back as five lists in a fixed order.
 * showDialogNoRisultati is a separate helper that tells the user nothing was found.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class Searcher {


    //Ricerca, restituisce un array di array contenenti le sezioni cercate
    static ArrayList<BeanInterface>[] find(Context myContext, TCDBHelper db, String search, String categoria_tag1, String categoria_tag2) {
        // Any character escapeHtml4 turns into an entity is later reduced by ignoreSpecialChar to
        // the entity's first letter.
        search = StringEscapeUtils.escapeHtml4(search);//codifica i caratteri speciali come entità HTML

        ArrayList<BeanInterface> sessioniTrovate = new ArrayList<>();
        ArrayList<BeanInterface> relazioniTrovate = new ArrayList<>();
        ArrayList<BeanInterface> saleTrovate = new ArrayList<>();
        ArrayList<BeanInterface> personeTrovate = new ArrayList<>();
        ArrayList<BeanInterface> tagTrovati = new ArrayList<>();


        // For example, "caffè latte" escapes to "caff&egrave; latte", becomes "CAFF&EGRAVE;LATTE"
        // here, and ignoreSpecialChar then folds it to "CAFFELATTE".
        search = search.toUpperCase().replaceAll("\\s+", "");

        // With no database, all five lists come back empty.
        if (db != null) {
            //Recupero l'id dell'evento
            SharedPreferences prefs = myContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

            boolean check;
            String query;


            //RICERCA SESSIONI
            ArrayList<BeanInterface> listaSessioni = new ArrayList<>();
            SessioniBean sessioneCercata = new SessioniBean();
            sessioneCercata.setTag1(categoria_tag1);
            sessioneCercata.setTag2(categoria_tag2);
            sessioneCercata.set_ID_EVENTO(idEvento);
            // The query already limits sessions by event and the two tag categories; the title
            // match below narrows them further.
            query = sessioneCercata.createSelectByTag();
            listaSessioni = db.getDatasFromQuery(sessioneCercata, query);
            for (BeanInterface beanInterface : listaSessioni) {
                sessioneCercata = (SessioniBean) beanInterface;

                // A null title counts as empty, so it matches only an empty search, while an empty
                // search matches every session.
                check = (ignoreSpecialChar((sessioneCercata.get_TITOLO() == null ? "" : sessioneCercata.get_TITOLO()).toUpperCase().replaceAll("\\s+", ""))).contains(ignoreSpecialChar(search));

                if (check) {
                    sessioniTrovate.add(sessioneCercata);
                }
            }

            //RICERCA RELAZIONI
            RelazioniBean relazioneCercata = new RelazioniBean();
            relazioneCercata.set_ID_EVENTO(idEvento);
            // Only the event's visible relations are searched, with no tag-category filter.
            ArrayList<BeanInterface> listaRelazioni = db.getRelazioniVisibili(relazioneCercata);
            for (BeanInterface beanInterface : listaRelazioni) {
                relazioneCercata = (RelazioniBean) beanInterface;

                check = (ignoreSpecialChar((relazioneCercata.get_TITOLO() == null ? "" : relazioneCercata.get_TITOLO()).toUpperCase().replaceAll("\\s+", ""))).contains(ignoreSpecialChar(search));

                if (check) {
                    relazioniTrovate.add(relazioneCercata);
                }
            }


            //RICERCA PERSONE

            ArrayList<PersoneBean> listaEditori = ListaPersoneFragment.getPersone(db, idEvento, categoria_tag1, categoria_tag2);
            // People arrive already filtered by event and both categories.
            for (PersoneBean pers : listaEditori) {

                // Here entities are folded before upper-casing, the reverse of the other sections,
                // so a lower-case entity such as "&egrave;" becomes "e", then "E".
                check = (ignoreSpecialChar(pers.getDescrizione()).toUpperCase().replaceAll("\\s+", "")).contains(ignoreSpecialChar(search));

                if (check) {
                    personeTrovate.add(pers);
                }
            }


            //RICERCA SALE

            SaleBean salaCercata;
            SessioniBean sessSala = new SessioniBean();
            sessSala.set_ID_EVENTO(idEvento);
            sessSala.setTag1(categoria_tag1);
            sessSala.setTag2(categoria_tag2);
            // Each row of this query supplies a room id, which is resolved to its SaleBean below.
            query = sessSala.createSelectSale();
            ArrayList<BeanInterface> relazSala = db.getDatasFromQuery(sessSala, query);

            for (BeanInterface bean : relazSala) {
                sessSala = (SessioniBean) bean;
                SaleBean rr = new SaleBean();
                rr.set_ID_SALA(sessSala.get_ID_SALA());
                rr.set_ID_EVENTO(idEvento);
                ArrayList<BeanInterface> salaArray = db.getDatas(rr);

                if (salaArray != null && salaArray.size() > 0) {
                    salaCercata = (SaleBean) salaArray.get(0);
                } else {
                    // With no stored room, the probe bean holding only the room and event ids is
                    // checked instead, and it is skipped if its description is null.
                    salaCercata = rr;
                }

                if (salaCercata.get_DESCRIZIONE() != null) {

                    check = ignoreSpecialChar(salaCercata.get_DESCRIZIONE().toUpperCase().replaceAll("\\s+", ""))
                            .contains(ignoreSpecialChar(search));

                    if (check) {
                        saleTrovate.add(salaCercata);
                    }
                }
            }


            //RICERCA TAG
            if (categoria_tag1 == null || "".equals(categoria_tag1) || categoria_tag2 == null || "".equals(categoria_tag2)) {
                TagBean tagCercato;
                tagCercato = new TagBean();
                // Tag1 is used when set, otherwise tag2, so with tag1 empty and tag2 "X" the tags
                // of "X" are listed.
                categoria_tag1 = categoria_tag1 == null || "".equals(categoria_tag1) ? categoria_tag2 : categoria_tag1;
                query = tagCercato.createSelectTag(categoria_tag1);
                ArrayList<BeanInterface> listaTag = db.getDatasFromQuery(tagCercato, query);

                for (BeanInterface beanInterface : listaTag) {
                    tagCercato = (TagBean) beanInterface;
                    if (tagCercato.get_DESCRIZIONE() != null) {

                        check = ignoreSpecialChar(tagCercato.get_DESCRIZIONE().toUpperCase().replaceAll("\\s+", ""))
                                .contains(ignoreSpecialChar(search));

                        if (check) {
                            tagTrovati.add(tagCercato);
                        }
                    }
                }
            }
        }
        // Callers index this array by position: sessions, relations, rooms, people, tags.
        return new ArrayList[]{sessioniTrovate, relazioniTrovate, saleTrovate, personeTrovate, tagTrovati};
    }


    //Sostituisce ogni entità HTML (&...;) con il suo primo carattere
    public static String ignoreSpecialChar(String sentence) {
        // A match runs from an ampersand to the next semicolon with no ampersand in between, and
        // it is replaced by its second character, so "&EGRAVE;" gives "E", "&AMP;" gives "A" and
        // "&;" gives ";".
        Pattern regex = Pattern.compile("&[^&]*;");
        Matcher m = regex.matcher(sentence);
        String segment = "";
        while (m.find()) {
            segment = m.group();
            // String.replace swaps every copy of the segment at once, while the matcher keeps
            // scanning the unchanged input, so a later repeat of the same entity finds nothing
            // left to replace.
            sentence = sentence.replace(segment,segment.substring(1,2));
        }
        return sentence;
    }



    public static void showDialogNoRisultati(final Context myContext) {
        // myContext must be able to show a window, such as an Activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myContext);
        alertDialog.setTitle(myContext.getResources().getString(R.string.norisultatiricerca));
        alertDialog.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.cancel();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

}
