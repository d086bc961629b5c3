/*
 * Keeps a favourite flag for each relation id as a boolean in the private preferences file
 * "com.pellaTia.apptc20.relatori" and reads it back as a single flag, as the set of flagged ids,
 * or as relation beans loaded through TCDBHelper. Unmarking stores false instead of removing the
 * key, so every reader treats a stored false like an absent key. The bean lookup uses the event id
 * currently saved in the main preferences file.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gestisce le relazione come preferite impostandole e recuperandole da SharePreferences
 */
public class GestoreRelazioniPreferite implements IGestorePreferiti<RelazioniBean> {

	private final Context mContext; 

	public GestoreRelazioniPreferite(Context context) {

		this.mContext = context;
	}

	@Override
	public void impostaComePreferita(String idRelazione){
		// commit writes synchronously, so the new flag is seen by the next read from any method of
		// this class.
		SharedPreferences.Editor edit = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE).edit();
		edit.putBoolean(idRelazione, true);
		edit.commit();
	}

	@Override
	public void impostaComeNonPreferita(String idRelazione){
		SharedPreferences.Editor edit = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE).edit();
		edit.putBoolean(idRelazione, false);
		edit.commit();
	}

	@Override
	public boolean isRelazionePreferita(String idRelazione) throws ClassCastException{
		boolean isPreferita=false;
		SharedPreferences prefs = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		// An absent id yields false, and a key holding a non-boolean value makes getBoolean throw
		// ClassCastException.
		if(prefs.contains(idRelazione))
			isPreferita = prefs.getBoolean(idRelazione, false);

		return isPreferita;
	}

	@Override
	public Set<RelazioniBean> getListaRelazioniPreferite() throws NullPointerException{
		SharedPreferences prefs = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		// Empty string when no event id has been saved.
		String idEvento = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		Set<RelazioniBean> listaRelazioniPreferite = new HashSet<>();
		Map<String, ?> relazioni = prefs.getAll();

		// One filter bean is reused for every query: the event id and the event's session ids are
		// set once, and only the relation id changes on each pass.
		RelazioniBean propagator = new RelazioniBean();
		propagator.set_ID_EVENTO(idEvento);
		TCDBHelper dbHelper = TCDBHelper.getInstance(mContext);
		SessioniBean sessioneB = new SessioniBean();
		sessioneB.set_ID_EVENTO(idEvento);

		propagator.set_ID_SESSIONE(dbHelper.getListIdSessions(sessioneB));

		for (String idRelazione : relazioni.keySet()) {
			// Entries stored as false are skipped, and the cast requires every value in this file
			// to be a Boolean.
			if((Boolean)relazioni.get(idRelazione)) {
				propagator.set_ID_RELAZIONE(idRelazione);
				ArrayList datas = TCDBHelper.getInstance(mContext).getDatas(propagator);
				// Only the first matching row is kept, and an id with no row for the current
				// event's sessions is dropped.
				if(datas != null && datas.size()>0)
					listaRelazioniPreferite.add((RelazioniBean) datas.get(0));
			}
		}
		return listaRelazioniPreferite;
	}

	@Override
	public Set<String> getListaIdRelazioniPreferite() throws NullPointerException{
		SharedPreferences prefs = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		Set<String> listaIdRelazioniPreferite = new HashSet<>();
		Map<String, ?> relazioni = prefs.getAll();

		for (String idRelazione : relazioni.keySet()) {
			if((Boolean)relazioni.get(idRelazione))	
				listaIdRelazioniPreferite.add(idRelazione);
		}
		return listaIdRelazioniPreferite;
	}
}
