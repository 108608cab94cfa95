/*
 * Parses one table entry of a schema into its name and columns. Columns keep message order, since
 * a row's data holds values in that column order.
 */
package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One table of a schema, its columns in order: {"name": "items", "columns": [...]}.
 */
public class TableSchema {
	private String name;
	private List<ColumnSchema> columns = new ArrayList<ColumnSchema>();

	public String getName() {
		return name;
	}

	public List<ColumnSchema> getColumns() {
		return columns;
	}

	/**
	 * Expects the reader at the table object. name stays null if absent, and a second columns
	 * array is appended to the first.
	 */
	public static TableSchema fromJSON(JsonReader reader) throws IOException {
		TableSchema table = new TableSchema();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("name")) {
				table.name = reader.nextString();
			} else if (name.equals("columns")) {
				reader.beginArray();
				while (reader.hasNext()) {
					table.columns.add(ColumnSchema.fromJSON(reader));
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return table;
	}
}
