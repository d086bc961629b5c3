/*
 * Backs a search-results list that shows notes, sessions, talks, people, tags and rooms as one
 * flat list, with a coloured header row before each group that has items. The constructor turns
 * null lists into empty ones and records how many rows each group takes: its items plus one
 * header, or zero when the group is empty. getView compares the position with these running
 * totals, from the last group back to the first, to choose between a header and one of the riempi*
 * methods that fill a row. Each item row gets a "kind id" string tag, because getItem and
 * getItemId return no data. Tag colour strips, speaker details and photos are loaded through
 * TCDBHelper and FileFinder while each row is built.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.beans.ViewRelazioniTagBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.utils.FontManager;

import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TrovatiAdapter extends BaseAdapter {

    private ArrayList<PersoneBean> persone;
    /**
     * Chooses the "favourite" labels instead of the plain ones for the sessions and talks headers.
     */
    private final Boolean isPreferiti;
    private ArrayList<SessioniBean> sessioni;
    private ArrayList<RelazioniBean> relazioni;
    private ArrayList<TagBean> tags;
    private ArrayList<SaleBean> sale;
    /**
     * Notes are SessioniBean rows whose note text is shown as the row title.
     */
    private ArrayList<SessioniBean> note;


    private Context context;
    private Format timeFormat;
    /**
     * Reads the stored talk time strings, which have the pattern dd/MM/yyyy HH:mm:ss; timeFormat
     * then prints them in the device's time style.
     */
    private DateFormat parseFormat;
    private DateFormat dateFormat;
    /**
     * Row counts per group, fixed when the adapter is built; getView and the fill methods subtract
     * them to turn a list position into an index within one group.
     */
    int sizeSessioni, sizeNote, sizeRelazioni, sizePersone, sizeTags, sizeSale;

    private final GestoreRelazioniPreferite gestoreRelazioniPreferite;

    private final SharedPreferences prefs;
    private final String idEvento;
    /**
     * Event colour, used for header backgrounds and for tinting the bookmark icons.
     */
    private final int coloreTesti;

    /**
     * Any null list becomes an empty list, so every size check and get() below can assume a
     * non-null list.
     */
    public TrovatiAdapter(Context mContext, Boolean aIsPreferiti, ArrayList<SessioniBean> aNote, ArrayList<SessioniBean> aSessioni, ArrayList<RelazioniBean> aRelazioni, ArrayList<PersoneBean> aPersone, ArrayList<TagBean> aTags, ArrayList<SaleBean> aSale) {
        this.persone = aPersone == null ? new ArrayList<PersoneBean>() : aPersone;
        this.sessioni = aSessioni == null ? new ArrayList<SessioniBean>() : aSessioni;
        this.relazioni = aRelazioni == null ? new ArrayList<RelazioniBean>() : aRelazioni;
        this.tags = aTags == null ? new ArrayList<TagBean>() : aTags;
        this.sale = aSale == null ? new ArrayList<SaleBean>() : aSale;
        this.note = aNote == null ? new ArrayList<SessioniBean>() : aNote;

        context = mContext;
        timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        dateFormat = android.text.format.DateFormat.getDateFormat(mContext);

        // A group with 3 items takes 4 rows (header plus items), and an empty group takes 0 rows,
        // so it shows no header at all.
        sizeSessioni = sessioni.size() != 0 ? sessioni.size() + 1 : 0;
        sizeNote = note.size() != 0 ? note.size() + 1 : 0;
        sizeRelazioni = relazioni.size() != 0 ? relazioni.size() + 1 : 0;
        sizePersone = persone.size() != 0 ? persone.size() + 1 : 0;
        sizeTags = tags.size() != 0 ? tags.size() + 1 : 0;
        sizeSale = sale.size() != 0 ? sale.size() + 1 : 0;

        this.gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);

        // Accediamo alle preference
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // With no event stored, the id is the empty string and the colour key becomes the bare
        // prefix.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The event's own colour is used if it is stored, then the "appMULTI" colour, then 0.
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + "appMULTI", 0));
        this.isPreferiti = aIsPreferiti;
    }

    /**
     * Recomputes each group's rows from the current list sizes with the same header-plus-items
     * rule, rather than reading the fields stored by the constructor.
     */
    public int getCount() {
        int sizeSessioni = sessioni.size() != 0 ? sessioni.size() + 1 : 0;
        int sizeNote = note.size() != 0 ? note.size() + 1 : 0;
        int sizeRelazioni = relazioni.size() != 0 ? relazioni.size() + 1 : 0;
        int sizePersone = persone.size() != 0 ? persone.size() + 1 : 0;
        int sizeTags = tags.size() != 0 ? tags.size() + 1 : 0;
        int sizeSale = sale.size() != 0 ? sale.size() + 1 : 0;

        return sizeNote + sizeSessioni + sizeRelazioni + sizePersone + sizeTags + sizeSale;
    }

    /**
     * Rows carry no item object; callers identify a row from the "kind id" tag set on its view.
     */
    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Groups are laid out in the order notes, sessions, talks, people, tags, rooms. For example,
     * with 2 notes, 3 sessions, no talks, 1 person, no tags and 2 rooms, the sizes are 3, 4, 0, 2,
     * 0, 3: position 0 is the notes header, positions 4–6 are sessions, 7 is the people header and
     * 9 is the rooms header. A new view is inflated on every call, so tag strips added to a row
     * never pile up on a reused view.
     */
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = null;
        // The group tests run from last to first, so when groups are empty and two totals are
        // equal, the later group wins. In the example above, position 9 equals both the tags total
        // and the rooms total, and it becomes the rooms header.
        if (position > sizeNote + sizeSessioni + sizeRelazioni + sizePersone + sizeTags) {
            layout = inflater.inflate(
                    android.R.layout.simple_list_item_1, parent, false);
            riempiSala(layout, position);
        } else if (position == sizeNote + sizeSessioni + sizeRelazioni + sizePersone + sizeTags) {
            layout = riempiTitolo(context.getResources().getString(
                    R.string.sale));
        } else if (position > sizeNote + sizeSessioni + sizeRelazioni + sizePersone) {
            layout = inflater.inflate(
                    R.layout.tag_item_list_item, parent, false);
            riempiTag(layout, position);
        } else if (position == sizeNote + sizeSessioni + sizeRelazioni + sizePersone) {
            layout = riempiTitolo(context.getResources().getString(
                    R.string.tags));
        } else if (position > sizeNote + sizeSessioni + sizeRelazioni) {
            layout = inflater.inflate(
                    R.layout.relatore_nuovo_list_item, parent, false);
            riempiPersona(layout, position);
        } else if (position == sizeNote + sizeSessioni + sizeRelazioni) {
            layout = riempiTitolo(context.getResources().getString(
                    R.string.persone));
        } else if (position > sizeNote + sizeSessioni) {
            layout = inflater.inflate(
                    R.layout.relazione_nuova_list_item, parent, false);
            riempiRelazione(layout, position);
        } else if (position == sizeNote + sizeSessioni) {
            layout = riempiTitolo(context.getResources().getString(
                    isPreferiti ? R.string.relazioni_preferite : R.string.relazioni));
        } else if (position > sizeNote) {
            layout = inflater.inflate(
                    R.layout.programma_nuovo_sessione_item_view, parent, false);
            riempiSessione(layout, position);
        } else if (position == sizeNote) {
            layout = riempiTitolo(context.getResources().getString(
                    isPreferiti ? R.string.sessioni_preferite : R.string.sessioni));
        } else if (position == 0) {
            layout = riempiTitolo(context.getResources().getString(
                    R.string.note));
        } else {
            layout = inflater.inflate(
                    R.layout.programma_nuovo_nota_item_view, parent, false);
            riempiNota(layout, position);
        }

        return layout;
    }

    /**
     * Headers are plain TextViews made in code, with a 40px left inset; the text colour comes from
     * SessioneDettaglioAdapter.getTextColor applied to the event colour.
     */
    private TextView riempiTitolo(String titolo) {
        TextView testo = new TextView(context);
        testo.setText(titolo);
        testo.setBackgroundColor(coloreTesti);
        testo.setTextColor(SessioneDettaglioAdapter.getTextColor(coloreTesti));
        testo.setPadding(40, 0, 0, 0);
        return testo;
    }


    /**
     * Position 0 is the notes header, so note i sits at position i+1.
     */
    private void riempiNota(View view, int position) {
        SessioniBean sessione = note.get(position - 1);
        view.setTag("sessioni " + sessione.get_ID_SESSIONE());
        if (sessione != null) {
            TextView titolo = (TextView) view.findViewById(R.id.titolo_sessione);
            // The note text is shown on a single line, cut with an ellipsis; the session title is
            // shown underneath as info.
            titolo.setMaxLines(1);
            titolo.setEllipsize(TextUtils.TruncateAt.END);
            titolo.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_NOTE()));
            TextView info = (TextView) view.findViewById(R.id.info_sessione);
            info.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));
        }

        // Looks up the tags of this session for the current event; each tag adds one coloured
        // strip to the row's tags container.
        ViewSessioniTagBean b = new ViewSessioniTagBean();
        b.set_ID_EVENTO(idEvento);
        b.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());

        ArrayList<BeanInterface> result = TCDBHelper.getInstance(context).getDatas(b);
        if (result.size() > 0) {
            LinearLayout lTags = (LinearLayout) view.findViewById(R.id.tags);
            for (BeanInterface b1 : result) {
                TextView tv = new TextView(context);
                ViewSessioniTagBean b2 = (ViewSessioniTagBean) b1;
                // A tag with no colour gives a transparent strip. Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                int backColor = (b2.get_V_COLORE() != null) ? Color.parseColor(b2.get_V_COLORE()) : Color.TRANSPARENT;
                tv.setBackgroundColor(backColor);
                tv.setPadding(15, 0, 0, 0);
                // Every strip gets layout weight 1, so all strips share the container's space
                // equally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                tv.setLayoutParams(params);
                lTags.addView(tv);
            }
        }
    }
    /**
     * Skips the note rows and this group's header; with 2 notes (sizeNote 3), position 4 maps to
     * session 0.
     */
    private void riempiSessione(View view, int position) {
        SessioniBean sessione = sessioni.get(position - 1 - sizeNote);
        view.setTag("sessioni " + sessione.get_ID_SESSIONE());
        if (sessione != null) {
            TextView titolo = (TextView) view.findViewById(R.id.titolo_sessione);
            titolo.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));
            TextView info = (TextView) view.findViewById(R.id.info_sessione);
            info.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_NOME_SALA()));
            // The online-proceedings and abstract icons are shown only when their flag is exactly
            // "1"; null or any other value hides them.
            int attoOnline = sessione.get_V_F_DOCUMENTI() != null && sessione.get_V_F_DOCUMENTI().equals("1") ? View.VISIBLE : View.GONE;
            ((ImageView) view.findViewById(R.id.icona_attionline)).setVisibility(attoOnline);
            int abstractVisible = sessione.get_V_F_ABSTRACT() != null && sessione.get_V_F_ABSTRACT().equals("1") ? View.VISIBLE : View.GONE;
            ((ImageView) view.findViewById(R.id.icona_abstract)).setVisibility(abstractVisible);
        }

        ViewSessioniTagBean b = new ViewSessioniTagBean();
        b.set_ID_EVENTO(idEvento);
        b.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());

        ArrayList<BeanInterface> result = TCDBHelper.getInstance(context).getDatas(b);
        if (result.size() > 0) {
            LinearLayout lTags = (LinearLayout) view.findViewById(R.id.tags);
            for (BeanInterface b1 : result) {
                TextView tv = new TextView(context);
                ViewSessioniTagBean b2 = (ViewSessioniTagBean) b1;
                int backColor = (b2.get_V_COLORE() != null) ? Color.parseColor(b2.get_V_COLORE()) : Color.TRANSPARENT;
                tv.setBackgroundColor(backColor);
                tv.setPadding(15, 0, 0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                tv.setLayoutParams(params);
                lTags.addView(tv);
            }
        }
    }

    private void riempiRelazione(View view, int position) {
        // Skips the note and session rows plus the talks header; with sizeNote 3 and sizeSessioni
        // 4, position 8 maps to talk 0.
        final RelazioniBean relazione = relazioni.get(position - 1 - sizeSessioni - sizeNote);
        view.setTag("relazioni " + relazione.get_ID_RELAZIONE());
        String titolo = relazione.get_TITOLO();
        TextView titoloView = (TextView) view.findViewById(R.id.titolo_relazione);
        titoloView.setText(ProgrammaNuovoSessioniAdapter.formatString(titolo));
        // Onda che indica se presente l'attionline
        if ("30".equals(relazione.get_F_ATTOONLINE()))
            view.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
            // Visualizzo l'icona degli abstract (se presenti)
        if (relazione.get_URL_ABSTRACT() != null)
            view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);

        // Gestione dei preferiti
        final CheckBox cbStar = (CheckBox) view.findViewById(R.id.cb_star);
        // The bookmark checkbox is optional; a layout without R.id.cb_star gets no favourite
        // handling.
        if (cbStar != null) {
            // The initial checked state comes from the stored favourites, not from the view.
            if (gestoreRelazioniPreferite.isRelazionePreferita(relazione.get_ID_RELAZIONE()))
                cbStar.setChecked(true);
            else
                cbStar.setChecked(false);
            // mutate() gives each row its own copy of the drawable, so the colour filter does not
            // spread to other users of the same resource.
            final Drawable dChecked = context.getResources().getDrawable(R.drawable.bookmark_rel_ok).mutate();
            dChecked.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
            final Drawable dAdd = context.getResources().getDrawable(R.drawable.bookmark_rel_add).mutate();
            dAdd.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
            // The bookmark icon is drawn above the checkbox; the checked and unchecked states use
            // two different drawables.
            cbStar.setCompoundDrawablesWithIntrinsicBounds(null, cbStar.isChecked() ? dChecked : dAdd, null, null);
            // Disabilito il focus della checkbox
            cbStar.setFocusable(false);
            // A focusable child inside a ListView row would stop clicks on the row itself. Each
            // click then flips the stored favourite state and swaps the icon to match.
            cbStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The decision comes from the stored state rather than cbStar.isChecked(), so
                    // the view is always brought back in line with storage.
                    if (gestoreRelazioniPreferite.isRelazionePreferita(relazione.get_ID_RELAZIONE())) {
                        gestoreRelazioniPreferite.impostaComeNonPreferita(relazione.get_ID_RELAZIONE());
                        cbStar.setChecked(false);
                        cbStar.setCompoundDrawablesWithIntrinsicBounds(null, dAdd, null, null);
                    } else {
                        gestoreRelazioniPreferite.impostaComePreferita(relazione.get_ID_RELAZIONE());
                        cbStar.setChecked(true);
                        cbStar.setCompoundDrawablesWithIntrinsicBounds(null, dChecked, null, null);
                    }
                }
            });
        }

        // Vedo chi è il main speaker e lo visualizzo
        String idMainSpeaker = relazione.get_V_MAIN_SPEAKER();
        // Without a main speaker id, the row shows no speaker name or photo.
        if (idMainSpeaker != null) {
            PersoneBean persona = new PersoneBean();
            persona.set_ID_EVENTO(idEvento);
            persona.set_ID_PERSONA(idMainSpeaker);
            ArrayList<BeanInterface> lista = TCDBHelper.getInstance(context).getDatas(persona);
            // If no row matches, the bean that was built here, holding only the event and person
            // ids, is used for the name and photo.
            if (lista != null && lista.size() > 0) {
                persona = (PersoneBean) lista.get(0);
            }
            String descrizione = persona.getDescrizioneEstesa();
            TextView tv = (TextView) view.findViewById(R.id.relatore);
            tv.setText(ProgrammaNuovoSessioniAdapter.formatString(descrizione));
            String urlImg = persona.get_URL_FOTO();
            String nomeImg = "img_" + persona.get_ID_PERSONA();
            // Local photo path, laid out as files dir / event id / PROGRAMMA / img_<person id>.
            String path = context.getFilesDir().getAbsolutePath() +
                    File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + nomeImg;

            final ImageView img = (ImageView) view.findViewById(R.id.img_relatore);
            // FileFinder is given the local path and the photo URL, and hands back a File or null;
            // the photo is shown only on a non-null result.
            FileFinder fileFinder = new FileFinder(context) {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (file != null) {
                        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                        img.setVisibility(View.VISIBLE);
                        img.setImageBitmap(bm);
                    }
                }
            };
            fileFinder.execute(path, urlImg);
        }
        // Visualizzo i tag
        ViewRelazioniTagBean b = new ViewRelazioniTagBean();
        b.set_ID_EVENTO(idEvento);
        b.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
        ArrayList<BeanInterface> lista = TCDBHelper.getInstance(context).getDatas(b);
        // Builds the talk's tag strips the same way as for sessions, but from the talk-tag view.
        if (lista.size() > 0) {
            LinearLayout lTags = (LinearLayout) view.findViewById(R.id.tags);

            for (BeanInterface b1 : lista) {
                ViewRelazioniTagBean b2 = (ViewRelazioniTagBean) b1;
                TextView tv = new TextView(context);
                int backColor = (b2.get_V_COLORE() != null) ? Color.parseColor(b2.get_V_COLORE()) : Color.TRANSPARENT;
                tv.setBackgroundColor(backColor);
                tv.setPadding(15, 0, 0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                tv.setLayoutParams(params);
                lTags.addView(tv);

            }
        }
        // Fontawesome
        TextView ora_clock = (TextView) view.findViewById(R.id.ora_clock);
        // The clock glyph uses the Font Awesome regular font loaded from assets.
        ora_clock.setTypeface(FontManager.getTypeface(context, "fonts/fa-regular-400.ttf"));

        // Scrive l'ora della relazione
        View oraRelazione = view.findViewById(R.id.ora_relazione);
        if (oraRelazione != null) {
            try {

                // The stored time is parsed with the fixed pattern and printed in the device's
                // time style. The time text and the clock icon become visible only when parsing
                // succeeds.
                Date oraRel = parseFormat.parse(relazione.get_D_ORA_RELAZIONE());
                String oraString = timeFormat.format(oraRel);
                ((TextView) oraRelazione).setText(oraString);
                oraRelazione.setVisibility(View.VISIBLE);
                ora_clock.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                // On a parse error the exception goes to ContainerActivity.handleException, and
                // the time views keep the visibility set by the layout.
                ContainerActivity.handleException(e);
            }
        }

        // Gestisco gli atti online
        if (relazione.get_URL_ATTIONLINE() != null && !"".equals(relazione.get_URL_ATTIONLINE()) && !"_#NULL#_".equals(relazione.get_URL_ATTIONLINE()))
            view.findViewById(R.id.icona_attionline).setAlpha(1f);
        else
            view.findViewById(R.id.icona_attionline).setAlpha(0.1f);

        // Gestisco gli abstract
        if (relazione.get_URL_ABSTRACT() != null && !"".equals(relazione.get_URL_ABSTRACT()) && !"_#NULL#_".equals(relazione.get_URL_ABSTRACT()))
            view.findViewById(R.id.icona_abstract).setAlpha(1f);
        else
            view.findViewById(R.id.icona_abstract).setAlpha(0.1f);

    }

    private void riempiPersona(View view, int position) {
        // Skips the note, session and talk rows plus the people header; in the class example,
        // position 8 maps to person 0.
        PersoneBean persona = persone.get(position - 1 - sizeRelazioni - sizeSessioni - sizeNote);
        view.setTag("persone " + persona.get_ID_PERSONA());
        String descrizione = persona.getDescrizioneEstesa();
        descrizione = ProgrammaNuovoSessioniAdapter.formatString(descrizione);
        TextView tv = (TextView) view.findViewById(R.id.relatore_nome);
        tv.setText(descrizione);
        String urlImg = persona.get_URL_FOTO();
        String nomeImg = "img_" + persona.get_ID_PERSONA();
        // Same photo path scheme as for the talk speaker.
        String path = context.getFilesDir().getAbsolutePath() +
                File.separator + idEvento + File.separator + "PROGRAMMA" + File.separator + nomeImg;

        final ImageView img = (ImageView) view.findViewById(R.id.relatore_img);
        FileFinder fileFinder = new FileFinder(context) {
            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (file != null) {
                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    img.setVisibility(View.VISIBLE);
                    img.setImageBitmap(bm);
                } else {
                    // Unlike the talk row, a missing photo here hides the image view completely.
                    img.setVisibility(View.GONE);
                }
            }
        };
        fileFinder.execute(path, urlImg);
        // ListaPersoneFragment.scriviListaAttivitaPersona fills the rest of the row with this
        // person's activities.
        ListaPersoneFragment.scriviListaAttivitaPersona(context, idEvento, view, persona);
    }


    private void riempiSala(View view, int position) {
        // Subtracts every earlier group and the rooms header; in the class example, position 10
        // maps to room 0. The view is simple_list_item_1, so it is cast straight to TextView.
        SaleBean sala = sale.get(position - 1 - sizeTags - sizePersone - sizeRelazioni - sizeSessioni - sizeNote);
        ((TextView) view).setText(ProgrammaNuovoSessioniAdapter.formatString(sala.get_DESCRIZIONE()));
        view.setTag("sale " + sala.get_ID_SALA());
    }

    private void riempiTag(View view, int position) {
        // The tag row layout's root view is treated as a TextView and gets the tag's colour as its
        // background.
        TagBean tag = tags.get(position - 1 - sizePersone - sizeRelazioni - sizeSessioni - sizeNote);
        TextView tv = (TextView) view;
        tv.setText(ProgrammaNuovoSessioniAdapter.formatString(tag.get_DESCRIZIONE()));
        // A tag with no colour falls back to a white background, which counts as bright, so the
        // text is black.
        int colorBack = tag.get_COLORE() != null ? Color.parseColor(tag.get_COLORE()) : Color.WHITE;
        tv.setBackgroundColor(colorBack);
        // The text colour is chosen from the background's brightness, using
        // SessioneDettaglioAdapter.isBright, so the text stays readable on any tag colour.
        int colorText = SessioneDettaglioAdapter.isBright(colorBack) ? Color.BLACK : Color.WHITE;
        tv.setTextColor(colorText);
        view.setTag("tag " + tag.get_ID_TAG());
    }
}
