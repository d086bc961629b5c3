package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.AdsFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;

/**
 * Classe per l'attività di visualizzazione delle pubblicità
 */
public class AdsActivity extends Activity implements
		AdsFragment.OnAnnullaPressedListener, AdsFragment.OnOKPressedListener {

	/** L'oggetto WauXMLDomParser contenente il file con l'elenco delle pubblicità */
	private WauXMLDomParser adsParser;
	/** Il numero di pubblicità presenti */
	private int nAds;
	/** Il numero di pubblicità visualizzate fino al momento */
	private int nVisti = 0;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float scaleFactor = metrics.density;
		float heightDP = metrics.heightPixels / scaleFactor;
		float widthDP = metrics.widthPixels / scaleFactor;
		float smallestWidthDP = Math.min(widthDP, heightDP);
		
		// Compares sizes in dp, not pixels. For example, 1280x800 px at density 1.0 (or 2560x1600
		// at 2.0) gives 1280x800 dp, which locks the activity to landscape in either orientation.
		if ((heightDP == 1280.0d && widthDP == 800.0d) ||
				(widthDP == 1280.0d && heightDP == 800.0d)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.advertising_container_layout);

		Bundle extras = getIntent().getExtras();
		String item = extras.getString("item");
		String ads = extras.getString("tipo");
		// An empty "item" is turned into null before it is passed as the item filter value.
		final String finalItem = "".equals(item) ? null : item;

		new FileFinder(this) {

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						adsParser = new WauXMLDomParser(new FileInputStream(result));
						// Keeps only the ads whose _D_INIZIO/_D_FINE range and _ID_ITEM match.
						// nAds counts the filtered items, not every item in the file.
						adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", finalItem);
						nAds = adsParser.getItemsLength();
						esaminaAd();
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				else {
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(AdsActivity.this);
					builder.setNeutralButton(AdsActivity.this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setMessage(AdsActivity.this.getString(R.string.errore_download));
					builder.create().show();
				}
			}

		}.execute(new String[] { ads });
	}

	/**
	 * Metodo per verificare se la pubblicità nella posizione corrente sia da visualizzare o no, ed eventualmente mostrarla
	 */
	protected void esaminaAd() {
		// Ads are walked in filtered order, and nVisti is the position in that order. Once every
		// ad has been shown or skipped (including when the filtered list is empty), the activity
		// finishes with RESULT_OK.
		if (nVisti < nAds) {
			Node tmpAd = adsParser.getItem(adsParser.getItemIdByFilteredIndex(nVisti));
			Node ripetiTmp = adsParser.getChildWithName(tmpAd, "_F_RIPETI");
			Node idTmp = adsParser.getChildWithName(tmpAd, "_ID_AD");
			if (ripetiTmp != null) {
				// Any value other than "0" shows the ad every time. Only "0" makes it show once,
				// using the stored flag.
				if (!"0".equals(ripetiTmp.getTextContent())) { // Mostra sempre la pubblicità
					mostraAd(tmpAd);
				}
				else {
					// Without an _ID_AD the flag is read under id "0", the id that OK and the timer
					// confirm such an ad under.
					String idString = idTmp != null ? idTmp.getTextContent() : "0";
					SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
					String ad_salvato = getString(R.string.ad_salvato);
					ad_salvato += "appMULTI";
					ad_salvato += idString;
					// The flag is stored under the ad_salvato string, then "appMULTI", then
					// the ad id, the same key that onOKPressed writes. A non-zero value means
					// this ad was already confirmed.
					int salvato = prefs.getInt(ad_salvato, 0);
					if (salvato != 0) {
						// La pubblicità è già stata vista, passa alla successiva
						nVisti++;
						esaminaAd();
					}
					else {
						// Mostra subito la pubblicita'
						mostraAd(tmpAd);
					}
				}
			}
			else {
				// An ad without _F_RIPETI shows every time.
				mostraAd(tmpAd);
			}
		}
		else {
			finishActivityWithResult(true);
		}
	}

	/** true = successo, false = risultato negativo */
	private void finishActivityWithResult(boolean result) {
		int resultInt;
		if (result) {
			resultInt = Activity.RESULT_OK;
		}
		else {
			resultInt = Activity.RESULT_CANCELED;
		}
		setResult(resultInt);

		finish();
	}

	/**
	 * Metodo per visualizzare un nuovo annuncio pubblicitario
	 * @param tmpAd Il nodo con i dati necessari alla visualizzazione
	 */
	private void mostraAd(Node tmpAd) {
		String testoOK = null;
		String testoEsci = null;
		String imageURL = null;
		String tipoEsci = null;
		String paramEsci = null;
		String html = null;
		String idStringa = null;
		String durata;
		Node tmp = adsParser.getChildWithName(tmpAd, "_TESTO_OK");
		if (tmp != null) {
			testoOK = tmp.getTextContent();
		}
		tmp = adsParser.getChildWithName(tmpAd, "EsciAbilitato");
		if (tmp != null && "1".equals(tmp.getTextContent())) {
			tmp = adsParser.getChildWithName(tmpAd, "_TESTO_ESCI");
			if (tmp != null) {
				testoEsci = tmp.getTextContent();
			}
			tmp = adsParser.getChildWithName(tmpAd, "TipoEsci");
			if (tmp != null) {
				tipoEsci = tmp.getTextContent();
				// The tag name is built from the exit type: for example, TipoEsci "LINK" reads
				// "_LINK_ESCI". The exit fields are read only when EsciAbilitato is "1".
				tmp = adsParser.getChildWithName(tmpAd, "_" + tipoEsci + "_ESCI");
				if (tmp != null) {
					paramEsci = tmp.getTextContent();
				}
			}
		}
		Node tipoTmp = adsParser.getChildWithName(tmpAd, "TipoContenuto");
		if (tipoTmp != null) {
			if ("FOTO".equals(tipoTmp.getTextContent())) {
				// Phones use the SPIURL image and other devices use TIURL, based on whether the
				// deviceName string contains "PHONE".
				if (getString(R.string.deviceName).contains("PHONE")) {
					tmp = adsParser.getChildWithName(tmpAd, "SPIURL");
				}
				else {
					tmp = adsParser.getChildWithName(tmpAd, "TIURL");
				}
				if (tmp != null) {
					imageURL = tmp.getTextContent();
				}
			}
			if ("HTML".equals(tipoTmp.getTextContent())) {
				tmp = adsParser.getChildWithName(tmpAd, "_TESTO");
				if (tmp != null) {
					// The text is escaped and then wrapped in a minimal html/body page for the
					// fragment.
					html = WauXMLDomParser.escapePredefinedEntities(tmp.getTextContent());
					html = "<html><body>" + html + "</body></html>";
				}
			}
		}
		tmp = adsParser.getChildWithName(tmpAd, "_ID_AD");
		if (tmp != null) {
			idStringa = tmp.getTextContent();
		}
		tmp = adsParser.getChildWithName(tmpAd, "_N_DURATA");
		durata = (tmp != null) ? tmp.getTextContent() : null;

		AdsFragment fragment = new AdsFragment();
		Bundle args = new Bundle();
		if (testoOK != null) {
			args.putString("testoOK", testoOK);
		}
		if (testoEsci != null) {
			args.putString("testoEsci", testoEsci);
		}
		if (imageURL != null) {
			args.putString("url", imageURL);
		}
		if (html != null) {
			args.putString("html", html);
		}
		if (tipoEsci != null) {
			args.putString("tipoEsci", tipoEsci);
		}
		if (paramEsci != null) {
			args.putString("paramEsci", paramEsci);
		}
		if (idStringa != null) {
			args.putString("idString", idStringa);
		}
		fragment.setArguments(args);

		FragmentManager fm = this.getFragmentManager();
		// Each ad replaces the previous fragment in fragment_container and is added to the back
		// stack.
		fm.beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commitAllowingStateLoss();

		if (durata != null && !"".equals(durata)) {
			final String finalIdString = idStringa;
			final int adMostrato = nVisti;
			Timer durationTimer = new Timer();
			durationTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// When the ad has no _ID_AD, it is confirmed under id "0", so all such ads
					// share one stored key. The confirmation runs on the UI thread, and only if
					// OK has not already moved past this ad.
					final String tmpIdString = finalIdString != null ? finalIdString : "0";
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (nVisti == adMostrato)
								AdsActivity.this.onOKPressed(tmpIdString);
						}
					});
				}
			}, Long.parseLong(durata) * 1000);
		}
	}

	/* (non-Javadoc)
	 * @see com.pellaTia.apptc20.fragments.AdsFragment.OnOKPressedListener#onOKPressed(java.lang.String)
	 */
	@Override
	public void onOKPressed(String id) {
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		String ad_salvato = getString(R.string.ad_salvato);
		ad_salvato += "appMULTI";
		ad_salvato += id;
		// Marks the ad as seen so that ads with _F_RIPETI "0" are skipped next time. The commit
		// happens before moving on to the next ad.
		prefs.edit().putInt(ad_salvato, 1).commit();
		nVisti++;
		esaminaAd();
	}

	/* (non-Javadoc)
	 * @see com.pellaTia.apptc20.fragments.AdsFragment.OnAnnullaPressedListener#onAnnullaPressed(java.lang.String, java.lang.String)
	 */
	@Override
	public void onAnnullaPressed(String result1, String result2) {
		// "POPUP" shows result2 as a message. "LINK" opens result2 in a viewer. Any other type
		// does nothing.
		if ("POPUP".equals(result1)) {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setMessage(result2);
			builder.create().show();
		}
		else if ("LINK".equals(result1)) {
			if (!result2.startsWith("http")) {
				result2 = "http://" + result2;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(result2));
			startActivity(i);
		}
	}

	/**
	 * Il metodo è protetto per impedire l'abbandono del media via tasto indietro
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
