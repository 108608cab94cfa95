/*
 * Manages cache files on disk. It creates uniquely named files in the data folder, resolves
 * relative names against that folder, checks for content and deletes files. A file can be moved
 * into the temp folder as a backup, then either discarded or moved back to its original path.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.annotation.SuppressLint;

import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;

public class CacheFileManager {
	private Config config;

	public CacheFileManager(Config config) {
		this.config = config;
	}

	/**
	 * Returns the new file's full path, or null if it cannot be created. The prefix joins "MiCo"
	 * and a random number, and createTempFile adds its own digits before the extension, so a
	 * Database cache gets a name ending in ".sqlite".
	 */
	public String createCacheFile(DataType type) {
		try {
			String extension = ".txt";
			if (type == DataType.Database)
				extension = ".sqlite";
			else if (type == DataType.Json)
				extension = ".json";
			File tempFile = File.createTempFile("MiCo" + this.generateFileName(), extension, new File(
					this.config.getDataFolder()));
			return tempFile.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getAbsolutePath(String filename) {
		try {
			if (filename == null)
				throw new IllegalArgumentException("Filename cannot be null");
			File file = new File(filename);
			// A relative name keeps only its last component, so "sub/a.db" becomes the data folder
			// plus "/a.db". A null name is caught and returns null.
			if (!file.isAbsolute())
				filename = this.config.getDataFolder() + "/" + file.getName();
			return filename;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * False for a missing or empty file and true once one character is read; a read error also
	 * returns true.
	 */
	public boolean hasContent(String filename) {
		try {
			filename = this.getAbsolutePath(filename);
			File file = new File(filename);
			if (file.isFile()) {
				FileReader reader = new FileReader(file);
				if (reader.read() == -1) {
					reader.close();
					return false;
				}
				reader.close();
			} else
				return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns false when the resolved path is not a regular file.
	 */
	public boolean deleteCacheFile(String filename) {
		filename = this.getAbsolutePath(filename);
		File file = new File(filename);
		if (file.isFile())
			return file.delete();
		return false;
	}

	public String preserveCacheFile(String filename) {
		try {
			filename = this.getAbsolutePath(filename);
			File file = new File(filename);
			if (file.isFile()) {
				// A null suffix makes createTempFile use ".tmp"; the returned path is the one the
				// caller later passes to discard or roll back.
				File tempFile = File.createTempFile("MiCo" + this.generateFileName(),
						null, new File(this.config.getTempFolder()));
				filename = tempFile.getPath();
				file.renameTo(new File(filename));
				return filename;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null means there was no file to preserve.
		return null;
	}

	/**
	 * Takes the backup path exactly as preserveCacheFile returned it, without resolving it against
	 * the data folder.
	 */
	public boolean discardPreservedCacheFile(String filename) {
		File file = filename == null || filename.isEmpty() ? null : new File(
				filename);
		if (file != null && file.isFile())
			return file.delete();
		return false;
	}

	/**
	 * Moves the backup back to the resolved original path; returns false when there is no backup
	 * file.
	 */
	public boolean rollbackPreservedCacheFile(String filename, String preservedFilename) {
		File file = preservedFilename == null || preservedFilename.isEmpty() ? null : new File(preservedFilename);
		if (file != null && file.isFile()) {
			filename = this.getAbsolutePath(filename);
			return file.renameTo(new File(filename));
		}
		return false;
	}

	@SuppressLint("TrulyRandom")
	private String generateFileName() {
		SecureRandom random = new SecureRandom();
		int seed = random.nextInt();
		// Math.abs of Integer.MIN_VALUE stays negative, so that value maps to 0 and the name is
		// never negative.
		return String.valueOf(seed == Integer.MIN_VALUE ? 0 : Math.abs(seed));
	}
}
