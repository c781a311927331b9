/*
 * Converts between database rows and domain objects: toRecentsEvent reads one recents cursor row
 * into a RecentsListItem wrapped in a RecentsEvent, while toDbValues and toSearchKeywordDbValues
 * build the ContentValues that DataSource inserts. Columns are addressed by the name each
 * TableColumn returns from toString, so the cursor must have been queried with those columns. The
 * protected getters turn SQL NULL into -1 for numeric columns.
 */
package com.symerex.client.personalization.db;

import static com.symerex.client.personalization.db.RecentsTableColumn.CREATED;
import static com.symerex.client.personalization.db.RecentsTableColumn.DURATION;
import static com.symerex.client.personalization.db.RecentsTableColumn.ID;
import static com.symerex.client.personalization.db.RecentsTableColumn.KEY;
import static com.symerex.client.personalization.db.RecentsTableColumn.MODIFIED;
import static com.symerex.client.personalization.db.RecentsTableColumn.PROFILE_ID;
import static com.symerex.client.personalization.db.RecentsTableColumn.REF_ID;
import static com.symerex.client.personalization.db.RecentsTableColumn.REF_TYPE;
import static com.symerex.client.personalization.db.RecentsTableColumn.SERVER_CONFIRMED;
import static com.symerex.client.personalization.db.RecentsTableColumn.STREAM_POS;

import android.content.ContentValues;
import android.database.Cursor;

import com.symerex.client.personalization.RecentsEvent;
import com.symerex.client.rest.data.RecentsListItem;
import com.symerex.client.util.ServerClock;

public class DBMapper {

	/**
	 * Reads only the cursor's current row; the caller positions and advances the cursor.
	 * profile_id is not read back into the item.
	 */
	public static RecentsEvent toRecentsEvent(Cursor cur) {

		RecentsListItem converted = new RecentsListItem();
		converted.key = getString(cur, KEY);
		converted.id = getString(cur, ID);
		converted.ref_id = getString(cur, REF_ID);
		converted.ref_type = getString(cur, REF_TYPE);
		converted.current_stream_position = getLong(cur, STREAM_POS);
		converted.duration = getLong(cur, DURATION);
		converted.modified_time = getLong(cur, MODIFIED);
		converted.created_time = getLong(cur, CREATED);
		
		RecentsEvent recentsEvent = new RecentsEvent(converted);
		// The confirmed flag is applied after construction through onServerConfirmed, because
		// RecentsEvent is built from the item alone.
		if(getBoolean(cur, SERVER_CONFIRMED)){
			recentsEvent.onServerConfirmed();
		}

		return recentsEvent;
	}

	/**
	 * profileID is stored beside the event because RecentsListItem carries no profile field;
	 * DataSource selects rows by it together with ref_id.
	 */
	public static ContentValues toDbValues(String profileID, RecentsEvent recentsEvent){

		ContentValues values = new ContentValues();
		final RecentsListItem eventItem = recentsEvent.getData();
		
		// A boolean put into ContentValues is stored by SQLite as 1 or 0, which getBoolean reads
		// back as true only when it is above zero.
		values.put(SERVER_CONFIRMED.toString(), 
				recentsEvent.isServerConfirmed());

		values.put(KEY.toString(), eventItem.key);
		values.put(ID.toString(), eventItem.id);
		values.put(REF_ID.toString(), eventItem.ref_id);
		values.put(REF_TYPE.toString(), eventItem.ref_type);
		values.put(STREAM_POS.toString(), eventItem.current_stream_position);
		values.put(DURATION.toString(), eventItem.duration);
		values.put(MODIFIED.toString(), eventItem.modified_time);
		values.put(PROFILE_ID.toString(), profileID);
		values.put(CREATED.toString(),eventItem.created_time);

		return values;
	}
	
	
	public static ContentValues toSearchKeywordDbValues(String profileId, String keyword){

        ContentValues values = new ContentValues();
        
        values.put(SearchRecentTableColumn.PROFILE_ID.toString(), profileId);
        values.put(SearchRecentTableColumn.KEYWORD.toString(), keyword); 
        // The modified time is stamped here with server time; DataSource orders keywords by it
        // newest first and trims the oldest beyond a limit.
        values.put(SearchRecentTableColumn.MODIFIED.toString(), ServerClock.getInstance().getCurrentServerTimeMillis());
        return values;
    }

	protected static boolean getBoolean(Cursor cur, TableColumn tc) {
		// Any positive stored integer reads as true, and 0 reads as false.
		return cur.getInt(cur.getColumnIndex(tc.toString())) > 0;
	}
	
	protected static String getString(Cursor cur, TableColumn tc){
		return cur.getString(cur.getColumnIndex(tc.toString()));
	}

	protected static long getLong(Cursor cur, TableColumn tc){
	    final int colIndex=cur.getColumnIndex(tc.toString());
	    // SQL NULL becomes -1, so a missing duration or position reads as -1 rather than 0;
	    // DataSource's resume filter compares these values directly.
	    return (cur.isNull(colIndex)?-1:cur.getLong(colIndex));
	}

	protected static int getInteger(Cursor cur, TableColumn tc){
        final int colIndex=cur.getColumnIndex(tc.toString());
        // Same NULL-to-minus-one mapping as getLong, but read as an int.
        return (cur.isNull(colIndex)?-1:cur.getInt(colIndex));
    }

}
