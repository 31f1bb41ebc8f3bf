/*
 * Lists products, with each SKU of an advanced product right after it, or a person's in_out rows,
 * and hands the tapped row back through a callback kept in the companion. A start function stores
 * the callback (and, in the multi-pick form, the caller's key list) and launches the screen.
 * onCreate loads rows into items, applyFilter copies the matching ones into filteredItems, and the
 * adapter shows filteredItems. A tap calls onItemPicked, which reports the row and finishes, and
 * onDestroy drops the stored state once the screen is really finishing.
 */
package tools.my_selector.product

import android.app.Activity
import android.content.Intent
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
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuManager
import java.util.ArrayList
import java.util.Locale
import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.MyAsynTaskNew
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar

/**
 * Product and SKU picker. A picked row is handed back as its key, "product<id>" or "sku<id>",
 * which ListMaker, ActivityReportRoot and ActivityAddOrEditInputOutput read. ActivitySelectList
 * only knows Long ids and no product list, so this screen uses its layouts but lists on its own.
 * With a caller intent holding "person_id" and "isBackFromSell", that person's sold (or bought)
 * lines are listed instead, and a picked line is handed back as its in_out id.
 */
class ActivityProductSelect : ActivityRoot() {

    /**
     * key is what callers get back; id is the product or SKU id, also for in_out rows; version
     * goes to the image loader and is 0 for in_out rows.
     */
    class ProductItem(val key: String, val id: Long, val title: String, val subtitle: String, val version: Long)

    /**
     * items holds everything loaded; filteredItems is the part shown, rebuilt by applyFilter on
     * each change of the search text.
     */
    private val items = ArrayList<ProductItem>()
    private val filteredItems = ArrayList<ProductItem>()
    private lateinit var edtSearch: SearchBar
    private lateinit var recyclerView: MyRecyclerView
    private val adapter = ProductAdapter()
    /**
     * 0 means no product is hidden, since every check requires it above 0.
     */
    private var hideItemId: Long = 0
    private var noPermission = false
    /**
     * Maps an in_out key to its image key, because that key is a bare in_out id that no text
     * replacement can turn into an image key.
     */
    private val transactionImageKeys = HashMap<String, String>()

    inner class ProductAdapter : RecyclerView.Adapter<ProductAdapter.ItemHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(this@ActivityProductSelect).inflate(R.layout.list_select_single, parent, false)
            return ItemHolder(view)
        }

        // The adapter reads filteredItems directly, so it must be notified after every rebuild, as
        // applyFilter does.
        override fun getItemCount(): Int = filteredItems.size

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = filteredItems[position]
            holder.titleView.text = Html.fromHtml(item.title)
            holder.descView.text = Html.fromHtml(AppUtils.decorateText(item.subtitle))
            holder.iconView.text = getString(R.string.ic_lin_box)
            // In the image call below, "product12" becomes "product_12", while "sku7" passes the
            // first replace unchanged and becomes "sku_7"; in_out rows take their key from
            // transactionImageKeys.
            holder.checkBox.visibility = View.GONE
            // Image key is "product_<id>" or "sku_<id>".
            ImageLoader().loadImage(getActivity(), transactionImageKeys[item.key] ?: item.key.replace("product", "product_").replace("sku", "sku_"),
                holder.imageView, item.version)
            // Each bind sets a new listener that captures this row's item, so a recycled holder
            // reports the row it now shows.
            holder.rootLayout.setOnClickListener { onItemPicked(item) }
        }

        inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rootLayout: LinearLayout = itemView.findViewById(R.id.lytRoot)
            val titleView: TextView = itemView.findViewById(R.id.txt_title)
            val descView: TextView = itemView.findViewById(R.id.txtDesc)
            val imageView: ImageView = itemView.findViewById(R.id.img)
            val checkBox: View = itemView.findViewById(R.id.chk)
            val iconView: TextView = itemView.findViewById(R.id.txtImg)

            init {
                titleView.setTextColor(getColor3(R.color.textVeryDark))
                descView.setTextColor(getColor3(R.color.textVeryDark))
                AppUtils.applyFontsToViews(rootLayout)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)
        hideItemId = intent.getLongExtra("hide_item", 0)

        recyclerView = findViewById(R.id.recycler_view)
        edtSearch = findViewById(R.id.searchBar)
        edtSearch.setHint(getString(R.string.search_in_product))
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        // Sets the empty-list picture before loading; a refused permission later replaces it with
        // the no-permission message.
        recyclerView.showEmptyMessage(R.drawable.not_found, 0)

        edtSearch.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(editable: Editable) {
                applyFilter()
            }
        })

        val dialog = AppUtils.showLoadingDialog(this)
        // MyAsynTaskNew gets loadData and a second step that switches the empty message when
        // access was refused, shows the filtered rows and closes the loading dialog.
        MyAsynTaskNew(
            { loadData() },
            {
                if (noPermission) {
                    recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
                }
                applyFilter()
                dialog.dismiss()
            }
        )
    }

    /** Title and subtitle (barcode, product code) are searched, case-insensitively. */
    fun applyFilter() {
        // An empty query keeps every item; e.g. "MILK" matches a title "Milk 1L" or a barcode or
        // product code in the subtitle.
        val text = edtSearch.getText().lowercase(Locale.ROOT)
        filteredItems.clear()
        for (item in items) {
            if (text.isEmpty() || item.title.lowercase(Locale.ROOT).contains(text) ||
                item.subtitle.lowercase(Locale.ROOT).contains(text)) {
                filteredItems.add(item)
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun loadData() {
        // Old rows are cleared first, so a second load does not duplicate them.
        items.clear()
        val accessLevel = Permissions.getAccessLevel(Permissions.skuPermission())
        // With no access the list stays empty, and noPermission tells onCreate's second step to
        // show the no-permission message.
        if (accessLevel == Permissions.noAccessLevel()) {
            noPermission = true
            return
        }
        val userKey = Login.currentUserKey
        // The caller's own intent, put under EXTRA_INTENT by start; only when it holds person_id
        // does the screen list transactions instead of products.
        val input = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        if (input != null && input.hasExtra("person_id")) {
            loadFromTransactions(input.getLongExtra("person_id", 0), input.getBooleanExtra("isBackFromSell", false))
            return
        }

        val c = G.database.rawQuery("SELECT * FROM product WHERE remove = 0 ORDER BY name", null)
        while (c.moveToNext()) {
            val productId = CursorHelper.getLongOrZero(c, "product_id")
            // Rows with product id 0 are skipped, as is the product given by hide_item.
            if (productId == 0L || (hideItemId > 0 && productId == hideItemId)) continue
            // With own-only access, a product is listed only if the current user inserted it; its
            // SKUs then follow with no user check.
            if (accessLevel == Permissions.ownOnlyLevel() &&
                CursorHelper.getString(c, Product.insertByUserColumn) != userKey) continue
            val name = AppUtils.cleanText(CursorHelper.getString(c, "name"))
            items.add(ProductItem("product$productId", productId, name,
                CursorHelper.getString(c, "bar_code") + " " + CursorHelper.getString(c, "product_code"),
                CursorHelper.getLongOrZero(c, Product.updateTimeColumn)))

            // Advanced products also offer each of their SKUs under the product row.
            if (CursorHelper.getIntOrZero(c, "is_advanced_product") == 1) {
                // One query per advanced product, run while the product cursor is still open; each
                // SKU's title is the product name followed by the SKU name.
                val s = G.database.rawQuery("SELECT * FROM sku WHERE product_id = ? AND remove = 0", arrayOf("" + productId))
                while (s.moveToNext()) {
                    val skuId = CursorHelper.getLongOrZero(s, "sku_id")
                    if (skuId == 0L) continue
                    items.add(ProductItem("sku$skuId", skuId,
                        name + " " + AppUtils.cleanText(CursorHelper.getString(s, "name")),
                        CursorHelper.getString(s, "bar_code"),
                        CursorHelper.getLongOrZero(s, SkuManager.getVersionColumn())))
                }
                s.close()
            }
        }
        c.close()
    }

    /**
     * Lists the person's in_out rows, each keyed by its in_out id: sold rows (output) for a return
     * from a sale, bought rows (input) for a return from a buy.
     */
    private fun loadFromTransactions(personId: Long, isBackFromSell: Boolean) {
        val c = G.database.rawQuery("SELECT * FROM in_out WHERE remove = 0 AND person_id = ?", arrayOf("" + personId))
        while (c.moveToNext()) {
            // Rows with no positive quantity on the chosen side are left out: output for a return
            // from a sale, input for a return from a buy.
            if (CursorHelper.getDouble(c, if (isBackFromSell) "output" else "input") <= 0.0) continue
            val productId = CursorHelper.getLongOrZero(c, "product_id")
            val skuId = CursorHelper.getLongOrZero(c, "sku_id")
            val key = "" + CursorHelper.getLongOrZero(c, "in_out_id")
            // A row naming neither a product nor an SKU has nothing to show.
            if (skuId == 0L && productId == 0L) continue
            // hide_item is compared only with the row's product id.
            if (hideItemId > 0 && productId == hideItemId) continue
            // An SKU row is titled by its product's name and then its own name, both looked up
            // through SkuManager.
            val title = if (skuId > 0) Product.getName(SkuManager.getProductId(skuId)) + " " + SkuManager.getName(skuId)
            else Product.getName(productId)
            // E.g. in_out 40 with SKU 7 maps "40" to "sku_7"; with no SKU and product 12, it maps
            // "40" to "product_12".
            transactionImageKeys[key] = if (skuId > 0) "sku_$skuId" else "product_$productId"
            items.add(ProductItem(key, if (skuId > 0) skuId else productId, AppUtils.cleanText(title), "", 0))
        }
        c.close()
    }

    private fun onItemPicked(item: ProductItem) {
        // Only the multi-pick start sets selectedItems, so whether it is null decides which
        // callback runs.
        val list = selectedItems
        if (list != null) {
            // The caller's list is kept up to date with the picked keys; a key already there is
            // not handed back twice.
            if (!list.contains(item.key)) {
                list.add(item.key)
                keyCallback?.invoke(item.id, item.key)
            }
        } else {
            singleCallback?.invoke(item.key)
        }
        // The screen closes after every tap, even when the key was already in the list and nothing
        // was reported.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only when finishing: a destroy for a configuration change keeps the callbacks for the
        // recreated screen.
        if (isFinishing) {
            singleCallback = null
            keyCallback = null
            selectedItems = null
        }
    }

    companion object {
        /** Kept statically, as in ActivitySelectList: the start functions set them before launching. */
        private var singleCallback: ((String) -> Unit)? = null
        private var keyCallback: ((Long, String) -> Unit)? = null
        private var selectedItems: ArrayList<String>? = null

        /**
         * Returns the companion itself, so callers can reach the start functions through it.
         */
        val starter get() = this

        /** work gets "product<id>" or "sku<id>"; with intent, the list is the person's transactions and work gets an in_out id. */
        fun start(activity: Activity, hideItemId: Long = 0, intent: Intent? = null, work: (String) -> Unit) {
            // Each start resets the other form's state, so a callback from an earlier launch
            // cannot fire.
            singleCallback = work
            keyCallback = null
            selectedItems = null
            activity.startActivity(
                Intent(activity, ActivityProductSelect::class.java)
                    .putExtra("hide_item", hideItemId)
                    .putExtra(Intent.EXTRA_INTENT, intent)
            )
        }

        /** The picked key is added to selectedItems, and work gets the row id and the key. */
        fun start(activity: Activity, selectedItems: ArrayList<String>, work: (Long, String) -> Unit) {
            singleCallback = null
            keyCallback = work
            // The caller's own list object is kept, so keys added on a pick show up in the
            // caller's list.
            this.selectedItems = selectedItems
            // No hide_item and no inner intent are passed, so this form lists products.
            activity.startActivity(Intent(activity, ActivityProductSelect::class.java))
        }

        /**
         * The single-pick form with no hidden product and no person intent.
         */
        fun startProductSelect(activity: Activity, onCallBack: (String) -> Unit) = start(activity, work = onCallBack)
    }
}
