/*
 * Shows one SKU's details screen. onCreate reads the SKU id from the intent, finds its product and
 * loads the unit name. refreshDetails then clears lytAll and rebuilds every section from the
 * database, and it runs on each resume, on each pull-to-refresh and again after a successful sync.
 * The fields skuId, productId, unitName and fallbackImageId are shared by the section builders and
 * by the companion helpers, so onCreate must fill them before the first refreshDetails. The
 * companion also builds an action bottom sheet and a delete confirmation that take plain
 * parameters, so ActivitySKUList can use them as well as this screen.
 */
package ir.zallemex.supermarket.product.product.sku

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import app.adin.supermarket.R

import com.google.gson.GsonBuilder

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import inventory.InventoryRepository

import kotlin.math.abs

import tools.Benefit
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.TextBanner
import tools.custom_views.ViewFactory

/**
 * Screen for a single SKU; the body is built in code inside lytAll, not in the layout file.
 */
class ActivityViewSKU : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    /**
     * Zero means the intent carried no SKU id, and onCreate then closes the screen.
     */
    private var skuId: Long = 0L
    private var productId: Long = 0L
    /**
     * Set from the loaded SKU's updateTime on each refreshDetails and passed to ImageLoader and
     * the bottom sheet as the fallback id for the "sku_<id>" image.
     */
    private var fallbackImageId: Long = 0L
    /**
     * Set once in onCreate and added after every quantity shown, including the bottom title and
     * the summary rows.
     */
    private var unitName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view)
        // A missing extra gives 0L, which the check below catches along with an SKU that has no
        // product.
        skuId = intent.getLongExtra("sku_id", 0L)
        productId = SkuManager.getProductId(skuId)

        if (skuId == 0L || productId == 0L) {
            AppUtils.showStringResToast(R.string.product_not_found)
            finish()
            return
        }

        if (Permissions.isAccessRestricted(Permissions.viewProduct, productId)) {
            denyPermission()
        }
        // unitName must be set here because the first refreshDetails runs in onResume and the
        // section builders read it.
        unitName = Product.getUnit(productId)
        // Refreshes the repository's data for this SKU before any totals are read from it.
        InventoryRepository.refreshSku(productId, skuId)

        titleText = getString(R.string.product_info)
        fabTextRes = R.string.ic_lin_edit

        lytAll = findViewById<LinearLayout>(R.id.lytAll)

        // The listeners below read fields through this reference when they fire, so they get the
        // values set by the latest refreshDetails rather than copies made now.
        val sku = this
        findViewById<View>(R.id.txtRight).setOnClickListener {
            // Position 0 is passed because this screen has no list adapter; confirmDelete takes
            // its finish() branch here.
            showBottomSheet(activityRef, 0, sku.productId, sku.skuId, sku.fallbackImageId)
        }

        bottomView.cardView.setOnClickListener { startActivity(
            Intent(activityRef, ActivityAddOrEditSKU::class.java)
            .putExtra("sku_id", skuId)) }

        // The swipe spinner stops at once and the wait animation is shown instead. The details are
        // rebuilt straight away from local data, then again if the sync callback reports success.
        swipeLayout.setOnRefreshListener {
            swipeLayout.isRefreshing = false
            sku.showWaitAnimated()
            G.sync.startSync(sku) {
                            sku.hideWaitAnimated()
                            if (it)
                                sku.refreshDetails()
            }
            sku.refreshDetails()
        }

    }

    /**
     * The rebuild runs on every resume, so changes saved in the edit screen appear on return
     * without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        refreshDetails()
        ImageLoader().loadImage(this, "sku_$skuId", img2, fallbackImageId)
    }

    /**
     * Rebuilds the whole body: it clears lytAll, then adds views in display order. These are the
     * stock title, the image, the basic fields, inventory, statistics, attributes, advanced info
     * and the record info. Moving a call moves its section on screen.
     */
    fun refreshDetails() {
        lytAll.removeAllViews()
        val sku = DbRecords.loadSku(skuId)
        // Updated before any image load below, so the loader gets the current updateTime.
        fallbackImageId = sku.updateTime

        val stock = InventoryRepository.getSkuTotal(skuId)
        // The stock total goes into the bottom title only when the user may see inventory;
        // otherwise the title is left unchanged.
        if (!Permissions.isAccessRestricted(Permissions.viewInventory, productId)) {
            showInventory(stock, this)
        }


        img = MyImageView(activityRef, lytAll, resText = R.string.ic_lin_box).img
        ImageLoader().loadImage(this, "sku_$skuId", img2, fallbackImageId)

        StatusTextView(activityRef, lytAll, sku.name, descText = getString(R.string.product_name))
        StatusTextView(activityRef, lytAll, sku.skuCode, descText = getString(R.string.product_code))
        StatusTextView(activityRef, lytAll, "${MoneyFormat.format2(sku.buyPrice)} ${G.currency}", descText = getString(R.string.buy_price))
        StatusTextView(activityRef, lytAll, "${MoneyFormat.format2(sku.sellPrice)} ${G.currency}", descText = getString(R.string.sell_price))

        addInventorySection()
        addStatisticsSection()

        val attributesLayout = ExpandableLayout(this, lytAll, mString = getString(R.string.attributes))
        // The attributes column is a JSON list of id pairs. A null parse result falls back to an
        // empty list, which leads to the "no variable selected" line below.
        val attributesId: ArrayList<SkuAttributeTable.IdPair> = GsonBuilder().create().fromJson(sku.attributes, AttributeListToken().type) ?: arrayListOf()
        for (token in attributesId) {
            // Each pair's key is looked up as an attribute name and its value as a value name,
            // giving one row per pair.
            val attribut = SkuAttributeTable.getAttributeName(token.key)
            val value = SkuValueTable.getValueName(token.value)
            StatusTextView(activityRef, attributesLayout.lytBody, value, descText = attribut)
        }
        if (attributesId.size == 0) {
            ViewFactory.createTextView(activityRef, attributesLayout.lytBody, getString(R.string.no_variable_selected), gravity = Gravity.CENTER)
        }

        val advancedInfoLayout = ExpandableLayout(this, lytAll, mString = getString(R.string.advanced_info))
        StatusTextView(activityRef, advancedInfoLayout.lytBody, sku.barCode, descText = getString(R.string.barcode))
        StatusTextView(activityRef, advancedInfoLayout.lytBody, sku.info, descText = getString(R.string.more_info))
        StatusTextView(activityRef, advancedInfoLayout.lytBody, sku.invoiceInfo, descText = getString(R.string.invoice_info))
        // A minimum inventory of zero or less shows an empty value instead of "0 <unit>".
        StatusTextView(activityRef, advancedInfoLayout.lytBody,
            if (sku.minInventory > 0) "${MoneyFormat.format2(sku.minInventory)} $unitName" else "",
            descText = getString(R.string.minimum_inventory))
        StatusTextView(activityRef, advancedInfoLayout.lytBody, "${MoneyFormat.format2(sku.minExpire)}", descText = getString(R.string.min_expire))

        Product.showRecordInfo(this, lytAll, "sku", skuId)

        // RTL layout is applied after all views exist, so it must stay after the last view is
        // added.
        AppUtils.applyRtlLayout(window.decorView as ViewGroup)
        swipeLayout.isRefreshing = false
    }

    /**
     * Adds the inventory table: total input and total output, one balance per store when
     * multi-store is on, then the overall balance. The whole table opens the SKU report when
     * tapped.
     */
    fun addInventorySection() {
        val activity = this
        // Returns before creating any view, so users without inventory access see no empty
        // section.
        if (Permissions.isAccessRestricted(Permissions.viewInventory, productId)) {
            return
        }
        val parentLayout = lytAll // your main layout container
        val inventoryLayout = ExpandableLayout(this, parentLayout, mString = getString(R.string.inventory), viewMode = true)
        val inventoryTable = TableLayout(this)
        inventoryLayout.lytBody.addView(inventoryTable)

        val allSummary = InventoryRepository.loadSkuInventory(skuId)
        ViewFactory.createTableRow(activity, inventoryTable, getString(R.string.all_input_amount), "${MoneyFormat.formatLocalized(allSummary.input)} $unitName")
        ViewFactory.createTableRow(activity, inventoryTable, getString(R.string.all_output_amount), "${MoneyFormat.formatLocalized(allSummary.output)} $unitName")
        if (PremiumManager.isMultiStore) {
            TextBanner(activity, inventoryTable, getString(R.string.inventory_desc), textColorArg = getColor3(R.color.textDark))
            for (summary in InventoryRepository.loadStoreInventories(0L, skuId)) {
                // Each store row also overwrites the bottom title; see addSummaryRow.
                addSummaryRow(activity, inventoryTable, summary.balance, StoreTable.getStoreName(summary.storeId))
            }
        }
        // Added last, so its text is the one left in txtTitleBottom after all store rows.
        addSummaryRow(activity, inventoryTable, allSummary.balance, getString(R.string.inventory_all))

        // The hint text forwards its click to the table, so tapping either one opens the same
        // report.
        ViewFactory.createTextView(activityRef, inventoryTable, "\n${AppUtils.wrapSmall(getString(R.string.for_view_report_click_me))}",
            gravity = Gravity.CENTER,
            listener1 = { inventoryTable.callOnClick() })
        inventoryTable.setOnClickListener { startActivity(Intent(activityRef, ActivityReport::class.java).putExtra("sku_id", skuId)) }
        // Runs after all rows are added so the stripe pattern covers every row.
        ViewFactory.applyStripedBackground(activityRef, inventoryTable, false)
    }

    /**
     * Statistics are shown only to admins who are not restricted from report data for this
     * product; both checks return before any view is created.
     */
    fun addStatisticsSection() {
        if (!Permissions.isAdmin) return
        if (Permissions.isAccessRestricted(Permissions.viewReportPart, productId)) return

        val activity = this
        val parentLayout = lytAll // your main layout container
        val statisticsLayout = ExpandableLayout(this, parentLayout, mString = getString(R.string.product_statistic))
        val inventoryTable = TableLayout(this)
        statisticsLayout.lytBody.addView(inventoryTable)


        val totalBuy = InOutTable.sumInputValue("sku", skuId)
        val totalSell = InOutTable.sumOutputValue("sku", skuId)

        val buyAvrage = Product.getAverageBuyPrice("sku", skuId)
        val sellAvrage = Product.getAverageSellPrice("sku", skuId)

        ViewFactory.createTableRow(activity, inventoryTable, getString(R.string.product_avrage_buy_price), "${MoneyFormat.formatLocalized(buyAvrage)} ${G.currency}")
        ViewFactory.createTableRow(activity, inventoryTable, getString(R.string.sell_price_avrage), "${MoneyFormat.formatLocalized(sellAvrage)} ${G.currency}")
        ViewFactory.createTableRow(activity, inventoryTable, getString(R.string.all_payes_to_buy), "${MoneyFormat.formatLocalized(totalBuy)} ${G.currency}")
        ViewFactory.createTableRow(activity, inventoryTable, getString(R.string.all_recived_from_sell), "${MoneyFormat.formatLocalized(totalSell)} ${G.currency}")
        // The benefit row starts as "..." and its txtDesc is replaced when Benefit calls back with
        // the result.
        val tbRow = ViewFactory.createTableRow(activity, inventoryTable, getString(R.string.all_benefits_from_sell), "...")
        Benefit().calculate("sku", skuId)
        { benfit ->
            if (benfit >= 0) {
                tbRow.findViewById<TextView>(R.id.txtDesc).text = Html.fromHtml("${MoneyFormat.formatLocalized(benfit)} ${G.currency}")
            } else
                tbRow.findViewById<TextView>(R.id.txtDesc).text = Html.fromHtml("${AppUtils.wrapRedFont("${MoneyFormat.formatLocalized(abs(benfit))} - ")} ${G.currency}")
        }



        ViewFactory.applyStripedBackground(activityRef, inventoryTable)


        // RTL is applied only to this section's layout, because refreshDetails applies it to the
        // whole window once all sections are built.
        AppUtils.applyRtlLayout(statisticsLayout)
    }

    companion object {
        /**
         * Builds the SKU action sheet from plain values so that any Activity can open it.
         * holderAdapterPosition is used only by the delete action.
         */
        fun showBottomSheet(
            activity: Activity,
            holderAdapterPosition: Int,
            productId: Long,
            skuId: Long,
            fallbackImageId: Long
        ) {
            val bottomSheet = com.rey.material.app.BottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val allItems = view.findViewById<LinearLayout>(R.id.lytAll)
            val img = view.findViewById<CircleImageView>(R.id.imgFab)
            (view.findViewById<View>(R.id.txtFab) as TextView).setText(activity.getText(R.string.ic_lin_box))
            // Clears any bitmap held by the layout before the async load, so no other image shows
            // while loading.
            img.setImageBitmap(null)
            ImageLoader().loadImage(activity, "sku_$skuId", img, fallbackImageId)

            AppUtils.addBottomSheetItem(activity, allItems, activity.getString(R.string.add_new_input), activity.getString(R.string.ic_lin_input)) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditInputOutput::class.java)
                    .putExtra("product_id", productId)
                    .putExtra("sku_id", skuId)
                    .putExtra("type", "input"))
                bottomSheet.dismiss()
            }
            AppUtils.addBottomSheetItem(activity, allItems, activity.getString(R.string.add_new_output),
                activity.getString(R.string.ic_lin_list)) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditInputOutput::class.java)
                    .putExtra("product_id", productId)
                    .putExtra("sku_id", skuId)
                    .putExtra("type", "output"))
                bottomSheet.dismiss()
            }
            AppUtils.addBottomSheetItem(activity, allItems, activity.getString(R.string.sku_report), activity.getString(R.string.ic_lin_list)) {
                activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("product_id", productId).putExtra("sku_id", skuId))
                bottomSheet.dismiss()
            }
            AppUtils.addBottomSheetItem(activity, allItems, activity.getString(R.string.edit_product), activity.getString(R.string.ic_lin_edit)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditSKU::class.java)
                    .putExtra("sku_id", skuId))
                bottomSheet.dismiss()
            }
            AppUtils.addBottomSheetItem(activity, allItems, activity.getString(R.string.delet_product_title), activity.getString(R.string.ic_lin_recycle)) {
                // Users without edit rights get a toast and the sheet stays open; otherwise the
                // confirmation opens and the sheet closes.
                if (Permissions.isAccessRestricted(Permissions.editProduct, productId)) {
                    AppUtils.showStringResToast(R.string.no_permission)
                    return@addBottomSheetItem
                } else {
                    confirmDelete(activity, holderAdapterPosition, skuId)
                    bottomSheet.dismiss()
                }
            }

            AppUtils.showBottomSheet(activity, bottomSheet, view)
        }

        /**
         * Asks before deleting. On accept, the SKU is flagged as removed through SkuManager and a
         * toast is shown. In a list screen the row is dropped from the adapter; on any other
         * screen the activity is closed.
         */
        fun confirmDelete(activity: Activity, holderAdapterPosition: Int, skuId: Long) {
            PopUps.showPopUpWithDefaults(activity,
                "${AppUtils.wrapRedFont(activity.getString(R.string.delet_product_title))} : ${SkuManager.getName(skuId)}",
                activity.getString(R.string.delet_product_desc),
                onCancel = {},
                onAccept = {
                    SkuManager.setSkuRemoved(skuId, true)
                    AppUtils.showStringResToast(R.string.product_removed)
                    if (activity is ActivitySKUList) {
                        activity.adapter.notifyItemRemoved(holderAdapterPosition)
                        activity.itemsToShow.remove(activity.itemsToShow.removeAt(holderAdapterPosition))
                    } else {
                        activity.finish()
                    }
                })
        }

        /**
         * A negative stock shows its absolute value under the "fractional" label; for example -4
         * shows "fractional : 4 <unit>", while 0 or more shows "inventory : <stock> <unit>".
         */
        private fun showInventory(stock: Double, activity: ActivityViewSKU) {
            if (stock >= 0) {
                activity.bottomView.bottomTitle = "${activity.getString(R.string.inventory)} : ${AppUtils.wrapBold(MoneyFormat.format2(stock))} ${activity.unitName}"
            } else {
                activity.bottomView.bottomTitle = "${activity.getString(R.string.fractional)} : ${AppUtils.wrapBold(MoneyFormat.format2(abs(stock)))} ${activity.unitName}"
            }
        }

        /**
         * Adds one balance row and also writes the same text into txtTitleBottom, so each call
         * overwrites the previous one and the last call's text stays.
         */
        private fun addSummaryRow(
            activity: ActivityViewSKU,
            inventoryTable: TableLayout,
            balance: Double,
            storeName: String
        ) {
            // formatUnsigned builds the amount text. A negative balance is marked only by the red
            // colour and the "fractional" suffix below.
            val balanceText = "${AppUtils.wrapBold(MoneyFormat.formatUnsigned(balance))} ${activity.unitName}"
            if (balance >= 0) {
                ViewFactory.createTableRow(activity, inventoryTable, storeName, balanceText)
                activity.findViewById<TextView>(R.id.txtTitleBottom).text = "$storeName: ${Html.fromHtml(balanceText)}"
            } else {
                ViewFactory.createTableRow(activity, inventoryTable, storeName, AppUtils.wrapRedFont("$balanceText ${activity.getString(R.string.fractional)}"))
                activity.findViewById<TextView>(R.id.txtTitleBottom).text = "$storeName: ${Html.fromHtml("$balanceText ${activity.getString(R.string.fractional)}")}"
            }
        }
    }
}

// Type token for parsing the SKU's attribute list from JSON
class AttributeListToken : TypeToken<ArrayList<SkuAttributeTable.IdPair>>() {}
