/*
 * Lets the user pick one or several rows from a list chosen by the TABLE_NAME extra, such as
 * stores, persons, funds, accounts, SKUs, fixed unit or cheque types, or countries, and hands the
 * chosen ids back through a callback held in the companion object. The companion start functions
 * store the callback, any preselected ids and an extra string in static fields, then launch the
 * activity. onCreate reads the extras, wires the search bar and adapter, and calls
 * startLoadDateByThread, which runs loadData: one branch per table fills items, sets the image
 * prefix, icon and add action, applies the saved sort and posts a copy into filteredItems. The
 * adapter and search watcher read filteredItems, and a row click or the tick button invokes the
 * callback and finishes. onDestroy clears the shared ids and extra string, and the callbacks only
 * when this instance still owns them.
 */
package tools.my_selector.other

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import com.rey.material.widget.CheckBox
import fundacc.FundAccTable
import inventory.InventoryRepository
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cost.group.ActivityAddOrEditCostGroup
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.account.ActivityAddOrEditAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.group.ActivityAddOrEditPersonGroup
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.ActivityAttributeList
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityAddOrEditInvoiceCost
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ActivityAddOrEditService
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.ActivityAddOrEditStore
import ir.zallemex.supermarket.product.store.StoreTable
import java.text.Collator
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import kotlin.math.abs
import tools.Animations
import tools.CursorHelper
import tools.MoneyFormat
import tools.ImageLoader
import tools.MyAsynTaskNew
import tools.PopUps
import tools.SettingTable
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.IconButtons
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.addIconButton

/**
 * Instance fields hold the current table's list and view state, while the selection itself lives
 * in the companion's selectedIds so the start functions can seed it before any instance exists.
 */
class ActivitySelectList : ActivityRoot() {

    /**
     * Set from the multiSelect extra and forced true in onResume when preselected ids exist; it
     * enables long-click selection in the adapter and decides which callback a plain row click
     * invokes.
     */
    var multiSelect: Boolean = false
        private set
    /**
     * Becomes true after a long click in multi-select mode or when onResume finds preselected ids;
     * while true, row clicks toggle checkboxes instead of returning at once, and every bound row
     * shows its checkbox.
     */
    var selectionMode: Boolean = false

    /**
     * Full list for the current table, rebuilt by loadData. Several loaders replace this reference
     * with a new list instead of appending, so code must read the property each time rather than
     * hold an earlier reference.
     */
    var items: ArrayList<SelectItem> = ArrayList()
        private set
    /**
     * What the adapter shows. It is only changed in place with clear and addAll, by the search
     * watcher, showNoPermission and the end of loadData, so the adapter always sees the same list
     * object.
     */
    var filteredItems: ArrayList<SelectItem> = ArrayList()
        private set
    lateinit var edtSearch: SearchBar

    var adapter: SelectAdapter? = null
        private set
    lateinit var recyclerView: MyRecyclerView
    lateinit var btnAdd: View
    /**
     * Row of extra buttons; loadInvoiceCosts adds its create button here.
     */
    private var btnsLayout: LinearLayout? = null
    lateinit var btnSort: View
    /**
     * Copied from TABLE_NAME through "" + so a missing extra becomes the text "null", which, like
     * the default empty name, matches no branch in loadData and leaves the list empty.
     */
    var tableName: String = ""
        private set
    /**
     * Joined with an item id to form the image key in onBindViewHolder, e.g. "store_" and id 12
     * give "store_12". Branches that do not set it keep the previous value, which starts as "".
     */
    var itemPrefix: String = ""
        private set
    /**
     * Icon text shown in a row's icon view when the item carries no iconText of its own; each
     * loadData branch sets it.
     */
    var itemTitle: String = ""
        private set
    var dialog: Dialog? = null
        private set
    private var txtBack: TextView? = null
    /**
     * Set before opening an add or edit screen so onResume reloads the list on return; nothing
     * resets it, so once set every later resume reloads as well.
     */
    private var reloadOnResume = false
    /**
     * Id from the hide_item extra. The person, account and fund_acc branches drop the first item
     * with this id; 0 hides nothing.
     */
    private var hideItemId: Long = 0
    /**
     * Turned off in onCreate when the inventory permission is at the hidden level; loadStores and
     * loadSkus then leave stock out of subtitles.
     */
    private var showInventory = true
    /**
     * Current user's key, compared with each row's creator column when a permission is at the
     * own-only level, so only that user's rows are listed.
     */
    private var userKey: String = ""
    /**
     * Captures the companion callbacks as they were when this instance was built, so onDestroy
     * clears a callback only if no later launch has already replaced it with its own.
     */
    private val ownMultiSelectCallback = multiSelectCallback
    private val ownSingleSelectCallback = singleSelectCallback
    /**
     * Stops loadInvoiceCosts from adding its extra button again on every reload, since loadData
     * can run several times for one screen.
     */
    private var invoiceCostBtnAdded = false
    /**
     * Values of the sort setting checked in loadData: 1 orders by title through a collator and 2
     * by id from highest to lowest.
     */
    val sortAlpha = 1
    val sortSave = 2 // 1)alphabet  2)save order

    /**
     * One list row. id is the value the callbacks return; the other fields only decide how the row
     * is drawn, searched and sorted.
     */
    class SelectItem {
        var id: Long = 0
        var title: String = ""
        var subtitle: String = ""
        private val extraText: String = ""
        var iconText: String = ""
            private set
        /**
         * Filled only by loadSkus with the SKU's current inventory and used there to order SKUs by
         * stock.
         */
        var amount: Double = 0.0
        /**
         * Read from the table's version column and passed to ImageLoader together with the image
         * key.
         */
        var sortKey: Long = 0
        /**
         * Hex color without the leading #, read only for sku_value rows; onBindViewHolder paints
         * it when it is longer than one character.
         */
        var colorCode: String = ""

        constructor()

        /**
         * Used by loadSkuAttributes to carry an attribute id with its joined value names in
         * subtitle; title stays empty.
         */
        constructor(someId: Long, desc: String) {
            id = someId
            subtitle = desc
        }

        /**
         * Used by the fixed lists (units, person types, cheques) so each entry carries its own
         * icon text instead of the table-wide itemTitle.
         */
        constructor(cat_id: Long, name: String, txtIcon: String) {
            title = name
            iconText = txtIcon
            id = cat_id
        }
    }

    /**
     * Binds filteredItems to rows and owns all click handling. It writes the shared selectedIds
     * and reads selectionMode and multiSelect on every bind, so a change to those flags only shows
     * after rows are rebound.
     */
    inner class SelectAdapter : RecyclerView.Adapter<SelectAdapter.ItemHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(this@ActivitySelectList).inflate(R.layout.list_select_single, parent, false)
            return ItemHolder(view)
        }

        override fun getItemCount(): Int = filteredItems.size

        /**
         * All listeners are set again on each bind because holders are recycled across positions;
         * each listener closes over the item at this position, not the one the holder showed
         * before.
         */
        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = filteredItems[position]

            // Title and subtitle go through Html.fromHtml, so markup in stored names is rendered
            // instead of shown as raw text; the subtitle is first passed through
            // AppUtils.decorateText.
            holder.titleView().text = Html.fromHtml(item.title)
            holder.descView().text = Html.fromHtml(AppUtils.decorateText(item.subtitle))

            // Fixed lists give each item its own icon; table-backed items fall back to the table's
            // itemTitle icon.
            if (item.iconText.isNotEmpty()) {
                holder.iconView().text = item.iconText
            } else {
                holder.iconView().text = itemTitle
            }

            // Keep the selected ids in sync with the checkbox
            holder.checkBox().setOnCheckedChangeListener { _, _ ->
                if (holder.checkBox().isChecked) {
                    // The contains check keeps each id at most once when a checkbox is checked
                    // again for an id already in the list.
                    if (!selectedIds!!.contains(item.id)) {
                        selectedIds!!.add(item.id)
                    }
                } else {
                    selectedIds!!.remove(item.id)
                }
            }
            // Handle click events
            holder.rootLayout().setOnClickListener {
                if (selectionMode) {
                    // In selection mode, clicking toggles checkbox
                    holder.checkBox().isChecked = !holder.checkBox().isChecked
                } else {
                    // Not in selection mode: return the clicked item
                    if (multiSelect) {
                        // The clicked id is appended and the whole shared list, including any ids
                        // preselected through startMultiSelect, is handed to the callback.
                        selectedIds?.add(item.id)
                        if (selectedIds != null && multiSelectCallback != null) {
                            multiSelectCallback!!.invoke(selectedIds!!)
                        }
                    } else {
                        // Single-select returns only the clicked id to the callback set by
                        // startSingleSelect.
                        singleSelectCallback!!.invoke(item.id)
                    }
                    // The activity finishes after either callback; onDestroy then clears the
                    // shared ids and, when finishing, this instance's callbacks.
                    dialog?.dismiss()
                    finish()
                }
            }

            // Checkbox visibility follows selectionMode on each bind, so rows already on screen
            // only show checkboxes after the range refresh in the long-click handler.
            if (selectionMode) holder.checkBox().visibility = View.VISIBLE else holder.checkBox().visibility = View.GONE

            // Restores the stored checked state on recycled holders; without it a holder reused
            // from another row would keep that row's check mark.
            if (selectedIds != null && selectionMode) {
                holder.checkBox().setCheckedImmediately(selectedIds!!.contains(item.id))
            }

            // Long click is wired only in multi-select mode, so single-select lists never enter
            // selection mode from the adapter.
            if (multiSelect) {
                holder.rootLayout().setOnLongClickListener {
                    // The visibility test makes a long click do nothing once checkboxes are
                    // already showing.
                    if (!selectionMode && holder.checkBox().visibility != View.VISIBLE) {
                        // Enter selection mode on long click
                        if (selectedIds != null) {
                            if (!selectedIds!!.contains(item.id)) {
                                selectedIds!!.add(item.id)
                            }
                        }
                        selectionMode = true
                        holder.checkBox().setCheckedImmediately(true)
                        // Rebinds every row so each shows its checkbox and state, and
                        // refreshFilter swaps the back button for the tick that confirms the
                        // selection.
                        adapter!!.notifyItemRangeChanged(0, filteredItems.size)
                        refreshFilter()
                    }
                    // Returns false, so the long click is not reported as consumed.
                    false
                }
            }

            // Only SKU values with a color code get a swatch: for "FF0000" the text "#FF0000" is
            // parsed and drawn as a solid drawable, and the subtitle is hidden.
            if (tableName == "sku_value" && item.colorCode.length > 1) {
                holder.descView().visibility = View.GONE
                val color = Color.parseColor("#" + item.colorCode)
                val drawColor = ColorDrawable(color)
                holder.imageView().setImageDrawable(drawColor)
            }

            // Country rows look up a drawable named after the lowercased subtitle, e.g. "flag_AB"
            // looks up "flag_ab"; getIdentifier returns 0 when no such drawable exists.
            if (tableName == countryTable) {
                val drawableResourceId = resources.getIdentifier(
                    item.subtitle.lowercase(Locale.ROOT),
                    "drawable",
                    this@ActivitySelectList.packageName
                )
                holder.imageView().setImageResource(drawableResourceId)
                // The flag replaces the subtitle, so the description text is blanked.
                holder.descView().text = ""
            } else {
                // Every other table loads an image keyed by prefix plus id, e.g. "person_" and 7
                // give "person_7", with sortKey passed along.
                val directoryImage = itemPrefix + item.id
                ImageLoader().loadImage(getActivity(), directoryImage, holder.imageView(), item.sortKey)
            }
        }

        /**
         * Finds the row's views once; the init block applies the colors, icon text size and fonts
         * that are the same for every row.
         */
        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rootLayout: LinearLayout = itemView.findViewById(R.id.lytRoot)
            private val titleView: TextView = itemView.findViewById(R.id.txt_title)
            private val descView: TextView = itemView.findViewById(R.id.txtDesc)
            private val imageView: ImageView = itemView.findViewById(R.id.img)
            private val checkBox: CheckBox = itemView.findViewById(R.id.chk)
            private val iconView: TextView = itemView.findViewById(R.id.txtImg)

            init {
                titleView.setTextColor(getColor3(R.color.textVeryDark))
                descView.setTextColor(getColor3(R.color.textVeryDark))
                iconView.textSize = AppUtils.dimenSize(R.dimen._12sdp)
                AppUtils.applyFontsToViews(rootLayout)
            }

            fun rootLayout() = rootLayout
            fun titleView() = titleView
            fun descView() = descView
            fun imageView() = imageView
            fun checkBox() = checkBox
            fun iconView() = iconView
        }
    }

    /**
     * Reads the extras before any loading, because loadData's branch choice, hidden item and
     * inventory display all depend on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)

        tableName = "" + intent.getStringExtra("TABLE_NAME")
        hideItemId = intent.getLongExtra("hide_item", 0)
        multiSelect = intent.getBooleanExtra("multiSelect", false)
        // Inventory is hidden in every list when the user's inventory permission is at the hidden
        // level.
        if (Permissions.getAccessLevel(Permissions.inventoryPermission()) == Permissions.hiddenLevel()) {
            showInventory = false
        }
        userKey = Login.currentUserKey

        recyclerView = findViewById(R.id.recycler_view)
        edtSearch = findViewById(R.id.searchBar)
        txtBack = findViewById(R.id.txtBack)
        btnsLayout = findViewById(R.id.lytBtn)
        // The click action is set per table in loadData
        btnAdd = edtSearch.addIconButton(R.string.ic_lin_plus) { }

        // The sort button opens the popup in which the list order is chosen.
        btnSort = edtSearch.addIconButton(R.string.ic_lin_low_heigh) { onSortButtonClick(it) }

        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = SelectAdapter()
        recyclerView.setAdapter(adapter)
        // Shows the not-found image while the list is empty; showNoPermission later swaps it for
        // the no-permission message.
        recyclerView.showEmptyMessage(R.drawable.not_found, 0)

        // These lists are fixed, so the add button is hidden.
        if (tableName == unitsTable || tableName == chequeTable) {
            btnAdd.visibility = View.GONE
        }

        // Filters the full items list on every edit; an empty query restores all items.
        edtSearch.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = Unit

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = Unit

            override fun afterTextChanged(editable: Editable) {
                val text = edtSearch.getText()
                if (text.isEmpty()) {
                    filteredItems.clear()
                    filteredItems.addAll(items)
                    adapter!!.notifyDataSetChanged()
                } else {
                    filteredItems.clear()
                    adapter!!.notifyDataSetChanged()
                    for (item in items) {
                        // A title matches case-sensitively or after lowercasing both sides with
                        // Locale.ROOT; the subtitle is only checked case-sensitively. For query
                        // "ab", title "ABC" matches through the lowercase test, while a row whose
                        // only match is subtitle "xAB" is left out.
                        if (item.title.contains(text) ||
                            item.title.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT))) {
                            filteredItems.add(item)
                        } else {
                            if (item.subtitle.contains(text)) {
                                filteredItems.add(item)
                            }
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                }
            }
        })

        // Starts loading only after the views and adapter exist, since loadData posts into
        // filteredItems and sets listeners on btnAdd.
        startLoadDateByThread()
    }

    /**
     * Add action for the sku_attribute list: marks the list for reload and opens the attribute
     * list screen.
     */
    private fun onVariableAddClick(view: View) {
        reloadOnResume = true
        ActivityAttributeList.start(getActivity())
    }

    /**
     * Rebuilds items for tableName and publishes it. Each branch calls its loader, sets itemPrefix
     * and itemTitle, posts the search hint to the UI thread and, for editable tables, points
     * btnAdd at the matching add screen with reloadOnResume set so the list refreshes on return. A
     * table name with no branch leaves items empty.
     */
    fun loadData() {
        // Cleared first because most loaders only append to items.
        items.clear()
        when (tableName) {
            "sku" -> {
                // For SKUs, aditialInfo carries the product id; loadSkus lists nothing when it is
                // empty.
                loadSkus(aditialInfo)
                itemPrefix = "sku_"
                itemTitle = getString(R.string.ic_lin_box)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }
            }

            "buy_sell" -> {
                loadBuySells()
                itemPrefix = "buy_sell_"
                itemTitle = getString(R.string.ic_lin_buy)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }
            }

            "store" -> {
                loadStores()
                itemPrefix = "store_"
                itemTitle = getString(R.string.ic_lin_store)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_stores))
                }
                btnAdd.setOnClickListener {
                    val intent = Intent(getActivity(), ActivityAddOrEditStore::class.java)
                    startActivity(intent)
                }
            }

            "sku_value" -> {
                // sku_value reads the attribute id from aditialInfo and keeps whatever itemPrefix
                // was set before.
                loadSkuValues()
                itemTitle = getString(R.string.ic_lin_variable)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_variables))
                }
            }

            "sku_attribute" -> {
                loadSkuAttributes()
                itemTitle = getString(R.string.ic_lin_variable)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_variables))
                    // This branch makes the add button visible itself; both visibility and
                    // listener are set on the UI thread.
                    btnAdd.visibility = View.VISIBLE
                    btnAdd.setOnClickListener { onVariableAddClick(it) }
                }
            }

            "person" -> {
                loadPersons("all")
                itemPrefix = "person_"
                itemTitle = getString(R.string.ic_lin_person)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_persons))
                }
                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditPerson::class.java)
                    startActivity(intent)
                }

                // Drops at most one item, the first whose id equals hideItemId.
                if (hideItemId > 0) {
                    items.firstOrNull { it.id == hideItemId }?.let { items.remove(it) }
                }
            }

            buyersTable -> {
                loadPersons(buyersTable)
                itemPrefix = "person_"
                itemTitle = getString(R.string.ic_lin_person)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_buyers))
                }
                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditPerson::class.java)
                    startActivity(intent)
                }
            }

            sellersTable -> {
                loadPersons(sellersTable)
                itemPrefix = "person_"
                itemTitle = getString(R.string.ic_lin_person)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }
                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditPerson::class.java)
                    startActivity(intent)
                }
            }

            // Fixed unit list whose ids 0 to 9 are the values handed to the callback.
            unitsTable -> {
                loadUnits()
                itemTitle = getString(R.string.ic_lin_person)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }
            }

            // Fixed list of person titles with ids 0 to 4.
            prefixName -> {
                loadPersonTypes()
                itemTitle = getString(R.string.ic_lin_person)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }
            }

            accountTable -> {
                itemPrefix = "fund_acc_"
                itemTitle = getString(R.string.ic_account)
                loadAccounts()
                if (hideItemId > 0) {
                    items.firstOrNull { it.id == hideItemId }?.let { items.remove(it) }
                }
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_account))
                }

                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditAccount::class.java)
                    startActivity(intent)
                }
            }

            "fund_acc" -> {
                itemPrefix = "fund_acc_"
                itemTitle = getString(R.string.ic_fund)
                loadFunds()
                // Filtered after each load because funds and accounts are appended separately, and
                // each pass removes at most one match.
                if (hideItemId > 0) {
                    items.firstOrNull { it.id == hideItemId }?.let { items.remove(it) }
                }
                loadAccounts()
                if (hideItemId > 0) {
                    items.firstOrNull { it.id == hideItemId }?.let { items.remove(it) }
                }
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_fund_account))
                }

                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditFund::class.java)
                    startActivity(intent)
                }
            }

            // Ids are assigned in the JSON object's key order before sorting, so an id is the
            // key's position in that iteration, not its place in the sorted list.
            countryTable -> {
                val countryJsonObject = AppUtils.countriesJsonObject()
                var index: Long = 0
                val keys: MutableIterator<String?> = countryJsonObject.keys()
                while (keys.hasNext()) {
                    val key: String = keys.next() as String
                    val item = SelectItem()
                    item.id = index++
                    item.title = countryJsonObject.getString(key)
                    item.subtitle = "flag_$key"
                    items.add(item)
                }
                // Case-insensitive title order; the saved sort applied later in loadData may
                // reorder it again.
                items.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
                itemPrefix = ""
                itemTitle = getString(R.string.ic_lin_people)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }
            }

            "person_group" -> {
                loadPersonGroups()
                itemPrefix = ""
                itemTitle = getString(R.string.ic_lin_group)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }
                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    startActivity(Intent(getActivity(), ActivityAddOrEditPersonGroup::class.java))
                }
            }

            // Fixed cheque states whose ids are not in list order: the first row returns 4 and the
            // third returns 1.
            chequeTable -> {
                loadCheques()
                itemPrefix = ""
                itemTitle = getString(R.string.ic_lin_group)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }

                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditCostGroup::class.java)
                    startActivity(intent)
                }
            }

            "cost_group" -> {
                loadCostGroups()
                itemPrefix = ""
                itemTitle = getString(R.string.ic_lin_group)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_cost_group))
                }

                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditCostGroup::class.java)
                    startActivity(intent)
                }
            }

            "invoice_cost" -> {
                // Invoice costs get both this add action and the extra button that
                // loadInvoiceCosts adds to btnsLayout.
                loadInvoiceCosts()
                itemPrefix = "invoice_cost_"
                itemTitle = getString(R.string.ic_lin_box)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search))
                }

                // Add button for creating new invoice cost
                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditInvoiceCost::class.java)
                    startActivity(intent)
                }
            }

            "service" -> {
                loadServices()
                itemPrefix = "service_"
                itemTitle = getString(R.string.ic_lin_box)
                runOnUiThread {
                    edtSearch.setHint(getString(R.string.search_in_service))
                }

                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    val intent = Intent(getActivity(), ActivityAddOrEditService::class.java)
                    startActivity(intent)
                }
            }
        }

        // The saved sort is read as an int. 1 orders titles with a Collator for Locale("ir"), 2
        // orders ids from highest to lowest, and any other value, including the default 0, keeps
        // the loader's order.
        val sortType = SettingTable.getInt("activity_select_list_sort", 0)

        if (sortType == sortAlpha) {
            items.sortWith { item1, item2 ->
                val collator = Collator.getInstance(Locale("ir"))
                collator.compare(item1.title, item2.title)
            }
        } else if (sortType == sortSave) {
            // Higher ids first, e.g. ids 3, 9, 5 become 9, 5, 3.
            items.sortWith { item1, item2 ->
                item2.id.compareTo(item1.id)
            }
        }

        // A copy is handed to the UI thread so later clearing or replacing of items cannot change
        // the list the adapter is about to show.
        val loaded = ArrayList(items)
        runOnUiThread {
            filteredItems.clear()
            filteredItems.addAll(loaded)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Lists the values of one SKU attribute whose id comes from aditialInfo. With empty
     * aditialInfo items stays a new empty list; rows with id 0 are skipped.
     */
    fun loadSkuValues() {
        items = ArrayList()
        if (aditialInfo.isEmpty()) return

        val sql = "SELECT * FROM sku_value WHERE sku_attribute_id = $aditialInfo and remove = 0;"
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            val item = SelectItem()
            item.id = CursorHelper.getLong(c, "sku_value_id")
            if (item.id == 0L) continue

            val name = CursorHelper.getString(c, "name")
            item.title = AppUtils.cleanText(name)
            item.colorCode = CursorHelper.getString(c, "color_code")
            items.add(item)
        }
        c.close()
    }

    /**
     * Builds one row per attribute whose subtitle lists its values. The first pass walks sku_value
     * ordered by attribute id and joins names into " - A - B" for each run of equal ids; the
     * second lists the attributes themselves; the third copies each attribute's joined names into
     * its subtitle.
     */
    fun loadSkuAttributes(): ArrayList<SelectItem> {
        var name2: String
        var lastAid: Long = 0
        val values = ArrayList<SelectItem>()
        val sql = "SELECT * FROM sku_value  WHERE remove = 0 order by sku_attribute_id"
        val c = G.database.rawQuery(sql, null)
        var attributeName = ""
        while (c.moveToNext()) {
            val aId = CursorHelper.getLong(c, "sku_attribute_id")
            // The first row seeds lastAid so no empty group is saved before it.
            if (lastAid == 0L) lastAid = aId
            // A change of attribute id saves the finished run. Rows (3, A), (3, B), (5, C) save
            // (3, " - A - B") at the third row and (5, " - C") after the loop.
            if (aId != lastAid) {
                values.add(SelectItem(lastAid, attributeName))
                attributeName = ""
            }
            name2 = AppUtils.decorateText(CursorHelper.getString(c, "name"))
            attributeName += " - $name2"
            lastAid = aId
        }
        // Saves the last run. With no rows this adds (0, ""), which matches no attribute because
        // attributes with id 0 are skipped below.
        values.add(SelectItem(lastAid, attributeName))
        c.close()

        items = ArrayList()
        items.clear()
        val sql2 = "SELECT * FROM sku_attribute WHERE remove = 0;"
        val c2 = G.database.rawQuery(sql2, null)
        while (c2.moveToNext()) {
            val item = SelectItem()
            item.id = CursorHelper.getLong(c2, "sku_attribute_id")
            if (item.id == 0L) continue

            val name = CursorHelper.getString(c2, "name")
            item.title = AppUtils.cleanText(name)
            items.add(item)
        }
        c2.close()

        if (values.size > 0) {
            for (skuAttribute in items) {
                // The ORDER BY gives each attribute id a single run, and the labelled break stops
                // at the first match.
                strloop@ for (i in values.indices) {
                    if (skuAttribute.id == values[i].id) {
                        // The trims and the leading-dash cut turn " - A - B" into "- A - B", then
                        // " A - B", and finally "A - B".
                        var value: String = values[i].subtitle.trim()
                        if (value.startsWith("-")) value = value.substring(1, value.length)
                        if (value.endsWith("-")) value = value.substring(0, value.length - 2)
                        skuAttribute.subtitle = value.trim()
                        break@strloop
                    }
                }
            }
        }

        return items
    }

    /**
     * Lists the stores the user may see and, when aditialInfo names a SKU or a product, adds that
     * item's stock in each store to the subtitle.
     */
    fun loadStores() {
        val accessLevel = Permissions.getAccessLevel(Permissions.storePermission())
        if (accessLevel == Permissions.noAccessLevel()) {
            showNoPermission()
            return
        }

        var skuId: Long = 0
        var productId: Long = 0
        var shouldShowSubUnit = false
        var baseUnitName = ""
        var subUnitName = ""
        // aditialInfo is "sku" or "product" followed by an id; for "sku42" the remaining "42" goes
        // to AppUtils.stringToLong. The "sku" test runs first.
        if (showInventory && aditialInfo.isNotEmpty()) {
            if (aditialInfo.contains("sku")) {
                skuId = AppUtils.stringToLong(aditialInfo.replace("sku", ""))
                baseUnitName = Product.getUnitName(SkuManager.getProductId(skuId), getString(R.string.number))
            } else if (aditialInfo.contains("product")) {
                productId = AppUtils.stringToLong(aditialInfo.replace("product", ""))
                baseUnitName = Product.getUnitName(productId, getString(R.string.number))
                subUnitName = Product.getSubUnitName(productId, getString(R.string.sub_unit))
                shouldShowSubUnit = Product.hasSubUnit(productId)
            }
        }

        val sql = "SELECT * FROM store WHERE remove = 0"
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            // At the own-only level, stores created by other users are skipped.
            if (accessLevel == Permissions.ownOnlyLevel()) {
                val cur = CursorHelper.getString(c, StoreTable.getCreatorColumn())
                if (cur != userKey) continue
            }
            val item = SelectItem()
            item.id = CursorHelper.getLong(c, "store_id")
            if (item.id == 0L) continue

            val name = CursorHelper.getString(c, "name")
            item.title = AppUtils.cleanText(name)
            // For a SKU, productId stays 0 in this restriction check.
            if (showInventory && !Permissions.isRestricted(Permissions.inventoryPermission(), productId)) {
                if (skuId > 0) {
                    item.subtitle = (getString(R.string.inventory)
                            + " : " + InventoryRepository.skuInventoryInStore(skuId, item.id)
                            + " " + baseUnitName)
                } else if (productId > 0) {
                    val inventory = InventoryRepository.productInventoryInStore(productId, item.id)

                    // With a sub-unit, both parts of the returned pair are shown: the first in
                    // base units and the second in sub-units.
                    if (shouldShowSubUnit) {
                        item.subtitle = (getString(R.string.inventory) + " : "
                                + MoneyFormat.formatNumber(inventory.first) + " "
                                + baseUnitName + " " + getString(R.string.and) + " "
                                + MoneyFormat.formatNumber(inventory.second) + " "
                                + subUnitName)
                    } else {
                        item.subtitle = (getString(R.string.inventory) + " : "
                                + MoneyFormat.formatNumber(inventory.first) + " "
                                + baseUnitName)
                    }
                }
            }

            item.sortKey = CursorHelper.getLong(c, StoreTable.getVersionColumn())
            items.add(item)
        }
        c.close()
    }

    /**
     * Replaces items with the fixed unit list and returns that same list; labels and icons are
     * read through ActivityRoot.currentActivity.
     */
    fun loadUnits(): ArrayList<SelectItem> {
        val values = ArrayList<SelectItem>()
        items = values

        values.add(SelectItem(0, ActivityRoot.currentActivity.getString(R.string.number), "1"))
        values.add(
            SelectItem(
                1,
                ActivityRoot.currentActivity.getString(R.string.kilo_gram),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_weight)
            )
        )
        values.add(
            SelectItem(
                2,
                ActivityRoot.currentActivity.getString(R.string.gram),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_weight)
            )
        )
        values.add(
            SelectItem(
                3,
                ActivityRoot.currentActivity.getString(R.string.litr),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_bottle)
            )
        )
        values.add(
            SelectItem(
                4,
                ActivityRoot.currentActivity.getString(R.string.metr),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_metr)
            )
        )
        values.add(
            SelectItem(
                5,
                ActivityRoot.currentActivity.getString(R.string.cantimetr),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_metr)
            )
        )
        values.add(
            SelectItem(
                6,
                ActivityRoot.currentActivity.getString(R.string.pair),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_pair)
            )
        )
        values.add(
            SelectItem(
                7,
                ActivityRoot.currentActivity.getString(R.string.box),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_box2)
            )
        )
        values.add(
            SelectItem(
                8,
                ActivityRoot.currentActivity.getString(R.string.ring),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_ring)
            )
        )
        values.add(
            SelectItem(
                9,
                ActivityRoot.currentActivity.getString(R.string.unit),
                ActivityRoot.currentActivity.getString(R.string.ic_lin_unit)
            )
        )

        return values
    }

    /**
     * Replaces items with the fixed person title list and returns that same list.
     */
    fun loadPersonTypes(): ArrayList<SelectItem> {
        val values = ArrayList<SelectItem>()
        items = values

        values.add(SelectItem(0, ActivityRoot.currentActivity.getString(R.string.mr), ActivityRoot.currentActivity.getString(R.string.ic_lin_person)))
        values.add(SelectItem(1, ActivityRoot.currentActivity.getString(R.string.women), ActivityRoot.currentActivity.getString(R.string.ic_lin_woman)))
        values.add(SelectItem(2, ActivityRoot.currentActivity.getString(R.string.doctor), ActivityRoot.currentActivity.getString(R.string.ic_lin_doctor)))
        values.add(SelectItem(3, ActivityRoot.currentActivity.getString(R.string.engineer), ActivityRoot.currentActivity.getString(R.string.ic_lin_engineer)))
        values.add(SelectItem(4, ActivityRoot.currentActivity.getString(R.string.company), ActivityRoot.currentActivity.getString(R.string.ic_lin_company)))

        return values
    }

    /**
     * Appends every person not marked removed, skipping id 0 and, at the own-only level, persons
     * created by others; the subtitle is the address and phone joined by a space.
     */
    fun loadPersons(type: String) {
        val accessLevel = Permissions.getAccessLevel(Permissions.personPermission())
        if (accessLevel == Permissions.noAccessLevel()) {
            showNoPermission()
            return
        }

        val c = G.database.rawQuery("SELECT * FROM person WHERE remove = 0;", null)
        while (c.moveToNext()) {
            if (accessLevel == Permissions.ownOnlyLevel()) {
                val cur = CursorHelper.getString(c, Person.getCreatorColumn())
                if (cur != userKey) continue
            }
            val item = SelectItem()
            item.id = CursorHelper.getLong(c, "person_id")
            if (item.id == 0L) continue

            item.title = AppUtils.cleanText(CursorHelper.getString(c, "name"))
            item.subtitle = (CursorHelper.getString(c, "address") + " "
                    + CursorHelper.getString(c, "phone"))
            item.sortKey = CursorHelper.getLong(c, Person.getVersionColumn())

            items.add(item)
        }
        c.close()
    }

    /**
     * Empties the list and, on the UI thread, shows the no-permission message and hides the bottom
     * view. The calling loader returns, but loadData still posts a copy of items afterwards, so in
     * the fund_acc branch accounts loaded after a denied fund list still appear.
     */
    fun showNoPermission() {
        items.clear()
        runOnUiThread {
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            filteredItems.clear()
            adapter?.notifyDataSetChanged()
            hideBottomView()
        }
    }

    /**
     * Appends every cost group row not marked removed, with the description column as subtitle.
     */
    fun loadCostGroups() {
        val sql = "SELECT * FROM  cost_group WHERE remove = 0;"
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            val item = SelectItem()

            item.id = CursorHelper.getLong(c, "cost_group_id")
            item.title = CursorHelper.getString(c, "name")
            item.subtitle = CursorHelper.getString(c, CostGroupTable.getDescColumn())
            items.add(item)
        }
        c.close()
    }

    /**
     * Appends every person group row not marked removed, with no subtitle.
     */
    fun loadPersonGroups() {
        val sql = "SELECT * FROM  person_group WHERE remove = 0;"
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            val item = SelectItem()
            item.id = CursorHelper.getLong(c, "person_group_id")
            item.title = CursorHelper.getString(c, "name")
            items.add(item)
        }
        c.close()
    }

    /**
     * Lists a product's SKUs with their stock, or a deficit when negative, in the subtitle, then
     * orders them by stock. The permission check runs before the empty-id test, so an empty
     * product id gives an empty list without the message.
     */
    fun loadSkus(product_id: String) {
        val accessLevel = Permissions.getAccessLevel(Permissions.skuPermission())
        if (accessLevel == Permissions.noAccessLevel()) {
            showNoPermission()
            return
        }

        // Reads the same setting key as loadData, here as a string with "inventory" as default.
        val sortMode = SettingTable.getString("activity_select_list_sort", "inventory")
        if (product_id.isEmpty()) return

        val baseUnitName = Product.getUnitName(CursorHelper.parseLong(product_id), "")
        val sql = "SELECT * FROM  sku WHERE product_id = " + product_id + " and remove = 0;"
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            if (accessLevel == Permissions.ownOnlyLevel()) {
                val creator = CursorHelper.getString(c, SkuManager.getCreatorColumn())
                if (creator != userKey) continue
            }
            val item = SelectItem()

            item.id = CursorHelper.getLong(c, "sku_id")
            if (item.id == 0L) continue

            val name = CursorHelper.getString(c, "name")
            item.title = AppUtils.cleanText(name)

            // amount keeps the raw inventory even when showInventory is off, so the stock order
            // still applies.
            val currentInventory = InventoryRepository.skuInventory(item.id)
            item.amount = currentInventory.toDouble()
            if (showInventory) {
                // Negative stock is shown as a deficit of its absolute value, e.g. -3 is formatted
                // from 3.
                if (currentInventory >= 0) {
                    item.subtitle = (" " + getString(R.string.inventory)
                            + " : " + MoneyFormat.format(currentInventory) + " " + baseUnitName + " ")
                } else {
                    item.subtitle = (" " + getString(R.string.deficit) + " : "
                            + AppUtils.formatDeficit(MoneyFormat.format(abs(currentInventory))) + " " + baseUnitName + " ")
                }
            }

            item.sortKey = CursorHelper.getLong(c, SkuManager.getVersionColumn())
            items.add(item)
        }
        c.close()

        // The lambda names its arguments in reverse, so larger amounts come first: amounts 2 and 8
        // sort as 8, 2.
        if (sortMode == "inventory") {
            Collections.sort(items) { o2: SelectItem, o1: SelectItem ->
                java.lang.Double.compare(o1.amount, o2.amount)
            }
        }
    }

    /**
     * Appends invoice costs with price and currency as subtitle, then on the UI thread adds, once
     * per screen, a button to btnsLayout that opens the add screen.
     */
    fun loadInvoiceCosts() {
        val sql = "SELECT * FROM invoice_cost WHERE remove = 0"
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            val item = SelectItem()

            item.id = CursorHelper.getLong(c, "invoice_cost_id")
            item.title = AppUtils.cleanText(CursorHelper.getString(c, "name"))
            val price = MoneyFormat.formatNumber(CursorHelper.getDouble(c, "price"))
            item.subtitle = price + " " + G.currency
            item.sortKey = CursorHelper.getLong(c, InvoiceCostDb.getVersionColumn())
            items.add(item)
        }
        c.close()

        runOnUiThread {
            if (!invoiceCostBtnAdded) {
                invoiceCostBtnAdded = true
                IconButtons.addButton(
                    getActivity(),
                    btnsLayout,
                    R.string.ic_lin_add_squre
                ) {
                    val intent2 = Intent(getActivity(), ActivityAddOrEditInvoiceCost::class.java)
                    startActivity(intent2)
                }
            }
        }
    }

    /**
     * Appends services the user may see, with price and currency as subtitle.
     */
    fun loadServices() {
        val accessLevel = Permissions.getAccessLevel(Permissions.servicePermission())
        if (accessLevel == Permissions.noAccessLevel()) {
            showNoPermission()
            return
        }

        val sql = "SELECT * FROM service WHERE remove = 0"
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            if (accessLevel == Permissions.ownOnlyLevel()) {
                val cur = CursorHelper.getString(c, ServiceTable.getCreatorColumn())
                if (cur != userKey) continue
            }
            val item = SelectItem()
            item.id = CursorHelper.getLong(c, "service_id")
            item.title = AppUtils.cleanText(CursorHelper.getString(c, "name"))
            item.subtitle = MoneyFormat.formatNumber(CursorHelper.getDouble(c, "price")) + " " + G.currency
            item.sortKey = CursorHelper.getLong(c, BuySellRepository.getVersionColumn())
            items.add(item)
        }
        c.close()
    }

    /**
     * Lists buy_sell rows, narrowed to one buyer or seller when the forwarded intent carries
     * buyer_id or seller_id.
     */
    fun loadBuySells() {
        var buyerId: Long = 0
        var sellerId: Long = 0
        try {
            // startSingleSelect forwards its data intent under EXTRA_INTENT. A missing intent or
            // extras throws and is ignored, leaving both ids 0, and a missing key reads as 0.
            val input = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            buyerId = input!!.extras!!.getLong("buyer_id")
            sellerId = input.extras!!.getLong("seller_id")
        } catch (_: Exception) {
        }

        val accessLevel: Int
        // A buyer id selects the buyer permission; otherwise, whether a seller id is given or not,
        // the seller permission applies.
        if (buyerId > 0) accessLevel = Permissions.getAccessLevel(Permissions.buyerBuySellPermission())
        else accessLevel = Permissions.getAccessLevel(Permissions.sellerBuySellPermission())
        if (accessLevel == Permissions.noAccessLevel()) {
            showNoPermission()
            return
        }

        var sql = "SELECT * FROM buy_sell WHERE remove = 0"
        // buyer_id wins when both ids are set.
        if (buyerId > 0) sql += " AND buyer_id = " + buyerId
        else if (sellerId > 0) sql += " AND seller_id = " + sellerId

        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            if (accessLevel == Permissions.ownOnlyLevel()) {
                val cur = CursorHelper.getString(c, BuySellRepository.getCreatorColumn())
                if (cur != userKey) continue
            }
            val item = SelectItem()

            item.id = CursorHelper.getLong(c, "buy_sell_id")
            item.title = AppUtils.cleanText(CursorHelper.getString(c, BuySellRepository.getTitleColumn()))
            item.subtitle = AppUtils.cleanText(CursorHelper.getString(c, "amount"))
            item.sortKey = CursorHelper.getLong(c, BuySellRepository.getVersionColumn())

            items.add(item)
        }
        c.close()
    }

    /**
     * Replaces items with the fixed cheque states and returns that same list.
     */
    fun loadCheques(): ArrayList<SelectItem> {
        val values = ArrayList<SelectItem>()
        items = values

        values.add(SelectItem(4, ActivityRoot.currentActivity.getString(R.string.payed_cheque), ActivityRoot.currentActivity.getString(R.string.ic_lin_cheque)))
        values.add(SelectItem(5, ActivityRoot.currentActivity.getString(R.string.recived_cheque), ActivityRoot.currentActivity.getString(R.string.ic_lin_cheque)))
        values.add(SelectItem(1, ActivityRoot.currentActivity.getString(R.string.cheque_waiting), ActivityRoot.currentActivity.getString(R.string.ic_lin_cheque)))
        values.add(SelectItem(3, ActivityRoot.currentActivity.getString(R.string.not_passed), ActivityRoot.currentActivity.getString(R.string.ic_lin_cheque)))
        values.add(SelectItem(2, ActivityRoot.currentActivity.getString(R.string.passed), ActivityRoot.currentActivity.getString(R.string.ic_lin_cheque)))

        return values
    }

    /**
     * Lists fund_acc rows of the account type, with each balance appended to the title.
     */
    fun loadAccounts() {
        val accessLevel = Permissions.getAccessLevel(Permissions.accountPermission())
        if (accessLevel == Permissions.noAccessLevel()) {
            showNoPermission()
            return
        }

        val sql = ("SELECT * FROM fund_acc WHERE remove = 0 AND type = "
                + FundAccTable.accountType())
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            if (accessLevel == Permissions.ownOnlyLevel()) {
                val cur = CursorHelper.getString(c, FundAccTable.getCreatorColumn())
                if (cur != userKey) continue
            }
            val item = SelectItem()

            item.id = CursorHelper.getLong(c, "fund_acc_id")
            if (item.id == 0L) continue

            val name = CursorHelper.getString(c, "name")
            item.title = AppUtils.cleanText(name)

            val credit = CursorHelper.getDouble(c, "deposit")
            val debit = CursorHelper.getDouble(c, "withdrawal")
            // Passes the deposit and the negated withdrawal to AppUtils.sumDoubles, so deposit 500
            // and withdrawal 120 are passed as 500 and -120.
            val inventory = AppUtils.sumDoubles(credit, -debit)

            item.title += (" " + G.context.getString(R.string.balance)
                    + " " + "( " + MoneyFormat.format(inventory) + " " + G.currency + ")")

            item.sortKey = CursorHelper.getLong(c, Person.getVersionColumn())
            items.add(item)
        }
        c.close()
    }

    /**
     * Same steps as loadAccounts for the fund type; the fund_acc branch lists funds first, then
     * accounts.
     */
    fun loadFunds() {
        val accessLevel = Permissions.getAccessLevel(Permissions.fundPermission())
        if (accessLevel == Permissions.noAccessLevel()) {
            showNoPermission()
            return
        }

        val sql = ("SELECT * FROM fund_acc WHERE remove = 0 AND type = "
                + FundAccTable.fundType())
        val c = G.database.rawQuery(sql, null)
        while (c.moveToNext()) {
            if (accessLevel == Permissions.ownOnlyLevel()) {
                val cur = CursorHelper.getString(c, FundAccTable.getCreatorColumn())
                if (cur != userKey) continue
            }
            val item = SelectItem()

            item.id = CursorHelper.getLong(c, "fund_acc_id")
            if (item.id == 0L) continue

            val name = CursorHelper.getString(c, "name")
            item.title = AppUtils.cleanText(name)

            val credit = CursorHelper.getDouble(c, "deposit")
            val debit = CursorHelper.getDouble(c, "withdrawal")
            val inventory = AppUtils.sumDoubles(credit, -debit)

            item.title += (" " + G.context.getString(R.string.balance)
                    + " " + "( " + MoneyFormat.format(inventory) + " " + G.currency + ")")

            item.sortKey = CursorHelper.getLong(c, Person.getVersionColumn())
            items.add(item)
        }
        c.close()
    }

    /**
     * Cleans the static state. Callbacks are cleared only when the activity is finishing and no
     * later launch replaced them; selectedIds and aditialInfo are cleared on every destroy,
     * including a configuration change.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            if (multiSelectCallback === ownMultiSelectCallback) multiSelectCallback = null
            if (singleSelectCallback === ownSingleSelectCallback) singleSelectCallback = null
        }
        selectedIds?.clear()
        selectedIds = null
        aditialInfo = ""
    }

    /**
     * Reloads when an add screen was opened from here, and turns on selection mode when
     * selectedIds already holds ids, such as the initialIds given to startMultiSelect.
     */
    override fun onResume() {
        super.onResume()
        if (reloadOnResume) {
            startLoadDateByThread()
        }

        if (selectedIds != null && selectedIds!!.size > 0) {
            selectionMode = true
            multiSelect = true
            refreshFilter()
        }
        if (selectedIds != null && selectedIds!!.size > 0) {
            selectionMode = true
            multiSelect = true
            refreshFilter()
        }
    }

    /**
     * Turns the back button into a confirm tick for multi-selection. It returns when the shared
     * list exists but is empty, while a null list still passes; the text check makes the listener
     * be set only once.
     */
    fun refreshFilter() {
        val ids = selectedIds
        if (ids != null && ids.size == 0) return
        if (txtBack == null) return
        if (txtBack!!.text.toString() != getString(R.string.ic_lin_tick)) {
            Animations.changeText(txtBack!!, getString(R.string.ic_lin_tick))
            txtBack!!.setOnClickListener {
                // The tick hands the whole selection to the multi-select callback, restores the
                // back icon, clears the shared ids and closes; with nothing selected it only shows
                // a toast.
                if (selectedIds != null && selectedIds!!.isNotEmpty()) {
                    multiSelectCallback?.invoke(selectedIds!!)
                    txtBack!!.text = getString(R.string.ic_lin_back)
                    selectedIds?.clear()
                    dialog?.dismiss()
                    finish()
                } else {
                    AppUtils.toast(getString(R.string.nothing_selected))
                }
            }
        }
    }

    /**
     * Shows a loading dialog and hands loadData and a completion block to MyAsynTaskNew; the
     * completion notifies the adapter and closes the dialog. Called from onCreate and from
     * onResume after an add screen.
     */
    fun startLoadDateByThread() {
        val dialog = AppUtils.showLoadingDialog(this)
        MyAsynTaskNew(
            { this.loadData() },
            {
                adapter?.notifyDataSetChanged()
                dialog.dismiss()
            }
        )
    }

    /**
     * Builds the sort dialog with two options. Each stores its number under the
     * activity_select_list_sort key through SettingTable.putString, reloads the list directly on
     * this thread and closes the dialog.
     */
    private fun showSortPopup() {
        val bsd = layoutInflater.inflate(R.layout.popup_sort_empty, null)
        val dialog = PopUps.createDialog(this, bsd)
        if (!isFinishing) dialog.show()

        val ll = bsd.findViewById<LinearLayout>(R.id.lytAll)
        val tvFab = bsd.findViewById<TextView>(R.id.txtFab)
        tvFab.text = getText(R.string.ic_lin_low_heigh)

        AppUtils.addSortOption(
            getActivity(),
            ll,
            getString(R.string.alphabet),
            getString(R.string.ic_lin_sort_alpha)
        ) {
            SettingTable.putString("activity_select_list_sort", "" + sortAlpha)
            loadData()
            adapter!!.notifyDataSetChanged()
            dialog.dismiss()
        }

        AppUtils.addSortOption(
            getActivity(),
            ll,
            getString(R.string.save_order),
            getString(R.string.ic_lin_low_heigh)
        ) {
            SettingTable.putString("activity_select_list_sort", "" + sortSave)
            loadData()
            adapter!!.notifyDataSetChanged()
            dialog.dismiss()
        }

        AppUtils.applyFontsToViews(bsd as ViewGroup)
    }

    private fun onSortButtonClick(view: View) {
        showSortPopup()
    }

    companion object {
        /**
         * These are static, so they outlive the activity instance. The start functions set them
         * before launching, and onDestroy clears selectedIds, aditialInfo and its own callbacks.
         */
        private var multiSelectCallback: ((ArrayList<Long>) -> Unit)? = null
        private var singleSelectCallback: ((Long) -> Unit)? = null
        /**
         * Shared between launches: startMultiSelect creates and seeds it, the adapter and tick
         * button change it, and onDestroy sets it to null.
         */
        private var selectedIds: ArrayList<Long>? = null
        private val prefixName = "prefix"
        val accountTable = "account"
        /**
         * Uses a getter with its own JvmName so the generated getter does not clash with the
         * getBuyersTable function below; sellersTable does the same.
         */
        val buyersTable @JvmName("buyersTableValue") get() = "buyers"
        val sellersTable @JvmName("sellersTableValue") get() = "sellers"
        val unitsTable = "units"
        val countryTable = "country"
        val chequeTable = "cheque_types"
        /**
         * Extra argument for the chosen table: a product id for sku, an attribute id for
         * sku_value, or an id prefixed with "sku" or "product" for store. Only startSingleSelect
         * sets it.
         */
        private var aditialInfo = ""

        /**
         * Seeds the shared selection with initialIds, makes work the only callback and launches
         * with multiSelect true; preselected ids make onResume start in selection mode.
         */
        fun startMultiSelect(
            activity: Activity,
            tableName: String = "",
            hideItemId: Long = 0,
            initialIds: ArrayList<Long>? = null,
            work: (ArrayList<Long>) -> Unit
        ) {
            // The list is reused when it exists and emptied first, so ids left from an earlier
            // launch are not passed on.
            if (selectedIds == null) selectedIds = ArrayList()

            selectedIds!!.clear()
            initialIds?.let { selectedIds!!.addAll(it) }

            multiSelectCallback = work
            singleSelectCallback = null

            val intent = Intent(activity, ActivitySelectList::class.java)
                .putExtra("TABLE_NAME", tableName)
                .putExtra("hide_item", hideItemId)
                .putExtra("multiSelect", true)  // enable multi-select

            activity.startActivity(intent)
        }

        /**
         * Stores aditialInfo, makes work the only callback and launches with multiSelect false,
         * forwarding data for loadBuySells to read.
         */
        fun startSingleSelect(
            activity: Activity,
            tableName: String = "",
            hideItemId: Long = 0,
            aditialInfo: String = "",
            data: Intent? = null,
            work: (Long) -> Unit
        ) {
            this.aditialInfo = aditialInfo

            // Set the single select callback
            singleSelectCallback = work
            multiSelectCallback = null

            val intent = Intent(activity, ActivitySelectList::class.java)
                .putExtra("TABLE_NAME", tableName)
                .putExtra("hide_item", hideItemId)
                .putExtra("multiSelect", false)  // disable multi-select
                .putExtra(Intent.EXTRA_INTENT, data)

            activity.startActivity(intent)
        }

        // Other names callers use for the companion and the start functions above.
        val starter get() = this

        fun getBuyersTable() = buyersTable

        fun getSellersTable() = sellersTable

        /**
         * Passes extra through as aditialInfo for a single-select launch.
         */
        fun start(activity: Activity, tableName: String = "", extra: String = "", work: (Long) -> Unit) =
            startSingleSelect(activity, tableName, aditialInfo = extra, work = work)

        fun startSinglSelect(activity: Activity, tableName: String = "", work: (Long) -> Unit) =
            startSingleSelect(activity, tableName, work = work)

        /**
         * Multi-select launch with no hidden item and no preselected ids.
         */
        fun selectItems(activity: Activity, tableName: String = "", work: (ArrayList<Long>) -> Unit) =
            startMultiSelect(activity, tableName, work = work)
    }
}
