/*
 * Shows one exhibitor record, a DOM node handed in through setSchedaNode, as stacked label and
 * value text rows, then fetches that record's photo list in the background and adds one thumbnail
 * per image to a horizontal gallery. Fields are gathered into label, value and tag triples in a
 * fixed order, and only non-empty values are drawn. Web and description rows open the first link
 * found in their text, either in an in-app page or in an external viewer. Tapping a thumbnail
 * opens a photo pager through the host's OnRowSelectedListener, which onAttach requires. While
 * resumed, the fragment listens for section changes and pops the back stack to the exhibitor list.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class EspositoreDettaglioFragment extends BasicFragment implements
		SezioneCambiataListener {
	/**
	 * Host activity cast in onAttach; it is used to push the photo pager and the in-app web page.
	 */
	private OnRowSelectedListener mCallback;
	/**
	 * Must be set before onCreateView, which reads its child nodes straight away; a null node
	 * makes view creation throw.
	 */
	private Node schedaNode;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Base server address from resources, put in front of both the photo list query and every
	 * image path.
	 */
	private String DATA_URL;

	public EspositoreDettaglioFragment() {

	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		DATA_URL = getResources().getString(R.string.indirizzo);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.espositori_spec_layout, container, false);

		LinearLayout linear = (LinearLayout) view.findViewById(R.id.linear_layout);

		// Wraps the record's children so getDirectChild can look fields up by tag name; it is
		// final so the click listeners can reuse it to read the link-mode flags.
		final WauXMLDomParser parserScheda = new WauXMLDomParser(schedaNode.getChildNodes(), null, null, (String) null);
		// Each entry is {label, value, tag}, and the order of the adds below is the order of the
		// rows on screen.
		List<String[]> datiDaStampare = new ArrayList<String[]>();
		Node titoloNode = parserScheda.getDirectChild("_TITOLO");
		// The title gets a one-space label, so it is drawn under an empty grey header strip.
		if (titoloNode != null)
			datiDaStampare.add(new String[] { " ", titoloNode.getTextContent(), "_TITOLO" });

		//DESCRIZIONE
		Node desc = parserScheda.getDirectChild("_DESCRIZIONE");
		// An optional _V_LABEL_ node overrides the label; otherwise a string resource or a fixed
		// word is used, and the same pattern repeats for each field below.
		Node labelDesc = parserScheda.getDirectChild("_V_LABEL_DESCRIZIONE");
		if (desc != null)
			datiDaStampare.add(new String[] { labelDesc != null ? labelDesc.getTextContent() : getString(R.string.descrizione),
					desc.getTextContent(), "_DESCRIZIONE" });
		//PADIGLIONE
		Node padi = parserScheda.getDirectChild("_PADIGLIONE");
		Node labelPadi = parserScheda.getDirectChild("_V_LABEL_PADIGLIONE");
		if (padi != null)
			datiDaStampare.add(new String[] { labelPadi != null ? labelPadi.getTextContent() : "Stand",
					padi.getTextContent(), "_PADIGLIONE" });
		//WEB
		Node web = parserScheda.getDirectChild("_WEB");
		Node labelWeb = parserScheda.getDirectChild("_V_LABEL_WEB");
		if (web != null)
			datiDaStampare.add(new String[] { labelWeb != null ? labelWeb.getTextContent() : "Web",
					web.getTextContent(), "_WEB" });
		//EMAIL
		Node email = parserScheda.getDirectChild("_EMAIL");
		Node labelEmail = parserScheda.getDirectChild("_V_LABEL_EMAIL");
		if (email != null)
			datiDaStampare.add(new String[] { labelEmail != null ? labelEmail.getTextContent() : "Email",
					email.getTextContent(), "_EMAIL" });
		//TELEFONO
		Node tel = parserScheda.getDirectChild("_TELEFONO");
		Node labelTel = parserScheda.getDirectChild("_V_LABEL_TELEFONO");
		if (tel != null)
			datiDaStampare.add(new String[] { labelTel != null ? labelTel.getTextContent() : getString(R.string.telefono),
					tel.getTextContent(), "_TELEFONO" });

		//INDIRIZZO
		Node addr = parserScheda.getDirectChild("_INDIRIZZO");
		Node labelAddr = parserScheda.getDirectChild("_V_LABEL_INDIRIZZO");
		if (addr != null)
			datiDaStampare.add(new String[] { labelAddr != null ? labelAddr.getTextContent() : getString(R.string.address),
					addr.getTextContent(), "_INDIRIZZO" });

		//FAX
		Node fax = parserScheda.getDirectChild("_FAX");
		Node labelFax = parserScheda.getDirectChild("_V_LABEL_FAX");
		if (fax != null)
			datiDaStampare.add(new String[] { labelFax != null ? labelFax.getTextContent() : "Fax",
					fax.getTextContent(), "_FAX" });
		//STAND
		Node stand = parserScheda.getDirectChild("_STAND");
		Node labelStand = parserScheda.getDirectChild("_V_LABEL_STAND");
		// The stand row always uses the fixed label "Stand".
		if (stand != null)
			datiDaStampare.add(new String[] { "Stand",
					stand.getTextContent(), "_STAND" });

		// When _ID_SCHEDA is missing, the photo query is still sent with an empty id.
		String id_scheda = "";
		Node nodoId = parserScheda.getDirectChild("_ID_SCHEDA");
		if (nodoId != null)
			id_scheda = nodoId.getTextContent();

		int coloreNero = getResources().getColor(R.color.neretto);

		for (int i = 0; i < datiDaStampare.size(); i++) {
			final String value = datiDaStampare.get(i)[1];
			String label = datiDaStampare.get(i)[0];
			final String tag = datiDaStampare.get(i)[2];

			// Rows whose value is null or empty are skipped entirely, header included; for
			// example, an empty _FAX node produces no fax row.
			if (value != null && !"".equals(value)) {
				TextView desctext = new TextView(getActivity());

				// Newlines become <br> before HTML parsing, because fromHtml treats raw newlines
				// as plain whitespace and would join the lines.
				desctext.setText(Html.fromHtml(label.replace("\n", "<br>")));
				desctext.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.testo_medio));
				desctext.setTextColor(coloreNero);

				// Paddings are whole multiples of the display density value cast to int.
				int dp = (int) getResources().getDisplayMetrics().density;
				desctext.setPadding(5*dp, 2*dp, 2*dp, 2*dp);

				int colorGrigino = getResources().getColor(R.color.grigino);
				desctext.setBackgroundColor(colorGrigino);
				// Each header created in code gets a fresh generated id, so the dynamic views do
				// not share an id.
				desctext.setId(View.generateViewId());
				LayoutParams param = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				desctext.setLayoutParams(param);
				desctext.setTypeface(null, Typeface.BOLD);
				TextView valore = new TextView(getActivity());
				valore.setText(Html.fromHtml(value.replace("\n", "<br>")));
				valore.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.testo_grande));
				valore.setTextColor(coloreNero);
				valore.setPadding(5*dp, 10*dp, 5*dp, 10*dp);

				// For web and description rows, both the header and the value open the link; the
				// matching _F_LINK_ESTERNI_ flag picks in-app or external display.
				if (tag.equals("_WEB")){
					valore.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							apriLink(parserScheda, value, "_F_LINK_ESTERNI_WEB");

						}
					});

					desctext.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							apriLink(parserScheda, value, "_F_LINK_ESTERNI_WEB");

						}
					});
				}
				if (tag.equals("_DESCRIZIONE")){
					valore.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							apriLink(parserScheda, value, "_F_LINK_ESTERNI_DESCRIZIONE");

						}
					});

					desctext.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							apriLink(parserScheda, value, "_F_LINK_ESTERNI_DESCRIZIONE");

						}
					});
				}

				linear.addView(desctext);
				linear.addView(valore);
			}
		}

		// The gallery stays hidden until at least one image is added.
		final LinearLayout gallery = (LinearLayout) view.findViewById(R.id.gallerylayout);
		if (gallery!=null)
			gallery.setVisibility(View.GONE);
		// loads the exhibitor's photos into the gallery in the background
		new UrlConnectionTask<String>(getActivity()) {
			@Override
			protected String processResponse(InputStream Answer) {
				try {

					final WauXMLDomParser domParser = new WauXMLDomParser(
							Answer);
					// Collects the "Src" text of every "item" element; each one is an image path
					// relative to DATA_URL.
					final ArrayList<String> listaUrl = domParser
							.getAllChildsWithNameTagValue("item", "Src");
					Log.i("ELENCO", "dimensione " + listaUrl.size());
					// With no photos, the gallery is kept hidden; every view change in this method
					// is posted through runOnUiThread.
					if (listaUrl.size() == 0) {
						Activity container = getActivity();
						if (container != null) {
							container.runOnUiThread(new Runnable() {
								public void run() {
									gallery.setVisibility(View.GONE);
								}
							});

						}

					}
					for (int i = 0; i < listaUrl.size(); i++) {

						final String src = listaUrl.get(i);
						final int position = i;

						// getActivity can be null once the fragment is detached; in that case that
						// image is skipped.
						Activity container = getActivity();
						if (container != null) {
							// A progress spinner is added first as a placeholder and is swapped
							// for the image once its download finishes.
							final ProgressBar tmpProg = new ProgressBar(
									container);
							container.runOnUiThread(new Runnable() {
								public void run() {
									gallery.setVisibility(View.VISIBLE);
									gallery.addView(tmpProg);
								}
							});
							final ImageView tmp = new ImageView(
									getActivity());
							try {

								URL url;
								// The path is HTML-decoded before being joined to the base
								// address, so an escaped "&amp;" becomes "&".
								url = new URL(DATA_URL + Html.fromHtml(src));
								URLConnection conn = url
										.openConnection();
								Bitmap bmp = BitmapFactory
										.decodeStream(conn
												.getInputStream());
								// decodeStream gives null for data it cannot decode; the ImageView
								// is still added, but without a bitmap.
								if (bmp != null){
									tmp.setImageBitmap(bmp);

									tmp.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT));

									// Enforces a 50-pixel minimum per side; a 30x80 bitmap gets
									// height 50 and keeps its wrap_content width.
									if (bmp.getHeight() < 50)
										tmp.getLayoutParams().height = 50;
									if (bmp.getWidth() < 50)
										tmp.getLayoutParams().width = 50;
								}
								tmp.setAdjustViewBounds(true);
								tmp.setScaleType(ScaleType.CENTER_CROP);
								tmp.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// The pager receives the whole photo parser plus the
										// tapped index, so it can start on the same photo.
										PhotoPager2 foto = new PhotoPager2();
										foto.setParser(domParser);
										Bundle args = new Bundle();
										args.putString(
												"url",
												"espositori_foto.do?fun=getImg&_ID_ESPOSITORE=");
										args.putInt("position", position);
										foto.setArguments(args);

										mCallback
										.onFragmentItemSelected(
												foto,
												getId(),
												null);
									}
								});

								// Both posts go through the same UI queue in order, so the spinner
								// is already attached when it is removed here.
								container.runOnUiThread(new Runnable() {

									public void run() {
										gallery.removeView(tmpProg);
										gallery.addView(tmp);

									}
								});

							} catch (Exception e) {

								// A failure on one image is reported and the loop moves on to the
								// next one; that image's spinner stays in the gallery.
								ContainerActivity.handleException(e);
							}
						}
					}
				} catch (IllegalStateException e1) {
					ContainerActivity.handleException(e1);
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
				// notityError comes from UrlConnectionTask; on error, the gallery is hidden if
				// nothing was added, otherwise the default post-processing runs.
				if (notityError){
					if (gallery.getChildCount()==0)
						gallery.setVisibility(View.GONE);
				}else	
					super.onPostExecute(result);

			}
		}.execute(DATA_URL
				+ "model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=getAll&_ID_SCHEDA="
				+ id_scheda);



		// This is an exact class match, so subclasses of ContainerActivity are not included.
		if (getActivity().getClass().equals(ContainerActivity.class)){
			ContainerActivity containerActivity = (ContainerActivity) getActivity();
			if (containerActivity.isMenuFromBottom()){
				HorizontalScrollView photoGallery = (HorizontalScrollView) view.findViewById(R.id.photogallery);
				// A bottom padding equal to the bottom menu's height keeps the gallery clear of
				// that menu.
				int paddingBottom = getActivity().getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu);
				photoGallery.setPadding(10, 10, 10, paddingBottom);
			}

		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with removal in onPause, so section changes are only handled
		// while the fragment is visible.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
		.addListener(this);
	}


	private void apriLink(WauXMLDomParser parser, String value, String linkTag) {

		// Only the first extracted link is used; if the text holds no link, the tap does nothing.
		List<String> links = LinkExtractor.extractLinks(value);
		if (links.size() > 0){
			String link = links.toArray(new String[]{})[0];
			if (!link.toLowerCase().startsWith("http"))
				link = "http://" + link;

			Node infoLinkWeb = parser.getDirectChild(linkTag);
			// Only a flag equal to "0" opens the link in the app; a missing flag or any other
			// value hands it to an external viewer through ACTION_VIEW.
			if (infoLinkWeb != null && "0".equals(infoLinkWeb.getTextContent())){
				WebPageFragment webPage = new WebPageFragment(link);
				mCallback.onFragmentItemSelected(
						webPage, getId(), null);                        	
			}else{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(link));
				startActivity(i);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
		.removeListener(this);
	}

	@Override
	public void onSezioneCambiata(
			Sezione.TipoSezione sezione) {

		try {
			// Pops back to the entry named after EspositoriListaFragment; flag 0 keeps that entry
			// on the stack.
			getActivity().getFragmentManager().popBackStack(EspositoriListaFragment.class.getName(), 0);

		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}

	}

	/**
	 * Must be called before the fragment's view is created.
	 */
	public void setSchedaNode(Node scheda) {
		schedaNode = scheda;

	}

	public Node getSchedaNode(){
		return schedaNode;
	}


}
