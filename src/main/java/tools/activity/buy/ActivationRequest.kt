package tools.activity.buy

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import tools.AppUtils
import tools.activity.login.Login

/**
 * Sends an activation code for the logged-in account to the buy API. The answer's "result" is
 * code_use_for_you (with the activated plan in "message"), code_not_exist, code_used,
 * user_not_found or error.
 */
class ActivationRequest(
    private val code: String,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.getCommonParams()
        params["action"] = "activationCode"
        params["code"] = code
        params["username"] = "" + Login.userName
        return params
    }
}
