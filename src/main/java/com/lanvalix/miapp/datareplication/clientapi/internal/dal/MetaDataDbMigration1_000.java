/*
 * Creates the starting metadata schema as migration version 1.0. Up runs the five create
 * statements in order: Resources, then Registrations and Responses that reference a resource, then
 * Tables per resource and Columns per table. Each referencing table is therefore created after the
 * table it references. Version 1.0 is above the 0.0 recorded at tracking setup, so a new database
 * runs this migration.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

/**
 * This class defines the first version of the metadata database.
 */
public class MetaDataDbMigration1_000 implements IDbMigration
{
    /**
     * DatabaseVersionManager compares this with the recorded version to decide whether Up runs.
     */
    private double VERSION = 1.0;
    private final String RESOURCE_CREATE =
            "create table Resources (" +
            "    Id INTEGER PRIMARY KEY," +
            "    Url TEXT UNIQUE NOT NULL," +
            "    DataFile TEXT UNIQUE," +
            "    DataType INTEGER NOT NULL" +
            ");";
    /**
     * The unique constraint lets a registree register for a given resource at most once.
     */
    private final String REGISTRATION_CREATE =
            "create table Registrations (" +
            "    Id INTEGER PRIMARY KEY," +
            "    ResourceId INTEGER NOT NULL REFERENCES Resources(Id)," +
            "    Registree TEXT NOT NULL," +
            "    Poll INTEGER," +
            "    constraint UQ_Registrations_ResourceId_Registree unique (ResourceId, Registree)" +
            ");";
    private final String RESPONSES_CREATE =
            "create table Responses (" +
            "    Id INTEGER PRIMARY KEY," +
            "    ResourceId INTEGER NOT NULL REFERENCES Resources(Id)," +
            "    Date TEXT NOT NULL," +
            "    HttpCodeLong INTEGER NOT NULL," +
            "    LastModifiedDateStr TEXT," +
            "    ContentLength INTEGER," +
            "    ReceivedLength INTEGER," +
            "    ContentType TEXT," +
            "    Content TEXT," +
            "    SyncDate TEXT," +
            "    SyncFromDateStr TEXT," +
            "    FromRow INTEGER," +
            "    UsableLength INTEGER,"+
            "    ToRow INTEGER," +
            "    Status INTEGER NOT NULL" +
            ");";
    /**
     * Table names are unique only within one resource.
     */
    private String TABLES_CREATE =
            "create table Tables (" +
            "    Id INTEGER PRIMARY KEY," +
            "    ResourceId INTEGER NOT NULL REFERENCES Resources(Id)," +
            "    Name TEXT NOT NULL," +
            "    constraint UQ_Tables_ResourceId_Name unique (ResourceId, Name)" +
            ");";
    /**
     * Column names are unique within a table; Key holds a flag as an integer, which DBColumnDAL
     * reads as true only when it is 1.
     */
    private String COLUMNS_CREATE =
            "create table Columns (" +
            "    Id INTEGER PRIMARY KEY," +
            "    TableId INTEGER NOT NULL REFERENCES Tables(Id)," +
            "    Name TEXT NOT NULL," +
            "    Type INTEGER NOT NULL," +
            "    Key INTEGER NOT NULL," +
            "    constraint UQ_Columns_TableId_Name unique (TableId, Name)" +
            ");";

    @Override
    public double getVersion()
    {
        return this.VERSION;
    }

    @Override
    public void Up(SQLiteDatabase db) throws SQLException
    {
        db.execSQL(RESOURCE_CREATE);
        db.execSQL(REGISTRATION_CREATE);
        db.execSQL(RESPONSES_CREATE);
        db.execSQL(TABLES_CREATE);
        db.execSQL(COLUMNS_CREATE);
    }
}
