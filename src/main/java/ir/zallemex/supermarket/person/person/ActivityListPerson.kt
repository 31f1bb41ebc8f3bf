/*
 * Lists the people in the person table with search, a type selector, several sort orders, a
 * balance total and a multi-select delete mode. readPersons loads rows on a background task into a
 * local list, works out each balance and, for the transaction sorts, each person's latest buy,
 * sell, pay or receive, then publishes the result into persons and filteredPersons. The selector
 * actions and filterPersons derive filteredPersons from persons, and PersonAdapter binds only
 * filteredPersons. A shared loading flag stops these rebuilds while a load runs, and the load
 * reapplies them when it ends. The sort choice persists in shared preferences.
 */
package ir.zallemex.supermarket.person.person

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.marketer.ActivityMarketerList
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.product.service.ServiceTable
import tools.AppUtils
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.DbRecords.BuySell
import tools.DB.DbRecords.PayRecive
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.activity.ActivityMessageBox
import tools.activity.ActivityNavigationParent
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import tools.custom_views.ButtonBar
import tools.custom_views.MyImageView
import tools.custom_views.MyNumberPicker
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import tools.sync.Sync
import java.util.Locale

class ActivityListPerson : ActivityNavigationParent() {

    lateinit var adapter: PersonAdapter
    /**
     * Rows the adapter binds, picked from persons by the selected group and the search text.
     */
    private val filteredPersons = ArrayList<PersonItem>()

    /**
     * Returns the live list itself, so callers see later filtering.
     */
    fun getFilteredPersons(): ArrayList<PersonItem> {
        return filteredPersons
    }

    /**
     * Set by a long press on a row; while true, a row tap toggles that person's selection instead
     * of opening the person.
     */
    private var multiSelectMode = false
    /**
     * Every person from the last completed load. Selection flags live on these items, so the
     * counts in confirmRemoveSelected and updateMultiSelectCount include people hidden by the
     * current filter.
     */
    private val persons = ArrayList<PersonItem>()
    /**
     * Last text applied by filterPersons; onBindViewHolder reads it to decide whether to highlight
     * a name.
     */
    private var searchQuery = ""
    // Group the type selector shows; 0 shows every group.
    private var selectedGroup = 0L
    lateinit var searchBar: SearchBar
    lateinit var numberPicker: MyNumberPicker
    lateinit var personTypeSelector: MySelector
    lateinit var recyclerView: MyRecyclerView
    /**
     * Codes stored in preferences for the sorts that readPersons performs in memory; any other
     * stored value is treated as a full SQL query.
     */
    private val sortAlphabet = "1"
    private val sortLastBuy = "2"
    private val sortLastSell = "3"
    private val sortLastPay = "4"
    private val sortLastReceive = "5"
    private val sortMostDebt = "6"

    /**
     * Returns the stored sort choice, either one of the codes above or a full SQL query. With
     * nothing stored it falls back to the newest-first query over non-removed persons. The
     * empty-string prefix yields a non-null String.
     */
    val savedQuery: String
        get() =
            "" + G.prefs.getString(
                ActivityListPerson::class.java.name,
                ("SELECT * FROM person WHERE remove = 0" +
                        " order by " + Person.sortColumn + " desc ;")
            )

    fun getPersons(): ArrayList<PersonItem> {
        return persons
    }

    fun isMultiSelectMode(): Boolean {
        return multiSelectMode
    }

    /**
     * Wires the views, the selector items, the search and button bar actions and the add button.
     * Data loading starts from onResume, not here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        recyclerView = findViewById<MyRecyclerView>(R.id.recycler_view)
        ActivityMessageBox.checkMessages()
        searchBar = findViewById<SearchBar>(R.id.searchBar)
        numberPicker = findViewById<MyNumberPicker>(R.id.numberPicker)
        recyclerView.showEmptyMessage(R.drawable.not_found, 0)
        personTypeSelector = findViewById<MySelector>(R.id.my_custom_seletor)
        personTypeSelector.setDescText(getString(R.string.view) + "  :  ")
        // Each item records its group before the loading check, so a choice made during a load is
        // kept and reapplied when readPersons finishes. The rebuild stops early if a load starts,
        // and any search text is applied on top of the group filter afterwards.
        personTypeSelector.addItem(
            getString(R.string.seller)
        ) {
            selectedGroup = 2L
            if (isLoading()) {
                return@addItem
            }
            filteredPersons.clear()
            for (person in persons) {
                if (isLoading()) {
                    break
                }
                // Group id 2 is the one this item stores in selectedGroup; filterPersons uses the
                // same membership test.
                if (person.groups.contains(2L)) {
                    filteredPersons.add(person)
                }
            }
            adapter.notifyDataSetChanged()
            if (searchBar.text.length > 0) {
                filterPersons()
            }
            updateInfoBar()
        }
        personTypeSelector.addItem(
            getString(R.string.customer)
        ) {
            selectedGroup = 1L
            if (isLoading()) {
                return@addItem
            }
            filteredPersons.clear()
            for (person in persons) {
                if (isLoading()) {
                    break
                }
                if (person.groups.contains(1L)) {
                    filteredPersons.add(person)
                }
            }
            adapter.notifyDataSetChanged()
            if (searchBar.text.length > 0) {
                filterPersons()
            }
            updateInfoBar()
        }
        personTypeSelector.addItem(
            getString(R.string.all)
        ) {
            selectedGroup = 0L
            if (isLoading()) {
                return@addItem
            }
            // The copy is wrapped in setLoading so other guarded code treats it as a load. Loading
            // is cleared again before filterPersons runs, because that method stops its scan while
            // loading.
            setLoading(true)
            filteredPersons.clear()
            filteredPersons.addAll(persons)
            setLoading(false)
            adapter.notifyDataSetChanged()
            if (searchBar.text.length > 0) {
                filterPersons()
            }
            updateInfoBar()
        }
        personTypeSelector.selectLast()
        searchBar.setHint(getString(R.string.search_in_persons))
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = PersonAdapter()
        recyclerView.setAdapter(adapter)

        // Every text change refilters, including the clear done by onBackPressed, which restores
        // the unfiltered group view.
        searchBar.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                filterPersons()
            }
        })

        ButtonBar.addButton(
            searchBar, R.string.ic_lin_low_heigh
        ) { showSortPopup() }
        // The marketer list button is added only when PremiumManager.isPremiumLocal() returns
        // true.
        if (PremiumManager.isPremiumLocal()) {
            ButtonBar.addButton(
                searchBar, R.string.ic_lin_peoples
            ) { startActivity(Intent(activityRef, ActivityMarketerList::class.java)) }
        }
        findViewById<View>(R.id.btnFab).setOnClickListener(View.OnClickListener {
            // free accounts are limited to five persons
            if (!PremiumManager.isPremium() && !PremiumManager.isPremiumLocal() && Person.getAll().size >= 5) {
                PopUps.showPersonLimit(this)
                return@OnClickListener
            }
            startActivity(Intent(this, ActivityAddOrEditPerson::class.java))
        })

        // Pull-to-refresh uses the same path as onResume; readPersons turns the spinner off when
        // it finishes or is refused.
        swipeLayout.setOnRefreshListener { reloadPersons() }

        // Empties the list before the first load when the user lacks view access.
        showNoPermission()

        if (PremiumManager.isPremiumLocal()) {
            PopUps.showPremiumDialog(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen, so changes made elsewhere appear when coming
        // back.
        reloadPersons()
    }

    /**
     * Reads local data at once, then reads again only if the sync callback reports a change. If
     * the first read is still loading when that callback fires, readPersons returns without
     * reading, because its loading guard drops overlapping calls.
     */
    fun reloadPersons() {
        PremiumManager.checkPremium(false, this) {
            showNoPermission()
        }

        G.sync.startSync(activityRef) { isChanged ->
            if (isChanged) {
                readPersons()
            }
        }

        readPersons()

    }

    fun updateMultiSelectLayout() {
        val lytSearchBar: RelativeLayout = findViewById<RelativeLayout>(R.id.lytSearchAll)
        val lytBtnSingleSelection: LinearLayout = findViewById<LinearLayout>(R.id.lytCounter)

        // The icon row is built only on entering the mode while the counter bar is hidden, and
        // removeAllViews runs first, so the delete icon is not added twice. Any other call,
        // including one made while the bar is already showing, restores the search bar and hides
        // the counter.
        if (multiSelectMode && lytBtnSingleSelection.visibility == View.GONE) {
            lytSearchBar.visibility = View.GONE
            lytBtnSingleSelection.visibility = View.VISIBLE

            val lytBtnInMultiSelectMode: LinearLayout =
                findViewById<LinearLayout>(R.id.lytBtnInMultiSelectMode)
            lytBtnInMultiSelectMode.removeAllViews()

            ViewFactory.createIconView(
                activityRef,
                lytBtnInMultiSelectMode,
                R.string.ic_lin_recycle,
                getColor3(R.color.white)
            ) { confirmRemoveSelected() }
        } else {
            lytSearchBar.visibility = View.VISIBLE
            lytBtnSingleSelection.visibility = View.GONE
        }
    }


    /**
     * Counts selected items over persons, so selections hidden by a filter are included. With
     * three selected people the title reads remove, 3, person in the localized words. Deletion
     * runs only from the popup's confirm action.
     */
    fun confirmRemoveSelected() {
        var count = 0
        for (person in persons) {
            if (person.selected) {
                count++
            }
        }
        val title = (getString(R.string.remove)
                + " " + count + " " + getString(R.string.person))
        val message = getString(R.string.are_you_sure)
        PopUps.showPopUpWithDefaults(
            this, AppUtils.wrapRedFont(title), message
        ) {
            removeSelectedPersons()
        }
    }

    private fun removeSelectedPersons() {

        // Iterates over a copy because items are removed from persons inside the loop.
        for (person in ArrayList(persons)) {
            if (person.selected) {
                Person.remove(person.id, true)
                // The index is looked up before removal so notifyItemRemoved gets the position the
                // adapter is still showing. People not currently visible are removed from the
                // lists without a notification.
                val index = filteredPersons.indexOf(person)
                if (index >= 0) {
                    adapter.notifyItemRemoved(index)
                }
                filteredPersons.remove(person)
                persons.remove(person)
                updateInfoBar()
            }
        }
        // Clears any leftover flags and returns the layout to search mode.
        exitMultiSelectMode()
    }

    /**
     * Loads every non-removed buy_sell row with only the fields the last-buy and last-sell sorts
     * need. The date text is kept for display, while time holds the number parsed from its digits,
     * which is what recency is compared on.
     */
    fun getBuySellRecords(): ArrayList<BuySell> {
        val personBuys = ArrayList<BuySell>()
        val cursor = G.database.rawQuery(
            "SELECT " + BuySellRepository
                .dateTimeColumn + ",buyer_id,seller_id FROM buy_sell WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            val buySell = BuySell()
            buySell.info = CursorHelper.getString(
                cursor, BuySellRepository
                    .dateTimeColumn
            )
            buySell.buyerId = CursorHelper.getLongOrZero(cursor, "buyer_id")
            buySell.sellerId = CursorHelper.getLongOrZero(cursor, "seller_id")
            buySell.time = AppUtils.parseDigitsToLong(buySell.info)
            personBuys.add(buySell)
        }
        cursor.close()
        return personBuys
    }


    /**
     * Same as getBuySellRecords but for pay_recive rows, feeding the last-pay and last-receive
     * sorts.
     */
    fun getPayReceiveRecords(): ArrayList<PayRecive> {
        val payReceives = ArrayList<PayRecive>()
        val cursor = G.database.rawQuery(
            "SELECT " + PayReciveTable
                .dateTimeColumn + ",payer_id,receiver_id FROM pay_recive WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            val payRecive = PayRecive()
            payRecive.info = CursorHelper.getString(
                cursor,
                PayReciveTable.dateTimeColumn
            )
            payRecive.payerId = CursorHelper.getLongOrZero(cursor, "payer_id")
            payRecive.receiverId = CursorHelper.getLongOrZero(cursor, "receiver_id")
            payRecive.time = AppUtils.parseDigitsToLong(payRecive.info)
            payReceives.add(payRecive)
        }
        cursor.close()
        return payReceives
    }

    fun readPersons() {
        // When the view-person level equals the view-only level, nothing is loaded: the
        // no-permission message is shown and the refresh spinner is turned off.
        if (Permissions.getAccessLevel(Permissions.viewPerson) == Permissions.getViewAccessLevel()) {
            showNoPermission()
            swipeLayout.isRefreshing = false
            return
        }
        // Only one load runs at a time. A second call made while loading returns at once and
        // relies on the running load to publish its results.
        if (isLoading()) {
            return
        }
        setLoading(true)
        findViewById<View>(R.id.btnFab).visibility = View.VISIBLE
        // Selection flags are not cleared here because persons is about to be replaced with new
        // items.
        exitMultiSelectMode(false)
        persons.clear()
        // The first block loads and sorts into a local list; the second publishes it to persons
        // and filteredPersons and updates the views.
        val loaded = ArrayList<PersonItem>()
        MyAsynTaskNew({
            val persons = loaded
            BaseTable.refresh()
            val query = savedQuery
            var buySells: List<BuySell>? = null
            var payReceives: List<PayRecive>? = null
            val cursor: Cursor
            // the sort keys are not SQL, so load every person and sort in memory
            if ((query == sortLastBuy || query == sortLastSell
                        || query == sortLastPay || query == sortLastReceive
                        || query == sortMostDebt || query == sortAlphabet)
            ) {
                cursor = G.database.rawQuery(
                    "SELECT * FROM person WHERE remove = 0",
                    null
                )

            } else {
                // Any other value is run as stored, such as the oldest-first and newest-first
                // queries saved by showSortPopup or the default from savedQuery.
                cursor = G.database.rawQuery(query, null)
            }
            // Looked up once per load; people in this set get their cheque balance included below.
            val ownerIds = Cheque.getOwnerIds()
            // When the view-person level equals the allowed level, rows whose marketer column
            // differs from the logged-in user name are skipped, so only that user's people load.
            val isViewablePerson: Boolean =
                (Permissions.getAccessLevel(Permissions.viewPerson) == Permissions.getAllowedLevel())
            val username: String = Login.userName
            while (cursor.moveToNext()) {
                if (isViewablePerson &&
                    CursorHelper.getString(cursor, ServiceTable.marketerColumn) != username
                ) {
                    continue
                }
                val person = PersonItem()
                person.id = CursorHelper.getLongOrZero(cursor, "person_id")
                person.name = CursorHelper.getString(cursor, "name")
                person.address = CursorHelper.getString(cursor, "address")
                person.phone = CursorHelper.getString(cursor, "phone")
                person.kind = CursorHelper.getLongOrZero(cursor, Person.kindColumn)
                // person_group holds ids separated by #. For example "1#2" gives groups 1 and 2,
                // and any part that does not parse to a value above zero is skipped.
                val groups: Array<String> = CursorHelper
                    .getString(cursor, "person_group").split("#").toTypedArray()
                for (group in groups) {
                    if (CursorHelper.parseLongSafe(group) > 0) {
                        person.groups.add(CursorHelper.parseLongSafe(group))
                    }
                }
                // Buy, receive and back_from_sell are passed negated, while pay, sell and
                // back_from_buy are passed as stored. The cheque total is added as an extra
                // argument only for cheque owners. The sign of the result picks the label in
                // onBindViewHolder.
                if (ownerIds.contains(person.id)
                ) {
                    person.balance = AppUtils.calculateBalance(
                        -CursorHelper
                            .getDouble(cursor, "buy"), CursorHelper
                            .getDouble(cursor, "pay"), CursorHelper
                            .getDouble(cursor, "sell"), -CursorHelper
                            .getDouble(cursor, "receive"),
                        -CursorHelper
                            .getDouble(cursor, "back_from_sell"),
                        CursorHelper
                            .getDouble(cursor, "back_from_buy"),
                        Cheque.getBalance(person.id)
                    )
                } else {
                    person.balance = AppUtils.calculateBalance(
                        -CursorHelper
                            .getDouble(cursor, "buy"), CursorHelper
                            .getDouble(cursor, "pay"), CursorHelper
                            .getDouble(cursor, "sell"), -CursorHelper
                            .getDouble(cursor, "receive"),
                        -CursorHelper
                            .getDouble(cursor, "back_from_sell"),
                        CursorHelper
                            .getDouble(cursor, "back_from_buy")
                    )
                }

                // The record lists are read lazily, at most once per load and only for the active
                // sort. Each person then scans the whole list, so the work grows with persons
                // times records. The newest record wins, and lastInfo keeps its label and raw date
                // text for the row and for search.
                if (query == sortLastBuy) {
                    if (buySells == null) {
                        buySells = getBuySellRecords()
                    }
                    for (buySell in buySells.filter { it.buyerId == person.id }) {
                        // A strict greater-than keeps the first of several records that share the
                        // same time.
                        if (buySell.time > person.lastTime) {
                            person.lastTime = buySell.time
                            person.lastInfo =
                                (getString(R.string.last_buy) + " : " + buySell.info)
                        }
                    }
                } else if (query == sortLastSell) {
                    if (buySells == null) {
                        buySells = getBuySellRecords()
                    }
                    for (buySell in buySells.filter { it.sellerId == person.id }) {
                        if (buySell.time > person.lastTime) {
                            person.lastTime = buySell.time
                            person.lastInfo =
                                (getString(R.string.last_sell) + " : " + buySell.info)
                        }
                    }
                } else if (query == sortLastPay) {
                    if (payReceives == null) {
                        payReceives = getPayReceiveRecords()
                    }
                    for (payRecive in payReceives.filter { it.payerId == person.id }) {
                        if (payRecive.time > person.lastTime) {
                            person.lastTime = payRecive.time
                            person.lastInfo =
                                (getString(R.string.last_pay) + " : " + payRecive.info)
                        }
                    }
                } else if (query == sortLastReceive) {
                    if (payReceives == null) {
                        payReceives = getPayReceiveRecords()
                    }
                    for (payRecive in payReceives.filter { it.receiverId == person.id }) {
                        if (payRecive.time > person.lastTime) {
                            person.lastTime = payRecive.time
                            person.lastInfo =
                                (getString(R.string.last_recive) + " : " + payRecive.info)
                        }
                    }
                }
                persons.add(person)
            }

            cursor.close()
            // Newest activity first; people with no matching record keep lastTime 0 and sort to
            // the end.
            if (query == sortLastBuy
                || query == sortLastSell
                || query == sortLastPay
                || query == sortLastReceive
            ) {
                persons.sortWith(Comparator { obj1: PersonItem, obj2: PersonItem ->
                    java.lang.Long.compare(obj2.lastTime, obj1.lastTime)
                })
            } else if (query == sortMostDebt) {
                // Highest balance first.
                persons.sortWith(Comparator { obj1: PersonItem, obj2: PersonItem ->
                    java.lang.Double.compare(
                        obj2.balance,
                        obj1.balance
                    )
                })
            } else if (query == sortLastBuy) {
                persons.sortWith(Comparator { obj1: PersonItem, obj2: PersonItem ->
                    java.lang.Long.compare(obj2.lastTime, obj1.lastTime)
                })
            } else if (query == sortAlphabet) {
                // Case-insensitive by name; the SQL-backed choices keep the order the query
                // returned.
                persons.sortWith(SortComparator(String.CASE_INSENSITIVE_ORDER))
            }
        }, {
            // Runs after the background block. The loaded list replaces persons, and
            // filteredPersons starts as the whole list before the search and group filters below
            // narrow it.
            persons.clear()
            persons.addAll(loaded)
            filteredPersons.clear()
            filteredPersons.addAll(persons)
            adapter.notifyDataSetChanged()
            updateInfoBar()

            PopUps.hideLoading(this@ActivityListPerson)
            // The generic not-found message is set first and replaced only when nothing loaded at
            // all, so an empty filter result and an empty table show different messages.
            recyclerView.showEmptyMessage(R.drawable.not_found, R.string.no_item_found)
            swipeLayout.isRefreshing = false
            if (persons.size == 0) {
                recyclerView.showEmptyMessage(R.drawable.persons, R.string.person_list_empty)
            }
            // Loading must be cleared before filterPersons and the selector work run, since both
            // stop their scans while loading.
            setLoading(false)
            if (searchBar.text.length > 0) {
                filterPersons()
            }
            // Reruns the selected type's action so the group filter applies to the new list.
            personTypeSelector.runCurrentWork()
        })
    }

    /**
     * Stores either a sort code or a full SQL string under the activity's class name; savedQuery
     * reads the same key.
     */
    fun saveSortQuery(query: String) {
        G.prefs.edit().putString(ActivityListPerson::class.java.name, query)
            .apply()
    }

    fun setMultiSelectMode(value: Boolean) {
        this.multiSelectMode = value
    }

    fun getSortAlphabet(): String {
        return sortAlphabet
    }

    fun getSortLastBuy(): String {
        return sortLastBuy
    }

    fun getSortLastPay(): String {
        return sortLastPay
    }

    fun getSortLastReceive(): String {
        return sortLastReceive
    }

    fun getSortLastSell(): String {
        return sortLastSell
    }

    fun getSortMostDebt(): String {
        return sortMostDebt
    }

    /**
     * Each choice saves its sort, reloads and closes the dialog. Showing is skipped when the
     * activity is finishing, but the items are still built into the dialog view.
     */
    fun showSortPopup() {

        val dialogView = layoutInflater.inflate(R.layout.popup_sort_empty, null)
        val dialog = PopUps.createDialog(this, dialogView)
        if (!isFinishing) {
            dialog.show()
        }
        (dialogView.findViewById<View>(R.id.txtFab) as TextView).text =
            getText(R.string.ic_lin_sort_alpha)
        val lytAll = dialogView.findViewById<LinearLayout>(R.id.lytAll)
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.most_debt),
            getString(R.string.ic_lin_sort_number)
        ) {
            saveSortQuery(sortMostDebt)
            reloadPersons()
            dialog.dismiss()
        }
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.alphabet),
            getString(R.string.ic_lin_sort_alpha)
        ) {
            saveSortQuery(sortAlphabet)
            reloadPersons()
            dialog.dismiss()
        }
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.oldest_person),
            getString(R.string.ic_lin_sort_time)
        ) {
            // Oldest first and newest first are stored as full queries ordered by
            // Person.sortColumn, which readPersons runs directly.
            saveSortQuery(
                "SELECT * FROM person WHERE remove = 0"
                        + " ORDER BY " + Person.sortColumn + " asc;"
            )
            reloadPersons()
            dialog.dismiss()
        }
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.newest_person),
            getString(R.string.ic_lin_sort_time)
        ) {
            saveSortQuery(
                "SELECT * FROM person WHERE remove = 0"
                        + " ORDER BY " + Person.sortColumn + " desc;"
            )
            reloadPersons()
            dialog.dismiss()
        }
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.sort_last_sell),
            getString(R.string.ic_lin_sort_time)
        ) {
            saveSortQuery(sortLastSell)
            reloadPersons()
            dialog.dismiss()
        }
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.sort_last_buy),
            getString(R.string.ic_lin_sort_time)
        ) {
            saveSortQuery(sortLastBuy)
            reloadPersons()
            dialog.dismiss()
        }
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.sort_last_recive),
            getString(R.string.ic_lin_sort_time)
        ) {
            saveSortQuery(sortLastReceive)
            reloadPersons()
            dialog.dismiss()
        }
        AppUtils.addSortItem(
            activityRef, lytAll, getString(R.string.sort_last_pay),
            getString(R.string.ic_lin_sort_time)
        ) {
            saveSortQuery(sortLastPay)
            reloadPersons()
            dialog.dismiss()
        }

        AppUtils.applyFonts(dialogView as ViewGroup)
    }

    fun getSearchQuery(): String {
        return searchQuery
    }

    /**
     * An empty query restores every loaded person of the selected type. Otherwise the name is
     * matched ignoring case,
     * while address and last-transaction text are matched case-sensitively. The scan stops if a
     * reload begins.
     */
    fun filterPersons() {
        // Stored so onBindViewHolder can highlight the same text.
        searchQuery = searchBar.text
        if (searchQuery.length == 0) {
            filteredPersons.clear()
            filteredPersons.addAll(persons.filter { selectedGroup == 0L || it.groups.contains(selectedGroup) })
            adapter.notifyDataSetChanged()
            updateInfoBar()
        } else {
            filteredPersons.clear()
            adapter.notifyDataSetChanged()
            for (person in persons) {
                // If a load starts mid-scan the loop stops, and the partial result stays until the
                // load publishes its own list.
                if (isLoading()) {
                    break
                }
                // Same group test as the selector items, with 0 meaning every group.
                if (selectedGroup != 0L && !person.groups.contains(selectedGroup)) {
                    continue
                }
                val temp = person.name.lowercase(Locale.getDefault())
                if ((temp.contains(searchQuery.lowercase(Locale.getDefault())) ||
                            person.address.contains(searchQuery) || person.lastInfo.contains(
                        searchQuery
                    ))
                ) {
                    filteredPersons.add(person)
                }
            }
            adapter.notifyDataSetChanged()
            updateInfoBar()
        }
    }

    /**
     * Called from onCreate, from the premium check in reloadPersons and from readPersons. When
     * viewing is refused, both lists are emptied so the adapter and info bar show nothing.
     */
    fun showNoPermission() {
        val role = Permissions.viewPerson
        if (Permissions.getAccessLevel(role) == Permissions.getViewAccessLevel()) {
            persons.clear()
            filteredPersons.clear()
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            adapter.notifyDataSetChanged()
            updateInfoBar()
        }
    }

    fun updateInfoBar() {
        // Hidden entirely when the showStatusBar preference is off; it defaults to on.
        if (!G.prefs.getBoolean("showStatusBar", true)) {
            findViewById<View>(R.id.lytInfo).visibility = View.GONE
            return
        }
        val txtInfo = findViewById<TextView>(R.id.txtInfo)
        val txtInfo2 = findViewById<TextView>(R.id.txtInfo2)


        // Totals the balances of visible rows only, so the figure follows the type and search
        // filters; for example, balances 120 and -20 give 100, shown through formatSigned.
        var sum = 0.0
        for (person in filteredPersons) {
            sum += person.balance
        }
        val anim = AnimationUtils.loadAnimation(activityRef, R.anim.apear)
        val itemsCount = filteredPersons.size.toLong()
        // Hidden when no rows are visible, but the texts below are still set and animated.
        if (itemsCount == 0L) {
            findViewById<View>(R.id.lytInfo).visibility = View.GONE
        } else {
            findViewById<View>(R.id.lytInfo).visibility = View.VISIBLE
        }
        val title1 = getString(R.string.customers_debt)
        val title2 = getString(R.string.person_count)

        txtInfo.text = Html.fromHtml(
            title1 + " " + MoneyFormat.formatSigned(sum) + " " + G.currency()
        )
        txtInfo2.text = Html.fromHtml(
            title2 + " " + AppUtils.wrapSmall("" + itemsCount) + " " +
                    getString(R.string.person)
        )
        txtInfo.startAnimation(anim)
        txtInfo2.startAnimation(anim)


    }

    /**
     * Counts over persons, so hidden selected items count too. Reaching zero leaves multi-select
     * mode and rebinds every row to restore the menu icons. The close button's listener is set
     * again on each call.
     */
    fun updateMultiSelectCount() {
        var count = 0

        for (person in persons) {
            if (person.selected) {
                count++
            }
        }
        numberPicker.setNumber(count)
        if (count == 0) {
            multiSelectMode = false
            updateMultiSelectLayout()
            adapter.notifyItemRangeChanged(0, filteredPersons.size)
        }
        findViewById<View>(R.id.txtCloseMultiSelect).setOnClickListener { v: View? ->
            exitMultiSelectMode(
                true
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first clears the search, then leaves multi-select mode, and only then closes the
        // screen.
        if (searchBar.editText.text.length > 0) {
            searchBar.editText.setText("")
            return
        }
        if (isMultiSelectMode()) {
            exitMultiSelectMode()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * needUnselected is false when called from readPersons, which replaces the items anyway. Every
     * visible row is rebound so tick marks hide and menu icons return.
     */
    fun exitMultiSelectMode(needUnselected: Boolean = true) {
        multiSelectMode = false
        numberPicker.setNumber(0)
        if (needUnselected) {
            for (person in persons) {
                person.selected = false
            }
        }
        updateMultiSelectLayout()
        adapter.notifyItemRangeChanged(0, filteredPersons.size)
    }

    /**
     * One row's data, filled by readPersons; selected is changed by the adapter's click handlers.
     */
    class PersonItem {
        var id: Long = 0
        var name: String = ""
        var address: String = ""
        var phone: String = ""
        var kind: Long = 0
        var groups: ArrayList<Long> = ArrayList()
        var selected: Boolean = false
        /**
         * 0 means no matching transaction was found for the active sort.
         */
        var lastTime: Long = 0
        /**
         * onBindViewHolder's length check treats this one-character default as no transaction.
         */
        var lastInfo: String = "-"
        /**
         * Negative values are shown with the person_request label and others with person_debt,
         * both through formatUnsigned.
         */
        var balance: Double = 0.0
    }


    /**
     * Binds filteredPersons only; positions passed to notify calls elsewhere refer to that list.
     */
    inner class PersonAdapter : RecyclerView.Adapter<PersonAdapter.PersonViewHolder>() {

        inner class PersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rootLayout: ViewGroup
            val buttonsLayout: LinearLayout
            val nameText: TextView
            val debitText: TextView
            val imageView: MyImageView
            val menuText: TextView
            val selectText: TextView
            val imageLoader: ImageLoader

            /**
             * Views are looked up once per holder. The button row and the expand control both
             * start hidden, and each holder keeps its own ImageLoader.
             */
            init {
                rootLayout = itemView.findViewById<ViewGroup>(R.id.lytRoot)
                buttonsLayout = itemView.findViewById<LinearLayout>(R.id.lytBtn)
                nameText = itemView.findViewById<TextView>(R.id.txtName)
                debitText = itemView.findViewById<TextView>(R.id.txtDebit)
                imageView = itemView.findViewById<MyImageView>(R.id.imgView)
                menuText = itemView.findViewById<TextView>(R.id.txtMenu)
                selectText = itemView.findViewById<TextView>(R.id.clearBtn)
                imageLoader = ImageLoader()
                selectText.text = getString(R.string.ic_lin_tick)

                val expandButton = itemView.findViewById<View>(R.id.txtExpand)
                expandButton.setOnClickListener {
                    buttonsLayout.visibility =
                        if (buttonsLayout.visibility == View.GONE) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
                buttonsLayout.visibility = View.GONE
                expandButton.visibility = View.GONE

                imageView.setIcon(R.string.ic_lin_person)
                imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen._14sdp))
                val selectBtn = selectText
                selectBtn.text = getString(R.string.ic_lin_tick)
                AppUtils.applyFonts(rootLayout)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
            val view: View = LayoutInflater.from(activityRef).inflate(
                R.layout.person_single, parent, false
            )
            return PersonViewHolder(view)
        }

        override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
            val person: PersonItem = filteredPersons[position]

            // Images are keyed by "person_" plus the id, for example person_42, with the kind
            // passed along.
            holder.imageLoader.loadImage(
                activityRef,
                "person_" + person.id,
                holder.imageView.imageView,
                person.kind
            )

            // A name is highlighted only while a search is active and the name contains the text,
            // ignoring case.
            if (searchQuery.length == 0) {
                holder.nameText.text = person.name
            } else {
                val temp = person.name.lowercase(Locale.getDefault())
                // Pattern and replacement are both escaped, so characters such as . or $ in the
                // query are matched and printed literally.
                if (temp.contains(searchQuery.lowercase(Locale.getDefault()))) {
                    // highlight the first match of the search text in the name
                    holder.nameText.text = Html.fromHtml(
                        Regex(Regex.escape(searchQuery))
                            .replaceFirst(person.name, Regex.escapeReplacement(AppUtils.wrapRedFont(searchQuery)))
                    )
                } else {
                    holder.nameText.text = person.name
                }
            }

            // A lastInfo longer than one character means a transaction was found; it is appended
            // on a new line.
            val lastTransaction = if (person.lastInfo.length > 1) {
                "<br>" + person.lastInfo
            } else {
                ""
            }

            // The balance sign picks the label; formatUnsigned shows the amount without its sign.
            if (person.balance < 0) {
                holder.debitText.text = Html.fromHtml(
                    (getString(R.string.person_request) +
                            ": " + MoneyFormat.formatUnsigned(person.balance)
                            + " " + G.currency() + lastTransaction)
                )
            } else {
                holder.debitText.text = Html.fromHtml(
                    (getString(R.string.person_debt) +
                            ": " + MoneyFormat.formatUnsigned(person.balance)
                            + " " + G.currency() + lastTransaction)
                )
            }
            // Passes the row's index in filteredPersons as looked up at click time, not the bound
            // position.
            holder.menuText.setOnClickListener { v: View? ->
                ActivityViewPerson.start(
                    this@ActivityListPerson,
                    person.id, filteredPersons.indexOf(person),
                    person.kind
                )
            }
            // In multi-select mode a tap toggles the flag and animates the tick; otherwise it
            // opens the person by id.
            holder.rootLayout.setOnClickListener { v: View? ->
                if (isMultiSelectMode()) {
                    person.selected = !person.selected
                    // May end multi-select mode when this was the last selected item.
                    updateMultiSelectCount()
                    if (person.selected) {
                        holder.selectText.visibility = View.VISIBLE
                        holder.selectText.startAnimation(
                            AnimationUtils.loadAnimation(activityRef, R.anim.fade_in_by_alpha)
                        )
                    } else {
                        holder.selectText.startAnimation(
                            AnimationUtils.loadAnimation(activityRef, R.anim.fade_out_by_alpha)
                        )
                        holder.selectText.visibility = View.GONE
                    }
                } else {
                    startActivity(
                        Intent(activityRef, ActivityViewPerson::class.java)
                            .putExtra("person_id", person.id)
                    )
                }
            }
            // Rebinding after a mode change relies on this block to show or hide the ticks and
            // menu icons.
            if (multiSelectMode) {
                holder.menuText.visibility = View.GONE
                if (person.selected) {
                    holder.selectText.visibility = View.VISIBLE
                } else {
                    holder.selectText.visibility = View.GONE
                }
            } else {
                holder.menuText.visibility = View.VISIBLE
                holder.selectText.visibility = View.GONE
            }
            // A long press while already selecting is consumed without change. Otherwise it enters
            // the mode with this row selected and rebinds every row so the menu icons hide.
            holder.rootLayout.setOnLongClickListener { v: View? ->
                if (isMultiSelectMode()) {
                    return@setOnLongClickListener true
                }

                multiSelectMode = true
                person.selected = true
                adapter.notifyItemRangeChanged(0, filteredPersons.size)
                updateMultiSelectCount()
                updateMultiSelectLayout()
                true
            }
        }

        override fun getItemCount(): Int {
            return filteredPersons.size
        }
    }
}
