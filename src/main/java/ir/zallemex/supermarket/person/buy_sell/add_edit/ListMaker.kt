/*
 * Builds and runs the editable item list of a buy, sell or return invoice screen. It shows an
 * expandable section holding a drag-reorderable row list, a totals line and buttons that add
 * products, services, costs and free rows, or scan barcodes. Each row is backed by a
 * BuySellEditForm in productList. A removed row stays in productList flagged isDeleted, so row
 * view positions are mapped to list indices by skipping deleted entries. Each item kind has a
 * loadXInPopup editor, whose save action draws the row through the matching createOrEditXListRow.
 * Drawing a row recomputes the totals with updateTotals and tells the host through updateSum; the
 * dialog field lets only one editor be open at a time.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.adin.supermarket.R
import com.jmedeisis.draglinearlayout.DragLinearLayout
import inventory.InventoryRepository
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.StoreTable
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.DbRecords
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.barcodescanner.ZXingScannerView
import tools.custom_views.ActionButton
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker
import tools.custom_views.StatusTextView
import tools.custom_views.VerticalTextView
import tools.custom_views.ViewFactory
import tools.custom_views.flexbox.FlexboxLayout
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect
import java.util.Collections
import kotlin.jvm.internal.Ref

/**
 * All layout work happens at construction: mode sets the buy and back flags, the expandable
 * section is built inside wraper, and the action buttons are added to it. The updateSum lambda
 * belongs to the host screen and is called after row changes so the host can refresh its own
 * figures.
 */
class ListMaker(
    val activity: ActivityRoot, wraper: LinearLayout, mode: Int,
    updateSum: () -> Unit
) {
    /**
     * Host callback, kept so the row callbacks and popup actions that receive this ListMaker can
     * notify the host; only this class can replace it.
     */
    var updateSum: () -> Unit = updateSum
        private set
    /**
     * True for MODE_BUY and MODE_BUY_BACK. It selects the buy price columns and labels instead of
     * the sell ones, and new BuySellEditForm objects are built with it.
     */
    private var buyMode = false
    /**
     * True for both return modes. It hides the list menu, the new product, service, cost and new
     * row buttons, and the discount, expire and info fields in the product popup, and prices come
     * from the original in/out record.
     */
    var backMode = false
        private set
    /**
     * The currently created item popup. Each loadXInPopup method returns at once while this dialog
     * is showing, so a second tap cannot stack a second editor on top.
     */
    var dialog: Dialog? = null
        private set
    /**
     * Column names read by createRowFromItemId: "buy_price" and "buy_price_sub" in buy modes,
     * "sell_price" and "sell_price_sub" otherwise.
     */
    private var priceKey = ""
    private var priceSubKey = ""
    /**
     * Row data in display order. Rows removed on screen are kept here, flagged isDeleted and
     * isChanged, so code that saves the list can still see the removal. Drag swaps reorder this
     * list to match the views.
     */
    var productList = ArrayList<BuySellEditForm>()
    /**
     * Holds one view per live row, or the lone empty-hint TextView added by showEmptyHint when
     * there are none.
     */
    private var listLayout: DragLinearLayout
    /**
     * Totals line under the list, filled by updateTotals and hidden while no live rows exist.
     */
    private var sumText: TextView
    /**
     * Inline scanner used by consecutive scanning; set in setupScannerView and set back to null
     * when the panel is closed.
     */
    var scanner: ZXingScannerView? = null
        private set

    init {
        // MODE_SELL leaves both flags false. For example, mode 5 gives buyMode false and backMode
        // true, so a sell return shows sell prices with return behaviour.
        if (mode == MODE_BUY) buyMode = true
        if (mode == MODE_BUY_BACK) buyMode = true
        backMode = mode == MODE_BUY_BACK || mode == MODE_SELL_BACK
        priceKey = if (buyMode) "buy_price" else "sell_price"
        priceSubKey = if (buyMode) "buy_price_sub" else "sell_price_sub"
        val listBtn = activity.getString(R.string.product_or_service_list)
        val menuBtn = activity.getString(R.string.ic_lin_menu)

        // The trailing block builds the list menu as a bottom sheet with copy, paste and empty
        // actions. The copy and paste actions receive this ListMaker and the menu dialog so they
        // can reach the rows and close the menu.
        val buyList = ExpandableLayout(
            activity, wraper,
            mString = listBtn,
            viewMode = true,
            btn2String = menuBtn
        ) {
            val popupSort = activity.layoutInflater.inflate(R.layout.popup_sort_empty, null)
            val innerDialog: Dialog = PopUps.createDialog(activity, popupSort)
            // A dialog is shown only while the activity is alive; showing one on a finishing
            // activity can throw a window token error.
            if (!activity.isFinishing) {
                innerDialog.show()
            }
            val txtEmpty = popupSort.findViewById<TextView>(R.id.txtFab)
            txtEmpty.text = activity.getText(R.string.ic_lin_menu)
            val lytEmpty = popupSort.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.createBottomSheetItem(
                activity,
                lytEmpty,
                activity.getString(R.string.copy_list),
                activity.getString(R.string.ic_lin_copy),
                work = ListMakerCopyAction(this, innerDialog)
            )
            AppUtils.createBottomSheetItem(
                activity,
                lytEmpty,
                activity.getString(R.string.paste_list),
                activity.getString(R.string.ic_lin_paste),
                work = ListMakerPasteAction(this, innerDialog)
            )
            AppUtils.createBottomSheetItem(
                activity,
                lytEmpty,
                activity.getString(R.string.empty_list),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                // Emptying flags every row instead of clearing productList, so the deletions are
                // still recorded for the save. The views, hint, totals and host are then brought
                // in line.
                for (item in productList) {
                    item.isDeleted = true
                    item.isChanged = true
                }
                // Views are removed before showEmptyHint, so the hint is the only child left and
                // the createOrEdit methods recognise it later.
                listLayout.removeAllViews()
                showEmptyHint()
                updateTotals()
                this.updateSum()
                innerDialog.dismiss()
            }
            AppUtils.showBottomSheetView(popupSort as ViewGroup)
        }
        // Return screens edit only rows taken from earlier transactions, so the copy, paste and
        // empty menu is not offered.
        if (backMode) {
            buyList.btn2.visibility = View.GONE
        }
        // The list layout is inflated straight into the expandable body; listLayout and sumText
        // must be found here because later methods use them without checks.
        val root = activity.layoutInflater.inflate(R.layout.buy_list_maker, buyList.lytBody)
        listLayout = root.findViewById(R.id.lytProductList)
        sumText = root.findViewById(R.id.txtSum)
        val lytBtns = root.findViewById<FlexboxLayout>(R.id.lytBtns)
        ActionButton(
            activity, lytBtns, ActionButton.typeNormal,
            activity.getString(R.string.select_product), R.string.ic_lin_list
        ) {
            // The picker returns an id string with a "sku" or "product" prefix, which
            // loadProductInPopup parses to load a new row.
            ActivityProductSelect.start(activity) { productSkuId ->
                loadProductInPopup(activity, null, null, productSkuId)
            }
        }
        if (!backMode) {
            ActionButton(
                activity, lytBtns, ActionButton.typeNormal,
                activity.getString(R.string.new_product), R.string.ic_lin_add_product
            ) {
                Product.showAddProductPopUp(activity)
            }
        }
        if (backMode) {
            ActionButton(
                activity, lytBtns, ActionButton.typeNormal,
                activity.getString(R.string.select_from_transactions_list), R.string.ic_lin_list
            ) {
                // This button works only on the return screen, which supplies the person and
                // direction used to filter the transaction picker.
                if (activity is ActivityAddOrEditProductBack) {
                    val isBackFromSell = activity.isBackFromSell
                    // The larger of the buyer and seller ids is sent; when one of them is 0 the
                    // other one is used, for example buyerId 0 and sellerId 17 give 17.
                    val personId = maxOf(activity.buyerId, activity.sellerId)
                    val param =
                        Intent().putExtra("person_id", personId).putExtra("isBackFromSell", isBackFromSell)
                    // The chosen in/out record id is handed on as a one-element list, the shape
                    // ListMakerIdCallback accepts.
                    ActivityProductSelect.start(activity, 0L, intent = param) { inOutId ->
                        ListMakerIdCallback(this)(arrayListOf(inOutId))
                    }
                }
            }
        }
        ActionButton(
            activity, lytBtns, ActionButton.typeNormal,
            activity.getString(R.string.scan_barcode), R.string.ic_lin_list
        ) {
            // the scanner is opened now only if the permission is already granted
            if (AppUtils.checkCameraPermission(activity, ListMakerScanAction(this))) {
                // With the camera permission already granted the scan type prompt opens at once;
                // otherwise ListMakerScanAction is what checkCameraPermission receives to continue
                // after the permission prompt.
                openScanerPopup()
            }
        }
        // Services, costs and free rows can be added only outside return mode, because a return
        // reuses existing transactions.
        if (!backMode) {
            ActionButton(
                activity, lytBtns, ActionButton.typeNormal,
                activity.getString(R.string.services), R.string.ic_lin_add_product
            ) {
                ActivitySelectList.start(activity, "service", work = ListMakerServiceAction(this))
            }
        }
        if (!backMode) {
            ActionButton(
                activity, lytBtns, ActionButton.typeNormal,
                activity.getString(R.string.cost), R.string.ic_lin_add_product
            ) {
                ActivitySelectList.start(activity, "invoice_cost", work = ListMakerCostAction(this))
            }
        }
        if (!backMode) {
            ActionButton(
                activity, lytBtns, ActionButton.typeNormal,
                activity.getString(R.string.new_row), R.string.ic_lin_add_product
            ) {
                loadYehoiInPopup(activity, null, null)
            }
        }
        // The list starts with no live rows, so the hint is shown until the first row is drawn.
        showEmptyHint()
    }

    /**
     * Unit price after discount plus tax. For example, price 1000 with offPercent 10 gives
     * discount 100; tax 9 gives (1000 - 100) * 9 / 100 = 81, so the result is 1000 - 100 + 81 =
     * 981.
     */
    fun getRowPriceAfterDiscount(struct: BuySellEditForm): Double {
        val discount = getRowDiscount(struct)
        val tax = getRowTax(struct)
        return AppUtils.sumDoubles(struct.price, -discount, tax)
    }

    /**
     * A positive offPercent replaces the fixed off amount. For example, off 50 and offPercent 0
     * give 50, while offPercent 20 on price 200 gives 40 whatever off holds.
     */
    fun getRowDiscount(struct: BuySellEditForm): Double {
        var discount: Double = struct.off
        if (struct.offPercent > 0) {
            discount = struct.price * struct.offPercent / 100
        }
        return discount
    }

    /**
     * Tax is a percent of the price after discount, and it is 0 unless struct.tax is above zero.
     * For example, price 500, discount 100 and tax 10 give 40.
     */
    fun getRowTax(struct: BuySellEditForm): Double {
        var tax = 0.0
        if (struct.tax > 0) {
            tax = AppUtils.sumDoubles(
                struct.price,
                -getRowDiscount(struct)
            ) * struct.tax / 100
        }
        return tax
    }

    /**
     * Returns the last child whose tag, turned into a string, equals item_id, for example "sku12"
     * or "product7" as set by the product and free-row drawers. Rows without a tag compare as
     * "null".
     */
    fun findRowByItemId(item_id: String): View? {
        // The loop starts at index childCount, for which getChildAt yields null, so the null check
        // skips that step and the scan runs from the last real child back to 0.
        for (i in listLayout.childCount downTo 0) {
            if (listLayout.getChildAt(i) != null && item_id == "" + listLayout.getChildAt(i).tag) {
                return listLayout.getChildAt(i)
            }
        }
        return null
    }

    /**
     * Row sum for invoice cost rows: (price - off) * count, with the fixed off only. For example,
     * price 500, off 50 and count 2 show 900. The totals are refreshed, but the host is not
     * notified here.
     */
    fun setRowSumText(
        struct: BuySellEditForm,
        txtSum: TextView,
        activity: Activity
    ) {
        val total = AppUtils.sumDoubles(struct.price, -struct.off) * struct.count
        txtSum.text = Html.fromHtml(
            activity.getString(R.string.row_sum) + ": " + MoneyFormat.format(total) + " "
                    + G.currency()
        )
        updateTotals()
    }

    /**
     * Recomputes the totals line from productList alone, skipping deleted rows. sum adds the price
     * after discount and tax times count, offs adds the discount times count, and count adds the
     * counts.
     */
    fun updateTotals() {
        var sum = 0.0
        var offs = 0.0
        var count = 0.0
        for (struct in productList) {
            if (struct.isDeleted) continue
            sum = AppUtils.sumDoubles(sum, getRowPriceAfterDiscount(struct) * struct.count)
            offs = AppUtils.sumDoubles(offs, getRowDiscount(struct) * struct.count)
            count = AppUtils.sumDoubles(count, struct.count)
        }
        // Example: rows of price 100 count 2, and price 50 off 10 count 1, give count 3, offs 10
        // and sum 200 + 40 = 240; with no live rows the line is cleared and hidden.
        val notEmptyRows = productList.filter { !it.isDeleted }

        if (notEmptyRows.isEmpty()) {
            sumText.text = ""
            sumText.visibility = View.GONE
        } else {
            sumText.visibility = View.VISIBLE
            // Strings are taken from ActivityRoot.getCurrentActivity() here rather than from the
            // activity field.
            sumText.text = Html.fromHtml(
                ActivityRoot.getCurrentActivity().getString(R.string.count)
                        + " : " + MoneyFormat.format(count)
                        + " " + ActivityRoot.getCurrentActivity().getString(R.string.unit)
                        + "<br>"
                        + ActivityRoot.getCurrentActivity().getString(R.string.row_offs)
                        + " : " + MoneyFormat.format(offs) + " "
                        + G.currency() + "<br>"
                        + ActivityRoot.getCurrentActivity().getString(R.string.sum)
                        + " : " + MoneyFormat.format(sum) + " "
                        + G.currency()
            )
        }
    }

    /**
     * Adds the hint only when no live rows remain. Each createOrEdit method clears it by treating
     * a lone TextView child as the hint.
     */
    fun showEmptyHint() {
        val notEmptyRows = productList.filter { !it.isDeleted }
        if (notEmptyRows.isEmpty()) {
            ViewFactory.createTextView(
                activity,
                listLayout,
                activity.getString(R.string.product_or_service_not_inserted),
                gravity = Gravity.CENTER
            )
        }
    }

    /**
     * Draws an invoice cost row or redraws the given old one. Its text lines are rebuilt from
     * struct each time, the number picker is wired to change the count, and a new row is added to
     * the drag list with txtRow as its handle.
     */
    fun createOrEditInvoiceCostListRow(
        activity: Activity, oldRowView: View?, struct: BuySellEditForm
    ): View {
        // A single TextView child can only be the empty hint from showEmptyHint, and it must go
        // before the first real row is added.
        if (listLayout.childCount == 1 && listLayout.getChildAt(0) is TextView) {
            listLayout.removeAllViews()
        }
        // Passing the old row view redraws it in place, keeping its position and drag
        // registration; otherwise a fresh row layout is inflated.
        val rowView: View = oldRowView
            ?: activity.layoutInflater.inflate(R.layout.product_buy_list_single, null)
        val lytItems = rowView.findViewById<LinearLayout>(R.id.lytItems)
        lytItems.removeAllViews()
        val unitMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)

        lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = AppUtils.toPersianDigits(struct.name),
            )
        )
        lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.cost_price) + ": " + MoneyFormat.format(struct.price) + " "
                        + G.currency(),
            )
        )
        if (struct.off > 0) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.off) + ": " + MoneyFormat.format(struct.off) + " "
                        + G.currency(),
            )
        )
        if (struct.invoiceInfo.isNotEmpty()) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = struct.invoiceInfo,
            )
        )
        val txtSum = ViewFactory.createTextView(
            activity, mString = ""
        )
        lytItems.addView(txtSum)
        val btnPicker = rowView.findViewById<MyNumberPicker>(R.id.numberPicker)
        // The up and down callbacks get the struct and this row's sum label, so a tap can change
        // struct.count and refresh only this row's text and the totals.
        btnPicker.setUpWork1(InvoiceCostRowCallbackOne(struct, txtSum, activity, this))
        btnPicker.setDownWork1(InvoiceCostRowCallbackTwo(struct, txtSum, activity, this))
        btnPicker.number = struct.count
        btnPicker.extra = struct.unit
        setRowSumText(struct, txtSum, activity)
        ViewFactory.applyStripedBackground(activity, lytItems)

        lytItems.setOnClickListener {
            loadInvoiceCostInPopup(activity, rowView, struct, 0L)
        }
        // Only new rows are registered with the drag layout; an edited row is already a child, and
        // adding it again would place it twice.
        if (oldRowView == null) {
            val txtRow = rowView.findViewById<TextView>(R.id.txtRow)
            listLayout.addDragView(rowView, txtRow)
        }
        // Renumbers the rows and resets the swap listener now that the child list may have
        // changed.
        refreshRows()
        AppUtils.showBottomSheetView(rowView as ViewGroup)
        updateSum()
        // Removal asks for confirmation first; on yes the view is removed and the struct is
        // flagged, not taken out of productList, then numbering, hint, totals and host are
        // updated. Returning false leaves the long press unconsumed.
        lytItems.setOnLongClickListener {
            PopUps.showPopUp(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.do_you_want_remove),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                yesCallback = {
                    listLayout.removeView(rowView)
                    struct.isDeleted = true
                    struct.isChanged = true
                    refreshRows()
                    showEmptyHint()
                    updateTotals()
                    updateSum()
                })
            false
        }
        return rowView
    }

    /**
     * Runs on the UI thread because it touches views, and it may be reached from scanner or picker
     * callbacks. Each call replaces the previous swap listener.
     */
    fun refreshRows() {
        activity.runOnUiThread {
            // A drag swap must swap the backing entries too, or the drag position to productList
            // mapping used by onBarcodeResult would point at the wrong struct. Positions are
            // turned into list indices with listIndexOfView so deleted entries are skipped.
            listLayout.setOnViewSwapListener { firstView, firstPosition, secondView, secondPosition ->
                Collections.swap(productList, listIndexOfView(firstPosition), listIndexOfView(secondPosition))
                // Labels are crossed over: the second view now sits at firstPosition, so it shows
                // firstPosition + 1, and the first view shows secondPosition + 1.
                secondView.findViewById<VerticalTextView>(R.id.txtRow)
                    .updateText(activity.getString(R.string.row) + " " + (firstPosition + 1))
                firstView.findViewById<VerticalTextView>(R.id.txtRow)
                    .updateText(activity.getString(R.string.row) + " " + (secondPosition + 1))
                firstView.invalidate()
            }
            // Labels every child "row N" counting from 1; children with no txtRow view, such as
            // the empty hint, are skipped.
            for (i in 0 until listLayout.childCount) {
                val vtv: TextView? =
                    listLayout.getChildAt(i).findViewById<VerticalTextView>(R.id.txtRow)
                if (vtv != null) {
                    vtv.text = activity.getString(R.string.row) + " " + (i + 1)
                    vtv.invalidate()
                }
            }
        }
    }

    /**
     * Turns a view position into a productList index by counting only non-deleted entries.
     */
    private fun listIndexOfView(viewPosition: Int): Int {
        var seen = -1
        for (i in productList.indices) {
            // Example: productList [A deleted, B, C] and viewPosition 1: B raises seen to 0, C
            // raises it to 1, so index 2 is returned.
            if (!productList[i].isDeleted && ++seen == viewPosition) return i
        }
        // When fewer live rows exist than the position asks for, the position itself is returned
        // unchanged.
        return viewPosition
    }

    /**
     * Draws or redraws a product or sku row: name, price labelled for the mode, then discount, tax
     * and info lines only when present, then the sum line and number picker. The row is tagged so
     * that barcode scans can find it.
     */
    fun createOrEditProductListRow(
        activity: ActivityRoot, oldProductLayout: View?,
        struct: BuySellEditForm
    ): View {

        if (listLayout.childCount == 1 && listLayout.getChildAt(0) is TextView) { //fix the empty hint
            listLayout.removeAllViews()
        }

        val rowView: View = oldProductLayout
            ?: activity.layoutInflater.inflate(R.layout.product_buy_list_single, null)

        val lytItems =
            rowView.findViewById<LinearLayout>(R.id.lytItems)

        lytItems.removeAllViews()

        val unitMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)
        lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = AppUtils.toPersianDigits(struct.name),
            )
        )

        // Back mode is tested first, so a buy return shows the return price label, and that label
        // has no currency suffix.
        if (backMode) {
            lytItems.addView(
                ViewFactory.createTextView(
                    activity,
                    mString = activity.getString(R.string.back_price) + ": " + MoneyFormat.format(
                        struct.price
                    ),
                )
            )
        } else if (buyMode) {
            lytItems.addView(
                ViewFactory.createTextView(
                    activity,
                    mString = activity.getString(R.string.buy_price) + ": " + MoneyFormat.format(
                        struct.price
                    ) + " "
                            + G.currency(),
                )
            )
        } else {
            lytItems.addView(
                ViewFactory.createTextView(
                    activity,
                    mString = activity.getString(R.string.sell_price) + ": " + MoneyFormat.format(
                        struct.price
                    ) + " "
                            + G.currency(),
                )
            )
        }
        // Discount, tax and unit price are computed once from the struct when the row is drawn.
        // The picker callbacks keep this unitPrice, so a changed price reaches them only by
        // redrawing the row.
        val discount = getRowDiscount(struct)
        val tax = getRowTax(struct)
        val unitPrice = getRowPriceAfterDiscount(struct)

        if (discount > 0) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.off) + ": " + MoneyFormat.format(discount) + " "
                        + G.currency(),
            )
        )
        if (tax > 0) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.tax2) + ": " + MoneyFormat.format(tax) + " "
                        + G.currency(),
            )
        )
        if (struct.invoiceInfo.isNotEmpty()) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = struct.invoiceInfo,
            )
        )
        val txtSum = ViewFactory.createTextView(
            activity,
            mString = "",
        )
        lytItems.addView(txtSum)
        val btnPicker = rowView.findViewById<MyNumberPicker>(R.id.numberPicker)
        btnPicker.setUpWork1(ProductRowCallbackOne(struct, unitPrice, txtSum, activity, this))
        btnPicker.setDownWork1(ProductRowCallbackTwo(struct, unitPrice, txtSum, activity, this))
        btnPicker.number = struct.count
        // The picker shows the unit the row is counted in, the sub unit name when isSubUnit is
        // set.
        if (struct.isSubUnit) btnPicker.extra = struct.subUnit
        else btnPicker.extra = struct.unit
        // Sets this row's sum and refreshes the totals and the host, so a redraw after a popup
        // save updates every figure.
        setRowSumAndNotify(unitPrice, struct, txtSum, activity)
        ViewFactory.applyStripedBackground(activity, lytItems)

        lytItems.setOnClickListener {
            // The empty id string matches neither prefix in loadProductInPopup, so an existing row
            // keeps its own ids and values and no database read happens.
            loadProductInPopup(activity, rowView, struct, "")
        }
        // Only a newly inflated row is added, with txtRow as the drag handle.
        if (oldProductLayout == null) {
            val txtRow =
                rowView.findViewById<View>(R.id.txtRow)
            listLayout.addDragView(rowView, txtRow)
        }

        lytItems.setOnLongClickListener {
            PopUps.showPopUp(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.do_you_want_remove),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                yesCallback = {
                    listLayout.removeView(rowView)
                    struct.isDeleted = true
                    struct.isChanged = true
                    updateSum()
                    updateTotals()
                    showEmptyHint()
                    refreshRows()
                })
            false
        }
        // Tags use the same "sku" or "product" prefix form as the ids from the product picker and
        // from onBarcodeResult, which findRowByItemId compares against.
        if (struct.skuId > 0L) {
            rowView.tag = "sku" + struct.skuId
        } else {
            rowView.tag = "product" + struct.productId
        }
        refreshRows()
        AppUtils.showBottomSheetView(rowView as ViewGroup)
        return rowView
    }

    /**
     * Draws or redraws a service row: name, price, fixed off, tax and info, with the count picker
     * and row sum. Service rows get no tag, so barcode lookups never find them.
     */
    fun createOrEditServiceListRow(
        activity: ActivityRoot, oldRowView: View?,
        struct: BuySellEditForm
    ): View {
        if (listLayout.childCount == 1 && listLayout.getChildAt(0) is TextView) {
            listLayout.removeAllViews()
        }
        val rowView: View = oldRowView
            ?: activity.layoutInflater.inflate(R.layout.product_buy_list_single, null)

        val unitMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)
        val lytItems =
            rowView.findViewById<LinearLayout>(R.id.lytItems)
        lytItems.removeAllViews()

        lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = AppUtils.toPersianDigits(struct.name),
            )
        )

        lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.price) + ": " + MoneyFormat.format(
                    struct.price
                ) + " "
                        + G.currency(),
            )
        )

        // The off line shows the fixed struct.off, while tax and unit price go through the shared
        // row helpers.
        val discount = struct.off
        val tax = getRowTax(struct)
        val unitPrice = getRowPriceAfterDiscount(struct)
        if (discount > 0) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.off) + ": " + MoneyFormat.format(struct.off) + " "
                        + G.currency(),
            )
        )
        if (tax > 0) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.tax2) + ": " + MoneyFormat.format(tax) + " "
                        + G.currency(),
            )
        )
        if (struct.invoiceInfo.length > 0) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = struct.invoiceInfo,
            )
        )
        val txtSum = ViewFactory.createTextView(
            activity,
            mString = "",
        )
        lytItems.addView(txtSum)
        val btnPicker = rowView.findViewById<MyNumberPicker>(R.id.numberPicker)
        // Service callbacks take the ListMaker second, unlike the product and free-row callbacks.
        btnPicker.setUpWork1(ServiceRowCallbackOne(struct, this, unitPrice, txtSum, activity))
        btnPicker.setDownWork1(ServiceRowCallbackTwo(struct, this, unitPrice, txtSum, activity))
        btnPicker.number = struct.count
        btnPicker.extra = struct.unit
        setServiceRowSum(unitPrice, struct, txtSum, activity)
        ViewFactory.applyStripedBackground(activity, lytItems)
        lytItems.setOnClickListener {
            // Reopening passes the struct, so the popup edits it in place and does not reload the
            // service record.
            loadServiceInPopup(activity, rowView, struct, struct.serviceId)
        }
        // New rows only; a redrawn row keeps its place in the drag layout.
        if (oldRowView == null) {
            val txtRow = rowView.findViewById<TextView>(R.id.txtRow)
            listLayout.addDragView(rowView, txtRow)
        }
        refreshRows()
        AppUtils.showBottomSheetView(rowView as ViewGroup)
        updateSum()
        lytItems.setOnLongClickListener {
            PopUps.showPopUp(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.do_you_want_remove),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                yesCallback = { removeServiceRow(struct, rowView) }
            )
            false
        }
        return rowView
    }

    /**
     * Long-press removal for service rows: the view goes, the struct is flagged deleted and
     * changed, and numbering, hint, host and totals follow in that order.
     */
    private fun removeServiceRow(
        struct: BuySellEditForm,
        rowView: View,
    ) {
        listLayout.removeView(rowView)
        struct.isDeleted = true
        struct.isChanged = true
        refreshRows()
        showEmptyHint()
        updateSum()
        updateTotals()
    }

    /**
     * Draws or redraws a free row typed in by hand: name, buy or sell price, discount and info,
     * with no tax line. It is tagged with the same sku or product scheme as product rows.
     */
    fun createOrEditYehoiListRow(
        activity: ActivityRoot, oldRowView: View?,
        struct: BuySellEditForm
    ): View {

        if (listLayout.childCount == 1 && listLayout.getChildAt(0) is TextView) {
            listLayout.removeAllViews()
        }
        val rowView: View = oldRowView
            ?: activity.layoutInflater.inflate(R.layout.product_buy_list_single, null)
        val lytItems =
            rowView.findViewById<LinearLayout>(R.id.lytItems)
        lytItems.removeAllViews()

        val unitMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)
        lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = AppUtils.toPersianDigits(struct.name)
            )
        )
        // Only buyMode picks the label here; back mode has no separate price label for these rows.
        if (buyMode) {
            lytItems.addView(
                ViewFactory.createTextView(
                    activity,
                    mString = activity.getString(R.string.buy_price) + ": " + MoneyFormat.format(
                        struct.price
                    ) + " "
                            + G.currency(),
                )
            )
        } else {
            lytItems.addView(
                ViewFactory.createTextView(
                    activity,
                    mString = activity.getString(R.string.sell_price) + ": " + MoneyFormat.format(
                        struct.price
                    ) + " "
                            + G.currency(),
                )
            )
        }
        val discount = getRowDiscount(struct)
        val unitPrice = getRowPriceAfterDiscount(struct)
        if (discount > 0) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = activity.getString(R.string.off) + ": " + MoneyFormat.format(discount) + " "
                        + G.currency(),
            )
        )

        if (struct.invoiceInfo.isNotEmpty()) lytItems.addView(
            ViewFactory.createTextView(
                activity,
                mString = struct.invoiceInfo,
            )
        )
        val txtSum = ViewFactory.createTextView(
            activity, mString = ""
        )
        lytItems.addView(txtSum)
        val btnPicker =
            rowView.findViewById<MyNumberPicker>(R.id.numberPicker)
        // As with product rows, the callbacks keep the unitPrice computed at draw time.
        btnPicker.setUpWork1(YehoiRowCallbackOne(struct, unitPrice, txtSum, activity, this))
        btnPicker.setDownWork1(YehoiRowCallbackTwo(struct, unitPrice, txtSum, activity, this))
        btnPicker.number = struct.count
        btnPicker.extra = struct.unit
        setCustomItemRowSum(unitPrice, struct, txtSum, activity)
        ViewFactory.applyStripedBackground(activity, lytItems)

        lytItems.setOnClickListener {
            loadYehoiInPopup(activity, rowView, struct)
        }

        if (oldRowView == null) {
            val txtRow = rowView.findViewById<View>(R.id.txtRow)
            listLayout.addDragView(rowView, txtRow)
        }
        lytItems.setOnLongClickListener {
            PopUps.showPopUp(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.do_you_want_remove),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                yesCallback = {
                    listLayout.removeView(rowView)
                    struct.isDeleted = true
                    struct.isChanged = true
                    updateSum()
                    updateTotals()
                    showEmptyHint()
                    refreshRows()
                })
            false
        }
        // The tag is built from whatever skuId and productId the struct holds, in the same form
        // findRowByItemId compares.
        if (struct.skuId > 0L) {
            rowView.tag = "sku" + struct.skuId
        } else {
            rowView.tag = "product" + struct.productId
        }
        refreshRows()
        AppUtils.showBottomSheetView(rowView as ViewGroup)
        return rowView
    }

    /**
     * Clears the list and draws every live row again in productList order, so view positions line
     * up with live entries again.
     */
    fun rebuildRows() {
        listLayout.removeAllViews()
        for (struct in productList) {
            if (struct.isDeleted) continue
            // The kind is picked by the first positive id in the order product, service, invoice
            // cost; for example productId 0 and serviceId 3 give a service row.
            if (struct.productId > 0L) {
                createOrEditProductListRow(activity, null, struct)
                continue
            }
            if (struct.serviceId > 0L) {
                createOrEditServiceListRow(activity, null, struct)
                continue
            }
            if (struct.invoiceCostId > 0L) {
                createOrEditInvoiceCostListRow(activity, null, struct)
                continue
            }
            // Rows with none of those ids are drawn as free rows.
            createOrEditYehoiListRow(activity, null, struct)
        }
        showEmptyHint()
    }

    /**
     * Shows (unitPrice * count) for a service row and refreshes the totals; the host is notified
     * by createOrEditServiceListRow right after.
     */
    fun setServiceRowSum(
        unitPrice: Double,
        struct: BuySellEditForm,
        txtSum: TextView,
        activity: ActivityRoot
    ) {
        val rowSum = unitPrice * struct.count
        txtSum.text = Html.fromHtml(
            activity.getString(R.string.row_sum) + ": " + MoneyFormat.format(rowSum) + " "
                    + G.currency()
        )
        updateTotals()
    }

    /**
     * Shows the free-row sum and refreshes both the totals and the host. For example, unitPrice
     * 120 and count 4 show 480.
     */
    fun setCustomItemRowSum(
        unitPrice: Double, struct: BuySellEditForm,
        txtSum: TextView, activity: ActivityRoot
    ) {
        val rowSum = unitPrice * struct.count
        txtSum.text = Html.fromHtml(
            activity.getString(R.string.row_sum) + ": " + MoneyFormat.format(rowSum) + " "
                    + G.currency()
        )
        updateTotals()
        updateSum()
    }

    /**
     * Same as setCustomItemRowSum for product rows: unitPrice 981 and count 3 show 2943, then the
     * totals and the host are refreshed.
     */
    fun setRowSumAndNotify(
        unitPrice: Double, struct: BuySellEditForm,
        txtSum: TextView, activity: ActivityRoot
    ) {
        val rowSum = unitPrice * struct.count
        txtSum.text = Html.fromHtml(
            activity.getString(R.string.row_sum) + ": " + MoneyFormat.format(rowSum) + " "
                    + G.currency()
        )
        updateTotals()
        updateSum()
    }

    /**
     * Opens the product editor for a new row (struct null) or an existing one. product_sku_id
     * carries a "sku" or "product" prefix, and a positive accountId replaces it with the item of
     * that in/out record. A new row is filled from the database and the inputs are built. The save
     * action gets the form and draws or redraws the row.
     */
    fun loadProductInPopup(
        activity: ActivityRoot,
        oldProductLayout: View?,
        struct: BuySellEditForm?,
        product_sku_id: String,
        accountId: Long = 0
    ) {
        var productId = product_sku_id
        // Only one item popup may be open at a time; a repeat tap while it shows does nothing.
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        val popupSort = activity.layoutInflater.inflate(R.layout.popup_sort_empty, null)
        // The dialog is stored in the field so the other loaders can see that an editor is already
        // open.
        dialog = PopUps.createDialog(activity, popupSort)
        val lytEmpty = popupSort.findViewById<LinearLayout>(R.id.lytAll)
        val txtEmpty = popupSort.findViewById<TextView>(R.id.txtFab)
        txtEmpty.text = activity.getText(R.string.ic_lin_box)
        if (!activity.isFinishing) {
            dialog!!.show()
        }

        var isAdd = false
        val temp: BuySellEditForm
        // A null struct means adding: a blank form is made and isAdd makes it be filled from the
        // database and gets the default store.
        if (struct == null) {
            temp = BuySellEditForm(buyMode)
            isAdd = true
        } else {
            temp = struct
        }
        // Tax can be offered only when the host sells with tax on. The pre-invoice screen's
        // checkbox takes precedence, and other hosts offer no tax.
        val isSellerTax =
            if (activity is ActivityAddOrEditBuySell && !activity.isBuy) activity.chkHaveTax.isChecked else false
        // Example: on ActivityAddOrEditBuySell with isBuy false and its tax box checked, haveTax
        // is true; the row checkbox still appears only if the product itself has a tax.
        val haveTax =
            if (activity is ActivityPreInvoiceMaker) activity.chkHaveTax.isChecked else isSellerTax

        val tableInOut: DbRecords.InOut?
        if (accountId > 0) {
            // For a return picked from a transaction, the in/out record decides whether the item
            // is a sku or a plain product, and its price is reused below.
            tableInOut = DbRecords.getInOut(accountId)
            productId = if (tableInOut.skuId > 0) {
                "sku" + tableInOut.skuId
            } else {
                "product" + tableInOut.productId
            }
        } else {
            tableInOut = null
        }

        // The prefix is stripped to get the id, for example "sku42" gives skuId 42. The database
        // is read only when adding; an edit keeps the struct's values.
        if (productId.startsWith("sku")) {
            temp.skuId = CursorJsonExtensions.toLong(productId.replace("sku", ""))
            if (isAdd) {
                // The id is a Long by now, so the concatenated query holds only a number.
                val productCursor = G.database().rawQuery(
                    "SELECT * FROM sku WHERE sku_id = " + temp.skuId + " LIMIT 1",
                    null
                )
                if (productCursor.moveToFirst()) {
                    temp.productId = CursorJsonExtensions.getLong(productCursor, "product_id")
                    temp.productId = temp.productId
                    // A sku row is named after its product followed by the sku name, and its price
                    // comes from the sku's buy or sell column.
                    temp.name = Product.getName(temp.productId) + " " + SkuManager.getName(temp.skuId)
                    temp.unit = Product.getUnit(temp.productId, activity.getString(R.string.count))
                    temp.mainPrice = CursorJsonExtensions.getDouble(
                        productCursor,
                        if (buyMode) "buy_price" else "sell_price"
                    )
                    temp.price = temp.mainPrice
                    temp.count = 1.0
                    temp.invoiceInfo = CursorJsonExtensions.getString(productCursor, "invoice_info")
                }
                productCursor.close()
            }
        } else if (productId.startsWith("product")) {
            // Same as the sku branch for plain products, with main and sub prices and both unit
            // names.
            temp.productId = CursorJsonExtensions.toLong(productId.replace("product", ""))
            if (isAdd) {
                val productCursor = G.database().rawQuery(
                    "SELECT * FROM product WHERE product_id = " + temp.productId + " LIMIT 1",
                    null
                )
                if (productCursor.moveToFirst()) {
                    temp.name = CursorJsonExtensions.getString(productCursor, "name")
                    // hasSubUnit is set when the zarib column is not 0.0; it decides whether the
                    // unit toggle button appears.
                    temp.hasSubUnit = CursorJsonExtensions.getDouble(productCursor, "zarib") != 0.0
                    temp.unit = CursorJsonExtensions.getString(productCursor, "unit")
                    temp.subUnit = CursorJsonExtensions.getString(productCursor, "unit_sub")
                    // An empty unit name falls back to the count string so the count field has a
                    // label.
                    if (temp.unit.length == 0) {
                        temp.unit = activity.getString(R.string.count)
                    }
                    // Both the main and sub prices are kept, so toggleUnitOnClick can switch the
                    // price field between them without another read.
                    if (buyMode) {
                        temp.mainPrice = CursorJsonExtensions.getDouble(productCursor, "buy_price")
                        temp.subPrice = CursorJsonExtensions.getDouble(productCursor, "buy_price_sub")
                    } else {
                        temp.mainPrice = CursorJsonExtensions.getDouble(productCursor, "sell_price")
                        temp.subPrice = CursorJsonExtensions.getDouble(productCursor, "sell_price_sub")
                    }
                    temp.price = temp.mainPrice
                    temp.count = 1.0
                    temp.invoiceInfo = CursorJsonExtensions.getString(productCursor, "invoice_info")
                }
                productCursor.close()
            }
        }
        // In back mode the price comes from the original in/out record rather than the catalogue
        // price. The save action keeps the record id in backInOutId, which the return screen reads.
        if (backMode && tableInOut != null) {
            // This runs for both new and edited rows, so a return row always shows the price of
            // the original transaction.
            temp.price = tableInOut.price
        }
        // A product without tax never shows the tax checkbox, whatever the host screen allows.
        val productHasTax = Product.getTax(temp.productId) > 0.0
        val isMultiStore = PremiumManager.isMultiStoreEnabled()
        val txtName = StatusTextView(
            activity, lytEmpty, AppUtils.toPersianDigits(temp.name),
            descText = activity.getString(R.string.product_name)
        )
        // Count is labelled with the unit the row is counted in.
        val edtCount = MyEditText(
            activity,
            mString = "" + temp.count,
            hintDescText = if (temp.isSubUnit) temp.subUnit else temp.unit,
            inputType = MyEditText.typePrice
        )
        val txtStore = StatusTextView(activity, descText = activity.getString(R.string.store))
        // Store and count share one row; the store half is hidden below when multi-store is off.
        ViewFactory.createPairRow(activity, lytEmpty, txtStore, edtCount)
        val edtUnitPriceBeforeOff = MyEditText(
            activity,
            mString = "" + temp.price,
            hintDescText = activity.getString(if (buyMode) R.string.buy_price else R.string.sell_price) +
                    " (" + G.currency() + ')',
            inputType = MyEditText.typePrice
        )
        // Buy mode with viewBuyPrice restricted for this product clears the shown buy price.
        if (!backMode && buyMode) {
            if (Permissions.isAccessRestricted(Permissions.viewBuyPrice, temp.productId)) {
                edtUnitPriceBeforeOff.setText("")
            }
        }
        // Only plain sell rows get the second price switch; its error line is recoloured and used
        // as a tappable toggle.
        if (!buyMode && !backMode) {
            edtUnitPriceBeforeOff.showError(activity.getString(R.string.next_price))
            edtUnitPriceBeforeOff.txtError.setTextColor(activity.getColor3(R.color.textAlwaysWhite))
            // cycles the price field between the first and second sell price
            edtUnitPriceBeforeOff.txtError.setOnClickListener {
                // Sub-unit rows switch between the sub price fields, and priceField records which
                // one is shown. For example, "sell_price_sub" becomes "sell_price_sub2" on a tap
                // and back on the next tap.
                if (temp.isSubUnit) {
                    if (temp.priceField == "sell_price_sub2") {
                        edtUnitPriceBeforeOff.setHintDesc(
                            activity.getString(R.string.sell_price) + " (" + G.currency() + ")"
                        )
                        edtUnitPriceBeforeOff.setText(Product.getSellPriceSub(temp.productId))
                        temp.priceField = "sell_price_sub"
                    } else {
                        edtUnitPriceBeforeOff.setHintDesc(
                            activity.getString(R.string.sell_price_2) + " (" + G.currency() + ")"
                        )
                        edtUnitPriceBeforeOff.setText(Product.getSellPriceSub2(temp.productId))
                        temp.priceField = "sell_price_sub2"
                    }
                } else if (temp.priceField == "sell_price2") {
                    edtUnitPriceBeforeOff.setHintDesc(
                        activity.getString(R.string.sell_price) + " (" + G.currency() + ")"
                    )
                    // Main-unit rows read the sku's price when the row is a sku and the product's
                    // price otherwise; any priceField other than "sell_price2" moves to the second
                    // price.
                    if (temp.skuId > 0L) {
                        edtUnitPriceBeforeOff.setText(SkuManager.getSellPrice(temp.skuId))
                    } else {
                        edtUnitPriceBeforeOff.setText(Product.getSellPrice(temp.productId))
                    }
                    temp.priceField = "sell_price"
                } else {
                    edtUnitPriceBeforeOff.setHintDesc(
                        activity.getString(R.string.sell_price_2) + " (" + G.currency() + ")"
                    )
                    if (temp.skuId > 0L) {
                        edtUnitPriceBeforeOff.setText(SkuManager.getSellPrice2(temp.skuId))
                    } else {
                        edtUnitPriceBeforeOff.setText(Product.getSellPrice2(temp.productId))
                    }
                    temp.priceField = "sell_price2"
                }
            }
        }
        // The expire date callback writes the chosen date into temp straight away, so the save
        // does not need to read it.
        val edtExpire = MyDateView(
            activity,
            hintDescText = activity.getString(R.string.expire_date),
            dataOrTime1 = MyDateView.typeDate,
            clearBtnIsHide1 = true,
            callback1 = ProductPopupExpireCallback(temp)
        )
        edtExpire.bg_color = activity.getColor3(R.color.colorPrimary)
        ViewFactory.createPairRow(activity, lytEmpty, edtExpire, edtUnitPriceBeforeOff)
        edtExpire.invalidate()
        val edtOff = MyEditText(
            activity,
            mString = "" + temp.off,
            hintDescText = activity.getString(R.string.off) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        val edtOffPercent = MyEditText(
            activity,
            mString = "" + temp.offPercent,
            hintDescText = activity.getString(R.string.off_percent),
            inputType = MyEditText.typePrice
        )
        // The percent and fixed off inputs sit side by side; a positive percent wins in every sum
        // computed here.
        ViewFactory.createPairRow(activity, lytEmpty, edtOffPercent, edtOff)
        // The explanation under the off fields is left out in return mode, where those fields are
        // hidden anyway.
        if (!backMode) {
            ViewFactory.createTextView(
                activity, lytEmpty, activity.getString(R.string.off_desc), R.color.textAlwaysWhite
            )
        }
        val edtInvoiceReference = MyEditText(
            activity, lytEmpty, "" + temp.invoiceInfo,
            activity.getString(R.string.invoice_info)
        )
        // A new row starts with the default store; an existing row keeps its store.
        if (isAdd) temp.storeId = StoreTable.getDefaultStoreId()
        // With a single store there is nothing to choose, so the store selector is hidden and the
        // inventory text goes under the name.
        if (!isMultiStore) {
            txtStore.visibility = View.GONE
        }
        val chkHaveTax = ViewFactory.createCheckBox(
            activity, lytEmpty,
            activity.getString(R.string.this_product_have_tax),
            color = activity.getColor3(R.color.textLight)
        )
        // The checkbox starts from the tax already on the row, so an edited row keeps its state.
        chkHaveTax.setCheckedImmediately(temp.tax > 0.0)
        // Shown only when both the host allows tax and the product has one.
        if (haveTax && productHasTax) {
            chkHaveTax.visibility = View.VISIBLE
        } else {
            chkHaveTax.visibility = View.GONE
        }
        // Fills the store name and stock text for the current store; it runs again after each
        // store pick.
        setInventoryText(isMultiStore, txtStore, temp, activity, txtName)
        // The store picker gets the item id so it can relate the stores to this item; the chosen
        // store is written to temp at once.
        txtStore.setOnClickListener {
            val itemId = if (temp.skuId > 0L) "sku" + temp.skuId else "product" + temp.productId
            ActivitySelectList.start(activity, "store", extra = itemId) { storeId ->
                temp.storeId = storeId
                setInventoryText(isMultiStore, txtStore, temp, activity, txtName)
            }
        }
        // The unit toggle exists only for products with a sub unit.
        if (temp.hasSubUnit) {
            // The click listener needs the button it belongs to, but the button only exists once
            // addButton returns, so it gets a reference that is filled afterwards.
            val btnUnitChangeRef = Ref.ObjectRef<View>()
            btnUnitChangeRef.element = txtName.addButton(
                activity.getString(R.string.change_to_sub_unit), R.string.ic_lin_contact,
                ItemClickListener(btnUnitChangeRef, temp, edtUnitPriceBeforeOff, edtCount, activity))
            val btnUnitChange = btnUnitChangeRef.element
            val txtBtnTitle = btnUnitChange.findViewById<TextView>(R.id.txtBtnTitle)
            if (temp.isSubUnit && txtBtnTitle != null) {
                txtBtnTitle.text = activity.getString(R.string.change_to_main_unit)
            }
        }
        // Live preview of the row sum, updated by setProductRowSum while the inputs change.
        val lbRowSum = ViewFactory.createTextView(
            activity, lytEmpty, "", R.color.colorAttention, gravity = Gravity.CENTER
        )
        // Checking the box copies the product's tax percent into temp, and unchecking sets it to
        // 0, then the preview is recomputed.
        chkHaveTax.setOnCheckedChangeListener { _, isChecked ->
            temp.tax = if (isChecked) Product.getTax(temp.productId) else 0.0
            setProductRowSum(edtOff, edtOffPercent, edtUnitPriceBeforeOff, temp, edtCount, lbRowSum, activity)
        }
        // Each of the four inputs gets its own change callback holding all the inputs, so any edit
        // can recompute the preview from the current field values.
        edtUnitPriceBeforeOff.addTextChangedCallback(ProductPopupActionOne(edtOff, edtOffPercent, edtUnitPriceBeforeOff, temp, edtCount, lbRowSum, activity, this))
        edtOff.addTextChangedCallback(ProductPopupActionTwo(edtOff, edtOffPercent, edtUnitPriceBeforeOff, temp, edtCount, lbRowSum, activity, this))
        edtOffPercent.addTextChangedCallback(ProductPopupOffPercentChange(edtOff, edtOffPercent, edtUnitPriceBeforeOff, temp, edtCount, lbRowSum, activity, this))
        edtCount.addTextChangedCallback(ProductPopupCountChange(edtOff, edtOffPercent, edtUnitPriceBeforeOff, temp, edtCount, lbRowSum, activity, this))
        // Expire dates are asked for only when buying.
        if (!buyMode) {
            edtExpire.visibility = View.GONE
        }
        val nameMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)
        // The add flag is passed in a mutable holder together with the old row view, so the save
        // action can tell adding from editing and knows which view to redraw.
        ActionButton(
            activity, lytEmpty,
            mString = activity.getString(if (isAdd) R.string.add_product_to_list else R.string.save_changes),
            marginTop = nameMarginTopPx,
            // Only the count, prices, offs and info are read back from the inputs on confirm. Tax,
            // store, unit and expire date were already written to temp while the popup was open.
            click = ProductPopupSaveAction(edtOff, edtOffPercent, activity, edtUnitPriceBeforeOff, this, temp,
                accountId, edtCount, edtInvoiceReference, Ref.BooleanRef().apply { element = isAdd }, oldProductLayout)
        )
        edtUnitPriceBeforeOff.editText.requestFocus()
        // An initial preview is computed so the sum shows before any edit.
        setProductRowSum(edtOff, edtOffPercent, edtUnitPriceBeforeOff, temp, edtCount, lbRowSum, activity)
        // Returns keep only the count and price; the price field is relabelled as the return
        // price.
        if (backMode) {
            edtExpire.visibility = View.GONE
            edtOff.visibility = View.GONE
            edtOffPercent.visibility = View.GONE
            edtInvoiceReference.visibility = View.GONE
            edtUnitPriceBeforeOff.setHintDesc(activity.getString(R.string.back_price))
        }
        AppUtils.showBottomSheetView(popupSort as ViewGroup)
    }

    /**
     * Adds a product or sku row straight to productList and the list without opening the editor,
     * and returns the new row view. It reads the same records as the popup, using bound query
     * arguments.
     */
    fun createRowFromItemId(product_sku_id: String, accountId: Long = 0): View {
        var productId = product_sku_id
        val tableInOut: DbRecords.InOut?
        if (accountId > 0) {
            // A positive accountId makes the in/out record choose between sku and product, as in
            // loadProductInPopup.
            tableInOut = DbRecords.getInOut(accountId)
            productId = if (tableInOut.skuId > 0) {
                "sku" + tableInOut.skuId
            } else {
                "product" + tableInOut.productId
            }
        } else {
            tableInOut = null
        }
        // Always a fresh form: this path only adds rows.
        val temp = BuySellEditForm(buyMode)

        // For "sku" ids all values come from the sku record, and the unit name falls back to the
        // number string.
        if (productId.startsWith("sku")) {
            val idAsString =
                productId.replace("sku", "")
            // The id text is bound as an argument, so a non-numeric rest of the string matches
            // nothing and the form keeps its defaults.
            val productCursor = G.database().rawQuery(
                "SELECT * FROM sku WHERE sku_id = ? LIMIT 1",
                arrayOf(idAsString)
            )
            if (productCursor.moveToFirst()) {
                temp.skuId = CursorJsonExtensions.getLong(productCursor, "sku_id")
                temp.productId = CursorJsonExtensions.getLong(productCursor, "product_id")
                temp.name = Product.getName(temp.productId) + " " +
                        CursorJsonExtensions.getString(productCursor, "name")
                temp.unit = Product.getUnit(
                    temp.productId,
                    activity.getString(R.string.number)
                )
                temp.mainPrice = CursorJsonExtensions.getDouble(productCursor, priceKey)
                temp.price = temp.mainPrice
                temp.invoiceInfo = CursorJsonExtensions.getString(productCursor, "invoice_info")
                // Sku rows are never counted in sub units, so the unit toggle and sub price do not
                // apply.
                temp.hasSubUnit = false
                temp.count = 1.0
            }
            // isSku is set from the prefix even when no record was found.
            temp.isSku = true
            productCursor.close()
        } else if (productId.startsWith("product")) {
            val idAsString =
                productId.replace("product", "")
            // The product id is parsed before the read, so the form carries it even if no row
            // matches.
            temp.productId = AppUtils.parseLong(idAsString)
            val productCursor = G.database().rawQuery(
                "SELECT * FROM product WHERE product_id = ? LIMIT 1",
                arrayOf(idAsString)
            )
            if (productCursor.moveToFirst()) {
                temp.name = CursorJsonExtensions.getString(productCursor, "name")
                temp.mainPrice = CursorJsonExtensions.getDouble(productCursor, priceKey)
                temp.subPrice = CursorJsonExtensions.getDouble(productCursor, priceSubKey)
                temp.price = temp.mainPrice
                temp.unit = CursorJsonExtensions.getString(productCursor, "unit")
                temp.subUnit = CursorJsonExtensions.getString(productCursor, "unit_sub")
                temp.invoiceInfo = CursorJsonExtensions.getString(productCursor, "invoice_info")
                temp.hasSubUnit = CursorJsonExtensions.getDouble(productCursor, "zarib") != 0.0
                temp.count = 1.0
            }
            temp.isSku = false
            productCursor.close()
        }
        // In return mode the in/out price replaces the catalogue price, and backInOutId keeps the
        // record id, 0 when none was given.
        if (backMode) {
            if (tableInOut != null) {
                temp.price = tableInOut.price
            }
            temp.backInOutId = accountId
        }
        // The form is appended before the row is drawn, so the new view's position and its
        // productList index line up.
        productList.add(temp)
        return createOrEditProductListRow(activity, null, temp)
    }

    /**
     * Opens the service editor for a new row (rowStruct null, read from the service record) or an
     * existing one. Price, off and count inputs update a live row sum, and the save action draws
     * or redraws the row.
     */
    fun loadServiceInPopup(
        activity: ActivityRoot, oldRowView: View?,
        rowStruct: BuySellEditForm?, serviceId: Long
    ) {
        // Same single-popup guard as the product editor.
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        val popupSort = activity.layoutInflater.inflate(R.layout.popup_sort_empty, null)
        dialog = PopUps.createDialog(activity, popupSort)
        val lytEmpty = popupSort.findViewById<LinearLayout>(R.id.lytAll)
        val txtEmpty = popupSort.findViewById<TextView>(R.id.txtFab)
        txtEmpty.text = activity.getText(R.string.ic_service)
        if (!activity.isFinishing) {
            dialog!!.show()
        }
        // firstEntry marks a new row; it decides the database read and the button label.
        var firstEntry = false
        val struct: BuySellEditForm
        if (rowStruct == null) {
            struct = BuySellEditForm(buyMode)
            firstEntry = true
        } else {
            struct = rowStruct
        }
        // Tax is offered only when selling on ActivityAddOrEditBuySell with its tax box checked.
        val isSellerContainTax = if (activity is ActivityAddOrEditBuySell && !buyMode)
            activity.chkHaveTax.isChecked else false
        // Only a new row is filled from the service record; an edit keeps what the user entered
        // before.
        if (firstEntry) {
            val table = DbRecords.getService(serviceId)
            struct.serviceId = table.id
            struct.name = table.name
            struct.unit = table.unit
            struct.fixPrice = table.fixPrice
            struct.mainPrice = table.price
            struct.price = struct.mainPrice
            struct.count = 1.0
            struct.invoiceInfo = table.info
        }
        // Services without a tax never show the checkbox.
        val isTax = ServiceTable.hasTax(struct.serviceId)

        StatusTextView(
            activity, lytEmpty, AppUtils.toPersianDigits(struct.name),
            descText = activity.getString(R.string.service_name)
        )

        val edtCount = MyEditText(
            activity, mString = "" + struct.count, hintDescText = struct.unit,
            inputType = MyEditText.typePrice
        )
        // The fixed price field is shown only when selling and is handed to the save action.
        val edtBuyPriceBeforeOff = MyEditText(
            activity, mString = "" + struct.fixPrice,
            hintDescText = activity.getString(R.string.fix_price) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        // Buy rows have no fixed price, so the field is hidden but still passed to the save
        // action.
        if (buyMode) {
            edtBuyPriceBeforeOff.visibility = View.GONE
        }
        ViewFactory.createPairRow(activity, lytEmpty, edtBuyPriceBeforeOff, edtCount)
        val edtBuyPrice = MyEditText(
            activity, lytEmpty, "" + struct.price,
            activity.getString(R.string.price) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        val edtOff = MyEditText(
            activity, lytEmpty, "" + struct.off,
            activity.getString(R.string.off) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        val edtInvoiceReference = MyEditText(
            activity, lytEmpty, "" + struct.invoiceInfo,
            activity.getString(R.string.invoice_info)
        )
        val chkHaveTax = ViewFactory.createCheckBox(
            activity, lytEmpty, activity.getString(R.string.this_product_have_tax),
            color = activity.getColor3(R.color.textLight)
        )
        // An existing row that came from a saved transaction starts with that transaction's tax
        // state.
        if (rowStruct != null && rowStruct.inOutId > 0L) {
            chkHaveTax.setCheckedImmediately(InOutTable.hasTax(rowStruct.inOutId))
        }
        // Both the host's tax setting and the service's own tax are needed to show the checkbox.
        if (isSellerContainTax && isTax) {
            chkHaveTax.visibility = View.VISIBLE
        } else {
            chkHaveTax.visibility = View.GONE
        }
        val lbRowSum = ViewFactory.createTextView(
            activity,
            lytEmpty,
            "",
            R.color.colorAttention,
            gravity = Gravity.CENTER
        )
        // Checking copies the service's tax percent into the struct, unchecking sets it to 0, then
        // the preview is recomputed.
        chkHaveTax.setOnCheckedChangeListener { _, isChecked ->
            struct.tax = if (isChecked) ServiceTable.getTax(struct.serviceId) else 0.0
            setServiceRowTotal(edtBuyPrice, edtOff, struct, edtCount, lbRowSum, activity)
        }
        // Price, off and count edits each recompute the preview from the current field values and
        // the struct's tax.
        edtBuyPrice.addTextChangedCallback(ServicePopupPriceChange(edtBuyPrice, edtOff, struct, edtCount, lbRowSum, activity))
        edtOff.addTextChangedCallback(ServicePopupOffChange(edtBuyPrice, edtOff, struct, edtCount, lbRowSum, activity))
        edtCount.addTextChangedCallback(ServicePopupCountChange(edtBuyPrice, edtOff, struct, edtCount, lbRowSum, activity))
        val nameMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)
        // The save action gets every input plus the old row view, so it can write the struct and
        // redraw the row in place when editing.
        ActionButton(
            activity, lytEmpty,
            mString = activity.getString(if (firstEntry) R.string.add_to_list else R.string.save_changes),
            marginTop = nameMarginTopPx,
            click = ServicePopupSaveAction(edtOff, edtBuyPrice, activity, struct, edtCount, edtBuyPriceBeforeOff,
                edtInvoiceReference, Ref.BooleanRef().apply { element = firstEntry }, this, oldRowView)
        )
        // An initial preview so the sum shows before any edit.
        setServiceRowTotal(edtBuyPrice, edtOff, struct, edtCount, lbRowSum, activity)
        AppUtils.showBottomSheetView(popupSort as ViewGroup)
    }


    /**
     * Opens the editor for a free row typed in by hand: name, unit, count, price, off and info,
     * with no tax and no database read. A null rowStruct means adding a new row.
     */
    fun loadYehoiInPopup(activity: ActivityRoot, oldRowView: View?, rowStruct: BuySellEditForm?) {
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        val popupSort =
            activity.layoutInflater.inflate(R.layout.popup_sort_empty, null)
        dialog = PopUps.createDialog(activity, popupSort)
        val lytEmpty = popupSort.findViewById<LinearLayout>(R.id.lytAll)
        val txtEmpty = popupSort.findViewById<TextView>(R.id.txtFab)
        txtEmpty.text = activity.getText(R.string.ic_lin_box)
        if (!activity.isFinishing) {
            dialog!!.show()
        }
        var firstEntry = false
        val struct: BuySellEditForm
        if (rowStruct == null) {
            struct = BuySellEditForm(buyMode)
            firstEntry = true
        } else {
            struct = rowStruct
        }

        // The name is editable here, unlike the product and service popups, where it comes from
        // the catalogue.
        val edtTitle = MyEditText(activity, lytEmpty, struct.name, activity.getString(R.string.name))

        // Count is labelled with the row's unit, or with the count string while no unit is set.
        val edtCount = MyEditText(
            activity,
            mString = "" + struct.count,
            hintDescText = if (struct.unit.length > 0) struct.unit else activity.getString(
                R.string.count
            ),
            inputType = MyEditText.typePrice
        )
        // The unit is entered freely and placed beside the count.
        val edtUnit =
            MyEditText(activity, mString = "" + struct.unit, hintDescText = activity.getString(R.string.unit))
        ViewFactory.createPairRow(activity, lytEmpty, edtUnit, edtCount)
        val edtUnitPriceBeforeOff = MyEditText(
            activity,
            mString = "" + struct.price,
            hintDescText = if (buyMode) activity.getString(R.string.buy_price) else activity.getString(R.string.sell_price) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        val edtOff = MyEditText(
            activity,
            mString = "" + struct.off,
            hintDescText = activity.getString(R.string.off) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        ViewFactory.createPairRow(activity, lytEmpty, edtOff, edtUnitPriceBeforeOff)

        val edtInvoiceReference = MyEditText(
            activity, lytEmpty, "" + struct.invoiceInfo,
            activity.getString(R.string.invoice_info)
        )
        // Live preview of (price - off) * count, filled by setRowSumWithoutTax.
        val edtTotal = ViewFactory.createTextView(
            activity, lytEmpty, "", R.color.colorAttention, gravity = Gravity.CENTER
        )

        // Each of the three inputs recomputes the preview from all three fields.
        edtUnitPriceBeforeOff.addTextChangedCallback(YehoiPopupUnitPriceChange(edtUnitPriceBeforeOff, edtOff, edtCount, edtTotal, activity))
        edtOff.addTextChangedCallback(YehoiPopupOffChange(edtUnitPriceBeforeOff, edtOff, edtCount, edtTotal, activity))
        edtCount.addTextChangedCallback(YehoiPopupCountChange(edtUnitPriceBeforeOff, edtOff, edtCount, edtTotal, activity))
        val nameMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)
        // The save action reads the name, unit, count, price, off and info and draws or redraws
        // the row.
        ActionButton(
            activity, lytEmpty,
            mString = activity.getString(if (firstEntry) R.string.add_product_to_list else R.string.save_changes),
            marginTop = nameMarginTopPx,
            click = YehoiPopupSaveAction(edtOff, edtUnitPriceBeforeOff, activity, struct, edtTitle, edtUnit, edtCount,
                edtInvoiceReference, Ref.BooleanRef().apply { element = firstEntry }, this, oldRowView)
        )
        edtTitle.editText.requestFocus()
        // Initial preview before any edit.
        setRowSumWithoutTax(edtUnitPriceBeforeOff, edtOff, edtCount, edtTotal, activity)
        if (!activity.isFinishing) {
            dialog!!.show()
        }
        AppUtils.showBottomSheetView(popupSort as ViewGroup)
    }

    /**
     * Opens the invoice cost editor. A new row (rowStruct null) is filled from the cost record
     * costId; an existing one is edited as is. There is no live preview or tax, and
     * ListMakerSaveAction applies the inputs and draws the row.
     */
    fun loadInvoiceCostInPopup(activity: Activity, oldRowView: View?, rowStruct: BuySellEditForm?, costId: Long) {
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        val popupSort =
            activity.layoutInflater.inflate(R.layout.popup_sort_empty, null)
        dialog = PopUps.createDialog(activity, popupSort)
        val lytEmpty = popupSort.findViewById<LinearLayout>(R.id.lytAll)
        val txtEmpty = popupSort.findViewById<TextView>(R.id.txtFab)
        txtEmpty.text = activity.getText(R.string.ic_cost)
        if (!activity.isFinishing) {
            dialog!!.show()
        }
        var firstEntry = false
        val struct: BuySellEditForm
        if (rowStruct == null) {
            struct = BuySellEditForm(buyMode)
            firstEntry = true
        } else {
            struct = rowStruct
        }
        // Only a new row reads the cost record; it starts with a count of 1 and the record's
        // price.
        if (firstEntry) {
            val table = DbRecords.getInvoiceCost(costId)
            struct.invoiceCostId = table.id
            struct.name = table.name
            struct.unit = table.unit
            struct.mainPrice = table.price
            struct.invoiceInfo = table.info
            struct.mainPrice = table.price
            struct.price = table.price
            struct.count = 1.0
            struct.invoiceInfo = table.info
        }
        StatusTextView(
            activity, lytEmpty, AppUtils.toPersianDigits(struct.name),
            descText = activity.getString(R.string.cost_name)
        )

        // Count is labelled with the cost's unit.
        val edtCount = MyEditText(
            activity, lytEmpty, "" + struct.count, struct.unit,
            inputType = MyEditText.typePrice
        )
        val edtBuyPrice = MyEditText(
            activity, lytEmpty, "" + struct.price,
            activity.getString(R.string.cost_price) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        val edtOff = MyEditText(
            activity, lytEmpty, "" + struct.off,
            activity.getString(R.string.off) + " (" + G.currency() + ")",
            inputType = MyEditText.typePrice
        )
        val edtInvoiceReference = MyEditText(
            activity, lytEmpty, "" + struct.invoiceInfo,
            activity.getString(R.string.invoice_info)
        )
        val nameMarginTopPx = AppUtils.getDimensionPx(R.dimen._10sdp)
        // The add flag sits in a mutable holder and the old row view is passed along, so the save
        // can draw in place when editing.
        ActionButton(
            activity, lytEmpty,
            mString = activity.getString(if (firstEntry) R.string.add_to_list else R.string.save_changes),
            marginTop = nameMarginTopPx,
            click = ListMakerSaveAction(edtOff, edtBuyPrice, activity, struct, edtCount, edtInvoiceReference,
                Ref.BooleanRef().apply { element = firstEntry }, this, oldRowView)
        )
        AppUtils.showBottomSheetView(popupSort as ViewGroup)
    }


    /**
     * Computes the product popup preview from the current field values, not from the struct,
     * except for its tax percent, and returns the total.
     */
    fun setProductRowSum(
        edtOff: MyEditText,
        edtOffPercent: MyEditText,
        edtUnitPriceBeforeOff: MyEditText,
        struct: BuySellEditForm,
        edtCount: MyEditText,
        lbRowSum: TextView,
        activity: ActivityRoot
    ): Double {
        // a percent discount overrides the fixed discount
        var offPrice = edtOff.double
        // Example: price field 1000 and percent 10 give off 100, whatever the fixed off field
        // holds.
        if (edtOffPercent.double > 0) {
            offPrice = edtOffPercent.double / 100 * edtUnitPriceBeforeOff.double
        }
        // Price after off; with 1000 and 100 this is 900.
        var price = AppUtils.sumDoubles(edtUnitPriceBeforeOff.double, -offPrice)
        // Tax is added on the discounted price: tax 9 turns 900 into 981.
        if (struct.tax > 0) {
            price = AppUtils.sumDoubles(
                price,
                struct.tax / 100 * price
            )
        }
        // Times the count field: count 2 gives 1962.
        val total = price * edtCount.double
        // A zero or negative total hides the label instead of showing a meaningless sum.
        if (total > 0) {
            lbRowSum.visibility = View.VISIBLE
            lbRowSum.text = Html.fromHtml(
                activity.getString(R.string.row_sum) + " : " + MoneyFormat.format(total) +
                        " " + G.currency()
            )
        } else {
            lbRowSum.visibility = View.GONE
        }
        // Totals are recomputed from productList, which does not yet hold the unsaved popup
        // values.
        updateTotals()
        return total
    }

    /**
     * Shows the chosen store's name and, unless viewInventory is restricted for the product, the
     * stock in that store. The stock goes under the store field with multi-store on, and under the
     * name otherwise.
     */
    private fun setInventoryText(
        isMultiStore: Boolean,
        edtStore: StatusTextView,
        struct: BuySellEditForm,
        activity: ActivityRoot,
        txtName: StatusTextView
    ) {
        // The store name is set before the permission check, so it shows even when stock is
        // hidden.
        if (isMultiStore) {
            edtStore.setText(StoreTable.getStoreName(struct.storeId))
        }
        // A restricted user sees no stock figures at all.
        if (Permissions.isAccessRestricted(
                Permissions.viewInventory,
                struct.productId
            )
        ) {
            return
        }
        var inventoryInfo = activity.getString(R.string.inventory) + ": "
        // For sku rows the sku total is asked for with the product id and store.
        if (struct.skuId > 0L) {
            val allCount: Double = InventoryRepository.getSkuTotal(
                struct.productId,
                struct.storeId
            )
            inventoryInfo += (MoneyFormat.formatWhole(allCount) + " " + struct.unit)
        } else if (struct.productId > 0L) {
            // Plain products get their totals as a pair: first in main units, second in sub units.
            val totals = InventoryRepository.getProductTotals(
                struct.productId,
                struct.storeId
            )
            inventoryInfo += (MoneyFormat.formatWhole(totals.first) + " " +
                    struct.unit)
            // The sub-unit amount is added only for products that have one; for example, 12 boxes
            // and 5 pieces.
            if (struct.hasSubUnit) {
                inventoryInfo += (" " + activity.getString(R.string.and) + " " +
                        MoneyFormat.format(totals.second) + " " +
                        struct.subUnit)
            }
        }
        // The stock line goes where the user can see it: under the store selector, or under the
        // name when that selector is hidden.
        if (isMultiStore) {
            edtStore.setInfo(AppUtils.wrapSmall(inventoryInfo))
        } else {
            txtName.setInfo(AppUtils.wrapSmall(inventoryInfo))
        }
    }

    /**
     * Handles a scanned barcode: a product match is tried first, then a sku. A row already in the
     * list gets its count raised; otherwise the item is added directly or opened in the editor, as
     * addWithoutPopup says.
     */
    fun onBarcodeResult(result: String, addWithoutPopup: Boolean) {
        // Line breaks some scanners append are removed before the lookup.
        val barcode = result.replace("\n", "").replace("\r", "")
        // The barcode is bound as an argument, so any characters in it are taken literally.
        val cursor = G.database().rawQuery(
            "SELECT product_id FROM product WHERE bar_code = ? LIMIT 1",
            arrayOf(barcode)
        )
        val productId: Long = if (cursor.moveToFirst()) {
            CursorJsonExtensions.getLong(cursor, "product_id")
        } else {
            0L
        }
        cursor.close()
        val skuId: Long
        // Skus are looked up only when no product has this barcode, so a product match wins.
        if (productId == 0L) {
            val skuCursor = G.database().rawQuery(
                "SELECT sku_id FROM sku WHERE bar_code = ? LIMIT 1",
                arrayOf(barcode)
            )
            skuId = if (skuCursor.moveToFirst()) {
                CursorJsonExtensions.getLong(skuCursor, "sku_id")
            } else {
                0L
            }
            skuCursor.close()
        } else {
            skuId = 0L
        }
        // No match in either table shows a toast and changes nothing.
        if (productId == 0L && skuId == 0L) {
            AppUtils.showStringResToast(R.string.product_not_found)
        } else {
            // The id string takes the same prefix form as row tags, so findRowByItemId can match
            // it.
            val productIdStr = if (productId > 0L) "product$productId" else "sku$skuId"
            val foundRow = findRowByItemId(productIdStr)
            if (foundRow != null) { //product found in list maker
                // The found row's position among listLayout children is mapped to its productList
                // index by skipping deleted rows, so both must stay in the same order. The swap listener set in refreshRows
                // keeps them aligned when rows are dragged. A repeat scan raises the count by one
                // and rebuilds the row in place instead of adding a second row.
                val struct = productList[listIndexOfView(listLayout.indexOfChild(foundRow))]
                struct.count = struct.count + 1 //increase by one
                createOrEditProductListRow(activity, foundRow, struct)
                return
            }
            // Consecutive scanning adds rows without a popup so the next scan is not blocked by an
            // open editor.
            if (addWithoutPopup) {
                val nestedScrollView =
                    activity.findViewById<NestedScrollView>(R.id.scroll)
                val insertedView = createRowFromItemId(productIdStr)
                // The scroll is posted because the new row has no position until the layout pass
                // has run.
                nestedScrollView.post { nestedScrollView.smoothScrollTo(0, insertedView.y.toInt()) }
            } else {
                // Normal scanning opens the editor so the user can check count and price before
                // adding.
                loadProductInPopup(activity, null, null, productIdStr)
            }
        }
    }

    /**
     * Lets the user pick normal scanning in a separate activity (yes) or consecutive scanning in
     * the inline panel (no).
     */
    fun openScanerPopup() {
        val lytScanerOptions = activity.findViewById<View>(R.id.lytScaner)
        // While the inline panel is open a second scan choice is not offered.
        if (lytScanerOptions.visibility == View.VISIBLE) return
        PopUps.showPopUp(
            activity, activity.getString(R.string.scan_type),
            activity.getString(R.string.select_one_of_blow_items),
            activity.getString(R.string.normal_scan),
            activity.getString(R.string.consecutive_scan),
            noCallback = { setupScannerView(lytScanerOptions) },
            yesCallback = {
                ActivityBarCodeScaner.open(activity, ScannerResultToPopup(this))
            })
    }

    /**
     * Sets up the inline scanner panel: the trigger hint, the settings, flash and close buttons,
     * and the frame style. Each result goes to ScannerResultToList, and the camera starts last,
     * after every option is set.
     */
    private fun setupScannerView(view: View) {
        scanner = activity.findViewById(R.id.scanerView)
        val txtScannerInfo =
            activity.findViewById<TextView>(R.id.txtScanerDesc)
        val closeScaner = activity.findViewById<View>(R.id.closeScaner)
        val openScannerSettings = activity.findViewById<View>(R.id.scanerSettings)
        val lightBtn = activity.findViewById<TextView>(R.id.flash)
        // The isScanByKeyVolumeDown preference picks whether a scan fires on the volume key or by
        // holding the camera on a barcode; it sets both the hint and the scanner's consecutive
        // type.
        val isByKeyVolume =
            G.prefs().getBoolean("isScanByKeyVolumeDown", false)
        if (isByKeyVolume) {
            txtScannerInfo.setText(R.string.click_volume_down_for_scan)
        } else {
            txtScannerInfo.setText(R.string.keep_camera_on_barcode_for_scan_by_delay)
        }

        // The panel is shown before the camera starts, so the scanner view is on screen when the
        // preview begins.
        view.visibility = View.VISIBLE
        openScannerSettings.setOnClickListener {
            ActivitySetting.showSettings(activity)
        }
        // The icon is chosen from the flash state before the toggle, then the state is flipped.
        lightBtn.setOnClickListener {
            if (scanner!!.flash) {
                lightBtn.setText(R.string.ic_light_on)
            } else {
                lightBtn.setText(R.string.ic_light_off)
            }
            scanner!!.flash = !scanner!!.flash
        }

        // Closing stops the camera and clears the field, so the flash and close listeners are not
        // used on a stopped scanner.
        closeScaner.setOnClickListener {
            view.visibility = View.GONE
            scanner!!.stopCamera()
            scanner = null
        }

        // The scanner is read afresh from the activity above, so these calls run on the view just
        // found.
        scanner!!.setAspectTolerance(0.5f)
        scanner!!.setBorderAlpha(0.5f)
        scanner!!.setBorderStrokeWidth(AppUtils.getDimensionDp(R.dimen._3sdp).toInt())
        scanner!!.setBorderLineLength(AppUtils.getDimensionDp(R.dimen._10sdp).toInt())
        scanner!!.setBorderCornerRadius(AppUtils.getDimensionDp(R.dimen._16sdp).toInt())
        scanner!!.setBorderColor(Color.parseColor("#FAAB1A"))
        scanner!!.setConsecutiveType1(isByKeyVolume)
        // Results go to the list-side handler, which can add rows without a popup.
        scanner!!.setResultWork1(ScannerResultToList(this))
        // The camera starts only after the handler and options are set, so no frame is decoded
        // without them.
        scanner!!.startCamera()
    }

    /**
     * Mode numbers given to the constructor; any value other than 1, 4 or 5 acts as a plain sell
     * list. The helpers below are companion members, so they use only what is passed in.
     */
    companion object {
        val MODE_BUY = 1
        val MODE_SELL = 2
        val MODE_BUY_BACK = 4
        val MODE_SELL_BACK = 5

        // The return screen names its two back modes after the invoice it returns.
        fun sellMode() = MODE_SELL_BACK
        fun buyMode() = MODE_BUY_BACK

        // The unit button's click, as ItemClickListener runs it: itemRef holds the button.
        fun toggleUnitOnClick(
            itemRef: Ref.ObjectRef<*>, item: BuySellEditForm, edtFirstInput: MyEditText,
            edtSecondInput: MyEditText, activity: ActivityRoot, v: View?
        ) {
            // itemRef was filled after the button was made, so the button is read through it at
            // click time; a missing title view is skipped.
            val txtBtnTitle = (itemRef.element as View?)?.findViewById<TextView>(R.id.txtBtnTitle)
            // Flipping the flag selects the other unit. The price field gets the matching stored
            // price and the count field's label changes to the matching unit name.
            item.isSubUnit = !item.isSubUnit
            if (item.isSubUnit) {
                edtFirstInput.setText(item.subPrice)
                edtSecondInput.setHintDescByAnim(item.subUnit)
                txtBtnTitle?.text = activity.getString(R.string.change_to_main_unit)
            } else {
                edtFirstInput.setText(item.mainPrice)
                edtSecondInput.setHintDescByAnim(item.unit)
                txtBtnTitle?.text = activity.getString(R.string.change_to_sub_unit)
            }
            // Restricted buy prices stay hidden after a unit switch, as when the popup first
            // opened.
            if (activity is ActivityAddOrEditBuySell && activity.isBuy &&
                Permissions.isAccessRestricted(Permissions.viewBuyPrice, item.productId)) {
                edtFirstInput.setText("")
            }
        }

    /**
     * Service popup preview: (price - fixed off), plus tax percent, times count. For example, 200
     * - 20 = 180, tax 10 gives 198, count 3 gives 594. Unlike setProductRowSum it does not touch
     * the list totals.
     */
    fun setServiceRowTotal(
        edtBuyPrice: MyEditText,
        edtOff: MyEditText,
        tempProductListLine: BuySellEditForm,
        edtCount: MyEditText,
        lbRowSum: TextView,
        activity: ActivityRoot
    ): Double {
        // Services use only the fixed off; there is no percent field in their popup.
        var rowTotal = AppUtils.sumDoubles(edtBuyPrice.double, -edtOff.double)
        // Tax is applied on the discounted price and only when positive.
        if (tempProductListLine.tax > 0) {
            rowTotal = AppUtils.sumDoubles(
                rowTotal,
                tempProductListLine.tax / 100 * rowTotal
            )
        }
        // A total of 0 or less hides the label.
        val total = rowTotal * edtCount.double
        if (total > 0) {
            lbRowSum.visibility = View.VISIBLE
            lbRowSum.text = Html.fromHtml(
                activity.getString(R.string.row_sum) + " : " + MoneyFormat.format(total) +
                        " " + G.currency()
            )
        } else {
            lbRowSum.visibility = View.GONE
        }
        // The total is returned in case the callers need it.
        return total
    }

    /**
     * Free-row popup preview without tax: (price - off) * count. For example, 150 - 30 = 120,
     * times 4 gives 480; a total of 0 or less hides the label.
     */
    fun setRowSumWithoutTax(
        edtUnitPriceBeforeOff: MyEditText,
        edtOff: MyEditText,
        edtCount: MyEditText,
        lbRowSum: TextView,
        activity: ActivityRoot
    ) {
        // The fields are read as doubles, so the preview follows whatever is typed, before
        // anything is saved.
        val total = AppUtils.sumDoubles(edtUnitPriceBeforeOff.double, -edtOff.double) * edtCount.double
        if (total > 0) {
            lbRowSum.visibility = View.VISIBLE
            lbRowSum.text = Html.fromHtml(
                activity.getString(R.string.row_sum) + " : " + MoneyFormat.format(total) +
                        " " + G.currency()
            )
        } else {
            lbRowSum.visibility = View.GONE
        }
    }
    }
}
