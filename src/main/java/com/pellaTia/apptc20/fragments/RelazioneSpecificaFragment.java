/*
 * Shows the details of one talk taken from the fragment arguments: speaker, photo, time, room and
 * title, plus buttons for the proceedings, the abstract and questions, and a favourite star.
 * onCreate reads the event id, the theme colour and the login email from shared preferences, and
 * onCreateView fills the views from the arguments. A Handler check repeats every five minutes and
 * turns the question button on or off, using the talk's time window widened by thirty minutes on
 * each side. Proceedings and abstract clicks first ask a permission URL; a zero result leads
 * either to a login-required dialog or to an access-code dialog that repeats the click after a
 * valid code. onResume and onPause register with the data-change notifier and restart or stop the
 * periodic check.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.AttoActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import customViews.ColorButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.NodeList;

/**
 * Acts as a SezioneCambiataListener so it can return to the programme when that section is chosen,
 * and as a DopoLoginInterface so a successful login from the question flow opens the question
 * dialog.
 */
public class RelazioneSpecificaFragment extends BasicFragment implements SezioneCambiataListener, DopoLoginInterface{
	
	/**
	 * Start of the question window, already moved thirty minutes earlier; null when the start time
	 * could not be parsed.
	 */
	private Date oraInizio;
	/**
	 * End of the question window, already moved thirty minutes later; null when the end time could
	 * not be parsed.
	 */
	private Date oraFine;
	/**
	 * The host activity seen as the listener that receives the floor plan fragment in
	 * apriPlanimetria; onAttach guarantees the cast.
	 */
	private OnRowSelectedListener mCallback;
	/**
	 * Title captured in onCreate so that onResume can put it back on the action bar.
	 */
	private CharSequence actionbarTitle;
	private SharedPreferences prefs;
	/**
	 * Main theme colour as an ARGB int, used for the divider, the checked star and the help icon
	 * tint.
	 */
	private int verdone;
	private GestoreRelazioniPreferite gestoreRelazioniPreferite;
	/**
	 * Holds "NO_LOGIN" when no email is stored for the event; the question and content flows
	 * compare against that value.
	 */
	private String mail;
	/**
	 * Event id used as a suffix for preference keys and local file folders; "appMULTI" is replaced
	 * by "0" in onCreate.
	 */
	private String idEvento;
	/**
	 * Question dialog built in apriDomanda; its cancel button dismisses it through this field.
	 */
	private AlertDialog dialog;
	/**
	 * Passed on unchanged to PlanFragment when the floor plan is opened.
	 */
	private NodeList schedeList;
	/**
	 * Handler and runnable are created only when the talk accepts questions, so they stay null
	 * otherwise and onResume and onPause skip them.
	 */
	private Handler sessioneAttivaHandler;
	private Runnable sessioneAttivaRunnable;
	/**
	 * False by default, so the help menu item stays hidden unless a caller sets it to true before
	 * the menu is built.
	 */
	private Boolean mostraHelp = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {

			mCallback = (OnRowSelectedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored title is put back only when the action bar does not currently show the Live
		// string, so a Live title set elsewhere is kept.
		if (getActivity().getActionBar() != null) {
			String liveString = getActivity().getResources().getString(R.string.Live);
			if (liveString.equals(getActivity().getActionBar().getTitle())) {

			} else {
				getActivity().getActionBar().setTitle(actionbarTitle);
			}
		}
		// Registered here and removed in onPause, so section changes are received only while the
		// fragment is in the foreground.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

		// onPause removed any pending check, so it is posted again here; the first check after
		// resuming waits the full five minutes (5 × 60 × 1000 ms).
		if(sessioneAttivaHandler != null && sessioneAttivaRunnable != null) {
			 // start it with:
			sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5*60*1000);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops section change callbacks and any pending window check while the fragment is not
		// visible.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		if(sessioneAttivaHandler != null && sessioneAttivaRunnable != null) {
			sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			// The title is read before super.onCreate; a missing action bar makes this throw, the
			// exception goes to handleException and actionbarTitle stays null.
			actionbarTitle = getActivity().getActionBar().getTitle();
		}
		catch(Exception e){
			ContainerActivity.handleException(e);
		}
		super.onCreate(savedInstanceState);
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		//se arriva appMULTI come id_evento, lo sostituisco con qualcosa di sensato per poterci salvare le preferenze
		if("appMULTI".equals(idEvento)){
			idEvento = "0";
		}
		// Colour lookup falls back in steps: the event-specific key first, then the appMULTI key,
		// then the system light background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "NO_LOGIN");
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.relazione_specifica_layout, container,false);

		Bundle args = getArguments();
		// Times arrive with a dot, such as "14.30", and are converted to "14:30" before parsing.
		// If parsing fails, the matching bound stays null: no end leaves questions open once the
		// start has passed, and no start keeps the button grey.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// Example: "14.30" becomes "14:30" before parsing; subtracting 30 × 60 × 1000 ms then
		// moves the start to 14:00.
		try{
			//riprendiamo l'orario iniziale
			oraInizio = dateFormat.parse(args.getString("oraInizio","").replace(".", ":"));
			//anticipiamo l'orario di 30 minuti così le domande sono possibili già prima dell'inizio
			oraInizio = new Date(oraInizio.getTime()-(30*60*1000));
		}
		catch(ParseException pe){
			pe.printStackTrace();
		}
		try{
			//riprendiamo l'orario finale
			oraFine = dateFormat.parse(args.getString("oraFine","").replace(".", ":"));
			//posticipiamo l'orario di 30 minuti così le domande sono possibili anche dopo la fine
			oraFine = new Date(oraFine.getTime()+(30*60*1000));
		}
		catch(ParseException pe){
			pe.printStackTrace();
		}
		// Final so the favourite star listener can use it after onCreateView returns.
		final String idRelazione = args.getString("id_relazione");
		//metto a video il nome del relatore
		TextView nomeRelatoreView = (TextView)rootView.findViewById(R.id.nome_relatore);
		// Html.fromHtml turns markup and entities in the argument into plain text; the same is
		// done for the date, the room and the title.
		nomeRelatoreView.setText(Html.fromHtml(args.getString("relatore")).toString());

		//prendo l'url che mi e' stato passato
		final String url = args.getString("url");
		//prendo il path che mi e' stato passato
		final String path = args.getString("path");
		//Definisco l'imageview che mi serve come target
		final ImageView relatoreImg = (ImageView)rootView.findViewById(R.id.relazione_specifica_foto);
		//se ho un'url non nulla, lo utilizzo come sorgente dell'immagine
		if(url != null){
				// Lookup runs in the background with the path and the url; onPostExecute then runs
				// on the UI thread and fills the photo only when a file came back, otherwise the
				// layout's image stays.
				new FileFinder(getActivity()){
				protected void onPostExecute(java.io.File result) {
					super.onPostExecute(result);
					Log.w("RELAZIONE", "Provo a riempire l'immagine del relatore: " + url);
					//se il path generato non è nullo
					if(result != null){
						//lo uso come sorgente per l'immagine
						Bitmap bMap = BitmapFactory.decodeFile(result.getAbsolutePath());
						relatoreImg.setImageBitmap(bMap);
					}
				};
			}.execute(path,url);
		}
		//setto la data (ex : Gio 07/11)
		TextView tempoRelazioneView = (TextView)rootView.findViewById(R.id.orario_relazione);
		tempoRelazioneView.setText(Html.fromHtml(args.getString("data")+" "+args.getString("orario")).toString());
		//setto l'indirizzo (ex : Sala 1)
		TextView saleRelazioneView = (TextView)rootView.findViewById(R.id.sala_relazione);
		saleRelazioneView.setText(Html.fromHtml(args.getString("sala")).toString());
		//se abilitata apro la pianta
		saleRelazioneView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				apriPlanimetria();
				
			}
		});
		//setto il titolo
		TextView titoloRelazioneView = (TextView)rootView.findViewById(R.id.titolo_relazione);
		titoloRelazioneView.setText(Html.fromHtml(args.getString("titolo")).toString());
		//setto la linea con il colore prinicipale
		RelativeLayout relazioneDivider = (RelativeLayout)rootView.findViewById(R.id.relazione_specifica_divider);
		relazioneDivider.setBackgroundColor(verdone);
		final ColorButton atto = (ColorButton) rootView.findViewById(R.id.atto);
		final ColorButton abstr = (ColorButton) rootView.findViewById(R.id.abstr);
		final ColorButton domanda = (ColorButton) rootView.findViewById(R.id.domanda);
		// Each content button is made visible and clickable only when its argument says that
		// content exists.
		if(args.getBoolean("haAtto")){
			atto.setText(R.string.attoonline);
			atto.setVisibility(View.VISIBLE);
			atto.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.w("RELAZIONE", "click su attoonline");
					contenutiClick("AttoOnline");
				}
			});
		}
		if(!"".equals(args.getString("abstractPath",""))){
			abstr.setText(R.string.haabstract);
			abstr.setVisibility(View.VISIBLE);
			abstr.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.w("RELAZIONE", "click su abstract");
					contenutiClick("Abstract");
				}
			});
		}
		// haDomande is compared as the string "1", not as a boolean.
		if(args.getString("haDomande", "0").equals("1")){
			
			domanda.setText(R.string.hadomanda);
			domanda.setVisibility(View.VISIBLE);
			
			// Created on the UI thread, so the runnable also runs there and may change the button
			// directly.
			sessioneAttivaHandler = new Handler();
			// Trace for a talk from 14:30 to 15:30: the window is 14:00 to 16:00; at 13:50 the
			// button is grey and the check repeats, at 14:05 it becomes active, and at 16:05 it
			// turns grey, loses its listener and the checks stop.
			sessioneAttivaRunnable = new Runnable(){
			    public void run() {
					// Current time, compared against both widened bounds.
					Date dataAdesso = Calendar.getInstance().getTime();
			    	//se la sessione e' gia' finita
					if(oraFine != null && oraFine.before(dataAdesso)){
						//disabilito la domanda perche' non puo' piu' essere fatta
						domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
						domanda.setOnClickListener(null);
						// The ended branch posts nothing further, so checks stop until onResume
						// posts the runnable again.
						sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
				    //se la sessione e' da poco iniziata
					} else if(oraInizio != null && oraInizio.before(dataAdesso)){
						// Runs on every check while the window is open; the colour is reset and
						// the click listener is set again each time.
						domanda.resetTextColor();
						domanda.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The login prompt appears only for a user without email when the
								// event's F_REG_DIS flag is true; in every other case the question
								// dialog opens directly.
								if("NO_LOGIN".equals(mail) && prefs.getBoolean("com.pellaTia.apptc20.F_REG_DIS"+idEvento, false)){
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

									// set title
									builder.setTitle(R.string.log_poni_domanda);

									// set ok button
									builder.setPositiveButton(getActivity().getResources().getString(R.string.registrati), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if (dialog != null) {
												dialog.cancel();
											}
											Boolean abilitaPasswordDimenticata = false;
											// This fragment is passed as the DopoLoginInterface,
											// so a successful login calls risucito, which opens
											// the question dialog.
											AlertDialog alrt = new AlertDialogBuilder(getActivity(), false, null, abilitaPasswordDimenticata, RelazioneSpecificaFragment.this).create();
											// Keeps the soft keyboard open so the login fields can
											// be typed in at once.
											alrt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
											alrt.show();
										}
									});


									// set negative button/close button
									builder.setNegativeButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if (dialog != null) {
												dialog.cancel();
											}
										}
									});

									// create alert dialog
									AlertDialog alertDialog = builder.create();
									// show it
									alertDialog.show();
								} else {
									apriDomanda();
								}

							}
						});
						// Keeps checking while the window is open, so the end of the window is
						// noticed within five minutes.
						sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5*60*1000);
					} else{
						// Before the window opens the button is greyed but no listener is removed.
						domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
						//se la sessione deve cominciare, non fare nulla per ora ma rieseguine il controllo tra 5 minuti
						sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5*60*1000);
					}
					
				}
			};
			//finito di definire il runnable.. lo eseguo
			sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1);
		}
		CheckBox preferitoCheckBox = (CheckBox) rootView.findViewById(R.id.titolo_relazione_stella);
		// The star's tint shows its state: grey at first, the theme colour when checked and dark
		// grey when unchecked.
		final Drawable star = getResources().getDrawable(R.drawable.star);
		star.setColorFilter(getResources().getColor(R.color.grigione),PorterDuff.Mode.MULTIPLY);
		preferitoCheckBox.setButtonDrawable(star);
		preferitoCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					star.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
					// Every toggle is saved at once through the favourites manager.
					gestoreRelazioniPreferite.impostaComePreferita(idRelazione);
				} else {
					star.setColorFilter(getActivity().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
					gestoreRelazioniPreferite.impostaComeNonPreferita(idRelazione);
				}
			}
		});
		// The listener is attached before the initial state is set, so setting a stored favourite
		// to checked also tints the star and saves the favourite again.
		if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)){
			preferitoCheckBox.setChecked(true);
		} else{
			preferitoCheckBox.setChecked(false);
		}
		return rootView;
	}

	//apre il dialog per porre una domanda al relatore
	private void apriDomanda(){

		// Arguments are read again here because this method is also reached from risucito after a
		// login.
		final Bundle args = getArguments();
		final String idRelazione = args.getString("id_relazione");
		// Plain text field given to the dialog as its content view; its text becomes the question.
		final EditText tv = new EditText(getActivity()); 
		//setto un minimo di altezza
		tv.setMinHeight(200);
		//setto la gravità a sinistra
		tv.setGravity(Gravity.START);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		builder.setTitle(R.string.hadomanda)
		//passo l'edit text come view alal dialog
		.setView(tv)
	       .setPositiveButton(getActivity().getResources().getString(R.string.send_button), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   //prendo l'id della relazione vecchia passata per invio della domanda
			   		String idRelazioneOld = args.getString("idRelazioneOld", "");
			   		String idRelazioneDaUsare = idRelazioneOld.equals("")? idRelazione:idRelazioneOld;
			   		// Every query value goes through codificaParametro, so spaces, ampersands and
			   		// non-ASCII text in the question cannot break the query string.
			   		String urlDomanda = getActivity().getResources().getString(R.string.indirizzo)+"domandediscussione.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO="+codificaParametro(idEvento)+"&_ID_RELAZIONE_OLD="+codificaParametro(idRelazioneDaUsare)+"&_EMAIL="+codificaParametro(mail)+"&_TESTO="+codificaParametro(tv.getText().toString());
					// The reply's "message" child is shown as a toast; a parse failure returns
					// "0", which is shown, like null, as a failed send.
					new UrlConnectionTask<String>(getActivity()){
						@Override
						protected String processResponse(InputStream stream) {
							try{
								String message = new WauXMLDomParser(stream).getDirectChild("message").getTextContent();
								return message;
							}catch(Exception e){
								e.printStackTrace();
								return "0";
							}
						}
						
						@Override
						protected void onPostExecute(String result) {
							if(result == null || result.equals("0")){
								Toast.makeText(this.context, "Invio Fallito",Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(this.context, result,Toast.LENGTH_SHORT).show();
							}
							super.onPostExecute(result);
						}
						
					}.execute(urlDomanda);
	        	   // The dialog closes as soon as the request is started, without waiting for the
	        	   // reply.
	        	   if (dialog != null) {
	        		   dialog.cancel();
	        	   }
	           }
	       });
		   builder.setNeutralButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   RelazioneSpecificaFragment.this.dialog.dismiss();
	           }
	       });
	    dialog = builder.create();
	    builder.show();
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding; example: "a b&c" becomes
	 * "a+b%26c". UTF-8 is always supported, so the checked exception only surfaces as an
	 * IllegalStateException.
	 */
	private static String codificaParametro(String valore) {
		try {
			return URLEncoder.encode(String.valueOf(valore), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione nuovaSezione) {
		// Only the programme section matters; popping with flags 0 removes every back stack entry
		// above the one named with ProgrammaFragment's class name and leaves that entry.
		if(nuovaSezione == Sezione.TipoSezione.PROGRAMMA){
			try{
				//pulisco lo stack fino al programma, togliendo tutto ciò che c'era sopra.. del tipo eventuali specifici
				getActivity().getFragmentManager().popBackStack(ProgrammaFragment.class.getName(), 0);
			}catch(Exception e){
				ContainerActivity.handleException(e);
			}
		}
	}
	//apre Atto o Abstract
	private void contenutiClick(final String tipoContenuto){
		// Permission is the number of items in the server reply; a parse failure is reported and
		// counted as 0, which means no access.
		UrlConnectionTask<Integer> permessoAttiTask = new UrlConnectionTask<Integer>(getActivity()){
			@Override
			protected Integer processResponse(InputStream stream) {
				try {
					int permesso = new WauXMLDomParser(stream).getItemsLength();
					return permesso;
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer permesso) {
				super.onPostExecute(permesso);
				if(permesso != null && permesso == 0){
					//se l'utente e' un nologin mostra dialog con errore
					if(mail.equals("NO_LOGIN")){
						mostraDialogNoLogin();
					//altrimenti mostra dialog per inserimento accesscode ecc..
					} else{
						mostraDialogInsertAccesscode(tipoContenuto);
					}
				//altrimenti, se l'utente ha accesso via accesscode
				} else{
					//posso accedere
					String tipoString = "AttoOnline".equals(tipoContenuto)?"ATTO":"ABSTRACT";
					Bundle args = getArguments();
					String idRelazioneOld = args.getString("idRelazioneOld");
					((TecnoConferenceActivity)context).logEvent(idRelazioneOld, idEvento, tipoString,1);
					Log.w("RELAZIONE", "posso accedere");
					if("AttoOnline".equals(tipoContenuto)){
						mostraAtto(args);
					} else if("Abstract".equals(tipoContenuto)){
						mostraAbstract(args);
					}
					
				}
			}
		};
		// The permission URL depends on the event and on the current email, including the NO_LOGIN
		// value.
		String urlPermessoAtti = UtentiUrlGetter.getPermessoAtti(getActivity(), idEvento, mail);
		permessoAttiTask.execute(urlPermessoAtti);
	}
	//mostra il dialog di errore di accesso agli atti per gli utenti nologin
	private void mostraDialogNoLogin() {
		// Shown when a user without a login has no access; OK only closes it.
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity())
								.setMessage(R.string.dialog_nologin_accesso_atti)
	    	  					.setNeutralButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
			AlertDialog ad = builder.create();
			ad.show();
		
	}
	/**
	 * The entered code is sent and the reply is saved as accesscode_aggiunto.xml in the event's
	 * folder under the app files directory. An "error" type on the action element shows a toast;
	 * any other type runs contenutiClick again, which asks the permission URL afresh and opens the
	 * content if access is now granted.
	 */
	private void mostraDialogInsertAccesscode(final String tipoContenuto) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		
		.setMessage(R.string.insert_accesscode)
		;
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        builder.setView(input);
        builder.setNeutralButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										String accesscode = input.getText().toString();
										String localPathAccesscodeResult = getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento;
										String filename = "accesscode_aggiunto.xml";
										new HttpToFileTask(localPathAccesscodeResult, filename, getActivity(), false){
											@Override
											protected void doWithFile(File file) throws Exception{
												if(file != null){
													String risultato = new WauXMLDomParser(new FileInputStream(file)).getDirectChildAttribute("action", "type").getTextContent();
													if(risultato.equals("error")){
														Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
													} else{
														//quando si mette un accesscode valido, fare di nuovo l'azione
														contenutiClick(tipoContenuto);
													}
												}
											}
										}.execute(UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(), false, mail, accesscode, idEvento));
										// The dialog closes right after the request starts, before
										// its result is known.
										dialog.cancel();
									}
								});
		AlertDialog adDialog = builder.create();
		adDialog.show();
	}

	/**
	 * The PDF is downloaded into an event folder in the external cache as abstract_<talk id>.pdf
	 * and then offered to any app that can view PDFs.
	 */
	private void mostraAbstract(Bundle args) {
		final String idRelazione = args.getString("id_relazione");
		String abstractPath = args.getString("abstractPath","");
		Log.w("RELAZIONE", "Indirizzo abstract: "+abstractPath);
		String localPath = getActivity().getExternalCacheDir().getAbsolutePath()+File.separator+idEvento;
		new HttpToFileTask(localPath, "abstract_"+idRelazione+".pdf", getActivity(), false){
			@Override
			protected void doWithFile(File file) throws Exception{
				if(file != null){
					Uri path = Uri.fromFile(file);
					Intent objIntent = new Intent(Intent.ACTION_VIEW);
					objIntent.setDataAndType(path, "application/pdf");
					// FLAG_ACTIVITY_CLEAR_TOP is set on the view intent.
					objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	//permette di passare un file:// URI al visualizzatore PDF
			        	if (Build.VERSION.SDK_INT >= 24){
			        		try{
			        			Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			        			m.invoke(null);
			        		}catch(Exception e){
			        			e.printStackTrace();
			        		}
			        	}
					try{
						// Without an installed PDF viewer the start fails and a toast is shown
						// instead.
						startActivity(objIntent);
					}catch(ActivityNotFoundException e){
						Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
					}
				} else{
					Toast.makeText(getActivity(), "Error in downloading PDF", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			protected void processException(Exception e) {
				super.processException(e);
				Toast.makeText(getActivity(), "Error in downloading PDF", Toast.LENGTH_SHORT).show();
			}
		}.execute(Html.fromHtml(abstractPath).toString());
	}

	private void mostraAtto(Bundle args) {
		
		// The proceedings open in AttoActivity, with the old talk id, the photo url and path, and
		// the device name from resources as extras.
		Intent attoIntent = new Intent(getActivity(), AttoActivity.class);	
		String idRelazioneOld = args.getString("idRelazioneOld"); 
		attoIntent.putExtra("idRelazioneOld", idRelazioneOld);
		String url = args.getString("url");
		String path = args.getString("path");
		attoIntent.putExtra("url", url);
		attoIntent.putExtra("path", path);
		String deviceVero = getActivity().getResources().getString(R.string.deviceName);
		attoIntent.putExtra("device", deviceVero);	
		Log.w("RELAZIONE ATTO", "Provo a vedere l'attoonline: http://www.eventi.example/ios/v4/tc_dr.asp?id="+args.getString("idRelazioneOld"));
		startActivity(attoIntent);
		
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// action bar inflate
		inflater.inflate(R.menu.actionbar_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.btn_help);
		Drawable helpDrawable = getResources().getDrawable(R.drawable.help).mutate();
		helpDrawable.setColorFilter(verdone,PorterDuff.Mode.SRC_IN);
		menuItem.setIcon(helpDrawable);
		// The help item is shown only when this fragment allows it and the app-wide HAHELP
		// preference is true.
		if(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
			menuItem.setVisible(true);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Returning false leaves the click open to the normal menu handling after the
					// help dialog is created.
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "PROGRAMMA", "4");
					return false;
				}
			});
		} else{
			menuItem.setVisible(false);
		}
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	/**
	 * Read only in onCreateOptionsMenu, so a change takes effect the next time the options menu is
	 * built.
	 */
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void risucito() {
		apriDomanda();
		
	}

	@Override
	public void fallito() {
		
	}

	/**
	 * Copies the plan_ arguments under the keys PlanFragment uses, along with the exhibitor id and
	 * the schedules list, then passes the new fragment to the host with this fragment's id as the
	 * target.
	 */
	protected void apriPlanimetria() {
		Bundle args = getArguments();
		String planimetria = args.getString("planimetria");
		if(planimetria != null){
			PlanFragment plan = new PlanFragment();
			Bundle savedArguments = new Bundle();
			savedArguments.putString("URL", args.getString("plan_URL"));
			savedArguments.putString("planimetria", args.getString("planimetria"));
			savedArguments.putString("centerX", args.getString("plan_centerX"));
			savedArguments.putString("centerY", args.getString("plan_centerY"));
			savedArguments.putString("titolo", args.getString("plan_titolo"));
			savedArguments.putSerializable("campi", args.getSerializable("plan_campi"));
			savedArguments.putString("descrizione", args.getString("plan_descrizione"));
			savedArguments.putString("fLinkEsterni", args.getString("plan_fLinkEsterni"));
			savedArguments.putString("idEspositore", args.getString("idEspositore"));
			plan.setArguments(savedArguments);
			plan.setSchedeList(schedeList);
			mCallback.onFragmentItemSelected(plan, getId(), null);
		}
	}
	public NodeList getSchedeList() {
		return schedeList;
	}
	/**
	 * Must be set before the room is tapped for the floor plan to receive the list; otherwise
	 * PlanFragment gets null.
	 */
	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

}
