package tools.excel

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import tools.AppUtils

class ExcelSampleRequest(
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    /**
     * POST form fields: the common parameters plus fixed action and key values.
     */
    override fun getParams(): Map<String, String> {
        val params = AppUtils.commonParams
        params["action"] = "getContactUs"
        params["key"] = "personExcelFileNew"
        return params
    }
}
