/*
 * A Volley POST request for the education video list. Its form body is the app's common parameters
 * plus an action field naming the operation, and the response arrives as a string.
 */
package tools.activity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import tools.AppUtils

internal class EducationVideosRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = AppUtils.getCommonParams()
        params["action"] = "getEducationVideos"
        return params
    }

}
