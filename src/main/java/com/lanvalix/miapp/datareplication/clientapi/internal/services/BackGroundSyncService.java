/*
 * Runs background sync as an IntentService that keeps rescheduling itself. The first intent in a
 * process builds the whole service graph into static fields; every intent then runs pending
 * updates, asks the sync service for the next due time and sets a wake-up alarm that starts this
 * service again. The delay is clamped between the configured minimum and maximum poll intervals,
 * and a failed run still schedules the next alarm at the maximum interval. initialize must
 * complete before syncService or config are used.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvalix.miapp.datareplication.clientapi.SyncBackgroundRunner;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.DBMS;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.ICacheUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IRequestAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.messages.EncryptedCredentialService;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BackGroundSyncService extends IntentService {
	/**
	 * Static fields live for the whole process, so the graph is built once and shared by every
	 * intent this service handles.
	 */
	private static boolean isInitialized = false;
	private static Config config;
	private static CacheFileManager fileManager;
	private static MetaDataDb db;
	private static DBMS dbms;
	private static EncryptedCredentialService encCredsService;
	private static IRequestAuthenticator authenticators[];
	private static SqlCommandBuilder sqlBuilder;
	private static MergeService mergeService;
	private static ICacheUpdater updaters[];
	private static ResponseLogger logger;
	private static ResponseProcessor processor;
	private static Requestor requestor;
	private static SyncService syncService;

	public BackGroundSyncService() {
		// IntentService uses this name for its worker thread.
		super(SyncBackgroundRunner.SYNC_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (!isInitialized) {
				isInitialized = true;
				initialize(this.getBaseContext());
			}
			syncService.runPendingUpdates(null);
			Long maxPoll = getPollInterval(config.getMaxPollInterval());
			Long minPoll = getPollInterval(config.getMinPollInterval());
			// With no next sync time the delay stays at the maximum interval.
			Long interval = maxPoll;
			Date next = syncService.nextSync();
			if (next != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Date.getTime gives epoch milliseconds whatever the calendar's time zone, so this
				// is the same clock used when scheduling below.
				long now = cal.getTime().getTime();
				// A past due time gives a negative delay, which the clamp below raises to the
				// minimum. Example: max "01:00:00" is 3,600,000 ms and min "00:05:00" is 300,000
				// ms; a sync due in 2 minutes gives 120,000, raised to 300,000.
				interval = next.getTime() - now;
			}
			if (interval < minPoll)
				interval = minPoll;
			if (interval > maxPoll)
				interval = maxPoll;
			// The alarm takes an absolute wall-clock time, so the delay is added to the current
			// time.
			scheduleNextUpdate(Calendar.getInstance().getTimeInMillis()
					+ interval);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed run still sets the next alarm, at the maximum interval, so background sync
			// goes on.
			scheduleNextUpdate(Calendar.getInstance().getTimeInMillis()
					+ getPollInterval(config.getMaxPollInterval()));
		}
	}

	/**
	 * Builds the dependencies in order, because each constructor takes objects made before it. The
	 * same authenticator array goes to both the processor and the requestor, and the same metadata
	 * database to the authenticator, updater, logger and sync service.
	 */
	private static void initialize(Context context) {
		config = new Config(context);
		fileManager = new CacheFileManager(config);
		dbms = new DBMS(fileManager);
		db = new MetaDataDb(dbms);
		encCredsService = new EncryptedCredentialService();
		authenticators = new IRequestAuthenticator[] {
				new RequestMEAAuthenticator(db, encCredsService),
				new RequestMEMPassThroughAuthenticator(encCredsService) };
		sqlBuilder = new SqlCommandBuilder();
		mergeService = new MergeService(sqlBuilder);
		updaters = new ICacheUpdater[] {
				new CacheDatabaseUpdater(db, dbms, mergeService),
				new CacheJSONUpdater(fileManager),
				new CacheFileUpdater(fileManager) };
		logger = new ResponseLogger(db);
		processor = new ResponseProcessor(updaters, logger, authenticators);
		requestor = new Requestor(processor, authenticators, context);
		syncService = new SyncService(db, requestor);
	}

	private void scheduleNextUpdate(long timeInMillis) {
		Intent intent = new Intent(this.getBaseContext(),
				BackGroundSyncService.class);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent and request
		// code 0, so only the newest alarm can start the service. Recent Android releases require
		// a mutability flag.
		PendingIntent pending = PendingIntent.getService(this.getBaseContext(),
				0, intent, PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_MUTABLE);
		AlarmManager alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the given wall-clock time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
	}

	// Converts an "hh:mm:ss" interval into milliseconds
	private Long getPollInterval(String value) {
		// Needs exactly hours, minutes and seconds separated by colons; fewer parts or a
		// non-numeric part throws. Example: "00:15:30" gives 0 + 900,000 + 30,000 = 930,000 ms.
		String parts[] = value.split(":");
		return Long.valueOf(parts[0]) * 60 * 60 * 1000
				+ Long.valueOf(parts[1]) * 60 * 1000
				+ Long.valueOf(parts[2]) * 1000;
	}
}
