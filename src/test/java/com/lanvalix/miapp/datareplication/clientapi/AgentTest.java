/*
 * Robolectric tests of the agent and cache registry reached through MEAData. They cover creating
 * and reusing agents, base URL checks, registering caches with options, and deregistering and
 * destroying. Tests use distinct user names and mostly check with contains or frequency, so the
 * checks hold whatever other agents the store already has.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.options;
import static org.junit.Assert.*;

import android.content.Context;

import com.lanvalix.miapp.datareplication.clientapi.enums.AuthType;
import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IRegistration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> users(List<IDataAgent> agents) {
        List<String> users = new ArrayList<String>();
        for (IDataAgent agent : agents) {
            users.add(agent.getUser());
        }
        return users;
    }

    /**
     * Passes only when the call throws IllegalArgumentException. A normal return fails with
     * "accepted", and any other exception escapes and fails the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void getAgentCreatesTheAgentAndReusesItWithNewOptions() {
        IDataAgent agent = MEAData.getAgent(context, "ann", options("baseUrl", "http://h/one/"));
        assertEquals("ann", agent.getUser());
        assertEquals("http://h/one/", agent.getBaseUrl());
        // The first getAgent call creates the metadata store as metadata.sqlite in the app-private
        // MEAData directory.
        assertTrue(new File(context.getDir("MEAData", Context.MODE_PRIVATE), "metadata.sqlite").isFile());

        // getAgent for a known user returns the very same object with the new options applied,
        // here a new base URL, and adds no second row.
        IDataAgent again = MEAData.getAgent(context, "ann", options("baseUrl", "http://h/two/", "memToken", "t"));
        assertSame(agent, again);
        assertEquals("http://h/two/", again.getBaseUrl());
        assertEquals(1, Collections.frequency(users(MEAData.getAgents(context)), "ann"));
    }

    @Test
    public void getAgentRefusesARelativeOrUnparsableBaseUrlAndStoresNothing() {
        // A base URL must be absolute and parse as a URI: data/ has no scheme, and the space in "a
        // b" is not allowed in a URI.
        assertRefused(() -> MEAData.getAgent(context, "bea", options("baseUrl", "data/")));
        assertRefused(() -> MEAData.getAgent(context, "bea", options("baseUrl", "http://h/a b")));
        assertFalse(users(MEAData.getAgents(context)).contains("bea"));
    }

    @Test
    public void getAgentsListsThePersistedAgents() {
        // Null options are accepted and the agent is still stored.
        MEAData.getAgent(context, "cid", null);
        MEAData.getAgent(context, "dan", options("baseUrl", "http://h/"));
        List<String> users = users(MEAData.getAgents(context));
        assertTrue(users.contains("cid"));
        assertTrue(users.contains("dan"));
    }

    @Test
    public void registerStoresTheCacheAndGetCacheShowsIt() {
        IDataAgent agent = MEAData.getAgent(context, "eve", options("baseUrl", "http://h/data/"));
        Map<String, Object> query = new java.util.LinkedHashMap<String, Object>();
        query.put("lang", "en");
        // The query map is appended to the URL's existing query: items.json?x=1 plus lang=en
        // becomes items.json?x=1&lang=en.
        agent.register("items", "items.json?x=1", 30, DataType.Json, options("query", query, "registree", "ui"));
        agent.register("files", "files/a.txt", 0, DataType.File,
                options("auth", AuthType.MiCo, "user", "eve", "password", "pw"));

        IDataCache cache = agent.getCache("items");
        assertEquals("items", cache.getName());
        assertEquals("items.json?x=1&lang=en", cache.getUrl());
        assertEquals(DataType.Json, cache.getType());
        assertEquals(1, cache.getRegistrations().size());
        assertEquals("ui", cache.getRegistrations().get(0).getRegistree());
        assertEquals(30, cache.getRegistrations().get(0).getPoll());
        // Registering creates an empty data file at once, named with .json for a Json cache.
        File file = new File(cache.getCachePath());
        assertTrue(file.isFile());
        assertEquals(0, file.length());
        assertTrue(file.getName().endsWith(".json"));
        // No request has run yet, so there is no response, and an unknown name gives null.
        assertNull(cache.getLastResponse());
        assertNull(agent.getCache("missing"));

        List<String> names = new ArrayList<String>();
        for (IDataCache each : agent.getCaches()) {
            names.add(each.getName());
        }
        // getCaches order is not relied on, hence the sort.
        Collections.sort(names);
        assertEquals(List.of("files", "items"), names);
    }

    @Test
    public void registeringAgainUpdatesThePollAndAddsRegistrees() {
        IDataAgent agent = MEAData.getAgent(context, "fay", options("baseUrl", "http://h/"));
        // Both calls use the default registree, which the loop below sees as the empty string, so
        // the poll goes from 10 to 20. The third call adds registree other with poll 5, giving two
        // registrations.
        agent.register("c", "c.txt", 10, DataType.File, null);
        agent.register("c", "c.txt", 20, DataType.File, null);
        agent.register("c", "c.txt", 5, DataType.File, options("registree", "other"));

        List<IRegistration> registrations = agent.getCache("c").getRegistrations();
        assertEquals(2, registrations.size());
        for (IRegistration registration : registrations) {
            assertEquals(registration.getRegistree().equals("") ? 20 : 5, registration.getPoll());
        }
    }

    @Test
    public void registerRefusesBadArguments() {
        IDataAgent agent = MEAData.getAgent(context, "gus", null);
        agent.register("c", "http://h/c.txt", 0, DataType.File, null);

        // c already exists as a File cache, so registering it again with another type is refused.
        assertRefused(() -> agent.register("c", "http://h/c.txt", 0, DataType.Json, null));
        assertRefused(() -> agent.register(null, "http://h/c.txt", 0, DataType.File, null));
        assertRefused(() -> agent.register("d", null, 0, DataType.File, null));
        assertRefused(() -> agent.register("d", "http://h/d.txt", 0, null, null));
        // A relative URL is refused because this agent has no base URL.
        assertRefused(() -> agent.register("d", "d.txt", 0, DataType.File, null));
        // Option types are checked: auth must be an AuthType, not its name as text; query must be
        // a map, not a string; registree must be a String.
        assertRefused(() -> agent.register("d", "http://h/d.txt", 0, DataType.File, options("auth", "MiCo")));
        assertRefused(() -> agent.register("d", "http://h/d.txt", 0, DataType.File, options("query", "a=1")));
        assertRefused(() -> agent.register("d", "http://h/d.txt", 0, DataType.File, options("registree", 7)));
        // The refused calls leave the existing cache unchanged.
        assertEquals(DataType.File, agent.getCache("c").getType());
    }

    @Test
    public void deregisteringTheLastRegistreeRemovesTheCacheAndItsFile() {
        IDataAgent agent = MEAData.getAgent(context, "hal", options("baseUrl", "http://h/"));
        agent.register("c", "c.txt", 0, DataType.File, null);
        agent.register("c", "c.txt", 0, DataType.File, options("registree", "Widget"));
        File file = new File(agent.getCache("c").getCachePath());

        // deregister without a registree removes only the default registration; the cache and its
        // file stay while Widget is still registered.
        agent.deregister("c");
        assertEquals(1, agent.getCache("c").getRegistrations().size());
        assertTrue(file.isFile());

        // Registree names match without regard to case, so widget removes Widget. Dropping the
        // last registration deletes the cache and its file, and deregistering it again must not
        // throw.
        agent.deregister("c", "widget");
        assertNull(agent.getCache("c"));
        assertFalse(file.exists());
        agent.deregister("c");
    }

    @Test
    public void destroyRemovesTheAgentAndDestroyAllOtherAgentsKeepsOnlyThisOne() {
        IDataAgent gone = MEAData.getAgent(context, "ivy", options("baseUrl", "http://h/"));
        gone.register("c", "c.txt", 0, DataType.File, null);
        File file = new File(gone.getCache("c").getCachePath());
        // destroy removes the agent from the list and deletes its caches' files.
        gone.destroy();
        assertFalse(users(MEAData.getAgents(context)).contains("ivy"));
        assertFalse(file.exists());

        MEAData.getAgent(context, "jon", null);
        MEAData.getAgent(context, "KIM", null);
        IDataAgent kim = MEAData.getAgent(context, "kim", null);
        // getAgent treats KIM and kim as two agents, yet destroyAllOtherAgents spares both, so
        // that check ignores case. Every other agent, jon included, is removed.
        kim.destroyAllOtherAgents();
        List<String> users = users(MEAData.getAgents(context));
        Collections.sort(users);
        assertEquals(List.of("KIM", "kim"), users);
    }
}
