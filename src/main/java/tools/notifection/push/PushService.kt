/*
 * Unbound service that schedules the PushAlarm repeating alarm each time it is started;
 * START_STICKY asks the system to restart it after it is killed.
 */
package tools.notifection.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PushService : Service() {

    private var alarm = PushAlarm()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStart(intent: Intent, startid: Int) {
        alarm.schedule(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        alarm.schedule(this)
        return START_STICKY
    }

}
