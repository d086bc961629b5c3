/*
 * Builds the personal-data panel for the current event. createLayout looks up the email stored for
 * the event. With none, it inflates a login/register form whose custom registration fields load
 * asynchronously from an XML file. With an email, it shows name, surname and email from the user
 * file and downloads the user's groups, split into joined and not-joined lists. The
 * campiObbligatori and aggiungiAUrl lists are filled by createLayout and by the asynchronous field
 * loader, then read by checkObbligatori and createUrlSavePerson, so those checks only see fields
 * added so far on the same instance. DatiPersonaliConnectionTask parses a registration reply,
 * stores the email, then starts the login.
 */
package com.pellaTia.apptc20.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.RelazioneSpecificaFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

public class DatiPersonali {

	public Context context;
	public SharedPreferences prefs;
	public String idEvento;
	/**
	 * Colours read in the constructor: verdino is the usual background and verdone the usual text
	 * colour, swapped on the selected tab button.
	 */
	public int verdone, verdino;
	public View view;
	public boolean sonoInMulti;
	public String codApp;
	public DopoLoginInterface dopoLog;

	/**
	 * Mandatory fields, in the order checkObbligatori visits them: the four fixed registration
	 * fields first, then custom fields flagged mandatory as they arrive. The list is never
	 * cleared, so a second createLayout call on the same instance adds the fixed fields again.
	 */
	ArrayList<EditText> campiObbligatori = new ArrayList<>();
	/**
	 * Custom registration fields built from the server XML; createUrlSavePerson appends each
	 * non-empty one to the registration URL as c_<tag>.
	 */
	ArrayList<EditText> aggiungiAUrl = new ArrayList<>();
	public Boolean riapriContainer;

	/**
	 * Each colour is looked up per event first, then under the appMulti key, then falls back to a
	 * system light or dark colour. For example, with idEvento "12" the background is read from
	 * "...SFONDO12", else "...SFONDOappMulti", else background_light.
	 */
	public DatiPersonali(Context context, boolean sonoInMulti, String codApp, Boolean riapriContainer, DopoLoginInterface dopoLog) {
		this.context = context;
		this.sonoInMulti = sonoInMulti;
		this.riapriContainer = riapriContainer;
		this.dopoLog = dopoLog;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMulti", context.getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMulti", context.getResources().getColor(android.R.color.background_dark)));
		this.codApp = codApp;
	}

	public View createLayout(LayoutInflater inflater, ViewGroup container) {

		// Rewrites the field itself, so every later use in this instance (file paths, LogoSetter,
		// eliminaSezioniPerUtente) sees "0" instead of "appMULTI".
		if("appMULTI".equals(idEvento))
			idEvento = "0";
		String email;
		// With propagaUtenti the username saved under index 0 is copied into this event's EMAIL
		// key, so both branches and later readers see one login; commit writes synchronously
		// before the value is used.
		if(GenericUtils.propagaUtenti) {
			email = prefs.getString(context.getString(R.string.username_salvato) + "0", "NO_LOGIN");
			prefs.edit().putString("com.pellaTia.apptc20.EMAIL" + idEvento, email).commit();
		} else
			email = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");

		// "NO_LOGIN" is only the default sentinel; any stored value, even an empty string, leads
		// to the logged-in branch.
		if(email.equals("NO_LOGIN")) {

			view = inflater.inflate(R.layout.dati_dialog2, container, false);
			view.requestFocus();
			view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
			LinearLayout dati_tools = (LinearLayout) view.findViewById(R.id.dati_tools);
			dati_tools.setBackgroundColor(verdino);
			LinearLayout dati_select_view = (LinearLayout) view.findViewById(R.id.dati_select_view);
			dati_select_view.setBackgroundColor(verdino);
			final LinearLayout loginLayout = (LinearLayout) view.findViewById(R.id.login_view);
			final LinearLayout registerLayout = (LinearLayout) view.findViewById(R.id.register_view);

			// Only starts the asynchronous loading; the custom fields are appended to
			// registerLayout after this method has already returned.
			aggiungiCampiRegistrazione(registerLayout);

			EditText username = (EditText) view.findViewById(R.id.dati_user);
			EditText password = (EditText) view.findViewById(R.id.dati_pass);
			EditText ins_nome = (EditText) view.findViewById(R.id.dati_ins_nome);
			EditText ins_cognome = (EditText) view.findViewById(R.id.dati_ins_cognome);
			EditText ins_mail = (EditText) view.findViewById(R.id.dati_ins_mail);
			EditText ins_pass = (EditText) view.findViewById(R.id.dati_ins_password);
			EditText ins_rip = (EditText) view.findViewById(R.id.dati_rip_password);

			// The repeat-password field is not mandatory here because checkPassword compares it
			// with ins_pass instead.
			campiObbligatori.add(ins_nome);
			campiObbligatori.add(ins_cognome);
			campiObbligatori.add(ins_mail);
			campiObbligatori.add(ins_pass);

			// The login tab starts selected; INVISIBLE rather than GONE keeps the hidden layout's
			// space reserved.
			loginLayout.setVisibility(View.VISIBLE);
			registerLayout.setVisibility(View.INVISIBLE);

			Button annulla = (Button) view.findViewById(R.id.dati_cancel);
			annulla.setBackgroundColor(verdino);
			annulla.setTextColor(verdone);
			annulla.setAllCaps(false);
			Button salva = (Button) view.findViewById(R.id.dati_salva);
			salva.setBackgroundColor(verdino);
			salva.setTextColor(verdone);
			salva.setAllCaps(false);
			final Button dati_login = (Button) view.findViewById(R.id.dati_login);
			dati_login.setBackgroundColor(verdone);
			dati_login.setTextColor(verdino);
			dati_login.setAllCaps(false);
			final Button dati_registra = (Button) view.findViewById(R.id.dati_registra);
			dati_registra.setBackgroundColor(verdino);
			dati_registra.setTextColor(verdone);
			dati_registra.setAllCaps(false);
			Button pwd_dimenticata = (Button) view.findViewById(R.id.dati_pass_reset);
			pwd_dimenticata.setTextColor(verdone);

			// The two tab listeners swap which layout is visible and invert the colours so the
			// active tab uses verdone as background.
			if(dati_login != null && dati_registra != null) {
				dati_login.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loginLayout.setVisibility(View.VISIBLE);
						registerLayout.setVisibility(View.INVISIBLE);
						dati_login.setBackgroundColor(verdone);
						dati_login.setTextColor(verdino);
						dati_registra.setBackgroundColor(verdino);
						dati_registra.setTextColor(verdone);
					}
				});

				dati_registra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loginLayout.setVisibility(View.INVISIBLE);
						registerLayout.setVisibility(View.VISIBLE);
						dati_login.setBackgroundColor(verdino);
						dati_login.setTextColor(verdone);
						dati_registra.setBackgroundColor(verdone);
						dati_registra.setTextColor(verdino);
					}
				});
			}

			//nella sezione relazioni apro direttamente la registrazione
			if(dati_registra != null && dopoLog != null)
				if(dopoLog.getClass().equals(RelazioneSpecificaFragment.class))
					if(dati_registra != null)
						dati_registra.performClick();

		} else {

			//almeno c'e' gia' l'email, pero' provo a recuperare i dati dal file
			view = inflater.inflate(R.layout.dati_dialog1, null);
			view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
			// mette i colori agli sfondi
			LinearLayout dati_tools = (LinearLayout) view.findViewById(R.id.dati_tools);
			dati_tools.setBackgroundColor(verdino);
			LinearLayout dati_tools2 = (LinearLayout) view.findViewById(R.id.dati_tools2);
			dati_tools2.setBackgroundColor(verdino);
			TextView t_cognome = (TextView) view.findViewById(R.id.dati_cognome);
			TextView t_nome = (TextView) view.findViewById(R.id.dati_nome);
			TextView t_email = (TextView) view.findViewById(R.id.dati_email);
			final LinearLayout lista_si = (LinearLayout) view.findViewById(R.id.dati_lista_si);
			final LinearLayout lista_no = (LinearLayout) view.findViewById(R.id.dati_lista_no);
			// The user file's first item supplies surname, name and email, each rendered through
			// Html.fromHtml; any exception while reading goes to handleException and leaves the
			// remaining labels unset.
			File file = GenericUtils.getFileUtente(context, idEvento);
			if(file != null) {
				try {
					FileInputStream fis = new FileInputStream(file);
					WauXMLDomParser p = new WauXMLDomParser(fis);
					t_cognome.setText(Html.fromHtml(p.getChildWithName(p.getItem(p.getItemIdByIndex(0)), "_COGNOME").getTextContent()));
					t_nome.setText(Html.fromHtml(p.getChildWithName(p.getItem(p.getItemIdByIndex(0)), "_NOME").getTextContent()));
					t_email.setText(Html.fromHtml(p.getChildWithName(p.getItem(p.getItemIdByIndex(0)), "_EMAIL").getTextContent()));
				} catch(Exception e) {
					ContainerActivity.handleException(e);
				}
			}
			// Saves the groups reply as gruppi_utente.xml under the event's folder in the app
			// files directory, then builds the two lists from it in doWithFile.
			final HttpToFileTask httpTask = new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "gruppi_utente.xml", context, false) {
				@Override
				protected void doWithFile(File file) throws Exception {
					riempiListeGruppi(file, lista_si, lista_no);
				}
			};
			// In multi mode the package name takes the place of the event id in the groups URL.
			httpTask.execute(UtentiUrlGetter.getGruppiPerPartecipanteUrl(context, sonoInMulti, email, sonoInMulti ? context.getPackageName() : idEvento));
			//colora i bottoni
			Button chiudi = (Button) view.findViewById(R.id.dati_chiudi);
			chiudi.setTextColor(verdone);
			chiudi.setBackgroundColor(verdino);
			chiudi.setAllCaps(false);
			Button logout = (Button) view.findViewById(R.id.dati_logout);
			// With users propagated from the multi app, logout is hidden on a specific event's
			// panel, so it is offered only where idEvento is "0".
			if(prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false) && !idEvento.equals("0") && !idEvento.equals("appMULTI"))
				logout.setVisibility(View.GONE);
			else {
				logout.setTextColor(verdone);
				logout.setBackgroundColor(verdino);
			}
			logout.setAllCaps(false);
			Button aggiungi = (Button) view.findViewById(R.id.dati_aggiungi);
			aggiungi.setTextColor(verdone);
			aggiungi.setBackgroundColor(verdino);
			aggiungi.setAllCaps(false);
			Button clean_barcode = (Button) view.findViewById(R.id.clean_barcode);
			LinearLayout clear_tools = (LinearLayout) view.findViewById(R.id.clear_tools);
			// The cache-clearing tools appear only when the per-event clearCacheBtn flag is set;
			// otherwise they take no space.
			if(prefs.getBoolean("com.pellaTia.apptc20.clearCacheBtn." + idEvento, false)) {
				clean_barcode.setBackgroundColor(verdino);
				clean_barcode.setAllCaps(false);
				clear_tools.setVisibility(View.VISIBLE);
			} else {
				clear_tools.setVisibility(View.GONE);
			}
		}
		return view;
	}

	/**
	 * Aggiunge i campi personalizzati al LinearLayout passato
	 */
	private void aggiungiCampiRegistrazione(final LinearLayout registerLayout) {
		String tipoUrl;
		// Multi mode and propagated users both use the app-wide field set; a single event uses its
		// own.
		if(sonoInMulti || GenericUtils.propagaUtenti)
			tipoUrl = "CAMPI_LOGIN_APP";
		else
			tipoUrl = "CAMPI_LOGIN_EVENTO";
		Log.i("TIPO_URL", tipoUrl);
		FileFinder fileFinder = new FileFinder(context) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// A null file means no custom fields are added and the form keeps only its fixed
				// fields.
				if(file != null) {
					try {
						//estraggo gli xml
						InputStream is = new FileInputStream(file);
						WauXMLDomParser p = new WauXMLDomParser(is);
						// Items with an empty or missing _LABEL are skipped. Others become an
						// EditText with the label as hint and _ID_CAMPO as tag, empty when absent.
						// A field is mandatory only when _F_OBBLIGATORIO is exactly "1". An
						// exception only prints its trace, and fields added before it stay.
						for(int i = 0; i < p.getItemsLength(); i++) {
							Node item = p.getItem(p.getItemIdByIndex(i));
							Node labelNode = p.getChildWithName(item, "_LABEL");
							String label = "";
							if(labelNode != null)
								label = labelNode.getTextContent();
							Node tagNode = p.getChildWithName(item, "_ID_CAMPO");
							String tag = "";
							if(tagNode != null)
								tag = tagNode.getTextContent();
							Node obligNode = p.getChildWithName(item, "_F_OBBLIGATORIO");
							Boolean oblig = false;
							if(obligNode != null)
								oblig = "1".equals(obligNode.getTextContent());
							if(!label.equals("")) {
								EditText nuovoCampo = new EditText(context);
								nuovoCampo.setHint(label);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								params.setMargins(0, 10, 0, 10);
								nuovoCampo.setLayoutParams(params);
								nuovoCampo.setTag(tag);
								nuovoCampo.setGravity(Gravity.CENTER_HORIZONTAL);
								registerLayout.addView(nuovoCampo);
								aggiungiAUrl.add(nuovoCampo);
								if(oblig)
									campiObbligatori.add(nuovoCampo);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		fileFinder.execute(tipoUrl);
	}

	/**
	 * In base al file, riempie i gruppi a cui partecipa/non partecipa
	 *
	 * @param lSi linear layout in cui mettere le liste a cui partecipo
	 * @param lNo linear layout in cui mettere le liste a cui non partecipo
	 */
	public void riempiListeGruppi(File file, LinearLayout lSi, LinearLayout lNo) {
		try {
			ArrayList<String[]> listaSi = new ArrayList<String[]>();
			ArrayList<String[]> listaNo = new ArrayList<String[]>();

			FileInputStream fis = new FileInputStream(file);
			WauXMLDomParser p = new WauXMLDomParser(fis);

			if(p != null) {
				for(int i = 0; i < p.getItemsLength(); i++) {
					String[] gruppo = new String[2];
					Node descrizioneN = p.getChildWithName(p.getItems().item(i), "_DESCRIZIONE");
					if(descrizioneN != null)
						gruppo[0] = descrizioneN.getTextContent();
					else
						gruppo[0] = "";
					Node idSoggettoN = p.getChildWithName(p.getItems().item(i), "_ID_SOGGETTO");
					if(idSoggettoN != null)
						gruppo[1] = idSoggettoN.getTextContent();
					else
						gruppo[1] = "";
					Node iscrittoN = p.getChildWithName(p.getItems().item(i), "_V_F_ISCRITTO");
					if(iscrittoN != null)
						if("1".equals(iscrittoN.getTextContent()))
							listaSi.add(gruppo);
						else
							listaNo.add(gruppo);
				}
				for(int i = 0; i < listaSi.size(); i++) {
					LinearLayout linea = new LinearLayout(context);
					linea.setOrientation(LinearLayout.HORIZONTAL);

					addImageGruppi(linea, listaSi.get(i)[1]);
					addTextViewGruppi(linea, listaSi.get(i)[0]);

					lSi.addView(linea);
				}
				for(int i = 0; i < listaNo.size(); i++) {
					LinearLayout linea = new LinearLayout(context);
					linea.setOrientation(LinearLayout.HORIZONTAL);

					addImageGruppi(linea, listaNo.get(i)[1]);
					addTextViewGruppi(linea, listaNo.get(i)[0]);

					lNo.addView(linea);
				}
			}
		} catch(Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * The image is a 40dp square, so at a display density of 2.0 size is 80 px, while the margins
	 * are raw pixels. LogoSetter receives the group's id soggetto together with the instance's
	 * idEvento and codApp.
	 */
	public void addImageGruppi(LinearLayout linearLayout, String idSoggetto) {
		ImageView immagine = new ImageView(context);
		immagine.setBackgroundColor(1);
		immagine.setVisibility(View.VISIBLE);
		immagine.setAdjustViewBounds(true);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.leftMargin = 30;
		params.topMargin = 20;
		params.bottomMargin = 20;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		immagine.setLayoutParams(params);

		LogoSetter logoSetter = new LogoSetter(context, idEvento, codApp);
		logoSetter.set(idSoggetto, immagine);

		linearLayout.addView(immagine);
	}

	public void addTextViewGruppi(LinearLayout linearLayout, String nome) {
		TextView DescrizioneGruppo = new TextView(context);
		DescrizioneGruppo.setText(Html.fromHtml(nome));
		DescrizioneGruppo.setPadding(20, 0,
				0, 0);
		// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
		// scaling it twice.
		DescrizioneGruppo.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
		DescrizioneGruppo.setGravity(Gravity.CENTER_VERTICAL);
		DescrizioneGruppo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.addView(DescrizioneGruppo);
	}

	/**
	 * Removes the cached INFORMAZIONI and LUOGHI files for the event, named through
	 * XmlUrlCreator's local names; delete results are ignored, so absent files cause no error.
	 */
	public void eliminaSezioniPerUtente() {
		XmlUrlCreator xmlUrlCreator = new XmlUrlCreator(context);
		File eliminaInfo = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, xmlUrlCreator.getLocalUrl("INFORMAZIONI"));
		eliminaInfo.delete();
		File eliminaLuoghi = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, xmlUrlCreator.getLocalUrl("LUOGHI"));
		eliminaLuoghi.delete();
	}

	/**
	 * Subclasses supply primaDelLogin, which runs after the new email is stored and just before
	 * LoginActivity.faiLogin starts the login.
	 */
	public abstract static class DatiPersonaliConnectionTask extends UrlConnectionTask<String> {

		private Boolean riapriContainer;
		private DopoLoginInterface dopoLog;
		String username;
		String password;
		Boolean sonoInMulti;

		public DatiPersonaliConnectionTask(Context context, String username, String password, Boolean sonoinmulti, Boolean riapri, DopoLoginInterface dopoLog) {
			super(context);
			this.username = username;
			this.password = password;
			this.sonoInMulti = sonoinmulti;
			this.dopoLog = dopoLog;
			this.riapriContainer = riapri;
		}

		@Override
		protected String processResponse(InputStream response) {
			String token = "";
			try {
				WauXMLDomParser parser = new WauXMLDomParser(response);
				Node action = parser.getDirectChildAttribute("action", "type");
				token = action.getTextContent();
			} catch(Exception e) {
				e.printStackTrace();
				return "error";
			}
			return token;
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the email is stored before login is attempted, so the login code finds
			// it; the same string "error" would also be returned as a real token. A failed
			// connection (null) is an error too.
			if(result != null && !result.equals("error")) {
				// This static class has no DatiPersonali instance, so the event id is read again
				// from preferences through StringUtils.getIdEvento.
				Context context1 = context;
				SharedPreferences prefs = context1.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				String id_ev = StringUtils.getIdEvento(prefs);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("com.pellaTia.apptc20.EMAIL" + id_ev, username);
				ed.commit();
				CentraleNotificheDatiCambiati.getInstance(context1).setEmail(username);
				primaDelLogin();
				LoginActivity.faiLogin(context1, id_ev, sonoInMulti, null, username, password, null, "Errore nell'inserimento delle credenziali", riapriContainer, dopoLog);
			} else
				Toast.makeText(context, "Errore nel programma, impossibile inserire l'utente", Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}

		protected abstract void primaDelLogin();
	}

	/**
	 * tipoUrl keeps its value only when it contains "NonSovrascriviCampi=1"; otherwise it is reset
	 * to "". Each custom field then has backslashes, dashes and dots turned into slashes, and
	 * hints containing "DATA" also get spaced slashes. For example, "01-02 2000" becomes "01/02 /
	 * 2000" and is appended as "&c_<tag>=01/02 / 2000". Values are appended as they stand.
	 */
	public String createUrlSavePerson(String ins_nome, String ins_pass, String ins_cognome, String ins_mail, String tipoUrl) {
		if(tipoUrl != null && !tipoUrl.contains("NonSovrascriviCampi=1"))
			tipoUrl = "";
		Iterator<EditText> iterator = aggiungiAUrl.iterator();
		while(iterator.hasNext()) {
			EditText campoPers = iterator.next();
			String text = campoPers.getText().toString().replace("\\", "/").replace("-", "/").replace(".", "/");
			if(campoPers.getHint().toString().toUpperCase().contains("DATA"))
				text = text.replace(" ", " / ");
			String tag = (String) campoPers.getTag();
			if(!text.equals(""))
				tipoUrl += "&c_" + tag + "=" + text;
		}
		return UtentiUrlGetter.getRegistraUtenteUrl(context, sonoInMulti, ins_nome, ins_pass, ins_mail, ins_cognome, "", sonoInMulti ? context.getPackageName() : idEvento, tipoUrl);
	}

	/**
	 * Stops at the first empty field, showing a toast with its hint, and returns false. It returns
	 * true when the list is empty or every field has text.
	 */
	public Boolean checkObbligatori() {
		Boolean ritorno = true;
		if(campiObbligatori.size() > 0) {
			for(EditText campoObblig : campiObbligatori) {
				if(campoObblig.getText().length() == 0) {
					Toast.makeText(context, context.getResources().getString(R.string.campo_obbl) + " " + campoObblig.getHint(), Toast.LENGTH_LONG).show();
					ritorno = false;
					break;
				}
			}
		}
		return ritorno;
	}

	/**
	 * Exact string comparison, so two empty fields also pass and return the empty password; a
	 * mismatch shows a toast and returns null.
	 */
	public String checkPassword(EditText ins_pass, EditText ins_rip) {
		ins_rip.clearFocus();
		String pwd = ins_pass.getText().toString();
		String pwdControllo = ins_rip.getText().toString();
		if(!pwdControllo.equals(pwd)) {
			Toast.makeText(context, "Dati non corretti", Toast.LENGTH_LONG).show();
			return null;
		}
		return pwd;
	}


	/**
	 * Returns the address unchanged when StringUtils.isValidEmail accepts it; otherwise it shows
	 * the wrong-format message and returns null.
	 */
	public static String checkEmail(Context context, String mail) {
		if(!StringUtils.isValidEmail(mail)) {
			AlertDialogUtils.createToastAndShow(context, context.getString(R.string.wrong_email_format));
			return null;
		}
		return mail;
	}
}
