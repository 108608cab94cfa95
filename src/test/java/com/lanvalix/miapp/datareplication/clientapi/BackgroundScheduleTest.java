/*
 * Checks when BackGroundSyncService sets its next alarm after a run. One cache has two
 * registrations: a poll of 180 and a "manual" one with poll 0. The cache is synced once while a
 * local DataServer serves its file, then the server is stopped and the service handles one intent
 * under Robolectric. The test expects the shadow AlarmManager to hold an alarm about 180 minutes
 * ahead, so the poll-0 manual registration does not pull the alarm forward.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.options;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.sync;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.internal.services.BackGroundSyncService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScheduleTest {

    @Test
    public void theNextAlarmIsDueWhenTheSoonestPollIs() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("served").toFile();
        write(root, "a.txt", "a", 60);
        DataServer server = new DataServer(0, root, null, null, null);
        server.start();
        IDataAgent agent = MEAData.getAgent(context, "pia", options("baseUrl", "http://127.0.0.1:" + server.getPort() + "/"));
        agent.register("recent", "a.txt", 180, DataType.File, null);
        // This registers the same cache again, with poll 0 and registree "manual". The alarm
        // assertion below shows that it does not make the cache due at once.
        agent.register("recent", "a.txt", 0, DataType.File, options("registree", "manual"));
        // The Create response is logged now, so the cache is not due again for 180 minutes. Since
        // the server is stopped next, any sync the service tried would log a second response,
        // which the last assert would catch.
        assertEquals(ResponseStatus.Create, sync(agent.getCache("recent")).getStatus());
        server.stop();

        // The time is taken before the service runs, and the one-minute tolerance below absorbs
        // how long the run takes.
        long now = System.currentTimeMillis();
        Robolectric.buildIntentService(BackGroundSyncService.class, new Intent(context, BackGroundSyncService.class))
                .create().handleIntent();

        long alarm = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs();
        // 180 * 60 * 1000 = 10,800,000 ms, so the poll of 180 is counted in minutes from the last
        // response.
        assertEquals(180 * 60 * 1000, alarm - now, 60 * 1000);
        assertEquals(1, agent.getCache("recent").getResponses().size());
    }
}
