package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;

/**
 * Provides local storage locations and polling interval settings.
 */
@SuppressLint("SimpleDateFormat")
public class Config {	
	
	/**
	 * Default minimum polling interval (1 hour - in 24-hour format: HH:mm:ss)
	 */
	private static final String MIN_POLL_INTERVAL = "01:00:00";
	
	/**
	 * Default maximum polling interval (6 hours - in 24-hour format: HH:mm:ss)
	 */
	private static final String MAX_POLL_INTERVAL = "06:00:00";
	
	/**
	 * Reference to the operating environment.
	 */
	private Context context;
	
	/**
	 * Creates an instance of the Config object.
	 * @param context Reference to the operating environment (android)
	 */
	public Config(Context context) {
		this.context = context;
	}
	
	/**
	 * Gets the prefix for the local path used to store all applicable data caches.
	 * @return Local directory where the data caches are stored.
	 */
	public String getDataFolder() {
		File dataFolder = context.getDir("MEAData", Context.MODE_PRIVATE);
		
		if (!dataFolder.isDirectory()) {
			dataFolder.mkdir();
		}
		
		return dataFolder.getAbsolutePath();
	}
	
	/**
	 * Gets the sub-folder designated for temporary files.
	 * @return Local directory where the temporary data files are stored.
	 */
	public String getTempFolder() {
		File tempFolder = new File(getDataFolder() + "/Temp");
		
		if (!tempFolder.isDirectory()) {
			tempFolder.mkdir();
		}
		
		return tempFolder.getAbsolutePath();
	}

	/**
	 * Gets the minimum time between cache polls
	 * @return Minimum polling interval (in 24-hour format: HH:mm:ss)
	 */
	public String getMinPollInterval() {
		return MIN_POLL_INTERVAL;
	}
	
	/**
	 * Gets the maximum allowable time between cache polls
	 * @return Maximum polling interval (in 24-hour format: HH:mm:ss)
	 */
	public String getMaxPollInterval() {
		return MAX_POLL_INTERVAL;
	}	
}
