/*
 * Maps the TagSessioni table, where each row links a tag to a session within an event. The session
 * id lives in the V_ID_SESSIONE column, and the ID_SESSIONE getter and setter are aliases that
 * read and write _V_ID_SESSIONE, so callers using either name share one value.
 */
package com.pellaTia.apptc20.beans;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SessioniTagBean extends GenericDbTableBean {
	public String _ID_EVENTO;
	public String _ID_SESSIONE;
	public String _ID_TAG;
	public String _V_ID_SESSIONE;
	
	@Override
	public String getTableName() {
		return "TagSessioni";
	}

	// _ID_SESSIONE is not a table column: the session id is stored in V_ID_SESSIONE
	@Override
	public ArrayList<String> getTableColumnsNames() {
		// Each declared field starting with an underscore, except _ID_SESSIONE, becomes a column
		// name once the underscore is dropped: ID_EVENTO, ID_TAG and V_ID_SESSIONE. They come in
		// the order getDeclaredFields returns them, which Java does not fix.
		Class<?> cls = this.getClass();
		Field[] fields = cls.getDeclaredFields();
		ArrayList<String> fieldsNames = new ArrayList<String>();
		for (Field field : fields) {
			if (field.getName().startsWith("_") && !("_ID_SESSIONE".equals(field.getName()))) {
				fieldsNames.add(field.getName().substring(1));
			}
		}
		return fieldsNames;
	}
	
	@Override
	public String getPrimaryKey() {
		return "ID_TAG, V_ID_SESSIONE, ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "ID_TAG";
	}
	
	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_ID_TAG() {
		return _ID_TAG;
	}

	public void set_ID_TAG(String _ID_TAG) {
		this._ID_TAG = _ID_TAG;
	}

	public String get_V_ID_SESSIONE() {
		return _V_ID_SESSIONE;
	}

	public void set_V_ID_SESSIONE(String _V_ID_SESSIONE) {
		this._V_ID_SESSIONE = _V_ID_SESSIONE;
	}
	
	public String get_ID_SESSIONE() {
		return _V_ID_SESSIONE;
	}

	public void set_ID_SESSIONE(String _ID_SESSIONE) {
		this._V_ID_SESSIONE = _ID_SESSIONE;
	}

	
}
