/*
 * Maps the SesPersone link table, which ties a person, a person type, a session and an event under
 * a four-column key. It also builds a grouped query from the session and event ids already set on
 * the bean, quoting each id through the private helper.
 */
package com.pellaTia.apptc20.beans;

public class SessioniPersoneBean extends GenericDbTableBean {
	public String _ID_PERSONA;
	public String _ID_SESSIONE;
	public String _ID_TIPO_PERSONA;
	public String _ID_EVENTO;
	
	@Override
	public String getTableName() {
		return "SesPersone";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_SESSIONE, ID_TIPO_PERSONA, ID_PERSONA, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "ID_PERSONA";
	}

	public String createSelectTipiPersona() {
		// The query returns one row per distinct ID_TIPO_PERSONA in that session and event,
		// echoing both ids as constants and ID_PERSONA as null. If _ID_SESSIONE is null, the text
		// reads ID_SESSIONE=null, which in SQL matches no row.
		String sql = "select " + sqlLiteral(_ID_EVENTO) + " as ID_EVENTO, "+ sqlLiteral(_ID_SESSIONE) + " as ID_SESSIONE, null as ID_PERSONA, ID_TIPO_PERSONA from " + new SessioniPersoneBean().getTableName() + " where ID_SESSIONE=" + sqlLiteral(_ID_SESSIONE) + " and ID_EVENTO=" + sqlLiteral(_ID_EVENTO) + " group by ID_TIPO_PERSONA "; 
		return sql;
	}

	/**
	 * Doubles each single quote and wraps the value in quotes, so a'b becomes 'a''b'; null becomes
	 * the bare keyword null.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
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
}
