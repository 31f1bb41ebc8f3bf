package tools

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Volley request whose answer is the raw body (AppUtils.downloadAndInstallApk saves it as the APK).
 * headers, when given, replace the default request headers.
 */
class ByteArrayRequest(
    method: Int,
    url: String?,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener?,
    private val headers: MutableMap<String, String>?
) : Request<ByteArray>(method, url, errorListener) {

    override fun getHeaders(): MutableMap<String, String> = headers ?: super.getHeaders()

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
        Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: ByteArray) = listener.onResponse(response)
}
