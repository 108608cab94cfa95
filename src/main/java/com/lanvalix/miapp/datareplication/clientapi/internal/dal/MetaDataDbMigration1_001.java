/*
 * Migration 1.001 adds an Order column to Columns. It builds a new table, copies the rows into it,
 * drops the old table and renames the new one into place. The rebuild also adds a constraint that
 * keeps each Order value unique within a table. Dropping Columns works because migrate runs with
 * foreign keys off.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

/**
 * This class defines the second version of the metadata database.
 */
public class MetaDataDbMigration1_001 implements IDbMigration
{
    private double VERSION = 1.001;
    private final String COLUMNS_NEW_CREATE =
            "create table Columns_new (" +
            "    Id INTEGER PRIMARY KEY," +
            "    TableId INTEGER NOT NULL REFERENCES Tables(Id)," +
            "    Name TEXT NOT NULL," +
            "    Type INTEGER NOT NULL,"+
            "    Key INTEGER NOT NULL,"+
            "    [Order] INTEGER NOT NULL," +
            "    constraint UQ_Columns_TableId_Name unique (TableId, Name)," +
            "    constraint UQ_Columns_TableId_Order unique (TableId, [Order])" +
            ");";
    private final String COLUMNS_DROP = "drop table Columns;";
    private final String COLUMNS_NEW_ALTER = "alter table Columns_new rename to Columns;";

    @Override
    public double getVersion()
    {
        return this.VERSION;
    }

    @Override
    public void Up(SQLiteDatabase db) throws SQLException
    {
        db.execSQL(COLUMNS_NEW_CREATE);
        insertRow(db);
        db.execSQL(COLUMNS_DROP);
        db.execSQL(COLUMNS_NEW_ALTER);
    }

    private void insertRow(SQLiteDatabase db)
    {
        // The old row Id is read last and stored as Order, so existing columns are ordered by
        // their old Id and Order stays unique because Ids are unique; the copied rows get fresh
        // Ids.
        String[] columns = {"TableId", "Name", "Type", "Key", "Id"};
        // A distinct query over every row of the old table.
        Cursor cursor = db.query(true, "Columns", columns, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                ContentValues values = new ContentValues();
                values.put("TableId", cursor.getInt(0));
                values.put("Name", cursor.getString(1));
                values.put("Type", cursor.getString(2));
                values.put("Key", cursor.getString(3));
                values.put("[Order]", cursor.getInt(4));

                db.insert("Columns_new", null, values);
            }
            while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }
    }
}
