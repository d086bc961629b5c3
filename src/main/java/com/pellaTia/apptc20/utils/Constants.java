package com.pellaTia.apptc20.utils;

import com.pellaTia.apptc20.commons.R;

import java.util.EnumMap;
import java.util.Map;

public class Constants {

	public enum Status { NO_ERROR, CONNECTION_ERROR }

	/**
	 * The string resource of the message shown for each error status.
	 */
	public static Map<Status, Integer> messagesMap = new EnumMap<Status, Integer>(Status.class);
	static {
		messagesMap.put(Status.CONNECTION_ERROR, R.string.errore_connessione);
	}
}
