/*
 * Checked exception that pairs a ResponseStatus with its message, so a caller such as a cache
 * updater can report a specific failure status rather than only text.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.models;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;

public class ResponseException extends Exception {
	private static final long serialVersionUID = 1L;
	private ResponseStatus status;

	public ResponseException(final ResponseStatus status, final String message) {
		super(message);
		this.status = status;
	}

	public ResponseStatus getStatus() {
		return this.status;
	}
}
