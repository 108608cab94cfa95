package com.lanvalix.miapp.datareplication.clientapi.interfaces;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;

import java.util.Date;

/**
 * Interface for the response sent from the library after poorcessing a request for a cache object
 * 
 * 
 */
public interface IDataResponse {

    /**
     * get the last time that the response details was updated (generated or fetched from cache).
     * 
     * @return
     */
    public Date getDate();

    /**
     * get the time that the request was made (can be before or after this final response is
     * generated).
     * 
     * @return
     */
    public Date getSyncDate();

    /**
     * get the last modified date of the response
     * 
     * @return
     */
    public Date getLastModifiedDate();

    /**
     * get the status of the response
     * 
     * @return
     */
    public ResponseStatus getStatus();

    /**
     * get the status details describing the status further expecially in case if error
     * 
     * @return
     */
    public String getDetails();
}
