/*
 * Maps the RelPersone table linking a person to a relation within an event, keyed on all three ids
 * and sorted by N_ORDINE. Values are plain public String fields with accessors; _F_MAIN_SPEAKER
 * and _N_ORDINE are ordinary columns here with no conversion.
 */
package com.pellaTia.apptc20.beans;

public class RelazioniPersone extends GenericDbTableBean {
	
	public String _ID_PERSONA;
	
	public String _ID_RELAZIONE;
	
	public String _ID_EVENTO;
	
	public String _F_MAIN_SPEAKER;
	
	public String _N_ORDINE;

	public String get_ID_PERSONA() {
		return _ID_PERSONA;
	}

	public void set_ID_PERSONA(String _ID_PERSONA) {
		this._ID_PERSONA = _ID_PERSONA;
	}

	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_F_MAIN_SPEAKER() {
		return _F_MAIN_SPEAKER;
	}

	public void set_F_MAIN_SPEAKER(String _F_MAIN_SPEAKER) {
		this._F_MAIN_SPEAKER = _F_MAIN_SPEAKER;
	}

	public String get_N_ORDINE() {
		return _N_ORDINE;
	}

	public void set_N_ORDINE(String _N_ORDINE) {
		this._N_ORDINE = _N_ORDINE;
	}

	@Override
	public String getOrderBy() {
		return "N_ORDINE";
	}

	@Override
	public String getPrimaryKey() {
		// A given person, relation and event triple identifies one row.
		return "ID_PERSONA, ID_RELAZIONE, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "RelPersone";
	}
	
	

}
