/*
 * Creates or edits a return of goods that were sold or bought, kept as one back_buy_sell header
 * row plus one in_out row per product line. onCreate reads the ids from the intent, decides
 * whether it is editing (busy) and which way the return goes, checks the matching permission,
 * builds the form in loadUi and, when editing, fills it in loadRows. The save button runs
 * onBeforeExit, which either inserts a new header with its rows or hands off to saveEdited. The
 * flag isBackFromSell sets whether amounts go into the input or the output column, and which party
 * may be changed.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import app.adin.supermarket.R

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.buy_sell.add_edit.BuySellEditForm
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListMaker
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product

import inventory.InventoryRepository

import java.util.ArrayList
import java.util.Collections

import tools.AppUtils
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.my_selector.other.ActivitySelectList

/**
 * برگشت از کالای خریداری‌شده / عودت فروش.
 */
class ActivityAddOrEditProductBack : ActivityRoot() {

    lateinit var edtDateTime: MyDateView
    lateinit var edtSeller: StatusTextView
    lateinit var edtBuyer: StatusTextView
    lateinit var edtInfo: MyEditText
    lateinit var listMaker: ListMaker
    lateinit var chkGoToInvoice: CheckBox

    /**
     * Both ids start as the intent extras (-1 when absent). They are then replaced by the stored
     * values in loadRows or by the choices made in the pickers.
     */
    var buyerId = 0L
    var sellerId = 0L
    /**
     * Id of the header row. It is positive when editing, and after an insert it is set from
     * BackFromBuySell.nextId so that rows and the photo file name point to the new header.
     */
    private var backBuySellId = 0L
    /**
     * Set once in onCreate. True when goods come back from a sale, false when they go back to a
     * seller.
     */
    var isBackFromSell = true
        private set
    /**
     * Read from the header's update-time column and passed to ImageLoader when the photo is
     * loaded.
     */
    private var photoId = 0L

    fun loadUi() {
        img = MyImageView(activityRef, lytAll) { PopUps.showImportImagePopup(this) }.img
        edtBuyer = StatusTextView(activityRef, lytAll, descText = getString(R.string.buyer))
        edtSeller = StatusTextView(activityRef, lytAll, descText = getString(R.string.seller))
        // In edit mode the party fields get no click handlers, and their names are filled by
        // loadRows instead.
        if (!busy) {
            edtBuyer.setText(Person.getName(buyerId))
            edtSeller.setText(Person.getName(sellerId))
            edtBuyer.setOnClickListener { onBuyerClick(it) }
            edtSeller.setOnClickListener { onSellerClick(it) }
        }
        // Chooses sell mode when the buyer is UserSession.defaultId and buy mode otherwise. loadUi
        // runs before loadRows, so in edit mode this compares the buyer_id extra, not the stored
        // buyer.
        listMaker = if (buyerId == UserSession.defaultId) {
            ListMaker(activityRef, lytAll, ListMaker.sellMode()) { }
        } else {
            ListMaker(activityRef, lytAll, ListMaker.buyMode()) { }
        }
        // Defaults to the current date and time. In edit mode loadRows overwrites it with the
        // stored value.
        edtDateTime = MyDateView(activityRef, lytAll, hintDescText = getString(R.string.return_date), dateTimeToShow = AppUtils.getDateTimeString())
        addColumn(edtDateTime, BuySellRepository.dateTimeColumn)
        edtInfo = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.more_info), max_line = 10, max_lenght = 1000)
        addColumn(edtInfo, BuySellRepository.infoColumn)
        chkGoToInvoice = ViewFactory.createCheckBox(activityRef, lytAll, getString(R.string.after_save_goto_invoice_menu))
    }

    fun loadRows() {
        val cursor = G.database.rawQuery("SELECT * FROM back_buy_sell where back_buy_sell_id = '" + backBuySellId + "' ;", null)
        // The break makes the body run at most once. With no matching header, the fields keep the
        // values they already have.
        while (cursor.moveToFirst()) {
            buyerId = CursorHelper.getLongOrZero(cursor, "buyer_id")
            sellerId = CursorHelper.getLongOrZero(cursor, "seller_id")
            photoId = CursorHelper.getLongOrZero(cursor, BackFromBuySell.updateTimeColumn)
            edtBuyer.setText(Person.getName(buyerId))
            edtSeller.setText(Person.getName(sellerId))
            edtInfo.setText(CursorHelper.getString(cursor, BackFromBuySell.infoColumn))
            edtDateTime.setText(CursorHelper.getString(cursor, BackFromBuySell.dateTimeColumn))
            break
        }
        cursor.close()
        // Only in_out rows not marked removed are loaded as form rows.
        val cursor2 = G.database.rawQuery("SELECT * FROM in_out WHERE back_buy_sell_id = " + backBuySellId + " AND " + InOutTable.removedColumn + " = 0", null)
        while (cursor2.moveToNext()) {
            // The in_out columns are stored in form fields with other names. inOutId holds
            // in_out_id, which saveEdited uses as the update key. itemCount holds invoice_row_id,
            // which is used for sorting. dateTime holds back_attach_id, which validateRows checks.
            val but = BuySellEditForm(false)
            but.note = CursorHelper.getString(cursor2, "name")
            but.itemCount = CursorHelper.getIntOrZero(cursor2, "invoice_row_id")
            but.inOutId = CursorHelper.getLongOrZero(cursor2, "in_out_id")
            but.dateTime = CursorHelper.getLongOrZero(cursor2, "back_attach_id")
            but.orderId = CursorHelper.getLongOrZero(cursor2, "product_id")
            but.personId = CursorHelper.getLongOrZero(cursor2, "sku_id")
            but.quantity = CursorHelper.getDouble(cursor2, "fee")
            but.isPaid = CursorHelper.getIntOrZero(cursor2, "is_sub") == 1
            // saveInOutRow writes only one of input and output, depending on direction. Taking the
            // larger value reads back the one that was written, e.g. input 0 and output 3 gives 3.
            but.weight = Math.max(CursorHelper.getDouble(cursor2, "input"), CursorHelper.getDouble(cursor2, "output"))
            // For product rows the note becomes the product name, and product flags are copied
            // into the form. With an sku, the sku name is appended and its sell price becomes
            // unitPrice.
            if (but.orderId > 0) {
                val product = DbRecords.loadProduct(but.orderId)
                but.note = product.name
                but.changed = Product.isAdvancedProduct(but.orderId)
                but.priceColumn = Product.priceColumnName(but.orderId)
                but.subUnit = Product.productTitle(but.orderId)
                but.hasSubUnit = Product.hasZarib(but.orderId)
                if (but.personId > 0) {
                    val sku = DbRecords.loadSku(but.personId)
                    but.note += " " + sku.name
                    but.unitPrice = sku.sellPrice
                }
            }
            listMaker.productList.add(but)
        }
        cursor2.close()
        // Sorts rows by itemCount, which holds the stored invoice_row_id, so stored positions 3,
        // 1, 2 are shown as 1, 2, 3.
        Collections.sort(listMaker.productList) { but1, but2 -> compareRows(but1, but2) }
        listMaker.rebuildRows()
        // Loads the photo stored under the name back_buy_sell_ plus the header id.
        ImageLoader().loadImage(this, "back_buy_sell_$backBuySellId", img2, photoId)
    }

    private fun onBuyerClick(view: View) {
        // Only a return from a sale lets the buyer change. In that case the seller side stays
        // fixed.
        if (!isBackFromSell) return
        ActivitySelectList.startSingleSelect(activityRef, ActivitySelectList.getBuyersTable()) {
            buyerId = it
            edtBuyer.setText(Person.getName(buyerId))
        }
    }

    private fun onSellerClick(view: View) {
        // Mirror of onBuyerClick: the seller can change only on a return to a seller.
        if (isBackFromSell) return
        ActivitySelectList.startSingleSelect(activityRef, ActivitySelectList.getSellersTable()) {
            sellerId = it
            edtSeller.setText(Person.getName(sellerId))
        }
    }

    override fun onBeforeExit() {
        // In edit mode all saving goes to saveEdited. The rest of this method creates a new
        // return.
        if (busy) {
            saveEdited()
            return
        }
        // At least one party id must be positive. The -1 defaults fail this check.
        if (buyerId <= 0 && sellerId <= 0) {
            AppUtils.showStringResToast(R.string.person_not_selected)
            return
        }
        if (!validateRows()) return
        val colTable = ArrayList<KeyValuePair>()
        colTable.add(KeyValuePair("amount", getTotalAmount().toString() + ""))
        colTable.add(KeyValuePair("buyer_id", buyerId.toString() + ""))
        colTable.add(KeyValuePair("seller_id", sellerId.toString() + ""))
        colTable.add(KeyValuePair(BackFromBuySell.infoColumn, edtInfo.string.toString() + ""))
        colTable.add(KeyValuePair(BackFromBuySell.dateTimeColumn, edtDateTime.string.toString() + ""))
        DB.insertRecord("back_buy_sell", colTable, true)
        // The new id must be read after the header insert and before the rows are saved, because
        // every in_out row and the photo file name use it.
        backBuySellId = BackFromBuySell.nextId
        for (but in listMaker.productList) saveInOutRow(but)
        Person.refresh(buyerId)
        Person.refresh(sellerId)
        // Inventory is refreshed per product only after all rows are inserted.
        for (but in listMaker.productList) {
            InventoryRepository.refreshProduct(but.orderId)
        }
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap!!, "back_buy_sell_$backBuySellId.jpg")
        AppUtils.showStringResToast(R.string.saved)
        // openInvoice starts the invoice screen for this header and finishes the activity itself.
        if (chkGoToInvoice.isChecked) openInvoice()
        finish()
    }

    fun openInvoice() {
        startActivity(Intent(this, ActivityInvoiceA4::class.java).putExtra("back_buy_sell_id", backBuySellId))
        finish()
    }

    fun saveInOutRow(but: BuySellEditForm) {
        // Confirmed rows are skipped and never written.
        if (but.isConfirmed) return
        // invoice_row_id is the row's 1-based list position, e.g. the third row gets 3, which
        // loadRows later sorts by. person_id takes the larger of buyer and seller id.
        val colTable = arrayListOf(
            KeyValuePair("name", but.note),
            KeyValuePair("back_attach_id", but.dateTime.toString() + ""),
            KeyValuePair("invoice_row_id", (listMaker.productList.indexOf(but) + 1).toString() + ""),
            KeyValuePair("fee", but.quantity.toString() + ""),
            KeyValuePair("price", but.quantity.toString() + ""),
            KeyValuePair("product_id", but.orderId.toString() + ""),
            KeyValuePair("sku_id", but.personId.toString() + ""),
            KeyValuePair("store_id", but.accountId.toString() + ""),
            KeyValuePair("person_id", Math.max(buyerId, sellerId).toString() + ""),
            KeyValuePair("is_sub", if (but.isPaid) "1" else "0"),
            KeyValuePair("back_buy_sell_id", backBuySellId.toString() + ""),

            KeyValuePair(InOutTable.dateTimeColumn, edtDateTime.string)
        )
        // A return from a sale brings stock in and goes to input. A return to a seller goes to
        // output.
        if (isBackFromSell)
            colTable.add(KeyValuePair("input", but.weight.toString() + ""))
        else
            colTable.add(KeyValuePair("output", but.weight.toString() + ""))
        DB.insertRecord("in_out", colTable, true)
        // Marks the product and inventory entries for this product id as needing an update.
        BaseTable.markMustUpdate("product", but.orderId)
        BaseTable.markMustUpdate("inventory", but.orderId)
    }

    private fun compareRows(but1: BuySellEditForm, but2: BuySellEditForm): Int {
        // Orders rows ascending by itemCount.
        return Integer.compare(but1.itemCount, but2.itemCount)
    }

    /**
     * Checks each unconfirmed row that has a back_attach_id (held in dateTime). Its weight may not
     * exceed InOutTable.maxAmount for that id, e.g. a limit of 5 with weight 6 fails. The first
     * failure shows a popup with # replaced by the row note and returns false. Rows with id 0 are
     * not checked.
     */
    fun validateRows(): Boolean {
        for (but in listMaker.productList) {
            if (!but.isConfirmed) {
                if (but.dateTime != 0L) {
                    if (but.weight > InOutTable.maxAmount(but.dateTime)) {
                        val showString = if (isBackFromSell)
                            getString(R.string.back_count_large_then_sell).replace("#", but.note)
                        else
                            getString(R.string.back_count_large_then_buy).replace("#", but.note)
                        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), showString, buttonText = "")
                        return false
                    }
                }
            }
        }
        return true
    }

    fun saveEdited() {
        if (!validateRows()) return
        var total = 0.0
        for (but in listMaker.productList) {
            if (!but.isConfirmed) total = AppUtils.addToTotal(total, but.quantity * but.weight)
        }
        val colTable = ArrayList<KeyValuePair>()
        colTable.add(KeyValuePair("amount", getTotalAmount().toString() + ""))
        colTable.add(KeyValuePair(BackFromBuySell.infoColumn, edtInfo.string.toString() + ""))
        colTable.add(KeyValuePair(BackFromBuySell.dateTimeColumn, edtDateTime.string.toString() + ""))
        // The header update writes amount, info and date only. Buyer and seller are not rewritten.
        DB.updateRecordDirect("back_buy_sell", colTable, KeyValuePair("back_buy_sell_id", backBuySellId.toString() + ""), true)
        for (but in listMaker.productList) {
            // itemCount holds the stored 1-based invoice_row_id, while indexOf is 0-based. A row
            // at index 0 with stored id 1 compares 1 with 0 and is marked locked.
            if (but.itemCount != listMaker.productList.indexOf(but)) but.locked = true
            // Only locked rows are written. Confirmed ones are flagged removed in in_out, and the
            // others are inserted or updated.
            if (but.locked) {
                if (but.isConfirmed) {
                    InOutTable.setRemoved(but.inOutId, true)
                } else {
                    // An inOutId of 0 means the row was never saved, so it is inserted rather than
                    // updated.
                    if (but.inOutId == 0L) {
                        saveInOutRow(but)
                    } else {
                        val colTable2 = ArrayList<KeyValuePair>()
                        colTable2.add(KeyValuePair("name", but.note))
                        colTable2.add(KeyValuePair("invoice_row_id", (listMaker.productList.indexOf(but) + 1).toString() + ""))
                        colTable2.add(KeyValuePair("fee", but.quantity.toString() + ""))
                        colTable2.add(KeyValuePair(InOutTable.dateTimeColumn, edtDateTime.string))
                        if (isBackFromSell)
                            colTable2.add(KeyValuePair("input", but.weight.toString() + ""))
                        else
                            colTable2.add(KeyValuePair("output", but.weight.toString() + ""))
                        // The update is keyed by in_out_id. product_id, sku_id, store_id and
                        // back_attach_id keep their stored values.
                        DB.updateRecordDirect("in_out", colTable2, KeyValuePair("in_out_id", but.inOutId.toString() + ""), true)
                        if (but.orderId > 0) {
                            BaseTable.markMustUpdate("product", but.orderId)
                        }
                    }
                }
            }
        }
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap!!, "back_buy_sell_$backBuySellId.jpg")
        BaseTable.markMustUpdate("person", buyerId)
        BaseTable.markMustUpdate("person", sellerId)
        // Both parties are marked for update, then everything is marked for reset.
        BaseTable.markResetAll()
        AppUtils.showStringResToast(R.string.edited)
        if (chkGoToInvoice.isChecked) openInvoice()
        finish()
    }

    /**
     * Sums quantity times weight over unconfirmed rows with AppUtils.addToTotal, e.g. rows 2×3 and
     * 1.5×2 give 9.0.
     */
    fun getTotalAmount(): Double {
        var total = 0.0
        for (but in listMaker.productList) {
            if (!but.isConfirmed) total = AppUtils.addToTotal(total, but.quantity * but.weight)
        }
        return total
    }

    lateinit var lytAll: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        lytAll = findViewById(R.id.lytAll)
        // Missing extras default to -1, which keeps busy false and fails the party check in
        // onBeforeExit.
        backBuySellId = intent.getLongExtra("back_buy_sell_id", -1L)
        buyerId = intent.getLongExtra("buyer_id", -1L)
        sellerId = intent.getLongExtra("seller_id", -1L)
        busy = backBuySellId > 0L
        // When editing, the direction comes from the stored header through hasSeller. For a new
        // return, it is a return from a sale when the seller extra equals the default user.
        isBackFromSell = if (busy) BackFromBuySell.hasSeller(backBuySellId) else sellerId == UserSession.defaultId
        titleText = when {
            busy -> getString(R.string.edit_back_from_sell)
            isBackFromSell -> getString(R.string.back_from_sell)
            else -> getString(R.string.back_from_buy)
        }
        // Picks one of four permissions by mode and direction. Edits are checked against the
        // record id, adds against 0.
        if (busy) {
            if (isBackFromSell) {
                if (Permissions.isAccessRestricted(Permissions.editBackSell, backBuySellId)) {
                    denyPermission()
                }
            } else {
                if (Permissions.isAccessRestricted(Permissions.editBackBuy, backBuySellId)) {
                    denyPermission()
                }
            }
        } else {
            if (isBackFromSell) {
                if (Permissions.isAccessRestricted(Permissions.addBackSell, 0)) {
                    denyPermission()
                }
            } else {
                if (Permissions.isAccessRestricted(Permissions.addBackBuy, 0)) {
                    denyPermission()
                }
            }
        }
        loadUi()
        bottomView.setSaveTask(MyAsynTaskNew2({ onBeforeExit() }))
        // loadRows writes into the views, so it must follow loadUi.
        if (busy) loadRows()
    }
}
