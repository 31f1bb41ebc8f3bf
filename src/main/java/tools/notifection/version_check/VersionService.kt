/*
 * Keeps the daily version alarm registered: each start, through either callback, calls schedule,
 * and binding is refused.
 */
package tools.notifection.version_check

import android.app.Service
import android.content.Intent
import android.os.IBinder

class VersionService : Service() {

    private var alarm :VersionAlarm = VersionAlarm()

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStart(intent: Intent, startId: Int) {
        alarm.schedule(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        alarm.schedule(this)
        // Sticky restarts run onStartCommand again, rescheduling.
        return START_STICKY
    }
}
