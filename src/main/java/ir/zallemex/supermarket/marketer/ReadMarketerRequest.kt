/*
 * Defines the Volley request that posts a readMarketer action. getParams supplies the form body:
 * the app's common parameters plus the action, the marketer id and the logged-in credentials.
 */
package ir.zallemex.supermarket.marketer

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import tools.AppUtils
import tools.activity.login.Login

class ReadMarketerRequest(
    url: String,
    private val marketerId: Long,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(
    Request.Method.POST, url, listener, errorListener
) {

    override fun getParams(): Map<String, String> {
        val params = AppUtils.instance.getCommonParams()
        params["action"] = "readMarketer"
        // The id is sent as decimal text, e.g. 42 becomes "42".
        params["marketer_id"] = marketerId.toString()
        with(Login) {
            // If userName or password is null, the string concatenation sends the text "null"
            // rather than throwing.
            params["username"] = "" + userName
            params["password"] = "" + password
        }
        return params
    }
}
