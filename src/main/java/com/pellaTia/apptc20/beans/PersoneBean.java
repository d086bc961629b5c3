/*
 * Holds one row of the Persone table as public String fields whose names start with an underscore,
 * and overrides the table name, composite key and sort column declared by GenericDbTableBean. Two
 * helpers build display text from the name parts, and equality is decided by the person id alone.
 */
package com.pellaTia.apptc20.beans;

public class PersoneBean extends GenericDbTableBean {
	
	public String _ID_PERSONA;
	
	public String _NOME;
	
	public String _COGNOME;
	
	public String _ID_EVENTO;

	public String  _PREFISSO;
	public String _SUFFISSO;
	public String _URL_FOTO;
	public String get_ID_PERSONA() {
		return _ID_PERSONA;
	}
	public void set_ID_PERSONA(String _ID_PERSONA) {
		this._ID_PERSONA = _ID_PERSONA;
	}
	public String get_NOME() {
		return _NOME;
	}
	public void set_NOME(String _NOME) {
		this._NOME = _NOME;
	}
	public String get_COGNOME() {
		return _COGNOME;
	}
	public void set_COGNOME(String _COGNOME) {
		this._COGNOME = _COGNOME;
	}
	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}
	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}
	



	@Override
	public String getPrimaryKey() {
		// Two columns separated by a comma, so a person row is keyed by person and event together.
		return "ID_PERSONA, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "Persone";
	}
	
	public String getDescrizione(){
		// Each present part gets a leading space, so surname X with a null name yields " X"; both
		// null yield an empty string.
		return (_COGNOME == null ? "" : " " + _COGNOME) + (_NOME == null ? "" : " " + _NOME);
	}
	public String get_PREFISSO() {
		return _PREFISSO;
	}
	public void set_PREFISSO(String _PREFISSO) {
		this._PREFISSO = _PREFISSO;
	}
	public String get_SUFFISSO() {
		return _SUFFISSO;
	}
	public void set_SUFFISSO(String _SUFFISSO) {
		this._SUFFISSO = _SUFFISSO;
	}

	public String getDescrizioneEstesa(){
		// The prefix is added with no leading space, and every non-null part after it is separated
		// by one space.
		return (_PREFISSO == null ? "" : _PREFISSO) + (_COGNOME == null ? "" : " " + _COGNOME) + (_NOME == null ? "" : " " + _NOME) + (_SUFFISSO == null ? "" : " " + _SUFFISSO);
	}
	@Override
	public String getOrderBy() {
		return "COGNOME";
	}
	
	@Override
	public boolean equals(Object paramObject) {
		// A bean with a null id is never equal to anything, not even itself; _ID_EVENTO is not
		// compared.
		if(_ID_PERSONA == null){
			return false;
		}
		if(paramObject instanceof PersoneBean){
			PersoneBean tmp = (PersoneBean) paramObject;
			return _ID_PERSONA.equals(tmp.get_ID_PERSONA());
		}
		return false;
	}
	public String get_URL_FOTO() {
		return _URL_FOTO;
	}
	public void set_URL_FOTO(String _URL_FOTO) {
		this._URL_FOTO = _URL_FOTO;
	}

}
