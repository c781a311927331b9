/*
 * Serves reads and writes for recents, search keywords and favorites, each scoped to a profile id,
 * over the database opened from the shared DBHelper. Every method first calls open, which fetches
 * the writable database and stores it in the database field that the rest of the method uses.
 * Writes run inside a transaction: setTransactionSuccessful is reached only when the statement did
 * not throw, and endTransaction in finally then commits or rolls back. Row conversion is handed to
 * DBMapper and FavoritesDBMapper, and caught failures are logged and returned as false, null or an
 * empty list instead of exceptions.
 */
package com.symerex.client.personalization.db;

import static com.symerex.client.personalization.db.RecentsTableColumn.MODIFIED;
import static com.symerex.client.personalization.db.RecentsTableColumn.PROFILE_ID;
import static com.symerex.client.personalization.db.RecentsTableColumn.REF_ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symerex.client.personalization.RecentsEvent;
import com.symerex.client.rest.data.FavoriteListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSource {

    private final Logger mLogger = LoggerFactory.getLogger(DataSource.class);
    /**
     * Set by open and reused by every query, so a method must call open before touching it.
     */
    private SQLiteDatabase database;
    /**
     * Shared by all DataSource instances through DBHelper.getInstance, so they all work on one
     * database.
     */
    private DBHelper dbHelper;

    public DataSource(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    public SQLiteDatabase open() throws SQLException {
        // SQLiteOpenHelper keeps the opened database, so repeated calls return it rather than
        // reopening; the first call may create or upgrade the schema.
        database = dbHelper.getWritableDatabase();
        return database;
    }

    public void close() {
        // Closes the shared helper's database; the next open call reopens it.
        dbHelper.close();
    }
    
    public synchronized void clearTable(final String table) {
        mLogger.debug("Clearing SQL table: {}", table);
        try{
            open();
            database.beginTransaction();
            // Passing "1" as the where clause deletes every row and makes delete report the number
            // of rows removed.
            this.database.delete(table, "1", null);
            database.setTransactionSuccessful();
        }catch(SQLException | android.database.SQLException ex){
            mLogger.error("Error Clearing Table: {} exception ={}", table, ex);
        }finally{
            database.endTransaction();
        }
    }

    /*
     * Recents/Resume Data Access
     */
    
    public synchronized boolean insertRecentsEvent(String profileID, RecentsEvent recentsEvent) {
        try{

        	open();
            database.beginTransaction();
            // Because ref_id is the table's primary key, CONFLICT_REPLACE overwrites any existing
            // row with the same ref_id, whatever its profile, so each ref_id keeps a single row
            // holding the latest values.
            ContentValues values = DBMapper.toDbValues(profileID, recentsEvent);
            
            //insert and replace if needed so that the latest call will overwritten
            this.database.insertWithOnConflict(DBHelper.TABLE_RECENTS, null, values,SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        }catch(SQLException | android.database.SQLException e){
            e.printStackTrace(System.err);
            return false;
        }finally{
            database.endTransaction();
        }
        // Reached only when no exception was caught; any failure has already returned false.
        return true;
    }

    /**
     * Returns true whenever the delete ran, even if no row matched the ref id and profile.
     */
    public synchronized boolean removeRecentsEvent(String profileID, String refId) {
        try{
            open();
            database.beginTransaction();
            // Both values are bound as arguments rather than spliced into the SQL, and the
            // argument array must list ref_id first to match the placeholder order.
            String whereClause = REF_ID.toString() 
                    + " = ?" 
                    + " and " + PROFILE_ID.toString()
                    + " = ?";
            this.database.delete(DBHelper.TABLE_RECENTS, 
                    whereClause, new String[] { String.valueOf(refId), String.valueOf(profileID) });
            database.setTransactionSuccessful();
        }catch(SQLException | android.database.SQLException e){
            e.printStackTrace(System.err);
            return false;
        }finally{
            database.endTransaction();
        }
        return true;
    }

    public List<RecentsEvent> getAllRecentsEventsByProfileId(String profileID) {
        final List<RecentsEvent> results = new ArrayList<>();
        Cursor cursor = null;

        try {
            open();
            String selectionClause =  PROFILE_ID.toString() + " = ?";
            String[] selectionArgs = { profileID };
            cursor = this.database.query(
                    DBHelper.TABLE_RECENTS, 
                    RecentsTableColumn.nameOfAllColumns(),
                    selectionClause, selectionArgs, null, null, MODIFIED.toString()+" DESC");
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                final RecentsEvent e = DBMapper.toRecentsEvent(cursor);
    			// Keeps only events not yet played to the end: position 120 with duration 3600 is
    			// kept, 3600 of 3600 is dropped. A NULL duration reads as -1, so such a row is
    			// dropped whenever its position is -1 or more.
    			if (e.getData().current_stream_position < e.getData().duration)
    			    results.add(e);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException | android.database.SQLException e) {
            e.printStackTrace(System.err);
            mLogger.error("Exception reading recents: {}",e);
        }finally {
            if (cursor != null) cursor.close();
        }
        // If the query fails partway, the events mapped before the error are still returned.
        return results;
    }
    
    /**
     * Deletes every recents row of the profile; true means no exception was caught, not that rows
     * existed.
     */
    public synchronized boolean removeAllRecentsEventsByProfileId(String profileID) {
        try{

            open();
            database.beginTransaction();
            String whereClause = PROFILE_ID.toString() 
                    + " = ?";
            this.database.delete(DBHelper.TABLE_RECENTS, whereClause, new String[] { String.valueOf(profileID) });
            database.setTransactionSuccessful();
        }catch(SQLException | android.database.SQLException e){
            e.printStackTrace(System.err);
            return false;
        }finally{
            database.endTransaction();
        }
        return true;
    }

    /**
     * Returns the first matching row, or null when none matches or the query fails. With ref_id as
     * primary key at most one row can match, so the ascending modified_time order does not change
     * the result.
     */
    public RecentsEvent getRecentsEventByRefId(String profileID, String ref_id) {
        Cursor cursor = null;

        try {        	
            open();
            String whereClause = REF_ID.toString() + " = ?" + " and " + PROFILE_ID.toString() + " = ?";
            
            cursor = this.database.query(
                    DBHelper.TABLE_RECENTS, 
                    RecentsTableColumn.nameOfAllColumns(),
                            whereClause,
                    new String[] { String.valueOf(ref_id), String.valueOf(profileID) },
                    null, null, MODIFIED.toString());
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
            	return DBMapper.toRecentsEvent(cursor);
            }
        } catch (SQLException | android.database.SQLException e) {
            e.printStackTrace(System.err);
        }finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /*
     * Search Keywords Data Access
     */

    public synchronized boolean insertSearchKeyword(String profileID, String keyword) {
        // status records whether an exception occurred and result whether the insert wrote a row;
        // the method returns true only when both hold.
        boolean status = true;
        boolean result = false;
        long insertedRowId;
        try{
            open();
            database.beginTransaction();
            ContentValues values = DBMapper.toSearchKeywordDbValues(profileID,keyword);

            // insert and replace if needed so that the latest call will
            // overwritten
            insertedRowId = this.database.insertWithOnConflict(DBHelper.TABLE_SEARCH_KEYWORD, null,
                                                        values,SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
            
            // insertWithOnConflict returns -1 when no row could be written.
            result= (insertedRowId!=-1);
        } catch (SQLException | android.database.SQLException e) {
            e.printStackTrace(System.err);
            mLogger.warn("Exception thrown:{}",e);
            status = false;
        } finally {
            database.endTransaction();
        }
        return status && result;
    }

    /**
     * Returns keywords newest first, or null both when the profile has none and when the query
     * fails, so callers must handle null as well as a list.
     */
    public List<String> getSearchedKeywords(String profileID) {

        List<String> keywordList =null;
        Cursor cursor = null;
        try {
            open();

            cursor = this.database.query(DBHelper.TABLE_SEARCH_KEYWORD,
                                SearchRecentTableColumn.nameOfAllColumns(),
                                SearchRecentTableColumn.PROFILE_ID.toString() + " =? "
                                ,new String[] { profileID } , null, null, SearchRecentTableColumn.MODIFIED.toString() + " DESC ");
            
            // important no need to collect the data while the cursor is empty
            if (cursor.getCount() <= 0) {
                return null;
            }

            keywordList = new ArrayList<>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Only the keyword column is read, although the query selects all columns.
                keywordList.add(cursor.getString(cursor.getColumnIndex(SearchRecentTableColumn.KEYWORD.toString())));
            }

        } catch (SQLException | android.database.SQLException e) {
            e.printStackTrace(System.err);
            mLogger.warn("Exception thrown:{}", e);
            keywordList = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return keywordList;
    }

    /**
     * True only when at least one row was deleted, so a profile with no stored keywords yields
     * false.
     */
    public synchronized boolean clearSearchedKeywords(String profileID) {
        boolean result = false;
        try {
            open();
            database.beginTransaction();
            result = (this.database.delete(DBHelper.TABLE_SEARCH_KEYWORD,
                                    SearchRecentTableColumn.PROFILE_ID.toString() + " =? " 
                                    , new String[] {profileID}) > 0) ;
            database.setTransactionSuccessful();
        } catch (SQLException | android.database.SQLException e) {
            e.printStackTrace(System.err);
            mLogger.warn("Exception thrown:{}", e);
            result = false;
            
        } finally {
            database.endTransaction();
        }
        return result;
    }
    
    /** Query to delete records having the maximum count of the record limited to recent_max_count,
     * oldest records are pushed down and removed from DB
     * DELETE FROM search_keywords WHERE profile_id = ? AND keyword NOT IN
     * (SELECT keyword FROM search_keywords WHERE profile_id = ?
     * ORDER BY modified_time DESC LIMIT
     * recent_max_count)
     * 
     * @param profileID
     */
    public synchronized void maintainSearchKeywordCount(String profileID, int recent_max_count) {
        // The profile id is bound twice, once for the outer delete and once for the subquery,
        // while the count is concatenated into the text. With a limit of 3 and five stored
        // keywords, the subquery picks the three newest and the two oldest are deleted. A limit of
        // 0 empties the subquery and removes every keyword of the profile, and a negative limit,
        // which SQLite treats as unbounded, removes none.
        StringBuilder query = new StringBuilder(
                "DELETE FROM " + DBHelper.TABLE_SEARCH_KEYWORD + " WHERE "
                        + SearchRecentTableColumn.PROFILE_ID + " = ?"
                        + " AND " + SearchRecentTableColumn.KEYWORD.toString()
                        + " NOT IN  " + " (SELECT " + SearchRecentTableColumn.KEYWORD.toString() 
                        + " FROM " + DBHelper.TABLE_SEARCH_KEYWORD + " WHERE "
                        + SearchRecentTableColumn.PROFILE_ID.toString()
                        + " = ?" + " ORDER BY "
                        + SearchRecentTableColumn.MODIFIED.toString() + " DESC "
                        + "LIMIT " +recent_max_count+ " )");
        try {
            open();
            database.beginTransaction();
            // execSQL runs the statement because it returns no rows; on an exception the
            // transaction is rolled back and nothing is deleted.
            this.database.execSQL(query.toString(),
                    new Object[] { String.valueOf(profileID), String.valueOf(profileID) });
            database.setTransactionSuccessful();
            
        } catch (SQLException | android.database.SQLException e) {
            e.printStackTrace(System.err);
            mLogger.warn("Exception thrown:{}", e);
        } finally {
            database.endTransaction();
        }
    }
    
    /*
     *  Favorites Data Access
     */

    public synchronized List<FavoriteListItem> getAllFavorites(String profileID) {
        mLogger.debug("Retrieving all favorites from DB.");
        // Favorites come back newest first by created time, and an empty list is returned both
        // when there are none and after an error.
        List<FavoriteListItem> favorites = new ArrayList<>();
        Cursor cursor = null;
        try {
            open();
            String whereClause = FavoritesTableColumn.PROFILE_ID + " = ?";
            cursor = this.database.query(DBHelper.TABLE_FAVORITES, 
                    FavoritesTableColumn.nameOfAllColumns(), whereClause,
                    new String[] { String.valueOf(profileID) }, 
                    null, null, FavoritesTableColumn.CREATED_TIME.toString() + " DESC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row is mapped by FavoritesDBMapper, and the loop stops once past the last
                // row, so an empty cursor adds nothing.
                final FavoriteListItem favorite = FavoritesDBMapper.fromDBCursor(cursor);
                favorites.add(favorite);
                cursor.moveToNext();
            }
        } catch (SQLException | android.database.SQLException e) {
            mLogger.warn("Exception thrown while retrieving all Favorited items: {}", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return favorites;
    }
    
    public synchronized boolean insertFavoriteItem(String profileID, FavoriteListItem favorite) {
        boolean status = false;
        try {
            open();
            database.beginTransaction();
            ContentValues values = FavoritesDBMapper.toDbValues(profileID, favorite);
            // A row that conflicts with a unique key is replaced rather than rejected; a return of
            // -1 means nothing was written and leaves status false.
            final long result = this.database.insertWithOnConflict(
                    DBHelper.TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
            status = (result != -1);
        } catch (SQLException | android.database.SQLException e) {
            mLogger.warn("Exception thrown while inserting a Favorites item: {}", e);
        } finally {
            database.endTransaction();
        }
        return status;
    }
    
    /**
     * Returns the favorite matching both ids, or null when none matches or the query fails; unlike
     * the writing methods it takes no lock.
     */
    public FavoriteListItem getFavoriteItem(String profileID, String refId) {
        Cursor cursor = null;
        try {
            open();
            String whereClause = FavoritesTableColumn.REF_ID.toString() + " = ?" 
                    + " and " + FavoritesTableColumn.PROFILE_ID.toString() + " = ?";
            
            cursor = this.database.query(
                    DBHelper.TABLE_FAVORITES, 
                    FavoritesTableColumn.nameOfAllColumns(),
                    whereClause,
                    new String[] { String.valueOf(refId), String.valueOf(profileID) },
                    null, null, null);
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                return FavoritesDBMapper.fromDBCursor(cursor);
            }
        } catch (SQLException | android.database.SQLException e) {
            mLogger.warn("Exception thrown while retrieving a Favorited item: {}", e);
        }finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
    
    public synchronized boolean removeFavoriteItem(String profileID, String refId) {
        boolean status = false;
        try {
            open();
            database.beginTransaction();
            String whereClause = FavoritesTableColumn.REF_ID.toString() 
                    + " = ?" 
                    + " and " + FavoritesTableColumn.PROFILE_ID.toString()
                    + " = ?";
            this.database.delete(DBHelper.TABLE_FAVORITES, 
                    whereClause, new String[] { String.valueOf(refId), String.valueOf(profileID) });
            database.setTransactionSuccessful();
            // Set once the delete ran without exception, even when no row matched.
            status = true;
        } catch (SQLException | android.database.SQLException e) {
            mLogger.warn("Exception thrown while removing a Favorited item: {}", e);
        } finally {
            database.endTransaction();
        }
        return status;
    }
}
