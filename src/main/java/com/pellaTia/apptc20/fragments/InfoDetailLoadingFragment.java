/*
 * Finds one information entry by id in the locally found "INFORMAZIONI" data and prepares the
 * fragment that should show it. prepara starts a FileFinder. Its callback locates the entry with
 * getItemParser and reads the entry's _TIPO. It then either downloads a photo list in
 * apriSlideFoto or asks GestoreClickListaMultiEvento for a fragment. Both paths report only
 * through newFrag and isPDF: condition succeeds once newFrag is non-null, riuscita then opens it
 * (or, for a PDF, only stores a preference), and fallimento shows a toast except for PDFs.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class InfoDetailLoadingFragment extends LoadingFragment {

	Fragment newFrag;

	/**
	 * Must be set before prepara runs, because getItemParser calls equals on it.
	 */
	String idInfo;

	public void setIdInfo(final String idInfo) {
		this.idInfo = idInfo;
	}

	private MenuDinamicoSceltaSelezionata onSceltaSelezionata;

	public void setOnSceltaSelezionata(final MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
		this.onSceltaSelezionata = onSceltaSelezionata;
	}

	@Override
	protected void faiQuandoNonVaBene() {
	}

	@Override
	protected boolean condition() {
		// Stays false when the lookup fails, since each failure in the callbacks leaves newFrag
		// null.
		return newFrag != null;
	}

	@Override
	protected void fallimento() {
		if (!isPDF) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.dati_non_pronti), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void riuscita() {
		if (!isPDF) {
			onSceltaSelezionata.onSceltoFrammento(newFrag, null);
		} else {

			SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
					Context.MODE_PRIVATE);

			// For a PDF the fragment is not passed to onSceltaSelezionata; only this flag is
			// stored, written synchronously through commit.
			prefs.edit().putBoolean("openBottomPanel", true).commit();
		}
	}

	@Override
	protected void prepara() {
		super.prepara();

		// Reset on each run so that an earlier PDF result does not suppress the toast or the
		// normal opening.
		isPDF = false;

		new FileFinder(this.getActivity()) {

			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				try {

					// A null file, or an id that is not found (getItemParser returns null), makes
					// a later call throw. The catch below absorbs it and leaves newFrag null.
					WauXMLDomParser parser = getItemParser(new WauXMLDomParser(new FileInputStream(file)), idInfo);

					String type = parser.getDirectChild("_TIPO").getTextContent();

					if ("FOTO".equals(type)) {
						apriSlideFoto(parser);
					} else {
						if ("PDF".equals(type)) {
							isPDF = true;
						}
						newFrag = GestoreClickListaMultiEvento.getFragmentToOpen(type, parser, context, null,
								idInfo);

						if (newFrag instanceof MULTIListaFragment) {
							((MULTIListaFragment) newFrag).setInfoEvento(true);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}.execute("INFORMAZIONI");

	}

	private void apriSlideFoto(final WauXMLDomParser parser) {

		// FotoURL text may contain HTML entities, so it is decoded before being appended to the
		// base address.
		final String path = Html.fromHtml(parser.getDirectChild("FotoURL").getTextContent()).toString();

		String url = getActivity().getResources().getString(R.string.indirizzo) + path;

		new UrlConnectionTask<String>(getActivity()) {

			@Override
			protected String processResponse(InputStream bodyStream) {

				try {
					WauXMLDomParser parserTot = new WauXMLDomParser(bodyStream);

					PhotoPager2 frag = new PhotoPager2();
					frag.setParser(parserTot);

					Bundle b = new Bundle();
					b.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
					b.putInt("position", 0);
					frag.setArguments(b);

					// Setting newFrag here is what lets condition succeed for photo entries; a
					// parse error leaves it null.
					newFrag = frag;

				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				return null;
			}
		}.execute(url);

	}

	/**
	 * Depth-first search: each item's Id child is compared first, then its nested item children
	 * are searched recursively, so the first match in document order wins. Example: with items A
	 * (Id 1, child B with Id 5) and C (Id 5), searching for 5 returns B. Returns null when nothing
	 * matches.
	 */
	public static WauXMLDomParser getItemParser(final WauXMLDomParser parser, final String idTrovato)
			throws ParserConfigurationException, SAXException, IOException {

		for (int i = 0; i < parser.getItemsLength(); i++) {
			Node item = parser.getItem(parser.getItemIdByIndex(i));
			if (idTrovato.equals(parser.getChildWithName(item, "Id").getTextContent())) {
				// The result wraps the match's child nodes, so getDirectChild can read fields such
				// as _TIPO directly.
				return new WauXMLDomParser(item.getChildNodes(), null, null, (String) null);
			}

			WauXMLDomParser itemParser = getItemParser(new WauXMLDomParser(parser.getAllChildsWithName(item, "item"),
					null, null, (String) null), idTrovato);
			if (itemParser != null) {
				return itemParser;
			}

		}
		return null;

	}
}
