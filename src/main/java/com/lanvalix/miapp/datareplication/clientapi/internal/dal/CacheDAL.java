/*
 * Reads and writes rows of the Caches table through a shared SQLiteDatabase and assembles complete
 * Cache models from them. Writes map the model's fields and store the data and auth types as their
 * integer codes. Reads run one raw select over the ten cache columns and give each cache its agent
 * from the agent DAL. They then hand the same selection to the registration, response and table
 * DALs and attach the returned rows to the matching caches by cache id. The public read methods
 * only build where clauses and delegate to readWithFilter.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.enums.AuthType;
import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Agent;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbTable;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Registration;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access object for the cache table
 * 
 */
public class CacheDAL
{
    private final String    COLUMN_ID                  = "Id";
    private final String    COLUMN_AGENTID             = "AgentId";
    private final String    COLUMN_NAME                = "Name";
    private final String    COLUMN_URL                 = "Url";
    private final String    COLUMN_DATATYPE            = "DataType";
    private final String    COLUMN_DATAFILE            = "DataFile";
    private final String    COLUMN_AUTHTYPE            = "AuthType";
    private final String    COLUMN_AUTHUSER            = "AuthUser";
    private final String    COLUMN_AUTHPASS            = "AuthPass";
    private final String    COLUMN_ENCRYPTED_PASS      = "AuthEncryptedPass";
                                                       
    private final String    TABLE_NAME                 = "Caches";

    /**
     * Column order here fixes the cursor indexes 0 to 9 used in readWithFilter, so adding or
     * reordering columns means updating those getters. The string ends with a space so a selection
     * beginning with "where" can be appended directly.
     */
    private final String    CACHE_SELECT               = "select "                        +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_ID                       + ", " +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_AGENTID                  + ", " +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_NAME                     + "," +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_URL                      + ", " +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_DATATYPE                 + ", " +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_DATAFILE                 + "," +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_AUTHTYPE                 + ", " +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_AUTHUSER                 + ", " +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_AUTHPASS                 + ", " +
                                                           TABLE_NAME                      + "." +
                                                           COLUMN_ENCRYPTED_PASS           + " from " +
                                                           TABLE_NAME + " ";
                                                       
    private SQLiteDatabase  db;
    private RegistrationDAL registrationDAL;
    private ResponseDAL     responseDAL;
    private AgentDAL        agentDAL;
    private DbTableDAL      dbTableDAL;
  
    /**
     * Constructor of Cache DAL pass SQLiteDatabase connection to the open MetaDataDb
     * 
     * @param database
     */
    public CacheDAL(SQLiteDatabase database, RegistrationDAL registrationdal, ResponseDAL responsedal, AgentDAL agentdal, DbTableDAL tabledal)
    {
        // The sibling DALs are used only on the read path, to attach agents, registrations,
        // responses and tables.
        db = database;
        registrationDAL = registrationdal;
        responseDAL = responsedal;
        agentDAL = agentdal;
        dbTableDAL = tabledal;
    }
    
    /**
     * Adds the given cache model to the database, the model is updated to have the generated id of the write
     * 
     * @param cache
     */
    public void create(Cache cache) {
        // Type and auth type must be non-null because their codes are stored;
        // SQLiteDatabase.insert returns -1 on failure, and that value then becomes the model's id.
        ContentValues values = new ContentValues();
        values.put(COLUMN_AGENTID, cache.getAgentId());
        values.put(COLUMN_NAME, cache.getName());
        values.put(COLUMN_URL, cache.getUrl());
        values.put(COLUMN_DATATYPE, cache.getType().getCode());
        values.put(COLUMN_DATAFILE, cache.getDataFile());
        values.put(COLUMN_AUTHTYPE, cache.getAuthType().getCode());
        values.put(COLUMN_AUTHUSER, cache.getAuthUser());
        values.put(COLUMN_AUTHPASS, cache.getAuthPass());
        values.put(COLUMN_ENCRYPTED_PASS, cache.getAuthEncryptedPass());
        cache.setId(db.insert(TABLE_NAME, null, values));
    }

    /**
     * Updates the given model
     * 
     * @param cache
     */
    public void update(Cache cache) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_AGENTID, cache.getAgentId());
        values.put(COLUMN_NAME, cache.getName());
        values.put(COLUMN_URL, cache.getUrl());
        values.put(COLUMN_DATATYPE, cache.getType().getCode());
        values.put(COLUMN_DATAFILE, cache.getDataFile());
        values.put(COLUMN_AUTHTYPE, cache.getAuthType().getCode());
        values.put(COLUMN_AUTHUSER, cache.getAuthUser());
        values.put(COLUMN_AUTHPASS, cache.getAuthPass());
        values.put(COLUMN_ENCRYPTED_PASS, cache.getAuthEncryptedPass());
        // Rewrites every column of the row with a matching id, so the model must carry the id set
        // by create or a read; an unmatched id updates nothing.
        db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[] { String.valueOf(cache.getId()) });
    }   

    /**
     * Delete the given cache
     * 
     * @param cache
     */
    public void delete(Cache cache) {
        // delete the row in the database
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { String.valueOf(cache.getId()) });
    }

    /**
     * @return The list of all caches in the MetaData database
     */
    @SuppressLint("UseSparseArrays")
    public List<Cache> readAll(){
        // readWithFilter already gave each row its own Agent object; this loop replaces them so
        // caches with the same agent id share one instance. For agent ids 5, 5 and 7 it calls
        // readForId twice, while an id whose lookup returned null is read again at each
        // occurrence.
        List<Cache> allCaches = readWithFilter(null, null);
        
        //read agents in one pass for all caches
        Map<Long, Agent> agentsMap = new HashMap<Long, Agent>();
        for (Cache cache : allCaches) {
            Agent agent = null;
            long agentId = cache.getAgentId();
            
            if(agentsMap.containsKey(agentId)) {
                agent = agentsMap.get(agentId);
            }
            
            if(agent == null) {
                agent = agentDAL.readForId(agentId);
                agentsMap.put(agentId, agent);
            }

            cache.setAgent(agent);
        }
      
        return allCaches;
    }
    
    /**
     * @param agent
     * @return the list of all caches for the given agent
     */
    public List<Cache> readAllForAgent(Agent agent) {
        // The filter must start with "where" and qualify the column with the table name because it
        // is appended to CACHE_SELECT verbatim; an agent with no caches yields an empty list.
        List<Cache> allCaches = readWithFilter("where " + TABLE_NAME + "." + COLUMN_AGENTID + " = ?", new String[] { String.valueOf(agent.getId()) });
        
        return allCaches;
    }
    
    /**
     * @param name
     * @param agent
     * @return The cache for the given name or null if none was found
     */
    public Cache readWithName(String name, Agent agent){
        List<Cache> result = readWithFilter("where " + TABLE_NAME + "." + COLUMN_AGENTID + " = ? and " + TABLE_NAME + "." + COLUMN_NAME + " = ?", 
                                            new String[] { String.valueOf(agent.getId()), name });
        
        // If one agent has several caches with this name, which one comes first is not defined,
        // because results come from HashMap values.
        return result.size() > 0 ? result.get(0) : null;
    }
    

    /**     
     * Common private method to read and map rows from the database
     * 
     * @param selection
     * @param selectionArgs
     * @return
     */
    @SuppressLint("UseSparseArrays") 
    private List<Cache> readWithFilter(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        Map<Long, Cache> cacheDictionary = new HashMap<Long, Cache>();
        List<Cache> result = new ArrayList<Cache>();

        // The filter applies only when both selection and arguments are non-null; otherwise every
        // cache row is read.
        if(selection != null && selectionArgs != null) {
            cursor = db.rawQuery(CACHE_SELECT + selection, selectionArgs);
        } else {
            cursor = db.rawQuery(CACHE_SELECT, null);
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Cache cache = new Cache();
                cache.setId(cursor.getLong(0));
                // Runs one agent query per row; the agent id is also stored by itself, so it is
                // kept even when the lookup finds no agent.
                cache.setAgent(this.agentDAL.readForId(cursor.getLong(1)));
                cache.setAgentId(cursor.getLong(1));
                cache.setName(cursor.getString(2));
                cache.setUrl(cursor.getString(3));
                // AuthType.fromCode returns null for any stored code other than 0, 100 or 999, so
                // such a row loads with a null auth type.
                cache.setType(DataType.fromCode(cursor.getInt(4)));
                cache.setDataFile(cursor.getString(5));
                cache.setAuthType(AuthType.fromCode(cursor.getInt(6)));
                cache.setAuthUser(cursor.getString(7));
                cache.setAuthPass(cursor.getString(8));
                cache.setAuthEncryptedPass(cursor.getString(9));
                
                Long id = cache.getId();
                // For a duplicate id, the first row read is kept; the dictionary also lets the
                // child rows below find their cache by id.
                if(!cacheDictionary.containsKey(id))
                    cacheDictionary.put(id, cache);
            } while (cursor.moveToNext());

            // The cache cursor is closed before the child DALs run their own queries.
            if (!cursor.isClosed())
                cursor.close();

            //Load registrations for each cache
            List<Registration> registrations = registrationDAL.readWithFilter(selection, selectionArgs);
            // The same selection and arguments are passed unchanged to the registration DAL;
            // registrations whose cache id matches no loaded cache are ignored.
            for (Registration registration : registrations ) {
                Long cacheid = registration.getCacheId();
                if(cacheDictionary.containsKey(cacheid))
                    cacheDictionary.get(cacheid).getRegistrations().add(registration);
            }
            
            //Load responses for each cache
            List<Response> responses = responseDAL.readWithFilter(selection, selectionArgs);
            // Responses are appended in the order the response DAL returns them; nothing here
            // sorts them.
            for (Response response : responses) {
                Long cacheid = response.getCacheId();
                if(cacheDictionary.containsKey(cacheid))
                    cacheDictionary.get(cacheid).getResponses().add(response);
            }
            
            //Load tables for each cache
            List<DbTable> tables = dbTableDAL.readWithFilter(selection, selectionArgs);
            // Tables follow the same matching rule, so a returned table whose cache id was not
            // loaded is dropped.
            for (DbTable dbTable : tables) {
                Long cacheid = dbTable.getCacheId();
                if(cacheDictionary.containsKey(cacheid))
                    cacheDictionary.get(cacheid).getTables().add(dbTable);
            }
        } else if (cursor != null) {
            // With no rows, the cursor is closed and no child queries run, so the result is empty.
            cursor.close();
        }

        // The order of the returned list follows HashMap iteration, not the query order.
        result.addAll(cacheDictionary.values());
        
        return result;
    }

}
