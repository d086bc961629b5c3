package com.pellaTia.apptc20.preferiti;

import com.pellaTia.apptc20.beans.GenericDbTableBean;

import java.util.Set;

/**
 * Questa interfaccia permette di gestire gli elementi preferiti con strategie di memorizzazione differenti
 */
public interface IGestorePreferiti<B extends GenericDbTableBean> {

	/**
	 * Notifica l'elemento come preferito
	 */
	public void impostaComePreferita(String idIntervento);
	
	/**
	 * Notifica l'elemento come non preferito
	 */
	public void impostaComeNonPreferita(String idIntervento);
	
	/**
	 * Indica se l'elemento è preferito o meno
	 */
	public boolean isRelazionePreferita(String idIntervento);
	
	/**
	 * Ritorna la lista dei bean preferiti impostati nell'applicazione
	 */
	public Set<B> getListaRelazioniPreferite();
	
	/**
	 * Ritorna la lista di ID preferiti impostati nell'applicazione
	 */
	public Set<String> getListaIdRelazioniPreferite();

}
