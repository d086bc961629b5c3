/*
 * Holds one section of the left drawer: its display name, icon, type and id, several string flags
 * and messages, and two DOM node lists for buttons and their colours. The constructor normalises
 * an all-uppercase name and stores the first group of values. The other fields are filled later
 * through setters. The static getTipoSezionePerCodice turns a textual section code into a
 * TipoSezione value, and several getters return an empty string where a value was never set.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.google.common.base.Strings;

import org.w3c.dom.NodeList;

public class Sezione {

    private String idSezione;
    /**
     * Both are optional; their getters return an empty string while they are unset, so callers can
     * show or compare them without a null check.
     */
    private String barcode_message, f_remember_barcode;

    /**
     * Section kinds returned by getTipoSezionePerCodice, where some constants are reached from
     * more than one code and some codes differ from the constant name, as PC_ORARIO gives
     * PROGRAMMA_CARTACEO_ORARIO.
     */
    public enum TipoSezione {
        INDIETRO,
        HOME,
        INFORMAZIONI,
        INFORMAZIONE,
        DOCUMENTI,
        PROGRAMMA,
        ESPOSITORI,
        LUOGHI,
        WEB,
        MENU_EVENTO,
        LISTA_EVENTI,
        MENU_APP,
        DATI_APP,
        ITEM_EVENTO,
        EPOSTER,
        LIVE,
        ADVERTISING_APP,
        ADVERTISING_EVENTO,
        FOTO_MANAGER,
        CHAT,
        TELEVOTER,
        PROGRAMMA_CARTACEO,
        PROGRAMMA_CARTACEO_ORARIO,
        PROGRAMMA_CARTACEO_SALE,
        PROGRAMMA_CARTACEO_FACULTY,
        PROGRAMMA_CARTACEO_SINOTTICO,
        PROGRAMMA_CARTACEO_TAG,
        PROGRAMMA_CARTACEO_AGENDA,
        DATI_PERSONALI,
        NEWS_EVENTO,
        NEWS_APP,
        CONTROLLO_VERSIONE
    }

    private TipoSezione tipoSezione;
    private String nomeSezione;
    private Drawable iconaSezione;
    /**
     * Stored exactly as received, possibly with HTML entities; getUrl decodes it on every read.
     */
    private String url;
    private String f_help;
    private String f_collass;
    private String f_link_esterni;
    private String f_check_url;
    /**
     * Optional; getError_message returns an empty string while this is null.
     */
    private String error_message;
    private String param2;

    /**
     * DOM node lists kept by reference exactly as handed to the setters; nothing here reads or
     * parses them.
     */
    private NodeList pulsanti;
    private NodeList coloriBottoni;

    /**
     * nomeSezione must not be null because its length is read at once; the other arguments are
     * stored as given.
     */
    public Sezione(String nomeSezione, Drawable iconaSezione, TipoSezione tipoSezione
            , String idSezione, String f_help, String f_collass) {

        // A name of two or more characters that is entirely uppercase becomes first letter
        // uppercase and the rest lowercase: PROGRAMMA gives Programma and EXPO 2020 gives Expo
        // 2020. A single letter such as A, or a mixed-case name such as Home, is kept unchanged.
        if (nomeSezione.length() > 1 &&
                nomeSezione.toUpperCase().equals(nomeSezione)) {
            this.nomeSezione = nomeSezione.substring(0, 1).toUpperCase()
                    + nomeSezione.substring(1).toLowerCase();
        } else {
            this.nomeSezione = nomeSezione;
        }

        this.iconaSezione = iconaSezione;
        this.tipoSezione = tipoSezione;
        this.idSezione = idSezione;
        // The flags pass through their setters, so the setters' behaviour also applies at
        // construction.
        setF_help(f_help);
        setF_collass(f_collass);
    }

    public String getNomeSezione() {
        return nomeSezione;
    }

    public void setNomeSezione(String nomeSezione) {
        this.nomeSezione = nomeSezione;
    }

    public Drawable getIconaSezione() {
        return iconaSezione;
    }

    public void setIconaSezione(Drawable iconaSezione) {
        this.iconaSezione = iconaSezione;
    }

    public TipoSezione getTipoSezione() {
        return tipoSezione;
    }

    public void setTipoSezione(TipoSezione tipoSezione) {
        this.tipoSezione = tipoSezione;
    }

    /**
     * Decodes the stored value with Html.fromHtml on each call, so an entity such as &amp; comes
     * back as &. A null url yields an empty string, never null.
     */
    public String getUrl() {
        return url != null ? Html.fromHtml(url).toString() : "";
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Compares the code exactly and case-sensitively, test after test, and returns at the first
     * match. A null code and any code not listed both throw IllegalArgumentException, so callers
     * that read codes from data must handle that exception.
     */
    public static TipoSezione getTipoSezionePerCodice(String codiceSezione) {

        if (codiceSezione == null) {
            throw new IllegalArgumentException("Non ammetto un codice sezione nullo");
        }

        if ("INDIETRO".equals(codiceSezione)) {
            return TipoSezione.INDIETRO;
        }

        if ("HOME".equals(codiceSezione)) {
            return TipoSezione.HOME;
        }

        if ("DOCUMENTI".equals(codiceSezione)) {
            return TipoSezione.DOCUMENTI;
        }

        // INFORMAZIONI_APP is an alias that gives the same type as INFORMAZIONI, and LUOGHI_APP
        // below works the same way for LUOGHI.
        if ("INFORMAZIONI".equals(codiceSezione) || "INFORMAZIONI_APP".equals(codiceSezione)) {
            return TipoSezione.INFORMAZIONI;
        }

        if ("INFORMAZIONE".equals(codiceSezione)) {
            return TipoSezione.INFORMAZIONE;
        }

        if ("LUOGHI".equals(codiceSezione) || "LUOGHI_APP".equals(codiceSezione)) {
            return TipoSezione.LUOGHI;
        }

        if ("PROGRAMMA".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA;
        }

        if ("EPOSTER".equals(codiceSezione)) {
            return TipoSezione.EPOSTER;
        }

        if ("LIVE".equals(codiceSezione)) {
            return TipoSezione.LIVE;
        }

        if ("ESPOSITORI".equals(codiceSezione)) {
            return TipoSezione.ESPOSITORI;
        }

        if ("WEB".equals(codiceSezione)) {
            return TipoSezione.WEB;
        }

        if ("MENU_EVENTO".equals(codiceSezione)) {
            return TipoSezione.MENU_EVENTO;
        }

        if ("LISTA_EVENTI".equals(codiceSezione)) {
            return TipoSezione.LISTA_EVENTI;
        }

        if ("MENU_APP".equals(codiceSezione)) {
            return TipoSezione.MENU_APP;
        }

        if ("DATI_APP".equals(codiceSezione)) {
            return TipoSezione.DATI_APP;
        }

        if ("ITEM_EVENTO".equals(codiceSezione)) {
            return TipoSezione.ITEM_EVENTO;
        }

        if ("LIVE".equals(codiceSezione)) {
            return TipoSezione.LIVE;
        }

        if ("ADVERTISING_APP".equals(codiceSezione)) {
            return TipoSezione.ADVERTISING_APP;
        }

        if ("ADVERTISING_EVENTO".equals(codiceSezione)) {
            return TipoSezione.ADVERTISING_EVENTO;
        }

        if ("FOTO_MANAGER".equals(codiceSezione)) {
            return TipoSezione.FOTO_MANAGER;
        }

        if ("CHAT".equals(codiceSezione)) {
            return TipoSezione.CHAT;
        }

        if ("TELEVOTER".equals(codiceSezione)) {
            return TipoSezione.TELEVOTER;
        }

        if ("PROGRAMMA_CARTACEO".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO;
        }

        // The update code resolves to the same type as PROGRAMMA_CARTACEO, so the two cannot be
        // told apart from the returned value.
        if ("PROGRAMMA_CARTACEO_UPDATE".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO;
        }

        // Each PC_ code maps to the PROGRAMMA_CARTACEO_ constant with the same suffix, for example
        // PC_TAG to PROGRAMMA_CARTACEO_TAG.
        if ("PC_ORARIO".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO_ORARIO;
        }

        if ("PC_SALE".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO_SALE;
        }

        if ("PC_FACULTY".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO_FACULTY;
        }

        if ("PC_SINOTTICO".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO;
        }

        if ("PC_TAG".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO_TAG;
        }

        if ("PC_AGENDA".equals(codiceSezione)) {
            return TipoSezione.PROGRAMMA_CARTACEO_AGENDA;
        }

        if ("DATI_PERSONALI".equals(codiceSezione)) {
            return TipoSezione.DATI_PERSONALI;
        }

        if ("NEWS_EVENTO".equals(codiceSezione)) {
            return TipoSezione.NEWS_EVENTO;
        }

        if ("NEWS_APP".equals(codiceSezione)) {
            return TipoSezione.NEWS_APP;
        }

        if ("CONTROLLO_VERSIONE".equals(codiceSezione)) {
            return TipoSezione.CONTROLLO_VERSIONE;
        }

        throw new IllegalArgumentException("Codice di sezione non conosciuto: " + codiceSezione);
    }


    public String getIdSezione() {
        return idSezione;
    }

    public void setIdSezione(String idSezione) {
        this.idSezione = idSezione;
    }

    public String getF_help() {
        return f_help;
    }

    public void setF_help(String f_help) {
        this.f_help = f_help;
    }

    public String getF_collass() {
        return f_collass;
    }

    public void setF_collass(String f_collass) {
        this.f_collass = f_collass;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public String getF_link_esterni() {
        return f_link_esterni;
    }

    public void setF_link_esterni(String f_link_esterni) {
        this.f_link_esterni = f_link_esterni;
    }

    public String getF_check_url() {
        return f_check_url;
    }

    public void setF_check_url(String f_check_url) {
        this.f_check_url = f_check_url;
    }

    /**
     * Returns an empty string in place of null so the message can be displayed or compared
     * directly.
     */
    public String getError_message() {
        return error_message == null ? "" : error_message;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public NodeList getColoriBottoni() {
        return coloriBottoni;
    }

    public void setColoriBottoni(NodeList coloriBottoni) {
        this.coloriBottoni = coloriBottoni;
    }

    public NodeList getPulsanti() {
        return pulsanti;
    }

    public void setPulsanti(NodeList pulsanti) {
        this.pulsanti = pulsanti;
    }

    /**
     * Strings.nullToEmpty gives an empty string when no message was set; getF_remember_barcode
     * below behaves the same way.
     */
    public String getBarcode_message() {
        return Strings.nullToEmpty(barcode_message);
    }

    public void setBarcode_message(String barcode_message) {
        this.barcode_message = barcode_message;
    }

    public String getF_remember_barcode() {
        return Strings.nullToEmpty(f_remember_barcode);
    }

    public void setF_remember_barcode(String f_remember_barcode) {
        this.f_remember_barcode = f_remember_barcode;
    }
}
