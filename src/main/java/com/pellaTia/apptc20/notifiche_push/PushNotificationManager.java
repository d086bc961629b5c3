/*
 * Turns the data map of a push message into an ordered broadcast for the action
 * "<package>.GOT_PUSH", delivered only inside this app. setParameters must run first, copying the
 * map's values into fields; the public inviaNotifica then puts them into an intent as extras and
 * sends it. From Android O on it first registers a fresh SecondaryBroadcastReceiver, held in a
 * static field shared by all instances.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;

import java.util.Map;

public class PushNotificationManager {
	private String msg;
	private String idCat;
	private String idInfo;
	private String idEvento;
	private String idSurvey;
	private String idMsg;
	private String idNews;
	private static SecondaryBroadcastReceiver br;
	private Application application;
	public PushNotificationManager(Application application){
		this.application=application;
	}
	
	
	

	private void inviaNotifica(String msg,String idCat,String idInfo,String idEvento,String idSurvey,String idMsg,String idNews){
		Log.i("PUSH", "invia notifica");

		
		// setPackage limits delivery of the broadcast to this app's own receivers.
		Intent it = new Intent(application.getPackageName()+".GOT_PUSH");
		it.setPackage(application.getPackageName());
		it.putExtra("messaggio", msg);
		it.putExtra("idEvento", idEvento);
		it.putExtra("idCat", idCat);
		// Optional ids become extras only when present, so the receiver can use hasExtra to tell
		// which kind of push arrived.
		if(idInfo!=null)
			it.putExtra("idInfo", idInfo);
		if(idSurvey!=null)
			it.putExtra("idSurvey", idSurvey);
		if(idMsg!=null)
			it.putExtra("idMsg",idMsg);
		if(idNews!=null)
			it.putExtra("idNews", idNews);

			Log.i("PUSH", "To send broadcast");
			// From Android O on, the receiver is registered at runtime. Any earlier instance (one
			// manager is made per message) is unregistered first, so at most one stays registered.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

				if(br!=null){
					application.unregisterReceiver(br);
				}
				br = new SecondaryBroadcastReceiver();
				IntentFilter intentFilter = new IntentFilter(application.getPackageName()+".GOT_PUSH");
				// Priority 1 places this receiver ahead of receivers at the default priority 0 in
				// the ordered broadcast.
				intentFilter.setPriority(1);
				application.registerReceiver(br, intentFilter, Context.RECEIVER_NOT_EXPORTED);

				application.sendOrderedBroadcast(it, null);
			}else{
				application.sendOrderedBroadcast(it, null);
			}

	}

	public void inviaNotifica(){
		inviaNotifica(msg,idCat,idInfo,idEvento,idSurvey,idMsg,idNews);
	}

	public void setParameters(Map map){
		// The map key idCategoria is stored as idCat. A message containing the given Italian
		// phrase is replaced by the localized push_informazione string.
		msg=(String)map.get("messaggio");
		if(msg.contains("ti ha inviato una nuova informazione"))
			msg= application.getResources().getString(R.string.push_informazione);
		idCat = (String)map.get("idCategoria");
		idInfo = (String)map.get("idInfo");
		idEvento=(String)map.get("idEvento");
		idSurvey=(String)map.get("idSurvey");
		idMsg=(String)map.get("idMsg");
		idNews=(String)map.get("idNews");
	}
}
