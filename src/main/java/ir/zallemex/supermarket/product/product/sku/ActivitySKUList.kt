/*
 * Shows the SKUs of one product as a searchable, pull-to-refresh list. onCreate reads the product
 * id and the display toggles, then wires the search bar, both refresh views and the add button;
 * onResume calls reloadSkus, which fills allItems from the sku table and copies it into
 * itemsToShow. filterSkus rebuilds itemsToShow from allItems on every search edit, and the Adapter
 * indexes only itemsToShow. Each row's stock is fetched lazily on its first bind and cached in its
 * SkuItem.
 */
package ir.zallemex.supermarket.product.product.sku

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.adin.supermarket.R

import com.makeramen.roundedimageview.RoundedImageView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.product.Product

import inventory.InventoryRepository

import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar

class ActivitySKUList : ActivityRoot() {

    /**
     * One SKU row; SkuItem does not override equals, so list lookups such as contains and indexOf
     * match by instance.
     */
    class SkuItem {
        var skuId = 0L
        var name = ""
        var attributes = ""
        var buyPrice = 0.0
        var sellPrice = 0.0
        var expireDate = 0L
        /**
         * Null means not fetched yet; the first bind with showInventory on fills it, and later
         * binds of the same instance reuse it instead of querying again.
         */
        var inventory: Double? = null
        var color = "  "
        /**
         * Covers only the attributes text; filterSkus checks name separately.
         */
        val searchText get() = attributes
    }

    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: Adapter
    lateinit var searchBar: SearchBar

    /**
     * Stays 0 when the intent has no "product_id" extra, so the query then matches product_id = 0.
     */
    var productId = 0L
        private set
    var showInventory = false
        private set
    var showBuyPrice = false
        private set
    var showSellPrice = false
        private set
    private var showExpireDate = false
    var productName = ""
        private set
    /**
     * Full result of the last reloadSkus; filtering never removes from it.
     */
    private val allItems = ArrayList<SkuItem>()
    /**
     * Subset of allItems currently shown; adapter positions index into this list.
     */
    val itemsToShow = ArrayList<SkuItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_search_view)
        productId = intent.getLongExtra("product_id", 0L)

        if (Permissions.getAccessLevel(Permissions.productsSection) == Permissions.noAccess) {
            denyPermission()
        }

        // Inventory shows unless turned off, while both prices and expiry stay hidden unless
        // turned on.
        showInventory = G.prefs.getBoolean("chkShowInventory", true)
        showBuyPrice = G.prefs.getBoolean("chkShowBuyPrice", false)
        showSellPrice = G.prefs.getBoolean("chkShowSellPrice", false)
        showExpireDate = G.prefs.getBoolean("chkShowExpireDate", false)
        // Used by bindInventory as the unit word after each stock amount.
        productName = Product.getUnitName(productId)

        searchBar = findViewById<SearchBar>(R.id.searchBar).apply {
            setHint(getString(R.string.search_in_sku))
        }
        recyclerView = findViewById<MyRecyclerView>(R.id.recycler_view)
        titleText = getString(R.string.sku_list)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = Adapter()
        recyclerView.adapter = adapter

        // Only afterTextChanged acts, so the list is refiltered once per edit with the final text.
        searchBar.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                filterSkus()
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }
        })

        // Both pull-to-refresh views trigger the same full reload.
        swipeLayout.setOnRefreshListener { reloadSkus() }
        findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener { reloadSkus() }

        findViewById<View>(R.id.btnFab).visibility = View.VISIBLE
        // A SKU added on that screen appears on return because onResume reloads.
        findViewById<View>(R.id.btnFab).setOnClickListener {
            startActivity(
                Intent(activityRef, ActivityAddOrEditSKU::class.java).putExtra(
                    "product_id",
                    productId
                )
            )
        }
    }

    /**
     * Reloading on every resume picks up SKUs changed elsewhere and drops cached inventory, since
     * reloadSkus builds new SkuItem instances.
     */
    override fun onResume() {
        super.onResume()
        reloadSkus()
    }

    /**
     * Runs the query on the calling thread. Rows with remove = 1 are excluded. itemsToShow is
     * reset to every row even if search text remains, until the next edit refilters.
     */
    fun reloadSkus() {
        loading = true
        allItems.clear()
        val cursor = G.database.rawQuery(
            "SELECT * FROM sku WHERE remove = 0 and product_id = $productId",
            null
        )
        while (cursor.moveToNext()) {
            val item = SkuItem()
            item.skuId = CursorHelper.getLongOrZero(cursor, "sku_id")
            item.name = CursorHelper.getString(cursor, "name")
            // The raw attributes column is parsed twice: here into display text, and below into a
            // colour value.
            item.attributes = SkuManager.getAttributesText(CursorHelper.getString(cursor, "attributes"))
            item.buyPrice = CursorHelper.getDouble(cursor, "buy_price")
            item.sellPrice = CursorHelper.getDouble(cursor, "sell_price")
            // Becomes 0 when the column is missing; passed on to the image loader and the bottom
            // sheet.
            item.expireDate = CursorHelper.getLongOrZero(cursor, "min_expire")
            item.color = SkuManager.getColorValue(CursorHelper.getString(cursor, "attributes"))
            allItems += item
        }
        cursor.close()
        itemsToShow.clear()
        itemsToShow += allItems
        adapter.notifyDataSetChanged()
        swipeLayout.isRefreshing = false
        loading = false
    }

    /**
     * Matching is case-sensitive: "Red" matches attributes "Red, XL" but not "red, XL". Empty text
     * restores the full list.
     */
    fun filterSkus() {
        val searchText = searchBar.editText.text.toString()
        if (searchText.isEmpty()) {
            itemsToShow.clear()
            itemsToShow += allItems
            adapter.notifyDataSetChanged()
            return
        }
        itemsToShow.clear()
        for (item in allItems) {
            if (item.searchText.contains(searchText) || item.name.contains(searchText)) {
                if (itemsToShow.contains(item)) {
                    continue
                }
                itemsToShow += item
            }
        }
        adapter.notifyDataSetChanged()
    }


    /**
     * Binds rows from itemsToShow, so every notifyDataSetChanged after a change to that list
     * redraws from it.
     */
    inner class Adapter :
        RecyclerView.Adapter<Adapter.ViewHolder>() {

        inner class ViewHolder(itemView : View): RecyclerView.ViewHolder(itemView){
            val rootLayout = itemView.findViewById<LinearLayout>(R.id.lytRoot)
            val colorLayout = itemView.findViewById<LinearLayout>(R.id.lytColor)
            val nameText = itemView.findViewById<TextView>(R.id.txtName)
            val inventoryText = itemView.findViewById<TextView>(R.id.txtInventoryCount)
            val buyPriceText = itemView.findViewById<TextView>(R.id.txtBuyPrice)
            val sellPriceText = itemView.findViewById<TextView>(R.id.txtSellPrice)
            val image = itemView.findViewById<RoundedImageView>(R.id.img)
            /**
             * The placeholder icon is set once per holder, not on each bind.
             */
            private val imageText = itemView.findViewById<TextView>(R.id.txtImg).apply { setText(getString(R.string.ic_lin_box)) }
            val menuText = itemView.findViewById<TextView>(R.id.txtMenu2)
            /**
             * Each holder owns its own loader.
             */
            val imageLoader = ImageLoader()

            /**
             * Runs once per created holder: the group label stays hidden and the row style is
             * applied before any bind.
             */
            init {
                itemView.findViewById<View>(R.id.txtGroup).visibility = View.GONE
                AppUtils.applyItemStyle(rootLayout)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            return ViewHolder(LayoutInflater.from(this@ActivitySKUList)
                .inflate(R.layout.inventory_list_single, parent, false))
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            val item = itemsToShow[position]

            // The image key is built from the id, e.g. sku 42 loads "sku_42".
            holder.imageLoader.loadImage(
                activityRef,
                "sku_${item.skuId}",
                holder.image,
                item.expireDate
            )

            // Bold name, plus attributes in small text on a second line only when present.
            holder.nameText.apply {
                text = Html.fromHtml(AppUtils.wrapBold(item.name))
                if (item.attributes.isNotEmpty()) {
                    append(Html.fromHtml("<br>${AppUtils.wrapSmall(item.attributes)}"))
                }
            }

            if (showInventory) {
                if (item.inventory != null) {
                    bindInventory(holder, item)
                } else {
                    holder.inventoryText.apply {
                        text = Html.fromHtml(getString(R.string.inventory) + " : ")
                    }
                    // The first block stores the total in the item, so a recycled bind of the same
                    // item takes the cached branch. When the holder has no position,
                    // bindingAdapterPosition is -1, getOrNull returns null, and nothing is bound.
                    MyAsynTaskNew(
                        { item.inventory = InventoryRepository.getSkuTotal(item.skuId) },
                        // A holder recycled for another row meanwhile keeps that row's stock.
                        { if (itemsToShow.getOrNull(holder.bindingAdapterPosition) === item) bindInventory(holder, item) },
                    )
                }
            } else {
                holder.inventoryText.visibility = View.GONE
            }

            // Old views are removed in both branches so a recycled holder never keeps the previous
            // row's badge. The stored value gets a "#" prefix, e.g. "FF0000" becomes "#FF0000".
            if (item.color.isNotEmpty()) {
                holder.colorLayout.removeAllViews()
                val colorImageView =
                    SkuManager.createColorBadge(
                        activityRef,
                        "#${item.color}"
                    )
                holder.colorLayout.addView(colorImageView)
            } else {
                holder.colorLayout.removeAllViews()
            }

            // Price text is the localized amount followed by G.currency.
            if (showBuyPrice) {
                holder.buyPriceText.apply {
                    text = Html.fromHtml(
                        getString(R.string.buy_price) + " : " + MoneyFormat.formatLocalized(item.buyPrice) + " " + G.currency
                    )
                    visibility = View.VISIBLE
                }
            } else {
                holder.buyPriceText.visibility = View.GONE
            }

            if (showSellPrice) {
                holder.sellPriceText.apply {
                    text = Html.fromHtml(
                        getString(R.string.sell_price) + " : " + MoneyFormat.formatLocalized(item.sellPrice) + " " + G.currency
                    )
                    visibility = View.VISIBLE
                }
            } else {
                holder.sellPriceText.visibility = View.GONE
            }

            // The index is looked up when the menu is clicked rather than at bind time, so it
            // follows the current filtered list. It is -1 if this instance is no longer shown.
            holder.menuText.apply {
                setOnClickListener {
                    ActivityViewSKU.showBottomSheet(
                        activityRef,
                        itemsToShow.indexOf(item),
                        productId,
                        item.skuId,
                        item.expireDate
                    )
                }
            }

            // A row tap opens the SKU by id, independent of its list position.
            holder.rootLayout.apply {
                setOnClickListener {
                    SkuManager.viewSku(activityRef, item.skuId)
                }
            }
        }

        override fun getItemCount(): Int {
            return itemsToShow.size
        }

        /**
         * Requires item.inventory to be non-null, or the !! throws. A negative stock is shown as a
         * deficit of its absolute value, e.g. -3.0 is passed as 3.0 to formatFull. Zero and
         * positive stock use formatLocalized with the inventory label.
         */
        private fun bindInventory(holder: Adapter.ViewHolder, item: SkuItem) {
            holder.inventoryText.apply {
                visibility = View.VISIBLE
                val inventory = item.inventory!!
                if (inventory < 0) {
                    text = Html.fromHtml(
                        getString(R.string.deficit) + " : " + MoneyFormat.formatFull(-inventory) + " " +
                                productName
                    )
                } else {
                    text = Html.fromHtml(
                        getString(R.string.inventory) + " : " + MoneyFormat.formatLocalized(
                            inventory
                        ) + " " + productName
                    )
                }
            }
        }
    }
}
