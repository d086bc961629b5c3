/*
 * Reads one menu item's XML child nodes and turns them into the values a button view needs: tag,
 * text position and image path, paddings, size and corner radius, text, border and fill colours,
 * title and type. The caller passes the item node and the WauXMLDomParser that owns it. Phone or
 * tablet keys are chosen by comparing the deviceName string resource with "PHONE". Colours start
 * from the inherited colorePrincipale and coloreSecondario fields. An optional alpha node
 * overrides the alpha of the chosen colour.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuAppViewCreator extends MenuBottoniViewCreator{

	public MenuAppViewCreator(Context context, NodeList parserPulsanti,
			int columns, int rows, ScrollView scrollView,
			Boolean isIndirizzoEsplicito, String emailChiamante) {
		super(context, parserPulsanti, columns, rows, scrollView, isIndirizzoEsplicito,
				emailChiamante);
	}

	/*passare l'id dell'item per cui creare la view*/
	protected Object getTagForView(String itemId, String profiloSelezionato){
		// The tag is the item id as an Integer, and the selected profile is ignored; a non-numeric
		// id throws NumberFormatException.
		return Integer.parseInt(itemId);
	}

	/**
	 * Returns {text position, image path}: the text position is "T" when _POSIZIONE_TESTO is
	 * absent, and the path stays null when no ThumbSrc child exists.
	 */
	protected String[] getStringheImmagine(WauXMLDomParser parser, Node item){
		String testoPulsante = "T";
		String pathImmagine = null;
		String pathRelativo;
		
		Node posizioneTesto = parser.getChildWithName(item,"_POSIZIONE_TESTO");
		if (posizioneTesto != null){
			testoPulsante = posizioneTesto.getTextContent();
			Node thumb = parser.getChildWithName(item,"ThumbSrc");
			if (thumb != null){
				pathRelativo = thumb.getTextContent();
				// Only ThumbSrc values starting with "menuapp.do" get the combined local/remote
				// form; other values are used as given.
				if (pathRelativo != null && pathRelativo.startsWith("menuapp.do")){
					pathRelativo = StringUtils.escapeHtml(pathRelativo);
					// Local copy lives under the app files directory in appMULTI/immaginiMenu,
					// followed by the escaped relative path.
					String pathImmagineLocale = context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu" + File.separator + pathRelativo;
					String pathImmagineRemoto = context.getResources().getString(R.string.indirizzo) + pathRelativo;
					// Both locations travel in one string joined by "##", so whoever reads index 1
					// must split on that separator.
					pathImmagine = pathImmagineLocale + "##" + pathImmagineRemoto;
				}
				else{
					try {
						// When _DIFF_IMM is "V" the path gets the suffix "_vuota"; a failure here
						// is only logged and leaves the path null.
						pathImmagine = isFullImage(parser, item)?pathRelativo+"_vuota":pathRelativo;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}else {
			// Without _POSIZIONE_TESTO the text position keeps "T" and the image path is always
			// remote: the indirizzo resource followed by the escaped ThumbSrc.
			Node thumb = parser.getChildWithName(item,"ThumbSrc");
			if (thumb != null){
				pathRelativo = StringUtils.escapeHtml(thumb.getTextContent());
				pathImmagine = context.getResources().getString(R.string.indirizzo) + pathRelativo;
			}
		}
		return new String []{testoPulsante,pathImmagine};
	}

	private boolean isFullImage(WauXMLDomParser parser, Node item) {
		Node immaginePulsante = parser.getChildWithName(item,"_DIFF_IMM");
		if (immaginePulsante != null){
			String fullImage = immaginePulsante.getTextContent();
			if (fullImage != null && "V".equals(fullImage))
				return true;
		}
		return false;
	}

	protected Integer[] getPaddings(WauXMLDomParser parser, Node item){
		// Slots are top=0, left=1, bottom=2, right=3; a missing key leaves its slot null. Any
		// value present must be an integer string, or parseInt throws.
		Integer[] paddings = new Integer[4];
		
		String chiavePadding = "_N_P_TOP_" + 
				("PHONE".equals(context.getResources().getString(R.string.deviceName))?"PHONE":"TABLET");
		Node paddingTop = parser.getChildWithName(item,chiavePadding);
		if (paddingTop != null){
			int pt = Integer.parseInt(paddingTop.getTextContent());
			paddings[0]=pt;
		}
		
		chiavePadding = "_N_P_LEFT_" + 
				("PHONE".equals(context.getResources().getString(R.string.deviceName))?"PHONE":"TABLET");
		Node paddingLeft = parser.getChildWithName(item,chiavePadding);
		if (paddingLeft != null){
			int pl = Integer.parseInt(paddingLeft.getTextContent());
			paddings[1]=pl;
		}
		
		chiavePadding = "_N_P_RIGHT_" + 
				("PHONE".equals(context.getResources().getString(R.string.deviceName))?"PHONE":"TABLET");
		Node paddingRight = parser.getChildWithName(item,chiavePadding);
		if (paddingRight != null){
			int pr = Integer.parseInt(paddingRight.getTextContent());
			// Right goes in slot 3 and bottom in slot 2, so the slot order is not the order in
			// which the keys are read.
			paddings[3]=pr;
		}
		
		chiavePadding = "_N_P_BOTTOM_" + 
				("PHONE".equals(context.getResources().getString(R.string.deviceName))?"PHONE":"TABLET");
		Node paddingBottom = parser.getChildWithName(item,chiavePadding);
		if (paddingBottom != null){
			int pb = Integer.parseInt(paddingBottom.getTextContent());
			paddings[2]=pb;
		}
		
		return paddings;
	}

	/**
	 * Returns {height, width, radius} for the current device kind.
	 */
	protected Float[] getDimensioniPulsante(WauXMLDomParser parserPulsanti, Node item) {
		Float altezza = null;
		Float larghezza = null;
		Float raggioCurv = null;

		Float[] dimensioni = new Float[3];
		String chiaveAltezza = "";
		String chiaveLarghezza = "";
		String chiaveRaggioCurv = "";

		if ("PHONE".equals(context.getResources().getString(R.string.deviceName))){
			chiaveAltezza = "_N_ALTEZZA_PHONE";
			chiaveLarghezza = "_N_LARGHEZZA_PHONE";
			chiaveRaggioCurv = "_N_RAGGIO_PHONE";
		}
		else{
			chiaveAltezza = "_N_ALTEZZA_TABLET";
			chiaveLarghezza = "_N_LARGHEZZA_TABLET";
			chiaveRaggioCurv = "_N_RAGGIO_TABLET";
		}

		// Height and width nodes must exist and hold floats; a missing node throws
		// NullPointerException. Only the radius may be absent, and then it stays null.
		altezza = Float.parseFloat(parserPulsanti.getChildWithName(item,chiaveAltezza).getTextContent());

		larghezza = Float.parseFloat(parserPulsanti.getChildWithName(item,chiaveLarghezza).getTextContent());

		Node raggioPulsante = parserPulsanti.getChildWithName(item,chiaveRaggioCurv);
		if (raggioPulsante != null)
			raggioCurv = Float.parseFloat(raggioPulsante.getTextContent());

		dimensioni[0]=altezza;
		dimensioni[1]=larghezza;
		dimensioni[2]=raggioCurv;
		return dimensioni;
	}

	protected int getColoreTesti(WauXMLDomParser parser, Node item, int colSecondario, boolean isColoreTestoAuto){
		// Falls back to colorePrincipale when no _COLORE_TESTO node exists and automatic colouring
		// is off.
		int colore = colorePrincipale;

		if (isColoreTestoAuto)
			colore = getTextColor(colSecondario);
		else {
			Node coloreTesto = parser.getChildWithName(item,"_COLORE_TESTO");
			if (coloreTesto != null){
				String codColore = coloreTesto.getTextContent();
				// "S" and "P" select the shared secondary and primary colours; any other text goes
				// to Color.parseColor, which throws on an unknown format.
				if ("S".equals(codColore)){
					colore = coloreSecondario;
				}
				else if("P".equals(codColore)){
					colore = colorePrincipale;
				}
				else
					colore = Color.parseColor(coloreTesto.getTextContent());
			}
		}
		Node alphaNode = parser.getChildWithName(item,"_N_ALPHA_TESTO");
		if (alphaNode != null){
			float opacita = alphaNode.getTextContent() != null? Float.parseFloat(alphaNode.getTextContent()) : 1f;

			// Opacity is a 0–1 fraction scaled to 0–255 that replaces the colour's own alpha: 0.5
			// gives Math.round(127.5) = 128.
			colore = Color.argb(Math.round(opacita * 255f), Color.red(colore),Color.green(colore), Color.blue(colore));
		}

		return colore;
	}
	
	protected int getColoreBordi(WauXMLDomParser parser, Node item){
		Node coloreBordo = parser.getChildWithName(item,"_COLORE_BORDO");
		int colore = colorePrincipale;
		if (coloreBordo != null){
			String codColore = coloreBordo.getTextContent();
			if ("S".equals(codColore)){
				colore = coloreSecondario;
			}
			else if("P".equals(codColore)){
				colore = colorePrincipale;
			}
			else
				colore = Color.parseColor(codColore);
		}
		Node alphaNode = parser.getChildWithName(item,"_N_ALPHA_BORDO");
		if (alphaNode != null){
			float opacita = alphaNode.getTextContent() != null? Float.parseFloat(alphaNode.getTextContent()) : 1f;

			colore = Color.argb(Math.round(opacita * 255f), Color.red(colore),Color.green(colore), Color.blue(colore));
		}

		return colore;
	}

	protected int getColorePulsante(WauXMLDomParser parser, Node item){
		Node colorePulsante = parser.getChildWithName(item,"_COLORE_PULSANTE");
		// Fill defaults to the secondary colour, whereas text and border default to the primary
		// one.
		int colore = coloreSecondario;
		if (colorePulsante != null){
			String codColore = colorePulsante.getTextContent();
			if ("S".equals(codColore)){
				colore = coloreSecondario;
			}
			else if("P".equals(codColore)){
				colore = colorePrincipale;
			}
			else
				colore = Color.parseColor(codColore);
		}
		Node alphaNode = parser.getChildWithName(item,"_N_ALPHA_PULSANTE");
		if (alphaNode != null){
			float opacita = alphaNode.getTextContent() != null? Float.parseFloat(alphaNode.getTextContent()) : 1f;

			colore = Color.argb(Math.round(opacita * 255f), Color.red(colore),Color.green(colore), Color.blue(colore));
		}

		return colore; 
	}

	protected String getTag(WauXMLDomParser parser, Node item) {
		String idPulsante = parser.getItemId(item);
		// The tag is the item's position in the parser's item list, found through its id, written
		// as a decimal string.
		int iPulsante = parser.getItemIndexById(idPulsante);
		return Integer.toString(iPulsante);
	}

	protected String getTitolo(WauXMLDomParser parser, Node item){
		String titolo = "";
		Node titoloPulsante = parser.getChildWithName(item,"Titolo");
		if (titoloPulsante != null){
			titolo = titoloPulsante.getTextContent();
		}
		return titolo;
	}
	
	protected String getTipo(WauXMLDomParser parser, Node item){
		String tipo = "";
		
		Node tipoNode = parser.getChildWithName(item,"_TIPO");
		if (tipoNode != null){
			tipo = tipoNode.getTextContent();
		}
		
		return tipo;
	}

	/**
	 * Reports false for every item, whatever the XML holds.
	 */
	@Override
	protected boolean isColoreTestoAuto(WauXMLDomParser parser, Node item) {return false;}

}
