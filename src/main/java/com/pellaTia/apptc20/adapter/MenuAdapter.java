/*
 * Renders each menu row by taking the row from the superclass and then adjusting its title view.
 * The title is bold only when the adapter shows event info and the item's Id text is not in the
 * set given to setInfoLette. If the item has a ThumbSrc child, a FileFinder task gets a local path
 * under the app's files directory and a remote address built from the indirizzo string resource.
 * When the task ends with a file, the decoded bitmap becomes the title's left drawable.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Righe del menu dell'app e delle informazioni: il titolo, la miniatura ThumbSrc (salvata in
 * appMULTI/immaginiMenu) e, per le informazioni, il titolo in grassetto finché l'Id non è tra quelli
 * letti.
 */
public class MenuAdapter extends WauXMLAdapter {

	private boolean isInfoEvento;
	/**
	 * Ids of info items already read; while this is null no Id counts as read, so every info row
	 * that has an Id is bold.
	 */
	private Set<String> infoLette;

	public MenuAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser, boolean isInfoEvento) {
		super(context, resource, map, domParser);
		this.isInfoEvento = isInfoEvento;
	}

	public void setInfoLette(Set<String> infoLette) {
		this.infoLette = infoLette;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View riga = super.getView(position, convertView, parent);
		final TextView titolo = (TextView) riga.findViewById(R.id.menu_multi_list_item_title);
		Node item = (Node) getItem(position);
		Node id = domParser.getChildWithName(item, "Id");
		// Rows without an Id child stay normal weight, and so does every row when isInfoEvento is
		// false.
		boolean nonLetto = isInfoEvento && id != null && (infoLette == null || !infoLette.contains(id.getTextContent()));
		titolo.setTypeface(null, nonLetto ? Typeface.BOLD : Typeface.NORMAL);
		// A reused convertView may still carry the previous row's thumbnail, so it is cleared
		// before this row's image is looked up.
		titolo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		Node thumb = domParser.getChildWithName(item, "ThumbSrc");
		if (thumb != null) {
			// The same escaped name is the file name under appMULTI/immaginiMenu and the suffix of
			// the remote address, so both execute arguments point at one image.
			String nome = StringUtils.escapeHtml(thumb.getTextContent());
			new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					// A null result leaves the title with no drawable.
					if (result != null) {
						titolo.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(result.getAbsolutePath())), null, null, null);
					}
				}
			}.execute(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu" + File.separator + nome,
					context.getResources().getString(R.string.indirizzo) + nome);
		}
		return riga;
	}
}
