/*
 * Parses one column entry of a table schema from a streaming JSON reader into its name, type and
 * key flag.
 */
package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.JsonReader;

import com.lanvalix.miapp.datareplication.clientapi.messages.enums.ColumnSchemaType;

import java.io.IOException;

/**
 * One column of a table schema: {"name": "id", "type": "INTEGER", "key": true}; key is false when
 * left out.
 */
public class ColumnSchema {
	private String name;
	private ColumnSchemaType type;
	private boolean key;

	public String getName() {
		return name;
	}

	public ColumnSchemaType getType() {
		return type;
	}

	public boolean isKey() {
		return key;
	}

	/**
	 * Expects the reader to be positioned at the column object and leaves it just past the
	 * object's end; unknown fields are skipped.
	 */
	public static ColumnSchema fromJSON(JsonReader reader) throws IOException {
		ColumnSchema column = new ColumnSchema();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("name")) {
				column.name = reader.nextString();
			} else if (name.equals("type")) {
				// valueOf needs the exact constant name, e.g. "INTEGER"; any other text throws
				// IllegalArgumentException, which is not caught here.
				column.type = ColumnSchemaType.valueOf(reader.nextString());
			} else if (name.equals("key")) {
				column.key = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return column;
	}
}
