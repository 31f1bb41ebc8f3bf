/*
 * Sends a POST request for the getContactUs action whose key depends on the region given to the
 * constructor, on top of AppUtils.getCommonParams.
 */
package tools

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

// 1 is the POST request method
class ContactUsTelegramRequest(private val region: String, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(1, url, listener, errorListener)
{
    protected override fun getParams(): Map<String, String>
    {
        val params:MutableMap<String,String> = AppUtils.getCommonParams()
        // Only the exact, case-sensitive string afganestan selects TelegramChannelAfghanestan. Any
        // other region, empty included, gets TelegramChannel.
        if (region == "afganestan") params.put("key", ContactConstants.TelegramChannelAfghanestan)
        else params.put("key", ContactConstants.TelegramChannel)

        params.put("action", "getContactUs")

        return params
    }
}
