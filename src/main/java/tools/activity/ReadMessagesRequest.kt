package tools.activity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import tools.AppUtils
import tools.activity.login.Login

class ReadMessagesRequest (url: String , listener: Response.Listener<String> ,errorListener: Response.ErrorListener) :
    StringRequest(Request.Method.POST, url, listener ,  errorListener){

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.getCommonParams()
        params["action"] = "readMessages"
        params["username"] = "" + Login.userName
        params["password"] = "" + Login.password
        return params
    }
}
