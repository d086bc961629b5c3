/*
 * Builds the personal-data dialog: its layout comes from DatiPersonali, and its buttons handle
 * login, participant registration, password reset, logout and adding an access code. The
 * constructor reads the event id, theme colors and token flag from shared preferences and creates
 * the DatiPersonali helper. create() then builds the AlertDialog, inflates the layout and wires
 * the buttons, so every listener depends on base and view being set there. A listener is attached
 * only when its button exists in the inflated layout. Network work runs through task subclasses
 * whose callbacks register the user, verify a token or refresh the sections.
 */
package com.pellaTia.apptc20.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.social.GestoreMessaggi;
import com.pellaTia.apptc20.utils.CheckTokenManager;
import com.pellaTia.apptc20.utils.ResetPasswordTask;
import com.pellaTia.apptc20.utils.UserRegistrationTask;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Crea un dialog per i dati personali: login, registrazione, logout e accesscode
 * 
 */
@SuppressLint("InflateParams")
public class AlertDialogBuilder extends AlertDialog.Builder {
	Boolean riapriContainer;
	/**
	 * Dialog returned by create(); the click handlers cancel it, so it is null until create()
	 * runs.
	 */
	AlertDialog base;
	DopoLoginInterface dopoLog;
	private View view;
	ArrayList<EditText> campiObbligatori = new ArrayList<EditText>();
	ArrayList<EditText> aggiungiAUrl = new ArrayList<EditText>();
	private int verdino;
	private int verdone;
	private Context context;
	private SharedPreferences prefs;
	boolean sonoInMulti;
	DatiPersonali dp;
	/**
	 * Event key suffix for the per-event preferences, and the folder name under the files
	 * directory; it can hold "appMULTI", which some handlers map to "0".
	 */
	String idEvento;
	/**
	 * When true, even a new user must pass the token check before registration.
	 */
	Boolean fToken=false;

	public AlertDialogBuilder(final Context context, boolean sonoInMulti,String riempiVuoto,Boolean riapriContainer, DopoLoginInterface dopoLog) {
		super(context);
		this.context = context;
		this.sonoInMulti=sonoInMulti;
		this.riapriContainer=riapriContainer;
		this.dopoLog=dopoLog;
		prefs =context.getSharedPreferences(
				"com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		idEvento=StringUtils.getIdEvento(prefs);
		// Colors fall back in two steps: the per-event key first, then the appMULTI key, then the
		// system light background.
		verdino = prefs.getInt(
				"com.pellaTia.apptc20.SFONDO"+idEvento,
				prefs.getInt(
						"com.pellaTia.apptc20.SFONDOappMULTI",
						context.getResources().getColor(
								android.R.color.background_light)));
		verdone = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						context.getResources().getColor(
								android.R.color.background_light)));	
		fToken = prefs.getBoolean(
				"com.pellaTia.apptc20.fToken"+idEvento,
				false);

		// Holds the form layout and its validation, and is shared by every handler for refreshing
		// the user sections.
		dp = new DatiPersonali(context, sonoInMulti, riempiVuoto, riapriContainer,dopoLog);
	}

	/**
	 * Must run after the view is inflated, because each lookup searches that view and each handler
	 * closes base.
	 */
	private void setClickListeners() {

		Button pulsante = (Button) view.findViewById(R.id.dati_cancel);
		if (pulsante != null) {
			/*
			 * Listener per chiudere il pop-up 
			 */
			pulsante.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					base.cancel();
				}
			});
		}
		final EditText usr = (EditText) view.findViewById(R.id.dati_user);
		final EditText pass = (EditText) view.findViewById(R.id.dati_pass);
		final EditText nome = (EditText) view.findViewById(R.id.dati_ins_nome);
		final EditText cognome = (EditText) view
				.findViewById(R.id.dati_ins_cognome);
		final EditText mailIns = (EditText) view
				.findViewById(R.id.dati_ins_mail);
		final EditText passIns = (EditText) view
				.findViewById(R.id.dati_ins_password);
		final EditText passRip = (EditText) view
				.findViewById(R.id.dati_rip_password);
		final LinearLayout loginLayout = (LinearLayout) view
				.findViewById(R.id.login_view);
		pulsante = (Button) view.findViewById(R.id.dati_salva);
		if (pulsante != null) {
			pulsante.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A visible login section means the user is logging in; otherwise the same
					// button saves a new participant.
					if (loginLayout.getVisibility()==View.VISIBLE) {
						if (idEvento.equals("appMULTI")) {
							// This overwrites the field itself, so every later use of idEvento in
							// this dialog sees "0" instead of "appMULTI".
							idEvento="0";
						} 
						LoginActivity.faiLogin(context, idEvento, sonoInMulti,
								null, usr.getText().toString(),pass.getText().toString(),null,context.getResources().getString(R.string.login_error),
								riapriContainer,dopoLog);

						base.cancel();
					} else {
						//ALTRIMENTI SONO INSERIMENTO PARTECIPANTE
						onSalvaPartecipanteClick(nome,cognome,mailIns,passIns,passRip);
					}
					dp.eliminaSezioniPerUtente();
				}
			});
		}
		pulsante = (Button) view.findViewById(R.id.dati_pass_reset);
		if (pulsante != null) {
			pulsante.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Reads the stored event id directly with a default of "0", rather than using
					// idEvento, which the save button may already have changed.
					final String idEventoSalvato=getContext().getSharedPreferences("com.pellaTia.apptc20",
			                Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO",
			                		"0");
			        String idEventoReset;
			        //Se sono in appMULTI uso l'evento "0"
			            if ("appMULTI".equals(idEventoSalvato) ) {
			                idEventoReset="0";
			            } else {
			                idEventoReset=idEventoSalvato;
			            }

					new ResetPasswordTask(context,idEventoReset) {

						@Override
						public void onResetTaskEndedWithSuccess(String nome, String cognome,
								String email, String password) {
							// faccio partire l'aggiornamento dei dati
							UserRegistrationTask.registerUser(nome, cognome, email, password,
									"&NonSovrascriviCampi=1", dp, context, sonoInMulti,
									riapriContainer, dopoLog,base);
						}
					};

				}
			});
		}
		pulsante = (Button) view.findViewById(R.id.dati_chiudi);
		if (pulsante != null) {
			pulsante.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					base.cancel();
				}
			});
		}
		pulsante = (Button) view.findViewById(R.id.dati_logout);
		//Nessun listener di logout in multi con propagazione degli utenti
		if (pulsante != null && (!prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false) || 
				idEvento.equals("0") || idEvento.equals("appMULTI"))) {
			pulsante.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// These removals are all per event except CONTATTATI; commit() writes
							// them synchronously, so the cleanup that follows sees the logged-out
							// state.
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove(context.getResources().getString(
									R.string.username_salvato)
									+ idEvento);
							editor.remove(context.getResources().getString(
									R.string.password_salvata)
									+ idEvento);
							editor.remove("com.pellaTia.apptc20.EMAIL"
									+ idEvento);
							editor.remove("com.pellaTia.apptc20.CONTATTATI");
							editor.remove("com.pellaTia.apptc20.STATO_DISP"+ idEvento);
							editor.remove("com.pellaTia.apptc20.D_CONFRONTO"+ idEvento);
							editor.commit();

							//Rimuovo dal server la registrazione alle notifiche-push
							GestoreSottoscrizioni gs= new GestoreSottoscrizioni(context);
							// Passing null as the push id removes this event's push registration
							// for the device.
							gs.registraIdPush(idEvento, null);

							GestoreMessaggi gestoreMessaggi=GestoreMessaggi.getNewInstance(context);
							gestoreMessaggi.pulisci();
							String pathEv=context.getFilesDir().getAbsolutePath()+ File.separator+ idEvento;
							File cartellaEv=new File(pathEv);
							// listFiles returns null when the event folder does not exist, and the
							// check skips deletion in that case.
							File[] files = cartellaEv.listFiles();
							if (files != null) {
								for (File daEliminare : files) {
									// Only the files whose names start with "messaggi" are
									// deleted; the other event data stays.
									if (daEliminare.getName().startsWith("messaggi")) {
										daEliminare.delete();
									}
								}
							}

							CentraleNotificheDatiCambiati.getInstance(context).setEmail("");

							dp.eliminaSezioniPerUtente();
							// After the cleanup, the app goes back to the pre-login screen and the
							// data dialog is closed.
							Intent intent = new Intent(context, PreLoginActivity.class);
							context.startActivity(intent);
							base.cancel();
						}
					};

					builder.setMessage(R.string.logout)
					.setPositiveButton("OK", dialogClickListener)
							.setNegativeButton(context.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelling closes the data dialog too, not just the
									// confirmation.
									base.cancel();
								}

							});
					builder.create();
					builder.show();

				}
			});
		}
		pulsante = (Button) view.findViewById(R.id.dati_aggiungi);

		if (pulsante!=null) {
			// The email is read once, when the listeners are set up, and defaults to "NO_LOGIN"
			// when no one is logged in.
			final String mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+
					idEvento, "NO_LOGIN");
			pulsante.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);


					LayoutInflater i = base.getLayoutInflater();
					final View smallView = i.inflate(
							R.layout.insert_accesscode_dialog, null);
					builder.setView(smallView);
					builder.setTitle(context.getResources().getString(R.string.ins_accesscode))
					.setNeutralButton("Conferma",new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							final EditText codice = (EditText) smallView
									.findViewById(R.id.campo_accesscode);


							// The server reply is saved as accesscode_aggiunto.xml in the event
							// folder, overwriting any previous reply.
							new HttpToFileTask(context.getFilesDir().getAbsolutePath()+ File.separator+ idEvento,
									"accesscode_aggiunto.xml",context,false) {
								@Override
								protected void doWithFile(File xml ) throws Exception {
									if (xml!=null) {
										WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(xml));
										// Success is decided only by the type attribute of the
										// action element; any value other than "error" counts as
										// accepted.
										Node responseType=parser.getDirectChildAttribute("action", "type");
										String type=responseType.getTextContent();
										if (!type.equals("error")) {
											base.cancel();
											dp.eliminaSezioniPerUtente();
												((HomeFragment.OnDatiPressedListener) context)
													.onDatiPressed(riapriContainer);
										} else {
											Toast.makeText(context, "Accesscode non disponibile",
													Toast.LENGTH_SHORT).show();
										}
									}

								};
							}.execute(new String[]{UtentiUrlGetter.getAggiungiAccesscodeUrl(context, sonoInMulti, mail, codice.getText().toString(),sonoInMulti?context.getPackageName():idEvento)});

						}
					});

					
					builder.create();
					builder.show();

				}
			});
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public AlertDialog create() {
		base = super.create();
		LayoutInflater inflater = base.getLayoutInflater();
		view = dp.createLayout(inflater, null);

		setClickListeners();
		base.setView(view);
		return base;
	}


	/**
	 * Checks are done in order: password match, then email, then required fields; each returns
	 * early when it fails.
	 */
	public void onSalvaPartecipanteClick(EditText nome,EditText cognome,EditText mailIns,EditText passIns,EditText passRip) {


		//Controllo se il campo password e la sua conferma sono uguali 
		final String password= dp.checkPassword(passIns, passRip);


		final  String nomeString = nome.getText().toString();
		final  String cognomeString = cognome.getText().toString();
		final String mailString = mailIns.getText().toString().trim();
		if (password==null) {
			return;
		}
		//Controllo la mail
		if (DatiPersonali.checkEmail(context,mailString)==null) {
			return;
		} 
		//Controllo che i campi obbligatori siano tutti compilati
		if (dp.checkObbligatori()) {
			// The count type selects a user count across the whole app in multi mode, or within
			// the current event otherwise.
			String tipoConteggio = sonoInMulti?"COUNT_USER":"COUNT_USER_EVENTO";
			// The email is URI-encoded because it travels as a query value in the count request.
			new UserRegistrationTask(context,android.net.Uri.encode(mailString),true, true)  {

				@Override
				public void continueAfterPositiveResult() {
					continueRegistration(true);
				}

				@Override
				public void existingUserWithSameEmail() {
					// An existing account still goes ahead, but only through the token check.
					super.existingUserWithSameEmail();
					continueRegistration(false);
				}

				private void continueRegistration(Boolean nuovoUtente) {
					// A direct registration happens only for a new user while the per-event token
					// flag is off.
					if (nuovoUtente && !fToken)	 {
						UserRegistrationTask.registerUser(nomeString, cognomeString, password, mailString, "", dp, 
								context, sonoInMulti, riapriContainer,dopoLog, base);
					} else {
						// The registration waits for the token check and runs only after
						// tokenVerifiedWithSuccess.
						new CheckTokenManager(context, mailString,idEvento,CheckTokenManager.TOKEN_REGISTRAZIONE) {
							/*
							 * Il token è corretto. 
							 */
							@Override
							public void tokenVerifiedWithSuccess() {
								UserRegistrationTask.registerUser(nomeString, cognomeString, password, mailString, 
										"", dp, context, sonoInMulti, riapriContainer,dopoLog, base);
							}
						};
					}
				}
			}.execute(new String[] { tipoConteggio });
		}
	}
}
