/*
 * Makes a bean describe a SQL view; CREATE VIEW appends getSelectString directly after "AS", so
 * that query must begin with whitespace.
 */
package com.pellaTia.apptc20.beans;

public abstract class GenericDbViewBean extends GenericDbTableBean {

    @Override
    public String getDropString(){
        return "DROP VIEW IF EXISTS "+getTableName();
    }

    @Override
    public  String getCreateString(){
        return "CREATE VIEW "+getTableName()+" AS"+this.getSelectString();
    }

    public abstract String getSelectString();

}
