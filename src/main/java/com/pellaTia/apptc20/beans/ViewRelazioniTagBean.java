/*
 * Describes the ViewRelazioniTag read model: each RelazioniTag row joined to its Tag row, adding
 * the tag's colour, description and order number as V_ columns. TagBean.createSelectTag queries
 * this name and sorts the union by its V_N_ORDINE.
 */
package com.pellaTia.apptc20.beans;

public class ViewRelazioniTagBean extends GenericDbViewBean {
	public String _ID_EVENTO;
	public String _ID_TAG;
	public String _V_COLORE;
	public String _V_DESCRIZIONE;
	public String _ID_RELAZIONE;
	public String _V_N_ORDINE;
	
	public void set_V_N_ORDINE(String _V_N_ORDINE) {
		this._V_N_ORDINE = _V_N_ORDINE;
	}

	@Override
	public String getSelectString() {
		// st.* keeps every RelazioniTag column, including ID_RELAZIONE, which the TagBean subquery
		// concatenates with ID_EVENTO to filter this view.
		String str = " SELECT st.*, t.COLORE as V_COLORE, t.DESCRIZIONE as V_DESCRIZIONE, t.N_ORDINE as V_N_ORDINE " +
					" from " + new RelazioniTag().getTableName() 	+ " st " +
					" join " + new TagBean().getTableName() + " t on st.ID_TAG = t.ID_TAG"
						;
		return str;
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

	public String get_V_COLORE() {
		return _V_COLORE;
	}

	public void set_V_COLORE(String _V_COLORE) {
		this._V_COLORE = _V_COLORE;
	}

	public String get_V_DESCRIZIONE() {
		return _V_DESCRIZIONE;
	}

	public void set_V_DESCRIZIONE(String _V_DESCRIZIONE) {
		this._V_DESCRIZIONE = _V_DESCRIZIONE;
	}

	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}

	@Override
	public String getPrimaryKey() {
		// The key ID_TAG, ID_EVENTO, ID_RELAZIONE identifies one tag on one relazione in one
		// event.
		return "ID_TAG, ID_EVENTO, ID_RELAZIONE";
	}
	
	@Override
	public String getOrderBy() {
		return "ID_TAG";
	}

	@Override
	public String getTableName() {
		return "ViewRelazioniTag";
	}
	
	
}
