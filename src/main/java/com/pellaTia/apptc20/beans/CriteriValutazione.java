/*
 * Maps evaluation criteria to the local Valutazioni table as the TEXT columns ID_CRITERIO,
 * ID_EVENTO, SIGLA and TESTO, which the base class reads and fills through these get_/set_ pairs;
 * rows are ordered by TESTO.
 */
package com.pellaTia.apptc20.beans;

public class CriteriValutazione extends GenericDbTableBean {

    public String _ID_CRITERIO;
    public String _ID_EVENTO;
    public String _SIGLA;
    public String _TESTO;

    public String get_ID_CRITERIO() {
        return _ID_CRITERIO;
    }
    public void set_ID_CRITERIO(String _ID_CRITERIO) {
        this._ID_CRITERIO = _ID_CRITERIO;
    }

    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }
    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    public String get_SIGLA() {
        return _SIGLA;
    }
    public void set_SIGLA(String _SIGLA) {
        this._SIGLA = _SIGLA;
    }

    public String get_TESTO() {
        return _TESTO;
    }
    public void set_TESTO(String _TESTO) {
        this._TESTO = _TESTO;
    }

    @Override
    public String getTableName() {
        return "Valutazioni";
    }

    @Override
    public String getPrimaryKey() {
        // Because the key names ID_EVENTO, parsePrimaryKey presets it from the stored event
        // preference, so a key string holding only the criterion id still fills both parts.
        return "ID_CRITERIO, ID_EVENTO";
    }

    @Override
    public String getOrderBy() {
        return "TESTO";
    }
}
