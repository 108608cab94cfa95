/*
 * Keeps a metadata database's schema version in an append-only DatabaseVersion table and brings
 * the schema up to the newest version by running migrations. The target version is the last
 * migration in the array, so the array must be in ascending version order. A new database first
 * gets the tracking table from initializeTracking. migrateIfNeeded then reads the latest recorded
 * version and applies every later migration in one transaction, adding a tracking row after each.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

import java.util.Date;

public class DatabaseVersionManager
{
    private final String TRACKING_TABLE = "DatabaseVersion";
    private final double INITIAL_VERSION = 0.0;
    private final String INITIALIZE =
            "create table " + TRACKING_TABLE + " ( \n" +
            "    Id INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
            "    Date TEXT NOT NULL, \n" +
            "    Version REAL NOT NULL \n" +
            ");";
    private final String DATE_COLUMN = "Date";
    private final String VERSION_COLUMN = "Version";
    private final String READVERSION =
            "select " + VERSION_COLUMN + " from " + TRACKING_TABLE + " where Id = (select max(Id) from " + TRACKING_TABLE + ");";

    private IDbMigration[] migrations;
    private double currentVersion;

    public DatabaseVersionManager(IDbMigration[] migrations)
    {
        this.migrations = migrations;

        // With no migrations the target is 0.0, which matches a freshly initialized database, so
        // nothing runs.
        this.currentVersion = this.migrations.length != 0
                              ? this.migrations[this.migrations.length-1].getVersion()
                              : INITIAL_VERSION;
    }

    public void initializeTracking(SQLiteDatabase db) throws SQLException, IllegalStateException
    {
        db.beginTransaction();

        db.execSQL(INITIALIZE);
        setCurrent(db, INITIAL_VERSION);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void migrateIfNeeded(SQLiteDatabase db)
    {
        double startVersion = readCurrent(db);

        // Example: with migrations 1.0 to 1.004 and a recorded 1.001, migrate runs 1.002, 1.003
        // and 1.004 and records a row for each.
        if (startVersion != currentVersion)
        {
            migrate(db, startVersion);
        }
    }

    private void migrate(SQLiteDatabase db, double startVersion) throws SQLException, IllegalStateException
    {
        db.execSQL("pragma foreign_keys = OFF;");
        db.beginTransaction();

        try
        {
            for (IDbMigration migration : migrations)
            {
                if (migration.getVersion() > startVersion)
                {
                    migration.Up(db);
                    setCurrent(db, migration.getVersion());
                }
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            // A failed step rolls every step back, and foreign keys are on again either way.
            db.endTransaction();
            db.execSQL("pragma foreign_keys = ON;");
        }
    }

    public void setCurrent(SQLiteDatabase db, double version)
    {
        ContentValues values = new ContentValues();
        // The date is stored as the text of Date.toString and is not read back in this class.
        values.put(DATE_COLUMN, new Date().toString());
        values.put(VERSION_COLUMN, version);

        db.insert(TRACKING_TABLE, null, values);
    }

    public double readCurrent(SQLiteDatabase db)
    {
        double version;

        // The row with the highest Id is the most recent setCurrent insert, so its Version is the
        // current one.
        Cursor cursor = db.rawQuery(READVERSION, null);

        if (cursor != null && cursor.moveToFirst())
        {
            version = cursor.getDouble(0);

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }
        else
        {
            // An empty tracking table reads as 0.0.
            version = INITIAL_VERSION;
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return version;
    }
}
