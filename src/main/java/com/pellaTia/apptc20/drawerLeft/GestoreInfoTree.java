/*
 * Keeps one shared instance, made on the first newIstance call. The constructor sets nothing, so
 * infoParser starts null.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.content.Context;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

public class GestoreInfoTree {
	WauXMLDomParser infoParser;
	static GestoreInfoTree my;
	static GestoreInfoTree newIstance(Context context){
		if(my==null){
			my=new GestoreInfoTree(context);
		}
		return my;
	}
	public GestoreInfoTree(Context context) {
		
	}

}
