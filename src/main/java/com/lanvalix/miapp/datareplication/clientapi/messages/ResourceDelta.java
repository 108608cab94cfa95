package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.JsonReader;

import java.io.IOException;
import java.util.List;

/**
 * The body of an x-mienterprise/incremental answer: the rows to upsert or delete,
 * {"rows": [...]}.
 */
public class ResourceDelta {
	private List<RowImage> rows;

	public List<RowImage> getRows() {
		return rows;
	}

	public static ResourceDelta fromJSON(JsonReader reader) throws IOException {
		ResourceDelta delta = new ResourceDelta();
		delta.rows = RowImage.readRows(reader);
		return delta;
	}
}
