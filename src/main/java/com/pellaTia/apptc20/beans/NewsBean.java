/*
 * Maps news items to the local News table, keyed by ID_NEWS and ID_EVENTO and listed newest first.
 * F_LETTA is kept only on the device: CREATE gives it DEFAULT 0, it is marked internal, and since
 * it is not nullable a JSON update lacking it leaves it unchanged. Two beans are equal when their
 * key values match.
 */
package com.pellaTia.apptc20.beans;

import java.util.ArrayList;

public class NewsBean extends GenericDbTableBean {

    // F_LETTA e' gestito solo localmente
    @Override
    public ArrayList<String> getInternalColumns() {
        ArrayList<String> intColumns = new ArrayList<String>();
        // Uses the attribute name with its underscore, since parseJson compares entries with names
        // such as "_F_LETTA".
        intColumns.add("_F_LETTA");
        return intColumns;
    }

    @Override
    protected String getDefaultValueforColumn(String columnName) {
        // Matched on the bare column name; F_LETTA is TEXT, so CREATE emits "F_LETTA  TEXT DEFAULT
        // 0".
        if("F_LETTA".equals(columnName))
            return "0";
        else return null;
    }

    @Override
    protected String getDbDateFormat() {
        // parseJson reformats incoming _D_NEWS values to this pattern, whose text order is
        // chronological, so the TEXT ordering "D_NEWS desc" puts the latest news first.
        return "yyyyMMdd HH:mm:ss";
    }

    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }
    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    public String get_ID_NEWS() {
        return _ID_NEWS;
    }
    public void set_ID_NEWS(String _ID_NEWS) {
        this._ID_NEWS = _ID_NEWS;
    }

    public String get_D_NEWS() {
        return _D_NEWS;
    }
    public void set_D_NEWS(String _D_NEWS) {
        this._D_NEWS = _D_NEWS;
    }

    public String get_TESTO() {
        return _TESTO;
    }
    public void set_TESTO(String _TESTO) {
        this._TESTO = _TESTO;
    }

    public String get_F_LETTA() {
        return _F_LETTA;

    }
    public void set_F_LETTA(String _F_LETTA) {
        this._F_LETTA = _F_LETTA;
    }

    public String get_URL_LINK() {
        return _URL_LINK;
    }
    public void set_URL_LINK(String _URL_LINK) {
        this._URL_LINK = _URL_LINK;
    }

    public String get_F_ESTERNO() {
        return _F_ESTERNO;
    }
    public void set_F_ESTERNO(String _F_ESTERNO) {
        this._F_ESTERNO = _F_ESTERNO;
    }

    // due news sono uguali se hanno gli stessi valori di chiave primaria
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewsBean))
            return false;
        String[] idValues = this.getIdValues();
        String[] otherIdValues = ((NewsBean) o).getIdValues();
        if (otherIdValues.length != idValues.length)
            return false;
        boolean uguali = true;
        for (int i = 0; i < idValues.length; i++) {
            // A null key part equals only a null key part, so a null ID_EVENTO on both sides still
            // matches.
            if (idValues[i] == null)
                uguali = uguali && otherIdValues[i] == null;
            else
                uguali = uguali && idValues[i].equals(otherIdValues[i]);
        }
        return uguali;
    }

    @Override
    public String getTableName() {
        return "News";
    }

    @Override
    public String getPrimaryKey() {
        return "ID_NEWS, ID_EVENTO";
    }

    @Override
    public String getOrderBy() {
        return "D_NEWS desc";
    }

    public String _ID_EVENTO;
    public String _ID_NEWS;
    public String _D_NEWS;
    public String _TESTO;
    public String _F_LETTA;
    public String _URL_LINK;
    public String _F_ESTERNO;
}
