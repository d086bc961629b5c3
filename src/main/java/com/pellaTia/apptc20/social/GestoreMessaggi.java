/*
 * Keeps the chat messages of the current event per interlocutor email: each interlocutor maps to a
 * map from message id to a four-string list, held in memory and in one serialized file per
 * interlocutor. A single shared instance polls the server through a Handler runnable.
 * scaricaNovitaMessaggi asks for messages newer than a stored comparison date, merges and saves
 * them, and records each interlocutor as contacted. Five seconds after each download completes it
 * schedules the next run and notifies both listeners. addMsg shows an outgoing message at once
 * under a time-based temporary id, and a later poll replaces it when the confirmed item names that
 * id. pause, resume and pulisci control polling through the handlerStopped flag, which the
 * runnable also clears.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Node;

public class GestoreMessaggi {

	/** Tempo tra un aggiornamento dei messaggi e un altro */
	private static final long INTERVALLO_REFRESH = 1000 * 5;

	/** Interfaccia da implementare per il listener dei messaggi */
	public interface NovitaMessaggiListener {
		void onNovitaMessaggi();
	}

	/** Comando remoto per ricevere i nuovi messaggi */
	public static final String RICEVI_MESSAGGI = "RICEVI_MESSAGGI";
	/** Comando remoto per inviare un messaggio */
	public static final String INVIA_MESSAGGIO = "INVIA_MESSAGGIO";
	/**
	 * Remote command used by notificaLettura to mark the conversation with one interlocutor as
	 * read on the server.
	 */
	public static final String LETTO_MESSAGGIO = "LETTO_MESSAGGIO";

	private SharedPreferences prefs;

	private Context context;

	/**
	 * Read once in the constructor and used both as the folder name for message files and as the
	 * suffix of preference keys, so switching event needs a new instance via pulisci and
	 * getNewInstance.
	 */
	private String idEvento;

	/**
	 * Own email; aggiungiAContattati reloads it from preferences while it is still empty.
	 */
	private String mail;

	/**
	 * Contact ids in the form interlocutor#event#mail, loaded lazily from preferences and written
	 * back as a whole on each change.
	 */
	private Set<String> partecipantiContattati;

	/**
	 * Cache keyed by interlocutor email; getMessaggi fills an entry from the saved file or with an
	 * empty map on first access.
	 */
	private HashMap<String, HashMap<String, ArrayList<String>>> mappaMessaggiPerUtente;

	/**
	 * Listener che viene chiamato quando si aggiornano i messaggi di una
	 * conversazione specifica, ad esempio quando in una chat ne arriva uno
	 * nuovo
	 */
	private NovitaMessaggiListener mListener;

	private Handler timerHandler;

	private Runnable timerRunnable;

	/**
	 * Listener dei contatti, chiamato quando si aggiornano i messaggi
	 */
	private NovitaMessaggiListener cListener;

	/**
	 * Set by pause and cleared each time the runnable starts; onPostExecute reschedules only while
	 * it is false, so a download still running when pause is called does not restart polling.
	 */
	private boolean handlerStopped = false;

	public GestoreMessaggi(final Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
		mappaMessaggiPerUtente = new HashMap<String, HashMap<String, ArrayList<String>>>();
		timerHandler = new Handler();
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				Log.i("SCARICA NOVITA MESSAGGI", "RUN");
				handlerStopped = false;
				scaricaNovitaMessaggi(context);
			}
		};
		// The first download is posted almost immediately rather than run inside the constructor.
		timerHandler.postDelayed(timerRunnable, 1);
	}

	private static GestoreMessaggi myGm;

	/**
	 * The context from the first call is kept; contexts passed later are ignored until pulisci
	 * clears the instance.
	 */
	public static synchronized GestoreMessaggi getNewInstance(Context context) {
		if (myGm == null) {
			myGm = new GestoreMessaggi(context);
		}
		return myGm;
	}

	public void scaricaNovitaMessaggi(final Context context) {

		// The comparison date is stored per event; the literal default applies only when none has
		// been saved yet.
		final String dConfronto = (prefs.getString("com.pellaTia.apptc20.D_CONFRONTO" + idEvento,
				"1958-12-30 00:00:00.000"));

		Log.i("SCARICA NOVITA MESSAGGI", "SCARICO");

		OnlineFinder aw = new OnlineFinder(context) {

			protected void doWhenFileExists(File file) {
				super.doWhenFileExists(file);

				WauXMLDomParser parser;
				try {
					parser = new WauXMLDomParser(new FileInputStream(file));

					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

					// nuovaData starts at the requested date and only moves forward to the latest
					// _V_D_CONFRONTO seen; it is saved at the end so the next poll asks only for
					// later messages.
					Date nuovaData = f.parse(dConfronto);

					ArrayList<String> interlocutori = new ArrayList<String>();

					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node item = parser.getItems().item(i);
						Node emailIntNode = parser.getChildWithName(item, "_V_EMAIL_INTERLOCUTORE");
						String emailInt = emailIntNode != null ? emailIntNode.getTextContent() : "";
						if (!"".equals(emailInt)) {
							// Collects each interlocutor once, so every file is saved a single
							// time after the loop.
							if (!interlocutori.contains(emailInt)) {
								interlocutori.add(emailInt);
							}

							HashMap<String, ArrayList<String>> messaggi = getMessaggi(emailInt);
							if (messaggi == null) {
								messaggi = new HashMap<String, ArrayList<String>>();
							}
							Node idNode = parser.getChildWithName(item, "Id");
							String idMessaggio = idNode != null ? idNode.getTextContent() : "";
							if (!"".equals(idMessaggio)) {
								// Date di riferimento
								Node d_cNode = parser.getChildWithName(item, "_V_D_CONFRONTO");
								String d_c = d_cNode != null ? d_cNode.getTextContent() : "";
								// Items without _V_D_CONFRONTO leave the comparison date
								// unchanged.
								Date dataMessaggio = "".equals(d_c) ? null : f.parse(d_c);

								if (dataMessaggio != null && dataMessaggio.after(nuovaData)) {
									nuovaData = dataMessaggio;
								}
								// il messaggio confermato sostituisce quello inviato con id temporaneo
								if (messaggi.get(idMessaggio) == null) {
									// Checked only for ids not yet stored, so a message delivered
									// again keeps its entry and removes nothing.
									Node tmpIdNode = parser.getChildWithName(item, "_ID_TEMPORANEO");
									String tmpId = (tmpIdNode != null) ? (tmpIdNode.getTextContent())
											: "";
									if (!"".equals(tmpId)) {
										messaggi.remove(tmpId);
									}
								}
								// With false, direction and state come from the item fields; an
								// existing entry with the same id is overwritten, so a state
								// change such as R to L replaces the old one.
								aggiungiMessaggioAllaMappa(parser, item, messaggi, idMessaggio, false);
								mappaMessaggiPerUtente.put(emailInt, messaggi);
							}
						}

					}

					// Runs only after the whole response parsed; if any exception occurs earlier,
					// nothing is saved and the stored date stays put, so the next poll asks again
					// from the old date.
					for (String interloc : interlocutori) {
						// salva su file
						salvaMessaggi(interloc);
						// se non c'è aggiungilo ai partecipanti
						aggiungiAContattati(interloc);
					}
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("com.pellaTia.apptc20.D_CONFRONTO" + idEvento, f.format(nuovaData));
					edit.commit();
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}

			}

			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// The next poll is scheduled before the listeners run.
				if (!handlerStopped)
					timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
				Log.i("SCARICA NOVITA MESSAGGI", "RINVIATO");
				if (mListener != null) {
					mListener.onNovitaMessaggi();
				}
				if (cListener != null) {
					cListener.onNovitaMessaggi();
				}
			};

		};

		// The comparison date is sent along with the command so the server can filter by it.
		aw.execute(RICEVI_MESSAGGI, dConfronto);

	}

	private File fileMessaggi(String interlocutore) throws IOException {
		// Files live under the app files directory in a folder per event; the canonical-path check
		// rejects interlocutor strings such as ones containing "../" that would resolve outside
		// that folder.
		File base = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento);
		File file = new File(base, "messaggi_" + interlocutore + ".ext");
		if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new IOException("Percorso non valido per " + interlocutore);
		}
		return file;
	}

	private void salvaMessaggi(String interlocutore) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(fileMessaggi(interlocutore));
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(mappaMessaggiPerUtente.get(interlocutore));
		oos.close();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, ArrayList<String>> prendiMessaggiSalvati(String interlocutore) {
		try {
			FileInputStream fis = new FileInputStream(fileMessaggi(interlocutore));
			ObjectInputStream ois = new ObjectInputStream(fis);
			HashMap<String, ArrayList<String>> messaggi = (HashMap<String, ArrayList<String>>) ois
					.readObject();
			ois.close();
			return messaggi;
		} catch (Exception e) {
			// Any failure, including a missing file, yields null, which getMessaggi turns into an
			// empty map.
			return null;
		}
	}

	/**
	 * Adds the outgoing message locally, refreshes the chat at once, then sends it; the adapter is
	 * used only when no message listener is set.
	 */
	public void addMsg(final String interlocutore, String testo, final MessaggiAdapter messaggiAdapter) {
		Calendar nuovaData = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Milliseconds since epoch, used as the temporary id until the server returns the real one.
		long tmpId = nuovaData.getTimeInMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String dataOra = sdf.format(nuovaData.getTime());

		ArrayList<String> nuovoMessaggio = new ArrayList<String>();

		nuovoMessaggio.add(testo);
		// "1" marks the message as own and "I" is the state it keeps until a poll brings the
		// confirmed version.
		nuovoMessaggio.add("1");
		nuovoMessaggio.add("I");
		nuovoMessaggio.add(dataOra);

		HashMap<String, ArrayList<String>> messaggi = getMessaggi(interlocutore);

		messaggi.put(Long.toString(tmpId), nuovoMessaggio);

		mappaMessaggiPerUtente.put(interlocutore, messaggi);

		if (mListener != null) {
			this.mListener.onNovitaMessaggi();
			Log.i("MESSAGGIO INVIATO", "novit\u00e0 messaggi");
		} else {
			messaggiAdapter.notifyDataSetChanged();
			Log.i("MESSAGGIO INVIATO", "notifica all'adapter");
		}

		String url = "";

		try {
			// Recipient and text are URL-encoded in UTF-8; the temporary id is sent so the server
			// can return it as _ID_TEMPORANEO and the poll can drop the local copy.
			url = new XmlUrlCreator(context).getRemoteUrl(INVIA_MESSAGGIO) + "&_EMAIL_DESTINATARIO="
					+ URLEncoder.encode(interlocutore, "UTF-8") + "&_TESTO=" + URLEncoder.encode(testo, "UTF-8")
					+ "&_ID_TEMPORANEO=" + tmpId;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		UrlConnectionTask<String> task = new UrlConnectionTask<String>(context) {

			@Override
			protected String processResponse(InputStream in) {
				String type = "error";
				WauXMLDomParser parser;
				try {
					parser = new WauXMLDomParser(in);
					Node action = parser.getDirectChild("action");
					@SuppressWarnings("unused")
					Node item = parser.getChildWithName(action, "item");
					// The result is the type attribute of the action element, or "error" when
					// parsing fails; onPostExecute does not inspect it.
					type = parser.getDirectChildAttribute("action", "type").getTextContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return type;
			}

			protected void onPostExecute(String risultato) {
				// The interlocutor is recorded as contacted once the request completes, whatever
				// its result.
				aggiungiAContattati(interlocutore);
				messaggiAdapter.notifyDataSetChanged();
				super.onPostExecute(risultato);
			};

		};

		task.execute(url);

	}

	/**
	 * Marks received messages as read locally before calling the server, so unread counts drop
	 * immediately for the contacts listener.
	 */
	public void notificaLettura(final String interlocutore) {
		Log.i("NOTIFICA LETTURA", "segno in locale");
		HashMap<String, ArrayList<String>> messaggi = getMessaggi(interlocutore);
		if (messaggi != null) {
			for (ArrayList<String> m : messaggi.values()) {
				// Only messages from the other side (index 1 equal to "0") change state; own
				// messages keep theirs.
				if (m.get(1).equals("0")) {
					m.set(2, "L");
				}
			}
			mappaMessaggiPerUtente.put(interlocutore, messaggi);
		}
		if (cListener != null) {
			cListener.onNovitaMessaggi();
		}
		String emailParam;
		try {
			emailParam = URLEncoder.encode(interlocutore, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			emailParam = interlocutore;
		}
		// Falls back to the raw email if encoding fails.
		String url = new XmlUrlCreator(context).getRemoteUrl(LETTO_MESSAGGIO) + "&_EMAIL=" + emailParam;
		Log.i("NOTIFICA LETTURA", "segno in remoto");
		UrlConnectionTask<String> task = new UrlConnectionTask<String>(context) {

			@Override
			protected String processResponse(InputStream in) {
				String type = "error";
				WauXMLDomParser parser;
				try {
					parser = new WauXMLDomParser(in);
					type = parser.getDirectChildAttribute("action", "type").getTextContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return type;
			}

			protected void onPostExecute(String risultato) {
				Log.i("NOTIFICA LETTURA", "segnato in remoto");
				super.onPostExecute(risultato);
			};

		};

		task.execute(url);

	}

	/**
	 * Never returns null: a missing file gives an empty map, which is cached so later calls skip
	 * the disk.
	 */
	public HashMap<String, ArrayList<String>> getMessaggi(String interlocutore) {
		if (!mappaMessaggiPerUtente.containsKey(interlocutore)) {
			HashMap<String, ArrayList<String>> m = prendiMessaggiSalvati(interlocutore);

			if (m == null) {
				m = new HashMap<String, ArrayList<String>>();
			}
			mappaMessaggiPerUtente.put(interlocutore, m);
		}
		return mappaMessaggiPerUtente.get(interlocutore);
	}

	private void aggiungiMessaggioAllaMappa(WauXMLDomParser parser, Node item,
			HashMap<String, ArrayList<String>> messaggi, String idMessaggio, boolean inviaMessaggio) {
		// messaggio: testo, "1" se mio altrimenti "0", stato, data

		ArrayList<String> msg = new ArrayList<String>();

		Node testoNode = parser.getChildWithName(item, "_TESTO");
		msg.add(testoNode != null ? testoNode.getTextContent() : "");

		String propr_email = "";
		Node propr_emailNode = parser.getChildWithName(item, "_V_EMAIL_PROPRIETARIO");
		propr_email = propr_emailNode != null ? propr_emailNode.getTextContent() : "";

		String tipoMsg = "";
		Node mittenteNode = parser.getChildWithName(item, "_EMAIL_MITTENTE");
		String mittente = (mittenteNode != null ? mittenteNode.getTextContent() : "");
		// "1" when the sender equals the owner email ignoring case, otherwise "0".
		tipoMsg = mittente.compareToIgnoreCase(propr_email) == 0 ? "1" : "0";
		msg.add(inviaMessaggio ? "1" : tipoMsg);

		String dataMsg = "";

		Node dInvioNode = parser.getChildWithName(item, "_D_INVIO");

		dataMsg = dInvioNode != null ? dInvioNode.getTextContent() : "";

		String stato = "";

		Node dLetturaNode = parser.getChildWithName(item, "_D_LETTURA");
		String dLettura = (dLetturaNode != null ? dLetturaNode.getTextContent() : "");

		// State rule: "L" with a read date, else "R" with a received date, else "R" if a send date
		// exists, else empty; for example, no read date but a received date gives "R".
		if (!"".equals(dLettura)) {
			stato = "L";
		} else {

			Node dRicezioneNode = parser.getChildWithName(item, "_D_RICEZIONE");
			String dRicezione = (dRicezioneNode != null ? dRicezioneNode.getTextContent() : "");

			if (!"".equals(dRicezione)) {
				stato = "R";

			} else {
				stato = "".equals(dataMsg) ? "" : "R";
			}
		}

		// When true, state becomes "I" and the date becomes the current UTC time; the only call
		// here passes false.
		if (inviaMessaggio) {
			stato = "I";
			Calendar nuovaData = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String dataOra = sdf.format(nuovaData.getTime());
			dataMsg = dataOra;
		}

		msg.add(stato);
		msg.add(dataMsg);

		messaggi.put(idMessaggio, msg);
	}

	/**
	 * Ritorna la quantità di messaggi non letti nella conversazione col
	 * partecipante specificato in input
	 * 
	 * @param idPartecipante
	 *            l'id del partecipante della conversazione di cui vogliamo
	 *            conoscere la quantità di messaggi non letti
	 * @return il numero di messaggi ricevuti non ancora letti
	 */
	public int contaMessaggiNonLetti(String idPartecipante) {
		// Accepts a contact id like mail#event#owner or a plain email, since only the part before
		// the first "#" is used.
		String[] split = idPartecipante.split("#");
		int count = 0;
		if (mappaMessaggiPerUtente != null && mappaMessaggiPerUtente.containsKey(split[0])
				&& mappaMessaggiPerUtente.get(split[0]) != null) {
			for (ArrayList<String> m : mappaMessaggiPerUtente.get(split[0]).values()) {
				// Counts received messages not yet read; with states {"1","I"}, {"0","R"} and
				// {"0","L"} the result is 1.
				if ("0".equals(m.get(1)) && !"L".equals(m.get(2))) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Ritorna l'elenco degli id dei messaggi di un interlocutore specifico
	 * ordinati per data
	 * 
	 * @param interlocutore
	 *            l'interlocutore di cui si vogliono i messaggi
	 * @return la lista degli id dei messaggi ordinata per data
	 */
	public ArrayList<String> getIdOrdinati(final String interlocutore) {
		// Sorts by the date at index 3 as text; for strings in the yyyy-MM-dd HH:mm:ss.SSS pattern
		// text order equals time order, so the list runs oldest first.
		ArrayList<String> l = new ArrayList<String>(getMessaggi(interlocutore).keySet());

		Collections.sort(l, new Comparator<String>() {
			@Override
			public int compare(String k1, String k2) {

				String v1 = getMessaggio(interlocutore, k1).get(3);
				String v2 = getMessaggio(interlocutore, k2).get(3);

				return v1.compareTo(v2);
			}
		});
		return l;
	}

	public ArrayList<String> getMessaggio(String interlocutore, String idMessaggio) {
		return getMessaggi(interlocutore).get(idMessaggio);
	}

	/**
	 * @param mListener
	 *            the mListener to set
	 */
	public void setMListener(NovitaMessaggiListener mListener) {
		this.mListener = null;
		this.mListener = mListener;
	}

	/**
	 * Rimuove il Listener dei messaggi
	 */
	public void removeMListener() {
		this.mListener = null;
	}

	/**
	 * @param cListener
	 *            the cListener to set
	 */
	public void setCListener(NovitaMessaggiListener cListener) {
		this.cListener = null;
		this.cListener = cListener;
	}

	/**
	 * Rimuove il Listener dei contatti
	 */
	public void removeCListener() {
		this.cListener = null;
	}

	public void pause() {
		Log.i("RUNNABLE", "REMOVE CALLBACKS");
		timerHandler.removeCallbacks(timerRunnable);
		handlerStopped = true;
	}

	public void resume() {
		// Reposts only after pause, with a full interval of delay; otherwise the running loop
		// already reschedules itself.
		if (handlerStopped) {
			Log.i("RUNNABLE", "RESUME");
			timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
		} else {
			Log.i("RUNNABLE", "NOT RESUMING, already going");
		}
	}

	public void aggiungiAContattati(String interlocutore) {
		if (mail == null || "".equals(mail)) {
			mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
		}
		// The id joins interlocutor, event and own email with "#", the form that scaricaMessaggi
		// and contaMessaggiNonLetti split.
		String idContatto = interlocutore + "#" + idEvento + "#" + mail;
		if (partecipantiContattati == null) {
			partecipantiContattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>());
		}
		// A duplicate id is not added again, but the whole set is still written back and
		// committed.
		if (!partecipantiContattati.contains(idContatto)) {
			partecipantiContattati.add(idContatto);
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putStringSet("com.pellaTia.apptc20.CONTATTATI", partecipantiContattati);
		edit.commit();
	}

	/**
	 * Stops polling and drops the shared instance so the next getNewInstance reads the current
	 * event and email again.
	 */
	public void pulisci() {
		Log.i("PULISCI", "PULISCI");
		pause();
		myGm = null;
	}

	/**
	 * Makes no network request: it loads each contacted interlocutor's saved messages into the
	 * cache.
	 */
	public void scaricaMessaggi(Set<String> iContattati) {
		for (String interlocutore : iContattati) {
			// Keeps only the interlocutor email from the contact id.
			interlocutore = interlocutore.split("#")[0];
			mappaMessaggiPerUtente.put(interlocutore, getMessaggi(interlocutore));
		}

	}
}
