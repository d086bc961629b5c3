package com.pellaTia.apptc20.beans;

import android.content.ContentValues;
import android.database.Cursor;

import com.xmltojson.JSONObject;

import java.util.ArrayList;

/**
 * Interfaccia che devono soddisfare tutti i bean usati per
 * inserire valori nel db locale.
 * Fornisce le seguenti informazioni:
 * <ul>
 *     <li>medoto per recuperare il valore dei campi di id associate al bean</li>
 *     <li>metodo per recuperare i campi di ID (chiave primaria)</li>
 *     <li>metodo per recuperare un array con tutti i nomi dei campi (tutti ["attributi]"</li>
 *     <li>metodo per recuperare il nome della tabella di riferimento</li>
 *     <li>Metodo per recuperare la clausula where associata alla chiave (per aggiornare un valore singolo)</li>
 *     <li>metodo per recuperare la chiausla "order by" associata alla singola tabella</li>
 *     <li>metodo per recuperare la creazione della tabella sul db</li>
 *     <li>metodo per effettuare il drop della tabella nel db</li>
 *     <li>metodo per processare un singolo record JSON</li>
 * </ul>
 */
public interface BeanInterface {

    /**
     * Leading space lets the type be appended straight after a column name.
     */
    String TYPE_TEXT = " TEXT";
    String TYPE_INTEGER = " INTEGER";
    /**
     * Separator between key values in a single primary key string, as split by parsePrimaryKey.
     */
    String ID_SEPARATOR = "#";

    String[] getIdValues();
    /**
     * With true, key fields holding null become IS NULL conditions, so the matching values array
     * must then omit nulls.
     */
    String getSelectFromIdWhere(boolean withValues);
    String[] getWhereValues();
    /**
     * With true, null key values are dropped so the array lines up with the ? placeholders.
     */
    String[] getSelectFomIdConditions(boolean nonNullOnly);
    String getPrimaryKey();
    String getTableName();
    String getWhereClause();
    ArrayList<String> getTableColumnsNames();
    String getOrderBy();
    ContentValues createContentValues();
    String getCreateString();
    String getDropString();
    void parseJson(JSONObject jsonObject);
    void fillFromCursor(Cursor cursor);

}
