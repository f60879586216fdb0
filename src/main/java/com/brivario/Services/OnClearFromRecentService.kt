/*
 * An unbound started service that only logs its lifecycle and stops itself when the app's task is
 * removed from recents.
 */
package com.brivario.Services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class OnClearFromRecentService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("ZZZZ", "Service Started")
        // The system does not recreate it after its process is killed.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("ZZZZ", "Service Destroyed")
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Log.d("ZZZZ", "Service Removed")
        stopSelf()
    }

}
