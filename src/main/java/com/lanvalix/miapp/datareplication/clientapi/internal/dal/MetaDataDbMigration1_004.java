/*
 * Migrates the metadata schema to version 1.004. It removes the KeyPairs table, adds a
 * ServerEncryptionCertificates table keyed by a unique server, and rebuilds Caches with an extra
 * AuthEncryptedPass column. Up creates Caches_new and copies every existing cache into it with
 * insertData. It then drops the old Caches and renames Caches_new in its place, so the copy must
 * happen before the drop.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

public class MetaDataDbMigration1_004 implements IDbMigration {

    private double VERSION = 1.004;
    @Override
    public double getVersion() {
        return VERSION;
    }

    private final String DROP_KEYPAIRS = "drop table [KeyPairs];";
    /**
     * Server is unique here, so each server can have at most one stored certificate row.
     */
    private final String SERV_ENCR_CERT_CREATE =
            "create table [ServerEncryptionCertificates] (" +
                    "    [Id] INTEGER PRIMARY KEY," +
                    "    [Server] TEXT UNIQUE NOT NULL," +
                    "    [Guid] TEXT NOT NULL," +
                    "    [PEM] TEXT NOT NULL);";
    /**
     * Has the same columns as the 1.003 Caches table plus AuthEncryptedPass, which the copy leaves
     * null for existing rows.
     */
    private final String CACHE_NEW_CREATE =
            "create table [Caches_new] (" +
                    "    [Id] INTEGER PRIMARY KEY," +
                    "    [AgentId] INTEGER NOT NULL REFERENCES [Agents]([Id])," +
                    "    [Name] TEXT NOT NULL," +
                    "    [Url] TEXT NOT NULL," +
                    "    [DataFile] TEXT UNIQUE NOT NULL," +
                    "    [DataType] INTEGER NOT NULL," +
                    "    [AuthType] INTEGER NOT NULL," +
                    "    [AuthUser] TEXT," +
                    "    [AuthPass] TEXT," +
                    "    [AuthEncryptedPass] TEXT," +
                    "    constraint UQ_Caches_AgentId_Name unique ([AgentId], [Name]));";
    /**
     * Selects only the old columns; their positions match the getInt and getString indexes used in
     * insertData.
     */
    private final String CACHE_SELECT = "select [Id], [AgentId], [Name], [Url], [DataFile], [DataType], [AuthType], [AuthUser], [AuthPass] from [Caches];";
    private final String DROP_CACHE = "drop table [Caches];";
    private final String ALTER_CACHE_NEW = "alter table [Caches_new] rename to [Caches];";


    @Override
    public void Up(SQLiteDatabase db) throws SQLException {
        db.execSQL(DROP_KEYPAIRS);
        db.execSQL(SERV_ENCR_CERT_CREATE);
        db.execSQL(CACHE_NEW_CREATE);
        insertData(db);
        db.execSQL(DROP_CACHE);
        db.execSQL(ALTER_CACHE_NEW);
    }

    /**
     * Copies each cache row with its Id unchanged, so the CacheId values in other tables still
     * point at the same cache after the rename.
     */
    public void insertData(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(CACHE_SELECT, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues listValues = new ContentValues();
                listValues.put("Id", cursor.getInt(0));
                listValues.put("AgentId", cursor.getInt(1));
                listValues.put("Name", cursor.getString(2));
                listValues.put("Url", cursor.getString(3));
                listValues.put("DataFile", cursor.getString(4));
                listValues.put("DataType", cursor.getInt(5));
                listValues.put("AuthType", cursor.getInt(6));
                listValues.put("AuthUser", cursor.getString(7));
                listValues.put("AuthPass", cursor.getString(8));
                db.insert("Caches_new", null, listValues);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
    }
}
