/*
 * Handles a tap on a menu item. invoke reads _TIPO, the Id (or the chosen node's first attribute)
 * and Titolo from itemParser, then looks for that id in the current event's ad set in shared
 * preferences. With no ad the click runs at once through clicca; with an ad, mostraAds fetches the
 * ADVERTISING_APP file and starts AdsActivity if an ad for the item remains after filtering,
 * otherwise it clicks. clicca works only on the fields stored by the last invoke.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Esegue il click su una voce del menu dell'app (lista o pulsante): se la voce ha pubblicità la
 * mostra prima, poi apre FOTO, VIDEO, PDF o il fragment del tipo della voce.
 */
public abstract class ClickAppMultiExecutor {

	/**
	 * Set false just before each direct click, so it stays true when AdsActivity was started or
	 * the ad check failed.
	 */
	private boolean aspettaUtente = true;
	private WauXMLDomParser itemParser;
	private Context context;
	private MenuDinamicoSceltaSelezionata onScelto;
	private GestoreClickListaMultiEvento gestore;
	private String tipo;
	private String id;
	private String titolo;

	public void invoke(WauXMLDomParser itemParser, Context ctx, Fragment fragment, MenuDinamicoSceltaSelezionata onScelto, Node scelto) {
		this.itemParser = itemParser;
		this.context = ctx;
		this.onScelto = onScelto;
		gestore = new GestoreClickListaMultiEvento(onScelto, ctx, fragment);
		tipo = itemParser.getDirectChild("_TIPO").getTextContent();
		Node nodo = itemParser.getDirectChild("Id");
		// Without an Id child the first attribute of the chosen node is used, so such a node must
		// have at least one attribute.
		id = nodo != null ? nodo.getTextContent() : scelto.getAttributes().item(0).getTextContent();
		nodo = itemParser.getDirectChild("Titolo");
		titolo = nodo != null ? nodo.getTextContent() : null;
		SharedPreferences prefs = ctx.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The key ends with the current event id, so each event has its own set of item ids with
		// ads.
		Set<String> ads = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS" + StringUtils.getIdEvento(prefs), null);
		if (ads != null && ads.contains(id)) {
			mostraAds(fragment);
		} else {
			setAspettaUtente(false);
			cliccaSenzaEccezioni();
		}
	}

	private void mostraAds(final Fragment fragment) {
		new OnlineFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					WauXMLDomParser adsParser = new WauXMLDomParser(new FileInputStream(result));
					adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", id);
					// filterTwoDates with _D_INIZIO, _D_FINE and _ID_ITEM equal to id decides
					// which ads apply; when none remain the click runs directly.
					if (adsParser.getItemsLength() > 0) {
						Intent intent = new Intent(context, AdsActivity.class);
						intent.putExtra("item", id);
						intent.putExtra("tipo", "ADVERTISING_APP");
						// Started from the fragment so the fragment's onActivityResult gets the
						// result, with request code 0.
						fragment.startActivityForResult(intent, 0);
					} else {
						setAspettaUtente(false);
						cliccaSenzaEccezioni();
					}
				} catch (Exception e) {
					// A null or unreadable ads file lands here: the error is reported and the
					// click does not run.
					ContainerActivity.handleException(e);
				}
			}
		}.execute("ADVERTISING_APP");
	}

	private void cliccaSenzaEccezioni() {
		try {
			clicca();
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	public void clicca() throws ParserConfigurationException, SAXException, IOException {
		if ("FOTO".equals(tipo)) {
			gestore.apriSlideFoto(itemParser);
		} else if ("VIDEO".equals(tipo) && "0".equals(itemParser.getDirectChild("TipoCaricamento").getTextContent())) {
			gestore.startVideo(itemParser);
		} else if ("VIDEO".equals(tipo)) {
			Bundle b = new Bundle();
			b.putString("ID_QUESTO_ITEM", id);
			gestore.startYouTubeVideo(itemParser, b);
		} else if ("PDF".equals(tipo)) {
			GestoreClickListaMultiEvento.showPdf(itemParser, context);
		} else {
			Fragment fragment = GestoreClickListaMultiEvento.getFragmentToOpen(tipo, itemParser, context, null, id);
			// Types for which no fragment is returned do nothing.
			if (fragment != null) {
				onScelto.onSceltoFrammento(fragment, titolo);
			}
		}
	}

	public boolean isAspettaUtente() {
		return aspettaUtente;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}
}
