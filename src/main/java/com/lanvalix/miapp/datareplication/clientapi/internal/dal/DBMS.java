/*
 * Resolves database file names through CacheFileManager and opens SQLite connections on them, with
 * foreign key enforcement switched on for each connection it returns. Callers can use exists
 * before opening to learn whether a file is new, because opening a missing file creates it.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheFileManager;

import java.io.File;

public class DBMS
{
    private CacheFileManager fileManager = null;

    public DBMS(CacheFileManager fileManager)
    {
        this.fileManager = fileManager;
    }

    public boolean exists(String databaseFile)
    {
        return new File(fileManager.getAbsolutePath(databaseFile)).exists();
    }

    /**
     * An existing file opens read-only when asked, else read-write; a missing file is
     * always created read-write, whatever readOnly says.
     */
    public SQLiteDatabase getSQLiteConnectionForFile(String databaseFile, boolean readOnly)
    {
        int openFlag = SQLiteDatabase.OPEN_READWRITE;

        if (exists(databaseFile))
        {
            openFlag = readOnly ? SQLiteDatabase.OPEN_READONLY : openFlag;
        }
        else
        {
            openFlag = SQLiteDatabase.CREATE_IF_NECESSARY;
        }

        SQLiteDatabase connection = SQLiteDatabase.openDatabase(fileManager.getAbsolutePath(databaseFile), null, openFlag);

        prepareForUse(connection);

        return connection;
    }

    private void prepareForUse(SQLiteDatabase db)
    {
        // SQLite leaves foreign keys off for each new connection by default, so this runs on every
        // open.
        db.execSQL("pragma FOREIGN_KEYS = ON;");
    }
}
