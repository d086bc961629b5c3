/*
 * Records analytics events in the local Analytics table. The four-argument constructor fills
 * label, category, action and value, and stamps D_ACTION with the current time. The inherited
 * reflection code maps the underscore fields to columns, making N_VALUE an INTEGER and the others
 * TEXT. Getters return "-" for null or empty values, while the base class writes rows by reading
 * the fields directly.
 */
package com.pellaTia.apptc20.beans;

import java.util.Date;

public class AnalyticsBean extends GenericDbTableBean {

    public AnalyticsBean() {
        super();
    }

    public AnalyticsBean(String label, String category, String action, int value) {
        this.set_LABEL(label);
        this.set_CATEGORY(category);
        this.set_ACTION(action);
        this.set_N_VALUE(String.valueOf(value));
        // Uses the overridden yyyy-MM-dd HH:mm:ss format, whose text order matches time order, so
        // ordering by the TEXT column D_ACTION is chronological.
        this.set_D_ACTION(dateToString(new Date()));
    }

    public String createSelect(){
        return "SELECT * FROM " + getTableName();
    }

    @Override
    protected String getDbDateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    @Override
    public String getTableName() {
        return "Analytics";
    }

    @Override
    public String getPrimaryKey() {
        // Emitted as the UNIQUE clause of the CREATE statement, so two events with the same action
        // and value in the same second violate it.
        return "D_ACTION, ACTION, N_VALUE";
    }

    public String _LABEL;
    public String get_LABEL() {
        return (!"".equals(_LABEL) && _LABEL!=null) ? _LABEL : "-";
    }
    public void set_LABEL(String _LABEL) {
        this._LABEL = _LABEL;
    }

    public String _CATEGORY;
    public String get_CATEGORY() {
        return (!"".equals(_CATEGORY) && _CATEGORY!=null) ? _CATEGORY : "-";
    }
    public void set_CATEGORY(String _CATEGORY) {
        this._CATEGORY = _CATEGORY;
    }

    public String _ACTION;
    public String get_ACTION() {
        // getIdValues and the key where-methods of the base class call these getters, so a null or
        // empty ACTION, N_VALUE or D_ACTION is matched as "-" and never as NULL.
        return (!"".equals(_ACTION) && _ACTION!=null) ? _ACTION : "-";
    }
    public void set_ACTION(String _CLICK_ACTION) {
        this._ACTION = _CLICK_ACTION;
    }

    public String _N_VALUE;
    public String get_N_VALUE() {
        return (!"".equals(_N_VALUE) && _N_VALUE!=null) ? _N_VALUE : "-";
    }
    public void set_N_VALUE(String _N_VALUE) {
        this._N_VALUE = _N_VALUE;
    }

    public String _D_ACTION;
    public String get_D_ACTION() {
        return (!"".equals(_D_ACTION) && _D_ACTION!=null) ? _D_ACTION : "-";
    }
    public void set_D_ACTION(String _D_ACTION) {
        this._D_ACTION = _D_ACTION;
    }

    @Override
    public String getOrderBy() {
        return "D_ACTION";
    }
}
