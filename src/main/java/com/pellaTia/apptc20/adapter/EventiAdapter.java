/*
 * Builds each event row on top of the base XML adapter's view. After the parent fills the row, the
 * row title is matched against the filter text. Matching rows then get three additions: a logo
 * loaded through a FileFinder task, a start–end date line reformatted from the node's date
 * children, and up to six flag icons. All of this extra data is read from the same event node that
 * getItem returns, through the shared domParser.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * List adapter for events; rows whose title does not contain the filter text get an empty view.
 */
public class EventiAdapter extends WauXMLAdapter {

	/**
	 * Text compared case-insensitively against each row title; an empty string matches every row,
	 * since any string contains the empty string.
	 */
	private String filtro;

	public EventiAdapter(Context context, HashMap<Integer, String> map, WauXMLDomParser domParser,
			String filtro) {
		super(context, R.layout.eventi_list_item, map, domParser);
		this.filtro = filtro;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myView = super.getView(position, convertView, parent);
		// The title is read back from the view the parent already filled, so filtering works on
		// whatever text the parent put in eventi_list_item_title.
		String nomeEvento = ((TextView)myView.findViewById(R.id.eventi_list_item_title)).getText().toString().toUpperCase();
		if (nomeEvento.contains(filtro.toUpperCase())){
			//carichiamo il logo con un task asincrono!
			Node nodoLogo = domParser.getChildWithName(((Node) getItem(position)), "LogoURL");
			
			
			if (nodoLogo!=null){
				// Html.fromHtml decodes HTML entities in the stored URL; the text after the last
				// slash becomes the local file name.
				String logoUrl = Html.fromHtml(nodoLogo.getTextContent()).toString();
				String[] partiUrl = logoUrl.split("/");
				final String nomeImmaginePortale = partiUrl[partiUrl.length-1];
				final ImageView logoView = (ImageView) myView.findViewById(R.id.logo_evento);

				FileFinder ff = new FileFinder(getContext()){
					@Override
					protected void onPostExecute(File immagineFile) {
						super.onPostExecute(immagineFile);
						if (immagineFile!=null){
							Bitmap bmp = BitmapFactory.decodeFile(immagineFile.getAbsolutePath());
							logoView.setImageBitmap(bmp); 
							logoView.setVisibility(View.VISIBLE);
						}
					}
				};
				ff.execute(new String[]{getContext().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "loghiEventi"
						+ File.separator + nomeImmaginePortale, logoUrl});	
			}			

			//gestione date
			Node nodoDataInizio = domParser.getChildWithName(((Node) getItem(position)), "_D_INIZIO");
			Node nodoDataFine = domParser.getChildWithName(((Node) getItem(position)), "_D_FINE");
			// The date stays empty unless a start node exists; then the start, and the end when
			// present, are turned from yyyy-MM-dd HH:mm:ss into dd/MM/yyyy and joined with " - ".
			String datef = "";
			if (nodoDataInizio!=null){
				SimpleDateFormat sdfSorgente = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdfDestinazione = new SimpleDateFormat("dd/MM/yyyy");
				datef = nodoDataInizio.getTextContent();  
				try {  
					datef =sdfDestinazione.format(sdfSorgente.parse(datef));  
					if (nodoDataFine!=null){
						datef = datef + " - " + sdfDestinazione.format(sdfSorgente.parse(nodoDataFine.getTextContent()));
					}
				} catch (ParseException pe) {  
					// If the start fails to parse, datef keeps the raw start text; if only the end
					// fails, it keeps the formatted start alone, so some text is still shown.
					ContainerActivity.handleException(pe);  
				}
			}
			if (!"".equals(datef)){
				((TextView)myView.findViewById(R.id.eventi_list_item_data)).setText(Html.fromHtml(datef).toString());
			}
			//icona programma
			Node nodoProgramma = domParser.getChildWithName(((Node) getItem(position)), "_V_F_PROGRAMMA");
			// Each flag icon is made visible only when its node's text is exactly "1"; any other
			// value or a missing node leaves the icon as it already is.
			if (nodoProgramma != null){
				if ("1".equals(nodoProgramma.getTextContent())){
					myView.findViewById(R.id.icona_programma_evento).setVisibility(View.VISIBLE);
				}
			}
			//icona webcast
			Node nodoWebcast = domParser.getChildWithName(((Node) getItem(position)), "_V_F_WEBCAST");
			if (nodoWebcast != null){
				if ("1".equals(nodoWebcast.getTextContent())){
					myView.findViewById(R.id.icona_webcast_evento).setVisibility(View.VISIBLE);
				}
			}
			//icona attoonline
			Node nodoAttoonline = domParser.getChildWithName(((Node) getItem(position)), "_V_F_ATTOONLINE");
			if (nodoAttoonline != null){
				if ("1".equals(nodoAttoonline.getTextContent())){
					myView.findViewById(R.id.icona_attionline_evento).setVisibility(View.VISIBLE);
				}
			}
			//icona video
			Node nodoVideo = domParser.getChildWithName(((Node) getItem(position)), "_V_F_VIDEO");
			if (nodoVideo != null){
				if ("1".equals(nodoVideo.getTextContent())){
					myView.findViewById(R.id.icona_video_evento).setVisibility(View.VISIBLE);
				}
			}
			//icona abstract
			Node nodoAbstract = domParser.getChildWithName(((Node) getItem(position)), "_V_F_ABSTRACT");
			if (nodoAbstract != null){
				if ("1".equals(nodoAbstract.getTextContent())){
					myView.findViewById(R.id.icona_abstract_evento).setVisibility(View.VISIBLE);
				}
			}
			//icona foto
			Node nodoFoto = domParser.getChildWithName(((Node) getItem(position)), "_V_F_FOTO");
			if (nodoFoto != null){
				if ("1".equals(nodoFoto.getTextContent())){
					myView.findViewById(R.id.icona_foto_evento).setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			// A filtered-out row is an empty view (a ListView cannot take null).
			return new View(getContext());
		}
		return myView;
	}
	
}
