/*
 * Persists vending data in one SQLite database behind a process-wide singleton. Every public
 * method is synchronized and opens the database through db(), which logs and yields null instead
 * of throwing, so each method turns an unavailable database into false, null, an empty list or no
 * action. Offers are keyed by offer id and replaced on reinsert; purchase rows carry a
 * purchase-table name and are only appended, so a caller replaces a table by calling
 * removePurchases before insertPurchases. Rows are stored as Gson JSON and read back through
 * readJson.
 */
package com.symerex.client.vending.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.symerex.client.rest.data.OfferData;
import com.symerex.client.rest.data.PurchasedData;
import com.symerex.client.vending.offers.RawOffer;
import com.symerex.client.vending.response.ResponseData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local cache of the vending data: offer details, purchases per purchase table and the expiry of
 * cached responses. Offers and purchases are kept as their JSON.
 */
public class VendingDataSource {

    private static final String DATABASE_NAME = "symerex_vending.db";
    /**
     * Any version change runs onUpgrade, which drops and recreates all three tables, losing every
     * cached row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_OFFERS = "offers";
    private static final String TABLE_PURCHASES = "purchases";
    private static final String TABLE_RESPONSES = "responses";

    private static final String COLUMN_OFFER_ID = "offer_id";
    private static final String COLUMN_PURCHASE_TABLE = "purchase_table";
    private static final String COLUMN_JSON = "json";
    private static final String COLUMN_RESPONSE_TYPE = "response_type";
    private static final String COLUMN_EXPIRATION_TIME = "expiration_time";

    private static VendingDataSource sInstance;

    private final Logger mLogger = LoggerFactory.getLogger(VendingDataSource.class);
    private final Gson mGson = new Gson();
    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public static synchronized VendingDataSource getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, not the caller's, inside the long-lived singleton.
            sInstance = new VendingDataSource(context.getApplicationContext());
        }
        return sInstance;
    }

    private VendingDataSource(Context context) {
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table " + TABLE_OFFERS + " (" + COLUMN_OFFER_ID + " text primary key, "
                        + COLUMN_JSON + " text)");
                // This table has no primary key, so every insert adds a row, even for an offer and
                // purchase table already stored.
                db.execSQL("create table " + TABLE_PURCHASES + " (" + COLUMN_PURCHASE_TABLE + " text, "
                        + COLUMN_OFFER_ID + " text, " + COLUMN_JSON + " text)");
                db.execSQL("create table " + TABLE_RESPONSES + " (" + COLUMN_RESPONSE_TYPE + " text primary key, "
                        + COLUMN_EXPIRATION_TIME + " integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The tables hold only cached server data, so an upgrade rebuilds them empty
                // rather than migrating rows.
                db.execSQL("drop table if exists " + TABLE_OFFERS);
                db.execSQL("drop table if exists " + TABLE_PURCHASES);
                db.execSQL("drop table if exists " + TABLE_RESPONSES);
                onCreate(db);
            }
        };
    }

    public synchronized SQLiteDatabase open() throws SQLException {
        try {
            // Each call asks the helper again and stores the result in mDatabase; SQLiteOpenHelper
            // hands back its already open database on later calls.
            mDatabase = mHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // The unchecked SQLiteException becomes the checked java.sql.SQLException, so direct
            // callers of open must handle it.
            throw new SQLException("Cannot open the vending database", e);
        }
        return mDatabase;
    }

    /**
     * Opens the database for one call; null (logged) when it can't be opened.
     */
    private SQLiteDatabase db() {
        // Called from synchronized methods; open is synchronized on the same instance, which Java
        // allows because the lock is reentrant.
        try {
            return open();
        } catch (SQLException e) {
            mLogger.error("vending database unavailable: {}", e.getMessage());
            return null;
        }
    }

    /* Cached responses */

    public synchronized ResponseData getResponseData(String responseType) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query(TABLE_RESPONSES, new String[] { COLUMN_EXPIRATION_TIME },
                COLUMN_RESPONSE_TYPE + " = ?", new String[] { responseType }, null, null, null);
        try {
            // No row for this response type gives null, the same result as an unavailable
            // database.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ResponseData responseData = new ResponseData();
            responseData.setResponseType(responseType);
            responseData.setExpirationTime(cursor.getLong(0));
            return responseData;
        } finally {
            cursor.close();
        }
    }

    public synchronized boolean insertResponseData(ResponseData responseData) {
        SQLiteDatabase db = db();
        if (db == null || responseData == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_RESPONSE_TYPE, responseData.getResponseType());
        values.put(COLUMN_EXPIRATION_TIME, responseData.getExpirationTime());
        // The response type is the primary key, so CONFLICT_REPLACE overwrites an earlier expiry
        // for the same type instead of failing.
        return db.insertWithOnConflict(TABLE_RESPONSES, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public synchronized void removeResponseData() {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete(TABLE_RESPONSES, null, null);
        }
    }

    /* Offers */

    public synchronized boolean insertOffers(List<OfferData> offers) {
        SQLiteDatabase db = db();
        if (db == null || offers == null) {
            return false;
        }
        // Starts true and is ANDed with each row's result, so a single failed row makes the whole
        // call return false.
        boolean inserted = true;
        db.beginTransaction();
        try {
            for (OfferData offer : offers) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_OFFER_ID, offer.offer_id);
                values.put(COLUMN_JSON, mGson.toJson(offer));
                // insertWithOnConflict reports failure as -1 rather than throwing, so the loop
                // carries on past a failed row.
                inserted &= db.insertWithOnConflict(TABLE_OFFERS, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
            }
            // Reached even when some rows failed, so the rows that did insert are committed; only
            // an exception, for example from Gson, skips this and rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    public synchronized List<OfferData> getAllOfferData() {
        return readJson(TABLE_OFFERS, null, null, OfferData.class);
    }

    /**
     * @return the stored offers of the given raw offers, in the raw offers' order.
     */
    public synchronized List<OfferData> getOfferData(List<RawOffer> rawOffers) {
        List<OfferData> offers = new ArrayList<>();
        if (rawOffers != null) {
            for (RawOffer rawOffer : rawOffers) {
                // An id with no stored offer adds nothing, so the result can be shorter than
                // rawOffers while keeping their order.
                offers.addAll(getOfferData(rawOffer.getOfferId()));
            }
        }
        return offers;
    }

    public synchronized List<OfferData> getOfferData(String offerId) {
        return readJson(TABLE_OFFERS, COLUMN_OFFER_ID + " = ?", new String[] { offerId }, OfferData.class);
    }

    /**
     * @return the stored offer with this id, or null.
     */
    public synchronized OfferData getOfferDetailsForId(String offerId) {
        List<OfferData> offers = getOfferData(offerId);
        // offer_id is the primary key, so the list holds at most one entry.
        return offers.isEmpty() ? null : offers.get(0);
    }

    public synchronized void removeAllOfferData() {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete(TABLE_OFFERS, null, null);
        }
    }

    /* Purchases */

    public synchronized List<PurchasedData> getPurchases(String purchaseTable) {
        return readJson(TABLE_PURCHASES, COLUMN_PURCHASE_TABLE + " = ?", new String[] { purchaseTable },
                PurchasedData.class);
    }

    public synchronized void insertPurchases(String purchaseTable, List<PurchasedData> purchases) {
        SQLiteDatabase db = db();
        // A null list is ignored; an empty list opens and commits a transaction with no rows.
        if (db == null || purchases == null) {
            return;
        }
        // One transaction makes the batch commit together and is faster than committing each row
        // separately.
        db.beginTransaction();
        try {
            for (PurchasedData purchase : purchases) {
                insertPurchase(db, purchaseTable, purchase);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void insertPurchase(String purchaseTable, PurchasedData purchase) {
        SQLiteDatabase db = db();
        if (db != null && purchase != null) {
            insertPurchase(db, purchaseTable, purchase);
        }
    }

    /**
     * Not synchronized itself; both callers hold the instance lock, and the batch caller passes
     * its open transaction's database.
     */
    private void insertPurchase(SQLiteDatabase db, String purchaseTable, PurchasedData purchase) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PURCHASE_TABLE, purchaseTable);
        values.put(COLUMN_OFFER_ID, purchase.offer_id);
        values.put(COLUMN_JSON, mGson.toJson(purchase));
        db.insert(TABLE_PURCHASES, null, values);
    }

    public synchronized void removePurchases(String purchaseTable) {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete(TABLE_PURCHASES, COLUMN_PURCHASE_TABLE + " = ?", new String[] { purchaseTable });
        }
    }

    /**
     * Removes the offer's purchases from every purchase table.
     */
    public synchronized void removePurchaseDataByOfferId(String offerId) {
        SQLiteDatabase db = db();
        if (db != null) {
            // The delete ignores purchase_table, so the offer's rows go from every purchase table
            // at once.
            db.delete(TABLE_PURCHASES, COLUMN_OFFER_ID + " = ?", new String[] { offerId });
        }
    }

    public synchronized void destroyAllData() {
        SQLiteDatabase db = db();
        if (db != null) {
            db.delete(TABLE_OFFERS, null, null);
            db.delete(TABLE_PURCHASES, null, null);
            db.delete(TABLE_RESPONSES, null, null);
        }
    }

    /**
     * Reads only the json column and parses each row into type, in the order SQLite returns them;
     * an unavailable database yields an empty list, never null.
     */
    private <T> List<T> readJson(String table, String selection, String[] selectionArgs, Class<T> type) {
        List<T> rows = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return rows;
        }
        Cursor cursor = db.query(table, new String[] { COLUMN_JSON }, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add(mGson.fromJson(cursor.getString(0), type));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
