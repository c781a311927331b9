/*
 * Lists the recents table's columns, each with its SQL name and its type or constraint, which
 * DBHelper joins into the create statement. toString returns the SQL name, and both table creation
 * and nameOfAllColumns follow the declaration order here.
 */
package com.symerex.client.personalization.db;

public enum RecentsTableColumn implements TableColumn {
    
    KEY("key", DBHelper.TEXT_CONSTRAINT),
    ID("id", DBHelper.TEXT_CONSTRAINT),
    /**
     * The only primary key, so rows are unique by ref_id across all profiles and CONFLICT_REPLACE
     * inserts overwrite by it.
     */
    REF_ID("ref_id", DBHelper.TEXT_PRIMARY_KEY_CONSTRAINT),
    REF_TYPE("ref_type", DBHelper.TEXT_CONSTRAINT),
    DURATION("duration", DBHelper.NUMERIC_CONSTRAINT),
    STREAM_POS("current_stream_position", DBHelper.NUMERIC_CONSTRAINT),
    MODIFIED("modified_time", DBHelper.NUMERIC_CONSTRAINT),
    CREATED("created_time", DBHelper.NUMERIC_CONSTRAINT),
    /**
     * Holds the confirmed flag as 1 or 0.
     */
    SERVER_CONFIRMED("server_confirmed", "Integer"),
    PROFILE_ID("profile_id", DBHelper.TEXT_CONSTRAINT);

    private String mName;
    private String mSqlConstraint;

    RecentsTableColumn(String name, String constraint){
        this.mName = name;
        this.mSqlConstraint = constraint;
    }

    @Override
    public final String toString(){
        return mName;
    }
    
    @Override
    public final String getConstraint(){
        return mSqlConstraint;
    }
    
    /**
     * Builds a new array of column names on each call, in declaration order; it serves as the
     * projection for recents queries.
     */
    public static String[] nameOfAllColumns(){
        RecentsTableColumn[] cols = RecentsTableColumn.values();
        String[] result = new String[cols.length];
        for (int i=0;i<cols.length;i++){
            result[i]=cols[i].toString();
        }
        return result;
    }

}
