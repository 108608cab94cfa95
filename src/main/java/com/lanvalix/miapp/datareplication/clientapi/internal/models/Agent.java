package com.lanvalix.miapp.datareplication.clientapi.internal.models;

/**
 * One user of the library, with the base URL that relative cache URLs resolve against.
 */
public class Agent {
	private long id;
	private String user, baseUrl;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
