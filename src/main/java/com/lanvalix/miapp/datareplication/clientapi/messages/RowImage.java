package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.JsonReader;

import com.lanvalix.miapp.datareplication.clientapi.messages.enums.RowCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a replication message: {"table": "items", "command": "DELETE", "data": [1]}. The
 * data holds the values in column order, or for a DELETE the key values in key order; the command
 * is UPSERT when it is left out.
 */
public class RowImage {
	private String table;
	private RowCommand command = RowCommand.UPSERT;
	private Object[] data = new Object[0];

	public String getTable() {
		return table;
	}

	public RowCommand getCommand() {
		return command;
	}

	public Object[] getData() {
		return data;
	}

	public static RowImage fromJSON(JsonReader reader) throws IOException {
		RowImage row = new RowImage();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("table")) {
				row.table = reader.nextString();
			} else if (name.equals("command")) {
				// An unknown command is kept as null, which the merge refuses as a bad message.
				try {
					row.command = RowCommand.valueOf(reader.nextString());
				} catch (IllegalArgumentException ex) {
					row.command = null;
				}
			} else if (name.equals("data")) {
				List<Object> values = new ArrayList<Object>();
				reader.beginArray();
				while (reader.hasNext()) {
					values.add(readValue(reader));
				}
				reader.endArray();
				row.data = values.toArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return row;
	}

	/**
	 * Reads the rows of a message object {"rows": [...]}.
	 */
	static List<RowImage> readRows(JsonReader reader) throws IOException {
		List<RowImage> rows = new ArrayList<RowImage>();
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("rows")) {
				reader.beginArray();
				while (reader.hasNext()) {
					rows.add(fromJSON(reader));
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return rows;
	}

	/**
	 * Whole numbers become Long and other numbers Double, true and false Boolean, null null.
	 */
	private static Object readValue(JsonReader reader) throws IOException {
		switch (reader.peek()) {
		case NULL:
			reader.nextNull();
			return null;
		case BOOLEAN:
			return reader.nextBoolean();
		case NUMBER:
			String number = reader.nextString();
			try {
				return Long.valueOf(number);
			} catch (NumberFormatException ex) {
				return Double.valueOf(number);
			}
		default:
			return reader.nextString();
		}
	}
}
