package tools.excel

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import tools.AppUtils

//##############################################
class ExcelSampleRequest(s:String,
                         listener: Response.Listener<String>,
                         errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, s, listener, errorListener)
{



    //______________________________________
    override fun getParams(): Map<String, String>
    {
        // The sample link is requested by POST with the common params plus action and key. The
        // reply body is opened as the link.
        val params = AppUtils.getCommonParams()

        params["action"] = "getContactUs"
        params["key"] = "productExcelFileNew"
        return params
    }


}// ExcelSampleRequest [end]
