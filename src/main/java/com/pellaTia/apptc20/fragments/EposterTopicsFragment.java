/*
 * Lists e-posters either as topics or as posters grouped by author, optionally limited to one
 * poster type taken from the fragment arguments. getFile (on resume and on EPOSTER change notices)
 * or refreshContent (online) loads the XML document into domParser, drops the cached parsers, then
 * redraws through ordinaPerSala or ordinaPerAutore according to ordineCorrente. Both build their
 * lists through createParser, which lazily builds topicsParser and a per-topic poster cache and,
 * for a search string, narrows them to matching ids. The options menu switches the mode or submits
 * a search, and a row click opens EposterListaFragment with a poster parser filtered to that topic
 * or author.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.EposterAutoreAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.Searcher;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EposterTopicsFragment extends SectionFragment implements SezioneCambiataListener {
	private SharedPreferences prefs;
	private String idEvento;

	/**
	 * Poster type id from the "tipo_eposter" argument; null or empty means no type filter anywhere
	 * in this class.
	 */
	private String idTipo;

	/**
	 * Current list mode, TOPIC_INT or POSTER_INT; the sort submenu item ids 0 and 1 equal these
	 * values, so onOptionsItemSelected can store an item id here directly.
	 */
	private int ordineCorrente = 0;

	/**
	 * Read from the action bar in onCreate and set back on every onResume.
	 */
	private String actionbarTitle;
	/**
	 * Colour from preferences used to tint the menu icons and the search text.
	 */
	private int verdone;
	/**
	 * Built lazily by createParser from the Topic children and reused; each createParser call
	 * resets and reapplies its filter, and every reload sets it back to null.
	 */
	private WauXMLDomParser topicsParser;

	/**
	 * Per-topic poster parsers keyed by topic id text, filled during searches so each topic's
	 * posters are parsed once per loaded document.
	 */
	private HashMap<String, WauXMLDomParser> eposterParser = new HashMap<String, WauXMLDomParser>();
	private final int TOPIC_INT = 0;
	private final int POSTER_INT = 1;

	/**
	 * Indeterminate progress shown by getFile and dismissed at the end of ordinaPerSala or
	 * ordinaPerAutore.
	 */
	private ProgressDialog dialog;

	/**
	 * Reads the event id, the tint colour and the poster type; getArguments must not be null or
	 * reading "tipo_eposter" throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		actionbarTitle = (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Colour lookup falls back in steps: the event-specific key, then the multi-event key,
		// then the platform light background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

		Bundle passedArgs = getArguments();
		idTipo = passedArgs.getString("tipo_eposter");
	}

	/**
	 * Registration here pairs with removal in onPause, so data-change notices reach the fragment
	 * only while it is resumed; each resume also reloads the file.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		getFile();

	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	/**
	 * Only EPOSTER notices trigger a reload; changes to other sections are ignored.
	 */
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezioneCambiata) {
		if (sezioneCambiata == Sezione.TipoSezione.EPOSTER) {
			getFile();
		}
	}

	/**
	 * Loads the locally found EPOSTER file in the background and redraws the list in the current
	 * mode; when no file comes back, an empty adapter replaces the list.
	 */
	private void getFile() {
		// A load that starts while another runs closes the earlier one's dialog.
		if (dialog != null)
			dialog.dismiss();
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		// Metodo che gira in background per il parse
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(final File wauFile) {
				super.onPostExecute(wauFile);
				if (wauFile != null) {
					try {
						domParser = new WauXMLDomParser(new FileInputStream(wauFile), "data");
						// The cached topic and per-topic parsers were built from the previous
						// document, so they are dropped here and rebuilt by createParser from the
						// new one.
						topicsParser = null;
						eposterParser.clear();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Redraws in the current mode with an empty search, which also dismisses the
					// progress dialog.
					switch (ordineCorrente) {
					case TOPIC_INT:
						ordinaPerSala("");
						break;
					case POSTER_INT:
						ordinaPerAutore("");
						break;
					default:
						break;
					}
				} else {
					ArrayAdapter adapter = new ArrayAdapter<>(
							EposterTopicsFragment.this.getActivity(), R.layout.espositori_list_item);
					setListAdapter(adapter);
				}
			}
		}.execute(new String[] { "EPOSTER" });
	}

	/**
	 * Same flow as getFile but fetches the file online; it redraws only when the new document
	 * parsed, so a failed parse keeps the previous list, and the swipe refresh indicator is
	 * stopped in every case.
	 */
	@Override
	protected void refreshContent() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(final File wauFile) {
				super.onPostExecute(wauFile);
				if (wauFile != null) {
					boolean letto = false;
					try {
						domParser = new WauXMLDomParser(new FileInputStream(wauFile), "data");
						letto = true;
						topicsParser = null;
						eposterParser.clear();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (letto)
					switch (ordineCorrente) {
					case TOPIC_INT:
						ordinaPerSala("");
						break;
					case POSTER_INT:
						ordinaPerAutore("");
						break;
					default:
						break;
					}
				} else {
					ArrayAdapter adapter = new ArrayAdapter<>(
							EposterTopicsFragment.this.getActivity(), R.layout.espositori_list_item);
					setListAdapter(adapter);
				}
				EposterTopicsFragment.this.mSwipeRefreshLayout.setRefreshing(false);
			}
		}.execute(new String[] { "EPOSTER" });

	}

	/**
	 * Shows posters grouped by author, with columns _AUTORE then _TITOLO_TOPIC and the author
	 * written into titolo_sessione. A non-empty search with no rows shows the no-results dialog;
	 * an empty string never does.
	 */
	protected void ordinaPerAutore(String periodo) {
		WauXMLDomParser posterParser = createParser(POSTER_INT, periodo);
		HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
		hashMap.put(R.id.titolo_sessione, "_AUTORE");
		String[] columns = new String[] { "_AUTORE", "_TITOLO_TOPIC" };
		WauXMLAdapter adapter = new EposterAutoreAdapter(getActivity(), R.layout.programma_list_item, hashMap,
				posterParser, columns, R.id.programma_header, true, null, null);
		adapter.setIniziale(true);
		setListAdapter(adapter);
		if (periodo != null)
			if (!"".equals(periodo)) {
				if (adapter.getCount() == 0) {
					Searcher.showDialogNoRisultati(getActivity());
				}
			}
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Shows the topic list with title and discussion time per row and an abstract icon for topics
	 * that have a PDF poster. If createParser returns null, it falls back to an online refresh.
	 */
	private void ordinaPerSala(String periodo) {
		WauXMLDomParser topicParser = createParser(TOPIC_INT, periodo);
		if (topicParser != null) {
			// This parser is the shared topicsParser and the next createParser call resets its
			// filter, so the kept ids are saved first and put back right after.
			ArrayList<String> paroleTenute = topicParser.getFilteredItems();
			WauXMLDomParser posterParser = createParser(POSTER_INT, periodo);
			// perche' se sono riuscito a creare il tipo parser passato per
			// argomento, dovro' rifiltrare al passato
			// per mantenere la selezione dell'altro parser
			topicParser.setFilteredItems(paroleTenute);
			HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
			hashMap.put(R.id.titolo_sessione, "_TITOLO_TOPIC");
			// creo un sectionAdapter passando le hashmap

			hashMap.put(R.id.info_sessione, "_D_DISCUSSIONE");
			String[] columns = new String[] { "_V_NOME_SALA", "_TITOLO_TOPIC" };
			WauXMLAdapter adapter = new WauXMLAdapter(getActivity(), R.layout.programma_list_item, hashMap, topicParser,
					columns, R.id.programma_header, true, null, null) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					boolean daEvidenziare = false;

					// Each row scans posterParser from index 0 until a poster of the same topic
					// has HasPDF equal to "1". Example: topic "7", posters 0 and 2 belong to it
					// and only poster 2 has "1"; the loop checks 0, 1, 2 and then highlights.
					Node topic = topicParser.getChildWithName((Node) getItem(position), "_ID_TOPIC_EPOSTER");
					String idTopic = topic.getTextContent();

					int c = 0;
					while (!daEvidenziare && posterParser.getItemsLength() > c) {
						Node idTopicPoster = posterParser.getChildWithName(
								posterParser.getItem(posterParser.getItemIdByIndex(c)), "_ID_TOPIC");
						if (idTopic.equals(idTopicPoster.getTextContent())) {
							Node hasPdf = posterParser.getChildWithName(
									posterParser.getItem(posterParser.getItemIdByIndex(c)), "HasPDF");
							if (hasPdf != null)
								if ("1".equals(hasPdf.getTextContent())) {
									daEvidenziare = true;
								}
						}
						// evidenza per la presenza di abstract o paper
						c++;
					}
					// Both branches set visibility because rows are recycled through convertView,
					// so an icon shown for one topic must be hidden again for the next.
					if (daEvidenziare) {
						row.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
					} else {
						row.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
					}
					return row;
				}
			};
			setListAdapter(adapter);
			if (periodo != null) {
				if (!"".equals(periodo)) {
					// paroleTenute holds the ids kept by the search, so zero means no topic
					// matched.
					if (paroleTenute.size() == 0) {
						Searcher.showDialogNoRisultati(getActivity());
					}
				}
			}
		} else {
			refreshContent();
		}
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Crea un parser dell'eposter, dunque si considera come rifiltrabile una
	 * stringa che non sia "".
	 * 
	 * @param type
	 *            Tipo di parser da restituire, va usato TOPIC_INT o POSTER_INT
	 * @param periodo
	 *            Filtro da applicare al parser.
	 * @return Parser del tipo e con rifiltro applicato a seconda delle esigenze.
	 */
	private WauXMLDomParser createParser(int type, String periodo) {
		// Precondition: domParser holds a loaded document. Any exception is passed to
		// ContainerActivity.handleException and replaced by an unfiltered parser over all Topic
		// children; null comes back only if that fallback fails too.
		try {
			if (topicsParser == null) {
				Node topic = domParser.getTagWithName("Topic");
				NodeList tempList = topic.getChildNodes();
				// Without a type the topic parser keeps every topic; with one it is built on the
				// _LISTA_TIPI field and filterIn(",") is applied, that field being a
				// comma-separated type list.
				if (idTipo == null || "".equals(idTipo)) {
					topicsParser = new WauXMLDomParser(tempList, null, null, (String) null);
					topicsParser.setFilteredItems(null);
				} else {
					topicsParser = new WauXMLDomParser(tempList, null, "_LISTA_TIPI", idTipo);
					topicsParser.setFilteredItems(null);
					topicsParser.filterIn(",");
				}
			}
			// Reset and reapply on every call, because a previous search left its retained ids in
			// this shared parser.
			if (idTipo == null || "".equals(idTipo)) {
				topicsParser.setFilteredItems(null);
			} else {
				topicsParser.setFilteredItems(null);
				topicsParser.filterIn(",");
			}
			WauXMLDomParser result;
			// The search text is upper-cased and then HTML-escaped, e.g. "r&d" becomes "R&D" and
			// then "R&amp;D"; titles are upper-cased too, so matching ignores case. A null periodo
			// throws here and ends in the fallback.
			String periodoAppoggio = (StringEscapeUtils.escapeHtml4(periodo.toUpperCase()));
			// Empty search: the whole topic list, or a new poster parser limited by _ID_TIPO when
			// a type is set.
			if ("".equals(periodoAppoggio)) {
				switch (type) {
				case TOPIC_INT:
					result = topicsParser;
					break;
				case POSTER_INT:
					Node poster = domParser.getTagWithName("Poster");
					NodeList tempPosterList = poster.getChildNodes();
					if (idTipo == null || "".equals(idTipo)) {
						result = new WauXMLDomParser(tempPosterList, null, null, (String) null);
					} else {
						result = new WauXMLDomParser(tempPosterList, null, "_ID_TIPO", idTipo);
					}
					break;
				default:
					result = null;
					break;
				}
			} else {
				// Non-empty search: ids to keep are collected over the filtered topics, as topic
				// ids for TOPIC_INT or poster ids for POSTER_INT.
				ArrayList<String> retainedItemsId = new ArrayList<String>();
				int i;
				for (i = 0; i < topicsParser.getItemsLength(); i++) {
					Node nodoTopic = topicsParser.getItem(topicsParser.getItemIdByFilteredIndex(i));
					boolean iterazioneInterna = true;
					Node idTopic = topicsParser.getChildWithName(nodoTopic, "_ID_TOPIC_EPOSTER");
					String idTopicString = idTopic.getTextContent();

					// Reuses the topic's poster parser from the cache or builds one on _ID_TOPIC
					// equal to this topic id; its filter is cleared and reapplied before each use.
					WauXMLDomParser eposterParzialeParser = eposterParser.get(idTopicString);
					if (eposterParzialeParser == null) {
						Node eposter = domParser.getTagWithName("Poster");
						NodeList tempEposterList = eposter.getChildNodes();
						eposterParzialeParser = new WauXMLDomParser(tempEposterList, null, "_ID_TOPIC",
								idTopic.getTextContent());
						eposterParser.put(idTopicString, eposterParzialeParser);
					}
					eposterParzialeParser.setFilteredItems(null);
					eposterParzialeParser.filter();
					String titoloTopic = ((topicsParser.getChildWithName(nodoTopic, "_TITOLO_TOPIC").getTextContent()))
							.toUpperCase();
					String[] lista_idtipi = null;
					Node lista_tipi_ok = topicsParser.getChildWithName(nodoTopic, "_LISTA_TIPI");
					if (lista_tipi_ok != null) {
						lista_idtipi = lista_tipi_ok.getTextContent().split(",");
					}
					// Holds when no type is set, or when the topic's comma list contains the type
					// as a whole entry: list "2,15" with type "5" gives false, with type "15"
					// true.
					boolean presenteTipo = idTipo == null || "".equals(idTipo)
							|| (lista_idtipi != null && Arrays.asList(lista_idtipi).contains(idTipo));

					// A topic whose title matches and that carries the type is taken whole, as its
					// id or as all its posters of the requested type, and its posters are not
					// searched one by one.
					if ((Searcher.ignoreSpecialChar(titoloTopic)).contains(Searcher.ignoreSpecialChar(periodoAppoggio))
							&& presenteTipo) {
						switch (type) {
						case TOPIC_INT:
							retainedItemsId.add(idTopicString);
							break;
						case POSTER_INT:
							// il titolo del topic corrisponde: si tengono tutti i suoi poster del tipo richiesto
							for (int j = 0; j < eposterParzialeParser.getItemsLength(); j++) {
								Node nodoPoster = eposterParzialeParser.getItem(eposterParzialeParser
										.getItemIdByFilteredIndex(j));

								String idTopicPoster = eposterParzialeParser.getChildWithName(nodoPoster, "_ID_TOPIC")
										.getTextContent();
								Node tipoPoster = eposterParzialeParser.getChildWithName(nodoPoster, "_ID_TIPO");
								boolean tipoOk = idTipo == null || "".equals(idTipo);
								if (tipoPoster != null && !tipoOk) {
									tipoOk = idTipo.equals(tipoPoster.getTextContent());
								}
								if (idTopicPoster.equals(idTopicString) && tipoOk) {
									String idPoster = eposterParzialeParser.getChildWithName(nodoPoster, "_ID_EPOSTER")
											.getTextContent();
									retainedItemsId.add(idPoster);
								}
							}
							break;
						default:
							break;
						}
						iterazioneInterna = false;
					} else {
						// A topic without the type is skipped; a topic with the type whose title
						// did not match is searched poster by poster.
						if (!presenteTipo) {
							iterazioneInterna = false;
						}
					}
					if (iterazioneInterna) {

						for (int j = 0; j < eposterParzialeParser.getItemsLength(); j++) {
							Node eposter = eposterParzialeParser.getItem(eposterParzialeParser
									.getItemIdByFilteredIndex(j));

							// si considerano solo i poster del tipo richiesto
							Node tipoEposter = eposterParzialeParser.getChildWithName(eposter, "_ID_TIPO");
							boolean tipoOk = idTipo == null || "".equals(idTipo);
							if (tipoEposter != null && !tipoOk) {
								tipoOk = idTipo.equals(tipoEposter.getTextContent());
							}
							if (!tipoOk) {
								continue;
							}

							// Each field stays "" when its lookup or text read throws, so a poster
							// lacking a field is simply not matched on it.
							String titoloEposter = "";
							try {
								titoloEposter = (eposterParzialeParser.getChildWithName(eposter, "_TITOLO_EPOSTER")
										.getTextContent()).toUpperCase();
							} catch (Exception e) {
							}
							String nomeAutore = "";
							try {
								nomeAutore = (eposterParzialeParser.getChildWithName(eposter, "_AUTORE")
										.getTextContent()).toUpperCase();
							} catch (Exception e) {
							}
							String altriAutori = "";
							try {
								altriAutori = (eposterParzialeParser.getChildWithName(eposter, "_ALTRI_AUTORI")
										.getTextContent()).toUpperCase();
							} catch (Exception e) {
							}
							String paroleChiave = "";
							try {
								paroleChiave = (eposterParzialeParser.getChildWithName(eposter, "_PAROLE_CHIAVE")
										.getTextContent()).toUpperCase();
							} catch (Exception e) {
							}

							// Matching is substring containment after Searcher.ignoreSpecialChar
							// on both sides, over title, main author, other authors and keywords.
							if ((Searcher.ignoreSpecialChar(titoloEposter)).contains(Searcher
									.ignoreSpecialChar(periodoAppoggio))
									|| (Searcher.ignoreSpecialChar(nomeAutore)).contains(Searcher
											.ignoreSpecialChar(periodoAppoggio))
									|| (Searcher.ignoreSpecialChar(altriAutori)).contains(Searcher
											.ignoreSpecialChar(periodoAppoggio))
									|| (Searcher.ignoreSpecialChar(paroleChiave)).contains(Searcher
											.ignoreSpecialChar(periodoAppoggio))) {
								switch (type) {
								case TOPIC_INT:
									retainedItemsId.add(idTopicString);
									break;
								case POSTER_INT:
									retainedItemsId.add(eposterParzialeParser.getChildWithName(eposter,
											"_ID_EPOSTER").getTextContent());
									break;
								default:
									break;
								}
								// In topic mode one matching poster is enough; stopping keeps the
								// topic id from being added more than once.
								if (type == TOPIC_INT)
									break;
							}
						}
					}
				}
				// Topic mode narrows the shared topicsParser to the kept ids; poster mode builds a
				// new parser over all Poster children and keeps only the collected poster ids.
				switch (type) {
				case TOPIC_INT:
					topicsParser.setFilteredItems(retainedItemsId);
					result = topicsParser;
					break;
				case POSTER_INT:
					Node eposter = domParser.getTagWithName("Poster");
					NodeList tempEposterList = eposter.getChildNodes();
					WauXMLDomParser eposterParserTemp = new WauXMLDomParser(tempEposterList, null, null,
							(String) null);
					eposterParserTemp.setFilteredItems(retainedItemsId);
					result = eposterParserTemp;
					break;
				default:
					result = null;
					break;
				}
			}
			return result;
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		// Fallback after a failure: a parser over every Topic child with no filter.
		try {
			Node topic = domParser.getTagWithName("Topic");

			NodeList tempList = topic.getChildNodes();
			return new WauXMLDomParser(tempList, null, null, (String) null);
		} catch (Exception e1) {
			ContainerActivity.handleException(e1);

		}
		return null;
	}

	/**
	 * Builds the action bar: an optional hashtag button, a sort submenu and a search box, with
	 * icons and search text tinted by verdone.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// prefs is loaded here when onCreate has not set it yet.
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		final MenuItem twitterItem = menu.findItem(R.id.btn_twitter);
		// The Twitter item shows only for a non-empty stored hashtag and opens the hashtag page
		// through a view intent.
		if (!"".equals(hashtag) && hashtag != null) {
			twitterItem.setVisible(true);
			twitterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
					EposterTopicsFragment.this.startActivity(intent);
					return false;
				}
			});
		} else {
			twitterItem.setVisible(false);
		}
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, 4, Menu.NONE, "prova");
		Drawable ordinaDrawable = getResources().getDrawable(R.drawable.sortby);
		ordinaDrawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		subMenu.getItem().setIcon(ordinaDrawable);
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Sub-item ids 0 and 1 equal TOPIC_INT and POSTER_INT, which onOptionsItemSelected relies
		// on.
		subMenu.add(Menu.NONE, 0, Menu.NONE,
				this.getResources().getString(R.string.ordinare) + " " + 
				this.getResources().getString(R.string.topic));
		subMenu.add(Menu.NONE, 1, Menu.NONE,
				this.getResources().getString(R.string.ordinare) + " " + 
				this.getResources().getString(R.string.autore));
		MenuItem searchItem = menu.findItem(R.id.action_search);

		SearchView searchView = (SearchView) searchItem.getActionView();
		// Every TextView inside the search view gets the tint colour.
		for (Iterator iterator = ProgrammaFragment.findChildrenByClass(searchView, TextView.class).iterator(); iterator.hasNext();) {
			TextView aiutone = (TextView) iterator.next();
			aiutone.setTextColor(verdone);
		}
		Drawable searchDrawable = getResources().getDrawable(android.R.drawable.ic_menu_search);
		searchDrawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_search).setIcon(searchDrawable);

		searchView.setMaxWidth(5000);
		// Listener per la ricerca nell'action bar
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				menu.findItem(R.id.action_search).collapseActionView();
				switch (ordineCorrente) {
				case TOPIC_INT:
					ordinaPerSala(query);
					break;
				case POSTER_INT:
					ordinaPerAutore(query);
					break;
				default:
					break;
				}
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only ids 0 and 1 change the mode: id 1 sets ordineCorrente to POSTER_INT and redraws by
		// author with no search. Other ids go straight to super.
		int i = item.getItemId();
		if (i <= 1) {
			ordineCorrente = i;
		}
		switch (i) {
		case TOPIC_INT:
			ordinaPerSala("");
			break;
		case POSTER_INT:
			ordinaPerAutore("");
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Utilizza un WauXMLDomParser orientato ai poster, in modo da filtrare la
	 * lista dei poster in base al topic o all'autore selezionato.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Filter pairs go into two parallel lists, the name at index k matching the value at index
		// k, and are handed to the poster parser's constructor.
		super.onListItemClick(l, v, position, id);
		TextView textView = (TextView) v.findViewById(R.id.titolo_sessione);
		CharSequence current = textView.getText();

		// questo e' il parser che ha associato l'adapter

		WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
		WauXMLDomParser parser = adapter.getParser();

		// conterra' i dati per il lancio del fragment poster da listare
		Bundle arguments = new Bundle();

		EposterListaFragment fragment = new EposterListaFragment();
		// parametri to parser
		ArrayList<String> parameterList = new ArrayList<String>();
		ArrayList<String> valueParameterList = new ArrayList<String>();

		// With no item at the position both lists stay empty and no titles are passed on.
		Node item = (Node) adapter.getItem(position);
		if (item != null) {
			// se l'idtipo e' stato messo, bisogna mantenerlo, altrimenti no

			switch (ordineCorrente) {
			case TOPIC_INT:
				Node sala = parser.getChildWithName(item, "_V_NOME_SALA");
				if (sala != null) {
					String nomeSala = sala.getTextContent();
					arguments.putString("sala", nomeSala);
				}
				Node topic = parser.getChildWithName(item, "_TITOLO_TOPIC");
				if (topic != null) {
					String topicString = topic.getTextContent();
					arguments.putString("titolo", topicString);
				}
				Node orario = parser.getChildWithName(item, "_D_DISCUSSIONE");
				if (orario != null) {
					String orarioString = orario.getTextContent();
					arguments.putString("data", orarioString);
				}

				Node idT = parser.getChildWithName(item, "_ID_TOPIC_EPOSTER");
				if (idT != null) {
					String idtopic = idT.getTextContent();
					parameterList.add("_ID_TOPIC");
					valueParameterList.add(idtopic);
				}
				// The type filter is added only when this fragment got a non-empty type.
				if (idTipo != null) {
					if (!"".equals(idTipo)) {
						parameterList.add("_ID_TIPO");
						valueParameterList.add(idTipo);
					}
				}
				break;

			case POSTER_INT:
				Node autore = parser.getChildWithName(((Node) adapter.getItem(position)), "_AUTORE");
				String autoreString = null;
				if (autore != null) {
					autoreString = autore.getTextContent();
				} else {
					autoreString = current.toString();
				}
				arguments.putString("titolo", autoreString);
				parameterList.add("_AUTORE");
				valueParameterList.add(autoreString);
				if (idTipo != null) {
					if (!"".equals(idTipo)) {
						parameterList.add("_ID_TIPO");
						valueParameterList.add(idTipo);
					}
				}
				break;
			}
		}

		// The poster parser covers all Poster children of the loaded document; on a parser
		// exception the new fragment still gets its arguments but no parser.
		Node drawable = domParser.getTagWithName("Poster");
		NodeList tempPostersList = drawable.getChildNodes();
		WauXMLDomParser posterParser;
		try {
			posterParser = new WauXMLDomParser(tempPostersList, null, parameterList, valueParameterList);

			fragment.setDomParser(posterParser);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		fragment.setArguments(arguments);
		// Navigation goes through mCallback with this fragment's id.
		mCallback.onFragmentItemSelected(fragment, getId(), null);
	}

	/**
	 * Returns true, so refreshing is enabled for this list; refreshContent stops the indicator
	 * once the download ends.
	 */
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
}
