/*
 * Resolves logo download URLs and local file paths for each section. getRemoteUrl builds a lookup
 * key from idEvento, codApp and the section. trovaurl looks that key up in the primary parser and,
 * if it is absent, looks up a fallback key in the secondary parser, then prefixes the item's Src
 * with R.string.indirizzo. getFileForSezione gives the path where the logo is stored.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;

import org.w3c.dom.Node;

public class LogoUrlCreator implements UrlCreator
{

	private Context context;
	private String codApp;
	private WauXMLDomParser parserPrimario;
	private WauXMLDomParser parserSecondario;
	private String idEvento;

	public LogoUrlCreator(Context context, String idEvento, String codApp, WauXMLDomParser parserPrimario, WauXMLDomParser parserSecondario)
	{
		this.context = context;
		this.idEvento = idEvento;
		this.codApp = codApp;
		this.parserPrimario = parserPrimario;
		this.parserSecondario = parserSecondario;
	}


	@Override
	public String getRemoteUrl(String sezione)
	{
		String urlLogo = null;

		// Null, "appMULTI" and "0" all mean the app-level case. For example, section HOME with
		// idEvento 12 gives LOGO_SPONSORHOME#12, and with codApp X and no event it gives
		// LOGO_SOGGETTO_SESSION_FILE_NAME#X#HOME.
		if (idEvento == null || "appMULTI".equals(idEvento) || "0".equals(idEvento)) {
			urlLogo = "LOGO_SOGGETTO_SESSION_FILE_NAME" + "#" + codApp + "#" + sezione;
		} else {
			urlLogo = "LOGO_SPONSOR" + sezione + "#" + idEvento;
		}

		return trovaurl(sezione, urlLogo);
	}

	private String trovaurl(String sezione,String urlLogo)
	{
		//riceve la sezione attuale e l'url del logo da ricercare
		if(parserPrimario !=null)
		{
            Node item = parserPrimario.getItem(urlLogo);
            String uriToOpen = null;
            Node child;
            //se il parser primario non ha il logo lo cerco nel secondario
            if (item == null && parserSecondario != null) {

				// Fallback key for the secondary parser: LOGO_SPONSOR_SESSION_NAME plus codApp and
				// #section in the app case, or the bare section name for an event.
				if(idEvento==null || "appMULTI".equals(idEvento) || "0".equals(idEvento)){
					urlLogo = "LOGO_SPONSOR_SESSION_NAME" + codApp + "#" + sezione;
				}else{
					urlLogo=sezione;
				}


                item = parserSecondario.getItem(urlLogo);
                if (item != null)
                {
                    child = parserSecondario.getChildWithName(item, "Src");
                    uriToOpen = child.getTextContent();
                }
            }
            else
            {
                if (parserPrimario.getChildWithName(item, "Src")!= null)
                {
                    child = parserPrimario.getChildWithName(item, "Src");
                    uriToOpen = child.getTextContent();
                }
            }
            if (uriToOpen != null)
            {
				//quindi concateno all'indirizzo del db per avere l'indirizzo corretto da servire
                String indirizzo = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(uriToOpen).toString();
				//ritorno il logo da scaricare
				return indirizzo;
            }
        }
	// Returns null when there is no primary parser or no Src text is found.
	return null;
	}

	@Override
	public File getFileForSezione(String sezione)
	{
		// Unlike getRemoteUrl, only null and "0" map to the appMULTI folder. For example, idEvento
		// 12 with section HOME gives <files>/12/Logo_HOME.png.
		String path = context.getFilesDir().getAbsolutePath() + File.separator + ((idEvento == null || "0".equals(idEvento)) ? "appMULTI" : idEvento) + File.separator + "Logo_" + sezione + ".png";
		return new File(path);
	}

}
