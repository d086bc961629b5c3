/*
 * Shows the details of one place from the string array in the "info" argument and loads a
 * horizontal gallery of its photos. onCreateView fills the title, address, HTML description,
 * phone, web and email views from indices 0 to 5, hiding each one whose text is empty. When the
 * web text is tapped, index 8 decides whether the link opens in the app or through an external
 * viewer. A UrlConnectionTask fetches an XML list from the base address plus "FotoURL", then
 * downloads each listed image and posts the view changes to the UI thread. Photo and web taps hand
 * fragments to the host's OnRowSelectedListener. The fragment also listens for section changes
 * between onResume and onPause.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.LinkExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class LuoghiSpecificaFragment extends BasicFragment implements SezioneCambiataListener {
    private OnRowSelectedListener mCallback;
    /**
     * Captured at creation and restored on each resume, so returning through the back stack shows
     * the title that was current when this fragment was created.
     */
    private String actionbarTitle;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is read before super.onCreate, so the host activity must already have an
        // action bar at this point.
        actionbarTitle = (String) getActivity().getActionBar().getTitle();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(actionbarTitle);
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.luoghi_spec_layout, container, false);
        Bundle arg = getArguments();
        // Array layout: 0 title, 1 address, 2 HTML description, 3 phone, 4 web text, 5 email, and
        // 8 link mode, which is read only on a web tap. A null slot is treated like an empty
        // string.
        final String[] info = arg.getStringArray("info");

        TextView tt = (TextView) v.findViewById(R.id.luogo_titolo);
        String title = info[0] != null ? info[0] : "";
        // Text is escaped by escapePredefinedEntities and then rendered with fromHtml. The view is
        // hidden based on the rendered length, not the raw string.
        Spanned ssTitle = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(title));
        if (ssTitle.length() == 0)
            tt.setVisibility(View.GONE);
        else
            tt.setText(ssTitle);

        TextView tv = (TextView) v.findViewById(R.id.luogo_indirizzo);
        String address = info[1] != null ? info[1] : "";
        Spanned ssAddress = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(address));
        if (ssAddress.length() == 0)
            tv.setVisibility(View.GONE);
        else
            tv.setText(ssAddress);

        WebView wv = (WebView) v.findViewById(R.id.luogo_descrizione);

        String htmlString = info[2] != null ? info[2] : "";
        htmlString = WauXMLDomParser.escapePredefinedEntities(htmlString);
        // The description is wrapped in html and body tags and loaded with a null base URL. It is
        // hidden only when the escaped string is exactly empty.
        if (htmlString.equals(""))
            wv.setVisibility(View.GONE);
        else
            wv.loadDataWithBaseURL(null, "<html><body>" + htmlString + "</body></html>", "text/html", "UTF-8", null);

        TextView tvTel = (TextView) v.findViewById(R.id.luogo_telefono);
        String phone = info[3] != null ? info[3] : "";
        phone = WauXMLDomParser.escapePredefinedEntities(phone);
        Spanned ssPhone = Html.fromHtml(phone);
        // Concatenating the Spanned with "Tel : " turns it into a plain String, so any styling is
        // lost and only the characters remain.
        if (phone.equals("") || info[3] == null)
            tvTel.setVisibility(View.GONE);
        else
            tvTel.setText("Tel : " + ssPhone);

        TextView tvWeb = (TextView) v.findViewById(R.id.luogo_web);
        // The unescaped text is kept for link extraction, while the escaped copy is used only for
        // display.
        final String webText = info[4] != null ? info[4] : "";
        String webTextLocal = WauXMLDomParser.escapePredefinedEntities(webText);
        if (webTextLocal.equals(""))
            tvWeb.setVisibility(View.GONE);
        else {
            tvWeb.setText("Web : " + Html.fromHtml(webTextLocal));

            tvWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List<String> linksList = LinkExtractor
                            .extractLinks(webText);
                    String[] arrayLinks = linksList.toArray(new String[0]);
                    // Takes the first extracted link. If the text contains no recognizable link,
                    // the tap does nothing.
                    if (arrayLinks.length == 0)
                        return;
                    String link = arrayLinks[0];

                    if (!link.toLowerCase().startsWith("http"))
                        link = "http://" + link;
                    // The value "0" opens the link inside the app through a WebPageFragment. Any
                    // other value, including null, sends an ACTION_VIEW intent.
                    if ("0".equals(info[8])) {
                        WebPageFragment fh = new WebPageFragment(link);
                        mCallback.onFragmentItemSelected(fh, getId(), null);
                    } else {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(intent);
                    }
                }
            });
        }

        TextView tvMail = (TextView) v.findViewById(R.id.luogo_email);
        String mail = info[5] != null ? info[5] : "";
        mail = WauXMLDomParser.escapePredefinedEntities(mail);
        Spanned ssMail = Html.fromHtml(mail);
        // Handled the same way as the phone number, with an "Email : " prefix.
        if (mail.equals("") || info[5] == null)
            tvMail.setVisibility(View.GONE);
        else
            tvMail.setText("Email : " + ssMail);

        final LinearLayout topLinearLayout = (LinearLayout) v
                .findViewById(R.id.gallerylayout);

        // Every view change inside processResponse goes through runOnUiThread. The task's own
        // return value is unused, because processResponse always returns null.
        new UrlConnectionTask<String>(getActivity()) {
            @Override
            protected String processResponse(InputStream is) {
                // The activity is captured once for posting to the UI thread, while image views
                // and resources use getActivity() again inside the loop.
                Activity activity = getActivity();
                try {
                    final WauXMLDomParser domParser = new WauXMLDomParser(is);
                    ArrayList<String> allChildsWithNameTagValue = domParser.getAllChildsWithNameTagValue("item", "Src");
                    // With no item/Src entries, the gallery layout is hidden. The view is also
                    // looked up again by id and hidden if it is found.
                    if (allChildsWithNameTagValue.size() == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topLinearLayout.setVisibility(View.GONE);
                                View gallery = v.findViewById(R.id.gallerylayout);
                                if (gallery != null)
                                    gallery.setVisibility(View.GONE);
                            }
                        });

                    }
                    // Images load one after another. For each one, a spinner is posted first, then
                    // the image is fetched from the base address plus the HTML-decoded Src. The
                    // spinner is then replaced by the image, or by an error text if the fetch
                    // fails.
                    for (int i = 0; i < allChildsWithNameTagValue.size(); i++) {
                        if (activity != null) {
                                final ProgressBar tmpProg = new ProgressBar(
                                        activity);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        topLinearLayout
                                                .addView(tmpProg);
                                    }
                                });

                                final ImageView immagine = new ImageView(
                                        getActivity());
                                try {
                                    InputStream in = new URL(getActivity().getResources().getString(R.string.indirizzo)
                                            + android.text.Html.fromHtml(allChildsWithNameTagValue.get(i).toString()))
                                            .openConnection()
                                            .getInputStream();
                                    Bitmap b = BitmapFactory.decodeStream(in);
                                    immagine.setImageBitmap(b);
                                    immagine.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                    // Calcolo come scl px in dp per l'altezza
                                    float scl = getActivity().getResources()
                                            .getDisplayMetrics().density;
                                    // Converts 100 dp to pixels with rounding. For example,
                                    // density 2.0 gives 200.5, which becomes 200 px; density 1.5
                                    // gives 150.5, which becomes 150 px.
                                    int pad = (int) (100 * scl + 0.5f);
                                    immagine.setMaxHeight(pad);
                                    immagine.setAdjustViewBounds(true);
                                    immagine.setScaleType(ImageView.ScaleType.FIT_START);
                                    // The tapped image's index goes to PhotoPager2 together with
                                    // the same parser and the fixed URL prefix, so the pager
                                    // starts at that image.
                                    final int position = i;
                                    immagine.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            PhotoPager2 ph = new PhotoPager2();
                                            ph.setParser(domParser);
                                            Bundle whatClass = new Bundle();
                                            whatClass.putString("url", "luoghi_foto.do?fun=getImg&Id=");
                                            whatClass.putInt("position", position);
                                            ph.setArguments(whatClass);
                                            mCallback.onFragmentItemSelected(ph, LuoghiSpecificaFragment.this.getId(), null);
                                        }
                                    });
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topLinearLayout
                                                    .removeView(tmpProg);
                                            topLinearLayout
                                                    .addView(immagine);
                                        }
                                    });

                                } catch (Exception e) {
                                    // A failed image is reported and replaced by an error text,
                                    // and the loop continues with the next item.
                                    ContainerActivity.handleException(e);
                                    final Activity errActivity = activity;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topLinearLayout.removeView(tmpProg);
                                            TextView txtError = new TextView(errActivity);
                                            txtError.setText(R.string.errore_caricamento_immagine);
                                            topLinearLayout.addView(txtError);
                                        }
                                    });
                                }
                        }
                    }
                } catch (IllegalStateException e) {
                    // A parse or stream failure ends the loop; images already added stay on
                    // screen.
                    ContainerActivity.handleException(e);
                } catch (IOException e) {
                    ContainerActivity.handleException(e);
                } catch (ParserConfigurationException e) {
                    ContainerActivity.handleException(e);
                } catch (SAXException e) {
                    ContainerActivity.handleException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // When notityError is set and nothing was added to the gallery, the empty gallery
                // is hidden. Otherwise the base class handles the result.
                if (notityError) {
                    if (topLinearLayout.getChildCount() == 0)
                        topLinearLayout.setVisibility(View.GONE);
                } else
                    super.onPostExecute(result);
            }

        }.execute(getActivity().getResources().getString(R.string.indirizzo) + android.text.Html.fromHtml(getArguments().getString(
                "FotoURL")).toString());

        // The check uses exact class equality, so only ContainerActivity itself with a bottom menu
        // gets the extra bottom padding, sized by altezza_totale_menu.
        if (getActivity().getClass().equals(ContainerActivity.class) && ((ContainerActivity) getActivity()).isMenuFromBottom()) {
            final HorizontalScrollView photogallery = (HorizontalScrollView) v.findViewById(R.id.photogallery);
            photogallery.setPadding(10, 10, 10, (int) getActivity().getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu));
        }

        return v;
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {
        // Choosing the LUOGHI section pops the back stack to the list fragment's entry, keeping
        // that entry on the stack; any failure is passed to ContainerActivity.handleException.
        if (sezione == Sezione.TipoSezione.LUOGHI) {
            try {
                getActivity().getFragmentManager().popBackStack(LuoghiListaFragment.class.getName(), 0);
            } catch (Exception ex) {
                ContainerActivity.handleException(ex);
            }
        }

    }

}
