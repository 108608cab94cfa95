package com.lanvalix.miapp.datareplication.clientapi.internal.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of one table of a Database cache, with its columns in order.
 */
public class DbTable {
	private long id, cacheId;
	private String name;
	private List<DbColumn> columns = new ArrayList<DbColumn>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCacheId() {
		return cacheId;
	}

	public void setCacheId(long cacheId) {
		this.cacheId = cacheId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<DbColumn> getColumns() {
		return columns;
	}
}
