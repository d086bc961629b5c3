/*
 * Click listener for app-menu buttons. Each button's tag is an index into the parsed menu, which
 * is mapped to an item id and then to its node. The node's children are wrapped in a new parser
 * and handed, together with the selection callback, to a ClickAppMultiExecutor.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BottomPanelAppClickLIstener extends BottomPanelClickListener {
	private Node scelto;
	private WauXMLDomParser itemParser;
	private MenuDinamicoSceltaSelezionata onScelto;

	public BottomPanelAppClickLIstener(MenuDinamicoSceltaSelezionata onScelto, Activity activity, Fragment fragment, WauXMLDomParser itemParser) {
		super(activity, fragment);
		this.itemParser = itemParser;
		this.onScelto = onScelto;
	}

	@Override
	void cliccaView(View v) {
		// The view tag must hold an Integer; a missing tag or a tag of another type throws here.
		int i = ((Integer)v.getTag()).intValue();
		String itemIdByIndex = itemParser.getItemIdByIndex(i);
		scelto = itemParser.getItem(itemIdByIndex);
		NodeList children = scelto.getChildNodes();
		WauXMLDomParser parser = new WauXMLDomParser(children, null, null, (String) null);
		ClickAppMultiExecutor clickExe = new ClickAppMultiExecutor() {};
		clickExe.invoke(parser, activity, panelFragment, onScelto, scelto);
	}

	@Override
	public void faiIlCLick() {
		// non implementato per adesso
	}

}
