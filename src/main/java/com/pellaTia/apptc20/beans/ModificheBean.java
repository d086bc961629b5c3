/*
 * Holds one remote change record and turns it into the bean it applies to: getModifiedBean picks a
 * table bean from TIPO_TABELLA, sets its key from CHIAVE_PRIMARIA, then fills it from the JSON
 * text in DATI_NUOVI. Its fields are private, but parseJson and fillFromCursor reach them through
 * the public setters. Table name, key and ordering are null, so the key-based base methods have
 * nothing to work from.
 */
package com.pellaTia.apptc20.beans;

import android.content.Context;
import android.util.Log;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;

public class ModificheBean extends GenericDbTableBean {

    private String _ID_EVENTO;
    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }
    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    private String _TIPO_TABELLA;
    public String get_TIPO_TABELLA() {
        return _TIPO_TABELLA;
    }
    public void set_TIPO_TABELLA(String _TIPO_TABELLA) {
        this._TIPO_TABELLA = _TIPO_TABELLA;
    }

    private String _TIPO_MODIFICA;
    public String get_TIPO_MODIFICA() {
        return _TIPO_MODIFICA;
    }
    public void set_TIPO_MODIFICA(String _TIPO_MODIFICA) {
        this._TIPO_MODIFICA = _TIPO_MODIFICA;
    }

    private String _CHIAVE_PRIMARIA;
    public String get_CHIAVE_PRIMARIA() {
        return _CHIAVE_PRIMARIA;
    }
    public void set_CHIAVE_PRIMARIA(String _CHIAVE_PRIMARIA) {
        this._CHIAVE_PRIMARIA = _CHIAVE_PRIMARIA;
    }

    private String _DATI_NUOVI;
    public String get_DATI_NUOVI() {
        return _DATI_NUOVI;
    }
    public void set_DATI_NUOVI(String _DATI_NUOVI) {
        this._DATI_NUOVI = _DATI_NUOVI;
    }

    private String _D_MODIFICA;
    public String get_D_MODIFICA() {
        return _D_MODIFICA;
    }
    public void set_D_MODIFICA(String _D_MODIFICA) {
        this._D_MODIFICA = _D_MODIFICA;
    }

    public GenericDbTableBean getModifiedBean(Context context){
        // A null DATI_NUOVI becomes " ", which the later check treats as no data. An empty value
        // written as ": ," becomes ": .-. ,", which parseJson turns back into an empty string;
        // only that exact spacing is matched. "#" becomes "-_-", which parseJson restores.
        String nuoviDati = (this._DATI_NUOVI !=null ? _DATI_NUOVI.replace(": ,", ": .-. ,") : " ").replace("#", "-_-");
        // le virgolette arrivano codificate come entita' html
        nuoviDati = nuoviDati.replace("&quot;","\"");
        GenericDbTableBean beanGenerico = null;
        // A null or unrecognised TIPO_TABELLA returns null before key or data are touched; a new
        // table type needs its own branch here.
        try {
            // Decodifica della tabella bean da usare per aggiornare il db locale
            if (_TIPO_TABELLA == null) return null;
            else if ("PERSONE".equals(_TIPO_TABELLA))
                beanGenerico = new PersoneBean();
            else if ("SESSIONI".equals(_TIPO_TABELLA))
                beanGenerico = new SessioniBean();
            else if ("RELAZIONI".equals(_TIPO_TABELLA))
                beanGenerico = new RelazioniBean();
            else if ("TAG".equals(_TIPO_TABELLA))
                beanGenerico = new TagBean();
            else if ("TAG_RELAZIONI".equals(_TIPO_TABELLA))
                beanGenerico = new RelazioniTag();
            else if ("TAG_SESSIONI".equals(_TIPO_TABELLA))
                beanGenerico = new SessioniTagBean();
            else if ("TIPOLOGIE_PERSONE".equals(_TIPO_TABELLA))
                beanGenerico = new TipiPersoneBean();
            else if ("PERSONE_RELAZIONI".equals(_TIPO_TABELLA))
                beanGenerico = new RelazioniPersone();
            else if ("PERSONE_SESSIONI".equals(_TIPO_TABELLA))
                beanGenerico = new SessioniPersoneBean();
            else if("SALE".equals(_TIPO_TABELLA))
                beanGenerico = new SaleBean();
            else return null;
            // The key is set first, and parseJson afterwards overwrites only fields present in the
            // JSON or nullable ones, so the key survives unless DATI_NUOVI carries it too. For
            // beans keyed on ID_EVENTO, the current event from preferences fills that part.
            beanGenerico.parsePrimaryKey(_CHIAVE_PRIMARIA, context);
            if(nuoviDati!=null && !" ".equals(nuoviDati) && !"".equals(nuoviDati)) {
                JSONObject jsonObject = new JSONObject(nuoviDati);
                Log.i("AGGIORNAMENTO", "data= "+jsonObject);
                beanGenerico.parseJson(jsonObject);
            }
        } catch (JSONException e) {
            // On malformed JSON the bean is still returned, with its key already set.
            ContainerActivity.handleException(e);
        }
        return beanGenerico;
    }

    @Override
    public String getPrimaryKey() {
        return null;
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String getOrderBy() {
        return null;
    }
}
