/*
 * Loads a logo into an ImageView through two chained FileFinder downloads. The first fetches the
 * XML for the section chosen from idEvento, builds primary and secondary parsers over its resource
 * nodes and stores them in fields. The second uses a LogoUrlCreator with those parsers to fetch
 * the image for idSoggetto, then decodes it and sets it on the view. Both onPostExecute callbacks
 * run on the UI thread, and a null file at either step leaves the image unchanged.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.utils.LogoUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

public class LogoSetter {
	
	private Context context;
	private String idEvento;
	private String codApp;
	private WauXMLDomParser parserPrimario=null;
	private WauXMLDomParser parserSecondario=null;

	public LogoSetter(Context context, String idEvento, String codApp) {
		this.context=context;
		this.idEvento=idEvento;
		this.codApp=codApp;
	}

	public void set(final String idSoggetto, final ImageView img){
		String sezione;
		// A null, "appMULTI" or "0" event selects the MULTIApp section; any other value selects
		// HOME.
		if(idEvento==null || "appMULTI".equals(idEvento) || "0".equals(idEvento)){
			sezione="MULTIApp";
		}else{
			sezione="HOME";
		}
		final String sezione2=sezione;
		new FileFinder(context){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
					if(result!=null){
						try {
							WauXMLDomParser parser=new WauXMLDomParser(new FileInputStream(result));
							NodeList resources;
							// In MULTIApp both parsers read Resources. In HOME, sponsor resources
							// are primary and event resources are secondary.
							if(sezione2.equals("MULTIApp")){
								resources=parser.getDirectChildChildNodes("Resources");
								parserPrimario=new WauXMLDomParser(resources, null, null, (String) null);
								parserSecondario=parserPrimario;
							}else{
								resources=parser.getDirectChildChildNodes("RisorseEvento");
								parserSecondario=new WauXMLDomParser(resources, null, null, (String) null);
								resources=parser.getDirectChildChildNodes("RisorseSponsor");
								parserPrimario=new WauXMLDomParser(resources, null, null, (String) null);
							}
							// Assigns the outer anonymous task's urlCreator field; the inner task
							// receives it through its constructor.
							urlCreator=new LogoUrlCreator(context, idEvento, codApp, parserPrimario, parserSecondario);
							new FileFinder(context, urlCreator){
								@Override
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									if(result!=null){
										Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
										img.setImageBitmap(myBitmap);
									}

								}
							}.execute(idSoggetto);
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}

			}
		}.execute(sezione);
		
	}


	
}
