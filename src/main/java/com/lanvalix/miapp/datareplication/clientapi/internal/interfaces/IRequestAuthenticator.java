/*
 * Contract for pluggable request authentication: canHandle picks an implementation for a cache,
 * authenticate adds credentials to an outgoing HTTP request using the ambient context,
 * handleErrorAuthMethod reacts to a rejected response, and storeCredentials returns a cache
 * updated from ambient data.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.interfaces;

import com.lanvalix.miapp.datareplication.clientapi.internal.models.AmbientAuthContext;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface IRequestAuthenticator {
	boolean canHandle(Cache cache);
	void authenticate(HttpUriRequest request, Cache cache, AmbientAuthContext authContext) throws Exception;
	void handleErrorAuthMethod(HttpRequest request, HttpResponse response, Cache cache);
	Cache storeCredentials(Cache cache, Map<String, Object> ambientData);
}
