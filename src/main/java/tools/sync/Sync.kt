/*
 * Runs a two-way sync between the local SQLite tables and a remote server over Volley POST
 * requests. A cycle begins in startSync. It uploads rows whose send flag is 0 in batches of
 * batchSize through sendUnsentRows, sendRows and onSendResponse, looping until no unsent row is
 * left. It then downloads the server's changes since the stored last-sync date through receiveData
 * and onReceiveResponse. The syncing flag, the row counters and the queued callbacks are shared by
 * every step, and the error and success paths clear syncing and pass their result to finishWork.
 * Progress goes to the current activity's sync bar or to a download dialog, posted to the UI
 * thread.
 */
package tools.sync

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.TextView
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import tools.AppUtils
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.DatabaseManager
import tools.MyAsynTaskNew
import tools.activity.ActivityNavigationParent
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.Login

/**
 * Holds the state of one sync cycle at a time; a second caller joins the running cycle instead of
 * starting another.
 */
class Sync {
    /**
     * True from startSync until a cycle ends; onSendResponse ignores answers that arrive after it
     * was cleared.
     */
    private var syncing = false
    /**
     * Most rows uploaded per request; sendUnsentRows sends as soon as its list reaches this count.
     */
    private val batchSize = 20
    /**
     * Unsent rows counted at the start of the upload phase, used as the denominator of the upload
     * percentage; 0 makes countUnsent count again.
     */
    private var totalRows = 0
    /**
     * Rows the server has answered for in this cycle, the numerator of the upload percentage.
     */
    private var syncedRows = 0
    /**
     * Set by any startSync call with a non-null activity; the UI helpers that check isInitialized
     * return early while it is still unset.
     */
    lateinit var activity: Activity

    /**
     * Replaced at each new cycle with a closure that drains waitingWorks; the error paths and the
     * success path call it with the cycle's result.
     */
    lateinit var finishWork: (Boolean) -> Unit
    /** Every caller of the running cycle; each gets that cycle's result once. */
    private val waitingWorks = ArrayList<(Boolean) -> Unit>()
    /**
     * Whether this cycle opens the download dialog; forced on for a user's first sync.
     */
    private var showDownload = false
    fun isSyncing(): Boolean = syncing

    /** Ends the running cycle (logout): its pending answers no longer count as a sync in flight. */
    fun stop() {
        syncing = false
        // With the queue emptied, the drain in finishWork finds nothing, so earlier callers of
        // this cycle are never answered.
        synchronized(waitingWorks) { waitingWorks.clear() }
        dismissProgress()
    }

    /**
     * Clears the cycle state and the current user's last-sync date, so the next cycle downloads
     * everything again (after a login or after the local database was removed).
     */
    fun reset() {
        syncing = false
        totalRows = 0
        syncedRows = 0
        // The key is the user name followed by LastSync, so each user keeps their own date.
        G.getPrefs().edit().remove(Login.getUserName() + "LastSync").apply()
    }

    /**
     * A null activity keeps the one from an earlier call. Every early exit reports false through
     * finishWork. A call made while a sync is already running returns at once; its finishWork is
     * called, together with those of the earlier callers, when the running cycle ends.
     */
    fun startSync(activity: Activity?, showDownload: Boolean = false, finishWork: (Boolean) -> Unit) {
        // Kept across calls so later steps, which receive no activity argument, can still reach
        // the UI.
        if (activity != null) this.activity = activity
        this.showDownload = showDownload
        if (!AppUtils.isNetworkConnected()) {
            showMessage(
                AppUtils.wrapRedFont(this.activity.getString(R.string.noInternet)),
                AppUtils.wrapRedFont(this.activity.getString(R.string.ic_lin_small_cross)),
                true
            )
            finishWork(false)
            return
        }
        // Not logged in or not on a premium server: no request is made and the caller gets false
        // at once.
        if (!Login.isLoggedIn() || !PremiumManager.isPremiumServer()) {
            finishWork(false)
            return
        }
        if (syncing) {
            synchronized(waitingWorks) { waitingWorks.add(finishWork) }
            return
        }
        syncing = true
        // The starting caller joins the same list, so it is answered by the same drain as anyone
        // who calls while this cycle runs.
        synchronized(waitingWorks) { waitingWorks.add(finishWork) }
        this.finishWork = { result ->
            // Taken out first, so a callback that starts the next cycle is not run by this one.
            val works = synchronized(waitingWorks) { ArrayList(waitingWorks).also { waitingWorks.clear() } }
            for (work in works) work(result)
        }
        // The stored date is sent to the server so only changes after it come back; with none
        // stored, the default constant is used.
        val mLastSync = "" + G.getPrefs().getString(Login.getUserName() + "LastSync", LAST_SYNC)
        // the first sync of a user always shows the download popup
        if (mLastSync == "2022-01-01 00:00:00") this.showDownload = true
        if (this.showDownload) {
            showDownloadPopup()
        }
        // Zeroing totalRows makes countUnsent count the unsent rows afresh for this cycle.
        totalRows = 0
        syncedRows = totalRows
        sendUnsentRows()
    }

    // other names callers use for startSync
    fun start(activity: Activity?, showDownload: Boolean = false, finishWork: (Boolean) -> Unit) = startSync(activity, showDownload, finishWork)
    /** Starts the first sync of a user whose database folder was just made. */
    fun initialize() = startSync(null) { }
    fun check(activity: Activity?, showDownload: Boolean = false, finishWork: (Boolean) -> Unit) = startSync(activity, showDownload, finishWork)
    fun fetch(activity: Activity?, showDownload: Boolean = false, finishWork: (Boolean) -> Unit) = startSync(activity, showDownload, finishWork)
    fun runSync(activity: Activity?, showDownload: Boolean = false, finishWork: (Boolean) -> Unit) = startSync(activity, showDownload, finishWork)

    // uploads unsent rows of all tables in batches; receives server data once nothing is left to send
    fun sendUnsentRows() {
        // A new list per call; it only ever holds one batch, since each call sends at most one
        // request.
        val rows = ArrayList<JSONObject>()
        rows.clear()
        // Set once a full batch has been sent, which stops both the row loop and the table loop.
        var sended = false
        // The query, image encoding and JSON building run off the UI thread; the completion block
        // is empty because the next step is started from inside.
        MyAsynTaskNew({
            countUnsent()
            // With no text, showMessage shows the upload percentage from syncedRows and totalRows.
            showMessage(null, null, false)
            for (table in DatabaseManager.tableNames) {
                if (sended) break
                // Only rows whose send flag is 0 are picked; onSendResponse sets the flag to 1 for
                // each row the server accepted, so the next call skips them.
                val query = G.getDatabase().rawQuery(
                    "SELECT * FROM " + table + " WHERE " + Product.sendToServerColumn + " = 0",
                    null
                )
                val columns = query.columnNames
                while (query.moveToNext()) {
                    if (sended) {
                        query.close()
                        break
                    }
                    val row = JSONObject()
                    row.put("table", table)
                    for (column in columns) {
                        // Every column is sent as a string under its own name, next to the table
                        // name.
                        row.put(column, CursorHelper.getString(query, column))
                    }
                    // Rows marked removed are sent without an image.
                    if (CursorHelper.getIntOrZero(query, Product.removeColumn) == 0) {
                        // The file name is the table name and the long in the row's second column,
                        // for example product_12.jpg for a product row whose second column holds
                        // 12.
                        val imagePath =
                                G.getImageDir() + table + "_" + CursorHelper.getLongOrZero(query, columns[1]) + ".jpg"
                        val imageFile = File(imagePath)
                        if (imageFile.exists()) {
                            val originalBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                            if (originalBitmap != null) {
                                // The image is re-encoded as JPEG at quality 80 and sent as Base64
                                // text in the img field.
                                val base64Image = AppUtils.bitmapToBase64(
                                    originalBitmap,
                                    Bitmap.CompressFormat.JPEG,
                                    80
                                )
                                row.put("img", "" + base64Image)
                            }
                        }
                    }
                    rows.add(row)
                    // Example with 45 unsent rows: this call sends rows 1 to 20, the next after
                    // the answer sends the next 20, a third sends the last 5, and a fourth finds
                    // none and calls receiveData.
                    if (rows.size >= batchSize) {
                        sendRows(rows)
                        sended = true
                        query.close()
                        break
                    }
                }
                query.close()
            }
            // Reached when every table was read without filling a batch: a partial batch is sent,
            // and an empty one means the upload is done and the download starts.
            if (!sended) {
                if (rows.size != 0) sendRows(rows) else receiveData()
            }
        }, {})
    }

    private fun showReceiveStep(activity: Activity, step: Int) {
        // The total shown is the number of local tables plus one.
        val maxStep = DatabaseManager.tableNames.size + 1
        // Writes into the download dialog's text, so nothing shows unless that dialog was opened.
        descView?.text = activity.getString(R.string.wait_finish) + "\n" + step + " / " + maxStep
    }

    fun countUnsent() {
        // Counts only once per cycle; startSync and receiveData zero totalRows, so later batches
        // of the same cycle reuse the first count and the percentage keeps rising.
        if (totalRows == 0) {

            for (table in DatabaseManager.tableNames) {
                val query = G.getDatabase().rawQuery(
                    "SELECT remove FROM  " + table + " WHERE " + Product.sendToServerColumn + " = 0",
                    null
                )
                // query.count is the number of unsent rows in this table, removed or not.
                totalRows += query.count
                query.close()
            }
        }
    }

    fun receiveData() {
        // The upload counters are zeroed so the next cycle's countUnsent counts again.
        totalRows = 0
        syncedRows = totalRows
        showMessage(ActivityRoot.currentActivity.getString(R.string.recive_data),
            ActivityRoot.currentActivity.getString(R.string.ic_lin_loading));

        syncing = true
        val lastSync = "" + G.getPrefs().getString(Login.getUserName() + "LastSync", LAST_SYNC)
        // Answers come back through onReceiveResponse or onReceiveError, and each of the two ends
        // the cycle.
        val sr = Response.Listener { response: String? ->
            onReceiveResponse(
                response!!
            )
        }
        val er = Response.ErrorListener { error: VolleyError -> onReceiveError(error) }
        val req = object : StringRequest(Request.Method.POST, DATA_URL_ADD_TO_ME, sr, er) {
            // Volley calls getParams when it builds the body, so the credentials are read at send
            // time.
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.getCommonParams()
                params["action"] = "add_date_to_device"
                params["lastSyncDate"] = lastSync
                params["username"] = Login.getUserName()
                params["password"] = Login.getPassword()
                return params
            }
        }
        // A 60-second timeout per attempt, with Volley's default retry count and backoff.
        req.setRetryPolicy(
            DefaultRetryPolicy(
                60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        G.getApp().addToQueue(req, "")
    }

    /**
     * Writes the default constant, the value startSync treats as a user's first sync, so the next
     * cycle asks for everything and shows the download popup.
     */
    fun saveLastSyncDate() {
        G.getPrefs().edit().putString(
            Login.getUserName() + "LastSync",
            LAST_SYNC
        ).apply();
    }

    private fun onReceiveResponse(response: String) {
        // checkResponse already ended the cycle and called finishWork for a known error code.
        if (!checkResponse(response)) {
            syncing = false
            return
        }
        val obj = AppUtils.parseJsonObject(response)
        MyAsynTaskNew({
            val userName = AppUtils.getJsonString(obj, "username")
            // Data for a user other than the one now logged in is not written.
            if (Login.getUserName() != userName) return@MyAsynTaskNew
            // The server's own current date becomes the next last-sync date, so the device's clock
            // plays no part.
            val lastSyncDate = AppUtils.getJsonString(obj, "current_date")
            val jsonSyncWriter = JsonSyncWriter
            // Each table's array is written, then a step number is posted to the dialog, in this
            // fixed order from 1 to 20.
            jsonSyncWriter.syncPerson(CursorHelper.getJsonArray(obj, "person"))
            reportProgress(1)
            jsonSyncWriter.syncProduct(CursorHelper.getJsonArray(obj, "product"))
            reportProgress(2)
            jsonSyncWriter.syncBuySell(CursorHelper.getJsonArray(obj, "buy_sell"))
            reportProgress(3)
            jsonSyncWriter.syncInOut(CursorHelper.getJsonArray(obj, "in_out"))
            reportProgress(4)
            jsonSyncWriter.syncPayRecive(CursorHelper.getJsonArray(obj, "pay_recive"))
            reportProgress(5)
            jsonSyncWriter.syncBackBuySell(CursorHelper.getJsonArray(obj, "back_buy_sell"))
            reportProgress(6)
            jsonSyncWriter.syncCheque(CursorHelper.getJsonArray(obj, "cheque"))
            reportProgress(7)
            jsonSyncWriter.syncCost(CursorHelper.getJsonArray(obj, "cost"))
            reportProgress(8)
            jsonSyncWriter.syncFundAcc(CursorHelper.getJsonArray(obj, "fund_acc"))
            reportProgress(9)
            jsonSyncWriter.syncDeposit(CursorHelper.getJsonArray(obj, "deposit"))
            reportProgress(10)
            jsonSyncWriter.syncWithdrawal(CursorHelper.getJsonArray(obj, "withdrawal"))
            reportProgress(11)
            jsonSyncWriter.syncSku(CursorHelper.getJsonArray(obj, "sku"))
            reportProgress(12)
            jsonSyncWriter.syncSkuValue(CursorHelper.getJsonArray(obj, "sku_value"))
            reportProgress(13)
            jsonSyncWriter.syncSkuAttribute(CursorHelper.getJsonArray(obj, "sku_attribute"))
            reportProgress(14)
            jsonSyncWriter.syncService(CursorHelper.getJsonArray(obj, "service"))
            reportProgress(15)
            jsonSyncWriter.syncInvoiceCost(CursorHelper.getJsonArray(obj, "invoice_cost"))
            reportProgress(16)
            jsonSyncWriter.syncStore(CursorHelper.getJsonArray(obj, "store"))
            reportProgress(17)
            jsonSyncWriter.syncCostGroup(CursorHelper.getJsonArray(obj, "cost_group"))
            reportProgress(18)
            jsonSyncWriter.syncProductCategory(CursorHelper.getJsonArray(obj, "product_category"))
            reportProgress(19)
            jsonSyncWriter.syncPreInvoice(CursorHelper.getJsonArray(obj, "pre_invoice"))
            reportProgress(20)
            // Stored only after all writes, so an exception part way leaves the old date and the
            // next cycle asks for the same changes again.
            G.getPrefs().edit().putString(
                Login.getUserName() + "LastSync",
                lastSyncDate
            ).apply()
            // Called once after all tables were written rather than per table.
            BaseTable.notifyDataChanged()
        }) {
            // Runs after the background block; callers get whether the response carried any
            // changes, as JsonSyncWriter.hasChanges decides.
            syncing = false
            finishWork(JsonSyncWriter.hasChanges(obj))
            dismissProgress()
            showMessage(
                AppUtils.wrapOrangeFont(ActivityRoot.currentActivity.getString(R.string.sync_sucsessful)),
                AppUtils.wrapOrangeFont(ActivityRoot.currentActivity.getString(R.string.ic_lin_tick)),
                true
            )
        }
    }

    fun reportProgress(step: Int) {
        // Progress is skipped when no activity was ever set.
        if (!::activity.isInitialized) return
        // The activity is captured now, so a later startSync with another activity does not
        // redirect this step.
        val callerActivity: Activity = activity
        val runnable = Runnable { showReceiveStep(callerActivity, step) }
        callerActivity.runOnUiThread(runnable);
    }

    private fun onReceiveError(error: VolleyError) {
        // Network or server failures in the download end the cycle with false;
        // AppUtils.handleRequestError reports the error.
        syncing = false
        finishWork(false)
        AppUtils.handleRequestError(error)
        dismissProgress()
    }

    private fun onSendResponse(response: String) {
        // An answer arriving after stop or after an error is ignored, so it neither writes flags
        // nor starts another batch.
        if (!syncing) return
        if (!checkResponse(response)) {
            syncing = false
            return
        }
        val arr = AppUtils.parseJsonArray(response)
        // Counted before the results are checked, so rows the server rejected still advance the
        // percentage.
        syncedRows += arr.length()
        var failCount = 0
        for (i in 0 until arr.length()) {
            val res = arr.getJSONObject(i)
            val tableName = CursorHelper.getJsonString(res, "table")
            // local_id is the row's own id, matched against the table's <table>_id column.
            val rowId = CursorHelper.getJsonLong(res, "local_id")
            val result = CursorHelper.getJsonInt(res, "result")
            // only known local tables may appear in the statement
            if (tableName in DatabaseManager.tableNames) {
                // Result 0 leaves the row unsent so a later cycle picks it up again, 1 marks it
                // sent; any other value changes nothing.
                when (result) {
                    0 -> {
                        G.getDatabase().execSQL(
                            "UPDATE " + tableName + " SET " + Person.sendToServerColumn + " = 0" + " WHERE " + tableName + "_id = " + rowId
                        )
                    }

                    1 -> {
                        G.getDatabase().execSQL(
                            "UPDATE " + tableName + " SET " + Person.sendToServerColumn + " = 1" + " WHERE " + tableName + "_id = " + rowId
                        )
                    }
                }
            }
            // Failures are counted even for table names that are not local tables.
            if (result == 0) failCount++
        }
        // One rejected row or an empty answer ends the whole cycle with false and the download is
        // not run; otherwise the next batch is read.
        if (failCount > 0 || arr.length() == 0) {
            syncing = false
            finishWork(false)
            showMessage(
                AppUtils.wrapRedFont(activity.getString(R.string.sync_error)),
                AppUtils.wrapRedFont(activity.getString(R.string.ic_lin_small_cross)),
                true
            )
            dismissProgress()
            return
        }
        // Loops back; once no unsent rows remain, sendUnsentRows moves on to receiveData.
        sendUnsentRows()
    }

    fun dismissProgress() {
        if (progressDialog == null) return
        // Any exception from dismiss is ignored, so ending a cycle does not throw here.
        try {
            progressDialog!!.dismiss()
        } catch (e: Exception) {
        }
    }

    private fun onSendError(error: VolleyError) {
        // Upload failures end the cycle with false without a message on the sync bar, unlike
        // server-rejected rows.
        syncing = false
        finishWork(false)
        dismissProgress()
    }

    fun sendRows(rows: ArrayList<JSONObject>) {
        val sr = Response.Listener { response: String? ->
            onSendResponse(
                response!!
            )
        }
        val er = Response.ErrorListener { error: VolleyError -> onSendError(error) }
        val req = object : StringRequest(Request.Method.POST, DATA_URL_ADD_TO_SERVER, sr, er) {
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.getCommonParams()
                params["action"] = "add_date_to_server"
                params["shop_code"] = Login.getShopCode()
                params["username"] = Login.getUserName()
                params["password"] = Login.getPassword()
                // The whole batch goes in one data parameter as JSON array text.
                val backObjArray = JSONArray(rows)
                val backObjArrayStr = backObjArray.toString()
                params["data"] = backObjArrayStr
                return params
            }
        }
        req.setRetryPolicy(
            DefaultRetryPolicy(
                60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        G.getApp().addToQueue(req, "")
    }

    /**
     * Created only by showDownloadDialog; stays null when no download popup was opened, and
     * dismissProgress then does nothing.
     */
    private var progressDialog: Dialog? = null
    /**
     * The dialog's description view, rewritten by showReceiveStep.
     */
    private var descView: TextView? = null

    /**
     * Sets the flag directly, without touching waitingWorks or finishWork.
     */
    fun setSyncing(syncing: Boolean) {
        this.syncing = syncing
    }

    fun getBatchSize(): Int {
        return batchSize
    }

    fun showMessage(desc: String? = null, wait: String? = null, animate: Boolean = false) {

        if (!::activity.isInitialized) return

        // No message is shown on report screens.
        if (activity is ActivityReportRoot) return
        if (desc != null) {
            // Only ActivityNavigationParent has the sync bar; for other activities the text is
            // dropped.
            if (activity is ActivityNavigationParent) {
                (activity as ActivityNavigationParent).runOnUiThread {
                    (activity as ActivityNavigationParent).syncLayout.visibility =
                        View.VISIBLE
                    (activity as ActivityNavigationParent).syncDescSwitcher.setText(
                        Html.fromHtml(
                            desc
                        )
                    )
                    (activity as ActivityNavigationParent).syncDescSwitcher.invalidate()
                    if (wait != null) {
                        (activity as ActivityNavigationParent).syncWaitSwitcher.setText(
                            Html.fromHtml(wait)
                        )
                        (activity as ActivityNavigationParent?)!!.syncWaitSwitcher.clearAnimation()
                    }
                }
            }
            // The bar slides in after a 2-second delay and keeps its final position.
            if (animate) {
                if (activity is ActivityNavigationParent) {
                    val anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_up)
                    anim.startOffset = 2000
                    anim.fillAfter = true

                    (activity as ActivityNavigationParent).syncLayout.startAnimation(anim);
                }
            }
        } else {
            if (activity is ActivityNavigationParent) {
                // shows the upload progress in percent
                val runnable = Runnable {
                    (activity as ActivityNavigationParent).syncLayout.clearAnimation()
                    val maxRowCount = totalRows
                    if (maxRowCount != 0) {
                        // Example: totalRows 45 and syncedRows 20 give 44 percent; the cap at 100
                        // covers syncedRows passing a count taken earlier in the cycle.
                        val progress = ((syncedRows.toFloat() / maxRowCount) * 100).toInt()
                        val percent = if (progress <= 100) progress else 100
                        (activity as ActivityNavigationParent).syncLayout.visibility =
                            View.VISIBLE
                        (activity as ActivityNavigationParent).syncWaitSwitcher.setText((activity as ActivityNavigationParent?)!!.getString(
                            R.string.ic_lin_loading
                        ))
                        (activity as ActivityNavigationParent).syncDescSwitcher.setCurrentText(
                            Html.fromHtml(
                                (activity as ActivityNavigationParent?)!!.getString(R.string.send_data) + " " + percent + AppUtils.wrapSmall(
                                    " % "
                                )
                            )
                        )
                        (activity as ActivityNavigationParent?)!!.syncDescSwitcher.invalidate()
                    } else {
                        (activity as ActivityNavigationParent).syncDescSwitcher.setText(
                            "..."
                        )
                    }
                }
                (activity as ActivityNavigationParent).runOnUiThread(runnable)
            }
        }
    }

    fun showDownloadPopup() {
        if (!::activity.isInitialized) return
        val inflater = activity.layoutInflater
        // Inflated on the caller's thread, then handed to the UI thread to build the dialog.
        val wait = inflater.inflate(R.layout.wait_download_popup, null) as ViewGroup
        val showPopup = Runnable { showDownloadDialog(wait) }
        activity.runOnUiThread(showPopup)
    }

    private fun showDownloadDialog(wait: ViewGroup) {
        // Each call makes a new dialog and replaces the reference, so dismissProgress only reaches
        // the latest one.
        progressDialog = Dialog(activity)
        progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog!!.setContentView(wait)
        // Back and outside touches do not close it; only dismissProgress does.
        progressDialog!!.setCancelable(false)
        progressDialog!!.setCanceledOnTouchOutside(false)
        val progressTitle = wait.findViewById<TextView>(R.id.txtTitle)
        descView = wait.findViewById(R.id.txtDesc)
        progressTitle.text = activity.getString(R.string.downloading)
        descView?.setText(activity.getString(R.string.wait_finish))
        progressTitle.visibility = View.VISIBLE
        descView?.visibility = View.VISIBLE
        progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressDialog!!.window!!.setGravity(Gravity.CENTER)
        AppUtils.prepareView(wait)
        // Skipped when the activity is already finishing.
        if (!activity.isFinishing) progressDialog!!.show()
    }

    /**
     * Only the three listed result codes fail; any other value, or none, passes. Each failure ends
     * the cycle itself, so callers only clear syncing and return.
     */
    fun checkResponse(response: String): Boolean {
        val obj = AppUtils.parseJsonObject(response)
        val result = CursorHelper.getJsonString(obj, "result")
        var isOk = true
        when (result) {
            "error_token" -> {
                syncing = false
                finishWork(false)
                isOk = false
                showMessage(
                    AppUtils.wrapRedFont(activity.getString(R.string.sync_error_value_unvalid)),
                    AppUtils.wrapRedFont(activity.getString(R.string.ic_lin_small_cross)),
                    true
                )
                dismissProgress()
            }

            "error_shop_code" -> {
                syncing = false
                finishWork(false)
                isOk = false
                showMessage(
                    AppUtils.wrapRedFont(activity.getString(R.string.sync_error_value_unvalid)),
                    AppUtils.wrapRedFont(activity.getString(R.string.ic_lin_small_cross)),
                    true
                )
                dismissProgress()
            }

            "user_not_found" -> {
                syncing = false
                finishWork(false)
                isOk = false
                showMessage(
                    AppUtils.wrapRedFont(activity.getString(R.string.sync_error_value_unvalid)),
                    AppUtils.wrapRedFont(activity.getString(R.string.ic_lin_small_cross)),
                    true
                )
                dismissProgress()
            }
        }
        return isOk
    }

    companion object {
        private const val DATA_URL_ADD_TO_ME =
            "https://www.vendor.example/app/supermarket/add_to_device.php"
        private const val DATA_URL_ADD_TO_SERVER =
            "https://www.vendor.example/app/supermarket/add_to_server.php"
        /**
         * Default last-sync value for a user with no stored date; startSync treats this exact
         * value as a first sync and saveLastSyncDate writes it back.
         */
        private const val LAST_SYNC = "2022-01-01 00:00:00"
    }
}
