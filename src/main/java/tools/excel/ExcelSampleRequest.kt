package tools.excel

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import tools.AppUtils

class ExcelSampleRequest(
    url: String,
    private val key: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    /**
     * POST form fields: the common parameters plus a fixed action and the key of the sample file
     * ("personExcelFileNew" or "productExcelFileNew"). The reply body is opened as the link.
     */
    override fun getParams(): Map<String, String> {
        val params = AppUtils.getCommonParams()
        params["action"] = "getContactUs"
        params["key"] = key
        return params
    }
}
