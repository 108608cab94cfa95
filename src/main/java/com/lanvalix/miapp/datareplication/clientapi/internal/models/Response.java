/*
 * Plain record of one logged request outcome for a cache, exposed to callers through
 * IDataResponse. Cache keeps these records newest first. The first one with a sync date gives the
 * last sync date. The first one with a non-error status gives the last-modified date.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.models;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataResponse;

import java.util.Date;

/**
 * One logged outcome of a request for a cache.
 */
public class Response implements IDataResponse {
	private long id, cacheId;
	/**
	 * syncDate and lastModifiedDate may stay null; Cache.getLastSyncDate skips a response without
	 * a sync date and looks at older ones.
	 */
	private Date date, syncDate, lastModifiedDate;
	/**
	 * A null status is skipped by Cache.getLastModifiedDate in the same way as an error status.
	 */
	private ResponseStatus status;
	private String details;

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

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(Date syncDate) {
		this.syncDate = syncDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public void setStatus(ResponseStatus status) {
		this.status = status;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
