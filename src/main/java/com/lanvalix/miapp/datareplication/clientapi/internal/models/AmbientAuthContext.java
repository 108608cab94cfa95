/*
 * Mutable holder for one auth token that authenticate receives alongside a cache.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.models;

public class AmbientAuthContext implements Cloneable {
	private String memAuthToken;

	public String getMEMAuthToken() {
		return this.memAuthToken;
	}

	public void setMEMAuthToken(String value) {
		this.memAuthToken = value;
	}
}
