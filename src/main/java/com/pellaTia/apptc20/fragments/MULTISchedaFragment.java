/*
 * Shows a detail card: an HTML-decoded title, HTML content in a WebView, and a horizontal gallery
 * of images listed in XML fetched from the base address plus the "url" argument. The background
 * task parses the "Src" values and downloads each image in turn, posting a progress placeholder
 * and then the image to the UI thread. Tapping an image opens PhotoPager2 with the same parser and
 * that image's index. A change to the INFORMAZIONI section closes the card.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MULTISchedaFragment extends BasicFragment implements SezioneCambiataListener {

	/**
	 * Host listener captured in onAttach and used when an image is tapped.
	 */
	private OnRowSelectedListener mCallback;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the host that lacks the interface.
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View result = inflater.inflate(R.layout.scheda_dettaglio_layout, container,
				false);

		Bundle bUnd = getArguments();
		// The argument is a relative path; fromHtml decodes entities such as &amp; before the
		// string is used as a URL.
		final String url = Html.fromHtml(getResources().getString(R.string.indirizzo) + bUnd.getString("url")).toString();


		final TextView titolo = (TextView) result.findViewById(R.id.scheda_titolo);
		Spanned title = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(bUnd.getString("Titolo", "")));
		// An empty title hides the title view.
		if (title.length() == 0)
			titolo.setVisibility(View.GONE);
		else
			titolo.setText(title);


		final WebView scheda = (WebView) result.findViewById(R.id.scheda_descrizione);
		final String testo = WauXMLDomParser.escapePredefinedEntities(bUnd.getString("Contenuto", ""));
		// Empty content hides the WebView; otherwise the content is wrapped in a minimal HTML
		// page.
		if (testo.equals(""))
			scheda.setVisibility(View.GONE);
		else
			scheda.loadDataWithBaseURL(null, "<html><body>" + testo + "</body></html>", "text/html", "UTF-8", null);

		// GESTIONE FOTO

		final LinearLayout topLinearLayout = (LinearLayout) result.findViewById(R.id.gallerylayout);

		// processResponse does all gallery work and always returns null.
		new UrlConnectionTask<String>(getActivity()) {

			@Override
			protected String processResponse(InputStream connectionInputStream) {
				try {
					final WauXMLDomParser domParser = new WauXMLDomParser(connectionInputStream);

					// Collects the "Src" value of each "item" element, in document order.
					ArrayList<String> paths = domParser.getAllChildsWithNameTagValue("item", "Src");
					for (int i = 0; i < paths.size(); i++) {
						final String path = Html.fromHtml(paths.get(i)).toString();
						// Checked on each loop because the fragment may be detached during
						// downloads; an image is skipped when the activity is gone.
						Activity a = getActivity();
						if (a != null) {
							// Final copy of the index so the click listener can pass the tapped
							// position.
							final int tmpi = i;
							final ProgressBar tmpProg = new ProgressBar(a);
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									topLinearLayout.addView(tmpProg);
									// The gallery is shown once the first placeholder is added.
									if (result.findViewById(R.id.photogallery).getVisibility() != View.VISIBLE)
										result.findViewById(R.id.photogallery).setVisibility(View.VISIBLE);
								}
							});

							final ImageView imView = new ImageView(getActivity());

							try {
								// Built like the page URL: base address plus decoded path, then
								// decoded again by fromHtml.
								URL urlImage = new URL(Html.fromHtml(getResources().getString(R.string.indirizzo) + path).toString());
								InputStream inStream = urlImage.openConnection().getInputStream();
								imView.setImageBitmap(BitmapFactory.decodeStream(inStream));
								imView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								imView.setAdjustViewBounds(true);
								imView.setScaleType(ImageView.ScaleType.FIT_XY);

								// The pager gets the whole parser and the tapped index, so it can
								// start at that photo.
								imView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										PhotoPager2 photoPager = new PhotoPager2();
										photoPager.setParser(domParser);
										Bundle args = new Bundle();
										args.putString("url", path);
										args.putInt("position", tmpi);
										photoPager.setArguments(args);

										mCallback.onFragmentItemSelected(photoPager, getId(), null);
									}
								});

								// Swaps the placeholder for the finished image on the UI thread.
								a.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										topLinearLayout.removeView(tmpProg);
										topLinearLayout.addView(imView);
									}
								});
							} catch (MalformedURLException e) {
								ContainerActivity.handleException(e);
							} catch (IOException e) {
								ContainerActivity.handleException(e);
							}
						}
					}
				} catch (IllegalStateException e) {
					// A parse or connection failure ends the gallery with the images added so far.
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
				// On a flagged error the gallery layout is hidden only if nothing was added; super
				// is skipped in that case.
				if (notityError) {
					if (topLinearLayout.getChildCount() == 0) {
						topLinearLayout.setVisibility(View.GONE);
					}
				} else {
					super.onPostExecute(result);
				}
			}

		}.execute(url);

		// fine gallery

		// se il menu è in calce all'activity la gallery riceve in basso un
		// padding pari all'altezza del menu
		if (getActivity().getClass().equals(ContainerActivity.class))
			if (((ContainerActivity) getActivity()).isMenuFromBottom()) {
				HorizontalScrollView gallery = (HorizontalScrollView) result.findViewById(R.id.photogallery);
				// Bottom padding equals the menu height; the other sides get a fixed 10 pixels.
				gallery.setPadding(10, 10, 10, getActivity().getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu));
			}

		return result;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione t) {
		// Returns to the previous screen when the info section changes.
		if (t == Sezione.TipoSezione.INFORMAZIONI) {
			try {
				getActivity().onBackPressed();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listens for section changes only while resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}
}
