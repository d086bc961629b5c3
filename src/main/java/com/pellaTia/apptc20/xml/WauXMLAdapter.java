/*
 * Adapts the item nodes of a WauXMLDomParser to list rows. Each row fills the TextViews keyed in
 * map with the HTML-rendered text of the item's child of the mapped tag, and an optional header
 * view shows a grouping text only where that text changes. Row order comes from the parser's
 * sorted map when present, else its filtered id list, else its raw node list. Sorting and
 * filtering are done by the parser, through setSorting or setFilter followed by sort or filter.
 * With indexing on, getSections records where each header text first appears, and the other two
 * SectionIndexer methods read that record.
 */
package com.pellaTia.apptc20.xml;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Lista sugli item di un WauXMLDomParser: ogni riga mostra nelle view di map i figli dell'item
 * (ordinati, altrimenti filtrati, altrimenti tutti), con un'intestazione quando il suo testo cambia.
 */
public class WauXMLAdapter extends BaseAdapter implements SectionIndexer {

	protected Context context;
	protected int resource;
	/**
	 * Maps the view id of a TextView in the row layout to the child tag whose text it shows.
	 */
	protected HashMap<Integer, String> map;
	protected HashMap<Integer, String> imgMap;
	protected WauXMLDomParser domParser;
	protected Integer headerId;
	protected boolean headerVisibility;
	protected String nonRipetere;
	/**
	 * When true, a child missing from an item shows "-" instead of an empty text.
	 */
	protected boolean nullText = false;
	protected String idEvento;
	private final String headerFieldName;
	private boolean iniziale = false;
	private boolean indexingActive = false;
	/**
	 * First row of each section, in section order; only getSections fills it, and it stays empty
	 * until getSections runs.
	 */
	private final ArrayList<Integer> inizioSezioni = new ArrayList<Integer>();

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser) {
		this(context, resource, map, domParser, null, null, false, null, null);
	}

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, InputStream xml,
			String[] sortingFields, int headerId) throws ParserConfigurationException, SAXException, IOException {
		// The sorting fields go only to the new parser and null is passed on, so the adapter calls
		// no sort() here; headerVisibility false keeps the header view hidden until
		// setHeaderVisibility(true).
		this(context, resource, map, new WauXMLDomParser(sortingFields, xml), null, headerId, false, null, null);
	}

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> textMap, HashMap<Integer, String> imageMap,
			String idEvento, WauXMLDomParser domParser, String[] sortingFields, Integer headerId, boolean headerVisibility) {
		this(context, resource, textMap, domParser, sortingFields, headerId, headerVisibility, null, null);
		this.imgMap = imageMap;
		// Runs after the delegated constructor has read the event id from preferences, so this
		// argument replaces that value.
		this.idEvento = idEvento;
	}

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser,
			String[] sortingFields, Integer headerId, boolean headerVisibility, String nonRipetere, String headerFieldName) {
		this.context = context;
		this.resource = resource;
		this.map = map;
		this.domParser = domParser;
		this.headerId = headerId;
		this.headerVisibility = headerVisibility;
		this.nonRipetere = nonRipetere;
		this.headerFieldName = headerFieldName;
		this.idEvento = StringUtils.getIdEvento(context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		// Sorting runs at construction only when fields are given; later changes need sort() or
		// filter().
		if (sortingFields != null) {
			setSorting(sortingFields);
			sort();
		}
	}

	public Context getContext() {
		return context;
	}

	public WauXMLDomParser getParser() {
		return domParser;
	}

	@Override
	public int getCount() {
		if (domParser.getSortedItems() != null)
			return domParser.getSortedItems().size();
		return domParser.getItemsLength();
	}

	@Override
	public Object getItem(int position) {
		// Sorted items are addressed by their position among the map's keys in iteration order, so
		// position 2 takes the third key; the key array is rebuilt on every call.
		if (domParser.getSortedItems() != null)
			return domParser.getItem((String) domParser.getSortedItems().keySet().toArray()[position]);
		if (domParser.getFilteredItems() != null)
			return domParser.getItem(domParser.getFilteredItems().get(position));
		return domParser.getItems().item(position);
	}

	@Override
	public long getItemId(int position) {
		// The parser's item id must be a decimal long, otherwise parseLong throws
		// NumberFormatException.
		return Long.parseLong(domParser.getItemId((Node) getItem(position)));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);
		for (Map.Entry<Integer, String> campo : map.entrySet()) {
			// A missing child gives "-" with nullText, else an empty text; text that is present is
			// rendered as HTML.
			Node nodo = domParser.getChildWithName((Node) getItem(position), campo.getValue());
			((TextView) row.findViewById(campo.getKey())).setText(nodo != null ? Html.fromHtml(nodo.getTextContent()) : nullText ? "-" : "");
		}
		if (headerId != null) {
			// The header appears on row 0 and wherever the header text differs from the row above,
			// so texts A, A, B show it on rows 0 and 2. It is set to GONE explicitly because a
			// recycled row may still have it visible.
			boolean mostra = headerVisibility
					&& (position == 0 || !getHeaderText(position).toString().equals(getHeaderText(position - 1).toString()));
			row.findViewById(headerId).setVisibility(mostra ? View.VISIBLE : View.GONE);
			if (mostra)
				fillHeader(row, position);
		}
		return row;
	}

	/**
	 * Testo del figlio tag dell'item alla posizione; "null" se manca.
	 */
	public String getItemAttributeValue(int position, String tag) {
		Node nodo = domParser.getChildWithName((Node) getItem(position), tag);
		return nodo == null ? "null" : nodo.getTextContent();
	}

	protected String getFieldText(String tag, int position) {
		Node nodo = domParser.getChildWithName((Node) getItem(position), tag);
		// Unlike getItemAttributeValue, a missing child gives an empty string here, so the header
		// text of such a row is empty.
		return nodo == null ? "" : nodo.getTextContent();
	}

	public ArrayList<String> getAllFilteredItemsAttributeValue(String valueTag, String filterTag, String filterValue) {
		ArrayList<String> valori = new ArrayList<String>();
		// Walks adapter positions, so results follow the sorted or filtered order. Because missing
		// children read as "null", a filterValue of "null" selects the items that lack filterTag.
		for (int i = 0; i < getCount(); i++)
			if (getItemAttributeValue(i, filterTag).equals(filterValue))
				valori.add(getItemAttributeValue(i, valueTag));
		return valori;
	}

	/**
	 * Il primo campo di ordinamento (o headerFieldName), ridotto all'iniziale se richiesto.
	 */
	protected CharSequence getHeaderText(int position) {
		String[] campi = domParser.getSortingFields();
		// headerFieldName takes precedence. With neither it nor any sorting field, every row gets
		// an empty header, so only row 0 shows one.
		String campo = headerFieldName != null ? headerFieldName : campi != null && campi.length > 0 ? campi[0] : null;
		if (campo == null)
			return "";
		String testo = Html.fromHtml(getFieldText(campo, position)).toString();
		// With iniziale set, "roma" gives "R"; an empty text stays empty.
		return iniziale && testo.length() > 0 ? testo.substring(0, 1).toUpperCase() : testo;
	}

	protected void fillHeader(View row, int position) {
		((TextView) row.findViewById(headerId)).setText(getHeaderText(position));
	}

	public void setFilter(String field, String value) {
		domParser.setFilter(field, value);
	}

	public void filter() {
		// Sorting after filtering rebuilds the sorted items so that they reflect the filter.
		domParser.filter();
		sort();
	}

	public void setSorting(String[] fields) {
		domParser.setSortingFields(fields);
	}

	public void sort() {
		// Because the sorted items are cleared first, getCount and getItem fall back to the
		// filtered or raw items, not an earlier order, if the parser's sort leaves no sorted
		// items.
		domParser.setSortedItems(null);
		domParser.sort();
	}

	public void setHeaderId(int headerId) {
		this.headerId = headerId;
	}

	public Integer getHeaderId() {
		return headerId;
	}

	public void setHeaderVisibility(boolean headerVisibility) {
		this.headerVisibility = headerVisibility;
	}

	public void setIniziale(boolean iniziale) {
		this.iniziale = iniziale;
	}

	public void setIndexingActive(boolean indexingActive) {
		this.indexingActive = indexingActive;
	}

	@Override
	public Object[] getSections() {
		ArrayList<String> sezioni = new ArrayList<String>();
		inizioSezioni.clear();
		// With indexing off the loop never runs and there are no sections. A text seen before
		// starts no new section, so unsorted texts A, B, A give sections A and B starting at rows
		// 0 and 1.
		for (int i = 0; indexingActive && i < getCount(); i++) {
			String testo = getHeaderText(i).toString();
			if (!sezioni.contains(testo)) {
				sezioni.add(testo);
				inizioSezioni.add(i);
			}
		}
		return sezioni.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// A section past the end is clamped to the last one; with no sections, every section maps
		// to row 0.
		return inizioSezioni.isEmpty() ? 0 : inizioSezioni.get(Math.min(section, inizioSezioni.size() - 1));
	}

	@Override
	public int getSectionForPosition(int position) {
		int sezione = 0;
		// Finds the last section that starts at or before the position: with starts 0, 3, 7,
		// position 5 gives section 1.
		while (sezione + 1 < inizioSezioni.size() && inizioSezioni.get(sezione + 1) <= position)
			sezione++;
		return sezione;
	}
}
