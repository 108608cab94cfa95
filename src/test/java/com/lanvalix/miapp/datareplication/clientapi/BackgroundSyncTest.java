/*
 * Tests the manual background path. enableManualBackgroundSync starts BackGroundSyncService, which
 * syncs only caches that are due, leaves a poll-0 cache alone and then schedules an alarm. A
 * second enable call starts nothing while that alarm is pending. To make one cache due without
 * waiting, the test writes an old response straight into the metadata database through MetaDataDb
 * and ResponseLogger. It also checks that the SyncBackgroundRunner receiver starts the same
 * service.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.options;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DBMS;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.BackGroundSyncService;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.CacheFileManager;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.Config;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.ResponseLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DataServer;

/**
 * MEAData and the service keep their collaborators for the life of the JVM, so only one test of
 * this class uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void manualBackgroundSyncRunsTheDueCachesAndSetsAnAlarm() throws Exception {
        File root = Files.createTempDirectory("served").toFile();
        write(root, "a.txt", "a", 60);
        DataServer server = new DataServer(0, root, null, null, null);
        server.start();
        IDataAgent agent = MEAData.getAgent(context, "ola", options("baseUrl", "http://127.0.0.1:" + server.getPort() + "/"));
        // With a response planted two hours back, this poll of 60 has passed, so the service
        // treats "due" as needing a sync.
        agent.register("due", "a.txt", 60, DataType.File, null);
        // Poll 0 with no registree; the service run must not sync this cache, as the empty
        // response list checked later shows.
        agent.register("manual", "a.txt", 0, DataType.File, null);

        // an earlier sync, two hours ago
        MetaDataDb db = new MetaDataDb(new DBMS(new CacheFileManager(new Config(context))));
        // This opens the metadata database through a separate DAL chain from the one MEAData
        // holds. It looks up the "due" cache under the agent of user "ola".
        Cache due = db.getCacheDAL().readWithName("due", db.getAgentDAL().readForUser("ola"));
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, that is two hours before now, which is longer than
        // the cache's poll of 60.
        Date earlier = new Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        // All three dates are set to that earlier time, so the cache has exactly one response
        // before the service runs.
        new ResponseLogger(db).logResponseForCache(due, ResponseStatus.NotModified, earlier, earlier, earlier, "earlier");

        MEAData.enableManualBackgroundSync(context);
        // Robolectric records startService calls rather than running them. The recorded intent is
        // then handed to buildIntentService to run the handler here.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(BackGroundSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(BackGroundSyncService.class, started).create().handleIntent();

        // The sync finishes on another thread. The loop waits up to 300 × 100 ms = 30 s for a
        // second response to join the planted one.
        for (int i = 0; i < 300 && agent.getCache("due").getResponses().size() < 2; i++) {
            Thread.sleep(100);
        }
        // The new response is Create, the cache's first download of the file.
        assertEquals(ResponseStatus.Create, agent.getCache("due").getLastResponse().getStatus());
        assertTrue(agent.getCache("manual").getResponses().isEmpty());
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        // The alarm from the run above is still scheduled, so this call is expected to start no
        // service.
        MEAData.enableManualBackgroundSync(context);
        assertNull("started again while its alarm is pending", shadowOf(context).getNextStartedService());
        server.stop();
    }

    @Test
    public void theReceiverStartsTheService() {
        // An empty intent is enough for the receiver to start the service.
        new SyncBackgroundRunner().onReceive(context, new Intent());
        assertEquals(BackGroundSyncService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
