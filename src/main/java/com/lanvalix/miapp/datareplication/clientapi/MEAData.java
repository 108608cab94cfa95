/*
 * Holds one process-wide set of replication services in static fields and hands out per-user
 * agents built on them. The first getAgent or getAgents call runs initialize, which builds the
 * config, file manager, database layer, authenticators, cache updaters, response processor and
 * requestor in dependency order; later calls reuse them. Agents are cached by user name in a
 * static map that is also handed to each DataAgent it creates. Each lookup re-runs initAgent with
 * the caller's options. Starting background sync does not go through initialize.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DBMS;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.facades.DataAgent;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.ICacheUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IRequestAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Agent;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.BackGroundSyncService;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheDatabaseUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheFileManager;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheFileUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheJSONUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.Config;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.MergeService;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.RequestMEAAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.RequestMEMPassThroughAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.Requestor;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.ResponseLogger;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.ResponseProcessor;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.SqlCommandBuilder;
import com.lanvalix.miapp.datareplication.clientapi.messages.EncryptedCredentialService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold state object of the MEA data replication client
 *
 */
public class MEAData {
    /**
     * Keyed by user name; this same map object is given to every DataAgent constructor, so its
     * entries are shared with the agents.
     */
    private static Map<String, DataAgent> agents = new HashMap<String, DataAgent>();
    private static MetaDataDb db;
    private static MergeService mergeService;
    private static Requestor requestor;
    private static SqlCommandBuilder sqlBuilder;
    private static ResponseLogger logger;
    private static ResponseProcessor processor;
    private static ICacheUpdater[] updaters;
    private static CacheFileManager fileManager;
    private static Config config;
    private static EncryptedCredentialService encCredsService;
    private static IRequestAuthenticator[] authenticators;
    private static DBMS dbms;

    /**
     * Checked and set only inside the synchronized initialize, so the services are built at most
     * once per process.
     */
    private static volatile boolean isInitialized = false;

    /**
     * create or get the agent associated to the given user
     * 
     * @param context
     * @param user
     * @return
     */
    public static IDataAgent getAgent(Context context, String user, Map<String, Object> options) {
        // Must run before upsertAgent, which reads db, dbms, authenticators, requestor and
        // fileManager from the static fields.
        initialize(context);

        return upsertAgent(user, options);
    }

    /**
     * used internally to get agent for the give non null user
     * 
     * @param user
     * @return
     */
    private static IDataAgent upsertAgent(String user, Map<String, Object> options) {
        // Only the first call for a user constructs an agent; later calls reuse it, but initAgent
        // runs every time, so the newest options are applied again.
        DataAgent agent = agents.get(user);
        if (agent == null) {
            agent = new DataAgent(db, dbms, authenticators, requestor, fileManager, agents);
            agents.put(user, agent);
        }
        agent.initAgent(user, options);
        return agent;
    }

    /**
     * get the list of agents persisted in the database for processing background sync requests
     * 
     * @param context
     * @return
     */
    public static List<IDataAgent> getAgents(Context context) {
        initialize(context);

        List<IDataAgent> result = new ArrayList<IDataAgent>();
        // Each persisted agent row becomes a live agent with null options; users already in the
        // map get their existing instance back.
        for (Agent agent : db.getAgentDAL().readAll()) {
            result.add(upsertAgent(agent.getUser(), null));
        }

        return result;
    }

    /**
     * enables a manual alarm for background sync requests
     * 
     * @param context
     */
    public static void enableManualBackgroundSync(Context context) {
        Intent backGroundSync = new Intent(context, BackGroundSyncService.class);
        // With FLAG_NO_CREATE, getService returns the existing PendingIntent for this service
        // intent or null instead of creating one, so a non-null result means one is already
        // registered and no new start is issued.
        boolean alreadyRunning = (PendingIntent.getService(context, 0, backGroundSync,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
        if (alreadyRunning) {
            return;
        }

        context.startService(backGroundSync);
    }

    /**
     * has to initialize this state object and all its dependent objects or interfaces implementation
     */
    private static synchronized void initialize(Context context) {
        // Concurrent first callers wait on the lock and then return here once the first has set
        // the flag.
        if (isInitialized) {
            return;
        }

        isInitialized = true;

        // config
        config = new Config(context);

        // data access layer
        fileManager = new CacheFileManager(config);
        // The DBMS is built on the file manager, and the metadata database on the DBMS, so this
        // order is required.
        dbms = new DBMS(fileManager);
        db = new MetaDataDb(dbms);

        // services
        encCredsService = new EncryptedCredentialService();
        // This one array goes to the response processor, the requestor and every DataAgent; its
        // first entry needs db, so it must follow the database setup.
        authenticators = new IRequestAuthenticator[] { new RequestMEAAuthenticator(db, encCredsService),
                new RequestMEMPassThroughAuthenticator(encCredsService) };

        sqlBuilder = new SqlCommandBuilder();
        mergeService = new MergeService(sqlBuilder);

        updaters = new ICacheUpdater[] { new CacheDatabaseUpdater(db, dbms, mergeService), new CacheJSONUpdater(fileManager), new CacheFileUpdater(fileManager) };

        logger = new ResponseLogger(db);
        processor = new ResponseProcessor(updaters, logger, authenticators);

        // Built last because it needs the processor, which in turn needs the updaters, logger and
        // authenticators.
        requestor = new Requestor(processor, authenticators, context);
    }

}
