/*
 * Lists one row per poster author. Each row shows how many posters carry that author's name, plus
 * an abstract icon when any of them has a PDF. The constructor narrows the parser's filtered items
 * to one poster id per author and re-sorts them by author and topic title, and getCount reports
 * that filtered size. The poster count in getView instead scans every unfiltered item.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

public class EposterAutoreAdapter extends WauXMLAdapter{

	public EposterAutoreAdapter(Context context, int resource,
			HashMap<Integer, String> data, WauXMLDomParser domParser,
			String[] sortingFields, Integer headerId, boolean headerVisibility,
			String nonRipetere, String headerFieldName
			) {
		super(context, resource, data, domParser, sortingFields, headerId,
				headerVisibility, nonRipetere, headerFieldName);
		// tiene un solo poster per ogni autore
		ArrayList<String> items = new ArrayList<String>();
		// Counts the filtered items when a filter is already set, otherwise all parsed items.
		int length = (this.domParser.filteredItems == null ? this.domParser.items.getLength() : this.domParser.filteredItems.size());
		for(int i = 0; i < length; i++){
			boolean add = false;
			if(i == 0)
				add = true;
			else{
				// Only consecutive duplicates are dropped: authors A, A, B, A keep items 0, 2 and
				// 3, so an author appears once only when their items are adjacent.
				if(!getFieldText("_AUTORE", i).equals(getFieldText("_AUTORE", i-1)))
					add = true;
			}
			if(add){
				items.add(this.domParser.getChildWithName((Node)getItem(i), "_ID_EPOSTER").getTextContent());
			}
		}
		// Replaces the filter with the kept poster ids, then sorts by author and topic title.
		this.domParser.setFilteredItems(items);
		this.domParser.setSortingFields(new String[]{"_AUTORE", "_TITOLO_TOPIC"});
		this.domParser.sortHtml();
	}
	
	@Override
	public int getCount() {
		return domParser.getFilteredItems().size();
	}
	
	@Override
	public long getItemId(int position) {
		// The parser's item id is parsed as a long, so it must be numeric.
		return Long.parseLong(domParser.getItemId((Node)getItem(position)));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is never reused.
		View row = layoutInflater.inflate(resource, parent, false);
		// nasconde la riga se ripete il valore della precedente
		if(nonRipetere != null && position != 0 && getFieldText(nonRipetere, position).equals(getFieldText(nonRipetere, position-1))){
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			row.setVisibility(View.GONE);
			return row;
		}
		
		// The header shows on the first row and on any row whose header text differs from the
		// previous row's.
		if(headerId != null){
			if(headerVisibility){
				if(position != 0){
					if(!getHeaderText(position).equals(getHeaderText(position - 1))){
						row.findViewById(headerId).setVisibility(View.VISIBLE);
						fillHeader(row, position);
					}
					else{
						row.findViewById(headerId).setVisibility(View.GONE);
					}
				}else{
					row.findViewById(headerId).setVisibility(View.VISIBLE);
					fillHeader(row, position);
				}
			}else
				row.findViewById(headerId).setVisibility(View.GONE);
		}
		String value = domParser.getChildWithName((Node)getItem(position), "_AUTORE").getTextContent();
		TextView textView = (TextView)row.findViewById(R.id.titolo_sessione);
		textView.setText(Html.fromHtml(value));
		int poster = 0;
		Node n;
		// Scans all items, not the filtered ones, so the count covers every poster by this author.
		// The icon becomes visible if any of them has HasPDF equal to 1.
		for(int i = 0; i < domParser.items.getLength(); i++){
			n = domParser.getChildWithName(domParser.items.item(i), "_AUTORE");
			String autore = n.getTextContent();
			if(autore.equals(value)) {
				poster++;
				n = domParser.getChildWithName(domParser.items.item(i), "HasPDF");
				if(n.getTextContent().equals("1"))
					row.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
			}
		}
		String divide = Integer.toString(poster);
		textView = (TextView)row.findViewById(R.id.info_sessione);
		// The singular poster string is used only for exactly one poster.
		textView.setText(divide + " " + (poster == 1 ? context.getResources().getString(R.string.poster) : context.getResources().getString(R.string.posters)));
		return row;
	}
	
}
