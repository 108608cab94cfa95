package com.lanvalix.miapp.datareplication.clientapi.interfaces;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;

import java.util.List;
import java.util.Map;

/**
 * Interface for the root object that contains the data cache features related to one MEA user
 * 
 */
public interface IDataAgent {

    /**
     * get the user this object represents
     * 
     * @return user of this cache agent object
     */
    public String getUser();

    /**
     * get the root base URL sent for this user to the MEM service
     * 
     * @return the MEM base URL
     */
    public String getBaseUrl();

    /**
     * sets the authentication token to send along in requests to the MEM service associated to the
     * underlying user.
     * 
     * @param token
     */
    public void setMEMAuthToken(String token);

    /**
     * get a registered cache for this user
     * 
     * @param region
     * @return
     */
    public IDataCache getCache(String region);

    /**
     * get all registered caches for this user
     * 
     * @return
     */
    public List<IDataCache> getCaches();

    /**
     * register for reference data.
     * 
     * @param name
     *            - name assigned to the object
     * @param url
     *            - cache proxy url (may specify * wildcards) a null value will bind to the same API
     *            resource as the cache name
     * @param poll
     *            - the amount of minutes to wait before polling for updates (0 means no polling)
     * @param type
     * @param options
     *            - option for the registration
     */
    public void register(String name, String url, long poll, DataType type, Map<String, Object> options);

    /**
     * removes the cache associated to the given API resource
     * 
     * @param region
     */
    public void deregister(String region);

    /**
     * removes the given registree param from the specified cache
     * 
     * @param region
     * @param registree
     */
    public void deregister(String region, String registree);

    /**
     * release any active connections to cache specific databases etc. Once this method is called
     * the object can no longer be used
     */
    public void destroy();

    /**
     * release any active connections to other Agent databases etc and leave this one in an
     * intialized state but having inactivated any pending requests to sync, update or purge any
     * cache related objects. This e.g. should be called on application source user change where 
     * there could be more than one different users represented in a session
     * 
     * Once this method is called it is safe to operate with this Agent.
     */
    public void destroyAllOtherAgents();
}
