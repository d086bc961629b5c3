package com.pellaTia.apptc20.interfaces;

/**
 * Told how a login started by LoginActivity.faiLogin ended.
 */
public interface DopoLoginInterface {

	/**
	 * risucito and fallito are the two outcomes a faiLogin caller can be told of.
	 */
	void risucito();

	void fallito();
}
