/*
 * Reads each menu button's settings from its XML node for the MenuBottoniViewCreator base class:
 * text position and image, paddings, size, colours, tag and title. Each getter looks up a named
 * child with WauXMLDomParser.getChildWithName and falls back to a default when the child is
 * missing. Phone or tablet variants are picked by comparing the deviceName string resource to
 * "PHONE". Alpha children set a colour's alpha channel from a 0–1 fraction.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;

import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuProgrammaOMenuEventoViewCreator extends MenuBottoniViewCreator {
	

	public MenuProgrammaOMenuEventoViewCreator(Context context,
			NodeList coloriBottoni, int c, int s, ScrollView sv, Boolean b,String oldOrNew) {
		super(context, coloriBottoni, c, s, sv, b,oldOrNew);
	}

	@Override
	protected String[] getStringheImmagine(WauXMLDomParser parser,Node child) {
		Node posTesto= parser.getChildWithName(child, "_POSIZIONE_TESTO");
		// Text position defaults to "T" and the image to null when their children are missing.
		String posTestoStr=(posTesto!=null)?posTesto.getTextContent():"T";
		Node immagine= parser.getChildWithName(child, "_IMMAGINE");
		String immagineStr=(immagine!=null)?immagine.getTextContent():null;
		Node iah= parser.getChildWithName(child, "_DIFF_IMM");
		// con "_DIFF_IMM" = "V" si usa la variante "_vuota" dell'immagine
		String immagineAhStr=(	iah!=null && immagineStr!=null && "V".equals(iah.getTextContent()))?immagineStr+"_vuota":immagineStr;
		String [] ret= {posTestoStr,immagineAhStr};
		return ret;
	}

	@Override
		protected Integer[] getPaddings(WauXMLDomParser parser, Node child) {
			// Index order is top, left, bottom, right: the RIGHT value goes to p[3] and BOTTOM to
			// p[2]. Missing values stay null, and non-integer text throws NumberFormatException.
			Integer[] p={null,null,null,null};
			Node pading= parser.getChildWithName(child, ("PHONE".equals(context.getResources().getString(R.string.deviceName)))?"_N_P_TOP_PHONE":"_N_P_TOP_TABLET");
			if(pading!=null){p[0]=Integer.parseInt(pading.getTextContent());}
			pading= parser.getChildWithName(child, ("PHONE".equals(context.getResources().getString(R.string.deviceName)))?"_N_P_LEFT_PHONE":"_N_P_LEFT_TABLET");
			if(pading!=null){p[1]=Integer.parseInt(pading.getTextContent());}
			pading= parser.getChildWithName(child, ("PHONE".equals(context.getResources().getString(R.string.deviceName)))?"_N_P_RIGHT_PHONE":"_N_P_RIGHT_TABLET");
			if(pading!=null){p[3]=Integer.parseInt(pading.getTextContent());}
			pading= parser.getChildWithName(child, ("PHONE".equals(context.getResources().getString(R.string.deviceName)))?"_N_P_BOTTOM_PHONE":"_N_P_BOTTOM_TABLET");
			if(pading!=null){p[2]=Integer.parseInt(pading.getTextContent());}
			return p;
		}

	@Override
		protected Float[] getDimensioniPulsante(WauXMLDomParser parser, Node child) {
			// Holds height, width and radius. Height and width children must exist, or
			// getTextContent throws NullPointerException; the radius is optional and stays null.
			Float[] p={null,null,null};
			if("PHONE".equals(context.getResources().getString(R.string.deviceName))){
				Node pading= parser.getChildWithName(child, "_N_ALTEZZA_PHONE");
				p[0]=Float.parseFloat(pading.getTextContent());
				  pading= parser.getChildWithName(child, "_N_LARGHEZZA_PHONE");
				p[1]=Float.parseFloat(pading.getTextContent());
				pading= parser.getChildWithName(child, "_N_RAGGIO_PHONE");if(pading!=null)p[2]=Float.parseFloat(pading.getTextContent());
			}else{
				Node pading= parser.getChildWithName(child, "_N_ALTEZZA_TABLET");
				p[0]=Float.parseFloat(pading.getTextContent());
				  pading= parser.getChildWithName(child, "_N_LARGHEZZA_TABLET");
				p[1]=Float.parseFloat(pading.getTextContent());
				pading= parser.getChildWithName(child, "_N_RAGGIO_TABLET");if(pading!=null)p[2]=Float.parseFloat(pading.getTextContent());
			}
			return p;
		}

	@Override
	protected int getColoreTesti(WauXMLDomParser parser, Node child, int contCol, boolean coloreTestoAuto) {
		// Defaults to the main colour. If _V_COLORE_TESTI is present and the auto flag is set,
		// getTextColor(contCol) is used and the node's own value is ignored.
		int coloreTesti = colorePrincipale;
		Node colore= parser.getChildWithName(child, "_V_COLORE_TESTI");
		if(colore!=null){
			if(coloreTestoAuto)
				coloreTesti =  getTextColor(contCol);
			else
				coloreTesti=Color.parseColor(colore.getTextContent());
		}
		Node alpha= parser.getChildWithName(child, "_N_ALPHA_TESTO");
		if(alpha!=null){
			// The fraction scales 255 and is rounded, for example "0.5" gives round(127.5) = 128;
			// only the alpha changes, and the RGB channels are kept.
			int alphaI=Math.round(255*((alpha.getTextContent() != null)?Float.parseFloat(alpha.getTextContent()):1));
			coloreTesti=Color.argb(alphaI, Color.red(coloreTesti), Color.green(coloreTesti), Color.blue(coloreTesti));}
		return coloreTesti;
	}

	@Override
	protected boolean isColoreTestoAuto(WauXMLDomParser parser, Node child) {
		Node colore= parser.getChildWithName(child, "_F_COLORE_TAG");
		// Only the exact text "1" turns automatic text colour on; a missing child means off.
		boolean colorTagAuto=(colore!=null)?"1".equals(colore.getTextContent()):false;
		return colorTagAuto;
	}

	@Override
	protected int getColoreBordi(WauXMLDomParser parser, Node child) {
		Node colBordi= parser.getChildWithName(child, "_V_COLORE_BORDI");
		int coloreBordi;
		if(colBordi!=null){
			// Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
			// anything else.
			coloreBordi=Color.parseColor(colBordi.getTextContent());
		}else{
			coloreBordi=colorePrincipale;
		}
		Node alpha= parser.getChildWithName(child, "_N_ALPHA_BORDO");
		if(alpha!=null){
			int alphaI=Math.round(255*(alpha.getTextContent() != null?Float.parseFloat(alpha.getTextContent()):1));
			coloreBordi=Color.argb(alphaI, Color.red(coloreBordi), Color.green(coloreBordi), Color.blue(coloreBordi));
		}
		return coloreBordi;
	}

	@Override
	protected int getColorePulsante(WauXMLDomParser parser, Node child) {
		Node colPulsanti= parser.getChildWithName(child, "_V_COLORE_PULSANTI");
		int coloreSfondo;
		// Without _V_COLORE_PULSANTI the button fill falls back to the secondary colour, while
		// borders and text fall back to the main one.
		if(colPulsanti!=null)coloreSfondo=Color.parseColor(colPulsanti.getTextContent());
		else coloreSfondo=coloreSecondario;
		Node  alpha= parser.getChildWithName(child, "_N_ALPHA_PULSANTE");
		if(alpha!=null){
			int alphaI=Math.round(255*((alpha.getTextContent() != null)?Float.parseFloat(alpha.getTextContent()):1));
			coloreSfondo=Color.argb(alphaI, Color.red(coloreSfondo), Color.green(coloreSfondo), Color.blue(coloreSfondo));
		}
		return coloreSfondo;
	}

	@Override
	protected String getTipo(WauXMLDomParser parser, Node child) {
	// No type is read from the node; null is returned for every button.
	return null;
	}

	@Override
	protected String getTag(WauXMLDomParser parser, Node child) {
		Node tipo= parser.getChildWithName(child, "_TIPO");
		// The _TIPO text serves as the button's tag, and "" when the child is missing.
		String tag=(tipo!=null)?tipo.getTextContent():"";		
		return tag;
	}

	@Override
	protected String getTitolo(WauXMLDomParser parser, Node child) {
		// _TESTO takes priority, then _V_NOME, and "" when neither exists.
		String tit="";
		Node testo= parser.getChildWithName(child, "_TESTO");
		if(testo!=null)tit=testo.getTextContent();
		else{testo= parser.getChildWithName(child, "_V_NOME");
		if(testo!=null)tit=testo.getTextContent();}
		return tit;
	}
	@Override
	protected Object getTagForView(String tag, String tipo) {
		// Joins tag and type with a space; with a null type, Java string concatenation gives for
		// example "A null".
		return tag+" "+tipo;
	}
	
	 


}
