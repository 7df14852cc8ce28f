// Stand-in for the Pokkt SDK: the local SQLite store of offer transactions.
package com.app.pokktsdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {
    private static final String NAME = "pokkt.db";

    public DataBase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_transaction (_id INTEGER PRIMARY KEY, transaction_id TEXT,"
                + " package_name TEXT, coins TEXT, type INTEGER, status TEXT, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        getWritableDatabase();
    }

    /** All rows of the given type. */
    public Cursor fetchAllAlerts(String table, int type) {
        return getReadableDatabase().query(table, null, "type=?",
                new String[] {String.valueOf(type)}, null, null, null);
    }

    /** Sets the status of the rows of the given type that match whereClause. */
    public void updateStatus(DataBase db, String table, int type, String whereClause, String status,
            Context context) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.getWritableDatabase().update(table, values, "(" + whereClause + ") AND type=?",
                new String[] {String.valueOf(type)});
    }
}
