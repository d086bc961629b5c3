/*
 * Describes a read model named ViewRelazioniPersone: each row is one RelazioniPersone link between
 * a person and a relazione within an event, widened with the person's name parts and photo and
 * with the relazione's session, title and flags. getSelectString supplies the SQL that produces
 * these rows, and the public fields mirror its column aliases by name with a leading underscore.
 * The two description methods build display names from the person fields once those fields are
 * filled.
 */
package com.pellaTia.apptc20.beans;

public class ViewRelazioniPersoneBean extends GenericDbViewBean {
	public String _ID_PERSONA;
	public String _ID_RELAZIONE;
	public String _ID_EVENTO;
	public String _F_MAIN_SPEAKER;
	public String _N_ORDINE;
	public String _V_NOME;
	public String _V_COGNOME;
	public String _V_PREFISSO;
	public String _V_SUFFISSO;
	public String _V_URL_FOTO;
	public String _V_ID_SESSIONE;
	public String _V_TITOLO;
	public String _V_F_ATTIONLINE;
	public String _V_URL_ABSTRACT;
	public String _V_MAIN_SPEAKER;

	@Override
	public String getSelectString() {
		// The link table st keeps all its columns through st.*. Both joins also match on
		// ID_EVENTO, so a person or relazione is paired only within the same event.
		// re.V_MAIN_SPEAKER is selected under its own name with no alias, so the relazioni table
		// must already carry a column with that name.
		String str = " SELECT st.*, p.NOME as V_NOME, p.COGNOME as V_COGNOME, p.PREFISSO as V_PREFISSO, p.SUFFISSO as V_SUFFISSO, p.URL_FOTO as V_URL_FOTO, "
						+"re.ID_SESSIONE as V_ID_SESSIONE, re.TITOLO as V_TITOLO, re.F_ATTOONLINE as V_F_ATTIONLINE, "
						+"re.URL_ABSTRACT as V_URL_ABSTRACT, re.V_MAIN_SPEAKER " +
					" from " + new RelazioniPersone().getTableName() 	+ " st " +
					" join " + new PersoneBean().getTableName() + " p on st.ID_PERSONA = p.ID_PERSONA and st.ID_EVENTO = p.ID_EVENTO"+
					" join " + new RelazioniBean().getTableName() + " re " +
					" on st.ID_RELAZIONE = re.ID_RELAZIONE and st.ID_EVENTO = re.ID_EVENTO"
						;
		return str;
	}

	@Override
	public String getTableName() {
		return "ViewRelazioniPersone";
	}
	
	public String getDescrizione() {
		// Puts a space before each part that is present, so COGNOME A and NOME B give " A B" with
		// a leading space; if both are null the result is an empty string.
		String nome = (_V_COGNOME == null)?"":" " + _V_COGNOME;
		nome += (_V_NOME == null)?"":" " + _V_NOME;
		return nome;
	}
	
	public String getDescrizioneEstesa() {
		// The prefix goes first with no space before it, then cognome, nome and suffix, each
		// preceded by a space. For example, prefix P, cognome A, nome B and no suffix give "P A
		// B"; without a prefix the result starts with a space.
		String nome = (_V_PREFISSO == null)?"":_V_PREFISSO;
		nome += (_V_COGNOME == null)?"":" " + _V_COGNOME;
		nome += (_V_NOME == null)?"":" " + _V_NOME;
		nome += (_V_SUFFISSO == null)?"":" " + _V_SUFFISSO;
		return nome;
	}
	
	@Override
	public String getPrimaryKey() {
		return "ID_PERSONA, ID_EVENTO, ID_RELAZIONE";
	}
	
	@Override
	public String getOrderBy() {
		return "ID_PERSONA";
	}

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

	public String get_V_ID_SESSIONE() {
		return _V_ID_SESSIONE;
	}

	public void set_V_ID_SESSIONE(String _V_ID_SESSIONE) {
		this._V_ID_SESSIONE = _V_ID_SESSIONE;
	}

	public String get_V_TITOLO() {
		return _V_TITOLO;
	}

	public void set_V_TITOLO(String _V_TITOLO) {
		this._V_TITOLO = _V_TITOLO;
	}

	public String get_V_F_ATTIONLINE() {
		return _V_F_ATTIONLINE;
	}

	public void set_V_F_ATTIONLINE(String _V_F_ATTIONLINE) {
		this._V_F_ATTIONLINE = _V_F_ATTIONLINE;
	}

	public String get_V_URL_ABSTRACT() {
		return _V_URL_ABSTRACT;
	}

	public void set_V_URL_ABSTRACT(String _V_URL_ABSTRACT) {
		this._V_URL_ABSTRACT = _V_URL_ABSTRACT;
	}

	public String get_V_MAIN_SPEAKER() {
		return _V_MAIN_SPEAKER;
	}

	public void set_V_MAIN_SPEAKER(String _V_MAIN_SPEAKER) {
		this._V_MAIN_SPEAKER = _V_MAIN_SPEAKER;
	}

	
}
