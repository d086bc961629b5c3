/*
 * Shows the event's people and opens a person's detail when a row is tapped. If tag1 or tag2 is
 * set, the list keeps only people linked to sessions that carry those tags. onCreate reads the
 * tags from the arguments, and the event ID and colours from shared preferences. The first view, a
 * swipe refresh and a paper-programme change notice all go through caricaDati, which queries the
 * database and installs a fresh adapter on the UI thread. Each row shows the name, a photo looked
 * up by FileFinder, and the person's sessions and relations appended below the name.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniPersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewSessioniPersoneBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Lista delle persone (faculty) dell'evento filtrata per tag1/tag2; il click apre il dettaglio della
 * persona. Si ricarica quando cambia il programma cartaceo.
 */
public class ListaPersoneFragment extends SectionFragment implements SezioneCambiataListener {

	private String idEvento;
	private String tag1;
	private String tag2;
	private int coloreSfondo;
	private int coloreTesti;
	private ArrayList<PersoneBean> persone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle must be set before the fragment is created. An absent tag key gives
		// null, which getPersone treats like an empty tag, so nothing is filtered.
		tag1 = getArguments().getString("tag1");
		tag2 = getArguments().getString("tag2");
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Each colour is looked up first under the per-event key (for event "12",
		// "com.pellaTia.apptc20.SFONDO12"), then under the app-wide appMULTI key, then falls back
		// to the platform light background colour.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// creaRicerca gets the colours read in onCreate, which always runs before the options menu
		// is built.
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void caricaDati() {
		// persone is replaced on each load and also backs the adapter, so the position in
		// onListItemClick indexes the same list the rows show.
		persone = getPersone(TCDBHelper.getInstance(getActivity()), idEvento, tag1, tag2);
		final ArrayAdapter<PersoneBean> adapter = new ArrayAdapter<PersoneBean>(getActivity(), R.layout.relatore_nuovo_list_item, persone) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row is inflated fresh on every call instead of reusing convertView. The name
				// is set here first, and scriviListaAttivitaPersona then appends activity lines to
				// that text.
				View riga = LayoutInflater.from(getContext()).inflate(R.layout.relatore_nuovo_list_item, parent, false);
				PersoneBean persona = getItem(position);
				((TextView) riga.findViewById(R.id.relatore_nome)).setText(ProgrammaNuovoSessioniAdapter.formatString(persona.getDescrizioneEstesa()));
				final ImageView img = (ImageView) riga.findViewById(R.id.relatore_img);
				// FileFinder is given the local path files/<idEvento>/PROGRAMMA/img_<ID_PERSONA>
				// and the photo URL. If a file comes back, the decoded image is shown; otherwise
				// the view is hidden, so rows without a photo take no space.
				new FileFinder(getContext()) {
					@Override
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if (file != null) {
							img.setVisibility(View.VISIBLE);
							img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
						} else {
							img.setVisibility(View.GONE);
						}
					}
				}.execute(getContext().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "PROGRAMMA"
						+ File.separator + "img_" + persona.get_ID_PERSONA(), persona.get_URL_FOTO());
				scriviListaAttivitaPersona(getContext(), idEvento, riga, persona);
				return riga;
			}
		};
		// caricaDati is also reached from the refresh and change callbacks, off the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setListAdapter(adapter);
			}
		});
	}

	/**
	 * Persone dell'evento ordinate per cognome. Con tag1 o tag2 restano solo quelle delle sessioni
	 * con quei tag (per tipo di persona in sessione o come relatori delle loro relazioni).
	 */
	public static ArrayList<PersoneBean> getPersone(TCDBHelper db, String idEvento, String tag1, String tag2) {
		// With no tags the filter holds only the event ID, so every person of the event is
		// returned.
		PersoneBean filtro = new PersoneBean();
		filtro.set_ID_EVENTO(idEvento);
		// A tag counts as set when it is neither null nor empty, and either tag alone switches to
		// the filtered lookup.
		if ((tag1 != null && !"".equals(tag1)) || (tag2 != null && !"".equals(tag2))) {
			SessioniBean sessione = new SessioniBean();
			sessione.set_ID_EVENTO(idEvento);
			sessione.setTag1(tag1);
			sessione.setTag2(tag2);
			ArrayList<String> idSessioni = new ArrayList<String>();
			// createSelectByTag finds the sessions that match the tags; only their IDs are kept.
			for (BeanInterface bean : db.getDatasFromQuery(sessione, sessione.createSelectByTag()))
				idSessioni.add(((SessioniBean) bean).get_ID_SESSIONE());
			// getWhereClause turns a ", "-joined value into an IN list.
			LinkedHashSet<String> idPersone = new LinkedHashSet<String>();
			SessioniPersoneBean inSessione = new SessioniPersoneBean();
			inSessione.set_ID_EVENTO(idEvento);
			// The session IDs become one value such as "S1, S2", and the same value is used for
			// both the member lookup and the speaker lookup.
			inSessione.set_ID_SESSIONE(TextUtils.join(", ", idSessioni));
			for (BeanInterface bean : db.getDatas(inSessione))
				idPersone.add(((SessioniPersoneBean) bean).get_ID_PERSONA());
			ViewRelazioniPersoneBean relatori = new ViewRelazioniPersoneBean();
			relatori.set_ID_EVENTO(idEvento);
			relatori.set_V_ID_SESSIONE(TextUtils.join(", ", idSessioni));
			for (BeanInterface bean : db.getDatas(relatori))
				idPersone.add(((ViewRelazioniPersoneBean) bean).get_ID_PERSONA());
			// The collected person IDs become the final filter, so only those people of the event
			// are loaded.
			filtro.set_ID_PERSONA(TextUtils.join(", ", idPersone));
		}
		ArrayList<PersoneBean> persone = new ArrayList<PersoneBean>();
		for (BeanInterface bean : db.getDatas(filtro))
			persone.add((PersoneBean) bean);
		return persone;
	}

	/**
	 * Aggiunge sotto il nome della persona (relatore_nome) le sue attività nell'evento: una riga per
	 * sessione con il tipo di persona e una per relazione.
	 */
	public static void scriviListaAttivitaPersona(Context context, String idEvento, View row, PersoneBean persona) {
		TCDBHelper db = TCDBHelper.getInstance(context);
		// Lines are appended to the existing text of relatore_nome, so the caller must set the
		// name first. Calling this twice on one row would list the activities twice.
		TextView nome = (TextView) row.findViewById(R.id.relatore_nome);
		ViewSessioniPersoneBean sessioni = new ViewSessioniPersoneBean();
		sessioni.set_ID_EVENTO(idEvento);
		sessioni.set_ID_PERSONA(persona.get_ID_PERSONA());
		for (BeanInterface bean : db.getDatas(sessioni)) {
			ViewSessioniPersoneBean sessione = (ViewSessioniPersoneBean) bean;
			// One line per session the person takes part in, in the form "<type description>:
			// <session title>".
			nome.append("\n" + ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_DESCRIZIONE_TIPO()) + ": "
					+ ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_TITOLO()));
		}
		ViewRelazioniPersoneBean relazioni = new ViewRelazioniPersoneBean();
		relazioni.set_ID_EVENTO(idEvento);
		relazioni.set_ID_PERSONA(persona.get_ID_PERSONA());
		// Putting the Html.fromHtml result into a String keeps only its plain text, so the
		// resource's markup is decoded but not styled.
		for (BeanInterface bean : db.getDatas(relazioni))
			nome.append("\n" + Html.fromHtml(context.getString(R.string.relatore)) + ": "
					+ ProgrammaNuovoSessioniAdapter.formatString(((ViewRelazioniPersoneBean) bean).get_V_TITOLO()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		DettaglioPersonaFragment dettaglio = new DettaglioPersonaFragment();
		Bundle args = new Bundle();
		args.putString("tag1", tag1);
		args.putString("idPersona", persone.get(position).get_ID_PERSONA());
		dettaglio.setArguments(args);
		// The detail fragment receives tag1 and the person ID and is handed to mCallback together
		// with this fragment's ID.
		mCallback.onFragmentItemSelected(dettaglio, getId(), null);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Only a change to the paper programme triggers a reload; changes to other sections are
		// ignored.
		if (sezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO)
			caricaDati();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered here and removed in onPause, so change notices that arrive
		// while the fragment is paused are not received.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	protected void refreshContent() {
		// When aggiornaProgramma finishes, its callback reloads the list from the database and
		// stops the refresh spinner.
		MenuProgrammaFragment.aggiornaProgramma(getActivity(), idEvento, new Runnable() {
			@Override
			public void run() {
				caricaDati();
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
}
