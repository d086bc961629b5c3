/*
 * Describes one row of the Sessioni table and builds the SQL used to list sessions.
 * createSelectByTag and createSelectSale share the same tag subquery on the SessioniTagBean table,
 * the second grouping by room; createSelectLive selects sessions in discussion that overlap a time
 * window for this bean's event. Start and end times are stored as day-first text, so ordinabile
 * rewrites them in SQL into a year-first form that compares correctly as text. A static comparator
 * sorts beans by session day and then start time.
 */
package com.pellaTia.apptc20.beans;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class SessioniBean extends GenericDbTableBean {

	public String _ID_SESSIONE;

	public String _ID_EVENTO;

	public String _D_ORA_FINE;

	public String _D_ORA_INIZIO;

	public String _D_SESSIONE;

	public String _ID_SALA;

	public String _TITOLO;

	public String _V_F_ABSTRACT;

	public String _V_F_ATTIONLINE;

	public String _V_F_DOCUMENTI;

	public String _V_NOME_SALA;

	public String _F_DISCUSSIONE;

	public String _NOTE;

	/**
	 * tag1 and tag2 feed the select builders below.
	 */
	public String tag1;

	public String tag2;
	
	

	public String get_ID_SESSIONE() {
		return _ID_SESSIONE;
	}

	public void set_ID_SESSIONE(String _ID_SESSIONE) {
		this._ID_SESSIONE = _ID_SESSIONE;
	}

	public String get_D_ORA_FINE() {
		return _D_ORA_FINE;
	}

	public void set_D_ORA_FINE(String _D_ORA_FINE) {
		this._D_ORA_FINE = _D_ORA_FINE;
	}

	public String get_D_ORA_INIZIO() {
		return _D_ORA_INIZIO;
	}

	public void set_D_ORA_INIZIO(String _D_ORA_INIZIO) {
		this._D_ORA_INIZIO = _D_ORA_INIZIO;
	}

	public String get_D_SESSIONE() {
		return _D_SESSIONE;
	}

	public void set_D_SESSIONE(String _D_SESSIONE) {
		this._D_SESSIONE = _D_SESSIONE;
	}

	public String get_ID_SALA() {
		return _ID_SALA;
	}

	public void set_ID_SALA(String _ID_SALA) {
		this._ID_SALA = _ID_SALA;
	}

	public String get_TITOLO() {
		return _TITOLO;
	}

	public void set_TITOLO(String _TITOLO) {
		this._TITOLO = _TITOLO;
	}

	public String get_V_F_ABSTRACT() {
		return _V_F_ABSTRACT;
	}

	public void set_V_F_ABSTRACT(String _V_F_ABSTRACT) {
		this._V_F_ABSTRACT = _V_F_ABSTRACT;
	}

	public String get_V_F_ATTIONLINE() {
		return _V_F_ATTIONLINE;
	}

	public void set_V_F_ATTIONLINE(String _V_F_ATTIONLINE) {
		this._V_F_ATTIONLINE = _V_F_ATTIONLINE;
	}

	public String get_V_F_DOCUMENTI() {
		return _V_F_DOCUMENTI;
	}

	public void set_V_F_DOCUMENTI(String _V_F_DOCUMENTI) {
		this._V_F_DOCUMENTI = _V_F_DOCUMENTI;
	}

	public String get_V_NOME_SALA() {
		return _V_NOME_SALA;
	}

	public void set_V_NOME_SALA(String _V_NOME_SALA) {
		this._V_NOME_SALA = _V_NOME_SALA;
	}

	public String get_F_DISCUSSIONE() {
		return _F_DISCUSSIONE;
	}

	public void set_F_DISCUSSIONE(String _F_DISCUSSIONE) {
		this._F_DISCUSSIONE = _F_DISCUSSIONE;
	}

	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public String get_NOTE() {
		return _NOTE;
	}

	public void set_NOTE(String _NOTE) {
		this._NOTE = _NOTE;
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
	public ArrayList<String> getInternalColumns() {
		// _NOTE is the only name returned; what being internal means is decided by the base class.
		ArrayList<String> tmp =new ArrayList<String>();
		tmp.add("_NOTE");
		return tmp;
	}

	@Override
	public String getPrimaryKey() {
		return "ID_SESSIONE, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "Sessioni";
	}

	public String createSelectByTag() {

		StringBuilder tmpSelect = new StringBuilder();
		String tmpWhere = this.getWhereClause();
		if ((tag1 != null && !"".equals(tag1))
				|| (tag2 != null && !"".equals(tag2))) {
			SessioniTagBean tmp = new SessioniTagBean();
			// The tag table stores the session id as V_ID_SESSIONE, joined with ID_EVENTO by ';'
			// to match the outer ID_SESSIONE||';'|| ID_EVENTO.
			tmpSelect.append("SELECT V_ID_SESSIONE||';'|| ID_EVENTO FROM ")
					.append(tmp.getTableName());
			if ((tag1 != null && !"".equals(tag1))
					&& (tag2 != null && !"".equals(tag2)) && !tag1.equals(tag2)) {
				// both tags must be present on the same session
				tmpSelect.append(" WHERE ID_TAG in (").append(sqlLiteral(tag1))
						.append(" , ").append(sqlLiteral(tag2)).append(") " + " group by ")
						.append("V_ID_SESSIONE, ID_EVENTO")
						.append(" having count(*) = 2");
			} else {
				// Reached with one tag, or two equal tags; tag1 wins when both are set.
				tmpSelect.append(" where ID_TAG=").append(sqlLiteral(
						(tag1 != null && !"".equals(tag1)) ? tag1 : tag2));
			}

			tmpSelect = new StringBuilder("SELECT * FROM ")
					.append(this.getTableName())
					.append(" where ID_SESSIONE||';'|| ID_EVENTO in (").append(tmpSelect.toString()).append(")")
					.append((tmpWhere == null || tmpWhere.length() == 0) ? ""
							: " AND " + tmpWhere);
		} else {
			// Unlike the tagged branch, " where " and the clause are appended with no emptiness
			// check, so this path expects getWhereClause to return a condition.
			tmpSelect.append("SELECT * FROM ")
					.append(new SessioniBean().getTableName()).append(" where ")
					.append(getWhereClause());
		}

		return tmpSelect.toString();

	}

	public String createSelectSale() {
		// Same tag filtering as createSelectByTag, followed by group by ID_SALA, which in SQLite
		// yields one row per room with the other columns taken from one of its sessions.
		StringBuilder tmpSelect = new StringBuilder();
		String tmpWhere = this.getWhereClause();
		if ((tag1 != null && !"".equals(tag1))
				|| (tag2 != null && !"".equals(tag2))) {
			SessioniTagBean tmp = new SessioniTagBean();
			tmpSelect.append("SELECT V_ID_SESSIONE||';'|| ID_EVENTO FROM ")
					.append(tmp.getTableName());
			if ((tag1 != null && !"".equals(tag1))
					&& (tag2 != null && !"".equals(tag2)) && !tag1.equals(tag2)) {
				tmpSelect.append(" WHERE ID_TAG in (").append(sqlLiteral(tag1))
						.append(" , ").append(sqlLiteral(tag2)).append(") " + " group by ")
						.append("V_ID_SESSIONE, ID_EVENTO")
						.append(" having count(*) = 2");
			} else {
				tmpSelect.append(" where ID_TAG=").append(sqlLiteral(
						(tag1 != null && !"".equals(tag1)) ? tag1 : tag2));
			}

			tmpSelect = new StringBuilder("SELECT * FROM ")
					.append(this.getTableName())
					.append(" where ID_SESSIONE||';'|| ID_EVENTO in (").append(tmpSelect.toString()).append(")")
					.append((tmpWhere == null || tmpWhere.length() == 0) ? ""
							: " and " + tmpWhere)
					.append(" group by ID_SALA ");
		} else {
			// Without tags the where clause is optional, as in RelazioniBean, and the grouping
			// still applies.
			tmpSelect.append("SELECT * FROM ")
					.append(new SessioniBean().getTableName())
					.append((tmpWhere == null || tmpWhere.length() == 0) ? ""
							: " where " + tmpWhere).append(" group by ID_SALA ");
		}

		return tmpSelect.toString();
	}

	/**
	 * The stored dd/MM/yyyy HH:mm:ss texts are turned into yyyyMMdd HH:mm:ss before they are
	 * compared, so that the order is by time across months and years.
	 */
	public String createSelectLive(Date startDate, Date endDate) {
		String event = this.get_ID_EVENTO();
		// Bounds are formatted in the same year-first layout that ordinabile produces, so text
		// comparison follows time order.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		// The three tests below accept a session that starts inside the window, ends inside it, or
		// spans it entirely.
		String inizio = ordinabile("D_ORA_INIZIO");
		String fine = ordinabile("D_ORA_FINE");
		// sessions in discussion that overlap the [startDate, endDate] interval
		StringBuilder tmpSelect = new StringBuilder("SELECT * FROM ")
		.append(new SessioniBean().getTableName())
		.append(" where F_DISCUSSIONE = '1' and ")
		.append("((" + inizio + " <= '")
		.append(format.format(endDate))
		.append("' and " + inizio + " >= '")
		.append(format.format(startDate))
		.append("')or (")
		
		.append(fine + " >= '")
		.append(format.format(startDate))
		.append("' and " + fine + " <= '")
		.append(format.format(endDate))
		.append("') or (")
		
		.append(inizio + " <= '")
		.append(format.format(startDate))
		.append("' and " + fine + " >= '")
		.append(format.format(endDate)).append("'))")
		
		.append("and ID_EVENTO = ").append(sqlLiteral(event));
		return tmpSelect.toString();
	}

	private static String ordinabile(String colonna) {
		// SQLite substr is 1-based: from dd/MM/yyyy HH:mm:ss it takes characters 7-10 (year), 4-5
		// (month), 1-2 (day) and from 11 the rest, which keeps the space before the time, giving
		// yyyyMMdd HH:mm:ss.
		return "(substr(" + colonna + ", 7, 4) || substr(" + colonna + ", 4, 2) || substr(" + colonna + ", 1, 2) || substr(" + colonna + ", 11))";
	}

	private static String sqlLiteral(String value) {
		// Same quoting as in RelazioniBean: wrap in quotes, double inner quotes, map null to NULL.
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	public static Comparator<SessioniBean> getComparator() {
		// Both D_SESSIONE and D_ORA_INIZIO are parsed with this same day-first date and time
		// pattern.
		final DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return new Comparator<SessioniBean>() {

			@Override
			public int compare(SessioniBean lhs, SessioniBean rhs) {

				try {
					int tmp = format.parse(lhs.get_D_SESSIONE()).compareTo(
							format.parse(rhs.get_D_SESSIONE()));
					// Sessions on the same day are ordered by start time; text that fails to parse
					// makes the pair equal after printing the stack trace.
					return tmp == 0 ? (format.parse(lhs.get_D_ORA_INIZIO())
							.compareTo(format.parse(rhs.get_D_ORA_INIZIO())))
							: tmp;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return 0;
			}
		};
	}

	@Override
	public String getOrderBy() {
		return "D_SESSIONE, D_ORA_INIZIO";
	}
}
