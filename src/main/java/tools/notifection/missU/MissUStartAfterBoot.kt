package tools.notifection.missU

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Schedules the MissUAlarm again after the device has booted.
 */

class MissUStartAfterBoot : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Alarms are cleared by a reboot, so the daily check is scheduled again here.
        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            MissUAlarm().schedule(context)
        }
    }
}
