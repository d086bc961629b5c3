/*
 * Shows a list of exhibitor records as a bookcase grid, where each cell shows a cover image when
 * one can be loaded and otherwise the title on a coloured background. onResume rebuilds the
 * adapter from schedeList, which must be set beforehand with setSchedeList, and reads its colours
 * from per-event SharedPreferences keys. Covers are cached in memory by path, and missing ones are
 * fetched through OnlineFinder into the app's files directory. A tap opens the exhibitor detail, a
 * web page or an external link, or, after setVediFoto(true), the photo gallery for that record.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import customViews.BookCaseView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EspositoriBookCaseFragment extends Fragment {

	protected OnRowSelectedListener mCallback;
	private NodeList schedeList;
	/**
	 * When true, taps open the photo gallery instead of the record's detail or link.
	 */
	private boolean vediFoto = false;
	/**
	 * Cover cache keyed by path; a null value records a failed decode, so the title is shown
	 * without another download. It is only created when null, so it survives repeated onResume
	 * calls.
	 */
	private HashMap<String, Bitmap> copertine;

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.espositori_schede_gridview, container,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", 0);
		String idEvento = prefs
				.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// The multi-event id is mapped to "0" for the colour key suffix.
		if ("appMULTI".equals(idEvento))
			idEvento = "0";

		// Lookup falls back in three steps: for idEvento "12", it reads SFONDO12, then
		// SFONDOappMULTI, then the platform light background; the text colour below follows the
		// same chain.
		final int coloreSfondo = prefs.getInt(
				"com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt(
						"com.pellaTia.apptc20.SFONDOappMULTI",
						getActivity().getResources().getColor(
								android.R.color.background_light)));
		final int coloreTesto = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs
						.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
								getActivity().getResources().getColor(
										android.R.color.background_light)));

		// Without a list set through setSchedeList, no adapter or click handler is attached.
		if (schedeList != null) {
			final WauXMLDomParser parser = new WauXMLDomParser(schedeList,
					null, null, (String) null);

			// Tells the base adapter to bind the _TITOLO text into the title view.
			HashMap<Integer, String> layoutElementsNode2ParserTagNameMap = new HashMap<Integer, String>();
			layoutElementsNode2ParserTagNameMap.put(
					R.id.espositori_scheda_title, "_TITOLO");

			if (copertine == null)
				copertine = new HashMap<String, Bitmap>();

			WauXMLAdapter mAdapter = new WauXMLAdapter(getActivity(),
					R.layout.espositori_scheda_item_layout,
					layoutElementsNode2ParserTagNameMap, parser) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup group) {

					View v = super.getView(position, convertView, group);

					final TextView title = (TextView) v
							.findViewById(R.id.espositori_scheda_title);
					title.setTextColor(coloreTesto);
					final ImageView image = (ImageView) v
							.findViewById(R.id.espositori_scheda_copertina);
					// The cover path is stored as the image's tag, so an asynchronous load can
					// tell whether a recycled cell now shows another record.
					final Node copertina = parser.getChildWithName(parser
							.getItem(parser.getItemIdByIndex(position)), "Src");
					image.setTag(copertina != null ? copertina.getTextContent() : null);

					final Node titolo = parser.getChildWithName(parser
							.getItem(parser.getItemIdByIndex(position)),
							"_TITOLO");
					// getTextContent is called on the title node directly, so every record needs a
					// _TITOLO child.
					title.setText(Html.fromHtml(titolo.getTextContent())
							.toString());
					if (copertina != null) {
						final String urlImage = copertina.getTextContent();
						// A cached bitmap shows the image, and a cached null shows the title.
						if (copertine.containsKey(urlImage)) {
							Bitmap tmp = copertine.get(urlImage);
							if (copertine.get(urlImage) != null)
								popolaImmagine(title, image, tmp);
							else
								popolaTesto(coloreSfondo, title, image, titolo);
						} else if (!isInsideFolder(getContext().getFilesDir(),
								new File(getContext().getFilesDir().getAbsolutePath()
										+ File.separator + urlImage))) {
							// A path that resolves outside the files directory, for example one
							// containing "../", is never fetched and only the title is shown.
							popolaTesto(coloreSfondo, title, image, titolo);
						} else {
							// Downloads or reuses the local copy. The first argument is the local
							// path, and the second is the server URL with the HTML-decoded name.
							// Because views are recycled, the result is only shown if the cell
							// is still bound to the same cover.
							popolaTesto(coloreSfondo, title, image, titolo);
							new OnlineFinder(getContext()){
								@Override
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									if (result!=null){
										Bitmap tmp = BitmapFactory
												.decodeFile(result.getAbsolutePath());
										// The result is cached even when decoding gives null, so
										// later binds of the same path skip the download.
										copertine.put(urlImage, tmp);
										if (!urlImage.equals(image.getTag()))
											return;
										if (tmp != null)
											popolaImmagine(title, image, tmp);
										else
											popolaTesto(coloreSfondo, title, image,
													titolo);
									}
								}
							}
							.execute(getContext().getFilesDir().getAbsolutePath() + File.separator +
									urlImage, getActivity().getResources().getString(R.string.indirizzo)
									+ Html.fromHtml(urlImage));
						}
					} else {
						popolaTesto(coloreSfondo, title, image, titolo);
					}

					return v;
				}

				@Override
				public boolean isEnabled(int position) {
					// A cell is disabled when _F_SOLO_LOCANDINA equals "1"; if the flag is
					// missing, the cell stays enabled.
					Node onlyLocandina = parser.getChildWithName(
							parser.getItem(parser.getItemIdByIndex(position)),
							"_F_SOLO_LOCANDINA");
					boolean isSoloLocandina = onlyLocandina != null ? "1"
							.equals(onlyLocandina.getTextContent()) : false;
					return super.isEnabled(position) && !isSoloLocandina;
				}

				public void popolaTesto(int coloreSfondo, TextView title,
						ImageView image, final Node titolo) {
					title.setVisibility(View.VISIBLE);
					title.setBackgroundColor(coloreSfondo);
					title.setText(Html.fromHtml(titolo.getTextContent())
							.toString());
					image.setVisibility(View.GONE);
				}

				public void popolaImmagine(TextView title, ImageView image,
						Bitmap tmp) {
					image.setVisibility(View.VISIBLE);
					image.setImageBitmap(tmp);
					title.setVisibility(View.GONE);
				}

			};
			((BookCaseView) getView().findViewById(
					R.id.espositori_bookcase_view)).setAdapter(mAdapter);

			((BookCaseView) getView().findViewById(
					R.id.espositori_bookcase_view))
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The click handler reads records from schedeList by the clicked
							// position.
							if (!vediFoto) {
								Node onlyLocandina = parser.getChildWithName(
										schedeList.item(position),
										"_F_SOLO_LOCANDINA");
								boolean isSoloLocandina = onlyLocandina != null ? "1"
										.equals(onlyLocandina.getTextContent())
										: false;
								if (!isSoloLocandina) {
									Node infoDesc = parser.getChildWithName(
											schedeList.item(position),
											"_DESCRIZIONE");
									String Descrizione = "";
									if (infoDesc != null)
										Descrizione = infoDesc.getTextContent();
									BasicFragment tmp = null;

									Node infoLink = parser.getChildWithName(
											schedeList.item(position),
											"_F_LINK_ESTERNI_DESCRIZIONE");
									String linkEsterni = null;
									if (infoLink != null)
										linkEsterni = infoLink.getTextContent();

									// A description starting with "http", in any case, is treated
									// as a URL: a link flag that is present and not "0" opens it
									// externally, while a missing flag or "0" opens it in the app.
									if (Descrizione.toUpperCase().startsWith(
											"http".toUpperCase())) {
										if (linkEsterni != null
												&& !"0".equals(linkEsterni)) {
											Intent i = new Intent(
													Intent.ACTION_VIEW);
											i.setData(Uri
													.parse(Descrizione));
											startActivity(i);
											return;
										} else {
											tmp = new WebPageFragment(
													Descrizione, true);
										}
									} else {
										// Any other description opens the full detail fragment for
										// this record node.
										tmp = new EspositoreDettaglioFragment();
										((EspositoreDettaglioFragment) tmp)
												.setSchedaNode(schedeList
														.item(position));
									}
									// Logs the view with the record id and event id; the cast
									// requires the host to be a TecnoConferenceActivity.
									String idEvento = getActivity()
											.getSharedPreferences(
													"com.pellaTia.apptc20", 0)
											.getString(
													"com.pellaTia.apptc20.ID_EVENTO",
													"");
									Node infoIdScheda = parser.getChildWithName(
											schedeList.item(position), "_ID_SCHEDA");
									String idScheda = infoIdScheda != null ? infoIdScheda
											.getTextContent() : "";
									((TecnoConferenceActivity) getActivity())
											.logEvent(idScheda, idEvento,
													"ESPOSITORE", 1);
									mCallback.onFragmentItemSelected(tmp,
											getId(), null);
								}
							} else {
								Intent intent_foto = new Intent(getActivity(),
										PhotoGalleryActivity.class);
								// The gallery's roll id is the text of the record's first
								// attribute, and "E" is passed as its type.
								intent_foto.putExtra("idRoll", schedeList.item(position)
										.getAttributes().item(0).getTextContent());
								intent_foto.putExtra("tipo", "E");
								startActivity(intent_foto);
							}

						}
					});
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the appended separator stops "/files2"
	 * from matching "/files"; an IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The Boolean is unboxed on assignment, so passing null throws.
	 */
	public void setVediFoto(Boolean b) {
		vediFoto = b;

	}

}
