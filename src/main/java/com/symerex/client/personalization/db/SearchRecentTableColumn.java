/*
 * Same pattern as the favorites columns, for the keyword table: each constant holds an SQL name
 * and constraint, and the constant names need not match the column names.
 */
package com.symerex.client.personalization.db;

/**
 * Columns of the search_keywords table. A keyword is stored once; searching it again replaces it.
 */
public enum SearchRecentTableColumn implements TableColumn {

    KEYWORD("keyword", DBHelper.TEXT_PRIMARY_KEY_CONSTRAINT),
    PROFILE_ID("profile_id", DBHelper.TEXT_CONSTRAINT),
    MODIFIED("modified_time", DBHelper.NUMERIC_CONSTRAINT);

    private String mName;
    private String mSqlConstraint;

    SearchRecentTableColumn(String name, String constraint) {
        this.mName = name;
        this.mSqlConstraint = constraint;
    }

    @Override
    public final String toString() {
        // Returns the SQL name, so MODIFIED gives "modified_time"; use toString, not name(), when
        // building SQL.
        return mName;
    }

    @Override
    public final String getConstraint() {
        return mSqlConstraint;
    }

    public static String[] nameOfAllColumns() {
        SearchRecentTableColumn[] cols = SearchRecentTableColumn.values();
        String[] result = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Names come out in declaration order: keyword, profile_id, modified_time.
            result[i] = cols[i].toString();
        }
        return result;
    }
}
