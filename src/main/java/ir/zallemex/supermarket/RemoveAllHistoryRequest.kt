/*
 * Posts a remove_all_history request with the logged-in account's user name and password added to
 * AppUtils.commonParams, passing the plain-text reply to the caller's listeners.
 */
package ir.zallemex.supermarket

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import tools.AppUtils
import tools.activity.login.Login

/**
 * Volley request used to remove remote history data for the logged-in account.
 */
class RemoveAllHistoryRequest(
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params: MutableMap<String, String> = AppUtils.commonParams
        params["action"] = "remove_all_history"
        // Concatenating with "" sends a null value as the text "null".
        params["username"] = "" + Login.userName
        params["password"] = "" + Login.password
        return params
    }
}
