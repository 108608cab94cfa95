/*
 * Builds a metadata database at schema 1.0 by hand, using the version tracking table and only
 * migration 1.000. It inserts one Resources row and one Registrations row with raw ContentValues
 * and closes the file. Then it lets MEAData.getAgents open the file and checks two things: the old
 * registration comes back as a cache with its URL, type, poll and data file, and the version
 * table's newest row reads 1.004.
 */
package com.lanvalix.miapp.datareplication.clientapi;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataAgent;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataCache;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DatabaseVersionManager;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDbMigration1_000;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in a JVM of its own (one fork a test class), so MEAData first opens the old file here.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaDataUpgradeTest {

    @Test
    public void aSchema1_0DatabaseIsMigratedAndItsCacheShowsUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The test writes the database to metadata.sqlite in the app's MEAData folder, which is
        // where it expects MEAData to read it.
        File folder = context.getDir("MEAData", Context.MODE_PRIVATE);
        File metadata = new File(folder, "metadata.sqlite");
        // This creates the data file the old resource points at. createNewFile returns false if a
        // file of that name is already there, which fails the test.
        assertTrue(new File(folder, "legacy.json").createNewFile());

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(metadata, null);
        // Only the 1.000 migration is given, so the schema stops at 1.0 and the later migrations
        // are left for MEAData to run.
        DatabaseVersionManager versions = new DatabaseVersionManager(new IDbMigration[] { new MetaDataDbMigration1_000() });
        versions.initializeTracking(old);
        versions.migrateIfNeeded(old);
        ContentValues resource = new ContentValues();
        // The 1.0 Resources row carries no name; after migration both the cache name and its URL
        // are this Url value.
        resource.put("Url", "http://h/old/items.json");
        // The data file is stored as a bare file name. The path check below expects it resolved
        // against the MEAData folder.
        resource.put("DataFile", "legacy.json");
        resource.put("DataType", DataType.Json.getCode());
        long resourceId = old.insert("Resources", null, resource);
        ContentValues registration = new ContentValues();
        registration.put("ResourceId", resourceId);
        // An empty registree with poll 15; the poll is expected to survive the migration
        // unchanged.
        registration.put("Registree", "");
        registration.put("Poll", 15);
        assertTrue(old.insert("Registrations", null, registration) > 0);
        old.close();

        // This first MEAData call opens the old file and runs the remaining migrations.
        List<IDataAgent> agents = MEAData.getAgents(context);
        // One agent is expected, although the 1.0 rows name no user.
        assertEquals(1, agents.size());
        List<IDataCache> caches = agents.get(0).getCaches();
        assertEquals(1, caches.size());
        IDataCache cache = caches.get(0);
        assertEquals("http://h/old/items.json", cache.getName());
        assertEquals("http://h/old/items.json", cache.getUrl());
        assertEquals(DataType.Json, cache.getType());
        assertEquals(15, cache.getRegistrations().get(0).getPoll());
        assertEquals(new File(folder, "legacy.json").getPath(), cache.getCachePath());

        // The test opens a second, read-only connection to check the version table directly rather
        // than through MEAData.
        SQLiteDatabase migrated = SQLiteDatabase.openDatabase(metadata.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by Id descending takes the most recently recorded version.
        try (Cursor version = migrated.rawQuery("select Version from DatabaseVersion order by Id desc limit 1", null)) {
            assertTrue(version.moveToFirst());
            // A delta of 0 demands exactly 1.004.
            assertEquals(1.004, version.getDouble(0), 0);
        }
        migrated.close();
    }
}
