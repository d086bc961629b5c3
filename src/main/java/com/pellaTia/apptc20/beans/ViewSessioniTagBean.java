/*
 * Read-only bean for rows of a join between the session-tag table and the tag table. Each row
 * holds the event, session and tag ids plus the tag's colour, description and order, all as
 * strings with getters and setters. The overrides supply the select, ordering, key and view-name
 * strings that the GenericDbViewBean contract asks for.
 */
package com.pellaTia.apptc20.beans;

public class ViewSessioniTagBean extends GenericDbViewBean {
	
	/*ID_EVENTO*/	public String _ID_EVENTO
	, _V_ID_SESSIONE
	, _ID_TAG;
	public String _V_COLORE
	, _V_DESCRIZIONE
	, _V_N_ORDINE;

	@Override
	public String getSelectString() {
		// The aliases V_COLORE, V_DESCRIZIONE and V_N_ORDINE match the field names without the
		// leading underscore. Both table names come from fresh SessioniTagBean and TagBean
		// instances, so this query follows their getTableName. The inner join drops session-tag
		// rows whose ID_TAG has no matching tag.
		return " SELECT st.ID_EVENTO, st.V_ID_SESSIONE, st.ID_TAG, t.COLORE as V_COLORE"
		+ ", t.DESCRIZIONE as V_DESCRIZIONE, t.N_ORDINE as V_N_ORDINE "	
		 + " from "+new SessioniTagBean().getTableName()+" st "
		 + " join "+new TagBean().getTableName()+" t on st.ID_TAG = t.ID_TAG";
		
	}

	/* ID_EVENTO */ 			public String get_ID_EVENTO() { 		return _ID_EVENTO; 			} 
											public void set_ID_EVENTO(String value) {
													_ID_EVENTO = value;
											}

	/* V_ID_SESSIONE */ public String get_V_ID_SESSIONE() { return _V_ID_SESSIONE; } 
											public void set_V_ID_SESSIONE(String value) {
													_V_ID_SESSIONE = value;
											}

	/* ID_TAG */ 						public String get_ID_TAG() { return _ID_TAG; } 
											public void set_ID_TAG(String value) {
													_ID_TAG = value;
											}

	/* V_COLORE */ 	public String get_V_COLORE() {
		// Strips every line feed and carriage return, so "#FF0000\r\n" becomes "#FF0000"; a null
		// colour stays null.
		if (_V_COLORE != null) {
			return _V_COLORE.replace("\n", "").replace("\r", "");
		}
		return null;
	}

	public void set_V_COLORE(String value) {
		_V_COLORE = value;
	}

	/* V_DESCRIZIONE */ 	public String get_V_DESCRIZIONE() {
		return _V_DESCRIZIONE;
	}

	public void set_V_DESCRIZIONE(String value) {
		_V_DESCRIZIONE = value;
	}

	
	/* N_ORDINE */ 					public String get_V_N_ORDINE() { 	return _V_N_ORDINE; 	} 
 											public void set_V_N_ORDINE(String value) {
 													_V_N_ORDINE = value;
 											}
	 	
	@Override
	public String getOrderBy() {
		return "ID_TAG";
	}
	@Override
	public String getPrimaryKey() {
		return "ID_TAG, ID_EVENTO, ID_SESSIONE";
	}
	@Override
	public String getTableName() {
		return "ViewSessioniTag";
	}

}
