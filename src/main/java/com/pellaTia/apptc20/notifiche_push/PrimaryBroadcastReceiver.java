/*
 * Reacts to incoming push broadcasts by showing a confirmation dialog. When the user accepts, it
 * loads the notified item and hands a Bundle to the subclass through lanciaFragment. onReceive
 * routes the intent to the info, survey, chat or news handler according to which id extra it
 * carries. Each handler builds an AlertDialog whose single listener serves both buttons, then
 * calls abortBroadcast. The news, info and survey loaders save a non-null event id as the current
 * event in the app's shared preferences, and the info and survey loaders delete the cached section
 * file before looking it up again through FileFinder. Subclasses decide through
 * controllaNonEssereInChat whether chat dialogs appear.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

/**
 * Riceve le notifiche push e mostra un dialog che permette di aprire il
 * contenuto notificato
 *
 */
public abstract class PrimaryBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive call from its arguments; the handlers work on their own parameters
     * instead.
     */
    private Context context;
    private Intent intent;

    /**
     * Metodo che viene invocato quando arriva la notifica
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Routing order matters: idInfo is checked before idSurvey and both branches return at
        // once, so an intent carrying both extras only shows the info dialog.
        this.context = context;
        this.intent = intent;
        // gestione per le info
        if (intent.hasExtra("idInfo")) {
            onReceiveInfo(context, intent);
            return;
        }
        // gestione per i questionari
        else if (intent.hasExtra("idSurvey")) {
            onReceiveSurvey(context, intent);
            return;
        }
        else if (intent.hasExtra("idMsg")) {
            // gestione per la chat
            onReceiveChatMsg(context, intent);
        }
        // gestione per la news
        if(intent.hasExtra("idNews")){
            // The chat branch does not return, so an intent carrying both idMsg and idNews shows
            // the chat dialog and then the news dialog, each one calling abortBroadcast.
            onReceiveNews(context, intent);
        }

    }

    /**
     *
     * metodo che intercetta le nuove notizie che arrivano
     *
     * @param context
     * @param intent
     */
    private void onReceiveNews(final Context context, final Intent intent) {
        // The messaggio extra is shown unchanged as the dialog text.
        String messaggio = intent.getStringExtra("messaggio");
        String messaggioPulito = messaggio;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        // One listener serves both buttons and tells them apart by the which code passed to
        // onClick.
        DialogInterface.OnClickListener mUniversalListener = new DialogInterface.OnClickListener() {

            // Saves a non-null event id as the current event, then runs a news refresh whose
            // callback opens the news item through apriNews.
            private void caricaNuovaNews(Context context, final String idNews,
                                         final String idEvento) {
                if (idEvento != null) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "com.pellaTia.apptc20",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // commit is synchronous, so the new event id is stored before the refresh
                    // starts.
                    editor.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
                    editor.commit();
                }
                // run() is called directly, so the refresh starts on the thread handling the click
                // rather than on a new thread.
                new NewsFragment.AggiornaNewsRunnable(
                        idEvento, context, new Runnable() {
					public void run() {
						Log.d("NEWS","aggiornate perché ricevuta notifica");
						apriNews(idNews, idEvento);
						}
				}).run();

            }

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // click sul pulsante positivo
                    case DialogInterface.BUTTON_POSITIVE:
                        // getClass().equals matches exactly ContainerActivity and not a subclass;
                        // any other context, or an intent without idEvento, goes to the else
                        // branch and loads the news in place.
                        if (context.getClass().equals(ContainerActivity.class)
                                && intent.hasExtra("idEvento")) {
                            String nomeEventoCorrente = ((ContainerActivity) context)
                                    .getIdEvento();
                            String nomeEventoNotifica = intent
                                    .getStringExtra("idEvento");
                            // A missing event id on either side counts as the same event; for
                            // example current 12 with notified 12 or null loads here, while
                            // current 12 with notified 15 restarts through PreLoginActivity.
                            if (nomeEventoCorrente == null
                                    || nomeEventoNotifica == null
                                    || nomeEventoCorrente
                                    .equals(nomeEventoNotifica)) {
                                // stesso evento o nessun evento
                                caricaNuovaNews(
                                        context,
                                        intent.getStringExtra("idNews"),
                                        intent.getStringExtra("idEvento"));
                            } else {
                                // evento diverso
                                Intent openIntent = new Intent(context,
                                        PreLoginActivity.class);
                                // Copies the title, news id, image URL and event id onto the new
                                // intent so PreLoginActivity can reopen the item under the other
                                // event.
                                String nomeCategoria = intent.getStringExtra("idNews");
                                String titolo = intent.getStringExtra("titolo_actionbar");
                                String idNews = intent.getStringExtra("idNews");
                                String imgUrl = intent.getStringExtra("imgUrl");
                                String idEvento = intent.getStringExtra("idEvento");
                                openIntent.putExtra("titolo_actionbar", titolo);
                                openIntent.putExtra("idNews", idNews);
                                openIntent.putExtra("imgUrl", imgUrl);
                                openIntent.putExtra("idEvento",idEvento);
                                context.startActivity(openIntent);
                            }
                        } else {
                            caricaNuovaNews(
                                    context,
                                    intent.getStringExtra("idNews"),
                                    intent.getStringExtra("idEvento"));
                        }
                        break;

                    // click sul pulsante negativo
                    case DialogInterface.BUTTON_NEGATIVE:
                        // l'utente ha deciso di lasciare i vecchi dati
                        dialog.dismiss();
                        break;

                    // No neutral button is set on this dialog, so this case has nothing to react
                    // to.
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }
            }
        };
        // Title and positive label come from string resources; the negative label is the fixed
        // text Ignora.
        String title = context.getResources().getString(R.string.nuova_news);
        alert.setTitle(title).setMessage(messaggioPulito).
                setPositiveButton(context.getResources().getString(R.string.visualizza_abstract),
                        mUniversalListener).
                setNegativeButton("Ignora", mUniversalListener);

        alert.create();
        alert.show();

        // Stops an ordered broadcast from reaching lower-priority receivers once the dialog is up.
        abortBroadcast();
    }

    /**
     * metodo che intercetta le nuove info che arrivano
     *
     * @param context
     * @param intent
     */
    public void onReceiveInfo(final Context context, final Intent intent) {
        String messaggio = intent.getStringExtra("messaggio");
        String messaggioPulito = messaggio;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        DialogInterface.OnClickListener mUniversalListener = new DialogInterface.OnClickListener() {

            // Clears the cached INFORMAZIONI file and stores a non-null event id. It then either
            // resolves the event sponsor logo or, with no event, rereads the info section for the
            // item's title, body and app logo.
            private void caricaNuovaInfo(Context context,
                                         final String idCategoria, final String idInfo,
                                         final String idEvento, final String idSoggetto) {
                XmlUrlCreator creator = new XmlUrlCreator(context);
                // The delete happens before the lookup below is started, so that lookup begins
                // with no INFORMAZIONI file on disk.
                File todelete = creator.getFileForSezione("INFORMAZIONI");
                todelete.delete();
                final Context ctx = context;
                // Category and info ids travel together to the fragment as the ids array, in that
                // order.
                final String[] ids = new String[]{idCategoria, idInfo};
                if (idEvento != null) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "com.pellaTia.apptc20",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
                    editor.commit();
                }
                // With an event id the info text is not read here: trovaLogoEvento opens the item
                // with a null title and body.
                if (idEvento != null) {
                    trovaLogoEvento(idEvento, idInfo, ids, idSoggetto, ctx);
                } else {
                    FileFinder finder = new FileFinder(ctx) {
                        @Override
                        protected void onPostExecute(File res) {
                            super.onPostExecute(res);
                            // A null file means nothing is opened from this branch.
                            if (res != null) {
                                try {
                                    WauXMLDomParser xmlParser = new WauXMLDomParser(
                                            new FileInputStream(res));
                                    // The item is found in two levels: first the category node by
                                    // idCategoria, then, among its Informazioni children, the node
                                    // by idInfo, whose _V_TITOLO, _V_CORPO and _COD_APP texts are
                                    // read.
                                    Node categoria = xmlParser.getItem(idCategoria);
                                    NodeList infoXml = xmlParser.getChildWithName(
                                            categoria, "Informazioni").getChildNodes();
                                    WauXMLDomParser infoParser = new WauXMLDomParser(
                                            infoXml, null, null, (String) null);
                                    Node informazioneXml = infoParser.getItem(idInfo);
                                    String title = infoParser.getChildWithName(
                                            informazioneXml, "_V_TITOLO")
                                            .getTextContent();
                                    String contenuto = infoParser.getChildWithName(
                                            informazioneXml, "_V_CORPO")
                                            .getTextContent();
                                    String cod_app = infoParser.getChildWithName(
                                            informazioneXml, "_COD_APP").getTextContent();
                                    // trovaLogoApp only starts a second lookup, so apriInfo below
                                    // runs first with an empty logo URL, and the fragment is
                                    // launched a second time, with the logo, when that lookup
                                    // ends.
                                    trovaLogoApp(cod_app, idInfo, title, contenuto,
                                            idSoggetto, ids);
                                    apriInfo(idInfo, ids, title, contenuto, "",
                                            idEvento);

                                } catch (Exception e) {
                                    // Any exception while parsing or reading the item goes to
                                    // ContainerActivity.handleException.
                                    ContainerActivity.handleException(e);
                                }
                            }
                        }

                        // Looks up the app resource list in the DATI_APP file and opens the info
                        // again with the logo found for this app and subject, or with an empty URL
                        // when none matches.
                        private void trovaLogoApp(String codApp,
                                                  final String idInfo, final String title,
                                                  final String contenuto, final String idSoggetto,
                                                  final String[] ids) {
                            FileFinder f = new FileFinder(context) {
                                protected void onPostExecute(File res) {
                                    super.onPostExecute(res);
                                    try {
                                        WauXMLDomParser parser = new WauXMLDomParser(
                                                new FileInputStream(res));
                                        NodeList children = parser.getDirectChildChildNodes("Resources");
                                        WauXMLDomParser parserRisorse = new WauXMLDomParser(
                                                children, null, null, (String) null);
                                        // The key joins app code and subject id with #; for
                                        // example app code A1 and subject 9 give
                                        // LOGO_SOGGETTO_SESSION_FILE_NAME#A1#9.
                                        Node risorsaApp = parserRisorse
                                                .getItem("LOGO_SOGGETTO_SESSION_FILE_NAME#"
                                                        + codApp + "#" + idSoggetto);
                                        if (risorsaApp != null) {
                                            // Html.fromHtml turns HTML entities in the Src text
                                            // back into characters, for example &amp; into &,
                                            // before the text is used as a URL.
                                            String url = Html.fromHtml(
                                                    parserRisorse
                                                            .getChildWithName(risorsaApp,
                                                                    "Src").getTextContent())
                                                    .toString();
                                            // idEvento here is the outer parameter, which is null
                                            // on this branch because it runs only when no event id
                                            // came in.
                                            apriInfo(idInfo, ids, title, contenuto, url,
                                                    idEvento);
                                        } else {
                                            apriInfo(idInfo, ids, title, contenuto, "",
                                                    idEvento);
                                        }
                                    } catch (Exception e) {
                                        ContainerActivity.handleException(e);
                                    }
                                }

                            };
                            f.execute("DATI_APP");
                        }

                    };

                    finder.execute("INFORMAZIONI");
                }
            }

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // click sul pulsante positivo
                    case DialogInterface.BUTTON_POSITIVE:
                        // Same event check as for news: only a context of exactly
                        // ContainerActivity together with an idEvento extra can lead to a restart
                        // through PreLoginActivity.
                        if (context.getClass().equals(ContainerActivity.class)
                                && intent.hasExtra("idEvento")) {
                            String nomeEventoCorrente = ((ContainerActivity) context)
                                    .getIdEvento();
                            String nomeEventoNotifica = intent
                                    .getStringExtra("idEvento");
                            if (nomeEventoCorrente == null
                                    || nomeEventoNotifica == null
                                    || nomeEventoCorrente
                                    .equals(nomeEventoNotifica)) {
                                // stesso evento o nessun evento
                                caricaNuovaInfo(
                                        context,
                                        intent.getStringExtra("idCat"),
                                        intent.getStringExtra("idInfo"),
                                        intent.getStringExtra("idEvento"),
                                        intent.getStringExtra("idSoggetto"));
                            } else {
                                // evento diverso
                                Intent openIntent = new Intent(context, PreLoginActivity.class);
                                // The ids array keeps category id then info id, the same order
                                // caricaNuovaInfo uses, and the body is forwarded from the
                                // _V_CORPO extra.
                                String ids[] = new String[]{
                                        intent.getStringExtra("idCat"),
                                        intent.getStringExtra("idInfo")
                                };
                                String contenuto = intent.getStringExtra("_V_CORPO");
                                String titolo = intent.getStringExtra("titolo_actionbar");
                                String idInfo = intent.getStringExtra("idInfo");
                                String imageUrl = intent.getStringExtra("imgUrl");
                                String idEvento = intent.getStringExtra("idEvento");
                                openIntent.putExtra("ids", ids);
                                openIntent.putExtra("titolo_actionbar", titolo);
                                openIntent.putExtra("_V_CORPO", contenuto);
                                openIntent.putExtra("idInfo", idInfo);
                                openIntent.putExtra("imgUrl", imageUrl);
                                openIntent.putExtra("idEvento",idEvento);
                                context.startActivity(openIntent);
                            }
                        } else {
                            caricaNuovaInfo(
                                    context,
                                    intent.getStringExtra("idCat"),
                                    intent.getStringExtra("idInfo"),
                                    intent.getStringExtra("idEvento"),
                                    intent.getStringExtra("idSoggetto"));
                        }
                        break;

                    // click sul pulsante negativo
                    case DialogInterface.BUTTON_NEGATIVE:
                        // l'utente ha deciso di lasciare i vecchi dati
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }
            }
        };
        // The title comes from a string resource, while the positive label here is the fixed text
        // Visualizzza.
        String title = context.getResources()
                .getString(R.string.nuova_info);
        alert.setTitle(title).setMessage(messaggioPulito)
                .setPositiveButton("Visualizzza", mUniversalListener)
                .setNegativeButton("Ignora", mUniversalListener);

        alert.create();
        alert.show();

        abortBroadcast();
    }


    /**
     * Reads the event resources from the HOME file and opens the info with the sponsor logo URL.
     * It tries a key built from subject and event first and the bare subject id second.
     */
    private void trovaLogoEvento(String idEvento, final String idInfo,
                                 final String[] ids, String idSoggetto, final Context context) {
        FileFinder finder = new FileFinder(context) {
            @Override
            protected void onPostExecute(File res) {
                super.onPostExecute(res);
                try {
                    WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(res));
                    NodeList risorseEvento = parser.getDirectChildChildNodes("RisorseEvento");
                    WauXMLDomParser parserEventi = new WauXMLDomParser(risorseEvento, null, null, (String) null);
                    // For example subject 3 and event 12 give the key LOGO_SPONSOR3#12, with no
                    // separator between prefix and subject.
                    Node risorsaEvento = parserEventi.getItem("LOGO_SPONSOR" + idSoggetto + "#" + idEvento);

                    // Fallback: a second parser over the same RisorseEvento nodes looks up the
                    // subject id alone; a failure there is reported but still lets the code reach
                    // the no-logo case.
                    if (risorsaEvento == null) {
                        NodeList risorseEventoSP = parser.getDirectChildChildNodes("RisorseEvento");
                        try {
                            WauXMLDomParser parserEventiSP = new WauXMLDomParser(risorseEventoSP, null, null, (String) null);
                            risorsaEvento = parserEventiSP.getItem(idSoggetto);
                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }
                    }
                    if (risorsaEvento != null) {
                        // The Src child is read through parserEventi even when the node came from
                        // the fallback parser.
                        String url = Html.fromHtml(parserEventi.getChildWithName(risorsaEvento, "Src").getTextContent()).toString();
                        // Title and body are passed as null, so the fragment gets only the ids,
                        // the logo URL and the event.
                        apriInfo(idInfo, ids, null, null, url, idEvento);
                    } else {
                        apriInfo(idInfo, ids, null, null, "", idEvento);
                    }
                } catch (Exception e) {
                    // Any exception in this callback is reported and no info is opened.
                    ContainerActivity.handleException(e);
                }
            }
        };
        // The event logo is searched in the HOME section, not in INFORMAZIONI.
        finder.execute("HOME");
    }

    /**
     * metodo che intercetta le nuove survay che arrivano
     *
     * @param context
     * @param intent
     */
    public void onReceiveSurvey(final Context context, final Intent intent) {
        String messaggio = intent.getStringExtra("messaggio");
        String messaggioPulito = messaggio;

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        DialogInterface.OnClickListener mUniversalListener = new DialogInterface.OnClickListener() {
            // Clears the cached SURVEY file, stores a non-null event id, then opens the survey
            // when the SURVEY lookup finishes.
            private void caricaNuovoQuestionario(Context context,
                                                 final String idCategoria, final String idSurvey,
                                                 final String idEvento) {
                XmlUrlCreator creator = new XmlUrlCreator(context);
                File todelete = creator.getFileForSezione("SURVEY");
                todelete.delete();

                final Context ctx = context;
                if (idEvento != null) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "com.pellaTia.apptc20",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
                    editor.commit();
                }
                FileFinder finder = new FileFinder(ctx) {
                    // The callback ignores the file found, even a null one, and skips
                    // super.onPostExecute, so the survey is opened whatever the lookup returned.
                    protected void onPostExecute(File res) {
                        apriSurvey(idSurvey, idEvento);
                    }
                };
                finder.execute("SURVEY");
            }

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // click sul pulsante positivo
                    case DialogInterface.BUTTON_POSITIVE:
                        // Unlike news and info, surveys skip the current-event check and are
                        // always loaded in place.
                        caricaNuovoQuestionario(context,
                                intent.getStringExtra("idCat"),
                                intent.getStringExtra("idSurvey"),
                                intent.getStringExtra("idEvento"));
                        break;

                    // click sul pulsante negativo
                    case DialogInterface.BUTTON_NEGATIVE:
                        // l'utente ha deciso di lasciare i vecchi dati
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }
            }
        };

        // Title and button labels here are fixed strings, not resources.
        alert.setTitle("Nuovo Questionario Ricevuto").setMessage(messaggioPulito)
                .setPositiveButton("Visualizzza", mUniversalListener)
                .setNegativeButton("Ignora", mUniversalListener);

        alert.create();
        alert.show();

        abortBroadcast();
    }

    /**
     * metodo che intercetta i nuovi messaggi chat che arrivano
     *
     * @param context
     * @param intent
     */
    public void onReceiveChatMsg(final Context context, final Intent intent) {
        String messaggio = intent.getStringExtra("messaggio");
        String messaggioPulito = messaggio;
        // The dialog is shown only when the subclass reports the user is outside the chat;
        // abortBroadcast below runs either way, so the broadcast is consumed even when no dialog
        // appears.
        if (controllaNonEssereInChat()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            DialogInterface.OnClickListener mUniversalListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // click sul pulsante positivo
                        case DialogInterface.BUTTON_POSITIVE:
                            // caricaMessaggio passes on only idCat and idEvento; the idMsg extra
                            // goes no further.
                            caricaMessaggio(context, intent.getStringExtra("idCat"),
                                    intent.getStringExtra("idMsg"),intent.getStringExtra("idEvento"));
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // l'utente ha deciso di lasciare i vecchi dati
                            dialog.dismiss();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            break;
                    }
                }
            };
            alert.setTitle("Nuovo Messaggio Ricevuto").setMessage(messaggioPulito)
                    .setPositiveButton("Visualizzza", mUniversalListener)
                    .setNegativeButton("Ignora", mUniversalListener);
            alert.create();
            alert.show();
        }
        abortBroadcast();
    }

    /**
     * @return true se l'utente non si trova nella chat
     */
    public abstract boolean controllaNonEssereInChat();

    /**
     * Forwards to apriMessaggio with idCat as the sender value; context and idMsg are not passed
     * on.
     */
    private void caricaMessaggio(Context context, String idCat, String idMsg,String idEvento) {
        apriMessaggio(idCat, idEvento);
    }

    /**
     * Hook through which each open helper hands over its Bundle. The keys present tell the kind:
     * ids and idInfo for info, idSurvey for surveys, mailMittente for chat and idNews for news,
     * each with idEvento.
     */
    public abstract void lanciaFragment(Bundle bundle);

    /**
     * @param informationId
     * @param ids
     * @param title
     */
    private void apriInfo(String informationId, String[] ids, String title,
                          String contenuto, String Url, String idEvento) {
        // The logo URL goes under nomeFile. A null title or body is stored as null, and on the
        // no-event info path this bundle is built twice, first with an empty logo.
        Bundle bundle = new Bundle();
        bundle.putString("titolo_actionbar", title);
        bundle.putString("_V_CORPO", contenuto);
        bundle.putString("idInfo", informationId);
        bundle.putString("nomeFile", Url);
        bundle.putString("idEvento",idEvento);
        bundle.putStringArray("ids", ids);
        lanciaFragment(bundle);
    }

    /**
     * @param surveyId
     * @param idEvento
     */
    private void apriSurvey(String surveyId, String idEvento) {
        // The survey bundle carries only the survey id and the event id.
        Bundle bundle = new Bundle();
        bundle.putString("idSurvey", surveyId);
        bundle.putString("idEvento", idEvento);
        lanciaFragment(bundle);
    }

    /**
     * @param idEvento
     */
    private void apriMessaggio(String username, String idEvento) {
        Bundle bundle = new Bundle();
        // The value stored as mailMittente is the idCat extra passed down from onReceiveChatMsg.
        bundle.putString("mailMittente", username);
        bundle.putString("idEvento", idEvento);
        lanciaFragment(bundle);
    }

    /**
     * @param newsId
     * @param idEvento
     */
    private void apriNews(String newsId, String idEvento) {
        // Reached only from the refresh callback in caricaNuovaNews, with the idNews and idEvento
        // extras of the notification.
        Bundle bundle = new Bundle();
        bundle.putString("idNews", newsId);
        bundle.putString("idEvento", idEvento);
        lanciaFragment(bundle);
    }
}
