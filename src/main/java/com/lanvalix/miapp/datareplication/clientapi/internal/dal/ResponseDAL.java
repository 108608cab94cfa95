/*
 * Stores and loads Response rows in the Responses table. Each date is converted to and from an
 * ISO8601Z string through DateFormats, and the status to and from its integer code. readWithFilter
 * joins with Caches and sorts the newest Date first, create inserts a row and writes the assigned
 * Id back, and delete removes a row by Id. There is no update method, so a stored response changes
 * only by being deleted and created again.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;
import com.lanvalix.miapp.datareplication.clientapi.internal.utils.DateFormats;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class ResponseDAL {

    private SQLiteDatabase db;

    public ResponseDAL(SQLiteDatabase db) {
        this.db = db;
    }

    //region Public methods

    public List<Response> readWithFilter(String clause, String params[]) {
        // The optional clause sits between JOIN_QUERY and JOIN_ORDER, so it may hold a where
        // condition with ? placeholders but no order by or semicolon of its own. It is used only
        // when both clause and params are non-null; otherwise all joined rows are returned.
        List<Response> items = new ArrayList<>();
        Cursor cursor;
        if (clause != null && params != null)
            cursor = db.rawQuery(JOIN_QUERY + clause + JOIN_ORDER, params);
        else
            cursor = db.rawQuery(JOIN_QUERY + JOIN_ORDER, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Response item = new Response();
                item.setId(cursor.getLong(0));
                item.setCacheId(cursor.getLong(1));
                // A null column makes parse throw NullPointerException, and unreadable text throws
                // ParseException. Either way the date is set to null instead of failing the whole
                // read, and the same applies to the two dates below.
                try {
                    item.setDate(DateFormats.ISO8601Z().parse(cursor.getString(2)));
                } catch (ParseException | NullPointerException e) {
                    item.setDate(null);
                }
                try {
                    item.setSyncDate(DateFormats.ISO8601Z().parse(cursor.getString(3)));
                } catch (ParseException | NullPointerException e) {
                    item.setSyncDate(null);
                }
                try {
                    item.setLastModifiedDate(DateFormats.ISO8601Z().parse(cursor.getString(4)));
                } catch (ParseException | NullPointerException e) {
                    item.setLastModifiedDate(null);
                }
                // Maps the integer code written by create back to the enum.
                item.setStatus(ResponseStatus.fromCode(cursor.getInt(5)));
                // Details is read from position 6, the last column in JOIN_QUERY.
                item.setDetails(cursor.getString(6));
                items.add(item);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return items;
    }

    public void create(Response item) {
        ContentValues listValues = new ContentValues();
        listValues.put(COLUMN_CACHEID, item.getCacheId());
        // A null date is stored as SQL NULL. Because Date is declared NOT NULL, a response without
        // a date makes the insert fail and the item gets Id -1.
        listValues.put(COLUMN_DATE, item.getDate() == null ? null : DateFormats.ISO8601Z().format(item.getDate()));
        listValues.put(COLUMN_SYNCDATE, item.getSyncDate() == null ? null : DateFormats.ISO8601Z().format(item.getSyncDate()));
        listValues.put(COLUMN_LMDATE, item.getLastModifiedDate() == null ? null : DateFormats.ISO8601Z().format(item.getLastModifiedDate()));
        listValues.put(COLUMN_STATUS, item.getStatus().getCode());
        listValues.put(COLUMN_DETAILS, item.getDetails());
        // The row id returned by insert, or -1 on failure, becomes the item's Id.
        item.setId(db.insert(TABLE_NAME, null, listValues));
    }

    public void delete(Response item) {
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(item.getId())});
    }

    //endregion Public methods

    //region Constants

    private final String TABLE_NAME = "Responses";

    private final String COLUMN_ID = "Id";
    private final String COLUMN_CACHEID = "CacheId";
    private final String COLUMN_DATE = "Date";
    private final String COLUMN_SYNCDATE = "SyncDate";
    private final String COLUMN_LMDATE = "LastModifiedDate";
    private final String COLUMN_STATUS = "Status";
    private final String COLUMN_DETAILS = "Details";

    private final String JOIN_QUERY =
        "select "
                + TABLE_NAME + "." + COLUMN_ID + ","
                + TABLE_NAME + "." + COLUMN_CACHEID + ","
                + TABLE_NAME + "." + COLUMN_DATE + ","
                + TABLE_NAME + "." + COLUMN_SYNCDATE + ","
                + TABLE_NAME + "." + COLUMN_LMDATE + ","
                + TABLE_NAME + "." + COLUMN_STATUS + ","
                + TABLE_NAME + "." + COLUMN_DETAILS + " from "
                + TABLE_NAME
                + " inner join Caches on "
                + TABLE_NAME + "." + COLUMN_CACHEID + " = Caches.Id"
                + " ";

    /**
     * Sorts by the stored Date text, newest first; the closing semicolon is why a caller's clause
     * has to come before it.
     */
    private final String JOIN_ORDER = " order by " + TABLE_NAME + "." + COLUMN_DATE + " desc;";

    //endregion Constants

}
