package tools.notifection.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Schedules the PushAlarm again after the device has booted.
 */

class PushStartAfterBoot : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Alarms are cleared by a reboot, so polling is scheduled again here.
        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            PushAlarm().schedule(context)
        }
    }
}
