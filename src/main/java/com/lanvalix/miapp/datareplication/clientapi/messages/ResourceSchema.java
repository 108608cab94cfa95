/*
 * Parses the schema object of a Database resource into its tables, in message order.
 */
package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a Database resource: {"tables": [...]}.
 */
public class ResourceSchema {
	private List<TableSchema> tables = new ArrayList<TableSchema>();

	public List<TableSchema> getTables() {
		return tables;
	}

	/**
	 * Only the tables field is read, each element going to TableSchema.fromJSON. A missing field
	 * leaves the list empty, and a repeated field appends to it.
	 */
	public static ResourceSchema fromJSON(JsonReader reader) throws IOException {
		ResourceSchema schema = new ResourceSchema();
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("tables")) {
				reader.beginArray();
				while (reader.hasNext()) {
					schema.tables.add(TableSchema.fromJSON(reader));
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return schema;
	}
}
