/*
 * Each constant pairs an SQL column name with its type constraint from DBHelper; nameOfAllColumns
 * lists the names for use as a query projection.
 */
package com.symerex.client.personalization.db;

/**
 * Columns of the favorites table: the server's favorite item plus the owning profile. A content
 * item (ref_id) is stored once.
 */
public enum FavoritesTableColumn implements TableColumn {

    ID("id", DBHelper.TEXT_CONSTRAINT),
    /**
     * The primary-key constraint is on ref_id, not on id or profile_id, so one row per content
     * item holds across all profiles.
     */
    REF_ID("ref_id", DBHelper.TEXT_PRIMARY_KEY_CONSTRAINT),
    REF_TYPE("ref_type", DBHelper.TEXT_CONSTRAINT),
    CREATED_TIME("created_time", DBHelper.NUMERIC_CONSTRAINT),
    PROFILE_ID("profile_id", DBHelper.TEXT_CONSTRAINT);

    private String mName;
    private String mSqlConstraint;

    FavoritesTableColumn(String name, String constraint) {
        this.mName = name;
        this.mSqlConstraint = constraint;
    }

    @Override
    public final String toString() {
        // Overridden to the SQL name, so code that builds SQL or ContentValues keys from a
        // constant gets "ref_id", not "REF_ID".
        return mName;
    }

    @Override
    public final String getConstraint() {
        return mSqlConstraint;
    }

    public static String[] nameOfAllColumns() {
        FavoritesTableColumn[] cols = FavoritesTableColumn.values();
        String[] result = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Order follows values(), i.e. declaration order, so reordering the constants reorders
            // the projection.
            result[i] = cols[i].toString();
        }
        return result;
    }
}
