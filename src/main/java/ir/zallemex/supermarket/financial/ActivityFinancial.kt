/*
 * Shows bank accounts, funds, cheques and costs from the local database as one list with four
 * tabs, plus text search, sorting, group filters and a summary total. Choosing a tab or resuming
 * the screen calls loadData, which runs the loader for the current tab index (0 accounts, 1 funds,
 * 2 cheques, 3 costs). Each loader fills allItems from a query, applies the last saved sort and
 * any group filter, then copies the result into visibleItems on the UI thread. ItemAdapter draws
 * visibleItems, filterItems rebuilds visibleItems from allItems as the search text changes, and
 * updateSummaryText adds up visibleItems. The sort popup and the group picker write settings and
 * fields that the next load reads.
 */
package ir.zallemex.supermarket.financial

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.cost.ActivityAddOrEditCost
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.account.ActivityAddOrEditAccount
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.person.Person

import java.util.Collections
import java.util.Locale

import fundacc.FundAccTable

import tools.AppUtils
import tools.MoneyFormat as Formater
import tools.MyAsynTaskNew
import tools.PopUps
import tools.SettingTable
import tools.UserSession
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.BaseTable
import tools.activity.ActivityNavigationParent
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.addSearchBarButton
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList

/**
 * Every branch in this class keys on mySelector.currentSelectedItem: 0 accounts, 1 funds, 2
 * cheques, 3 costs. This matches the order of the addItem calls in onCreate, so reordering those
 * calls means updating every when/if chain and the add-button label list too.
 */
class ActivityFinancial : ActivityNavigationParent() {

    /**
     * Total shown in the summary strip. loadCosts and loadAccounts add to it while reading rows,
     * but updateSummaryText sets it back to 0 and re-sums visibleItems, so only that recomputed
     * value reaches the screen.
     */
    private var totalAmount = 0.0
    lateinit var recyclerView: MyRecyclerView
    lateinit var mySelector: MySelector
    lateinit var btnFilter: View
    lateinit var edtSearch: EditText
    lateinit var mAdapter: ItemAdapter
    val adapter get() = mAdapter
    lateinit var textWatcher: TextWatcher
    /**
     * Every row the current tab's loader accepted, in the saved sort order. filterItems always
     * searches this list, so a search only ever sees rows from the tab that loaded last.
     */
    val allItems = ArrayList<ListItem>()
    /**
     * The rows the adapter draws and the summary adds up. The loaders replace it only inside
     * runOnUiThread, and the sort popup reorders it in place without touching allItems.
     */
    val visibleItems = ArrayList<ListItem>()
    lateinit var txtInfo: TextView
    /**
     * Cost group ids picked in the group picker; empty means no cost group filter. onRefresh
     * clears it, and so does the search bar's clear action once showCostGroupFilter has set it.
     */
    lateinit var selectedCostGroups: ArrayList<Long>
    /**
     * Values picked for the cheque filter. loadCheques matches them as text inside each
     * ListItem.tagText, not against a table column.
     */
    lateinit var selectedChequeGroups: ArrayList<Long>
    /**
     * Login user name. It is compared with each row's creator column when a tab's permission is
     * allowedLevel.
     */
    private var currentUserKey = ""
    /**
     * Per-tab access levels, read once in onCreate. viewAccessLevel replaces the tab with the
     * no-permission message and runs no query. allowedLevel keeps only rows created by
     * currentUserKey. Any other level shows every non-removed row.
     */
    private var costPermission = Permissions.viewAccessLevel
    private var chequePermission = Permissions.viewAccessLevel
    private var fundPermission = Permissions.viewAccessLevel
    private var accountPermission = Permissions.viewAccessLevel
    lateinit var searchBar: SearchBar

    /**
     * One display row shared by all four tabs. title and the three detail strings are HTML built
     * with AppUtils.wrapBold/wrapSmall and are drawn through Html.fromHtml. amount and date drive
     * sorting and the total. subtitle is extra text that filterItems searches but the adapter
     * never draws.
     */
    class ListItem {
        var title = ""
        var detailOne = ""
        var detailTwo = ""
        var detailThree = ""
        /**
         * Simple class name of the view screen for this row. onItemClick compares it with the four
         * view activities to pick the screen and the extra key, so a value matching none of them
         * makes a click do nothing.
         */
        var activityName: String? = null
        var subtitle: String? = null
        var itemId: Long = 0L
        var amount = 0.0
        /**
         * Parsed long date used only by the date comparators and the sort popup. Funds and
         * accounts leave it at 0, which is why those tabs offer amount sorts only.
         */
        var date = 0L
        /**
         * String resource of an icon glyph placed in the colour badge; 0 leaves the badge text
         * empty.
         */
        var iconRes: Int = 0
        /**
         * Makes the badge colorPrimary instead of colorAttention. Only loadCheques sets it, for
         * cheques whose receiver is the user's own person.
         */
        var highlighted = false
        /**
         * When true, onBindViewHolder appends the default-fund label after the title. Set by
         * loadFunds and loadAccounts for the id that matches FundAccTable.getDefaultFundId.
         */
        var defaultFund: Boolean = false
        /**
         * Cost group id, compared for equality with selectedCostGroups; stays 0 on the other tabs.
         */
        var groupId: Long = 0L
        /**
         * Text searched by the cheque group filter; it stays empty on every other tab.
         */
        var tagText : String = ""
    }

    /**
     * Finds the views, reads the four permissions, builds the adapter and registers the tabs in
     * index order. The search watcher is attached near the end, after the tabs and the first
     * selection are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The summary strip starts hidden and only updateSummaryText shows it again, when the
        // total is positive.
        findViewById<View>(R.id.lytInfo).visibility = View.GONE
        searchBar = findViewById(R.id.searchBar)
        // The first search-bar button opens the sort popup. The second opens the group picker, and
        // its view is kept in btnFilter so the tab callbacks can hide it on the tabs that have no
        // groups.
        addSearchBarButton(searchBar, R.string.ic_lin_low_heigh) { v -> onFilterClick(this, v) }
        btnFilter = addSearchBarButton(searchBar, R.string.ic_lin_filter) { v -> onSelectGroupClick(this, v) }
        // Permissions are read only here, so a change in access applies only once onCreate runs
        // again.
        currentUserKey = Login.getUserName()
        costPermission = Permissions.getAccessLevel(Permissions.viewCost)
        chequePermission = Permissions.getAccessLevel(Permissions.viewCheque)
        fundPermission = Permissions.getAccessLevel(Permissions.viewFund)
        accountPermission = Permissions.getAccessLevel(Permissions.viewAccount)

        // Both selections start empty, so the first load of each tab is unfiltered.
        selectedCostGroups = ArrayList()
        selectedChequeGroups = ArrayList()

        edtSearch = findViewById(R.id.edtSearch)
        recyclerView = findViewById(R.id.recycler_view)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = ItemAdapter()
        recyclerView.adapter = mAdapter

        txtInfo = findViewById(R.id.txtInfo)
        // Every edit of the search text re-runs filterItems. Code that writes the text itself
        // detaches this watcher first (clearSearch and the two group-filter helpers) so its own
        // text is not taken as a query.
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable) {
                filterItems()
            }
        }

        mySelector = findViewById(R.id.my_custom_seletor)
        // Defaults are set up before any tab is registered or selected, since the fund and account
        // loaders read the default fund id.
        FundAccTable.initDefaults()
        // The tab index is the order of the addItem calls. Accounts and funds hide the group
        // button because neither has a group filter; cheques and costs show it.
        mySelector.addItem(getString(R.string.bank_account)) {
            btnFilter.visibility = View.GONE
            loadData()
        }
        mySelector.addItem(getString(R.string.fund)) {
            btnFilter.visibility = View.GONE
            loadData()
        }
        mySelector.addItem(getString(R.string.cheque)) {
            btnFilter.visibility = View.VISIBLE
            loadData()
        }
        mySelector.addItem(getString(R.string.costs)) {
            btnFilter.visibility = View.VISIBLE
            loadData()
        }
        // The floating button opens the add screen for whichever tab is current; loadData relabels
        // it on each load.
        findViewById<View>(R.id.btnFab).setOnClickListener { v -> onAddButtonClick(this, v) }
        // Pull-to-refresh drops both group selections before reloading, so a refresh always shows
        // the unfiltered tab.
        swipeLayout.setOnRefreshListener { onRefresh(this) }
        mySelector.selectLast()
        // Attached only after the tabs and first selection are in place.
        edtSearch.addTextChangedListener(textWatcher)
        AppUtils.applyStyle(window.decorView as ViewGroup?)
    }

    override fun onResume() {
        super.onResume()
        // The database is checked and the current tab reloaded on every resume, so returning from
        // an add, edit or picker screen shows current rows and applies any new group selection.
        BaseTable.checkDatabase()
        loadData()
    }


    /**
     * Runs the current tab's loader through MyAsynTaskNew, with updateSummary and hideWaitAnimated
     * passed as the second block. It then relabels the add button and starts a sync whose callback
     * reloads the tab again when the sync reports true.
     */
    fun loadData() {
        // Kept as a local function so the sync callback below can run the same load a second time.
        fun loadByThread() {
            MyAsynTaskNew({
                // Index 3 costs, 2 cheques, 1 funds, 0 accounts. Any other index loads nothing and
                // leaves both lists as they were.
                if (mySelector.currentSelectedItem == 3)
                    loadCosts()
                else if (mySelector.currentSelectedItem == 2)
                    loadCheques()
                else if (mySelector.currentSelectedItem == 1)
                    loadFunds()
                else if (mySelector.currentSelectedItem == 0)
                    loadAccounts()
            }, {
                updateSummary()
                hideWaitAnimated()
            })
        }
        loadByThread()
        // The add button names what the current tab adds.
        findViewById<TextView>(R.id.btnFab).apply {
            visibility = View.VISIBLE
            // The label list is indexed by currentSelectedItem, so it must stay in the same order
            // as the tabs: account, fund, cheque, cost.
            setText(listOf(R.string.add_account, R.string.add_fund, R.string.add_cheque, R.string.add_cost)[mySelector.currentSelectedItem])
        }
        // A true result reloads the current tab with the synced rows; false leaves the list as it
        // is.
        G.sync.startSync(this) { param ->
            if (param) loadByThread()
        }
        AppUtils.applyStyle(window.decorView as ViewGroup?)
    }

    /**
     * Reads non-removed cheques in descending order of Cheque.orderColumn and skips any cheque
     * whose payer or receiver person no longer exists. Each cheque gets its status icon and a tag
     * marking the own person's role, then the list is sorted and the cheque filter is applied.
     */
    fun loadCheques() {
        // Cleared before the permission check, so on the no-permission path a later search finds
        // nothing.
        allItems.clear()
        runOnUiThread { resetChequeSearch(this) }
        // Without view access the empty message replaces the list and no query runs.
        if (chequePermission == Permissions.viewAccessLevel) {
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            runOnUiThread { notifyChequesLoaded(this) }
            return
        }
        showWaitAnimated()
        val query = "SELECT * FROM cheque WHERE remove = 0 order by ${Cheque.orderColumn()} desc;"
        val cursor = G.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            // allowedLevel keeps only cheques whose Cheque.userColumn value equals the logged-in
            // user name.
            if (chequePermission == Permissions.allowedLevel) {
                val createdBy = CursorJsonExtensions.getString(cursor, Cheque.userColumn())
                if (createdBy != currentUserKey) continue
            }
            val itemId = CursorJsonExtensions.getLongOrZero(cursor, "cheque_id")
            val payerId = CursorJsonExtensions.getLongOrZero(cursor, "payer_id")
            // An id of 0 means no person is set. A positive id whose person is missing drops the
            // whole cheque, and the same holds for the receiver below.
            if (payerId > 0L && !Person.exists(payerId)) continue
            val receiverId = CursorJsonExtensions.getLongOrZero(cursor, "receiver_id")
            if (receiverId > 0L && !Person.exists(receiverId)) continue
            val transferToId = CursorJsonExtensions.getLongOrZero(cursor, "transfer_to_id")
            // Status code from is_passed. The branches below map 2 to the passed icon and label, 1
            // to waiting and 3 to not passed; any other value gets no icon and no label.
            val status = CursorJsonExtensions.getIntOrZero(cursor, "is_passed").toLong()
            val item = ListItem()
            // The title shows the payer in bold, plus a small transfer note when transfer_to_id is
            // positive.
            item.title = getString(R.string.payer) + " : " + AppUtils.wrapBold(Person.getName(CursorJsonExtensions.getLongOrZero(cursor, "payer_id")))
            if (transferToId > 0L)
                item.title += AppUtils.wrapSmall(" (" + getString(R.string.transfer_to) + " : " + Person.getName(transferToId) + ")")
            item.detailOne = getString(R.string.reciver) + " : " + AppUtils.wrapBold(Person.getName(CursorJsonExtensions.getLongOrZero(cursor, "receiver_id")))
            item.detailTwo = getString(R.string.amount) + " : " + AppUtils.wrapBold(Formater.format(CursorJsonExtensions.getDouble(cursor, "amount"))) + " " + G.currency
            item.detailThree = getString(R.string.due_date) + " : " + AppUtils.wrapBold(CursorJsonExtensions.getString(cursor, "due_date"))
            // The raw amount and the parsed due date feed the comparators and the sort popup,
            // separate from the formatted detail text.
            item.amount = CursorJsonExtensions.getDouble(cursor, "amount")
            item.date = AppUtils.parseDateToLong(CursorJsonExtensions.getString(cursor, "due_date"))
            item.activityName = ActivityViewCheque::class.java.simpleName
            item.itemId = itemId
            // Highlights cheques the own person receives.
            item.highlighted = receiverId == UserSession.ownPersonId
            // Search-only text made of the search column, the cheque number twice and the bank
            // name; the status label is appended below.
            item.subtitle = CursorJsonExtensions.getString(cursor, Cheque.searchColumn()) + " " +
                    CursorJsonExtensions.getString(cursor, "cheque_number") + " " +
                    CursorJsonExtensions.getString(cursor, "bank_name") + " " + CursorJsonExtensions.getString(cursor, "cheque_number")
            // the tag holds the pass status, followed by "4" / "5" when the own person is payer / receiver
            item.tagText = status.toString()
            // Example: a passed cheque (status 2) paid by the own person gets tag "24"; a waiting
            // cheque the own person receives gets "15".
            if (payerId == UserSession.ownPersonId) item.tagText += "4"
            if (receiverId == UserSession.ownPersonId) item.tagText += "5"
            if (status == 2L) {
                item.iconRes = R.string.ic_lin_tick
                item.subtitle += getString(R.string.passed)
            } else if (status == 1L) {
                item.iconRes = R.string.ic_pass_later
                item.subtitle += getString(R.string.cheque_waiting)
            } else if (status == 3L) {
                item.iconRes = R.string.ic_not_passed
                item.subtitle += getString(R.string.cheque_not_passed)
            }
            allItems.add(item)
        }
        cursor.close()
        // Applies the sort last saved by the sort popup; an unknown key falls back to
        // compareChequesDefault, latest date first.
        val lastSort = SettingTable.getStringOr("lastSortCheque", "new_to_old")
        when (lastSort) {
            "most_to_least" -> {
                Collections.sort(allItems) { o1, o2 -> compareChequesMostToLeast(o1, o2) }
            }
            "new_to_old" -> {
                Collections.sort(allItems) { o1, o2 -> compareChequesOldToNew(o1, o2) }
            }
            "least_to_most" -> {
                Collections.sort(allItems) { o1, o2 -> compareChequesLeastToMost(o1, o2) }
            }
            "old_to_new" -> {
                Collections.sort(allItems) { o1, o2 -> compareChequesNewToOld(o1, o2) }
            }
            else -> {
                Collections.sort(allItems) { o1, o2 -> compareChequesDefault(o1, o2) }
            }
        }
        val newVisibleItems = ArrayList<ListItem>()
        // A cheque is kept when tagText contains the decimal text of any picked value, and the
        // inner loop stops at the first hit so each cheque appears once. Example: tag "24" is kept
        // when 2 or 4 is picked, and dropped when only 5 is picked.
        if (selectedChequeGroups.size > 0) {
            for (item in allItems) {
                for (groupId in selectedChequeGroups) {
                    if (item.tagText.contains("" + groupId)) {
                        newVisibleItems.add(item)
                        break
                    }
                }
            }
            // Writes the picked names into the search box without running filterItems, and wires
            // the search bar's clear action to drop the selection.
            runOnUiThread { showChequeGroupFilter(this) }
        } else {
            newVisibleItems.addAll(allItems)
        }
        // visibleItems is swapped only on the UI thread, where the adapter reads it.
        runOnUiThread {
            visibleItems.clear()
            visibleItems.addAll(newVisibleItems)
            notifyChequesChanged(this)
        }
        // The wait animation stays up while G.sync is still running.
        if (!G.sync.isSyncing())
            hideWaitAnimated()
    }

    /**
     * Reads every non-removed cost. Each cost is dated by from_date, or by the table's date column
     * when from_date is empty. The list is then sorted by the saved choice and filtered by the
     * picked cost groups.
     */
    fun loadCosts() {
        allItems.clear()
        runOnUiThread { resetCostSearch(this) }
        if (costPermission == Permissions.viewAccessLevel) {
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            runOnUiThread { notifyCostsChanged(this) }
            return
        }
        showWaitAnimated()
        // The query has no ORDER BY; row order comes only from the sort below.
        val query = "SELECT * FROM cost WHERE remove = 0 "
        val cursor = G.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (costPermission == Permissions.allowedLevel) {
                val createdBy = CursorJsonExtensions.getString(cursor, CostTable.userColumn())
                if (createdBy != currentUserKey) continue
            }
            val item = ListItem()
            val costId = CursorJsonExtensions.getLongOrZero(cursor, "cost_id")
            val price = CursorJsonExtensions.getDouble(cursor, "price")
            // Adds to the shared total, which updateSummaryText later recomputes from
            // visibleItems.
            totalAmount = AppUtils.sumDoubles(totalAmount, price)
            item.title = getString(R.string.cost_title) + " : " + AppUtils.wrapBold(CursorJsonExtensions.getString(cursor, "name"))
            item.detailOne = getString(R.string.cost_price) + " : " + AppUtils.wrapBold(Formater.format(price)) + " " + G.currency
            item.detailTwo = getString(R.string.from_date) + " : " + AppUtils.wrapBold(CursorJsonExtensions.getString(cursor, "from_date"))
            item.detailThree = getString(R.string.toDate) + " : " + AppUtils.wrapBold(CursorJsonExtensions.getString(cursor, "to_date"))
            // A non-empty from_date is parsed as a date-time; the fallback column is parsed as a
            // plain date.
            if (CursorJsonExtensions.getString(cursor, "from_date").isNotEmpty())
                item.date = AppUtils.parseDateTimeToLong(CursorJsonExtensions.getString(cursor, "from_date"))
            else
                item.date = AppUtils.parseDateToLong(CursorJsonExtensions.getString(cursor, CostTable.dateColumn()))
            item.amount = price
            item.activityName = ActivityViewCost::class.java.simpleName
            item.itemId = costId
            // Group id used by the cost group filter below.
            item.groupId = CursorJsonExtensions.getLongOrZero(cursor, "cost_group_id")
            // The raw price is appended unformatted. Example: a price of 1500.0 adds "1500.0", so
            // searching 1500 matches even though the detail text shows it with separators.
            item.subtitle = CursorJsonExtensions.getString(cursor, CostTable.searchColumn()) + " " +
                    FundAccTable.getNameById(CursorJsonExtensions.getLongOrZero(cursor, "pay_from_id")) + " " + price
            allItems.add(item)
        }
        cursor.close()
        // Saved cost sort; the default key new_to_old and any unknown key both sort latest date
        // first.
        val lastSort = SettingTable.getStringOr("lastSortCost", "new_to_old")
        when (lastSort) {
            "most_to_least" -> {
                Collections.sort(allItems) { o1, o2 -> compareCostsMostToLeast(o1, o2) }
            }
            "new_to_old" -> {
                Collections.sort(allItems) { o1, o2 -> compareCostsNewToOld(o1, o2) }
            }
            "least_to_most" -> {
                Collections.sort(allItems) { o1, o2 -> compareCostsLeastToMost(o1, o2) }
            }
            "old_to_new" -> {
                Collections.sort(allItems) { o1, o2 -> compareCostsOldToNew(o1, o2) }
            }
            else -> {
                Collections.sort(allItems) { o1, o2 -> compareCostsDefault(o1, o2) }
            }
        }
        val newVisibleItems = ArrayList<ListItem>()
        // A cost is kept when its groupId equals a picked id. The total is zeroed first because
        // the loop above summed rows that this filter may drop.
        if (selectedCostGroups.size > 0) {
            totalAmount = 0.0
            for (item in allItems) {
                for (groupId in selectedCostGroups) {
                    if (item.groupId == groupId)
                        newVisibleItems.add(item)
                }
            }
            runOnUiThread { showCostGroupFilter(this) }
        } else {
            newVisibleItems.addAll(allItems)
        }
        runOnUiThread {
            visibleItems.clear()
            visibleItems.addAll(newVisibleItems)
            notifyCostsLoaded(this)
        }
        if (!G.sync.isSyncing())
            hideWaitAnimated()
    }

    /**
     * Reads non-removed fund_acc rows of the fund type. Balance is deposit minus withdrawal, and
     * the default fund is marked. Funds have no group filter, so every accepted row becomes
     * visible.
     */
    fun loadFunds() {
        allItems.clear()
        runOnUiThread { resetFundSearch(this) }
        if (fundPermission == Permissions.viewAccessLevel) {
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            runOnUiThread { notifyFundsLoaded(this) }
            return
        }
        showWaitAnimated()
        // The default fund id is read once before the loop and compared with each row's id.
        val currentDefaultFund = FundAccTable.getDefaultFundId()
        val query = "SELECT * FROM fund_acc WHERE remove = 0 " +
                "AND type = " + FundAccTable.fundType() +
                " order by " + FundAccTable.orderColumn() + " desc;"
        val cursor = G.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (fundPermission == Permissions.allowedLevel) {
                val createdBy = CursorJsonExtensions.getString(cursor, FundAccTable.userColumn())
                if (createdBy != currentUserKey) continue
            }
            val fundId = CursorJsonExtensions.getLongOrZero(cursor, "fund_acc_id")
            val deposit = CursorJsonExtensions.getDouble(cursor, "deposit")
            val withdrawal = CursorJsonExtensions.getDouble(cursor, "withdrawal")
            val item = ListItem()
            item.title = getString(R.string.fund_name) + " : " + AppUtils.wrapBold(CursorJsonExtensions.getString(cursor, "name"))
            item.detailOne = getString(R.string.all_deposits) + " : " + Formater.formatLocalized(deposit) + " " + G.currency
            item.detailTwo = getString(R.string.all_withdrawals) + " : " + Formater.formatLocalized(withdrawal) + " " + G.currency
            // Example: deposit 1000 and withdrawal 1500 give -500, shown under the deficit label
            // through formatUnsigned. A balance of exactly 0 uses the balance label.
            val balance = AppUtils.sumDoubles(deposit, (-withdrawal))
            if (balance >= 0)
                item.detailThree = getString(R.string.fund_balance) + " : " + Formater.formatLocalized(balance) + " " + G.currency
            else
                item.detailThree = getString(R.string.fund_deficit) + " : " + Formater.formatUnsigned(balance) + " " + G.currency
            // amount holds the signed balance and is used for sorting and the summary total.
            item.amount = AppUtils.sumDoubles(deposit, (-withdrawal))
            item.activityName = ActivityViewFund::class.java.simpleName
            item.itemId = fundId
            // Search-only text: the search column, the owner name looked up through
            // FundAccTable.getNameById, and the account, card, shaba and branch fields.
            item.subtitle = CursorJsonExtensions.getString(cursor, FundAccTable.searchColumn()) + " " +
                    FundAccTable.getNameById(CursorJsonExtensions.getLongOrZero(cursor, "owner_name")) + " " +
                    CursorJsonExtensions.getString(cursor, "account_number") + " " +
                    CursorJsonExtensions.getString(cursor, "card_number") + " " +
                    CursorJsonExtensions.getString(cursor, "shaba_number") + " " +
                    CursorJsonExtensions.getString(cursor, "bank_branch")
            if (fundId == currentDefaultFund) item.defaultFund = true
            allItems.add(item)
        }
        cursor.close()
        // Funds have only amount sorts. Any other stored key, including the new_to_old default,
        // falls to compareFundsDefault, which puts the highest balance first.
        val lastSort = SettingTable.getStringOr("lastSortFund", "new_to_old")
        when (lastSort) {
            "most_to_least" -> {
                Collections.sort(allItems) { o1, o2 -> compareFundsMostToLeast(o1, o2) }
            }
            "least_to_most" -> {
                Collections.sort(allItems) { o1, o2 -> compareFundsLeastToMost(o1, o2) }
            }
            else -> {
                Collections.sort(allItems) { o1, o2 -> compareFundsDefault(o1, o2) }
            }
        }
        // Funds have no group filter, so every accepted row becomes visible.
        val newVisibleItems = ArrayList(allItems)
        runOnUiThread {
            visibleItems.clear()
            visibleItems.addAll(newVisibleItems)
            notifyFundsRefreshed(this)
        }
        if (!G.sync.isSyncing())
            hideWaitAnimated()
    }

    /**
     * Same flow as loadFunds for fund_acc rows of the account type. In addition it skips rows with
     * id 0 and adds each balance to totalAmount.
     */
    fun loadAccounts() {
        allItems.clear()
        runOnUiThread { resetAccountSearch(this) }
        if (accountPermission == Permissions.viewAccessLevel) {
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            runOnUiThread { notifyAccountsChanged(this) }
            return
        }
        showWaitAnimated()
        // The total is zeroed here so the loop sums only this load's accounts.
        totalAmount = 0.0
        val currentDefaultFund = FundAccTable.getDefaultFundId()
        val query = "SELECT * FROM fund_acc WHERE remove = 0 " +
                "AND type = " + FundAccTable.accountType() +
                " order by " + FundAccTable.orderColumn() + " desc;"
        val cursor = G.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (accountPermission == Permissions.allowedLevel) {
                val createdBy = CursorJsonExtensions.getString(cursor, FundAccTable.userColumn())
                if (createdBy != currentUserKey) continue
            }
            val accountId = CursorJsonExtensions.getLongOrZero(cursor, "fund_acc_id")
            // A row whose id reads as 0 is skipped and never listed.
            if (accountId == 0L) continue
            val deposit = CursorJsonExtensions.getDouble(cursor, "deposit")
            val withdrawal = CursorJsonExtensions.getDouble(cursor, "withdrawal")
            val item = ListItem()
            item.title = getString(R.string.account_title) + " : " + AppUtils.wrapBold(CursorJsonExtensions.getString(cursor, "name"))
            item.detailOne = getString(R.string.all_deposits) + " : " + AppUtils.wrapBold(Formater.format(deposit)) + " " + G.currency
            item.detailTwo = getString(R.string.all_withdrawals) + " : " + AppUtils.wrapBold(Formater.format(withdrawal)) + " " + G.currency
            val balance = AppUtils.sumDoubles(deposit, (-withdrawal))
            if (balance >= 0)
                item.detailThree = getString(R.string.account_balance) + " : " + Formater.formatLocalized(balance) + " " + G.currency
            else
                item.detailThree = getString(R.string.account_deficit) + " : " + Formater.formatFull(Math.abs(balance)) + " " + G.currency
            item.amount = AppUtils.sumDoubles(deposit, (-withdrawal))
            totalAmount = AppUtils.sumDoubles(totalAmount, item.amount)
            item.activityName = ActivityViewBankAccount::class.java.simpleName
            item.itemId = accountId
            item.subtitle = CursorJsonExtensions.getString(cursor, FundAccTable.searchColumn()) + " " +
                    FundAccTable.getNameById(CursorJsonExtensions.getLongOrZero(cursor, "owner_name")) + " " +
                    CursorJsonExtensions.getString(cursor, "account_number") + " " +
                    CursorJsonExtensions.getString(cursor, "card_number") + " " +
                    CursorJsonExtensions.getString(cursor, "shaba_number") + " " +
                    CursorJsonExtensions.getString(cursor, "bank_branch")
            if (accountId == currentDefaultFund) item.defaultFund = true
            allItems.add(item)
        }
        cursor.close()
        // As with funds, only amount sorts apply; any other key puts the highest balance first.
        val lastSort = SettingTable.getStringOr("lastSortAccount", "new_to_old")
        when (lastSort) {
            "most_to_least" -> {
                Collections.sort(allItems) { o1, o2 -> compareAccountsMostToLeast(o1, o2) }
            }
            "least_to_most" -> {
                Collections.sort(allItems) { o1, o2 -> compareAccountsLeastToMost(o1, o2) }
            }
            else -> {
                Collections.sort(allItems) { o1, o2 -> compareAccountsDefault(o1, o2) }
            }
        }
        val newVisibleItems = ArrayList(allItems)
        runOnUiThread {
            visibleItems.clear()
            visibleItems.addAll(newVisibleItems)
            notifyAccountsLoaded(this)
        }
        if (!G.sync.isSyncing())
            hideWaitAnimated()
    }

    /**
     * Comparators for Collections.sort. Putting o2 first gives descending order, o1 first gives
     * ascending. These six cost comparators pair with the lastSortCost keys.
     */
    private fun compareCostsNewToOld(o1: ListItem, o2: ListItem): Int {
        return o2.date.compareTo(o1.date)
    }

    private fun compareCostsOldToNew(o1: ListItem, o2: ListItem): Int {
        return o1.date.compareTo(o2.date)
    }

    private fun compareCostsMostToLeast(o1: ListItem, o2: ListItem): Int {
        return o2.amount.compareTo(o1.amount)
    }

    private fun compareCostsLeastToMost(o1: ListItem, o2: ListItem): Int {
        return o1.amount.compareTo(o2.amount)
    }

    /**
     * The cost fallback order is latest date first, the same as compareCostsNewToOld.
     */
    private fun compareCostsDefault(o1: ListItem, o2: ListItem): Int {
        return o2.date.compareTo(o1.date)
    }

    /**
     * Fund and account comparators order by signed balance; both defaults put the highest balance
     * first.
     */
    private fun compareFundsMostToLeast(o1: ListItem, o2: ListItem): Int {
        return o2.amount.compareTo(o1.amount)
    }

    private fun compareFundsLeastToMost(o1: ListItem, o2: ListItem): Int {
        return o1.amount.compareTo(o2.amount)
    }

    private fun compareFundsDefault(o1: ListItem, o2: ListItem): Int {
        return o2.amount.compareTo(o1.amount)
    }

    private fun compareAccountsMostToLeast(o1: ListItem, o2: ListItem): Int {
        return o2.amount.compareTo(o1.amount)
    }

    private fun compareAccountsLeastToMost(o1: ListItem, o2: ListItem): Int {
        return o1.amount.compareTo(o2.amount)
    }

    private fun compareAccountsDefault(o1: ListItem, o2: ListItem): Int {
        return o2.amount.compareTo(o1.amount)
    }

    /**
     * compareChequesOldToNew is ascending by due date and compareChequesNewToOld is descending;
     * compareChequesDefault is descending.
     */
    private fun compareChequesOldToNew(o1: ListItem, o2: ListItem): Int {
        return o1.date.compareTo(o2.date)
    }

    private fun compareChequesNewToOld(o1: ListItem, o2: ListItem): Int {
        return o2.date.compareTo(o1.date)
    }

    private fun compareChequesMostToLeast(o1: ListItem, o2: ListItem): Int {
        return o2.amount.compareTo(o1.amount)
    }

    private fun compareChequesLeastToMost(o1: ListItem, o2: ListItem): Int {
        return o1.amount.compareTo(o2.amount)
    }

    private fun compareChequesDefault(o1: ListItem, o2: ListItem): Int {
        return o2.date.compareTo(o1.date)
    }

    /**
     * Opens the add screen for the current tab index; an index outside 0..3 does nothing.
     */
    private fun onAddButtonClick(activity: ActivityFinancial, v: View) {
        when (activity.mySelector.currentSelectedItem) {
            0 -> {
                startActivity(Intent(this, ActivityAddOrEditAccount::class.java))
            }

            1 -> {
                startActivity(Intent(this, ActivityAddOrEditFund::class.java))
            }

            2 -> {
                startActivity(Intent(this, ActivityAddOrEditCheque::class.java))
            }

            3 -> {
                startActivity(Intent(this, ActivityAddOrEditCost::class.java))
            }
        }
    }

    /**
     * Opens the sort popup for the current tab; the parameter v is not read.
     */
    private fun onFilterClick(activity: ActivityFinancial, v: View) {
        activity.showSortPopup()
    }

    /**
     * Opens the multi-select picker for cost groups on tab 3 or for the cheque list on tab 2;
     * other tabs do nothing. The callback only replaces the stored selection, and it is applied on
     * the next loadData.
     */
    private fun onSelectGroupClick(activity: ActivityFinancial, v: View) {
        if (activity.mySelector.currentSelectedItem == 3) {
            ActivitySelectList.startMultiSelect(activity.activityRef, "cost_group") { param ->
                activity.selectedCostGroups.clear()
                activity.selectedCostGroups.addAll(param)
            }
        } else if (activity.mySelector.currentSelectedItem == 2) {
            ActivitySelectList.startMultiSelect(activity.activityRef, ActivitySelectList.chequeTable) { param ->
                activity.selectedChequeGroups.clear()
                activity.selectedChequeGroups.addAll(param)
            }
        }
    }

    /**
     * Drops both group selections and reloads the current tab.
     */
    private fun onRefresh(activity: ActivityFinancial) {
        activity.selectedCostGroups.clear()
        activity.selectedChequeGroups.clear()
        loadData()
        // The refresh indicator is cleared right after starting the load, not when the load
        // finishes.
        swipeLayout.isRefreshing = false
    }

    /**
     * Builds a dialog of sort rows for the current tab. Each row reorders visibleItems in place,
     * redraws, closes the dialog and saves its key, so the next load of that tab uses the same
     * order. Funds and accounts get amount sorts only.
     */
    private fun showSortPopup() {
        val v = layoutInflater.inflate(R.layout.popup_sort_empty, null)
        val popup = PopUps.createDialog(this, v)
        // The dialog is shown only while the activity is not finishing; the rows are still built
        // either way.
        if (!isFinishing)
            popup.show()
        (v.findViewById<View>(R.id.txtFab) as TextView).text =  getText(R.string.ic_lin_sort_alpha)
        val lytRoot = v.findViewById<LinearLayout>(R.id.lytAll)
        when (mySelector.currentSelectedItem) {
            3 -> {
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cost_new_to_old), getString(R.string.ic_lin_sort_time)) {
                    // Only visibleItems is sorted, so the current search or group filter stays in
                    // place; allItems keeps its load order until the next reload.
                    Collections.sort(visibleItems) { o1, o2 -> o2.date.compareTo(o1.date) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCost", "new_to_old")
                }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cost_old_to_new), getString(R.string.ic_lin_sort_time2)) {
                    Collections.sort(visibleItems) { o1, o2 -> o1.date.compareTo(o2.date) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCost", "old_to_new")
                }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cost_most_to_least), getString(R.string.ic_sort_height_low)) {
                    Collections.sort(visibleItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCost", "most_to_least")
                }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cost_least_to_most), getString(R.string.ic_lin_low_heigh)) {
                    Collections.sort(visibleItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCost", "least_to_most")
                }
            }

            2 -> {
                // These rows save the lastSortCheque keys that loadCheques reads on its next run.
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cheque_new_to_old), getString(R.string.ic_lin_sort_time)) {
                    Collections.sort(visibleItems) { o1, o2 -> o1.date.compareTo(o2.date) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCheque", "new_to_old") }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cheque_old_to_new), getString(R.string.ic_lin_sort_time2)) {
                    Collections.sort(visibleItems) { o1, o2 -> o2.date.compareTo(o1.date) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCheque", "old_to_new")
                }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cheque_most_to_least), getString(R.string.ic_sort_height_low)) {
                    Collections.sort(visibleItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCheque", "most_to_least")
                }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.cheque_least_to_most), getString(R.string.ic_lin_low_heigh)) {
                    Collections.sort(visibleItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortCheque", "least_to_most")
                }
            }

            1 -> {
                // Saves lastSortFund, which loadFunds reads.
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.fund_most_to_least), getString(R.string.ic_sort_height_low)) {
                    Collections.sort(visibleItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortFund", "most_to_least")
                }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.fund_least_to_most), getString(R.string.ic_lin_low_heigh)) {
                    Collections.sort(visibleItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter.notifyDataSetChanged()
                    popup.dismiss()
                    SettingTable.putString("lastSortFund", "least_to_most")
                }
            }

            0 -> {
                // Saves lastSortAccount, which loadAccounts reads.
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.account_most_to_least), getString(R.string.ic_sort_height_low)) {
                    if (mAdapter == null) return@addPopupRow
                    Collections.sort(visibleItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter.notifyDataSetChanged()
                    SettingTable.putString("lastSortAccount", "most_to_least")
                    popup.dismiss()
                }
                AppUtils.addPopupRow(activityRef, lytRoot, getString(R.string.account_least_to_most), getString(R.string.ic_lin_low_heigh)) {
                    if (mAdapter == null) return@addPopupRow
                    Collections.sort(visibleItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter.notifyDataSetChanged()
                    SettingTable.putString("lastSortAccount", "least_to_most")
                    popup.dismiss()
                }
            }
        }
        // Styling is applied after the rows are added so that the rows are styled as well.
        AppUtils.applyStyle(v as ViewGroup?)
    }

    /**
     * Posts the text update to the UI thread, so it can be called from the loading task's
     * completion block.
     */
    fun updateSummary() {
        runOnUiThread { updateSummaryText(this) }
    }

    /**
     * Recomputes totalAmount from visibleItems for accounts, funds and costs; cheques leave it at
     * 0. The strip shows only when the total is positive, so a zero or negative total hides it.
     * Example: account balances 500 and -700 sum to -200, and the strip is hidden.
     */
    private fun updateSummaryText(activity: ActivityFinancial) {
        var text = ""
        activity.totalAmount = 0.0
        if (activity.mySelector.currentSelectedItem == 3) {
            for (item in activity.visibleItems)
                activity.totalAmount = AppUtils.sumDoubles(activity.totalAmount, item.amount)
            text = getString(R.string.cost_sum) + " : " +
                    Formater.formatSigned(activity.totalAmount) + " " + G.currency
        } else if (activity.mySelector.currentSelectedItem == 2) {
            // no total is shown for cheques
        } else if (activity.mySelector.currentSelectedItem == 1) {
            for (item in activity.visibleItems)
                activity.totalAmount = AppUtils.sumDoubles(activity.totalAmount, item.amount)
            text = getString(R.string.fund_sum) + " : " +
                    Formater.formatSigned(activity.totalAmount) + " " + G.currency
        } else if (activity.mySelector.currentSelectedItem == 0) {
            for (item in activity.visibleItems)
                activity.totalAmount = AppUtils.sumDoubles(activity.totalAmount, item.amount)
            text = getString(R.string.account_sum) + " : " +
                    Formater.formatSigned(activity.totalAmount) + " " + G.currency
        }
        val lytInfo = activity.findViewById<LinearLayout>(R.id.lytInfo)
        // The second info row is always hidden on this screen.
        activity.findViewById<LinearLayout>(R.id.lyt2).visibility = View.GONE
        if (activity.totalAmount > 0) {
            // The text is HTML, so the same markup used in the list rows renders here.
            txtInfo.text = Html.fromHtml(text)
            txtInfo.visibility = View.VISIBLE
            lytInfo.visibility = View.VISIBLE
        } else {
            txtInfo.text = ""
            txtInfo.visibility = View.GONE
            lytInfo.visibility = View.GONE
        }
    }

    /**
     * Each tab's reset clears the search text without firing filterItems and sets that tab's hint.
     * The loaders post it first, so a search left over from the previous tab never carries over.
     */
    private fun resetAccountSearch(activity: ActivityFinancial) {
        activity.clearSearch()
        activity.edtSearch.setHint(R.string.search_in_bank_accounts)
    }

    /**
     * The notify helpers all redraw the whole list. notifyFundsRefreshed also reapplies the window
     * style.
     */
    private fun notifyAccountsChanged(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
    }

    private fun notifyAccountsLoaded(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
    }

    private fun resetFundSearch(activity: ActivityFinancial) {
        activity.clearSearch()
        activity.edtSearch.setHint(R.string.search_in_funds)
    }

    private fun notifyFundsLoaded(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
    }

    private fun notifyFundsRefreshed(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
        AppUtils.applyStyle(activity.window.decorView as ViewGroup?)
    }

    private fun resetCostSearch(activity: ActivityFinancial) {
        activity.clearSearch()
        activity.edtSearch.setHint(R.string.search_in_costs)
    }

    private fun notifyCostsChanged(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
    }

    private fun notifyCostsLoaded(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
    }

    private fun resetChequeSearch(activity: ActivityFinancial) {
        activity.clearSearch()
        activity.edtSearch.setHint(R.string.search_in_cheques)
    }

    private fun notifyChequesLoaded(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
    }

    private fun notifyChequesChanged(activity: ActivityFinancial) {
        activity.mAdapter.notifyDataSetChanged()
    }

    /**
     * The watcher is removed around setText so clearing the box does not run filterItems over
     * half-loaded lists.
     */
    fun clearSearch() {
        edtSearch.removeTextChangedListener(textWatcher)
        edtSearch.setText("")
        edtSearch.addTextChangedListener(textWatcher)
    }

    /**
     * Rebuilds visibleItems from allItems. The match uses the lowercased search text, normalised
     * by AppUtils.normalizeNumberString, against the title, the three details with commas removed,
     * and the subtitle, then the list is redrawn and the summary refreshed.
     */
    fun filterItems() {
        val rawText = edtSearch.text.toString().lowercase(Locale.getDefault())
        val query = AppUtils.normalizeNumberString(rawText)

        // An empty query restores every loaded row and returns early.
        if (query.isEmpty()) {
            visibleItems.clear()
            visibleItems.addAll(allItems)
            mAdapter.notifyDataSetChanged()
            updateSummary()
            return
        }

        // The list is emptied and redrawn before matching, then redrawn again with the matches.
        visibleItems.clear()
        mAdapter.notifyDataSetChanged()
        var total = 0.0

        for (item in allItems) {
            // Only the title is lowercased before matching; the details and subtitle are compared
            // as normalised.
            val titleMatch = AppUtils.normalizeNumberString(item.title).lowercase(Locale.getDefault())
                .contains(query)

            // Commas are removed so grouped numbers match plain digits. Example: "1,500,000"
            // becomes "1500000", which contains the query "500000".
            val detailOneMatch = AppUtils.normalizeNumberString(item.detailOne)
                .replace(",", "")
                .contains(query)

            val detailTwoMatch = AppUtils.normalizeNumberString(item.detailTwo)
                .replace(",", "")
                .contains(query)

            val detailThreeMatch = AppUtils.normalizeNumberString(item.detailThree)
                .replace(",", "")
                .contains(query)

            val subtitleMatch = AppUtils.normalizeNumberString(item.subtitle)
                .contains(query)

            // A row matching any one of the five fields is kept, in allItems order.
            if (titleMatch || detailOneMatch || detailTwoMatch || detailThreeMatch || subtitleMatch) {
                visibleItems.add(item)
                total = AppUtils.sumDoubles(total, item.amount)
            }
        }

        mAdapter.notifyDataSetChanged()
        updateSummary()
    }

    /**
     * Puts the picked cheque values into the search box as their titles from
     * ActivitySelectList().loadCheques(), each followed by " - ". The watcher is detached so this
     * text is not run as a query. Clearing the search bar afterwards drops the selection.
     */
    private fun showChequeGroupFilter(activity: ActivityFinancial) {
        activity.edtSearch.removeTextChangedListener(activity.textWatcher)
        val chequeGroups = ActivitySelectList().loadCheques()
        var selectedItems = ""
        for (groupId in activity.selectedChequeGroups) {
            selectedItems += chequeGroups
                    .filter { item -> item.id == groupId }[0].title + " - "
        }
        activity.edtSearch.setText(selectedItems)
        activity.edtSearch.addTextChangedListener(activity.textWatcher)
        activity.searchBar.setOnClear { activity.selectedChequeGroups.clear() }
    }

    /**
     * Cost version of the group display: each picked id is looked up through
     * CostGroupTable.getGroupNameById and joined with " - ". Clearing the search bar drops the
     * selection.
     */
    private fun showCostGroupFilter(activity: ActivityFinancial) {
        activity.edtSearch.removeTextChangedListener(activity.textWatcher)
        var selectedItems = ""
        for (groupId in activity.selectedCostGroups) {
            selectedItems += CostGroupTable.getGroupNameById(groupId) + " - "
        }
        activity.edtSearch.setText(selectedItems)
        activity.edtSearch.addTextChangedListener(activity.textWatcher)
        activity.searchBar.setOnClear { activity.selectedCostGroups.clear() }
    }

    /**
     * Binds visibleItems to one row layout shared by all tabs. The view ids are named for cheques,
     * but they hold title, detailOne, detailTwo and detailThree in that order.
     */
    inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int = visibleItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val v = layoutInflater.inflate(R.layout.cheque_view_single, parent, false)
            return ItemViewHolder(v)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Reads visibleItems directly, so that list must only change on the UI thread followed
            // by a notify call.
            val item = visibleItems[position]
            holder.payerView.text = Html.fromHtml(item.title)
            if (item.defaultFund)
                holder.payerView.append(" " + getString(R.string.def_fund))
            holder.receiverView.text = Html.fromHtml(item.detailOne)
            holder.priceView.text = Html.fromHtml(item.detailTwo)
            holder.dueDateView.text = Html.fromHtml(item.detailThree)
            // The badge shows the icon glyph when iconRes is set and is empty otherwise; its
            // colour follows highlighted.
            holder.colorView.text = if (item.iconRes > 0) getString(item.iconRes) else ""
            if (item.highlighted)
                holder.colorView.setBackgroundColor(ContextCompat.getColor(this@ActivityFinancial, R.color.colorPrimary))
            else
                holder.colorView.setBackgroundColor(ContextCompat.getColor(this@ActivityFinancial, R.color.colorAttention))
            // Listeners are set on every bind so they capture the item now at this position.
            holder.rootLayout.setOnClickListener { v -> onItemClick(item, this@ActivityFinancial, v) }
            holder.menuView.setOnClickListener { v -> onItemMenuClick(this@ActivityFinancial, item, v) }
        }

        /**
         * Picks the view screen by comparing activityName. Cheques and costs pass their own id
         * key, while funds and accounts both pass fund_acc_id.
         */
        private fun onItemClick(item: ListItem, activity: ActivityFinancial, v: View) {
            if (item.activityName == ActivityViewCheque::class.java.simpleName) {
                activity.startActivity(
                        Intent(activity.activityRef, ActivityViewCheque::class.java)
                                .putExtra("cheque_id", item.itemId))
            } else if (item.activityName == ActivityViewCost::class.java.simpleName) {
                activity.startActivity(
                        Intent(activity.activityRef, ActivityViewCost::class.java)
                                .putExtra("cost_id", item.itemId))
            } else if (item.activityName == ActivityViewFund::class.java.simpleName) {
                activity.startActivity(
                        Intent(activity.activityRef, ActivityViewFund::class.java)
                                .putExtra("fund_acc_id", item.itemId))
            } else if (item.activityName == ActivityViewBankAccount::class.java.simpleName) {
                activity.startActivity(
                        Intent(activity.activityRef, ActivityViewBankAccount::class.java)
                                .putExtra("fund_acc_id", item.itemId))
            }
        }

        /**
         * Opens the tab's row menu or bottom sheet with the item id and its index in visibleItems.
         * indexOf gives -1 if the item is no longer in the list.
         */
        private fun onItemMenuClick(activity: ActivityFinancial, item: ListItem, v: View) {
            when (activity.mySelector.currentSelectedItem) {
                0 -> {
                    ActivityViewBankAccount.showMenu(activity.activityRef, item.itemId, activity.visibleItems.indexOf(item))
                }

                1 -> {
                    ActivityViewFund.showBottomSheet(activity.activityRef, item.itemId, activity.visibleItems.indexOf(item))
                }

                2 -> {
                    ActivityViewCheque.showMenu(activity.activityRef, item.itemId, activity.visibleItems.indexOf(item))
                }

                3 -> {
                    ActivityViewCost.showBottomSheet(activity.activityRef, item.itemId, activity.visibleItems.indexOf(item))
                }
            }
        }

        /**
         * Holds the row's views. The menu button is made visible and the card is styled once per
         * holder, not on each bind.
         */
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rootLayout: CardView = itemView.findViewById(R.id.lytRoot)
            val payerView: TextView = itemView.findViewById(R.id.txtPayerName)
            val receiverView: TextView = itemView.findViewById(R.id.txtRecevierName)
            val priceView: TextView = itemView.findViewById(R.id.txtPrice)
            val dueDateView: TextView = itemView.findViewById(R.id.txtDueDate)
            val colorView: TextView = itemView.findViewById(R.id.txtColor)
            val menuView: TextView = itemView.findViewById(R.id.txtMenu)

            init {
                menuView.visibility = View.VISIBLE
                AppUtils.applyStyle(rootLayout)
            }
        }
    }

}
