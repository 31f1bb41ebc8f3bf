/*
 * Builds a read-only product details screen at runtime and offers the product's actions: the
 * share, copy, edit and delete flows, plus starting input, output or report screens. load() reads
 * the product record, caches its unit names, ratio and SKU flag in fields, then appends views to
 * lytAll in a fixed order. Products with SKU data get attributes and sub-products, and other
 * products get prices and an advanced-info section. loadInventory and loadSummary add
 * permission-gated sections and rely on the unit fields that load sets first. The companion object
 * holds the action sheet, delete dialog and share dialog, which also serve the product list
 * screen.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import app.adin.supermarket.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.rey.material.widget.CheckBox
import de.hdodenhof.circleimageview.CircleImageView
import inventory.InventoryRepository
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.category.ProductCategoryStore
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable
import ir.zallemex.supermarket.product.product.sku.ActivityAddOrEditSKU
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import com.rey.material.app.BottomSheetDialog
import tools.AppUtils
import tools.BackgroundTask
import tools.Benefit
import tools.CursorHelper
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import tools.custom_views.ActionButton
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.TextBanner
import tools.custom_views.ViewFactory
import java.io.File

class ActivityViewProduct : ActivityRoot() {

    /**
     * Container that load() empties and refills on every call; every section of the screen is
     * appended to it in order.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Read once from the launching intent in onCreate; the private setter leaves it read-only for
     * other classes.
     */
    var productId: Long = 0
        private set
    private var titleText: String = ""
    private var descText: String = ""
    /**
     * Unit names shown beside every amount; set by load() before any inventory row is built.
     */
    private var unitMain: String = ""
    private var unitSub: String = ""
    /**
     * Captured once in onCreate and used only to pick the edit screen behind the header card;
     * isSkuProduct is re-read on every load.
     */
    private var isAdvanced: Boolean = false
    /**
     * The record's update time, passed to the image loader so a changed picture is fetched again,
     * and handed to the action sheet for its header image.
     */
    private var imageVersion: Long = 0
    private var isSkuProduct: Boolean = false
    /**
     * How many sub units make one main unit, taken from the record's zarib column; zero means the
     * product has no sub unit.
     */
    private var unitRatio: Double = 0.0
    /**
     * True for any non-zero ratio; controls the sub-unit cells, ratio text and the split amount
     * text in inventory rows.
     */
    private var hasSubUnit: Boolean = false

    /**
     * Views are not filled here: onResume runs right after onCreate and calls load(), so the first
     * draw happens there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        productId = intent.getLongExtra("product_id", 0L)
        // 0 is the default when the "product_id" extra is missing; the screen toasts and finishes,
        // and the return stops header and refresh wiring for an unknown product.
        if (productId == 0L) {
            AppUtils.showStringResToast(R.string.product_not_found)
            finish()
            return
        }
        isAdvanced = Product.isAdvancedProduct(productId)
        // Asks the inventory repository to refresh this product before the first draw;
        // loadInventory repeats the call on each load.
        InventoryRepository.refreshProduct(productId)
        setHeaderTitle(getString(R.string.product_info))
        setHeaderIcon(R.string.ic_lin_edit)
        lytAll = findViewById(R.id.lytAll)
        // The header's right text opens the same action sheet as the list screen, with no list
        // item, so a delete from here finishes this activity instead of updating a list.
        header.txtRight.setOnClickListener {
            bottomSheet(activity, null, productId, imageVersion)
        }
        // Opens the edit form that matches the isAdvanced flag read at creation.
        header.cardView.setOnClickListener {
            if (isAdvanced) {
                startActivity(
                    Intent(this, ActivityAddOrEditProductAdvanced::class.java)
                        .putExtra("product_id", productId)
                )
            } else {
                startActivity(
                    Intent(this, ActivityAddOrEditProductNormal::class.java)
                        .putExtra("product_id", productId)
                )
            }
        }
        // Hides the header button when editing is restricted for this product.
        if (Permissions.isRestricted(Permissions.editProduct, productId)) {
            hideHeaderButton()
        }
        // The swipe spinner is cleared at once because showLoading shows its own indicator. load()
        // runs immediately from local data and runs again only if the sync reports success, so a
        // failed sync leaves the first result on screen.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = false
            showLoading()
            G.sync.startSync(this) { success ->
                hideLoading()
                if (success) {
                    load()
                }
            }
            load()
        }
    }

    /**
     * Reloads on every return to the screen, so changes made in the edit, input/output or SKU
     * screens appear without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Rebuilds the whole screen from the database on each call. Views are added in order: image,
     * name, code, group, units, then the branch for SKU or normal products, then the record info.
     */
    fun load() {
        // Clearing first keeps repeated calls from onResume and refresh from stacking duplicate
        // sections.
        lytAll.removeAllViews()
        val record = DbRecords.getProduct(productId)
        unitMain = record.unit
        unitSub = record.unitSub
        unitRatio = record.zarib
        imageVersion = record.updateTime
        hasSubUnit = record.zarib != 0.0
        isSkuProduct = record.advanced
        // A new header image view is created on each load and stored in imgHeader so the image
        // loader fills the current one.
        imgHeader = MyImageView(activity, lytAll, resText = R.string.ic_lin_box).img
        ImageLoader().load(this, "product_$productId", imgHeader, record.updateTime)
        StatusTextView(activity, lytAll, "${record.name}", descText = getString(R.string.product_name))
        // The single product code is shown only for products without SKUs.
        if (!isSkuProduct) {
            StatusTextView(activity, lytAll, "${record.productCode}", descText = getString(R.string.product_code))
        }
        // Group text is the main and sub category names joined by " - ", looked up from the
        // category store.
        StatusTextView(
            activity,
            lytAll,
            ProductCategoryStore.getName(record.mainGroupId) + " - " + ProductCategoryStore.getName(record.subGroupId),
            descText = getString(R.string.product_group)
        )
        // With a sub unit, the two unit cells share one row, the sub unit passed first; without
        // one, a single cell with the plain unit label is shown.
        if (hasSubUnit) {
            val mainUnitView =
                StatusTextView(activity, mString = "$unitMain", descText = getString(R.string.count_unit_main))
            val subUnitView =
                StatusTextView(activity, mString = "$unitSub", descText = getString(R.string.count_unit_sub))
            ViewFactory.createPairRow(activity, lytAll, subUnitView, mainUnitView)
        } else {
            StatusTextView(activity, lytAll, "$unitMain", descText = getString(R.string.count_unit))
        }
        // SKU products show attributes and tax, then inventory and statistics, then the expandable
        // sub-product list and the add button.
        if (isSkuProduct) {
            var attributes = ""
            // Each attribute name is highlighted and followed by the "  -  " separator; with no
            // attribute ids the shown text is empty.
            for (attributeId in Product.getVariableIds(productId)) {
                attributes = attributes + AppUtils.highlight(SkuAttributeTable.getAttributeName(attributeId)) + "  -  "
            }
            StatusTextView(activity, lytAll, "$attributes", descText = getString(R.string.attributes))
            StatusTextView(
                activity,
                lytAll,
                MoneyFormat.format(record.tax) + " % ",
                descText = AppUtils.formatTitle(getString(R.string.tax))
            )
            // Called here so inventory and statistics sit between the header fields and the
            // sub-product list.
            loadInventory()
            loadSummary()
            val skuLayout = ExpandableLayout(this, lytAll, mString = getString(R.string.sub_products), viewMode = true)
            skuLayout.lytBody.setPadding(20, 20, 20, 20)
            SkuManager.fillSkuViews(activity, skuLayout.lytBody, productId)
            // fillSkuViews adds a view per sub-product it finds; when it adds none, a centred
            // placeholder text fills the empty section.
            if (skuLayout.lytBody.childCount == 0) {
                ViewFactory.createTextView(
                    activity,
                    skuLayout.lytBody,
                    getString(R.string.no_sku_for_product),
                    gravity = Gravity.CENTER
                )
            }
            // Opens the SKU form for this product; the new sub-product appears when onResume
            // reloads the screen.
            ActionButton(activity, lytAll, mString = getString(R.string.add_sub_product), click = {
                startActivity(
                    Intent(activity, ActivityAddOrEditSKU::class.java).putExtra("product_id", productId)
                )
            })
        } else {
            // Ratio sentence, e.g. unitMain "box", ratio 12 and unitSub "piece" read as per box
            // equal 12 piece in the app's own words; hidden below when there is no sub unit.
            val ratioText = getString(R.string.per) + " " + unitMain + " " + getString(R.string.equal) + " " +
                    MoneyFormat.format2(unitRatio) + " " + unitSub
            val ratioView = ViewFactory.createTextView(activity, lytAll, ratioText, gravity = Gravity.CENTER)

            // Price cells are created without a parent and then placed side by side by
            // createPairRow, sub unit first, as with the unit row.
            val buyPriceMain = StatusTextView(
                activity,
                mString = MoneyFormat.format2(record.buyPrice) + " " + G.currency,
                descText = getString(R.string.buy_price) + " (" + getString(R.string.each) + " " + unitMain + ")"
            )
            val buyPriceSub = StatusTextView(
                activity,
                mString = MoneyFormat.format2(record.buyPriceSub) + " " + G.currency,
                descText = getString(R.string.buy_price) + " (" + getString(R.string.each) + " " + unitSub + ")"
            )
            ViewFactory.createPairRow(this, lytAll, buyPriceSub, buyPriceMain)
            // Under a buy-price restriction the row is kept but both values are blanked, so only
            // the labels remain.
            if (Permissions.isRestricted(Permissions.viewBuyPrice, productId)) {
                buyPriceMain.setText("")
                buyPriceSub.setText("")
            }

            val sellPriceMain = StatusTextView(
                activity,
                mString = MoneyFormat.format2(record.sellPrice) + " " + G.currency,
                descText = getString(R.string.sell_price) + " (" + getString(R.string.each) + " " + unitMain + ")"
            )
            val sellPriceSub = StatusTextView(
                activity,
                mString = MoneyFormat.format2(record.sellPriceSub) + " " + G.currency,
                descText = getString(R.string.sell_price) + " (" + getString(R.string.each) + " " + unitSub + ")"
            )
            ViewFactory.createPairRow(this, lytAll, sellPriceSub, sellPriceMain)

            // The second sell price row appears only when at least one of its two prices is
            // positive.
            if (record.sellPrice2 > 0.0 || record.sellPriceSub2 > 0.0) {
                val sellPrice2Main = StatusTextView(
                    activity,
                    mString = MoneyFormat.format2(record.sellPrice2) + " " + G.currency,
                    descText = getString(R.string.sell_price_2) + " (" + getString(R.string.each) + " " + unitMain + ")"
                )
                val sellPrice2Sub = StatusTextView(
                    activity,
                    mString = MoneyFormat.format2(record.sellPriceSub2) + " " + G.currency,
                    descText = getString(R.string.sell_price_2) + " (" + getString(R.string.each) + " " + unitSub + ")"
                )
                ViewFactory.createPairRow(this, lytAll, sellPrice2Sub, sellPrice2Main)
                // Only the sub cell is hidden; the main second price stays visible.
                if (!hasSubUnit) {
                    sellPrice2Sub.visibility = View.GONE
                }
            }
            // Sub-unit cells and the ratio text are built in every case and hidden afterwards when
            // there is no sub unit, which keeps the build code the same for both cases.
            if (!hasSubUnit) {
                buyPriceSub.visibility = View.GONE
                sellPriceSub.visibility = View.GONE
                ratioView.visibility = View.GONE
            }
            // For normal products the inventory and statistics sections follow the prices and come
            // before the advanced section.
            loadInventory()
            loadSummary()

            // Collapsible section for the long texts, barcode, expiry, minimum stock and tax; the
            // two info texts allow up to 1000 characters.
            val advancedLayout = ExpandableLayout(this, lytAll, mString = getString(R.string.advanced_info))
            StatusTextView(
                activity,
                advancedLayout.lytBody,
                "${record.info}",
                descText = getString(R.string.more_info),
                max_lenght = 1000
            )
            StatusTextView(
                activity,
                advancedLayout.lytBody,
                "${record.invoiceInfo}",
                descText = getString(R.string.invoice_info),
                max_lenght = 1000
            )
            StatusTextView(activity, advancedLayout.lytBody, "${record.barCode}", descText = getString(R.string.barcode))
            val minExpireTitle = AppUtils.formatTitle(getString(R.string.min_expire))
            // Zero or negative values show an empty value under the label, e.g. 30 gives "30" plus
            // the day word.
            val minExpire = if (record.minExpire > 0) {
                MoneyFormat.format(record.minExpire) + " " + getString(R.string.day)
            } else {
                ""
            }
            StatusTextView(activity, advancedLayout.lytBody, minExpire, descText = minExpireTitle)
            val minInventoryTitle = AppUtils.formatTitle(getString(R.string.min_inventory))
            // The unit here comes from Product.getUnitName rather than the cached unitMain.
            val minInventory = if (record.minInventory > 0.0) {
                MoneyFormat.format(record.minInventory) + " " + Product.getUnitName(productId)
            } else {
                ""
            }
            StatusTextView(activity, advancedLayout.lytBody, minInventory, descText = minInventoryTitle)
            val taxTitle = AppUtils.formatTitle(getString(R.string.tax))
            // Tax is shown as a number and percent sign only when positive; otherwise the value is
            // left empty.
            val tax = if (record.tax > 0.0) MoneyFormat.format(record.tax) + " % " else ""
            StatusTextView(activity, advancedLayout.lytBody, tax, descText = taxTitle)
        }
        // Record info is appended last for both product kinds, tagged with the "product" type.
        Product.showRecordInfo(this, lytAll, "product", productId)
        AppUtils.applyFont(lytAll)
        // Clears the spinner in case this load came from a pull to refresh.
        swipeRefresh.isRefreshing = false
    }

    // Shows an amount of main and sub units, also as one total in the main unit
    private fun addInventoryRow(tableLayout: TableLayout, mainAmount: Double, subAmount: Double, title: String) {
        // Total in main units is main plus sub divided by the ratio, e.g. main 2, sub 6, ratio 12
        // gives 2.5; with a ratio of zero or below the sub amount is ignored.
        val total = if (unitRatio > 0.0) {
            AppUtils.sumAmounts(mainAmount, subAmount / unitRatio)
        } else {
            mainAmount
        }
        var amountText = MoneyFormat.formatAmount(total) + " " + unitMain
        // With a sub unit the text shows the count and remainder from Product.buildChartPoint,
        // then the word for "or", then the single main-unit total on its own line.
        if (hasSubUnit) {
            val units = Product.buildChartPoint(mainAmount, subAmount, unitRatio)
            amountText = MoneyFormat.formatAmount(units.count) + " " + unitMain + " " + getString(R.string.and) + " " +
                    MoneyFormat.formatAmount(units.remainder) + " " + unitSub + "\n" + getString(R.string.or) + "\n" +
                    amountText
        }
        // A negative total gets a red "fractional" prefix in the table and the same word after the
        // amount in the bottom title.
        if (total >= 0.0) {
            ViewFactory.createTableRow(this, tableLayout, title, amountText)
            // txtTitleBottom is overwritten on every call, so after loadInventory it holds the
            // last row added, which is the overall total.
            findViewById<TextView>(R.id.txtTitleBottom).text = title + ": " + Html.fromHtml(amountText)
        } else {
            ViewFactory.createTableRow(
                this,
                tableLayout,
                title,
                AppUtils.redHtml(getString(R.string.fractional) + " : ") + "\n" + amountText
            )
            findViewById<TextView>(R.id.txtTitleBottom).text =
                title + ": " + Html.fromHtml(amountText + " " + getString(R.string.fractional))
        }
    }

    /**
     * Adds the inventory section unless the user has no inventory access at all or is restricted
     * for this product; in those cases nothing is added.
     */
    fun loadInventory() {
        if (Permissions.getAccessLevel(Permissions.viewInventory) == Permissions.noAccess) {
            return
        }
        if (Permissions.isRestricted(Permissions.viewInventory, productId)) {
            return
        }
        // Refreshes again before reading totals, since load() also runs after edits made on other
        // screens.
        InventoryRepository.refreshProduct(productId)
        val inventoryLayout = ExpandableLayout(this, lytAll, mString = getString(R.string.inventory), viewMode = true)
        val tableLayout = TableLayout(this)
        inventoryLayout.lytBody.addView(tableLayout)
        val totals = InventoryRepository.loadProductInventory(productId)
        // Input and output rows use plain format rather than formatAmount; the sub-unit part is
        // appended only when hasSubUnit is set.
        ViewFactory.createTableRow(
            this,
            tableLayout,
            getString(R.string.all_input_amount),
            MoneyFormat.format(totals.input) + " " + unitMain +
                    (if (hasSubUnit) " " + getString(R.string.and) + " " + MoneyFormat.format(totals.subInput) + " " + unitSub else "")
        )
        ViewFactory.createTableRow(
            this,
            tableLayout,
            getString(R.string.all_output_amount),
            MoneyFormat.format(totals.output) + " " + unitMain +
                    (if (hasSubUnit) " " + getString(R.string.and) + " " + MoneyFormat.format(totals.subOutput) + " " + unitSub else "")
        )
        // Per-store rows, with their explanatory banner, are shown only for premium users; each
        // store returned by the repository gets one row labelled with its store name.
        if (PremiumManager.isPremium()) {
            TextBanner(
                this,
                tableLayout,
                getString(R.string.inventory_desc),
                textColorArg = getColorById(R.color.textDark)
            )
            for (storeInventory in InventoryRepository.loadStoreInventories(productId, 0L)) {
                addInventoryRow(
                    tableLayout,
                    storeInventory.total,
                    storeInventory.subTotal,
                    StoreTable.getStoreName(storeInventory.storeId)
                )
            }
        }
        // The overall row is added after the store rows, so its text is what remains in the bottom
        // title.
        addInventoryRow(tableLayout, totals.total, totals.subTotal, getString(R.string.inventory_all))
        // The hint text forwards its click to the table, so both open the product report.
        ViewFactory.createTextView(
            activity,
            tableLayout,
            "\n" + AppUtils.formatTitle(getString(R.string.for_view_report_click_me)),
            gravity = Gravity.CENTER,
            listener1 = View.OnClickListener { tableLayout.callOnClick() }
        )
        tableLayout.setOnClickListener {
            startActivity(Intent(activity, ActivityReport::class.java).putExtra("product_id", productId))
        }
        ViewFactory.applyStripedBackground(activity, tableLayout, false)
    }

    /**
     * Adds the statistics section unless statistics are disabled or restricted for this product.
     * The averages and sums are read at once; the benefit is filled in later by a callback.
     */
    fun loadSummary() {
        if (!Permissions.isStatisticsEnabled()) {
            return
        }
        if (Permissions.isRestricted(Permissions.viewStatistic, productId)) {
            return
        }
        val statisticLayout = ExpandableLayout(this, lytAll, mString = getString(R.string.product_statistic))
        val tableLayout = TableLayout(this)
        statisticLayout.lytBody.addView(tableLayout)
        val totalPaid = InOutTable.sumInputValue(id = productId)
        val totalReceived = InOutTable.sumOutputValue(id = productId)
        val averageBuyPrice = Product.getAverageBuyPrice(id = productId)
        val averageSellPrice = Product.getAverageSellPrice(id = productId)
        ViewFactory.createTableRow(
            this,
            tableLayout,
            getString(R.string.product_avrage_buy_price),
            MoneyFormat.format(averageBuyPrice) + " " + G.currency
        )
        ViewFactory.createTableRow(
            this,
            tableLayout,
            getString(R.string.sell_price_avrage),
            MoneyFormat.format(averageSellPrice) + " " + G.currency
        )
        ViewFactory.createTableRow(
            this,
            tableLayout,
            getString(R.string.all_payes_to_buy),
            MoneyFormat.format(totalPaid) + " " + G.currency
        )
        ViewFactory.createTableRow(
            this,
            tableLayout,
            getString(R.string.all_recived_from_sell),
            MoneyFormat.format(totalReceived) + " " + G.currency
        )
        // The row is first shown with "..." and kept as a reference, so the Benefit callback can
        // replace its txtDesc text when the result arrives.
        val benefitRow =
            ViewFactory.createTableRow(this, tableLayout, getString(R.string.all_benefits_from_sell), "...")
        Benefit().calculate(productId = productId) { benefit ->
            if (benefit >= 0.0) {
                benefitRow.findViewById<TextView>(R.id.txtDesc).text =
                    Html.fromHtml(MoneyFormat.format(benefit) + " " + G.currency)
            } else {
                // A negative benefit is shown as its absolute value followed by " - " in red, e.g.
                // -1500 shows 1500 with the trailing minus, then the currency.
                benefitRow.findViewById<TextView>(R.id.txtDesc).text =
                    Html.fromHtml(AppUtils.redHtml(MoneyFormat.format(Math.abs(benefit)) + " - ") + " " + G.currency)
            }
        }
        ViewFactory.applyStripedBackground(activity, tableLayout)
        AppUtils.applyFont(statisticLayout)
    }

    companion object {

        /**
         * Deletes the product and toasts. On the list screen, the item's position is read before
         * it is removed from both lists, because indexOf returns -1 once it is gone. Any other
         * caller is finished, since the product it shows no longer exists.
         */
        private fun removeProductFromList(
            productId: Long,
            activity: Activity,
            item: ActivityListProduct.ProductItem?
        ) {
            Product.deleteProduct(productId, true)
            AppUtils.showStringResToast(R.string.product_removed)
            if (activity is ActivityListProduct) {
                activity.adapter.notifyItemRemoved(activity.filteredItems.indexOf(item))
                activity.items.remove(item)
                activity.filteredItems.remove(item)
                activity.updateStatusInfo()
            } else
                activity.finish()
        }

        /**
         * Appends one "label : value" line, each starting with a newline, to stringToShare[0] for
         * every checked box. The buy price also needs hasBuyPricePermission[0]. The text is then
         * shared with a cached local image when one exists, or after a background download. The
         * single-element arrays are mutable holders shared with shareDialog's listener.
         */
        internal fun shareProductInfo(
            checkProductCode: CheckBox,
            stringToShare: Array<String?>,
            activity: Activity,
            productId: Long,
            checkProductTitle: CheckBox,
            hasBuyPricePermission: BooleanArray,
            checkPurBuyPrice: CheckBox,
            checkProductSellPrice: CheckBox,
            checkMoreInfo: CheckBox,
            checkProductBarcode: CheckBox,
            imgFile: Array<File?>,
            alertDialog: Dialog,
            dialog: View?
        ) {
            if (checkProductCode.isChecked) {
                stringToShare[0] =
                    "${stringToShare[0]}\n${activity.getString(R.string.product_code)} : ${Product.getStringField(productId, "product_code")}"
            }

            if (checkProductTitle.isChecked) {
                stringToShare[0] =
                    "${stringToShare[0]}\n${activity.getString(R.string.product_title)} : ${Product.getStringField(productId, "name")}"
            }

            if (hasBuyPricePermission[0] && checkPurBuyPrice.isChecked) {
                stringToShare[0] =
                    "${stringToShare[0]}\n${activity.getString(R.string.product_buy_price)} : ${
                        MoneyFormat.format2(AppUtils.parseDouble(Product.getStringField(productId, "buy_price")))
                    } ${G.currency}"
            }

            if (checkProductSellPrice.isChecked) {
                stringToShare[0] =
                    "${stringToShare[0]}\n${activity.getString(R.string.product_sell_price)} : ${
                        MoneyFormat.format2(AppUtils.parseDouble(Product.getStringField(productId, "sell_price")))
                    } ${G.currency}"
            }

            if (checkMoreInfo.isChecked) {
                stringToShare[0] =
                    "${stringToShare[0]}\n${activity.getString(R.string.product_more_info)} : ${
                        Product.getStringField(
                            productId,
                            Product.infoColumn
                        )
                    }"
            }

            if (checkProductBarcode.isChecked) {
                stringToShare[0] =
                    "${stringToShare[0]}\n${activity.getString(R.string.product_barcode)} : ${
                        Product.getStringField(
                            productId,
                            "bar_code"
                        )
                    }"
            }


            // Reset before a possible download, so shareWithImage's null check reflects only this
            // attempt.
            imgFile[0] = null


            // Locally cached image for this product; when it exists it is shared directly and no
            // download runs.
            val destFile = File(G.imageDir + "product_" + productId + ".jpg")
            if (!destFile.exists()) {
                // Downloads the product image through Glide on a background task, at an address
                // passed through the app's serverUrl.rewriteUrl. Any exception is swallowed and
                // leaves imgFile[0] null, which makes the share text-only.
                BackgroundTask({
                    try {
                        imgFile[0] = Glide.with(activity).download(G.getApp().serverUrl.rewriteUrl(
                            "https://www.shop-images.example/app/supermarket/img/${Login.getToken()}/product_${productId}.jpg"
                        )).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()

                    } catch (_: Exception) {
                    }
                }, activity).run({
                    // Runs when the background task finishes and shares with whatever file the
                    // download produced.
                    shareWithImage(imgFile, stringToShare, activity)
                })
            } else {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "image/jpeg"
                // The authority is the package name plus ".provider", the same form shareWithImage
                // uses.
                val photoURI = FileProvider.getUriForFile(
                    G.appContext,
                    activity.packageName + ".provider",
                    destFile
                )
                shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare[0])
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                activity.startActivity(
                    Intent.createChooser(
                        shareIntent,
                        activity.getString(R.string.share_image)
                    )
                )
            }

            // The dialog closes right away, even while the background download may still be
            // running.
            alertDialog.dismiss()
        }

        private fun shareWithImage(imgFile: Array<File?>, stringToShare: Array<String?>, activity: Activity) {

            // A fixed temp file name, so each share overwrites the previous copy.
            val destFile = File(G.tempDir, "to.jpeg")

            // اگر واقعاً عکسی پیدا شده باشد در واقع فایل ساخته شده از وب سایت است
            if (imgFile[0] != null) {
                try {
                    AppUtils.copyFile(imgFile[0]!!, destFile)

                    // An empty VmPolicy replaces the current one, so no VM-policy checks apply to
                    // the process from here on.
                    val builder = StrictMode.VmPolicy.Builder()
                    StrictMode.setVmPolicy(builder.build())

                    // آدرس فایل موقت را تبدیل به آدرس اشتراک پذیر میکنیم
                    val uri = FileProvider.getUriForFile(
                        G.appContext,
                        G.appContext.packageName + ".provider",
                        destFile
                    )

                    //قالب اشتراک گذاری را مشخص میکنیم
                    val share = Intent(Intent.ACTION_SEND)

                    share.type = "image/jpeg"
                    share.putExtra(Intent.EXTRA_TEXT, stringToShare[0])
                    if (imgFile[0] != null) {
                        share.putExtra(Intent.EXTRA_STREAM, uri)
                    }

                    //انتخاب مسیر ارسال به کجا باشد
                    activity.startActivity(
                        Intent.createChooser(
                            share,
                            activity.getString(R.string.share_image)
                        )
                    )
                } catch (ex: java.lang.Exception) {
                    // Copy, URI or chooser failures show a generic error message and nothing is
                    // shared.
                    AppUtils.showMessage(activity.getString(R.string.error))
                }
            } else {
                // اگر عکسی پیدا نشود عملیات به صورت متنی انجام میگیرد
                AppUtils.shareText(activity, stringToShare[0]!!)
            }
        }

        /**
         * Builds the product action sheet used by this screen and the list screen; struct is the
         * list item to remove after a delete, or null when called from here. Input, output,
         * report, edit and delete are always offered, and share and copy only for non-advanced
         * products.
         */
        fun bottomSheet(
            activity: Activity,
            struct: ActivityListProduct.ProductItem?,
            productId: Long,
            imageVersion: Long
        ) {
            val sheetDialog = BottomSheetDialog(activity)
            val sheetView = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val lytAll = sheetView.findViewById<LinearLayout>(R.id.lytAll)
            val imgFab = sheetView.findViewById<CircleImageView>(R.id.imgFab)
            sheetView.findViewById<TextView>(R.id.txtFab).text = activity.getText(R.string.ic_lin_box)
            ImageLoader().load(activity, "product_$productId", imgFab, imageVersion)
            AppUtils.addBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.add_new_input),
                activity.getString(R.string.ic_lin_input)
            ) {
                // The "type" extra tells the input/output form which kind of entry to create.
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", productId).putExtra("type", "input")
                )
                sheetDialog.dismiss()
            }
            AppUtils.addBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.add_new_output),
                activity.getString(R.string.ic_lin_output)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", productId).putExtra("type", "output")
                )
                sheetDialog.dismiss()
            }
            AppUtils.addBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.product_report),
                activity.getString(R.string.ic_lin_list)
            ) {
                activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("product_id", productId))
                sheetDialog.dismiss()
            }
            // Share and copy are offered only when Product.isAdvancedProduct is false, each
            // checked separately.
            if (!Product.isAdvancedProduct(productId)) {
                AppUtils.addBottomSheetItem(
                    activity,
                    lytAll,
                    activity.getString(R.string.share2),
                    activity.getString(R.string.ic_lin_list)
                ) {
                    shareDialog(activity, productId)
                    sheetDialog.dismiss()
                }
            }
            if (!Product.isAdvancedProduct(productId)) {
                AppUtils.addBottomSheetItem(
                    activity,
                    lytAll,
                    activity.getString(R.string.copy_product),
                    activity.getString(R.string.ic_lin_copy)
                ) {
                    val intent = Intent(activity, ActivityAddOrEditProductNormal::class.java)
                    // copyMode asks the normal product form to start from this product's data as a
                    // new product.
                    intent.putExtra("copyMode", true)
                    intent.putExtra("product_id", productId)
                    activity.startActivity(intent)
                    sheetDialog.dismiss()
                }
            }
            AppUtils.addBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.edit_product),
                activity.getString(R.string.ic_lin_edit)
            ) {
                // Edit checks the advanced flag again at tap time, so the matching form opens.
                if (Product.isAdvancedProduct(productId)) {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditProductAdvanced::class.java)
                            .putExtra("product_id", productId)
                    )
                } else {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditProductNormal::class.java)
                            .putExtra("product_id", productId)
                    )
                }
                sheetDialog.dismiss()
            }
            AppUtils.addBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.delet_product_title),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                // The permission is checked at tap time; on refusal the sheet stays open and only
                // a toast is shown.
                if (Permissions.isRestricted(Permissions.deleteProduct, productId)) {
                    AppUtils.showStringResToast(R.string.no_permission)
                    return@addBottomSheetItem
                }
                showDeleteDialog(activity, struct, productId)
                sheetDialog.dismiss()
            }
            AppUtils.showBottomSheet(activity, sheetDialog, sheetView)
        }

        /**
         * Asks for confirmation with a red title and the product name; Yes deletes through
         * removeProductFromList, No does nothing.
         */
        fun showDeleteDialog(activity: Activity, struct: ActivityListProduct.ProductItem?, productId: Long) {
            val title = AppUtils.redHtml(activity.getString(R.string.delet_product_title)) + " : " +
                    Product.getName(productId)
            val desc = activity.getString(R.string.delet_product_desc)
            PopUps.showConfirm(
                activity,
                title,
                desc,
                onNo = Runnable { },
                onYes = Runnable { removeProductFromList(productId, activity, struct) }
            )
        }

        /**
         * Builds the share popup: one checkbox per field, with the No button hidden, and the Yes
         * button calling shareProductInfo. The arrays are single-element holders that the click
         * listener captures and shareProductInfo writes into.
         */
        fun shareDialog(activity: Activity, productId: Long) {
            val stringToShare = arrayOf<String?>("")
            val imgFile = arrayOf<File?>(null)
            val hasBuyPricePermission = booleanArrayOf(false)
            val popUpLayout = activity.layoutInflater.inflate(R.layout.popup, null)
            val alertDialog = PopUps.createDialog(activity, popUpLayout)
            // The dialog is shown only while the activity is alive; the views are wired either
            // way.
            if (!activity.isFinishing) {
                alertDialog.show()
            }
            AppUtils.applyFont(popUpLayout as ViewGroup)
            val lytAll = popUpLayout.findViewById<LinearLayout>(R.id.lytAll)
            val txtTitle = popUpLayout.findViewById<TextView>(R.id.txtTitle)
            val txtDesc = popUpLayout.findViewById<TextView>(R.id.txtDesc)
            val txtYes = popUpLayout.findViewById<TextView>(R.id.txtYes)
            // Only the share action is offered; the dialog is dismissed by shareProductInfo after
            // sharing.
            popUpLayout.findViewById<View>(R.id.cardNo).visibility = View.GONE
            txtTitle.setText(R.string.select_share_columes_title)
            txtDesc.setText(R.string.select_share_columes_desc)
            txtYes.setText(R.string.share_string)
            val code = ViewFactory.createCheckBox(activity, lytAll, activity.getString(R.string.product_code))
            val title = ViewFactory.createCheckBox(
                activity,
                lytAll,
                activity.getString(R.string.product_title),
                color = CursorHelper.getColor(activity, R.color.textAlwaysWhite)
            )
            val buyPrice = ViewFactory.createCheckBox(
                activity,
                lytAll,
                activity.getString(R.string.product_buy_price),
                color = CursorHelper.getColor(activity, R.color.textAlwaysWhite)
            )
            val sellPrice = ViewFactory.createCheckBox(
                activity,
                lytAll,
                activity.getString(R.string.product_sell_price),
                color = CursorHelper.getColor(activity, R.color.textAlwaysWhite)
            )
            val info = ViewFactory.createCheckBox(
                activity,
                lytAll,
                activity.getString(R.string.product_more_info),
                color = CursorHelper.getColor(activity, R.color.textAlwaysWhite)
            )
            val barcode = ViewFactory.createCheckBox(
                activity,
                lytAll,
                activity.getString(R.string.product_barcode),
                color = CursorHelper.getColor(activity, R.color.textAlwaysWhite)
            )
            // Every checkbox gets the white style and white text so it reads on the popup
            // background.
            code.applyStyle(R.style.checkBoxWhite)
            title.applyStyle(R.style.checkBoxWhite)
            buyPrice.applyStyle(R.style.checkBoxWhite)
            sellPrice.applyStyle(R.style.checkBoxWhite)
            info.applyStyle(R.style.checkBoxWhite)
            barcode.applyStyle(R.style.checkBoxWhite)
            code.setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysWhite))
            title.setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysWhite))
            buyPrice.setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysWhite))
            sellPrice.setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysWhite))
            info.setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysWhite))
            barcode.setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysWhite))
            code.setTextColor(CursorHelper.getColor(activity, R.color.textAlwaysWhite))
            buyPrice.visibility = View.GONE
            stringToShare[0] = ""
            if (Permissions.isRestricted(Permissions.viewBuyPrice, productId)) {
                hasBuyPricePermission[0] = false
            }
            // The tapped view is passed as shareProductInfo's dialog argument.
            txtYes.setOnClickListener { view ->
                shareProductInfo(
                    code,
                    stringToShare,
                    activity,
                    productId,
                    title,
                    hasBuyPricePermission,
                    buyPrice,
                    sellPrice,
                    info,
                    barcode,
                    imgFile,
                    alertDialog,
                    view
                )
            }
            // Applied again because the first applyFont ran before the checkboxes were added.
            AppUtils.applyFont(popUpLayout)
        }
    }


}
