/*
 * A single process-wide hub owns one DataFetchTimer, registers itself as the timer's
 * section-changed listener, and passes each change on to its own registered listeners. Calls to
 * pause and resume go straight to the timer.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;

import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.util.LinkedList;
import java.util.List;

public class CentraleNotificheDatiCambiati implements SezioneCambiataListener{

	private static CentraleNotificheDatiCambiati my;
	private DataFetchTimer timer;
	private List<SezioneCambiataListener> ascoltatori;

	/**
	 * The first call builds the hub from the application context. Each later call ignores its
	 * context argument and renews the timer's event id.
	 */
	public synchronized static CentraleNotificheDatiCambiati getInstance(Context context){
		if (my == null)
			my = new CentraleNotificheDatiCambiati(context);
		else
			my.timer.renewIdEvento();

		return my;
	}
	
	private CentraleNotificheDatiCambiati(Context context){
		timer = new DataFetchTimer(context.getApplicationContext());
		timer.setSezioneCambiataListener(this);
		ascoltatori = new LinkedList<SezioneCambiataListener>();
	}
	
	public void setEmail(String email){
		timer.setEmail(email);
	}
	
	public void pause() {
		timer.pause();
	}
	
	public void resume() {
		timer.resume();
		// The event id is renewed after resuming, matching what getInstance does on a repeat call.
		timer.renewIdEvento();
	}
	
	public void addListener(SezioneCambiataListener listener){
		// Duplicates are kept, so a listener added twice is notified twice and needs two removals.
		ascoltatori.add(listener);
	}
	
	public void removeListener(SezioneCambiataListener listener){
		ascoltatori.remove(listener);
	}

	protected void notificaSezioneCambiata(Sezione.TipoSezione tipoSezione){
		// Listeners are notified in the order they were added, on whatever thread the timer
		// reports from.
		for (SezioneCambiataListener ascoltatore: ascoltatori)
			ascoltatore.onSezioneCambiata(tipoSezione);
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezioneCambiata) {
		this.notificaSezioneCambiata(sezioneCambiata);
	}
}
