/*
 * Parses one fixed three-item list with WauXMLDomParser and checks id and index lookups, then
 * filtering and sorting, including a filter that is changed and re-applied after construction.
 */
package com.pellaTia.apptc20.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The rules that every list screen relies on: items, item id, filter and sort. */
public class WauXMLDomParserTest {

	/**
	 * Document order is 7, 3, 5 but title order is 5, 7, 3, so a sort by _TITOLO must reorder the
	 * items.
	 */
	private static final String LIST = "<data>"
			+ "<item id=\"7\"><_TITOLO>Bravo</_TITOLO><_CAT>A</_CAT></item>"
			+ "<item id=\"3\"><_TITOLO>Charlie</_TITOLO><_CAT>B</_CAT></item>"
			+ "<item id=\"5\"><_TITOLO>Alpha</_TITOLO><_CAT>A</_CAT></item>"
			+ "</data>";

	private static WauXMLDomParser parse(String[] sorting, String field, String value) throws Exception {
		return new WauXMLDomParser(new ByteArrayInputStream(LIST.getBytes(StandardCharsets.UTF_8)), null, sorting,
				field, value);
	}

	@Test
	public void itemsAreTheRootChildrenAndTheIdIsTheFirstAttribute() throws Exception {
		WauXMLDomParser p = parse(null, null, null);
		assertEquals(3, p.getItemsLength());
		assertEquals("3", p.getItemIdByIndex(1));
		assertEquals("Alpha", p.getChildWithName(p.getItem("5"), "_TITOLO").getTextContent());
		assertEquals(2, p.getItemIndexById("5"));
		assertNull(p.getItem("99"));
	}

	@Test
	public void filterKeepsExactMatchesAndSortOrdersThemByField() throws Exception {
		WauXMLDomParser p = parse(new String[] { "_TITOLO" }, "_CAT", "A");
		// _CAT=A keeps 7 and 5 in document order; sorting by _TITOLO then puts 5 (Alpha) before 7
		// (Bravo).
		assertEquals(Arrays.asList("7", "5"), p.getFilteredItems());
		assertEquals(2, p.getItemsLength());
		assertEquals(Arrays.asList("5", "7"), new ArrayList<>(p.getSortedItems().keySet()));

		// No item has _CAT Z, so running filter() again leaves 0 items.
		p.setFilter("_CAT", "Z");
		p.filter();
		assertEquals(0, p.getItemsLength());
	}
}
