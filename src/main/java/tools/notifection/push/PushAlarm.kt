/*
 * Polls the server for a push message on a repeating alarm. schedule registers an RTC_WAKEUP
 * broadcast to this receiver. onReceive holds a partial wake lock and calls requestPush, which
 * queues a Volley POST built by PushRequest. handlePushPayload parses the reply and shows a
 * notification only when status is true and the id differs from lastPushId in G.prefs, then saves
 * that id. PushRequest sends the same stored id to the server.
 */
package tools.notifection.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.G
import org.json.JSONObject
import tools.AppUtils
import tools.activity.ActivityRoot

/**
 * Repeating alarm that asks the server for a new push message and shows it as a notification.
 */

class PushAlarm : BroadcastReceiver() {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms (one hour). schedule repeats every 4 × 3,600,000 = 14,400,000
     * ms.
     */
    private var intervalMillis = 60 * 60 * 1000//1 saat

    /**
     * با این متد بر تمامی اندروید ها تایمر رویداد مشخص شدد در زمان های مشخص شده اجرا خواهد شد
     */
    fun schedule(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, PushAlarm::class.java)
        // The intent and request code never change, so repeated schedule calls produce the same
        // PendingIntent, and setRepeating replaces the existing alarm instead of adding a second
        // one.
        val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 4 * intervalMillis.toLong(), pi)
    }

    /**
     * called by the repeating alarm
     */
    override fun onReceive(context: Context, intent: Intent) {

        Log.i("wqefrdqf3f3", "PushAlarm")

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Supermarket:323244fr")

        // The timeout of one hour releases the lock on its own if release below is never reached.
        wl.acquire(intervalMillis.toLong())

        requestPush(context)

        wl.release()

    }


    companion object {

        /**
         * Errors are only logged; the next try happens on the next alarm.
         */
        private fun logVolleyError(volleyError: VolleyError) {
            Log.i("fwe43f3fgv3w2", "volleyError = " + volleyError.message)
        }

        private fun handlePushPayload(context: Context, s: String) {

            try {

                // A reply shorter than two characters cannot hold a JSON object, so it is dropped
                // silently.
                if (s.length < 2)
                    return

                val json = JSONObject(s)

                // getInt, getBoolean and getString throw when a key is missing or has the wrong
                // type; the catch below then drops the whole payload.
                val id = json.getInt("id")
                val status = json.getBoolean("status")
                val title_ch = json.getString("title_first")
                val title = json.getString("title")
                val description = json.getString("description")
                val link = AppUtils.getJsonString(json, "link")

                // Example: lastPushId is 5 and the server sends id 6 with status true. The
                // notification is shown and 6 is stored, so a later reply with id 6 is skipped.
                if (status && G.prefs.getInt("lastPushId", 0) != id) {
                    val resultIntent: Intent
                    // A link of two or more characters is opened as a VIEW URI; otherwise the tap
                    // opens this package's store page through the market scheme.
                    if (link.length > 1)
                        resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    else
                        resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ActivityRoot.getContext().packageName))//open market app

                    AppUtils.showNotification(context, resultIntent, title, description, title_ch)
                    G.prefs.edit().putInt("lastPushId", id).apply()
                }

            } catch (e: Exception) {
            }
        }

        fun requestPush(context: Context) {

            val stringRequest = PushRequest(
                    "https://www.app-host.example/app/supermarket/push.php",
                    Response.Listener { response -> handlePushPayload(context, response) },
                    Response.ErrorListener { error -> logVolleyError(error) })
            // 35,000 ms per attempt. The policy allows one retry.
            val socketTimeout = 1000 * 35//35 seconds
            val policy = DefaultRetryPolicy(socketTimeout, 1, 1.0f)
            stringRequest.setRetryPolicy(policy)

            G.app.addToQueue(stringRequest, "")

        }
    }

}
