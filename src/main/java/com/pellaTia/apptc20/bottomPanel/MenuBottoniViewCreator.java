/*
 * creaLayout drives the build: for each button it calls the abstract getters for sizes, title,
 * colors, paddings, icon strings and tag, then adds the button's layout to the current row. Icons
 * go through caricaIcona, which picks a drawable by name or downloads a file with FileFinder and
 * shows it later through mettiIcona. creaSezione and getButtonIcon are static, so other code can
 * turn an item into a Sezione or resolve an icon name without building a menu.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.PersonaDettaglioAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Costruisce la griglia di pulsanti di un menu (pannello dell'app, dell'evento, menu del
 * programma) dagli item XML, ordinati per _N_ORD. Ogni riga contiene pulsanti finché la somma
 * delle larghezze (in percento della riga) non supera 100; altezza, raggio e margini sono in dp.
 * Gli item annidati (le voci di una LISTA) non sono pulsanti.
 * Le sottoclassi dicono dove leggere i valori di ogni pulsante.
 */
public abstract class MenuBottoniViewCreator {

	protected Context context;
	protected int colorePrincipale;
	protected int coloreSecondario;
	private boolean tagDaVista;
	private String fMenuMetaTablet;

	/**
	 * @param tagDaVista true: il tag di ogni pulsante viene da getTagForView; false (pannello
	 *            dell'evento): il tag è la Sezione dell'item
	 * @param fMenuMetaTablet "I" il menu occupa tutta la larghezza, altrimenti metà sui tablet
	 */
	public MenuBottoniViewCreator(Context context, NodeList coloriBottoni, int colorePrincipale, int coloreSecondario,
			ScrollView scrollView, Boolean tagDaVista, String fMenuMetaTablet) {
		this.context = context;
		this.colorePrincipale = colorePrincipale;
		this.coloreSecondario = coloreSecondario;
		this.tagDaVista = tagDaVista;
		this.fMenuMetaTablet = fMenuMetaTablet;
	}

	public LinearLayout creaLayout(NodeList items, View.OnClickListener listener) {
		WauXMLDomParser parser = new ParserPulsantiMenu(context, items).getParser();
		float scala = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Any device whose deviceName resource is not PHONE gets a menu half the screen width,
		// centred, unless fMenuMetaTablet is "I"; phones keep the default layout params.
		if (!"PHONE".equals(context.getResources().getString(R.string.deviceName)) && !"I".equals(fMenuMetaTablet)) {
			layout.setLayoutParams(new FrameLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels / 2,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		}
		LinearLayout riga = null;
		float occupato = 100;
		for (String id : parser.getSortedItems().keySet()) {
			Node item = parser.getItem(id);
			// Compared with the first item's parent, so items must not be empty; entries nested
			// under another parent are skipped.
			if (item.getParentNode() != items.item(0).getParentNode()) {
				continue;
			}
			// dimensioni holds height in dp at 0, width as a percent of the row at 1 (also the
			// layout weight) and an optional corner radius in dp at 2.
			Float[] dimensioni = getDimensioniPulsante(parser, item);
			// Widths 50, 30 and 40 give rows [50, 30] and [40], since 80 + 40 = 120 passes 100; a
			// button wider than 100 still opens a row of its own.
			if (riga == null || occupato + dimensioni[1] > 100) {
				riga = new LinearLayout(context);
				riga.setWeightSum(100);
				layout.addView(riga);
				occupato = 0;
			}
			occupato += dimensioni[1];
			String titolo = Html.fromHtml(getTitolo(parser, item)).toString();
			ButtonWithDrawable pulsante = new ButtonWithDrawable(context, listener, "".equals(titolo), null);
			pulsante.setText(titolo);
			int colorePulsante = getColorePulsante(parser, item);
			pulsante.setTextColor(getColoreTesti(parser, item, colorePulsante, isColoreTestoAuto(parser, item)));
			GradientDrawable sfondo = new GradientDrawable();
			sfondo.setColor(colorePulsante);
			// The border is the density rounded to whole pixels: 2 px at density 2.0, and also 2
			// px at 1.5.
			sfondo.setStroke(Math.round(scala), getColoreBordi(parser, item));
			if (dimensioni[2] != null) {
				sfondo.setCornerRadius(dimensioni[2] * scala);
			}
			pulsante.setBackgroundResource(sfondo, coloreSecondario, colorePrincipale);
			Integer[] margini = getPaddings(parser, item);
			// setPadding takes left, top, right, bottom, so the array is read as top at 0, left at
			// 1, bottom at 2 and right at 3; null entries give 0.
			pulsante.setPadding(dp(margini[1], scala), dp(margini[0], scala), dp(margini[3], scala), dp(margini[2], scala));
			// Width 0 with weight dimensioni[1] lets the row's weight sum of 100 turn the percent
			// into a share of the row width.
			pulsante.setLayoutParams(new LinearLayout.LayoutParams(0, Math.round(dimensioni[0] * scala), dimensioni[1]));
			pulsante.setTag(tagDaVista ? getTagForView(getTag(parser, item), getTipo(parser, item)) : creaSezione(parser, item));
			caricaIcona(pulsante, getStringheImmagine(parser, item));
			riga.addView(pulsante.getLayout());
		}
		return layout;
	}

	private static int dp(Integer valore, float scala) {
		// For example 8 dp at density 2.625 gives Math.round(21.0) = 21 px.
		return valore == null ? 0 : Math.round(valore * scala);
	}

	/**
	 * percorso: "locale##remoto" (scaricato una volta), un URL (scaricato nella cache) o il nome di
	 * un drawable.
	 */
	private void caricaIcona(final ButtonWithDrawable pulsante, final String[] testoImmagine) {
		// testoImmagine[0] is the text position code for mettiIcona and [1] the image path; a null
		// path leaves the button without an icon.
		String percorso = testoImmagine[1];
		if (percorso == null) {
			return;
		}
		if (!percorso.contains("##") && !percorso.contains("://")) {
			mettiIcona(pulsante, testoImmagine[0], getButtonIcon(percorso, context));
			return;
		}
		// "local##remote" splits into the local file and its remote source, and any parts after a
		// second ## are ignored; a plain URL gets a cache file named from its hash code in hex, so
		// the same URL always maps to the same file.
		String[] localeRemoto = percorso.contains("##") ? percorso.split("##")
				: new String[] { new File(context.getCacheDir(), "pulsante_" + Integer.toHexString(percorso.hashCode())).getAbsolutePath(), percorso };
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// A null result leaves the button without an icon.
				if (result != null) {
					mettiIcona(pulsante, testoImmagine[0], new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(result.getAbsolutePath())));
				}
			}
		}.execute(localeRemoto[0], localeRemoto[1]);
	}

	/**
	 * posizioneTesto: "T" testo sopra l'icona, "B" sotto, "L" a sinistra, "R" a destra.
	 */
	private static void mettiIcona(ButtonWithDrawable pulsante, String posizioneTesto, Drawable icona) {
		pulsante.setImageDrawable(icona);
		// The icon goes only into the argument slot matching the position code; any other code
		// passes four nulls, so only the image drawable is set.
		pulsante.setCompoundDrawable("R".equals(posizioneTesto) ? icona : null, "B".equals(posizioneTesto) ? icona : null,
				"L".equals(posizioneTesto) ? icona : null, "T".equals(posizioneTesto) ? icona : null);
	}

	/**
	 * Il drawable con quel nome (in minuscolo), o null se non esiste.
	 */
	public static Drawable getButtonIcon(String nome, Context context) {
		int id = context.getResources().getIdentifier(nome.toLowerCase(), "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, so unknown names give null.
		return id == 0 ? null : context.getResources().getDrawable(id);
	}

	protected int getTextColor(int coloreSfondo) {
		// Black on backgrounds isBright judges bright, white on all others.
		return PersonaDettaglioAdapter.isBright(coloreSfondo) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * La sezione di un item di MENU_EVENTO; l'icona (_IMMAGINE) resta da impostare.
	 */
	public static Sezione creaSezione(WauXMLDomParser p, Node item) {
		// Each field is read through testo, so a missing child gives a null value instead of an
		// error.
		Sezione sezione = new Sezione(testo(p, item, "_TESTO"), null, Sezione.getTipoSezionePerCodice(testo(p, item, "_TIPO")),
				p.getItemId(item), testo(p, item, "_F_HELP"), testo(p, item, "_F_COLLASS"));
		sezione.setUrl(testo(p, item, "_URL"));
		sezione.setParam2(testo(p, item, "_PARAM2"));
		sezione.setF_link_esterni(testo(p, item, "_F_LINK_ESTERNI"));
		sezione.setF_check_url(testo(p, item, "_F_CHECK_URL"));
		sezione.setError_message(testo(p, item, "_ERROR_MESSAGE"));
		sezione.setBarcode_message(testo(p, item, "_BARCODE_MESSAGE"));
		sezione.setF_remember_barcode(testo(p, item, "_F_REMEMBER_BARCODE"));
		Node lista = p.getChildWithName(item, "Pulsanti");
		if (lista != null) {
			sezione.setPulsanti(lista.getChildNodes());
		}
		lista = p.getChildWithName(item, "ColoriBottoni");
		if (lista != null) {
			sezione.setColoriBottoni(lista.getChildNodes());
		}
		return sezione;
	}

	private static String testo(WauXMLDomParser p, Node item, String nome) {
		Node nodo = p.getChildWithName(item, nome);
		return nodo == null ? null : nodo.getTextContent();
	}

	protected abstract String[] getStringheImmagine(WauXMLDomParser parser, Node item);

	protected abstract Integer[] getPaddings(WauXMLDomParser parser, Node item);

	protected abstract Float[] getDimensioniPulsante(WauXMLDomParser parser, Node item);

	protected abstract int getColoreTesti(WauXMLDomParser parser, Node item, int colorePulsante, boolean isColoreTestoAuto);

	protected abstract boolean isColoreTestoAuto(WauXMLDomParser parser, Node item);

	protected abstract int getColoreBordi(WauXMLDomParser parser, Node item);

	protected abstract int getColorePulsante(WauXMLDomParser parser, Node item);

	protected abstract String getTipo(WauXMLDomParser parser, Node item);

	protected abstract String getTag(WauXMLDomParser parser, Node item);

	protected abstract String getTitolo(WauXMLDomParser parser, Node item);

	protected abstract Object getTagForView(String tag, String tipo);
}
