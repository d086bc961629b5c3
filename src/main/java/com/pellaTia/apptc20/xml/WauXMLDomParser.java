/*
 * Parses an XML stream into a DOM, picks a list of item nodes, and filters and sorts those items
 * by the text of named child elements. Each item is identified by the text of its first attribute
 * (getItemId). The filter methods rebuild filteredItems as a list of such ids. sort() then reads
 * filteredItems when it is non-null, or every item otherwise, into a TreeMap ordered by
 * ValueComparator. The constructors run a filter before sort, so a sort built at construction
 * covers only the matching items.
 */
package com.pellaTia.apptc20.xml;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WauXMLDomParser {

	/**
	 * Set only by the InputStream constructors; the NodeList constructors leave it null, so
	 * getDom, getParentNode and the empty-items branch of getTagWithName depend on the stream
	 * path.
	 */
	protected Document dom;
	/**
	 * When non-null, items are every element with this tag anywhere under the root; when null,
	 * items are the root's direct child nodes of every kind, not only elements.
	 */
	protected final String ITEM_NAME;
	/**
	 * Child tag names compared in order: the first field decides, and later fields only break
	 * ties.
	 */
	protected String[] sortingFields;
	public NodeList items;
	protected String filterField;
	/**
	 * Accepted texts for filterField. The set is cleared and refilled on each assignment, and the
	 * single-value paths leave exactly one entry in it.
	 */
	protected Set<String> filterValue = new HashSet<String>();
	/**
	 * When true, parserCompareItems negates each field comparison and its tie result, which
	 * reverses the whole order.
	 */
	private boolean ordineInverso = false;
	
	/**
	 * Ids of the items that passed the last filter, in document order. Null means no filter has
	 * run, and sort, getItemsLength and getItemIdByFilteredIndex then fall back to items.
	 */
	public ArrayList<String> filteredItems;
	/**
	 * Copy of the ids from the last filter() call, which refilter narrows by title.
	 */
	private ArrayList<String> tempItems;
	/**
	 * Keys are item ids and values are the sort-field texts, ordered by a ValueComparator over the
	 * same data.
	 */
	protected TreeMap<String, String[]> sortedItems;

	public String getFilterField() {
		return this.filterField;
	}

	public Set<String> getFilterValue() {
		return this.filterValue;
	}

	public WauXMLDomParser(InputStream doc) throws ParserConfigurationException, SAXException, IOException {
		this(doc, null);
	}

	public WauXMLDomParser(InputStream doc, String item) throws ParserConfigurationException, SAXException, IOException {
		this(doc, item, null, null);
	}

	public WauXMLDomParser(InputStream doc, String item, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		this(doc, item, null, filterField, filterValue);
	}

	public WauXMLDomParser(String[] sortingFields, InputStream doc)
			throws ParserConfigurationException, SAXException, IOException {
		this(doc, null, sortingFields, null, null);
	}
	
	/**
	 * The flag is assigned after the chained constructor returns, and parserCompareItems reads it
	 * at each comparison made from then on.
	 */
	public WauXMLDomParser(String[] sortingFields, InputStream doc,boolean isInversioneOrdine)
			throws ParserConfigurationException, SAXException, IOException {
		this(doc, null, sortingFields, null, null);
		this.ordineInverso=isInversioneOrdine;
	}

	public WauXMLDomParser(String[] sortingFields, InputStream doc, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		this(doc, null, sortingFields, filterField, filterValue);
	}

	public WauXMLDomParser(InputStream doc, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		this(doc, null, null, filterField, filterValue);
	}

	/**
	 * Work runs in a fixed order: set fields, parse, select items, filter, then sort. Sort comes
	 * last because it reads filteredItems.
	 */
	public WauXMLDomParser(InputStream doc, String item, String[] sortingFields, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		this.ITEM_NAME = item;
		this.sortingFields = sortingFields;
		this.filterField = filterField;
		this.filterValue.clear();
		// A null filterValue is still added to the set. The check below uses the parameter, not
		// the set, so filter is skipped in that case.
		this.filterValue.add(filterValue);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into the surrounding text, so getTextContent on a field
		// returns one joined string.
		dbf.setCoalescing(true);
		dbf.setExpandEntityReferences(true);
		// external entities are never resolved
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		// Using factory get an instance of document builder
		DocumentBuilder db = dbf.newDocumentBuilder();
		// parse using builder to get DOM representation of the XML file
		dom = db.parse(doc);
		if (this.ITEM_NAME != null)
			items = dom.getDocumentElement().getElementsByTagName(this.ITEM_NAME);
		else
			items = dom.getDocumentElement().getChildNodes();
		// Filtering needs both a field and a value; with either missing, filteredItems stays null
		// and sort covers all items.
		if (filterField != null && filterValue != null)
			this.filter();
		if (this.sortingFields != null)
			this.sort();
	}

	/**
	 * Builds over an existing node list with no parsing, so dom stays null.
	 */
	public WauXMLDomParser(NodeList elements, String[] sortingFields, String filterField, String filterValue) {
		this.ITEM_NAME = null;
		this.sortingFields = sortingFields;
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.add(filterValue);
		this.items = elements;
		// The field filterValue is a set that is never null, so this check reduces to filterField
		// being non-null.
		if (this.filterField != null && this.filterValue != null)
			this.filter();
		if (this.sortingFields != null)
			this.sort();
	}

	/**
	 * Uses the parallel-list AND filter; the single-value filterValue set stays empty.
	 */
	public WauXMLDomParser(NodeList elements, String[] sortingFields, ArrayList<String> filterField,
			ArrayList<String> filterValue) throws ParserConfigurationException, SAXException, IOException {
		this.ITEM_NAME = null;
		this.sortingFields = sortingFields;
		this.items = elements;
		if (filterField != null && filterValue != null)
			this.filterList(filterField, filterValue);
		if (this.sortingFields != null)
			this.sort();
	}

	/**
	 * Only stores the criteria; filteredItems changes when a filter method is called next.
	 */
	public void setFilter(String filterField, Set<String> filterValue) {
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.addAll(filterValue);
	}

	public void setFilter(String filterField, String filterValue) {
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.add(filterValue);
	}

	public void setSortingFields(String[] sortingFields) {
		this.sortingFields = sortingFields;
	}

	public String[] getSortingFields() {
		return this.sortingFields;
	}

	/**
	 * Runs filter() first, which resets filteredItems to the exact matches on filterField. It then
	 * keeps only the ids whose _TITOLO_EVENTO text contains the upper-cased filter. For example,
	 * "fest" becomes "FEST" and matches "Festa di Maggio". A null or empty filter leaves the plain
	 * filter() result.
	 */
	public void refilter(String filter) {
		this.filter();
		if (filter == null || "".equals(filter))
			return;
		if (this.tempItems == null)
			return;
		filter = filter.toUpperCase();
		filteredItems = new ArrayList<String>();
		for (int i = 0; i < tempItems.size(); i++) {
			// getItem does a linear search for each id, so the cost grows with tempItems size
			// times items length.
			String tit = this.getChildWithName(this.getItem(tempItems.get(i)), "_TITOLO_EVENTO").getTextContent()
					.toUpperCase();
			if (tit.contains(filter))
				filteredItems.add(tempItems.get(i));
		}
	}

	/**
	 * Keeps an item when its filterField child's full text, whitespace included, equals one of the
	 * values in filterValue. Items without that child are dropped.
	 */
	public void filter() {
		filteredItems = new ArrayList<String>();
		this.tempItems = new ArrayList<String>();
		for (int x = 0; x < items.getLength(); x++) {

			if (this.getChildWithName(items.item(x), filterField) != null)
				if (filterValue.contains(this.getChildWithName(items.item(x), filterField).getTextContent())) {
					String itemId = this.getItemId(items.item(x));
					filteredItems.add(itemId);
					this.tempItems.add(itemId);
				}

		}
	}

	

	/**
	 * Keeps an item only when every filterField[i] child exists and its text equals filterValue[i]
	 * after removing \n and \r. For example, "Roma\n" matches "Roma". An empty field list lets
	 * every item through. filterValue needs at least as many entries as filterField.
	 */
	public void filterList(ArrayList<String> filterField, ArrayList<String> filterValue) {
		boolean res;
		filteredItems = new ArrayList<String>();
		for (int x = 0; x < items.getLength(); x++) {
			res = true;
			for (int i = 0; i < filterField.size(); i++) {
				Node n = this.getChildWithName(items.item(x), filterField.get(i));
				if (n != null) {
					if (!n.getTextContent().replace("\n", "").replace("\r", "").equals(filterValue.get(i))) {
						res = false;
						break;
					}
				} else {
					res = false;
					break;
				}
			}
			if (res)
				filteredItems.add(this.getItemId(items.item(x)));
		}
	}

	/**
	 * Splits the field text with String.split, so separator is a regular expression. The item is
	 * kept when every value in filterValue appears among the pieces. With ",", "a,b,c" passes for
	 * {a,c} but not for {a,d}. Pieces are not trimmed, so "a, b" yields " b".
	 */
	public void filterIn(String separator) {
		filteredItems = new ArrayList<String>();
		boolean tra;
		for (int x = 0; x < items.getLength(); x++) {
			if (this.getChildWithName(items.item(x), filterField) != null) {
				tra = true;
				String s = this.getChildWithName(items.item(x), filterField).getTextContent();
				ArrayList<String> filters = new ArrayList<String>(Arrays.asList(s.split(separator)));
				for (String f : filterValue)
					if (!filters.contains(f)) {
						tra = false;
						break;
					}

				if (tra)
					filteredItems.add(this.getItemId(items.item(x)));
			}
		}
	}

	/**
	 * Filtro per i nodi children: se items è null si filtrano gli item di
	 * primo livello, aggiungendo anche quelli con figli "item" che matchano;
	 * altrimenti si verifica soltanto se qualche nodo di items matcha, senza
	 * aggiungerlo ai filtri
	 * 
	 * @param items
	 *            lista di items su cui filtrare
	 * @return true se almeno un nodo matcha
	 */
	public Boolean filterInChild(NodeList items) {
		// Not reset here, so ids accumulate across calls and recursive calls share the list.
		if (filteredItems == null)
			filteredItems = new ArrayList<String>();
		boolean tra = false;
		int iterator;
		if (items == null)
			iterator = this.items.getLength();
		else
			iterator = items.getLength();

		for (int x = 0; x < iterator; x++) {
			Node n;
			if (items == null)
				n = this.items.item(x);
			else
				n = items.item(x);

			if (this.getChildWithName(n, filterField) != null) {
				String filterValueItem = this.getChildWithName(n, filterField).getTextContent();

				if (filterValue.contains(filterValueItem)) {

					// Skips ids already collected, which keeps duplicates out and leaves tra
					// unchanged for them.
					if (!filteredItems.contains(this.getItemId(n))) {
						if (items == null)
							filteredItems.add(this.getItemId(n));
						tra = true;
					}
				}

			}
			// Only at top level and only when the node did not match itself, its "item" children
			// are checked. The recursive call passes a list, so it only reports a match, and the
			// parent's id is added in its place.
			if (!filteredItems.contains(this.getItemId(n)) && items == null) {
				// The returned children are copies made by getAllChildsWithName, so getItemId
				// reads attributes from the clones.
				NodeList l = this.getAllChildsWithName(n, "item");
				if (filterInChild(l)) {
					filteredItems.add(this.getItemId(n));
					tra = true;
				}
			}
		}
		return tra;
	}

	/**
	 * Case-insensitive substring match: "Teatro Verdi" passes for "verdi". The break adds an item
	 * at most once even when several values match.
	 */
	@SuppressLint("DefaultLocale")
	public void filterFieldContains() {
		filteredItems = new ArrayList<String>();
		for (int x = 0; x < items.getLength(); x++) {
			if (this.getChildWithName(items.item(x), filterField) != null) {
				String sourceItem = this.getChildWithName(items.item(x), filterField).getTextContent();
				for (String f : filterValue)
					if (sourceItem.toLowerCase().contains(f.toLowerCase())) {
						filteredItems.add(this.getItemId(items.item(x)));
						break;
					}
			}
		}
	}

	/**
	 * Parses the field with the pattern yyyy-MM-d, at midnight, and keeps dates strictly between
	 * the bounds. A date equal to dateFrom is not after it and is left out. A null bound is open.
	 * When both are null the list stays empty. A ParseException stops the loop and leaves a
	 * partial list.
	 */
	public void filterDate(Date dateFrom, Date dateTo) throws DOMException, ParseException {
		filteredItems = new ArrayList<String>();
		if (dateFrom != null || dateTo != null) {
			for (int x = 0; x < items.getLength(); x++) {
				if (this.getChildWithName(items.item(x), filterField) != null) {
					Date i = new SimpleDateFormat("yyyy-MM-d")
							.parse(this.getChildWithName(items.item(x), filterField).getTextContent());
					if ((dateTo == null || i.before(dateTo)) && (dateFrom == null || i.after(dateFrom)))
						filteredItems.add(this.getItemId(items.item(x)));
				}
			}
		}
	}

	public void filterTwoDates(String nomeDataFrom, String nomeDataTo) {
		this.filterTwoDates(nomeDataFrom, nomeDataTo, null, null);
	}

	/**
	 * Keeps items whose from/to window contains the current time. With a flag tag name given, an
	 * item is skipped when the tag text differs from the requested value. The exception is a null
	 * or empty requested value with the tag absent. For example, with requested "1", an item
	 * lacking the tag has text "" and is skipped.
	 */
	public void filterTwoDates(String nomeDataFrom, String nomeDataTo, String nomePaeseFlagItalia,
			String valorePaeseFlagItalia) {
		filteredItems = new ArrayList<String>();

		for (int x = 0; x < items.getLength(); x++) {

			String paeseFlagItalia = "";
			Node flagNode = null;
			if (nomePaeseFlagItalia != null) {
				flagNode = this.getChildWithName(items.item(x), nomePaeseFlagItalia);
				if (flagNode != null)
					paeseFlagItalia = flagNode.getTextContent();
			}
			// an item without the flag tag is kept when no flag value is requested
			if (nomePaeseFlagItalia != null && !paeseFlagItalia.equals(valorePaeseFlagItalia)
					&& !((valorePaeseFlagItalia == null || valorePaeseFlagItalia == "") && flagNode == null)) {
				continue;
			}

			Node nodeFrom = this.getChildWithName(items.item(x), nomeDataFrom);
			Node nodeTo = this.getChildWithName(items.item(x), nomeDataTo);
			if (nodeFrom == null || nodeTo == null)
				continue;

			String dataFrom = nodeFrom.getTextContent();
			String dataTo = nodeTo.getTextContent();
			// A value without the time part fails this pattern, and that bound is then treated as
			// open.
			SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
			Date dFrom = null, dTo = null;
			try {
				dFrom = fromUser.parse(dataFrom);
			} catch (ParseException e1) {
			}
			try {
				dTo = fromUser.parse(dataTo);
			} catch (ParseException e1) {
			}
			Date data = new Date();
			// With neither date parseable there is no window to test, so the item is dropped.
			if (dFrom == null && dTo == null)
				continue;
			// Both comparisons are strict, and a null side counts as unbounded.
			if ((dFrom == null || dFrom.before(data)) && (dTo == null || dTo.after(data)))
				filteredItems.add(this.getItemId(items.item(x)));

		}
	}

	/**
	 * Rebuilds sortedItems from scratch on each call. Field texts are gathered into map, and the
	 * comparator holds a reference to map.
	 */
	public void sort() {
		if (this.sortingFields == null)
			return;
		String[] arr;
		arr = new String[this.sortingFields.length];
		// Filled completely before putAll, because the TreeMap's comparator looks up each id's
		// values in this map while inserting.
		Map<String, String[]> map = new HashMap<String, String[]>();
		ValueComparator bvc = new ValueComparator(map);
		this.setSortedItems(new TreeMap<String, String[]>(bvc));
		if (filteredItems != null) // uso solo items filtrati
			for (int y = 0; y < this.filteredItems.size(); y++) {
				arr = new String[this.sortingFields.length];
				for (int i = 0; i < this.sortingFields.length; i++) {
					String id = this.filteredItems.get(y);
					String field = this.sortingFields[i];
					// A missing field becomes null, which parserCompareItems places after non-null
					// values in ascending order.
					String value = this.getChildWithName(this.getItem(id), field) == null ? null
							: this.getChildWithName(this.getItem(id), field).getTextContent();
					arr[i] = value;
				}
				map.put(this.filteredItems.get(y), arr);
			}

		else
			for (int x = 0; x < this.items.getLength(); x++) {
				arr = new String[this.sortingFields.length];
				for (int z = 0; z < sortingFields.length; z++) {
					Node tmp = this.getChildWithName(items.item(x), sortingFields[z]);
					if (tmp != null) {
						arr[z] = tmp.getTextContent();
					} 

				}
				map.put(this.getItemId(items.item(x)), arr);
			}

		this.getSortedItems().putAll(map);
	}

	/**
	 * Come sort(), ma da usare SOLO con valori Html: prima del confronto le
	 * entità (&...;) nei valori vengono riscritte partendo dalla loro prima
	 * lettera, così che l'ordinamento segua la lettera e non il carattere &.
	 */
	
	public void sortHtml() {
		if (this.sortingFields == null)
			return;
		String[] arr;
		arr = new String[this.sortingFields.length];
		Map<String, String[]> map = new HashMap<String, String[]>();
		ValueComparator bvc = new ValueComparator(map);
		this.setSortedItems(new TreeMap<String, String[]>(bvc));
		if (filteredItems != null) // uso solo items filtrati
			for (int y = 0; y < this.filteredItems.size(); y++) {
				arr = new String[this.sortingFields.length];
				for (int i = 0; i < this.sortingFields.length; i++) {
					String id = this.filteredItems.get(y);
					String field = this.sortingFields[i];
					Node node = this.getChildWithName(this.getItem(id), field);
					String textContent=null;
					if(node!=null)
					{
						textContent = node.getTextContent();
						// The quantifier is greedy, so a match runs to the last ';' before the
						// next '&'. The matcher scans the original text, while replace rewrites
						// every occurrence of that match in the working copy at once.
						Matcher m = Pattern.compile("&[^&]*;").matcher(textContent);
						while (m.find()) {
							String htmlTag = m.group();
							// Each entity is replaced by its first letter plus "ù". For example
							// "&egrave;l" becomes "eùl", so it sorts under 'e' instead of under
							// '&'.
							textContent = textContent.replace(htmlTag, htmlTag.substring(1, 2) + "ù");
						}
					}

					arr[i] = textContent;
				}
				map.put(this.filteredItems.get(y), arr);
			}

		else
			for (int x = 0; x < this.items.getLength(); x++) {
				arr = new String[this.sortingFields.length];
				for (int z = 0; z < sortingFields.length; z++) {
					Node tmp = this.getChildWithName(items.item(x), sortingFields[z]);
					if (tmp != null) {
						String textContent = tmp.getTextContent();
						Matcher m = Pattern.compile("&[^&]*;").matcher(textContent);
						while (m.find()) {
							String htmlTag = m.group();
							// Here the entity is kept and prefixed by its first letter, so
							// "&egrave;l" becomes "e&egrave;l".
							textContent = textContent.replace(htmlTag, htmlTag.substring(1, 2) + htmlTag);
						}

						arr[z] = textContent;
					} else {
						arr[z]=null;
					}

				}
				map.put(this.getItemId(items.item(x)), arr);
			}

		this.getSortedItems().putAll(map);
	}

	/**
	 * Both ids passed to compare must be keys of base, because their value arrays are read without
	 * a null check.
	 */
	public class ValueComparator implements Comparator<String> {

		private Map<String, String[]> base;

		public ValueComparator(Map<String, String[]> base) {
			this.base = base;
		}

		@Override
		public int compare(String a, String b) {
			String[] itemA = this.base.get(a);
			String[] itemB = this.base.get(b);
			
			int compare = parserCompareItems(itemA, itemB);
			return compare;
		}
	}

	/**
	 * Returns the first direct child whose node name equals name exactly, case included. It
	 * returns null for a null item or when no child matches; deeper descendants are not searched.
	 */
	public Node getChildWithName(Node item, String name) {
		if (item == null)
			return null;
		NodeList ns = item.getChildNodes();
		for (int i = 0; i < ns.getLength(); i++)
			if (ns.item(i).getNodeName().equals(name))
				return ns.item(i);
		return null;
	}

	/**
	 * Among items named name, collects the text of each one's value child; every such item needs
	 * that child.
	 */
	public ArrayList<String> getAllChildsWithNameTagValue(String name, String value) {
		ArrayList<String> ris = new ArrayList<String>();
		for (int i = 0; i < this.items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(name))
				ris.add(this.getChildWithName(items.item(i), value).getTextContent());
		}
		return ris;
	}

	public ArrayList<Node> getAllChildsWithName(String name) {
		ArrayList<Node> ris = new ArrayList<Node>();
		for (int i = 0; i < this.items.getLength(); i++)
			if (this.items.item(i).getNodeName().equals(name))
				ris.add(this.items.item(i));
		return ris;
	}

	/**
	 * Uses the parent of the first item, which under ITEM_NAME selection may differ from the
	 * parents of later items.
	 */
	public NodeList getAllDirectChildWithName(String name) {
		if (this.items.getLength() > 0)
			return this.getAllChildsWithName(this.items.item(0).getParentNode(), name);
		return null;
	}

	/**
	 * Restituisce i figli diretti di una copia di item che hanno il nome
	 * passato.
	 */
	public NodeList getAllChildsWithName(Node item, String name) {
		// The deep clone leaves the document untouched, so the returned nodes are detached copies
		// and edits to them do not reach dom.
		Node cloned = item.cloneNode(true);
		NodeList ns = cloned.getChildNodes();
		// backwards, since the child list shrinks while removing
		for (int i = ns.getLength() - 1; i >= 0; i--)
			if (!ns.item(i).getNodeName().equals(name))
				cloned.removeChild(ns.item(i));
		return cloned.getChildNodes();
	}

	/**
	 * The named child must exist, since its child list is read directly.
	 */
	public NodeList getChilds(Node item, String name) {
		return this.getChildWithName(item, name).getChildNodes();
	}

	/**
	 * Returns the first attribute's text as ordered by the DOM attribute map, "0" when there are
	 * none, and null for an index past the end.
	 */
	public String getItemIdByIndex(int i) {
		if (items.item(i) == null)
			return null;
		NamedNodeMap att = items.item(i).getAttributes();
		if (att != null)
			if (att.getLength() > 0)
				return att.item(0).getTextContent();
			else
				return "0";
		else
			return "0";
	}

	/**
	 * With a filter active, i indexes filteredItems; otherwise it is a position in items.
	 */
	public String getItemIdByFilteredIndex(int i) {
		if (this.filteredItems != null)
			return this.filteredItems.get(i);
		NamedNodeMap att = items.item(i).getAttributes();
		if (att != null)
			return att.item(0).getTextContent();
		else
			return "0";
	}

	/**
	 * Linear search over items, returning -1 when no item has that id.
	 */
	public int getItemIndexById(String id) {
		for (int i = 0; i < this.items.getLength(); i++)
			if (this.getItemIdByIndex(i).equals(id))
				return i;
		return -1;
	}

	/**
	 * An empty filteredItems gives 0 even when items is not empty.
	 */
	public int getItemsLength() {
		if (this.filteredItems != null)
			return this.filteredItems.size();
		else if (this.items != null)
			return this.items.getLength();
		else
			return 0;
	}

	/**
	 * The item must have at least one attribute; the first one's text is its id.
	 */
	public String getItemId(Node item) {
		return item.getAttributes().item(0).getTextContent();
	}

	/**
	 * Linear search that returns the first item with the id, so callers that loop over ids pay
	 * length times length.
	 */
	public Node getItem(String id) {
		if (this.items == null)
			return null;
		for (int i = 0; i < this.items.getLength(); i++)
			if (this.getItemId(this.items.item(i)).equals(id))
				return this.items.item(i);
		return null;
	}

	/**
	 * Looks in the first item, or in the document's first child node when there are no items.
	 */
	public Node getTagWithName(String name) {
		if (this.items.getLength() > 0)
			return this.getChildWithName(this.items.item(0), name);
		else
			return this.getChildWithName(this.dom.getChildNodes().item(0), name);
	}

	/**
	 * getDirectChild must find the tag, since its attributes are read without a null check.
	 */
	public Node getAttributeWithName(String tag, String name) {
		return this.getDirectChild(tag).getAttributes().getNamedItem(name);
	}

	public Node getDirectChildAttribute(String tag, String name) {
		for (int i = 0; i < items.getLength(); i++)
			if (items.item(i).getNodeName().equals(tag))
				return items.item(i).getAttributes().getNamedItem(name);
		return null;
	}

	public Node getDirectChild(String tag) {
		for (int i = 0; i < items.getLength(); i++)
			if (items != null)
				if (items.item(i) != null)
					if (items.item(i).getNodeName().equals(tag))
						return items.item(i);
		return null;
	}

	public NodeList getDirectChildChildNodes(String tag) {
		for (int i = 0; i < items.getLength(); i++)
			if (items.item(i).getNodeName().equals(tag))
				return items.item(i).getChildNodes();
		return null;
	}

	/**
	 * Compares field by field, where null sorts after text and text compares ignoring case. For
	 * example, {"Rossi","Anna"} against {"rossi","Bruno"} ties on the first field, and "Anna"
	 * comes before "Bruno". A full tie returns -1, or 1 when reversed, so no two ids compare equal
	 * and each stays a separate TreeMap entry.
	 */
	protected int parserCompareItems(String[] itemA, String[] itemB) {
		for (int ii = 0; ii < itemA.length; ii++) {
			int compare = 0;
			if (itemA[ii] == null && itemB[ii] == null)
				compare = 0;
			else if (itemA[ii] == null)
				compare = 1;
			else if (itemB[ii] == null)
				compare = -1;
			else
				compare = itemA[ii].compareToIgnoreCase(itemB[ii]);
			
			if (this.ordineInverso)
				compare = compare * -1;
			if (compare != 0)
				return compare;
		}
		
		
		return this.ordineInverso?1:-1;
	}

	/**
	 * Distinct values of the tag in first-seen order; every item needs the tag.
	 */
	public ArrayList<String> getAllValueInTag(String tag) {
		ArrayList<String> ris = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			String value = this.getChildWithName(items.item(i), tag).getTextContent();
			if (!ris.contains(value))
				ris.add(value);
		}
		return ris;
	}

	public NodeList getItems() {
		return this.items;
	}

	public ArrayList<HashMap<String, String>> getAllItemsRequestedChildren(String[] children) {
		ArrayList<HashMap<String, String>> array = new ArrayList<HashMap<String, String>>();
		return array;
	}

	/**
	 * Takes an entity name without '&' and ';'. "amp" gives "&", "#38" gives "&" from decimal, and
	 * "#x26" gives the same from hex. Non-numeric digits throw NumberFormatException. Unknown
	 * names such as "egrave" come back wrapped as "&egrave;".
	 */
	public static String resolvePredefinedEntity(String xml) {
		if (xml == null) {
			return "";
		}

		// Predefined XML entities
		if ("lt".equals(xml)) {
			return "<";
		} else if ("gt".equals(xml)) {
			return ">";
		} else if ("amp".equals(xml)) {
			return "&";
		} else if ("apos".equals(xml)) {
			return "'";
		} else if ("quot".equals(xml)) {
			return "\"";
		}

		// Hexadecimal character references like &#x00A9;
		if (xml.startsWith("#x")) {
			return String.valueOf((char) Integer.parseInt(xml.substring(2), 16));
		}

		// Decimal character references like &#169;
		if (xml.startsWith("#")) {
			return String.valueOf((char) Integer.parseInt(xml.substring(1), 10));
		}

		// Anything else is passed through unchanged
		return "&" + xml + ";";
	}

	/**
	 * Replaces each &...; entity with its resolved text, so "a&lt;b" becomes "a<b". Each '&' is
	 * expected to be followed by a ';'.
	 */
	public static String escapePredefinedEntities(String in) {
		String ret = "";
		int pos = in.indexOf('&');
		while (pos >= 0) {
			ret += in.substring(0, pos);
			in = in.substring(pos);
			int endLen = in.indexOf(';');
			String value = resolvePredefinedEntity(in.substring(1, endLen));
			ret += value;
			in = in.substring(endLen + 1);
			pos = in.indexOf('&');
		}
		return ret + in;
	}

	public void setFilteredItems(ArrayList<String> filteredItems) {
		this.filteredItems = filteredItems;
	}

	public ArrayList<String> getFilteredItems() {
		return this.filteredItems;
	}

	/**
	 * The document's first child node, which is the root element only when no other node comes
	 * before it.
	 */
	public Node getParentNode() {
		return this.dom.getChildNodes().item(0);
	}

	public Document getDom() {
		return dom;
	}

	public TreeMap<String, String[]> getSortedItems() {
		return sortedItems;
	}

	public void setSortedItems(TreeMap<String, String[]> sortedItems) {
		this.sortedItems = sortedItems;
	}
}
