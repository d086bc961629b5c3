/*
 * Runs the screens of one event, with the event id read from preferences when the activity is
 * created. onCreate looks up the HOME file asynchronously, and impostaDatiEvento stores its
 * settings in preferences under keys suffixed with the event id. The banner colour, the banner and
 * sponsor images, and the title are then applied. creaMenu always runs afterwards, even when HOME
 * is missing. It opens the HOME section, then builds either the bottom panel or the left drawer
 * according to the stored fMenuBottoni flag, and finally opens any screen named in the launch
 * extras. While resumed, the activity rotates the sponsor images on a Handler, listens for data
 * changes, and lets push broadcasts open screens through apri.
 */
package com.pellaTia.apptc20.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEvento;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEventoClickListener;
import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.social.MessaggiFragment;
import com.pellaTia.apptc20.utils.OpenUrlTask;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Contenitore di un evento: dati HOME, banner e sponsor, menu a sinistra o pannello in basso, notifiche push.
 */
public class ContainerActivity extends TecnoConferenceActivity implements OnRowSelectedListener, HomeFragment.OnDatiPressedListener, BannerActivity, SezioneCambiataListener {
	/**
	 * Event keys are built as PREF + name + idEvento, so each event keeps its own copy of every
	 * setting.
	 */
	private static final String PREF = "com.pellaTia.apptc20.";
	private SharedPreferences prefs;
	private String idEvento;
	private WauXMLDomParser parser;
	private DrawerLayout drawerLayout;
	private SlidingUpPanel slidingLayout;
	private BottomPanelEvento bottomPanel;
	private MenuDinamicoSinistra menuSinistra;
	private ImageView banner, sponsor, iconaSezione;
	/**
	 * Filled asynchronously by the scaricaImmagini callbacks and read by the sponsor timer, so it
	 * can grow while the rotation is already running.
	 */
	private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;
	/**
	 * Index of the next sponsor image to show; reset to 0 on every resume.
	 */
	private int start = 0;

	/**
	 * Every section chosen from the menu first clears the whole back stack, so it becomes the only
	 * entry and onBackPressed then finishes the activity. In full-screen mode ("schermo intero")
	 * the sponsor is hidden. During creaMenu bottomPanel is still null when this runs, so the
	 * first call closes the drawers.
	 */
	private MenuDinamicoSceltaSelezionata scelta = new MenuDinamicoSceltaSelezionata() {
		@Override
		public void onSceltoFrammento(Fragment fragment, String modo) {
			getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// The container id is passed as key, but this class's onFragmentItemSelected ignores
			// key and text.
			onFragmentItemSelected(fragment, R.id.fragment_container, null);
			setSponsorVisibility("schermo intero".equals(modo) ? View.GONE : View.VISIBLE);
			chiudiMenu(bottomPanel != null);
		}
	};

	private PrimaryBroadcastReceiver receiver = new PrimaryBroadcastReceiver() {
		@Override
		public void lanciaFragment(Bundle bundle) {
			apri(bundle);
		}

		@Override
		public boolean controllaNonEssereInChat() {
			// Tells the receiver whether the chat screen (MessaggiFragment) is the current
			// fragment; it returns false while a chat is open.
			return !(getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessaggiFragment);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		slidingLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
		banner = (ImageView) findViewById(R.id.header);
		sponsor = (ImageView) findViewById(R.id.sponsor);
		iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
		// Hides the tabs of a tabbed fragment while the drawer covers it and shows them again when
		// the drawer closes.
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				mostraTabs(false);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mostraTabs(true);
			}
		});

		timerSponsorHandler = new Handler();
		// Shows the image at start, then advances modulo the list size. With 3 images start goes
		// 0, 1, 2, 0. The runnable reposts itself every 10000 ms even while the list is empty, so
		// images added later appear on a later tick; only removeCallbacks in onPause stops it.
		timerSponsorRunnable = new Runnable() {
			@Override
			public void run() {
				int size = sponsorList.size();
				if (size != 0) {
					sponsor.setImageBitmap(sponsorList.get(start));
					start = (start + 1) % size;
				}
				timerSponsorHandler.postDelayed(this, 10000);
			}
		};

		new FileFinder(this) {
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// The lookup can finish after the activity has started closing; touching views or
				// fragments then is skipped.
				if (isFinishing() || isDestroyed())
					return;
				try {
					if (result != null) {
						parser = new WauXMLDomParser(new FileInputStream(result));
						impostaDatiEvento(parser);
						// Read after impostaDatiEvento has stored the event settings; it defaults
						// to transparent when no colour was saved.
						banner.setBackgroundColor(prefs.getInt(PREF + "SFONDO" + idEvento, Color.TRANSPARENT));
						impostaImmaginiBanner(parser, ContainerActivity.this, idEvento, banner, sponsorList);
						getActionBar().setTitle(Html.fromHtml(prefs.getString(PREF + "titoloEvento" + idEvento, "")).toString());
					}
				} catch (Exception e) {
					handleException(e);
				}
				// Outside both the null check and the try block, so the menu is built even when
				// HOME is missing or fails to parse. In that case isMenuFromBottom uses whatever
				// flag is already stored, or false.
				creaMenu();
			}
		}.execute("HOME");
	}

	private void creaMenu() {
		Sezione home = new Sezione("HOME", null, Sezione.TipoSezione.HOME, "HOME", "1", "0");
		// The HOME section is opened through scelta, so it goes through the same back-stack
		// clearing as any menu choice.
		scelta.onSceltoFrammento(MenuDinamicoGestoreClick.getFragment(this, prefs, idEvento, prefs.getString(PREF + "COD_APP", ""), home, scelta), null);
		if (isMenuFromBottom()) {
			// In bottom-menu mode the drawer stays locked shut and the section icon starts empty.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			iconaSezione.setImageDrawable(MenuBottoniViewCreator.getButtonIcon("HOME_vuota", this));
			bottomPanel = new BottomPanelEvento();
			bottomPanel.setOnSceltaSelezionata(scelta);
			getFragmentManager().beginTransaction().add(R.id.pannello_menu, bottomPanel).commit();
		} else {
			// In drawer mode the sliding panel is hidden and the up arrow is enabled;
			// onOptionsItemSelected turns a press on it into a drawer toggle.
			slidingLayout.canChangePosition(true);
			slidingLayout.setPanelState(SlidingUpPanel.PanelState.HIDDEN);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			new FileFinder(this) {
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (isFinishing() || isDestroyed())
						return;
					if (result != null) {
						menuSinistra = MenuDinamicoSinistra.getNewInstance(true, ContainerActivity.this, result);
						menuSinistra.setOnSceltaSelezionata(scelta);
					}
				}
			}.execute("MENU_EVENTO");
		}
		// The url extra is copied under nomeFile before apri reads the bundle.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			extra.putString("nomeFile", extra.getString("url", ""));
			apri(extra);
		}
	}

	/**
	 * Apre la schermata di una notifica (avvio o push): informazione, questionario, chat o news.
	 */
	private void apri(Bundle b) {
		// The branches are checked in order: idInfo with _V_CORPO opens the detail screen, then
		// idInfo alone opens the list, then idSurvey, then mailMittente, then idNews. Only the
		// first matching branch applies.
		Fragment f = null;
		if (b.getString("idInfo") != null && b.getString("_V_CORPO") != null) {
			f = new InformazioniDettaglioFragment();
		} else if (b.getString("idInfo") != null) {
			// a push deletes INFORMAZIONI first, so that it is downloaded again with the new item
			new FileFinder(this) {
				// The list is opened even if parsing fails, with the bundle as its arguments; the
				// ids array lists the items to select.
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (isFinishing() || isDestroyed())
						return;
					MULTIListaFragment lista = new MULTIListaFragment();
					lista.setInfoEvento(true);
					try {
						lista.setDomParser(new WauXMLDomParser(new FileInputStream(result)));
						lista.setIdsToClick(new ArrayList<String>(Arrays.asList(b.getStringArray("ids"))));
					} catch (Exception e) {
						handleException(e);
					}
					lista.setArguments(b);
					onFragmentItemSelected(lista, R.id.fragment_container, null);
				}
			}.execute("INFORMAZIONI");
		} else if (b.getString("idSurvey") != null) {
			// If reading the survey fails, f stays a LiveFragment, and that screen is opened
			// instead of the questions.
			f = new LiveFragment();
			try {
				// Only the first item whose _ID_SURVEY matches the pushed id is used; its Domande
				// children become the questions.
				WauXMLDomParser survey = new WauXMLDomParser(new FileInputStream(new XmlUrlCreator(this).getFileForSezione("SURVEY")), "item", "_ID_SURVEY", b.getString("idSurvey"));
				Node domande = survey.getChildWithName(survey.getItem(survey.getItemIdByFilteredIndex(0)), "Domande");
				SurveyDomandeContainerFragment domandeFragment = new SurveyDomandeContainerFragment();
				domandeFragment.setDomParser(new WauXMLDomParser(domande.getChildNodes(), new String[] { "_N_ORDINE" }, null, (String) null));
				f = domandeFragment;
			} catch (Exception e) {
				handleException(e);
			}
		} else if (b.getString("mailMittente") != null) {
			// The sender's address serves as both the other party's id and name. The user's own
			// availability comes from STATO_DISP, which defaults to true.
			f = new MessaggiFragment();
			b.putString("interlocutore", b.getString("mailMittente"));
			b.putString("interNome", b.getString("mailMittente"));
			b.putBoolean("interDisp", true);
			b.putBoolean("ioDisp", prefs.getBoolean(PREF + "STATO_DISP" + idEvento, true));
		} else if (b.getString("idNews") != null) {
			f = new NewsFragment();
		}
		// f stays null when no key matches, and also in the idInfo-only branch, whose callback
		// opens the list itself.
		if (f != null) {
			f.setArguments(b);
			onFragmentItemSelected(f, R.id.fragment_container, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(this).resume();
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
		// The receiver listens for the package's GOT_PUSH action with priority 2 and is registered
		// only between onResume and onPause.
		IntentFilter filtro = new IntentFilter(getPackageName() + ".GOT_PUSH");
		filtro.setPriority(2);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			registerReceiver(receiver, filtro, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filtro);
		// openBottomPanel is a one-shot request: it is removed before the panel opens, so it acts
		// once.
		if (bottomPanel != null && prefs.getBoolean("openBottomPanel", false)) {
			prefs.edit().remove("openBottomPanel").commit();
			bottomPanel.openBottomPanel();
		}
		// The first sponsor image is shown at once, and the next change comes after 10000 ms.
		start = 0;
		if (sponsorList.size() != 0) {
			sponsor.setImageBitmap(sponsorList.get(start));
		}
		timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this).pause();
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
		unregisterReceiver(receiver);
		timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow toggles the drawer only in drawer mode; in bottom-menu mode the press goes
		// to the superclass.
		if (item.getItemId() == android.R.id.home && !isMenuFromBottom()) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START))
				drawerLayout.closeDrawers();
			else
				drawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Because scelta leaves a single back-stack entry for the chosen section, back at that
		// point closes the activity instead of leaving an empty container.
		if (getFragmentManager().getBackStackEntryCount() > 1)
			super.onBackPressed();
		else
			finish();
	}

	private void mostraTabs(boolean mostra) {
		Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container);
		if (f instanceof TabbedFragmentInterface) {
			if (mostra)
				((TabbedFragmentInterface) f).showTabs();
			else
				((TabbedFragmentInterface) f).hideTabs();
		}
	}

	/**
	 * Il codice letto per una sezione WEB del menu: sostituisce [BARCODE] nell'URL, che resta salvato se la
	 * sezione lo chiede, poi apre la pagina.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for results that did not come from the scanner. The
		// pending URL task comes from whichever menu is active.
		IntentResult letto = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		OpenUrlTask task = bottomPanel != null ? BottomPanelEventoClickListener.urlTask : MenuDinamicoGestoreClick.urlTask;
		if (letto != null && letto.getContents() != null && task != null) {
			// Every occurrence of WebPageFragment.barcode is replaced with the scanned text. The
			// preference key uses the URL as it was before setUrl, so it still contains the
			// placeholder.
			String url = task.getUrl().replace(WebPageFragment.barcode, letto.getContents());
			if ("1".equals(task.getfRememberBarcode()))
				prefs.edit().putString(PREF + "BARCODE." + idEvento + "." + task.getUrl(), url).commit();
			task.setUrl(url);
			task.execute();
		}
	}

	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer key, String text) {
		// Every selection adds a back-stack entry named after the fragment class; the key and text
		// arguments are not used.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
				.addToBackStack(fragment.getClass().getName())
				.commitAllowingStateLoss();
	}

	@Override
	public void onDatiPressed(Boolean visualizzaLogin) {
		new AlertDialogBuilder(this, false, null, visualizzaLogin, null).create().show();
	}

	public String getIdEvento() {
		return idEvento;
	}

	public WauXMLDomParser getParser() {
		return parser;
	}

	/**
	 * Scrive nelle preferenze le impostazioni dell'evento lette dal file HOME; ELENCO_ADS viene da ADVERTISING_EVENTO.
	 */
	public void impostaDatiEvento(WauXMLDomParser p) throws ParserConfigurationException, SAXException, IOException {
		// The return value is not used here, unlike in AppActivity; the banner colour is read back
		// from the SFONDO preference instead.
		LoginActivity.applicaImpostazioni(this, p, idEvento);
		// fToken is stored both with and without the PREF prefix, matching what PreLoginActivity
		// writes. Missing tags fall back to the defaults given to testo.
		boolean fToken = StringUtils.string2logic(testo(p, "_F_TOKEN", "0"));
		prefs.edit().putString(PREF + "HASHTAG" + idEvento, testo(p, "_HASHTAG", ""))
				.putBoolean(PREF + "fMenuBottoni" + idEvento, StringUtils.string2logic(testo(p, "_F_MENU_BOTTONI", "0")))
				.putString(PREF + "F_META_TABLET" + idEvento, testo(p, "_F_META_TABLET", "I"))
				.putBoolean(PREF + "F_REG_DIS" + idEvento, StringUtils.string2logic(testo(p, "_F_REG_DIS", "0")))
				.putString(PREF + "titoloEvento" + idEvento, testo(p, "_TITOLO_EVENTO", ""))
				.putBoolean(PREF + "clearCacheBtn." + idEvento, StringUtils.string2logic(testo(p, "_F_CLEAR_CACHE", "0")))
				.putBoolean(PREF + "fCambioUsername_" + idEvento, StringUtils.string2logic(testo(p, "_F_CAMBIO_USERNAME", "0")))
				.putBoolean(PREF + "HAHELP", StringUtils.string2logic(testo(p, "_F_HELP", "0")))
				.putBoolean(PREF + "fToken" + idEvento, fToken)
				.putBoolean("fToken" + idEvento, fToken)
				.commit();
		// The ads list is refreshed every time the event settings are applied.
		leggiPubblicita();
	}

	/** ELENCO_ADS: le sezioni con una pubblicità, rilette quando il controllo delle modifiche scarica di nuovo ADVERTISING_EVENTO. */
	private void leggiPubblicita() {
		new FileFinder(this) {
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (isFinishing() || isDestroyed())
					return;
				try {
					// The set holds the _ID_ITEM text of each ad item. Items without that child
					// are skipped and repeated ids collapse into one, and the stored set replaces
					// the previous one.
					WauXMLDomParser ads = new WauXMLDomParser(new FileInputStream(result));
					HashSet<String> elenco = new HashSet<String>();
					for (int i = 0; i < ads.getItemsLength(); i++) {
						Node idItem = ads.getChildWithName(ads.getItems().item(i), "_ID_ITEM");
						if (idItem != null)
							elenco.add(idItem.getTextContent());
					}
					prefs.edit().putStringSet(PREF + "ELENCO_ADS" + idEvento, elenco).commit();
				} catch (Exception e) {
					handleException(e);
				}
			}
		}.execute("ADVERTISING_EVENTO");
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Only a change of the advertising section reloads ELENCO_ADS; other sections are ignored.
		if (sezione == Sezione.TipoSezione.ADVERTISING_EVENTO)
			leggiPubblicita();
	}

	/**
	 * Unlike AppActivity.valore, this returns the given default instead of null for a missing tag.
	 */
	private static String testo(WauXMLDomParser p, String tag, String predefinito) {
		Node n = p.getDirectChild(tag);
		return n == null ? predefinito : n.getTextContent();
	}

	/**
	 * Scarica in files/idEvento/immaginiEvento il banner (la risorsa di RisorseEvento con deviceName o deviceName2
	 * nell'id) e le immagini di RisorseSponsor, aggiunte a sponsorList.
	 */
	public static void impostaImmaginiBanner(WauXMLDomParser homeParser, Context ctx, String idEvento, ImageView banner, ArrayList<Bitmap> sponsorList) {
		// Each group is processed only when present. Event resources are candidates for the
		// banner, and sponsor resources are added to the list.
		NodeList risorse = homeParser.getDirectChildChildNodes("RisorseEvento");
		if (risorse != null)
			scaricaImmagini(ctx, risorse, idEvento, banner, null);
		NodeList risorseSponsor = homeParser.getDirectChildChildNodes("RisorseSponsor");
		if (risorseSponsor != null)
			scaricaImmagini(ctx, risorseSponsor, idEvento, null, sponsorList);
	}

	private static void scaricaImmagini(Context ctx, NodeList risorse, String idEvento, final ImageView banner, final ArrayList<Bitmap> sponsorList) {
		WauXMLDomParser parser = new WauXMLDomParser(risorse, null, null, (String) null);
		for (int i = 0; i < risorse.getLength(); i++) {
			String id = parser.getItemIdByIndex(i);
			Node src = parser.getChildWithName(risorse.item(i), "Src");
			// In banner mode only resources whose id contains deviceName or deviceName2 are
			// fetched; in sponsor mode every resource with a Src is. If several banner resources
			// match, the one whose callback finishes last sets the image.
			if (src != null && (banner == null || id.contains(ctx.getString(R.string.deviceName)) || id.contains(ctx.getString(R.string.deviceName2)))) {
				new FileFinder(ctx) {
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						// Each image is saved as <filesDir>/<idEvento>/immaginiEvento/<id>.png. A
						// missing file or an image that cannot be decoded adds nothing.
						Bitmap b = result == null ? null : BitmapFactory.decodeFile(result.getAbsolutePath());
						if (b != null && banner != null)
							banner.setImageBitmap(b);
						else if (b != null)
							sponsorList.add(b);
					}
				}.execute(ctx.getFilesDir() + File.separator + idEvento + File.separator + "immaginiEvento" + File.separator + id + ".png",
						ctx.getString(R.string.indirizzo) + Html.fromHtml(src.getTextContent()));
			}
		}
	}

	/**
	 * Only logs the exception with its message; callers carry on afterwards.
	 */
	public static void handleException(Exception e) {
		Log.e(ContainerActivity.class.getName(), e.getMessage(), e);
	}

	/**
	 * Redraws whichever menu is active: the bottom panel when it exists, otherwise the drawer
	 * list.
	 */
	public void refreshMenuView() {
		if (bottomPanel != null)
			bottomPanel.ricaricaVista();
		else
			((ListView) findViewById(R.id.lista_drawer)).invalidateViews();
	}

	/**
	 * menuSinistra is set only in drawer mode, once the MENU_EVENTO lookup has returned a file.
	 */
	public void selezionaPrimoNonProgrammaDrawer() {
		menuSinistra.selezionaPrimoNonProgramma();
	}

	/**
	 * true expects bottomPanel to be already created; false closes the drawers.
	 */
	public void chiudiMenu(boolean fMenuBottoni) {
		if (fMenuBottoni)
			bottomPanel.closeBottomPanel();
		else
			drawerLayout.closeDrawers();
	}

	public void collassaMenu() {
		chiudiMenu(isMenuFromBottom());
	}

	/**
	 * Defaults to false, meaning drawer mode, when the event has no stored flag.
	 */
	public boolean isMenuFromBottom() {
		return prefs.getBoolean(PREF + "fMenuBottoni" + idEvento, false);
	}

	public ImageView getIconaSezione() {
		return iconaSezione;
	}

	@Override
	public void setSponsorVisibility(int visibility) {
		sponsor.setVisibility(visibility);
	}

	@Override
	public void setDrawerVisibility(int visibility) {
		// In bottom-menu mode visibility controls the sliding panel; in drawer mode it only locks
		// or unlocks the drawer.
		if (isMenuFromBottom()) {
			slidingLayout.canChangePosition(true);
			slidingLayout.setPanelState(visibility == View.VISIBLE ? SlidingUpPanel.PanelState.COLLAPSED : SlidingUpPanel.PanelState.HIDDEN);
		} else {
			drawerLayout.setDrawerLockMode(visibility == View.VISIBLE ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
}
