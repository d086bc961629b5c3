/*
 * Maps the Tipologie_sessioni table, which gives each person type a DESCRIZIONE per session and
 * event; rows are keyed on type, session and event and sorted by description.
 */
package com.pellaTia.apptc20.beans;

public class TipiPersoneBean extends GenericDbTableBean {
	public String _ID_SESSIONE;
	public String _ID_TIPO_PERSONA;
	public String _DESCRIZIONE;
	public String _ID_EVENTO;

	@Override
	public String getTableName() {
		return "Tipologie_sessioni";
	}

	public String get_ID_SESSIONE() {
		return _ID_SESSIONE;
	}

	public void set_ID_SESSIONE(String _ID_SESSIONE) {
		this._ID_SESSIONE = _ID_SESSIONE;
	}

	public String get_ID_TIPO_PERSONA() {
		return _ID_TIPO_PERSONA;
	}

	public void set_ID_TIPO_PERSONA(String _ID_TIPO_PERSONA) {
		this._ID_TIPO_PERSONA = _ID_TIPO_PERSONA;
	}

	public String get_DESCRIZIONE() {
		return _DESCRIZIONE;
	}

	public void set_DESCRIZIONE(String _DESCRIZIONE) {
		this._DESCRIZIONE = _DESCRIZIONE;
	}

	@Override
	public String getPrimaryKey() {
		// ViewSessioniPersoneBean joins this table on exactly these three columns, so each
		// SesPersone row picks up the type description for its own session and event.
		return "ID_TIPO_PERSONA, ID_SESSIONE, ID_EVENTO";
	}
	
	@Override
	public String getOrderBy() {
		return "DESCRIZIONE";
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

}
