/*
 * Alarms do not survive a reboot, so on the boot-completed broadcast the daily version alarm is
 * scheduled again; other actions are ignored.
 */
package tools.notifection.version_check

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VersionStartAfterBoot : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if(intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val alarmManager = VersionAlarm()
            alarmManager.schedule(context)
        }
    }
}
