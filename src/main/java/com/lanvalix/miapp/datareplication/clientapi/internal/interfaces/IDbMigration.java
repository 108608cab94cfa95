/*
 * A versioned schema step applied to an open SQLite database.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.interfaces;

import android.database.sqlite.SQLiteDatabase;

public interface IDbMigration {
	double getVersion();
	void Up(SQLiteDatabase db);
}
