/*
 * Applies JSON server payloads to a SQLite-backed cache. update picks a parser by MIME type: a
 * full message with schema goes to processTotal, which rebuilds the cache's table and column
 * metadata and the data database, then merges the rows; a full or incremental message goes to
 * processMessage, which only merges. Every merge runs inside transactions that roll back on
 * failure, and read or SQLite errors surface as ResponseException with ErrorBadMessage.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.JsonReader;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DBColumnDAL;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DBMS;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DbTableDAL;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.ICacheUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbColumn;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbTable;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.ResponseException;
import com.lanvalix.miapp.datareplication.clientapi.messages.ColumnSchema;
import com.lanvalix.miapp.datareplication.clientapi.messages.ResourceData;
import com.lanvalix.miapp.datareplication.clientapi.messages.ResourceDataPlusSchema;
import com.lanvalix.miapp.datareplication.clientapi.messages.ResourceDelta;
import com.lanvalix.miapp.datareplication.clientapi.messages.TableSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CacheDatabaseUpdater implements ICacheUpdater {
	private MetaDataDb metaDataDb;
	private DBMS dbms;
	private MergeService mergeService;

	public CacheDatabaseUpdater(MetaDataDb metaDataDb, DBMS dbms,
			MergeService mergeService) {
		this.metaDataDb = metaDataDb;
		this.dbms = dbms;
		this.mergeService = mergeService;
	}

	// region ICacheUpdater Members
	public boolean canHandle(Cache cache, String mimeType) {
		// Accepts any MIME type for a Database cache; unknown types are rejected later in update.
		return cache.getType() == DataType.Database;
	}

	public ResponseStatus update(Cache cache, String mimeType,
			InputStream stream) throws ResponseException {
		JsonReader reader = null;
		try {
			// Closing this reader in the finally block also closes the caller's stream; errors
			// from close are ignored.
			reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
			// MIME types are matched case-insensitively; any other type throws ErrorBadMessage.
			if (mimeType.equalsIgnoreCase("x-mienterprise/full+schema"))
				return this.processTotal(cache,
						ResourceDataPlusSchema.fromJSON(reader));
			else if (mimeType.equalsIgnoreCase("x-mienterprise/full"))
				return this.processMessage(cache,
						ResourceData.fromJSON(reader));
			else if (mimeType.equalsIgnoreCase("x-mienterprise/incremental"))
				return this.processMessage(cache,
						ResourceDelta.fromJSON(reader));
			else
				throw new ResponseException(ResponseStatus.ErrorBadMessage,
						"Unrecognized MIME type: " + mimeType);
		} catch (IOException ex) {
			// ResponseExceptions from the process methods pass through unchanged; only read and
			// SQLite errors are converted here.
			throw new ResponseException(ResponseStatus.ErrorBadMessage,
					"Error reading JSON: " + ex.getMessage());
		} catch (SQLiteException ex) {
			throw new ResponseException(ResponseStatus.ErrorBadMessage,
					"Error merging update from server: " + ex.getMessage());
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
				}
		}
	}

	// endregion

	// region Private Methods
	private ResponseStatus processTotal(Cache cache,
			ResourceDataPlusSchema message) throws ResponseException {
		DBColumnDAL dbColumnDAL = metaDataDb.getDbColumnDAL();
		DbTableDAL dbTableDAL = metaDataDb.getDbTableDAL();
		SQLiteDatabase metaDb = null;
		SQLiteDatabase db = null;
		List<DbTable> originalTables = null;
		try {
			db = dbms.getSQLiteConnectionForFile(cache.getDataFile(), false);
			metaDb = metaDataDb.getConnection();
			// Both transactions start before any change, so a failure before the success marks
			// rolls back the metadata and the data together.
			metaDb.beginTransaction();
			db.beginTransaction();
			// The old list is kept so the in-memory cache can be restored on failure; the deleted
			// rows come back through the metadata rollback.
			originalTables = cache.getTables();
			for (DbTable table : cache.getTables()) {
				// Columns are deleted before the table that owns them.
				for (DbColumn column : table.getColumns())
					dbColumnDAL.delete(column);
				dbTableDAL.delete(table);
			}
			cache.setTables(new ArrayList<DbTable>());
			for (TableSchema schema : message.getSchema().getTables()) {
				DbTable table = new DbTable();
				table.setCacheId(cache.getId());
				table.setName(schema.getName());
				// The table row must be created first because each column row below takes
				// table.getId().
				dbTableDAL.create(table);
				cache.getTables().add(table);
				for (int i = 0; i < schema.getColumns().size(); i++) {
					ColumnSchema columnSchema = schema.getColumns().get(i);
					DbColumn column = new DbColumn();
					column.setTableId(table.getId());
					column.setName(columnSchema.getName());
					column.setType(columnSchema.getType());
					column.setKey(columnSchema.isKey());
					// Order is the column's position in the schema list, so the third column gets
					// 2.
					column.setOrder(i);
					dbColumnDAL.create(column);
					table.getColumns().add(column);
				}
			}
			// The data database is set up from the rebuilt cache tables before any rows are merged
			// into it.
			mergeService.initializeDatabase(cache, db);
			mergeService.merge(cache, db, message.getData());
			metaDb.setTransactionSuccessful();
			db.setTransactionSuccessful();
			// A schema rebuild always reports Create.
			return ResponseStatus.Create;
		} catch (Exception ex) {
			// The list is restored only if the failure came after it was captured; the rethrow
			// keeps the exception's original type.
			if (originalTables != null)
				cache.setTables(originalTables);
			throw ex;
		} finally {
			// Ending a transaction without setTransactionSuccessful rolls it back; the data
			// database is ended before the metadata one.
			// Either connection is null when opening it failed.
			if (db != null && db.inTransaction())
				db.endTransaction();
			if (metaDb != null && metaDb.inTransaction())
				metaDb.endTransaction();
			// Only the data connection is closed here; the metadata connection is not.
			if (db != null)
				db.close();
		}
	}

	/**
	 * Merges a full or delta message in one data transaction. Full data reports FullUpdate and a
	 * delta IncrementalUpdate; a message of neither type commits no change and also reports
	 * IncrementalUpdate.
	 */
	private ResponseStatus processMessage(Cache cache, Object message)
			throws ResponseException {
		SQLiteDatabase db = null;
		boolean full = false;
		try {
			db = dbms.getSQLiteConnectionForFile(cache.getDataFile(), false);
			db.beginTransaction();
			if (message instanceof ResourceData) {
				full = true;
				mergeService.merge(cache, db, (ResourceData) message);
			} else if (message instanceof ResourceDelta)
				mergeService.merge(cache, db, (ResourceDelta) message);
			db.setTransactionSuccessful();
			return full ? ResponseStatus.FullUpdate
					: ResponseStatus.IncrementalUpdate;
		} finally {
			// Without the success mark, ending the transaction rolls back the merge.
			if (db != null && db.inTransaction())
				db.endTransaction();
			if (db != null)
				db.close();
		}
	}
	// endregion
}
