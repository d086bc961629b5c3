/*
 * Applies the same favourite scheme to sessions, using the preferences file
 * "com.pellaTia.apptc20.sessioni": each id maps to a boolean, unmarking stores false rather than
 * deleting the key, and the bean set is resolved through TCDBHelper with the current event id.
 * Although the parameter is named idRelazione, every method here receives a session id.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gestisce le sessioni come preferite impostandole e recuperandole da SharePreferences
 */
public class GestoreSessioniPreferite implements IGestorePreferiti<SessioniBean> {

	private final Context mContext; 

	public GestoreSessioniPreferite(Context context) {

		this.mContext = context;
	}

	@Override
	public void impostaComePreferita(String idRelazione){
		// commit is synchronous, so isRelazionePreferita sees the change at once.
		SharedPreferences.Editor edit = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE).edit();
		edit.putBoolean(idRelazione, true);
		edit.commit();
	}

	@Override
	public void impostaComeNonPreferita(String idRelazione){
		SharedPreferences.Editor edit = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE).edit();
		edit.putBoolean(idRelazione, false);
		edit.commit();
	}

	@Override
	public boolean isRelazionePreferita(String idRelazione) throws ClassCastException{
		boolean isPreferita=false;
		SharedPreferences prefs = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
		// Absent ids count as not favourite.
		if(prefs.contains(idRelazione))
			isPreferita = prefs.getBoolean(idRelazione, false);

		return isPreferita;
	}

	@Override
	public Set<SessioniBean> getListaRelazioniPreferite() throws NullPointerException{
		SharedPreferences prefs = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
		String idEvento = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		Set<SessioniBean> listaRelazioniPreferite = new HashSet<>();
		Map<String, ?> relazioni = prefs.getAll();

		// The filter bean is reused with a fixed event id, and only the session id changes on each
		// pass. Unlike the relation lookup, no session list is set on it.
		SessioniBean propagator = new SessioniBean();
		propagator.set_ID_EVENTO(idEvento);

		for (String idRelazione : relazioni.keySet()) {
			// Entries stored as false are skipped, and a non-Boolean value would fail the cast.
			if((Boolean)relazioni.get(idRelazione)) {
				propagator.set_ID_SESSIONE(idRelazione);
				ArrayList datas = TCDBHelper.getInstance(mContext).getDatas(propagator);
				// Only the first row found for the session is kept.
				if(datas != null && datas.size()>0)
					listaRelazioniPreferite.add((SessioniBean) datas.get(0));
			}
		}
		return listaRelazioniPreferite;
	}

	@Override
	public Set<String> getListaIdRelazioniPreferite() throws NullPointerException{
		SharedPreferences prefs = mContext.getSharedPreferences("com.pellaTia.apptc20.sessioni", Context.MODE_PRIVATE);
		Set<String> listaIdRelazioniPreferite = new HashSet<>();
		Map<String, ?> relazioni = prefs.getAll();

		for (String idRelazione : relazioni.keySet()) {
			// Ids stored as false are left out, so the set holds only sessions that are marked
			// now.
			if((Boolean)relazioni.get(idRelazione))	
				listaIdRelazioniPreferite.add(idRelazione);
		}
		return listaIdRelazioniPreferite;
	}
}
