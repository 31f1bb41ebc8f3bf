/*
 * Shows a searchable, pull-to-refresh list of one kind of record, chosen by the "table_name"
 * intent extra: sells, buys, pays, receives, cheques or returned products. loadItems passes
 * MyAsynTaskNew a loading block and a completion block. The loading block runs the query for that
 * kind, checks view permissions, drops rows from other users where required, and sorts newest
 * first. The completion block copies the results into allItems and shownItems. The adapter renders
 * only shownItems, which the search box (filterItems) and the shipping-status checkboxes
 * (refreshChecked) rebuild or edit from allItems. Row taps open a detail screen picked by
 * table_name, and subtitle taps on sell and buy rows open an invoice popup.
 */
package ir.zallemex.supermarket

import android.content.res.ColorStateList
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.AppUtils
import tools.UserSession
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView
import tools.CursorHelper

/**
 * Generic activity that displays a searchable list of items
 * (buys, sells, payments, receipts, cheques and returned products).
 */
class ActivityLists : ActivityRoot() {

    /**
     * Shared constants and helpers. The shipping checkboxes reach the activity's lists and adapter
     * through toggleItem, which takes the activity as a parameter.
     */
    companion object {
        // ── Table name constants ────────────────────────────────────────────────
        private val SELLS = "sells"
        /**
         * These strings are compared with table_name in onCreate, loadItems and onItemClick. A
         * list kind is selected only when the intent extra equals one of them exactly.
         */
        private val BUYES = "buyes"
        private val PAYES = "payes"
        private val RECIVES = "recives"

        /**
         * The accessor functions and the two properties below return the same constants, so
         * loadItems and onItemClick match the same values that onCreate matches directly.
         */
        fun buyesTable(): String = BUYES
        fun payesTable(): String = PAYES
        fun recivesTable(): String = RECIVES
        fun sellsTable(): String = SELLS
        val payTableName get() = PAYES
        val receiveTableName get() = RECIVES

        /** Toggle-logic: add or remove items from shownItems based on checkbox state */
        private fun toggleItem(lists: ActivityLists, cb: CheckBox, item: ListItem) {
            // ListItem does not override equals, so contains, indexOf and remove match by object
            // identity. A reload creates new objects, so items from an earlier load never match.
            if (cb.isChecked) {
                if (!lists.shownItems.contains(item)) {
                    val allIndex = lists.allItems.indexOf(item)
                    // The insert position is the item's index in allItems, capped at the size of
                    // shownItems. Example: index 5 with 3 items shown gives position 3 (appended
                    // at the end); index 1 with 3 shown gives position 1.
                    val insertAt = if (allIndex > lists.shownItems.size) lists.shownItems.size else allIndex
                    lists.shownItems.add(insertAt, item)
                    // The adapter position is looked up after the insert, so it is the position
                    // the item actually landed at.
                    lists.mAdapter.notifyItemInserted(lists.shownItems.indexOf(item))
                }
            } else {
                if (lists.shownItems.contains(item)) {
                    // The position is read and reported before the removal, because indexOf can
                    // only find the item while it is still in the list.
                    lists.mAdapter.notifyItemRemoved(lists.shownItems.indexOf(item))
                    lists.shownItems.remove(item)
                }
            }
        }
    }

    // ── Data model ─────────────────────────────────────────────────────────────
    class ListItem {
        /**
         * id opens the detail screen and forms the image key. dateMillis drives the newest-first
         * sort and is passed to the image loader. The sell query is the only one that sets
         * sendStatus, which refreshChecked matches against 0, 3 and 7.
         */
        var id = 0L
        var title = ""
        var dateText = ""
        var dateMillis = 0L
        var subtitle = ""
        var detail = ""
        var sendStatus = 0
        /**
         * Only sell and buy items carry onClick, and it opens the invoice popup. Every other kind
         * leaves it null.
         */
        var onClick: View.OnClickListener? = null
    }

    // ── Adapter ────────────────────────────────────────────────────────────────
    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {
        /**
         * Binds the row at position from shownItems, never allItems, so it always reflects the
         * current search and checkbox state.
         */
        override fun onBindViewHolder(vh: ItemViewHolder, position: Int) {
            val item = shownItems[position]
            vh.txtName.text = item.title
            vh.txtDate.text = item.dateText
            vh.txt2.visibility = View.VISIBLE
            vh.txt2.text = item.subtitle
            // The subtitle view is always made visible and gets a listener only when the item has
            // one.
            if (item.onClick != null) vh.txt2.setOnClickListener(item.onClick)
            // headerText is the same icon text for every row. loadItems sets it according to the
            // list kind.
            vh.txtImg.text = headerText
            // The image key is preImageName followed by the id. For example, a cheque with id 42
            // loads "cheque_42".
            vh.imageLoader.loadImage(
                this@ActivityLists,
                preImageName + item.id,
                vh.img,
                item.dateMillis
            )
            // Every row tap goes through onItemClick, which chooses the target screen from
            // table_name.
            vh.lytRoot.setOnClickListener { onItemClick(this@ActivityLists, item, it) }
        }

        /**
         * Opens the detail screen for item.id according to table_name. A table_name that matches
         * no branch does nothing.
         */
        private fun onItemClick(lists: ActivityLists, item: ListItem, view: View?) {
            when (lists.table_name) {
                "back_buy_sell" -> {
                    BackFromBuySell.openBackBuySell(lists.getActivityRef(), item.id)
                }
                buyesTable(), sellsTable() -> {
                    // buy list or sell list — open the buy/sell activity
                    BuySellTable.openBuySellActivity(lists.getActivityRef(), item.id)
                }
                payesTable(), recivesTable() -> {
                    // pay list or receive list
                    PayReciveTable.openDetails(lists.getActivityRef(), item.id)
                }
                "cheque" -> {
                    Cheque.openCheque(lists.getActivityRef(), item.id)
                }
            }
        }

        /**
         * Inflates with attachToRoot false because RecyclerView attaches the row view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(this@ActivityLists)
                .inflate(R.layout.single_last_change, parent, false)
            return ItemViewHolder(view)
        }

        override fun getItemCount(): Int = shownItems.size

        /**
         * Looks up the row's views once per holder, so binding does not repeat findViewById. Each
         * holder owns its own ImageLoader.
         */
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val lytRoot: LinearLayout = itemView.findViewById(R.id.lytRoot)
            val txtName: TextView = itemView.findViewById(R.id.txtName)
            val txtDate: TextView = itemView.findViewById(R.id.txtDate)
            val txt2: TextView = itemView.findViewById(R.id.txt2)
            val img: RoundedImageView = itemView.findViewById(R.id.img)
            val txtImg: TextView = itemView.findViewById(R.id.txtImg)
            val imageLoader: ImageLoader

            init {
                txtName.tag = "m"
                imageLoader = ImageLoader()
                AppUtils.applyStyle(lytRoot)
            }
        }
    }

    // ── Callbacks ──────────────────────────────────────────────────────────────

    private fun onRefresh() {
        // The swipe spinner is cleared at once and the wait animation takes its place. Items
        // reload only when the sync reports success; otherwise the current list is kept.
        swipeLayout.isRefreshing = false
        showWaitAnimated()
        G.sync.startSync(this) { success ->
            hideWaitAnimated()
            if (success) loadItems()
        }
    }

    // ── Properties ─────────────────────────────────────────────────────────────
    lateinit var recyclerView: MyRecyclerView
    /**
     * The adapter is also driven from toggleItem, which calls notifyItemInserted and
     * notifyItemRemoved.
     */
    lateinit var mAdapter: ListAdapter
    /**
     * Built as "" + the extra. When the extra is absent, this becomes the text "null", which
     * matches no branch, so the list stays empty and rows do nothing.
     */
    lateinit var table_name: String
    lateinit var cachePrefix: String
    /**
     * Set by each loadItems branch and joined with the item id in onBindViewHolder to form the
     * image key.
     */
    lateinit var preImageName: String
    lateinit var edtSearch: EditText
    /**
     * Initialized only for the sell list with shipping control on. addCheckBoxToLayout and
     * refreshChecked depend on it.
     */
    lateinit var lytCheckBoxes: LinearLayout

    /**
     * Comes from the "buy_sell_id" extra, with 0 meaning no filter. A value above 0 keeps only
     * pays, receives and cheques linked to that buy_sell_id. The returned-products list passes it
     * to getInOutIds.
     */
    var buyerSellId: Long = 0L
        private set
    /**
     * Read once in onCreate. It adds status labels to sell rows and shows the status checkboxes.
     */
    var shippingControl = false
        private set

    // Indicator colors
    private var sellColor = 0
    /**
     * Filled in initCheckBoxes and used only to color and tint the three checkboxes.
     */
    private var buyColor = 0
    private var receiveColor = 0

    /**
     * Assigned only in initCheckBoxes, so refreshChecked may run only after that.
     */
    lateinit var chkSent: CheckBox
    lateinit var chkNotSend: CheckBox
    lateinit var chkPreparing: CheckBox

    /**
     * shownItems is the adapter's data source. allItems holds every item of the last load, and
     * filters rebuild shownItems from it.
     */
    val shownItems = ArrayList<ListItem>()
    val allItems = ArrayList<ListItem>()
    var headerText = ""

    // ── Popup ──────────────────────────────────────────────────────────────────

    fun showSortPopup(item: ListItem) {
        // Builds a dialog that shows the invoice for item.id inside a scroll view, so a long
        // invoice stays scrollable.
        val popupView = layoutInflater.inflate(R.layout.popup_sort_empty, null)
        val activity = getActivityRef()
        val dialog = PopUps.createDialog(activity, popupView)

        // Icon
        val txtFab = popupView.findViewById<TextView>(R.id.txtFab)
        txtFab.text = getText(R.string.ic_lin_list)

        // Container
        val lytAll = popupView.findViewById<LinearLayout>(R.id.lytAll)
        val scrollView = ScrollView(getActivityRef())
        lytAll.addView(scrollView)

        val lytContent = LinearLayout(getActivityRef())
        lytContent.setGravity(Gravity.CENTER)
        scrollView.addView(lytContent)

        // Invoice details
        val invoiceView = BuySellTable.createInvoiceView(getActivityRef(), item.id, 0L, true)
        lytContent.addView(invoiceView)

        // Showing a dialog for an activity that is finishing can fail with a bad window token, so
        // it is skipped then.
        if (!isFinishing) dialog.show()
    }

    // ── Data loading ───────────────────────────────────────────────────────────

    /** Load all items from database into [allItems] and display [shownItems]. */
    fun loadItems() {
        // Results gather in this local list. allItems and shownItems are touched only in the
        // completion block, so the adapter never sees a half-built list.
        val loaded = ArrayList<ListItem>()
        // The spinner stays on until the completion block turns it off.
        swipeLayout.isRefreshing = true
        // The user name is captured once and compared with each record's user column when access
        // is limited to the user's own records.
        val currentUserName = Login.userName

        MyAsynTaskNew({
            when (table_name) {

                // ── Back from buy/sell ──────────────────────────────────────────
                "back_buy_sell" -> {
                    // Each branch sets the image prefixes and headerText before adding items, so
                    // rows bind with values that match the list kind.
                    cachePrefix = G.imageDir + "back_buy_sell_"
                    preImageName = "back_buy_sell_"
                    headerText = getString(R.string.ic_product_back)

                    // isBuyer chooses both the permission that is checked and the title text.
                    val isBuyer = BuySellTable.isBuyerDefault(buyerSellId)
                    val viewPerm = if (isBuyer) Permissions.getViewBackBuy() else Permissions.getViewBackSell()
                    val accessLevel = Permissions.getAccessLevel(viewPerm)
                    // An access level equal to getViewAccessLevel() triggers denyPermission().
                    if (accessLevel == Permissions.getViewAccessLevel()) denyPermission()

                    val inOutIds = BackFromBuySell.getInOutIds(buyerSellId)
                    for (id in inOutIds) {
                        val inOut = DbRecords.Queries.loadInOut(id)
                        // At the allowed level, only records inserted by the current user are
                        // kept.
                        if (accessLevel == Permissions.getAllowedLevel() && inOut.insertByUser != currentUserName) continue
                        val listItem = ListItem()
                        listItem.id = inOut.id
                        val title = if (isBuyer) getString(R.string.back_from_buy) else getString(R.string.back_from_sell)
                        listItem.title = title
                        // The title becomes the back-from-buy or back-from-sell text, then " - ",
                        // then the product name.
                        listItem.title = listItem.title + " - " + Product.getName(inOut.productId)
                        listItem.dateText = inOut.dateTime
                        listItem.dateMillis = AppUtils.parseDateToLong(inOut.dateTime)
                        listItem.detail = inOut.info
                        loaded.add(listItem)
                    }
                }

                // ── Sell list ───────────────────────────────────────────────────
                sellsTable() -> {
                    val accessLevel = Permissions.getAccessLevel(Permissions.getViewSell())
                    if (accessLevel == Permissions.getViewAccessLevel()) denyPermission()

                    cachePrefix = G.imageDir + "buy_sell_"
                    preImageName = "buy_sell_"
                    headerText = getString(R.string.ic_lin_buy)

                    // Sell rows are those whose seller_id is '-1', and the buyer is the person
                    // shown. The buy list below uses buyer_id '-1' and shows the seller. Both
                    // lists keep only rows whose not-send column is 0.
                    val c: Cursor = G.database.rawQuery(
                        "SELECT * FROM buy_sell WHERE  seller_id = '-1' and " + BuySellTable.getNotSendColumn() + " = 0",
                        null
                    )
                    while (c.moveToNext()) {
                        if (accessLevel == Permissions.getAllowedLevel()) {
                            // At the allowed level, rows created under another user name are
                            // skipped before any item is built.
                            if (CursorHelper.getString(c, BuySellTable.getUserNameColumn()) != currentUserName) continue
                        }
                        val ca = CursorHelper
                        val listItem = ListItem()
                        val buyerId = ca.getLongOrZero(c, "buyer_id")
                        listItem.id = ca.getLongOrZero(c, "buy_sell_id")
                        listItem.sendStatus = ca.getIntOrZero(c, "send_status")
                        // The title is the person's name, two spaces, a bar, two spaces, the
                        // formatted amount and the currency.
                        listItem.title = Person.getName(buyerId) + "  |  " + MoneyFormat.format2(ca.getDouble(c, "amount")) + " " + G.currency
                        listItem.dateText = ca.getString(c, BuySellTable.dateTimeColumn)
                        listItem.dateMillis = AppUtils.parseDateToLong(listItem.dateText)
                        listItem.onClick = View.OnClickListener { showSortPopup(listItem) }
                        listItem.subtitle = getString(R.string.sell_list)
                        // The info text and invoice number are joined without a separator, so a
                        // search can match text in either one.
                        listItem.detail = ca.getString(c, BuySellTable.infoColumn) + ca.getString(c, "invoice_number")
                        // Status 7, 0 and 3 map to the sent, not-sent and preparing labels. Any
                        // other status gives an empty label. For example, status 5 turns the date
                        // text into "<date> ()".
                        if (shippingControl) {
                            val status = ca.getIntOrZero(c, "send_status")
                            var label = ""
                            if (status == 7) label = BuySellTable.getProductSendLabel()
                            if (status == 0) label = BuySellTable.getNotSendLabel()
                            if (status == 3) label = BuySellTable.getPreparingLabel()
                            listItem.detail = listItem.detail + label
                            listItem.dateText = listItem.dateText + " (" + label + ")"
                        }
                        loaded.add(listItem)
                    }
                    // Each branch closes its cursor after the loop.
                    c.close()
                }

                // ── Buy list ────────────────────────────────────────────────────
                buyesTable() -> {
                    val accessLevel = Permissions.getAccessLevel(Permissions.getViewBuy())
                    if (accessLevel == Permissions.getViewAccessLevel()) denyPermission()

                    cachePrefix = G.imageDir + "buy_sell_"
                    preImageName = "buy_sell_"
                    headerText = getString(R.string.ic_lin_buy)

                    // Buy rows have buyer_id '-1', and the title shows the seller. These rows
                    // never set sendStatus, so it stays 0.
                    val c: Cursor = G.database.rawQuery(
                        "SELECT * FROM buy_sell WHERE  buyer_id = '-1' and " + BuySellTable.getNotSendColumn() + " = 0",
                        null
                    )
                    while (c.moveToNext()) {
                        if (accessLevel == Permissions.getAllowedLevel()) {
                            if (CursorHelper.getString(c, BuySellTable.getUserNameColumn()) != currentUserName) continue
                        }
                        val ca = CursorHelper
                        val listItem = ListItem()
                        val sellerId = ca.getLongOrZero(c, "seller_id")
                        listItem.id = ca.getLongOrZero(c, "buy_sell_id")
                        listItem.title = Person.getName(sellerId) + "  |  " + MoneyFormat.format2(ca.getDouble(c, "amount")) + " " + G.currency
                        listItem.dateText = ca.getString(c, BuySellTable.dateTimeColumn)
                        listItem.dateMillis = AppUtils.parseDateToLong(listItem.dateText)
                        listItem.detail = ca.getString(c, BuySellTable.infoColumn) + ca.getString(c, "invoice_number")
                        listItem.onClick = View.OnClickListener { showSortPopup(listItem) }
                        listItem.subtitle = getString(R.string.buy_list)
                        loaded.add(listItem)
                    }
                    c.close()
                }

                // ── Pay list ────────────────────────────────────────────────────
                payesTable() -> {
                    val accessLevel = Permissions.getAccessLevel(Permissions.getViewPay())
                    if (accessLevel == Permissions.getViewAccessLevel()) denyPermission()

                    cachePrefix = G.imageDir + "pay_recive_"
                    preImageName = "pay_recive_"
                    headerText = getString(R.string.ic_lin_bankcard)

                    // Pays are rows whose payer is the current session's own id, and the receiver
                    // is the person shown. The receive list below reverses the two roles.
                    val c: Cursor = G.database.rawQuery(
                        "SELECT * FROM pay_recive WHERE  payer_id = '" + UserSession.selfId + "' and " + PayReciveTable.getNotSendColumn() + " = 0",
                        null
                    )
                    while (c.moveToNext()) {
                        if (accessLevel == Permissions.getAllowedLevel()) {
                            if (CursorHelper.getString(c, PayReciveTable.getUserNameColumn()) != currentUserName) continue
                        }
                        // When the list is opened for one buy/sell, rows linked to any other
                        // buy_sell_id are skipped.
                        if (buyerSellId > 0) {
                            if (CursorHelper.getLongOrZero(c, "buy_sell_id") != buyerSellId) continue
                        }
                        val ca = CursorHelper
                        val listItem = ListItem()
                        val receiverId = ca.getLongOrZero(c, "receiver_id")
                        listItem.id = ca.getLongOrZero(c, "pay_recive_id")
                        listItem.title = Person.getName(receiverId) + "  |  " + MoneyFormat.format2(ca.getDouble(c, "amount")) + " " + G.currency
                        listItem.dateText = ca.getString(c, PayReciveTable.dateTimeColumn)
                        listItem.dateMillis = AppUtils.parseDateToLong(listItem.dateText)
                        listItem.detail = ca.getString(c, PayReciveTable.infoColumn)
                        loaded.add(listItem)
                    }
                    c.close()
                }

                // ── Receive list ────────────────────────────────────────────────
                recivesTable() -> {
                    val accessLevel = Permissions.getAccessLevel(Permissions.getViewReceive())
                    if (accessLevel == Permissions.getViewAccessLevel()) denyPermission()

                    cachePrefix = G.imageDir + "pay_recive_"
                    preImageName = "pay_recive_"
                    headerText = getString(R.string.ic_lin_bankcard)

                    // Receives are rows whose receiver is the session's own id, and the title
                    // shows the payer.
                    val c: Cursor = G.database.rawQuery(
                        "SELECT * FROM pay_recive WHERE  receiver_id = '" + UserSession.selfId + "' and " + PayReciveTable.getNotSendColumn() + " = 0",
                        null
                    )
                    while (c.moveToNext()) {
                        if (accessLevel == Permissions.getAllowedLevel()) {
                            if (CursorHelper.getString(c, PayReciveTable.getUserNameColumn()) != currentUserName) continue
                        }
                        if (buyerSellId > 0) {
                            if (CursorHelper.getLongOrZero(c, "buy_sell_id") != buyerSellId) continue
                        }
                        val ca = CursorHelper
                        val listItem = ListItem()
                        val payerId = ca.getLongOrZero(c, "payer_id")
                        listItem.id = ca.getLongOrZero(c, "pay_recive_id")
                        listItem.title = Person.getName(payerId) + "  |  " + MoneyFormat.format2(ca.getDouble(c, "amount")) + " " + G.currency
                        listItem.dateText = ca.getString(c, PayReciveTable.dateTimeColumn)
                        listItem.dateMillis = AppUtils.parseDateToLong(listItem.dateText)
                        listItem.detail = ca.getString(c, PayReciveTable.infoColumn)
                        loaded.add(listItem)
                    }
                    c.close()
                }

                // ── Cheque list ─────────────────────────────────────────────────
                "cheque" -> {
                    val accessLevel = Permissions.getAccessLevel(Permissions.getViewCheque())
                    if (accessLevel == Permissions.getViewAccessLevel()) denyPermission()

                    cachePrefix = G.imageDir + "cheque_"
                    preImageName = "cheque_"
                    headerText = getString(R.string.ic_lin_cheque)

                    // Cheques take every row whose not-send column is 0, with no person filter in
                    // the query.
                    val c: Cursor = G.database.rawQuery(
                        "SELECT * FROM cheque WHERE " + Cheque.getNotSendColumn() + " = 0",
                        null
                    )
                    while (c.moveToNext()) {
                        if (accessLevel == Permissions.getAllowedLevel()) {
                            if (CursorHelper.getString(c, PayReciveTable.getUserNameColumn()) != currentUserName) continue
                        }
                        if (buyerSellId > 0) {
                            if (CursorHelper.getLongOrZero(c, "buy_sell_id") != buyerSellId) continue
                        }
                        val ca = CursorHelper
                        val listItem = ListItem()
                        listItem.id = ca.getLongOrZero(c, "cheque_id")
                        listItem.title = getString(R.string.cheque_price) + "  |  " + MoneyFormat.format2(ca.getDouble(c, "amount")) + " " + G.currency
                        listItem.dateText = ca.getString(c, Cheque.dateTimeColumn)
                        listItem.dateMillis = AppUtils.parseDateToLong(listItem.dateText)
                        // The subtitle shows the status text for the is_passed value.
                        listItem.subtitle = getString(R.string.cheque_status) + " " + Cheque.getStatusText(ca.getIntOrZero(c, "is_passed"))
                        listItem.detail = ca.getString(c, Cheque.infoColumn)
                        loaded.add(listItem)
                    }
                    c.close()
                }
            }

            // Sort by date descending
            Collections.sort(loaded) { o1, o2 -> o2.dateMillis.compareTo(o1.dateMillis) }

        }, {
            // After loading
            allItems.clear()
            // The completion block replaces allItems and shows every loaded item, whatever the
            // checkbox state.
            allItems.addAll(loaded)
            shownItems.clear()
            shownItems.addAll(allItems)
            mAdapter.notifyDataSetChanged()
            swipeLayout.isRefreshing = false
        })
    }

    // ── Search (filter) ────────────────────────────────────────────────────────

    fun filterItems() {
        // An empty query restores the full list and returns early.
        val query = edtSearch.text.toString()
        if (query.length == 0) {
            shownItems.clear()
            shownItems.addAll(allItems)
            mAdapter.notifyDataSetChanged()
            return
        }
        shownItems.clear()
        // The adapter is notified while shownItems is empty, then notified again once matches are
        // added.
        mAdapter.notifyDataSetChanged()

        for (item in allItems) {
            // Only the title is compared case-insensitively, using the default locale. Subtitle
            // and detail must match case exactly. For example, "ali" matches a title "Ali | …" but
            // not a detail "Ali".
            if (item.title.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault())) ||
                item.subtitle.contains(query) ||
                item.detail.contains(query)
            ) {
                shownItems.add(item)
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    // ── Checkboxes for shipping control ────────────────────────────────────────

    fun initCheckBoxes() {
        // The colors are resolved first because each checkbox below uses them for its text and
        // tint.
        sellColor = getColor3(R.color.sell_color)
        buyColor = getColor3(R.color.buy_color)
        receiveColor = getColor3(R.color.recive_color)

        // The checkboxes are added to the row in this order: preparing, not sent, sent. Their
        // labels are the same texts that loadItems puts on sell rows.
        val bsTable = BuySellTable
        // preparing
        chkPreparing = CheckBox(this)
        chkPreparing.text = bsTable.getPreparingLabel()
        chkPreparing.setTextColor(sellColor)
        CompoundButtonCompat.setButtonTintList(chkPreparing, ColorStateList.valueOf(sellColor))
        addCheckBoxToLayout(chkPreparing)

        // not sent
        chkNotSend = CheckBox(this)
        chkNotSend.text = bsTable.getNotSendLabel()
        chkNotSend.setTextColor(receiveColor)
        CompoundButtonCompat.setButtonTintList(chkNotSend, ColorStateList.valueOf(receiveColor))
        addCheckBoxToLayout(chkNotSend)

        // sent
        chkSent = CheckBox(this)
        chkSent.text = bsTable.getProductSendLabel()
        chkSent.setTextColor(buyColor)
        CompoundButtonCompat.setButtonTintList(chkSent, ColorStateList.valueOf(buyColor))
        addCheckBoxToLayout(chkSent)
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // table_name, the adapter and the views are set up here. onResume, which follows, performs
        // the first load.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_search_view)
        titleText = ""

        // Everything that depends on the list kind (hint, checkboxes, queries, tap targets) is
        // keyed on this string.
        table_name = "" + intent.getStringExtra("table_name")
        buyerSellId = intent.getLongExtra("buy_sell_id", 0L)
        shippingControl = PremiumManager.isShippingControl()

        edtSearch = findViewById(R.id.edtSearch)
        val lytContentWithRecyclerView = findViewById<LinearLayout>(R.id.lytAll)

        // Set search hint based on the list type
        when (table_name) {
            "back_buy_sell" -> edtSearch.setHint(getString(R.string.search_back_product_list))
            // Sets the search hint for each list kind. An unknown table_name keeps the layout's
            // default hint.
            SELLS -> edtSearch.setHint(R.string.search_in_sells)
            BUYES -> edtSearch.setHint(R.string.search_in_buyes)
            "cheque" -> edtSearch.setHint(R.string.search_in_cheques)
            PAYES -> edtSearch.setHint(R.string.search_in_payes)
            RECIVES -> edtSearch.setHint(R.string.search_in_recives)
        }

        // Add shipping-status checkboxes for the sell list if shipping control is enabled
        if (shippingControl && table_name == SELLS) {
            // The checkbox row is inserted at index 0 of lytAll, above the list, and only for the
            // sell list with shipping control on.
            lytCheckBoxes = LinearLayout(getActivityRef())
            lytCheckBoxes.orientation = LinearLayout.HORIZONTAL
            lytContentWithRecyclerView.addView(lytCheckBoxes, 0)
            lytCheckBoxes.setGravity(Gravity.CENTER)
            initCheckBoxes()
        }

        // RecyclerView setup
        recyclerView = findViewById(R.id.recycler_view)
        // The rows do not change the RecyclerView's own size, which is why fixed size is declared.
        recyclerView.setHasFixedSize(true)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(layoutManager)
        mAdapter = ListAdapter()
        recyclerView.setAdapter(mAdapter)

        // Pull-to-refresh runs onRefresh, which syncs and then reloads.
        swipeLayout.isEnabled = true
        swipeLayout.setOnRefreshListener { onRefresh() }

        // Each text change reruns filterItems over allItems, so filtering never needs a database
        // query.
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filterItems()
            }
        })
    }

    /**
     * The list reloads on each resume only while the search box is empty. Returning with a search
     * typed keeps the current filtered list.
     */
    override fun onResume() {
        super.onResume()
        if (edtSearch.text.toString().length == 0) {
            loadItems()
        }
    }

    // ── CheckBox helpers ───────────────────────────────────────────────────────

    fun addCheckBoxToLayout(checkBox: CheckBox) {
        // The container settings are applied again for each checkbox. Setting them again does not
        // change the result.
        lytCheckBoxes.orientation = LinearLayout.HORIZONTAL
        lytCheckBoxes.setGravity(Gravity.CENTER)
        lytCheckBoxes.setPadding(0, 20, 0, 0)

        val listener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                refreshChecked()
            }
        }

        // Horizontal padding spaces the checkboxes out within the centered row.
        checkBox.setPadding(15, 0, 15, 0)
        lytCheckBoxes.addView(checkBox)
        checkBox.tag = "m"
        // With a right-to-left layout direction, the box is drawn on the right of its label.
        checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // The checkbox is checked before the listener is attached, so this first check does not
        // call refreshChecked.
        checkBox.isChecked = true
        checkBox.setOnCheckedChangeListener(listener)
    }

    /** Rebuild [shownItems] based on the checked state of the send-status checkboxes. */
    fun refreshChecked() {
        // Each item with status 0, 3 or 7 is shown or hidden according to its checkbox, and items
        // with other statuses are left as they are. For example, unchecking "preparing" removes
        // every status-3 item, and checking it again puts them back through toggleItem.
        for (item in allItems) {
            when (item.sendStatus) {
                0 -> toggleItem(this, chkNotSend, item)
                3 -> toggleItem(this, chkPreparing, item)
                7 -> toggleItem(this, chkSent, item)
            }
        }
    }
}
