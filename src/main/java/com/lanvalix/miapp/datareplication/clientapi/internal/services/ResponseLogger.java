package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;

import java.util.Date;

/**
 * Class that encapsulates recording cache-specific response outcomes for diagnostics and debugging purposes.
 */
public class ResponseLogger {
	
	private MetaDataDb db;
	
	public ResponseLogger(MetaDataDb db) {
		this.db = db;
	}
	
	public Response logResponseForCache(Cache cache, ResponseStatus status, Date date, Date syncDate, Date lastModifiedDate, String details) {
		Response response = new Response();
		response.setCacheId(cache.getId());
		response.setStatus(status);
		response.setDate(date);
		response.setSyncDate(syncDate);
		response.setLastModifiedDate(lastModifiedDate);
		response.setDetails(details);

		// Persist the new response entry
		db.getResponseDAL().create(response);
		
		// Insert at the head of the cache's response list
		cache.getResponses().add(0, response);
		
		return response;
	}
}
