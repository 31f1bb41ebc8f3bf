package tools.notifection.missU

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.G
import tools.AppUtils

/**
 * Daily repeating alarm that reminds the user when the app has not been opened for a week.
 */

class MissUAlarm : BroadcastReceiver() {
    /**
     * 3,600,000 ms; schedule multiplies it by 24 for the period, and onReceive uses it as the
     * wake-lock timeout.
     */
    private var intervalMillis = 60 * 60 * 1000//1 saat در هر روز نمایش داده شود

    /**
     * با این متد بر تمامی اندروید ها تایمر رویداد مشخص شدد در زمان های مشخص شده اجرا خواهد شد
     */
    fun schedule(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, MissUAlarm::class.java)
        // Request code 0 with the same target gives the same PendingIntent, so scheduling again
        // replaces the alarm instead of adding another.
        val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        // The first run is immediate, then every 24 × 3,600,000 = 86,400,000 ms (one day).
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 24 * intervalMillis.toLong(), pi)
    }

    /**
     * called by the repeating alarm
     */
    override fun onReceive(context: Context, intent: Intent) {

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Supermarket:323201e44fr")

        // The timeout caps the hold at one hour if release is never reached.
        wl.acquire(intervalMillis.toLong())
        showMissUAlert(context)
        wl.release()

    }


    companion object {
        fun showMissUAlert(context: Context?) {

            try {

                val currentTime = System.currentTimeMillis()
                val lastAppOpen = G.prefs.getLong("lastAppOpen", 0)
                val lastMissUAlert = G.prefs.getLong("lastMissUAlert", 0)

                val resultIntent = Intent(context, ActivitySplash::class.java)

                // show alert every weeks if user forgot open app > 7 day
                if (currentTime - lastMissUAlert > 604800000L && lastAppOpen > 0 && currentTime - lastAppOpen > 604800000L) //7 days ago
                {

                    AppUtils.showNotification(context!!, resultIntent, "وقت حسابه!!", "حساب\u200cهای هفته گذشته رو وارد برنامه کن تا یادت نرفته!!", "aval")

                    // Saved only after showing; if showing throws, the catch skips this and the
                    // next daily run tries again.
                    G.prefs.edit().putLong("lastMissUAlert", currentTime).apply()

                }

            } catch (e: Exception) {
            }


        }
    }
}
