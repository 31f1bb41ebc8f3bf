/*
 * Shows one stored input or output record, read by id from the launching intent, as a vertical
 * list of rows, and lets the user edit it, delete it or open what it links to. onResume and the
 * pull-to-refresh handler both call load, which clears the layout, re-reads the record through
 * DbRecords and rebuilds every row from it. The companion object holds the bottom-sheet menu and
 * the delete flow, so that both this screen and ActivityReport can use them. Delete only marks the
 * record as removed, then either drops the report's list row or closes this screen.
 */
package ir.zallemex.supermarket.product.input_output

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.rey.material.app.BottomSheetDialog
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppUtils
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import kotlin.math.max

/**
 * The screen holds no copy of the record between loads; each load reads it again, so changes saved
 * by the edit screen show when this screen resumes.
 */
class ActivityViewInOut : ActivityRoot() {

    /**
     * Assigned in onCreate, and every row built by load goes inside it. onCreate runs before
     * onResume, so the lateinit is set before the first load.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Read from the "in_out_id" extra and defaults to 0 when the extra is missing. It is fixed for
     * the life of the screen and keys the record, the image name and the permission checks.
     */
    var inOutId: Long = 0
        private set
    /**
     * Copied from record.buySellId on each load; a value above 0 adds the attached-document row.
     */
    var docId: Long = 0
        private set
    /**
     * Copied from the record's update time and passed to ImageLoader as the version for the
     * "in_out_<id>" image.
     */
    private var imageVersion: Long = 0
    /**
     * Becomes true when the record's input quantity is above 0 and is never reset. It picks the
     * view permission, the titles, the finished selector, the price hiding and the expiry row.
     */
    private var isInput = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        inOutId = intent.getLongExtra("in_out_id", 0)
        setFabTextRes(R.string.ic_lin_edit)
        lytAll = findViewById(R.id.lytAll)

        // Tapping the bottom card opens the editor, and the right text opens the same bottom sheet
        // the report list uses, with position 0.
        bottomView.cardView.setOnClickListener { v: View -> startEdit(v) }
        bottomView.txtRight.setOnClickListener { v: View -> openBottomSheet(v) }
        swipeLayout.setOnRefreshListener { onRefresh() }
    }


    override fun onResume() {
        super.onResume()
        load()
    }

    private fun startEdit(v: View) {
        startActivity(
            Intent(activityRef, ActivityAddOrEditInputOutput::class.java)
                .putExtra("in_out_id", inOutId)
        )
    }

    private fun openBottomSheet(v: View) {
        // The adapter position is only read when the host is ActivityReport, so 0 is a placeholder
        // here.
        showBottomSheet(activityRef, inOutId, 0)
    }

    private fun onRefresh() {
        // The swipe spinner is stopped at once and the wait animation takes over while the sync
        // runs.
        swipeLayout.setRefreshing(false)
        showWaitAnimated()
        // The callback reloads only when the sync reports its tasks done, because a failed sync
        // brings no new data.
        G.sync.startSync(this@ActivityViewInOut) { tasksDone ->
            hideWaitAnimated()
            if (tasksDone) load()
        }
        // Also loads straight away, so local data is on screen while the sync is still running.
        load()
    }

    fun load() {
        // Cleared first so that repeated loads from onResume and refresh do not stack duplicate
        // rows.
        lytAll.removeAllViews()
        val record: DbRecords.InOut = DbRecords.getInOut(inOutId)

        docId = record.buySellId
        imageVersion = record.updateTime

        if (record.input > 0) isInput = true

        // A record fills either input or output, and the other side stays 0, so max picks the
        // filled side. For example, input 5 and output 0 give 5, which is shown as the quantity
        // and multiplied into the total.
        val mPrice = max(record.input, record.output)

        // The view permission depends on direction: viewInput for inputs and viewOutput for
        // outputs, both checked against this record id.
        if (isInput) {
            if (Permissions.isAccessRestricted(
                    Permissions.viewInput,
                    inOutId
                )
            ) denyPermission()
        } else {
            if (Permissions.isAccessRestricted(
                    Permissions.viewOutput,
                    inOutId
                )
            ) denyPermission()
        }

        img2 = MyImageView(activityRef, lytAll).img
        ImageLoader().loadImage(
            activityRef,
            "in_out_$inOutId",
            img2,
            imageVersion
        )

        // The "finished" selector is built only for product inputs. applySelection is called with
        // isWorkInvoked false so that showing the stored flag does not write it back.
        if (isInput
            && record.productId > 0
        ) {
            val selector = MySelector(
                activityRef, lytAll,
                descText = getString(R.string.is_input_finished)
            )
            // Item order matches the stored flag: index 0 is "no" (0) and index 1 is "yes" (1), so
            // isFinish can be passed straight to applySelection.
            selector.addItem("   " + getString(R.string.no) + "   ") {
                InOutTable.setFinish(
                    inOutId, 0
                )
            }
            selector.addItem("   " + getString(R.string.yes) + "   ") {
                InOutTable.setFinish(
                    inOutId, 1
                )
            }
            selector.applySelection(record.isFinish, isWorkInvoked = false)
        }

        // Each branch below assigns productUnit exactly once, which lets it be a val. The checks
        // run in order: product, then service, then invoice cost.
        val productUnit: String
        val productNameLoc =
            if (record.productId > 0) {
                val productName = Product.getName(record.productId)
                // An SKU name is appended to the product name, so product "Milk" with an SKU named
                // "1L" shows as "Milk 1L".
                val fullName = if (record.skuId > 0L) {
                    productName + " " + SkuManager.getName(record.skuId)
                } else {
                    productName
                }
                // When isSub is 1, the product's sub-unit name is used instead of its main unit;
                // both calls fall back to the "count" string.
                if (record.isSub
                    == 1
                ) {
                    productUnit = Product.getUnitSub(
                        record.productId,
                        getString(R.string.count)
                    )
                } else productUnit = Product.getUnit(
                    record.productId,
                    getString(R.string.count)
                )
                // Only the product and service branches set the title; the cost and empty branches
                // leave it as it was.
                setTitleText(
                    if (isInput) getString(R.string.products_input)
                    else getString(R.string.products_output)
                )
                fullName
            } else if (record.serviceId > 0) {
                val serviceName = ServiceTable.getServiceName(record.serviceId)
                productUnit =
                    ServiceTable.getUnitName(record.serviceId)
                setTitleText(
                    if (isInput) getString(R.string.service_input)
                    else getString(R.string.service_output)
                )
                serviceName
            } else if (record.invoiceCostId > 0) {
                val costName = InvoiceCostDb.getName(record.invoiceCostId)
                productUnit =
                    InvoiceCostDb.getUnitName(record.invoiceCostId)
                costName
            } else {
                // When no kind of id is set, the name and the unit stay empty.
                productUnit = ""
                ""
            }

        // Any record that is neither a product nor a service, including one with no ids at all, is
        // labelled with cost_name.
        val nameTitle =
            if (record.productId > 0) getString(R.string.product_name)
            else if (record.serviceId > 0) getString(R.string.service_name)
            else getString(R.string.cost_name)


        StatusTextView(
            activityRef, lytAll,
            productNameLoc, descText = nameTitle
        ) {
            // SKU is tested before product because an SKU record also carries a productId, and the
            // SKU view is the more specific one.
            if (record.skuId > 0L) {
                SkuManager.viewSku(
                    activityRef,
                    record.skuId
                )
            } else if (record.productId > 0) {
                Product.openViewProduct(
                    activityRef,
                    record.productId
                )
            } else if (record.serviceId > 0) {
                ServiceTable.openService(
                    activityRef,
                    record.serviceId
                )
            } else if (record.invoiceCostId > 0) {
                InvoiceCostDb.openDetails(activityRef, record.invoiceCostId)
            }
        }

        StatusTextView(
            activityRef,
            lytAll,
            MoneyFormat.format(mPrice), descText = productUnit
        )

        val countPriceText = StatusTextView(activityRef, lytAll, MoneyFormat.format(record.fee))
        // The label folds in the unit and the currency, so a unit "kg" gives a label like
        // price(per kg) (currency).
        countPriceText.descText1 =
            getString(R.string.price) + "(" + getString(R.string.per) + " " + productUnit + ") (" + G.currency + ")"


        // The two discount views are built without a parent and then placed side by side by
        // createPairRow.
        val offAmount = StatusTextView(
            activityRef, mString = MoneyFormat.format(
                record.off
            ), descText = getString(R.string.off_amount) + " (" + G.currency + ")"
        )
        val offPercent = StatusTextView(
            activityRef, mString = MoneyFormat.format(
                record.offPercent
            ), descText = getString(R.string.off_percent) + " (%)"
        )
        ViewFactory.createPairRow(activityRef, lytAll, offPercent, offAmount)
        // Percent discounts apply only to products, so services and costs keep only the amount
        // column.
        if (record.productId == 0L)
            offPercent.visibility = View.GONE

        // On inputs, the per-unit price row is hidden when the viewBuyPrice access level equals
        // Permissions.viewAccessLevel.
        if (isInput && Permissions.getAccessLevel(Permissions.viewBuyPrice) == Permissions.viewAccessLevel)
            countPriceText.visibility = View.GONE

        // A fixed service price is shown only for service outputs.
        if (record.serviceId > 0L && !isInput) {
            StatusTextView(
                activityRef, lytAll, MoneyFormat.format(
                    record.serviceFixPrice
                ), descText = getString(R.string.fix_price) + " " + G.currency
            )
        }

        // The store row is useful only when several stores exist, and tapping it opens that store.
        if (record.productId > 0
            && PremiumManager.isMultiStore()
        ) StatusTextView(
            activityRef,
            lytAll,
            StoreTable.getStoreName(record.storeId),
            descText = getString(R.string.store)
        ) { StoreTable.openStore(activityRef, record.storeId) }

        // Both link rows use the same text and differ only in which document they open: a buy/sell
        // document here, a return document below.
        if (docId > 0)
            StatusTextView(
                activityRef,
                lytAll,
                getString(R.string.input_atach_to_sell_doc),
                descText = getString(R.string.atached_doc),
                max_line = 2
            ) { BuySellRepository.openBuySellActivity(activityRef, docId) }

        if (record.backBuySellId > 0) {
            StatusTextView(
                activityRef,
                lytAll,
                getString(R.string.input_atach_to_sell_doc),
                descText = getString(R.string.atached_doc),
                max_line = 2
            ) { BackFromBuySell.openBackBuySell(activityRef, record.backBuySellId) }
        }

        StatusTextView(
            activityRef,
            lytAll,
            record.dateTime,
            descText = getString(R.string.input_date_time)
        )
        StatusTextView(
            activityRef,
            lytAll,
            record.info,
            descText = getString(R.string.more_info)
        )
        // The invoice note is skipped when empty, while the general info row always shows.
        if (record.invoiceInfo.isNotEmpty()) StatusTextView(
            activityRef,
            lytAll,
            record.invoiceInfo,
            descText = getString(R.string.invoice_info)
        )
        if (isInput) StatusTextView(
            activityRef,
            lytAll,
            record.expiryDate,
            descText = getString(R.string.expire_date)
        )
        // The total is quantity times record.price. For example, 5 × 2000 shows the sum as 10,000
        // in the currency, formatted by format2.
        findViewById<TextView>(R.id.txtTitleBottom).text =
            getString(R.string.sum4) + MoneyFormat.format2(mPrice * record.price) + " " + G.currency
        Product.showRecordInfo(this, lytAll, "in_out", inOutId)
        // Called last so the width pass sees every row added above.
        AppUtils.setTotalPercentMaxViewWidth(window.decorView as ViewGroup)
    }

    companion object {
        /**
         * The popup title and text are picked by direction, and OK runs the matching delete.
         */
        fun confirmDelete(activity: ActivityRoot, inOutId: Long, adapterPosition: Int) {
            val hasInput = InOutTable.hasInput(inOutId)

            if (hasInput) {
                PopUps.showPopUpWithDefaults(
                    activity,
                    activity.getString(R.string.delet_input_title),
                    activity.getString(R.string.delet_input_desc),
                    okClick = {
                        deleteInput(
                            inOutId, activity, adapterPosition
                        )
                    }
                )
            } else {
                PopUps.showPopUpWithDefaults(
                    activity,
                    activity.getString(R.string.delet_output_title),
                    activity.getString(R.string.delet_output_desc),
                    okClick = {
                        deleteOutput(inOutId, activity, adapterPosition)
                    }
                )
            }


        }

        private fun deleteInput(
            inOutId: Long,
            activity: ActivityRoot,
            adapterPosition: Int
        ) {
            // The record is only flagged as removed, not erased. deleteInput and deleteOutput
            // differ only in their toast.
            InOutTable.setRemoved(inOutId, true)
            AppUtils.showStringResToast(R.string.input_removed)
            removeItem(activity, adapterPosition)
        }

        private fun deleteOutput(
            inOutId: Long,
            activity: ActivityRoot,
            adapterPosition: Int
        ) {
            InOutTable.setRemoved(inOutId, true)
            AppUtils.showStringResToast(R.string.output_removed)
            removeItem(activity, adapterPosition)
        }

        /**
         * When the host is ActivityReport, the row is taken from selectedRows at the position.
         * That same row object is removed from allRows, and the adapter is notified before the
         * entry leaves selectedRows. The read must come before removeAt, or the wrong row would be
         * dropped. This screen simply closes, and any other host is left unchanged.
         */
        private fun removeItem(activity: ActivityRoot, adapterPosition: Int) {
            if (activity is ActivityReport) {
                activity.allRows.remove(activity.selectedRows[adapterPosition])
                activity.adapter.notifyItemRemoved(adapterPosition)
                activity.selectedRows.removeAt(adapterPosition)
            } else if (activity is ActivityViewInOut)
                activity.finish()
        }

        /**
         * hasInput is read once when the sheet opens and is reused by the remove option.
         */
        fun showBottomSheet(activity: ActivityRoot, inOutId: Long, adapterPosition: Int) {
            val hasInput = InOutTable.hasInput(inOutId)

            // The same update-time column that load uses, so the sheet's image gets the same cache
            // version as the screen's image.
            val imageVersion = InOutTable.readLong(
                "in_out", InOutTable.updateTimeColumn, inOutId
            )

            val bottomSheetDialog =
                BottomSheetDialog(activity)
            val bottomSheetView =
                activity.layoutInflater
                    .inflate(R.layout.empty_bottom_sheet, null)
            val bottomSheetContent =
                bottomSheetView.findViewById<LinearLayout>(R.id.lytAll)

            val fab =
                bottomSheetView.findViewById<CircleImageView>(R.id.imgFab)
            val fabText =
                bottomSheetView.findViewById<TextView>(R.id.txtFab)
            fabText.text =
                activity.getText(R.string.ic_lin_input)
            // Clears the fab's image before the asynchronous load sets the record's own picture.
            fab.setImageBitmap(null)
            ImageLoader().loadImage(
                activity.activityRef,
                "in_out_$inOutId",
                fab, imageVersion
            )

            // Each option is added to the content layout in order, so Edit appears above Remove.
            AppUtils.showBottomSheetOption(
                activity,
                bottomSheetContent, activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit)
            ) {
                activity.startActivity(
                    Intent(
                        activity.activityRef,
                        ActivityAddOrEditInputOutput::class.java
                    )
                        .putExtra(
                            "in_out_id",
                            inOutId
                        )
                )
                bottomSheetDialog.dismiss()
            }

            AppUtils.showBottomSheetOption(
                activity, bottomSheetContent,
                activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                // Removing requires the edit permission for the record's direction (editInput or
                // editOutput), checked per record.
                val restricted = if (hasInput) {
                    Permissions.isAccessRestricted(
                        Permissions.editInput,
                        inOutId
                    )
                } else {
                    Permissions.isAccessRestricted(
                        Permissions.editOutput,
                        inOutId
                    )
                }
                if (restricted) activity.denyPermission()
                else confirmDelete(activity, inOutId, adapterPosition)
                // The sheet is dismissed whether access was denied or the confirm popup was shown.
                bottomSheetDialog.dismiss()
            }
            // Shown only after both options are added, so the sheet opens complete.
            AppUtils.showBottomSheet(activity.activityRef, bottomSheetDialog, bottomSheetView)
        }
    }
}
