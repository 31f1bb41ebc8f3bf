/*
 * Builds a feed of record changes: inserts, edits and removals across eleven tables, from persons
 * and sells to cheques and sell returns. The changes come either from one named user passed in the
 * intent or from every user other than the one logged in. loadData scans each table, turns each
 * qualifying row into one or two WorkItem entries, sorts them newest first and swaps them into the
 * shared items list on the UI thread. WorkAdapter renders that list and sends taps to the matching
 * detail screen. showExportPopup writes the same list, or a separate sell summary built by
 * fillRows, to PDF or Excel. marketerName and isMarketerFiltered are set once in onCreate and
 * decide which rows every pass keeps.
 */
package ir.zallemex.supermarket.marketer

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import de.hdodenhof.circleimageview.CircleImageView
import fundacc.FundAccTable
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.ArrayToPDF
import tools.BackgroundTask
import tools.CursorHelper
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView
import tools.excel.xls.ExcelExporter
import tools.excel.xls.ExcelRow

/**
 * Holds the feed, its pull-to-refresh and its export menu. All list data lives in items: loadData
 * replaces it, and the adapter and the two activity exports read it.
 */
class ActivityViewMarketerWorks : ActivityRoot() {

    /**
     * One line of the feed. A single database row can give two of these, one for its insert and
     * one for a later update. Both share id and type but differ in timestamp, title and date.
     */
    class WorkItem {
        /**
         * Primary key of the source row. Together with type it picks the detail screen opened on
         * tap and forms the image key, for example "cost_7".
         */
        var id: Long = 0
        /**
         * HTML text made of an action label, " : ", a bold name or amount, and sometimes a small
         * removed marker. It goes through Html.fromHtml before it is shown or exported.
         */
        var title: String? = null
        /**
         * Plain text under the title. It holds a relative time, and in all-users mode it starts
         * with the author's name; for some tables a line break separates the two.
         */
        var date: String? = null
        /**
         * Table key such as "person" or "cost". It must equal one of the strings in the adapter's
         * click dispatch, otherwise tapping the entry does nothing.
         */
        var type: String? = null
        /**
         * Every entry sets this to G.getMyImageDir().
         */
        var imageFolder: String? = null
        /**
         * String resource id whose text is an icon glyph. The adapter writes it into a TextView
         * with getText rather than loading it as a drawable.
         */
        var iconRes: Int = 0
        /**
         * The insert time or the update time of the source row, whichever this entry stands for.
         * It is the descending sort key and is also handed to the image loader.
         */
        var timestamp: Long = 0
    }

    /**
     * Assigned in onCreate. The !! uses there rely on the layout containing R.id.recycler_view.
     */
    private var recyclerView: MyRecyclerView? = null
    /**
     * Shared list behind the adapter and both activity exports. loadData changes it only inside
     * runOnUiThread, and reload empties it first.
     */
    var items = ArrayList<WorkItem>()
    /**
     * Created in onCreate before loadData runs, because the UI-thread block at the end of loadData
     * and the completion in reload both dereference it with !!.
     */
    var adapter: WorkAdapter? = null
    /**
     * Value of the "marketer_user_name" extra, or empty when none was passed. It is compared with
     * the author columns of every table.
     */
    var marketerName = ""
    /**
     * True when marketerName is non-empty. In that mode only entries whose author equals
     * marketerName are kept; otherwise entries by anyone except the logged-in user are kept.
     */
    var isMarketerFiltered = false

    /**
     * Loading dialog for the two sell exports. It is kept in a field so the background completion
     * block can dismiss it through AppUtils.dismissSafely.
     */
    private var progressDialog: Dialog? = null

    /**
     * Reads the filter from the intent and sets the title to match. It then wires the list and
     * refresh gesture, starts the first load and hooks the floating button to the export menu.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view2)

        // A missing extra becomes an empty string, which selects the all-users mode below.
        marketerName = intent.getStringExtra("marketer_user_name") ?: ""
        if (marketerName.isEmpty()) {
            titleText = getString(R.string.marketers_works)
            isMarketerFiltered = false
        } else {
            // With an extra of user1, the title is the marketer_works text, a space and user1.
            titleText = getString(R.string.marketer_works) + " " + marketerName
            isMarketerFiltered = true
        }

        // Pull-to-refresh clears and rebuilds the list through reload.
        swipeLayout.setOnRefreshListener { reload() }
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView!!.setHasFixedSize(true)
        // A vertical LinearLayoutManager stacks entries top to bottom in the sorted order, so the
        // newest entry is first.
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        // The adapter must exist before loadData runs, since loadData's UI-thread block calls
        // notifyDataSetChanged on it.
        adapter = WorkAdapter()
        recyclerView!!.adapter = adapter

        // First fill of the list. Later fills come only from the refresh gesture.
        loadData()

        val fab = findViewById<View>(R.id.fab)
        // Opens the export menu. Both activity exports read whatever items holds at the moment of
        // the tap.
        fab.setOnClickListener { showExportPopup() }
    }

    /**
     * Empties the visible list at once, then runs loadData through BackgroundTask. When the task
     * completes, it notifies the adapter again and turns off the refresh spinner.
     */
    fun reload() {
        // Clearing and notifying first shows an empty list while the tables are scanned again.
        items.clear()
        adapter!!.notifyDataSetChanged()
        // loadData swaps the list contents in its own runOnUiThread block. The completion below
        // only repeats the notify and clears isRefreshing.
        val callable = Runnable { loadData() }
        BackgroundTask(callable, activityRef).execute {
            adapter!!.notifyDataSetChanged()
            swipeLayout.isRefreshing = false
        }
    }

    /**
     * Rebuilds the feed inside the callback given to G.sync.fetch. Each table is scanned with the
     * same pattern: skip a zero id, read the author and time columns, then add an insert entry and
     * possibly an update entry. Afterwards the collected entries are sorted and published.
     */
    fun loadData() {
        G.sync.fetch(activityRef, true) {
            // This toast appears each time the callback runs, before any table is read.
            AppUtils.showStringResToast(R.string.done)

            // Compared with the author columns in all-users mode; entries written by this user are
            // left out there.
            val currentUserName = Login.getUserName()
            // Entries are collected in a local list and handed to the adapter on the UI thread.
            val items = ArrayList<WorkItem>()

            // ----- Persons -----
            var personCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  person", null
            )
            // Every row of the table is read, and all filtering happens in Kotlin rather than in
            // the SQL.
            while (personCursor.moveToNext()) {
                val accessors = CursorHelper
                // A zero id is treated as no real record, so such a row never reaches the feed.
                val personId = accessors.getLongOrZero(personCursor, "person_id")
                if (personId != 0L) {
                    val updatedBy = accessors.getString(personCursor, Person.instance.updateByUserColumn)
                    val insertedBy = accessors.getString(personCursor, Person.instance.insertByUserColumn)
                    val insertTime = accessors.getLongOrZero(personCursor, Person.instance.insertTimeColumn)
                    val updateTime = accessors.getLongOrZero(personCursor, Person.instance.updateTimeColumn)
                    // Removal is a flag column equal to 1, not a deleted row, so removed records
                    // still appear, labelled as removed.
                    val isRemoved = accessors.getIntOrZero(personCursor, Person.instance.removeColumn) == 1

                    // Filtered mode keeps only entries whose author equals marketerName. The date
                    // line then omits the author, since it would always be that marketer.
                    if (isMarketerFiltered) {
                        // The insert test and the update test below are independent. A person both
                        // created and edited by the marketer yields two entries.
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = personId
                            item.title = getString(R.string.new_customer) + " : " + AppUtils.wrapBold(accessors.getString(personCursor, "name"))
                            // A removed record keeps its "new" entry, with a small removed marker
                            // appended to the title.
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "person"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_people
                            item.date = AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        // The update time must be strictly later than the insert time. Inserted at
                        // 1000 and updated at 1000 gives only the new entry; updated at 1500 adds
                        // a second entry stamped 1500.
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = personId
                            // The label comes from the current removed flag. A row that is edited
                            // and later removed therefore shows a single remove entry, not an edit
                            // entry.
                            if (isRemoved) item.title = getString(R.string.remove_person) + " : " + AppUtils.wrapBold(accessors.getString(personCursor, "name"))
                            else item.title = getString(R.string.edit_customer) + " : " + AppUtils.wrapBold(accessors.getString(personCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "person"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_people
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        // All-users mode decides the insert and the update separately. A person
                        // created by the logged-in user but edited by someone else shows only the
                        // edit entry.
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = personId
                            item.title = getString(R.string.new_customer) + " : " + AppUtils.wrapBold(accessors.getString(personCursor, "name"))
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "person"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_people
                            // The author is placed before the relative time, with a space between
                            // them, for persons, sells, payments, cheques and returns.
                            item.date = getString(R.string.by) + " : " + insertedBy + " " + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        // Equal insert and update times count as no edit here as well, so an
                        // untouched row gives one entry at most.
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = personId
                            if (isRemoved) item.title = getString(R.string.remove_person) + " : " + AppUtils.wrapBold(accessors.getString(personCursor, "name"))
                            else item.title = getString(R.string.edit_customer) + " : " + AppUtils.wrapBold(accessors.getString(personCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "person"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_people
                            item.date = getString(R.string.by) + " : " + updatedBy + " " + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }

            // Each section opens and closes its own cursor before the next query starts.
            personCursor.close()

            // ----- BuySell -----
            var buySellCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  buy_sell", null
            )
            // Sells are labelled with the formatted amount and the currency rather than a name.
            while (buySellCursor.moveToNext()) {
                val accessors = CursorHelper
                val buySellId = accessors.getLongOrZero(buySellCursor, "buy_sell_id")
                if (buySellId != 0L) {
                    val updatedBy = accessors.getString(buySellCursor, BuySellTable.instance.updateByUserColumn)
                    val insertedBy = accessors.getString(buySellCursor, BuySellTable.instance.insertByUserColumn)
                    // The stored sell date text. Only the filtered-mode insert entry uses it.
                    val infoDate = accessors.getString(buySellCursor, BuySellTable.instance.dateTimeColumn)
                    val insertTime = accessors.getLongOrZero(buySellCursor, BuySellTable.instance.insertTimeColumn)
                    val updateTime = accessors.getLongOrZero(buySellCursor, BuySellTable.instance.updateTimeColumn)
                    val isRemoved = accessors.getIntOrZero(buySellCursor, Person.instance.removeColumn) == 1

                    if (isMarketerFiltered) {
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = buySellId
                            // MoneyFormat.format2 formats the amount column, and G.getCurrency()
                            // follows it after a space.
                            item.title = getString(R.string.new_sell) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(buySellCursor, "amount"))) + " " + G.getCurrency()
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_buy
                            // The stored sell date is placed before the relative time. If that
                            // date is empty, trim removes the leading space left by the joining "
                            // ".
                            item.date = (infoDate + " " + AppUtils.getTimeAgo(insertTime)).trim()
                            items.add(item)
                        }
                        // The update entry shows only the relative time of the update, without the
                        // stored sell date.
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = buySellId
                            if (isRemoved) item.title = getString(R.string.remove_sell) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(buySellCursor, "amount"))) + " " + G.getCurrency()
                            else item.title = getString(R.string.edit_sell) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(buySellCursor, "amount"))) + " " + G.getCurrency()
                            item.timestamp = updateTime
                            item.type = "buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_buy
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        // In all-users mode the sell's date line carries the author and relative
                        // time but not the stored sell date.
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = buySellId
                            item.title = getString(R.string.new_sell) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(buySellCursor, "amount"))) + " " + G.getCurrency()
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_buy
                            item.date = getString(R.string.by) + " : " + insertedBy + " " + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        // The update entry names the updating user, who may differ from the user
                        // who created the sell.
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = buySellId
                            if (isRemoved) item.title = getString(R.string.remove_sell) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(buySellCursor, "amount"))) + " " + G.getCurrency()
                            else item.title = getString(R.string.edit_sell) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(buySellCursor, "amount"))) + " " + G.getCurrency()
                            item.timestamp = updateTime
                            item.type = "buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_buy
                            item.date = getString(R.string.by) + " : " + updatedBy + " " + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }

            buySellCursor.close()

            // ----- PayRecive -----
            var payReciveCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  pay_recive", null
            )
            // Payment rows use the bank-card icon and show the amount column with the currency.
            while (payReciveCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(payReciveCursor, "pay_recive_id")
                if (id != 0L) {
                    val updatedBy = accessors.getString(payReciveCursor, PayReciveTable.instance.updateByUserColumn)
                    val insertedBy = accessors.getString(payReciveCursor, PayReciveTable.instance.insertByUserColumn)
                    val insertTime = accessors.getLongOrZero(payReciveCursor, PayReciveTable.instance.insertTimeColumn)
                    val updateTime = accessors.getLongOrZero(payReciveCursor, PayReciveTable.instance.updateTimeColumn)
                    // Each of these tables reads the removed flag through its own table object's
                    // column name.
                    val isRemoved = accessors.getIntOrZero(payReciveCursor, PayReciveTable.instance.removeColumn) == 1

                    if (isMarketerFiltered) {
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = id
                            // The title shows the formatted payment amount in bold, followed by
                            // the currency.
                            item.title = getString(R.string.new_pay) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(payReciveCursor, "amount"))) + " " + G.getCurrency()
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "pay_recive"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = id
                            // The removed flag decides between the remove_pay and edit_pay labels
                            // for the update entry.
                            if (isRemoved) item.title = getString(R.string.remove_pay) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(payReciveCursor, "amount"))) + " " + G.getCurrency()
                            else item.title = getString(R.string.edit_pay) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(payReciveCursor, "amount"))) + " " + G.getCurrency()
                            item.timestamp = updateTime
                            item.type = "pay_recive"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = id
                            item.title = getString(R.string.new_pay) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(payReciveCursor, "amount"))) + " " + G.getCurrency()
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "pay_recive"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = getString(R.string.by) + " : " + insertedBy + " " + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        // The same all-users rule applies as for persons: the updater must differ
                        // from the logged-in user, and the update time must be later.
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_pay) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(payReciveCursor, "amount"))) + " " + G.getCurrency()
                            else item.title = getString(R.string.edit_pay) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(payReciveCursor, "amount"))) + " " + G.getCurrency()
                            item.timestamp = updateTime
                            item.type = "pay_recive"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = getString(R.string.by) + " : " + updatedBy + " " + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }

            payReciveCursor.close()

            // ----- Product -----
            var productCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  product", null
            )
            // Products are read through the acc alias of the same CursorHelper; the title shows
            // the product name.
            while (productCursor.moveToNext()) {
                val acc = CursorHelper
                val productId = acc.getLongOrZero(productCursor, "product_id")
                if (productId != 0L) {
                    val updatedBy = acc.getString(productCursor, Product.instance.updateByUserColumn)
                    val insertedBy = acc.getString(productCursor, Product.instance.insertByUserColumn)
                    val insertTime = acc.getLongOrZero(productCursor, Product.instance.insertTimeColumn)
                    val updateTime = acc.getLongOrZero(productCursor, Product.instance.updateTimeColumn)
                    // The removed flag comes from the product table's own remove column.
                    val isRemoved = acc.getIntOrZero(productCursor, Product.instance.removeColumn) == 1

                    if (isMarketerFiltered) {
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = productId
                            item.title = getString(R.string.new_product) + " : " + AppUtils.wrapBold(acc.getString(productCursor, "name"))
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "product"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_box
                            item.date = AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = productId
                            if (isRemoved) item.title = getString(R.string.remove_product) + " : " + AppUtils.wrapBold(acc.getString(productCursor, "name"))
                            else item.title = getString(R.string.edit_products) + " : " + AppUtils.wrapBold(acc.getString(productCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "product"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_box
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = productId
                            item.title = getString(R.string.new_product) + " : " + AppUtils.wrapBold(acc.getString(productCursor, "name"))
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "product"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_box
                            // Products, inputs, fund accounts, deposits, withdrawals and costs put
                            // a line break between author and time. Because the holder's date view
                            // is multi-line, this renders as two lines.
                            item.date = getString(R.string.by) + " : " + insertedBy + "\n" + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = productId
                            if (isRemoved) item.title = getString(R.string.remove_product) + " : " + AppUtils.wrapBold(acc.getString(productCursor, "name"))
                            else item.title = getString(R.string.edit_products) + " : " + AppUtils.wrapBold(acc.getString(productCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "product"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_box
                            // The update entry names the user from the update column, again above
                            // the relative time.
                            item.date = getString(R.string.by) + " : " + updatedBy + "\n" + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }

            productCursor.close()

            // ----- InOut -----
            var inOutCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  in_out", null
            )
            // Stock inputs and outputs; only movements not tied to a sell make it into the feed.
            while (inOutCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(inOutCursor, "in_out_id")
                if (id != 0L) {
                    val buySellId = accessors.getLongOrZero(inOutCursor, "buy_sell_id")
                    val productId = accessors.getLongOrZero(inOutCursor, "product_id")
                    // A row with buy_sell_id above 0, for example 42, is skipped entirely; only
                    // rows whose value is 0 or less continue.
                    if (buySellId <= 0) {
                        val updatedBy = accessors.getString(inOutCursor, InOutTable.instance.updateByUserColumn)
                        val insertedBy = accessors.getString(inOutCursor, InOutTable.instance.insertByUserColumn)
                        val insertTime = accessors.getLongOrZero(inOutCursor, InOutTable.instance.insertTimeColumn)
                        val updateTime = accessors.getLongOrZero(inOutCursor, InOutTable.instance.updateTimeColumn)
                        val isRemoved = accessors.getIntOrZero(inOutCursor, InOutTable.instance.removeColumn) == 1
                        // The product name is looked up once per qualifying row, even when neither
                        // entry passes the filter.
                        val productName = Product.instance.getName(productId)

                        if (isMarketerFiltered) {
                            if (marketerName == insertedBy) {
                                val item = WorkItem()
                                item.id = id
                                // The title names the product moved rather than a quantity.
                                item.title = getString(R.string.new_input) + " : " + AppUtils.wrapBold(productName)
                                if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                                item.timestamp = insertTime
                                item.type = "in_out"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_input
                                item.date = AppUtils.getTimeAgo(insertTime)
                                items.add(item)
                            }
                            if (marketerName == updatedBy && updateTime > insertTime) {
                                val item = WorkItem()
                                item.id = id
                                if (isRemoved) item.title = getString(R.string.remove_input) + " : " + AppUtils.wrapBold(productName)
                                else item.title = getString(R.string.edit_input) + " : " + AppUtils.wrapBold(productName)
                                item.timestamp = updateTime
                                item.type = "in_out"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_input
                                item.date = AppUtils.getTimeAgo(updateTime)
                                items.add(item)
                            }
                        } else {
                            if (insertedBy != currentUserName) {
                                val item = WorkItem()
                                item.id = id
                                item.title = getString(R.string.new_input) + " : " + AppUtils.wrapBold(productName)
                                if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                                item.timestamp = insertTime
                                item.type = "in_out"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_input
                                item.date = getString(R.string.by) + " : " + insertedBy + "\n" + AppUtils.getTimeAgo(insertTime)
                                items.add(item)
                            }
                            if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                                val item = WorkItem()
                                item.id = id
                                if (isRemoved) item.title = getString(R.string.remove_input) + " : " + AppUtils.wrapBold(productName)
                                else item.title = getString(R.string.edit_input) + " : " + AppUtils.wrapBold(productName)
                                item.timestamp = updateTime
                                item.type = "in_out"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_input
                                item.date = getString(R.string.by) + " : " + updatedBy + "\n" + AppUtils.getTimeAgo(updateTime)
                                items.add(item)
                            }
                        }
                    }
                }
            }

            inOutCursor.close()

            // ----- FundAcc -----
            var fundAccCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  fund_acc", null
            )
            // Fund accounts use the fund icon and show the account name.
            while (fundAccCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(fundAccCursor, "fund_acc_id")
                if (id != 0L) {
                    val updatedBy = accessors.getString(fundAccCursor, FundAccTable.instance.updateByUserColumn)
                    val insertedBy = accessors.getString(fundAccCursor, FundAccTable.instance.insertByUserColumn)
                    val insertTime = accessors.getLongOrZero(fundAccCursor, FundAccTable.instance.insertTimeColumn)
                    val updateTime = accessors.getLongOrZero(fundAccCursor, FundAccTable.instance.updateTimeColumn)
                    // The removed flag is read from the fund account table's remove column.
                    val isRemoved = accessors.getIntOrZero(fundAccCursor, FundAccTable.instance.removeColumn) == 1

                    if (isMarketerFiltered) {
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = id
                            item.title = getString(R.string.new_fund_acc) + " : " + AppUtils.wrapBold(accessors.getString(fundAccCursor, "name"))
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "fund_acc"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_fund
                            item.date = AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_fund_acc) + " : " + AppUtils.wrapBold(accessors.getString(fundAccCursor, "name"))
                            else item.title = getString(R.string.edit_fund_acc) + " : " + AppUtils.wrapBold(accessors.getString(fundAccCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "fund_acc"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_fund
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = id
                            // The insert entry in all-users mode shows the account name in bold
                            // and uses the newline date layout.
                            item.title = getString(R.string.new_fund_acc) + " : " + AppUtils.wrapBold(accessors.getString(fundAccCursor, "name"))
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "fund_acc"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_fund
                            item.date = getString(R.string.by) + " : " + insertedBy + "\n" + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_fund_acc) + " : " + AppUtils.wrapBold(accessors.getString(fundAccCursor, "name"))
                            else item.title = getString(R.string.edit_fund_acc) + " : " + AppUtils.wrapBold(accessors.getString(fundAccCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "fund_acc"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_fund
                            item.date = getString(R.string.by) + " : " + updatedBy + "\n" + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }

            fundAccCursor.close()

            // ----- Deposit -----
            var depositCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  deposit", null
            )
            // Deposits are shown with the price column as the amount.
            while (depositCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(depositCursor, "deposit_id")
                if (id != 0L) {
                    val cheque_id = accessors.getLongOrZero(depositCursor, "cheque_id")
                    val pay_recive_id = accessors.getLongOrZero(depositCursor, "pay_recive_id")
                    // Only standalone deposits pass. A deposit with pay_recive_id 5 or cheque_id 3
                    // is skipped; both values must be 0 or less.
                    if (pay_recive_id <= 0 && cheque_id <= 0) {
                        val updatedBy = accessors.getString(depositCursor, DepositTable.instance.updateByUserColumn)
                        val insertedBy = accessors.getString(depositCursor, DepositTable.instance.insertByUserColumn)
                        val insertTime = accessors.getLongOrZero(depositCursor, DepositTable.instance.insertTimeColumn)
                        val updateTime = accessors.getLongOrZero(depositCursor, DepositTable.instance.updateTimeColumn)
                        val isRemoved = accessors.getIntOrZero(depositCursor, DepositTable.instance.removeColumn) == 1

                        if (isMarketerFiltered) {
                            if (marketerName == insertedBy) {
                                val item = WorkItem()
                                item.id = id
                                // Deposits and withdrawals read their amount from the "price"
                                // column, not "amount".
                                item.title = getString(R.string.new_deposit) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(depositCursor, "price"))) + " " + G.getCurrency()
                                if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                                item.timestamp = insertTime
                                item.type = "deposit"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_deposit
                                item.date = AppUtils.getTimeAgo(insertTime)
                                items.add(item)
                            }
                            if (marketerName == updatedBy && updateTime > insertTime) {
                                val item = WorkItem()
                                item.id = id
                                if (isRemoved) item.title = getString(R.string.remove_deposit) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(depositCursor, "price"))) + " " + G.getCurrency()
                                else item.title = getString(R.string.edit_deposit) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(depositCursor, "price"))) + " " + G.getCurrency()
                                item.timestamp = updateTime
                                item.type = "deposit"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_deposit
                                item.date = AppUtils.getTimeAgo(updateTime)
                                items.add(item)
                            }
                        } else {
                            if (insertedBy != currentUserName) {
                                val item = WorkItem()
                                item.id = id
                                item.title = getString(R.string.new_deposit) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(depositCursor, "price"))) + " " + G.getCurrency()
                                if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                                item.timestamp = insertTime
                                item.type = "deposit"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_deposit
                                item.date = getString(R.string.by) + " : " + insertedBy + "\n" + AppUtils.getTimeAgo(insertTime)
                                items.add(item)
                            }
                            if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                                val item = WorkItem()
                                item.id = id
                                if (isRemoved) item.title = getString(R.string.remove_deposit) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(depositCursor, "price"))) + " " + G.getCurrency()
                                else item.title = getString(R.string.edit_deposit) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(depositCursor, "price"))) + " " + G.getCurrency()
                                item.timestamp = updateTime
                                item.type = "deposit"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_deposit
                                item.date = getString(R.string.by) + " : " + updatedBy + "\n" + AppUtils.getTimeAgo(updateTime)
                                items.add(item)
                            }
                        }
                    }
                }
            }
            depositCursor.close()

            // ----- Withdrawal -----
            var withdrawalCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  withdrawal", null
            )
            // Withdrawals follow the deposit pattern with one more link column.
            while (withdrawalCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(withdrawalCursor, "withdrawal_id")
                if (id != 0L) {
                    val cheque_id = accessors.getLongOrZero(withdrawalCursor, "cheque_id")
                    val pay_recive_id = accessors.getLongOrZero(withdrawalCursor, "pay_recive_id")
                    val cost_id = accessors.getLongOrZero(withdrawalCursor, "cost_id")
                    // A withdrawal also needs cost_id 0 or less, so withdrawals tied to a payment,
                    // a cheque or a cost are all left out.
                    if (pay_recive_id <= 0 && cheque_id <= 0 && cost_id <= 0) {
                        val updatedBy = accessors.getString(withdrawalCursor, WithdrawalTable.instance.updateByUserColumn)
                        val insertedBy = accessors.getString(withdrawalCursor, WithdrawalTable.instance.insertByUserColumn)
                        val insertTime = accessors.getLongOrZero(withdrawalCursor, WithdrawalTable.instance.insertTimeColumn)
                        val updateTime = accessors.getLongOrZero(withdrawalCursor, WithdrawalTable.instance.updateTimeColumn)
                        val isRemoved = accessors.getIntOrZero(withdrawalCursor, WithdrawalTable.instance.removeColumn) == 1

                        if (isMarketerFiltered) {
                            if (marketerName == insertedBy) {
                                val item = WorkItem()
                                item.id = id
                                // The title shows the formatted withdrawal price in bold with the
                                // currency.
                                item.title = getString(R.string.new_withdrawal) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(withdrawalCursor, "price"))) + " " + G.getCurrency()
                                if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                                item.timestamp = insertTime
                                item.type = "withdrawal"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_withdrawal
                                item.date = AppUtils.getTimeAgo(insertTime)
                                items.add(item)
                            }
                            if (marketerName == updatedBy && updateTime > insertTime) {
                                val item = WorkItem()
                                item.id = id
                                if (isRemoved) item.title = getString(R.string.remove_withdrawal) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(withdrawalCursor, "price"))) + " " + G.getCurrency()
                                else item.title = getString(R.string.edit_withdrawal) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(withdrawalCursor, "price"))) + " " + G.getCurrency()
                                item.timestamp = updateTime
                                item.type = "withdrawal"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_withdrawal
                                item.date = AppUtils.getTimeAgo(updateTime)
                                items.add(item)
                            }
                        } else {
                            if (insertedBy != currentUserName) {
                                val item = WorkItem()
                                item.id = id
                                item.title = getString(R.string.new_withdrawal) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(withdrawalCursor, "price"))) + " " + G.getCurrency()
                                if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                                item.timestamp = insertTime
                                item.type = "withdrawal"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_withdrawal
                                item.date = getString(R.string.by) + " : " + insertedBy + "\n" + AppUtils.getTimeAgo(insertTime)
                                items.add(item)
                            }
                            if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                                val item = WorkItem()
                                item.id = id
                                if (isRemoved) item.title = getString(R.string.remove_withdrawal) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(withdrawalCursor, "price"))) + " " + G.getCurrency()
                                else item.title = getString(R.string.edit_withdrawal) + " : " + AppUtils.wrapBold(MoneyFormat.format2(accessors.getDouble(withdrawalCursor, "price"))) + " " + G.getCurrency()
                                item.timestamp = updateTime
                                item.type = "withdrawal"
                                item.imageFolder = G.getMyImageDir()
                                item.iconRes = R.string.ic_lin_withdrawal
                                item.date = getString(R.string.by) + " : " + updatedBy + "\n" + AppUtils.getTimeAgo(updateTime)
                                items.add(item)
                            }
                        }
                    }
                }
            }
            withdrawalCursor.close()

            // ----- Cost -----
            var costCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  cost", null
            )
            // Costs show their name rather than an amount, and share the bank-card icon with
            // payments.
            while (costCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(costCursor, "cost_id")
                if (id != 0L) {
                    val updatedBy = accessors.getString(costCursor, CostTable.instance.updateByUserColumn)
                    val insertedBy = accessors.getString(costCursor, CostTable.instance.insertByUserColumn)
                    val insertTime = accessors.getLongOrZero(costCursor, CostTable.instance.insertTimeColumn)
                    val updateTime = accessors.getLongOrZero(costCursor, CostTable.instance.updateTimeColumn)
                    val isRemoved = accessors.getIntOrZero(costCursor, CostTable.instance.removeColumn) == 1

                    if (isMarketerFiltered) {
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = id
                            // The cost's name column supplies the bold part of the title.
                            item.title = getString(R.string.new_cost) + " : " + AppUtils.wrapBold(accessors.getString(costCursor, "name"))
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "cost"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_cost) + " : " + AppUtils.wrapBold(accessors.getString(costCursor, "name"))
                            else item.title = getString(R.string.edit_cost) + " : " + AppUtils.wrapBold(accessors.getString(costCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "cost"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = id
                            item.title = getString(R.string.new_cost) + " : " + AppUtils.wrapBold(accessors.getString(costCursor, "name"))
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "cost"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = getString(R.string.by) + " : " + insertedBy + "\n" + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_cost) + " : " + AppUtils.wrapBold(accessors.getString(costCursor, "name"))
                            else item.title = getString(R.string.edit_cost) + " : " + AppUtils.wrapBold(accessors.getString(costCursor, "name"))
                            item.timestamp = updateTime
                            item.type = "cost"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_bankcard
                            item.date = getString(R.string.by) + " : " + updatedBy + "\n" + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }
            costCursor.close()

            // ----- Cheque -----
            var chequeCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  cheque", null
            )
            // Cheques are titled with the counterpart person's name.
            while (chequeCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(chequeCursor, "cheque_id")
                if (id != 0L) {
                    val updatedBy = accessors.getString(chequeCursor, Cheque.instance.updateByUserColumn)
                    val insertedBy = accessors.getString(chequeCursor, Cheque.instance.insertByUserColumn)
                    val insertTime = accessors.getLongOrZero(chequeCursor, Cheque.instance.insertTimeColumn)
                    val updateTime = accessors.getLongOrZero(chequeCursor, Cheque.instance.updateTimeColumn)
                    val isRemoved = accessors.getIntOrZero(chequeCursor, Cheque.instance.removeColumn) == 1

                    // Stays empty when neither side of the cheque matches UserSession.defaultId.
                    var persionName = ""
                    // If the payer is UserSession.defaultId, the receiver is named. For example,
                    // payer_id equal to that id and receiver_id 12 gives the name of person 12.
                    if (accessors.getLongOrZero(chequeCursor, "payer_id") == UserSession.defaultId) {
                        persionName = Person.instance.getPersonName(accessors.getLongOrZero(chequeCursor, "receiver_id"))
                    } else if (accessors.getLongOrZero(chequeCursor, "receiver_id") == UserSession.defaultId) {
                        persionName = Person.instance.getPersonName(accessors.getLongOrZero(chequeCursor, "payer_id"))
                    }

                    if (isMarketerFiltered) {
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = id
                            item.title = getString(R.string.new_cheque) + " : " + AppUtils.wrapBold(persionName)
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "cheque"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_cheque
                            item.date = AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_cheque) + " : " + AppUtils.wrapBold(persionName)
                            else item.title = getString(R.string.edit_cheque) + " : " + AppUtils.wrapBold(persionName)
                            item.timestamp = updateTime
                            item.type = "cheque"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_cheque
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = id
                            item.title = getString(R.string.new_cheque) + " : " + AppUtils.wrapBold(persionName)
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "cheque"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_cheque
                            item.date = getString(R.string.by) + " : " + insertedBy + " " + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_cheque) + " : " + AppUtils.wrapBold(persionName)
                            else item.title = getString(R.string.edit_cheque) + " : " + AppUtils.wrapBold(persionName)
                            item.timestamp = updateTime
                            item.type = "cheque"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_lin_cheque
                            item.date = getString(R.string.by) + " : " + updatedBy + " " + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }
            chequeCursor.close()

            // ----- BackBuySell -----
            var backBuySellCursor = G.databaseAccessors().rawQuery(
                "SELECT * FROM  back_buy_sell", null
            )
            // Sell returns use the product-back icon and follow the same insert and update
            // pattern.
            while (backBuySellCursor.moveToNext()) {
                val accessors = CursorHelper
                val id = accessors.getLongOrZero(backBuySellCursor, "back_buy_sell_id")
                if (id != 0L) {
                    val updatedBy = accessors.getString(backBuySellCursor, BackFromBuySell.instance.updateByUserColumn)
                    val insertedBy = accessors.getString(backBuySellCursor, BackFromBuySell.instance.insertByUserColumn)
                    val insertTime = accessors.getLongOrZero(backBuySellCursor, BackFromBuySell.instance.insertTimeColumn)
                    val updateTime = accessors.getLongOrZero(backBuySellCursor, BackFromBuySell.instance.updateTimeColumn)
                    val isRemoved = accessors.getIntOrZero(backBuySellCursor, BackFromBuySell.instance.removeColumn) == 1
                    // Set to an empty string, so the bold part of every return title is empty.
                    val persionName = ""

                    if (isMarketerFiltered) {
                        if (marketerName == insertedBy) {
                            val item = WorkItem()
                            item.id = id
                            // The insert entry's title is the new_back_from_sell label followed by
                            // the bold name.
                            item.title = getString(R.string.new_back_from_sell) + " : " + AppUtils.wrapBold(persionName)
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "back_buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_product_back
                            item.date = AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if (marketerName == updatedBy && updateTime > insertTime) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_back_from_sell) + " : " + AppUtils.wrapBold(persionName)
                            else item.title = getString(R.string.edit_back_from_sell) + " : " + AppUtils.wrapBold(persionName)
                            item.timestamp = updateTime
                            item.type = "back_buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_product_back
                            item.date = AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    } else {
                        if (insertedBy != currentUserName) {
                            val item = WorkItem()
                            item.id = id
                            item.title = getString(R.string.new_back_from_sell) + " : " + AppUtils.wrapBold(persionName)
                            if (isRemoved) item.title = item.title + " (" + AppUtils.wrapSmall(getString(R.string.removed)) + ")"
                            item.timestamp = insertTime
                            item.type = "back_buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_product_back
                            item.date = getString(R.string.by) + " : " + insertedBy + " " + AppUtils.getTimeAgo(insertTime)
                            items.add(item)
                        }
                        if ((updatedBy != currentUserName) && (updateTime > insertTime)) {
                            val item = WorkItem()
                            item.id = id
                            if (isRemoved) item.title = getString(R.string.remove_back_from_sell) + " : " + AppUtils.wrapBold(persionName)
                            else item.title = getString(R.string.edit_back_from_sell) + " : " + AppUtils.wrapBold(persionName)
                            item.timestamp = updateTime
                            item.type = "back_buy_sell"
                            item.imageFolder = G.getMyImageDir()
                            item.iconRes = R.string.ic_product_back
                            item.date = getString(R.string.by) + " : " + updatedBy + " " + AppUtils.getTimeAgo(updateTime)
                            items.add(item)
                        }
                    }
                }
            }
            backBuySellCursor.close()

            // Newest first: timestamps 500, 900 and 700 end up ordered 900, 700, 500. Each entry
            // sorts by its own insert or update time, so a record's edit can appear far above its
            // creation.
            items.sortWith { o1, o2 -> (o2.timestamp).compareTo(o1.timestamp) }

            // The finished list is published on the UI thread, so the adapter never sees a
            // half-built list from this method.
            runOnUiThread {
                // The qualified name is needed because the local items above shadows the field.
                // Clearing first prevents entries from an earlier pass from being duplicated.
                this@ActivityViewMarketerWorks.items.clear()
                this@ActivityViewMarketerWorks.items.addAll(items)
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    // ===== Export & Reports =====

    fun showExportPopup() {
        // Builds a bottom menu with four export options. The two activity exports write items as
        // currently shown; the two sell exports build a separate table with fillRows on a
        // background task.
        val dialog: Dialog
        val popUpViews = layoutInflater.inflate(R.layout.popup_empty, null)
        dialog = PopUps.createDialog(this, popUpViews)
        // Showing a dialog on a finishing activity is skipped; the views are still filled in
        // below.
        if (!this.isFinishing) dialog.show()

        val popUpBtn = popUpViews.findViewById<TextView>(R.id.txtFab)
        // The popup's top button text is set to a download glyph string.
        popUpBtn.text = getString(R.string.ic_lin_download)

        // Container that receives the four option rows in order: activity PDF, activity Excel,
        // sell PDF, sell Excel.
        val lytAll = popUpViews.findViewById<LinearLayout>(R.id.lytAll)

        // PDF Work Report
        val pdfReportView = layoutInflater.inflate(R.layout.popup_list_single, null)
        val pdfReportTextView = pdfReportView.findViewById<TextView>(R.id.txt)
        val pdfReportImageView = pdfReportView.findViewById<TextView>(R.id.txtIcon)
        pdfReportTextView.text = getString(R.string.get_marketer_activity_pdf)
        pdfReportImageView.text = getString(R.string.ic_pdf)
        lytAll.addView(pdfReportView)
        // Activity PDF: a two-column table with a header row, then one row per feed entry in the
        // current sort order.
        pdfReportView.setOnClickListener {
            val rows = ArrayList<ExcelRow>()

            // Header
            val headerRow = ExcelRow()
            val headerCells = ArrayList<String>()
            headerCells.add(getString(R.string.activity))
            headerCells.add(getString(R.string.user_and_date))
            headerRow.cells = headerCells
            rows.add(headerRow)

            for (item in items) {
                val row = ExcelRow()
                val cells = ArrayList<String>()
                // Html.fromHtml then toString strips the markup, so the bold and small tags do not
                // reach the file.
                cells.add(android.text.Html.fromHtml(item.title).toString())
                // Every branch of loadData sets date, which the !! relies on. The line break
                // becomes " - ", so "by : user1" and its time end up on one line.
                cells.add(android.text.Html.fromHtml(item.date!!.replace("\n", " - ")).toString())
                row.cells = cells
                rows.add(row)
            }

            // Full path made of the documents folder, a fixed prefix, a timestamp and ".pdf".
            val fileName: String = G.getMyDocDir() + "Marketer_report_" + AppUtils.getTimestampFileName() + ".pdf"
            // The PDF title is the marketer's name in filtered mode, or the general
            // marketer_report string otherwise.
            val title: String = if (isMarketerFiltered) marketerName else getString(R.string.marketer_report)

            // The callback shows a popup with the saved file's path.
            ArrayToPDF.generate(this, rows, fileName, title, false, {
                PopUps.showFileSavedPopup(activityRef, fileName)
            })
            // The menu closes right after the generate call, without waiting for its callback.
            dialog.dismiss()
        }

        // Excel Work Report
        val excelReportView = layoutInflater.inflate(R.layout.popup_list_single, null)
        val excelReportTextView = excelReportView.findViewById<TextView>(R.id.txt)
        val excelReportImageView = excelReportView.findViewById<TextView>(R.id.txtIcon)
        excelReportTextView.text = getString(R.string.get_marketer_activity_excel)
        excelReportImageView.text = getString(R.string.ic_excel)
        lytAll.addView(excelReportView)
        // Activity Excel: the same two cells per entry as the PDF, but no header row is added.
        excelReportView.setOnClickListener {
            // Only a base name is built here, with no folder and no extension; ExcelExporter
            // receives it as is.
            val fileName = "Marketer_report_" + AppUtils.getTimestampFileName()
            val rows = ArrayList<ExcelRow>()
            for (item in items) {
                val row = ExcelRow()
                val cells = ArrayList<String>()
                cells.add(android.text.Html.fromHtml(item.title).toString())
                cells.add(android.text.Html.fromHtml(item.date!!.replace("\n", " - ")).toString())
                row.cells = cells
                rows.add(row)
            }
            // Called with true and a null callback.
            ExcelExporter.exportExcel(this, rows, fileName, true, null)
            dialog.dismiss()
        }

        // PDF Sell Report
        val pdfSellReportView = layoutInflater.inflate(R.layout.popup_list_single, null)
        val pdfSellReportTextView = pdfSellReportView.findViewById<TextView>(R.id.txt)
        val pdfSellReportImageView = pdfSellReportView.findViewById<TextView>(R.id.txtIcon)
        pdfSellReportTextView.text = getString(R.string.get_marketer_sell_pdf)
        pdfSellReportImageView.text = getString(R.string.ic_pdf)
        lytAll.addView(pdfSellReportView)
        // Sell PDF: fillRows runs on BackgroundTask, and the result is written only if at least
        // one sell row follows the header.
        pdfSellReportView.setOnClickListener {
            val fileName = G.getMyDocDir() + "Marketer_sell_report_" + AppUtils.getTimestampFileName() + ".pdf"
            // A new loading dialog is stored in the shared field each time, and the completion
            // below dismisses it.
            progressDialog = AppUtils.createLoadingDialog(activityRef)
            val rows = ArrayList<ExcelRow>()
            // rows is filled on the background thread and read in the completion block; the two
            // share the same list instance.
            val callable = Runnable { fillRows(rows) }
            BackgroundTask(callable, activityRef).execute {
                AppUtils.dismissSafely(progressDialog)
                // Only the header row means no sells were found
                if (rows.size <= 1) {
                    AppUtils.showStringResToast(R.string.sell_not_found)
                    return@execute
                }
                // In filtered mode the marketer's name follows the marketer_sell_report label.
                val title: String = if (isMarketerFiltered) getString(R.string.marketer_sell_report) + " " + marketerName
                else getString(R.string.marketers_sell_report)
                ArrayToPDF.generate(this, rows, fileName, title, true, {
                    PopUps.showFileSavedPopup(activityRef, fileName)
                })
                // The menu closes only after a successful run. When no sells are found, the
                // completion returns early and the menu stays open.
                dialog.dismiss()
            }
        }

        // Excel Sell Report
        val excelSellReportView = layoutInflater.inflate(R.layout.popup_list_single, null)
        val excelSellReportTextView = excelSellReportView.findViewById<TextView>(R.id.txt)
        val excelSellReportImageView = excelSellReportView.findViewById<TextView>(R.id.txtIcon)
        excelSellReportTextView.text = getString(R.string.get_marketer_sell_excel)
        excelSellReportImageView.text = getString(R.string.ic_excel)
        lytAll.addView(excelSellReportView)
        // Sell Excel: the same background fill and empty check as the sell PDF, ending in a
        // column-selection dialog.
        excelSellReportView.setOnClickListener {
            // This uses the same base-name prefix as the activity Excel export.
            val fileName = "Marketer_report_" + AppUtils.getTimestampFileName()
            progressDialog = AppUtils.createLoadingDialog(activityRef)
            val rows = ArrayList<ExcelRow>()
            val callable = Runnable { fillRows(rows) }
            BackgroundTask(callable, activityRef).execute {
                AppUtils.dismissSafely(progressDialog)
                // Only the header row present means no sells were collected, so a toast is shown
                // and nothing is exported.
                if (rows.size <= 1) {
                    AppUtils.showStringResToast(R.string.sell_not_found)
                    return@execute
                }
                val title: String = if (isMarketerFiltered) getString(R.string.marketer_sell_report)
                else getString(R.string.marketers_sell_report)
                // The rows and the base name go to ExcelExporter's column selection dialog, which
                // continues from there.
                ExcelExporter.showColumnSelectionDialog(this, rows, fileName, null)
                dialog.dismiss()
            }
        }

        // The bottom inset is applied to the popup's root, cast to a ViewGroup.
        AppUtils.applyBottomInset(popUpViews as ViewGroup)
    }

    /**
     * Fills rows with an eight-column header and one row per sell that is not removed and passes
     * the same author filter as loadData. The column order in each row matches the header order.
     */
    fun fillRows(rows: ArrayList<ExcelRow>?) {
        // A null argument gets a new local list, and clear drops any earlier content so repeated
        // calls do not duplicate rows.
        var rows = rows
        if (rows == null) rows = ArrayList()
        rows.clear()

        // Header
        val headerRow = ExcelRow()
        val headerCells = ArrayList<String>()
        headerCells.add(getString(R.string.person_name))
        headerCells.add(getString(R.string.sell_sum_price))
        headerCells.add(getString(R.string.customer_paye))
        headerCells.add(getString(R.string.off))
        headerCells.add(getString(R.string.sell_list))
        headerCells.add(getString(R.string.sell_date))
        headerCells.add(getString(R.string.more_info))
        headerCells.add(getString(R.string.marketer_name))
        headerRow.cells = headerCells
        rows.add(headerRow)

        // Read once here and used in all-users mode to exclude the logged-in user's sells.
        val currentUserName = Login.getUserName()
        val table = G.databaseAccessors().rawQuery(
            "SELECT * FROM  buy_sell", null
        )
        while (table.moveToNext()) {
            val accessors = CursorHelper
            // Rows with a zero id, and rows whose removed flag equals 1, are skipped before
            // anything is read.
            if (accessors.getLongOrZero(table, "buy_sell_id") == 0L) continue
            if (accessors.getIntOrZero(table, Person.instance.removeColumn) == 1) continue
            val insertedBy = accessors.getString(table, BuySellTable.instance.insertByUserColumn)
            val infoDate = accessors.getString(table, BuySellTable.instance.dateTimeColumn)
            // Only the inserting user counts here, so an edit by the marketer does not bring
            // another user's sell into the report.
            if (isMarketerFiltered) {
                if (marketerName == insertedBy) {
                    val row = ExcelRow()
                    val cells = ArrayList<String>()
                    // The buyer's name is looked up from buyer_id.
                    cells.add(Person.instance.getPersonName(accessors.getLongOrZero(table, "buyer_id")))
                    // The numbers are written as plain Double text, so an amount of 1500 becomes
                    // "1500.0" without MoneyFormat grouping.
                    cells.add("" + accessors.getDouble(table, "amount"))
                    cells.add("" + accessors.getDouble(table, "pay"))
                    cells.add("" + accessors.getDouble(table, "off"))
                    // The items text comes from BuySellTable.getItemsText for this sell's id.
                    cells.add(BuySellTable.getItemsText(accessors.getLongOrZero(table, "buy_sell_id")))
                    cells.add(infoDate)
                    cells.add(accessors.getString(table, BuySellTable.instance.infoColumn))
                    // The last cell is the inserting user, matching the marketer_name header.
                    cells.add(insertedBy)
                    row.cells = cells
                    rows.add(row)
                }
            } else {
                if (insertedBy != currentUserName) {
                    val row = ExcelRow()
                    val cells = ArrayList<String>()
                    cells.add(Person.instance.getPersonName(accessors.getLongOrZero(table, "buyer_id")))
                    cells.add("" + accessors.getDouble(table, "amount"))
                    cells.add("" + accessors.getDouble(table, "pay"))
                    cells.add("" + accessors.getDouble(table, "off"))
                    cells.add(BuySellTable.getItemsText(accessors.getLongOrZero(table, "buy_sell_id")))
                    cells.add(infoDate)
                    cells.add(accessors.getString(table, BuySellTable.instance.infoColumn))
                    cells.add(insertedBy)
                    row.cells = cells
                    rows.add(row)
                }
            }
        }
        // The cursor is closed after the loop, once every row has been turned into a report row or
        // skipped.
        table.close()
    }

    // ===== RecyclerView Adapter =====

    inner class WorkAdapter : RecyclerView.Adapter<WorkAdapter.WorkViewHolder>() {

        /**
         * Looks up the row views once per holder, and each holder keeps its own ImageLoader.
         */
        inner class WorkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rootLayout: LinearLayout = view.findViewById(R.id.lytRoot)
            val nameView: TextView = view.findViewById(R.id.txtName)
            val debitView: TextView = view.findViewById(R.id.txtDebit)
            val payLayout: LinearLayout = view.findViewById(R.id.txtPay)
            val imageView: CircleImageView = view.findViewById(R.id.img)
            val imgTextView: TextView = view.findViewById(R.id.txtImg)
            val menuView: TextView = view.findViewById(R.id.txtMenu)
            val imageLoader: ImageLoader = ImageLoader()

            /**
             * Setup shared by every row: the date view is multi-line so newline dates show as two
             * lines, and the menu and pay views stay hidden.
             */
            init {
                debitView.setSingleLine(false)
                menuView.setVisibility(View.GONE)
                payLayout.setVisibility(View.GONE)
                nameView.tag = "l"
                debitView.setSingleLine(false)
                // The bottom inset is applied to each row's root layout.
                AppUtils.applyBottomInset(rootLayout)
            }
        }

        /**
         * Fills a row from the entry at position and replaces its click listener with one that
         * acts on that entry.
         */
        override fun onBindViewHolder(vh: WorkViewHolder, position: Int) {
            val item = items[position]

            // The stored HTML is parsed, so bold names and small removed markers render as styled
            // text.
            vh.nameView.text = android.text.Html.fromHtml(item.title)
            vh.debitView.text = item.date
            // The string resource id is turned into glyph text for the icon view.
            vh.imgTextView.text = getText(item.iconRes)
            // The image key is type and id joined by an underscore, for example "product_42",
            // passed together with the entry's timestamp.
            vh.imageLoader.loadImage(activityRef, item.type + "_" + item.id, vh.imageView, item.timestamp)

            // Each bind sets a new listener that captures this item, so a recycled view opens the
            // entry it currently shows.
            vh.rootLayout.setOnClickListener {
                // Every type string that loadData produces has a branch here; a type with no
                // branch does nothing on tap.
                when (item.type) {
                    "pay_recive" -> PayReciveTable.instance.openDetails(activityRef, item.id)
                    "withdrawal" -> WithdrawalTable.instance.openWithdrawal(activityRef, item.id)
                    "cheque" -> Cheque.instance.openCheque(activityRef, item.id)
                    "back_buy_sell" -> BackFromBuySell.instance.openBackBuySell(activityRef, item.id)
                    "in_out" -> InOutTable.instance.openInOut(activityRef, item.id)
                    "person" -> Person.instance.openPerson(activityRef, item.id)
                    "buy_sell" -> BuySellTable.instance.openBuySellActivity(activityRef, item.id)
                    "product" -> Product.instance.openViewProduct(activityRef, item.id)
                    "cost" -> CostTable.instance.openDetails(activityRef, item.id)
                    "fund_acc" -> FundAccTable.instance.openFundAcc(activityRef, item.id)
                    "deposit" -> DepositTable.instance.openDeposit(activityRef, item.id)
                }
            }
        }

        /**
         * Every row uses the person_single layout, inflated without attaching it to the parent as
         * RecyclerView requires.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
            val itemView = LayoutInflater.from(this@ActivityViewMarketerWorks)
                .inflate(R.layout.person_single, parent, false)
            val viewHolder = WorkViewHolder(itemView)
            return viewHolder
        }

        /**
         * Reads the shared items list, so the count matches what loadData last published or what
         * reload cleared.
         */
        override fun getItemCount(): Int {
            return items.size
        }
    }
}
