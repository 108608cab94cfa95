package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.UpdateContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Manages the time and sequence rules for which set of caches should automatically be
 *     updated
 */
public class SyncScheduler {

    /**
     * Given a set of caches, selects the set to be updated, based on each cache's poll
     *      frequency and last sync date
     */
    public List<Cache> selectSyncCandidates(List<Cache> caches, UpdateContext context) {
        List<Cache> candidates = new ArrayList<Cache>();

        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar nextSync = Calendar.getInstance();
        nextSync.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Captured before the loop, because the fallback below changes now's day of month.
        Date current = now.getTime();

        for(Cache cache : caches) {
            // A poll of 0 means automatic sync is off. Otherwise poll is a number of minutes.
            if(cache.poll() != 0) {
                Date lastSync = cache.getLastSyncDate();

                // if a last sync date is not defined,
                //    we set it to the first of the month
                if(lastSync == null) {
                    // A cache never synced counts from day 1 of the current month at the present
                    // time of day, so it is due once poll minutes have passed since then.
                    now.set(Calendar.DAY_OF_MONTH, now.getMinimum(Calendar.DAY_OF_MONTH));
                    lastSync = now.getTime();
                }

                nextSync.setTime(lastSync);
                // E.g. last sync at 10:00 UTC with poll 90 gives a next sync at 11:30.
                nextSync.add(Calendar.MINUTE, (int)cache.poll());

                // Due when the next sync time is at or before the current time.
                if(nextSync.getTime().compareTo(current) <= 0) { candidates.add(cache); }
            }
        }
        return candidates;
    }

    /**
     * Returns the next upcoming sync time for a caches in a list of caches.
     * @return Date of next sync somewhere in caches list.  null if all caches have a 0 (off) poll configuration.
     */
    public Date nextSync(List<Cache> caches) {
        List<Date> nextSyncTimes = new ArrayList<Date>();

        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar nextSync = Calendar.getInstance();
        nextSync.setTimeZone(TimeZone.getTimeZone("UTC"));

        for(Cache cache : caches) {
            if(cache.poll() != 0) {
                Date lastSync = cache.getLastSyncDate();

                // if a last sync date is not defined,
                //    we set it to the first of the month
                if(lastSync == null) {
                    now.set(Calendar.DAY_OF_MONTH, now.getMinimum(Calendar.DAY_OF_MONTH));
                    lastSync = now.getTime();
                }

                nextSync.setTime(lastSync);
                nextSync.add(Calendar.MINUTE, (int)cache.poll());
                // getTime returns a new Date, so reusing the one Calendar does not change earlier
                // entries.
                nextSyncTimes.add(nextSync.getTime());
            }
        }

        Collections.sort(nextSyncTimes);

        // Earliest time after sorting. Null when every cache has poll 0.
        return (nextSyncTimes.isEmpty() ? null : nextSyncTimes.get(0));
    }

}
