/*
 * Builds and posts a system notification from the GOT_PUSH broadcast. createNotification picks a
 * branch by which id extra is present (info, survey, message or news). A branch may save the event
 * id, look up local XML data through FileFinder for a title, body or logo, and then build a
 * notification whose tap opens PreLoginActivity with the ids as extras. From Android O on the work
 * runs under goAsync: mPendingResult holds the pending result, and finishPendingResult releases it
 * after a post, after a failure, or when a 9 second timer fires, whichever comes first.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecondaryBroadcastReceiver extends BroadcastReceiver{

    /**
     * All notifications use this single id, so each new post replaces the one still shown instead
     * of adding another.
     */
    private static final int TEST_NOTIFICATION_ID = 1;
    // goAsync allows about 10 seconds; a lookup that fails without posting, or is slower, is
    // released after this time.
    private static final int ATTESA_MASSIMA_MS = 9000;
    /**
     * Set by each apri* method just before it calls sendNotification, which reads it.
     */
    private NotificationManager mNotificationManager;
    /**
     * Non-null only between goAsync in callAsyncTask and the first finishPendingResult; before
     * Android O it stays null, so every finish call is a no-op there.
     */
    private PendingResult mPendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("SecondaryBroadcastRec", "on Received");
        // From Android O on, the work runs on an AsyncTask under goAsync, so the broadcast stays
        // alive until the notification work calls finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            callAsyncTask(context, intent);
        } else {
            // Before Android O this runs synchronously on the main thread, with no pending result
            // to release.
            createNotification(context, intent);
        }
    }

    /**
     * The pending result must be finished once the notification work ends; otherwise the system
     * keeps the broadcast pending.
     */
    private class Task extends AsyncTask<Object, Object, Boolean> {

        private final PendingResult pendingResult;
        private final Intent intent;

        private Task(PendingResult pendingResult, Intent intent) {
            this.pendingResult = pendingResult;
            this.intent = intent;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Do the time expensive stuff here
            Context context = (Context) params[0];
            Intent intent = (Intent) params[1];

            // Runs the whole dispatch on the worker thread. The lookups it starts report back
            // later, so returning true does not mean a notification was posted.
            createNotification(context, intent);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The notification work calls finishPendingResult once it posts or fails
        }
    }

    /**
     * Chooses one branch by extra presence in a fixed order: idInfo, then idSurvey, idMsg and
     * idNews. For example, an intent carrying both idSurvey and idNews yields only a survey
     * notification. With none of them nothing is posted and the broadcast is released at once.
     */
    public void createNotification(Context context, Intent intent) {

        if (intent.hasExtra("idInfo")) {
            // idSoggetto is read from the intent as well; getStringExtra yields null when that
            // extra is absent.
            caricaNuovaInfo(context, intent.getStringExtra("messaggio"), intent.getStringExtra("idEvento"), intent.getStringExtra("idCat"),
                    intent.getStringExtra("idInfo"), intent.getStringExtra("idSoggetto"));
        } else if (intent.hasExtra("idSurvey")) {
            caricaNuovaSurvey(context, intent.getStringExtra("messaggio"), intent.getStringExtra("idEvento"), intent.getStringExtra("idCat"), intent.getStringExtra("idSurvey"));
        } else if (intent.hasExtra("idMsg")) {
            caricaMessaggio(context, intent.getStringExtra("messaggio"), intent.getStringExtra("idEvento"), intent.getStringExtra("idCat"), intent.getStringExtra("idMsg"));
        } else if (intent.hasExtra("idNews")) {
            caricaNews(context, intent.getStringExtra("messaggio"), intent.getStringExtra("idEvento"), intent.getStringExtra("idNews"));
        } else {
            finishPendingResult();
        }
    }

    /**
     * Info branch. The cached INFORMAZIONI file is deleted first and, when an event id is present,
     * the id is saved under the shared ID_EVENTO key before any lookup. With an event id only the
     * event logo is searched, and title and body stay null. Without one, the info's title, body,
     * subject and app are read from the info XML, and the logo is then searched in the app data.
     */
    private void caricaNuovaInfo(final Context context, final String messaggio, final String idEvento, final String idCat, final String idInfo, final String idSoggetto) {
        XmlUrlCreator xmlUrlCreator = new XmlUrlCreator(context);
        final File file = xmlUrlCreator.getFileForSezione("INFORMAZIONI");
        file.delete();
        // ids holds the category id, then the info id, and travels unchanged into the
        // notification's ids extra.
        final String ids[] = {idCat, idInfo};


        if (idEvento != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
            // commit writes synchronously, so the id is stored before the lookups start.
            edit.commit();
        }

        if (idEvento != null) {
            trovaLogoEvento(messaggio, idEvento, idInfo, ids, idSoggetto, context);
        }else{

            FileFinder fileFinder = new FileFinder(context) {
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(result);

                            WauXMLDomParser parser = new WauXMLDomParser(fileInputStream);
                            // Path through the XML: the category item by idCat, its Informazioni
                            // child, then the info item by idInfo within that child's node list.
                            Node eventoNode = parser.getItem(idCat);
                            String nameCat = "Informazioni";
                            Node informazioniNode = parser.getChildWithName(eventoNode, nameCat);
                            NodeList informazioniChildren = informazioniNode.getChildNodes();

                            WauXMLDomParser informazioniParser = new WauXMLDomParser(informazioniChildren, null, null, (String) null);
                            Node infoNode = informazioniParser.getItem(idInfo);

                            String titolo = informazioniParser.getChildWithName(infoNode, "_V_TITOLO").getTextContent();
                            String corpo = informazioniParser.getChildWithName(infoNode, "_V_CORPO").getTextContent();
                            // This idSoggetto, read from the XML, shadows the method parameter of
                            // the same name and is the one used for the logo key.
                            String idSoggetto = informazioniParser.getChildWithName(infoNode, "_ID_SOGGETTO").getTextContent();
                            String app = informazioniParser.getChildWithName(infoNode, "_COD_APP").getTextContent();

                            // The notification is posted from trovaLogoApp; any exception above
                            // skips it and releases the broadcast instead.
                            trovaLogoApp(messaggio, app, idInfo, ids, titolo, corpo, idSoggetto);

                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                            finishPendingResult();
                        }


                    } else {
                        // No file found: nothing is posted and the broadcast is released.
                        finishPendingResult();
                    }
                }

                private void trovaLogoApp(final String messaggio, final String app, final String idInfo, final String[] ids, final String titolo, final String corpo, final String idSoggetto) {
                    FileFinder RisorseEventoFileFinder = new FileFinder(context) {
                        protected void onPostExecute(File result) {
                            super.onPostExecute(result);
                            try {
                                // A null result makes this constructor throw a
                                // NullPointerException, which the catch below turns into a release
                                // without a notification.
                                FileInputStream fileInputStream = new FileInputStream(result);
                                WauXMLDomParser parser = new WauXMLDomParser(fileInputStream);
                                NodeList imagesItem = parser.getDirectChildChildNodes("Resources");
                                WauXMLDomParser imageParser = new WauXMLDomParser(imagesItem, null, null, (String) null);
                                // Worked example: app X and subject 7 give the key
                                // LOGO_SOGGETTO_SESSION_FILE_NAME#X#7, searched among the
                                // Resources children.
                                String chiave = "LOGO_SOGGETTO_SESSION_FILE_NAME" + "#" + app + "#" + idSoggetto;
                                Node logoSoggettoNode = imageParser.getItem(chiave);
                                if (logoSoggettoNode != null) {
                                    // The Src text goes through Html.fromHtml to turn HTML
                                    // entities into plain characters; for example, &amp; becomes
                                    // &.
                                    String imgUrl = Html.fromHtml(imageParser.getChildWithName(logoSoggettoNode, "Src").getTextContent()).toString();
                                    apriInfo(context, messaggio, idInfo, ids, titolo, corpo, imgUrl, idEvento);
                                } else {
                                    // A missing logo still posts the notification, with an empty
                                    // imgUrl.
                                    apriInfo(context, messaggio, idInfo, ids, titolo, corpo, "", idEvento);
                                }
                            } catch (Exception e) {
                                ContainerActivity.handleException(e);
                                finishPendingResult();
                            }


                        }
                    };
                    RisorseEventoFileFinder.execute(new String[]{"DATI_APP"});

                }
            };
            fileFinder.execute(new String[]{"INFORMAZIONI"});
        }
    }

    /**
     * Looks up a logo for the event among the RisorseEvento children of the HOME file. It then
     * posts the info notification with that URL, or with an empty one when no item matches,
     * passing title and body as null.
     */
    public void trovaLogoEvento(final String messaggio, final String idEvento, final String idInfo, final String[] ids, final String idSoggetto, final Context context) {
        FileFinder logoEventoFIleFinder = new FileFinder(context) {
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                try {
                    String imgUrl;
                    FileInputStream fileInputStream = new FileInputStream(result);
                    WauXMLDomParser parser = new WauXMLDomParser(fileInputStream);

                    NodeList imagesItem = parser.getDirectChildChildNodes("RisorseEvento");
                    WauXMLDomParser imageParser = new WauXMLDomParser(imagesItem, null, null, (String) null);
                    // Tries the sponsor key first; for example, subject 7 and event 42 give
                    // LOGO_SPONSOR7#42.
                    Node logoSoggettoNode = imageParser.getItem("LOGO_SPONSOR" + idSoggetto + "#" + idEvento);
                    // Fallback is the item keyed by the subject id alone. A failure here is
                    // reported but only leaves the node null, so the notification is still posted
                    // without a logo.
                    if (logoSoggettoNode == null) {
                        try {
                            NodeList imagesItem2 = parser.getDirectChildChildNodes("RisorseEvento");
                            WauXMLDomParser imageParser2 = new WauXMLDomParser(imagesItem2, null, null, (String) null);
                            logoSoggettoNode = imageParser2.getItem(idSoggetto);
                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }
                    }

                    if (logoSoggettoNode != null) {
                        imgUrl = Html.fromHtml(imageParser.getChildWithName(logoSoggettoNode, "Src").getTextContent()).toString();
                        apriInfo(context, messaggio, idInfo, ids, null, null, imgUrl, idEvento);
                    } else {
                        apriInfo(context, messaggio, idInfo, ids, null, null, "", idEvento);
                    }
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                    // A failure before posting releases the broadcast without a notification.
                    finishPendingResult();
                }
            }
        };
        logoEventoFIleFinder.execute(new String[]{"HOME"});
    }

    /**
     * Survey branch. It deletes the cached SURVEY file and stores the event id as the info branch
     * does, then posts once the lookup for SURVEY completes.
     */
    private void caricaNuovaSurvey(final Context context, final String messaggio, final String idEvento, String idCat, final String idSurvey) {
        XmlUrlCreator xmlUrlCreator = new XmlUrlCreator(context);
        File file = xmlUrlCreator.getFileForSezione("SURVEY");
        file.delete();
         final String ids[] = {idCat, idSurvey};
        if (idEvento != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
            edit.commit();
        }

        FileFinder fileFinder = new FileFinder(context) {
            protected void onPostExecute(File result) {
                // The found file is not read; the notification is posted whatever the lookup
                // returned.
                apriSurvey(context, messaggio, idSurvey, ids, idEvento);
            }
        };
        fileFinder.execute("SURVEY");
    }


    private void caricaMessaggio(final Context context, final String messaggio, final String idEvento, String idCat, final String idMsg) {
         // The category id is passed as the third argument and ends up under the mailMittente
         // extra in apriMessaggio.
         apriMessaggio(context, messaggio, idCat, idEvento);
    }

    /**
     * News branch. It stores the event id, then runs the news update; the update's completion
     * callback posts the notification.
     */
    private void caricaNews(final Context context, final String messaggio, final String idEvento, final String idNews) {
        if (idEvento != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
            edit.commit();
        }

        NewsFragment.AggiornaNewsRunnable aggiornaNewsRunnable=new NewsFragment.AggiornaNewsRunnable(idEvento, context, new Runnable() {
            @Override
            public void run() {
                Log.d("NEWS", "aggiornate perché ricevuta notifica");
                apriNews(context, messaggio, idNews, idEvento);
            }
        });
        // run() is invoked directly, not on a new thread: from Android O on that is the AsyncTask
        // worker, before that the main thread.
        aggiornaNewsRunnable.run();
    }

    /**
     * Builds the info notification. Its tap intent carries ids, title, body, info id, logo URL and
     * event id to PreLoginActivity.
     */
    private void apriInfo(Context context, String messaggio, String idInfo, String[] ids, String titolo, String corpo, String imgUrl, String idEvento) {

        SharedPreferences prefs = context.getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        int defaultSfondo = context.getResources().getColor(android.R.color.background_light);
        prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", defaultSfondo));

        Intent intent = new Intent(context, PreLoginActivity.class);
        intent.putExtra("ids", ids);
        intent.putExtra("titolo_actionbar", titolo);
        intent.putExtra("_V_CORPO", corpo);
        intent.putExtra("idInfo", idInfo);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("idEvento", idEvento);


        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses request code 0 with FLAG_CANCEL_CURRENT. Every PendingIntent here targets
        // PreLoginActivity, so the previous one is cancelled and the new extras take effect.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Channel notify_001 must match the channel that sendNotification creates on Android O and
        // later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "notify_001").setWhen(System.currentTimeMillis());


        builder.setContentText(messaggio);


        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_push);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));


        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        // A vibration pattern starts with a delay: wait 500 ms, then vibrate 500 ms.
        long[] pattern = {500, 500};
        builder.setVibrate(pattern);
        // The LED is on 3000 ms and off 3000 ms, repeating. On Android O and later the channel's
        // settings govern lights, vibration and sound instead.
        builder.setLights(Color.RED, 3000, 3000);


        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setSound(uri);

        sendNotification(builder);


    }

    /**
     * Survey notification, with the same layout as apriInfo and a longer vibration.
     */
    private void apriSurvey(Context context, String messaggio, String idSurvey, String[] ids, String idEvento) {
        Intent intent = new Intent(context, PreLoginActivity.class);

        intent.putExtra("ids", ids);
        intent.putExtra("idSurvey", idSurvey);
        intent.putExtra("idEvento", idEvento);


        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "notify_001").setWhen(System.currentTimeMillis());


        builder.setContentText(messaggio);


        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_push);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));


        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        // Index 0 is the initial delay, followed by four 500 ms vibrations separated by 500 ms
        // pauses.
        long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};
        builder.setVibrate(pattern);
        builder.setLights(Color.RED, 3000, 3000);


        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setSound(uri);


        sendNotification(builder);
    }

    /**
     * Message notification; the tap intent carries only the sender extra and the event id.
     */
    private void apriMessaggio(Context context, String messaggio, String mailMittente, String idEvento) {
        Intent intent = new Intent(context, PreLoginActivity.class);

        intent.putExtra("mailMittente", mailMittente);
        intent.putExtra("idEvento", idEvento);


        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "notify_001").setWhen(System.currentTimeMillis());


        builder.setContentText(messaggio);


        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_push);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));


        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};
        builder.setVibrate(pattern);
        builder.setLights(Color.RED, 3000, 3000);


        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setSound(uri);


        sendNotification(builder);
    }

    /**
     * Expandable news notification: BigTextStyle shows the full message, with the app name as
     * title and the message again as summary. No sound is set here; before Android O
     * sendNotification adds the default one.
     */
    private void apriNews(Context context, String messaggio, String idNews, String idEvento) {
        Intent intent = new Intent(context, PreLoginActivity.class);

        intent.putExtra("idNews", idNews);
        intent.putExtra("idEvento", idEvento);

        String channelId = "notify_001";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);


        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.BigTextStyle infoPage = new NotificationCompat.BigTextStyle();
        infoPage.bigText(messaggio);
        infoPage.setBigContentTitle(context.getResources().getString(R.string.app_name));
        infoPage.setSummaryText(messaggio);


        builder.setSmallIcon(R.drawable.ic_push);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(messaggio);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));
        // PRIORITY_MAX only affects Android versions before O; from O on the channel's
        // IMPORTANCE_DEFAULT applies.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setStyle(infoPage);
        builder.setAutoCancel(true);
        builder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
        builder.setLights(Color.RED, 3000, 3000);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        sendNotification(builder);


    }


    /**
     * Posts the built notification, then releases the broadcast. From Android O on, creating
     * notify_001 again on each post leaves an existing channel's importance unchanged. Before O,
     * the default notification sound is set here for every kind, news included.
     */
    private void sendNotification(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Channel human readable title";
            NotificationChannel channel = new NotificationChannel("notify_001", name, NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(channel);
        } else
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mNotificationManager.notify(TEST_NOTIFICATION_ID, builder.build());
        // The release comes after notify, so under goAsync the broadcast stays pending until the
        // post has been made.
        finishPendingResult();
    }

    /**
     * The timeout on the main looper and the notification work may both call this method. The
     * first call finishes the result and the second finds null and does nothing. For example, a
     * post at 2 s finishes it, and the timer at 9 s is then a no-op.
     */
    private synchronized void finishPendingResult() {
        if (mPendingResult != null) {
            mPendingResult.finish();
            mPendingResult = null;
        }
    }

    /**
     * goAsync must be called within onReceive; finishPendingResult finishes the PendingResult.
     */
    private void callAsyncTask(Context context, Intent intent) {

        PendingResult pendingResult = goAsync();
        // The result is stored before the timer and the task start, so finish calls from either
        // one find it.
        mPendingResult = pendingResult;
        // The timeout on the main looper releases the broadcast after ATTESA_MASSIMA_MS, even if
        // no notification was posted.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finishPendingResult();
            }
        }, ATTESA_MASSIMA_MS);
        Task task = new Task(pendingResult, intent);
        task.execute(context, intent);
    }

}
