/*
 * Syncs caches against a local DataServer that knows one user and password and one pass-through
 * token, and checks the response status for each auth mode. The server and its served directory
 * are made once and kept in static fields across tests, so each test registers its own agent.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.options;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.read;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.sync;
import static com.lanvalix.miapp.datareplication.clientapi.TestSupport.write;
import static org.junit.Assert.*;

import com.lanvalix.miapp.datareplication.clientapi.enums.AuthType;
import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatedSyncTest {
    private static File root;
    private static DataServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            root = Files.createTempDirectory("served").toFile();
            write(root, "private/data.json", "{\"secret\": 42}", 10);
            // Port 0 lets the server take a free port, read back later with getPort.
            server = new DataServer(0, root, "alice", "s3cret", "token-1");
            server.start();
        }
    }

    /**
     * Sets the base URL first, then, if extra options are given, calls getAgent again with only
     * those, relying on getAgent updating the same agent.
     */
    private IDataAgent agent(String user, Object... moreOptions) {
        IDataAgent agent = MEAData.getAgent(RuntimeEnvironment.getApplication(), user,
                options("baseUrl", "http://127.0.0.1:" + server.getPort() + "/"));
        return moreOptions.length == 0 ? agent
                : MEAData.getAgent(RuntimeEnvironment.getApplication(), user, options(moreOptions));
    }

    @Test
    public void miCoCredentialsAreEncryptedWithTheServersCertificate() throws Exception {
        IDataAgent agent = agent("mia");
        agent.register("data", "private/data.json", 0, DataType.Json,
                options("auth", AuthType.MiCo, "user", "alice", "password", "s3cret"));
        agent.register("wrong", "private/data.json", 0, DataType.Json,
                options("auth", AuthType.MiCo, "user", "alice", "password", "guess"));
        // A first successful sync reports Create; the cache with the wrong password gets
        // ErrorAuthFailed.
        assertEquals(ResponseStatus.Create, sync(agent.getCache("data")).getStatus());
        assertEquals("{\"secret\": 42}", read(agent.getCache("data")));
        assertEquals(ResponseStatus.ErrorAuthFailed, sync(agent.getCache("wrong")).getStatus());

        int port = server.getPort();
        // A new server on the same port no longer accepts the stored encrypted credentials, and
        // the next sync reports ErrorAuthMethod.
        server.stop();
        server = new DataServer(port, root, "alice", "s3cret", "token-1");
        server.start();

        assertEquals(ResponseStatus.ErrorAuthMethod, sync(agent.getCache("data")).getStatus());
        // the certificate was dropped and with it the encrypted password: only an empty one is left
        assertEquals(ResponseStatus.ErrorAuthFailed, sync(agent.getCache("data")).getStatus());

        // Registering again with the password restores working credentials. After the served file
        // changes, the sync reports FullUpdate and the cache holds the new text.
        agent.register("data", "private/data.json", 0, DataType.Json,
                options("auth", AuthType.MiCo, "user", "alice", "password", "s3cret"));
        write(root, "private/data.json", "{\"secret\": 43}", 0);
        assertEquals(ResponseStatus.FullUpdate, sync(agent.getCache("data")).getStatus());
        assertEquals("{\"secret\": 43}", read(agent.getCache("data")));
    }

    @Test
    public void memTokenIsPassedThrough() throws Exception {
        // The token comes from the agent's memToken option; MEMPassThrough sends it with the
        // request.
        IDataAgent agent = agent("max", "memToken", "token-1");
        agent.register("data", "private/data.json", 0, DataType.File, options("auth", AuthType.MEMPassThrough));
        IDataCache cache = agent.getCache("data");
        assertEquals(ResponseStatus.Create, sync(cache).getStatus());

        // A new token applies to the registered cache at once: a token the server does not know
        // fails, and no token gives ErrorAuthRequired.
        agent.setMEMAuthToken("token-2");
        assertEquals(ResponseStatus.ErrorAuthFailed, sync(cache).getStatus());
        agent.setMEMAuthToken(null);
        assertEquals(ResponseStatus.ErrorAuthRequired, sync(cache).getStatus());
    }

    @Test
    public void registeringWithAuthNoneClearsTheCredentials() throws Exception {
        IDataAgent agent = agent("ned");
        agent.register("data", "private/data.json", 0, DataType.File,
                options("auth", AuthType.MiCo, "user", "alice", "password", "s3cret"));
        assertEquals(ResponseStatus.Create, sync(agent.getCache("data")).getStatus());

        // Registering with AuthType.None drops the stored credentials, so the private file now
        // needs authentication.
        agent.register("data", "private/data.json", 0, DataType.File, options("auth", AuthType.None));
        assertEquals(ResponseStatus.ErrorAuthRequired, sync(agent.getCache("data")).getStatus());
    }
}
