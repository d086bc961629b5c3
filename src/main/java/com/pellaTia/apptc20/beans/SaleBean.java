/*
 * Maps the Sale table of rooms per event, keyed by room and event and sorted by N_ORDINE then
 * DESCRIZIONE.
 */
package com.pellaTia.apptc20.beans;

public class SaleBean extends GenericDbTableBean {
	
	public String _ID_SALA;
	
	public String _ID_EVENTO;
	
	public String _DESCRIZIONE;
	
	public String _N_ORDINE;

	public String get_ID_SALA() {
		return _ID_SALA;
	}

	public void set_ID_SALA(String _ID_SALA) {
		this._ID_SALA = _ID_SALA;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_DESCRIZIONE() {
		return _DESCRIZIONE;
	}

	public void set_DESCRIZIONE(String _DESCRIZIONE) {
		this._DESCRIZIONE = _DESCRIZIONE;
	}

	public String get_N_ORDINE() {
		// A missing order reads as "0", so the getter never returns null even though the field can
		// hold it.
		return (_N_ORDINE != null ? _N_ORDINE : "0");
	}

	public void set_N_ORDINE(String _N_ORDINE) {
		this._N_ORDINE = _N_ORDINE;
	}

	@Override
	public String getPrimaryKey() {
		return "ID_SALA, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "Sale";
	}

	@Override
	public String getOrderBy() {
		return "N_ORDINE,DESCRIZIONE";
	}

}
