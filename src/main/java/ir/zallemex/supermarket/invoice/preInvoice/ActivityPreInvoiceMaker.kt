/*
 * Lets the user build or edit a pre-invoice for one person and store it in the pre_invoice table.
 * onCreate reads the person_id and pre_invoice_id extras and stacks four sections: a date/time
 * row, a sell-mode ListMaker of product rows, a tax checkbox and a footer showing the running
 * total. ListMaker calls updateTotal whenever its rows change. On first resume a saved pre-invoice
 * is read back from PreInvoiceTable into listMaker.productList. The save button runs onBeforeExit,
 * which cleans the rows, recomputes sum and updates or inserts the record, then offers the
 * settings screen or the A4 view; the companion functions build the convert/delete sheet for any
 * Activity.
 */
package ir.zallemex.supermarket.invoice.preInvoice

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.invoice.utils.PreInvoiceTable
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.buy_sell.add_edit.BuySellEditForm
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListMaker
import ir.zallemex.supermarket.person.person.Person
import com.google.gson.reflect.TypeToken
import com.rey.material.app.BottomSheetDialog
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ActionButton
import tools.custom_views.DescriptionRow
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyDateView
import tools.custom_views.ViewFactory

class ActivityPreInvoiceMaker : ActivityRoot() {

    /**
     * Set only from the person_id extra; it names the buyer in the title and is written as
     * person_id on insert.
     */
    var personId = 0L
        private set
    /**
     * Zero or less means unsaved; onBeforeExit then inserts and replaces it with
     * PreInvoiceTable.count, so once that is positive, later saves from this screen go through the
     * update branch.
     */
    var preInvoiceId = 0L
    /**
     * Holds the last total from updateTotal or rowsSum; the stored "sum" column comes from
     * rowsSum.
     */
    var sum = 0.0
        private set
    /**
     * Set on the first resume, so loadPreInvoice runs at most once per instance.
     */
    private var isLoaded = false

    /**
     * Shared by the date/time row and the footer sum row so both tables use the same column split.
     */
    private val columnWidths = arrayListOf(40, 10, 40, 10)

    lateinit var txtSumRows: TextView
    lateinit var txtDateTime: TextView

    lateinit var lytAll: LinearLayout
    lateinit var listMaker: ListMaker
    lateinit var chkHaveTax: CheckBox


    /**
     * Subclassing TypeToken keeps the generic element type at runtime, so Gson builds
     * BuySellEditForm objects instead of untyped maps.
     */
    class PreInvoiceRowsType : TypeToken<ArrayList<BuySellEditForm>>()

    // ---------------- Lifecycle ----------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        personId = intent.getLongExtra("person_id", 0L)
        preInvoiceId = intent.getLongExtra("pre_invoice_id", 0L)

        setFabTextRes(R.string.ic_invoice)
        disableSwipe()

        lytAll = findViewById(R.id.lytAll)


        val header = ExpandableLayout(activityRef, lytAll, mString = getString(R.string.pre_invoice_information))
        val table = TableLayout(activityRef)
        header.lytBody.addView(table)


        /**
         * The text in this row is what onBeforeExit writes to the date column.
         */
        txtDateTime = DescriptionRow(activityRef, table, getString(R.string.date_time), "", 5, columnWidths).txtDesc
        ViewFactory.applyStripedBackground(activityRef, table,false)

        /**
         * Clicking anywhere on the header opens the date/time editor; the edited value reaches the
         * database only at the next save.
         */
        header.setOnClickListener { v -> showDateTimePopup(this,v) }


        /**
         * Rows start empty here; for a saved pre-invoice loadPreInvoice replaces them on the first
         * resume.
         */
        listMaker = ListMaker(this, lytAll, ListMaker.MODE_SELL) { updateTotal() }


        var parent = ExpandableLayout(activityRef,
            lytAll,
            mString = getString(R.string.tax2)
        )
        chkHaveTax = ViewFactory.createCheckBox ( activityRef ,parent.lytBody,getString(R.string.this_pre_invoice_have_tax))

        val footer = ExpandableLayout(activityRef, lytAll, mString = getString(R.string.end_of_invoice))
        val FooterTable = TableLayout(activityRef)
        footer.lytBody.addView(FooterTable)

        val transition = LayoutTransition()
        /**
         * Animates rows added to or removed from the footer table.
         */
        FooterTable.layoutTransition = transition


        txtSumRows = DescriptionRow(activityRef, FooterTable, getString(R.string.rows_sum), "", 5, columnWidths).txtDesc


        /**
         * The fab saves, while the bottom bar's right text opens the convert/delete sheet.
         */
        findViewById<View>(R.id.fab).setOnClickListener { v -> onSaveClick(this,v) }
        bottomView.txtRight.setOnClickListener { v -> onConvertClick(this,v) }

        setTitle("${getString(R.string.preinvoice)} ${getString(R.string.forr)} ${Person.getNameById(personId)}")
        /**
         * For a new pre-invoice with a known person, the date defaults to now and the convert
         * entry is hidden, since the sheet would receive preInvoiceId 0. With personId 0 neither
         * happens.
         */
        if (preInvoiceId <= 0L) {
            if (personId > 0) {
                txtDateTime.text = AppUtils.getDateTimeString()
                bottomView.txtRight.visibility = View.GONE
            }
        }
    }


    override fun onResume() {
        super.onResume()
        setTitleLater("${getString(R.string.pre_invoice)} ${getString(R.string.forr)} ${Person.getNameById(personId)}")
        // Only the first resume of a saved pre-invoice loads rows, date and tax flag from the
        // table; later resumes, also after this screen saved a new one, keep the in-memory list.
        if (preInvoiceId > 0 && !isLoaded) loadPreInvoice()
        isLoaded = true
        updateTotal()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        // With the isScanByKeyVolumeDown preference on and a scanner open, volume-down resumes its
        // preview and the event is consumed; otherwise the key falls through.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && G.getPreferences()
                .getBoolean("isScanByKeyVolumeDown", false)
        ) {
            if (listMaker.scanner != null) {
                listMaker.scanner!!.resumePreview()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Stops the camera whenever the screen leaves the foreground.
        if (listMaker.scanner != null) {
            listMaker.scanner?.stopCamera()
        }
    }
//CRUD
    fun loadPreInvoice() {
        // content is the JSON list that onBeforeExit wrote; the date text and tax box are filled
        // from the same record.
        val content = PreInvoiceTable.getContent(preInvoiceId)
        txtDateTime.text = PreInvoiceTable.getTextField(preInvoiceId)
        chkHaveTax.setCheckedImmediately(PreInvoiceTable.hasTax(preInvoiceId))
        listMaker.productList = GsonBuilder().create().fromJson(
            content,
            PreInvoiceRowsType().type
        )
        // Redraws the row views from the newly assigned productList.
        listMaker.rebuildRows()
    }

    /**
     * The save button calls this. Without the tax box checked, each row's taxRate is set to 0
     * before saving, so the stored rows and sum carry no tax. Confirmed rows are dropped from
     * productList itself, not only from the saved copy.
     */
    override fun onBeforeExit() {
        val dialog = AppUtils.showWaitDialog(this)
        MyAsynTaskNew({
            if (!chkHaveTax.isChecked) {
                for (row in listMaker.productList) {
                    row.taxRate = 0.0
                }
            }
            // Iterating a copy lets rows be removed from productList without a
            // ConcurrentModificationException.
            val toRemoveList: ArrayList<BuySellEditForm> = ArrayList()
            toRemoveList.addAll(listMaker.productList)
            for (buySellEditForm in toRemoveList) {
                if (buySellEditForm.isConfirmed) {
                    listMaker.productList.remove(buySellEditForm)
                }
            }
            sum = rowsSum()
            if (preInvoiceId > 0L) {
                val kv: ArrayList<KeyValuePair> = ArrayList<KeyValuePair>()
                kv.add(KeyValuePair("content", "" + Gson().toJson(listMaker.productList)))
                // This value is recomputed after the tax reset and row removal above.
                kv.add(KeyValuePair("sum", "$sum"))
                kv.add(KeyValuePair("have_tax", "" + if (chkHaveTax.isChecked) "1" else "0"))
                kv.add(KeyValuePair(PreInvoiceTable.dateTimeColumn,
                    "" + txtDateTime.text))
                DB.updateWhere("pre_invoice", kv,
                    KeyValuePair("pre_invoice_id", "" + preInvoiceId), true)
            } else {
                val kv: ArrayList<KeyValuePair> = ArrayList<KeyValuePair>()
                kv.add(KeyValuePair("content", "" + Gson().toJson(listMaker.productList)))
                kv.add(KeyValuePair("person_id", "" + personId))
                kv.add(KeyValuePair("sum", "$sum"))
                kv.add(KeyValuePair("have_tax", "" + if (chkHaveTax.isChecked) "1" else "0"))
                kv.add(KeyValuePair(PreInvoiceTable.dateTimeColumn,
                    "" + txtDateTime.text))
                DB.insert("pre_invoice", kv, true)
                preInvoiceId = PreInvoiceTable.count
            }
        },
            Dismiss@{AppUtils.dismissSafely(dialog)
                showSettingsPopup()})
    }
    /**
     * Uses the same per-row formula as updateTotal but over every row, including ones flagged
     * isDeleted. Example without discount: quantity 500, subtotal 50, taxRate 0, weight 3 gives
     * amount 50, vat 0, row 450, total 1350.
     */
    private fun rowsSum(): Double {
        var total = 0.0
        for (f in listMaker.productList) {
            var amount = f.subtotal
            if (f.offPercent > 0) amount = f.quantity * f.offPercent / 100
            val vat = if (f.taxRate > 0) AppUtils.add(f.quantity,-amount) * f.taxRate / 100 else 0.0
            val rowTotal = AppUtils.add(f.quantity , -amount,vat)
            total = AppUtils.add(total , rowTotal * f.weight)
        }
        return total
    }
    //UI
    fun updateTotal() {
        // Each row: amount is subtotal, or quantity * offPercent / 100 when offPercent > 0. vat is (quantity -
        // amount) * taxRate / 100, the row total is quantity - amount + vat, and that is scaled by
        // weight. Example: quantity 1000, offPercent 10, taxRate 9, weight 2 gives amount 100, vat 81,
        // row 981 and sum 1962.
        sum = 0.0
        for (f in listMaker.productList) {
            // Deleted rows stay in the list but are left out of the displayed total.
            if (f.isDeleted) continue
            var amount = f.subtotal
            if (f.offPercent > 0) amount = f.quantity * f.offPercent / 100
            val vat = if (f.taxRate > 0) AppUtils.add(f.quantity,-amount) * f.taxRate / 100 else 0.0
            val rowTotal = AppUtils.add(f.quantity , -amount,vat)
           sum = AppUtils.add(sum , rowTotal * f.weight)
        }
        when {
            // A negative total shows a warning instead of an amount; the else branch is reached
            // only when sum is NaN, for which both comparisons are false.
            sum >= 0 -> txtSumRows.text = Html.fromHtml(
                (MoneyFormat.formatLocalized(sum) + " " + G.currency))

            sum < 0 ->
                txtSumRows.text = getString(R.string.last_price_minus_please_check)

            else -> txtSumRows.setHint(R.string.all_sum)
        }
    }
//Popups
    fun showSettingsPopup() {
        // Both callbacks pass the current preInvoiceId, which onBeforeExit has set by the time
        // this popup appears.
        PopUps.showPopUpWithDefaults(
            activityRef,
            getString(R.string.invoice_settings),
            getString(R.string.please_select),
            getString(R.string.view_pre_invoice),
            getString(R.string.invoice_settings),
            {openInvoiceSettings(this)},
            null,
            {openPreInvoiceView(this)}
        )
    }

//Listeners
    private fun onSaveClick(maker: ActivityPreInvoiceMaker, view: View) {
        // Saving does not close the screen; the flow continues in the settings popup.
        maker.onBeforeExit()
    }

    private fun onConvertClick(maker: ActivityPreInvoiceMaker, view: View) {
        // Position 0 is passed; it only matters for delete when the host is ActivityInvoiceList.
        showActionSheet(
            maker.activityRef,
            0,
            maker.personId,
            maker.preInvoiceId
        )
    }

    private fun showDateTimePopup(maker: ActivityPreInvoiceMaker, view: View) {
        // 1. Load layout
        val popUpLayout = maker.layoutInflater.inflate(R.layout.popup_empty, null)

        // 2. Build dialog
        val dialog = PopUps.createDialog(maker.activityRef, popUpLayout).apply { if (!maker.isFinishing) show() }

        // 3. Find views
        val lytAll = popUpLayout.findViewById<LinearLayout>(R.id.lytAll).apply { gravity = Gravity.CENTER }
        popUpLayout.findViewById<TextView>(R.id.txtTitle).text = maker.getString(R.string.invoice_information)

        // 4. Add date/time view
        val dateTimeView = MyDateView(
            mContext = maker.activityRef,
            wrapLayout = lytAll,
            hintDescText = maker.getString(R.string.date_time),
            dateTimeToShow = maker.txtDateTime.text.toString(),
            dataOrTime1 =  MyDateView.getDateTimeType()
        )

        // 5. Save button
        ActionButton(
            maker.activityRef,
            lytAll,
            mString = maker.getString(R.string.save)
        ) {
                // Copies the picked value back as plain text into the date row.
                maker.txtDateTime.text = dateTimeView.string
                dialog.dismiss()
        }

        // 6. Apply the shared view setup to the popup
        AppUtils.styleViews(popUpLayout as ViewGroup)
    }
//navigation
    private fun openPreInvoiceView(maker: ActivityPreInvoiceMaker) {
        // ActivityInvoiceA4 receives the id under pre_invoice_id.
        maker.startActivity(
            Intent(maker.activityRef, ActivityInvoiceA4::class.java)
                .putExtra("pre_invoice_id", maker.preInvoiceId)
        )
    }
    private fun openInvoiceSettings(maker: ActivityPreInvoiceMaker) {
        val intent = Intent(maker.activityRef, ActivityInvoiceSettings::class.java)
            .putExtra("pre_invoice_id", maker.preInvoiceId)
        maker.startActivity(intent)
    }
    companion object
    {
        // Builds a bottom sheet with two entries for one pre-invoice: convert opens
        // ActivityAddOrEditBuySell with pre_invoice_id and buyer_id, and delete asks for
        // confirmation. position is only forwarded to the delete path.
        fun showActionSheet(
            activity: Activity,
            position: Int,
            buyerId: Long,
            preInvoiceId: Long
        ) {
            val bottomSheetDialog = BottomSheetDialog(activity)

            val view = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            view.findViewById<TextView>(R.id.txtFab).text = activity.getText(R.string.ic_invoice)

            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)

            // Convert to Invoice
            AppUtils.addSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.convert_to_invoice),
                activity.getString(R.string.ic_convert_to_100)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditBuySell::class.java)
                        .putExtra("pre_invoice_id", preInvoiceId)
                        .putExtra("buyer_id", buyerId)
                )
                // The sheet is closed after the edit screen is started.
                bottomSheetDialog.dismiss()
            }

            // Delete Pre-Invoice
            AppUtils.addSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.delete_invoice),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                showDeleteConfirm(activity, position, preInvoiceId)
                bottomSheetDialog.dismiss()
            }

            AppUtils.showBottomSheet(activity, bottomSheetDialog, view)
        }
        fun showDeleteConfirm(
            activity: Activity,
            position: Int,
            preInvoiceId: Long
        ) {
            // Only the trailing lambda does work: it runs onInvoiceDeleted with the same id and
            // position.
            PopUps.showPopUpWithDefaults(
                activity,
                activity.getString(R.string.delete_invoice),
                activity.getString(R.string.delete_invoice_desc),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                null,
                null
            ) { onInvoiceDeleted(preInvoiceId, activity, position) }
        }
        private fun onInvoiceDeleted(
            preInvoiceId: Long,
            activity: Activity,
            position: Int
        ) {
            // The record is not removed here; it is only flagged through setPendingSync, then
            // success is reported.
            PreInvoiceTable.setPendingSync(preInvoiceId, true)
            AppUtils.showMessage(activity.getString(R.string.invoice_delete_succsessful))

            // In the list screen, position must be the item's index in invoices, since it is both
            // removed and passed to notifyItemRemoved; any other host activity is finished
            // instead.
            if (activity is ActivityInvoiceList) {
                val invoiceList = activity
                invoiceList.invoices.remove(invoiceList.invoices[position])
                invoiceList.adapter!!.notifyItemRemoved(position)
            }
            else {
                activity. finish()
            }
        }
    }
}
