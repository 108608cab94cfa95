/*
 * Stores a raw response body as a File cache's data file. The old file is moved into a backup
 * first, the stream is copied into a new file, then the backup is discarded on success or moved
 * back on a write error. The status depends on whether the old file had content.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;
import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.ICacheUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.ResponseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheFileUpdater implements ICacheUpdater {
	private CacheFileManager fileManager;

	public CacheFileUpdater(CacheFileManager fileManager) {
		this.fileManager = fileManager;
	}

	// region ICacheUpdater Members
	public boolean canHandle(Cache cache, String mimeType) {
		// Accepts any MIME type, but only caches of File type.
		return cache.getType() == DataType.File;
	}

	public ResponseStatus update(Cache cache, String mimeType, InputStream stream)
			throws ResponseException {
		String backup = null;
		try {
			// Checked before the backup moves the file away; a missing or empty old file gives
			// Create, otherwise FullUpdate.
			boolean modified = this.fileManager.hasContent(cache.getDataFile());
			// The old content is moved aside first; it is restored on an IOException and discarded
			// only after a complete write. With no old file, a failed write leaves none.
			backup = this.fileManager.preserveCacheFile(cache.getDataFile());
			OutputStream output = null;
			String filename = this.fileManager.getAbsolutePath(cache
					.getDataFile());
			File file = new File(filename);
			try {
				output = new FileOutputStream(file);

				// Copies in 8 KiB chunks until read returns -1; close errors are ignored so they
				// cannot hide a successful copy.
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((count = stream.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException ex) {
					}
				}
			}
			this.fileManager.discardPreservedCacheFile(backup);
			return modified ? ResponseStatus.FullUpdate : ResponseStatus.Create;
		} catch (IOException ex) {
			// With no backup, the partial file is deleted.
			if (backup == null)
				this.fileManager.deleteCacheFile(cache.getDataFile());
			else
				this.fileManager.rollbackPreservedCacheFile(cache.getDataFile(), backup);
			// Any write failure is reported as ErrorInternal, after the old file has been restored
			// or the partial one removed.
			throw new ResponseException(ResponseStatus.ErrorInternal,
					"Error saving content to disk: " + ex.toString());
		}
	}
	// endregion
}
