package com.pellaTia.apptc20.utils;

import java.io.File;

/**
 * Gives the remote URL of a section and the local file it is kept in.
 */
public interface UrlCreator {

	/**
	 * sezione is a section key, such as HOME or PROGRAMMA_CARTACEO.
	 */
	String getRemoteUrl(String sezione);

	File getFileForSezione(String sezione);
}
