/*
 * Builds compiled SQLite statements for a cache's local tables without running them; callers
 * execute and bind them. Column and key definitions come from each DbTable, with schema types
 * mapped to SQLite types through a shared lookup filled by the constructor. Table creation, row
 * upsert and row delete all derive from the same key columns, so the PRIMARY KEY used on create
 * matches the filter used on delete.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbColumn;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbTable;
import com.lanvalix.miapp.datareplication.clientapi.messages.enums.ColumnSchemaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates sql statements to execute against a sql database
 */
public class SqlCommandBuilder {

    /**
     * Static, so every instance shares it; each constructor call replaces it with a fresh map of
     * the same five entries. DATE and STRING are both stored as TEXT.
     */
    private static Map<ColumnSchemaType, String> columnTypes;

    public SqlCommandBuilder() {
        columnTypes = new HashMap<ColumnSchemaType, String>();
        columnTypes.put(ColumnSchemaType.BOOLEAN, "BOOL");
        columnTypes.put(ColumnSchemaType.DATE, "TEXT");
        columnTypes.put(ColumnSchemaType.FLOAT, "REAL");
        columnTypes.put(ColumnSchemaType.INTEGER, "INTEGER");
        columnTypes.put(ColumnSchemaType.STRING, "TEXT");
    }

    /**
     * Generates the create table statements, with primary keys, for the specified cache
     */
    public List<SQLiteStatement> initializeDatabaseForCache(Cache cache, SQLiteDatabase db) {
        List<SQLiteStatement> statements = new ArrayList<SQLiteStatement>();

        for(DbTable table : cache.getTables()) {
            StringBuilder createTable = new StringBuilder();

            // For a table Orders with key column id of type INTEGER and column note of type
            // STRING, the statement built is create table [Orders] with [id] INTEGER, [note] TEXT
            // and PRIMARY KEY ([id]), one item per line.
            createTable.append(String.format("create table [%s] (\n", table.getName()));

            List<DbColumn> columns = table.getColumns();
            for(DbColumn column : columns) {
                createTable.append(String.format("\t[%s] %s",
                        column.getName(), columnTypes.get(column.getType())));
                // A separator is written after every column but the last, found with equals, so
                // the key clause or closing newline follows directly.
                if(!column.equals(columns.get(columns.size() - 1))) {
                    createTable.append(",\n");
                }
            }

            List<String> keys = tableKeys(table);
            if(!keys.isEmpty()) {
                // Several key columns form one composite key, such as ([id], [region]).
                createTable.append(String.format(",\n\tPRIMARY KEY ([%s])\n", TextUtils.join("], [", keys)));
            } else {
                createTable.append("\n");
            }

            createTable.append(");");

            statements.add(db.compileStatement(createTable.toString()));
        }

        return statements;
    }

    public List<SQLiteStatement> clearDatabase(SQLiteDatabase db) {
        List<SQLiteStatement> statements = new ArrayList<SQLiteStatement>();

        // Lists every table except android_metadata, so running the returned drops leaves only
        // that table.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name <> 'android_metadata'", null);

        while(c.moveToNext()) {
            statements.add(db.compileStatement(String.format("drop table [%s];", c.getString(0))));
        }

        // The drop statements are only compiled, not run, so every listed table still exists when
        // this returns.
        if(!c.isClosed()) {
            c.close();
        }

        return statements;
    }

    /**
     * Placeholders follow getColumns order, one per column, so values must be bound in that order;
     * for columns id and note this gives "insert or replace into [T] ([id], [note]) values (?,
     * ?);". A row with an existing primary key is replaced.
     */
    public SQLiteStatement upsertRowForTable(DbTable table, SQLiteDatabase db) {
        List<String> questionMarks = new ArrayList<String>();

        List<DbColumn> columns = table.getColumns();
        List<String> columnNames = new ArrayList<String>();

        for(int i = 0; i < table.getColumns().size(); i++) {
            questionMarks.add("?");
        }

        for(DbColumn column : columns) {
            columnNames.add(column.getName());
        }


        return db.compileStatement(String.format(
                "insert or replace into [%s] ([%s]) values (%s);\n",
                table.getName(), TextUtils.join("], [", columnNames), TextUtils.join(", ", questionMarks)));
    }

    public SQLiteStatement deleteAllRowsForTable(DbTable table, SQLiteDatabase db) {
        // Removes rows only; the table and its schema stay.
        return db.compileStatement("delete from [" + table.getName() + "];");
    }

    /**
     * params is an output list. Key columns are appended in the order of their placeholders, so
     * the caller binds values from it in that order. A table without key columns, which
     * initializeDatabaseForCache allows, matches rows on every column.
     */
    public SQLiteStatement deleteRowForTable(DbTable table, List<DbColumn> params,
                                             SQLiteDatabase db) {
        List<String> filters = new ArrayList<String>();
        // For key columns id and region the filter is "[id] = ? and [region] = ?" and params
        // receives those two columns.
        boolean keyless = tableKeys(table).isEmpty();

        for(DbColumn column : table.getColumns()) {
            if(column.isKey() || keyless) {
                params.add(column);
                filters.add(String.format("[%s] = ?", column.getName()));
            }
        }

        return db.compileStatement(String.format("delete from [%s] where %s;\n",
                table.getName(), TextUtils.join(" and ", filters)));
    }

    /**
     * Names of key columns in column order; an empty list means the create statement has no
     * PRIMARY KEY clause.
     */
    private List<String> tableKeys(DbTable table) {
        List<String> keys = new ArrayList<String>();
        for(DbColumn column : table.getColumns()) {
            if(column.isKey()) {
                keys.add(column.getName());
            }
        }
        return keys;
    }
}
