package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.util.JsonReader;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.ResponseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * JSON-specific implementation of the CacheFileUpdater class that adds JSON validation while writing to the cache
 * file.
 */
public class CacheJSONUpdater extends CacheFileUpdater {
	
	/**
	 * Creates an instance of the CacheJSONUpdater.
	 * @param fileManager Object that manages interaction with the cache file.
	 */
	public CacheJSONUpdater(CacheFileManager fileManager) {
		super(fileManager);
	}

	/**
	 * Returns TRUE if the Cache object references a JSON resource, otherwise returns FALSE. 
	 * @param cache Cache object containing cache properties.
	 * @param mimeType Media type of the HTTP response being processed.
	 * @return TRUE -  JSON responses are handled by this class.
	 */
	@Override
	public boolean canHandle(Cache cache, String mimeType) {
		return cache.getType() == DataType.Json;
	}
	
	/**
	 * Method called by the ResponseProcessor to update a JSON cache file.
	 * @param cache Cache object containing cache properties.
	 * @param mimeType Media type of the HTTP response being processed.
	 * @param contentStream The input stream representing the body of the HTTP response.
	 * @return The status of the update operation.
	 */
	@Override
	public ResponseStatus update(Cache cache, String mimeType, InputStream contentStream) throws ResponseException {	
		
		// The contents of the stream must be analyzed before allowing data to be written to the output file (so that
		// the output file always holds valid JSON, no matter what's returned by the server).  So, we'll buffer the
		// streamed bytes into a ByteArrayOutputStream.
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[8192];
		int bytesRead;
		
		try {
			while ((bytesRead = contentStream.read(buffer)) != -1) {
				bufferStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException ex) {
			throw new ResponseException(ResponseStatus.ErrorInternal, "Error buffering response content: " + ex.toString());
		}
		
		// So now we've got the complete response buffered into memory.  Now we can treat our data as a normal InputStream
		// that can be read and reset while we validate and possibly turf the contents into the output file.
		InputStream inputStream = new ByteArrayInputStream(bufferStream.toByteArray());
		
		// Screen the Input Stream for valid JSON
		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
			
			try {
				reader.skipValue();
			} catch (IOException ex) {
				throw new ResponseException(ResponseStatus.ErrorBadMessage, "Error reading JSON: " + ex.toString());
			}
		} catch (IOException ex) {
			throw new ResponseException(ResponseStatus.ErrorBadMessage, "Error reading JSON: " + ex.toString());
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException ex2) {}
			}
		}
		
		try {
			inputStream.reset();
		} catch (IOException ex) {
			throw new ResponseException(ResponseStatus.ErrorInternal, "Resetting buffered content unexpectedly failed: " + ex.toString());
		}
		
		return super.update(cache, mimeType, inputStream);
	}
}
