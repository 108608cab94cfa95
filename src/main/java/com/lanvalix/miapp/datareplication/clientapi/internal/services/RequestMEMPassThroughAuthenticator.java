/*
 * Authenticates requests for caches of type MEMPassThrough by forwarding the MEM token from the
 * ambient auth context; no credentials are stored on the cache.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import com.lanvalix.miapp.datareplication.clientapi.enums.AuthType;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IRequestAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.AmbientAuthContext;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.messages.EncryptedCredentialService;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Authenticator that passes the ambient MEM authentication token through to the request.
 */
public class RequestMEMPassThroughAuthenticator implements IRequestAuthenticator {

	private final EncryptedCredentialService credentialService;
	
	public RequestMEMPassThroughAuthenticator(EncryptedCredentialService credentialService) {		
		this.credentialService = credentialService;
	}
	
	@Override
	public boolean canHandle(Cache cache) {
		return AuthType.MEMPassThrough == cache.getAuthType();
	}

	@Override
	public Cache storeCredentials(Cache cache, Map<String, Object> credentials) {
		// Ignores the supplied map and clears the user, password and encrypted password, so a
		// cache using this type keeps no earlier credentials.
		cache.setAuthUser(null);
		cache.setAuthPass(null);
		cache.setAuthEncryptedPass(null);
		return cache;
	}
	
	@Override
	public void authenticate(HttpUriRequest httpRequest, Cache cache, AmbientAuthContext context) {
		// A null or empty token adds nothing, so the request is sent without credentials rather
		// than with an empty token.
		if (context.getMEMAuthToken() != null && context.getMEMAuthToken().length() > 0) {		
			credentialService.addEncryptedCredentialsToRequest(httpRequest, context.getMEMAuthToken());
		}
	}

	/**
	 * Nothing to reset after an auth error, since this authenticator keeps no certificate or
	 * stored secret.
	 */
	@Override
	public void handleErrorAuthMethod(HttpRequest httpRequest, HttpResponse httpResponse, Cache cache) {
	}


}
