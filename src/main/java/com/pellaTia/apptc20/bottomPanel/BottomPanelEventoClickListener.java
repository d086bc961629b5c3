/*
 * Handles taps on an event's bottom-panel section buttons by turning the tapped view's Sezione
 * into a fragment and opening it, with an optional ad first. Web sections get their URL
 * placeholders filled from the app code, the event id and the user's saved XML profile, then an
 * OpenUrlTask opens them and builds a WebPageFragment in goToWebPageFragment. Other sections get
 * their fragment from MenuDinamicoGestoreClick. Both paths meet in preparaAperturaFragment, which
 * records the section and fragment and either opens AdsActivity for a matching ad or calls
 * faiIlCLick directly. faiIlCLick shows the stored fragment through the selection callback, sets
 * the title and icon, then clears it.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.utils.OpenUrlTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class BottomPanelEventoClickListener extends BottomPanelClickListener{

    /**
     * Section of the latest tap, kept here because faiIlCLick takes no parameters but needs it for
     * logging and the action bar title.
     */
    Sezione sezioneSelezionata = null;
    MenuDinamicoSceltaSelezionata onSceltaSelezionata;
    /**
     * Static so goToWebPageFragment can read back the URL, which setUrl may have replaced with a
     * saved barcode URL; every web tap overwrites it.
     */
    public static OpenUrlTask urlTask;

    public BottomPanelEventoClickListener(Activity activity, Fragment _panelFragment, MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
        super(activity, _panelFragment);
        this.onSceltaSelezionata=onSceltaSelezionata;
    }


    @Override
    public void cliccaView(View v) {
   	 // Ids of this event's sections that show an ad before opening; null when the key was never
   	 // stored, which counts as no ads.
   	 Set<String> setAds = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS"+idEvento, null);
		// The tapped view's tag must hold a Sezione, or the cast throws ClassCastException.
		final Sezione selezionata =(Sezione)v.getTag();
		final String idSezione = selezionata.getIdSezione();
		if(selezionata.getTipoSezione() == Sezione.TipoSezione.WEB)
		{
			final String f_link_esterni = selezionata.getF_link_esterni();
			final String f_check_url = selezionata.getF_check_url();	
			final String fRememberBarcode = selezionata.getF_remember_barcode();
			final String barcodeMessage = selezionata.getBarcode_message();
			String temp_url = selezionata.getUrl();
			// sostituisce i segnaposto dell'URL con i dati dell'evento e dell'utente
			try {
				// Values are URL-encoded before insertion, e.g. codApp "A B" turns
				// "x?app=[COD_APP]" into "x?app=A+B".
				temp_url = temp_url.replace("[COD_APP]", URLEncoder.encode(codApp,"utf-8"))
					.replace("[ID_EVENTO]", 
							URLEncoder.encode(idEvento,"utf-8"));
				File file = null;
				// A NullPointerException here is swallowed, so a missing user file is handled like
				// no login.
				try{
					file = GenericUtils.getFileUtente(activity, idEvento);
				}catch(NullPointerException e){
				}
				if(null != file && file.exists()){
					try{
						WauXMLDomParser xmlParser = new WauXMLDomParser(new FileInputStream(file));
						
						// Surname, name and email come from the first item of the user XML, are
						// HTML-unescaped, then URL-encoded; the email fills [USERNAME]. If parsing
						// fails these placeholders stay unreplaced.
						temp_url = temp_url
								.replace("[COGNOME]", URLEncoder.encode(Html.fromHtml(
										xmlParser.getChildWithName(xmlParser.getItem(
												xmlParser.getItemIdByIndex(0)),
										"_COGNOME").getTextContent()).toString(), "utf-8"))
								.replace("[NOME]", URLEncoder.encode(Html.fromHtml(
										xmlParser.getChildWithName(xmlParser.getItem(
												xmlParser.getItemIdByIndex(0)),
										"_NOME").getTextContent()).toString(), "utf-8"))
								.replace("[USERNAME]", URLEncoder.encode(Html.fromHtml(
										xmlParser.getChildWithName(xmlParser.getItem(
												xmlParser.getItemIdByIndex(0)),
										"_EMAIL").getTextContent()).toString(), "utf-8"));
					}catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}else{
					// Without a user file the name placeholders become empty and [USERNAME]
					// becomes NO_LOGIN.
					temp_url = temp_url
							.replace("[COGNOME]", URLEncoder.encode("", "utf-8"))
							.replace("[NOME]", URLEncoder.encode("", "utf-8"))
							.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				ContainerActivity.handleException(e);
			}

			if(!temp_url.toLowerCase().startsWith("http")){
				temp_url = "http://"+temp_url;
			}
			
			final String url = temp_url;

			urlTask = 
				 new OpenUrlTask(activity,url, f_link_esterni, f_check_url, selezionata, fRememberBarcode, barcodeMessage) {

					@Override
					protected void goToWebPageFragment() {
						// Reads the URL from the static task rather than from url, so a saved
						// barcode URL set through setUrl is the one loaded.
						WebPageFragment fragment = new WebPageFragment(BottomPanelEventoClickListener.urlTask.getUrl());
						WebPageFragment.barcodeMessage  = barcodeMessage;
						fragment.fRememberBarcode = fRememberBarcode;
						WebPageFragment.errorMessage = Html.fromHtml(
								selezionata.getError_message()).toString();
						// Web pages go through the same ad check as every other section.
						BottomPanelEventoClickListener.this.preparaAperturaFragment(
								setAds == null ? false: setAds.contains(idSezione),
								selezionata, idSezione, fragment);
					}
					 
				 };
				 
				// A [BARCODE] placeholder means a scan is needed; on the scan path the task is
				// built but not executed here.
				if(url.contains("[BARCODE]")){
					if("1".equals(fRememberBarcode)){
						// Saved URLs are keyed by event id plus the unexpanded URL; the empty
						// default means nothing has been saved.
						String savedBCUrl = prefs.getString("com.pellaTia.apptc20.BARCODE."+idEvento+"."+url, "");
						if("".equals(savedBCUrl)){
							GenericUtils.getBarcodeActivity(activity, barcodeMessage);
						}else{
							urlTask.setUrl(savedBCUrl);
							urlTask.execute();
						}
					}else{
						GenericUtils.getBarcodeActivity(activity, barcodeMessage);
					}
				}else{
					urlTask.execute();
				}
		}else{
			// This fragment may be null, in which case preparaAperturaFragment only records the
			// section.
			Fragment finalFragment = MenuDinamicoGestoreClick.getFragment(activity, prefs, idEvento, codApp, selezionata, onSceltaSelezionata);
			preparaAperturaFragment(setAds == null ? false: setAds.contains(idSezione),
					selezionata, idSezione, finalFragment);
		}
    }
    
	private void preparaAperturaFragment(final boolean conADS, final Sezione selezionata,
			 final String idSezione, final Fragment finalFragment) {
		sezioneSelezionata = selezionata;
		if(null!=finalFragment){
			this.finalFragment = finalFragment;
			if(conADS){
				// The ad list downloads asynchronously; a null file means the download failed, so
				// only an error dialog is shown and nothing opens.
				new OnlineFinder(activity){
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if(null != file){
							try{
								WauXMLDomParser xmlParser = new WauXMLDomParser(
										new FileInputStream(file));
								xmlParser.filterTwoDates(
										"_D_INIZIO",
										"_D_FINE",
										"_ID_ITEM",
										idSezione);
								// Any item left after filtering by dates and section id starts
								// AdsActivity through panelFragment with request code 0, so the
								// result returns to that fragment; finalFragment stays set
								// meanwhile.
								if(xmlParser.getItemsLength() > 0){
									Intent intent =
											new Intent(context, AdsActivity.class);
									intent.putExtra("item",
											idSezione);
									intent.putExtra("tipo", "ADVERTISING_EVENTO");
									panelFragment.startActivityForResult(
											intent, 0
											);
								}else{
									faiIlCLick();
								}
							}catch(Exception e){
								// On a parse failure the downloaded file is deleted and the
								// section is not opened.
								file.delete();
								ContainerActivity.handleException(e);
							}
						}else {
							new AlertDialog.Builder(context)
							.setNeutralButton(context.getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									})
							.setMessage(context.getString(R.string.errore_download)).create().show();
						}
					};
				}.execute("ADVERTISING_EVENTO");
				
			}else{
				faiIlCLick();
			}
		}
	}

	@Override
	public void faiIlCLick() {
		if(null != finalFragment){
			// Without a callback nothing is shown, but the fragment is still cleared below.
			if(null!=onSceltaSelezionata){
				((TecnoConferenceActivity) activity).logEvent(
						sezioneSelezionata.getIdSezione(), idEvento, "MENU");
					// A NewsFragment opens in "schermo intero" mode; every other fragment gets a
					// null mode.
					String mode = finalFragment.getClass().equals(NewsFragment.class) ?
							"schermo intero":null;
					onSceltaSelezionata.onSceltoFrammento(finalFragment, mode);
					if(sezioneSelezionata!=null){
						try{
							activity.getActionBar().setTitle(
									Html.fromHtml(sezioneSelezionata.getNomeSezione()).toString());
							// newDrawable gives a separate instance, so the colour filter is
							// applied to this copy only.
							Drawable icon = MenuBottoniViewCreator.getButtonIcon(
									"HOME_vuota", activity);
				        	 Drawable.ConstantState state = icon.getConstantState();
				             Drawable mutated = state.newDrawable();
				             mutated.setColorFilter(coloreP, PorterDuff.Mode.SRC_IN);
	             	 	    ((ContainerActivity)activity).getIconaSezione().setImageDrawable(mutated);
	             	 	    ((SectionFragment)finalFragment).setTitoloActionBar(sezioneSelezionata.getNomeSezione());
						}catch(Exception e){
							// Failures here, such as a fragment that is not a SectionFragment, are
							// only printed, because the fragment has already been shown.
							e.printStackTrace();
						}
					}
			}
			// Clearing makes any repeated call a no-op until preparaAperturaFragment sets a new
			// fragment.
			finalFragment = null;
		}
	}
	
	private void tornaApp(){
		activity.finish();
	}
	
}
