/*
 * Builds the rows of a session's detail list. When given a session ID, the constructor loads the
 * session and its relations from the database, and a header row comes before the relations. When
 * given a list of relations instead, only those rows appear. Both paths sort the relations with
 * RelazioniBean's comparator. getView chooses riempiIntestazione or riempiRelazione by position,
 * and both query further data (people, tags, main speaker) through TCDBHelper each time a row is
 * drawn. Star checkboxes save favourites through the preferiti managers, and the header note is
 * edited in a dialog and saved back to the database.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniPersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniTagBean;
import com.pellaTia.apptc20.beans.ViewSessioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestorePreferiti;
import com.pellaTia.utils.FontManager;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter del dettaglio di una sessione: la riga 0 è l'intestazione (titolo, data, orario, sala,
 * persone per tipo, tag, stella e nota), le altre sono le relazioni. Senza sessione (relazioni
 * preferite) mostra solo le relazioni date.
 */
public class SessioneDettaglioAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Set only by the session constructor. Person names in the header call its apriPersona, and
	 * the header exists only on that path.
	 */
	private final SessioneDettaglioFragment f;
	/**
	 * Non-null exactly when a session ID was given, and that is what decides whether the header
	 * row exists.
	 */
	private SessioniBean sessione;
	private final ArrayList<RelazioniBean> relazioni;
	private final String idEvento;
	private final int coloreTesti;
	private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
	private final DateFormat timeFormat;
	private final DateFormat dateFormat;
	/**
	 * Dates and times are stored as "dd/MM/yyyy HH:mm:ss" strings. They are parsed with this
	 * format and shown with the device's own date and time formats.
	 */
	private final SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public SessioneDettaglioAdapter(Context context, String idSessione, SessioneDettaglioFragment f) {
		// Starts with an empty list, which the private constructor fills with the session's
		// relations.
		this(context, new ArrayList<RelazioniBean>(), f, idSessione);
	}

	public SessioneDettaglioAdapter(Context context, ArrayList<RelazioniBean> relazioni, SectionFragment f) {
		// The fragment argument is not kept, so f stays null and no session is loaded, which means
		// there is no header row.
		this(context, relazioni, null, null);
	}

	private SessioneDettaglioAdapter(Context context, ArrayList<RelazioniBean> relazioni, SessioneDettaglioFragment f, String idSessione) {
		this.context = context;
		this.relazioni = relazioni;
		this.f = f;
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Unlike in ListaPersoneFragment, the fallback here is 0 when neither the per-event colour
		// nor the app-wide colour is stored.
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		if (idSessione != null) {
			TCDBHelper db = TCDBHelper.getInstance(context);
			sessione = new SessioniBean();
			sessione.set_ID_EVENTO(idEvento);
			sessione.set_ID_SESSIONE(idSessione);
			ArrayList<BeanInterface> sessioni = db.getDatas(sessione);
			// If the session is not in the database, sessione stays the filter bean holding only
			// the event and session IDs, so the header still appears with empty fields.
			if (sessioni.size() > 0)
				sessione = (SessioniBean) sessioni.get(0);
			RelazioniBean filtro = new RelazioniBean();
			filtro.set_ID_EVENTO(idEvento);
			filtro.set_ID_SESSIONE(idSessione);
			for (BeanInterface relazione : db.getDatas(filtro))
				relazioni.add((RelazioniBean) relazione);
		}
		// Sorting runs on both paths, and when a list was passed in, it reorders the caller's own
		// list.
		Collections.sort(relazioni, RelazioniBean.getComparator());
	}

	private int righeIntestazione() {
		return sessione == null ? 0 : 1;
	}

	public int getCount() {
		// For example, a session with 3 relations gives 4 rows, while a favourites list of 3
		// relations gives 3 rows.
		return righeIntestazione() + relazioni.size();
	}

	/**
	 * La relazione alla posizione data, intestazione esclusa.
	 */
	public Object getItem(int position) {
		return relazioni.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view;
		// With a header, position 0 is the header and position 2 shows relazioni.get(1). Without a
		// header, position and list index are the same.
		if (position < righeIntestazione()) {
			view = inflater.inflate(R.layout.relazione_intestazione, parent, false);
			riempiIntestazione(view);
		} else {
			// A new row every time: the tag strips are added to R.id.tags.
			view = inflater.inflate(R.layout.relazione_nuova_list_item, parent, false);
			riempiRelazione(view, relazioni.get(position - righeIntestazione()));
		}
		return view;
	}

	private void riempiIntestazione(View v) {
		TCDBHelper db = TCDBHelper.getInstance(context);
		// The header layout's previous-session title and photo are not used in this view.
		v.findViewById(R.id.titolo_sessione_prec).setVisibility(View.GONE);
		v.findViewById(R.id.rel_foto).setVisibility(View.GONE);
		((TextView) v.findViewById(R.id.sessione_titolo)).setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));
		((TextView) v.findViewById(R.id.relazione_sala)).setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_NOME_SALA()));
		// Any failure, such as a null or malformed date, goes to handleException. The fields set
		// after the failing one in this block keep their layout text.
		try {
			((TextView) v.findViewById(R.id.relazione_data)).setText(dateFormat.format(parseFormat.parse(sessione.get_D_SESSIONE())));
			((TextView) v.findViewById(R.id.relazione_orario)).setText(timeFormat.format(parseFormat.parse(sessione.get_D_ORA_INIZIO()))
					+ " - " + timeFormat.format(parseFormat.parse(sessione.get_D_ORA_FINE())));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}

		LinearLayout persone = (LinearLayout) v.findViewById(R.id.persone_sessione);
		SessioniPersoneBean tipi = new SessioniPersoneBean();
		tipi.set_ID_EVENTO(idEvento);
		tipi.set_ID_SESSIONE(sessione.get_ID_SESSIONE());
		// createSelectTipiPersona gives the person types present in the session. For each type,
		// the people of that type are fetched and listed under one bold heading.
		for (BeanInterface tipo : db.getDatasFromQuery(tipi, tipi.createSelectTipiPersona())) {
			ViewSessioniPersoneBean filtro = new ViewSessioniPersoneBean();
			filtro.set_ID_EVENTO(idEvento);
			filtro.set_ID_SESSIONE(sessione.get_ID_SESSIONE());
			filtro.set_ID_TIPO_PERSONA(((SessioniPersoneBean) tipo).get_ID_TIPO_PERSONA());
			ArrayList<BeanInterface> lista = db.getDatas(filtro);
			for (int i = 0; i < lista.size(); i++) {
				ViewSessioniPersoneBean persona = (ViewSessioniPersoneBean) lista.get(i);
				// The heading is added only before the first person, so a type with no people adds
				// nothing.
				if (i == 0)
					persone.addView(creaTesto(persona.get_V_DESCRIZIONE_TIPO(), Typeface.BOLD));
				TextView nome = creaTesto(persona.getDescPersona(), Typeface.NORMAL);
				// The person ID is stored in the view's tag so that apriPersona can read it from
				// the clicked view.
				nome.setTag(persona.get_ID_PERSONA());
				nome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						f.apriPersona(view);
					}
				});
				persone.addView(nome);
			}
		}

		LinearLayout tags = (LinearLayout) v.findViewById(R.id.tag_container);
		ViewSessioniTagBean filtroTag = new ViewSessioniTagBean();
		filtroTag.set_ID_EVENTO(idEvento);
		filtroTag.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());
		for (BeanInterface bean : db.getDatas(filtroTag)) {
			ViewSessioniTagBean tag = (ViewSessioniTagBean) bean;
			TextView tv = creaTesto(tag.get_V_DESCRIZIONE(), Typeface.NORMAL);
			// A tag without a colour defaults to white, and getTextColor then picks black text for
			// it.
			int colore = colore(tag.get_V_COLORE(), Color.WHITE);
			tv.setBackgroundColor(colore);
			tv.setTextColor(getTextColor(colore));
			tags.addView(tv);
		}

		LinearLayout dettagli = (LinearLayout) v.findViewById(R.id.relazione_details);
		dettagli.setBackgroundColor(coloreTesti);
		for (int i = 0; i < dettagli.getChildCount(); i++)
			if (dettagli.getChildAt(i).getClass().equals(TextView.class))
				((TextView) dettagli.getChildAt(i)).setTextColor(getTextColor(coloreTesti));

		CheckBox stella = new CheckBox(context);
		// The root of relazione_intestazione must be a LinearLayout, because the star and the note
		// are appended to it.
		impostaStella(stella, sessione.get_ID_SESSIONE(), new GestoreSessioniPreferite(context));
		((LinearLayout) v).addView(stella);
		final TextView nota = creaTesto(sessione.get_NOTE(), Typeface.ITALIC);
		// When no note is stored the hint is shown, and tapping it still opens the editor.
		nota.setHint(R.string.note);
		nota.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText testo = new EditText(context);
				testo.setText(sessione.get_NOTE());
				new AlertDialog.Builder(context).setTitle(R.string.note).setView(testo)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK writes the edited text into the cached bean, saves it to the
								// database and refreshes the label. Cancel changes nothing.
								sessione.set_NOTE(testo.getText().toString());
								TCDBHelper.getInstance(context).updateBeanInDB(sessione, true);
								nota.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_NOTE()));
							}
						}).setNegativeButton(R.string.annulla, null).show();
			}
		});
		((LinearLayout) v).addView(nota);
	}

	private void riempiRelazione(View v, RelazioniBean relazione) {
		// The row's tag holds the relation ID, so a click handler can tell which relation was
		// tapped.
		v.setTag(relazione.get_ID_RELAZIONE());
		((TextView) v.findViewById(R.id.titolo_relazione)).setText(ProgrammaNuovoSessioniAdapter.formatString(relazione.get_TITOLO()));
		// A missing link dims its icon to alpha 0.1 instead of hiding it.
		v.findViewById(R.id.icona_attionline).setAlpha(presente(relazione.get_URL_ATTIONLINE()) ? 1f : 0.1f);
		v.findViewById(R.id.icona_abstract).setAlpha(presente(relazione.get_URL_ABSTRACT()) ? 1f : 0.1f);
		impostaStella((CheckBox) v.findViewById(R.id.cb_star), relazione.get_ID_RELAZIONE(), gestoreRelazioniPreferite);

		if (presente(relazione.get_V_MAIN_SPEAKER())) {
			PersoneBean persona = new PersoneBean();
			persona.set_ID_EVENTO(idEvento);
			persona.set_ID_PERSONA(relazione.get_V_MAIN_SPEAKER());
			ArrayList<BeanInterface> lista = TCDBHelper.getInstance(context).getDatas(persona);
			// If the speaker is not found, the filter bean holding only the IDs is used for the
			// name and the photo lookup.
			if (lista.size() > 0)
				persona = (PersoneBean) lista.get(0);
			((TextView) v.findViewById(R.id.relatore)).setText(ProgrammaNuovoSessioniAdapter.formatString(persona.getDescrizioneEstesa()));
			final ImageView img = (ImageView) v.findViewById(R.id.img_relatore);
			new FileFinder(context) {
				@Override
				protected void onPostExecute(File file) {
					super.onPostExecute(file);
					// There is no else branch, so when no file is found the image keeps the
					// visibility set in the layout.
					if (file != null) {
						img.setVisibility(View.VISIBLE);
						img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
					}
				}
			}.execute(context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA"
					+ File.separator + "img_" + persona.get_ID_PERSONA(), persona.get_URL_FOTO());
		}

		TextView orologio = (TextView) v.findViewById(R.id.ora_clock);
		// The clock glyph uses a font loaded through FontManager. The time and the glyph are made
		// visible only when parsing succeeds.
		orologio.setTypeface(FontManager.getTypeface(context, "fonts/fa-regular-400.ttf"));
		TextView ora = (TextView) v.findViewById(R.id.ora_relazione);
		try {
			ora.setText(timeFormat.format(parseFormat.parse(relazione.get_D_ORA_RELAZIONE())));
			ora.setVisibility(View.VISIBLE);
			orologio.setVisibility(View.VISIBLE);
		} catch (ParseException e) {
			ContainerActivity.handleException(e);
		}

		LinearLayout tags = (LinearLayout) v.findViewById(R.id.tags);
		ViewRelazioniTagBean filtroTag = new ViewRelazioniTagBean();
		filtroTag.set_ID_EVENTO(idEvento);
		filtroTag.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
		for (BeanInterface bean : TCDBHelper.getInstance(context).getDatas(filtroTag)) {
			TextView striscia = new TextView(context);
			// Each tag adds a strip with weight 1, so the strips share the row width equally; two
			// tags take half each. A missing colour leaves the strip transparent.
			striscia.setBackgroundColor(colore(((ViewRelazioniTagBean) bean).get_V_COLORE(), Color.TRANSPARENT));
			striscia.setPadding(15, 0, 0, 0);
			striscia.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			tags.addView(striscia);
		}
	}

	/**
	 * Stella dei preferiti: colore dell'evento se preferito, grigia altrimenti.
	 */
	private void impostaStella(final CheckBox stella, final String id, final IGestorePreferiti gestore) {
		// mutate() gives these drawables their own state, so the colour filters do not tint other
		// views that load the same resources.
		final Drawable preferito = context.getResources().getDrawable(R.drawable.bookmark_rel_ok).mutate();
		preferito.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
		final Drawable nonPreferito = context.getResources().getDrawable(R.drawable.bookmark_rel_add).mutate();
		nonPreferito.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
		// The same isRelazionePreferita check serves both sessions and relations, through
		// whichever IGestorePreferiti is passed in.
		stella.setChecked(gestore.isRelazionePreferita(id));
		stella.setCompoundDrawablesWithIntrinsicBounds(null, stella.isChecked() ? preferito : nonPreferito, null, null);
		// A focusable checkbox would take the row's own click.
		stella.setFocusable(false);
		stella.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A CheckBox toggles its checked state before the click listener runs, so
				// isChecked here is already the new state to save.
				if (stella.isChecked())
					gestore.impostaComePreferita(id);
				else
					gestore.impostaComeNonPreferita(id);
				stella.setCompoundDrawablesWithIntrinsicBounds(null, stella.isChecked() ? preferito : nonPreferito, null, null);
			}
		});
	}

	private TextView creaTesto(String testo, int stile) {
		TextView tv = new TextView(context);
		tv.setText(ProgrammaNuovoSessioniAdapter.formatString(testo));
		// getDimension already returns pixels, which is why the pixel unit is used here.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_piccolo));
		tv.setTextColor(context.getResources().getColor(R.color.neretto));
		tv.setTypeface(null, stile);
		return tv;
	}

	private static boolean presente(String valore) {
		// Null, the empty string and the beans' NULL marker all count as absent.
		return valore != null && !"".equals(valore) && !GenericDbTableBean.NULL.equals(valore);
	}

	private static int colore(String colore, int predefinito) {
		// Null or empty gives the default. Any other string goes to Color.parseColor, which throws
		// on a format it does not recognise.
		return colore == null || "".equals(colore) ? predefinito : Color.parseColor(colore);
	}

	public static Boolean isBright(int color) {
		return PersonaDettaglioAdapter.isBright(color);
	}

	/**
	 * Nero su uno sfondo chiaro, bianco altrimenti.
	 */
	public static int getTextColor(int background) {
		// Brightness is judged by PersonaDettaglioAdapter.isBright.
		return isBright(background) ? Color.BLACK : Color.WHITE;
	}
}
