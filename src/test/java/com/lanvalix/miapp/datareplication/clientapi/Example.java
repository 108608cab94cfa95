/*
 * Runs as an example rather than a check. It registers a file, a JSON and a database cache for one
 * user, syncs each in turn and prints the status with its details. For the database cache it then
 * prints every row of the products table; for the others it prints the synced text. The base URL
 * comes from the mea.baseUrl system property, defaulting to port 8080 on 127.0.0.1. The only check
 * is TestSupport.sync's 30-second wait for the callback.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's short example, against the stand-in data server serving stubs/data (see README):
 * mvn -B -q test -Dtest=Example -Dmea.baseUrl=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> options = new HashMap<String, Object>();
        options.put(RegistrationOptions.BaseUrl, System.getProperty("mea.baseUrl", "http://127.0.0.1:8080/"));
        IDataAgent agent = MEAData.getAgent(context, "example", options);

        agent.register("hello", "hello.txt", 60, DataType.File, null);
        agent.register("items", "items.json", 60, DataType.Json, null);
        // "products" has no extension and is registered as DataType.Database, so it is served as a
        // folder of messages rather than as one file.
        agent.register("products", "products", 60, DataType.Database, null);

        for (IDataCache cache : agent.getCaches()) {
            IDataResponse response = TestSupport.sync(cache);
            System.out.println(cache.getName() + ": " + response.getStatus() + " (" + response.getDetails() + ")");
            // Database caches are read through an SQLite connection, not through getFile.
            if (cache.getType() == DataType.Database) {
                SQLiteDatabase db = cache.getDbConnection();
                // The try block closes only the cursor; the connection is closed separately once
                // the rows are printed.
                try (Cursor rows = db.rawQuery("select * from products", null)) {
                    while (rows.moveToNext()) {
                        StringBuilder row = new StringBuilder("  ");
                        for (int i = 0; i < rows.getColumnCount(); i++) {
                            // Each column prints as name=value, with values read as strings
                            // whatever the column type.
                            row.append(rows.getColumnName(i)).append('=').append(rows.getString(i)).append(' ');
                        }
                        System.out.println(row);
                    }
                }
                db.close();
            } else if (!response.getStatus().IsError()) {
                System.out.println("  " + TestSupport.read(cache).trim());
            }
        }
    }
}
