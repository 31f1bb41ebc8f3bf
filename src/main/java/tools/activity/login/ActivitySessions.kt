/*
 * Lists the account's login sessions from the server and lets the user remove any session except
 * the current device's. Each resume, and each swipe refresh, calls loadSessions, which clears the
 * list, shows the wait animation and posts a SessionsRequest. The response handler adds one row
 * per session and hides the animation. A row's cross button opens a confirmation, then calls the
 * companion removeSession. Its callback reloads the list and hides the animation, so removal and
 * refresh share one path.
 */
package tools.activity.login

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import org.json.JSONObject
import tools.AppUtils
import tools.CursorHelper
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ViewFactory

class ActivitySessions : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    /**
     * Same endpoint as the companion's removeSession and the sign-up request; only the action
     * parameter differs.
     */
    private val serverUrl = "https://api.store.example/app/supermarket/login/action.php"

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_view)
        titleText = getString(R.string.manage_sessions)
        lytAll = findViewById(R.id.lytAll)
        bottomView.hide()

        // Without a network, the screen closes before the refresh listener is attached; onResume
        // still runs loadSessions, which repeats this check.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(getString(R.string.noInternet))
            finish()
            return
        }
        swipeLayout.setOnRefreshListener { refreshSessions() }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate rebuilds the list whenever the screen returns to
        // the foreground.
        loadSessions()
    }

    private fun refreshSessions() {
        // The spinner is stopped at once; progress is shown by the wait animation that
        // loadSessions starts instead.
        swipeLayout.isRefreshing = false
        loadSessions()
    }

    fun loadSessions() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(getString(R.string.noInternet))
            finish()
            return
        }
        // Clearing first stops rows from a previous load being listed twice.
        lytAll.removeAllViews()
        showWaitAnimated()
        val stringRequest = SessionsRequest(
            serverUrl,
            { response -> handleSessionsResponse(response) },
            { error -> handleSessionsError(error) }
        )
        // Volley retry policy: 10 second first timeout, one retry, backoff multiplier 1.0, so the
        // retry waits up to 20 seconds.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        G.app.addToQueue(stringRequest, "")
    }

    private fun handleSessionsResponse(response: String) {
        // Each element is expected to be a JSON object with token, device_model, last_seen, ip and
        // current_device keys; an empty array leaves the list empty and only hides the animation.
        val rows = AppUtils.parseJsonArray(response)
        for (i in 0 until rows.length()) {
            val row = rows[i] as JSONObject
            val token = CursorHelper.getJsonString(row, "token")
            val deviceModel = CursorHelper.getJsonString(row, "device_model")
            // Passing allowTime = false formats last_seen without its time part.
            val lastSeen = AppUtils.formatDateTime(CursorHelper.getJsonString(row, "last_seen"), allowTime = false)
            val ip = CursorHelper.getJsonString(row, "ip")
            // Only the integer 1 marks the device this app is running on; any other value, such as
            // 0, gives a removable row.
            val isCurrent = CursorHelper.getJsonInt(row, "current_device") == 1
            addSessionRow(token, deviceModel, ip, lastSeen, isCurrent)
        }
        hideWaitAnimated()
        // Fonts are applied after the rows are added, so the newly created text views are covered
        // too.
        AppUtils.applyFonts(window.decorView as ViewGroup)
    }

    private fun handleSessionsError(error: VolleyError) {
        hideWaitAnimated()
        AppUtils.handleRequestError(error)
    }

    /**
     * POSTs the common parameters plus the login name, password and shop code from Login, with
     * action readSessions.
     */
    class SessionsRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.getCommonParams()
            params["charset"] = "utf-8"
            params["action"] = "readSessions"
            params["userName"] = Login.userName
            params["password"] = "${Login.password}"
            params["shopCode"] = "${Login.shopCode}"
            return params
        }
    }

    /**
     * Same as SessionsRequest, but with action removeSession and the token of the session to drop
     * in tokenForRemove.
     */
    class RemoveSessionRequest(
        url: String,
        private val token: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.getCommonParams()
            params["action"] = "removeSession"
            params["userName"] = Login.userName
            params["password"] = "${Login.password}"
            params["shopCode"] = "${Login.shopCode}"
            params["tokenForRemove"] = token
            return params
        }
    }

    /**
     * Builds one row from the empty_row layout: device model, last-seen line and IP, plus a red
     * cross that starts removal for this token.
     */
    fun addSessionRow(token: String, device_model: String, ip: String, last_seen: String, current: Boolean) {
        // Inflated with no parent, so the row has no layout params until it is added to lytAll
        // below.
        val emptyRow = layoutInflater.inflate(R.layout.empty_row, null)
        emptyRow.findViewById<View>(R.id.imgView).visibility = View.GONE
        val lyt = emptyRow.findViewById<LinearLayout>(R.id.lytAll)
        if (current) {
            // The current device's label gets the current_device string appended in parentheses,
            // for example "Pixel 7 (current device)".
            ViewFactory.createTextView(
                activity = activityRef,
                wraper = lyt,
                mString = "$device_model (${getString(R.string.current_device)})"
            ).tag = "m"
        } else {
            ViewFactory.createTextView(
                activity = activityRef,
                wraper = lyt,
                mString = device_model
            ).tag = "m"
        }
        ViewFactory.createTextView(
            activity = activityRef,
            wraper = lyt,
            mString = getString(R.string.last_seen) + " : " + last_seen
        )
        ViewFactory.createTextView(
            activity = activityRef,
            wraper = lyt,
            mString = ip
        )
        ViewFactory.applyStripedBackground(activityRef, lyt)
        
        val imgMenu = emptyRow.findViewById<TextView>(R.id.txtMenu)
        imgMenu.text = getString(R.string.ic_lin_small_cross)
        imgMenu.setTextColor(getColor3(R.color.red))
        imgMenu.setOnClickListener { showRemoveConfirm(token, it) }

        // The current device cannot be removed and is always listed first
        if (current) {
            // INVISIBLE rather than GONE keeps the cross's space, so this row lines up with the
            // others.
            imgMenu.visibility = View.INVISIBLE
            lytAll.addView(emptyRow, 0)
        } else {
            lytAll.addView(emptyRow)
        }

        // Set after addView because the LinearLayout parent only assigns these params when the row
        // is added; before that the cast would fail. Margins are 20 px left, top and right, with
        // none at the bottom.
        val layParams = emptyRow.layoutParams as LinearLayout.LayoutParams
        layParams.setMargins(20, 20, 20, 0)
    }

    private fun showRemoveConfirm(token: String, v: View) {
        // The session is removed only if the popup is confirmed; dismissing it sends nothing.
        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention),
            getString(R.string.are_you_sure_for_remove_sessions),
            onConfirm = Runnable { performRemoveSession(token) })
    }

    private fun performRemoveSession(token: String) {
        showWaitAnimated()
        // The callback runs on success, on error and on a missing network. With no network,
        // loadSessions then shows the message again and closes the screen.
        removeSession(token) {
            loadSessions()
            hideWaitAnimated()
        }
    }

    companion object {
        /**
         * Static so it can be called without this screen. endWork is called exactly once per call,
         * whatever the outcome.
         */
        fun removeSession(token: String, endWork: () -> Unit) {
            val serverUrl = "https://api.store.example/app/supermarket/login/action.php"
            if (!AppUtils.isNetworkConnected()) {
                AppUtils.showMessage(ActivityRoot.context.getString(R.string.noInternet))
                endWork()
                return
            }
            val stringRequest = RemoveSessionRequest(
                serverUrl,
                token,
                { response ->
                    handleRemoveResponse(response, endWork)
                },
                { error ->
                    handleRemoveError(error)
                    endWork()
                }
            )
            stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
            G.app.addToQueue(stringRequest, "")
        }

        private fun handleRemoveResponse(response: String, endWork: () -> Unit) {
            // The response body is not read; any reply counts as done.
            endWork()
        }

        private fun handleRemoveError(error: VolleyError) {
            AppUtils.handleRequestError(error)
        }
    }
}
