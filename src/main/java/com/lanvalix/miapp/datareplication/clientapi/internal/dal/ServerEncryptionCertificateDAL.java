/*
 * Keeps one stored certificate per server in ServerEncryptionCertificates. readForServer looks up
 * a server, create inserts or replaces the row for that server, and update and delete work by row
 * Id.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.ServerEncryptionCertificate;

public class ServerEncryptionCertificateDAL {

    private SQLiteDatabase db;

    public ServerEncryptionCertificateDAL(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the row whose Server matches exactly, or null if there is none; because Server is
     * unique, at most one row can match. A null or empty server throws NullPointerException before
     * any query runs.
     */
    public ServerEncryptionCertificate readForServer(String server) {
        ServerEncryptionCertificate item = null;
        if (server != null && !server.isEmpty()){
            Cursor cursor = db.query(true, TABLE_NAME, new String[]{COLUMN_ID, COLUMN_SERVER, COLUMN_GUID, COLUMN_PEM}, COLUMN_SERVER + "= ?", new String[]{server}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                item = new ServerEncryptionCertificate();
                item.setId(cursor.getLong(0));
                item.setServer(cursor.getString(1));
                item.setGuid(cursor.getString(2));
                item.setPem(cursor.getString(3));
            }
            if (!cursor.isClosed())
                cursor.close();
        } else
            throw new NullPointerException("Server is null.");
        return item;
    }

    public void create(ServerEncryptionCertificate item) {
        ContentValues listValues = new ContentValues();
        listValues.put(COLUMN_SERVER, item.getServer());
        listValues.put(COLUMN_GUID, item.getGuid());
        listValues.put(COLUMN_PEM, item.getPem());
        // With CONFLICT_REPLACE, an existing row with the same Server is deleted and this one is
        // inserted, so the item receives the new row's Id rather than the old one.
        item.setId(db.insertWithOnConflict(TABLE_NAME, null, listValues, SQLiteDatabase.CONFLICT_REPLACE));
    }

    public void update(ServerEncryptionCertificate item) {
        ContentValues listValues = new ContentValues();
        listValues.put(COLUMN_GUID, item.getGuid());
        listValues.put(COLUMN_PEM, item.getPem());
        // Server is not rewritten, so the row keeps its unique key; only Guid and PEM change,
        // matched by Id.
        db.update(TABLE_NAME, listValues, COLUMN_ID + "= ?", new String[]{String.valueOf(item.getId())});
    }

    public void delete(ServerEncryptionCertificate item) {
        db.delete(TABLE_NAME, COLUMN_ID + "= ?", new String[]{String.valueOf(item.getId())});
    }

    private final String TABLE_NAME = "ServerEncryptionCertificates";

    private final String COLUMN_ID = "Id";
    private final String COLUMN_SERVER = "Server";
    private final String COLUMN_GUID = "Guid";
    private final String COLUMN_PEM = "PEM";
}
