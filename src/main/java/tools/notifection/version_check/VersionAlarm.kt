/*
 * Runs a daily check for a newer app version: schedule registers this receiver as a repeating
 * wake-up alarm, and each delivery calls checkVersion under a partial wake lock. The reply goes to
 * parseAndNotify. It stores the server's current version under "lastAppVersion". When the reply's
 * status is true and its id differs from the one saved under "lastCheckVersionId", it posts a
 * notification that opens the app's store page, then saves that id. Request and parse failures are
 * swallowed silently.
 */
package tools.notifection.version_check

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import org.json.JSONObject
import tools.AppUtils

@Suppress("unused")
class VersionAlarm : BroadcastReceiver() {

    /**
     * Equals 3,600,000 ms; it is the wake-lock timeout and, times 24, the alarm period of
     * 86,400,000 ms, which still fits in an Int.
     */
    private var intervalMillis = (1000 * 60*60) // 1 hour in milliseconds

    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 with an explicit intent to this class, so rescheduling builds an equal
        // PendingIntent and AlarmManager replaces the existing alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, VersionAlarm::class.java), PendingIntent.FLAG_IMMUTABLE)
        // repeat once a day
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (intervalMillis*24).toLong(),pendingIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Supermarket:3244fr")
        wakelock.acquire(intervalMillis.toLong())
        Log.i("fwe43f3fgv3w2","checkVersion")
        checkVersion(context)
        wakelock.release()
    }

    companion object {

        fun checkVersion(context: Context) {
            try {
                val listener: Response.Listener<String> = Response.Listener<String> { response ->
                    parseAndNotify(context,response)
                }

                val errorListener: Response.ErrorListener = Response.ErrorListener { error: VolleyError? ->
                    onVolleyError(error)
                }

                val versionCheckRequest = VersionCheckRequest(
                    "https://www.example-store.example/app/supermarket/push.php/",
                    listener,
                    errorListener
                )
                // 35 s first timeout and one retry; with multiplier 1.0 Volley grows the timeout
                // by its own size, so the retry waits 70 s.
                versionCheckRequest.retryPolicy=DefaultRetryPolicy(35000, 1, 1.0f)
                G.getApp().addToQueue(versionCheckRequest,"")
            } catch (ignored: Exception) {
            }
        }

        private fun parseAndNotify(context: Context,string: String){
            // Anything shorter than "{}" cannot be a JSON object, so it is dropped before parsing.
            if (string.length<2) return
            try {
                // Every key is read before any preference is written, so a reply missing any of
                // them throws and changes nothing.
                val jsonObject= JSONObject(string)
                val versionId=jsonObject.getInt("id")
                val status=jsonObject.getBoolean("status")
                val status_bar=jsonObject.getString("title_first")
                val title=jsonObject.getString("title")
                val description=jsonObject.getString("description")
                val link=jsonObject.getString("link")
                G.getPrefs().edit().putInt("lastAppVersion",jsonObject.getInt("current_version")).apply()
                // Example: saved id 0 and reply id 5 with status true notifies and saves 5; the
                // next day's identical reply is skipped; status false never notifies.
                if (status && G.getPrefs().getInt("lastCheckVersionId",0)!=versionId)  {
                    val uri= Uri.parse("market://details?id=" + context.packageName)
                    val intent= Intent(Intent.ACTION_VIEW, uri)
                    AppUtils.showNotification(G.getAppContext(),intent,title,description,status_bar)
                    G.getPrefs().edit().putInt("lastCheckVersionId",versionId).apply()
                }
            }
            catch (ignored : Exception){
            }
        }

        private fun onVolleyError(error: VolleyError?) {

        }


        class VersionCheckRequest internal constructor(
            url: String?,
            listener: Response.Listener<String>,
            errorListener: Response.ErrorListener?
        ) :
            StringRequest(
                Request.Method.POST, url,
                listener, errorListener
            ) {
            /**
             * Volley form-encodes this map as the POST body: the shared common parameters plus
             * action=check_version.
             */
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    AppUtils.commonParams
                params["action"] = "check_version"
                return params
            }

        }
    }

}
