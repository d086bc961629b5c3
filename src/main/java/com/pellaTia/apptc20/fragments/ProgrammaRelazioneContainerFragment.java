/*
 * Shows one program entry in one of two layouts, picked through setlayout before the view is
 * built. The session layout shows title, date, time, room and moderators, plus tabs for talks,
 * documents and evaluation. The speaker layout lists that speaker's talks. Lists are built from
 * the XML sections of the inherited domParser; a row click packs the row's attributes into a
 * Bundle and hands a RelazioneSpecificaFragment to the host through OnRowSelectedListener. Room
 * and map data are added to such bundles by aggiungiExtraPlanimetria. The fragment listens to
 * CentraleNotificheDatiCambiati only between onResume and onPause.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint({ "UseSparseArrays", "DefaultLocale" })
public class ProgrammaRelazioneContainerFragment extends BasicFragment implements SezioneCambiataListener {

	// Date text from the arguments; the talk click handlers read it and may overwrite it, turning
	// "null" into an empty string.
	private String data;
	// Filled by creaParserRelazioniDiRelatore and read by clickRelatore. It maps a talk id to
	// {discussion flag, session start, session end}, and uses "0" for any part it cannot find.
	private HashMap<String, String[]> relazioniDiscussione = new HashMap<String, String[]>();
	private String sala;
	private String orario;
	// Last value passed to clickFunction (0 talks, 1 documents, 2 evaluation). onResume compares
	// it with each new tab's index to decide which tab starts selected.
	private Integer bottoneAttivo = 0;
	// Light colour from preferences, used for tab backgrounds and the selected tab's text.
	private int verdino;
	private SharedPreferences prefs;
	// Main colour from preferences, used for the header background, unselected tab text, pressed
	// or selected tab backgrounds and the help icon tint.
	private int verdone;
	private String idEvento;
	// The attached activity cast in onAttach; every navigation from this fragment goes through it.
	OnRowSelectedListener mCallback;

	private Boolean mostraHelp;

	// Decides which branch onCreateView, onViewCreated and the help menu take. It defaults to the
	// session layout.
	private int layout_2 = R.layout.programma_relazione_container_layout;

	// Not read here; it is only passed on to each RelazioneSpecificaFragment or PlanFragment
	// opened from this screen.
	private NodeList schedeList;

	// Set after the speaker list with one row has opened that row by itself. When the view is
	// created again, for example after Back, a true value pops this screen instead of showing it.
	private boolean clickAutomaticoFatto;

	// Lazily built parser over the Sale section, shared by every aggiungiExtraPlanimetria call
	// through getSaleParser.
	private WauXMLDomParser saleParser;
	
	// Must run before onCreateView, because the layout value is only read when the view is
	// inflated.
	public void setlayout(int layout) {
		this.layout_2 = layout;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// A host that does not implement the listener fails here at attach time. Without this
			// check the failure would come later, on the first row click.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The event id selects per-event colour keys; an empty string is used when no event is
		// stored.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
				"");

		// The multi-event marker is mapped to "0", so the keys below become SFONDO0 and
		// PRINCIPALE0 rather than SFONDOappMULTI.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}

		// Fallback chain: the event key (for example SFONDO12 when the id is "12"), then the
		// appMULTI key, then the system light background colour. The colours are read once here,
		// so later preference changes show only in a new instance.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources()
								.getColor(android.R.color.background_light)));

		// Same three-step fallback as the background colour, using the PRINCIPALE keys.
		verdone = prefs
				.getInt(
						"com.pellaTia.apptc20.PRINCIPALE" + idEvento,
						prefs
								.getInt(
										"com.pellaTia.apptc20.PRINCIPALEappMULTI",
										getResources()
												.getColor(
														android.R.color.background_light)));

		// Reset on every creation, so only a view rebuilt within the same instance can trigger the
		// pop in onViewCreated.
		clickAutomaticoFatto = false;
		
		// Needed so onCreateOptionsMenu is called and the help item can be configured.
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each branch below looks up ids belonging to one layout; a layout set to something else
		// is inflated but gets no content.
		View v = inflater.inflate(layout_2, container, false);

		final Bundle b = getArguments();

		// Session header: the text fields go through Html.fromHtml, so tags and entities in the
		// arguments are rendered as plain text.
		if (layout_2 == R.layout.programma_relazione_container_layout) {

			v.findViewById(R.id.relazione_details).setBackgroundColor(verdone);
			((TextView) v.findViewById(R.id.relazione_titolo)).setText(Html
					.fromHtml(b.getString("titolo")).toString());
			data = b.getString("data");
			((TextView) v.findViewById(R.id.relazione_data)).setText(Html
					.fromHtml(data).toString());
			// Missing times become empty strings, so a bundle with only "inizio" = 09:00 shows
			// "09:00 - ".
			orario = b.getString("inizio", "") + " - "
					+ b.getString("fine", "");
			((TextView) v.findViewById(R.id.relazione_orario)).setText(Html
					.fromHtml(orario).toString());
			// Stored in the field as well, because the talk click handler passes it on as the
			// talk's room.
			sala = b.getString("sala", "");
			((TextView) v.findViewById(R.id.relazione_sala)).setText(Html
					.fromHtml(sala).toString());
			((TextView) v.findViewById(R.id.relazione_sala))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							apriPlanimetria();

						}
					});

			// The moderators line is filled only when the argument is non-empty; otherwise the
			// layout's own text stays.
			if (!b.getString("moderatori", "").equals("")) {
				((TextView) v.findViewById(R.id.relazione_moderatori))
						.setText(Html.fromHtml(
								getResources().getString(R.string.moderatori)
										+ b.getString("moderatori", ""))
								.toString());
			}
		
		} else if (layout_2 == R.layout.programma_relatore_layout) {

			((TextView) v.findViewById(R.id.relatore_nome)).setText(Html
					.fromHtml(b.getString("nome")).toString());
			data = b.getString("data");
			((TextView) v.findViewById(R.id.relazione_data)).setText(Html
					.fromHtml(data).toString());

			// Speaker branch: the list is filled at once from the XML, while the session layout
			// waits for onResume to build tabs.
			final ListView lv = (ListView) v
					.findViewById(R.id.relazione_list_container);
			// Any failure here, including while building the parser, goes to the shared handler,
			// and the list is left without an adapter.
			try {
				// creo un parser a cui passo solo le relazioni del relatore
				// scelto
				WauXMLDomParser parser = creaParserRelazioniDiRelatore(
						b.getString("nomeRelatore"),
						b.getString("cognomeRelatore"));

				// Only the title is bound for each row in the speaker layout, and no image map is
				// given (null).
				HashMap<Integer, String> textElementsToAssign = new HashMap<Integer, String>();
				textElementsToAssign.put(R.id.titolo_relazione, "_TITOLO");

				// The filtered parser keeps only the talks of the chosen speaker. Building it also
				// fills relazioniDiscussione, which clickRelatore needs later.
				lv.setAdapter(new RelazioniPreferiteAdapter(getActivity(),
						R.layout.relazione_list_item, textElementsToAssign,
						null, idEvento, parser));

				// Uses the same path as the automatic click in onViewCreated.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						clickRelatore(lv, arg1, position);
					}

				});

			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}

		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final ListView lv = (ListView) view
				.findViewById(R.id.relazione_list_container);
		// A screen that already auto-opened its only talk is skipped when Back returns to it, so
		// the user lands on the screen before it.
		if (clickAutomaticoFatto) {
			/*
			 * arriviamo da qui se il bottone back è stato premuto e la
			 * navigazione è tornata indietro ad una schermata in cui già era
			 * stato fatto il click automatico
			 */
			getFragmentManager().popBackStack();
		} else {

			/*
			 * se è l'arrivo al layout per relatore e c'è un solo elemento si
			 * clicca automaticamente su di esso
			 */
			if (layout_2 == R.layout.programma_relatore_layout
					&& lv.getAdapter().getCount() == 1
					&& !clickAutomaticoFatto) {

				// Opens the single talk with no user action. A fresh row view is built through the
				// adapter here, because clickRelatore reads that view's String[] tag.
				clickRelatore(lv, lv.getAdapter().getView(0, null, lv), 0);
				/*
				 * dopo il click automatico segna clickAutomaticoFatto come
				 * vero
				 */
				clickAutomaticoFatto = true;
			}

			// All rows load into this one speaker photo view, so whichever lookup finishes last
			// sets the picture.
			final ImageView img = (ImageView) view
					.findViewById(R.id.relatore_foto);
			/*
			 * per ogni singola riga, recupera il baseurl del file da caricare */
			for (int i = 0; i < lv.getCount(); i++) {
				// Builds a detached view for each row just to read its tag: element 0 is the id
				// given to FileFinder and element 1 is its base URL.
				View v = lv.getAdapter().getView(i, null, null);
				String[] tags = (String[]) v.getTag();

				String baseUrl = tags[1];
				String id = tags[0];

				// Each lookup runs asynchronously. The bitmap is decoded from the returned file on
				// completion, and a null result leaves the image unchanged.
				FileFinder fileFinder = new FileFinder(getActivity()) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);

						if (result != null) {
							Bitmap bmp = BitmapFactory
									.decodeFile(result.getAbsolutePath());
							img.setImageBitmap(bmp);
						}

					}

				};
				fileFinder.execute(id, baseUrl);

			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		// Registered on each resume and removed in onPause, so section changes only reach a
		// visible fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);

		// One shared listener for all tabs. It resets every child to unselected with the main text
		// colour, marks the clicked one, and then runs clickFunction with the content id stored in
		// the button's tag.
		final View.OnClickListener clickBottoneTab = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout tabs = (LinearLayout) getView().findViewById(
						R.id.bottoni_tabs);

				// deseleziona tutti i bottoni
				for (int i = 0; i < tabs.getChildCount(); i++) {
					Button tab = (Button) tabs.getChildAt(i);
					tab.setSelected(false);
					tab.setTextColor(verdone);

				}

				// seleziona il bottone cliccato
				v.setSelected(true);
				((Button) v).setTextColor(verdino);

				// The tag is the content id from idContenuti (0, 1 or 2), not the button's
				// position.
				Integer tag = (Integer) v.getTag();

				clickFunction(tag);
			}
		};

		/*
		 * Verifica quali sono i bottoni da visualizzare, e li aggiunge al
		 * container dei bottoni
		 */
		ArrayList<String> titoliBottoni = new ArrayList<String>();
		// Kept parallel to titoliBottoni: index i holds the content id for title i, so the two
		// lists must always grow together.
		ArrayList<Integer> idContenuti = new ArrayList<Integer>();
		// DISPONIBILITA' DELLE RELAZIONI AUTOMATICAMENTE DISPONIBILE
		titoliBottoni.add("Relazioni");
		idContenuti.add(0);

		// Null when the screen was opened for a speaker; the documents check below is then
		// skipped.
		String idSessione = getArguments().getString("idSessione");

		NodeList s = domParser.getTagWithName("Sessioni").getChildNodes();

		WauXMLDomParser domParserSessione;
		try {
			// Passing null for both filter tag and value gives a parser over every session, so
			// getItem can look one up by id.
			domParserSessione = new WauXMLDomParser(s, null, null, (String) null);

			if (idSessione != null && domParserSessione != null) {
				Node sessione = domParserSessione.getChildWithName(
						domParserSessione.getItem(idSessione),
						"_V_F_DOCUMENTI");

				// The documents tab appears only when the session's _V_F_DOCUMENTI text is exactly
				// "1".
				if (sessione.getTextContent().equals("1")) {
					// DISPONIBILITA' DOCUMENTI
					titoliBottoni.add("Documenti");
					idContenuti.add(1);
				}
			}

			// The evaluation tab appears whenever the Valutazioni section has any child node,
			// whatever the session.
			if (domParser != null
					&& domParser.getTagWithName("Valutazioni")
							.getChildNodes().getLength() > 0) {
				// DISPONIBILITA' VALUTAZIONE
				titoliBottoni.add("Valutazione");
				idContenuti.add(2);
			}

			View rootView = getView();
			if (rootView != null) {
				LinearLayout tabs = (LinearLayout) rootView
						.findViewById(R.id.bottoni_tabs);

				if (tabs != null) {
					// Buttons are built only when the container is empty, so coming back to this
					// fragment reuses the existing tabs and does not add duplicates.
					if (tabs.getChildCount() == 0) {
						/*
						 * se la lista dei bottoni è vuota la riempie con i bottoni
						 * dinamicamente calcolati
						 */

						if (titoliBottoni.size() > 1) {
							/*
							 * se il numero di bottoni trovato è superiore ad 1,
							 * significa che ci sono gli altri tab
							 */

							for (int i = 0; i < titoliBottoni.size(); i++) {
								String titoloBottone = titoliBottoni.get(i);
								Button bottone = new Button(getActivity());
								bottone.setText(Html.fromHtml(titoloBottone)
										.toString());
								bottone.setTextColor(verdone);
								// The content id goes into the tag for clickBottoneTab to read;
								// for example, Relazioni plus Valutazione gives tags 0 and 2 at
								// positions 0 and 1.
								bottone.setTag(idContenuti.get(i));
								bottone.setOnClickListener(clickBottoneTab);

								// create color drawables programmatically
								ColorDrawable colorNormal = new ColorDrawable(
										verdino);
								// Pressed, selected and focused states all use the main colour, so
								// the active tab keeps the darker background after the finger
								// lifts.
								ColorDrawable colorPressed = new ColorDrawable(
										verdone);

								// create the new statelistdrawable
								StateListDrawable states = new StateListDrawable();

								// add the different states and drawables for each
								states.addState(
										new int[] { android.R.attr.state_pressed },
										colorPressed);
								states.addState(
										new int[] { android.R.attr.state_selected },
										colorPressed);
								states.addState(
										new int[] { android.R.attr.state_focused },
										colorPressed);
								// The empty state set matches every state, so it must be added
								// last; otherwise it would hide the pressed, selected and focused
								// entries.
								states.addState(new int[] {}, colorNormal);

								// now assign it like any other drawable from
								// another API
								if (Build.VERSION.SDK_INT >= 16) {
									bottone.setBackground(states);
								} else {
									bottone.setBackgroundDrawable(states);
								}

								// Compares the loop index with bottoneAttivo. The match is
								// preselected and its click is fired at once, so its content is
								// loaded before the user taps anything.
								if (i == bottoneAttivo) {
									bottone.setTextColor(verdino);
									bottone.setSelected(true);

									// Fires before addView. The listener's deselect loop therefore
									// only covers buttons already in the container, and this
									// button keeps its selected state.
									bottone.callOnClick();
								}

								tabs.addView(bottone);

							}

						} else {
							/*
							 * Se il numero di bottoni trovato è 1, significa che
							 * c'è solo quello delle relazioni e quindi si
							 * mostrano direttamente le relazioni
							 */
							ListView lv = (ListView) rootView
									.findViewById(R.id.relazione_list_container);
							// A fresh map is passed because setAdapterRelazioni adds its own field
							// bindings to it.
							setAdapterRelazioni(lv, null,
									new HashMap<Integer, String>());
						}
					} else {
						/*
						 * se la lista dei bottoni è piena seleziona il primo
						 * bottone e lancia l'azione corrispondente
						 */
						Button bottone = (Button) tabs.getChildAt(0);
						// On a later resume the first tab is always re-selected and its content
						// reloaded, whatever tab was active before.
						int id = (Integer) bottone.getTag();
						bottone.setSelected(true);
						bottone.setTextColor(verdino);
						clickFunction(id);

					}
				}

			}

		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	@Override
	public void onPause() {
		// Mirrors the registration in onResume so the notifier holds no listener for a paused
		// fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
		super.onPause();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Only a change to the PROGRAMMA section is handled; other sections are ignored.
		if (sezione == Sezione.TipoSezione.PROGRAMMA) {
			try {

				// Flag 0 pops every entry above the one named after ProgrammaFragment and keeps
				// that entry, returning the user to the program list.
				getActivity().getFragmentManager().popBackStack(
						ProgrammaFragment.class.getName(), 0);

			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}

	// Called by tab clicks and onResume. The value is stored first, so the next button rebuild
	// preselects from it.
	public void clickFunction(Integer positionClicked) {
		ListView lv = (ListView) getView().findViewById(
				R.id.relazione_list_container);

		bottoneAttivo = positionClicked;

		HashMap<Integer, String> textElementsToAssign = new HashMap<Integer, String>();
		// Ids outside 0 to 2 change nothing but the stored value.
		switch (positionClicked) {
		case 0:
			// Relazioni
			setAdapterRelazioni(lv, null, textElementsToAssign);
			break;
		case 1:
			// documenti

			mostraDocumenti(lv, textElementsToAssign);

			break;
		case 2:
			// valutazione
			mostraActivityValutazione();

			break;
		default:
			break;
		}

	}

	// The adapter argument is replaced inside the try block, so callers pass null. The list's item
	// click listener is replaced too, so after this call a row click opens a talk.
	private void setAdapterRelazioni(final ListView lv, WauXMLAdapter adapter,
			HashMap<Integer, String> textElementsToAssign) {

		// The Relazioni section supplies the rows, filtered below by session or by speaker.
		NodeList nodeList = domParser
				.getTagWithName("Relazioni")
				.getChildNodes();

		// The row layout's title and speaker name views are bound to these XML children.
		textElementsToAssign.put(R.id.titolo_relazione,
				"_TITOLO");
		textElementsToAssign.put(R.id.cognome_relatore,
				"_V_COGNOME");
		textElementsToAssign.put(R.id.nome_relatore,
				"_V_NOME");

		try {
			String filtro = getArguments().getString("idSessione");

			String tag = "_ID_SESSIONE";

			// Without a session id the talks are filtered by speaker: the idRelatore argument is
			// used against the _ID_RELATORE child instead.
			if (filtro == null) {
				// se manca la sessione, recupera l'id relatore dagli
				// argomenti e usa quello come filtro, cambiando anche il tag
				// usato per il filtro.
				String filtroId = getArguments().getString("idRelatore");

				filtro = filtroId;

				tag = "_ID_RELATORE";
			}

			// Stays null on phones, so rows bind no speaker image there; otherwise the image view
			// is bound to the row's URL child.
			HashMap<Integer, String> relazioni_BASEURL = null;

			// crea l'hashmap che collega immagine con url solo se il
			// dispositivo non è un telefono
			if (!getActivity().getResources()
					.getString(R.string.deviceName).equals("PHONE")) {

				relazioni_BASEURL = new HashMap<Integer, String>();

				relazioni_BASEURL.put(R.id.img_relatore, "URL");
			}

			// A parser over the Relazioni items, keeping only those whose tag child matches
			// filtro; for example, idSessione "7" keeps the talks whose _ID_SESSIONE is 7.
			WauXMLDomParser parser = new WauXMLDomParser(nodeList, null, tag,
					filtro);

			adapter = new RelazioniPreferiteAdapter(getActivity(),
					R.layout.relazione_list_item, textElementsToAssign,
					relazioni_BASEURL, idEvento, parser);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		// The listener reads the adapter back from the list at click time, so it follows whichever
		// adapter is set on the list when the click comes.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// The help flag is passed on so the detail screen follows this screen's help
				// setting.
				RelazioneSpecificaFragment fragmentRelazione = new RelazioneSpecificaFragment();
				fragmentRelazione.setMostraHelp(mostraHelp);

				WauXMLAdapter adapter = (WauXMLAdapter) lv.getAdapter();

				Bundle args = new Bundle();

				// A speaker name has no space when both parts are present, e.g. "Rossi" and
				// "Mario" give "Rossi Mario"; a missing part becomes "", leaving a stray space.
				String nome1 = Html
						.fromHtml(
								adapter.getItemAttributeValue(position,
										"_V_COGNOME"))
						.toString();
				// The adapter returns the text "null" for a missing value, and the checks below
				// replace it with an empty string.
				if (nome1.equals("null")) {
					nome1 = "";
				}

				String nome2 = adapter.getItemAttributeValue(position,
						"_V_NOME");

				if (nome2.equals("null")) {
					nome2 = "";
				}

				args.putString("relatore", nome1 + " " + nome2);

				// Overwrites the field itself, so the header date of later clicks is also empty
				// instead of "null".
				if (data.equals("null")) {
					data = "";
				}
				args.putString("data", data);
				String ora = adapter.getItemAttributeValue(position,
						"_ORA_INIZIO");

				if (ora.equals("null")) {
					ora = "";
				}

				args.putString("orario", ora);

				String titolo = adapter.getItemAttributeValue(position,
						"_TITOLO");

				if (titolo.equals("null")) {
					titolo = "";
				}
				args.putString("titolo", titolo);
				// Same clean-up for the room field, which came from the session arguments rather
				// than from the row.
				if (sala.equals("null")) {
					sala = "";
				}
				
				args.putString("sala", sala);

				args.putString(
						"id_relazione",
						adapter.getItemAttributeValue(position,
								"_ID_RELAZIONE"));
				// Colour, question flag and times are taken from this fragment's own arguments, so
				// each talk in a session gets the session's values.
				args.putInt("verdone", getArguments().getInt("verdone"));
				
				// True only when the row's _F_ATTOONLINE text is exactly "30"; any other value, or
				// a missing one, gives false.
				Boolean haAtto = "30".equals(adapter.getItemAttributeValue(
						position, "_F_ATTOONLINE"));

				args.putBoolean("haAtto", haAtto);

				String id_Relazione_Old = adapter.getItemAttributeValue(
						position, "_ID_RELAZIONE_OLD");

				// The old id and the serial number are added only when the row has an old id.
				if (id_Relazione_Old != null) {
					args.putString("idRelazioneOld", id_Relazione_Old);
					args.putString("serialNumber", getArguments().getString("serialNumber"));
				}

				args.putString(
						"abstractPath",
						adapter.getItemAttributeValue(position,
								"_ABSTRACT_PATH"));

				// The row's String[] tag holds the image path at index 0 and its base URL at index
				// 1; both are passed to the detail screen.
				args.putString("url", ((String[]) arg1.getTag())[1]);
				args.putString("path", ((String[]) arg1.getTag())[0]);
				
				//verifico se il set di domande è abilitato
				args.putString("haDomande", getArguments().getString("haDomande"));
				// Both times are the session date, a space and the argument time, e.g. a date D
				// and oraFine 11:00 give "D 11:00"; a missing argument leaves "D null".
				args.putString("oraFine", data + " " + getArguments().getString("oraFine"));
				args.putString("oraInizio", data + " " + getArguments().getString("oraInizio"));
				
				try {
					// Adds the room and map keys for the exhibitor id in this fragment's
					// arguments. XML errors are only printed, and the talk still opens without map
					// data.
					aggiungiExtraPlanimetria(args,

							(String) getArguments().get("idEspositore"));
					fragmentRelazione.setSchedeList(schedeList);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				fragmentRelazione.setArguments(args);

				// An id of 0 is taken to mean the fragment has no container, so the talk opens in
				// a dialog; otherwise the host is told to show it in this fragment's container.
				if (getId() == 0) {
					com.pellaTia.apptc20.sinottico.SinotticoFragment.YourDialogFragment.newInstance(fragmentRelazione, mCallback).show(getFragmentManager(), "prova");
				} else {
					mCallback.onFragmentItemSelected(fragmentRelazione,
							getId(), null);
				}

			}

		});
		adapter.notifyDataSetInvalidated();
		lv.setAdapter(adapter);

	}

	// Sets the click listener at once but fills the list only when the download ends, so until
	// then the list keeps its previous adapter.
	private void mostraDocumenti(final ListView lv,
			final HashMap<Integer, String> textElements) {

		// Each row shows the category name from the _NOME child.
		textElements.put(R.id.informazioni_list_item_text,
				"_NOME");

		// The documents screen gets the row position, the session id and the category id read from
		// the row at click time.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// apre la categoria documenti selezionata
				Fragment fragmentCategoriaDocumenti = new DocumentiCategorie();

				Bundle args = new Bundle();
				args.putString("tipoDoc", null);
				args.putBoolean("haAtti", false);
				args.putBoolean("haPoster", false);
				args.putInt("position", position);
				args.putString("idSessione",
						getArguments().getString("idSessione"));

				WauXMLAdapter adapter = (WauXMLAdapter) lv.getAdapter();
				args.putString(
						"idCategoria",
						adapter.getItemAttributeValue(position,
								"_ID_CATEGORIA"));
				fragmentCategoriaDocumenti.setArguments(args);

				mCallback.onFragmentItemSelected(fragmentCategoriaDocumenti,
						null, null);

			}

		});

		// The request is tied to the session, the device language and the current event.
		String idSessione = getArguments().getString("idSessione");

		// Three-letter ISO language in upper case, e.g. an Italian default locale sends "ITA".
		String lang = Locale.getDefault().getISO3Language().toUpperCase();
		String url = getResources().getString(R.string.indirizzo)
				+ "categoriedocumenti.do?"
				+ "fun=getAll&sprq=FROMAPP&"
				+ "_V_ID_SESSIONE" + "=" + idSessione
				+ "&Lingua=" + lang + "&_ID_EVENTO=" + idEvento;

		// processResponse parses the stream; a parse failure goes to the shared handler and gives
		// null.
		UrlConnectionTask<WauXMLDomParser> task = new UrlConnectionTask<WauXMLDomParser>(
				getActivity()) {

			@Override
			protected WauXMLDomParser processResponse(InputStream responseStream) {
				try {
					return new WauXMLDomParser(responseStream);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(WauXMLDomParser parser) {
				super.onPostExecute(parser);

				// A failed request or parse gives an empty list with the documents item layout
				// instead of leaving old content visible.
				if (parser != null) {
					lv.setAdapter(new WauXMLAdapter(getActivity(),
							R.layout.informazioni_list_item, textElements,
							parser));
				} else {
					lv.setAdapter(new ArrayAdapter<WauXMLAdapter>(getActivity(),
							R.layout.documenti_2_list_item));
				}

			}

		};

		// Runs asynchronously; nothing here waits for the result.
		task.execute(url);

	}

	// Opens a separate activity and does not change the list; the tab still shows its previous
	// content.
	private void mostraActivityValutazione() {

		Intent result = new Intent(getActivity(), ValutationActivity.class);

		result.putExtra("titolo", getArguments().getString("titolo"));

		NodeList nodeList = domParser.getTagWithName("Valutazioni")
				.getChildNodes();
		try {
			// Overrides getItemId so criteria are keyed by their _ID_CRITERIO child.
			WauXMLDomParser parser = new WauXMLDomParser(nodeList, null, null,
					(String) null) {
				@Override
				public String getItemId(Node nodo) {
					Node id = getChildWithName(nodo, "_ID_CRITERIO");
					return id.getTextContent();
				}
			};

			// Collects the criteria titles from the Description children and their ids; the two
			// lists are read by position in the activity.
			ArrayList<String> titoli = parser
					.getAllValueInTag("Description");
			ArrayList<String> id = parser.getAllValueInTag("_ID_CRITERIO");

			result.putExtra("criteri", titoli);
			result.putExtra("idCriteri", id);
			result.putExtra("idSessione", getArguments().getString("idSessione"));

			startActivity(result);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}

	}

	/**
	 * filtra le relazioni in base al relatore specificato, * se il nome e il
	 * cognome del relatore sono vuoti restituisce un parser con tutte le
	 * relazioni
	 * 
	 * @param nomeRelatore
	 *            , stringa col nome
	 * @param cognomeRelatore
	 *            , stringa col cognome
	 * @return il parser con le relazioni filtrate
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public WauXMLDomParser creaParserRelazioniDiRelatore(String nomeRelatore,
			String cognomeRelatore) throws ParserConfigurationException,
			SAXException, IOException {

		// All talks of the event, before any filtering.
		NodeList nodeList = domParser
				.getTagWithName("Relazioni")
				.getChildNodes();

		// Ids of the talks kept for this speaker; the parser is restricted to them at the end.
		ArrayList<String> relazioniRelatore = new ArrayList<String>();

		// With no filter tag and no value this parser covers every talk; setFilteredItems narrows
		// it later.
		WauXMLDomParser parser = new WauXMLDomParser(nodeList, null, null,
				(String) null);

		// serve per associare le sessioni alle relazioni
		NodeList listaSessioni = domParser
				.getTagWithName("Sessioni").getChildNodes();
		// Used to look up each talk's session for its discussion flag and times.
		WauXMLDomParser domParserSessioni = new WauXMLDomParser(listaSessioni,
				null, null, (String) null);

		// uso il parser con le relazioni di tutti i relatori per recuperare i
		// nomi e i cognomi di ogni singolo relatore relativo alle relazioni
		for (int i = 0; i < nodeList.getLength(); i++) {

			// Missing children come back as null, and the matching below treats a missing child as
			// a match.
			Node nome = parser.getChildWithName(nodeList.item(i),
					"_V_NOME");
			Node cognome = parser.getChildWithName(nodeList.item(i),
					"_V_COGNOME");
			Node idSessione = parser.getChildWithName(nodeList.item(i),
					"_ID_SESSIONE");
			Node idRelazione = parser.getChildWithName(nodeList.item(i),
					"_ID_RELAZIONE");

			// A talk without _ID_RELAZIONE gets the empty id, both in the filter list and as its
			// key in relazioniDiscussione.
			String idRel = "";
			if(idRelazione != null) {
				idRel = idRelazione.getTextContent();
			}
			
			// Matching rule: an empty requested name or surname, or a talk with no such child,
			// counts as a match. For example, name "Mario" and surname "" keep every talk whose
			// _V_NOME is Mario. A talk with neither child is always kept.
			if (nome != null) {
				if (!nomeRelatore.equals("")) {
					if (nomeRelatore.equals(nome.getTextContent())) {
						if (cognome != null) {
							if (!cognomeRelatore.equals("")) {
								if (cognomeRelatore.equals(cognome
										.getTextContent())) {
									relazioniRelatore.add(idRel);
								}
							} else {
								relazioniRelatore.add(idRel);
							}
						} else {
							relazioniRelatore.add(idRel);
						}
					}
				} else {
					if (cognome != null) {
						if (!cognomeRelatore.equals("")) {
							if (cognomeRelatore.equals(cognome.getTextContent())) {
								relazioniRelatore.add(idRel);
							}
						} else {
							relazioniRelatore.add(idRel);
						}
					} else {
						relazioniRelatore.add(idRel);
					}
				}
			} else {
				if (cognome != null) {
					if (!cognomeRelatore.equals("")) {
						if (cognomeRelatore.equals(cognome.getTextContent())) {
							relazioniRelatore.add(idRel);
						}
					} else {
						relazioniRelatore.add(idRel);
					}
				} else {
					relazioniRelatore.add(idRel);
				}
			}

			// ricavo e popolo la structure degli id_relazioni con le info di
			// discussione (salti)
			if (idSessione != null) {
				// Filled for every talk whose session is found, whether or not the talk matched
				// the speaker.
				Node sessioneSalto = domParserSessioni
						.getItem(idSessione.getTextContent());
				if (sessioneSalto != null) {
					Node discussione = domParserSessioni
							.getChildWithName(
									sessioneSalto,
									"_F_DISCUSSIONE");
					Node fine = domParserSessioni.getChildWithName(
							sessioneSalto, "_ORA_FINE");
					Node inizio = domParserSessioni.getChildWithName(
							sessioneSalto, "_ORA_INIZIO");
					// Missing start or end times become "0". A session with no discussion child
					// gets {"0","0","0"}.
					if (discussione != null) {
						String[] elem = {

						discussione.getTextContent(),

						(inizio != null) ? inizio.getTextContent() : "0",

						(fine != null) ? fine.getTextContent() : "0"

						};
						relazioniDiscussione.put(idRel, elem);
					} else {

						String[] elem = { "0", "0", "0" };
						relazioniDiscussione.put(idRel, elem);

					}

				}
			}

		}

		// Restricts the parser to the collected ids, which are the talks the adapter will show.
		parser.setFilteredItems(relazioniRelatore);

		return parser;

	}

	// Called for taps and for the automatic click in onViewCreated. It builds the detail bundle
	// for a speaker-list row and always sends it through the host's callback using this fragment's
	// id.
	private void clickRelatore(ListView lv, View arg1, int position) {

		RelazioneSpecificaFragment fragmentRelazione = new RelazioneSpecificaFragment();
		fragmentRelazione.setMostraHelp(mostraHelp);

		WauXMLAdapter adapterRelatori = (WauXMLAdapter) lv.getAdapter();
		Bundle args = new Bundle();

		// Only the surname goes into "relatore" here, unlike the session list, which joins surname
		// and name.
		String cognome = Html.fromHtml(
				adapterRelatori.getItemAttributeValue(position,
						"_V_COGNOME")).toString();

		if (cognome.equals("null")) {
			cognome = "";
		}
		args.putString("relatore", cognome);

		// A local copy, so unlike the session list the field is not changed. An empty or "null"
		// date falls back to the row's _V_D_GIORNO.
		String data = this.data;
		if (data.equals("null") || data.equals("")) {
			data = Html
					.fromHtml(
							adapterRelatori.getItemAttributeValue(position,
									"_V_D_GIORNO"))
					.toString();
		}
		if (data.equals("null")) {
			data = "";
		}
		args.putString("data", data);

		String ora = Html.fromHtml(
				adapterRelatori.getItemAttributeValue(position,
						"_ORA_INIZIO")).toString();

		if (ora.equals("null")) {
			ora = "";
		}
		args.putString("orario", ora);

		String titolo = Html.fromHtml(
				adapterRelatori.getItemAttributeValue(position,
						"_TITOLO")).toString();

		if (titolo.equals("null")) {
			titolo = "";
		}

		args.putString("titolo", titolo);

		// The session room is used when set; in the speaker layout it is never assigned, so the
		// row's _V_NOME_SALA is used there.
		String sala = this.sala;
		if (sala == null) {
			sala = adapterRelatori.getItemAttributeValue(position,
					"_V_NOME_SALA");
		}

		args.putString("sala", sala);

		args.putString(
				"id_relazione",
				adapterRelatori.getItemAttributeValue(position,
						"_ID_RELAZIONE"));

		
		args.putInt("verdone", getArguments().getInt("verdone"));
		args.putString("url", ((String[]) arg1.getTag())[1]);
		args.putString("path", ((String[]) arg1.getTag())[0]);
		
		// True only when _F_ATTOONLINE is exactly "30". Here it also decides whether the old id
		// and the serial number are added.
		Boolean haAtto = "30".equals(adapterRelatori.getItemAttributeValue(
				position, "_F_ATTOONLINE"));
		
		args.putBoolean("haAtto", haAtto);
		String idRelazione = Html
				.fromHtml(
						adapterRelatori.getItemAttributeValue(position,
								"_ID_RELAZIONE")).toString();

		// Looked up by the HTML-decoded talk id. It relies on creaParserRelazioniDiRelatore having
		// filled the map; when no entry is found the defaults are "0".
		String[] discussione = this.relazioniDiscussione.get(idRelazione);
		if (discussione == null) {
			discussione = new String[] { "0", "0", "0" };
		}
		args.putString("haDomande", discussione[0]);
		// e.g. a session starting at 09:00 gives "date 09:00"; with no entry it gives "date 0".
		args.putString("oraInizio", data + " " + discussione[1]);
		args.putString("oraFine", data + " " + discussione[2]);
		
		
		if (haAtto) {
			args.putString(
					"idRelazioneOld",
					adapterRelatori.getItemAttributeValue(position,
							"_ID_RELAZIONE_OLD"));
			args.putString(
					"serialNumber",
					getArguments().getString("serialNumber"));
		}
		
		
		// Unlike the session list, the exhibitor id comes from the row, so each talk gets its own
		// room map data.
		String idEspositore = adapterRelatori.getItemAttributeValue(position,
				"_V_ID_ESPOSITORE");
		
		// XML errors are only printed, and the detail screen opens without the map keys.
		try {

			aggiungiExtraPlanimetria(args, idEspositore);
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		fragmentRelazione.setArguments(args);
		fragmentRelazione.setSchedeList(schedeList);
		// Always goes through the callback with this fragment's id; there is no dialog path here.
		mCallback.onFragmentItemSelected(fragmentRelazione, getId(), null);
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	// The help item starts from the shared action bar menu and is only shown when this screen
	// allows help.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);

		MenuItem helpItem = menu.findItem(R.id.btn_help);

		// mutate() gives this icon its own drawable state, so the tint does not reach other users
		// of the same help drawable.
		Drawable icon = getResources().getDrawable(R.drawable.help).mutate();
		icon.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);

		helpItem.setIcon(icon);

		boolean hoHelp = false;
		// prefs is normally set in onCreate; it is loaded here when still null.
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
			hoHelp = prefs.getBoolean("com.pellaTia.apptc20.HAHELP",
					false);
		} else {
			hoHelp = prefs.getBoolean("com.pellaTia.apptc20.HAHELP",
					false);
		}
		
		// Both conditions are required: the flag set by the creator of this fragment (null counts
		// as false) and the HAHELP preference.
		if (Boolean.TRUE.equals(mostraHelp) && hoHelp) {
			helpItem.setVisible(true);

			helpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {

					// The help page is "2" for the session layout and "3" for the speaker layout;
					// any other layout opens no dialog.
					if (layout_2 == R.layout.programma_relazione_container_layout) {

						GestoreHelp.creaDialogHelp(
								idEvento,
								getActivity(), "PROGRAMMA", "2");
					} else if (layout_2 == R.layout.programma_relatore_layout) {
						GestoreHelp.creaDialogHelp(
								idEvento,
								getActivity(), "PROGRAMMA", "3");
					}

					// Returning false lets the normal menu handling run after the dialog is
					// requested.
					return false;
				}
			});

		} else {
			helpItem.setVisible(false);
		}

	}

	// The NodeList is looked up on every call but only used the first time; later calls return the
	// cached parser.
	private WauXMLDomParser getSaleParser() throws ParserConfigurationException, SAXException, IOException {
		NodeList nodeList = domParser
				.getTagWithName("Sale").getChildNodes();

		if (saleParser == null) {
			saleParser = new WauXMLDomParser(nodeList, null, null,
					(String) null);
		}
		return saleParser;
	}
	
	// Adds plan_* keys, planimetria and idEspositore to the given bundle. apriPlanimetria reads
	// these same keys from a fragment's arguments. If the exhibitor id is not found in Sale, only
	// idEspositore is added.
	void aggiungiExtraPlanimetria(final Bundle b,
			String idEspositore) throws ParserConfigurationException, SAXException, IOException {
		
		WauXMLDomParser saleParser = getSaleParser();

		// aggiungo dati extra che servono per la planimetria
		Node sala = null;
		Node itemPlang = null;

		// Sale items are keyed by exhibitor id, so the id selects the room or stand.
		sala = saleParser.getItem(idEspositore);

		if (sala != null) {

			itemPlang = saleParser.getChildWithName(sala,
					"Planimetria");

			// The map centre coordinates are stored as text, or as null when the child is missing.
			String centerX = saleParser.getChildWithName(sala,
					"_COORDINATAX") == null ? null : saleParser.getChildWithName(sala,
					"_COORDINATAX").getTextContent();
			String centerY = saleParser.getChildWithName(sala,
					"_COORDINATAY") == null ? null : saleParser.getChildWithName(sala,
					"_COORDINATAY").getTextContent();

			b.putString("plan_centerX", centerX);
			b.putString("plan_centerY", centerY);

			Node listaSchede = saleParser.getChildWithName(sala,
					"Schede");
			if (listaSchede != null) {
				NodeList nodeListScheda = listaSchede.getChildNodes();
				// The description and external-link flag are copied only when Schede has at most
				// one child.
				if (nodeListScheda.getLength() <= 1) {
					Node scheda = nodeListScheda.item(0);
					Node descrizioneString = saleParser.getChildWithName(scheda,
							"_DESCRIZIONE");

					if (descrizioneString != null) {
						b.putString(
								"plan_descrizione",
								descrizioneString.getTextContent());
					}
					Node linkString = saleParser.getChildWithName(scheda,
							"_F_LINK_ESTERNI_DESCRIZIONE");
					
					if (linkString != null) {
						b.putString(
								"plan_fLinkEsterni",
								linkString.getTextContent());
					}
				}
			}

			// A failure to read the map base URL goes to the shared handler, so the other keys are
			// still added.
			try {
				NodeList listaPlanimetria = saleParser.getChildWithName(sala,
						"Planimetria").getChildNodes();
				String baseUrl = new WauXMLDomParser(listaPlanimetria, null,
						null, (String) null).getDirectChild(
						"URL").getTextContent();

				b.putString("plan_URL", baseUrl);
				
			} catch (Exception e1) {
				ContainerActivity.handleException(e1);
			}

			String titolo = saleParser.getChildWithName(sala,
					"_TITOLO") == null ? "" : saleParser.getChildWithName(sala,
					"_TITOLO").getTextContent();

			b.putString("plan_titolo", titolo);

			// Label and value pairs for the map screen; a missing child gives an empty value, so
			// the list always has eight entries.
			ArrayList<String[]> infoSale = new ArrayList<String[]>();
			String[] titoloCampo = new String[] {
					"Titolo",
					(saleParser.getChildWithName(sala,
							"_TITOLO") == null) ? ""
							: saleParser.getChildWithName(sala,
									"_TITOLO")
									.getTextContent() };

			infoSale.add(titoloCampo);

			String[] descrizioneCampo = new String[] {
					"Descrizione",
					(saleParser.getChildWithName(sala,
							"_V_DESCRIZIONE") == null) ? ""
							: saleParser
									.getChildWithName(
											sala,
											"_V_DESCRIZIONE")
									.getTextContent() };

			infoSale.add(descrizioneCampo);

			String[] standSalaCampo = new String[] {
					"Stand",
					(saleParser.getChildWithName(sala,
							"_PADIGLIONE") == null) ? ""
							: saleParser.getChildWithName(sala,
									"_PADIGLIONE")
									.getTextContent() };

			infoSale.add(standSalaCampo);

			String[] webSalaCampo = new String[] {
					"Web",
					(saleParser.getChildWithName(sala,
							"_WEB") == null) ? ""
							: saleParser.getChildWithName(sala,
									"_WEB")
									.getTextContent() };

			infoSale.add(webSalaCampo);

			String[] emailSalaCampo = new String[] {
					"Email",
					(saleParser.getChildWithName(sala,
							"_EMAIL") == null) ? ""
							: saleParser.getChildWithName(sala,
									"_EMAIL")
									.getTextContent() };

			infoSale.add(emailSalaCampo);

			String[] telefonoSalaCampo = new String[] {
					"Telefono",
					(saleParser.getChildWithName(sala,
							"_TELEFONO") == null) ? ""
							: saleParser.getChildWithName(sala,
									"_TELEFONO")
									.getTextContent() };

			infoSale.add(telefonoSalaCampo);

			String[] faxSalaCampo = new String[] {
					"Fax",
					(saleParser.getChildWithName(sala,
							"_FAX") == null) ? ""
							: saleParser.getChildWithName(sala,
									"_FAX")
									.getTextContent() };

			infoSale.add(faxSalaCampo);

			String[] contattoSalaCampo = new String[] {
					"Contatto",
					(saleParser.getChildWithName(sala,
							"_CONTATTO") == null) ? ""
							: saleParser.getChildWithName(sala,
									"_CONTATTO")
									.getTextContent() };

			infoSale.add(contattoSalaCampo);

			// Stored as Serializable so that apriPlanimetria can forward it unchanged under
			// "campi".
			b.putSerializable("plan_campi", infoSale);
		}

		// Set only when the room has a Planimetria child. apriPlanimetria opens the map only when
		// this key is present.
		if (itemPlang != null) {
			Node idPlan = saleParser.getChildWithName(itemPlang,
					"_ID_PLANIMETRIA");
			b.putString("planimetria", idPlan.getTextContent());
		}
		// Added even when the exhibitor was not found.
		b.putString("idEspositore", idEspositore);
		
	}

	// Reads the plan_* keys from this fragment's own arguments, so it opens a map only when the
	// creator of this fragment put them there.
	protected void apriPlanimetria() {
		Bundle b = getArguments();
		// Without a map id the room tap does nothing.
		if (b.getString("planimetria") != null) {
			Fragment fragmentPlanimetria = new PlanFragment();

			Bundle args = new Bundle();
			args.putString("URL", b.getString("plan_URL"));
			args.putString("planimetria", b.getString("planimetria"));
			args.putString("centerX", b.getString("plan_centerX"));
			args.putString("centerY", b.getString("plan_centerY"));
			args.putString("titolo", b.getString("plan_titolo"));
			args.putSerializable("campi", b.getSerializable("plan_campi"));
			args.putString("descrizione", b.getString("plan_descrizione"));
			args.putString("fLinkEsterni", b.getString("plan_fLinkEsterni"));
			args.putString("idEspositore", b.getString("idEspositore"));
			fragmentPlanimetria.setArguments(args);

			((PlanFragment) fragmentPlanimetria).setSchedeList(schedeList);

			// The map opens through the host callback in this fragment's container, like the talk
			// details.
			mCallback.onFragmentItemSelected(fragmentPlanimetria, getId(), null);
		}
	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	public void setSchedeList(NodeList schede) {
		this.schedeList = schede;
	}

}
