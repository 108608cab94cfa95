package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.interfaces.IDataResponseCallback;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IRequestAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.AmbientAuthContext;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;
import com.lanvalix.miapp.datareplication.clientapi.internal.utils.DateFormats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class used to dispatch client-server network requests for JSON objects or file streams.
 */
public class Requestor {
	
	private ResponseProcessor processor;
	private IRequestAuthenticator[] authenticators;
	private Context context;
	
	/**
	 * Creates an instance of the Requestor object.
	 * @param processor HTTP Response parser and router.
	 * @param authenticators Array of authentication providers available for HTTP request customization.
	 * @param context Android context used to read the device identifier.
	 */
	public Requestor(ResponseProcessor processor, IRequestAuthenticator[] authenticators, Context context) {
		this.processor = processor;
		this.authenticators = authenticators;	
		this.context = context;
	}
	
	/**
	 * Public method to initiate the actual request for JSON data or data file stream.  Data retrieval (and response handling)
	 * is performed on a background thread in order to keep the UI thread free.
	 * @param cache Cache object containing cache properties.
	 * @param authContext AmbientAuthContext object that stores Mico-specific authentication tokens.
	 * @param callback Callback method that is invoked upon completion of the cache poll.
	 */
	public void performRequest(final Cache cache, final AmbientAuthContext authContext, final IDataResponseCallback callback){
		
		ExecutorService executor = Executors.newFixedThreadPool(1);
		
		final AmbientAuthContext effectiveAuthContext = authContext == null ? new AmbientAuthContext() : authContext;
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Response response;
				try {
					HttpUriRequest httpRequest = prepareRequest(cache, effectiveAuthContext);
					
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpRequest);							
					response = processor.processResponse(httpResponse, cache, httpRequest);
				} catch (Exception ex) {		
					response = processor.processError(ex, cache);
				}
				
				if (callback != null) {
					callback.onResponseProcessed(response);
				}
			}			
		});
		executor.shutdown();
	}

	/**
	 * Customizes the HTTP GET request payload based on the client preferences. 
	 * @param cache Cache object containing cache properties.
	 * @param authContext AmbientAuthContext object that stores Mico-specific authentication tokens.
	 * @return The customized GET request.
	 * @throws Exception
	 */
	public HttpUriRequest prepareRequest(Cache cache, AmbientAuthContext authContext) throws Exception {		
		
		HttpGet request = new HttpGet(cache.getAbsoluteUri());
		
		// media types accepted for the response
		List<String> accepts = new ArrayList<String>();

		if (cache.getType() == DataType.Database) {
			accepts.add("x-mienterprise/full+schema");
		}	
		
		Date localLastModifiedDate = cache.getLastModifiedDate();
		if (localLastModifiedDate != null){
			String modifiedDateHeader = DateFormats.RFC2822().format(localLastModifiedDate);
			request.addHeader("If-Modified-Since", modifiedDateHeader);			
			
			if (cache.getType() == DataType.Database) {
				accepts.add("x-mienterprise/full");
				accepts.add("x-mienterprise/incremental");
			}
		}
		
		request.setHeader("Accept", TextUtils.join(", ", accepts));		
		request.addHeader("Accept-Encoding", "gzip");
		
		// Use native android ID
		String deviceIdentifier = Settings.Secure.getString(
				context.getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		
		
		// A known non-unique android ID value is replaced with a fixed label
		if ("9774d56d682e549c".equals(deviceIdentifier)) { 
			deviceIdentifier = "Android v2.2 (UUID unknown)";
		}
		
		request.setHeader("X-Device-Id", deviceIdentifier);		
		
		for (IRequestAuthenticator authHandler : authenticators) {
			if (authHandler.canHandle(cache)) {
				authHandler.authenticate(request, cache, authContext);
				break;
			}
		}

		return request;
	}	
}
