package com.pellaTia.utils;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class LinkExtractor {

	/**
	 * The web addresses in free text, in order, with or without a scheme ("www.a.it", "http://a.it/x").
	 */
	public static List<String> extractLinks(String testo) {
		List<String> links = new ArrayList<String>();
		// A null testo throws NullPointerException from matcher().
		Matcher m = Patterns.WEB_URL.matcher(testo);
		while (m.find())
			links.add(m.group());
		return links;
	}
}
