/*
 * Rebuilds the metadata schema at version 1.003. Sessions become Agents and Resources become
 * Caches, and the Registrations, Responses and Tables tables are recreated so that their foreign
 * key points at Caches instead of Resources. Up creates all the new tables first, then insertData
 * copies every old row across with its Id kept, and only then are the old tables dropped and the
 * *_new tables renamed into place. Keeping the Ids lets an old SessionId or ResourceId be stored
 * directly as AgentId or CacheId. The steps must run in this order, because the copy reads the old
 * tables and each rename needs the old name to be free.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

public class MetaDataDbMigration1_003 implements IDbMigration {

    /**
     * Returned by getVersion as the schema version this migration brings the database to.
     */
    private double VERSION = 1.003;
    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Agents receives the rows of Sessions; here UserName is both required and unique.
     */
    private final String CREATE_AGENTS =
            "create table [Agents] (" +
                    "    [Id] INTEGER PRIMARY KEY," +
                    "    [UserName] TEXT UNIQUE NOT NULL," +
                    "    [BaseUrl] TEXT);";
    /**
     * Caches receives the rows of Resources, with SessionId becoming AgentId; a cache name only
     * has to be unique within one agent.
     */
    private final String CREATE_CACHES =
            "create table [Caches] (" +
                    "    [Id] INTEGER PRIMARY KEY," +
                    "    [AgentId] INTEGER NOT NULL REFERENCES [Agents]([Id])," +
                    "    [Name] TEXT NOT NULL," +
                    "    [Url] TEXT NOT NULL," +
                    "    [DataFile] TEXT UNIQUE NOT NULL," +
                    "    [DataType] INTEGER NOT NULL," +
                    "    [AuthType] INTEGER NOT NULL," +
                    "    [AuthUser] TEXT," +
                    "    [AuthPass] TEXT," +
                    "    constraint UQ_Caches_AgentId_Name unique ([AgentId], [Name]));";
    /**
     * Created under a temporary name because the old Registrations table still holds the rows to
     * copy; the two tables below follow the same pattern.
     */
    private final String CREATE_REGISTRATIONS_NEW =
            "create table [Registrations_new] (" +
                    "    [Id] INTEGER PRIMARY KEY," +
                    "    [CacheId] INTEGER NOT NULL REFERENCES [Caches]([Id])," +
                    "    [Registree] TEXT NOT NULL," +
                    "    [Poll] INTEGER," +
                    "    constraint UQ_Registrations_CacheId_Registree unique ([CacheId], [Registree]));";
    private final String CREATE_RESPONSES_NEW =
            "create table [Responses_new] (" +
                    "    [Id] INTEGER PRIMARY KEY," +
                    "    [CacheId] INTEGER NOT NULL REFERENCES [Caches]([Id])," +
                    "    [Date] TEXT NOT NULL," +
                    "    [SyncDate] TEXT," +
                    "    [LastModifiedDate] TEXT," +
                    "    [Status] INTEGER NOT NULL," +
                    "    [Details] TEXT);";
    private final String CREATE_TABLES_NEW =
            "create table [Tables_new] (" +
                    "    [Id] INTEGER PRIMARY KEY," +
                    "    [CacheId] INTEGER NOT NULL REFERENCES [Caches]([Id])," +
                    "    [Name] TEXT NOT NULL," +
                    "    constraint UQ_Tables_CacheId_Name unique ([CacheId], [Name]));";

    /**
     * Runs only after insertData has read every old table; Resources and Sessions are gone
     * afterwards, with Caches and Agents holding their rows.
     */
    private final String[] DROP_ARRAY = {
            "drop table [Resources];",
            "drop table [Sessions];",
            "drop table [Registrations];",
            "drop table [Responses];",
            "drop table [Tables];"
    };

    /**
     * Each rename needs its target name free, so these statements run after DROP_ARRAY has removed
     * the old tables of the same names.
     */
    private final String[] ALTER_ARRAY = {
            "alter table [Registrations_new] rename to [Registrations];",
            "alter table [Responses_new] rename to [Responses];",
            "alter table [Tables_new] rename to [Tables];"
    };

    /**
     * ifnull replaces a null user name so that the copied row passes the NOT NULL rule on
     * Agents.UserName.
     */
    private final String SESSION_SELECT = "select [Id], ifnull([UserName], ''), [BaseUrl] from [Sessions];";
    private final String RESOURCE_SELECT = "select [Id], [SessionId], [Name], [Url], [DataFile], [DataType], [AuthType], [AuthUser], [AuthPass] from [Resources];";
    private final String REGISTRATION_SELECT = "select [Id], [ResourceId], [Registree], [Poll] from [Registrations];";
    /**
     * The old LastModifiedDateStr column feeds the new LastModifiedDate. No Details column is
     * read, so migrated responses start with no details.
     */
    private final String RESPONSE_SELECT = "select [Id], [ResourceId], [Date], [SyncDate], [LastModifiedDateStr], [Status] from [Responses];";
    private final String TABLES_SELECT = "select [Id], [ResourceId], [Name] from [Tables];";

    @Override
    public void Up(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_AGENTS);
        db.execSQL(CREATE_CACHES);
        db.execSQL(CREATE_REGISTRATIONS_NEW);
        db.execSQL(CREATE_RESPONSES_NEW);
        db.execSQL(CREATE_TABLES_NEW);
        // The copy must come before the drops: once DROP_ARRAY runs, the source tables no longer
        // exist.
        insertData(db);
        for (String item: DROP_ARRAY) {
            db.execSQL(item);
        }
        for (String item: ALTER_ARRAY) {
            db.execSQL(item);
        }
    }

    /**
     * Copies the five old tables in turn, reusing one cursor variable, into Agents, Caches and the
     * three *_new tables. Each column is moved by its position in the matching SELECT, so the
     * select lists and the get indexes below must stay in step.
     */
    private void insertData(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(SESSION_SELECT, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues listValues = new ContentValues();
                // An explicit Id keeps the old session Id, so the cache rows copied next still
                // find their agent through AgentId.
                listValues.put("Id", cursor.getInt(0));
                listValues.put("UserName", cursor.getString(1));
                listValues.put("BaseUrl", cursor.getString(2));
                db.insert("Agents", null, listValues);
            } while (cursor.moveToNext());
        }
        // Closed before the variable is reassigned to the next query's cursor.
        cursor.close();
        cursor = db.rawQuery(RESOURCE_SELECT, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues listValues = new ContentValues();
                listValues.put("Id", cursor.getInt(0));
                // The old SessionId is stored unchanged as AgentId, which is valid because agent
                // Ids were kept.
                listValues.put("AgentId", cursor.getInt(1));
                listValues.put("Name", cursor.getString(2));
                listValues.put("Url", cursor.getString(3));
                listValues.put("DataFile", cursor.getString(4));
                listValues.put("DataType", cursor.getInt(5));
                listValues.put("AuthType", cursor.getInt(6));
                listValues.put("AuthUser", cursor.getString(7));
                listValues.put("AuthPass", cursor.getString(8));
                db.insert("Caches", null, listValues);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = db.rawQuery(REGISTRATION_SELECT, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues listValues = new ContentValues();
                listValues.put("Id", cursor.getInt(0));
                // ResourceId is carried over as CacheId; this works because cache Ids equal the
                // old resource Ids.
                listValues.put("CacheId", cursor.getInt(1));
                listValues.put("Registree", cursor.getString(2));
                listValues.put("Poll", cursor.getInt(3));
                db.insert("Registrations_new", null, listValues);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = db.rawQuery(RESPONSE_SELECT, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues listValues = new ContentValues();
                listValues.put("Id", cursor.getInt(0));
                listValues.put("CacheId", cursor.getInt(1));
                listValues.put("Date", cursor.getString(2));
                listValues.put("SyncDate", cursor.getString(3));
                listValues.put("LastModifiedDate", cursor.getString(4));
                listValues.put("Status", cursor.getInt(5));
                db.insert("Responses_new", null, listValues);
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = db.rawQuery(TABLES_SELECT, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues listValues = new ContentValues();
                listValues.put("Id", cursor.getInt(0));
                listValues.put("CacheId", cursor.getInt(1));
                listValues.put("Name", cursor.getString(2));
                db.insert("Tables_new", null, listValues);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();

    }
}
