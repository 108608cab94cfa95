/*
 * Contract for writers that apply a server response stream to a cache: canHandle selects an
 * implementation, then update consumes the stream and reports a ResponseStatus.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.interfaces;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.ResponseException;

import java.io.InputStream;

public interface ICacheUpdater {
	boolean canHandle(Cache cache, String mimeType);
	ResponseStatus update(Cache cache, String mimeType, InputStream stream) throws ResponseException;
}
