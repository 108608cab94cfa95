/*
 * Holds the stored metadata of one column of a Database cache table: its name, its
 * ColumnSchemaType and whether it belongs to the table's key.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.models;

import com.lanvalix.miapp.datareplication.clientapi.messages.enums.ColumnSchemaType;

/**
 * Metadata of one column of a cache table; order is its position in the table, from 0.
 */
public class DbColumn {
	/**
	 * id is this column's own row id, and tableId is the id of the DbTable that owns it.
	 */
	private long id, tableId, order;
	private String name;
	private ColumnSchemaType type;
	/**
	 * key marks the column as part of the table's key; it stays false unless set.
	 */
	private boolean key;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTableId() {
		return tableId;
	}

	public void setTableId(long tableId) {
		this.tableId = tableId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ColumnSchemaType getType() {
		return type;
	}

	public void setType(ColumnSchemaType type) {
		this.type = type;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}
}
