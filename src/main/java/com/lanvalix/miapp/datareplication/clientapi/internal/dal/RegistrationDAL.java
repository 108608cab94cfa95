/*
 * Reads and writes rows of the Registrations table through a SQLiteDatabase supplied by the
 * caller. Reads go through an inner join with Caches, so only registrations whose cache row still
 * exists are returned. Writes touch Registrations alone and identify rows by Id.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.Registration;

import java.util.ArrayList;
import java.util.List;

public class RegistrationDAL {

    private SQLiteDatabase db;

    public RegistrationDAL(SQLiteDatabase db) {
        this.db = db;
    }

    //region Public methods

    public List<Registration> readWithFilter(String clause, String params[]) {
        // The clause is appended after JOIN_QUERY, which ends in a space, so it should start with
        // something like "where" and use ? placeholders bound from params, for example clause
        // "where Caches.AgentId = ?" with params {"3"}. If either argument is null, no filter is
        // applied and every joined row comes back. When nothing matches, the result is an empty
        // list.
        List<Registration> items = new ArrayList<>();
        Cursor cursor;
        if (clause != null && params != null)
            cursor = db.rawQuery(JOIN_QUERY + clause, params);
        else
            cursor = db.rawQuery(JOIN_QUERY, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Registration item = new Registration();
                // Column positions follow the select order in JOIN_QUERY.
                item.setId(cursor.getLong(0));
                item.setCacheId(cursor.getLong(1));
                item.setRegistree(cursor.getString(2));
                item.setPoll(cursor.getLong(3));
                items.add(item);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return items;
    }

    public void create(Registration item) {
        ContentValues listValues = new ContentValues();
        listValues.put(COLUMN_CACHEID, item.getCacheId());
        listValues.put(COLUMN_REGISTREE, item.getRegistree());
        listValues.put(COLUMN_POLL, item.getPoll());
        // Id is left out so SQLite assigns it; the new row id, or -1 if the insert fails, is
        // written back to the item.
        item.setId(db.insert(TABLE_NAME, null, listValues));
    }

    public void update(Registration item) {
        ContentValues listValues = new ContentValues();
        // Only Poll can change this way; CacheId and Registree stay as they were created.
        listValues.put(COLUMN_POLL, item.getPoll());
        db.update(TABLE_NAME, listValues, COLUMN_ID + "=?", new String[]{String.valueOf(item.getId())});
    }

    public void delete(Registration item) {
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(item.getId())});
    }

    //endregion Public methods

    //region Constants

    private final String TABLE_NAME = "Registrations";

    private final String COLUMN_ID = "Id";
    private final String COLUMN_CACHEID = "CacheId";
    private final String COLUMN_REGISTREE = "Registree";
    private final String COLUMN_POLL = "Poll";

    /**
     * Columns are qualified with the table name because the joined Caches table also has an Id
     * column.
     */
    private final String JOIN_QUERY =
        "select " + TABLE_NAME + "." + COLUMN_ID + ", "
            + TABLE_NAME + "." + COLUMN_CACHEID + ", "
            + TABLE_NAME + "." + COLUMN_REGISTREE + ", "
            + TABLE_NAME + "." + COLUMN_POLL + " from "
            + TABLE_NAME + " inner join Caches on " +
            TABLE_NAME + "." + COLUMN_CACHEID + " = Caches.Id ";

    //endregion Constants

}
