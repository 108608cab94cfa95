/*
 * Plain mutable model implementing IRegistration: a record id, the id of the cache it belongs to,
 * a registree string and a poll value, each with a getter and setter.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.models;

import com.lanvalix.miapp.datareplication.clientapi.interfaces.IRegistration;

public class Registration implements IRegistration {
	/**
	 * The three longs read as 0 until set.
	 */
	private long id, cacheId, poll;
	private String registree;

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

	public String getRegistree() {
		return registree;
	}

	public void setRegistree(String registree) {
		this.registree = registree;
	}

	public long getPoll() {
		return poll;
	}

	public void setPoll(long poll) {
		this.poll = poll;
	}
}
