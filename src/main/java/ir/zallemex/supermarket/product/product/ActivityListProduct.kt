/*
 * Shows the product list: it loads products from the local database on a background task, turns
 * each row into a ProductItem with its inventory totals, and lets the user narrow the list by
 * search text, category group or store, and sort it. Two lists hold the screen state: items keeps
 * every product the user may see from the last completed load, and filteredItems is what the
 * adapter draws; each filter rebuilds filteredItems from items. onResume calls reloadProducts,
 * which calls loadProductsAsync. That load's completion callback reapplies the group and store
 * filters and then the search filter. A long press turns on multi-select mode, where rows toggle
 * selection and the selected products can be deleted after a confirmation.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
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
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategoryStore
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.store.ActivityListStore
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot

import app.report.builder.ProductReportRows
import inventory.InventoryRepository

import java.text.Collator
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

import tools.DB.BaseTable
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MyAsynTaskNew
import tools.PopUps
import tools.MoneyFormat
import tools.AppUtils
import tools.CursorHelper
import tools.SettingTable
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityNavigationParent
import tools.activity.ActivityShowImage
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import tools.custom_views.MyImageView
import tools.custom_views.MyNumberPicker
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.ViewFactory
import tools.custom_views.addIconButton
import tools.my_selector.other.ActivitySelectList

class ActivityListProduct : ActivityNavigationParent() {

    /**
     * Kept in a field so that clearSearchText can detach it while emptying the box. If it stayed
     * attached, the empty text would run applySearchFilter, which calls onResume and reloads the
     * list.
     */
    private var textWatcher: TextWatcher? = null
    lateinit var adapter: Adapter
    /**
     * Every product the current user may see from the last completed load. Filters read from this
     * list and never shrink it; only deletion removes entries.
     */
    val items = ArrayList<ProductItem>()
    /**
     * The adapter's backing list. getItemCount and onBindViewHolder read it directly, so every
     * change to it must be followed by an adapter notify call.
     */
    val filteredItems = ArrayList<ProductItem>()
    lateinit var sortBtn: View
    lateinit var filterBtn: View
    lateinit var barcodeBtn: View
    lateinit var storeBtn: View
    lateinit var searchBar: SearchBar
    /**
     * Ids of the stores picked in the store selector. While it is non-empty, applyStoreFilter
     * builds the list and applySearchFilter returns early, keeping that list.
     */
    lateinit var selectedStores: ArrayList<Long>
    /**
     * 0 means no group filter. When subGroupFilterId is above 0 it wins over this field in
     * applySearchFilter.
     */
    var groupFilterId: Long = 0
    var subGroupFilterId: Long = 0
    lateinit var recyclerView: MyRecyclerView
    var showGroup: Boolean = false
        private set
    var showInventory: Boolean = false
        private set
    var showSellPrice: Boolean = false
        private set
    private var showExpireDate: Boolean = false
    var showBuyPrice: Boolean = false
        private set
    private var unitMode: Int = 0
    /**
     * At viewAccessLevel the list stays empty with a no-permission message. At allowedLevel only
     * rows whose insert-by-user column equals userName are loaded.
     */
    var permissionCode = Permissions.viewAccessLevel
        private set
    /**
     * buyPermission and sellPermission hide the buy price and the inventory text in
     * onBindViewHolder. At allowedLevel they hide them only for products owned by another user.
     */
    var buyPermission = Permissions.viewAccessLevel
        private set
    var sellPermission = Permissions.viewAccessLevel
        private set
    private var inventoryPermission = Permissions.viewAccessLevel
    var userName = ""
        private set
    lateinit var numberPicker: MyNumberPicker
    /**
     * While true, a tap on a row toggles its selection instead of opening the product. The search
     * bar is replaced by a counter bar.
     */
    var multiSelectMode: Boolean = false
    /**
     * The trimmed search text captured by the last applySearchFilter call. onBindViewHolder uses
     * it to highlight matches in names.
     */
    var searchText: String = ""
        private set
    /**
     * Products are not loaded here. onResume, which follows onCreate, calls reloadProducts. The
     * adapter is created before clearIfNoPermission and setupTextWatcher run, because both can
     * reach the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchBar = findViewById<SearchBar>(R.id.searchBar)
        setFabTextRes(R.string.ic_lin_add_product)

        // Display flags come from preferences, with defaults used when a key is absent. Group and
        // inventory default to shown; prices and expire date default to hidden.
        showGroup = G.prefs.getBoolean("chkShowGroup", true)
        showSellPrice = G.prefs.getBoolean("chkShowSellPrice", false)
        showExpireDate = G.prefs.getBoolean("chkShowExpireDate", false)
        showBuyPrice = G.prefs.getBoolean("chkShowBuyPrice", false)
        showInventory = G.prefs.getBoolean("chkShowInventory", true)
        unitMode = Permissions.getAccessLevel(Permissions.viewBuyPrice)
        permissionCode = Permissions.getAccessLevel(Permissions.viewProduct)
        buyPermission = Permissions.getAccessLevel(Permissions.viewBuyPrice)
        sellPermission = Permissions.getAccessLevel(Permissions.viewInventory)
        inventoryPermission = Permissions.getAccessLevel(Permissions.viewService)
        userName = Login.getUserName()
        // Created before any button callback or resetFilters can touch it.
        selectedStores = java.util.ArrayList()
        recyclerView = findViewById<MyRecyclerView>(R.id.recycler_view)
        findViewById<View>(R.id.my_custom_seletor).visibility = View.GONE

        findViewById<TextView>(R.id.btnFab).setText(R.string.add_product)
        findViewById<View>(R.id.btnFab).setOnClickListener {
            // Clears the group and store filters without reloading, so a product added next
            // appears in the unfiltered list on the next resume.
            resetFilters(false)

            // Users without premium may add products only while fewer than 5 product ids exist.
            // For example, with 4 products the add popup opens; with 5 the buy popup is shown.
            if (PremiumManager.isPremiumLocal || PremiumManager.isPremiumServer || Product.getProductIds().size < 5) {
                Product.showAddProductPopUp(getActivityRef())
            } else {
                PopUps.showBuyPopup(this)
            }
        }

        storeBtn = searchBar.addIconButton(R.string.ic_lin_store) {
            val view = layoutInflater.inflate(R.layout.popup_sort_empty, null)
            val dialog = PopUps.createDialog(getActivityRef(), view)
            if (!isFinishing) dialog.show()
            val txtFab = view.findViewById<TextView>(R.id.txtFab)
            txtFab.text = getText(R.string.ic_lin_store)

            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.store_list), getString(R.string.ic_lin_list)) {
                startActivity(Intent(this, ActivityListStore::class.java))
                dialog.dismiss()
            }

            AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.view_store_products), getString(R.string.ic_lin_box)) {
                // Only the selection is stored here. applyStoreFilter uses it in the completion of
                // the next product load.
                ActivitySelectList.startMultiSelect(getActivityRef(), "store") { stores ->
                    selectedStores.clear()
                    selectedStores.addAll(stores)
                }
                dialog.dismiss()
            }

            // Fonts are applied after the sheet items are added, so the items get them too.
            AppUtils.applyFontsToViews(view as ViewGroup)
        }

        barcodeBtn = searchBar.addIconButton(R.string.ic_lin_barcode) {
            // Checks the access level each time the button is pressed, not the cached
            // permissionCode.
            if (Permissions.getAccessLevel(Permissions.viewProduct) == Permissions.viewAccessLevel) {
                AppUtils.showStringResToast(R.string.no_permission)
            } else if (AppUtils.checkBarcodePermission(getActivityRef())) {
                // The scanned text goes into the search bar, so the product list is matched
                // against it like typed text.
                ActivityBarCodeScaner.startScan(this) { resultText ->
                    searchBar.setText("" + resultText)
                }
            }
        }

        filterBtn = searchBar.addIconButton(R.string.ic_lin_filter) {
            if (Permissions.getAccessLevel(Permissions.viewProduct) == Permissions.viewAccessLevel) {
                AppUtils.showStringResToast(R.string.no_permission)
            } else {
                // The chooser returns the main and sub group ids. applyGroupFilter only shows
                // their names in the search bar. The group branch of applySearchFilter is what
                // rebuilds filteredItems.
                ActivityChooseCategory.launch(getActivityRef(), 0, true) { mainID, subId ->
                    groupFilterId = mainID
                    subGroupFilterId = subId
                    applyGroupFilter()
                }
            }
        }
        sortBtn = searchBar.addIconButton(R.string.ic_lin_sort_alpha) { showSortDialog() }

        numberPicker = findViewById<MyNumberPicker>(R.id.numberPicker)


        adapter = Adapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)

        // The default empty-list message. loadProductsAsync and clearIfNoPermission swap in other
        // messages for an empty catalogue or missing permission.
        recyclerView.showEmptyMessage(R.drawable.not_found, R.string.no_item_found)

        // Pull-to-refresh drops the search text and all filters before reloading, so the refreshed
        // list is unfiltered.
        getSwipeLayout().setOnRefreshListener {
            clearSearchText()
            resetFilters(false)
            reloadProducts()
        }

        // Must follow the adapter setup above, because it notifies the adapter.
        clearIfNoPermission()
        setupTextWatcher()
        checkExpiryAndInventory()
    }

    /**
     * Clears the selection flag on every loaded item, including those hidden by a filter. It then
     * redraws the shown range, so no row keeps its tick.
     */
    fun exitMultiSelect() {
        multiSelectMode = false
        numberPicker.setNumber(0)
        items.forEach { it.selected = false }
        updateMultiSelectLayout()
        adapter.notifyItemRangeChanged(0, filteredItems.size)
    }

    /**
     * Reads the access level live rather than the cached permissionCode, so it also catches a
     * change made after onCreate. It is used again in the premium-check callback.
     */
    fun clearIfNoPermission() {
        if (Permissions.getAccessLevel(Permissions.viewProduct) == Permissions.viewAccessLevel) {
            items.clear()
            filteredItems.clear()
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            adapter.notifyDataSetChanged()
            updateStatusInfo()
        }
    }

    /**
     * Resets the two shared counters in ActivityReportRoot to 0, runs the expiring and low-stock
     * reports on a background task, and reads the counters back in the completion callback. The
     * result is an alarm button that appears only when either counter is positive.
     */
    fun checkExpiryAndInventory() {
        val reportRoot = ActivityReportRoot()
        MyAsynTaskNew({
            ActivityReportRoot.productsExpireSoonCount = 0
            ActivityReportRoot.productsLowInventoryCount = 0
            ProductReportRows.reportExpiring(reportRoot)
            ProductReportRows.reportLowStock(reportRoot)
        }
        ) {
            val expiredCount: Long = ActivityReportRoot.productsExpireSoonCount
            val lowInventoryCount = ActivityReportRoot.productsLowInventoryCount

            val btn = searchBar.addIconButton(R.string.ic_alarm)
            // Both counters at 0 or below hide and disable the button. For example, 0 expiring and
            // 3 low-stock products show the button with only the low-inventory entry.
            if (lowInventoryCount <= 0 && expiredCount <= 0) {
                btn.visibility = View.GONE
                btn.isEnabled = false
            } else {
                btn.setOnClickListener {
                    val view = layoutInflater.inflate(R.layout.popup_sort_empty, null)
                    var dialog = PopUps.createDialog(getActivityRef(), view)
                    if (!isFinishing) dialog.show()
                    val txtFab = view.findViewById<TextView>(R.id.txtFab)
                    txtFab.text = getText(R.string.ic_alarm)
                    val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
                    // Each sheet entry is added only for a positive counter. Each one opens
                    // ActivityReportDetails with its own report name.
                    if (expiredCount > 0) {
                        AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.expire_soon), getString(R.string.ic_lin_list)) {
                            startActivity(Intent(this@ActivityListProduct, ActivityReportDetails::class.java).putExtra("reportName", "product_by_expire_soon"))
                            dialog.dismiss()
                        }
                    }
                    if (lowInventoryCount > 0) {
                        AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.products_by_low_inventory), getString(R.string.ic_lin_list)) {
                            startActivity(Intent(this@ActivityListProduct, ActivityReportDetails::class.java).putExtra("reportName", "product_by_low_inventory"))
                            dialog.dismiss()
                        }
                    }
                    AppUtils.applyFontsToViews(view as ViewGroup)
                }

                btn.isEnabled = true
                btn.visibility = View.VISIBLE
                btn.setValueToShow(" ")
            }
        }
    }

    /**
     * Each of the four entries saves a value with saveProductQuery, drops the search text and
     * filters, and reloads. The two time orders save SQL directly. The alphabetic and inventory
     * orders save the short keys alphabetSortKey and mostInventorySortKey instead, which
     * loadProductsAsync turns into an in-memory sort.
     */
    fun showSortDialog() {
        val view = layoutInflater.inflate(R.layout.popup_sort_empty, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing) dialog.show()
        val txtFab = view.findViewById<TextView>(R.id.txtFab)
        txtFab.text = getText(R.string.ic_lin_sort_alpha)

        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.new_old_product), getString(R.string.ic_lin_sort_time)) {
            // Newest first, by descending insert time.
            saveProductQuery("SELECT * FROM product where remove = 0 " + " ORDER BY " + Product.insertTimeColumn + " desc;")
            clearSearchText()
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }

        AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.old_new_product), getString(R.string.ic_lin_sort_time)) {
            // Oldest first, by ascending insert time.
            saveProductQuery("SELECT * FROM product where remove = 0 " + " ORDER BY " + Product.insertTimeColumn + " asc;")
            clearSearchText()
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }

        AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.alphabet), getString(R.string.ic_lin_sort_alpha)) {
            saveProductQuery(alphabetSortKey)
            clearSearchText()
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }

        AppUtils.createBottomSheetItem(getActivityRef(), lytAll, getString(R.string.most_inventory), getString(R.string.ic_lin_sort_alpha)) {
            saveProductQuery(mostInventorySortKey)
            clearSearchText()
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }

        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    /**
     * Clears the group, sub-group and store filters and re-enables the search bar that those
     * filters disabled. The search text is left as it is. doReload set to true goes through
     * onResume, so it reloads fully.
     */
    fun resetFilters(doReload: Boolean) {
        groupFilterId = 0
        subGroupFilterId = 0
        selectedStores.clear()
        searchBar.setEnable(true)
        if (doReload) onResume()
    }

    /**
     * The count comes from filteredItems, so it reflects the active filter. A zero count hides the
     * strip, as does turning off the showStatusBar preference.
     */
    fun updateStatusInfo() {
        if (!G.prefs.getBoolean("showStatusBar", true)) {
            findViewById<View>(R.id.lytInfo).visibility = View.GONE
            return
        }
        val count = filteredItems.size
        if (count == 0) findViewById<View>(R.id.lytInfo).visibility = View.GONE else findViewById<View>(R.id.lytInfo).visibility = View.VISIBLE

        val txtInfo = findViewById<TextView>(R.id.txtInfo)
        val txtInfo2 = findViewById<TextView>(R.id.txtInfo2)

        findViewById<View>(R.id.lyt1).visibility = View.GONE
        txtInfo2.text = Html.fromHtml(getString(R.string.product_count) + " " + AppUtils.wrapBold(count.toString()) + " " + getString(R.string.unit3))

        val shake = AnimationUtils.loadAnimation(getActivityRef(), R.anim.apear)
        txtInfo2.startAnimation(shake)
        txtInfo.startAnimation(shake)
    }

    /**
     * Detaching the watcher first keeps the empty text from reaching applySearchFilter and its
     * onResume reload. Every caller here reloads on its own right after.
     */
    fun clearSearchText() {
        searchBar.getEditText().removeTextChangedListener(textWatcher)
        searchBar.getEditText().setText("")
        searchBar.getEditText().addTextChangedListener(textWatcher)
    }

    /**
     * Counts selections across items, so selected products hidden by a filter still count.
     * Reaching 0 leaves multi-select mode and redraws the rows without ticks.
     */
    fun updateSelectionCount() {
        val selectedCount = items.filter { it.selected }.count()
        numberPicker.setNumber(selectedCount)
        if (selectedCount == 0) {
            multiSelectMode = false
            updateMultiSelectLayout()
            adapter.notifyItemRangeChanged(0, filteredItems.size)
        }

        findViewById<View>(R.id.txtCloseMultiSelect).setOnClickListener {
            exitMultiSelect()
        }
    }


    /**
     * Splits subString on single spaces. For each part, it adds 2 for every start index from 1
     * onward where s holds that part. For example, s "abcab" and subString "ab" check indexes 1 to
     * 3, find "ab" at 3, and score 2. s must not be null. An empty part, from two spaces in a row,
     * equals the empty cut at every index from 1 to length-1.
     */
    fun countWordMatches(s: String?, subString: String): Int {
        var score = 0
        val arr = subString.split(" ")
        for (subStr in arr) {
            for (i in 1 until s!!.length) {
                if (s.length >= i + subStr.length) {
                    val cut = s.substring(i, i + subStr.length)
                    if (cut == (subStr)) {
                        score += 2
                    }
                }
            }
        }
        return score
    }

    /**
     * Shows and enables the four search-bar buttons and the add button, then starts three things:
     * a premium check whose callback reapplies clearIfNoPermission, a sync whose callback reloads
     * only when the database changed, and an immediate load. A changed sync can therefore trigger
     * a second load.
     */
    fun reloadProducts() {
        getSwipeLayout().setRefreshing(true)
        filterBtn.visibility = View.VISIBLE
        barcodeBtn.visibility = View.VISIBLE
        sortBtn.visibility = View.VISIBLE
        storeBtn.visibility = View.VISIBLE
        findViewById<View>(R.id.btnFab).visibility = View.VISIBLE
        filterBtn.isEnabled = true
        barcodeBtn.isEnabled = true
        sortBtn.isEnabled = true
        storeBtn.isEnabled = true
        searchBar.setHint(getString(R.string.search_in_product))

        PremiumManager.checkPremium(false, this) {
            clearIfNoPermission()
        }

        G.sync.startSync(this) { hasChangeInDB ->
            if (hasChangeInDB) loadProductsAsync()
            if (searchBar.getText().length > 0)
                applySearchFilter()
        }

        loadProductsAsync()
    }

    /**
     * setLoading(true) makes the loops in applySearchFilter stop early until the completion
     * callback calls setLoading(false). items is emptied and multi-select ends at once on the UI
     * thread. The database work runs on the background task.
     */
    fun loadProductsAsync() {
        setLoading(true)
        searchBar.setHint(getString(R.string.search_in_product))
        items.clear()
        exitMultiSelect()
        if (permissionCode != Permissions.viewAccessLevel) {
            // Each load fills its own list, handed to items on the UI thread, so a load started
            // while another runs never adds to the same list.
            val loaded = ArrayList<ProductItem>()
            MyAsynTaskNew({
                val showAdvancedBarcode = PremiumManager.isAdvancedProduct

                BaseTable.prepare()
                val query = productListQuery
                val inventory = InventoryRepository.loadInventory()
                // The three special saved values are not SQL. They run the newest-first query, and
                // the alphabetic and inventory keys then sort the loaded list in memory below.
                val cursor = if (query == "expire_date" || query == alphabetSortKey || query == mostInventorySortKey) {
                    G.getDatabase().rawQuery("SELECT * FROM product where remove = 0 ORDER BY " + Product.insertTimeColumn + " desc;", null)
                } else {
                    G.getDatabase().rawQuery(query, null)
                }
                while (cursor.moveToNext()) {
                    // At allowedLevel, rows inserted by another user are skipped before any
                    // ProductItem is built.
                    if (permissionCode == Permissions.allowedLevel && CursorHelper.getString(cursor, Product.insertByUserColumn) != userName) {
                        continue
                    }

                    val item = ProductItem()
                    item.productId = CursorHelper.getLongOrZero(cursor, "product_id")

                    // Rows whose product_id reads as 0, including a missing value read through
                    // getLongOrZero, are dropped.
                    if (item.productId != 0L) {
                        item.productCode = CursorHelper.getString(cursor, "product_code")
                        item.productName = CursorHelper.getString(cursor, "name")
                        item.unit = CursorHelper.getString(cursor, "unit")
                        item.subUnit = CursorHelper.getString(cursor, "unit_sub")
                        item.unitRatio = CursorHelper.getDouble(cursor, "zarib")
                        // ratioEnabled is true only for a positive zarib. unitRatio keeps the raw
                        // value either way.
                        item.ratioEnabled = CursorHelper.getDouble(cursor, "zarib") > 0
                        item.barcode = CursorHelper.getString(cursor, "bar_code")
                        item.mainGroupId = CursorHelper.getLongOrZero(cursor, "main_group")
                        item.subGroupId = CursorHelper.getLongOrZero(cursor, "sub_group")
                        item.mainGroupName = ProductCategoryStore.getName(item.mainGroupId)
                        item.subGroupName = ProductCategoryStore.getName(item.subGroupId)
                        item.buyPrice = CursorHelper.getDouble(cursor, "buy_price")
                        item.sellPrice = CursorHelper.getDouble(cursor, "sell_price")
                        item.timestamp = CursorHelper.getLongOrZero(cursor, Product.updateTimeColumn)
                        item.owner = CursorHelper.getString(cursor, Product.insertByUserColumn)

                        // SKU names are appended to advancedProductNames, each with a leading
                        // space. applySearchFilter also matches words against this string.
                        if (showAdvancedBarcode && CursorHelper.getIntOrZero(cursor, "is_advanced_product") == 1) {
                            val skuNames = Product.getSkuNames((item.productId))
                            for (name in skuNames) {
                                item.advancedProductNames += " " + name
                            }
                        }

                        // Scans the whole inventory list for each product, and the last record
                        // with a matching id wins. With no match, the totals come from an empty
                        // Summary.
                        val emptyInventory = DbRecords.Summary()
                        var inventoryRecord = emptyInventory
                        for (record in inventory) {
                            if (record.productId == item.productId) {
                                inventoryRecord = record
                            }
                        }
                        item.stockQuantity = inventoryRecord.total
                        item.stockRemainder = inventoryRecord.subTotal

                        // With a unit ratio, the total is the main quantity plus the remainder
                        // converted by the ratio. For example, quantity 3, remainder 6 and ratio
                        // 12 give 3 + 6 / 12 = 3.5.
                        val isUnitActive = if (item.unitRatio == 0.0) false else true
                        if (!isUnitActive) {
                            item.totalStock = item.stockQuantity
                        } else {
                            item.totalStock = (item.stockQuantity!!) + (item.stockRemainder!! / item.unitRatio)
                        }
                        // A null total is stored as 0.0, so the inventory sort and the deficit
                        // check see a number.
                        if (item.totalStock == null)
                            item.totalStock = 0.0

                        loaded.add(item)
                    }
                }
                cursor.close()

                // The saved value is tested with contains, not equality. A Collator does the
                // locale-aware name comparison.
                if (query.contains(alphabetSortKey))
                    Collections.sort(loaded) { box1, box2 ->
                        val comparator = Collator.getInstance(Locale("ir"))
                        comparator.compare(box1.productName, box2.productName)
                    }
                else if (query.contains(mostInventorySortKey)) {
                    try {
                        // Parameters are taken in swapped order, so the largest totalStock comes
                        // first. Any exception from the comparator is swallowed and the list keeps
                        // whatever order it reached.
                        Collections.sort(loaded) { item2, item1 -> item1.totalStock?.compareTo(item2.totalStock!!)!! }
                    } catch (_: Exception) {
                    }
                }
            }) {
                // Runs on the UI thread. It swaps in the loaded list, resets filteredItems to all
                // of it, and then reapplies group and store filters before updating the count and
                // the empty message.
                items.clear()
                items.addAll(loaded)
                filteredItems.clear()
                filteredItems.addAll(items)
                adapter.notifyDataSetChanged()
                applyGroupFilter()
                applyStoreFilter()
                updateStatusInfo()
                getSwipeLayout().setRefreshing(false)
                recyclerView.showEmptyMessage(R.drawable.not_found, R.string.no_item_found)

                // An empty catalogue gets its own message instead of the not-found one set just
                // above.
                if (items.size == 0)
                    recyclerView.showEmptyMessage(R.drawable.products, R.string.product_list_empty)

                setLoading(false)

                // Searching last lets the text narrow the freshly filled list. setLoading(false)
                // comes first, because applySearchFilter stops while loading.
                if (searchBar.getText().length > 0)
                    applySearchFilter()
            }

        } else {
            // Without product permission, the lists are emptied and no background load is started.
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            items.clear()
            filteredItems.clear()
            adapter.notifyDataSetChanged()
        }
    }

    fun updateMultiSelectLayout() {
        val searchBarLayout = findViewById<RelativeLayout>(R.id.lytSearchAll)
        val actionBarLayout = findViewById<LinearLayout>(R.id.lytCounter)

        // The GONE check makes entering happen once. The delete icon is rebuilt only when the
        // counter bar first appears.
        if (this.multiSelectMode && actionBarLayout.visibility == View.GONE) {
            searchBarLayout.visibility = View.GONE
            actionBarLayout.visibility = View.VISIBLE

            val lytInActionBar = findViewById<LinearLayout>(R.id.lytBtnInMultiSelectMode)
            lytInActionBar.removeAllViews()
            ViewFactory.createIconView(getActivityRef(), lytInActionBar, R.string.ic_lin_recycle, getColor3(R.color.white)) {
                this.removeSelectedProducts()
            }
        } else {
            searchBarLayout.visibility = View.VISIBLE
            actionBarLayout.visibility = View.GONE
        }
    }

    /**
     * A non-admin may delete only at restrictedAccessLevel on editProduct. Deletion happens only
     * after the confirmation popup.
     */
    fun removeSelectedProducts() {
        val isAdmin = Permissions.isAdmin()
        if (!isAdmin) {
            if (Permissions.getAccessLevel(Permissions.editProduct) != Permissions.restrictedAccessLevel) {
                AppUtils.showStringResToast(R.string.no_permission)
                return
            }
        }

        // Counts selected products across items, including any hidden by the current filter. The
        // popup therefore names all products that will be deleted.
        var count = items.filter { it.selected }.size
        val msg = AppUtils.wrapRedFont(getString(R.string.remove) + " " + count + " " + getString(R.string.product))
        val title = getString(R.string.are_you_sure)

        PopUps.showPopUp(this, msg, title) { this.deleteSelectedProducts() }
    }

    /**
     * Each selected product is deleted from the database and then removed from filteredItems. The
     * adapter is told the removed position before the removal so later rows shift correctly.
     * Selected items leave items only after the loop, because removing them inside the for-each
     * would break the iteration.
     */
    private fun deleteSelectedProducts() {
        for (item in items) {
            if (item.selected) {
                Product.deleteProduct(item.productId, true)
                adapter.notifyItemRemoved(filteredItems.indexOf(item))
                filteredItems.remove(item)
                updateStatusInfo()
            }
        }
        items.removeAll { it.selected }
        exitMultiSelect()
    }

    /**
     * Back first empties the search box, then leaves multi-select, and only then closes the
     * screen.
     */
    override fun onBackPressed() {
        if (searchBar.getEditText().getText().length > 0) {
            // The watcher stays attached here, so the empty text reaches applySearchFilter, which
            // reloads through onResume when no group or store filter is set.
            searchBar.getEditText().setText("")
            return
        }

        if (this.multiSelectMode) {
            exitMultiSelect()
            return
        }
        super.onBackPressed()
    }

    /**
     * Reloads every time the screen returns, including after an add, edit, input or output screen
     * closes, so the list shows their changes.
     */
    override fun onResume() {
        super.onResume()
        reloadProducts()
    }

    /**
     * Picks one of four modes in priority order: group filter, store filter, empty text, and word
     * search. The loops return as soon as a load is running, because loadProductsAsync is
     * refilling items.
     */
    fun applySearchFilter() {
        searchText = searchBar.getText().toString().trim()
        if (groupFilterId > 0) {
            filteredItems.clear()
            adapter.notifyDataSetChanged()

            for (item in items) {
                if (isLoading()) {
                    return
                }
                // A sub-group id above 0 filters on the sub group alone. Otherwise the main group
                // is used.
                if (subGroupFilterId > 0) {
                    if (item.subGroupId == subGroupFilterId) {
                        filteredItems.add(item)
                    }
                } else {
                    if (item.mainGroupId == groupFilterId) {
                        filteredItems.add(item)
                    }
                }
            }
            adapter.notifyDataSetChanged()
            return
        }

        // A store filter is active. Its list, built by applyStoreFilter, is left in place and the
        // text is not matched.
        if (selectedStores.size > 0) return

        if (searchText.isEmpty()) {
            // Empty text means no filter. onResume reloads the full list instead of rebuilding it
            // from items.
            onResume()
            return
        }

        filteredItems.clear()
        adapter.notifyDataSetChanged()

        for (item in items) {
            if (isLoading()) {
                return
            }

            // Scores are reset on each search, so an earlier query leaves no score behind.
            item.matchScore = 0
            val words = searchText.split(" ").filter { it.isNotEmpty() }

            for (word in words) {
                // A word counts as a match if it appears in any of several places: the name as is,
                // or with digits normalised, or with one letter replaced in both strings; the
                // advanced product names; the normalised barcode; the product code; the main group
                // name; or the name compared case-insensitively.
                if (item.productName.contains(word) ||
                    AppUtils.normalizeNumberString(item.productName).contains(AppUtils.normalizeNumberString(word)) ||
                    item.productName.replace("آ", "ا").contains(word.replace("آ", "ا")) ||
                    item.productName.replace("آ", "ا").contains(word.replace("آ", "ا")) ||
                    item.advancedProductNames.replace("آ", "ا").contains(word.replace("آ", "ا")) ||
                    AppUtils.normalizeNumberString(item.barcode).contains(AppUtils.normalizeNumberString(word)) ||
                    item.productCode.contains(word) ||
                    item.mainGroupName.contains(word)
                    || item.productName.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))
                ) {
                    // Each word found in the name case-insensitively adds 10. For example, "milk
                    // box" against "Milk box 1L" scores 20. Otherwise the word adds
                    // countWordMatches of the name against the whole search text, so a product
                    // matched only by barcode often scores 0.
                    if (item.productName.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))) {
                        item.matchScore += 10
                    } else {
                        item.matchScore += countWordMatches(item.productName, searchText)
                    }
                    // A product matched by several words is added once; its score still grows with
                    // each word.
                    if (!filteredItems.contains(item)) {
                        filteredItems.add(item)
                    }
                }
            }
        }

        // Highest score first. Collections.sort is stable, so products with equal scores keep
        // their load order.
        Collections.sort(filteredItems) { a, b -> b.matchScore - a.matchScore }
        adapter.notifyDataSetChanged()
        updateStatusInfo()
    }

    /**
     * Persisted in SettingTable, so the chosen order survives restarts. productListQuery reads it
     * back on each load.
     */
    fun saveProductQuery(query: String) {
        SettingTable.putString("product_list_query", query)
    }

    /**
     * Reads filteredItems live, with no copy, so the activity must notify after each change to
     * that list.
     */
    inner class Adapter : RecyclerView.Adapter<Adapter.ProductViewHolder>() {
        inner class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rootLayout: LinearLayout
            private val colorLayout: LinearLayout
            val nameView: TextView
            val buyPriceView: TextView
            val sellPriceView: TextView
            val menuView: TextView
            val inventoryView: TextView
            val imageView: MyImageView
            private val imgTextView: TextView
            val groupView: TextView
            val expireDateView: TextView
            val buttonLayout: LinearLayout
            val imageLoader: ImageLoader
            val clearButton: TextView
            val inputButton: View
            val outputButton: View

            /**
             * Each holder owns one ImageLoader and its own input and output buttons, created in
             * code. They are added output first, then input.
             */
            init {
                rootLayout = view.findViewById<View>(R.id.lytRoot) as LinearLayout
                colorLayout = view.findViewById<View>(R.id.lytColor) as LinearLayout
                nameView = view.findViewById<View>(R.id.txtName) as TextView
                buyPriceView = view.findViewById<View>(R.id.txtBuyPrice) as TextView
                sellPriceView = view.findViewById<View>(R.id.txtSellPrice) as TextView
                menuView = view.findViewById<View>(R.id.txtMenu2) as TextView
                inventoryView = view.findViewById<View>(R.id.txtInventoryCount) as TextView
                imageView = view.findViewById<View>(R.id.imgView) as MyImageView
                imgTextView = view.findViewById<View>(R.id.txtImg) as TextView
                groupView = view.findViewById<View>(R.id.txtGroup) as TextView
                expireDateView = view.findViewById<View>(R.id.txtExpireDate) as TextView
                buttonLayout = view.findViewById<View>(R.id.lytBtn) as LinearLayout
                clearButton = view.findViewById<View>(R.id.clearBtn) as TextView
                clearButton.text = getString(R.string.ic_lin_tick)
                imageLoader = ImageLoader()

                val inputStr = getString(R.string.new_input)
                inputButton = ViewFactory.createIconButton(getActivityRef(), inputStr, R.string.ic_lin_input, null, null)
                val outputStr = getString(R.string.new_output)
                outputButton = ViewFactory.createIconButton(getActivityRef(), outputStr, R.string.ic_lin_output, null, null)

                buttonLayout.addView(outputButton)
                buttonLayout.addView(inputButton)


                imageView.setImgText(R.string.ic_lin_box)
                imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen._14sdp))

                AppUtils.applyFontsToViews(rootLayout)
            }
        }

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        /**
         * Binds text, visibility and click handlers from scratch on every call. Holders are
         * recycled, so each visibility must be set explicitly on every path.
         */
        override fun onBindViewHolder(viewHolder: ProductViewHolder, position: Int) {
            val item = filteredItems.get(position)

            if (searchText.length == 0) {
                viewHolder.nameView.setText(Html.fromHtml(AppUtils.wrapBold(item.productName)))
            } else {
                var productName = "" + item.productName
                // the search text is matched literally, not as a pattern
                if (item.productName.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) {
                    // The replacement is escaped too, so a $ or backslash in the search text is
                    // not read as a group reference.
                    productName = Regex.fromLiteral(searchText).replaceFirst(productName, Regex.escapeReplacement(AppUtils.wrapRedFont(searchText)))

                } else {
                    if (item.productName.contains(searchText)) {
                        productName = Regex.fromLiteral(searchText).replaceFirst(productName, Regex.escapeReplacement(AppUtils.wrapRedFont(searchText)))
                    }
                }
                viewHolder.nameView.setText(Html.fromHtml(AppUtils.wrapBold(productName)))
            }
            // Images are keyed by "product_" plus the id. The update timestamp is passed along
            // with the key.
            viewHolder.imageLoader.loadImage(getActivityRef(), "product_${item.productId}", viewHolder.imageView.getImg(), item.timestamp)

            if (showGroup) {
                viewHolder.groupView.visibility = View.VISIBLE
                // A group name of 0 or 1 characters hides the group line. The sub group is
                // appended only after a main group that is shown.
                if (item.mainGroupName.length > 1) {
                    viewHolder.groupView.visibility = View.VISIBLE
                    viewHolder.groupView.text = item.mainGroupName
                    if (item.subGroupName.length > 1) {
                        viewHolder.groupView.append(" > " + item.subGroupName)
                    }
                } else {
                    viewHolder.groupView.visibility = View.GONE
                }
            } else {
                viewHolder.groupView.visibility = View.GONE
            }

            if (showInventory) {
                // Stock loaded with the list is shown at once. A null quantity shows an empty
                // label while the inventory is fetched on a background task, and then the text is
                // filled in.
                if (item.stockQuantity != null) {
                    bindInventoryText(this@ActivityListProduct, item, viewHolder)
                } else {
                    viewHolder.inventoryView.text = Html.fromHtml(getString(R.string.inventory) + " : ")

                    MyAsynTaskNew({
                        var summary = InventoryRepository.findProductInventory(item.productId)
                        item.stockQuantity = summary.total
                        item.stockRemainder = summary.subTotal
                    }) {
                        bindInventoryText(this@ActivityListProduct, item, viewHolder)
                    }
                }
            } else {
                viewHolder.inventoryView.visibility = View.GONE
            }

            if (showBuyPrice) {
                viewHolder.buyPriceView.text = Html.fromHtml(getString(R.string.buy_price) + " : " + MoneyFormat.formatLocalized(item.buyPrice) + " " + G.currency)
                viewHolder.buyPriceView.visibility = View.VISIBLE
            } else {
                viewHolder.buyPriceView.visibility = View.GONE
            }

            if (showSellPrice) {
                viewHolder.sellPriceView.text = Html.fromHtml(getString(R.string.sell_price) + " : " + MoneyFormat.formatLocalized(item.sellPrice) + " " + G.currency)
                viewHolder.sellPriceView.visibility = View.VISIBLE
            } else {
                viewHolder.sellPriceView.visibility = View.GONE
            }

            // The handlers capture this bind's item, so each rebind replaces them with the current
            // product's id.
            viewHolder.inputButton.setOnClickListener {
                startActivity(Intent(getActivityRef(), ActivityAddOrEditInputOutput::class.java).putExtra("product_id", item.productId).putExtra("type", "input"))
            }

            viewHolder.outputButton.setOnClickListener {
                startActivity(Intent(getActivityRef(), ActivityAddOrEditInputOutput::class.java).putExtra("product_id", item.productId).putExtra("type", "output"))
            }


            viewHolder.menuView.setOnClickListener {
                ActivityViewProduct.bottomSheet(getActivityRef(), item, item.productId, item.timestamp)
            }

            // In multi-select a tap flips the selection and animates the tick. Otherwise it opens
            // the product screen.
            viewHolder.rootLayout.setOnClickListener {
                if (multiSelectMode) {
                    item.selected = !item.selected
                    updateSelectionCount()

                    if (item.selected) {
                        viewHolder.clearButton.visibility = View.VISIBLE
                        viewHolder.clearButton.startAnimation(AnimationUtils.loadAnimation(getActivityRef(), R.anim.fade_in_by_alpha))
                    } else {
                        viewHolder.clearButton.startAnimation(AnimationUtils.loadAnimation(getActivityRef(), R.anim.fade_out_by_alpha))
                        viewHolder.clearButton.visibility = View.GONE
                    }
                } else {
                    startActivity(Intent(getActivityRef(), ActivityViewProduct::class.java).putExtra("product_id", item.productId))
                }
            }

            // Opens the image viewer only when a drawable has been loaded. Otherwise the tap acts
            // as a row tap.
            viewHolder.imageView.getImg().setOnClickListener {
                if (viewHolder.imageView.getImg().getDrawable() != null) {
                    ActivityShowImage.start(getActivityRef(), "", "product_${item.productId}", item.timestamp)
                } else viewHolder.rootLayout.callOnClick()
            }

            // Runs after the price binding, so permission wins over the showBuyPrice preference.
            // At allowedLevel only the owner sees the buy price.
            if (buyPermission == Permissions.viewAccessLevel) viewHolder.buyPriceView.visibility = View.GONE
            if (buyPermission == Permissions.allowedLevel && userName != item.owner) viewHolder.buyPriceView.visibility = View.GONE

            // The inventory line follows the same owner rule, but with sellPermission.
            if (sellPermission == Permissions.viewAccessLevel) viewHolder.inventoryView.visibility = View.GONE
            if (sellPermission == Permissions.allowedLevel && userName != item.owner) viewHolder.inventoryView.visibility = View.GONE

            viewHolder.inputButton.visibility = View.VISIBLE
            viewHolder.outputButton.visibility = View.VISIBLE

            // Multi-select shows the tick only on selected rows and hides the menu and the input
            // and output buttons.
            if (multiSelectMode) {
                if (item.selected) {
                    viewHolder.clearButton.visibility = View.VISIBLE
                } else {
                    viewHolder.clearButton.visibility = View.GONE
                }
                viewHolder.menuView.visibility = View.GONE
                viewHolder.inputButton.visibility = View.GONE
                viewHolder.outputButton.visibility = View.GONE
            } else {
                viewHolder.menuView.visibility = View.VISIBLE
                viewHolder.clearButton.visibility = View.GONE

                viewHolder.inputButton.visibility = View.VISIBLE
                viewHolder.outputButton.visibility = View.VISIBLE
            }

            // A long press on the row or on the image enters multi-select with this product
            // selected.
            viewHolder.rootLayout.setOnLongClickListener {
                toggleMultiSelect(this@ActivityListProduct, item)
                true
            }
            viewHolder.imageView.getImg().setOnLongClickListener {
                toggleMultiSelect(this@ActivityListProduct, item)
                false
            }
        }

        /**
         * Only enters multi-select. While already in it, a long press does nothing and taps do the
         * toggling.
         */
        private fun toggleMultiSelect(view: ActivityListProduct, item: ProductItem) {
            if (view.multiSelectMode) {
            } else {
                view.multiSelectMode = !view.multiSelectMode
                item.selected = true

                view.adapter.notifyItemRangeChanged(0, view.filteredItems.size)
                view.updateSelectionCount()
                view.updateMultiSelectLayout()
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ProductViewHolder {
            val layoutView = layoutInflater.inflate(R.layout.inventory_list_single, viewGroup, false)
            return ProductViewHolder(layoutView)
        }

        /**
         * Returns without touching the inventory view when permission denies it. With a unit
         * ratio, Product.buildChartPoint splits the stock into whole units and a remainder. The
         * remainder is shown in the sub unit only when it is not 0.
         */
        private fun bindInventoryText(view: ActivityListProduct, item: ProductItem, viewHolder: ProductViewHolder) {
            if (view.sellPermission == Permissions.viewAccessLevel) {
                return
            }
            if (view.sellPermission == Permissions.allowedLevel && item.owner != view.userName) {
                return
            }

            viewHolder.inventoryView.visibility = View.VISIBLE

            val stockQuantity = (item.stockQuantity!!)
            var split: DbRecords.Summary
            var inventoryText = MoneyFormat.formatUnsigned(stockQuantity) + " " + item.unit

            // Without a ratio, the total is set to the main quantity alone. A negative total is
            // then labelled as a deficit in red.
            if (item.ratioEnabled) {
                val stockRemainder = (item.stockRemainder!!)
                split = Product.buildChartPoint(stockQuantity, stockRemainder, item.unitRatio)

                inventoryText = MoneyFormat.formatUnsigned(split.count) + " " + item.unit
                if (split.remainder != 0.0) {
                    inventoryText += " " + view.getString(R.string.and) + " " + MoneyFormat.formatUnsigned(split.remainder) + " " + item.subUnit
                }
            } else
                item.totalStock = stockQuantity

            if ((item.totalStock != null) && (item.totalStock!! < 0.0)) {
                viewHolder.inventoryView.text = Html.fromHtml(AppUtils.wrapRedFont(view.getString(R.string.inventory_deficit)) + " : " + inventoryText)
            } else {
                viewHolder.inventoryView.text = Html.fromHtml(view.getString(R.string.inventory) + " : " + inventoryText)
            }
        }
    }

    /**
     * Stock fields are nullable, and null means not yet loaded. The adapter fetches the inventory
     * for such items when they are bound. matchScore and selected are screen state, not database
     * values.
     */
    class ProductItem {
        var productId: Long = 0
        var productCode: String = ""
        var productName: String = ""
        var totalStock: Double? = null
        var stockQuantity: Double? = null
        var stockRemainder: Double? = null
        var buyPrice: Double = 0.0
        var sellPrice: Double = 0.0
        var unitRatio: Double = 0.0
        var unit: String = ""
        var subUnit: String = ""
        var ratioEnabled: Boolean = false
        var barcode: String = ""
        var mainGroupId: Long = 0
        var subGroupId: Long = 0
        var mainGroupName: String = ""
        var subGroupName: String = ""
        var matchScore: Int = 0
        var unitLabel: String = ""
        var timestamp: Long = 0
        var owner: String = ""
        var advancedProductNames: String = ""
        var selected: Boolean = false
    }

    /**
     * Returns the saved query or sort key, or the newest-first query when nothing has been saved
     * yet.
     */
    val productListQuery: String
        get() {
            val defaultQuery: String = "SELECT * FROM product WHERE remove = 0 " + " order by " + Product.insertTimeColumn + " desc;"
            return SettingTable.getStringOr("product_list_query", defaultQuery)
        }
    /**
     * These short keys are stored in place of SQL to request an in-memory sort. loadProductsAsync
     * checks the saved value against them.
     */
    val alphabetSortKey: String = "1"
    val mostInventorySortKey: String = "2"


    /**
     * Every edit to the search box runs applySearchFilter. That includes text set by the barcode
     * scanner and by back navigation.
     */
    fun setupTextWatcher() {
        textWatcher = (object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                applySearchFilter()
            }
        })
        searchBar.getEditText().addTextChangedListener(textWatcher)
    }

    /**
     * Does nothing when no group is chosen. Otherwise it locks the search bar, puts the category
     * names in it and makes clearing it reset the filters. The group filtering of filteredItems
     * happens in applySearchFilter, which loadProductsAsync calls after this when the search bar
     * holds text.
     */
    fun applyGroupFilter() {
        if (groupFilterId == 0L) return

        searchBar.setEnable(false)
        searchBar.setOnClear({
            resetFilters(false)
        })
        var text = ""
        if (groupFilterId > 0) text += ProductCategoryStore.getName(groupFilterId)

        if (subGroupFilterId > 0) text += " - " + ProductCategoryStore.getName(subGroupFilterId)

        searchBar.setText(text)
        adapter.notifyDataSetChanged()
        updateStatusInfo()
    }

    /**
     * Replaces filteredItems with the products that have stock in the selected stores. It reads
     * all inventory records synchronously on the calling thread. Each added item's stock fields
     * are overwritten with that store's figures.
     */
    fun applyStoreFilter() {
        if (selectedStores.size == 0) return

        searchBar.setEnable(false)
        searchBar.setOnClear({
            searchBar.setEnable(true)
            resetFilters(false)
            selectedStores.clear()
        })
        var text = ""
        for (store in selectedStores) {
            text += StoreTable.getStoreName(store) + " - "
        }
        searchBar.setText(text)

        var inventory = InventoryRepository.loadAllInventory()
        filteredItems.clear()
        adapter.notifyDataSetChanged()

        for (record in inventory) {
            if (selectedStores.contains(record.storeId)) {
                for (item in items) {
                    // A record counts only when its total or its sub-total is positive. A product
                    // with stock in two selected stores is added once per store and keeps the
                    // figures of the last record.
                    if (record.subTotal > 0 || record.total > 0) {
                        if (record.productId == item.productId) {
                            item.stockQuantity = record.total
                            item.stockRemainder = record.subTotal
                            filteredItems.add(item)
                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged()
        updateStatusInfo()
    }

}
