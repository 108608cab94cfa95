package com.lanvalix.miapp.datareplication.clientapi.interfaces;

/**
 * Passed to IDataCache.sync; it also receives failures, so check getStatus().IsError() before
 * using the result.
 */
public interface IDataResponseCallback {
    /**
     * the callback called on completion of an asynchronous request for cache object of the MEA data
     * library
     * 
     * @param response
     *            the object returned representing the results of processing the request
     */
    public void onResponseProcessed(IDataResponse response);
}
