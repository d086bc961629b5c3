package com.pellaTia.apptc20.datafetch;

import android.content.Context;

import com.pellaTia.androidAppUtils.HttpToFileTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Downloads the data of a table (baseUrl) into dirPath/(tableName).xml, then hands the file to doWithFile.
 */
public abstract class DataFetcher extends HttpToFileTask {

	protected final String baseUrl;
	protected final String tableName;

	public DataFetcher(String dirPath, String baseUrl, Context context, boolean notify, String tableName) {
		// The file is named after the table, so fetchers with the same dirPath and table write to
		// the same file.
		super(dirPath, tableName + ".xml", context, notify);
		this.baseUrl = baseUrl;
		this.tableName = tableName;
	}

	/**
	 * Encodes a query value as JavaScript's encodeURIComponent does: spaces as %20, and ! ' ( ) ~ kept.
	 */
	public static String encodeURIComponent(String s) throws UnsupportedEncodingException {
		// URLEncoder does form encoding, turning a space into "+". That is replaced after
		// encoding, while a literal "+" is already "%2B". For example, "a b!" becomes "a%20b!".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
				.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}
}
