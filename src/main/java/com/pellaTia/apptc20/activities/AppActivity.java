/*
 * Hosts the multi-event app screen, with the app menu in the main container and BottomPanelApp in
 * the lower panel. onCreate marks the app as active and fixes the image paths, then looks up the
 * MULTIApp file asynchronously. When the file is found, impostaDatiApp applies the banner colour,
 * the app title and images, and the help prompt, and writes the app settings into preferences. It
 * also starts the poster download. Between onResume and onPause the activity listens to
 * CentraleNotificheDatiCambiati, so a DATI_APP change reloads everything. Menu choices replace the
 * main fragment on the back stack, and request 15 pops that whole stack.
 */
package com.pellaTia.apptc20.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.bottomPanel.BottomPanel;
import com.pellaTia.apptc20.bottomPanel.BottomPanelApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * L'app multi-evento: il banner, il menu dell'app (MenuListaFragment) e i pulsanti in basso
 * (BottomPanelApp). I dati dell'app (MULTIApp) finiscono nelle preferenze lette dal resto del codice.
 */
public class AppActivity extends TecnoConferenceActivity implements OnRowSelectedListener, HomeFragment.OnDatiPressedListener, BannerActivity, SezioneCambiataListener {

	/** Il banner dell'app salvato. */
	public static String bannerLocation;
	/** La locandina predefinita, mostrata da HomeFragment quando l'evento non ne ha una. */
	public static String locandinaLocation;

	private SharedPreferences prefs;
	private ImageView banner;
	private BottomPanelApp bottomPanel;
	private String titolo;

	/**
	 * Builds both paths under the app's private files directory, for example
	 * <filesDir>/appMULTI/banner.png. They are static so other classes can read them, and
	 * locandinaLocation must be set before impostaDatiApp uses it.
	 */
	static void impostaPercorsi(Context context) {
		String cartella = context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator;
		bannerLocation = cartella + "banner.png";
		locandinaLocation = cartella + "locandina.png";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_multi_layout);
		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		// commit() writes synchronously, so the multi-app id is stored before any of the code
		// below runs; onActivityResult writes the same value again when an event is left.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI").commit();
		banner = (ImageView) findViewById(R.id.header);
		titolo = getString(R.string.app_name);
		// Must come before caricaDatiApp, because the lookup callback passes locandinaLocation to
		// the poster download.
		impostaPercorsi(this);
		caricaDatiApp();
		bottomPanel = new BottomPanelApp();
		// Both containers are filled in one transaction that is not added to the back stack.
		// Popping the whole back stack therefore always lands back on this menu.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, new MenuListaFragment())
				.replace(R.id.pannello_app, bottomPanel).commit();
	}

	private void caricaDatiApp() {
		// onPostExecute receives the found file or null. On null nothing changes and the defaults
		// from onCreate stay; parse errors are only logged.
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						impostaDatiApp(new WauXMLDomParser(new FileInputStream(result)));
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}
		}.execute("MULTIApp");
	}

	/**
	 * DataFetchTimer cancella i dati dell'app (e banner e locandina) quando cambiano: si ricaricano.
	 */
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Other section types are ignored here; only a change of the app data triggers a full
		// reload.
		if (Sezione.TipoSezione.DATI_APP == sezione) {
			caricaDatiApp();
		}
	}

	private void impostaDatiApp(WauXMLDomParser parser) throws ParserConfigurationException, SAXException, IOException {
		// applicaImpostazioni's return value is used as the banner background colour.
		banner.setBackgroundColor(LoginActivity.applicaImpostazioni(this, parser, "appMULTI"));
		// The flag goes both into the static GenericUtils field and into preferences, so
		// PreLoginActivity can restore it on the next launch before this file is read again.
		GenericUtils.propagaUtenti = StringUtils.string2logic(valore(parser, "_F_PROPAGA_UTENTI"));
		boolean haHelp = StringUtils.string2logic(valore(parser, "_F_HELP"));
		prefs.edit().putBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali", StringUtils.string2logic(valore(parser, "_F_NASCONDI_DP")))
				.putBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", GenericUtils.propagaUtenti)
				.putBoolean("com.pellaTia.apptc20.HAHELP", haHelp)
				.putString("com.pellaTia.apptc20.COD_APP", valore(parser, "_COD_APP"))
				.putString("com.pellaTia.apptc20.F_META_TABLETappMULTI", valore(parser, "_F_META_TABLET")).commit();
		String nome = valore(parser, "_NOME");
		// With no _NOME tag the title stays at the app_name resource, which is also what
		// onFragmentItemSelected and onActivityResult restore.
		if (nome != null) {
			titolo = nome;
			getActionBar().setTitle(titolo);
		}
		LoginActivity.riempiImmagini(this, parser, banner);
		// The Resources children are wrapped in their own parser. Every item whose id contains
		// LOCANDINA starts a lookup that saves to locandinaLocation from the server address plus
		// the unescaped Src, so several matches all target the same file.
		WauXMLDomParser risorse = new WauXMLDomParser(parser.getDirectChildChildNodes("Resources"), null, null, (String) null);
		for (int i = 0; i < risorse.getItemsLength(); i++) {
			String id = risorse.getItemIdByIndex(i);
			if (id.contains("LOCANDINA")) {
				String src = Html.fromHtml(risorse.getChildWithName(risorse.getItem(id), "Src").getTextContent()).toString();
				new FileFinder(this).execute(locandinaLocation, getString(R.string.indirizzo) + src);
			}
		}
		// Asks the platform to rebuild the options menu now that the preferences, including
		// HAHELP, have changed.
		invalidateOptionsMenu();
		// The start help opens only when the app enables help and VISTOHELPAPP has not yet been
		// set to true.
		if (haHelp && !prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false)) {
			GestoreHelp.creaDialogHelp("0", this, "START_APP", "1");
		}
	}

	/**
	 * Returns null rather than a default when the tag is missing; callers decide what null means.
	 */
	private static String valore(WauXMLDomParser parser, String nome) {
		Node nodo = parser.getDirectChild(nome);
		return nodo == null ? null : nodo.getTextContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with pause and removeListener in onPause, so change notifications reach this
		// activity only while it is in the foreground.
		CentraleNotificheDatiCambiati.getInstance(this).resume();
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this).pause();
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
	}

	/**
	 * key null: il menu è già mostrato, si rimette solo il titolo dell'app.
	 */
	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer key, String text) {
		if (key == null) {
			getActionBar().setTitle(titolo);
			return;
		}
		// The back-stack entry is named after the fragment class. commitAllowingStateLoss lets the
		// switch go through even when it arrives after the state was saved.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
				.addToBackStack(fragment.getClass().getName()).commitAllowingStateLoss();
		if (text != null) {
			getActionBar().setTitle(Html.fromHtml(text).toString());
		}
	}

	@Override
	public void onDatiPressed(Boolean visualizzaLogin) {
		// true plus the app's COD_APP marks the dialog as the multi-app variant; ContainerActivity
		// passes false and null.
		new AlertDialogBuilder(this, true, prefs.getString("com.pellaTia.apptc20.COD_APP", ""), visualizzaLogin, null).create().show();
	}

	/**
	 * 15: l'utente è uscito da un evento aperto dalla lista eventi.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After an event opened from the list returns, the event id is reset, every back-stack
		// entry is popped down to the menu, and the app title is restored.
		if (requestCode == 15) {
			prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI").commit();
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getActionBar().setTitle(titolo);
		}
	}

	public BottomPanel getBottomPanel() {
		return bottomPanel;
	}

	public SlidingUpPanel getSlidingUpPanel() {
		// Looked up on every call rather than cached.
		return (SlidingUpPanel) findViewById(R.id.sliding_layout);
	}

	@Override
	public void setSponsorVisibility(int visibility) {
		banner.setVisibility(visibility);
	}

	@Override
	public void setDrawerVisibility(int visibility) {
		// Only VISIBLE shows the panel (collapsed); INVISIBLE and GONE both hide it.
		getSlidingUpPanel().setPanelState(visibility == View.VISIBLE ? SlidingUpPanel.PanelState.COLLAPSED : SlidingUpPanel.PanelState.HIDDEN);
	}
}
