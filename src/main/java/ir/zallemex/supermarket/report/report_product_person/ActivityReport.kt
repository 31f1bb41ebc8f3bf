/*
 * Shows a date-filtered list of records for one entity chosen by intent extras: a person's or
 * marketer's trades, payments and cheques, a product's or SKU's inputs and outputs, a service, a
 * fund account's deposits and withdrawals, or a store. onCreate builds the date selector, the
 * check boxes for that report kind and the adapter. onResume, each selector entry and
 * onDateRangeChanged clear the lists and call readReport, whose background task hands the activity
 * to one ReportDataLoader method. allRows holds the loaded rows, and applyFilters copies the rows
 * whose check box is ticked into arrayToShow, which the adapter binds and the export builders
 * read. onCreate, readReport and the adapter test the ids in the same order: person or marketer
 * first, then product or SKU.
 */
package ir.zallemex.supermarket.report.report_product_person

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import fundacc.FundAccTable
import inventory.InventoryRepository
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.ActivityViewBackFromBuySell
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.StoreTable
import tools.ArrayToPDF
import tools.DB.DatabaseManager
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.AppUtils as Utils
import tools.activity.ActivityRoot
import tools.custom_views.ActionButton
import tools.custom_views.MyDateView
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory
import tools.custom_views.flexbox.FlexboxLayout
import tools.custom_views.my_selector.MySelector
import tools.excel.xls.ExcelExporter
import tools.excel.xls.ExcelRow

class ActivityReport : ActivityRoot() {
    /**
     * Zero when the "product_id" extra is absent. Like the other ids here, a value above zero
     * selects the report kind. The private setters let other classes read these values while only
     * this activity assigns them.
     */
    var productId = 0L
        private set
    var fundAccountId = 0L
        private set
    var serviceId = 0L
        private set
    private var invoiceCostId = 0L
    /**
     * Set in onCreate from Product.getZarib(productId), even when productId is zero. It is passed
     * as the third argument of Product.buildChartPoint whenever a product row is bound.
     */
    var productStock = 0.0
        private set
    var storeId = 0L
        private set
    /**
     * The content view's root column. The selector, the date row, the range label and the check
     * box strip are inserted at its top in onCreate.
     */
    lateinit var lytAll: LinearLayout
    /**
     * The eight colour fields are resolved once in onCreate through getColor3. The check box tints
     * and the coloured strip of each bound row share them, so a row's strip matches the tint of
     * the box that filters it.
     */
    var sellColor = 0
        private set
    lateinit var edtFrom: MyDateView
    var buyColor = 0
        private set
    lateinit var edtTo: MyDateView
    var receiveColor = 0
        private set
    lateinit var mAdapter: ReportAdapter
    var payColor = 0
        private set
    /**
     * Hidden while readReport's task runs and shown again by the task's second callback.
     */
    lateinit var recyclerView: MyRecyclerView
    var inputColor = 0
        private set
    lateinit var lytDate: LinearLayout
    var outputColor = 0
        private set
    lateinit var lytCheckBoxes: FlexboxLayout
    var backFromBuyColor = 0
        private set
    lateinit var dateSelector: MySelector
    var backFromSellColor = 0
        private set
    lateinit var chkSell: CheckBox
    lateinit var chkBuy: CheckBox
    lateinit var firstRow: ReportItem
    lateinit var chkRecive: CheckBox
    /**
     * Holds the last load started by readReport. The selector entries and onResume call cancelTask
     * on it before they clear the lists and start a new load.
     */
    var loadTask: MyAsynTaskNew? = null
        private set
    lateinit var chkPay: CheckBox
    lateinit var chkBackFromBuy: CheckBox
    lateinit var chkBackFromSell: CheckBox
    lateinit var chkInput: CheckBox
    lateinit var chkOutput: CheckBox
    lateinit var chkServiceInput: CheckBox
    lateinit var chkServiceOutput: CheckBox
    lateinit var chkDeposit: CheckBox
    lateinit var chkWidthrawal: CheckBox
    var personId = 0L
        private set
    /**
     * dateStart and dateEnd bound the loaded range. All, and Period before dates are entered,
     * leave both at zero. Today sets dateEnd to one more than dateStart. Last week and Last month
     * end at today's value. onDateRangeChanged parses both bounds from the date views with
     * parseDateTimeToLong.
     */
    var dateStart = 0L
    var dateEnd = 0L
    /**
     * onCreate reads the "username" extra only when this is above zero.
     */
    var marketerId = 0L
        private set
    var skuId = 0L
        private set

    // every row loaded for the current date range
    @get:JvmName("allRowsValue")
    var allRows: ArrayList<ReportItem> = ArrayList()
        private set

    // rows passing the check box filters
    var arrayToShow: ArrayList<ReportItem> = ArrayList()
        private set

    // The names ReportDataLoader and the record screens use for the lists and the adapter.
    @get:JvmName("selectedRowsValue") val selectedRows get() = arrayToShow
    @get:JvmName("adapterValue") val adapter get() = mAdapter
    fun getAllRows() = allRows
    fun getSelectedRows() = arrayToShow
    fun getAdapter() = mAdapter

    /**
     * Filled only for marketer reports. Because "" + a null String yields "null", this is
     * non-empty whenever marketerId > 0. applyFilters relies on that length, not on marketerId, to
     * pick the transaction branch.
     */
    var username = ""
        private set
    /**
     * Compared with dateSelector.currentSelectedItem inside the selector handlers, so tapping the
     * entry that is already selected returns without reloading. The Period entry has no such check
     * and always resets its range.
     */
    val filterAll = 1
    val filterToday = 2
    val filterLastWeek = 3
    val filterLastMonth = 4
    private val filterPeriod = 5
    /**
     * Values of ReportItem.type. applyFilters, the adapter, buildExportRows and onRowClicked
     * branch on them by equality, so the codes must stay distinct. Product, service and store
     * reports share rowInput, rowOutput and rowInventory and are told apart by which id is set,
     * not by type.
     */
    var rowBuy = 1
        private set
    var rowSell = 2
        private set
    var rowPay = 3
        private set
    var rowReceive = 4
        private set
    var rowPayedCheque = 5
        private set
    var rowReceivedCheque = 6
        private set
    var rowBackFromBuy = 7
        private set
    var rowBackFromSell = 8
        private set
    /**
     * Summary row of a person or marketer report. applyFilters shows it whatever the check boxes
     * say, the adapter hides its first table row and its menu, and onRowClicked has no branch for
     * it.
     */
    var rowDebtUntilDate = 40
        private set
    var rowDeposit = 14
        private set
    var rowWithdrawal = 15
        private set
    /**
     * Summary row of a fund account report, handled like rowDebtUntilDate: always shown, first
     * table row hidden, no click target.
     */
    var rowFundDebt = 16
        private set
    var rowInput = 9
        private set
    var rowOutput = 10
        private set
    /**
     * Summary row for product and service reports. applyFilters always shows it, and the export
     * labels it with the inventory string.
     */
    var rowInventory = 11
        private set
    /**
     * Text form of the range start. It holds the start date for Last week and Last month, the
     * from-date text in onDateRangeChanged, and addDaysToDate(today, 1) for Today. All and Period
     * leave it unchanged.
     */
    var periodLabel = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view2)
        // Every id extra defaults to zero when absent, and zero means "not this kind of report".
        personId = intent.getLongExtra("person_id", 0L)
        productId = intent.getLongExtra("product_id", 0L)
        skuId = intent.getLongExtra("sku_id", 0L)
        marketerId = intent.getLongExtra("marketer_id", 0L)
        serviceId = intent.getLongExtra("service_id", 0L)
        fundAccountId = intent.getLongExtra("fund_acc_id", 0L)
        storeId = intent.getLongExtra("store_id", 0L)
        // The username is fetched only for marketer reports; for other reports it stays empty,
        // which applyFilters depends on.
        if (marketerId > 0L) {
            username = "" + intent.getStringExtra("username")
        }

        // When access is refused, denyPermission is called and onCreate returns before any view,
        // check box or adapter is set up.
        if (!Permissions.hasFullAccess() && Permissions.isRestricted(Permissions.getAccessLevel(), 0L)) {
            denyPermission()
            return
        }

        productStock = Product.getZarib(productId)

        // Colours are resolved before the check boxes are created, because the add*CheckBoxes
        // methods read them for their tints.
        sellColor = getColor3(R.color.sell_color)
        buyColor = getColor3(R.color.buy_color)
        receiveColor = getColor3(R.color.recive_color)
        payColor = getColor3(R.color.pay_color)
        inputColor = getColor3(R.color.input_color)
        outputColor = getColor3(R.color.output_color)
        backFromBuyColor = getColor3(R.color.back_from_buy_color)
        backFromSellColor = getColor3(R.color.back_from_sell_color)

        lytAll = findViewById(R.id.lytAll)

        // The txt2 view from the layout becomes a menu icon; tapping it opens the sort and merge
        // options.
        val txtMore: TextView = findViewById(R.id.txt2)
        txtMore.visibility = View.VISIBLE
        txtMore.text = getString(R.string.ic_lin_menu)
        txtMore.setOnClickListener { showOptionsPopup() }

        // MySelector is the date filter
        dateSelector = MySelector(this)
        // Index 0 puts the selector above every child the layout already had.
        lytAll.addView(dateSelector, 0)

        // Holds the check boxes created by the add*CheckBoxes methods. addCheckBox replaces this
        // bottom padding of 20 with top padding of 20 once any box is added.
        lytCheckBoxes = FlexboxLayout(getActivityRef())
        lytCheckBoxes.alignContent = 2
        lytCheckBoxes.alignItems = 2
        lytCheckBoxes.flexDirection = 1
        lytCheckBoxes.flexWrap = 1
        lytCheckBoxes.justifyContent = 2
        lytCheckBoxes.setPadding(0, 0, 0, 20)
        lytAll.addView(lytCheckBoxes, 1)

        // Shows "start to end" for Last week and Last month and is hidden for the other entries.
        // Each view inserted later at index 1 pushes the earlier ones down, so lytAll ends up
        // starting with the selector, lytDate, this label, then lytCheckBoxes.
        val txtDateView = ViewFactory.createTextView(getActivityRef(), mString = "", gravity = Gravity.CENTER)
        lytAll.addView(txtDateView, 1)
        txtDateView.visibility = View.GONE

        // Both date views call onDateRangeChanged on any change. That method waits until both
        // fields hold at least five characters, so setting only the from-date does nothing yet.
        edtFrom = MyDateView(this, hintDescText = getString(R.string.fromDate), dataOrTime1 = MyDateView.getDateMode()) { d, t, _ -> onDateRangeChanged() }
        edtTo = MyDateView(this, hintDescText = getString(R.string.toDate), dataOrTime1 = MyDateView.getDateMode()) { d, t, _ -> onDateRangeChanged() }
        // createPairRow places the pair inside lytAll. Removing it and re-adding it at index 1
        // moves it directly under the selector, where it stays hidden until Period is chosen.
        lytDate = ViewFactory.createPairRow(this, lytAll, edtTo, edtFrom)
        lytAll.removeView(lytDate)
        lytAll.addView(lytDate, 1)
        lytDate.visibility = View.GONE

        // Set title and checkboxes
        firstRow = ReportItem()
        // A person or marketer id wins over every other id, then product or SKU, then service,
        // invoice cost, fund account and store, in that order. Only the person or marketer case
        // sets no title here. With no id set, no check boxes are created and applyFilters copies
        // nothing.
        if (personId <= 0 && marketerId <= 0) {
            if (productId <= 0 && skuId <= 0) {
                if (serviceId > 0) {
                    setTitleLater(getString(R.string.report) + " " + ServiceTable.getServiceName(serviceId))
                    addServiceCheckBoxes()
                } else {
                    if (invoiceCostId > 0)
                        setTitleLater(getString(R.string.report) + " " + InvoiceCostDb.getName(invoiceCostId))
                    else if (fundAccountId > 0) {
                        setTitleLater(getString(R.string.deposit_withdrawal_report) + " " + FundAccTable.getName(fundAccountId))
                        addFundAccountCheckBoxes()
                    } else if (storeId > 0) {
                        setTitleLater(getString(R.string.report) + " " + StoreTable.getStoreName(storeId))
                        addProductCheckBoxes()
                    }
                }
            } else {
                var title = getString(R.string.input_output) + " "
                // The SKU name takes priority over the product name when both ids are set.
                title += if (skuId > 0) SkuManager.getName(skuId) else Product.getName(productId)
                setTitleLater(title)
                addProductCheckBoxes()
            }
        } else {
            addTransactionCheckBoxes()
        }

        setFabTextRes(R.string.ic_lin_donwload)
        recyclerView = findViewById(R.id.recycler_view)
        val txtFab = findViewById<TextView>(R.id.txtFab)
        txtFab.setText(R.string.ic_lin_download)
        // The floating button opens the export dialog, which refuses to open for an empty list.
        val fab = findViewById<View>(R.id.fab)
        fab.setOnClickListener { showExportPopup() }

        val txtRight = findViewById<View>(R.id.txtRight)
        txtRight.visibility = View.GONE

        // The adapter reads arrayToShow directly, so every change to that list must be followed by
        // a notify call.
        mAdapter = ReportAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter
        recyclerView.setHasFixedSize(true)
        dateSelector.gravity = Gravity.CENTER
        // Period clears only the visible list, reveals the date fields and zeroes the range. It
        // then tries onDateRangeChanged, so dates already typed load at once. allRows is kept
        // until that method reloads.
        dateSelector.addItem(getString(R.string.period)) {
            if (loadTask != null) loadTask!!.cancelTask()
            arrayToShow.clear()
            mAdapter.notifyDataSetChanged()
            lytDate.visibility = View.VISIBLE
            dateStart = 0
            dateEnd = 0
            txtDateView.visibility = View.GONE
            onDateRangeChanged()
        }
        dateSelector.addItem(getString(R.string.last_mouth)) {
            // The early return skips all work when Last month is already the current entry.
            if (dateSelector.currentSelectedItem == filterLastMonth) return@addItem
            if (loadTask != null) loadTask!!.cancelTask()
            lytDate.visibility = View.GONE
            dateEnd = Utils.getShamsiDateAsLong()
            // The range ends at today's long value and starts at addDaysToDate(today, 30). That
            // same start text fills periodLabel and the part of the label before "to".
            dateStart = Utils.parseDateToLong(Utils.addDaysToDate(Utils.getShamsiDate(), 30))
            periodLabel = Utils.addDaysToDate(Utils.getShamsiDate(), 30)
            txtDateView.text = Utils.addDaysToDate(Utils.getShamsiDate(), 30) + "     " + getString(R.string.to) + "     " + Utils.getShamsiDate()
            txtDateView.visibility = View.VISIBLE
            allRows.clear()
            arrayToShow.clear()
            mAdapter.notifyDataSetChanged()
            readReport()
        }
        dateSelector.addItem(getString(R.string.last_week)) {
            if (dateSelector.currentSelectedItem == filterLastWeek) return@addItem
            if (loadTask != null) loadTask!!.cancelTask()
            lytDate.visibility = View.GONE
            dateEnd = Utils.getShamsiDateAsLong()
            // Last week repeats the Last month steps with 6 days in place of 30.
            dateStart = Utils.parseDateToLong(Utils.addDaysToDate(Utils.getShamsiDate(), 6))
            periodLabel = Utils.addDaysToDate(Utils.getShamsiDate(), 6)
            txtDateView.text = Utils.addDaysToDate(Utils.getShamsiDate(), 6) + "     " + getString(R.string.to) + "     " + Utils.getShamsiDate()
            txtDateView.visibility = View.VISIBLE
            allRows.clear()
            arrayToShow.clear()
            mAdapter.notifyDataSetChanged()
            readReport()
        }
        dateSelector.addItem(getString(R.string.today)) {
            if (dateSelector.currentSelectedItem == filterToday) return@addItem
            if (loadTask != null) loadTask!!.cancelTask()
            lytDate.visibility = View.GONE
            dateStart = Utils.getShamsiDateAsLong()
            // Today's range runs from today's value to one more than it, and the range label stays
            // hidden.
            dateEnd = Utils.getShamsiDateAsLong() + 1
            periodLabel = Utils.addDaysToDate(Utils.getShamsiDate(), 1)
            txtDateView.visibility = View.GONE
            allRows.clear()
            arrayToShow.clear()
            mAdapter.notifyDataSetChanged()
            readReport()
        }
        // All returns both bounds to zero and hides the date views. The visible list is cleared
        // once before the bounds change and again, together with allRows, just before readReport.
        dateSelector.addItem(getString(R.string.all)) {
            if (dateSelector.currentSelectedItem == filterAll) return@addItem
            if (loadTask != null) loadTask!!.cancelTask()
            arrayToShow.clear()
            mAdapter.notifyDataSetChanged()
            lytDate.visibility = View.GONE
            dateStart = 0
            dateEnd = 0
            txtDateView.visibility = View.GONE
            allRows.clear()
            arrayToShow.clear()
            mAdapter.notifyDataSetChanged()
            readReport()
        }

        // Pull to refresh starts G.sync.startSync; what happens after the sync is left to
        // RefreshCompleteCallback.
        swipeLayout.setOnRefreshListener {
            G.sync.startSync(getActivityRef(), finishWork = RefreshCompleteCallback(this))
        }
        // Marks All without running its work: onResume loads the rows, and a second load at
        // once would fill allRows alongside it.
        dateSelector.setSelectionLastNoAction()
    }

    /**
     * Runs after onCreate on first show and on every return from a record screen. Each return
     * cancels the running load, drops both lists and reloads with the current range and check
     * boxes. The setSelectionLastNoAction call in onCreate relies on this load.
     */
    override fun onResume() {
        super.onResume()
        if (loadTask != null) loadTask!!.cancelTask()
        allRows.clear()
        arrayToShow.clear()
        mAdapter.notifyDataSetChanged()
        readReport()
    }

    // ── Options ───────────────────────────────────────────────────────────────

    fun showOptionsPopup() {
        // The dialog is shown before its content is filled. The sort item and the merge check box
        // are added to the dialog's own view afterwards and appear in it.
        val dialogBuilder = AlertDialog.Builder(getActivityRef())
        val dialogView = layoutInflater.inflate(R.layout.popup_empty, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.attributes.windowAnimations = R.style.DialogStyle
        alertDialog.setCanceledOnTouchOutside(true)
        if (!isFinishing) alertDialog.show()

        dialogView.findViewById<View>(R.id.txtTitle).visibility = View.GONE
        dialogView.findViewById<View>(R.id.txtDesc).visibility = View.GONE

        val lytAll = dialogView.findViewById<LinearLayout>(R.id.lytAll)

        val sortItem = Utils.createBottomSheetItem(
                getActivityRef(), lytAll,
                getString(R.string.older_to_newer),
                getString(R.string.ic_lin_sort_time))
        // updateSortLabels overwrites the item's initial text, so the label names the order
        // currently stored. A tap flips that order and relabels the item.
        val txtTitle = sortItem.findViewById<TextView>(R.id.txtTitle)
        val txtIcon = sortItem.findViewById<TextView>(R.id.txtIcon)
        updateSortLabels(txtTitle, txtIcon)
        sortItem.setOnClickListener { toggleSortOrder(txtTitle, txtIcon) }

        // Option: attach pay/cheque to own doc (only for person or marketer reports)
        if (personId > 0 || marketerId > 0) {
            val chkMerge = ViewFactory.createCheckBox(
                    getActivityRef(), lytAll,
                    getString(R.string.attach_pay_and_cheque_to_own_doc),
                    color = getColor3(R.color.textAlwaysWhite))
            // setCheckedImmediately runs before the listener is attached, so opening the dialog
            // does not trigger a reload.
            chkMerge.setCheckedImmediately(G.prefs.getBoolean("merge_pay_cheque_to_own_doc", true))
            chkMerge.textSize = Utils.getDimensionDp(R.dimen._12sdp)
            // Each toggle saves the flag under merge_pay_cheque_to_own_doc and then calls
            // readReport at once.
            chkMerge.setOnCheckedChangeListener { _, isChecked ->
                G.prefs.edit()
                        .putBoolean("merge_pay_cheque_to_own_doc", isChecked)
                        .apply()
                readReport()
            }
        }
        // Fonts are applied last, after every item has been added to the dialog view.
        Utils.applyFontsToViews(dialogView as ViewGroup)
    }

    // ── Sort ──────────────────────────────────────────────────────────────────

    private fun toggleSortOrder(txt: TextView, icon: TextView) {
        // Flips the stored order, which defaults to new-to-old, and re-sorts both lists in place.
        // One notifyDataSetChanged follows because any position may move.
        val prefs = G.prefs
        val isNewToOld = prefs.getBoolean("report_list_sort_new_to_old", true)
        prefs.edit().putBoolean("report_list_sort_new_to_old", !isNewToOld).apply()
        updateSortLabels(txt, icon)
        // allRows is sorted too, so rows that applyFilters walks later come in the new order.
        sortRows(arrayToShow)
        sortRows(allRows)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Reads the same preference as sortRows, so the label always matches the order sortRows
     * applies.
     */
    private fun updateSortLabels(txt: TextView, icon: TextView) {
        val isNewToOld = G.prefs.getBoolean("report_list_sort_new_to_old", true)
        if (isNewToOld) {
            txt.text = getString(R.string.newer_to_older)
            icon.text = getString(R.string.ic_lin_sort_time)
        } else {
            txt.text = getString(R.string.older_to_newer)
            icon.text = getString(R.string.ic_lin_sort_time2)
        }
    }

    /**
     * Sorts newest first by time, breaking ties by the higher id, then reverses the whole list for
     * old-to-new, so ties come out by ascending id. Example: (time 5, id 2), (5, 3), (9, 1) sort
     * to (9, 1), (5, 3), (5, 2) and reverse to (5, 2), (5, 3), (9, 1). The sorted copy is written
     * back into the same ArrayList, so callers holding it see the new order.
     */
    fun sortRows(array: ArrayList<ReportItem>) {
        val isNewToOld = G.prefs.getBoolean("report_list_sort_new_to_old", true)
        val sorted = array.sortedWith(compareByDescending<ReportItem> { it.time }.thenByDescending { it.id })
        array.clear()
        array.addAll(sorted)
        if (!isNewToOld) {
            array.reverse()
        }
    }

    // Position the item would take in the sorted array
    fun findInsertIndex(array: ArrayList<ReportItem>, struct: ReportItem): Int {
        // Sorts a copy that holds the array plus the item and returns the item's index in that
        // copy. indexOf compares references because ReportItem has no equals. The index is right
        // for the array only if the array is already sorted the same way. Example, new-to-old:
        // times [9, 5] plus 7 sort to [9, 7, 5], which gives 1. Each call copies and sorts the
        // whole list.
        val list = ArrayList<ReportItem>()
        list.addAll(array)
        list.add(struct)
        sortRows(list)
        val index = list.indexOf(struct)
        list.clear()
        return index
    }

    // ── Checkboxes ────────────────────────────────────────────────────────────

    fun addTransactionCheckBoxes() {
        // Creates six boxes for a person or marketer report. Cheque rows have no box of their own:
        // applyFilters puts paid cheques under chkPay and received cheques under chkRecive.
        chkSell = CheckBox(this)
        chkSell.text = getString(R.string.sell)
        chkSell.setTextColor(sellColor)
        CompoundButtonCompat.setButtonTintList(chkSell, ColorStateList.valueOf(sellColor))
        addCheckBox(chkSell)

        chkBuy = CheckBox(this)
        chkBuy.text = getString(R.string.buy)
        chkBuy.setTextColor(buyColor)
        CompoundButtonCompat.setButtonTintList(chkBuy, ColorStateList.valueOf(buyColor))
        addCheckBox(chkBuy)

        chkRecive = CheckBox(this)
        chkRecive.text = getString(R.string.recive)
        chkRecive.setTextColor(receiveColor)
        CompoundButtonCompat.setButtonTintList(chkRecive, ColorStateList.valueOf(receiveColor))
        addCheckBox(chkRecive)

        chkPay = CheckBox(this)
        chkPay.text = getString(R.string.pay)
        chkPay.setTextColor(payColor)
        CompoundButtonCompat.setButtonTintList(chkPay, ColorStateList.valueOf(payColor))
        addCheckBox(chkPay)

        chkBackFromSell = CheckBox(this)
        chkBackFromSell.text = getString(R.string.back_from_sell)
        chkBackFromSell.setTextColor(backFromSellColor)
        CompoundButtonCompat.setButtonTintList(chkBackFromSell, ColorStateList.valueOf(backFromSellColor))
        addCheckBox(chkBackFromSell)

        chkBackFromBuy = CheckBox(this)
        chkBackFromBuy.text = getString(R.string.back_from_buy)
        chkBackFromBuy.setTextColor(backFromBuyColor)
        CompoundButtonCompat.setButtonTintList(chkBackFromBuy, ColorStateList.valueOf(backFromBuyColor))
        addCheckBox(chkBackFromBuy)
    }

    /**
     * Deposit uses the input colour and withdrawal the output colour, the same colours the adapter
     * draws for those rows.
     */
    fun addFundAccountCheckBoxes() {
        chkDeposit = CheckBox(this)
        chkDeposit.text = getString(R.string.deposit)
        chkDeposit.setTextColor(inputColor)
        CompoundButtonCompat.setButtonTintList(chkDeposit, ColorStateList.valueOf(inputColor))
        addCheckBox(chkDeposit)
        chkWidthrawal = CheckBox(this)
        chkWidthrawal.text = getString(R.string.withdrawal)
        chkWidthrawal.setTextColor(outputColor)
        CompoundButtonCompat.setButtonTintList(chkWidthrawal, ColorStateList.valueOf(outputColor))
        addCheckBox(chkWidthrawal)
    }

    /**
     * Used for both product or SKU reports and store reports; applyFilters reads these two boxes
     * in both cases.
     */
    fun addProductCheckBoxes() {
        chkInput = CheckBox(this)
        chkInput.text = getString(R.string.input)
        chkInput.setTextColor(inputColor)
        CompoundButtonCompat.setButtonTintList(chkInput, ColorStateList.valueOf(inputColor))
        addCheckBox(chkInput)
        chkOutput = CheckBox(this)
        chkOutput.text = getString(R.string.output)
        chkOutput.setTextColor(outputColor)
        CompoundButtonCompat.setButtonTintList(chkOutput, ColorStateList.valueOf(outputColor))
        addCheckBox(chkOutput)
    }

    /**
     * Input is tinted with outputColor and output with inputColor, the same pairing the adapter
     * uses for service rows, so each box matches its strip.
     */
    fun addServiceCheckBoxes() {
        chkServiceInput = CheckBox(this)
        chkServiceInput.text = getString(R.string.input)
        chkServiceInput.setTextColor(outputColor)
        CompoundButtonCompat.setButtonTintList(chkServiceInput, ColorStateList.valueOf(outputColor))
        addCheckBox(chkServiceInput)
        chkServiceOutput = CheckBox(this)
        chkServiceOutput.text = getString(R.string.output)
        chkServiceOutput.setTextColor(inputColor)
        CompoundButtonCompat.setButtonTintList(chkServiceOutput, ColorStateList.valueOf(inputColor))
        addCheckBox(chkServiceOutput)
    }

    /**
     * Every box starts checked, so the first applyFilters shows every loaded row. isChecked is set
     * before the listener is attached, so that initial check does not call applyFilters. Later
     * user changes call applyFilters without refreshAll, which filters with per-row notifications.
     */
    fun addCheckBox(checkBox: CheckBox) {
        lytCheckBoxes.setPadding(0, 20, 0, 0)
        val listener = CompoundButton.OnCheckedChangeListener { _, _ -> applyFilters() }
        checkBox.setPadding(15, 0, 15, 0)
        lytCheckBoxes.addView(checkBox)
        checkBox.tag = "m"
        checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
        checkBox.isChecked = true
        checkBox.setOnCheckedChangeListener(listener)
    }

    // Copies the rows of allRows whose check box is checked into arrayToShow
    fun applyFilters(refreshAll: Boolean = false) {
        // A checked row that is absent is inserted at its sorted position, and that position is
        // notified unless refreshAll is set. An unchecked row that is present has its removal
        // notified first, while indexOf can still find it, and is then removed. Any other
        // combination changes nothing, so repeated calls never duplicate rows.
        fun toggleRow(checkBox: CheckBox, item: ReportItem) {
            if (checkBox.isChecked) {
                if (!arrayToShow.contains(item)) {
                    val index = findInsertIndex(arrayToShow, item)
                    arrayToShow.add(index, item)
                    if (!refreshAll) {
                        mAdapter.notifyItemInserted(arrayToShow.indexOf(item))
                    }
                }
            } else if (arrayToShow.contains(item)) {
                if (!refreshAll) {
                    mAdapter.notifyItemRemoved(arrayToShow.indexOf(item))
                }
                arrayToShow.remove(item)
            }
        }

        // A marketer report is detected through username, which onCreate fills only when
        // marketerId > 0. Store reports share the product branch and its chkInput and chkOutput
        // boxes.
        if (personId <= 0 && username.length <= 0) {
            if (productId <= 0 && skuId <= 0 && storeId <= 0) {
                if (serviceId > 0) {
                    for (item in allRows) {
                        val type = item.type
                        if (type == rowInput) {
                            toggleRow(chkServiceInput, item)
                            continue
                        }
                        if (type == rowOutput) {
                            toggleRow(chkServiceOutput, item)
                            continue
                        }
                        // Summary rows ignore the check boxes. They are appended at the end of
                        // arrayToShow rather than at a sorted place, and they get no notification
                        // of their own.
                        if (type == rowInventory && !arrayToShow.contains(item)) {
                            arrayToShow.add(item)
                        }
                    }
                } else if (fundAccountId > 0) {
                    // Fund account rows use the deposit and withdrawal boxes; rowFundDebt joins
                    // unconditionally, like the other summary rows.
                    for (item in allRows) {
                        val type = item.type
                        if (type == rowDeposit) {
                            toggleRow(chkDeposit, item)
                            continue
                        }
                        if (type == rowWithdrawal) {
                            toggleRow(chkWidthrawal, item)
                            continue
                        }
                        if (type == rowFundDebt && !arrayToShow.contains(item)) {
                            arrayToShow.add(item)
                        }
                    }
                }
            } else {
                // Product, SKU and store reports reach this loop; rowInventory is added as in the
                // service branch.
                for (item in allRows) {
                    val type = item.type
                    if (type == rowInput) {
                        toggleRow(chkInput, item)
                        continue
                    }
                    if (type == rowOutput) {
                        toggleRow(chkOutput, item)
                        continue
                    }
                    if (type == rowInventory && !arrayToShow.contains(item)) {
                        arrayToShow.add(item)
                    }
                }
            }
        } else {
            // Person and marketer rows: each of the eight trade types maps to one of the six
            // boxes.
            for (item in allRows) {
                val type = item.type
                if (type == rowBuy) {
                    toggleRow(chkBuy, item)
                    continue
                }
                if (type == rowSell) {
                    toggleRow(chkSell, item)
                    continue
                }
                if (type == rowReceive) {
                    toggleRow(chkRecive, item)
                    continue
                }
                if (type == rowPay) {
                    toggleRow(chkPay, item)
                    continue
                }
                // Paid cheques follow the Pay box, and received cheques below follow the Receive
                // box.
                if (type == rowPayedCheque) {
                    toggleRow(chkPay, item)
                    continue
                }
                if (type == rowReceivedCheque) {
                    toggleRow(chkRecive, item)
                    continue
                }
                if (type == rowBackFromBuy) {
                    toggleRow(chkBackFromBuy, item)
                    continue
                }
                if (type == rowBackFromSell) {
                    toggleRow(chkBackFromSell, item)
                    continue
                }
                // The debt summary joins unconditionally, like the inventory and fund summaries.
                if (type == rowDebtUntilDate && !arrayToShow.contains(item)) {
                    arrayToShow.add(item)
                }
            }
        }
        // With refreshAll the per-row notifications are skipped, and this single full refresh
        // covers every change.
        if (refreshAll) {
            mAdapter.notifyDataSetChanged()
        }
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    fun readReport() {
        // Shows the wait state and hides the list, then starts the task. The first lambda picks
        // one ReportDataLoader method using the same id order as onCreate, except invoice cost,
        // which has no loader here. readReport never clears the lists; its callers do that first.
        showWaitAnimated()
        recyclerView.visibility = View.GONE
        loadTask = MyAsynTaskNew({
            if (personId <= 0 && marketerId <= 0) {
                if (productId <= 0 && skuId <= 0) {
                    if (serviceId > 0) {
                        // Each loader receives the activity itself and works through its ids,
                        // range and list accessors.
                        ReportDataLoader.loadServiceRows(this@ActivityReport)
                    } else if (fundAccountId > 0) {
                        ReportDataLoader.loadDepositRows(this@ActivityReport)
                    } else if (storeId > 0) {
                        ReportDataLoader.loadStoreRows(this@ActivityReport)
                    }
                } else {
                    // The product branch refreshes the inventory of productId before loading, even
                    // when only skuId is set.
                    InventoryRepository.refreshProduct(productId)
                    ReportDataLoader.loadProductRows(this@ActivityReport)
                }
            } else {
                // Person and marketer reports clear temporary records and store personId in Person
                // before loading. Marketer reports pass personId as it is, which may be zero.
                DatabaseManager.deleteTempRecords()
                Person.setPersonId(personId)
                ReportDataLoader.loadPersonRows(this@ActivityReport)
            }
        }, {
            hideWaitAnimated()
            recyclerView.visibility = View.VISIBLE
        })
    }

    // When edtFrom or edtTo changes: validate then reload.
    fun onDateRangeChanged() {
        // Texts shorter than five characters count as not yet entered, so nothing happens until
        // both fields hold at least five.
        if (edtFrom.getString().length < 5) return
        if (edtTo.getString().length < 5) return
        dateStart = Utils.parseDateTimeToLong(edtFrom.getString())
        dateEnd = Utils.parseDateTimeToLong(edtTo.getString())
        periodLabel = edtFrom.getString()
        // dateStart, dateEnd and periodLabel are already overwritten when this check fails. The
        // toast appears and no reload runs. Equal dates pass the check.
        if (dateEnd < dateStart) {
            Utils.showStringResToast(R.string.start_date_befor_end_date_alert)
            return
        }
        allRows.clear()
        arrayToShow.clear()
        mAdapter.notifyDataSetChanged()
        readReport()
    }

    // ── Export dialog ─────────────────────────────────────────────────────────

    fun showExportPopup() {
        // Exports cover only arrayToShow, so only the rows that pass the check boxes are written,
        // in the order shown.
        if (arrayToShow.size == 0) {
            Utils.showStringResToast(R.string.list_empty)
            return
        }
        val popUpLayout = layoutInflater.inflate(R.layout.popup_empty, null)
        val alertDialog = PopUps.createDialog(this, popUpLayout)
        if (!isFinishing) alertDialog.show()
        val lytAll = popUpLayout.findViewById<LinearLayout>(R.id.lytAll)
        val txtTitle = popUpLayout.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = popUpLayout.findViewById<TextView>(R.id.txtDesc)
        val chkProductService = ViewFactory.createCheckBox(getActivityRef(), lytAll,
                getString(R.string.attach_product_and_service_list),
                color = getColor3(R.color.textAlwaysWhite))
        val lytIcons = LinearLayout(getActivityRef())
        lytIcons.orientation = LinearLayout.HORIZONTAL
        lytIcons.gravity = Gravity.CENTER
        lytAll.addView(lytIcons)
        // Title and description follow the same id order as onCreate. A store report, or a SKU
        // report without a productId, matches none of these branches and keeps the layout's own
        // texts. The product and service list option is made visible only for person and marketer
        // reports.
        if (personId > 0 || marketerId > 0) {
            chkProductService.visibility = View.VISIBLE
            txtTitle.text = getString(R.string.export_transactions_report)
            txtDesc.text = getString(R.string.for_export_buy_pay_report_select_blew)
        } else if (fundAccountId > 0) {
            chkProductService.visibility = View.GONE
            txtTitle.text = getString(R.string.export_deposit_withdrawal_report)
            txtDesc.text = getString(R.string.for_export_deposit_withdrawal_report_select_blew)
        } else if (serviceId > 0) {
            chkProductService.visibility = View.GONE
            txtTitle.text = getString(R.string.export_service_report)
            txtDesc.text = getString(R.string.for_export_service_report_select_blew)
        } else if (invoiceCostId > 0) {
            chkProductService.visibility = View.GONE
            txtTitle.text = getString(R.string.export_invoice_cost_report)
            txtDesc.text = getString(R.string.for_export_invoice_cost_report_select_blew)
        } else if (productId > 0) {
            chkProductService.visibility = View.GONE
            txtTitle.text = getString(R.string.export_product_report)
            txtDesc.text = getString(R.string.for_export_product_report_select_blew)
        }
        // Pressing Excel hands the rows and a timestamped file name to the column selection
        // dialog. The rows are built at press time, so the check box state at that moment decides
        // whether the extra column is added.
        ActionButton(getActivityRef(), lytIcons, mString = getString(R.string.excel), txtIconId = R.string.ic_excel) {
            val fileName = getString(R.string.report) + "_" + Utils.getTimestampFileName()
            ExcelExporter.showColumnSelectionDialog(getActivityRef(), buildExportRows(chkProductService.isChecked), fileName, null)
            alertDialog.dismiss()
        }
        // Pressing PDF writes a timestamped file into G.docDir, using the screen title, and opens
        // it in the completion callback. The dialog is dismissed once generate returns.
        ActionButton(getActivityRef(), lytIcons, mString = getString(R.string.pdf), txtIconId = R.string.ic_pdf) {
            val fileName = G.docDir + Utils.getTimestampFileName() + ".pdf"
            ArrayToPDF.generate(this@ActivityReport, buildExportRows(chkProductService.isChecked), fileName, titleText, true) {
                openPdf(fileName)
            }
            alertDialog.dismiss()
        }
        Utils.applyFontsToViews(popUpLayout as ViewGroup)
    }

    /**
     * Builds a header row, then one row per shown item, for each report kind whose id is set. The
     * blocks are separate ifs, so an activity with two of these ids set gets two tables in one
     * list, and with none set the list is empty. Numbers go through plain string conversion, not
     * the money formatting the screen uses.
     */
    fun buildExportRows(includeName: Boolean): ArrayList<ExcelRow> {
        val rows = ArrayList<ExcelRow>()

        // ── Person / marketer report ──────────────────────────────────────────
        if (personId > 0 || marketerId > 0) {
            val firstRow = ExcelRow()
            firstRow.cells.add(getString(R.string.row_type))
            firstRow.cells.add(getString(R.string.date_and_time))
            firstRow.cells.add(getString(R.string.sell) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.recive) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.buy) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.pay) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.debt_from_this_row) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.all_debt) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.more_info))
            // includeName adds a products-and-services column to the header; each data row fills
            // it below.
            if (includeName) firstRow.cells.add(getString(R.string.products_services))
            rows.add(firstRow)

            for (item in arrayToShow) {
                val row = ExcelRow()
                when {
                    item.type == rowBuy -> row.cells.add(getString(R.string.buy))
                    item.type == rowSell -> row.cells.add(getString(R.string.sell))
                    item.type == rowReceive -> row.cells.add(getString(R.string.recive))
                    item.type == rowPay -> row.cells.add(getString(R.string.pay))
                    item.type == rowPayedCheque -> row.cells.add(getString(R.string.payed_cheque))
                    item.type == rowReceivedCheque -> row.cells.add(getString(R.string.recived_cheque))
                    item.type == rowBackFromBuy -> row.cells.add(getString(R.string.back_from_buy))
                    item.type == rowBackFromSell -> row.cells.add(getString(R.string.back_from_sell))
                    // Types outside these nine get "-" so each data row keeps the header's column
                    // count.
                    item.type == rowDebtUntilDate -> row.cells.add(getString(R.string.debt_until_date))
                    else -> row.cells.add("-")
                }
                row.cells.add("" + item.date)
                row.cells.add("" + item.sellAmount)
                row.cells.add("" + item.receiveAmount)
                row.cells.add("" + item.buyAmount)
                row.cells.add("" + item.payAmount)
                row.cells.add("" + item.personDebt)
                row.cells.add("" + item.allDebt)
                row.cells.add("" + item.note)
                // The extra column is filled only for buy and sell rows, from
                // BuySellTable.getItemsText(item.id); every other row gets "-".
                if (includeName) {
                    if (item.type != rowSell && item.type != rowBuy) {
                        row.cells.add("-")
                    } else row.cells.add(BuySellTable.getItemsText(item.id))
                }
                rows.add(row)
            }
        }

        // ── Product / inventory report ────────────────────────────────────────
        if (productId > 0 || skuId > 0) {
            // Product and SKU reports share one table with quantity, unit, discount and price
            // columns.
            val firstRow = ExcelRow()
            firstRow.cells.add(getString(R.string.row_type))
            firstRow.cells.add(getString(R.string.date_and_time))
            firstRow.cells.add(getString(R.string.count) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.unit))
            firstRow.cells.add(getString(R.string.off) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.price) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.more_info))
            rows.add(firstRow)

            for (item in arrayToShow) {
                val row = ExcelRow()
                when {
                    item.type == rowInput -> row.cells.add(getString(R.string.input))
                    item.type == rowOutput -> row.cells.add(getString(R.string.output))
                    item.type == rowInventory -> row.cells.add(getString(R.string.inventory))
                }
                row.cells.add("" + item.date)
                row.cells.add("" + item.quantity)
                row.cells.add("" + item.unit)
                row.cells.add("" + item.discount)
                row.cells.add("" + item.price)
                row.cells.add("" + item.note)
                rows.add(row)
            }
        }

        // ── Service report ────────────────────────────────────────────────────
        if (serviceId > 0) {
            // The service table adds the fixed price before the price and counts quantity after
            // them.
            val firstRow = ExcelRow()
            firstRow.cells.add(getString(R.string.row_type))
            firstRow.cells.add(getString(R.string.date_and_time))
            firstRow.cells.add(getString(R.string.fix_price) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.price) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.count))
            firstRow.cells.add(getString(R.string.off) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.more_info))
            rows.add(firstRow)

            for (item in arrayToShow) {
                val row = ExcelRow()
                when {
                    item.type == rowInput -> row.cells.add(getString(R.string.input_service))
                    item.type == rowOutput -> row.cells.add(getString(R.string.output_service))
                    item.type == rowInventory -> row.cells.add(getString(R.string.inventory))
                }
                row.cells.add("" + item.date)
                row.cells.add("" + item.fixPrice)
                row.cells.add("" + item.price)
                row.cells.add("" + item.quantity)
                row.cells.add("" + item.discount)
                row.cells.add("" + item.note)
                rows.add(row)
            }
        }

        // ── Deposit / withdrawal report ───────────────────────────────────────
        if (fundAccountId > 0) {
            val firstRow = ExcelRow()
            firstRow.cells.add(getString(R.string.row_type))
            firstRow.cells.add(getString(R.string.date_and_time))
            firstRow.cells.add(getString(R.string.amount) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.resion))
            firstRow.cells.add(getString(R.string.more_info))
            rows.add(firstRow)

            for (item in arrayToShow) {
                val row = ExcelRow()
                val info: String
                when {
                    // Deposit and withdrawal rows take a description from their own table by
                    // item.id. The fund summary row gets "-" and an empty description.
                    item.type == rowDeposit -> {
                        row.cells.add(getString(R.string.deposit))
                        info = DepositTable.getDescription(item.id)
                    }
                    item.type == rowWithdrawal -> {
                        row.cells.add(getString(R.string.withdrawal))
                        info = WithdrawalTable.describeWithdrawal(item.id)
                    }
                    else -> {
                        row.cells.add("-")
                        info = ""
                    }
                }
                row.cells.add("" + item.date)
                row.cells.add("" + item.price)
                row.cells.add(info)
                row.cells.add("" + item.note)
                rows.add(row)
            }
        }

        // ── Store report ──────────────────────────────────────────────────────
        if (storeId > 0) {
            // The store table has no discount column, unlike the product table.
            val firstRow = ExcelRow()
            firstRow.cells.add(getString(R.string.row_type))
            firstRow.cells.add(getString(R.string.date_and_time))
            firstRow.cells.add(getString(R.string.count) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.unit))

            firstRow.cells.add(getString(R.string.price) + " (" + G.currency + ")")
            firstRow.cells.add(getString(R.string.more_info))
            rows.add(firstRow)

            for (item in arrayToShow) {
                val row = ExcelRow()
                when {
                    item.type == rowInput -> row.cells.add(getString(R.string.input))
                    item.type == rowOutput -> row.cells.add(getString(R.string.output))
                }
                row.cells.add("" + item.date)
                row.cells.add("" + item.quantity)
                row.cells.add("" + item.unit)
                row.cells.add("" + item.price)

                row.cells.add("" + item.note)
                rows.add(row)
            }
        }
        return rows
    }

    // ── Row model ─────────────────────────────────────────────────────────────

    class ReportItem {
        /**
         * One list row. The class does not override equals, so contains, indexOf and remove on the
         * lists compare references.
         */
        var id = 0L
        /**
         * Shown as HTML in the list and exported as text; sorting uses time, not this text.
         */
        var date = ""
        var note = ""
        var relatedId = 0L
        /**
         * Primary sort key in sortRows, with id breaking ties.
         */
        var time = 0L
        var sellAmount = 0.0
        var buyAmount = 0.0
        var receiveAmount = 0.0
        var payAmount = 0.0
        /**
         * The sign picks the label: a negative value shows person_request with the amount negated,
         * so -2500 reads as a request of 2500. Zero or more shows person_debt.
         */
        var personDebt = 0.0
        /**
         * The running total, printed with formatSigned so it keeps its sign.
         */
        var allDebt = 0.0
        var type = 0
        /**
         * A negative stock switches the product line to the fractional label. A stockSecondary of
         * exactly zero drops the secondary-unit part.
         */
        var stock = 0.0
        var stockSecondary = 0.0
        var quantity = 0.0
        var quantitySecondary = 0.0
        var price = 0.0
        var discount = 0.0
        var unit = ""
        var unitSecondary = ""
        /**
         * Appended in parentheses to the count line of product reports when it is not empty.
         */
        var extraInfo = ""
        /**
         * Chooses quantitySecondary and unitSecondary over quantity and unit for product input and
         * output rows.
         */
        var showSecondaryUnit = false
        var fixPrice = 0.0
        /**
         * Used only by fund account rows: zero or more prints as balance, below zero as fractional
         * with the unsigned amount.
         */
        var balance = 0.0
        /**
         * Used only by store rows, passed through Utils.formatText.
         */
        var title = ""
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    inner class ReportAdapter : RecyclerView.Adapter<ReportAdapter.ReportViewHolder>() {

        /**
         * Each holder adds two table rows to layoutRoot. Property initialisers and init run in
         * declaration order, so view is created first and holds txtCount and txtExtra; the row
         * made in init comes second and holds txtPrice and txtPriceRow. Hiding view leaves only
         * the second row, which summary rows use to show just the total and the date.
         */
        inner class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val layoutRoot: LinearLayout = itemView.findViewById(R.id.lytRoot)
            val imgColor: ImageView = itemView.findViewById(R.id.imgColor)
            val txtMenu: TextView = itemView.findViewById(R.id.txtMenu2)
            val view: View = ViewFactory.createTableRow(this@ActivityReport, layoutRoot, "", "")
            val txtExtra: TextView
            val txtCount: TextView
            val txtPriceRow: TextView
            val txtPrice: TextView

            init {
                val table = ViewFactory.createTableRow(this@ActivityReport, layoutRoot, "", "")
                txtExtra = view.findViewById(R.id.txtDesc)
                txtCount = view.findViewById(R.id.txtTitle)
                txtPriceRow = table.findViewById(R.id.txtDesc)
                txtPrice = table.findViewById(R.id.txtTitle)
                // The striped background and fonts are applied once per holder, not on each bind.
                ViewFactory.applyStripedBackground(getActivityRef(), layoutRoot, false)
                Utils.applyFontsToViews(itemView as ViewGroup)
            }
        }

        /**
         * Inflated against parent for its layout params but not attached; RecyclerView attaches it
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
            val view = layoutInflater.inflate(R.layout.pay_buy_report_single, parent, false)
            return ReportViewHolder(view)
        }

        /**
         * Reads arrayToShow live, so the count changes the moment the list does and a notification
         * must follow.
         */
        override fun getItemCount(): Int = arrayToShow.size

        /**
         * Holders are recycled, so the four texts and the first row's visibility are reset before
         * each bind. The branch that refills them follows the same id order as onCreate.
         */
        override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
            val item = arrayToShow[position]
            holder.view.visibility = View.VISIBLE
            holder.txtCount.text = ""
            holder.txtExtra.text = ""
            holder.txtPrice.text = ""
            holder.txtPriceRow.text = ""

            when {
                // ── Person / marketer report ──────────────────────────────────
                personId > 0 || marketerId > 0 -> {
                    // The menu is shown again here because a recycled holder may come from a
                    // summary row that hid it.
                    holder.txtMenu.visibility = View.VISIBLE
                    // This is the default line for every person row. Each known type below
                    // overwrites it except rowDebtUntilDate, which hides the row that holds it.
                    if (item.personDebt < 0)
                        holder.txtCount.text = Html.fromHtml(getString(R.string.person_request) + " : " + MoneyFormat.formatLocalized(-item.personDebt) + " " + G.currency)
                    else
                        holder.txtCount.text = Html.fromHtml(getString(R.string.person_debt) + " : " + MoneyFormat.formatLocalized(item.personDebt) + " " + G.currency)

                    when {
                        item.type == rowBuy -> {
                            holder.txtMenu.setOnClickListener {
                                // The index is computed at click time, so it matches the row's
                                // current place even after inserts and removals since binding.
                                ActivityViewBuySell.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.buy) + " : " + MoneyFormat.formatLocalized(item.buyAmount) + " " + G.currency)
                            if (item.payAmount > 0)
                                holder.txtExtra.text = Html.fromHtml(getString(R.string.pay) + " : " + MoneyFormat.formatLocalized(item.payAmount) + " " + G.currency)
                            else holder.txtExtra.text = ""
                            holder.imgColor.setBackgroundColor(buyColor)
                        }
                        item.type == rowPay -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewPayResive.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.pay) + " : " + MoneyFormat.formatLocalized(item.payAmount) + " " + G.currency)
                            holder.imgColor.setBackgroundColor(payColor)
                        }
                        item.type == rowReceive -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewPayResive.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.recive) + " : " + MoneyFormat.formatLocalized(item.receiveAmount) + " " + G.currency)
                            holder.imgColor.setBackgroundColor(receiveColor)
                        }
                        item.type == rowSell -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewBuySell.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.sell) + " : " + MoneyFormat.formatLocalized(item.sellAmount) + " " + G.currency)
                            if (item.receiveAmount > 0)
                                holder.txtExtra.text = Html.fromHtml(getString(R.string.recive) + " : " + MoneyFormat.formatLocalized(item.receiveAmount) + " " + G.currency)
                            else holder.txtExtra.text = ""
                            holder.imgColor.setBackgroundColor(sellColor)
                        }
                        item.type == rowPayedCheque -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewCheque.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.payed_cheque) + " : " + MoneyFormat.formatLocalized(item.payAmount) + " " + G.currency)
                            holder.txtExtra.text = item.note
                            holder.imgColor.setBackgroundColor(payColor)
                        }
                        item.type == rowReceivedCheque -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewCheque.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.recived_cheque) + " : " + MoneyFormat.formatLocalized(item.receiveAmount) + " " + G.currency)
                            holder.txtExtra.text = item.note
                            holder.imgColor.setBackgroundColor(receiveColor)
                        }
                        // Back-from-buy rows show sellAmount, and back-from-sell rows show
                        // buyAmount, as the returned amount.
                        item.type == rowBackFromBuy -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewBackFromBuySell.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.back_amount) + " : " + MoneyFormat.formatLocalized(item.sellAmount) + " " + G.currency)
                            holder.imgColor.setBackgroundColor(backFromBuyColor)
                        }
                        item.type == rowBackFromSell -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewBackFromBuySell.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.txtCount.text = Html.fromHtml(getString(R.string.back_amount) + " : " + MoneyFormat.formatLocalized(item.buyAmount) + " " + G.currency)
                            holder.imgColor.setBackgroundColor(backFromSellColor)
                        }
                        // The debt summary keeps only the second table row and an empty strip
                        // colour.
                        item.type == rowDebtUntilDate -> {
                            holder.txtMenu.visibility = View.GONE
                            holder.view.visibility = View.GONE
                            holder.imgColor.setBackgroundColor(getColor3(R.color.transparent))
                        }
                    }

                    // Every person row, summary included, shows the running total with its sign
                    // and the date in the second table row.
                    holder.txtPrice.text = Html.fromHtml(getString(R.string.all_debt) + " : " + MoneyFormat.formatSigned(item.allDebt) + " " + G.currency)
                    holder.txtPriceRow.text = Html.fromHtml(item.date)
                }

                // ── Product / inventory report ────────────────────────────────
                productId > 0 || skuId > 0 -> {
                    holder.txtMenu.visibility = View.VISIBLE
                    holder.txtPriceRow.text = Html.fromHtml(item.date)

                    when {
                        item.type == rowInput -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewInOut.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.imgColor.setBackgroundColor(inputColor)
                            // The same secondary-unit choice applies to output rows below.
                            if (item.showSecondaryUnit)
                                holder.txtCount.text = Html.fromHtml(getString(R.string.input) + " : " + MoneyFormat.formatLocalized(item.quantitySecondary) + " " + item.unitSecondary)
                            else
                                holder.txtCount.text = Html.fromHtml(getString(R.string.input) + " : " + MoneyFormat.formatLocalized(item.quantity) + " " + item.unit)
                            holder.txtExtra.text = Html.fromHtml(getString(R.string.fee) + " : " + MoneyFormat.formatLocalized(item.price) + " " + G.currency)
                        }
                        item.type == rowOutput -> {
                            holder.txtMenu.setOnClickListener {
                                ActivityViewInOut.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                            }
                            holder.imgColor.setBackgroundColor(outputColor)
                            if (item.showSecondaryUnit)
                                holder.txtCount.text = Html.fromHtml(getString(R.string.output) + " : " + MoneyFormat.formatLocalized(item.quantitySecondary) + " " + item.unitSecondary)
                            else
                                holder.txtCount.text = Html.fromHtml(getString(R.string.output) + " : " + MoneyFormat.formatLocalized(item.quantity) + " " + item.unit)
                            holder.txtExtra.text = Html.fromHtml(
                                    getString(R.string.price_each) + " " + item.unit + " : " + MoneyFormat.formatLocalized(item.price) + " " + G.currency)
                        }
                        // Inventory rows hide the first table row and the menu and show only the
                        // stock line below.
                        item.type == rowInventory -> {
                            holder.txtMenu.visibility = View.GONE
                            holder.view.visibility = View.GONE
                            holder.imgColor.setBackgroundColor(getColor3(R.color.textGray))
                            holder.txtExtra.text = ""
                        }
                    }

                    // extraInfo is appended to whatever the type branch wrote. For inventory rows
                    // it lands in the hidden first row.
                    if (item.extraInfo.isNotEmpty())
                        holder.txtCount.append(" (" + item.extraInfo + ") ")

                    // buildChartPoint combines stock and stockSecondary with productStock. Its
                    // balance is printed in item.unit and its price in item.unitSecondary.
                    val numbers = Product.buildChartPoint(item.stock, item.stockSecondary, productStock)

                    // A negative stock changes the label to fractional. Both branches print
                    // unsigned amounts and omit the secondary part when stockSecondary is exactly
                    // zero.
                    if (item.stock < 0.0) {
                        holder.txtPrice.text = Html.fromHtml(
                                getString(R.string.fractional) + " : " +
                                        MoneyFormat.formatUnsigned(numbers.balance) + " " + item.unit +
                                        (if (item.stockSecondary == 0.0) "" else
                                            " " + getString(R.string.and) + " " +
                                                    MoneyFormat.formatUnsigned(numbers.price) + " " + item.unitSecondary))
                    } else {
                        holder.txtPrice.text = Html.fromHtml(
                                getString(R.string.inventory) + " : " +
                                        MoneyFormat.formatUnsigned(numbers.balance) + " " + item.unit +
                                        (if (item.stockSecondary == 0.0) "" else
                                            " " + getString(R.string.and) + " " +
                                                    MoneyFormat.formatUnsigned(numbers.price) + " " + item.unitSecondary))
                    }
                }

                // Service rows get no menu handling. Input rows are drawn in outputColor and
                // output rows in inputColor, matching their check box tints.
                serviceId > 0 -> {
                    holder.txtPriceRow.text = Html.fromHtml(item.date)
                    if (item.type == rowInput) {
                        holder.txtCount.text = Html.fromHtml(getString(R.string.input) + " : " + MoneyFormat.formatLocalized(item.quantity) + " " + item.unit)
                        holder.txtPrice.text = Html.fromHtml(getString(R.string.price) + " : " + MoneyFormat.formatLocalized(item.price) + " " + G.currency)
                        holder.imgColor.setBackgroundColor(outputColor)
                    } else if (item.type == rowOutput) {
                        holder.txtCount.text = Html.fromHtml(getString(R.string.output) + " : " + MoneyFormat.formatLocalized(item.quantity) + " " + item.unit)
                        holder.txtPrice.text = Html.fromHtml(getString(R.string.price) + " : " + MoneyFormat.formatLocalized(item.price) + " " + G.currency)
                        holder.imgColor.setBackgroundColor(inputColor)
                    } else if (item.type == rowInventory) {
                        holder.view.visibility = View.GONE
                    }
                }

                fundAccountId > 0 -> {
                    holder.txtMenu.visibility = View.VISIBLE
                    holder.txtPriceRow.text = Html.fromHtml(item.date)
                    // Deposit and withdrawal rows show item.price as their amount and open their
                    // own bottom sheets from the menu.
                    if (item.type == rowDeposit) {
                        holder.txtMenu.setOnClickListener {
                            ActivityViewDeposit.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                        }
                        holder.txtCount.text = Html.fromHtml(getString(R.string.deposit) + " : " + MoneyFormat.formatLocalized(item.price) + " " + G.currency)
                        holder.imgColor.setBackgroundColor(inputColor)
                    } else if (item.type == rowWithdrawal) {
                        holder.txtMenu.setOnClickListener {
                            ActivityViewWithdrawal.showBottomSheet(this@ActivityReport, item.id, arrayToShow.indexOf(item))
                        }
                        holder.txtCount.text = Html.fromHtml(getString(R.string.withdrawal) + " : " + MoneyFormat.formatLocalized(item.price) + " " + G.currency)
                        holder.imgColor.setBackgroundColor(outputColor)
                    } else if (item.type == rowFundDebt) {
                        holder.txtMenu.visibility = View.GONE
                        holder.view.visibility = View.GONE
                        holder.imgColor.setBackgroundColor(getColor3(R.color.textGray))
                    }
                    // A balance of zero counts as balance. Below zero the fractional label is
                    // shown with the unsigned amount.
                    if (item.balance >= 0.0)
                        holder.txtPrice.text = Html.fromHtml(getString(R.string.balance) + " : " + MoneyFormat.formatLocalized(item.balance) + " " + G.currency)
                    else
                        holder.txtPrice.text = Html.fromHtml(getString(R.string.fractional) + " : " + MoneyFormat.formatUnsigned(item.balance) + " " + G.currency)
                }
                // Store rows show item.title through Utils.formatText and the quantity with its
                // unit, and have no menu handling.
                storeId > 0 -> {
                    holder.txtCount.text = Html.fromHtml(Utils.formatText(item.title))
                    holder.txtExtra.text = Html.fromHtml(MoneyFormat.formatLocalized(item.quantity) + " " + item.unit)

                    holder.txtPriceRow.text = Html.fromHtml(item.date)
                    if (item.type == rowInput) {

                        holder.imgColor.setBackgroundColor(inputColor)
                    } else if (item.type == rowOutput) {

                        holder.imgColor.setBackgroundColor(outputColor)
                    }

                }
            }

            // Tapping anywhere on the row opens the full record, separately from the menu icon's
            // bottom sheet.
            holder.layoutRoot.setOnClickListener { onRowClicked(item) }
        }

        private fun onRowClicked(item: ReportItem) {
            // Rows with id zero open nothing. Summary types have no branch below either, so
            // tapping them does nothing.
            if (item.id == 0L) return
            when {
                item.type == rowBuy || item.type == rowSell ->
                    BuySellTable.openBuySellActivity(getActivityRef(), item.id)
                item.type == rowPay || item.type == rowReceive ->
                    PayReciveTable.openDetails(getActivityRef(), item.id)
                item.type == rowPayedCheque || item.type == rowReceivedCheque ->
                    Cheque.openCheque(getActivityRef(), item.id)
                // Service and store rows use these codes too, so they also open through
                // InOutTable.openInOut.
                item.type == rowInput || item.type == rowOutput ->
                    InOutTable.openInOut(getActivityRef(), item.id)
                item.type == rowDeposit ->
                    DepositTable.openDeposit(getActivityRef(), item.id)
                item.type == rowWithdrawal ->
                    WithdrawalTable.openWithdrawal(getActivityRef(), item.id)
                item.type == rowBackFromSell || item.type == rowBackFromBuy ->
                    BackFromBuySell.openBackBuySell(getActivityRef(), item.id)
            }
        }
    }
}
