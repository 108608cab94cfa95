/*
 * End-to-end sync tests for file, JSON and database caches against one local DataServer shared by
 * every test in the class. Each test uses its own user name, which is both the agent's user and a
 * subfolder of the served root. Each new file version is written with a smaller age, so its
 * Last-Modified moves forward by whole seconds and the server serves it. The tests walk caches
 * through Create, FullUpdate, IncrementalUpdate and NotModified, and through the error statuses.
 * They check what is logged and that a failed answer leaves the cached data as it was.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.options;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.read;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.sync;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.write;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataResponse;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * These fields are static because JUnit builds a new instance for each test, and all tests are
     * meant to share one served folder and server.
     */
    private static File root;
    private static DataServer server;

    @Before
    public void startServer() throws Exception {
        // The null check starts the server only for the first test to run; the later tests reuse
        // it and it is not stopped here.
        if (server == null) {
            root = Files.createTempDirectory("served").toFile();
            server = new DataServer(0, root, null, null, null);
            server.start();
        }
    }

    /**
     * The base URL ends in the user's folder. For example, "a.txt" registered under a user named u
     * is fetched from root/u/a.txt.
     */
    private IDataAgent agent(String user) {
        return MEAData.getAgent(RuntimeEnvironment.getApplication(), user,
                options("baseUrl", "http://127.0.0.1:" + server.getPort() + "/" + user + "/"));
    }

    /**
     * Each row is formatted as "id name price available". Price is read as a double and available
     * as an int, so true prints 1 and 0.5 prints "0.5".
     */
    private static List<String> rows(IDataCache cache) {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = cache.getDbConnection();
        try (Cursor cursor = db.rawQuery("select id, name, price, available from items order by id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getDouble(2) + " " + cursor.getInt(3));
            }
        }
        // The connection is closed on every call, and every call to rows gets a fresh one from
        // getDbConnection.
        db.close();
        return rows;
    }

    /** The stand-in gzips every answer, since the Requestor asks for gzip. */
    @Test
    public void fileCacheCreatesUpdatesAndIsNotModified() throws Exception {
        // This version is 60 s old. The next one is written at age 0, so it is newer by whole
        // seconds and the server's Last-Modified changes.
        write(root, "fred/a.txt", "one", 60);
        IDataAgent agent = agent("fred");
        agent.register("a", "a.txt", 0, DataType.File, null);
        IDataCache cache = agent.getCache("a");

        assertEquals(ResponseStatus.Create, sync(cache).getStatus());
        assertEquals("one", read(cache));

        write(root, "fred/a.txt", "two", 0);
        // A changed file on a cache that already has data gives FullUpdate rather than Create.
        assertEquals(ResponseStatus.FullUpdate, sync(cache).getStatus());
        assertEquals("two", read(cache));

        // Nothing changed since the last sync, so this third sync is expected to be NotModified
        // and the stored text to stay "two".
        IDataResponse last = sync(cache);
        assertEquals(ResponseStatus.NotModified, last.getStatus());
        // The response passed to the callback is the same object that getLastResponse returns.
        assertSame(last, cache.getLastResponse());
        assertEquals("two", read(cache));

        // After three syncs there are no .tmp files beside the data file, and the Temp subfolder
        // is empty.
        File folder = new File(cache.getCachePath()).getParentFile();
        for (String name : folder.list()) {
            assertFalse(name, name.endsWith(".tmp"));
        }
        assertEquals(0, new File(folder, "Temp").list().length);

        // Responses are listed newest first: index 0 is the NotModified sync and index 2 the first
        // Create.
        List<Response> logged = cache.getResponses();
        assertEquals(ResponseStatus.NotModified, logged.get(0).getStatus());
        assertEquals(ResponseStatus.Create, logged.get(2).getStatus());
        assertEquals("No change in data.", logged.get(0).getDetails());
        // The server truncates to whole seconds, so a file time of 1,234,567 ms is stored as
        // 1,234,000 ms.
        assertEquals(new File(root, "fred/a.txt").lastModified() / 1000 * 1000, cache.getLastModifiedDate().getTime());
        // getCache is called again so the stored responses are re-read, and each must have every
        // date and its details set, the NotModified one included.
        for (Response stored : agent.getCache("a").getResponses()) {
            assertNotNull(stored.getDate());
            assertNotNull(stored.getSyncDate());
            assertNotNull(stored.getLastModifiedDate());
            assertNotNull(stored.getDetails());
        }
        // Three syncs log exactly three responses.
        assertEquals(3, agent.getCache("a").getResponses().size());
    }

    @Test
    public void jsonCacheKeepsItsContentWhenTheAnswerIsNotJson() throws Exception {
        write(root, "gina/items.json", "[1]", 60);
        IDataAgent agent = agent("gina");
        agent.register("items", "items.json", 0, DataType.Json, null);
        IDataCache cache = agent.getCache("items");

        assertEquals(ResponseStatus.Create, sync(cache).getStatus());
        write(root, "gina/items.json", "{\"a\": [1, 2]}", 30);
        assertEquals(ResponseStatus.FullUpdate, sync(cache).getStatus());

        // This truncated JSON is newer, so the server answers it with 200 and the client has to
        // reject the content itself.
        write(root, "gina/items.json", "{\"a\": [1, ", 0);
        IDataResponse bad = sync(cache);
        assertEquals(ResponseStatus.ErrorBadMessage, bad.getStatus());
        assertTrue(bad.getDetails(), bad.getDetails().startsWith("Error reading JSON"));
        // After the bad answer, the cache still holds the last valid JSON.
        assertEquals("{\"a\": [1, 2]}", read(cache));

        // the failed answer does not make the next request conditional
        assertEquals(ResponseStatus.ErrorBadMessage, sync(cache).getStatus());
    }

    @Test
    public void databaseCacheIsCreatedThenMergedIncrementallyAndInFull() throws Exception {
        // The schema message declares one table, items, keyed by id, with INTEGER, STRING, FLOAT
        // and BOOLEAN columns, and carries two rows.
        String schema = "{\"schema\": {\"tables\": [{\"name\": \"items\", \"columns\": ["
                + "{\"name\": \"id\", \"type\": \"INTEGER\", \"key\": true}, {\"name\": \"name\", \"type\": \"STRING\"},"
                + "{\"name\": \"price\", \"type\": \"FLOAT\"}, {\"name\": \"available\", \"type\": \"BOOLEAN\"}]}]},"
                + "\"data\": {\"rows\": [{\"table\": \"items\", \"data\": [1, \"apple\", 0.5, true]},"
                + "{\"table\": \"items\", \"data\": [2, \"pear\", 1.25, false]}]}}";
        // The message ages fall from 90 s to 60, 30, 20 and 10 s. The server serves the newest
        // accepted message in the folder, so each sync gets the file just written.
        write(root, "hugo/db/full+schema.json", schema, 90);
        IDataAgent agent = agent("hugo");
        agent.register("db", "db", 0, DataType.Database, null);
        IDataCache cache = agent.getCache("db");

        assertEquals(ResponseStatus.Create, sync(cache).getStatus());
        // Boolean values come back as 1 and 0.
        assertEquals(List.of("1 apple 0.5 1", "2 pear 1.25 0"), rows(cache));

        // The first UPSERT adds row 3 and the second replaces row 1; the DELETE removes row 2 by
        // its key alone. The null written for available reads back as 0.
        write(root, "hugo/db/incremental.json", "{\"rows\": ["
                + "{\"table\": \"items\", \"command\": \"UPSERT\", \"data\": [3, \"plum\", 2.0, true]},"
                + "{\"table\": \"items\", \"command\": \"UPSERT\", \"data\": [1, \"apple\", 0.75, null]},"
                + "{\"table\": \"items\", \"command\": \"DELETE\", \"data\": [2]}]}", 60);
        assertEquals(ResponseStatus.IncrementalUpdate, sync(cache).getStatus());
        assertEquals(List.of("1 apple 0.75 0", "3 plum 2.0 1"), rows(cache));

        // full.json at 30 s is newer than incremental.json at 60 s, so it is served. As a full
        // update it replaces every row, leaving only row 9.
        write(root, "hugo/db/full.json", "{\"rows\": [{\"table\": \"items\", \"data\": [9, \"fig\", 3.5, false]}]}", 30);
        assertEquals(ResponseStatus.FullUpdate, sync(cache).getStatus());
        assertEquals(List.of("9 fig 3.5 0"), rows(cache));

        // These rows have no command, and the second has three values for four columns, which
        // gives the "expected 4, found 3" error.
        write(root, "hugo/db/incremental.json", "{\"rows\": [{\"table\": \"items\", \"data\": [10, \"kiwi\", 1.0, true]},"
                + "{\"table\": \"items\", \"data\": [11, \"lime\", 1.0]}]}", 20);
        IDataResponse bad = sync(cache);
        assertEquals(ResponseStatus.ErrorBadMessage, bad.getStatus());
        assertTrue(bad.getDetails(), bad.getDetails().contains("expected 4, found 3"));

        // An integer 1 in the FLOAT column is rejected; only a value written as a float is
        // accepted there.
        write(root, "hugo/db/incremental.json", "{\"rows\": [{\"table\": \"items\", \"data\": [12, \"lime\", 1, true]}]}", 10);
        bad = sync(cache);
        assertEquals(ResponseStatus.ErrorBadMessage, bad.getStatus());
        assertTrue(bad.getDetails(), bad.getDetails().contains("Wrong type for float column"));
        // After both failed messages only the full update's row remains, so even the valid kiwi
        // row of the first bad message was not kept.
        assertEquals(List.of("9 fig 3.5 0"), rows(cache));
    }

    @Test
    public void aDeleteInATableWithoutKeyMatchesEveryColumn() throws Exception {
        // The tags table has no key column, and its two rows differ only in n.
        write(root, "jack/db/full+schema.json", "{\"schema\": {\"tables\": [{\"name\": \"tags\", \"columns\": ["
                + "{\"name\": \"tag\", \"type\": \"STRING\"}, {\"name\": \"n\", \"type\": \"INTEGER\"}]}]},"
                + "\"data\": {\"rows\": [{\"table\": \"tags\", \"data\": [\"a\", 1]}, {\"table\": \"tags\", \"data\": [\"a\", 2]}]}}", 60);
        IDataAgent agent = agent("jack");
        agent.register("db", "db", 0, DataType.Database, null);
        IDataCache cache = agent.getCache("db");
        assertEquals(ResponseStatus.Create, sync(cache).getStatus());

        // A DELETE on a keyless table carries every column. Only the row matching both "a" and 1
        // is removed, so "a 2" remains.
        write(root, "jack/db/incremental.json", "{\"rows\": [{\"table\": \"tags\", \"command\": \"DELETE\", \"data\": [\"a\", 1]}]}", 30);
        assertEquals(ResponseStatus.IncrementalUpdate, sync(cache).getStatus());
        SQLiteDatabase db = cache.getDbConnection();
        try (Cursor cursor = db.rawQuery("select tag, n from tags", null)) {
            assertTrue(cursor.moveToNext());
            assertEquals("a 2", cursor.getString(0) + " " + cursor.getInt(1));
            assertFalse(cursor.moveToNext());
        }
        db.close();
    }

    @Test
    public void answersThatFailAreLogged() throws Exception {
        // This user has no served folder, so the request is answered 404 and logged as
        // ErrorNotFound.
        IDataAgent agent = agent("ida");
        agent.register("missing", "missing.txt", 0, DataType.File, null);
        IDataResponse notFound = sync(agent.getCache("missing"));
        assertEquals(ResponseStatus.ErrorNotFound, notFound.getStatus());
        assertEquals("Not found", notFound.getDetails());

        int closedPort;
        // The test binds a free port and releases it at once, leaving a port with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // An absolute URL is used in place of a path under the base URL.
        agent.register("down", "http://127.0.0.1:" + closedPort + "/a.txt", 0, DataType.File, null);
        IDataCache down = agent.getCache("down");
        assertEquals(ResponseStatus.ErrorRequestFailed, sync(down).getStatus());
        Response logged = agent.getCache("down").getLastResponse();
        assertEquals(ResponseStatus.ErrorRequestFailed, logged.getStatus());
        assertNotNull(logged.getDate());
        // A request that never got an answer stores no sync date, and the cache has no
        // last-modified date.
        assertNull(logged.getSyncDate());
        assertNull(down.getLastModifiedDate());
    }

    /** A cache without its data file, e.g. one kept from a 1.0 database, gets none from an answer cut short. */
    @Test
    public void anAnswerCutShortLeavesNoPartialDataFile() throws Exception {
        // This server declares a 100-byte body but sends 7 bytes and closes, so the client reads
        // an answer cut short.
        HttpServer cutShort = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutShort.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("partial".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            exchange.close();
        });
        cutShort.start();
        IDataAgent agent = agent("kate");
        agent.register("cut", "http://127.0.0.1:" + cutShort.getAddress().getPort() + "/cut.txt", 0, DataType.File, null);
        IDataCache cache = agent.getCache("cut");
        File data = new File(cache.getCachePath());
        // register leaves a data file at the cache path. Deleting it lets the final assert show
        // that the failed download created none.
        assertTrue(data.delete());

        IDataResponse response = sync(cache);
        cutShort.stop(0);
        // A body shorter than its declared length is reported as ErrorInternal.
        assertEquals(ResponseStatus.ErrorInternal, response.getStatus());
        assertFalse(data.exists());
    }
}
