/*
 * Runs the sign-in screen for one event, or for the multi-event app when the launching intent sets
 * "loginAMulti". onCreate logs in at once with the e-mail and password saved under keys ending in
 * the event id; otherwise setLoginLayout loads a settings XML found by FileFinder, colors the
 * banner, rotates sponsor images and shows LoginFragment. The static faiLogin either starts a
 * LoginTask or checks an accesscode with the server. Registration first fetches a release form; if
 * there is one, LiberatoriaActivity runs for a result and onActivityResult resumes registraUtente,
 * which ends in finishRegistration and a fresh login.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.AccesscodeFragment;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.apptc20.fragments.RegistraUtenteFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.utils.CheckTokenManager;
import com.pellaTia.apptc20.utils.ResetPasswordTask;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The activity receives login, reset-password and register callbacks from its fragments, all of
 * which end up in faiLogin or finishRegistration.
 */
public class LoginActivity extends Activity implements LoginFragment.OnLoginPressedListener, RegistraUtenteFragment.OnRegisterPressedListener {
	/**
	 * Event id read from preferences in onCreate; it suffixes every per-event preference key and
	 * is sent to the server unless loginAMulti is set.
	 */
	private String idEvento;
	/**
	 * When true, the app-level path is used: the "MULTIApp" settings file, the package name in
	 * server requests, and no sponsor rotation.
	 */
	private boolean loginAMulti;

	private boolean checkconnection = false;
	private ConnectionChangeReceiver receiver;
	private SharedPreferences prefs;
	private ImageView banner;
	/**
	 * Filled by ContainerActivity.impostaImmaginiBanner and read by the timer runnable and
	 * onResume.
	 */
	private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();

	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;

	private ImageView sponsor;
	/**
	 * Index of the next sponsor bitmap to show; it is reset to 0 on every resume.
	 */
	private int start = 0;

	/**
	 * When true, registration always passes a CheckTokenManager check first, even for a new user.
	 */
	private boolean fToken = false;

	/**
	 * The launching intent; its extras go to LoginFragment's arguments and are passed on to
	 * faiLogin.
	 */
	private Intent oldIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		String username = prefs.getString(this.getString(R.string.username_salvato)+idEvento, "");
		String password = prefs.getString(this.getString(R.string.password_salvata)+idEvento, "");

		Log.w("LOGIN", "IdEvento: "+idEvento+"user: "+username);

		oldIntent = this.getIntent();
		loginAMulti = oldIntent.getBooleanExtra("loginAMulti", false);
		// The extra's key ends with the event id, so idEvento must be read from preferences before
		// this line.
		fToken = oldIntent.getBooleanExtra("fToken"+idEvento, false);

		// Both saved values must be non-empty to log in automatically; on that path onCreate does
		// not set a content view, so banner and sponsor are not looked up here.
		if(!username.equals("") && !password.equals("")){
			faiLogin(LoginActivity.this, idEvento, loginAMulti, oldIntent, username, password, "", "", true, null);
		}else{
			setLoginLayout();
		}
	}


	/**
	 * Sets up the visible login form; it must run before sponsor images can be shown, since
	 * onResume dereferences sponsor once sponsorList is non-empty.
	 */
	public void setLoginLayout(){

		setContentView(R.layout.activity_login_layout);

		banner = (ImageView) findViewById(R.id.header);
		sponsor = (ImageView) findViewById(R.id.sponsor);

		// In multi mode the banner image comes from riempiImmagini and no timer is created, so
		// timerSponsorHandler stays null and onResume and onPause skip it.
		if(loginAMulti){
			new FileFinder(this){
				protected void onPostExecute(java.io.File result) {
					super.onPostExecute(result);
					// A null result means no settings file was found, and the layout keeps its
					// default colors.
					if(result!=null){
						try {
							WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
							applicaImpostazioni(parser);
							riempiImmagini(LoginActivity.this, parser, banner);
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}
				};
			}.execute("MULTIApp");
		}else{
			new FileFinder(this){
				protected void onPostExecute(java.io.File result) {
					super.onPostExecute(result);
					if(result!=null){
						try {
							WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
							applicaImpostazioni(parser);
							// This runs after applicaImpostazioni, so the banner ends up with
							// _COLORE_SFONDO even when the stored SFONDO preference holds
							// _COLORE_SECONDARIO.
							int c = Color.parseColor(parser.getDirectChild("_COLORE_SFONDO").getTextContent());
							banner.setBackgroundColor(c);
							ContainerActivity.impostaImmaginiBanner(parser, LoginActivity.this, idEvento, banner, sponsorList);
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}
				};
			}.execute("HOME");

			// The runnable reschedules itself every 10 seconds; it is first posted in onResume and
			// removed in onPause.
			timerSponsorHandler = new Handler();
			timerSponsorRunnable = new Runnable() {
				@Override
				public void run() {
					// Example: with 3 sponsors and start at 2, index 2 is shown and start wraps to
					// 0. An empty list shows nothing but still reschedules, so images that arrive
					// later begin rotating.
					int size = sponsorList.size();
					if(size != 0){
						sponsor.setImageBitmap((Bitmap) sponsorList.get(start));
						start = (start + 1) % size;
					}
					timerSponsorHandler.postDelayed(this, 10000);
				}
			};
		}

		// Replaced without a back stack entry, so Back leaves the activity instead of returning to
		// an earlier fragment.
		Fragment newFragment = new LoginFragment();
		Bundle args = new Bundle();
		boolean fromMulti = oldIntent.getBooleanExtra("eventoInMulti", false);
		boolean fAccesscode = oldIntent.getBooleanExtra("fAccesscode", false);
		boolean fRegistrazione = oldIntent.getBooleanExtra("fRegistrazione", false);
		args.putBoolean("eventoInMulti", fromMulti);
		args.putBoolean("fAccesscode", fAccesscode);
		args.putBoolean("fRegistrazione", fRegistrazione);
		newFragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment).commit();
	}



	@Override
	public void onResetPasswordPressed() {
		// On success the reset continues like a registration: finishRegistration gets username as
		// nome, sessioneLogin as cognome, emailPerReset as mail and pw as password, with
		// "&NonSovrascriviCampi=1" as the extra query part, and it ends in a login.
		new ResetPasswordTask(this, idEvento) {
			public void onResetTaskEndedWithSuccess(String username, String sessioneLogin, String pw, String emailPerReset) {
				finishRegistration(username, sessioneLogin, emailPerReset, pw, "&NonSovrascriviCampi=1");
			}
		};
	}


	@Override
	public void onLoginPressed(final String username, final String password, final String accesscode, final String errore) {
		// Delegates to the static faiLogin with this activity's event, mode and launching intent,
		// and asks for the next activity to be opened.
		faiLogin(LoginActivity.this, idEvento, loginAMulti, oldIntent, username, password, accesscode, errore, true, null);
	}


	/**
	 * Static, so it can be called with any Context, but the accesscode branch casts context to
	 * Activity and needs a fragment_container. Precedence: both credentials non-empty gives a
	 * login; otherwise a null accesscode or an empty one shows its own toast; anything else is
	 * verified with the server.
	 */
	public static void faiLogin(final Context context, final String idEvento, final boolean loginAMulti, final Intent oldIntent, final String username, final String password, final String accesscode, final String errore, Boolean apriActivity, final DopoLoginInterface dopoLogin){
		Log.i("USERNAME", "failogin = "+username);
		// INIZIO LOGIN: se ho save_username e save_password posso esser già loggato
		if(!username.equals("") && !password.equals("")){
			// Only the e-mail is trimmed, not the password. It is stored under EMAIL plus the
			// event id before the request, so it is saved even if the login then fails.
			final String email = username.trim();
			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("com.pellaTia.apptc20.EMAIL"+idEvento, email);
			e.commit();
			Log.i("USERNAME", "messa mail nelle prefs = "+email+" con evento = "+idEvento);
			Log.w("LOGIN", "Provo a loggare con l'utente: "+email);
			// User data goes to filesDir/<folder>/dati_utente.xml, where the folder is "0" for
			// every event when GenericUtils.propagaUtenti is set and the event id otherwise.
			LoginTask loginTask = new LoginTask(context.getFilesDir().getAbsolutePath()+File.separator+(GenericUtils.propagaUtenti?"0":idEvento), "dati_utente.xml", context, false, idEvento, email, loginAMulti, password, dopoLogin, apriActivity, errore, oldIntent, prefs);
			loginTask.execute(UtentiUrlGetter.getLoginUrl(context, loginAMulti, email, password, loginAMulti ? context.getPackageName() : idEvento));
			//FINE LOGIN
		}else if(accesscode == null){
			Toast.makeText(context, "Inserire e-mail e password", Toast.LENGTH_LONG).show();
		}else if(accesscode.equals("")){
			Toast.makeText(context, "Inserire e-mail e password o accesscode", Toast.LENGTH_LONG).show();
		}else{
			UrlConnectionTask<String> task = new UrlConnectionTask<String>(context){
				// The id of the first item in the response is the verdict; any parse exception
				// turns into "0", the rejected value.
				protected String processResponse(java.io.InputStream inputStream){
					String co = null;
					try {
						WauXMLDomParser parser = new WauXMLDomParser(inputStream);
						co = parser.getItemIdByIndex(0);
					} catch (Exception e) {
						e.printStackTrace();
						co = "0";
					}
					return co;
				};

				protected void onPostExecute(String accesscodeOK) {
					// Null or "0" counts as rejected. An accepted code pushes AccesscodeFragment
					// onto the back stack, so Back returns to the login form.
					if(accesscodeOK != null && !"0".equals(accesscodeOK)){//funziona con l'accesscode
						Bundle args = new Bundle();
						args.putString("accesscode", accesscode);
						args.putString("idEvento", idEvento);
						args.putBoolean("loginAMulti", loginAMulti);
						AccesscodeFragment newFragment = new AccesscodeFragment();
						newFragment.setArguments(args);
						((Activity)context).getFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment).addToBackStack(null).commit();
					}else{
						Toast.makeText(context, "Accesscode non autorizzato", Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(accesscodeOK);
				};

			};
			task.execute(UtentiUrlGetter.getControllaAccesscodeUrl(context, loginAMulti, accesscode, (loginAMulti ? context.getPackageName() : idEvento)));
		}
	}



	/**
	 * Click handler for the save button; it assumes AccesscodeFragment is the fragment in
	 * fragment_container, otherwise the cast throws.
	 */
	public void salvaAccessCodeClick(View v) {
		AccesscodeFragment aF = (AccesscodeFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
		aF.respondSalvaClick();
	}

	/**
	 * Chooses AppActivity in multi mode and ContainerActivity otherwise, then copies known extras
	 * from the old intent; idEvento is copied only alongside idNews. FORWARD_RESULT hands any
	 * result to this activity's caller, and finish drops the login screen, so context must be an
	 * Activity.
	 */
	static void lanciaContainterActivity(Context context, Intent oldIntent, boolean loginAMulti){
		Intent intent = null;
		if(loginAMulti){
			intent = new Intent(context, AppActivity.class);
		}else{
			intent = new Intent(context, ContainerActivity.class);
		}
		if(oldIntent != null){
			intent.putExtra("eventoInMulti", oldIntent.getBooleanExtra("eventoInMulti", false));
			intent.putExtra("ids", oldIntent.getStringArrayExtra("ids"));
			intent.putExtra("_V_CORPO", oldIntent.getStringExtra("_V_CORPO"));
			if(oldIntent.hasExtra("idInfo")){
				intent.putExtra("idInfo", oldIntent.getStringExtra("idInfo"));
			}
			if(oldIntent.hasExtra("idSurvey")){
				intent.putExtra("idSurvey", oldIntent.getStringExtra("idSurvey"));
			}
			if(oldIntent.hasExtra("mailMittente")){
				intent.putExtra("mailMittente", oldIntent.getStringExtra("mailMittente"));
			}
			if(oldIntent.hasExtra("idNews")){
				intent.putExtra("idNews", oldIntent.getStringExtra("idNews"));
				intent.putExtra("idEvento", oldIntent.getStringExtra("idEvento"));
			}
			intent.putExtra("titolo_actionbar", oldIntent.getStringExtra("titolo_actionbar"));
			intent.putExtra("url", oldIntent.getStringExtra("url"));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		context.startActivity(intent);
		((Activity)context).finish();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// checkconnection is tested both here and in onPause, so registering and unregistering
		// stay paired.
		if(checkconnection){
			receiver = new ConnectionChangeReceiver();
			registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		// The first sponsor is shown at once and the timer's first tick comes 10 seconds later, so
		// the rotation restarts from index 0 after each resume.
		start = 0;
		if(sponsorList.size() != 0){
			sponsor.setImageBitmap((Bitmap) sponsorList.get(start));
		}
		if(timerSponsorHandler != null){
			timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		if(checkconnection)unregisterReceiver(receiver);
		if(timerSponsorHandler != null){
			// Without this the self-rescheduling runnable would keep firing while the activity is
			// paused.
			timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
		}
	}

	/**
	 * Falls back to _COLORE_SFONDO when _COLORE_SECONDARIO is missing, stores both colors under
	 * keys ending in the event id, and returns the background color. A missing _COLORE_PRINCIPALE
	 * node or an unparsable color throws, and both callers catch Exception.
	 */
	static int applicaImpostazioni(Context ctx, WauXMLDomParser parser, String idEvento){
		int principale = Color.parseColor(parser.getDirectChild("_COLORE_PRINCIPALE").getTextContent());
		Node sfondoNode = parser.getDirectChild("_COLORE_SECONDARIO");
		if(sfondoNode == null) sfondoNode = parser.getDirectChild("_COLORE_SFONDO");
		int sfondo = Color.parseColor(sfondoNode.getTextContent());
		SharedPreferences prefs = ctx.getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("com.pellaTia.apptc20.SFONDO"+idEvento, sfondo);
		e.putInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, principale);
		e.commit();
		return sfondo;
	}

	/**
	 * Stores the colors through the static overload and applies the returned background color to
	 * the banner.
	 */
	private void applicaImpostazioni(WauXMLDomParser parser){
		int sfondo = applicaImpostazioni(this, parser, idEvento);

		String titolo = parser.getDirectChild("_NOME").getTextContent();

		ColorDrawable combinazioneColoreSfondo = new ColorDrawable(sfondo);
		banner.setBackgroundColor(sfondo);

		
		findViewById(R.id.fragment_container).refreshDrawableState();
	}

	/**
	 * Builds a parser over the children of "Resources" and keeps each item whose id contains
	 * either device-name string. Its HTML-decoded Src is fetched relative to R.string.indirizzo
	 * into AppActivity.bannerLocation, and each match sets the banner, so the last fetch to finish
	 * wins.
	 */
	static void riempiImmagini(Context ctx, WauXMLDomParser mioParser, final ImageView banner) throws ParserConfigurationException, SAXException, IOException{
		// Called before the loop, which reads AppActivity.bannerLocation.
		AppActivity.impostaPercorsi(ctx);
		WauXMLDomParser parser = new WauXMLDomParser(mioParser.getDirectChildChildNodes("Resources"), null, null, (String) null);
		for(int i = 0; i<parser.getItemsLength(); i++){
			String id = parser.getItemIdByIndex(i);
			if(id.contains(ctx.getResources().getString(R.string.deviceName)) || id.contains(ctx.getResources().getString(R.string.deviceName2))){
				String url = Html.fromHtml(parser.getChildWithName(parser.getItem(id), "Src").getTextContent()).toString();
				new FileFinder(ctx){
					protected void onPostExecute(java.io.File result) {
						super.onPostExecute(result);
						if(result != null){
							Bitmap b = BitmapFactory.decodeFile(result.getAbsolutePath());
							banner.setImageBitmap(b);
						}
					};
				}.execute(AppActivity.bannerLocation, ctx.getString(R.string.indirizzo) + url);
			}
		}
	}

	@Override
	public void onRegistramiPressed() {
		Fragment newFragment = new RegistraUtenteFragment();
		Bundle args = new Bundle();
		args.putBoolean("loginAMulti", loginAMulti);
		newFragment.setArguments(args);
		// Replaced without the back stack, like the login fragment, and given the same multi flag.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment).commit();
	}

	/**
	 * On a connection change it repeats the login with the saved credentials unless the saved
	 * username is "NO_LOGIN". With nothing saved, faiLogin receives a null accesscode and only
	 * shows the "Inserire e-mail e password" toast.
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(currentNetworkInfo.isConnectedOrConnecting()){
				SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
				String username = prefs.getString(getString(R.string.username_salvato)+idEvento, "");
				String password = prefs.getString(getString(R.string.password_salvata)+idEvento, "");
				if(!"NO_LOGIN".equals(username)){
					onLoginPressed(username, password, null, "Credenziali non più valide");
				}
			}
		}
	}
	@Override
	public void onRegisterPressed(final String nome, final String cognome, final String mail, final String password, final String aggiunta, final Boolean nuovaRegistrazione) {

		//LIBERATORIA RIEMPI E MANDA AVANTI
		String url = new XmlUrlCreator(this, null, idEvento).getRemoteUrl(loginAMulti ? "LIBERATORIA_APP" : "LIBERATORIA_EVENTO");
		UrlConnectionTask<String> task = new UrlConnectionTask<String>(this){

			@Override
			protected String processResponse(InputStream inputStream) {

				if(inputStream==null) return null;
				try{
					WauXMLDomParser parser = new WauXMLDomParser(inputStream);
					if(parser==null) return null;
					String id = parser.getDirectChild("Id").getTextContent();
					// An empty Id means there is no form to accept, so registration goes on
					// directly, posted to the UI thread with runOnUiThread.
					if("".equals(id) || id==null){
						runOnUiThread(new Runnable() { public void run() { registraUtente(nome, cognome, mail, password, aggiunta, nuovaRegistrazione); } });
					}else{
						// Each field is HTML-decoded to plain text and a missing node becomes an
						// empty string; every entry under "Usi" gets its own map with the same
						// four keys.
						HashMap<String, String> liberatoria = new HashMap<String, String>(); //id, contenuto, testoaccetto, testononaccetto
						Node contenuto = parser.getDirectChild("ContenutoHTML");
						String contenutoString = Html.fromHtml(contenuto==null?"":contenuto.getTextContent()).toString(); //questo è il contenuto html
						Node testoAccetto = parser.getDirectChild("TestoAccetto");
						String testoAccettoString = Html.fromHtml(testoAccetto==null?"":testoAccetto.getTextContent()).toString();
						Node testoNonAccetto = parser.getDirectChild("TestoNonAccetto");
						String testoNonAccettoString = Html.fromHtml(testoNonAccetto==null?"":testoNonAccetto.getTextContent()).toString();
						Node id_Lib = parser.getDirectChild("Id");
						String id_LibString = Html.fromHtml(id_Lib==null?"":id_Lib.getTextContent()).toString(); //id liberatoria

						liberatoria.put("Id", id_LibString);
						liberatoria.put("Contenuto", contenutoString);					
						liberatoria.put("TestoAccetto", testoAccettoString);
						liberatoria.put("TestoNonAccetto", testoNonAccettoString);

						ArrayList<HashMap<String, String>> usi = new ArrayList<HashMap<String,String>>();
						Node usiNode = parser.getDirectChild("Usi"); 
						if(usiNode != null){
							WauXMLDomParser usiParser = new WauXMLDomParser(usiNode.getChildNodes(), null, null, (String)null);
							for(int cont = 0; cont<usiParser.getItemsLength(); cont++){
								HashMap<String, String> uso = new HashMap<String, String>();
								String idUso = usiParser.getItemIdByIndex(cont);
								Node usoNode = usiParser.getItem(idUso);
								Node contenutoNode = usiParser.getChildWithName(usoNode, "Contenuto"); //questo è il contenuto html
								String contenutoUsoString = Html.fromHtml(contenutoNode==null?"":contenutoNode.getTextContent()).toString();
								Node testoAccettoNode = usiParser.getChildWithName(usoNode, "TestoAccetto"); 
								String testoAccettoUsoString = Html.fromHtml(testoAccettoNode==null?"":testoAccettoNode.getTextContent()).toString();
								Node testoNonAccettoNode = usiParser.getChildWithName(usoNode, "TestoNonAccetto"); 
								String testoNonAccettoUsoString = Html.fromHtml(testoNonAccettoNode==null?"":testoNonAccettoNode.getTextContent()).toString();
								Node idUsoNode = usiParser.getChildWithName(usoNode, "Id"); 
								String idUsoString = Html.fromHtml(idUsoNode==null?"":idUsoNode.getTextContent()).toString();
								uso.put("Id", idUsoString);
								uso.put("Contenuto", contenutoUsoString);
								uso.put("TestoAccetto", testoAccettoUsoString);
								uso.put("TestoNonAccetto", testoNonAccettoUsoString);
								usi.add(uso);
							}
						}

						// All registration fields travel with the form, so LiberatoriaActivity can
						// hand them back through onActivityResult, which ignores the request code.
						Intent intent = new Intent(LoginActivity.this, LiberatoriaActivity.class);
						intent.putExtra("liberatoria", liberatoria);
						intent.putExtra("usi", usi);
						intent.putExtra("nome", nome);
						intent.putExtra("cognome", cognome);
						intent.putExtra("mail", mail);
						intent.putExtra("password", password);
						intent.putExtra("aggiunta", aggiunta);
						intent.putExtra("nuovaRegistrazione", nuovaRegistrazione);
						startActivityForResult(intent, 0);
					}
				}catch (ParserConfigurationException pce) {
					pce.printStackTrace();	
				}catch (SAXException se) {
					se.printStackTrace();			
				} catch (IOException ioe) {
					ioe.printStackTrace();		
				}
				return null;
			}
		};

		task.execute(url);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned data restarts registration with the fields sent back, and
		// nuovaRegistrazione defaults to true; null data ends the flow here.
		if(data != null){
			String nome = data.getStringExtra("nome");
			String cognome = data.getStringExtra("cognome");
			String mail = data.getStringExtra("mail");
			String password = data.getStringExtra("password");
			String aggiunta = data.getStringExtra("aggiunta");
			boolean nuovaRegistrazione = data.getBooleanExtra("nuovaRegistrazione", true);
			registraUtente(nome, cognome, mail, password, aggiunta, nuovaRegistrazione);
		}
	}

	private void registraUtente(final String nome, final String cognome, final String mail, final String password, final String aggiunta, final Boolean nuovaRegistrazione){
		// Registration goes straight to the server only for a new registration with fToken unset;
		// otherwise finishRegistration waits for tokenVerifiedWithSuccess.
		if(nuovaRegistrazione && !fToken){
			finishRegistration(nome, cognome, mail, password, aggiunta);
		}else{
			new CheckTokenManager(LoginActivity.this, mail, idEvento, CheckTokenManager.TOKEN_REGISTRAZIONE){
				public void tokenVerifiedWithSuccess() {
					finishRegistration(nome, cognome, mail, password, aggiunta);
				};
			};
		}
	}
	
	private void finishRegistration(final String nome, final String cognome, final String mail, final String password, final String aggiunta){
		// In multi mode the package name is sent in place of the event id, the same as in
		// faiLogin.
		String registraUtenteUrl = UtentiUrlGetter.getRegistraUtenteUrl(LoginActivity.this, loginAMulti, nome, cognome, mail, password, "", (loginAMulti ? getPackageName() : idEvento), aggiunta);

		UrlConnectionTask<String> task = new UrlConnectionTask<String>(LoginActivity.this){
			protected String processResponse(java.io.InputStream inputStream) {				
				try {
					WauXMLDomParser parser = new WauXMLDomParser(inputStream);
					// The server's verdict is the "type" attribute of the "action" element; any
					// exception, including a missing element, turns into "error".
					String tipo = parser.getDirectChildAttribute("action", "type").getTextContent();
					return tipo;
				} catch (Exception e) {
					e.printStackTrace();					
				}
				return "error";
			};

			protected void onPostExecute(String result) {
				// A failed connection (null) is an error too.
				if(result != null && !result.equals("error")){
					// On success the e-mail is stored, CentraleNotificheDatiCambiati is told about
					// it, and the user is logged in with the new credentials, with a null
					// oldIntent and a null accesscode.
					SharedPreferences.Editor e = prefs.edit();
					e.putString("com.pellaTia.apptc20.EMAIL"+idEvento, mail);
					e.commit();
					Log.i("USERNAME", "messa mail nelle prefs (registrazione) = "+mail);
					CentraleNotificheDatiCambiati.getInstance(context).setEmail(mail);
					faiLogin(context, idEvento, loginAMulti, null, mail, password, null, "Errore nell'inserimento delle credenziali", true, null);
				}else{
					Toast.makeText(context, "Errore nel programma, impossibile inserire l'utente", Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			};
		};
		task.execute(registraUtenteUrl);
	}
}
