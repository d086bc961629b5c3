/*
 * Feeds a list of exhibitors or, when showCategorie is set, a list of their categories with the
 * number of exhibitors in each. In category mode, getCount or getItem first calls trovaCategorie
 * to build a map from category id to description and count, plus the ids ordered by description.
 * getItem, getItemId and getView then resolve positions through that order. Exhibitor mode defers
 * to the parent adapter. A RiempitaListaListener, if set, is called once, when the row at position
 * 1 or the only row is rendered.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EspositoriAdapter extends WauXMLAdapter {
	private Boolean showCategorie = false;
	/**
	 * Category id mapped to {description, exhibitor count as text}; null until the first
	 * category-mode getCount or getItem.
	 */
	private HashMap<String, String[]> categorie;
	/**
	 * Category ids sorted by description; position i in category mode refers to
	 * ordineCategorie.get(i).
	 */
	private ArrayList<String> ordineCategorie;
	
	private RiempitaListaListener rListener;
	
	/**
	 * Set after the listener fires, so onRiempite runs at most once per adapter.
	 */
	private boolean cliccatoPrimo = false;

	public EspositoriAdapter(Context context, int resource, HashMap<Integer, String> data, WauXMLDomParser domParser) {
		super(context, resource, data, domParser);
		setHeaderId(R.id.espositori_header);
		setHeaderVisibility(true);
		setIniziale(true);
	}
	
	public EspositoriAdapter(Context context, HashMap<Integer, String> data, InputStream is, String[] options) throws ParserConfigurationException, SAXException, IOException {
		super(context, R.layout.espositori_list_item, data, is, options, R.id.espositori_header);
		setHeaderVisibility(true);
		setIniziale(true);
	}

	public Boolean getShowCategorie() {
		return showCategorie;
	}

	/**
	 * Switching mode does not rebuild categorie, which stays as first built.
	 */
	public void setShowCategorie(Boolean showCategorie) {
		this.showCategorie = showCategorie;
	}
	
	@Override
	public int getCount() {
		if(!showCategorie)
			return super.getCount();
		else{
			if(categorie == null)
				trovaCategorie();
			return categorie.size();
		}
	}

	// raccoglie le categorie con descrizione e numero di espositori, ordinate per descrizione
	private void trovaCategorie() {
		categorie = new HashMap<String, String[]>();
		NodeList items = domParser.getItems();
		for(int i = 0; i < domParser.getItemsLength(); i++){
			Node node;
			// With a filter set, index i reads the i-th filtered id; otherwise it reads the i-th
			// raw item.
			if(domParser.getFilteredItems() == null)
				node = items.item(i);
			else
				node = domParser.getItem((String) domParser.getFilteredItems().get(i));
			Node categoria = domParser.getChildWithName(node, "_ID_CATEGORIA");
			String categoriaTesto = "";
			if(categoria != null)
				categoriaTesto = categoria.getTextContent();
			// Items with no category child, or an empty category id, are not counted.
			if(!"".equals(categoriaTesto)){
				if(categorie.get(categoriaTesto) != null){
					// The count is stored as text and bumped by one, e.g. "2" becomes "3", keeping
					// the first description seen.
					String nuovoNumero = Integer.toString(Integer.valueOf(Integer.parseInt(categorie.get(categoriaTesto)[1]))+1);
					String[] sqr = new String[]{categorie.get(categoriaTesto)[0], nuovoNumero};
					categorie.put(categoriaTesto, sqr);
				}else{
					Node nomeCategoria = domParser.getChildWithName(node, "_V_DESCRIZIONE_CATEGORIA");
					// A category is added only when its first item carries a description; later
					// items with the same id are then counted.
					if(nomeCategoria != null){
						
						String[] sqr = new String[]{nomeCategoria.getTextContent(), "1"};
						categorie.put(categoriaTesto, sqr);
					}
				}
			}
		}
		ArrayList<String> ordine = new ArrayList<String>();
		Iterator<Map.Entry<String, String[]>> it = categorie.entrySet().iterator();
		
		// descrizione e id uniti da "#-*" per ordinare, poi si tiene solo l'id
		while(it.hasNext()){
			Map.Entry<String, String[]> mp = it.next();
			// Sort key is description + "#-*" + id; e.g. {"5":Food, "2":Arts} sorts as "Arts#-*2",
			// "Food#-*5", and equal descriptions fall back to id text order.
			ordine.add(((String[]) mp.getValue())[0] + "#-*" + (String)mp.getKey());
		}
		Collections.sort(ordine);
		for(int i = 0; i < ordine.size(); i++){
			String s = ordine.get(i);
			int a = 0;
			a = s.indexOf("#-*");
			// Keeps only the id after the first "#-*", giving ["2","5"] in the example.
			ordine.set(i, s.substring(a + 3));
		}
		ordineCategorie = ordine;
	}

	@Override
	public Object getItem(int position) {
		if(!showCategorie)
			return super.getItem(position);
		else{
			if(categorie == null)
				trovaCategorie();
			return categorie.get(ordineCategorie.get(position));
		}
	}
	
	@Override
	public long getItemId(int position) {
		if(!showCategorie)
			return Long.parseLong(domParser.getItemId((Node) getItem(position)));
		else{
			// In category mode the id is the category id itself, which must be numeric.
			return Long.parseLong(ordineCategorie.get(position));
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(!showCategorie)
			v = super.getView(position, v, parent);
		else{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled rows are reused here, unlike in exhibitor mode, which hands convertView to
			// the parent.
			if(v == null){
				v = vi.inflate(R.layout.informazioni_list_item, parent, false);
			}
			((TextView)v.findViewById(R.id.informazioni_list_item_text)).setText(Html.fromHtml(categorie.get(ordineCategorie.get(position))[0]));
			TextView sqrText = (TextView)v.findViewById(R.id.informazioni_list_item_sqr);
			
			sqrText.setText(Html.fromHtml(categorie.get(ordineCategorie.get(position))[1]).toString());
			
			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			// Stores the event id in the inherited idEvento, then picks the colour per event, then
			// app-wide, then the platform dark background.
			idEvento = StringUtils.getIdEvento(prefs);
			int colorToSet;
			colorToSet = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,
					prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_dark)));
			sqrText.setTextColor(colorToSet);
			sqrText.setBackgroundResource(R.drawable.rounded_corners);
			
			// The cast expects rounded_corners to load as a GradientDrawable; it gets a 1-pixel
			// stroke in the event colour and a transparent fill.
			GradientDrawable drawable = (GradientDrawable) sqrText.getBackground();
			drawable.setStroke(1, colorToSet);
			drawable.setColor(getContext().getResources().getColor(android.R.color.transparent));

		}
		if(rListener != null){
			Log.i(EspositoriAdapter.class.getName(), "LISTENER");
			// Fires when position 1 is rendered, or at any position when the list has a single
			// row, and only if it has not fired before.
			if(position == 1 || getCount() == 1){
				Log.i(EspositoriAdapter.class.getName(), "ULTIMO");
				if(!cliccatoPrimo){
					Log.i(EspositoriAdapter.class.getName(), "NON CLICCATO");
					rListener.onRiempite();
					cliccatoPrimo = true;
				}
			}
		}
		return v;
	}

	public void setListener(RiempitaListaListener riempitaLista ) {
		Log.i(EspositoriAdapter.class.getName(), "settato listener" );
		this.rListener = riempitaLista;
	}
	
	public interface RiempitaListaListener {
		void onRiempite();
	}
	
}
