/*
 * Receives Firebase Cloud Messaging callbacks. A new token makes GestoreSottoscrizioni register
 * push for the current event and e-mail, after which the token is saved to preferences. A message
 * with a non-empty data map goes to a new PushNotificationManager, which broadcasts it to
 * SecondaryBroadcastReceiver.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pellaTia.utils.StringUtils;

import java.util.Map;

public class TCFirebaseMessagingService extends FirebaseMessagingService {

    public TCFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", token);
        sendTokenToServer(token);
    }

    private void sendTokenToServer(final String token) {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences appPrefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = StringUtils.getIdEvento(appPrefs);
        // The e-mail key is suffixed with the event id from StringUtils.getIdEvento; an empty
        // string is used when no e-mail is stored.
        String email = appPrefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
        GestoreSottoscrizioni gestoreSottoscrizioni = new GestoreSottoscrizioni(getApplicationContext());
        gestoreSottoscrizioni.registraIdPush(idEvento,  email);

        // The token is saved only after registration has been started, under ID_PUSH_KEY in the
        // preferences named after the GestoreSottoscrizioni class; commit writes synchronously.
        saveTokenInPreferences(sharedPreferences, token);
    }

    private void saveTokenInPreferences(SharedPreferences sharedPreferences, String token) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("ID_PUSH_KEY", token);
        edit.commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("PUSH","on Message received");
        Log.w("TCFirebaseMessagingSer","on Message received");

        remoteMessage.getFrom();
        Map<String, String> map = remoteMessage.getData();

        // Messages with an empty data map are only logged here; no notification is produced for
        // them.
        if (!map.isEmpty()){
            Log.i("PUSH","Data Not empty");
            PushNotificationManager pushNotificationManager=new PushNotificationManager(getApplication());
            pushNotificationManager.setParameters(map);
            pushNotificationManager.inviaNotifica();
        }
        Log.i("PUSH","end");
    }
}
