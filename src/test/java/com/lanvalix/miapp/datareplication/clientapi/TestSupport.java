package com.lanvalix.miapp.datareplication.clientapi;

import static org.junit.Assert.assertTrue;

import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataResponse;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the tests share: syncing and waiting for the callback, which runs on the request's
 * thread, and laying out the stand-in server's folder.
 */
class TestSupport {

    static IDataResponse sync(IDataCache cache) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<IDataResponse> result = new AtomicReference<IDataResponse>();
        cache.sync(response -> {
            result.set(response);
            done.countDown();
        });
        assertTrue("no answer in time", done.await(30, TimeUnit.SECONDS));
        return result.get();
    }

    static String read(IDataCache cache) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = cache.getFile()) {
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    /**
     * Writes a file of the served folder with the given age, so that each new version is newer
     * than the last by whole seconds.
     */
    static void write(File root, String path, String content, int secondsAgo) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L));
    }

    static Map<String, Object> options(Object... keysAndValues) {
        Map<String, Object> options = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }
}
