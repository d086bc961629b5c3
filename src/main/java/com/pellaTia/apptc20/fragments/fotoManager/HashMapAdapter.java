/*
 * Adapts a list of string maps to list rows. map pairs TextView ids with keys whose values are
 * shown as HTML, and the optional mapImg pairs ImageView ids with keys holding image addresses,
 * which are fetched into files and decoded when ready. Rows are grouped by their tipo value, and a
 * header shows only where the group changes, so the list must be ordered by tipo for each header
 * to appear once. Each row map needs a tipo entry, and a numeric id where getItemId is used.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HashMapAdapter extends BaseAdapter {
	/**
	 * The list of data items used to represent the items in the array list view
	 **/
	private ArrayList<HashMap<String, String>> lista;
	private Context context;
	private int resource;
	private HashMap<Integer, String> map;
	private HashMap<Integer, String> mapImg;

	public HashMapAdapter(ArrayList<HashMap<String, String>> lista, Context context, int resource, HashMap<Integer, String> map, HashMap<Integer, String> mapImg) {
		this(lista, context, resource, map);
		this.mapImg = mapImg;
	}
	
	/**
	 * Without mapImg, rows show text only, because the image loop in getView is skipped while
	 * mapImg is null.
	 */
	public HashMapAdapter(ArrayList<HashMap<String, String>> lista, Context context, int resource, HashMap<Integer, String> map) {
		super();
		this.lista = lista;
		this.context = context;
		this.resource = resource;
		this.map = map;
	}

	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int position) {
		return lista.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Parses the row's id text, so a missing or non-numeric id throws here; getIdItem returns
		// the raw text instead.
		return Long.parseLong(lista.get(position).get(("id")));
	}
	
	public String getIdItem(int position){
		return lista.get(position).get(("id"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String url = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row keeps its old views, so every bound field below is overwritten, and a
		// missing value is set to an empty string.
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
		}

		for (Map.Entry<Integer, String> element : map.entrySet()) {
			String str = lista.get(position).get(element.getValue());
			if (str != null) 
				((TextView) convertView.findViewById(element.getKey())).setText(Html.fromHtml(str));
			else 
				((TextView) convertView.findViewById(element.getKey())).setText("");
		}

		convertView.setTag(lista.get(position).get("tipo"));

		TextView header = ((TextView) convertView.findViewById(R.id.eventi_header));
		// With kinds E, E, R the rows show ESPOSITORI, nothing, then RULLINI; position 0 always
		// shows its header.
		if (position != 0 && getHeaderText(position).equals(getHeaderText(position - 1))) {
			header.setVisibility(View.GONE);
		} else {
			header.setVisibility(View.VISIBLE);
			header.setText(getHeaderText(position));
		}
		
		if(mapImg!=null){
			for(final Map.Entry<Integer, String> element : mapImg.entrySet()){
				// Html.fromHtml turns entities in the stored value back into plain text. A value
				// not starting with http: is taken as relative to the base address, so img/1.jpg
				// becomes indirizzo + img/1.jpg.
				url = Html.fromHtml(lista.get(position).get(element.getValue())).toString();
				if(!url.startsWith("http:")){
	        		url = context.getResources().getString(R.string.indirizzo)+url;
	        	}
	
				final ImageView immagine = (ImageView) convertView.findViewById(element.getKey());
				// Image files are cached under filesDir by row kind and id, so that they meet neither
				// each other nor an event's folder. A reused row drops the image of its earlier row,
				// and a late result lands only if the row still shows that file.
				final String percorso = context.getFilesDir().getAbsolutePath() + File.separator+ lista.get(position).get("tipo") + lista.get(position).get("id");
				immagine.setImageDrawable(null);
				immagine.setTag(percorso);
				new FileFinder(context) {
		
					@Override
					protected void onPostExecute(File file) {
						super.onPostExecute(file);
						if (file != null && percorso.equals(immagine.getTag())) {
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
							immagine.setImageBitmap(bm);
						}
					}
					
				}.execute(new String[] { percorso, url});
			}
		}
	        
		return convertView;
	}

	/**
	 * Any kind other than E is headed RULLINI, and a row without tipo throws here.
	 */
	protected String getHeaderText(int position) {
		if (lista.get(position).get("tipo").equals("E")) {
			return "ESPOSITORI";
		} else {
			return "RULLINI";
		}

	}
}
