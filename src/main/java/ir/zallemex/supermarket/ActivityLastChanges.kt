/*
 * Lists recent additions, edits and removals across the store's tables, newest first, for admins
 * only, optionally limited to rows inserted or updated by a username passed in the intent.
 * loadChanges queries each table inside MyAsynTaskNew, turns rows into ChangeItem objects in
 * allItems and sorts them. Its completion block copies them into arrayToShow, which alone feeds
 * ChangesAdapter. refreshCheckBoxFilters then inserts or removes each item in arrayToShow
 * according to the checkbox for its kind. isLoading and pendingReload keep filtering and
 * sync-triggered reloads from running against a load in progress.
 */
package ir.zallemex.supermarket

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import com.makeramen.roundedimageview.RoundedImageView
import fundacc.FundAccTable
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuManager
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.UserSession
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

/**
 * Every lateinit field here (recyclerView, mAdapter, lytCheckBoxes and the three checkboxes) is
 * assigned during onCreate, directly or through addCheckBoxes, so no method that reads them may
 * run before onCreate reaches those steps.
 */
@SuppressLint("UseCompatLoadingForDrawables", "ClickableViewAccessibility")
class ActivityLastChanges : ActivityRoot() {

    // ==== data =============================================================
    var username: String? = null
        private set

    lateinit var recyclerView: MyRecyclerView
    /**
     * Reads arrayToShow only, so every change to that list must be followed by the matching notify
     * call on this adapter, as updateVisibleItem and the load completion block do.
     */
    lateinit var mAdapter: ChangesAdapter

    /**
     * The filtered list the adapter shows, kept newest first. It holds the same ChangeItem
     * instances as allItems, which matters because ChangeItem does not override equals, so
     * contains, indexOf and remove in updateVisibleItem match by reference.
     */
    val arrayToShow: ArrayList<ChangeItem> = ArrayList()
    /**
     * Every change read by the last loadChanges, sorted by timestamp descending. It is cleared at
     * the start of each load and refilled inside the query block, and refreshCheckBoxFilters walks
     * it to decide what arrayToShow holds.
     */
    val allItems: ArrayList<ChangeItem> = ArrayList()

    /**
     * Set when a reload is asked for while a load is still running. The load runs once that one
     * finishes.
     */
    private var pendingReload = false


    // ==== filter checkboxes ================================================
    lateinit var lytCheckBoxes: LinearLayout

    /**
     * Each box controls one kind: chkAdd for addType, chkUpdate for updateType and chkDelete for
     * deleteType. setupCheckBox starts all three checked.
     */
    lateinit var chkDelete: CheckBox
    lateinit var chkUpdate: CheckBox
    lateinit var chkAdd: CheckBox

    // ==== colors =====
    private var buyColor: Int = 0
    /**
     * These stay 0 until onCreate reads them from resources, so addCheckBoxes must run after that
     * step or the boxes are tinted and colored with 0.
     */
    private var sellColor: Int = 0
    private var reciveColor: Int =0
    /**
     * The three values stored in ChangeItem.kind; loadChanges gives every row exactly one of them,
     * and refreshCheckBoxFilters uses them to pick the checkbox that governs each item.
     */
    val addType=1
    val updateType=2
    val deleteType=3
    //==========================================================================================
    class ChangeItem {
        /**
         * Primary key of the row it came from; together with type it forms the image path and is
         * passed to the screen opened on click.
         */
        var id = 0L
        var title = ""
        /**
         * Produced by AppUtils.getTimeAgo once at load time, so the text does not advance while
         * the list stays open; only a reload recomputes it.
         */
        var detail = ""  //like 12 hours ago
        /**
         * A string resource id, not a drawable: onBindViewHolder shows it through
         * TextView.setText(Int), so the row shows that string's text.
         */
        var iconRes = 0
        /**
         * Table key such as "person" or "buy_sell"; it selects the opener in the click handler and
         * is the prefix of the image path. Fund and account rows both use "fund_acc".
         */
        var type = ""
        /**
         * One of addType, updateType or deleteType, chosen per row in loadChanges.
         */
        var kind = 0
        /**
         * Taken from the table's update-time column whatever the kind; it is the sort key for
         * allItems and the position key in updateVisibleItem.
         */
        var timestamp = 0L
        var imageName = ""
    }
    //==========================================================================================


    //===== swipe refresh: sync, then reload changes
    @SuppressLint("NotifyDataSetChanged")
    private fun refreshChanges() {
        // The swipe spinner is cleared here in favour of the wait animation, but loadChanges at
        // the end of this method turns it back on until its own completion block clears it.
        swipeLayout.isRefreshing = false
        // Paired with hideWaitAnimated in the sync callback, which runs whether the sync succeeded
        // or not.
        showWaitAnimated()

        // On success the list is reloaded so synced rows appear; on failure nothing is reloaded
        // beyond the load already started below.
        G.sync.startSync(this) { success ->
            if (success) {
                // If the load started at the end of this method is still running when sync
                // finishes, the reload is queued and run by that load's completion block;
                // otherwise it starts now.
                if (isLoading) pendingReload = true else loadChanges()
            }
            hideWaitAnimated()
        }
       // Starts a load right away, without waiting for the sync, so the list is refreshed from
       // local data even if the sync is slow or fails.
       loadChanges()
    }





    //===== check or uncheck checkboxes effect new recyclerView(only apply filter )
    @SuppressLint("NotifyDataSetChanged")
    private fun updateVisibleItem(
        checkBox: CheckBox,
        item: ChangeItem
    ) {

        // Checked box: the item must be visible; unchecked: it must not be. Calls for items
        // already in the wanted state change nothing.
        if (checkBox.isChecked) {

            // Skipping items already shown lets refreshCheckBoxFilters call this for every item on
            // each toggle without duplicating rows.
            if (!arrayToShow.contains(item)) {

                //احتمالا بايد چند شرط شامل شود

                val originalIndex =
                    arrayToShow.indexOfFirst { it.timestamp < item.timestamp }

                // The item goes before the first visible item older than it, keeping newest-first
                // order. When no visible item is older, it is inserted at the end.
                val safeIndex =
                    if (originalIndex < 0)
                        arrayToShow.size
                    else originalIndex

                // Example: visible timestamps 500, 300, 100 and a new item at 300. The first older
                // one is 100 at index 2, so the item lands at 2, after the existing 300. An item
                // at 50 finds no older one and goes to index 3, the end.
                arrayToShow.add(
                    safeIndex,
                    item
                )

                // indexOf finds this exact instance by reference, so the position equals
                // safeIndex.
                mAdapter.notifyItemInserted(
                    arrayToShow.indexOf(item)
                )
            }

        } else {

            // Only items currently in the list are removed, so unchecking a box twice or for an
            // absent item does nothing.
            if (arrayToShow.contains(item)) {

                // The position is read before remove because afterwards indexOf would return -1
                // for this item.
                mAdapter.notifyItemRemoved(
                    arrayToShow.indexOf(item)
                )

                arrayToShow.remove(item)
            }
        }
    }

    //==== add three checkbox (add , update, delete) to filter the changes
    fun addCheckBoxes() {

        // The boxes are created in the order delete, edit, add, and setupCheckBox appends each
        // one, so that is also their order in lytCheckBoxes. lytCheckBoxes and the three colors
        // must already be set when this runs.
        chkDelete = CheckBox(this).apply {
            text = getString(R.string.removes)
            setTextColor(buyColor)

            // The box is tinted to match its text: buyColor for removals, reciveColor for edits
            // and sellColor for additions.
            CompoundButtonCompat.setButtonTintList(
                this,
                ColorStateList.valueOf(buyColor)
            )

            setupCheckBox(this)
        }

        chkUpdate = CheckBox(this).apply {
            text = getString(R.string.edits)

            setTextColor(reciveColor)

            CompoundButtonCompat.setButtonTintList(
                this,
                ColorStateList.valueOf(reciveColor)
            )

            setupCheckBox(this)
        }

        chkAdd = CheckBox(this).apply {
            text = getString(R.string.adds)

            setTextColor(sellColor)

            CompoundButtonCompat.setButtonTintList(
                this,
                ColorStateList.valueOf(sellColor)
            )

            setupCheckBox(this)
        }
    }


    //===== class for show item
    inner class ChangesAdapter : RecyclerView.Adapter<ChangesAdapter.ChangeViewHolder>() {

        /**
         * Fills a reused row from arrayToShow[position] and replaces its click listener, since a
         * holder is bound to different items as the list scrolls.
         */
        @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
        override fun onBindViewHolder(holder: ChangeViewHolder, position: Int) {
            val change = arrayToShow[position]
            holder.nameView.text = change.title
            holder.dateView.text = change.detail
            // iconRes is a string resource id, so this resolves and shows that string rather than
            // an image.
            holder.initialsView.setText(change.iconRes)

            // The path is G.imagePath followed by type, an underscore and id; for example, a
            // product with id 7 gives G.imagePath plus "product_7".
            holder.imageLoader.loadImage(
                activityRef,
                "${G.imagePath}${change.type}_${change.id}",
                holder.imageView,
                change.timestamp
            )
            // The listener captures this bind's change and replaces the one set on the previous
            // bind. A type not listed below makes the click do nothing, and both fund and account
            // rows open through FundAccTable.openFund because both carry "fund_acc".
            holder.rootLayout.setOnClickListener {
                when (change.type) {
                    "person" -> Person.openPerson(activityRef, change.id)
                    "pay_recive" -> PayReciveTable.openDetails(activityRef, change.id)
                    "withdrawal" -> WithdrawalTable.openWithdrawal(activityRef, change.id)
                    "back_buy_sell" -> BackFromBuySell.openBackBuySell(activityRef, change.id)
                    "cheque" -> Cheque.openCheque(activityRef, change.id)
                    "buy_sell" -> BuySellTable.openBuySellActivity(activityRef, change.id)
                    "product" -> Product.openViewProduct(activityRef, change.id)
                    "sku" -> SkuManager.viewSku(activityRef, change.id)
                    "cost" -> CostTable.openDetails(activityRef, change.id)
                    "in_out" -> InOutTable.openInOut(activityRef, change.id)
                    "fund_acc" -> FundAccTable.openFund(activityRef, change.id)
                    "deposit" -> DepositTable.openDeposit(activityRef, change.id)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChangeViewHolder {
            // attachToRoot is false because RecyclerView adds the row view to the list itself.
            val view = layoutInflater.inflate(R.layout.single_last_change, parent, false)
            return ChangeViewHolder(view)
        }

        override fun getItemCount(): Int = arrayToShow.size

        // ===================== ViewHolder =====================
        @SuppressLint("ClickableViewAccessibility")
        inner class ChangeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val rootLayout: LinearLayout = view.findViewById(R.id.lytRoot)
            val nameView: TextView = view.findViewById(R.id.txtName)
            val dateView: TextView = view.findViewById(R.id.txtDate)
            val imageView: RoundedImageView = view.findViewById(R.id.img)
            val initialsView: TextView = view.findViewById(R.id.txtImg)

            /**
             * One loader per holder, reused for every item that holder is bound to.
             */
            val imageLoader=ImageLoader()

            init {
                // Runs once per holder, not once per bind, so the click effect is set up a single
                // time on the root layout.
                AppUtils.setClickEffect(rootLayout)//like a button
            }

        }


    }


    /**
     * Appends the box to lytCheckBoxes and wires it to refilter the list. The container settings
     * are reapplied on each call with the same values, so three calls leave the same result as
     * one.
     */
    @SuppressLint("RtlHardcoded")
    fun setupCheckBox(checkBox: CheckBox) {
        lytCheckBoxes.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER // center
            // setPadding takes raw pixels: 20 px above the row and, below, 15 px on each side of a
            // box.
            setPadding(0,20,0,0)
        }
        checkBox.setPadding(15,0,15,0)
        lytCheckBoxes.addView( checkBox )

        checkBox.tag="m"
        // Right-to-left direction places the box on the right-hand side of its label.
        checkBox.layoutDirection = CheckBox.LAYOUT_DIRECTION_RTL
        // Set before the listener is attached, so this initial state does not call
        // refreshCheckBoxFilters.
        checkBox.isChecked = true

        // Any toggle reruns the filter over all items, reading the current state of all three
        // boxes rather than only this one.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            refreshCheckBoxFilters()
        }
    }


    /**
     * Order matters here: colors and lytCheckBoxes are set before addCheckBoxes, and mAdapter is
     * attached before loadChanges, whose completion block notifies it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view)

        // Checked before any field setup; finishing and returning here leaves the lateinit fields
        // unset, so nothing else may touch them on this path.
        if (!Permissions.isAdmin()) {
            AppUtils.showShortToast(R.string.no_permission)
            finish()
            return
        }

        // A missing extra gives null, which loadChanges treats as no user filter.
        username = intent.getStringExtra("username")
        titleText = getString(R.string.last_changes)

        recyclerView=findViewById(R.id.recycler_view)
        // The list's size does not depend on its items, so adapter changes need not trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true) // Optional
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = ChangesAdapter()
        recyclerView.adapter = mAdapter

        // The checkbox row is added at index 0 of this layout so it sits above its other children.
        val firstTab=findViewById<LinearLayout>(R.id.lytAll)

        buyColor=getColor3(R.color.buy_color)
        sellColor=getColor3(R.color.sell_color)
        reciveColor=getColor3(R.color.recive_color)

        lytCheckBoxes=LinearLayout(activityRef).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        firstTab.addView(lytCheckBoxes,0)
        lytCheckBoxes.gravity=Gravity.CENTER

        addCheckBoxes()

        // Swipe-to-refresh runs refreshChanges, which syncs and reloads rather than only
        // reloading.
        swipeLayout.isEnabled=true
        swipeLayout.setOnRefreshListener {
            refreshChanges()
        }

        // First load; the checkboxes already exist, so the completion block can filter right away.
        loadChanges()
    }



    //===== load all changes
    fun loadChanges() {
        // Raised first so refreshCheckBoxFilters and the sync callback in refreshChanges treat the
        // list as busy until the completion block clears it.
        isLoading = true

        showWaitAnimated()

        // Cleared before the query block starts. arrayToShow keeps the old items on screen until
        // the completion block replaces them.
        allItems.clear()

        // Keeps the swipe spinner visible for the whole load; the completion block turns it off.
        swipeLayout.isRefreshing = true

        //=====
        MyAsynTaskNew({
            // The first block given to MyAsynTaskNew runs every query and fills allItems; the
            // second block publishes the result to the adapter.
            val db = G.database

            val json=CursorJsonExtensions
            //==== person =====================
            //username , select persons edite or add by username
            var sql=" WHERE ( ${Person.insertByUserColumn} = ? OR" +
                    " ${Person.updateByUserColumn} = ? ) "

            // With no username the filter text is dropped and every row of each table is read.
            if (username== null) sql=""//====all persons

            // the username is bound as an argument, once for each column
            val sqlArgs = username?.let { arrayOf(it, it) }

            // The same sql and sqlArgs are reused for each table below, so every queried table
            // needs columns named as Person.insertByUserColumn and Person.updateByUserColumn. A
            // null sqlArgs matches the empty filter, which has no placeholders.
            db.rawQuery(
                "SELECT * FROM person $sql ",
                sqlArgs
            ).use { cursor ->
                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "person_id")
                    item.type = "person"
                    item.iconRes = R.string.ic_lin_person
                    item.imageName = "person_${item.id}.jpg"

                    // Every table uses the same three-way rule: remove flag 1 means deleted;
                    // otherwise equal insert and update time strings mean the row was never
                    // edited, so it counts as added; anything else is an edit. The remove check
                    // wins even when the two times are equal.
                    if (json.getIntOrZero(cursor, Person.removeColumn)==1) {//if removed == 1
                        item.title = getString(R.string.remove_person) + " : " + json.getString(cursor, "name")
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Person.updateTimeColumn))
                        item.kind = deleteType
                    } else if (json.getString(cursor, Person.insertTimeColumn) == json.getString(cursor, Person.updateTimeColumn)) {
                        item.title = getString(R.string.add_new_person) + " : " + json.getString(cursor, "name")
                        // For an add the insert time is shown; the two time strings compared
                        // equal, so it is the same moment as the update time.
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Person.insertTimeColumn))
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.edit_person) + " : " + json.getString(cursor, "name")
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Person.updateTimeColumn))
                        item.kind = updateType
                    }

                    // Taking the update time for every kind makes rows sort by their last change,
                    // so an old record edited today appears at the top.
                    item.timestamp = json.getLongOrZero(cursor, Person.updateTimeColumn)
                    allItems.add(item)
                }
            }

            //==== select buy_sell =====================

            db.rawQuery(

                "SELECT * FROM buy_sell $sql  ",
                sqlArgs
            ).use { cursor ->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "buy_sell_id")
                    item.iconRes = R.string.ic_lin_cart
                    item.type = "buy_sell"
                    item.imageName = "buy_sell_${item.id}.jpg"

                    val sellerId=json.getLongOrZero(cursor,"seller_id")
                    val buyerId=json.getLongOrZero(cursor,"buyer_id")
                    // Both names are looked up for every row even though each title uses only one
                    // of them.
                    val sellerName=Person.getPersonName(sellerId)
                    val buyerName=Person.getPersonName(buyerId)

                    if (json.getIntOrZero(cursor, BuySellTable.removeColumn)==1) {
                        // The session user's side decides the wording: if the seller is
                        // UserSession.userPersonId the row reads as a sale naming the buyer,
                        // otherwise as a purchase naming the seller. Example: seller equal to the
                        // session's person id and buyer 9 gives the sell text plus the name of
                        // person 9.
                        item.title =
                            if (sellerId==UserSession.userPersonId)
                                getString(R.string.remove_sell)+" : "+buyerName //person
                            else
                                getString(R.string.remove_buy)+" : "+sellerName//person
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, BuySellTable.updateTimeColumn))

                        item.kind=deleteType

                    } else if (json.getString(cursor, BuySellTable.insertTimeColumn) == json.getString(cursor, BuySellTable.updateTimeColumn)) {
                        item.title =
                            if (sellerId==UserSession.userPersonId)
                                getString(R.string.new_sell)+" : "+buyerName //person
                            else
                                getString(R.string.new_buy)+" : "+sellerName//person

                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, BuySellTable.insertTimeColumn))

                        item.kind=addType

                    } else {
                        item.title =
                            if (sellerId==UserSession.userPersonId)
                                getString(R.string.update_sell)+" : "+buyerName //person
                            else
                                getString(R.string.update_buy)+" : "+sellerName//person

                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, BuySellTable.updateTimeColumn))

                        item.kind=updateType

                    }

                    item.timestamp = json.getLongOrZero(cursor, BuySellTable.updateTimeColumn)

                    allItems.add(item)
                }
            }

            //==== select pay_recive ================================
            db.rawQuery(
                "SELECT * FROM pay_recive $sql ",
                sqlArgs
            ).use { cursor ->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "pay_recive_id")
                    item.iconRes = R.string.ic_lin_bankcard
                    item.type = "pay_recive"
                    item.imageName = "pay_recive_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, PayReciveTable.removeColumn)

                    val receiverId=json.getLongOrZero(cursor,"receiver_id")
                    val payerId=json.getLongOrZero(cursor,"payer_id")

                    val receiverName=Person.getPersonName(receiverId)
                    val payerName=Person.getPersonName(payerId)

                    if (isRemove==1) {
                        // If the session user is the receiver, the row reads as money received and
                        // names the payer; otherwise it reads as a payment and names the receiver.
                        item.title =
                            if (receiverId==UserSession.userPersonId)
                                getString(R.string.remove_recive)+" : "+payerName //person name
                            else
                                getString(R.string.remove_payed)+" : "+receiverName//person name

                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor,Person.updateTimeColumn))

                        item.kind=deleteType

                    } else if (json.getString(cursor, PayReciveTable.insertTimeColumn) == json.getString(cursor, PayReciveTable.updateTimeColumn)) {
                        item.title =
                            if (receiverId==UserSession.userPersonId)
                                getString(R.string.new_recive)+" : "+payerName//person name
                            else
                                getString(R.string.new_pay)+" : "+receiverName//person name

                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, PayReciveTable.insertTimeColumn))

                        item.kind=addType

                    } else {
                        item.title =
                            if (receiverId==UserSession.userPersonId)
                                getString(R.string.edit_recive)+" : "+payerName//person name
                            else
                                getString(R.string.edit_pay)+" : "+receiverName//person name

                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, PayReciveTable.updateTimeColumn))

                        item.kind=updateType

                    }

                    item.timestamp = json.getLongOrZero(cursor, PayReciveTable.updateTimeColumn)

                    allItems.add(item)
                }
            }

            //================product ======================

            db.rawQuery(
                "SELECT * FROM product $sql ",
                sqlArgs
            ).use { cursor ->

                while (cursor.moveToNext()) {
                    val item = ChangeItem()
                    item.id = json.getLongOrZero(cursor, "product_id")
                    item.iconRes = R.string.ic_lin_box
                    item.type = "product"
                    item.imageName = "product_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, Product.removeColumn)

                    if (isRemove==1) {
                        // Product titles use the row's own name column, unlike in_out rows, which
                        // look the name up by product_id.
                        item.title =getString(R.string.remove_product)+" : " + json.getString(cursor, "name") // product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Product.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, Product.insertTimeColumn) == json.getString(cursor, Product.updateTimeColumn)) {
                        item.title =getString(R.string.new_product)+" : " + json.getString(cursor, "name")//product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Product.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_product)+" : " + json.getString(cursor, "name")//product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Product.updateTimeColumn))
                        item.kind=updateType
                    }
                    item.timestamp = json.getLongOrZero(cursor, Product.updateTimeColumn)


                    allItems.add(item)
                }
            }


            //================  sku ======================

            db.rawQuery(
                "SELECT * FROM sku $sql",
                sqlArgs ).use {
                cursor->

                while (cursor.moveToNext()) {
                    val item = ChangeItem()
                    item.id = json.getLongOrZero(cursor, "sku_id")
                    item.iconRes = R.string.ic_lin_box
                    item.type = "sku"
                    item.imageName = "sku_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, SkuManager.removeColumn)

                    if (isRemove==1) {
                        // SKU rows reuse the product strings and box icon, so in the list they
                        // read like product changes; only their type, and so the screen opened on
                        // click, differs.
                        item.title =getString(R.string.remove_product)+" : " + json.getString(cursor, "name") // product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, SkuManager.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, SkuManager.insertTimeColumn) == json.getString(cursor, SkuManager.updateTimeColumn)) {
                        item.title =getString(R.string.new_product)+" : " + json.getString(cursor, "name")//product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, SkuManager.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_product)+" : " + json.getString(cursor, "name")//product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, SkuManager.updateTimeColumn))
                        item.kind=updateType
                    }
                    item.timestamp = json.getLongOrZero(cursor, SkuManager.updateTimeColumn)

                    allItems.add(item)
                }
            }
            //================input_output ======================

            db.rawQuery(
                "SELECT * FROM in_out $sql ",
                sqlArgs
            ).use { cursor ->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "in_out_id")
                    item.iconRes = R.string.ic_lin_input
                    item.type = "in_out"
                    item.imageName = "in_out_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, InOutTable.removeColumn)

                    if (isRemove==1) {
                        item.title =getString(R.string.remove_input)+" : " +Product.getName(json.getLongOrZero(cursor, "product_id")) // product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, InOutTable.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, InOutTable.insertTimeColumn) == json.getString(cursor, InOutTable.updateTimeColumn)) {
                        // In every branch, the product_id column is resolved through
                        // Product.getName.
                        item.title =getString(R.string.new_input)+" : " +Product.getName(json.getLongOrZero(cursor, "product_id"))//product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, InOutTable.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_input)+" : " +Product.getName(json.getLongOrZero(cursor, "product_id"))//product name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, InOutTable.updateTimeColumn))
                        item.kind=updateType
                    }
                    item.timestamp = json.getLongOrZero(cursor, InOutTable.updateTimeColumn)

                    allItems.add(item)
                }
            }
            //================ costs ======================
            db.rawQuery(
                "SELECT * FROM cost $sql ",
                sqlArgs
            ).use { cursor ->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "cost_id")
                    item.iconRes = R.string.ic_cost
                    item.type = "cost"
                    item.imageName = "cost_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, CostTable.removeColumn)

                    if (isRemove==1) {
                        // Cost titles use the row's own name column.
                        item.title =getString(R.string.remove_cost)+" : " + json.getString(cursor, "name") // cost name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, CostTable.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, CostTable.insertTimeColumn) == json.getString(cursor, CostTable.updateTimeColumn)) {
                        item.title =getString(R.string.new_cost)+" : " + json.getString(cursor, "name")//cost name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, CostTable.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_cost)+" : " + json.getString(cursor, "name")//cost name
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, CostTable.updateTimeColumn))
                        item.kind=updateType

                    }
                    item.timestamp = json.getLongOrZero(cursor, CostTable.updateTimeColumn)

                    allItems.add(item)
                }
            }

            //================pay_recive cheque ======================
            db.rawQuery(
                "SELECT * FROM cheque $sql ",
                sqlArgs
            ).use { cursor ->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "cheque_id")
                    item.iconRes = R.string.ic_lin_cheque
                    item.type = "cheque"
                    item.imageName = "cheque_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, Cheque.removeColumn)
                    // Amount and payer are read before the branches so all three titles share the
                    // same money text.
                    val amount=json.getDouble(cursor, "amount")
                    val payerId=json.getLongOrZero(cursor,"payer_id")

                    var title:String?
                    if (payerId==UserSession.userPersonId)//payed
                        // If the session user paid, the text uses payment_amount, otherwise
                        // recive_amount. This text becomes the second part of the title, so a
                        // title reads as the cheque action, " : ", then the amount text with the
                        // currency.
                        title=getString(R.string.payment_amount)+" : "+ MoneyFormat.format2(amount)+" "+G.currency
                    else //reive
                        title=getString(R.string.recive_amount)+" : "+ MoneyFormat.format2(amount)+" "+G.currency


                    if (isRemove==1) {
                        item.title =getString(R.string.remove_cheque)+" : " + title
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Cheque.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, Cheque.insertTimeColumn) == json.getString(cursor, Cheque.updateTimeColumn)) {
                        item.title =getString(R.string.new_cheque)+" : " + title//cheque
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Cheque.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_cheque)+" : " + title//cheque
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, Cheque.updateTimeColumn))
                        item.kind=updateType
                    }
                    item.timestamp = json.getLongOrZero(cursor, Cheque.updateTimeColumn)

                    allItems.add(item)
                }
            }
//===========================fund_acc=====================
            // the filter follows "type = ...", so it is joined with AND instead of WHERE
            var sql8="AND" + sql.replace("WHERE", "")

            // Example: " WHERE ( a = ? OR b = ? ) " becomes "AND  ( a = ? OR b = ? ) ", giving
            // "type = X AND  (...)". With no username sql is empty, and sql8 would be the bare
            // word AND, which is invalid SQL, so it is reset to empty here.
            if (username== null) sql8=""//====all persons
            // typeFund is written into the SQL text, while sqlArgs still fills the two
            // placeholders of the user filter.
            db.rawQuery(
                "SELECT * FROM fund_acc WHERE type = ${FundAccTable.typeFund} $sql8",
                sqlArgs
            ).use {  cursor->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "fund_acc_id")
                    item.iconRes = R.string.ic_fund
                    item.type = "fund_acc"
                    item.imageName = "fund_acc_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, FundAccTable.removeColumn)
                    var title:String?
                    title=json.getString(cursor,"name")

                    if (isRemove==1) {

                        item.title =getString(R.string.remove_fund)+" : " + title
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, FundAccTable.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, FundAccTable.insertTimeColumn) == json.getString(cursor, FundAccTable.updateTimeColumn)) {
                        item.title =getString(R.string.new_fund)+" : " + title//fund_acc
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, FundAccTable.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_fund)+" : " + title//fund_acc
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, FundAccTable.updateTimeColumn))
                        item.kind=updateType//fund_acc
                    }
                    item.timestamp = json.getLongOrZero(cursor, FundAccTable.updateTimeColumn)

                    allItems.add(item)
                }
            }

//=============================account_acc===================
            var sql9="AND" + sql.replace("WHERE", "")

            if (username== null) sql9=""//====all persons
            // Same table as the fund query, but for typeAccount rows and reset for the same reason
            // as sql8. These items differ from fund items only in icon and strings, and keep type
            // "fund_acc".
            db.rawQuery(
                "SELECT * FROM fund_acc WHERE type = ${FundAccTable.typeAccount} $sql9",
                sqlArgs
            ).use {  cursor->

                while (cursor.moveToNext()) {
                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "fund_acc_id")
                    item.iconRes = R.string.ic_account
                    item.type = "fund_acc"
                    item.imageName = "fund_acc_${item.id}.jpg"

                    val isRemove=json.getIntOrZero(cursor, FundAccTable.removeColumn)
                    var title:String?
                    title=json.getString(cursor,"name")

                    if (isRemove==1) {

                        item.title =getString(R.string.remove_account)+" : " + title
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, FundAccTable.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, FundAccTable.insertTimeColumn) == json.getString(cursor, FundAccTable.updateTimeColumn)) {
                        item.title =getString(R.string.new_Account)+" : " + title//Account
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, FundAccTable.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_account)+" : " + title//Account
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, FundAccTable.updateTimeColumn))
                        item.kind=updateType//Account
                    }
                    item.timestamp = json.getLongOrZero(cursor, FundAccTable.updateTimeColumn)

                    allItems.add(item)
                }
            }

//==========================deposit =========================================

            db.rawQuery(
                "SELECT * FROM deposit $sql ",
                sqlArgs
            ).use {  cursor->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "deposit_id")
                    item.iconRes = R.string.ic_lin_deposit
                    item.type = "deposit"
                    item.imageName = "deposit_${item.id}.jpg"

                    val isRemove= json.getIntOrZero(cursor, DepositTable.removeColumn)

                    // fund_acc_id names the fund the deposit belongs to; that fund's name, looked
                    // up through FundAccTable.getFundName, goes into the title.
                    val depositId=json.getLongOrZero(cursor,"fund_acc_id")
                    val tmpName=FundAccTable.getFundName(depositId)

                    if (isRemove==1) {
                        item.title =getString(R.string.remove_deposit)+" : " + tmpName//deposit
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, DepositTable.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, DepositTable.insertTimeColumn) == json.getString(cursor, DepositTable.updateTimeColumn)) {
                        item.title =getString(R.string.new_deposit)+" : " + tmpName//deposit
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, DepositTable.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_deposit)+" : " + tmpName//deposit
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, DepositTable.updateTimeColumn))
                        item.kind=updateType//deposit
                    }
                    item.timestamp = json.getLongOrZero(cursor, DepositTable.updateTimeColumn)

                    allItems.add(item)
                }
            }

//=========================withdrawal =======================================

            db.rawQuery(
                "SELECT * FROM withdrawal $sql ",
                sqlArgs ).use {
                cursor->

                while (cursor.moveToNext()) {
                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "withdrawal_id")
                    item.iconRes = R.string.ic_lin_withdrawal
                    item.type = "withdrawal"
                    item.imageName = "withdrawal_${item.id}.jpg"

                    val isRemove=json.getIntOrZero( cursor, WithdrawalTable.removeColumn)
                    // As for deposits, the title names the fund found through fund_acc_id rather
                    // than a column of the withdrawal row.
                    val depositId=json.getLongOrZero(cursor,"fund_acc_id")

                    if (isRemove==1) {
                        item.title =getString(R.string.remove_withdrawal)+" : " +FundAccTable.getFundName(depositId)//withdrawal
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, WithdrawalTable.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, WithdrawalTable.insertTimeColumn) == json.getString(cursor, WithdrawalTable.updateTimeColumn)) {
                        item.title =getString(R.string.new_withdrawal)+" : " + FundAccTable.getFundName(depositId)//withdrawal
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, WithdrawalTable.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_withdrawal)+" : " +FundAccTable.getFundName(depositId)//withdrawal
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, WithdrawalTable.updateTimeColumn))
                        item.kind=updateType//withdrawal
                    }
                    item.timestamp = json.getLongOrZero(cursor, WithdrawalTable.updateTimeColumn)

                    allItems.add(item)
                }
            }
// back_buy_sell

            db.rawQuery(
                "SELECT * FROM back_buy_sell $sql ",
                sqlArgs ).use {
                cursor->

                while (cursor.moveToNext()) {

                    val item = ChangeItem()

                    item.id = json.getLongOrZero(cursor, "back_buy_sell_id")
                    item.iconRes = R.string.ic_product_back
                    item.type = "back_buy_sell"
                    item.imageName = "back_buy_sell_${item.id}.jpg"

                    val isRemove=json.getIntOrZero( cursor, BackFromBuySell.removeColumn)
                    val sellerId=json.getLongOrZero(cursor,"seller_id")
                    val buyerId=json.getLongOrZero(cursor,"buyer_id")
                    // Example: buyer 0 and seller 42 give 42. The larger id wins, which picks the
                    // non-zero one only while the other is 0.
                    val personId:Long
                    if (buyerId>sellerId) personId=buyerId else personId=sellerId //one of them is 0 and other is valid person_id

                    if (isRemove==1) {
                        item.title =getString(R.string.remove_back_from_sell)+" : " +Person.getPersonName(personId)//back_from_sell
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, BackFromBuySell.updateTimeColumn))
                        item.kind=deleteType
                    } else if (json.getString(cursor, BackFromBuySell.insertTimeColumn) == json.getString(cursor, BackFromBuySell.updateTimeColumn)) {
                        item.title =getString(R.string.new_back_from_sell)+" : " + Person.getPersonName(personId)//back_from_sell
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, BackFromBuySell.insertTimeColumn))
                        item.kind=addType
                    } else {
                        item.title =getString(R.string.edit_back_from_sell)+" : " + Person.getPersonName(personId)//back_from_sell
                        item.detail = AppUtils.getTimeAgo(json.getLongOrZero(cursor, BackFromBuySell.updateTimeColumn))
                        item.kind=updateType
                    }
                    item.timestamp = json.getLongOrZero(cursor, BackFromBuySell.updateTimeColumn)

                    allItems.add(item)
                }
            }

            // sort once, newest first
                allItems.sortWith { left, right ->
                right.timestamp.compareTo(left.timestamp)
            }

        }){
            // Completion block: arrayToShow is first refilled with every loaded item, then trimmed
            // by the checkbox filter below.
            arrayToShow.clear()

            arrayToShow.addAll(allItems)

            // A full refresh, because the whole list was replaced; the filter pass afterwards
            // sends per-item insert and remove notifications.
            mAdapter.notifyDataSetChanged()
            hideWaitAnimated()
            swipeLayout.isRefreshing=false
            // Must be cleared before refreshCheckBoxFilters, which returns at once while isLoading
            // is true.
            isLoading=false
            // arrayToShow now holds every item, so this removes the ones whose kind box is
            // unchecked.
            refreshCheckBoxFilters()
            // A reload asked for while this load ran, from refreshChanges' sync callback, starts
            // only now, so it does not overlap this load.
            if (pendingReload) {
                pendingReload = false
                loadChanges()
            }
        }
    }

    //===== if init to check, or if uncheck to remage only selected checkbox
    @SuppressLint("NotifyDataSetChanged")
    fun refreshCheckBoxFilters() {

        // Walks allItems newest first, so each insertion in updateVisibleItem finds its place
        // among newer items that are already placed.
        for (item in allItems) {
            // During a load, allItems is being cleared and refilled, so filtering stops; the
            // completion block calls this again once isLoading is false.
            if (isLoading) return

            // Each kind is governed by one box; updateVisibleItem leaves any item already in the
            // right state as it is.
            when (item.kind) {

                addType ->
                    updateVisibleItem(chkAdd, item)

                updateType ->
                    updateVisibleItem(chkUpdate, item)

                deleteType ->
                    updateVisibleItem(chkDelete, item)
            }
        }
    }
}
