/*
 * Creates or edits one buy or sell invoice, stored as a header row in buy_sell plus one in_out row
 * per item, with linked pay_recive and cheque records. onCreate decides between editing and
 * creating from the buy_sell_id extra, checks permissions and builds the views. It then fills the
 * item list from a pre-invoice, the stored record or a saved draft. Changes to the items, the
 * overall discount and the payment lists all feed calculateTotals, which keeps totalAmount and the
 * remaining balance in the bottom bar current. Saving goes through onBeforeExit, which validates
 * stock, a negative balance and the invoice number, then inserts everything itself or hands off to
 * saveEdited. Payments made from this screen stay tagged with Constants.VALUE_NONE until
 * detachPayments settles them at save, and unsaved new item lists are kept as a JSON draft in
 * onPause.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.CheckBox

import inventory.InventoryRepository

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.PreInvoiceTable
import ir.zallemex.supermarket.marketer.Permissions as Authentication
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product

import java.util.ArrayList
import java.util.Collections

import kotlin.math.abs
import kotlin.math.max

import tools.AppUtils
import tools.Constants
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import tools.DB.DbRecords.Queries
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.custom_views.addHelpIcon
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.my_selector.other.ActivitySelectList

/**
 * Uses isBusy, bottomView, imgAttach, bitmap and columnEntries without declaring them here; in
 * this class isBusy means an existing record is being edited.
 */
class ActivityAddOrEditBuySell : ActivityRoot() {

    /**
     * Both are -1 when the caller passes no extra. Where a single party is needed, the code takes
     * max(buyerId, sellerId).
     */
    var buyerId: Long = 0
    var sellerId: Long = 0
    /**
     * Zero until onCreate sets it. For a new record it is generated up front, so the pay and
     * cheque screens opened before saving can already link to it.
     */
    private var buySellId: Long = 0
    /**
     * -1 when absent; the pre-invoice is loaded only when this is above zero.
     */
    private var preInvoiceId: Long = 0
    var isBuy: Boolean = false
        private set
    lateinit var pendingIds: ArrayList<Long>

    /**
     * Read from the record's update time column and passed to ImageLoader together with the
     * attachment name.
     */
    private var imageId: Long = 0

    /**
     * totalAmount is the item sum after the overall discount. totalPaid and totalCheques are
     * rebuilt from the database by refreshPayRecives and refreshCheques. The remaining balance is
     * totalAmount - totalPaid - totalCheques.
     */
    private var totalAmount = 0.0
    private var totalDiscount = 0.0
    private var totalPaid = 0.0
    private var totalCheques = 0.0
    /**
     * One-shot bypass flags. askNegativeValue is cleared when the user accepts a negative
     * remaining balance, and checkInventory when the user chooses to save without the stock check.
     * Both stay false for the rest of the activity, and onBeforeExit is re-entered right after
     * each is cleared.
     */
    private var askNegativeValue = true
    private var checkInventory = true

    lateinit var lytAll: LinearLayout
    lateinit var edtBuyer: StatusTextView
    lateinit var edtSeller: StatusTextView
    lateinit var payFlexView: MyFlexView
    lateinit var chequeFlexView: MyFlexView
    lateinit var edtOff: MyEditText
    lateinit var edtInfo: MyEditText
    lateinit var edtInvoiceNumber: MyEditText
    lateinit var edtDateTime: MyDateView
    lateinit var chkGoToInvoice: CheckBox
    /**
     * Only created for sells in initViews, so every read has to sit behind a sell check.
     */
    lateinit var chkHaveTax: CheckBox
    /**
     * Holds productList, the in-memory item rows. Removed rows stay in that list flagged is_remove
     * and are skipped by totals, drafts and inserts.
     */
    lateinit var listMaker: ListMaker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        disableSwipe()

        buyerId = intent.getLongExtra("buyer_id", -1)
        sellerId = intent.getLongExtra("seller_id", -1)
        preInvoiceId = intent.getLongExtra("pre_invoice_id", -1)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        // A record id passed in means editing. For a new record, a buyer id equal to
        // Constants.NO_ID marks it as a buy.
        isBusy = buySellId > 0
        isBuy = if (isBusy) BuySellTable.isBuy(buySellId) else buyerId == Constants.NO_ID
        if (!isBusy)
            // Generated before any view is built, because the pay and cheque buttons hand
            // buySellId to other screens.
            buySellId = DB.generateId("buy_sell")
        if (isBusy)
            setTitleText(if (isBuy) getString(R.string.edit_buy) else getString(R.string.edit_sell))
        else
            setTitleText(if (isBuy) getString(R.string.new_buy) else getString(R.string.new_sell))

        if (!isBusy) {
            // A new record needs at least one party from the caller, otherwise the screen closes
            // at once.
            if (buyerId == Constants.NO_ID && sellerId == Constants.NO_ID) {
                AppUtils.showStringResToast(R.string.person_not_found)
                finish()
                return
            }
        }

        if (isBusy) {
            if (isBuy) {
                // Edit checks pass the record id, while add checks below pass 0L.
                if (Authentication.isAccessRestricted(Authentication.editBuy, buySellId))
                    denyPermission()
            } else if (Authentication.isAccessRestricted(Authentication.editSell, buySellId))
                denyPermission()
        } else {
            if (isBuy) {
                if (Authentication.isAccessRestricted(Authentication.addBuy, 0L))
                    denyPermission()
            } else if (Authentication.isAccessRestricted(Authentication.addSell, 0L))
                denyPermission()
        }

        // The bottom bar action is the save. Buys save directly. Sells first run G.sync.check when
        // the checkServerBeforSaveList preference is on, and save only in its callback.
        bottomView.runTask(MyAsynTaskNew2({
            if (isBuy)
                onBeforeExit()
            else if (G.prefs.getBoolean("checkServerBeforSaveList", false)) {
                G.sync.check(activityRef, false) {
                    onBeforeExit()
                }
            } else
                onBeforeExit()
        }))
        pendingIds = ArrayList()
        lytAll = findViewById(R.id.lytAll)
        askNegativeValue = true

        // Must run before the loaders below, since they write into the views and into listMaker.
        initViews()

        // Only one source fills the item list: a pre-invoice comes first, then an existing record;
        // otherwise the user is offered the last draft.
        if (preInvoiceId > 0) {
            loadPreInvoice()
        } else if (isBusy)
            loadBuySell()
        else
            checkDraft()

        if (!isBusy)
            // New records get the next invoice number as a default. onBeforeExit still checks that
            // it is numeric and unused.
            edtInvoiceNumber.setText("${BuySellTable.nextInvoiceNumber()}")
    }

    /**
     * Builds the form top to bottom inside lytAll, so the call order is the on-screen order.
     * Editors registered with addColumn end up in columnEntries, and their text is written to
     * buy_sell columns of the same names on save.
     */
    fun initViews() {
        imgAttach = MyImageView(activityRef, lytAll, onClick = {
            PopUps.showImportImagePopup(this)
        }).img

        edtBuyer = StatusTextView(activityRef, lytAll, descText = getString(R.string.buyer))
        edtSeller = StatusTextView(activityRef, lytAll, descText = getString(R.string.seller))
        // Party pickers exist only for new records. A buy lets the user choose the seller and a
        // sell lets them choose the buyer; the other side stays as the caller passed it.
        if (!isBusy) {
            edtBuyer.setText(Person.getPersonName(buyerId))
            edtSeller.setText(Person.getPersonName(sellerId))
            edtSeller.setOnClickListener {
                if (!isBuy) return@setOnClickListener
                ActivitySelectList.startSingleSelect(activityRef, ActivitySelectList.sellersTable) {
                    sellerId = it
                    edtSeller.setText(Person.getPersonName(sellerId))
                }
            }
            edtBuyer.setOnClickListener {
                if (isBuy) return@setOnClickListener
                ActivitySelectList.startSingleSelect(activityRef, ActivitySelectList.buyersTable) {
                    buyerId = it
                    edtBuyer.setText(Person.getPersonName(buyerId))
                }
            }
        }


        // Any change to the item list recalculates the totals.
        listMaker = ListMaker(activityRef, lytAll, if (isBuy) ListMaker.MODE_BUY else ListMaker.MODE_SELL) {
            calculateTotals()
        }

        edtOff = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.all_off), inputType = MyEditText.Companion.typePrice)
        addColumn(edtOff, "off")
        addHelpIcon(edtOff, R.string.ic_lin_help) {
            PopUps.showPopUpWithDefaults(activityRef, getString(R.string.help), getString(R.string.off_all_desc))
        }
        // The overall discount is subtracted once from the summed item totals, and each text
        // change recalculates.
        edtOff.addTextChangedCallback {
            calculateTotals()
        }

        payFlexView = MyFlexView(activityRef)
        payFlexView.setClearBtnVisibility(false)
        lytAll.addView(payFlexView)
        if (isBuy)
            payFlexView.setHintAndDescText(getString(R.string.payes))
        else
            payFlexView.setHintAndDescText(getString(R.string.recives))
        // The pay screen gets both parties, this invoice id and the VALUE_NONE flag. It is started
        // without a result, and the list is reloaded in onResume.
        payFlexView.addButton(getString(if (isBuy) R.string.new_pay else R.string.new_recive), R.string.ic_lin_bankcard) {
            val intent = Intent(this, ActivityAddOrEditPayRecive::class.java)
            intent.putExtra("payer_id", buyerId)
            intent.putExtra("receiver_id", sellerId)
            intent.putExtra("buy_sell_id", buySellId)
            intent.putExtra(Constants.VALUE_NONE, true)
            startActivity(intent)
        }

        chequeFlexView = MyFlexView(activityRef)
        chequeFlexView.setHintAndDescText(getString(if (isBuy) R.string.payed_cheques else R.string.recived_cheques))
        chequeFlexView.setClearBtnVisibility(false)
        // Started with request code 50, which onActivityResult does not handle; the cheque list is
        // reloaded in onResume instead.
        chequeFlexView.addButton(getString(R.string.new_cheque), R.string.ic_lin_cheque) {
            val intent = Intent(this, ActivityAddOrEditCheque::class.java)
            intent.putExtra("payer_id", buyerId)
            intent.putExtra("receiver_id", sellerId)
            intent.putExtra("buy_sell_id", buySellId)
            intent.putExtra(Constants.VALUE_NONE, true)
            startActivityForResult(intent, 50)
        }

        lytAll.addView(chequeFlexView)

        edtDateTime = MyDateView(activityRef, lytAll, hintDescText = getString(if (isBuy) R.string.buy_date else R.string.sell_date), dateTimeToShow = AppUtils.getShamsiDateTimeString())
        addColumn(edtDateTime, BuySellTable.dateTimeColumn)

        edtInvoiceNumber = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.invoice_number), inputType = MyEditText.Companion.typePlain)
        addColumn(edtInvoiceNumber, "invoice_number")
        // Invoice numbers are used only for sells. For buys the field stays registered in
        // columnEntries but is hidden.
        if (isBuy) edtInvoiceNumber.visibility = View.GONE

        edtInfo = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.more_info), max_line = 10, max_lenght = 1000)
        addColumn(edtInfo, BuySellTable.infoColumn)

        if (!isBuy)
            chkHaveTax = ViewFactory.createCheckBox(activityRef, lytAll, getString(R.string.this_sell_have_tax))
        chkGoToInvoice = ViewFactory.createCheckBox(activityRef, lytAll, getString(R.string.after_save_goto_invoice_menu))


    }

    /**
     * Inserts one in_out row per item and marks the product and inventory entries for update;
     * removed rows are skipped. invoice_row_id is the row's 1-based position in productList, which
     * loadBuySell reads back as rowIndex and sorts by. person_id is max(buyerId, sellerId), so
     * buyerId -1 and sellerId 42 store 42. price is the per-unit value from calculatePrice.
     */
    fun saveRow(orderRow: BuySellEditForm) {

        if (orderRow.is_remove) return

        val entryList = arrayListOf(
                KeyValuePair("name", orderRow.name),
                KeyValuePair("invoice_row_id", "${listMaker.productList.indexOf(orderRow) + 1}"),
                KeyValuePair("product_id", "${orderRow.productId}"),
                KeyValuePair("sku_id", "${orderRow.skuId}"),
                KeyValuePair("service_id", "${orderRow.serviceId}"),
                KeyValuePair("invoice_cost_id", "${orderRow.invoiceCostId}"),
                KeyValuePair("service_fix_price", "${orderRow.serviceFixPrice}"),
                KeyValuePair("store_id", "${orderRow.storeId}"),
                KeyValuePair("person_id", "${max(buyerId, sellerId)}"),
                KeyValuePair("is_sub", if (orderRow.isSub) "1" else "0"),
                KeyValuePair("buy_sell_id", "$buySellId"),
                KeyValuePair("fee", "${orderRow.fee}"),
                KeyValuePair("price", "${calculatePrice(orderRow)}"),
                KeyValuePair("off", "${orderRow.off}"),
                KeyValuePair("off_percent", "${orderRow.offPercent}"),
                KeyValuePair("unit", "${orderRow.unit}"),
                KeyValuePair("invoice_info", "${orderRow.invoiceInfo}"),
                KeyValuePair(InOutTable.dateTimeColumn, edtDateTime.string)
        )

        // Buys store the count as input; sells store it as output plus the row tax, which is
        // forced to 0 when the have-tax box is unchecked.
        if (isBuy)
            entryList.add(KeyValuePair("input", "${orderRow.count}"))
        else {
            entryList.add(KeyValuePair("output", "${orderRow.count}"))
            entryList.add(KeyValuePair("tax", if (chkHaveTax.isChecked) "${orderRow.tax}" else "0"))
        }


        DB.insert("in_out", entryList, true)
        BaseTable.markMustUpdate("product", orderRow.productId)
        BaseTable.markMustUpdate("inventory", orderRow.productId)
    }

    /**
     * Unit price of one row, not multiplied by count. offPercent takes precedence over a fixed off
     * when both are set. For example, fee 1000, offPercent 10 and tax 9 give 900, then 900 + 81 =
     * 981.
     */
    fun calculatePrice(orderRow: BuySellEditForm): Double {
        var price = orderRow.fee
        if (orderRow.offPercent > 0) {
            val percentPrice = orderRow.offPercent * price / 100
            price = AppUtils.calculate(price, -percentPrice)
        } else if (orderRow.off > 0)
            price = AppUtils.calculate(price, -orderRow.off)
        if (orderRow.tax > 0) {
            val taxPrice = orderRow.tax * price / 100
            price = AppUtils.calculate(price, taxPrice)
        }
        return price
    }

    /**
     * Save entry point, called from the bottom bar task and re-entered from the negative-balance
     * and stock popups after they clear their flags. When editing it checks stock and balance,
     * then delegates to saveEdited. A new record also checks the parties and invoice number here
     * before inserting.
     */
    override fun onBeforeExit() {

        if (isBusy) {
            if (!validateParties())
                return
            // A remaining balance below zero means payments exceed the total. For example, amount
            // 5000, paid 3000 and cheques 2500 give -500, so the popup appears until the user
            // accepts it once.
            if (askNegativeValue && AppUtils.calculate(totalAmount, -totalPaid, -totalCheques) < 0) {
                showNegativeValuePopup()
                return
            }
            saveEdited()
            return
        }

        // Both ids at or below zero, such as the -1 default, mean no party was chosen.
        if (buyerId <= 0 && sellerId <= 0) {
            AppUtils.showStringResToast(R.string.person_not_selected)
            return
        }

        if (!validateParties())
            return

        val totalRemain = AppUtils.calculate(totalAmount, -totalPaid, -totalCheques)
        if (askNegativeValue && totalRemain < 0) {
            showNegativeValuePopup()
            return
        }

        if (!isBuy) {
            if (edtInvoiceNumber.string.isNotEmpty()) {
                // A non-empty value whose long reading is 0 is rejected. An empty field skips both
                // checks.
                if (edtInvoiceNumber.long == 0L) {
                    AppUtils.showStringResToast(R.string.invoice_number_must_be_number)
                    edtInvoiceNumber.setErrorRes(R.string.error)
                    return
                }
                // New records pass 0L as the id to exclude. saveEdited passes its own id so that
                // an unchanged number is not reported as used.
                if (BuySellTable.isInvoiceNumberUsed(edtInvoiceNumber.long, 0L)) {
                    PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), getString(R.string.invoice_number_exist), noStr = "")
                    edtInvoiceNumber.setErrorRes(R.string.invoice_number_used_befor)
                    return
                }
            }
        }

        // Recomputed just before writing, so the stored amount matches the current rows and
        // discount.
        calculateTotals()

        // pay stores only totalPaid; cheque amounts are not included in it.
        val fields = arrayListOf(
                KeyValuePair("buy_sell_id", "$buySellId"),
                KeyValuePair("name", "${Person.getPersonName(max(buyerId, sellerId))}"),
                KeyValuePair("amount", "$totalAmount"),
                KeyValuePair("pay", "$totalPaid"),
                KeyValuePair("off", "${edtOff.double}"),
                KeyValuePair("buyer_id", "$buyerId"),
                KeyValuePair("seller_id", "$sellerId")
        )

        if (!isBuy) {
            fields.add(KeyValuePair("have_tax", if (chkHaveTax.isChecked) "1" else "0"))
        }

        columnEntries.forEach {
            fields.add(KeyValuePair("${it.columnName}", AppUtils.getInputText(it.editor)))
        }

        // The header is inserted before the rows that reference it by buy_sell_id.
        DB.insert("buy_sell", fields, true)

        // Iterate order details
        listMaker.productList.forEach { orderRow ->
            saveRow(orderRow)
        }

        // Runs after the insert, so payments created on this screen are settled with the invoice
        // date.
        detachPayments()

        Person.refreshBalance(buyerId)
        Person.refreshBalance(sellerId)

        // Refresh inventory
        listMaker.productList.forEach {
            InventoryRepository.refreshSku(it.productId)
        }
        if (bitmap != null)
            AppUtils.saveBitmapToFile(bitmap!!, "buy_sell_$buySellId.jpg")

        AppUtils.showStringResToast(R.string.saved)

        if (chkGoToInvoice.isChecked) openInvoice()

        // isSaved tells onPause to clear the draft instead of storing the list that was just
        // saved.
        intent.putExtra("isSaved", true)
        finish()
        DatabaseManager.deleteTempRecords()

    }

    /**
     * Accepting clears askNegativeValue and re-runs onBeforeExit; declining leaves the form open.
     */
    private fun showNegativeValuePopup() {
        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.minesValue_title), getString(R.string.minesValue_desc), getString(R.string.yes_apply), getString(R.string.no),
                task = {
            askNegativeValue = false
            onBeforeExit()
        })
    }

    /**
     * Update path for an existing record, reached from onBeforeExit after the stock and balance
     * checks. It rewrites the header, settles this screen's payments, then walks productList and
     * writes only rows flagged isChanged. Removed rows are marked removed through
     * InOutTable.setRemoved, rows without an inOutId are inserted through saveRow, and the rest
     * are updated in place.
     */
    private fun saveEdited() {
        if (!isBuy) {
            if (edtInvoiceNumber.string.isNotEmpty()) {
                if (edtInvoiceNumber.long == 0L) {
                    AppUtils.showStringResToast(R.string.invoice_number_must_be_number)
                    edtInvoiceNumber.setErrorRes(R.string.error)
                    return
                }
                if (BuySellTable.isInvoiceNumberUsed(edtInvoiceNumber.long, buySellId)) {
                    PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), getString(R.string.invoice_number_exist), noStr = "")
                    edtInvoiceNumber.setErrorRes(R.string.invoice_number_used_befor)
                    return
                }
            }
        }

        calculateTotals()

        // Set taxes to 0 if user don't select "have tax" option
        if (BuySellTable.hasTax(buySellId)) {
            if (!chkHaveTax.isChecked) {
                listMaker.productList.forEach {
                    if (it.tax > 0) {
                        it.tax = 0.0
                        // Flagging the row makes the loop below rewrite it with tax 0.
                        it.isChanged = true
                    }
                }
            }
        }


        // The parties are not part of the update, so buyer and seller stay as stored.
        val entries = arrayListOf(
                KeyValuePair("name", "${Person.getPersonName(max(buyerId, sellerId))}"),
                KeyValuePair("amount", "$totalAmount"),
                KeyValuePair("pay", "$totalPaid"),
                KeyValuePair("off", "${edtOff.double}")
        )

        if (!isBuy) {
            entries.add(KeyValuePair("have_tax", if (chkHaveTax.isChecked) "1" else "0"))
        }

        columnEntries.forEach {
            entries.add(KeyValuePair("${it.columnName}", AppUtils.getInputText(it.editor)))
        }

        DB.updateWhere("buy_sell", entries, KeyValuePair("buy_sell_id", "$buySellId"), true)

        detachPayments()

        listMaker.productList.forEach { orderRow ->

            if (orderRow.rowIndex != listMaker.productList.indexOf(orderRow) + 1)
                orderRow.isChanged = true

            if (orderRow.isChanged) {

                if (orderRow.is_remove) {
                    InOutTable.setRemoved(orderRow.inOutId, true)
                } else {

                    if (orderRow.inOutId == 0L) {
                        // This is a new row
                        saveRow(orderRow)
                    } else {
                        // Update existing row

                        val fields = arrayListOf(
                                KeyValuePair("name", orderRow.name),
                                KeyValuePair("invoice_row_id", "${listMaker.productList.indexOf(orderRow) + 1}"),
                                KeyValuePair("price", "${calculatePrice(orderRow)}"),
                                KeyValuePair("fee", "${orderRow.fee}"),
                                KeyValuePair("off", "${orderRow.off}"),
                                KeyValuePair("off_percent", "${orderRow.offPercent}"),
                                KeyValuePair(InOutTable.dateTimeColumn, edtDateTime.string),
                                KeyValuePair("invoice_info", orderRow.invoiceInfo),
                                KeyValuePair("tax", "${orderRow.tax}"),
                                KeyValuePair("service_fix_price", "${orderRow.serviceFixPrice}"),
                                KeyValuePair("unit", "${orderRow.unit}")
                        )

                        if (isBuy)
                            fields.add(KeyValuePair("input", "${orderRow.count}"))
                        else
                            fields.add(KeyValuePair("output", "${orderRow.count}"))

                        // product_id and sku_id are not in this update, so an existing row keeps
                        // the item it was created with.
                        DB.updateWhere("in_out", fields, KeyValuePair("in_out_id", "${orderRow.inOutId}"), true)

                        if (orderRow.productId > 0)
                            BaseTable.markMustUpdate("product", orderRow.productId)

                    }


                }
            }

        }

        if (bitmap != null)
            AppUtils.saveBitmapToFile(bitmap!!, "buy_sell_$buySellId.jpg")

        // The parties and this invoice are marked for update before BaseTable.resetAll, so later
        // reads pick up the edited values.
        BaseTable.markMustUpdate("person", buyerId)
        BaseTable.markMustUpdate("person", sellerId)
        BaseTable.markMustUpdate("buy_sell", buySellId)
        BaseTable.resetAll()
        AppUtils.showStringResToast(R.string.edited)


        if (chkGoToInvoice.isChecked) openInvoice()

        intent.putExtra("isSaved", true)
        finish()
        DatabaseManager.deleteTempRecords()


    }

    /**
     * Sums every non-removed row as the per-unit price after discount and tax, times count, then
     * subtracts the overall discount. For example, fee 1000, offPercent 10, tax 9 and count 2 give
     * a discount of 100, a price of 900, tax of 81, and 981 * 2 = 1962, with totalDiscount 200. An
     * overall off of 62 then leaves totalAmount at 1900. The remaining balance uses whatever
     * totalPaid and totalCheques the last refresh loaded.
     */
    fun calculateTotals() {
        totalAmount = 0.0
        totalDiscount = 0.0
        listMaker.productList.forEach {
            if (!it.is_remove) {
                val price = it.fee
                // The fixed off is used as it is, unless offPercent is set, which replaces it.
                var discount = it.off
                if (it.offPercent > 0)
                    discount = it.fee * it.offPercent / 100
                var subTotalAmount = AppUtils.calculate(price, -discount)
                val tax = if (it.tax > 0) it.tax * subTotalAmount / 100 else 0.0
                subTotalAmount = AppUtils.calculate(subTotalAmount, tax)

                totalAmount = AppUtils.calculate(totalAmount, subTotalAmount * it.count)
                totalDiscount = AppUtils.calculate(totalDiscount, discount * it.count)
            }
        }

        val allDiscount = edtOff.double
        totalAmount = AppUtils.calculate(totalAmount, -allDiscount)

        val totalRemain = AppUtils.calculate(totalAmount, -totalPaid, -totalCheques)
        // The bottom title is set on the UI thread whichever thread calls this, including the save
        // task started from bottomView.
        runOnUiThread {
            updateBottomTitle(totalRemain)
        }

    }

    /**
     * A remaining balance of zero or more shows what is still due on the buy or sell. A negative
     * one shows its absolute value, in full format, as owed to the person.
     */
    private fun updateBottomTitle(totalRemain: Double) {
        if (totalRemain >= 0) {
            if (isBuy)
                bottomView.txtTitleBottom.text = getString(R.string.estimate_from_buy) + " : " + MoneyFormat.format2(totalRemain) + " " + G.currency
            else
                bottomView.txtTitleBottom.text = getString(R.string.estimate_from_sell) + " : " + MoneyFormat.format2(totalRemain) + " " + G.currency
        } else {
            bottomView.txtTitleBottom.text = Html.fromHtml(getString(R.string.talabe_person) + " " + MoneyFormat.formatFull(abs(totalRemain)) + " " + G.currency)
        }
    }


    /**
     * Opens the A4 invoice for this id and closes the form.
     */
    private fun openInvoice() {
        //Open invoice
        startActivity(Intent(this, ActivityInvoiceA4::class.java).putExtra("buy_sell_id", buySellId))
        finish()
    }


    private fun compareByRowIndex(a: BuySellEditForm, b: BuySellEditForm): Int {
        return Integer.compare(a.rowIndex, b.rowIndex)
    }

    /**
     * Fills the form from the stored header and its non-removed in_out rows. Each row keeps
     * rowIndex and inOutId, so saveEdited can detect renumbering and update in place. Names and
     * units are refreshed from the linked product (plus the sku name), service or invoice cost;
     * only free rows keep their stored unit. The list is sorted by rowIndex before rebuildRows, so
     * the screen order matches invoice_row_id.
     */
    fun loadBuySell() {
        var sql = "SELECT * FROM buy_sell where buy_sell_id = '$buySellId' ;"
        var cursor = G.database.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            buyerId = CursorHelper.getLongOrZero(cursor, "buyer_id")
            sellerId = CursorHelper.getLongOrZero(cursor, "seller_id")
            edtBuyer.setText(Person.getPersonName(buyerId))
            edtSeller.setText(Person.getPersonName(sellerId))
            edtOff.setText(CursorHelper.getDouble(cursor, "off"))
            edtInfo.setText(CursorHelper.getString(cursor, BuySellTable.infoColumn))
            edtDateTime.setText(CursorHelper.getString(cursor, BuySellTable.dateTimeColumn))
            // The update time column doubles as the image key handed to ImageLoader at the end.
            imageId = CursorHelper.getLongOrZero(cursor, BuySellTable.updateTimeColumn)

            if (!isBuy) chkHaveTax.setCheckedImmediately(CursorHelper.getIntOrZero(cursor, "have_tax") == 1)
            if (CursorHelper.getLongOrZero(cursor, "invoice_number") > 0)
                edtInvoiceNumber.setText("${CursorHelper.getLongOrZero(cursor, "invoice_number")}")
        }
        cursor.close()

        sql = "SELECT * FROM in_out WHERE buy_sell_id = $buySellId AND ${InOutTable.removeColumn} = 0"
        cursor = G.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val orderRow = BuySellEditForm(isBuy)
            orderRow.name = CursorHelper.getString(cursor, "name")

            orderRow.rowIndex = CursorHelper.getIntOrZero(cursor, "invoice_row_id")
            orderRow.inOutId = CursorHelper.getLongOrZero(cursor, "in_out_id")
            orderRow.productId = CursorHelper.getLongOrZero(cursor, "product_id")
            orderRow.skuId = CursorHelper.getLongOrZero(cursor, "sku_id")
            orderRow.serviceId = CursorHelper.getLongOrZero(cursor, "service_id")
            orderRow.invoiceCostId = CursorHelper.getLongOrZero(cursor, "invoice_cost_id")
            orderRow.fee = CursorHelper.getDouble(cursor, "fee")
            orderRow.off = CursorHelper.getDouble(cursor, "off")
            orderRow.tax = CursorHelper.getDouble(cursor, "tax")
            orderRow.invoiceInfo = CursorHelper.getString(cursor, "invoice_info")
            orderRow.offPercent = CursorHelper.getDouble(cursor, "off_percent")
            orderRow.serviceFixPrice = CursorHelper.getDouble(cursor, "service_fix_price")
            orderRow.isSub = CursorHelper.getIntOrZero(cursor, "is_sub") == 1

            // Buys read the quantity from input and sells from output, mirroring saveRow.
            if (isBuy) orderRow.count = CursorHelper.getDouble(cursor, "input")
            else orderRow.count = CursorHelper.getDouble(cursor, "output")

            if (orderRow.productId > 0) {
                val product = Queries.loadProduct(orderRow.productId)
                // The stored name is replaced by the current product name, so later renames show
                // on reopened invoices.
                orderRow.name = product.name
                orderRow.priceLabel = Product.getPriceLabel(orderRow.productId)
                orderRow.unit = Product.getUnit(orderRow.productId)
                orderRow.totalPrice = Product.getSellPrice(orderRow.productId)
                orderRow.isSub = CursorHelper.getIntOrZero(cursor, "is_sub") == 1

                if (orderRow.skuId > 0) {
                    val sku = Queries.loadSku(orderRow.skuId)
                    orderRow.name = orderRow.name + " " + sku.name
                    orderRow.skuCode = sku.skuCode
                }
            } else if (orderRow.serviceId > 0) {
                val service = Queries.loadService(orderRow.serviceId)
                orderRow.name = service.name
                orderRow.unit = service.unit
            } else if (orderRow.invoiceCostId > 0) {
                val invoiceCost = Queries.loadInvoiceCost(orderRow.invoiceCostId)
                orderRow.name = invoiceCost.name
                orderRow.unit = invoiceCost.unit
            } else {
                orderRow.unit = CursorHelper.getString(cursor, "unit")
            }

            listMaker.productList.add(orderRow)
        }
        cursor.close()

        Collections.sort(listMaker.productList) { a, b -> compareByRowIndex(a, b) }

        listMaker.rebuildRows()
        ImageLoader().loadImage(this, "buy_sell_$buySellId", imgAttach, imageId)
    }

    /**
     * Replaces productList with the rows stored as JSON for the pre-invoice and takes its person
     * as the buyer.
     */
    fun loadPreInvoice() {
        val json = PreInvoiceTable.getContent(preInvoiceId)
        val type = object : TypeToken<ArrayList<BuySellEditForm>>() {}.type
        listMaker.productList = GsonBuilder().create().fromJson<ArrayList<BuySellEditForm>>(json, type)
        listMaker.rebuildRows()

        buyerId = PreInvoiceTable.getPersonId(preInvoiceId)
        edtBuyer.setText(Person.getPersonName(buyerId))
    }


    /**
     * A stored draft longer than one character triggers the prompt. Yes restores it and no clears
     * it, so either way the stored draft ends up empty.
     */
    fun checkDraft() {
        // Check for draft
        val json = SettingTable.getStringOr("lastBuySellDraft", "")
        if (json.length > 1) {
            val question = getString(R.string.add_product_list_draft_desc)
            val yes = getString(R.string.yes)
            val no = getString(R.string.no)
            PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), question, yesStr = yes, noStr = no, task2 = { clearDraft() }, task = { restoreDraft(json) })
        }
    }

    private fun clearDraft() {
        SettingTable.putString("lastBuySellDraft", "")
    }

    /**
     * Draft rows are the non-removed rows that onPause serialized. On a sell, any row with tax
     * above zero ticks the have-tax box, so saveRow keeps those taxes.
     */
    private fun restoreDraft(json: String) {
        val type = object : TypeToken<ArrayList<BuySellEditForm>>() {}.type
        val list: ArrayList<BuySellEditForm> = GsonBuilder().create().fromJson(json, type)
        listMaker.productList = list

        var mayTaxed = false
        listMaker.productList.forEach {
            if (it.tax > 0) {
                mayTaxed = true
            }
        }

        if (!isBuy)
            chkHaveTax.setCheckedImmediately(mayTaxed)

        listMaker.rebuildRows()
        SettingTable.putString("lastBuySellDraft", "")
    }


    /**
     * Reloads the pay_recive rows linked to this invoice and rebuilds the list and totalPaid from
     * zero before recalculating. Rows whose info still equals Constants.VALUE_NONE are the ones
     * detachPayments will settle on save, and they get a delete icon. Every other row hides the
     * icon and opens its details instead. Called from onResume, so returning from the pay screen
     * picks up new rows.
     */
    fun refreshPayRecives() {
        payFlexView.clear()
        totalPaid = 0.0
        val select = "SELECT * FROM pay_recive WHERE buy_sell_id = $buySellId AND ${PayReciveTable.removeColumn} = 0"
        val cursor: Cursor = G.database.rawQuery(select, null)
        while (cursor.moveToNext()) {
            val id = CursorHelper.getLongOrZero(cursor, "pay_recive_id")
            val amount = CursorHelper.getDouble(cursor, "amount")
            totalPaid += amount
            val flex = ViewFactory.createTextView(this, null, "${MoneyFormat.format2(amount)} ${G.currency}")
            payFlexView.addItem(flex)

            if (CursorHelper.getString(cursor, PayReciveTable.infoColumn) == Constants.VALUE_NONE)
                flex.findViewById<View>(R.id.txtIcon).setOnClickListener {
                    confirmDeletePayRecive(id, flex)
                }
            else {
                flex.findViewById<View>(R.id.txtIcon).visibility = View.GONE
                flex.setOnClickListener {
                    PayReciveTable.openDetails(activityRef, id)
                }
            }
        }
        cursor.close()
        calculateTotals()

        if (totalPaid > 0) {
            if (isBuy)
                payFlexView.setTitle(getString(R.string.sum_payes) + " " + MoneyFormat.format2(totalPaid) + " " + G.currency)
            else
                payFlexView.setTitle(getString(R.string.sum_recives) + " " + MoneyFormat.format2(totalPaid) + " " + G.currency)
        } else
            payFlexView.hideTitle()
    }

    private fun confirmDeletePayRecive(id: Long, flex: View) {
        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), getString(R.string.are_you_sure), task = {
            deletePayRecive(id, flex)
        })
    }

    /**
     * refreshPayRecives rebuilds the list right after, which also recomputes totalPaid and the
     * bottom title.
     */
    private fun deletePayRecive(id: Long, flex: View) {
        BaseTable.deleteRecord("pay_recive", id)
        payFlexView.removeItem(flex)
        refreshPayRecives()
    }

    /**
     * Works like refreshPayRecives, but for cheques. Cheques still marked VALUE_NONE can be
     * deleted here; others show their pass-state icon and open the cheque screen.
     */
    fun refreshCheques() {
        chequeFlexView.clear()
        totalCheques = 0.0
        val select = "SELECT * FROM cheque WHERE buy_sell_id = $buySellId AND ${Cheque.removeColumn} = 0"
        val cursor: Cursor = G.database.rawQuery(select, null)
        while (cursor.moveToNext()) {
            val id = CursorHelper.getLongOrZero(cursor, "cheque_id")
            val isPassed = CursorHelper.getIntOrZero(cursor, "is_passed")
            val amount = CursorHelper.getDouble(cursor, "amount")
            // Cheques in state 3 are not counted in the total
            if (isPassed != 3)
                totalCheques = AppUtils.calculate(totalCheques, amount)
            val flex = ViewFactory.createTextView(this, null, "${MoneyFormat.format2(amount)} ${G.currency}")
            chequeFlexView.addItem(flex)

            if (CursorHelper.getString(cursor, Cheque.infoColumn) == Constants.VALUE_NONE)
                flex.findViewById<View>(R.id.txtIcon).setOnClickListener {
                    confirmDeleteCheque(id, flex)
                }
            else {
                flex.findViewById<TextView>(R.id.txtIcon).setText(Cheque.getPassIcon(isPassed))
                flex.setOnClickListener {
                    openCheque(id)
                }
            }
        }
        cursor.close()
        calculateTotals()

        if (totalCheques > 0)
            chequeFlexView.setTitle(getString(R.string.cheques_price) + " " + MoneyFormat.format2(totalCheques) + " " + G.currency)
        else
            chequeFlexView.hideTitle()
    }

    private fun openCheque(id: Long) {
        Cheque.openCheque(activityRef, id)
    }

    private fun confirmDeleteCheque(id: Long, flex: View) {
        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), getString(R.string.are_you_sure), task = {
            deleteCheque(id, flex)
        })
    }

    private fun deleteCheque(id: Long, flex: View) {
        BaseTable.deleteRecord("cheque", id)
        chequeFlexView.removeItem(flex)
        refreshCheques()
    }


    /**
     * Stock check for sells only, skipped once the user has chosen to save without it. Each
     * non-removed product row must fit within available stock, and return@forEach moves on to the
     * next row once one passes. The first row over stock shows a popup and makes the method return
     * false.
     */
    fun validateParties(): Boolean {
        if (!checkInventory) return true
        if (isBuy) return true
        listMaker.productList.forEach {
            if (!it.is_remove && it.productId != 0L) {
                var includeInvoiceCount = 0.0
                // When editing, the quantity this invoice's row already holds is added to the
                // available stock, so the row's earlier amount is not counted against it.
                if (isBusy) includeInvoiceCount = InOutTable.maxAmount(it.inOutId)
                if (isBusy && InOutTable.hasInput(it.inOutId)) {
                    val zarib = Product.getZarib(it.productId)
                    if (zarib != 0.0)
                        includeInvoiceCount /= zarib
                }
                // Sku rows compare the count with the sku total. Sub-unit rows compare count /
                // zarib with the product total plus the included amount plus subTotal / zarib.
                if (it.skuId > 0) {
                    if (it.count <= InventoryRepository.loadSkuInventory(it.skuId).total + includeInvoiceCount)
                        return@forEach
                } else if (it.isSub) {
                    val productInventory = InventoryRepository.findProductInventory(it.productId)
                    val zarib = Product.getZarib(it.productId)
                    if (zarib != 0.0) {
                        // With zarib 12, total 2, subTotal 6, no included amount and count 24: 24
                        // / 12 = 2 against 2 + 0 + 0.5 = 2.5, so the row passes.
                        val totalInventoryInZarib = AppUtils.calculate(productInventory.total, includeInvoiceCount, productInventory.subTotal / zarib)
                        if (it.count / zarib <= totalInventoryInZarib) return@forEach
                    } else {
                        // Zarib is zero, so inventoryCount is not changed
                        val totalInventoryInZarib = AppUtils.calculate(productInventory.total, includeInvoiceCount)
                        if (it.count <= totalInventoryInZarib) return@forEach
                    }
                } else if (it.count <= InventoryRepository.findProductInventory(it.productId).total + includeInvoiceCount)
                    return@forEach

                val message = getString(R.string.inserted_count_large_then_inventory)
                // The second button saves without the stock check through
                // skipInventoryCheckAndSave.
                PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), message.replace("#", it.name),
                        yesStr = getString(R.string.ok),
                        noStr = getString(R.string.save_no_check_inventory),
                        task2 = { skipInventoryCheckAndSave() },
                        task = {})
                return false
            }
        }
        return true
    }

    private fun skipInventoryCheckAndSave() {
        checkInventory = false
        onBeforeExit()
    }

    /**
     * Runs on return from the pay, cheque and product screens, so both payment lists and the
     * totals are reloaded here. The scanner camera restarts if listMaker has one.
     */
    override fun onResume() {
        super.onResume()

        listMaker.scanner?.startCamera()

        refreshPayRecives()
        refreshCheques()

        calculateTotals()
    }

    /**
     * Settles the payments created on this screen for this invoice, the ones still marked with
     * Constants.VALUE_NONE. A single update clears the marker on cheques, resets sendToServer to 0
     * and sets their date to the invoice date. Each matching pay_recive row goes through
     * PayReciveTable.settle with the same date. Both save paths call this after writing the
     * header.
     */
    fun detachPayments() {
        G.database.execSQL("UPDATE cheque SET ${Cheque.infoColumn} = '' , ${Cheque.sendToServerColumn} = 0 , ${Cheque.dateTimeColumn} = ? WHERE ${Cheque.infoColumn} = '${Constants.VALUE_NONE}' AND buy_sell_id = $buySellId", arrayOf(edtDateTime.string))
        val sql = "SELECT * FROM pay_recive WHERE buy_sell_id = '$buySellId'  and  ${PayReciveTable.infoColumn} = '${Constants.VALUE_NONE}'"
        val cursor: Cursor = G.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            PayReciveTable.settle(CursorHelper.getLongOrZero(cursor, "pay_recive_id"), edtDateTime.string, true)
        }
        cursor.close()
    }

    /**
     * Keeps a JSON draft of the non-removed rows only for a new, unsaved, non-empty list. Every
     * other case clears the draft, including after a save, because isSaved is set before finish.
     */
    override fun onPause() {
        super.onPause()

        if (listMaker.scanner != null)
            listMaker.scanner?.stopCamera()

        val isSaved = intent.getBooleanExtra("isSaved", false)
        if (!isBusy && !isSaved && listMaker.productList.size > 0) {
            val gson = Gson()
            val filteredList = ArrayList<BuySellEditForm>()
            for (item in listMaker.productList) {
                if (!item.is_remove)
                    filteredList.add(item)
            }
            val json = gson.toJson(filteredList)

            SettingTable.putString("lastBuySellDraft", json)
        } else {
            SettingTable.putString("lastBuySellDraft", "")
        }
    }


    /**
     * Handles the product picker result, whose product_id extra is a prefixed string. A product
     * prefix loads the item popup directly. A sku prefix opens the sku selector with the rest of
     * the string as aditialInfo, then loads the chosen entry as sku followed by its id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Product.requestCode && resultCode == Activity.RESULT_OK) {
            val productId = data?.extras?.getString("product_id")
            if (productId!!.startsWith("product"))
                listMaker.loadProductInPopup(this, null, null, productId)
            else if (productId.startsWith("sku"))
                ActivitySelectList.startSingleSelect(activityRef, "sku", aditialInfo = productId.replace("sku", "")) {
                    listMaker.loadProductInPopup(this, null, null, "sku$it")
                }
        }

    }

    /**
     * With the isScanByKeyVolumeDown preference on and a scanner present, volume down resumes the
     * scanner preview and consumes the key; otherwise the default handling decides.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && G.prefs.getBoolean("isScanByKeyVolumeDown", false)) {
            if (listMaker.scanner != null) {
                listMaker.scanner!!.resumePreview()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
