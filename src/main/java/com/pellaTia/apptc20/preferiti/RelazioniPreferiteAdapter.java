/*
 * Turns parsed XML items into list rows for relations. Each row gets a speaker photo loaded
 * asynchronously, a favourite star bound to GestoreRelazioniPreferite, and two icons switched by
 * the item's child nodes. The star's checked colour is a per-event integer read once from the main
 * preferences at construction. getView first lets the parent fill the mapped text and images and
 * then adds these parts, so the row layout must contain R.id.icona_attionline and
 * R.id.icona_abstract. Item ids come from reading the parser's item id in base 36.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RelazioniPreferiteAdapter extends WauXMLAdapter{

	private final IGestorePreferiti gestoreRelazioniPreferite;
	private SharedPreferences prefs;
	private int verdone;

	public RelazioniPreferiteAdapter(Context context, int rowViewResourceId,
			HashMap<Integer, String> textMapping,
			HashMap<Integer, String> imageMapping, String idEvento,
			WauXMLDomParser waDomParser) throws ParserConfigurationException, SAXException, IOException {
		// Delegates with no unique-item keys, no padding and no header divider.
		this(context, rowViewResourceId, textMapping, imageMapping, idEvento, waDomParser, null, null, false);
	}

	public RelazioniPreferiteAdapter(Context context, int rowViewResourceId,
			HashMap<Integer, String> textMapping,
			HashMap<Integer, String> imageMapping, String idEvento,
			WauXMLDomParser waDomParser, String[] itemUnique,
			Integer padding, boolean isHeaderDivider) throws ParserConfigurationException, SAXException, IOException {
		super(context, rowViewResourceId, textMapping, imageMapping, idEvento,
				waDomParser, itemUnique, padding, isHeaderDivider);

		nullText = true;

		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvent = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The key suffix is "0" for the event id "appMULTI" and the event id itself otherwise,
		// e.g. event "42" reads "com.pellaTia.apptc20.PRINCIPALE42". If that key is missing, the
		// appMULTI key is read, and after that the platform light background colour is used.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + ("appMULTI".equals(idEvent) ? "0" : idEvent), prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));

		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
	}

	/**
	 * Only swaps the parser field used by getView and getItemId; no list refresh is triggered
	 * here.
	 */
	public void setParser(WauXMLDomParser waDomParser) {
		domParser = waDomParser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		String idRelazioneOld = getItemAttributeValue(position, "_ID_RELAZIONE_OLD");
		// Left-pads with zeros to at least four characters, so "7" becomes "0007", and longer ids
		// stay unchanged.
		while (idRelazioneOld.length() < 4) {
			idRelazioneOld="0"+idRelazioneOld;
		}
		Node item = (Node) getItem(position);
		if(item != null) {
			Node urlNode = getParser().getChildWithName(item, "URL");
			String url = " ";
			if(urlNode!=null)
				url = urlNode.getTextContent();
			String nome = getItemAttributeValue(position, "_V_NOME");
			String cognome = getItemAttributeValue(position, "_V_COGNOME");
			String imgName = "img_" + nome + cognome;
			// The photo path is files dir / event id / img_ followed by nome and cognome joined,
			// e.g. "Anna" and "Rossi" give img_AnnaRossi.
			final String imagePath = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + imgName;

			// The tag carries the same path and URL pair that is passed to each loader below.
			view.setTag(new String[]{imagePath, url});

			if (imgMap != null) {
				Set<Map.Entry<Integer, String>> entrySet = imgMap.entrySet();
				for (Map.Entry<Integer, String> entry : entrySet) {
					final ImageView img = (ImageView) view.findViewById(entry.getKey());
					// One FileFinder runs for each mapped image view, and the decoded bitmap is
					// set only when it yields a file; otherwise the view is left unchanged.
					FileFinder loader = new FileFinder(context){
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							if (result != null) {
								Bitmap avatar = BitmapFactory.decodeFile(result.getAbsolutePath());
								img.setImageBitmap(avatar);
							}
						}
					};

					loader.execute(new String[]{imagePath, url});		
				}			
			}
		}

		final CheckBox cbStar = (CheckBox) view.findViewById(R.id.cb_star);
		// mutate gives this row its own drawable state, so the colour filter below does not tint
		// the star in other rows.
		final Drawable star = context.getResources().getDrawable(R.drawable.star).mutate();
		if(cbStar != null) {
			cbStar.setButtonDrawable(star);
			final String idRelazione = getItemAttributeValue(position, "_ID_RELAZIONE");
			if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)) {
				cbStar.setChecked(true);
				star.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
			}
			else {
				cbStar.setChecked(false);
				star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
			}
			// A focusable CheckBox inside a list row would take focus from the row and block its
			// item clicks.
			cbStar.setFocusable(false);

			cbStar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toggle follows the stored flag, not the CheckBox's own checked state,
					// and setChecked then brings the box back in line with what was saved.
					if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)) {
						gestoreRelazioniPreferite.impostaComeNonPreferita(idRelazione);
						cbStar.setChecked(false);
						star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
					}
					else {
						gestoreRelazioniPreferite.impostaComePreferita(idRelazione);
						cbStar.setChecked(true);
						star.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);

					}
				}
			});

		}

		Node item2 = (Node) getItem(position);
		Node child2 = domParser.getChildWithName(item2, "_F_ATTOONLINE");
		// Both icons are hidden first because a recycled row may still show them from an earlier
		// item.
		view.findViewById(R.id.icona_attionline).setVisibility(View.GONE);
		view.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
		if(child2!=null) {
			String attoonline = child2.getTextContent();
			// The online icon is shown only when the value is exactly "30"; otherwise it stays
			// hidden.
			if("30".equals(attoonline)) {
				view.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
			}
		}
		// The abstract icon is shown whenever the node exists, whatever its text.
		child2 = domParser.getChildWithName(item2, "_ABSTRACT_PATH");
		if(child2!=null) {
			view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
		}


		return view;
	}

	@Override
	public long getItemId(int position) {
		String id = domParser.getItemId((Node) getItem(position));
		Long result = 0L;
		try {
			// Spaces and '#' are removed and the rest is read in base 36, e.g. "A 1#" becomes "A1"
			// = 10*36+1 = 361. An id that cannot be parsed yields 0.
			result = Long.parseLong(id.replace(" ", "").replace("#", ""), 36);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

}
