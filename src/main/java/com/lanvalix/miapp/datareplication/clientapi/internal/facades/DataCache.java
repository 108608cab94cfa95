/*
 * Wraps one Cache model for callers and gives access to its replicated data. Getters read the
 * Cache object captured when DataAgent built the wrapper. sync hands that cache and the shared
 * auth context to Requestor; database caches open through DBMS, and file or JSON caches are read
 * from the path CacheFileManager resolves for the data file.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.facades;

import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataResponseCallback;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IRegistration;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DBMS;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.AmbientAuthContext;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Registration;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheFileManager;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.Requestor;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataCache implements IDataCache {
    /**
     * The object read when the wrapper was built; the getters reflect its state at that time
     * unless code holding the same object changes it.
     */
    private final Cache cache;

    private final DBMS dbms;
    private final Requestor requestor;
    private final CacheFileManager fileManager;
    private final AmbientAuthContext ambientAuthContext;

    public DataCache(Cache cache, DBMS dbms, Requestor requestor, CacheFileManager fileManager, AmbientAuthContext ambientAuthContext) {
        this.cache = cache;
        this.dbms = dbms;
        this.requestor = requestor;
        this.fileManager = fileManager;
        this.ambientAuthContext = ambientAuthContext;
    }

    @Override
    public String getName() {
        return cache.getName();
    }

    @Override
    public String getUrl() {
        return cache.getUrl();
    }

    @Override
    public DataType getType() {
        return cache.getType();
    }

    @Override
    public Date getLastSyncDate() {
        return cache.getLastSyncDate();
    }

    @Override
    public Date getLastModifiedDate() {
        return cache.getLastModifiedDate();
    }

    @Override
    public Response getLastResponse() {
        return cache.getLastResponse();
    }

    @Override
    public List<Response> getResponses() {
        return cache.getResponses();
    }

    @Override
    public List<IRegistration> getRegistrations() {
        List<IRegistration> ret = new ArrayList<IRegistration>();

        for(Registration reg : cache.getRegistrations()){
            ret.add(reg);
        }

        return ret;
    }

    @Override
    public void sync(IDataResponseCallback callback) {
        requestor.performRequest(cache, ambientAuthContext, callback);
    }

    @Override
    public SQLiteDatabase getDbConnection() {
        if(getType() != DataType.Database){
            throw new IllegalStateException("Resource must be a database resource");
        }

        return dbms.getSQLiteConnectionForFile(cache.getDataFile(), true);
    }

    @Override
    public Reader getFile() {
        if(getType() != DataType.File && getType() != DataType.Json){
            throw new IllegalStateException("Resource must be a file or JSON resource");
        }

        Reader reader = null;

        try {
            reader = new FileReader(getCachePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return reader;
    }

    @Override
    public String getCachePath() {
        return fileManager.getAbsolutePath(cache.getDataFile());
    }
}
