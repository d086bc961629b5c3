package com.pellaTia.apptc20.beans;

public class TagBean extends GenericDbTableBean {
	public String _ID_EVENTO;
	public String _ID_TAG;
	public String _COLORE;
	public String _DESCRIZIONE;
	public String _N_ORDINE;
	
	@Override
	public String getTableName() {
		return "Tag";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_TAG, ID_EVENTO";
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

	public String get_COLORE() {
		return _COLORE;
	}

	public void set_COLORE(String _COLORE) {
		this._COLORE = _COLORE;
	}

	public String get_DESCRIZIONE() {
		return _DESCRIZIONE;
	}

	public void set_DESCRIZIONE(String _DESCRIZIONE) {
		this._DESCRIZIONE = _DESCRIZIONE;
	}
	
	public String get_N_ORDINE() {
		return _N_ORDINE;
	}

	public void set_N_ORDINE(String _N_ORDINE) {
		this._N_ORDINE = _N_ORDINE;
	}

	/**
	 * 
	 * @param queryIdTag : può essere null (o vuoto) per ottenere tutti i tag che rispettano la where clause
	 * @return	La query sui tag di sessioni e relazioni; se queryIdTag è valorizzato, i tag delle sessioni e relazioni che hanno quel tag.
	 */
	public String createSelectTag(String queryIdTag) {
		String str = "";
		// The literal text "null" counts as absent, like null and the empty string, so every tag
		// matching the where clause is returned.
		if (queryIdTag == null || "null".equals(queryIdTag) || "".equals(queryIdTag)) {
			// The same where clause is applied to both the session view and the relation view;
			// group by collapses one row per tag even when many sessions or relations carry it.
			String str1 = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "
					+ new ViewSessioniTagBean().getTableName() + ((getWhereClause()!=null && getWhereClause().length()>0)?" where " + getWhereClause():"") + " group by ID_TAG, V_COLORE, V_DESCRIZIONE";
			String str2 = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "
							+ new ViewRelazioniTagBean().getTableName() + ((getWhereClause()!=null && getWhereClause().length()>0)?" where " + getWhereClause():"")  + " group by ID_TAG, V_COLORE, V_DESCRIZIONE";
			// The union removes duplicate rows across the two views, and order by V_N_ORDINE
			// applies to the combined result.
			str = str1 + " union " + str2 + " order by V_N_ORDINE";
		} else {
			// determino se ho tag su SessioniTag o su relazioniTag e vado con una union
			String str_sessioni = "SELECT V_ID_SESSIONE || ';' || ID_EVENTO FROM " + new SessioniTagBean().getTableName() + " where ID_TAG=" + sqlLiteral(queryIdTag);
			// This branch selects the V_N_ORDINE column that the final order by names.
			String str1 = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "
					+ new ViewSessioniTagBean().getTableName() + " where V_ID_SESSIONE || ';' || ID_EVENTO in (" + str_sessioni + ") group by ID_TAG, V_COLORE, V_DESCRIZIONE";
			
			// relazioniTag:
			String str_relazioni = "SELECT ID_RELAZIONE || ';' ||  ID_EVENTO FROM " + new RelazioniTag().getTableName() + " where ID_TAG=" + sqlLiteral(queryIdTag);
			String str2 = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM "
							+ new ViewRelazioniTagBean().getTableName() + " where ID_RELAZIONE || ';' ||  ID_EVENTO in (" + str_relazioni + ") group by ID_TAG, V_COLORE, V_DESCRIZIONE";

			str = str1 + " union " + str2 + " order by V_N_ORDINE";
		}
		return str;
	}

	/**
	 * Same quoting rule as in SessioniPersoneBean: quotes are doubled and null becomes the keyword
	 * null.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
	}
}
