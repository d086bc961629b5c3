/*
 * Handles taps on a list of XML item nodes and builds the screen each item type opens. onItemClick
 * wraps the tapped node's children in a WauXMLDomParser and passes it, with the context, owning
 * fragment and selection callback, to a fresh ClickAppMultiExecutor; faiClick and the waiting-flag
 * accessors then act on that same executor. The static getFragmentToOpen maps a type string either
 * to a configured Fragment or to a side effect such as an external browser or a PDF download. The
 * instance helpers deliver photo and video fragments through the onSceltoElemento callback.
 */
package com.pellaTia.apptc20.utils;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GestoreClickListaMultiEvento implements AdapterView.OnItemClickListener{
	private Context context;
	private MenuDinamicoSceltaSelezionata onSceltoElemento = null;
	private Fragment fragment=null;
	private AdapterView<?> parent=null;
	private Node scelto = null;
	private String tipoFiltraLista=null;
	private WauXMLDomParser itemParser;

	/**
	 * Replaced on every item click and null until the first one, so faiClick and the aspettaUtente
	 * accessors need a prior onItemClick.
	 */
	ClickAppMultiExecutor executor;

	public GestoreClickListaMultiEvento(MenuDinamicoSceltaSelezionata onSceltoElemento, Context context,Fragment fragment)
	{
		this.onSceltoElemento = onSceltoElemento;
		this.context = context;
		this.fragment=fragment;
	}

	public void setFiltroLista(String tipo)
	{
		tipoFiltraLista = tipo;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		this.parent=parent;
		// The adapter must return org.w3c.dom.Node items; the cast fails otherwise.
		scelto = (Node) parent.getAdapter().getItem(position);
		NodeList elementi = scelto.getChildNodes();
		itemParser = new WauXMLDomParser(elementi, null, null, (String) null);
		// A new executor is built on each click, so waiting state from an earlier click does not
		// carry over.
		executor = new ClickAppMultiExecutor(){};
		executor.invoke(itemParser, context, fragment, onSceltoElemento, scelto);
	}


	/**
	 * Returns a Fragment with arguments for the given tipo, which must be non-null. It returns
	 * null for FOTO, PDF, WEB opened externally and unknown types. Every returned fragment except
	 * the local video player receives a Bundle holding ID_QUESTO_ITEM plus any type-specific keys.
	 */
	public static Fragment getFragmentToOpen(String tipo, WauXMLDomParser loadedDom, Context context,String tipoDoC,String ID_QUESTO_ITEM) throws IOException, SAXException, ParserConfigurationException
	{
		WauXMLDomParser parser = loadedDom;
		Fragment fragment = null;;
		Bundle b = new Bundle();
		b.putString("ID_QUESTO_ITEM", ID_QUESTO_ITEM);
		if (tipo.equals("LUOGHI"))
		{
			fragment = new LuoghiListaFragment();
		}
		else if (tipo.equals("VIDEO"))
		{
			// TipoCaricamento "0" picks the local player, whose address is built from Src; any
			// other value treats Src as a ready web URL shown in a WebPageFragment.
			Node node = parser.getDirectChild("TipoCaricamento");
			String text = node.getTextContent();
			if("0".equals(text)){//local
				fragment  = getVideoFragment(parser, context);
			}else{//Youtube
				fragment = getYouTubeVideoFragment(parser, b);
			}
			// Clearing b skips the final setArguments, which would otherwise replace the player's
			// own indirizzo arguments; the web variant has already received b.
			b = null;

		}
		else if (tipo.equals("EVENTI"))
		{
			fragment = new EventiMultiFragment();
			b.putString("idCat", parser.getDirectChild("_CONTENUTO").getTextContent());
			b.putString("ordinamento", parser.getDirectChild("_F_LINK_ESTERNI").getTextContent());
		}
		else if(tipo.equals("WEB"))
		{
			// Html.fromHtml turns stored entities back into plain text before the placeholders are
			// substituted; for example, &amp; becomes &.
			String indirizzoDB=Html.fromHtml(parser.getDirectChild("_CONTENUTO").getTextContent()).toString();
			String openExternal=Html.fromHtml(parser.getDirectChild("_F_LINK_ESTERNI").getTextContent()).toString();
			File ff=null;
			try {
				SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				// Each placeholder is replaced with its URL-encoded value, so a code "A B" becomes
				// "A+B"; a missing preference gives an empty string.
				indirizzoDB=indirizzoDB.replace("[COD_APP]", URLEncoder.encode(prefs.getString("com.pellaTia.apptc20.COD_APP", ""),"utf-8"));
				String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
				// appMULTI is treated as no event, so it becomes empty both in the URL and in the
				// user-file lookup.
				if("appMULTI".equals(idEvento)){
					idEvento = "";
				}
				indirizzoDB = indirizzoDB.replace("[ID_EVENTO]", URLEncoder.encode(idEvento,"utf-8"));

				try{
					ff=GenericUtils.getFileUtente(context, idEvento);
				}catch (java.lang.NullPointerException e){
					ff=null;
				}
				// With a user file, surname, name and e-mail come from its first item. Without
				// one, surname and name become empty and USERNAME becomes NO_LOGIN. A failure
				// while reading the file leaves any remaining placeholders in the URL.
				if(ff!=null && ff.exists()){
					try	{
						WauXMLDomParser parser1 = new WauXMLDomParser(new FileInputStream(ff));
						indirizzoDB=indirizzoDB.replace("[COGNOME]", URLEncoder.encode(Html.fromHtml(parser1.getChildWithName(
								parser1.getItem(parser1.getItemIdByIndex(0)),"_COGNOME").getTextContent()).toString(),"utf-8"));
						indirizzoDB=indirizzoDB.replace("[NOME]", URLEncoder.encode(Html.fromHtml(parser1.getChildWithName(
								parser1.getItem(parser1.getItemIdByIndex(0)),"_NOME").getTextContent()).toString(),"utf-8"));
						indirizzoDB=indirizzoDB.replace("[USERNAME]", URLEncoder.encode(Html.fromHtml(parser1.getChildWithName(
								parser1.getItem(parser1.getItemIdByIndex(0)),"_EMAIL").getTextContent()).toString(),"utf-8"));
					}
					catch(Exception e){
						ContainerActivity.handleException(e);
					}
				}else{
					indirizzoDB=indirizzoDB.replace("[COGNOME]", URLEncoder.encode("","utf-8"));
					indirizzoDB=indirizzoDB.replace("[NOME]", URLEncoder.encode("","utf-8"));
					indirizzoDB=indirizzoDB.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN","utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				ContainerActivity.handleException(e);
			}
			String	finalUrl;
			finalUrl = indirizzoDB;

			// Any _F_LINK_ESTERNI value other than "0" opens the URL in an external viewer and
			// returns null, so no in-app fragment is shown.
			if(!"0".equals(openExternal)){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(indirizzoDB));
				context.startActivity(i);
				return null;
			}
			fragment  = new WebPageFragment(finalUrl);
		}

		else if(tipo.equals("FOTO")){
		}
		else if(tipo.equals("PDF"))
		{
			// showPdf starts the download and launches the viewer itself, so fragment stays null.
			showPdf(parser, context);
		}
		else if(tipo.equals("LISTA"))
		{
			// The item children become a new parser that feeds the list fragment; tipoDoC and
			// ID_QUESTO_ITEM are applied only when non-null.
			NodeList itemList =	parser.getAllDirectChildWithName("item");
			WauXMLDomParser parser1 = new WauXMLDomParser(itemList, null, null, (String) null);
			fragment = new MULTIListaFragment();
			if (tipoDoC != null)
			{
				((MULTIListaFragment) fragment).setIdTipo(tipoDoC);
			}
			((MULTIListaFragment) fragment).setDomParser(parser1);
			if (ID_QUESTO_ITEM != null)
			{
				b.putString("id_info",ID_QUESTO_ITEM);
			}

		}
		else if(tipo.equals("SCHEDA"))
		{
			fragment = new MULTISchedaFragment();
			b.putString("Titolo", parser.getDirectChild("_TITOLO").getTextContent());
			b.putString("Contenuto", parser.getDirectChild("_CONTENUTO").getTextContent());
			b.putString("url",parser.getDirectChild("FotoURL").getTextContent());
		}
		else if(tipo.equals("INFORMAZIONI"))
		{
			fragment = new InformazioniCategorieFragment();
		}

		if(fragment != null && b != null) {
			fragment.setArguments(b);
		}
		return fragment;
	}

	public void faiClick() throws ParserConfigurationException, SAXException, IOException{
		executor.clicca();
	}

	public void apriSlideFoto(WauXMLDomParser parser)
	{
		String name = Html.fromHtml(parser.getDirectChild("FotoURL").getTextContent()).toString();
		// The relative FotoURL is joined to the base address in R.string.indirizzo, and the
		// response is parsed into the pager's data source.
		String indirizzo = context.getResources().getString(R.string.indirizzo) + name;
		new UrlConnectionTask<PhotoPager2>(context)
		{
			@Override
			protected PhotoPager2 processResponse(InputStream response) {
				try {
					WauXMLDomParser parserFoto = new WauXMLDomParser(response);
					PhotoPager2 photoPager2= new PhotoPager2();
					photoPager2.setParser(parserFoto);

					Bundle b = new Bundle();
					// Passes a request prefix to the pager and opens it at position 0.
					b.putString("url","menu_foto.do?fun=getImg&_ID_FOTO=");
					b.putInt("position",0);
					photoPager2.setArguments(b);
					return photoPager2;
				} catch (Exception e)
				{
					// On a parse failure the exception is reported and null is returned, which
					// onPostExecute ignores.
					ContainerActivity.handleException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(PhotoPager2 photoPager2) {
				super.onPostExecute(photoPager2);
				if (photoPager2 != null)
					onSceltoElemento.onSceltoFrammento(photoPager2,null);
			}
		}.execute(indirizzo);
	}

	public void startVideo(WauXMLDomParser parser)
	{
		// The cast holds because getVideoFragment always creates a PlayerFragment.
		PlayerFragment fragment  = (PlayerFragment) getVideoFragment(parser, context);
		onSceltoElemento.onSceltoFrammento(fragment, null);
	}

	private static Fragment getVideoFragment(WauXMLDomParser parser, Context context) {
		PlayerFragment fragment = new PlayerFragment();
		String indirizzo = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(parser.getDirectChild("Src").getTextContent()).toString();
		Bundle b = new Bundle();
		b.putString("indirizzo", indirizzo);
		fragment.setArguments(b);
		return fragment;
	}

	public void startYouTubeVideo(WauXMLDomParser parser, Bundle b)
	{
		WebPageFragment fragment  = getYouTubeVideoFragment(parser,b);
		onSceltoElemento.onSceltoFrammento(fragment, null);
	}

	private static WebPageFragment getYouTubeVideoFragment(WauXMLDomParser parser, Bundle b) {
		String indirizzo = Html.fromHtml(parser.getDirectChild("Src").getTextContent()).toString();

		WebPageFragment fragment = new WebPageFragment(indirizzo);
		fragment.setArguments(b);
		return fragment;
	}
	public static void showPdf(WauXMLDomParser parser, final Context context)
	{
		String idItem = parser.getDirectChild("_ID_ITEM").getTextContent();
		String indirizzo = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(parser.getDirectChild("Src").getTextContent()).toString();

		// Each item is cached at <external cache>/pdf/pdf_<_ID_ITEM>.pdf; for example, item 42
		// gives pdf_42.pdf.
		File destinationfolder = new File(context.getExternalCacheDir().getAbsolutePath() + File.separator + "pdf");
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);

	    // The indeterminate progress dialog is dismissed in doWithFile, just before the viewer
	    // starts.
	    dialog.show();

		new HttpToFileTask(destinationfolder.getAbsolutePath(), "pdf_"+idItem+".pdf", context, false)
		{
			@Override
			protected void doWithFile(File file) throws Exception {
						Uri path = Uri.fromFile(file);
						Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setDataAndType(path, "application/pdf");
			            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			            dialog.dismiss();

			            if (Build.VERSION.SDK_INT >= 24) { //android N 7.0
			                try {
			                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			                    m.invoke(null);
			                } catch (Exception e) {
			                    e.printStackTrace();
			                }
			            }
			            try{
     							    context.startActivity(pdfIntent);
							}catch(ActivityNotFoundException e){
    								Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
							}
				};
		}.execute(indirizzo);

	}

    /**
     * Delegates to the executor created by the last onItemClick.
     */
    public boolean isAspettaUtente() {
        return executor.isAspettaUtente();
    }

    public void setAspettaUtente(boolean aspettaUtente) {
        executor.setAspettaUtente(aspettaUtente);
    }
}
