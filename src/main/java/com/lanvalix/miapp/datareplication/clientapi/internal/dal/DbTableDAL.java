/*
 * Reads, inserts and deletes rows of the Tables metadata table and builds each DbTable together
 * with its columns. readWithFilter first loads tables joined to their cache. It then asks
 * DBColumnDAL for columns using the same filter and arguments, and attaches each column to its
 * table by TableId. Because one filter feeds both queries, it may only use fields that both joins
 * provide, such as those of Tables and Caches.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbColumn;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbTableDAL
{
    private final String COLUMN_ID = "Id";
    private final String COLUMN_CACHEID = "CacheId";
    private final String COLUMN_NAME = "Name";
    private final String TABLE_NAME = "Tables";
    private final String JOIN_QUERY = "select " + TABLE_NAME + "." + COLUMN_ID + ", " + TABLE_NAME + "." + COLUMN_CACHEID + ", " + TABLE_NAME + "." + COLUMN_NAME +
                                      "  from " + TABLE_NAME +
                                      " inner join Caches on " + TABLE_NAME + "." + COLUMN_CACHEID + " = Caches.Id" +
                                      " ";

    private SQLiteDatabase db = null;
    private DBColumnDAL dbColumnDAL = null;

    public DbTableDAL(SQLiteDatabase db, DBColumnDAL dbColumnDAL)
    {
        this.db = db;
        this.dbColumnDAL = dbColumnDAL;
    }

    /**
     * Suppresses the Android lint advice to use a SparseArray for the Long-keyed map.
     */
    @SuppressLint("UseSparseArrays")
    public List<DbTable> readWithFilter(String filter, String[] filterArgs)
    {
        Map<Long, DbTable> tableMap = new HashMap<>();
        List<DbTable> tables = new ArrayList<>();
        Cursor cursor;

        if (filter != null && filterArgs != null)
        {
            cursor = db.rawQuery(JOIN_QUERY + filter, filterArgs);
        }
        else
        {
            cursor = db.rawQuery(JOIN_QUERY, null);
        }

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                DbTable table = new DbTable();
                long id = cursor.getLong(0);
                table.setId(id);
                table.setCacheId(cursor.getLong(1));
                table.setName(cursor.getString(2));

                // If the join yields the same table Id twice, the first row is kept.
                if (!tableMap.containsKey(id))
                {
                    tableMap.put(id, table);
                }
            }
            while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        List<DbColumn> columns = dbColumnDAL.readWithFilter(filter, filterArgs);

        for (DbColumn column : columns)
        {
            long tid = column.getTableId();

            // A column whose table was not read, for example because the filter excluded that
            // table, is dropped.
            if (tableMap.containsKey(tid))
            {
                // Columns arrive sorted by TableId and Order, so each table's list ends up in
                // Order sequence.
                tableMap.get(tid).getColumns().add(column);
            }
        }

        // The result follows HashMap iteration order, not the row order of the query.
        tables.addAll(tableMap.values());

        return tables;
    }

    public void create(DbTable table)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CACHEID, table.getCacheId());
        values.put(COLUMN_NAME, table.getName());

        // The new row Id becomes the model's Id; Android's insert returns -1 if the row could not
        // be inserted.
        table.setId(db.insert(TABLE_NAME, null, values));
    }
    
    public void delete(DbTable table)
    {
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(table.getId())});
    }
}
