/*
 * Reads, inserts and deletes rows of the Columns metadata table over a connection the caller
 * supplies. readWithFilter joins each column to its table and that table's cache, so only columns
 * whose table and cache rows both exist come back, and it turns each row into a DbColumn. create
 * and delete work on one row at a time, and create writes the new row Id back into the model.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbColumn;
import com.lanvalix.miapp.datareplication.clientapi.messages.enums.ColumnSchemaType;

import java.util.ArrayList;
import java.util.List;

public class DBColumnDAL
{
    private final String TABLE_NAME = "Columns";
    private final String COLUMN_ID = "Id";
    private final String COLUMN_TABLEID = "TableId";
    private final String COLUMN_NAME = "Name";
    private final String COLUMN_TYPE = "Type";
    private final String COLUMN_KEY = "Key";
    /**
     * Order is a SQL keyword, so the name is bracketed here and in the ContentValues key that
     * create uses.
     */
    private final String COLUMN_ORDER = "[Order]";
    /**
     * Ends with a space so a caller's filter, such as a where clause on Columns, Tables or Caches
     * fields, can be appended directly.
     */
    private final String JOIN_QUERY = "select " + TABLE_NAME + "." + COLUMN_ID + "," + TABLE_NAME + "." + COLUMN_TABLEID + "," + TABLE_NAME + "." + COLUMN_NAME + ","  + TABLE_NAME + "." + COLUMN_TYPE + "," + TABLE_NAME + "." + COLUMN_KEY + "," + TABLE_NAME + "." + COLUMN_ORDER + " from " + TABLE_NAME +
                                      " inner join Tables on " + TABLE_NAME + "." + COLUMN_TABLEID + " = Tables.Id" +
                                      " inner join Caches on Tables.CacheId = Caches.Id" +
                                      " ";
    /**
     * Sorting by TableId and then Order lets DbTableDAL build each table's column list in Order
     * sequence.
     */
    private final String JOIN_ORDER = " order by " + TABLE_NAME + "." + COLUMN_TABLEID + ", " + TABLE_NAME + "." + COLUMN_ORDER + " asc;";

    private SQLiteDatabase db = null;

    public DBColumnDAL(SQLiteDatabase db)
    {
        this.db = db;
    }

    public List<DbColumn> readWithFilter(String filter, String[] filterArgs)
    {
        List<DbColumn> columns = new ArrayList<>();
        Cursor cursor;

        // The filter applies only when both it and its arguments are given; otherwise every joined
        // column is returned.
        if (filter != null && filterArgs != null)
        {
            cursor = db.rawQuery(JOIN_QUERY + filter + JOIN_ORDER, filterArgs);
        }
        else
        {
            cursor = db.rawQuery(JOIN_QUERY + JOIN_ORDER, null);
        }

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                DbColumn col = new DbColumn();
                // Cursor indexes follow the select list in JOIN_QUERY: 0 Id, 1 TableId, 2 Name, 3
                // Type, 4 Key, 5 Order.
                col.setId(cursor.getLong(0));
                col.setTableId(cursor.getLong(1));
                col.setName(cursor.getString(2));
                col.setType(ColumnSchemaType.fromCode(cursor.getInt(3)));
                // Only a stored 1 reads as a key; 0 or any other value gives false.
                col.setKey(cursor.getLong(4) == 1);
                col.setOrder(cursor.getLong(5));

                columns.add(col);
            }
            while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        return columns;
    }

    public void create(DbColumn column)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TABLEID, column.getTableId());
        values.put(COLUMN_NAME, column.getName());
        values.put(COLUMN_TYPE, column.getType().getCode());
        values.put(COLUMN_KEY, column.isKey());
        values.put(COLUMN_ORDER, column.getOrder());

        column.setId(db.insert(TABLE_NAME, null, values));
    }

    public void delete(DbColumn column)
    {
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(column.getId())});
    }
}
