package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of an x-mienterprise/full answer: every row of every table, {"rows": [...]}.
 */
public class ResourceData {
	private List<RowImage> rows = new ArrayList<RowImage>();

	public List<RowImage> getRows() {
		return rows;
	}

	public static ResourceData fromJSON(JsonReader reader) throws IOException {
		ResourceData data = new ResourceData();
		data.rows = RowImage.readRows(reader);
		return data;
	}
}
