/*
 * Extends WauXMLAdapter with a second mode. With showCategorie on, the count, items, ids and views
 * all come from a category list. That list is built lazily from the parent's place items and then
 * cached. setShowCategorie drops the cache, so it is rebuilt on the next access. The two modes use
 * separate view types, so list rows are never recycled across modes.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Shows places, or, with showCategorie set, one row per category (_V_ID_CATEGORIA_LUOGO) with its
 * place count, ordered by description.
 */
public class LuoghiAdapter extends WauXMLAdapter {
	private boolean showCategorie = false;
	/** {id, descrizione, numero di luoghi} */
	private ArrayList<String[]> categorie;

	/**
	 * Place rows use the programme row layout, with programma_header as the header view.
	 */
	public LuoghiAdapter(Context context, HashMap<Integer, String> map, WauXMLDomParser domParser) throws ParserConfigurationException, SAXException, IOException {
		super(context, R.layout.programma_list_item, map, domParser);
		setHeaderId(R.id.programma_header);
	}

	public boolean getShowCategorie() {
		return showCategorie;
	}

	/**
	 * Clearing the cache here is the only point where the category list is rebuilt.
	 */
	public void setShowCategorie(boolean showCategorie) {
		this.showCategorie = showCategorie;
		categorie = null;
	}

	/**
	 * Groups places by category id and counts them. For example, places in categories 7, 3 and 7
	 * give {7, desc, "2"} and {3, desc, "1"}.
	 */
	private ArrayList<String[]> getCategorie() {
		if (categorie == null) {
			LinkedHashMap<String, String[]> perId = new LinkedHashMap<String, String[]>();
			for (int i = 0; i < super.getCount(); i++) {
				Node luogo = (Node) super.getItem(i);
				Node id = domParser.getChildWithName(luogo, "_V_ID_CATEGORIA_LUOGO");
				// Places with no category id, or an empty one, are left out of every count.
				if (id == null || "".equals(id.getTextContent()))
					continue;
				String[] categoria = perId.get(id.getTextContent());
				if (categoria == null) {
					Node descrizione = domParser.getChildWithName(luogo, "_V_DESCRIZIONE_CATEGORIA");
					// The first place seen for an id supplies the description, or an empty string
					// if it has none, and starts the count at "1".
					perId.put(id.getTextContent(), new String[] { id.getTextContent(), descrizione == null ? "" : descrizione.getTextContent(), "1" });
				} else {
					// The count is kept as a string, so each further place parses it and stores it
					// back incremented.
					categoria[2] = Integer.toString(Integer.parseInt(categoria[2]) + 1);
				}
			}
			// The LinkedHashMap keeps first-seen order, and the stable sort then orders by
			// description ignoring case. Equal descriptions therefore stay in first-seen order.
			categorie = new ArrayList<String[]>(perId.values());
			Collections.sort(categorie, new Comparator<String[]>() {
				@Override
				public int compare(String[] c1, String[] c2) {
					return c1[1].compareToIgnoreCase(c2[1]);
				}
			});
		}
		return categorie;
	}

	@Override
	public int getCount() {
		return showCategorie ? getCategorie().size() : super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return showCategorie ? getCategorie().get(position) : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// In category mode the row id is the category id parsed as a number.
		return showCategorie ? Long.parseLong(getCategorie().get(position)[0]) : super.getItemId(position);
	}

	// Category and place rows use different layouts, so they must not be recycled into each other
	// when the mode changes on the same adapter.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return showCategorie ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!showCategorie)
			return super.getView(position, convertView, parent);
		// A recycled view can be reused directly because getItemViewType only ever pairs category
		// rows with category rows.
		View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.informazioni_list_item, parent, false);
		String[] categoria = getCategorie().get(position);
		((TextView) v.findViewById(R.id.informazioni_list_item_text)).setText(Html.fromHtml(categoria[1]));
		TextView numero = (TextView) v.findViewById(R.id.informazioni_list_item_sqr);
		numero.setText(categoria[2]);
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Overwrites the inherited idEvento field with the current event on every row draw.
		idEvento = StringUtils.getIdEvento(prefs);
		// Uses the event's PRINCIPALE colour if set, otherwise the multi-app one, and otherwise
		// the platform's dark background colour.
		int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_dark)));
		numero.setTextColor(colore);
		numero.setBackgroundResource(R.drawable.rounded_corners);
		// The badge gets a 1-pixel border and a transparent fill, both tinted with the chosen
		// colour.
		GradientDrawable bordo = (GradientDrawable) numero.getBackground();
		bordo.setStroke(1, colore);
		bordo.setColor(Color.TRANSPARENT);
		return v;
	}
}
