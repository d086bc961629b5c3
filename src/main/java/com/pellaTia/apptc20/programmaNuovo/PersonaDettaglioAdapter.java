/*
 * Builds the list rows for one person's detail screen, within the event id stored in shared
 * preferences. The constructor loads the person's sessions and relations from TCDBHelper once,
 * groups the sessions by person type and precomputes the adapter position of each group heading.
 * getCount and getView then lay out the rows in this order: the person header at position 0, each
 * session group (a heading followed by its sessions), a relations heading, and then the relations.
 * Each row is built fresh and filled by riempiIntestazione, riempiSessione or riempiRelazione,
 * which run further database queries per row and load photos through FileFinder callbacks.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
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
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewRelazioniTagBean;
import com.pellaTia.apptc20.beans.ViewSessioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.utils.FontManager;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Adapter del dettaglio di una persona: intestazione, sessioni raggruppate
 * per tipo e relazioni
 */
public class PersonaDettaglioAdapter extends BaseAdapter {

  private Context context;
  private ArrayList<BeanInterface> listaRel;
  /**
   * Sessions keyed by their ID_TIPO_PERSONA value; it stays null when the person has no sessions,
   * and mappaSesSize then stays null too.
   */
  private HashMap<String, ArrayList<ViewSessioniPersoneBean>> listaSes;
  /**
   * Maps the adapter position of each session group heading to {type key, type description}; the
   * positions between two keys belong to the sessions of the earlier group.
   */
  private LinkedHashMap<Integer, String[]> mappaSesSize;
  /**
   * Number of rows taken by all session groups, headings included; 0 when there are no sessions.
   */
  private int listaSesSize = 0;
  private String idPersona;
  private GestoreRelazioniPreferite gestoreRelazioniPreferite;
  private final SharedPreferences prefs;
  private final String idEvento;
  /**
   * Event colour, used as the header background and to tint the favourite star.
   */
  private final int coloreTesti;
  private DateFormat timeFormat;
  private DateFormat dateFormat;
  /**
   * Parses stored relation times, which timeFormat then renders in the device's time format.
   */
  private SimpleDateFormat parseFormat;

  /**
   * Costruttore per il dettaglio di una persona
   */
  public PersonaDettaglioAdapter(Context context,
      String id_persona) {
    super();
    this.context = context;
    prefs = this.context.getSharedPreferences("com.pellaTia.apptc20",
        Context.MODE_PRIVATE);
    // Every query below is filtered by this event id; when no id is stored, the empty string is
    // used.
    idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

    ViewRelazioniPersoneBean rel_bean = new ViewRelazioniPersoneBean();
    rel_bean.set_ID_EVENTO(idEvento);
    rel_bean.set_ID_PERSONA(id_persona);
    listaRel = TCDBHelper.getInstance(this.context).getDatas(rel_bean);

    ViewSessioniPersoneBean ses_bean = new ViewSessioniPersoneBean();
    ses_bean.set_ID_EVENTO(idEvento);
    ses_bean.set_ID_PERSONA(id_persona);
    ArrayList<BeanInterface> sesList = TCDBHelper.getInstance(this.context)
        .getDatas(ses_bean);
    listaSes = null;
    // Groups sessions by person type; the same list object is fetched, extended and put back, so
    // put only changes the map for the first session of a type.
    for (BeanInterface bean : sesList) {
      ViewSessioniPersoneBean ses_bean_loop = (ViewSessioniPersoneBean) bean;
      if (listaSes == null) {
        listaSes = new HashMap<String, ArrayList<ViewSessioniPersoneBean>>();
      }
      ArrayList<ViewSessioniPersoneBean> new_list = listaSes
          .get(ses_bean_loop.get_ID_TIPO_PERSONA());
      if (new_list == null) {
        new_list = new ArrayList<ViewSessioniPersoneBean>();
      }
      new_list.add(ses_bean_loop);
      listaSes.put(ses_bean_loop.get_ID_TIPO_PERSONA(), new_list);
    }

    // Position 0 is the person header, so the first group heading is at 1 and each group takes its
    // size plus one rows. For groups of 2 and 3 sessions, the headings land at 1 and 4 and the
    // sessions at 2-3 and 5-7; index ends at 8, so listaSesSize is 7. Group order follows the
    // HashMap's iteration order.
    if (listaSes != null) {
      mappaSesSize = new LinkedHashMap<Integer, String[]>();
      int index = 1;
      for (String tipo : listaSes.keySet()) {
        String[] strings = new String[2];
        strings[0] = tipo;
        strings[1] = "";
        if (listaSes.get(tipo).size() > 0) {
          strings[1] = listaSes.get(tipo).get(0).get_V_DESCRIZIONE_TIPO();
        }
        mappaSesSize.put(index, strings);
        int temp = listaSes.get(tipo).size() + 1;
        index += temp;
      }
      listaSesSize = index - 1;
    }

    this.idPersona = id_persona;
    gestoreRelazioniPreferite = new GestoreRelazioniPreferite(this.context);

    // Uses the event-specific colour, falling back to the shared multi-event colour and then to 0.
    coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
        prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));

    timeFormat = android.text.format.DateFormat
        .getTimeFormat(this.context);
    dateFormat = android.text.format.DateFormat
        .getDateFormat(this.context);
    parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.Adapter#getCount()
   */
  public int getCount() {
    // Counts the header, all session rows, one relations heading only when there is at least one
    // relation, and the relations themselves: with 7 session rows and 3 relations that is
    // 1+7+1+3=12. When listaRel is null, only the header is counted.
    if (listaRel != null)
      return (1
          + (listaSesSize)
          + (listaRel == null || listaRel.size() <= 0 ? 0 : 1)
          + listaRel.size());
    else
      return 1;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.Adapter#getItem(int)
   */
  public Object getItem(int position) {
    // Rows are built directly in getView, so no item object or id is exposed.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.Adapter#getItemId(int)
   */
  public long getItemId(int position) {
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.Adapter#getView(int, android.view.View,
   * android.view.ViewGroup)
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    // convertView is not reused; every call builds a new row, so tag strips added later never pile
    // up on a recycled view.
    View view = null;
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Group headings are matched before session rows because both lie below listaSesSize + 1. The
    // listaSesSize > 0 test comes first so that the null mappaSesSize of a person without sessions
    // is never read.
    if (position == 0) {
      view = inflater.inflate(R.layout.relatore_intestazione, parent, false);
      riempiIntestazione(view);
    } else if (listaSesSize > 0 && mappaSesSize.get(position) != null) {
      view = new TextView(context);
      ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
          context.getResources().getDimension(R.dimen.testo_medio));
      ((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
      ((TextView) view).setText(Html
          .fromHtml(mappaSesSize.get(position)[1]).toString());
      ((TextView) view).setTextColor(context.getResources().getColor(
          R.color.neretto));
    } else if (position < listaSesSize + 1) {
      view = inflater.inflate(R.layout.programma_nuovo_sessione_item_view,
          parent, false);
      riempiElemento(view, position, "sessione");
    } else if (position == listaSesSize + 1) {
      // The row right after the session block is the relations heading.
      view = new TextView(context);
      ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
          context.getResources().getDimension(R.dimen.testo_medio));
      ((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
      ((TextView) view).setText(Html
          .fromHtml(
              context.getResources().getString(R.string.relatore))
          .toString());
      ((TextView) view).setTextColor(context.getResources().getColor(
          R.color.neretto));
    } else if (position > listaSesSize + 1) {
      // Relation rows start two past the session block, after the person header and the relations
      // heading, so with listaSesSize 7, position 9 maps to listaRel index 0.
      view = inflater.inflate(R.layout.relazione_nuova_list_item, parent,
          false);
      riempiElemento(view, position - 2 - listaSesSize, "relazione");
    }

    return view;
  }

  /**
   * Looks the person up again by event and id, keeping the bare query bean when nothing is found,
   * then fills the title and photo and applies the event colour.
   */
  private void riempiIntestazione(View v) {
    PersoneBean pers_bean = new PersoneBean();
    pers_bean.set_ID_EVENTO(idEvento);
    pers_bean.set_ID_PERSONA(idPersona);
    ArrayList<BeanInterface> listaPersone = TCDBHelper.getInstance(
        context).getDatas(pers_bean);
    if (listaPersone != null && listaPersone.size() > 0)
      pers_bean = (PersoneBean) listaPersone.get(0);
    TextView titoloPers = (TextView) v.findViewById(R.id.sessione_titolo);
    titoloPers.setText(Html.fromHtml(
        ProgrammaNuovoSessioniAdapter.formatString(pers_bean.getDescrizione())).toString());

    // The photo is looked for under files/<event>/PROGRAMMA/img_<personId>, with the URL passed to
    // FileFinder as the second argument; the ImageView becomes visible and gets the bitmap only
    // when a file comes back.
    String url_foto = pers_bean.get_URL_FOTO();
    String nome_img = "img_" + pers_bean.get_ID_PERSONA();
    final String percorso_img = context.getFilesDir().getAbsolutePath()
        + File.separator + idEvento + File.separator + "PROGRAMMA";
    final ImageView img = (ImageView) v.findViewById(R.id.rel_foto);
    if (img != null) {
      FileFinder ffimg = new FileFinder(context) {
        @Override
        protected void onPostExecute(File result) {
          super.onPostExecute(result);
          if (result != null) {
            Bitmap bMap = BitmapFactory.decodeFile(result.getAbsolutePath());
            img.setVisibility(View.VISIBLE);
            img.setImageBitmap(bMap);
          }
        }
      };
      ffimg.execute(percorso_img + File.separator + nome_img, url_foto);
    }

    LinearLayout pers_details = (LinearLayout) v
        .findViewById(R.id.relazione_details);
    int color = coloreTesti;
    pers_details.setBackgroundColor(color);
    // Only direct children whose class is exactly TextView are recoloured, so subclasses such as
    // Button are skipped. Text is black on bright backgrounds and white otherwise, so the default
    // colour 0 gives white text.
    for (int i = 0; i < pers_details.getChildCount(); i++) {
      View child = pers_details.getChildAt(i);
      if (child.getClass().equals(TextView.class)) {
        int color_text = Color.BLACK;
        if (!isBright(color))
          color_text = Color.WHITE;
        ((TextView) child).setTextColor(color_text);
      }
    }
  }

  /**
   * Dispatches on the row kind; for "relazione" position is already the index into listaRel, while
   * for "sessione" it is the raw adapter position.
   */
  private void riempiElemento(View v, int position, String tipo) {
    if ("relazione".equals(tipo)) {
      riempiRelazione(v, position);
    }
    if ("sessione".equals(tipo)) {
      riempiSessione(v, position);
    }
  }

  /**
   * Finds the session for an adapter position by walking back to the nearest group heading. With
   * headings at 1 and 4, position 6 stops at 4, so the session is index 6-4-1=1 of that group. The
   * walk ends because session rows start at 2 and key 1 always exists when there are sessions.
   */
  private void riempiSessione(View v, int position) {

    // risale fino all'intestazione del gruppo a cui appartiene la posizione
    int mapPos = position;
    Set<Integer> keys = mappaSesSize.keySet();
    while (!keys.contains(mapPos)) {
      mapPos--;
    }

    String tipo = mappaSesSize.get(mapPos)[0];
    ViewSessioniPersoneBean ses = listaSes.get(tipo).get(position - mapPos - 1);
    // The row tag carries the session id in the form "sessioni <id>".
    v.setTag("sessioni " + ses.get_ID_SESSIONE());
    if (ses != null) {

      TextView textView = (TextView) v.findViewById(R.id.titolo_sessione);
      textView.setText(Html.fromHtml(
          ProgrammaNuovoSessioniAdapter.formatString(ses.get_V_TITOLO())).toString());
      textView = (TextView) v.findViewById(R.id.info_sessione);
      textView.setText(Html.fromHtml(
          ProgrammaNuovoSessioniAdapter.formatString(ses.get_V_NOME_SALA())).toString());
      ImageView icona = (ImageView) v.findViewById(R.id.icona_attionline);
      int visibility = View.GONE;
      // The documents and abstract icons are shown only when the matching flag is exactly "1".
      if (ses.get_V_F_DOCUMENTI() != null
          && ses.get_V_F_DOCUMENTI().equals("1"))
        visibility = View.VISIBLE;
      icona.setVisibility(visibility);
      icona = (ImageView) v.findViewById(R.id.icona_abstract);
      visibility = View.GONE;
      if (ses.get_V_F_ABSTRACT() != null && ses.get_V_F_ABSTRACT().equals("1"))
        visibility = View.VISIBLE;
      icona.setVisibility(visibility);
    }

    // Each session tag becomes an empty coloured strip of equal weight inside the tags layout.
    ViewSessioniTagBean stbean = new ViewSessioniTagBean();
    stbean.set_ID_EVENTO(idEvento);
    stbean.set_V_ID_SESSIONE(ses.get_ID_SESSIONE());
    ArrayList<BeanInterface> tagsList = TCDBHelper.getInstance(context)
        .getDatas(stbean);
    if (tagsList.size() > 0) {
      LinearLayout tagsLayout = (LinearLayout) v.findViewById(R.id.tags);
      for (BeanInterface tag : tagsList) {
        ViewSessioniTagBean tagSes = (ViewSessioniTagBean) tag;
        // Skips the tag whose stored description is exactly this HTML-escaped text, trailing space
        // included.
        if ("Q&amp;A ".equals(tagSes.get_V_DESCRIZIONE()))
          continue;
        TextView tv = new TextView(context);
        String colore = tagSes.get_V_COLORE();
        // A missing or empty colour gives 0, a fully transparent background; any other value must
        // be a format Color.parseColor accepts, or it throws.
        tv.setBackgroundColor(colore == null || "".equals(colore) ? 0x000
            : Color.parseColor(colore));
        tv.setPadding(15, 0, 0, 0);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.weight = 1;
        tv.setLayoutParams(lparams);
        tagsLayout.addView(tv);
      }
    }
  }

  /**
   * Fills a relation row; position is the index into listaRel.
   */
  private void riempiRelazione(View v, int position) {
    final ViewRelazioniPersoneBean relazioni_bean = (ViewRelazioniPersoneBean) listaRel.get(position);
    v.setTag("relazioni " + relazioni_bean.get_ID_RELAZIONE());

    String titoloRel = relazioni_bean.get_V_TITOLO();
    TextView title = (TextView) v.findViewById(R.id.titolo_relazione);
    title.setText(Html.fromHtml(
        ProgrammaNuovoSessioniAdapter.formatString(titoloRel)).toString());

    // Each icon is fully opaque when its field holds a real value, and faded to 10% when the field
    // is null, empty or the "_#NULL#_" marker.
    if (relazioni_bean.get_V_F_ATTIONLINE() != null
        && !"".equals(relazioni_bean.get_V_F_ATTIONLINE())
        && !"_#NULL#_".equals(relazioni_bean.get_V_F_ATTIONLINE())) {
      v.findViewById(R.id.icona_attionline).setAlpha(1f);
    } else {
      v.findViewById(R.id.icona_attionline).setAlpha(0.1f);
    }

    if (relazioni_bean.get_V_URL_ABSTRACT() != null
        && !"".equals(relazioni_bean.get_V_URL_ABSTRACT())
        && !"_#NULL#_".equals(relazioni_bean.get_V_URL_ABSTRACT())) {
      v.findViewById(R.id.icona_abstract).setAlpha(1f);
    } else {
      v.findViewById(R.id.icona_abstract).setAlpha(0.1f);
    }

    final CheckBox cbStar = (CheckBox) v.findViewById(R.id.cb_star);
    // Two star images are prepared per row: a gray one for relations that are not favourites and
    // one tinted with the event colour for favourites.
    final Drawable grayStar = context.getResources()
        .getDrawable(R.drawable.bookmark_rel_add)
        .getConstantState().newDrawable();
    grayStar.setColorFilter(context.getResources().getColor(
        android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
    final Drawable colorStar = context.getResources()
        .getDrawable(R.drawable.bookmark_rel_ok)
        .getConstantState().newDrawable();
    colorStar.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
    if (cbStar != null) {
      if (gestoreRelazioniPreferite.isRelazionePreferita(relazioni_bean
          .get_ID_RELAZIONE())) {
        cbStar.setChecked(true);
        cbStar.setCompoundDrawablesWithIntrinsicBounds(null, colorStar, null, null);
      } else {
        cbStar.setChecked(false);
        cbStar.setCompoundDrawablesWithIntrinsicBounds(null, grayStar, null, null);
      }
      // Keeping the checkbox unfocusable lets the list row itself still receive item clicks.
      cbStar.setFocusable(false);
      cbStar.setOnClickListener(new View.OnClickListener() {
        // Reads the favourite state again at click time instead of trusting the checkbox, flips it
        // in GestoreRelazioniPreferite, then mirrors it on the checkbox and its star.
        public void onClick(View changedV) {
          if (gestoreRelazioniPreferite.isRelazionePreferita(relazioni_bean
              .get_ID_RELAZIONE())) {
            gestoreRelazioniPreferite
                .impostaComeNonPreferita(relazioni_bean
                    .get_ID_RELAZIONE());
            cbStar.setChecked(false);
            cbStar.setCompoundDrawablesWithIntrinsicBounds(null, grayStar, null, null);
          } else {
            gestoreRelazioniPreferite
                .impostaComePreferita(relazioni_bean
                    .get_ID_RELAZIONE());
            cbStar.setChecked(true);
            cbStar.setCompoundDrawablesWithIntrinsicBounds(null, colorStar, null, null);
          }
        }
      });
    }

    String main_speaker = relazioni_bean.get_V_MAIN_SPEAKER();
    // Speaker details are shown only when the relation names a main speaker; a failed lookup
    // leaves the bean with only the event and id set.
    if (main_speaker != null) {
      PersoneBean pers_bean = new PersoneBean();
      pers_bean.set_ID_EVENTO(idEvento);
      pers_bean.set_ID_PERSONA(main_speaker);
      ArrayList<BeanInterface> listaPersone = TCDBHelper.getInstance(
          context).getDatas(pers_bean);
      if (listaPersone != null && listaPersone.size() > 0)
        pers_bean = (PersoneBean) listaPersone.get(0);
      String tit_rel = pers_bean.getDescrizioneEstesa();
      TextView relatore = (TextView) v.findViewById(R.id.relatore);
      relatore.setText(Html.fromHtml(
          ProgrammaNuovoSessioniAdapter.formatString(tit_rel)).toString());

      String url_foto = pers_bean.get_URL_FOTO();
      String nome_img = "img_" + pers_bean.get_ID_PERSONA();
      // Unlike in the header, the image name is already part of this path.
      final String percorso_img = context.getFilesDir().getAbsolutePath()
          + File.separator + idEvento + File.separator + "PROGRAMMA"
          + File.separator + nome_img;
      final ImageView img = (ImageView) v.findViewById(R.id.img_relatore);
      FileFinder ffimg = new FileFinder(context) {
        @Override
        protected void onPostExecute(File result) {
          super.onPostExecute(result);
          if (result != null) {
            Bitmap bMap = BitmapFactory.decodeFile(result.getAbsolutePath());
            img.setVisibility(View.VISIBLE);
            img.setImageBitmap(bMap);
          }
        }
      };
      ffimg.execute(percorso_img, url_foto);
    }

    TextView oraClock = (TextView) v.findViewById(R.id.ora_clock);
    oraClock.setTypeface(FontManager.getTypeface(context,
        "fonts/fa-regular-400.ttf"));
    View oraRel = v.findViewById(R.id.ora_relazione);
    // Reloads the relation itself to read its time, using the first match if there is one.
    RelazioniBean info = new RelazioniBean();
    info.set_ID_EVENTO(idEvento);
    info.set_ID_RELAZIONE(relazioni_bean.get_ID_RELAZIONE());
    info.set_ID_SESSIONE(relazioni_bean.get_V_ID_SESSIONE());
    info.set_V_MAIN_SPEAKER(main_speaker);
    ArrayList<BeanInterface> infoRel = TCDBHelper.getInstance(context)
        .getDatas(info);
    if (infoRel != null && infoRel.size() > 0)
      info = (RelazioniBean) infoRel.get(0);
    // The time is parsed as dd/MM/yyyy HH:mm:ss and shown in the device's time format. A value in
    // any other shape goes to ContainerActivity.handleException, and the label keeps its layout
    // text.
    if (oraRel != null) {
      oraRel.setVisibility(View.VISIBLE);
      oraClock.setVisibility(View.VISIBLE);
      Date date;
      try {
        date = parseFormat.parse(info.get_D_ORA_RELAZIONE());
        ((TextView) oraRel).setText(timeFormat.format(date));
      } catch (ParseException e) {
        ContainerActivity.handleException(e);
      }
    } else {
      if (oraRel != null)
        oraRel.setVisibility(View.GONE);
      oraClock.setVisibility(View.GONE);
    }

    // Relation tags are drawn as the same coloured strips as session tags, but no description is
    // skipped here.
    ViewRelazioniTagBean srbean = new ViewRelazioniTagBean();
    srbean.set_ID_EVENTO(idEvento);
    srbean.set_ID_RELAZIONE(relazioni_bean.get_ID_RELAZIONE());
    ArrayList<BeanInterface> tagsRel = TCDBHelper.getInstance(context)
        .getDatas(srbean);
    if (tagsRel.size() > 0) {
      LinearLayout tagsLayout = (LinearLayout) v.findViewById(R.id.tags);
      for (BeanInterface tag : tagsRel) {
        ViewRelazioniTagBean tagRel = (ViewRelazioniTagBean) tag;
        TextView tv = new TextView(context);
        String colore = tagRel.get_V_COLORE();
        tv.setBackgroundColor(colore == null || "".equals(colore) ? 0x000 : Color
            .parseColor(colore));
        tv.setPadding(15, 0, 0, 0);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.weight = 1;
        tv.setLayoutParams(lparams);
        tagsLayout.addView(tv);
      }
    }
  }

  /**
   * Estimates perceived brightness as the square root of the weighted squared channels, truncated
   * to int; 230 or more counts as bright. White gives 255 and yellow (255,255,0) gives about 240,
   * so both are bright; mid gray 128 gives 128, which is not bright.
   */
  public static Boolean isBright(int backgroundColor) {
    int bright = (int) Math.sqrt(Color.red(backgroundColor)
        * Color.red(backgroundColor) * .299
        + Color.green(backgroundColor) * Color.green(backgroundColor) * .587
        + Color.blue(backgroundColor) * Color.blue(backgroundColor) * .114);
    if (bright >= 230)
      return true;
    else
      return false;
  }
}
