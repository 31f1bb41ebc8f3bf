/*
 * Volley POST request to the push endpoint. getParams adds the action, the premium status and the
 * last shown push id to AppUtils' common parameters.
 */
package tools.notifection.push

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.activity.buy.PremiumManager

class PushRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
) : StringRequest(
        Request.Method.POST,
        url,
        listener,
        errorListener
) {
    override fun getParams(): Map<String, String> = AppUtils.getCommonParams().also { params ->

        params["action"] = "push"

        params["sku"] = "" + PremiumManager.getPremiumStatus()

        // Same key that PushAlarm.handlePushPayload writes; it is 0 until a push has been shown.
        params["last_push_id"] = "" + G.prefs.getInt("lastPushId", 0)
    }
}
