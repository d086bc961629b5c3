package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Keeps the participant list of the current event in memory, keyed by user id, and reloads it from
 * the server every INTERVALLO_REFRESH ms while not paused.
 */
public class GestoreContatti {

	/** Tempo tra un aggiornamento dei partecipanti e un altro */
	private static final long INTERVALLO_REFRESH = 1000 * 30;

	public interface RiscaricatiContattiListener {
		/** Chiamato quando sono stati scaricati i contatti dalla connessione */
		void onScaricati();

		/** Chiamato dopo lo scaricamento se l'elenco dei partecipanti non è vuoto */
		void onPartecipantiPieno();
	}

	public static final String STATO_UTENTE = "STATO_UTENTE";

	public static final String CAMBIO_STATO = "CAMBIO_STATO";

	/**
	 * Each value maps a field name (_V_COGNOME, _V_NOME, _F_ONLINE, _F_SEDE, mail, _V_D_ULTIMO,
	 * _N_NON_LETTI) to its text; a field missing from the XML is stored as "".
	 */
	HashMap<String, HashMap<String, String>> partecipanti = new HashMap<String, HashMap<String, String>>();

	SharedPreferences prefs;

	/**
	 * Entries have the form "interlocutore#idEvento#mail", as written by
	 * GestoreMessaggi.aggiungiAContattati.
	 */
	Set<String> partecipantiContattati;

	private Handler timerHandler;

	private Runnable timerRunnable;

	private RiscaricatiContattiListener cListener;

	private boolean inPausa;

	private boolean inCorso;

	public HashMap<String, String> getPartecipante(String idPartecipante) {
		return partecipanti.get(idPartecipante);
	}

	public GestoreContatti(final Context context) {
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		timerHandler = new Handler();
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				scaricaPartecipanti(context);
			}
		};
		// The first download is posted almost at once; every later one is scheduled by
		// onPostExecute, so the cycle runs one request at a time.
		timerHandler.postDelayed(timerRunnable, 1);
	}

	/** Richiede l'elenco dei partecipanti e ripianifica il prossimo aggiornamento */
	private void scaricaPartecipanti(final Context context) {
		inCorso = true;
		OnlineFinder finder = new OnlineFinder(context) {
			protected void doWhenFileExists(File file) {
				super.doWhenFileExists(file);
				WauXMLDomParser parser;
				try {
					parser = new WauXMLDomParser(new FileInputStream(file));
					for (int i = 0; i < parser.getItemsLength(); i++) {
						String idUtente = parser.getItemIdByIndex(i);
						Node item = parser.getItem(idUtente);
						HashMap<String, String> partecipante = new HashMap<String, String>();

						Node cognomeNode = parser.getChildWithName(item, "_V_COGNOME");
						partecipante.put("_V_COGNOME", cognomeNode != null ? cognomeNode.getTextContent() : "");

						Node nomeNode = parser.getChildWithName(item, "_V_NOME");
						partecipante.put("_V_NOME", nomeNode != null ? nomeNode.getTextContent() : "");

						Node onlineNode = parser.getChildWithName(item, "_F_ONLINE");

						partecipante.put("_F_ONLINE", onlineNode != null ? onlineNode.getTextContent() : "");

						Node sedeNode = parser.getChildWithName(item, "_F_SEDE");
						partecipante.put("_F_SEDE", sedeNode != null ? sedeNode.getTextContent() : "");

						Node mailNode = parser.getChildWithName(item, "_EMAIL");
						partecipante.put("mail", mailNode != null ? mailNode.getTextContent() : "");

						Node dataNode = parser.getChildWithName(item, "_V_D_ULTIMO");
						partecipante.put("_V_D_ULTIMO", dataNode != null ? dataNode.getTextContent() : "");

						Node messaggiNode = parser.getChildWithName(item, "_N_NON_LETTI");
						partecipante
								.put("_N_NON_LETTI", messaggiNode != null ? messaggiNode.getTextContent() : "");

						// A user seen again replaces the earlier entry; users no longer in the
						// reply are not removed.
						partecipanti.put(idUtente, partecipante);

					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}

			}

			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				partecipantiContattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", null);
				if (partecipantiContattati != null) {
					// Loads the stored conversations of every contacted participant into the
					// shared GestoreMessaggi.
					GestoreMessaggi.getNewInstance(context).scaricaMessaggi(partecipantiContattati);
					
				}
				if (cListener != null) {
					cListener.onScaricati();
					// onPartecipantiPieno fires only after onScaricati and only when at least one
					// participant is known.
					if (partecipanti.size() > 0){
						cListener.onPartecipantiPieno();
					}
				}
				// Rescheduling happens here and not in run(), so a slow reply delays the next
				// refresh instead of overlapping it.
				inCorso = false;
				if (!inPausa) {
					timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
				}
			}
		};
		finder.execute("CONTATTI");
	}

	/**
	 * Ritorna l'elenco degli id degli utenti, ordinati in base a un campo
	 * specificato a parte
	 * 
	 * @param campo
	 *            il campo da usare per l'ordinamento. Se di tipo stringa,
	 *            l'ordinamento sarà per stringhe case insensitive, se di altro
	 *            tipo l'ordinamento sarà per stringhe, quindi non verranno
	 *            rispettate eventuali differenze dovute a date o interi
	 * @param soloContattati
	 *            se impostato a true verranno inclusi solo i partecipanti
	 *            con i quali ho già avuto a che fare, altrimenti verranno
	 *            inclusi tutti i partecipanti
	 * @return l'elenco degli utenti ordinati in base ai valori del campo
	 *         specificato
	 */
	public ArrayList<String> getIdOrdinati(final String campo, boolean soloContattati) {

		// An empty set is reloaded as well, so contacts saved after the last download still
		// appear.
		if (partecipantiContattati == null || partecipantiContattati.size() == 0) {
			partecipantiContattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>());
		}
		ArrayList<String> l;
		if (soloContattati) {
			// With soloContattati the ids are the full "mail#evento#mail" strings, not the
			// participant keys, so partecipanti.get usually gives null and the sort falls back to
			// "a".
			l = new ArrayList<String>(partecipantiContattati);
		} else {
			l = new ArrayList<String>(partecipanti.keySet());
		}
		if (campo != null) {
			Collections.sort(l, new Comparator<String>() {
				@Override
				public int compare(String k1, String k2) {
					int diff;
					// An unknown id sorts as "a"; a known participant lacking the field gives null
					// here and compareToIgnoreCase throws.
					String p1 = partecipanti.get(k1) != null ? partecipanti.get(k1).get(campo) : "a";
					String p2 = partecipanti.get(k2) != null ? partecipanti.get(k2).get(campo) : "a";
					// per la data dell'ultimo messaggio l'ordine è decrescente
					diff = campo.equals("_V_D_ULTIMO") ? -1 : 1;
					return p1.compareToIgnoreCase(p2) * diff;
				}
			});
		}
		return l;
	}

	/**
	 * Stops the pending refresh; a download already running will not post the next one from
	 * onPostExecute.
	 */
	public void pause() {
		inPausa = true;
		timerHandler.removeCallbacks(timerRunnable);
	}

	public void resume() {
		// resume does not check for a pending refresh, so calling it twice without pause starts
		// two parallel cycles.
		inPausa = false;
		if (!inCorso) {
			timerHandler.postDelayed(timerRunnable, 1);
		}
	}


	public RiscaricatiContattiListener getcListener() {
		return cListener;
	}

	public void setcListener(RiscaricatiContattiListener cListener) {
		this.cListener = cListener;
	}

}
