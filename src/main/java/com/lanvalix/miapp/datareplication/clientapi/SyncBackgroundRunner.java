package com.lanvalix.miapp.datareplication.clientapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvalix.miapp.datareplication.clientapi.internal.services.BackGroundSyncService;

/**
 * Is the class for automatic alarm sync process registered in the AndroidManifest.xml
 * 
 */
public class SyncBackgroundRunner extends BroadcastReceiver
{
    /**
     * constant service name
     */
    public static final String     SYNC_SERVICE = "SyncService";

    /**
     * Starts the sync service on every broadcast, without the existing PendingIntent check done in
     * MEAData.enableManualBackgroundSync.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, BackGroundSyncService.class));
    }
}
