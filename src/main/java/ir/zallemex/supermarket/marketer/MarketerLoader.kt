/*
 * Fetches one marketer's details from the server with a Volley POST and hands them to a
 * caller-supplied callback as a Setting record. loadMarketer builds a ReadMarketerRequest, wires
 * its success listener to parseMarketer and its error listener to showError, sets the retry
 * policy, then enqueues it. On success the JSON reply is copied field by field into a fresh
 * Setting before the callback runs. On failure the error goes to AppUtils's shared handler and the
 * callback is not invoked.
 */
package ir.zallemex.supermarket.marketer

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.BaseTable as BaseDao
import tools.DB.DbRecords.Setting

object MarketerLoader : BaseDao() {

    private fun parseMarketer(work: (Setting) -> Unit, response: String) {
        val jsonObject = AppUtils.instance.parseJsonObject(response)
        val setting = Setting()
        with(CursorJsonExtensions.accessors) {
            setting.setMarketerId(getJsonLong(jsonObject, "marketer_id"))
            setting.setMarketerUsername(getJsonString(jsonObject, "marketer_username"))
            setting.setMarketerName(getJsonString(jsonObject, "marketer_name"))
            setting.setMarketerPhone(getJsonString(jsonObject, "marketer_phone"))
            setting.setInfo(getJsonString(jsonObject, "info"))
        }
        // The callback fires only after all five fields are set, so it never sees a half-filled
        // Setting.
        work.invoke(setting)
    }

    private fun showError(error: VolleyError) {
        AppUtils.instance.handleRequestError(error)
    }

    fun loadMarketer(marketerId: Long, work: (Setting) -> Unit) {
        // Each call captures its own callback in these listeners, so concurrent loads do not share
        // state.
        val listener = Response.Listener<String> { parseMarketer(work, it) }
        val errorListener = Response.ErrorListener { showError(it) }
        val request = ReadMarketerRequest(
            "https://www.store.example/app/supermarket/actions.php",
            marketerId, listener,
            errorListener
        )
        // 25 s timeout, one retry, no backoff growth
        request.setRetryPolicy(
            DefaultRetryPolicy(
                25000,
                1,
                1.0f
            )
        )
        // Nothing runs until the queue dispatches the request; this method returns immediately.
        G.appInstance.addToQueue(request, "")
    }
}
