/*
 * Maps the PreferitiSessioni table with no fields of its own, returning null as both primary key
 * and sort order.
 */
package com.pellaTia.apptc20.beans;

public class PreferitiSessioniBean extends GenericDbTableBean {

	@Override
	public String getOrderBy() {
		return null;
	}

	@Override
	public String getPrimaryKey() {
		return null;
	}

	@Override
	public String getTableName() {
		return "PreferitiSessioni";
	}

}
