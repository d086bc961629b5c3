/*
 * Shows, for each category row, its NInfo text in a rounded badge whose style tells whether every
 * child Informazioni item has been read. The ids of read items come from a string set in shared
 * preferences, and the badge colour comes from event-specific preferences; both are loaded once in
 * the constructor. getView then compares each child's first attribute against that set.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InformazioniCategoriaAdapter extends WauXMLAdapter {
	
	/**
	 * Ids of the items already read; null when the preference was never saved, in which case every
	 * item counts as unread.
	 */
	private Set<String> infoLette;
	
	/**
	 * Badge colour: the per-event PRINCIPALE value, else the SFONDOappMULTI value, else the
	 * platform's light background colour.
	 */
	private int verdone;

	public InformazioniCategoriaAdapter(Context context, HashMap<Integer, String> map, WauXMLDomParser domParser)
			throws ParserConfigurationException, SAXException, IOException {
		super(context, R.layout.informazioni_list_item, map, domParser);
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(sharedPreferences);
		infoLette = sharedPreferences.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		verdone = sharedPreferences.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, sharedPreferences.getInt("com.pellaTia.apptc20.SFONDOappMULTI", context.getResources().getColor(android.R.color.background_light)));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myView = super.getView(position, convertView, parent);
		
		WauXMLDomParser parser = getParser();
		
		String idx = parser.getItemIdByIndex(position);
		((TextView)myView.findViewById(R.id.informazioni_list_item_sqr)).setText(Html.fromHtml(parser.getChildWithName(parser.getItem(idx), "NInfo").getTextContent()).toString());
		
		NodeList childs = parser.getChilds(parser.getItem(idx), "Informazioni");
		int totalItems = 0;
		int nLette = 0;
		String idInfo;
		// Counting stops at the first unread item, which gives the filled badge with grey text;
		// nLette then stays below totalItems.
		for (int i = 0; i < childs.getLength(); i++) {
			totalItems++;
			idInfo = childs.item(i).getAttributes().item(0).getTextContent();
			
			if (infoLette==null || idInfo==null){
				Log.i("CONTROLLO", "infoLette");
			}
				
				
			if (infoLette!=null && infoLette.contains(idInfo)){
				nLette++;
			}
			else{
				((TextView)myView.findViewById(R.id.informazioni_list_item_sqr)).setBackgroundResource(R.drawable.rounded_corners);
				GradientDrawable gradientDrawable = (GradientDrawable) ((TextView)myView.findViewById(R.id.informazioni_list_item_sqr)).getBackground();
				gradientDrawable.setColor(verdone);
				((TextView)myView.findViewById(R.id.informazioni_list_item_sqr)).setTextColor(getContext().getResources().getColor(R.color.grigino));
				break;
			}
		}
		// True only when every child was read, or when there are no children (0 equals 0). The
		// badge then becomes a 1-pixel outline in the same colour, with a transparent fill and
		// coloured text.
		if (nLette==totalItems){
			((TextView)myView.findViewById(R.id.informazioni_list_item_sqr)).setBackgroundResource(R.drawable.rounded_corners);
			GradientDrawable gradientDrawable = (GradientDrawable) ((TextView)myView.findViewById(R.id.informazioni_list_item_sqr)).getBackground();
			gradientDrawable.setStroke(1, verdone);
			gradientDrawable.setColor(getContext().getResources().getColor(android.R.color.transparent));
			((TextView)myView.findViewById(R.id.informazioni_list_item_sqr)).setTextColor(verdone);
		}
		
		return myView;
	}
	
	

}
