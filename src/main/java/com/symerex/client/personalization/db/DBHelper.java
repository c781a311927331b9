/*
 * Opens and versions the SQLite file that holds the recents, search keyword and favorites tables,
 * through one shared helper handed out by getInstance. When the database is first created the
 * framework calls onCreate, which builds each table from its column enum via getCreateTableSQL. On
 * a version change onUpgrade drops all three tables and rebuilds them, so stored rows do not
 * survive an upgrade. Column names and constraints come from TableColumn values, so a schema
 * change means editing the enum and raising DATABASE_VERSION.
 */
package com.symerex.client.personalization.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Created on the first getInstance call and kept for the life of the process; every later call
	 * returns it, whatever context is passed.
	 */
	private static DBHelper sInstance = null;

	private final static String 
		DATABASE_NAME = "symerex_personal.db"; 
	private final static int 
	    DATABASE_VERSION = 4;
	private static final String 
	    DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";
	
	public static final String 
	    NUMERIC_CONSTRAINT = "Numeric",
	    TEXT_PRIMARY_KEY_CONSTRAINT = "text primary key",
	    TEXT_CONSTRAINT = "text";
	
	
	public static final String 
		TABLE_RECENTS = "recents", 
		TABLE_SEARCH_KEYWORD = "search_keywords",
		TABLE_FAVORITES = "favorites";

	public static DBHelper getInstance(final Context context) {
		if (sInstance == null){
			sInstance = new DBHelper(context);
		}
		return sInstance;
	}

	// make DBHelper private
	private DBHelper(final Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// Each table's column order follows its enum's declaration order, because values() returns
		// the constants in that order.
		database.execSQL(getCreateTableSQL(TABLE_RECENTS, 
		        RecentsTableColumn.values()));
		database.execSQL(getCreateTableSQL(TABLE_SEARCH_KEYWORD , 
                SearchRecentTableColumn.values()));
		database.execSQL(getCreateTableSQL(TABLE_FAVORITES, FavoritesTableColumn.values()));
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, 
			final int oldVersion, final int newVersion) {
		// IF EXISTS lets the drop succeed even when a table was never created under the old
		// version.
		db.execSQL(DROP_TABLE_IF_EXISTS+TABLE_RECENTS);
		db.execSQL(DROP_TABLE_IF_EXISTS+TABLE_SEARCH_KEYWORD);
		db.execSQL(DROP_TABLE_IF_EXISTS+TABLE_FAVORITES);
		onCreate(db);
	}

	/**
	 * Joins each column's name and constraint with commas; for a table t with columns a (text) and
	 * b (Numeric) it yields "create table t (a text, b Numeric)", and an empty array gives "create
	 * table t ()".
	 */
	private String getCreateTableSQL(final String tableName, final TableColumn[] columns) {
		final StringBuilder createTableQuery = new StringBuilder();

		createTableQuery.append("create table ").append(tableName);
		createTableQuery.append(" (");

		final int columnLength = columns.length;

		for (int i =0;i<columnLength;i++) {
			final TableColumn column = columns[i];
			createTableQuery.append(column.toString())
					.append(" ").append(column.getConstraint());

			// Adds the separator only between columns, so no trailing comma follows the last one.
			if (i < (columnLength-1)){
				createTableQuery.append(", ");
			}
		}
		createTableQuery.append(")");

		return createTableQuery.toString();
	} 
	
	//Generic alter table function
	@SuppressWarnings("unused")
    private String getAlterTableSQL(final String tableName, final TableColumn tabColumn) {
        final StringBuilder alterTableQuery = new StringBuilder();
        // Rejects an empty table name before building; a valid call produces a statement of the
        // form "alter table t add column c text".
        if (tableName.isEmpty()) {
            throw new IllegalArgumentException("Error in table name");
        }
        alterTableQuery.append("alter table ").append(tableName);
        alterTableQuery.append(" add column ");
        alterTableQuery.append(tabColumn.toString()).append(" ").append(tabColumn.getConstraint());
        
        return alterTableQuery.toString();
    }
}
