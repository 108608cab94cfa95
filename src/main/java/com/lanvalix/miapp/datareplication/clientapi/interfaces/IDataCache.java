package com.lanvalix.miapp.datareplication.clientapi.interfaces;

import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;

import java.io.Reader;
import java.util.Date;
import java.util.List;

/**
 * One registered cache of an agent, as returned by IDataAgent.getCache and getCaches. The metadata
 * getters describe the cache, while getFile or getDbConnection expose its content, depending on
 * getType.
 */
public interface IDataCache {
    /**
     * Name the cache was registered under through IDataAgent.register.
     */
    public String getName();

    public String getCachePath();

    /**
     * get the date of the last sync attempt for this cache
     * 
     * @return
     */
    public Date getLastSyncDate();

    /**
     * get the date when this cache was last persisted
     * 
     * @return
     */
    public Date getLastModifiedDate();

    /**
     * get the underlying cache type of the data. This can be any of the values listed in the
     * DataType enum
     * 
     * @return
     */
    public DataType getType();

    /**
     * get the underlying request URL associated to this cache
     * 
     * @return
     */
    public String getUrl();

    /**
     * get the last response done on this cache object
     * 
     * @return
     */
    public Response getLastResponse();

    /**
     * get the list of all responses ever received for this object sorted by descending
     * response.getDate()
     * 
     * @return
     */
    public List<Response> getResponses();

    /**
     * to show if there are any registrations to this cache object, is how caches are distinguished
     * from other types of registrations with the MEAData library
     * 
     * @return the list of all registrations for this cache object or an empty list if there is no
     *         registrations
     */
    public List<IRegistration> getRegistrations();

    /**
     * read the contents of the file, ensure to call close on the result
     * 
     * @return
     */
    public Reader getFile();

    /**
     * get a readonly SQLiteDatabase connection to the underbing cache database or null if the cache
     * type does not support database format; this connection should not be closed as it is shared
     * with other operations
     * 
     * @return
     */
    public SQLiteDatabase getDbConnection();

    /**
     * sends a request to update the underlying cache representation from the server.
     * 
     * @param callback
     *            The callback that handles the response
     */
    public void sync(IDataResponseCallback callback);
}
