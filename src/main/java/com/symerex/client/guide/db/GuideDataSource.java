/*
 * Keeps the guide cache in an SQLite database with four tables. The channels table is ordered by
 * position, and the programs table is indexed by channel and start. The coverage table holds one
 * stored span per channel, and the meta table holds the lineup fetch time. Every public method is
 * synchronized on this object and opens the database through db(), returning an empty or default
 * result when it can't be opened. savePrograms and hasPrograms work as a pair: a span is recorded
 * only in the same transaction that writes its programs, and a read trusts the cache only inside a
 * recorded span. deleteProgramsEndedBefore and clear shrink or empty the spans along with the
 * programs.
 */
package com.symerex.client.guide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.symerex.client.rest.data.ChannelData;
import com.symerex.client.rest.data.ProgramData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Local cache of the guide: the channel lineup with the time it was fetched, the programs of each
 * channel, and per channel the time span whose programs are all stored. Channels and programs are
 * kept as their JSON. Times are epoch seconds except the lineup fetch time, which is milliseconds.
 */
public class GuideDataSource {

    private static final String DATABASE_NAME = "symerex_guide.db";
    /**
     * Raising this makes the helper call onUpgrade, which drops and recreates every table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CHANNELS = "channels";
    private static final String TABLE_PROGRAMS = "programs";
    private static final String TABLE_COVERAGE = "coverage";
    private static final String TABLE_META = "meta";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_POSITION = "position";
    private static final String COLUMN_CHANNEL_ID = "channel_id";
    private static final String COLUMN_START_TIME = "start_time";
    private static final String COLUMN_END_TIME = "end_time";
    private static final String COLUMN_JSON = "json";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    /**
     * The only meta key written or read here.
     */
    private static final String KEY_CHANNELS_FETCH_TIME = "channels_fetch_time";

    private final Logger mLogger = LoggerFactory.getLogger(GuideDataSource.class);
    private final Gson mGson = new Gson();
    private final SQLiteOpenHelper mHelper;

    public GuideDataSource(Context context) {
        // The application context is passed, so the helper holds no shorter-lived context.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The channel id is the key, and position stores the lineup order that getChannels
                // sorts on.
                db.execSQL("create table " + TABLE_CHANNELS + " (" + COLUMN_ID + " text primary key, "
                        + COLUMN_POSITION + " integer, " + COLUMN_JSON + " text)");
                // The id alone is the key, so inserting a program with an existing id replaces
                // that row, whatever its channel.
                db.execSQL("create table " + TABLE_PROGRAMS + " (" + COLUMN_ID + " text primary key, "
                        + COLUMN_CHANNEL_ID + " text, " + COLUMN_START_TIME + " integer, "
                        + COLUMN_END_TIME + " integer, " + COLUMN_JSON + " text)");
                // Serves the per-channel range conditions used by getPrograms and by the delete in
                // savePrograms.
                db.execSQL("create index programs_by_channel on " + TABLE_PROGRAMS + " ("
                        + COLUMN_CHANNEL_ID + ", " + COLUMN_START_TIME + ")");
                // The channel id is the key, so each channel has at most one contiguous stored
                // span.
                db.execSQL("create table " + TABLE_COVERAGE + " (" + COLUMN_CHANNEL_ID + " text primary key, "
                        + COLUMN_START_TIME + " integer, " + COLUMN_END_TIME + " integer)");
                // value is an integer column, used for the lineup fetch time in milliseconds.
                db.execSQL("create table " + TABLE_META + " (" + COLUMN_KEY + " text primary key, "
                        + COLUMN_VALUE + " integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The guide is only a cache, so an upgrade drops it and it is fetched again.
                db.execSQL("drop table if exists " + TABLE_CHANNELS);
                db.execSQL("drop table if exists " + TABLE_PROGRAMS);
                db.execSQL("drop table if exists " + TABLE_COVERAGE);
                db.execSQL("drop table if exists " + TABLE_META);
                onCreate(db);
            }
        };
    }

    /**
     * The database for one call; null (logged) when it can't be opened, so the guide then works
     * from the network alone.
     */
    private SQLiteDatabase db() {
        try {
            // The helper keeps the database open after the first successful call, so calling this
            // in every method reuses it. Opening may run onCreate or onUpgrade and throws
            // SQLiteException on failure.
            return mHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            mLogger.error("guide database unavailable: {}", e.getMessage());
            return null;
        }
    }

    /* Channels */

    /**
     * Replaces the stored lineup. The list order is kept as the channel position.
     */
    public synchronized void saveChannels(List<ChannelData> channels, long fetchTimeMillis) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        // The delete, the inserts and the fetch time commit together, so a reader never sees a
        // half-replaced lineup.
        db.beginTransaction();
        try {
            db.delete(TABLE_CHANNELS, null, null);
            int position = 0;
            for (ChannelData channel : channels) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, channel.id);
                // Positions count from 0 in list order.
                values.put(COLUMN_POSITION, position++);
                values.put(COLUMN_JSON, mGson.toJson(channel));
                // On a duplicated id the later entry's position and JSON replace the earlier row.
                db.insertWithOnConflict(TABLE_CHANNELS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues meta = new ContentValues();
            meta.put(COLUMN_KEY, KEY_CHANNELS_FETCH_TIME);
            meta.put(COLUMN_VALUE, fetchTimeMillis);
            // The fetch time is written even for an empty list; TVGuide still refetches because it
            // ignores an empty stored lineup.
            db.insertWithOnConflict(TABLE_META, null, meta, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored lineup in its order; empty when none is stored.
     */
    public synchronized List<ChannelData> getChannels() {
        List<ChannelData> channels = new ArrayList<ChannelData>();
        SQLiteDatabase db = db();
        if (db == null) {
            return channels;
        }
        Cursor cursor = db.query(TABLE_CHANNELS, new String[] { COLUMN_JSON }, null, null, null, null,
                COLUMN_POSITION + " asc");
        try {
            while (cursor.moveToNext()) {
                // Gson rebuilds each ChannelData from its stored JSON.
                channels.add(mGson.fromJson(cursor.getString(0), ChannelData.class));
            }
        } finally {
            cursor.close();
        }
        return channels;
    }

    /**
     * When the stored lineup was fetched, in milliseconds; 0 when none is stored.
     */
    public synchronized long getChannelsFetchTime() {
        SQLiteDatabase db = db();
        if (db == null) {
            return 0;
        }
        Cursor cursor = db.query(TABLE_META, new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?",
                new String[] { KEY_CHANNELS_FETCH_TIME }, null, null, null);
        try {
            // No row gives 0, which TVGuide treats as never fetched.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /* Programs */

    /**
     * Stores the programs of one channel fetched for [start, end), and records that span as
     * stored. A span that overlaps or touches the recorded one is joined to it; any other span
     * replaces it.
     */
    public synchronized void savePrograms(String channelId, long start, long end, List<ProgramData> programs) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Clears the channel's stored programs that overlap the span before the fresh ones are
            // written. A program the service no longer lists therefore leaves the cache.
            db.delete(TABLE_PROGRAMS,
                    COLUMN_CHANNEL_ID + " = ? and " + COLUMN_END_TIME + " > ? and " + COLUMN_START_TIME + " < ?",
                    new String[] { channelId, Long.toString(start), Long.toString(end) });
            for (ProgramData program : programs) {
                insertProgram(db, program);
            }
            long[] span = getCoverage(db, channelId);
            // Example: stored [100, 200) and new [200, 300) touch, so the result is [100, 300).
            // New [250, 300) is disjoint and replaces the span; programs stored for the old span
            // stay in the table but are no longer covered.
            if (span != null && span[0] <= end && start <= span[1]) {
                start = Math.min(start, span[0]);
                end = Math.max(end, span[1]);
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_CHANNEL_ID, channelId);
            values.put(COLUMN_START_TIME, start);
            values.put(COLUMN_END_TIME, end);
            // Keyed by channel id, so this replaces the channel's single coverage row.
            db.insertWithOnConflict(TABLE_COVERAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores one program without changing any channel's stored span.
     */
    public synchronized void saveProgram(ProgramData program) {
        SQLiteDatabase db = db();
        if (db != null) {
            insertProgram(db, program);
        }
    }

    /**
     * Writes one row keyed by program id and never touches coverage. Any transaction belongs to
     * the caller.
     */
    private void insertProgram(SQLiteDatabase db, ProgramData program) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, program.id);
        values.put(COLUMN_CHANNEL_ID, program.channel_id);
        values.put(COLUMN_START_TIME, program.start_time);
        values.put(COLUMN_END_TIME, program.end_time);
        values.put(COLUMN_JSON, mGson.toJson(program));
        db.insertWithOnConflict(TABLE_PROGRAMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns {start, end} of the channel's stored span, or null when none is recorded. It runs
     * under the caller's lock and, from savePrograms, inside its transaction.
     */
    private long[] getCoverage(SQLiteDatabase db, String channelId) {
        Cursor cursor = db.query(TABLE_COVERAGE, new String[] { COLUMN_START_TIME, COLUMN_END_TIME },
                COLUMN_CHANNEL_ID + " = ?", new String[] { channelId }, null, null, null);
        try {
            return cursor.moveToFirst() ? new long[] { cursor.getLong(0), cursor.getLong(1) } : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when every program of the channel airing in [start, end) is stored.
     */
    public synchronized boolean hasPrograms(String channelId, long start, long end) {
        SQLiteDatabase db = db();
        if (db == null) {
            return false;
        }
        long[] span = getCoverage(db, channelId);
        // Containment test: stored [100, 300) covers [150, 300) but not [150, 301). A covered span
        // with no programs still returns true.
        return span != null && span[0] <= start && end <= span[1];
    }

    /**
     * The stored programs of the channel that air at some time in [start, end), by start time.
     */
    public synchronized List<ProgramData> getPrograms(String channelId, long start, long end) {
        List<ProgramData> programs = new ArrayList<ProgramData>();
        SQLiteDatabase db = db();
        if (db == null) {
            return programs;
        }
        // Same overlap condition as the delete in savePrograms: the program ends after start and
        // starts before end. This treats the span as half-open.
        Cursor cursor = db.query(TABLE_PROGRAMS, new String[] { COLUMN_JSON },
                COLUMN_CHANNEL_ID + " = ? and " + COLUMN_END_TIME + " > ? and " + COLUMN_START_TIME + " < ?",
                new String[] { channelId, Long.toString(start), Long.toString(end) }, null, null,
                COLUMN_START_TIME + " asc");
        try {
            while (cursor.moveToNext()) {
                programs.add(mGson.fromJson(cursor.getString(0), ProgramData.class));
            }
        } finally {
            cursor.close();
        }
        return programs;
    }

    /**
     * The stored program with this id, or null.
     */
    public synchronized ProgramData getProgram(String programId) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query(TABLE_PROGRAMS, new String[] { COLUMN_JSON }, COLUMN_ID + " = ?",
                new String[] { programId }, null, null, null);
        try {
            // id is the primary key, so at most one row matches.
            return cursor.moveToFirst() ? mGson.fromJson(cursor.getString(0), ProgramData.class) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Drops the programs that ended by the given time and moves the stored spans' start up to it.
     */
    public synchronized void deleteProgramsEndedBefore(long time) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        String[] args = new String[] { Long.toString(time) };
        // Uses <=, so a program ending exactly at the cutoff is dropped too.
        db.delete(TABLE_PROGRAMS, COLUMN_END_TIME + " <= ?", args);
        // Runs before the update below. Otherwise a span such as [500, 800) would become [1000,
        // 800), with its start past its end.
        db.delete(TABLE_COVERAGE, COLUMN_END_TIME + " <= ?", args);
        ContentValues values = new ContentValues();
        values.put(COLUMN_START_TIME, time);
        // Remaining spans that began before the cutoff now start at it: with cutoff 1000, [500,
        // 2000) becomes [1000, 2000).
        db.update(TABLE_COVERAGE, values, COLUMN_START_TIME + " < ?", args);
    }

    /**
     * Forgets the whole guide: lineup, programs and spans.
     */
    public synchronized void clear() {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        db.delete(TABLE_CHANNELS, null, null);
        db.delete(TABLE_PROGRAMS, null, null);
        db.delete(TABLE_COVERAGE, null, null);
        // Emptying meta removes the lineup fetch time, so TVGuide's next lineup load goes to the
        // service.
        db.delete(TABLE_META, null, null);
    }
}
