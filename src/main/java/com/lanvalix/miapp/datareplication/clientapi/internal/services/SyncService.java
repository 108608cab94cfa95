package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.UpdateContext;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

/**
 * Assists with automatically choosing configurations for selecting the priorities for which
 *     configurations need to be selected, and in what order.
 */
public class SyncService {

    private SyncScheduler scheduler;
    private MetaDataDb db;
    private Requestor requestor;

    public SyncService(MetaDataDb db, Requestor requestor) {
        this.db = db;
        this.requestor = requestor;
        this.scheduler = new SyncScheduler();
    }

    /**
     * Fetches from the database and executes updates for all caches which are scheduled to be auto-updated.
     */
    public void runPendingUpdates(UpdateContext context) throws URISyntaxException, IOException {
        // Caches are read fresh from the database on every call, so poll and last sync changes
        // take effect at once.
        List<Cache> allCaches = db.getCacheDAL().readAll();
        List<Cache> candidates = scheduler.selectSyncCandidates(allCaches, context);

        // Requests run one after another. An exception from one stops the remaining candidates and
        // is passed to the caller.
        for(Cache cache : candidates) {
            requestor.performRequest(cache, null, null);
        }
    }

    /**
     * Returns the earliest upcoming sync across all stored caches, or null when none polls.
     */
    public Date nextSync() {
        List<Cache> allCaches = db.getCacheDAL().readAll();
        return scheduler.nextSync(allCaches);
    }
}
