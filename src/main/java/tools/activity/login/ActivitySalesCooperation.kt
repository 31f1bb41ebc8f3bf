/*
 * Shows a signed-in user's sales-cooperation account: a list of commission and payout
 * transactions, the current balance, an invite code and the registered bank card with its review
 * status. onCreate wires the list, swipe refresh, floating button and header action, then calls
 * loadTransactions, whose POST response fills listTransaction and the fields allCash,
 * minWithdrawMoney, inventCode, cardNum, ownerName and cardStatus. requestWithdraw and the card
 * dialog read those fields, so they act on real values only after a load has succeeded. Every
 * request is a Volley StringRequest posted to urlService with an action name and the stored login,
 * and each one reuses the pb field for its loading dialog, which its handlers dismiss.
 */
package tools.activity.login

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adin.supermarket.R

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import ir.zallemex.supermarket.G

import org.json.JSONException
import org.json.JSONObject

import tools.AppUtils
import tools.KeyboardUtils
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.calender.JalaliDate
import tools.custom_views.MyEditText
import tools.custom_views.MyRecyclerView

class ActivitySalesCooperation : ActivityRoot() {
    
    private var recyclerView: MyRecyclerView? = null
    private lateinit var inventCodeView: TextView
    private lateinit var cashView: TextView
    /**
     * Null until the first successful load; the spaced form shown on screen is built from it,
     * while the copy action copies this raw value.
     */
    private var inventCode: String? = null
    /**
     * Starts at 0, which equals statusNotRegistered, so before any load the withdraw path reports
     * an unregistered card.
     */
    private var cardStatus = 0
    /**
     * Balance from the server's "allCash"; a value of 0 hides the cash panel.
     */
    private var allCash: Long = 0
    /**
     * Stays 0 until a load response sets it, and requestWithdraw returns silently while it is 0.
     */
    private var minWithdrawMoney: Long = 0
    // values of "is_accept" in the server's card info
    private val statusNotRegistered = 0
    private val statusUnchecked = 1
    private val statusConfirmed = 2
    private val statusRejected = 3
    
    private lateinit var adapter   : TransactionAdapter
    /**
     * Holds the most recent loading dialog; each response and error handler closes it through
     * dismissSafely.
     */
    private var pb             : Dialog? = null
    private val urlService        = "https://www.market-service.example/app/supermarket/actions.php"
    /**
     * Last known card number and owner; they prefill the card dialog and let submitCardInfo skip
     * unchanged input.
     */
    private var cardNum        = ""
    private var ownerName      = ""

    /**
     * Backing list for the adapter, read through getTransactions and cleared at the start of every
     * load.
     */
    private val listTransaction = ArrayList<TransactionItem>()

    /**
     * One list row; date and time are stored already formatted for display, not as raw server
     * text.
     */
    class TransactionItem {
        var id: Long = 0
        var amount: Long = 0
        var trackingCode = ""
        var date: String? = null
        var time: String? = null
        // True when the server's "is_payout" is 1; any other value makes the row a commission
        // entry.
        var isPayout = false
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_cooperation)
        recyclerView = findViewById(R.id.recycler_view)
        inventCodeView = findViewById(R.id.txtInventCode)
        cashView = findViewById(R.id.txtCash)
        
        setPageTitle("همکاری در فروش")
    
        findViewById<TextView>(R.id.txtFab).setText(R.string.ic_account)
        // The floating button is the only entry to a withdraw request; a successful request
        // removes this listener.
        findViewById<View>(R.id.fab).setOnClickListener {
            requestWithdraw()
        }
        
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager  = LinearLayoutManager(this)
        adapter                   = TransactionAdapter()
        recyclerView?.adapter          = adapter
    
        // Pulling to refresh reloads the whole page; the spinner is stopped by the load's handlers
        // or its early network check.
        swipeLayout.setOnRefreshListener {
            loadTransactions()
        }

        findViewById<View>(R.id.txtRight).setOnClickListener {
            showBottomSheet()
        }
        
        loadTransactions()
    }

    /**
     * Builds a bottom sheet with a single bank-account entry whose click opens showCardDialog.
     */
    fun showBottomSheet(){
        val mBottomSheetDialog = com.rey.material.app.BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
        sheetView.findViewById<TextView>(R.id.txtFab).text = getText(R.string.ic_lin_people)
        val lytAll = sheetView.findViewById<LinearLayout>(R.id.lytAll)

        AppUtils.showSheetContent(activityRef,lytAll, getString(R.string.bank_account_info),getString(R.string.ic_lin_recycle)) {
            showCardDialog()
        }
        AppUtils.showBottomSheet(activityRef,mBottomSheetDialog,sheetView)
    }

    /**
     * Volley calls getParams when it builds the POST body, so the login values are read at send
     * time rather than at construction.
     */
    private class TransactionsRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Method.POST, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {
            val params = AppUtils.getCommonParams()
            params["action"] = "readTransactions"
            params["userName"] = "" + Login.userName
            params["password"] = "" + Login.password
            return params
        }
    }

    /**
     * Fetches transactions, balance, minimum withdrawal, invite code and card info in one POST and
     * refreshes every dependent view from the response.
     */
    fun loadTransactions(){

        if(!Login.isLoggedIn()) return

        // The spinner is stopped here because a swipe may already have started it before this
        // check.
        if(!AppUtils.isNetworkConnected()){
            swipeLayout.isRefreshing = false
            AppUtils.showMessage(getString(R.string.noInternet))
            return
        }

        // Clearing first leaves the list empty while loading, and it stays empty if the request
        // fails.
        listTransaction.clear()
        adapter.notifyDataSetChanged()

        pb = AppUtils.createLoadingDialog(this)

        val myReq = TransactionsRequest(
            urlService,
            Response.Listener<String> { response ->
                try {
                    val jsonObj = JSONObject(response)
                    val arr = AppUtils.getJsonArray(jsonObj,"transactions")
                    var ch: TransactionItem
                    var obj: JSONObject
                    // Each array element becomes one TransactionItem; rows are appended in server
                    // order.
                    for (i in 0 until arr.length()) {
                        obj = arr.getJSONObject(i)
                        ch = TransactionItem()
                        ch.id = AppUtils.getLongFromJson(obj, "id")
                        ch.amount = AppUtils.getLongFromJson(obj, "amount")
                        ch.trackingCode = AppUtils.getJsonString(obj, "tracking_code")
                        ch.isPayout = AppUtils.getIntFromJson(obj, "is_payout") == 1
                        // "date" holds "year-month-day time"
                        val tm = AppUtils.getJsonString(obj, "date").split(" ".toRegex()).toTypedArray()
                        // For a value "Y-M-D hh:mm:ss", tm is ["Y-M-D", "hh:mm:ss"], d is ["Y",
                        // "M", "D"], and setDate receives Y, M minus one and D as integers.
                        val d = tm[0].split("-".toRegex()).toTypedArray()
                        val date = JalaliDate()
                        date.setDate(d[0].toInt(), d[1].toInt() - 1, d[2].toInt())
                        // The converted JalaliDate fields are joined with "/" for display; time
                        // keeps the second space-separated part unchanged.
                        ch.date = "" + date.year + "/" + date.month + "/" + date.day
                        ch.time = tm[1]
                        listTransaction.add(ch)
                    }
                    allCash = AppUtils.getLongFromJson(jsonObj,"allCash")
                    minWithdrawMoney = AppUtils.getLongFromJson(jsonObj, "min_withdraw_money")
                    if(allCash != 0L){
                        findViewById<View>(R.id.lytCash).visibility = View.VISIBLE
                        cashView.text = MoneyFormat.format2(allCash)
                    }else{
                        findViewById<View>(R.id.lytCash).visibility = View.GONE
                    }
                    inventCode = AppUtils.getJsonString(jsonObj,"inventCode")
                    // show the code with a space before each character
                    var ic = ""
                    // For an inventCode of "AB12" the loop builds " A B 1 2", one leading space
                    // per character, which is then wrapped in bold.
                    for(i in inventCode!!.indices)
                        ic += " " + inventCode?.substring(i,i + 1)
                    inventCodeView.text = Html.fromHtml(AppUtils.wrapBold(ic))

                    // The listener is reattached on every load so it always copies the latest
                    // code.
                    findViewById<View>(R.id.lytInventCode).setOnClickListener {
                        AppUtils.copyToClipboard(this,inventCode)
                        AppUtils.showMessage(getString(R.string.invent_code_copy))
                    }

                    val cardObj = AppUtils.getJsonObject(jsonObj,"card_info")
                    cardNum = AppUtils.getJsonString(cardObj,"card_num")
                    ownerName = AppUtils.getJsonString(cardObj,"owner_name")
                    // cardStatus is matched against the four status constants in requestWithdraw
                    // and showCardDialog.
                    cardStatus = AppUtils.getIntFromJson(cardObj,"is_accept")
                    // The adapter is notified once, after all rows have been added.
                    adapter.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    AppUtils.showMessage(getString(R.string.server_error))
                }
                // Reached on both the parsed and the failed-parse paths, so the spinner and
                // loading dialog always close after a response.
                swipeLayout.isRefreshing = false
                AppUtils.dismissSafely(pb)
            },
            Response.ErrorListener { error ->
                AppUtils.dismissSafely(pb)
                AppUtils.handleRequestError(error)
                swipeLayout.isRefreshing = false
            })

        // 15000 ms initial timeout, one retry, multiplier 1: Volley raises the timeout to 15000 +
        // 15000 × 1 = 30000 ms for the retry.
        myReq.setRetryPolicy(DefaultRetryPolicy(
            15000,
            1,
            1f
        ))

        G.app.addToQueue(myReq,"")
    }

    private class WithdrawRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = AppUtils.getCommonParams()
            params["action"] = "askWithraw"
            params["userName"] = "" + Login.userName
            params["password"] = "" + Login.password
            return params
        }
    }

    /**
     * Runs its checks in order: loaded minimum, sufficient balance, login, network, then card
     * status; only a card that passes all of these reaches the server.
     */
    fun requestWithdraw(){

        if(minWithdrawMoney == 0L) return

        // For example, allCash 40000 with minWithdrawMoney 50000 shows the minimum-amount message
        // and sends nothing.
        if(allCash < minWithdrawMoney){
            AppUtils.showMessage("حداقل مبلغ برداشتی "+ MoneyFormat.format2(minWithdrawMoney) +" تومان میباشد")
            return
        }

        if(!Login.isLoggedIn()) return

        if(!AppUtils.isNetworkConnected()){
            AppUtils.showMessage(getString(R.string.noInternet))
            return
        }

        // Only unchecked, rejected and unregistered states are refused, so statusConfirmed or any
        // other value lets the request through.
        if(cardStatus == statusUnchecked){
            AppUtils.showMessage("شماره کارت شما بررسی نشده است.")
            return
        }

        if(cardStatus == statusRejected){
            AppUtils.showMessage("شماره کارت شما تایید نشده است.")
            return
        }

        if(cardStatus == statusNotRegistered){
            AppUtils.showMessage("شماره کارت ثبت نشده است.")
            return
        }

        pb = AppUtils.createLoadingDialog(this)

        val myReq = WithdrawRequest(
            urlService,
            Response.Listener<String> { response -> onWithdrawResponse(response) },
            Response.ErrorListener { error -> onWithdrawError(error) })

        myReq.setRetryPolicy(DefaultRetryPolicy(
            15000,
            1,
            1f
        ))

        G.app.addToQueue(myReq,"")

    }

    /**
     * The body is compared exactly with "ok" and "error"; any other text shows no popup but still
     * closes the dialogs.
     */
    private fun onWithdrawResponse(response: String){
        if(response == "ok"){
            // After a successful request the button is disabled and its listener removed;
            // loadTransactions does not restore either.
            findViewById<View>(R.id.fab).isEnabled = false
            findViewById<View>(R.id.fab).setOnClickListener(null)
            PopUps.showPopUpWithDefaults(this, "ثبت درخواست",
                "درخواست شما برای تسویه حساب با موفقیت ثبت شد.")
            findViewById<TextView>(R.id.txtFab).setText(R.string.ic_lin_tick)
        }else if(response == "error"){
            PopUps.showPopUpWithDefaults(
                this, "خطا در ثبت درخواست",
                "درخواست  تسویه حساب با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.")
        }
        swipeLayout.isRefreshing = false
        AppUtils.dismissSafely(pb)
    }

    private fun onWithdrawError(error: VolleyError) {
        AppUtils.dismissSafely(pb)
        AppUtils.handleRequestError(error)
        swipeLayout.isRefreshing = false
    }

    /**
     * Returns the live list, not a copy, so callers that change it must notify the adapter.
     */
    fun getTransactions(): ArrayList<TransactionItem> {
        return listTransaction
    }

    /**
     * Inner class so it can call getTransactions and use the activity as context for inflation and
     * colors.
     */
    inner class TransactionAdapter : RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
            val v = LayoutInflater.from(this@ActivitySalesCooperation).inflate(R.layout.cheque_view_single, parent, false)
            return TransactionViewHolder(v)
        }

        /**
         * Holders are recycled, so each branch sets text, visibility and both background colors to
         * overwrite a previous row's state.
         */
        override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
            val ch = getTransactions()[position]
            // Payout rows show the paid amount plus a bold tracking code; commission rows hide the
            // receiver view.
            if(ch.isPayout){
                holder.getPayerNameView().text = Html.fromHtml("واریز: " + MoneyFormat.formatLocalized(ch.amount) + " " + G.currency)
                holder.getReceiverNameView().text = Html.fromHtml("کد رهگیری: " + AppUtils.wrapBold(ch.trackingCode))
                holder.colorView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.colorPrimaryDark))
                holder.getReceiverNameView().visibility = View.VISIBLE
                holder.dueDateView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.bgVeryLight))
            }else{
                holder.getPayerNameView().text = Html.fromHtml("پورسانت: " + MoneyFormat.formatLocalized(ch.amount) + " " + G.currency)
                holder.colorView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.colorAttention))
                holder.getReceiverNameView().visibility = View.GONE
                holder.dueDateView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.bgLight))
            }
            // Date and time are converted to Persian digits just before display.
            holder.dueDateView.text = "تاریخ: " + AppUtils.toPersianDigits(ch.date) + "  " + "ساعت: " + AppUtils.toPersianDigits(ch.time)
        }

        override fun getItemCount(): Int {
            return getTransactions().size
        }

        /**
         * Wraps a row layout whose price field this list does not use.
         */
        inner class TransactionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val dueDateView: TextView = v.findViewById(R.id.txtDueDate)
            private val payerNameView: TextView = v.findViewById(R.id.txtPayerName)
            private val receiverNameView: TextView = v.findViewById(R.id.txtRecevierName)
            private val priceView: TextView = v.findViewById(R.id.txtPrice)
            val colorView: TextView = v.findViewById(R.id.txtColor)
            private val root: CardView = v.findViewById(R.id.lytRoot)

            fun getReceiverNameView(): TextView {
                return receiverNameView
            }

            fun getPayerNameView(): TextView {
                return payerNameView
            }

            /**
             * Hides the price view once per holder, since no branch of onBindViewHolder sets it.
             */
            init {
                priceView.visibility = View.GONE
                AppUtils.applyPanelStyle(root)
            }
        }
    }

    /**
     * Keeps the card values in properties because Volley reads the params later, when the request
     * is sent.
     */
    private class CardInfoRequest(
        private val cardNum:String,
        private val name:String,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener) :
        StringRequest(Method.POST, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {
            val params = AppUtils.getCommonParams()
            params["action"] = "applyCardInfo"
            params["userName"] = "" + Login.userName
            params["password"] = "" + Login.password
            params["cardNum"] = "" + cardNum
            params["name"] = "" + name
            return params
        }
    }

    /**
     * Shows the card form prefilled with the last loaded values and explains the current review
     * status above it.
     */
    fun showCardDialog(){
        val v = layoutInflater.inflate(R.layout.back_card_popup, null)
        val dialog = PopUps.createDialog(this, v)
        // Shown only while the activity is not finishing; the views are wired either way.
        if(!isFinishing)
            dialog.show()

        val txtDesc    = v.findViewById<TextView>(R.id.txtDesc)
        val edtCardNum = v.findViewById<MyEditText>(R.id.edtCardNum)
        val edtName    = v.findViewById<MyEditText>(R.id.edtCardName)

        edtCardNum.setBgColorFromRes(R.color.colorPrimaryDark)
        edtName.setBgColorFromRes(R.color.colorPrimaryDark)

        edtCardNum.setHintDesc(getString(R.string.bank_acc_number))
        edtName.setHintDesc(getString(R.string.account_owner_name))

        // No text is set for a status outside the four constants, so the layout's default text
        // remains.
        if(cardStatus == statusNotRegistered)
            txtDesc.text = "لطفا اطلاعات زیر را به دقت وارد کنید و منتظر تایید آن بمانید.\nسپس میتوانید موجودی خود را برداشت کنید."
        else if(cardStatus == statusConfirmed)
            txtDesc.text = "اطلاعات شما تایید شده است.\nدر صورت تغییر باید تا تایید مجدد اطلاعات صبر کنید."
        else if(cardStatus == statusRejected)
            txtDesc.text = "اطلاعات شما تایید نشده است.\nلطفا اطلاعات خود را بررسی و مجدد اقدام کنید."
        else if(cardStatus == statusUnchecked)
            txtDesc.text = "اطلاعات شما بررسی نشده است.\nلطفا تا بررسی اطلاعات خود صبر کنید."

        v.findViewById<View>(R.id.txtNo).setOnClickListener { dialog.dismiss() }

        v.findViewById<View>(R.id.txtYes).setOnClickListener {
            // Digits are normalized and hyphens removed, so "1234-5678-9012-3456" becomes a
            // 16-character string that passes the length check.
            val cardNumStr = AppUtils.normalizeNumberString(edtCardNum.getString()).replace("-", "")
            val ownerNameStr = edtName.getString()

            if(cardNumStr.length != 16){
                AppUtils.showMessage("لطفا شماره کارت را وارد کنید")
                return@setOnClickListener
            }
            // Owner names shorter than four characters are rejected before any network check.
            if(ownerNameStr.length < 4){
                AppUtils.showMessage("لطفا نام دارنده کارت را وارد کنید")
                return@setOnClickListener
            }

            // The dialog stays open here; onCardInfoResponse closes it only on an "ok" body.
            submitCardInfo(dialog, cardNumStr, ownerNameStr)

        }

        KeyboardUtils.show(edtCardNum.editText)
        if(cardNum.isNotEmpty()) edtCardNum.setText(cardNum)
        if(ownerName.isNotEmpty()) edtName.setText(ownerName)

        AppUtils.applyPanelStyle(v as ViewGroup)
    }

    /**
     * Sends new card details; returns without a request when logged out, offline, unchanged or
     * failing isValidCardNumber.
     */
    fun submitCardInfo(dialog: Dialog?, cardNum: String, name: String){

        if(!Login.isLoggedIn()) return

        if(!AppUtils.isNetworkConnected()){
            AppUtils.showMessage(getString(R.string.noInternet))
            return
        }

        // Resubmitting the exact stored card number and owner just closes the dialog, with no
        // request and no message.
        if(cardNum == this.cardNum && name == this.ownerName){
            AppUtils.dismissSafely(dialog)
            return
        }

        if(!AppUtils.isValidCardNumber(cardNum)) {
            AppUtils.showMessage("شماره کارت نامعتبر میباشد")
            return
        }

        pb = AppUtils.createLoadingDialog(this)

        val myReq = CardInfoRequest(cardNum,name,
            urlService,
            Response.Listener<String> { response -> onCardInfoResponse(dialog, cardNum,name,response) },
            Response.ErrorListener { error -> onCardInfoError(error) })


        myReq.setRetryPolicy(DefaultRetryPolicy(
            15000,
            1,
            1f
        ))

        G.app.addToQueue(myReq,"")

    }

    /**
     * On "ok" it stores the submitted values locally, so later dialogs prefill them without
     * waiting for a reload.
     */
    private fun onCardInfoResponse(dialog: Dialog?, cardNum: String, name: String, response: String){
        if(response == "ok"){
            // Like a successful withdraw request, this disables the floating button and removes
            // its listener.
            findViewById<View>(R.id.fab).isEnabled = false
            findViewById<View>(R.id.fab).setOnClickListener(null)
            PopUps.showPopUpWithDefaults(this, "ثبت اطلاعات",
                "اطلاعات کارت بانکی با موفقیت ثبت شد.")
            AppUtils.dismissSafely(dialog)
            this.cardNum = cardNum
            this.ownerName = name
            // Marking the card unchecked makes requestWithdraw refuse until a reload returns a
            // different "is_accept".
            this.cardStatus = statusUnchecked
        }else if(response == "error"){
            PopUps.showPopUpWithDefaults(
                this, "خطا در ثبت اطلاعات",
                "ثبت اطلاعات حساب بانکی با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.")
        }
        swipeLayout.isRefreshing = false
        AppUtils.dismissSafely(pb)
    }

    /**
     * Same cleanup as onWithdrawError, with the stack trace also printed.
     */
    private fun onCardInfoError(error: VolleyError) {
        error.printStackTrace()
        AppUtils.dismissSafely(pb)
        AppUtils.handleRequestError(error)
        swipeLayout.isRefreshing = false
    }

}
