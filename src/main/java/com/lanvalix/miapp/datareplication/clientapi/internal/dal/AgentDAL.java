package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.Agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for the agent table
 * 
 */
public class AgentDAL {
    private final String TABLE_NAME = "Agents";
    private final String COLUMN_ID = "Id";
    private final String COLUMN_USERNAME = "UserName";
    private final String COLUMN_BASEURL = "BaseUrl";

    private SQLiteDatabase db;

    /**
     * Constructor of Agent DAL pass SQLiteDatabase connection to the open MetaDataDb
     * 
     * @param database
     */
    public AgentDAL(SQLiteDatabase database) {
        db = database;
    }

    /**
     * @param id
     * @return the Agent with the given id or null if none are found
     */
    public Agent readForId(long id) {
        List<Agent> result = readWithFilter(COLUMN_ID + "=?", new String[] { String.valueOf(id) });

        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * @param user
     * @return the Agent with the given user or null if none are found
     */
    public Agent readForUser(String user) {
        // user must not be null, since Android rejects null selection arguments. If several rows
        // share the name, the first one SQLite returns wins; no ORDER BY fixes which.
        List<Agent> result = readWithFilter(COLUMN_USERNAME + "=?", new String[] { user });

        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * @return The list of all agents in the MetaData database
     */
    public List<Agent> readAll() {
        return readWithFilter(null, null);
    }

    /**
     * Adds the given agent model to the database, the model is updated to have the generated id of
     * the write
     * 
     * @param agent
     */
    public void create(Agent agent) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, agent.getUser());
        values.put(COLUMN_BASEURL, agent.getBaseUrl());
        // insert returns -1 on failure, so the agent's id becomes -1 instead of an exception being
        // thrown.
        agent.setId(db.insert(TABLE_NAME, null, values));
    }

    /**
     * Updates the given model
     * 
     * @param agent
     */
    public void update(Agent agent) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, agent.getUser());
        values.put(COLUMN_BASEURL, agent.getBaseUrl());
        // Matches on Id and overwrites both UserName and BaseUrl; the id must come from create or
        // a read.
        db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[] { String.valueOf(agent.getId()) });
    }

    /**
     * Delete the given agent
     * 
     * @param agent
     */
    public void delete(Agent agent) {
        // delete the row in the database
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { String.valueOf(agent.getId()) });
    }

    /**
     * Common private method to read and map rows from the database
     * 
     * @param selection
     * @param selectionArgs
     * @return
     */
    private List<Agent> readWithFilter(String selection, String[] selectionArgs) {
        // The filter is applied only when both selection and args are given; either one null reads
        // every row. The query is distinct, but Id is selected, so no rows collapse.
        Cursor cursor = null;
        List<Agent> result = new ArrayList<Agent>();
        // Set query
        if (selection != null && selectionArgs != null)
            cursor = db.query(true, TABLE_NAME, new String[] { COLUMN_ID, COLUMN_USERNAME, COLUMN_BASEURL }, selection, selectionArgs, null, null, null,
                    null, null);
        else
            cursor = db.query(true, TABLE_NAME, new String[] { COLUMN_ID, COLUMN_USERNAME, COLUMN_BASEURL }, null, null, null, null, null, null, null);

        // Match query results with object
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Agent agent = new Agent();
                // Indexes follow the projection order: 0 Id, 1 UserName, 2 BaseUrl.
                agent.setId(cursor.getLong(0));
                agent.setUser(cursor.getString(1));
                agent.setBaseUrl(cursor.getString(2));
                result.add(agent);
            } while (cursor.moveToNext());
        }
        // Close connection
        if (!cursor.isClosed())
            cursor.close();

        return result;
    }
}
