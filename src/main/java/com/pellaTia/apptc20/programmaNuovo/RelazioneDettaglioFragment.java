/*
 * Shows the detail screen of one talk: it loads the talk, its session, tags and people from the
 * local database through TCDBHelper, fills a header view and adds it to the main layout, and wires
 * buttons for the online proceedings, the abstract PDF and sending a question. The question button
 * is active only from half an hour before the session starts to half an hour after it ends, and a
 * Handler checks this every five minutes; onPause stops that loop and onResume restarts it.
 * Proceedings and abstract first ask the server for permission: a count of zero leads to a login
 * notice or an access-code dialog, and any other result logs the access and opens the content.
 * After a login, risucito reopens the question dialog, and a data-change notification for the
 * programme section redraws the view. The host activity must implement OnRowSelectedListener,
 * which is used to open the session and person detail screens.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewRelazioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import customViews.ColorButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RelazioneDettaglioFragment extends BasicFragment implements DopoLoginInterface, SezioneCambiataListener{

	/**
	 * Cached talk record, filled lazily by getRelazione from the database; it stays null while no
	 * row matches, and mostraAtto reads it directly.
	 */
	private RelazioniBean relazione;
	private String idEvento;
	/**
	 * Talk id from the "idRelazione" argument; it is only read when still null, so a value already
	 * set is kept.
	 */
	private String idRelazione;
	/**
	 * Login e-mail stored in preferences under a key suffixed with the event id, or the "NO_LOGIN"
	 * default when absent; risucito reads it again after a login.
	 */
	private String mail;
	private SharedPreferences prefs;
	/**
	 * Question dialog built in apriDomanda; it is kept in a field so the cancel button can dismiss
	 * it.
	 */
	private AlertDialog dialog;
	/**
	 * Progress dialog shown during the permission request; it is dismissed on the result, in
	 * mostraAtto and in onPause.
	 */
	private ProgressDialog pDial;
	private DateFormat timeFormat;
	private DateFormat dateFormat;
	/**
	 * Parses every date string of the beans in "dd/MM/yyyy HH:mm:ss"; dateFormat and timeFormat
	 * then format the result in the device's locale style.
	 */
	private SimpleDateFormat parseFormat;
	/**
	 * Theme colour for the details block and the question button, read in onCreate.
	 */
	private int coloreTesti;

	/**
	 * Handler and runnable that re-check the question window; redrawView removes the old callbacks
	 * before replacing both, so only one check loop runs.
	 */
	private Handler sessioneAttivaHandler;
	private Runnable sessioneAttivaRunnable;

	// milliseconds in half an hour
	final static long HALF_HOUR_IN_MILLIS = 1800000;


	// Container Activity must implement this interface
	protected OnRowSelectedListener mCallback;

	/**
	 * Casts the host to OnRowSelectedListener at attach time, so a host without that interface
	 * fails at once with a ClassCastException that names it.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mCallback = (OnRowSelectedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnRowSelectedListener");
		}
	}

	/**
	 * Needs an arguments bundle; it reads the talk id, the event id, the login e-mail and the
	 * colour before any view is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if(idRelazione==null){
			idRelazione = (String) extras.get("idRelazione");
		}
		// Every per-event key in this preferences file ends with idEvento, so each event keeps its
		// own login and colours.
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		// If the event has no colour of its own, the app-wide "PRINCIPALEappMULTI" value is used,
		// and 0 if that is missing too.
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));
		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}


	/**
	 * The header is inflated without a parent; redrawView fills it and then attaches it to
	 * intestazione_container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.relazione_nuova_dettaglio, container, false);
		LinearLayout header = (LinearLayout) inflater.inflate(R.layout.relazione_intestazione, null, false);
		redrawView(view, header);
		return view;
	}

	/**
	 * Fills the header and the buttons from the talk and its session; if the talk is not in the
	 * database, it pops the back stack. onSezioneCambiata also calls it to redraw in place.
	 */
	private void redrawView(View view, LinearLayout header) {
		LinearLayout intestazioneContainer = (LinearLayout) view.findViewById(R.id.intestazione_container);
		TextView titoloSessione = (TextView) header.findViewById(R.id.titolo_sessione_prec);
		RelazioniBean mRelazione= getRelazione();
		// When the session query returns nothing, the query bean that holds only the event and
		// session ids is kept, so sessione stays non-null.
		SessioniBean sessione = new SessioniBean();
		sessione.set_ID_EVENTO(idEvento);
		sessione.set_ID_SESSIONE(mRelazione != null ? mRelazione.get_ID_SESSIONE() : null);
		// The session is queried only when the talk was found.
		ArrayList<BeanInterface> sessioniTemp = mRelazione != null ? TCDBHelper.getInstance(getActivity()).getDatas(sessione) : null;
		if(sessioniTemp != null && sessioniTemp.size() > 0){
			sessione = (SessioniBean) sessioniTemp.get(0);
		}
		if(sessione!=null && mRelazione!=null){
			// A non-empty "titolo_sessione" argument wins over the database title; Html.fromHtml
			// strips markup, and a single space is shown when both are null.
			String text = getArguments().getString("titolo_sessione");
			if(text == null || "".equals(text)){
				text = sessione.get_TITOLO();
			}
			titoloSessione.setText(Html.fromHtml(text != null ? text : " ").toString());
			final SessioniBean sessioneBean = sessione;
			// Tapping the session title opens SessioneDettaglioFragment for this session through
			// the host callback.
			titoloSessione.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View pV) {
					SessioneDettaglioFragment frag = new SessioneDettaglioFragment();
					Bundle args = new Bundle();
					args.putString("sessione", sessioneBean.get_ID_SESSIONE());
					frag.setArguments(args);
					mCallback.onFragmentItemSelected(frag,getId(), null);
				}
			});
			TextView nomeRelazione = (TextView) header.findViewById(R.id.sessione_titolo);
			nomeRelazione.setText(ProgrammaNuovoSessioniAdapter.formatString(mRelazione.get_TITOLO()));
			TextView relazioneData = (TextView) header.findViewById(R.id.relazione_data);
			// Sets the date from the talk start first, so a date is shown even if the next block
			// fails; a ParseException here is only reported.
			try {
				String data = mRelazione.get_D_ORA_RELAZIONE();
				String dataDate = dateFormat.format(parseFormat.parse(data));
				relazioneData.setText(ProgrammaNuovoSessioniAdapter.formatString(dataDate));
			} catch (ParseException e) {
				ContainerActivity.handleException(e);
			}try {
				String data = getArguments().getString("data");
				String dataDate = dateFormat.format(parseFormat.parse(data));
				String oraInizio = timeFormat.format(parseFormat.parse(mRelazione.get_D_ORA_RELAZIONE()));
				String oraFine = timeFormat.format(parseFormat.parse(mRelazione.get_D_ORA_FINE_REL()));
				relazioneData.setText(ProgrammaNuovoSessioniAdapter.formatString(dataDate));
				// Example: a start of 09:00 and an end of 09:30 give "09:00 - 09:30".
				String orario = null;
				if(oraInizio != null){
					orario = oraInizio+(oraFine!=null?" - "+oraFine:"");
				}else{
					orario = oraFine;
				}
				TextView relazioneOrario = (TextView) header.findViewById(R.id.relazione_orario);
				relazioneOrario.setText(ProgrammaNuovoSessioniAdapter.formatString(orario));
			} catch (ParseException e) {
				ContainerActivity.handleException(e);
			}
			TextView salaView = (TextView) header.findViewById(R.id.relazione_sala);
			// Room name from the "sala" argument, a single space when missing.
			salaView.setText(ProgrammaNuovoSessioniAdapter.formatString(getArguments().getString("sala", " ")));
			ViewRelazioniTagBean bean = new ViewRelazioniTagBean();
			bean.set_ID_EVENTO(idEvento);
			bean.set_ID_RELAZIONE(idRelazione);
			// Each tag becomes a full-width TextView. The background is the tag's colour string
			// parsed by Color.parseColor, or white when null, and the text is black on bright
			// colours, white otherwise.
			ArrayList<BeanInterface> tags = TCDBHelper.getInstance(getActivity()).getDatas(bean);
			LinearLayout tagContainer = (LinearLayout) header.findViewById(R.id.tag_container);
			for (BeanInterface beanInterface : tags) {
				ViewRelazioniTagBean tag = (ViewRelazioniTagBean) beanInterface;
				TextView tv = new TextView(getActivity());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.testo_piccolo));
				tv.setText(ProgrammaNuovoSessioniAdapter.formatString(tag.get_V_DESCRIZIONE()));
				int colore = Color.WHITE;
				if(tag.get_V_COLORE()!=null){
					colore = Color.parseColor(tag.get_V_COLORE());
				}
				int colorSfondo = SessioneDettaglioAdapter.isBright(colore)?Color.BLACK:Color.WHITE;
				tv.setBackgroundColor(colore);
				tv.setTextColor(colorSfondo);
				tagContainer.addView(tv);
			}
			ViewRelazioniPersoneBean bean2 = new ViewRelazioniPersoneBean();
			bean2.set_ID_RELAZIONE(idRelazione);
			bean2.set_ID_EVENTO(idEvento);
			ArrayList<BeanInterface> persone = TCDBHelper.getInstance(getActivity()).getDatas(bean2);
			LinearLayout persContainer = (LinearLayout) header.findViewById(R.id.persone_sessione);

			final ImageView img =  (ImageView) header.findViewById(R.id.rel_foto);
			// Clears earlier person rows so that a redraw does not repeat them.
			persContainer.removeAllViews();
			for (BeanInterface beanInterface : persone) {
				ViewRelazioniPersoneBean pers = (ViewRelazioniPersoneBean) beanInterface;
				// For the main speaker with a photo URL, FileFinder gets the local path
				// files/<event>/PROGRAMMA/img_<id> and the URL; a non-null File is decoded and
				// shown, and null hides the image.
				if(pers.get_ID_PERSONA().equals(mRelazione.get_V_MAIN_SPEAKER())){
					String fotoUrl = pers.get_V_URL_FOTO()==null?"":pers.get_V_URL_FOTO();
					if(!"".equals(fotoUrl)){
						//la preparo da mettere sopra
						String nomeFile = "img_"+pers.get_ID_PERSONA();
						String fullPath = getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"PROGRAMMA"+File.separator+nomeFile;
						new FileFinder(getActivity()){
							@Override
							protected void onPostExecute(File pResult) {
								super.onPostExecute(pResult);
								if(pResult!=null){
									Bitmap bm = BitmapFactory.decodeFile(pResult.getAbsolutePath());
									img.setVisibility(View.VISIBLE);
									img.setImageBitmap(bm);
								}else{
									img.setVisibility(View.GONE);
								}
							}
						}.execute(fullPath,fotoUrl);

					}
				}
				// Each person row carries the person id as its view tag, which apriPersona reads;
				// main speakers flagged "1" are shown in bold.
				String personaText = pers.getDescrizioneEstesa();
				TextView personaView = new TextView(getActivity());
				personaView.setText(ProgrammaNuovoSessioniAdapter.formatString(personaText));
				personaView.setTag(pers.get_ID_PERSONA());
				personaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.testo_piccolo));
				personaView.setTextColor(getResources().getColor(R.color.neretto));
				if("1".equals(pers.get_F_MAIN_SPEAKER())){
					personaView.setTypeface(null, Typeface.BOLD);
				}else{
					personaView.setTypeface(null, Typeface.NORMAL);
				}
				personaView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						apriPersona(v);
					}
				});
				persContainer.addView(personaView);
			}
			LinearLayout detailsContainer = (LinearLayout) header.findViewById(R.id.relazione_details);
			// Only direct children whose class is exactly TextView get the contrast colour: black
			// on a bright theme colour, white otherwise. Subclasses are skipped.
			detailsContainer.setBackgroundColor(coloreTesti);
			int n = detailsContainer.getChildCount();
			for (int i = 0; i < n; i++) {
				View vi = detailsContainer.getChildAt(i);
				if(vi.getClass().equals(TextView.class)){
					int coloreScritta = SessioneDettaglioAdapter.isBright(coloreTesti)?Color.BLACK:Color.WHITE;
					((TextView) vi).setTextColor(coloreScritta);
				}

			}

			// Adding a view that already has a parent throws IllegalStateException; here it is
			// caught and passed to handleException so the buttons are still set up.
			try{
				intestazioneContainer.addView(header);
			}catch(Exception e){
				ContainerActivity.handleException(e);
			}
			ColorButton atto = (ColorButton) view.findViewById(R.id.atto);
			// The proceedings button shows only for a non-empty URL, and its click goes through
			// the permission check in contenutiClick.
			if(mRelazione.get_URL_ATTIONLINE()!=null && !"".equals(mRelazione.get_URL_ATTIONLINE())){
				atto.setVisibility(View.VISIBLE);
				atto.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.w("RELAZIONE","click su attoonline");
						contenutiClick("AttoOnline");
					}
				});
			}else{
				atto.setVisibility(View.GONE);
			}
			if(mRelazione.get_URL_ABSTRACT()!=null && !"".equals(mRelazione.get_URL_ABSTRACT())){
				view.findViewById(R.id.abstr).setVisibility(View.VISIBLE);
				ColorButton abstractez = (ColorButton) view.findViewById(R.id.abstr);
				// Appends the "testoAbstract" argument, or "abstract" by default, to the button's
				// current label.
				abstractez.setText(abstractez.getText().toString() + " "  + getArguments().getString("testoAbstract","abstract"));
				abstractez.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.w("RELAZIONE","click su abstract");
						contenutiClick("Abstract");
					}
				});
			}
			else
				view.findViewById(R.id.abstr).setVisibility(View.GONE);
			// The question button exists only when F_DISCUSSIONE is "1".
			if(mRelazione.get_F_DISCUSSIONE()!=null && "1".equals(mRelazione.get_F_DISCUSSIONE())){
				final ColorButton domanda = (ColorButton) view.findViewById(R.id.domanda);
				domanda.setVisibility(View.VISIBLE);
				Date auxDateEnd = null;
				try {
					// Widens the session by half an hour on each side: a session from 10:00 to
					// 11:00 gives a window from 09:30 to 11:30. A bound that fails to parse stays
					// null.
					auxDateEnd = sessione.get_D_ORA_FINE() != null ? parseFormat.parse(sessione.get_D_ORA_FINE()) : null;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				final Date oraFine = auxDateEnd != null ? new Date(auxDateEnd.getTime() + HALF_HOUR_IN_MILLIS) : null;
				Date auxDate =null;
				try {
					auxDate = sessione.get_D_ORA_INIZIO() != null ? parseFormat.parse(sessione.get_D_ORA_INIZIO()) : null;
				}catch (ParseException e) {
					e.printStackTrace();
				}
				final Date oraInizio = auxDate != null ? new Date(auxDate.getTime() - HALF_HOUR_IN_MILLIS) : null;
				// Stops the previous check loop before a new handler replaces it, so redraws do
				// not stack loops.
				if(sessioneAttivaHandler!=null && sessioneAttivaRunnable!=null){
					sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
				}
				sessioneAttivaHandler = new Handler();
				// Three states. After the window ends, the button is greyed, its click is removed
				// and the loop stops. After the window opens, the button gets its normal colour
				// and a click handler, and it re-checks later. Before the window, or with an
				// unknown start, it is greyed and re-checks later.
				sessioneAttivaRunnable = new Runnable() {
					@Override
					public void run() {
						Date now = Calendar.getInstance().getTime();
						if(oraFine!=null && oraFine.before(now)){
							domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
							domanda.setOnClickListener(null);
							sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
						}else if((oraInizio!=null && oraInizio.before(now))){
							domanda.resetTextColor();
							domanda.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// When the user is not logged in and the event's F_REG_DIS
									// flag is set, the user is asked to register.
									// AlertDialogBuilder gets this fragment as its
									// DopoLoginInterface, so a successful login calls risucito. In
									// every other case the question dialog opens directly.
									if("NO_LOGIN".equals(mail) && prefs.getBoolean("com.pellaTia.apptc20.F_REG_DIS"+idEvento, false)){
										AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
										alertBuilder.setTitle(R.string.log_poni_domanda);
										alertBuilder.setPositiveButton(getActivity().getResources().getString(R.string.registrati),new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												if(dialog!=null){
													dialog.cancel();
												}
												AlertDialog dialog2 = (new AlertDialogBuilder(getActivity(), false, null, false, RelazioneDettaglioFragment.this)).create();
												dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
												dialog2.show();
											}
										});
										alertBuilder.setNegativeButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if(dialog!=null){
													dialog.cancel();
												}
											}
										});
										AlertDialog dialog = alertBuilder.create();
										dialog.show();

									}else{
										apriDomanda();
									}
								}
							});
							// 1*60*5*1000 = 300000 ms, so the window is checked again every five
							// minutes while the button is active.
							sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1*60*5*1000);
						}else{
							domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
							sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1*60*5*1000);

						}
					}
				};
				// The first check runs after 1 ms, so the button gets its state almost at once.
				sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1);

				((TextView)view.findViewById(R.id.domanda)).setTextColor(coloreTesti);
			}
			else{
				view.findViewById(R.id.domanda).setVisibility(View.GONE);
			}
		}else{
			// No talk record was found, so the screen is closed.
			getActivity().getFragmentManager().popBackStack();
		}
	}

	/**
	 * Opens the person detail for the id stored in the tapped row's tag and passes on the "tag1"
	 * argument unchanged.
	 */
	private void apriPersona(View pV) {
		String tag = (String) pV.getTag();
		DettaglioPersonaFragment frag = new DettaglioPersonaFragment();
		Bundle args = new Bundle();
		args.putString("tag1", getArguments().getString("tag1"));
		args.putString("idPersona", tag);
		frag.setArguments(args);
		mCallback.onFragmentItemSelected(frag,getId(), null);
	}

	/**
	 * Restarts the window check after five minutes, not at once, and registers for data-change
	 * notifications; onPause undoes both.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(sessioneAttivaHandler!=null && sessioneAttivaRunnable!=null){
			sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1*60*5*1000);

		}
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(sessioneAttivaHandler!=null && sessioneAttivaRunnable!=null){
			sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
		}
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);

		// Dismisses a progress dialog that is still showing, so it does not stay on screen after
		// the fragment pauses.
		if(pDial!=null&&pDial.isShowing()){
			pDial.dismiss();
		}
	}

	/**
	 * Queries the talk by event and talk id only while the cache is empty, so a missing row is
	 * looked up again on the next call.
	 */
	private RelazioniBean getRelazione(){
		if(relazione==null){
			Bundle extras = getArguments();
			if(idRelazione==null){
				idRelazione = extras.getString("idRelazione");
			}
			RelazioniBean bean = new RelazioniBean();
			bean.set_ID_EVENTO(idEvento);
			bean.set_ID_RELAZIONE(idRelazione);
			extras.getString("idSessione");
			ArrayList<BeanInterface> rels = TCDBHelper.getInstance(getActivity()).getDatas(bean);
			if(rels != null && rels.size() > 0){
				relazione = (RelazioniBean) rels.get(0);
			}
		}
		return relazione;
	}

	/**
	 * Shows a text box and sends its content as a question for the talk. The server's XML
	 * "message" text is shown as a toast; "0" or a parse failure shows the failure toast.
	 */
	private void apriDomanda(){
		final String idRelazione = getArguments().getString("idRelazione");
		final EditText tv = new EditText(getActivity());
		tv.setMinHeight(200);
		tv.setGravity(Gravity.START);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hadomanda)
		.setView(tv)
		.setPositiveButton(getActivity().getResources().getString(R.string.send_button),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only the part before the first "#" is sent: an id of "123#4" becomes "123".
				String finalIdRelazione = idRelazione;
				if(finalIdRelazione.contains("#")){
					String[] finalIdRelazioneTokens = finalIdRelazione.split("#");
					finalIdRelazione = finalIdRelazioneTokens[0];
				}
				// The e-mail and the question text are URL-encoded; the event id is appended as it
				// is.
				String url = getActivity().getResources().getString(R.string.indirizzo)+"domandediscussione.do?" +
						"fun=upd&" +
						"!nativeeditor_status=inserted&" +
						"sprq=CARTACEO&" +
						"_ID_EVENTO="+idEvento+"&" +
						"_ID_RELAZIONE_OLD="+finalIdRelazione+"&" +
						"_EMAIL="+Uri.encode(mail)+"&" +
						"_TESTO="+Uri.encode(tv.getText().toString());
				// The request runs in UrlConnectionTask; processResponse turns any parse error
				// into "0", which onPostExecute treats as a failed send.
				new UrlConnectionTask<String>(getActivity()){

					@Override
					protected String processResponse(InputStream is) {
						try {
							return new WauXMLDomParser(is).getDirectChild("message").getTextContent();
						} catch (Exception e) {
							e.printStackTrace();
							return "0";
						}
					}

					@Override
					protected void onPostExecute(String result) {
						if(result!=null && !result.equals("0")){
							Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT).show();
						}
						super.onPostExecute(result);
					}
				}.execute(url);
				// The dialog closes right after the request starts; the outcome arrives later as a
				// toast.
				if(dialog!=null){
					dialog.cancel();
				}
			}
		});
		builder.setNeutralButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RelazioneDettaglioFragment.this.dialog.dismiss();
			}
		});
		// Stored in the field so that the neutral button's listener can dismiss it.
		dialog = builder.create();
		builder.show();
	}

	/**
	 * Shows a progress dialog unless one is already showing, then asks the server how many
	 * permission items this e-mail has for the event. Zero, or a parse error, means no access.
	 * Otherwise the access is logged and the content opens.
	 */
	private void contenutiClick(final String tipoContenuto){
		if(pDial==null||!pDial.isShowing()){
			pDial = new ProgressDialog(getActivity());
			pDial.setIndeterminate(true);
			pDial.show();
		}
		new UrlConnectionTask<Integer>(getActivity()){
			@Override
			protected void onPostExecute(Integer pResult) {
				super.onPostExecute(pResult);
				if(pDial!=null&&pDial.isShowing()){
					pDial.dismiss();
				}
				if (pResult!=null && pResult == 0) {
					// Without a login, only an explanation is shown; with a login, the user may
					// enter an access code.
					if(mail.equals("NO_LOGIN")){
						mostraDialogNoLogin();
					}else{
						mostraDialogInsertAccesscode(tipoContenuto);
					}
				}else{
					// Maps the button type to the label sent with logEvent; the cast requires a
					// TecnoConferenceActivity host.
					String tipo = "AttoOnline".equals(tipoContenuto)?"ATTO":"ABSTRACT";
					((TecnoConferenceActivity)context).logEvent(idRelazione, idEvento, tipo, 1);
					Log.w("RELAZIONE", "posso accedere");
					if("AttoOnline".equals(tipoContenuto))
						mostraAtto();
					else 
						if("Abstract".equals(tipoContenuto))
							mostraAbstract();
				}
			}

			@Override
			protected Integer processResponse(InputStream is) {
				try{
					return new WauXMLDomParser(is).getItemsLength();
				}catch(Exception e){
					ContainerActivity.handleException(e);
				}

				return 0;
			}
		}.execute(UtentiUrlGetter.getPermessoAtti(getActivity(),idEvento,mail));
	}

	/**
	 * Plain notice that the proceedings need a login; OK only closes it.
	 */
	private void mostraDialogNoLogin(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_nologin_accesso_atti)
				.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sends the entered access code and saves the response to
	 * files/<event>/accesscode_aggiunto.xml. If the action type is not "error", contenutiClick
	 * runs again and re-checks permission, so a code that still grants nothing brings this dialog
	 * back.
	 */
	private void mostraDialogInsertAccesscode(final String tipoContenuto){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.insert_accesscode);
		final EditText input = new EditText(getActivity());
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		builder.setView(input);
		// Set up the buttons
		builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String accesscode = input.getText().toString();
				new HttpToFileTask(getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento, "accesscode_aggiunto.xml", getActivity(), false){
					@Override
					protected void doWithFile(File pFile) throws Exception {
						if(pFile!=null){
							WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(pFile));

							boolean errore = parser.getDirectChildAttribute("action", "type").getTextContent().equals("error");
							if(!errore){
								contenutiClick(tipoContenuto);
							}else{
								Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}.execute(UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(),false,mail,accesscode,idEvento));
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Downloads the abstract to the external cache as abstract_<talk id>.pdf, decoding HTML
	 * entities in the URL first, then opens it with any app that handles application/pdf.
	 */
	private void mostraAbstract(){
		String URL = getRelazione().get_URL_ABSTRACT();
		Log.w("RELAZIONE", "Indirizzo abstract: "+URL);
		new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath()+File.separator+idEvento,"abstract_"+idRelazione+".pdf",getActivity(),false){
			@Override
			protected void doWithFile(File pFile) throws Exception {
				if(pFile!=null){
					Uri path = Uri.fromFile(pFile);

					Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(path, "application/pdf");
					pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(Build.VERSION.SDK_INT>=24){
						try{
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					try  
					{  
						startActivity(pdfIntent);
					}  
					catch(ActivityNotFoundException e)  
					{  
						Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();  
					}
				}else{
					Toast.makeText(getActivity(), "Error in downloading PDF", Toast.LENGTH_SHORT).show();
				}
			}

			// Download exceptions are passed to the base handling first, and then the same error
			// toast is shown as for a null file.
			@Override
			protected void processException(Exception pException) {
				super.processException(pException);
				Toast.makeText(getActivity(), "Error in downloading PDF", Toast.LENGTH_SHORT).show();

			}
		}.execute(Html.fromHtml(URL).toString());

	}

	/**
	 * Opens AttoCartaceoActivity with the proceedings URLs, the audio, the title and the device
	 * name, plus the main speaker's name and photo path and URL when the person lookup succeeds.
	 * It reads the relazione field directly, so the talk must already be loaded.
	 */
	private void mostraAtto(){
		Intent intent = new Intent(getActivity(), AttoCartaceoActivity.class);
		String idPers = relazione.get_V_MAIN_SPEAKER();
		PersoneBean persona = new PersoneBean();
		persona.set_ID_EVENTO(idEvento);
		persona.set_ID_PERSONA(idPers);
		ArrayList<BeanInterface> beans = TCDBHelper.getInstance(getActivity()).getDatas(persona);
		if(beans != null && beans.size() > 0){
			persona = (PersoneBean) beans.get(0);
		}
		if(persona!=null){
			String relatore = persona.getDescrizione();
			String nomeFoto = "img_"+persona.get_ID_PERSONA();
			// This photo path is files/<event>/img_<id>, without the PROGRAMMA folder used by the
			// header image.
			String fullPath = getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+nomeFoto;
			intent.putExtra("relatore", relatore);
			intent.putExtra("pathFotoRel", fullPath);
			intent.putExtra("urlFotoRel", persona.get_URL_FOTO());
		}
		String titolo = relazione.get_TITOLO();
		String urlBase = relazione.get_URL_ATTIONLINE();
		String urlTakesAttoOnline = relazione.getURLTakesAttoOnline();
		String audioAtto = relazione.getURLMp3AttoOnline();
		intent.putExtra("urlBase",urlBase);
		intent.putExtra("urlTakes",urlTakesAttoOnline);
		intent.putExtra("device",getActivity().getResources().getString(R.string.deviceName));
		intent.putExtra("mp3", audioAtto);
		intent.putExtra("titolo", titolo);
		startActivity(intent);
		if(pDial!=null&&pDial.isShowing()){
			pDial.dismiss();
		}
	}

	/**
	 * Login callback: reads the new e-mail so that the question is sent under it, then reopens the
	 * question dialog.
	 */
	@Override
	public void risucito() {
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		apriDomanda();
	}

	@Override
	public void fallito() {

	}


	/**
	 * Reacts only to programme changes and runs on the UI thread because it touches views. It
	 * redraws into the existing layout, using its tag_layout as the header, or pops the back stack
	 * when the view is gone.
	 */
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione pTS) {
		if(pTS== Sezione.TipoSezione.PROGRAMMA_CARTACEO){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					View v = getView();
					if(v!=null){
						LinearLayout header = (LinearLayout) v.findViewById(R.id.tag_layout);
						redrawView(v, header);
					}else{
						// torno indietro
						getActivity().getFragmentManager().popBackStack();
					}
				}
			});
		}

	}
}
