/*
 * Describes one row of the Relazioni table and builds SQL for it. Column values sit in public
 * String fields, mostly prefixed by an underscore; tag1 and tag2 are filter inputs that
 * createSelectByTag turns into a subquery on the TagRelazioni table, combined with the base class
 * where clause. parseJson fills the fields through the base class and then gives each listed
 * nullable field a marker value when the JSON left it null. A static comparator orders relations
 * by their start time text.
 */
package com.pellaTia.apptc20.beans;

import com.xmltojson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class RelazioniBean extends GenericDbTableBean {

	public String _ID_RELAZIONE;

	public String _ID_SESSIONE;

	public String _ID_EVENTO;

	public String _TITOLO;

	public String _D_ORA_RELAZIONE;

	public String _URL_ATTIONLINE;

	public String _MP3NAME_ATTIONLINE;

	public String _F_ATTOONLINE;

	public String _URL_ABSTRACT;

	public String _F_DISCUSSIONE;

	public String _V_MAIN_SPEAKER;

	public String _D_ORA_FINE_REL;

	/**
	 * Lacks the underscore prefix but is still treated as a column by attributeIsDbField.
	 */
	public String URLTakesAttoOnline;

	public String URLMp3AttoOnline;

	/**
	 * tag1 and tag2 are not columns, since attributeIsDbField accepts neither; they only steer
	 * createSelectByTag.
	 */
	public String tag1;

	public String tag2;

	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}

	public String get_ID_SESSIONE() {
		return _ID_SESSIONE;
	}

	public void set_ID_SESSIONE(String _ID_SESSIONE) {
		this._ID_SESSIONE = _ID_SESSIONE;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_TITOLO() {
		return _TITOLO;
	}

	public void set_TITOLO(String _TITOLO) {
		this._TITOLO = _TITOLO;
	}

	public String get_D_ORA_RELAZIONE() {
		return _D_ORA_RELAZIONE;
	}

	public void set_D_ORA_RELAZIONE(String _D_ORA_RELAZIONE) {
		this._D_ORA_RELAZIONE = _D_ORA_RELAZIONE;
	}

	public String get_URL_ATTIONLINE() {
		return _URL_ATTIONLINE;
	}

	public void set_URL_ATTIONLINE(String _URL_ATTIONLINE) {
		this._URL_ATTIONLINE = _URL_ATTIONLINE;
	}

	public String get_MP3NAME_ATTIONLINE() {
		return _MP3NAME_ATTIONLINE;
	}

	public void set_MP3NAME_ATTIONLINE(String _MP3NAME_ATTIONLINE) {
		this._MP3NAME_ATTIONLINE = _MP3NAME_ATTIONLINE;
	}

	public String get_URL_ABSTRACT() {
		return _URL_ABSTRACT;
	}

	public void set_URL_ABSTRACT(String _URL_ABSTRACT) {
		this._URL_ABSTRACT = _URL_ABSTRACT;
	}

	public String get_F_DISCUSSIONE() {
		return _F_DISCUSSIONE;
	}

	public void set_F_DISCUSSIONE(String _F_DISCUSSIONE) {
		this._F_DISCUSSIONE = _F_DISCUSSIONE;
	}

	public String get_V_MAIN_SPEAKER() {
		return _V_MAIN_SPEAKER;
	}

	public void set_V_MAIN_SPEAKER(String _V_MAIN_SPEAKER) {
		this._V_MAIN_SPEAKER = _V_MAIN_SPEAKER;
	}

	public String get_D_ORA_FINE_REL() {
		return _D_ORA_FINE_REL;
	}

	public void set_D_ORA_FINE_REL(String _D_ORA_FINE_REL) {
		this._D_ORA_FINE_REL = _D_ORA_FINE_REL;
	}

	public String getURLTakesAttoOnline() {
		return URLTakesAttoOnline;
	}

	public void setURLTakesAttoOnline(String uRLTakesAttoOnline) {
		URLTakesAttoOnline = uRLTakesAttoOnline;
	}

	public String getURLMp3AttoOnline() {
		return URLMp3AttoOnline;
	}

	public void setURLMp3AttoOnline(String uRLMp3AttoOnline) {
		URLMp3AttoOnline = uRLMp3AttoOnline;
	}

	public String get_F_ATTOONLINE() {
		return _F_ATTOONLINE;
	}

	public void set_F_ATTOONLINE(String _F_ATTOONLINE) {
		this._F_ATTOONLINE = _F_ATTOONLINE;
	}

	public String getTag1() {
		return tag1;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	@Override
	public String getPrimaryKey() {
		return "ID_RELAZIONE, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "Relazioni";
	}

	@Override
	public boolean attributeIsDbField(String fieldName) {
		// The two URL fields are listed by exact name because they lack the underscore that marks
		// every other column.
		return fieldName.startsWith("_") || "URLTakesAttoOnline".equals(fieldName) || "URLMp3AttoOnline".equals(fieldName);
	}

	@Override
	public ArrayList<String> getNullableFields() {
		// Entries keep the underscore, so "get" plus an entry gives a getter name such as
		// get_URL_ABSTRACT, which parseJson calls by reflection.
		ArrayList<String> tmp = new ArrayList<String>();
		tmp.add("_URL_ABSTRACT");
		tmp.add("_URL_ATTIONLINE");
		tmp.add("_MP3NAME_ATTIONLINE");
		tmp.add("_V_MAIN_SPEAKER");
		return tmp;
	}

	@Override
	public void parseJson(JSONObject paramJsonObject) {
		super.parseJson(paramJsonObject);
		// nullable fields missing from the JSON get the "_#NULL#_" marker
		Iterator<String> iterator=getNullableFields().iterator();
		while(iterator.hasNext()){
			String val = iterator.next();
			try {
				// Getter and setter are found by name; a name with no matching public method only
				// prints a stack trace and the loop goes on to the next field.
				String value = (String) this.getClass().getMethod("get"+val).invoke(this);
				if(value == null){
					this.getClass().getMethod("set"+val,String.class).invoke(this, "_#NULL#_");
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public String getOrderBy() {
		return "D_ORA_RELAZIONE";
	}
	
	public static Comparator<RelazioniBean> getComparator(){
		// The pattern is day first, so times are compared as parsed instants rather than as text.
		final DateFormat format =new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return new Comparator<RelazioniBean>() {

			@Override
			public int compare(RelazioniBean lhs, RelazioniBean rhs) {
				try {
					// Text that does not parse makes the pair compare as equal after printing the
					// stack trace.
					return format.parse(lhs.get_D_ORA_RELAZIONE()).compareTo(format.parse(rhs.get_D_ORA_RELAZIONE()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return 0;
			}
		};
	}
	
	public String createSelectByTag(){
		StringBuilder tmpSelect = new StringBuilder();
		// Read once and appended after the tag subquery with AND, or with WHERE when no tag is
		// set; an empty or null clause adds nothing.
		String tmpWhere = this.getWhereClause();
		if((tag1 != null && !"".equals(tag1)) || (tag2 != null && !"".equals(tag2))){
			
			RelazioniTag rel = new RelazioniTag();
			// The key pair is joined as ID_RELAZIONE;ID_EVENTO so both columns match the outer
			// query as one value.
			tmpSelect.append("SELECT ID_RELAZIONE||';'|| ID_EVENTO FROM ").append(rel.getTableName());
			if((tag1 != null && !"".equals(tag1)) && (tag2 != null && !"".equals(tag2)) && !tag1.equals(tag2)){
				// both tags must be present on the same relation
				tmpSelect.append(" WHERE ID_TAG in (").append(sqlLiteral(tag1)).append(" , ").append(sqlLiteral(tag2)).append(") "
						+ " group by ID_RELAZIONE, ID_EVENTO having count(*) = 2");
			}else{
				// Reached when only one tag is set or both are equal; the non-empty one is used,
				// tag1 first.
				tmpSelect.append(" where ID_TAG=").append(sqlLiteral(tag1 != null && !"".equals(tag1) ? tag1 : tag2));
			}
			
			// With tags A and B and where clause W this gives SELECT * FROM Relazioni where
			// ID_RELAZIONE||';'|| ID_EVENTO in (SELECT ... FROM TagRelazioni WHERE ID_TAG in ('A'
			// , 'B') group by ID_RELAZIONE, ID_EVENTO having count(*) = 2) AND W.
			tmpSelect = new StringBuilder("SELECT * FROM ").append(this.getTableName())
					.append(" where ID_RELAZIONE||';'|| ID_EVENTO in (").append(tmpSelect.toString()).append(")")
					.append((tmpWhere == null || tmpWhere.length() == 0) ? "" : " AND " + tmpWhere);
		}else{
			// With no tags the where clause is appended only when it is non-empty.
			tmpSelect.append("SELECT * FROM ").append(this.getTableName())
			.append((tmpWhere == null || tmpWhere.length() == 0) ? "" : " where " + tmpWhere);
		}
		
		
		return tmpSelect.toString();
	}

	private static String sqlLiteral(String value) {
		// Quotes the value and doubles each single quote, so O'K becomes 'O''K'; null becomes the
		// keyword NULL.
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}
}
