/*
 * Sends a POST request whose form body is AppUtils.getCommonParams plus action getContactUs and
 * key ContactConstants.Website_en. Volley calls getParams when it builds that body.
 */
package tools

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

// 1 is the POST request method
class ContactUsWebsiteRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(1, url, listener, errorListener)
{
    protected override fun getParams(): Map<String, String>
    {
        val params:MutableMap<String,String> = AppUtils.getCommonParams()
        params.put("action", "getContactUs")
        params.put("key", ContactConstants.Website_en)

        return params
    }
}
