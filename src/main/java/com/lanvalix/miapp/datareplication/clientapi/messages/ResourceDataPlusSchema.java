/*
 * Parses a full answer that carries both the table schema and all rows, passing each part to its
 * own parser.
 */
package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.JsonReader;

import java.io.IOException;

/**
 * The body of an x-mienterprise/full+schema answer: {"schema": {...}, "data": {"rows": [...]}}.
 */
public class ResourceDataPlusSchema {
	/**
	 * Both parts start empty, so a message without schema or data still gives empty lists, not
	 * null.
	 */
	private ResourceSchema schema = new ResourceSchema();
	private ResourceData data = new ResourceData();

	public ResourceSchema getSchema() {
		return schema;
	}

	public ResourceData getData() {
		return data;
	}

	public static ResourceDataPlusSchema fromJSON(JsonReader reader) throws IOException {
		ResourceDataPlusSchema message = new ResourceDataPlusSchema();
		// The two fields may come in either order; other fields are skipped.
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("schema")) {
				message.schema = ResourceSchema.fromJSON(reader);
			} else if (name.equals("data")) {
				message.data = ResourceData.fromJSON(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return message;
	}
}
