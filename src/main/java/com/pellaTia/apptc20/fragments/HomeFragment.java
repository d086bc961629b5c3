/*
 * Shows the home page of one event. onCreate reads the event id, the two button colours and the
 * hashtag from shared preferences. onCreateView then starts an asynchronous search for the HOME
 * data file, and fillView parses that XML into the title, venue, dates, web link, category,
 * description and poster sections. fillView reads the menu field that onCreateOptionsMenu stores,
 * so the options menu must exist before the file arrives. Between onResume and onPause the
 * fragment listens for data-change notifications and reloads when the HOME section changes.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.LinkExtractor;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The lint suppressions cover the locale-less SimpleDateFormat instances in fillView and the
 * default-locale toLowerCase in the web link handler.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class HomeFragment extends BasicFragment implements
		SezioneCambiataListener {

	// Cast from the host in onAttach; fillView uses it to replace this fragment with the map
	// fragment or the in-app web page fragment.
	private OnRowSelectedListener mCallback;
	private SharedPreferences prefs;
	// Host callback that the personal data button calls, always with true.
	private OnDatiPressedListener dListener;
	// Event key from preferences, with "appMULTI" turned into "0" in onCreate; it is the suffix of
	// the per-event preference keys and a folder name in the poster path.
	private String idEvento;
	private String hashtag;
	// Action bar title as it was in onCreate, put back on every onResume.
	private String actionbarTitle;
	private View view;
	// Set by onCreateOptionsMenu and read by fillView to show or hide the section button.
	private Menu menu;
	private ImageView locandina;
	// Background colour of the section button; the transparent colour means "not yet set" in
	// onCreateOptionsMenu.
	private int verdino;
	// Text colour of the section button and tint of the help icon; the background_dark colour
	// means "not yet set".
	private int verdone;

	// Read only in onCreateOptionsMenu, so setMostraHelp must be called before the menu is built
	// to have an effect.
	private boolean mostraHelp = false;

	public interface OnDatiPressedListener {
		void onDatiPressed(Boolean visualizzaLogin);
	}

	// The host activity must implement both callback interfaces; otherwise attaching fails with a
	// ClassCastException whose message names the missing interface.
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			dListener = (OnDatiPressedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnDatiPressedListener");
		}

		// Verify that the host activity implements the callback interface
		try {
			mCallback = (OnRowSelectedListener) context;
		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement OnRowSelectedListener");
		}

	}

	// The action bar title is read before any other step, so the host must have an action bar
	// here; all preference values are loaded before super.onCreate.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		actionbarTitle = (String) getActivity().getActionBar().getTitle();

		setHasOptionsMenu(true);
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}

		idEvento = prefs.getString(
				"com.pellaTia.apptc20.ID_EVENTO",
				"");

		// With "appMULTI" as the stored id, all later keys use the suffix "0", e.g.
		// "com.pellaTia.apptc20.SFONDO0".
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}

		// Two-level fallback: the per-event key first, then the "appMULTI" key, then the
		// transparent colour; for event id 42 the first key read is
		// "com.pellaTia.apptc20.SFONDO42".
		verdino = prefs
				.getInt("com.pellaTia.apptc20.SFONDO"
						+ idEvento,
						prefs.getInt(
								"com.pellaTia.apptc20.SFONDO"
										+ "appMULTI",
								getResources().getColor(
										android.R.color.transparent)));
		// Same fallback chain for the PRINCIPALE key, ending at background_dark.
		verdone = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE"
						+ idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
						+ "appMULTI", getResources()
						.getColor(android.R.color.background_dark)));

		hashtag = prefs.getString(
				"com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home, container, false);

		// The view is returned before its contents are filled; the sections appear once
		// trovaDati's search completes.
		trovaDati();

		return view;
	}

	// Also called again from onSezioneCambiata; each call re-fills the same inflated view and
	// re-sets its click listeners.
	private void trovaDati() {
		// Cerco il file home sullo stoccaggio interno
		new FileFinder(this.getActivity()) {
			@Override
			protected void onPostExecute(final java.io.File file) {
				super.onPostExecute(file);
				if (file != null) {
					// A found file is passed to fillView; a null result shows an untitled dialog
					// with the no_data message instead.
					fillView(file);
				} else {

					// Notifico che non ho trovato i dati
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("").setMessage(R.string.no_data);

					builder.create();
					builder.show();
				}
			}
		}.execute("HOME");
	}

	// Every tag read falls back to an empty string (or "0" for the flag) when the tag is absent.
	// Any exception, such as a bad date or a missing RisorseEvento tag, is caught at the end, and
	// the sections after it keep their inflated state.
	private void fillView(File file) {
		if (file != null) {
			try {
				final WauXMLDomParser xdp = new WauXMLDomParser(
						new FileInputStream(file), "data");

				// Titolo evento
				Spanned ts = Html.fromHtml(xdp
						.getTagWithName("_TITOLO_EVENTO") != null ? xdp
						.getTagWithName("_TITOLO_EVENTO")
						.getTextContent() : "");

				((TextView) view.findViewById(R.id.home_evento_title))
						.setText(ts.toString());

				// A truthy _F_NASCONDI_DP value, as judged by StringUtils.string2logic, hides the
				// section button. A missing tag counts as "0".
				MenuItem sezioni = menu.findItem(R.id.btn_section);
				if (StringUtils
						.string2logic(xdp
								.getTagWithName("_F_NASCONDI_DP") != null ? xdp
								.getTagWithName("_F_NASCONDI_DP")
								.getTextContent() : "0")) {
					sezioni.setVisible(false);
				} else {

					sezioni.setVisible(true);
				}

				// Sede
				String sede = "";
				// The venue row and its click handler appear only when the Sede tag has a
				// non-empty _TITOLO child.
				Node n = xdp.getTagWithName("Sede");
				if (n != null) {
					sede = xdp.getChildWithName(n, "_TITOLO") != null ? xdp
							.getChildWithName(
									xdp.getTagWithName("Sede"),
									"_TITOLO").getTextContent() : "";
				}

				if (!"".equals(sede)) {
					(view.findViewById(R.id.home_sede))
							.setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.home_sede_subtitle))
							.setText(Html.fromHtml(sede));
					view.findViewById(R.id.home_sede).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									HashMap<LatLng, String[]> luohiList = new HashMap<LatLng, String[]>();
									// Nine strings in a fixed positional order: title, address,
									// description, phone, web, email, event id, place id,
									// external-links flag. Each missing child becomes "".
									String[] dati = {
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_TITOLO") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_TITOLO")
													.getTextContent() : "", // Titolo
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_INDIRIZZO") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_INDIRIZZO")
													.getTextContent() : "", // indirizzo
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_DESCRIZIONE") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_DESCRIZIONE")
													.getTextContent() : "", // descrizione
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_TELEFONO") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_TELEFONO")
													.getTextContent() : "", // telefono
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_WEB") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_WEB")
													.getTextContent() : "", // web
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_EMAIL") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_EMAIL")
													.getTextContent() : "", // email
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_ID_EVENTO") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_ID_EVENTO")
													.getTextContent() : "", // idEvento
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_ID_LUOGO") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_ID_LUOGO")
													.getTextContent() : "", // idLuogo
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_F_LINK_ESTERNI") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"_F_LINK_ESTERNI")
													.getTextContent() : "", };
									// A missing _POSIZIONE, or a value without a comma or with
									// non-numeric parts, leaves the tap without effect.
									Node posizione = xdp
											.getChildWithName(
													xdp.getTagWithName("Sede"),
													"_POSIZIONE");
									if (posizione == null) {
										return;
									}
									String[] coordinate = posizione
											.getTextContent().split(",");
									// Only the first two comma-separated parts are used; any
									// further parts are ignored.
									if (coordinate.length < 2) {
										return;
									}
									Double longitudine;
									Double latitudine;
									try {
										longitudine = Double
												.parseDouble(coordinate[0]);
										latitudine = Double
												.parseDouble(coordinate[1]);
									} catch (NumberFormatException nfe) {
										return;
									}
									// The stored order is longitude first, then latitude, so
									// "9.19,45.46" yields LatLng(45.46, 9.19).
									LatLng sede = new LatLng(latitudine,
											longitudine);
									luohiList.put(sede, dati);
									// The single venue is both the one entry of the map data and
									// each of the two position arguments.
									LuoghiMappaFragment mappa = LuoghiMappaFragment
											.newInstance(luohiList, sede, sede);
									Bundle args = new Bundle();
									String fotoUrl = Html.fromHtml(
											xdp.getChildWithName(
													xdp.getTagWithName("Sede"),
													"FotoURL") != null ? xdp
													.getChildWithName(
															xdp.getTagWithName("Sede"),
															"FotoURL")
													.getTextContent() : "")
											.toString();
									// The subject id comes from the top-level _ID_PCO tag, not
									// from the Sede element.
									String idSoggetto = Html.fromHtml(
											xdp.getTagWithName("_ID_PCO") != null ? xdp
													.getTagWithName("_ID_PCO")
													.getTextContent() : "")
											.toString();
									args.putString("FotoURL", fotoUrl);
									args.putString("idSoggetto", idSoggetto);
									args.putString("idEvento", idEvento);
									mappa.setArguments(args);
									// The map replaces this fragment through the host, with this
									// fragment's id as the container reference.
									HomeFragment.this.mCallback
											.onFragmentItemSelected(
													mappa,
													getId(), null);
								}
							});
				}

				// Date evento
				String dataStringInizio = "";
				String dataStringFine = "";
				// Converts the stored "yyyy-MM-dd HH:mm:ss" timestamps into "dd/MM/yyyy" strings.
				// A value in another format makes parse throw, and the catch at the end skips
				// every later section.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				DateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
				// INIZIO
				dataStringInizio = Html
						.fromHtml(
								xdp.getTagWithName("_D_INIZIO") != null ? xdp
										.getTagWithName(
												"_D_INIZIO")
										.getTextContent() : "").toString();
				if (dataStringInizio.length() > 0) {
					Date date = format.parse(dataStringInizio);
					dataStringInizio = format2.format(date);
				}
				// FINE
				dataStringFine = Html
						.fromHtml(
								xdp.getTagWithName("_D_FINE") != null ? xdp
										.getTagWithName(
												"_D_FINE")
										.getTextContent() : "").toString();
				if (dataStringFine.length() > 0) {
					Date date = format.parse(dataStringFine);
					dataStringFine = format2.format(date);
				}

				// The row appears when either date exists; a missing one leaves its side blank,
				// e.g. "Dal 01/06/2015 al ".
				if (!"".equals(dataStringInizio) || !"".equals(dataStringFine)) {
					(view.findViewById(R.id.home_giorni))
							.setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.home_giorni_subtitle))
							.setText("Dal " + dataStringInizio + " al "
									+ dataStringFine);
				}

				// Link WEB
				TextView webSubtitle = (TextView) view
						.findViewById(R.id.home_web_subtitle);
				String sito = xdp
						.getTagWithName("_URL") != null ? xdp
						.getTagWithName("_URL")
						.getTextContent() : "";
				// Flag read once here and captured by the click handler: a non-empty value other
				// than "0" sends links to an external viewer.
				final String linkEsterni = xdp
						.getTagWithName("_F_LINK_ESTERNI") != null ? xdp
						.getTagWithName("_F_LINK_ESTERNI")
						.getTextContent() : "";
				if (!"".equals(sito)) {
					(view.findViewById(R.id.home_web))
							.setVisibility(View.VISIBLE);
					webSubtitle.setText(Html.fromHtml(sito));
					final String sitoText = sito;
					view.findViewById(R.id.home_web).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Only the first link found in the _URL text is opened; text
									// with no link makes the tap do nothing.
									List<String> listaLink = LinkExtractor
											.extractLinks(sitoText);
									String[] array_listaLink = listaLink
											.toArray(new String[0]);
									if (array_listaLink.length == 0)
										return;
									if (!array_listaLink[0].toLowerCase()
											.startsWith("http")) {
										array_listaLink[0] = "http://"
												+ array_listaLink[0];
									}

									if (linkEsterni != null
											&& !"".equals(linkEsterni)
											&& !"0".equals(linkEsterni)) {
										// Opens the link with the system ACTION_VIEW intent,
										// leaving the app.
										Intent callInt = new Intent(
												Intent.ACTION_VIEW);
										callInt.setData(Uri
												.parse(array_listaLink[0]));
										startActivity(callInt);
									} else {
										// Opens the link inside the app, replacing this fragment
										// through the host callback.
										WebPageFragment sitoWEbInterno = new WebPageFragment(
												array_listaLink[0]);
										mCallback.onFragmentItemSelected(
												sitoWEbInterno,
												HomeFragment.this.getId(), null);
									}

								}
							});
				}

				// Categoria
				String descrizioneCategoria = "";
				descrizioneCategoria = xdp
						.getTagWithName("_V_DESCRIZIONE_CATEGORIA") != null ? xdp
						.getTagWithName("_V_DESCRIZIONE_CATEGORIA")
						.getTextContent() : "";
				if (!"".equals(descrizioneCategoria)) {
					view.findViewById(R.id.home_categoria).setVisibility(
							View.VISIBLE);
					((TextView) view.findViewById(R.id.home_categoria_subtitle))
							.setText(Html.fromHtml(descrizioneCategoria));

				}

				// Descrizione estesa
				String descrizioneEstesa = "";
				descrizioneEstesa = xdp
						.getTagWithName("_DESCRIZIONE_ESTESA") != null ? xdp
						.getTagWithName("_DESCRIZIONE_ESTESA")
						.getTextContent() : "";
				// Predefined entities are escaped before Html.fromHtml renders the extended
				// description.
				if (!"".equals(descrizioneEstesa)) {
					view.findViewById(R.id.home_info).setVisibility(
							View.VISIBLE);
					((TextView) view.findViewById(R.id.home_info_subtitle))
							.setText(Html
									.fromHtml(WauXMLDomParser
											.escapePredefinedEntities(descrizioneEstesa)));

				}

				// The poster is handled only when the layout has a locandina view.
				locandina = (ImageView) view.findViewById(R.id.locandina);
				if (locandina != null) {
					Spanned imgsrc = null;
					// cerco l'item relativo alla locandina
					NodeList listaMedia = xdp.getTagWithName(
							"RisorseEvento").getChildNodes();
					if (listaMedia != null) {
						// Takes the Src of the first child of RisorseEvento whose item id contains
						// "LOCANDINA".
						for (int i = 0; i < listaMedia.getLength(); i++) {
							if (xdp.getItemId(listaMedia.item(i)).contains(
									"LOCANDINA")) {
								imgsrc = Html.fromHtml(xdp.getChildWithName(
										listaMedia.item(i),
										"Src")
										.getTextContent());
								break;
							}
						}
					}
					// Passes two candidates: the local file
					// filesDir/<idEvento>/immaginiEvento/locandina.png and the remote address
					// built from R.string.indirizzo plus the Src text.
					new FileFinder(this.getActivity()) {

						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							if (result != null) {
								Bitmap b = BitmapFactory
										.decodeFile(result
												.getAbsolutePath());

								// Both a null file and an undecodable file fall back to the bitmap
								// at AppActivity.locandinaLocation.
								if (null == b) { // b will be null if decodeFile
													// was not successful
									b = BitmapFactory.decodeFile(AppActivity.locandinaLocation);
								}
								locandina.setImageBitmap(b);
							} else {
								Bitmap b = BitmapFactory.decodeFile(AppActivity.locandinaLocation);
								locandina.setImageBitmap(b);
							}
						}

					}.execute(
							getActivity().getFilesDir().getAbsolutePath()
									+ File.separator
									+ idEvento
									+ File.separator
									+ "immaginiEvento"
									+ File.separator
									+ "locandina.png",
							getResources().getString(R.string.indirizzo)
									+ imgsrc);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onResume() {
		getActivity().getActionBar().setTitle(actionbarTitle); // carico nuovamente il titolo
		// registro il listener
		CentraleNotificheDatiCambiati notifiche = CentraleNotificheDatiCambiati
				.getInstance(getActivity());
		// Registration here and removal in onPause mean change notifications arrive only while the
		// fragment is resumed.
		notifiche.addListener(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// tolgo il listener
		CentraleNotificheDatiCambiati notifiche = CentraleNotificheDatiCambiati
				.getInstance(getActivity());
		notifiche.removeListener(this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

		// Stored before anything else so that fillView can find the section button when the data
		// file arrives.
		this.menu = menu;

		inflater.inflate(R.menu.actionbar_menu, menu);

		// A second guard for prefs in case this runs before onCreate has set it.
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}

		// Tasto twitter
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// The twitter item appears only with a non-empty hashtag and opens that hashtag's page on
		// twitter.com. The click returns false, leaving the event unconsumed.
		if (!"".equals(hashtag) && hashtag != null) {
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(intent);
					return false;
				}
			});
		} else {
			twitter.setVisible(false);
		}

		// Tasto sezioni
		MenuItem sezioni = menu.findItem(R.id.btn_section);
		// The custom action layout becomes the button that riempiBottoneDatiPersonali colours; its
		// root must be a Button for those casts.
		sezioni.setActionView(R.layout.action_bar_section_btn);
		// Devo gestire i colori del bottone
		// CASO 1 colori gia' impostati

		if (getResources().getColor(android.R.color.transparent) != verdino
				&& getResources().getColor(android.R.color.background_dark) != verdone) {
			riempiBottoneDatiPersonali(sezioni);

		} else {
			Log.i("HOME", "UNO DEI DUE è DI BASE");
			Log.i("HOME",
					"verdino"
							+ (getResources().getColor(
									android.R.color.transparent) == verdino));
			Log.i("HOME",
					"verdone"
							+ (getResources().getColor(
									android.R.color.background_dark) == verdone));

			verdino = prefs
					.getInt("com.pellaTia.apptc20.SFONDO"
							+ idEvento,
							prefs.getInt("com.pellaTia.apptc20.SFONDO"
									+ "appMULTI", getResources()
									.getColor(android.R.color.transparent)));
			verdone = prefs.getInt(
					"com.pellaTia.apptc20.PRINCIPALE"
							+ idEvento,
					prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
							+ "appMULTI", getResources().getColor(
							android.R.color.background_dark)));

			// CASO 2 colori riletti dalle preferenze
			if (getResources().getColor(android.R.color.transparent) != verdino
					&& getResources().getColor(android.R.color.background_dark) != verdone) {
				riempiBottoneDatiPersonali(sezioni);

			} else {
				Log.i("HOME", "PROVO A RIPARSASE");
				Log.i("HOME",
						"verdino"
								+ (getResources().getColor(
										android.R.color.transparent) == verdino));
				Log.i("HOME",
						"verdone"
								+ (getResources().getColor(
										android.R.color.background_dark) == verdone));

				// CASO 3 riparso i dati dell'evento
				WauXMLDomParser parser = ((ContainerActivity) getActivity())
						.getParser();
				if (parser != null) {
					try {
						((ContainerActivity) getActivity())
								.impostaDatiEvento(parser);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				verdino = prefs
						.getInt("com.pellaTia.apptc20.SFONDO"
								+ idEvento,
								prefs.getInt("com.pellaTia.apptc20.SFONDO"
										+ "appMULTI", getResources()
										.getColor(android.R.color.transparent)));
				verdone = prefs
						.getInt("com.pellaTia.apptc20.PRINCIPALE"
								+ idEvento,
								prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
										+ "appMULTI", getResources()
										.getColor(
												android.R.color.background_dark)));
				riempiBottoneDatiPersonali(sezioni);
			}
		}

		// Aiuto Tutorial

		MenuItem help = menu.findItem(R.id.btn_help);
		// mutate keeps the tint on this copy, so other users of the help drawable keep their
		// colours.
		Drawable drawable = getResources().getDrawable(R.drawable.help)
				.mutate();
		drawable.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		help.setIcon(drawable);
		// The help item is shown only when mostraHelp is set and the HAHELP preference is true. A
		// tap opens the help dialog for this event with the "START" and "1" arguments.
		if (mostraHelp) {
			if (prefs.getBoolean(
					"com.pellaTia.apptc20.HAHELP",
					false)) {
				help.setVisible(true);
				help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						GestoreHelp.creaDialogHelp(idEvento, getActivity(),
								"START", "1");

						return false;
					}
				});
			} else {
				help.setVisible(false);
			}
		} else {
			help.setVisible(false);
		}

		// super is called after the items are configured, with the same menu and inflater.
		super.onCreateOptionsMenu(menu, inflater);
	}

	// Applies verdino as background, verdone as text colour and the personal data label to the
	// section action view. A tap forwards true to the host's OnDatiPressedListener.
	public void riempiBottoneDatiPersonali(MenuItem sezioni) {
		// Imposto il colore di sfondo
		sezioni.getActionView().setBackgroundColor(verdino);
		// Imposto il colore scritta
		((Button) sezioni.getActionView()).setTextColor(verdone);
		// Imposto la scritta
		((Button) sezioni.getActionView()).setText(getResources().getString(
				R.string.dati_personali));
		// imposto il comportamento del button
		((Button) sezioni.getActionView())
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (dListener != null) {
							dListener.onDatiPressed(true);
						}

					}
				});
	}

	// Only a change to the HOME section reloads the data; all other sections are ignored.
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if (sezione == Sezione.TipoSezione.HOME) {
			// ricarico i dati
			trovaDati();
		}
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	// The argument is unboxed into a primitive field, so passing null throws a
	// NullPointerException.
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;

	}

}
