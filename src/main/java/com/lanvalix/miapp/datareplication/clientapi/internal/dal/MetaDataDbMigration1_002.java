/*
 * Migration 1.002 introduces Sessions and KeyPairs and rebuilds Resources so that each resource
 * belongs to a session and carries a name and authentication fields. Up creates Sessions and the
 * new resources table, copies the data, drops the old Resources, renames the new table and finally
 * creates KeyPairs. All existing resources are moved under one newly inserted session.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

/**
 * This class defines the third version of the metadata database.
 */
public class MetaDataDbMigration1_002 implements IDbMigration
{
    private double VERSION = 1.002;
    private final String SESSIONS_CREATE =
            "create table Sessions ( " +
            "   Id INTEGER PRIMARY KEY, " +
            "   UserName TEXT, " +
            "   BaseUrl TEXT" +
            ");";
    /**
     * Name must be unique, which the copied Url values meet because Url was unique in the old
     * table.
     */
    private final String RESOURCES_NEW_CREATE =
            "create table Resources_new (" +
            "Id INTEGER PRIMARY KEY," +
            "SessionId INTEGER NOT NULL REFERENCES Sessions(Id)," +
            "Name TEXT UNIQUE NOT NULL," +
            "Url TEXT NOT NULL," +
            "DataFile TEXT UNIQUE NOT NULL," +
            "DataType INTEGER NOT NULL," +
            "AuthType INTEGER NOT NULL," +
            "AuthUser TEXT," +
            "AuthPass TEXT" +
            ");";
    private final String RESOURCES_DROP =
            "drop table Resources;";
    private final String RESOURCES_NEW_RENAME =
            "alter table Resources_new rename to Resources;";
    private final String KEYPAIRS_CREATE =
            "create table KeyPairs (" +
            "    Id INTEGER PRIMARY KEY," +
            "    Host TEXT UNIQUE NOT NULL," +
            "    PubKey TEXT NOT NULL," +
            "    PrivKey TEXT," +
            "    KeyId TEXT" +
            ");";
    /**
     * The subquery picks the one session inserted just before; Url is selected twice to fill both
     * Name and Url, and the trailing 0 becomes AuthType.
     */
    private final String RESOURCES_SELECT = "select (select Id from Sessions limit 1), Url, Url, DataFile, DataType, 0 from Resources;";

    @Override
    public double getVersion()
    {
        return this.VERSION;
    }

    @Override
    public void Up(SQLiteDatabase db) throws SQLException
    {
        // Sessions must exist before the copy, because every copied resource needs a SessionId.
        db.execSQL(SESSIONS_CREATE);
        db.execSQL(RESOURCES_NEW_CREATE);
        insertData(db);
        db.execSQL(RESOURCES_DROP);
        db.execSQL(RESOURCES_NEW_RENAME);
        db.execSQL(KEYPAIRS_CREATE);
    }

    private void insertData(SQLiteDatabase db)
    {
        // Apart from its Id, this session row holds only nulls; it exists to give the old
        // resources a SessionId.
        ContentValues sessionValues = new ContentValues();
        sessionValues.putNull("UserName");
        sessionValues.putNull("BaseUrl");
        db.insert("Sessions", null, sessionValues);
        Cursor cursor = db.rawQuery(RESOURCES_SELECT, null);

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                ContentValues values = new ContentValues();
                // Indexes follow RESOURCES_SELECT: 0 session Id, 1 and 2 the old Url, 3 DataFile,
                // 4 DataType, 5 AuthType; AuthUser and AuthPass stay null.
                values.put("SessionId", cursor.getInt(0));
                values.put("Name", cursor.getString(1));
                values.put("Url", cursor.getString(2));
                values.put("DataFile", cursor.getString(3));
                values.put("DataType", cursor.getInt(4));
                values.put("AuthType", cursor.getInt(5));

                db.insert("Resources_new", null, values);
            }
            while (cursor.moveToNext());
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }
    }
}
