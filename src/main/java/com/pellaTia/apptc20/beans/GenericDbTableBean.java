/*
 * Base for local-database beans: every field the concrete class itself declares with a leading "_"
 * is a column, named without its "_" or "_$" prefix, typed INTEGER for N_ or V_N_ names and TEXT
 * otherwise. That one field list drives CREATE TABLE, the ContentValues used for writes, filling
 * from a Cursor and reading a JSON record, the last two going through public set_ String setters
 * found by reflection. Key methods split the subclass's comma-separated primary key and read its
 * parts through the get_ getters. Subclasses supply table name, key and ordering, and may override
 * nullable and internal columns, defaults and the date format.
 */
package com.pellaTia.apptc20.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * Bean base per le tabelle del db locale: i campi della tabella sono gli attributi
 * dichiarati che iniziano per "_", letti e scritti tramite reflection sui getter e setter.
 */
public abstract class GenericDbTableBean implements BeanInterface, Serializable {

    /**
     * createContentValues stores a field holding exactly this marker as an empty string;
     * getWhereClause turns a value containing it into "is null", or into "is not null" when the
     * value also contains NOT.
     */
    public static final String NULL = "_#NULL#_";
    public static final String DB_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    // Campi gestiti solo localmente: se mancano nel JSON non vengono azzerati
    public ArrayList<String> getInternalColumns() {
       // Entries are attribute names with their leading underscore, such as "_F_LETTA", because
       // parseJson checks them against the field name before clearing a missing field.
       return  new ArrayList<String>();
    }

    @Override
    public String getCreateString(){
        String creater = "CREATE TABLE "+getTableName()+" (";
        for(String nome : getTableColumnsNames()){
            // Each column ends with ", " so the UNIQUE clause closes the list, giving fragments
            // like "N_VALUE  INTEGER, " and a tail "UNIQUE (D_ACTION, ACTION, N_VALUE))". A
            // default is pasted in unquoted, so a text default must carry its own quotes.
            creater+= nome + " " + getColTypeFromName(nome) + (getDefaultValueforColumn(nome)!=null ? " DEFAULT "+getDefaultValueforColumn(nome) : "") + ", ";
        }
        creater+= "UNIQUE ("+getPrimaryKey()+"))";
        return creater;
    }

    /**
     * Receives the column name without underscore; null means no DEFAULT clause is written.
     */
    protected String getDefaultValueforColumn(String columnName) {
        return null;
    }

    @Override
    public String getDropString(){
        return "DROP TABLE IF EXISTS "+getTableName();
    }

    public String getColTypeFromName(String name){
        String result;
        // N_VALUE becomes INTEGER; D_ACTION, or a name with N_ only in the middle, stays TEXT.
        if(name.startsWith("N_") || name.startsWith("V_N_"))
            result =  TYPE_INTEGER;
        else
            // per default le colonne sono TEXT
            result =  TYPE_TEXT;
        return result;
    }

    public ArrayList<String> getTableColumnsNames() {
        ArrayList<String> risultato = new ArrayList<String>();
        // getDeclaredFields returns only the concrete class's own fields, so columns declared in
        // an intermediate superclass are ignored, and column order follows reflection, which the
        // Java API leaves unspecified.
        for(Field attribute : this.getClass().getDeclaredFields()) {
            if (attribute.getName().startsWith("_")) {
                String colName = getColNameFromAttribute(attribute.getName());
                risultato.add(colName);
            }
        }
        return risultato;
    }

    private String getColNameFromAttribute(String attributeName){
        String fieldName = null;
        // "_$TIPO" and "_TIPO" both give column TIPO; the "_$" test must run first or the result
        // would be "$TIPO".
        if(attributeName.startsWith("_$")){
            fieldName = attributeName.substring(2);
        }
        else if(attributeName.startsWith("_")){
            fieldName = attributeName.substring(1);
        }
        else fieldName = attributeName;
        return fieldName;
    }

    /**
     * Names here carry the leading underscore; only these fields are written as SQL NULL when
     * null, and only these are cleared when absent from a JSON record.
     */
    public ArrayList<String> getNullableFields(){
        // dichiarazione vuota
        return new ArrayList<String>();
    }

    @Override
    public ContentValues createContentValues(){
        ContentValues values  = new ContentValues();
        for(Field attribute : this.getClass().getDeclaredFields()){
            if(attribute.getName().startsWith("_")){
                String fieldName = getColNameFromAttribute(attribute.getName());
                try {
                    // I valori null vengono inseriti solo per i campi nullable,
                    // il marcatore NULL viene salvato come stringa vuota
                    String fieldValue = (String) attribute.get(this);
                    // The cast requires every underscore field to be a String. A null field
                    // outside getNullableFields is left out, so an insert gives that column its
                    // default and an update keeps the stored value, while a nullable null is put
                    // as SQL NULL.
                    if(fieldValue!=null || getNullableFields().contains(attribute.getName())) {
                        if (NULL.equals(fieldValue))
                            fieldValue = "";
                        values.put(fieldName, fieldValue);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return values;
    }

    public boolean attributeIsDbField(String attributeName){
        // ogni attributo che parte con "_" (anche "_$") corrisponde ad un campo di tabella
        return attributeName.startsWith("_");
    }

    /**
     * For each underscore field, reads the JSON key bearing the field's own name, leading
     * underscore included, decodes it and passes it to the matching set_ setter. Fields the JSON
     * lacks keep their current value unless they are nullable and not internal, in which case they
     * are set to null.
     */
    public void parseJson(com.xmltojson.JSONObject jsonObject){
        try {
            for(Field attribute : this.getClass().getDeclaredFields()) {
                String fieldName = attribute.getName();
                if (attributeIsDbField(fieldName)) {
                    // renaming del campo sostituendo _$ con _
                    if (fieldName.startsWith("_$"))
                        fieldName = fieldName.replace("_$","_");
                    // Both the JSON key and the setter use the "_" form, so field _$TIPO reads key
                    // "_TIPO" and calls set_TIPO; without a setter the value is still decoded but
                    // never stored.
                    Method setter = null;
                    // Recupero il setter da settare
                    try { setter = this.getClass().getMethod("set"+fieldName, String.class); } catch (NoSuchMethodException e) { e.printStackTrace();}
                    try {
                        // The decodings below undo getModifiedBean's encoding: an empty value sent
                        // as ".-." becomes "", and "-_-" goes back to "#".
                        String fieldValue = jsonObject.get(fieldName).toString();
                        // ".-." indica un valore vuoto
                        if(".-.".equals(fieldValue))
                            fieldValue = "";
                         // il carattere # arriva codificato come -_-
                         if (fieldValue.contains("-_-")) {
                            fieldValue = fieldValue.replace("-_-", "#");
                        }
                        // portiamo nel formato stringa della data del db i nomi che iniziano per _D_
                        if(fieldName.startsWith("_D_")){
                            // A remote value shaped like yyyy-MM-ddTHH:mm:ss is rewritten in the
                            // subclass's getDbDateFormat; a string that no pattern accepts is
                            // kept, with any T replaced by a space.
                            fieldValue = this.dateToStandardFormat(fieldValue);
                        }
                        if(setter!=null) {
                            setter.invoke(this,fieldValue);
                        }
                    } catch (JSONException jsone){
                        // Campo mancante nel JSON: i campi nullable non interni vengono azzerati
                        if(jsone.getMessage().contains("not found")) {
                            // Only a missing-key error leads to clearing, and the test depends on
                            // the JSON library's message text; other JSON errors on a field leave
                            // it unchanged.
                            Log.e("JSON exception","Campo " + fieldName + "non presente nell'xml");
                            if (setter != null) {
                                try {
                                    if (!getInternalColumns().contains(fieldName) && this.getNullableFields().contains(fieldName))
                                        setter.invoke(this, (Object) null);
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("BEAN", jsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSON exception",e.getMessage());
            e.printStackTrace();
        }
    }

    // Metodi usati per trattare la chiave primaria, singola o composta da piu' campi separati da virgola

    public String[] getIdFields(){
        String pk = this.getPrimaryKey();
        // A key of "ID_NEWS, ID_EVENTO" gives ["ID_NEWS", "ID_EVENTO"] and "ID" gives ["ID"];
        // getPrimaryKey must not return null here.
        String[] arrayId =  pk.contains(",") ? pk.replace(" ","").split(",") : new String[]{pk.replace(" ","")};
        return arrayId;
    }

    /**
     * Torna i valori dei campi della chiave primaria letti tramite le get del bean
     */
    public String[] getIdValues() {
        String[] idFields = this.getIdFields();
        String[] values = new String[idFields.length];
        for (int i = 0; i < idFields.length; i++) {
            try {
                // Values come through the getters, so a getter's substitution, such as
                // AnalyticsBean's "-", is what the key sees; a missing getter leaves that slot
                // null.
                values[i] = (String) this.getClass().getMethod("get_" + idFields[i]).invoke(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Costruisce la where sui campi della chiave primaria; con isCursor i campi
     * con valore null diventano condizioni IS NULL
     */
    @Override
    public String getSelectFromIdWhere(boolean isCursor){
        // For key ID_NEWS, ID_EVENTO this gives "ID_NEWS = ? AND ID_EVENTO = ?"; with isCursor and
        // a null ID_EVENTO it gives "ID_NEWS = ? AND ID_EVENTO IS NULL". Pair it with
        // getSelectFomIdConditions called with the same flag so placeholders and arguments line
        // up.
        String[] idFields = this.getIdFields();
        String where = "";
        for(String field : idFields) {
            if(isCursor) {
                try {
                    String valore = (String) this.getClass().getMethod("get_" + field).invoke(this);
                    if (valore==null)
                        where += (("".equals(where)) ? "" : " AND ") + field + " IS NULL";
                    else where += (("".equals(where)) ? "" : " AND ") + field + " = ?";
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            else {
                where += (("".equals(where)) ? "" : " AND ") + field + " = ?";
            }
        }
        return where;
    }

    /**
     * With true, null values are dropped, matching the placeholder-free IS NULL that
     * getSelectFromIdWhere(true) writes; with false the array keeps one slot per key field, nulls
     * included.
     */
    public String[] getSelectFomIdConditions(boolean onlyNoNulls) {
        String[] idFields = this.getIdFields();
        ArrayList<String> values = new ArrayList<String>();
        // per ogni campo lo recuperiamo dalla chiave primaria
        for(String field : idFields){
            // dinamicamente si torna il valore della get del bean
            try {
                String valore = (String) this.getClass().getMethod("get_"+field).invoke(this);
                // con onlyNoNulls si escludono i valori null
                if(!onlyNoNulls || valore!=null) values.add(valore);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        String[] result = new String[values.size()];
        for(int i = 0; i < values.size(); i++){
            result[i] = values.get(i);
        }
        return result;
    }

    @Override
    public void fillFromCursor(Cursor cursor){
        for(String nome : this.getTableColumnsNames()){
            int indice = cursor.getColumnIndex(nome);
            // Columns absent from the cursor are skipped, so a partial projection fills only what
            // it returned; every value is read as a string, INTEGER columns included, and passed
            // to "set_" plus the column name.
            if(indice!=-1) {
                String valore = cursor.getString(indice);
                Method set;
                try {
                    set = this.getClass().getMethod("set_" + nome, String.class);
                    set.invoke(this, valore);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a literal clause from every non-null String field whose name starts with "_", reading
     * fields directly rather than through getters, in reflection order. Values are inlined, not
     * bound: "A, B" becomes "in ('A', 'B')", single quotes are doubled, and "A,B" without the
     * space stays one value; _ID_EVENTO "E1" alone gives "ID_EVENTO in ('E1')".
     */
    public String getWhereClause(){
        String where = "";
        Field[] attributi = this.getClass().getDeclaredFields();
        for(Field att : attributi){
            String valore = null;
            try {
                if (att.get(this) instanceof String) valore = (String) att.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if(valore!=null) {
                // eliminazione della $ dal nome della variabile
                String name = att.getName().replace("_$","_");
                if(name.startsWith("_"))
                    where += (("".equals(where)) ? "" : " AND ") + name.substring(1) + (valore.contains(NULL) ? (valore.contains("NOT") ? " is not null " : " is null " ) : " in ('"+valore.replace("'", "''").replace(", ", "', '") +"')");
            }
        }
        return where;
    }

    /**
     * For key ID_CRITERIO, ID_EVENTO and chiave "12", ID_EVENTO is first taken from the stored
     * preference (or "appMULTI" when unset), then ID_CRITERIO is set to 12; chiave "12#E7" also
     * overwrites ID_EVENTO with E7. Parts are assigned by position, so chiave must not have more
     * parts than the key has fields.
     */
    public void parsePrimaryKey(String chiave, Context context) {
        // Imposta i campi della chiave primaria dai valori separati da #
        String pk = getPrimaryKey();
        String[] keyFields =  pk.replace(" ","").split(",");
        if(pk.contains("ID_EVENTO")){
            // Aggiunta del campo id_evento
            String idEvento =context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO","appMULTI");
            try {
                this.getClass().getMethod("set_ID_EVENTO",String.class).invoke(this,idEvento);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }
        // String.split drops trailing empty parts, so "12#" sets only the first key field.
        String[] keys = chiave.split("#");
        for(int i = 0; i < keys.length; i++){
            try {
                this.getClass().getMethod("set_"+keyFields[i],String.class).invoke(this,keys[i]);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parsing uses the patterns of dateFromString, not getDbDateFormat, so a value is reformatted
     * only if one of those five fits; the output then uses getDbDateFormat.
     */
    public String dateToStandardFormat(String dateString) {
        // trasformiamo campi data del db remoto mettendoli nel formato del database locale
        // in questo caso sostituiamo il T con lo standard del timestamp SQL
        if(dateString!=null && dateString.contains("T")){
            dateString = dateString.replace("T"," ");
        }
        SimpleDateFormat fm = new SimpleDateFormat(getDbDateFormat());
        Date dat = null;
        try {
            dat = dateFromString(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(dat!=null){
            dateString = fm.format(dat);
        }
        return dateString;
    }

    public static Date dateFromString(String dateString) throws ParseException{
        // Formats are tried in order and the first that parses wins; parsing is strict, so an
        // earlier format rejects out-of-range fields of a string meant for a later one.
        String[] formatsToTest = new String[]{"dd/MM/yyyy HH:mm:ss","yyyy-MM-dd HH:mm:ss","dd-MM-yyyy HH:mm:ss","dd-MM-yyyy HH:mm","yyyyMMdd HH:mm:ss"};
        SimpleDateFormat fm = null;
        Date dat = null;
        for(String formato : formatsToTest){
            try{
                fm = new SimpleDateFormat(formato);
                fm.setLenient(false);
                // parse(String) need not consume the whole input, so a string with seconds would
                // also fit "dd-MM-yyyy HH:mm" and lose them; the seconds pattern is listed earlier
                // to keep them.
                dat =  fm.parse(dateString);
                break;
            } catch(ParseException pe){
                pe.printStackTrace();
            }
        }
        // Throws only after every pattern has failed, each failure having been printed.
        if(dat!=null) return dat;
        else throw new ParseException("Data non parsabile "+dateString,0);
    }

    /**
     * Formats with the subclass's getDbDateFormat, so one Date gives different text for Analytics,
     * News and the default tables.
     */
    public String dateToString(Date data){
        SimpleDateFormat fm = new SimpleDateFormat(getDbDateFormat());
        return fm.format(data);
    }

    protected String getDbDateFormat() {
        return DB_DATE_FORMAT;
    }

    @Override
    public String[] getWhereValues() {
        // getWhereClause inlines its values, so there are no arguments to bind.
        return null;
    }
}
