/*
 * Registers the device's Firebase instance token with a remote server and caches it in private
 * SharedPreferences. registraIdPush checks the cache through getIdPushFromPrefereces and, only
 * when no token is stored, asks Firebase for one asynchronously. On success it stores the token
 * and passes it to sendToServer. sendToServer builds query-string URLs on the address in
 * R.string.indirizzo and hands them to HttpInsertTask. When the event id is appMULTI or 0, it also
 * sends one request per event listed in the local EVENTI file. Reading or sending needs the
 * Context given to the one-argument constructor.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GestoreSottoscrizioni {
    /**
     * Sender id set by the no-argument constructor; setSenderId can replace it.
     */
    private static final String DEFAULT_SENDER_ID = "YOUR_SENDER_ID";
    private String mSenderId;
    private String TAG = GestoreSottoscrizioni.class.getSimpleName();

    /**
     * Null when built with the no-argument constructor, which makes getIdPushFromPrefereces return
     * an empty string and registraIdPush do nothing.
     */
    private Context mContext;

    /**
     * Preference key for the cached token; the callback in registraIdPush writes the same literal
     * string.
     */
    public static final String ID_PUSH_KEY = "ID_PUSH_KEY";

    public GestoreSottoscrizioni() {

        mContext = null;
        mSenderId = DEFAULT_SENDER_ID; // VALORE FISSO PER ANDROID
    }

    public GestoreSottoscrizioni(Context context) {
        mContext = context;

        // The sender id comes from the project_number string resource.
        mSenderId = mContext.getResources().getString(R.string.project_number);
    }

    public void setSenderId(String senderId) {
        mSenderId = senderId;
    }

    /**
     * Reads the cached token from the preferences file named after this class's fully qualified
     * name; returns an empty string when there is no Context or no token stored yet.
     */
    public String getIdPushFromPrefereces() {
        if (mContext == null)
            return "";
        String result = "";
        SharedPreferences prefs = mContext.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
        result = prefs.getString(ID_PUSH_KEY, "");
        Log.i(GestoreSottoscrizioni.class.getName(), "Il mio id push e' " + result);
        return result;
    }

    public void registraIdPush(final String idEvento, String mail) {
        Log.i("USERNAME", "registra id_push email = " + mail);
        if( mContext != null) {
            // A null mail becomes an empty string, which Uri.encode turns into an empty _EMAIL
            // value in the request.
            if (mail == null)
                mail = "";
            String idPushRecuperato = this.getIdPushFromPrefereces();
            final String email = mail;
            // A token is fetched and sent only when none is cached yet; once one is stored, later
            // calls send nothing to the server.
            if ("".equals(idPushRecuperato)) {
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                        // On failure nothing is stored, so the next call finds the
                                        // cache empty and asks Firebase again.
                                        if (!task.isSuccessful()) {
                                            Log.w(TAG, "getInstanceId failed", task.getException());
                                            return;
                                        }

                                        // Get new Instance ID token
                                        String idPush = task.getResult().getToken();
                                        SharedPreferences preferenzeInserimentoAvvenuto = mContext.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editorCaricamentoAvvenuto = preferenzeInserimentoAvvenuto.edit();
                                        editorCaricamentoAvvenuto.putString("ID_PUSH_KEY", idPush);
                                        // commit writes synchronously, so the token is cached
                                        // before the server requests start.
                                        editorCaricamentoAvvenuto.commit();

                                        sendToServer(idPush,idEvento,email);
                                    }
                                });
            }
        }
    }

    private void sendToServer(String idPush, String idEvento, final String mail) {
        // With no token, no request of either kind is made.
        if (idPush == null || "".equals(idPush)) {
            return;
        }

        // For a multi-event app the id becomes 0, and the token is also registered for each event
        // id found in the local EVENTI file; for example appMULTI with items whose _ID_EVENTO are
        // 5 and 7 sends requests for 5 and 7 from the callback, plus the request for 0 below.
        if (idEvento.equals("appMULTI") || idEvento.equals("0")) {
            idEvento = "0";
            new FileFinder(mContext) {

                @Override
                protected void onPostExecute(File res) {
                    super.onPostExecute(res);
                    if (res != null) {
                        try {
                            FileInputStream in = new FileInputStream(res);
                            WauXMLDomParser parser = new WauXMLDomParser(in);
                            // The real email is sent per event only when the
                            // appMULTI.propagaUtenti flag is true in the shared app preferences;
                            // otherwise the literal NO_LOGIN goes in _EMAIL.
                            boolean propagaUtenti = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false);
                            for (String evento : parser.getAllChildsWithNameTagValue("item", "_ID_EVENTO")) {
                                // Each URL carries the token, the package name, the upper-cased
                                // three-letter language code of the default locale (an Italian
                                // locale gives ITA) and the device's ANDROID_ID.
                                new HttpInsertTask(mContext) {

                                    @Override
                                    public void checkRisultato(String risultato) {
                                        Log.i(GestoreSottoscrizioni.class.getName(), "Inserimtento idPush =" + risultato);
                                    }

                                }.execute(mContext.getResources().getString(R.string.indirizzo)
                                        + "androidtoken.do?fun=upd&_ID_EVENTO="
                                        + evento
                                        + "&_TOKEN="
                                        + idPush
                                        + "&_EMAIL="
                                        + (propagaUtenti ? android.net.Uri.encode(mail) : "NO_LOGIN")
                                        + "&_ID_ANDROID="
                                        + mContext.getApplicationContext().getPackageName()
                                        + "&_V_SIGLA="
                                        + Locale.getDefault().getISO3Language().toUpperCase()
                                        + "&!nativeeditor_status=inserted"
                                        + "&IdDevice="
                                        + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                            }
                        } catch (FileNotFoundException e) {
                            // Reading or parsing errors are only printed, and the per-event
                            // requests are then not sent.
                            e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute("EVENTI");
        }
        // This request is started whether or not the branch above ran, right after the EVENTI
        // lookup is launched rather than from its callback, and it always uses the encoded mail
        // regardless of propagaUtenti.
        new HttpInsertTask(mContext) {
            @Override
            public void checkRisultato(String risultato) {
                Log.i(GestoreSottoscrizioni.class.getName(), "Inserimento idPush =" + risultato);
            }
        }.execute(mContext.getResources().getString(R.string.indirizzo) +
                "androidtoken.do?fun=upd&_ID_EVENTO=" +
                idEvento +
                "&_TOKEN=" +
                idPush +
                "&_EMAIL=" +
                android.net.Uri.encode(mail) +
                "&_ID_ANDROID=" +
                mContext.getApplicationContext().getPackageName() +
                "&_V_SIGLA=" +
                Locale.getDefault().getISO3Language().toUpperCase() +
                "&!nativeeditor_status=inserted" +
                "&IdDevice=" +
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

}
