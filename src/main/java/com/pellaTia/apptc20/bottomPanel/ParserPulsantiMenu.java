/*
 * Wraps a list of button nodes in a WauXMLDomParser that sorts them by "_N_ORD" once, at
 * construction, so getParser and getCount reflect that order.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;

import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;

import org.w3c.dom.NodeList;

public class ParserPulsantiMenu {
	private WauXMLDomParser parserPulsanti;
	private Context context;
	
	public ParserPulsantiMenu(Context context, NodeList listaNodi){
		this.context = context;
		parserPulsanti = new WauXMLDomParser(listaNodi, null, null, (String)null);
		parserPulsanti.setSortingFields(new String[]{"_N_ORD"});
		parserPulsanti.sort();
	}

	public WauXMLDomParser getParser() {
		return parserPulsanti;
	}

	public int getCount() {
		// The count of items held by the sorted parser.
		return parserPulsanti.getItemsLength();
	}

	public ArrayList<Sezione> getSezioni() {
		return null;
	}

}
