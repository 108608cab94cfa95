/*
 * Keeps one user's agent record and that agent's named caches in the metadata database, and
 * returns DataCache wrappers over them. initAgent must run first, because every other method reads
 * the agent field it loads or creates. register creates or updates a cache and one registration
 * per registree; deregister removes a registration and tears the whole cache down once none
 * remain. Every DataCache handed out gets this object's one AmbientAuthContext, so a token set
 * here later is seen by wrappers already returned. destroyAgent also drops the user's entry from
 * the cachedAgents map passed in by the constructor.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.facades;

import android.net.Uri;

import com.lanvalix.miapp.datareplication.clientapi.RegistrationOptions;
import com.lanvalix.miapp.datareplication.clientapi.enums.AuthType;
import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DBMS;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IRequestAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Agent;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.AmbientAuthContext;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbColumn;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbTable;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Registration;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheFileManager;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.Requestor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataAgent implements IDataAgent {
    /**
     * The registree that register uses when options give none, so that deregister(name) finds
     * registrations made without a "registree" option.
     */
    private final String DEFAULT_REGISTREE = "";

    private final DBMS dbms;
    private final MetaDataDb db;
    private final IRequestAuthenticator[] authenticators;
    private final Requestor requestor;
    private final CacheFileManager fileManager;
    private final AmbientAuthContext ambientAuthContext;
    /**
     * Shared map keyed by user name; destroyAgent removes the entry whose key equals
     * agent.getUser().
     */
    private final Map<String,DataAgent> cachedAgents;

    /**
     * Null until initAgent runs; the other methods dereference it.
     */
    private Agent agent;

    public DataAgent(MetaDataDb db, DBMS dbms, IRequestAuthenticator[] authenticators, Requestor requestor,
                     CacheFileManager fileManager, Map<String,DataAgent> cachedAgents) {
        this.db = db;
        this.dbms = dbms;
        this.authenticators = authenticators;
        this.requestor = requestor;
        this.fileManager = fileManager;
        this.cachedAgents = cachedAgents;
        // One context per DataAgent, passed by reference to every DataCache it creates.
        this.ambientAuthContext = new AmbientAuthContext();
    }

    /**
     * Loads the stored agent for the user or builds a new one, and checks the options against it.
     * Nothing is written if validation throws. A new agent gets one create call that already
     * carries the base URL; an existing one is updated only when its base URL changed.
     */
    public void initAgent(String user, Map<String,Object> options){
        agent = db.getAgentDAL().readForUser(user);
        boolean create = agent == null;
        boolean update = false;

        if(create) {
            agent = new Agent();
            agent.setUser(user);
        }

        if(options != null){
            String baseUrl = (String) options.get(RegistrationOptions.BaseUrl);

            if(baseUrl != null && !baseUrl.equals(agent.getBaseUrl())) {
                try {
                    URI u = new URI(baseUrl);

                    if(!u.isAbsolute()){
                        throw new IllegalArgumentException("baseUrl \"" + baseUrl + "\" is not an absolute url.");
                    }
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException("baseUrl \"" + baseUrl + "\" is not a valid url.");
                }

                agent.setBaseUrl(baseUrl);
                update = true;
            }

            String memToken = (String) options.get(RegistrationOptions.AuthMEMToken);

            // An empty or missing token leaves any token already in the context as it is.
            if(memToken != null && memToken.length() > 0){
                ambientAuthContext.setMEMAuthToken(memToken);
            }
        }

        if(create){
            db.getAgentDAL().create(agent);
        }
        else if(update){
            db.getAgentDAL().update(agent);
        }
    }

    @Override
    public String getUser() {
        return agent.getUser();
    }

    @Override
    public String getBaseUrl() {
        return agent.getBaseUrl();
    }

    @Override
    public void setMEMAuthToken(String authToken) { ambientAuthContext.setMEMAuthToken(authToken); }

    @Override
    public void register(String name, String url, long poll, DataType dataType, Map<String, Object> options) {
        if(name == null) throw new IllegalArgumentException("name is required");
        if(url == null) throw new IllegalArgumentException("url is required");
        if(dataType == null) throw new IllegalArgumentException("type is required");

        // With a base URL, url may be relative; resolve only checks that it can be combined with
        // the base, and the url stored below is still the one given. A base URL that fails to
        // parse is reported as an illegal state, since initAgent accepts only valid ones.
        if(agent.getBaseUrl() != null) {
            try {
                URI baseUri = new URI(agent.getBaseUrl());

                baseUri.resolve(url);
            }
            catch(IllegalArgumentException ex) {
                throw new IllegalArgumentException("url \"" + url + "\" is not a valid url.");
            } catch (URISyntaxException ex){
                throw new IllegalStateException("agent unexpectedly has an invalid baseUrl \"" + agent.getBaseUrl() + "\"");
            }
        }
        else {
            // Without a base URL the url must be absolute on its own.
            try {
                URI uri = new URI(url);

                if(!uri.isAbsolute()){
                    throw new IllegalArgumentException("url \"" + url + "\" is not an absolute url.");
                }
            }
            catch(URISyntaxException ex) {
                throw new IllegalArgumentException("url \"" + url + "\" is not a valid url.");
            }
        }

        String registree = DEFAULT_REGISTREE;

        if(options != null && options.containsKey(RegistrationOptions.Registree)){
            Object o = options.get(RegistrationOptions.Registree);

            // String is final, so this equals an instanceof check for non-null values.
            if(o.getClass() != String.class){
                throw new IllegalArgumentException("registree must be a String");
            }

            registree = (String) o;
        }

        Registration registration = null;
        boolean createCache = false;

        // Cache names are looked up per agent. An existing cache keeps its data file, and its type
        // cannot change.
        Cache cache = db.getCacheDAL().readWithName(name, agent);

        if(cache == null){
            createCache = true;

            cache = new Cache();
            cache.setAgent(agent);
            cache.setName(name);
            cache.setType(dataType);
            cache.setDataFile(fileManager.createCacheFile(dataType));
            cache.setAuthType(AuthType.None);
        }
        else {
            if(cache.getType() != dataType){
                throw new IllegalArgumentException("Cannot change cache type");
            }
        }

        // Set on every call, so the url of the latest registration wins for every registree
        // sharing the cache.
        cache.setUrl(url);

        if(options != null){
            // Auth changes only when the option is present. None clears stored credentials; any
            // other type lets the first authenticator whose canHandle accepts the cache store
            // credentials from the options, and if none accepts, none are stored.
            Object o = options.get(RegistrationOptions.AuthType);

            if(o != null) {
                if (o.getClass() == AuthType.class) {
                    cache.setAuthType((AuthType) o);

                    if(AuthType.None != cache.getAuthType()){
                        for (IRequestAuthenticator authenticator : authenticators) {
                            if(authenticator.canHandle(cache)){
                                authenticator.storeCredentials(cache, options);
                                break;
                            }
                        }
                    }
                    else{
                        cache.setAuthUser(null);
                        cache.setAuthPass(null);
                        cache.setAuthEncryptedPass(null);
                    }
                } else {
                    throw new IllegalArgumentException("authType must be an AuthType instance");
                }
            }

            o = options.get(RegistrationOptions.Query);

            // Query entries are appended to the url set above, using toString on keys and values.
            // Example: url "items" with {"page": 2} becomes "items?page=2".
            if(o != null) {
                if(o instanceof Map) {
                    Map<?,?> map = (Map) o;

                    // Append each query entry to the registered url as a query parameter
                    Uri.Builder builder = Uri.parse(url).buildUpon();

                    for(Map.Entry<?,?> entry : map.entrySet()){
                        builder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
                    }

                    cache.setUrl(builder.toString());
                }
                else {
                        throw new IllegalArgumentException("Query must be a Map instance");
                }
            }
        }

        // The cache is written before its registrations are touched; a new Registration takes
        // cache.getId() below.
        if(createCache) {
            db.getCacheDAL().create(cache);
        }
        else {
            db.getCacheDAL().update(cache);
        }

        // Registrees match case-insensitively, so "App" and "app" share one registration. The poll
        // is written only when it changed. The loop does not stop early, so with several matches
        // the last one is kept.
        for(Registration reg : cache.getRegistrations()){
            if(reg.getRegistree().equalsIgnoreCase(registree)){
                if(poll != reg.getPoll()){
                    reg.setPoll(poll);
                    db.getRegistrationDAL().update(reg);
                }

                registration = reg;
            }
        }

        if(registration == null) {
            registration = new Registration();
            registration.setCacheId(cache.getId());
            registration.setRegistree(registree);
            registration.setPoll(poll);
            db.getRegistrationDAL().create(registration);
        }
    }

    @Override
    public void deregister(String name) {
        deregister(name, DEFAULT_REGISTREE);
    }

    @Override
    public void deregister(String name, String registree) {
        Cache cache = db.getCacheDAL().readWithName(name, agent);

        if(cache == null){
            return;
        }

        Registration registrationToRemove = null;

        for(Registration registration : cache.getRegistrations()){
            if(registration.getRegistree().equalsIgnoreCase(registree)){
                db.getRegistrationDAL().delete(registration);
                registrationToRemove = registration;
                break;
            }
        }

        if(registrationToRemove != null){
            // The in-memory list must shrink too, because the emptiness check below reads it.
            cache.getRegistrations().remove(registrationToRemove);
        }

        if(cache.getRegistrations().size() == 0){
            destroyCache(cache);
        }
    }

    @Override
    public IDataCache getCache(String name) {
        Cache cache = db.getCacheDAL().readWithName(name, agent);

        if(cache == null){
            return null;
        }

        return new DataCache(cache, dbms, requestor, fileManager, ambientAuthContext);
    }

    @Override
    public List<IDataCache> getCaches() {
        List<IDataCache> ret = new ArrayList<IDataCache>();

        for (Cache cache : db.getCacheDAL().readAllForAgent(agent)) {
            ret.add(new DataCache(cache, dbms, requestor, fileManager, ambientAuthContext));
        }

        return ret;
    }

    @Override
    public void destroy() {
        destroyAgent(agent);
    }

    @Override
    public void destroyAllOtherAgents(){
        for(Agent a : db.getAgentDAL().readAll()) {
            if(!a.getUser().equalsIgnoreCase(this.agent.getUser())) {
                destroyAgent(a);
            }
        }
    }

    /**
     * Every cache is destroyed before the agent row is deleted. The map lookup uses the exact user
     * string.
     */
    public void destroyAgent(Agent agent){
        for(Cache cache : db.getCacheDAL().readAllForAgent(agent)){
            destroyCache(cache);
        }

        db.getAgentDAL().delete(agent);

        if(cachedAgents.containsKey(agent.getUser())) {
            cachedAgents.remove(agent.getUser());
        }
    }

    /**
     * Deletes child rows before their owners: registrations, responses, each table's columns
     * before that table, then the cache row, and last the data file.
     */
    public void destroyCache(Cache cache){
        for(Registration registration : cache.getRegistrations()){
            db.getRegistrationDAL().delete(registration);
        }

        for(Response response : cache.getResponses()){
            db.getResponseDAL().delete(response);
        }

        for(DbTable table : cache.getTables()) {
            for(DbColumn column : table.getColumns()) {
                db.getDbColumnDAL().delete(column);
            }

            db.getDbTableDAL().delete(table);
        }

        db.getCacheDAL().delete(cache);
        fileManager.deleteCacheFile(cache.getDataFile());
    }
}
