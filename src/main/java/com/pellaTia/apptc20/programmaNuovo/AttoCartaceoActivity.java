/*
 * Shows a paper act in a full-screen WebView, with the speaker photo, speaker name and title taken
 * from the launching intent's extras. onCreate reads the event's main colour from shared
 * preferences and uses it for the close button. It wires the header and the close button, then
 * calls displayInfo before startVideo, which loads the intent's "urlBase" address. The header and
 * the close button share one click handler, which tells them apart by an integer tag. onPause
 * swaps the page for about:blank, so the loaded content is dropped whenever the screen leaves the
 * foreground.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.io.File;

/**
 * la class Mostra l'atto cartaceo
 *
 *
 */
public class AttoCartaceoActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Opened in onCreate under the app-wide preferences name; it is also used to resolve the
     * current event id.
     */
    private SharedPreferences prefs;
    private String idEvento;
    private int verdone;
    /**
     * Assigned only in startVideo; onPause relies on it having been set during onCreate.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atto_player_webview);
        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = StringUtils.getIdEvento(prefs);
        // Looks up the per-event colour first, then the app-wide "appMULTI" key, then the system
        // light background. For example, with event id "12" the first key read is
        // "com.pellaTia.apptc20.PRINCIPALE12".
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
        try {
            // The close button is searched inside the header view. If either lookup or
            // getActionBar() yields null, the NullPointerException skips the rest of this block,
            // including hiding the action bar.
            TextView close_btn = (TextView) findViewById(R.id.player_control_header).findViewById(R.id.player_close_btn);
            close_btn.setTextColor(verdone);
            close_btn.setOnClickListener(this);
            // onClick casts this tag to Integer, and 0 means close.
            close_btn.setTag(0);

            LinearLayout header = (LinearLayout) findViewById(R.id.player_control_header);
            // Tag 1 makes a tap anywhere on the header toggle the filler view.
            header.setTag(1);
            header.setOnClickListener(this);

            // nascondo la toolbar
            getActionBar().hide();
        } catch (NullPointerException e) {
            ContainerActivity.handleException(e);
        }
        // Runs even when the header setup above failed, so the speaker details and the page still
        // appear.
        displayInfo();
        startVideo(savedInstanceState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only logs a press on the player view.
        if(v.getId() == R.id.player && event.getAction() == MotionEvent.ACTION_DOWN){
            Log.i("WEBVIEW","TOUCH");
        }
        // Returning false leaves the event unconsumed, so the WebView still handles scrolling and
        // zooming itself.
        return false;
    }

    /**
     * Start video.
     *
     * @param savedInstanceState the saved instance state
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @SuppressWarnings("deprecation")
    private void startVideo(Bundle savedInstanceState) {
        web = (WebView) findViewById(R.id.player);

        WebSettings websettings = web.getSettings();
        websettings.setPluginState(WebSettings.PluginState.ON);
        websettings.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode makes the page open scaled to the screen
        // width.
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);
        // Pinch zoom stays enabled, while the on-screen zoom buttons are hidden just below.
        websettings.setBuiltInZoomControls(true);


        // disabilito i tasti di zoom
        websettings.setDisplayZoomControls(false);

        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        web.setWebViewClient(new WebViewClient());


        // Prio il base url dall'itent
        String urlBase = getIntent().getStringExtra("urlBase");

        web.loadUrl(urlBase);

        // Registered after loading, so taps go through onTouch, which never consumes them.
        web.setOnTouchListener(this);

    }

    private void displayInfo() {
        // Every value comes from the intent extras, and each section below is skipped when its
        // extra is absent.
        String urlFoto = getIntent().getStringExtra("urlFotoRel");
        String pathFoto = getIntent().getStringExtra("pathFotoRel");
        String relatore = getIntent().getStringExtra("relatore");
        String titolo = getIntent().getStringExtra("titolo");
        String useless = getIntent().getStringExtra("mp3");

        if (urlFoto != null) {
            // FileFinder runs with the local path and the remote URL as parameters, and the
            // resulting File arrives in onPostExecute.
            new FileFinder(AttoCartaceoActivity.this) {

                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    Log.i(this.getClass().toString(), "Inserimento immagine relatore");
                    // A null result leaves the speaker image view as it was.
                    if (result != null) {
                        Bitmap immagine = BitmapFactory.decodeFile(result.getAbsolutePath());
                        ImageView foto = (ImageView) findViewById(R.id.player_speaker_img);
                        foto.setImageBitmap(immagine);
                    }

                }
            }.execute(pathFoto, urlFoto);

        }
        if (relatore != null) {
            TextView relatori = (TextView) findViewById(R.id.player_speaker_nome);
            // fromHtml decodes the markup, and toString drops the styling spans, so only plain
            // text reaches the view.
            Spanned relatoriFormattate = Html.fromHtml(relatore);
            relatori.setText(relatoriFormattate.toString());
        }
        if (titolo != null) {
            TextView title = (TextView) findViewById(R.id.player_title);
            Spanned titoloFormattato = Html.fromHtml(titolo);
            title.setText(titoloFormattato.toString());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Loading a blank page drops the current content; it is not restored on resume.
        web.loadUrl("about:blank");
    }

    @Override
    public void onClick(View v) {
        // Tags other than 0 or 1 fall through the switch and do nothing.
        switch ((Integer) v.getTag()) {
            case 0:    //Chiudi
                finish();
                break;
            case 1:    //mostra/nasconde controlli
                showHideControl();
                break;
        }
    }

    /**
     * Switches between VISIBLE and INVISIBLE, so the filler keeps its layout space while hidden.
     */
    private void showHideControl() {
        if (findViewById(R.id.filler).getVisibility() == View.VISIBLE) findViewById(R.id.filler).setVisibility(View.INVISIBLE);
        else findViewById(R.id.filler).setVisibility(View.VISIBLE);
    }
}
