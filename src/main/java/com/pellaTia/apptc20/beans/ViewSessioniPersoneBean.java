/*
 * Describes the ViewSessioniPersone read model: each SesPersone row, linking a person with a type
 * to a session of an event, enriched with the person's name parts and photo, the type's
 * description, and the session's title, room, flags, date and times. getSelectString supplies the
 * joining SQL, and the public fields mirror its aliases with a leading underscore. getPersonaBean
 * rebuilds a PersoneBean from the person columns of a filled row, and getDescPersona uses it to
 * produce a display name.
 */
package com.pellaTia.apptc20.beans;

public class ViewSessioniPersoneBean extends GenericDbViewBean {
	public String _ID_PERSONA;
	public String _ID_SESSIONE;
	public String _ID_TIPO_PERSONA;
	public String _ID_EVENTO;
	public String _V_NOME;
	public String _V_COGNOME;
	public String _V_PREFISSO;
	public String _V_SUFFISSO;
	public String _V_URL_FOTO;
	public String _V_DESCRIZIONE_TIPO;	// la descrizione del tipo persona
	public String _V_TITOLO;
	public String _V_D_SESSIONE;	// data della sessione (in formato db)
	public String _V_D_ORA_INIZIO;	// ora (in formato db) di inizio sessione
	public String _V_D_ORA_FINE;	// ora (in formato db) di fine sessione
	public String _V_F_ATTIONLINE;
	public String _V_F_ABSTRACT;
	public String _V_F_DOCUMENTI;
	public String _V_NOME_SALA;

	@Override
	public String getSelectString() {
		// All three inner joins include ID_EVENTO: persone joins on person id, Tipologie_sessioni
		// on type and session id, and the sessioni table on session id. A SesPersone row with no
		// match in any one of them therefore yields no row. se.V_NOME_SALA, se.V_F_ATTIONLINE,
		// se.V_F_ABSTRACT and se.V_F_DOCUMENTI are selected by their own names, so the sessioni
		// source must already expose columns under those names.
		String str = " SELECT st.*, p.NOME as V_NOME, p.COGNOME as V_COGNOME, p.PREFISSO as V_PREFISSO, p.SUFFISSO as V_SUFFISSO, p.URL_FOTO as V_URL_FOTO, "
						+"t.DESCRIZIONE as V_DESCRIZIONE_TIPO, se.TITOLO as V_TITOLO, "
						+"se.V_NOME_SALA, se.V_F_ATTIONLINE, se.V_F_ABSTRACT, se.V_F_DOCUMENTI, "
						+"se.D_ORA_INIZIO as V_D_ORA_INIZIO, se.D_ORA_FINE as V_D_ORA_FINE, se.D_SESSIONE as V_D_SESSIONE " +
					" from " + new SessioniPersoneBean().getTableName() 	+ " st " +
					" join " + new PersoneBean().getTableName() + " p on st.ID_PERSONA = p.ID_PERSONA and st.ID_EVENTO = p.ID_EVENTO"+
					" join " + new TipiPersoneBean().getTableName() + " t " +
					" on st.ID_TIPO_PERSONA = t.ID_TIPO_PERSONA and st.ID_SESSIONE = t.ID_SESSIONE and st.ID_EVENTO = t.ID_EVENTO"+
					" join " + new SessioniBean().getTableName() + " se" +
					" on se.ID_SESSIONE = st.ID_SESSIONE and se.ID_EVENTO = st.ID_EVENTO"
						;
		return str;
	}

	@Override
	public String getTableName() {
		return "ViewSessioniPersone";
	}

	public String get_ID_PERSONA() {
		return _ID_PERSONA;
	}

	public void set_ID_PERSONA(String _ID_PERSONA) {
		this._ID_PERSONA = _ID_PERSONA;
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

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_V_NOME() {
		return _V_NOME;
	}

	public void set_V_NOME(String _V_NOME) {
		this._V_NOME = _V_NOME;
	}

	public String get_V_COGNOME() {
		return _V_COGNOME;
	}

	public void set_V_COGNOME(String _V_COGNOME) {
		this._V_COGNOME = _V_COGNOME;
	}

	public String get_V_PREFISSO() {
		return _V_PREFISSO;
	}

	public void set_V_PREFISSO(String _V_PREFISSO) {
		this._V_PREFISSO = _V_PREFISSO;
	}

	public String get_V_SUFFISSO() {
		return _V_SUFFISSO;
	}

	public void set_V_SUFFISSO(String _V_SUFFISSO) {
		this._V_SUFFISSO = _V_SUFFISSO;
	}

	public String get_V_URL_FOTO() {
		return _V_URL_FOTO;
	}

	public void set_V_URL_FOTO(String _V_URL_FOTO) {
		this._V_URL_FOTO = _V_URL_FOTO;
	}

	public String get_V_DESCRIZIONE_TIPO() {
		return _V_DESCRIZIONE_TIPO;
	}

	public void set_V_DESCRIZIONE_TIPO(String _V_DESCRIZIONE_TIPO) {
		this._V_DESCRIZIONE_TIPO = _V_DESCRIZIONE_TIPO;
	}

	public String get_V_TITOLO() {
		return _V_TITOLO;
	}

	public void set_V_TITOLO(String _V_TITOLO) {
		this._V_TITOLO = _V_TITOLO;
	}

	public String get_V_D_SESSIONE() {
		return _V_D_SESSIONE;
	}

	public void set_V_D_SESSIONE(String _V_D_SESSIONE) {
		this._V_D_SESSIONE = _V_D_SESSIONE;
	}

	public String get_V_D_ORA_INIZIO() {
		return _V_D_ORA_INIZIO;
	}

	public void set_V_D_ORA_INIZIO(String _V_D_ORA_INIZIO) {
		this._V_D_ORA_INIZIO = _V_D_ORA_INIZIO;
	}

	public String get_V_D_ORA_FINE() {
		return _V_D_ORA_FINE;
	}

	public void set_V_D_ORA_FINE(String _V_D_ORA_FINE) {
		this._V_D_ORA_FINE = _V_D_ORA_FINE;
	}

	public String get_V_F_ATTIONLINE() {
		return _V_F_ATTIONLINE;
	}

	public void set_V_F_ATTIONLINE(String _V_F_ATTIONLINE) {
		this._V_F_ATTIONLINE = _V_F_ATTIONLINE;
	}

	public String get_V_F_ABSTRACT() {
		return _V_F_ABSTRACT;
	}

	public void set_V_F_ABSTRACT(String _V_F_ABSTRACT) {
		this._V_F_ABSTRACT = _V_F_ABSTRACT;
	}

	public String get_V_F_DOCUMENTI() {
		return _V_F_DOCUMENTI;
	}

	public void set_V_F_DOCUMENTI(String _V_F_DOCUMENTI) {
		this._V_F_DOCUMENTI = _V_F_DOCUMENTI;
	}

	public String get_V_NOME_SALA() {
		return _V_NOME_SALA;
	}

	public void set_V_NOME_SALA(String _V_NOME_SALA) {
		this._V_NOME_SALA = _V_NOME_SALA;
	}

	@Override
	public String getPrimaryKey() {
		// ID_PERSONA, ID_EVENTO and ID_SESSIONE make up this key; ID_TIPO_PERSONA, which is part
		// of the SesPersone key, is not among them.
		return "ID_PERSONA, ID_EVENTO, ID_SESSIONE";
	}
	
	@Override
	public String getOrderBy() {
		return "ID_PERSONA";
	}
	
	public PersoneBean getPersonaBean() {
		// Builds a new PersoneBean on every call from the event and person ids and the five V_
		// person columns. Each value is set on the PersoneBean field with the same name minus the
		// V_ prefix. Any other PersoneBean field keeps whatever a fresh instance holds, so the
		// result carries only what this view row supplies.
		PersoneBean personaBean = new PersoneBean();
		personaBean.set_ID_EVENTO(_ID_EVENTO);
		personaBean.set_ID_PERSONA(_ID_PERSONA);
		personaBean.set_COGNOME(_V_COGNOME);
		personaBean.set_NOME(_V_NOME);
		personaBean.set_PREFISSO(_V_PREFISSO);
		personaBean.set_SUFFISSO(_V_SUFFISSO);
		personaBean.set_URL_FOTO(_V_URL_FOTO);
		
		return personaBean;
	}
	
	public String getDescPersona() {
		// Each call creates a new PersoneBean through getPersonaBean and returns its
		// getDescrizione, so the text follows PersoneBean's rules rather than those of
		// ViewRelazioniPersoneBean.
		return getPersonaBean().getDescrizione();
	}

}
