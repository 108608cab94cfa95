/*
 * Applies a server response to a cached SQLite database. A full dump (ResourceData) first empties
 * every table of the cache and then inserts each row, while a delta (ResourceDelta) upserts or
 * deletes rows one at a time and leaves other rows alone. Both merges first scan the rows to
 * prepare one reusable statement per table and command. They then bind each row's values in column
 * order through bindStatement, execute the statement, and close every prepared statement in a
 * finally block. Rows whose table is not in the cache are skipped without error.
 * initializeDatabase is separate: it clears the database and creates the cache's schema.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbColumn;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.DbTable;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.ResponseException;
import com.lanvalix.miapp.datareplication.clientapi.messages.ResourceData;
import com.lanvalix.miapp.datareplication.clientapi.messages.ResourceDelta;
import com.lanvalix.miapp.datareplication.clientapi.messages.RowImage;
import com.lanvalix.miapp.datareplication.clientapi.messages.enums.ColumnSchemaType;
import com.lanvalix.miapp.datareplication.clientapi.messages.enums.RowCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merge service for the Android database environment.  Populates updated database tables using
 * data specified in the HTTP response body.  Supports messages containing both full data dumps and incremental updates.
 */
public class MergeService {
	
	/**
	 * Builds every SQL statement this service runs; the service itself only binds and executes
	 * them.
	 */
	private SqlCommandBuilder sqlCommandBuilder;
	
	public MergeService(SqlCommandBuilder sqlCommandBuilder) {
		this.sqlCommandBuilder = sqlCommandBuilder;
	}
	
	/**
	 * Runs all the builder's clear statements before its initialize statements, so the cache's
	 * schema is created in an emptied database; an SQLException from any statement stops the loop.
	 */
	public void initializeDatabase(Cache cache, SQLiteDatabase db) throws SQLException {
		for (SQLiteStatement statement : sqlCommandBuilder.clearDatabase(db)) {
			statement.execute();
			statement.close();
		}
		
		for (SQLiteStatement statement : sqlCommandBuilder.initializeDatabaseForCache(cache, db)) {
			statement.execute();
			statement.close();
		}
	}
	
	/**
	 * Method called by the ResponseProcessor to update a cached database using a full resource data response.
	 * @param cache Root cache object.
	 * @param db Pointer to the SQLite database.
	 * @param resourceData Deserialization of the full data response payload input stream.
	 */
	public void merge(Cache cache, SQLiteDatabase db, ResourceData resourceData) throws ResponseException {
			
		// first, loop through list of tables in our schema and delete out all rows
		Map<String, DbTable> cacheTables = new HashMap<String, DbTable>();
		// Every cache table is emptied before inserting, so a table with no rows in the response
		// ends up empty; the name-keyed map lets each row be matched to its table.
		for (DbTable table : cache.getTables()) {
			SQLiteStatement clearStatement = sqlCommandBuilder.deleteAllRowsForTable(table, db);			
			clearStatement.executeUpdateDelete();
			clearStatement.close();
			
			cacheTables.put(table.getName(), table);
		}

		Map<String, SQLiteStatement> insertStatements = new HashMap<String, SQLiteStatement>();
		Map<String, List<DbColumn>> insertSqlColumns = new HashMap<String, List<DbColumn>>();

		// Prepares at most one upsert statement per cache table that has an UPSERT row; rows with
		// any other command get no statement here.
		generateUpsertCommands(cacheTables, resourceData.getRows(), db, insertStatements, insertSqlColumns);

		try {
			for (RowImage row : resourceData.getRows()) {
				String table = row.getTable();
				SQLiteStatement statement = insertStatements.get(table);
				List<DbColumn> columns = insertSqlColumns.get(table);

				// A null statement means the row's table is not in the cache or the row is not an
				// UPSERT, so the row is skipped silently.
				if (statement != null) {
					bindStatement(statement, columns, row.getData(), table);

					statement.executeInsert();
					// Clearing bindings lets the same compiled statement serve the next row of the
					// same table.
					statement.clearBindings();
				}
			}
		} finally {
			// Runs even when bindStatement throws partway through, so every prepared statement is
			// closed; rows already inserted stay in the database.
			for (SQLiteStatement statement : insertStatements.values()) {
				statement.close();
			}
		}
	}
	
	/**
	 * Method called by the ResponseProcessor to update a cached database using a delta data update response.
	 * @param cache Root cache object.
	 * @param db Pointer to the SQLite database.
	 * @param resourceDelta Deserialization of the incremental data response payload input stream.
	 */
	public void merge(Cache cache, SQLiteDatabase db, ResourceDelta resourceDelta) throws ResponseException {
		
		// Unlike the full merge, no table is cleared here; only rows named in the delta change.
		Map<String, DbTable> cacheTables = new HashMap<String, DbTable>();
		Map<String, SQLiteStatement> insertStatements = new HashMap<String, SQLiteStatement>();
		Map<String, List<DbColumn>> insertSqlColumns = new HashMap<String, List<DbColumn>>();
		Map<String, SQLiteStatement> deleteStatements = new HashMap<String, SQLiteStatement>();
		Map<String, List<DbColumn>> deleteSqlColumns = new HashMap<String, List<DbColumn>>();	
		
		for (DbTable table : cache.getTables()) {
			cacheTables.put(table.getName(), table);
		}
		
		List<RowImage> rows = resourceDelta.getRows();
		// Both passes scan all rows before anything executes, so each table gets at most one
		// upsert and one delete statement however many rows use them.
		generateUpsertCommands(cacheTables, rows, db, insertStatements, insertSqlColumns);
		generateDeleteCommands(cacheTables, rows, db, deleteStatements, deleteSqlColumns);

		try {
			for (RowImage row : rows) {
				RowCommand command = row.getCommand();

				SQLiteStatement statement;
				List<DbColumn> columns;
				String table = row.getTable();

				// For example, a DELETE row for table T binds T's delete-column list, while an
				// UPSERT row for T binds all of T's columns.
				if (command == RowCommand.DELETE) {
					statement = deleteStatements.get(table);
					columns = deleteSqlColumns.get(table);
				} else if (command == RowCommand.UPSERT) {
					statement = insertStatements.get(table);
					columns = insertSqlColumns.get(table);
				} else {
					// An unknown command aborts the rest of the delta; rows before it are already
					// applied, and the finally block still closes the statements.
					throw new ResponseException(ResponseStatus.ErrorBadMessage, "Exception Message : Unrecognized delta command: " + command);
				}

				// Null when the row's table is not in the cache, so such rows are skipped.
				if (statement != null) {
					bindStatement(statement, columns, row.getData(), table);

					if (command == RowCommand.DELETE) {
						statement.executeUpdateDelete();
					} else if (command == RowCommand.UPSERT) {
						statement.executeInsert();
					}

					statement.clearBindings();
				}
			}
		} finally {
			for (SQLiteStatement statement : deleteStatements.values()) {
				statement.close();
			}

			for (SQLiteStatement statement : insertStatements.values()) {
				statement.close();
			}
		}
	}
	
	/**
	 * Fills both maps keyed by table name: the statement from upsertRowForTable and the table's
	 * full column list, whose order is the order values are bound in. The containsKey check keeps
	 * the first statement built for each table.
	 */
	private void generateUpsertCommands(Map<String, DbTable> cacheTables, List<RowImage> rows, SQLiteDatabase db, Map<String, SQLiteStatement> insertStatements, Map<String, List<DbColumn>> insertSqlColumns) {
		for (RowImage row : rows) {
			DbTable table = cacheTables.get(row.getTable());
			
			if (table == null) {
				continue;
			}
			
			if (row.getCommand() == RowCommand.UPSERT && !insertStatements.containsKey(table.getName())) {
				SQLiteStatement upsertCommand = sqlCommandBuilder.upsertRowForTable(table, db);
				insertStatements.put(table.getName(), upsertCommand);
				insertSqlColumns.put(table.getName(), table.getColumns());
			}
		}
	}

	private void generateDeleteCommands(Map<String, DbTable> cacheTables, List<RowImage> rows, SQLiteDatabase db, Map<String, SQLiteStatement> deleteStatements, Map<String, List<DbColumn>> deleteSqlColumns) {
		for (RowImage row : rows) {
			DbTable table = cacheTables.get(row.getTable());
			
			if (table == null) {
				continue;
			}
			if (row.getCommand() == RowCommand.DELETE && !deleteStatements.containsKey(table.getName())) {					
				// The list starts empty and is stored as the delete's bind columns, so whatever
				// deleteRowForTable puts in it sets how many values a DELETE row must carry.
				ArrayList<DbColumn> pkColumns = new ArrayList<DbColumn>();
				SQLiteStatement deleteRow = sqlCommandBuilder.deleteRowForTable(table,	pkColumns, db);
				deleteStatements.put(table.getName(), deleteRow);
				deleteSqlColumns.put(table.getName(), pkColumns);
			}
		}
	}
	
	/**
	 * Converts each value by its column's schema type: STRING and DATE need a String, INTEGER an
	 * Integer or Long, BOOLEAN a Boolean, and FLOAT a Float or Double. Any mismatch throws
	 * ResponseException with ErrorBadMessage, naming the table and column.
	 */
	private void bindStatement(SQLiteStatement statement, List<DbColumn> columns, Object[] columnData, String table) throws ResponseException {
		// validate column length
		if (columns.size() != columnData.length) {
			// For example, a table with 3 columns and a row holding 2 values fails here, and the
			// message lists the values found.
			throw new ResponseException(
				ResponseStatus.ErrorBadMessage, 
				String.format(
					"Incorrect number of values specified for table %s: expected %d, found %d [%s]", 
					table, columns.size(), columnData.length, TextUtils.join(",", columnData)
				)
			);
		}
		
		for (int cDx = 0; cDx < columns.size(); cDx++) {
			DbColumn column = columns.get(cDx);
			ColumnSchemaType type = column.getType();
			Object object = columnData[cDx];
			
			// SQLite parameters are 1-based, so value 0 binds to parameter 1.
			int parameterIndex = cDx + 1;
						
			// Null is checked before the type, so NULL is bound for any column type, even an
			// unknown one.
			if (object == null) {
				statement.bindNull(parameterIndex);
			} else if (type == ColumnSchemaType.STRING || type == ColumnSchemaType.DATE) {
				String value = object instanceof String ? (String)object : null;
				if (value == null) {
					throw new ResponseException(
						ResponseStatus.ErrorBadMessage,
						"Error: Wrong type for text/date column " + 
						"[" + table + "].[" + column.getName() + "]: " + 
						object.getClass().getName() + ", value: " + object.toString()	
					);
				}
				statement.bindString(parameterIndex, value);
			} else if (type == ColumnSchemaType.INTEGER) {
				if (object instanceof Integer) {
					statement.bindLong(parameterIndex, (Integer) object);
				} else if (object instanceof Long) {
					statement.bindLong(parameterIndex, (Long) object);
				} else {
					throw new ResponseException(
						ResponseStatus.ErrorBadMessage,
						"Error: Wrong type for integer column " + 
						"[" + table + "].[" + column.getName() + "]: " + 
						object.getClass().getName() + ", value: " + object.toString()	
					);
				}
				
			} else if (type == ColumnSchemaType.BOOLEAN) {
				Boolean value = object instanceof Boolean ? (Boolean)object : null;
				if (value == null) {
					throw new ResponseException(
						ResponseStatus.ErrorBadMessage,
						"Error: Wrong type for boolean column " + 
						"[" + table + "].[" + column.getName() + "]: " + 
						object.getClass().getName() + ", value: " + object.toString()	
					);
				}
				// Stored as an integer, so true becomes 1 and false becomes 0.
				statement.bindLong(parameterIndex, value ? 1 : 0);
			} else if (type == ColumnSchemaType.FLOAT) {
				if (object instanceof Float || object instanceof Double) {
					// A Float is widened through doubleValue; an Integer or Long value in a FLOAT
					// column is rejected.
					statement.bindDouble(parameterIndex, ((Number) object).doubleValue());
				} else {
					throw new ResponseException(
						ResponseStatus.ErrorBadMessage,
						"Error : Wrong type for float column " +
						"[" + table + "].[" + column.getName() + "]: " + 
						object.getClass().getName() + ", value: " + object.toString()
					);
				}				
			} else {
				// Reached only for a non-null value whose column type is none of the five handled
				// above.
				throw new ResponseException(
					ResponseStatus.ErrorBadMessage,
					String.format("Error: Unknown type for column [%s].[%s] : %s", table, column.getName(), object.getClass().getName())
				);
			}
		}
	}
}
