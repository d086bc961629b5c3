/*
 * Maps the TagRelazioni table, one row per tag attached to a relation of an event;
 * RelazioniBean.createSelectByTag reads its table name to build the tag subquery.
 */
package com.pellaTia.apptc20.beans;

public class RelazioniTag extends GenericDbTableBean {

	public String _ID_TAG;

	public String _ID_EVENTO;

	public String _ID_RELAZIONE;

	public String get_ID_TAG() {
		return _ID_TAG;
	}

	public void set_ID_TAG(String _ID_TAG) {
		this._ID_TAG = _ID_TAG;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}

	@Override
	public String getOrderBy() {
		return "ID_TAG";
	}

	@Override
	public String getPrimaryKey() {
		// Because the tag is part of the key, a relation carries each tag once, which the count(*)
		// = 2 test relies on.
		return "ID_TAG, ID_RELAZIONE, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "TagRelazioni";
	}

}
