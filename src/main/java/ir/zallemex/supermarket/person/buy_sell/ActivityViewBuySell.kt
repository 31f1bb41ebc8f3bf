/*
 * Shows one buy or sell record as a stack of status rows and offers the actions that work on it.
 * onCreate reads the record id from the intent, closes the screen for a zero or removed id, and
 * checks view permission. Each onResume, and each pull-to-refresh, calls loadData, which
 * recalculates totals, reads the row, settles buy or sell mode and rebuilds lytAll from scratch.
 * The companion functions take any ActivityRoot plus an id, so other screens such as
 * ActivityReport can reuse the quick-action sheet, the invoice choices and the delete flow. After
 * a delete, the result is applied to whichever screen started it.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.rey.material.app.BottomSheetDialog

import de.hdodenhof.circleimageview.CircleImageView

import app.adin.supermarket.R

import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.Benefit
import tools.CONST
import tools.CursorHelper as CursorJsonExtensions
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.DB.BaseTable
import tools.DB.DatabaseManager
import tools.DB.DbRecords
import tools.PopupDialogs
import tools.sync.Sync

class ActivityViewBuySell : ActivityRoot() {

    /**
     * Taken from the "buy_sell_id" extra, with 0 when the extra is absent; onCreate treats 0 as
     * "nothing to show" and finishes.
     */
    var buySellId: Long = 0
        private set

    /**
     * Reset and re-read from the row on every loadData; used to label and open the buyer and to
     * decide buy mode.
     */
    var buyerId: Long = 0
        private set

    /**
     * Reset and re-read together with buyerId; in buy mode this is the person the seller row
     * opens.
     */
    var sellerId: Long = 0
        private set

    /**
     * Container for every row this screen builds; loadData empties it first, so each load redraws
     * the whole screen.
     */
    lateinit var lytAll: LinearLayout

    /**
     * First set in onCreate from the repository default, then overwritten in loadData from the
     * row's buyer id. It selects the labels, which person row is clickable, the payment table and
     * the permission checked.
     */
    var buyMode: Boolean = false
        private set

    /**
     * The row's update-time column, captured in loadData and handed to ImageLoader with the
     * "buy_sell_<id>" key in onResume.
     */
    private var imageTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        buySellId = intent.getLongExtra("buy_sell_id", 0L)
        // Mode here comes from the repository before the row is read; it only drives the title and
        // the permission check below.
        buyMode = BuySellRepository.instance.isBuyerDefault(buySellId)
        setTitleText(if (buyMode) getString(R.string.view_previos_buy) else getString(R.string.view_previos_sell))
        // A zero id stops setup before any view lookup or listener wiring.
        if (buySellId == 0L) {
            AppUtils.instance.showStringResToast(R.string.buy_not_found)
            finish()
            return
        }
        // Soft-deleted records, marked in the "buy_sell" table, are rejected the same way as a
        // missing id.
        if (BaseTable.tableHelper.isRemoved("buy_sell", buySellId)) {
            AppUtils.instance.showStringResToast(R.string.not_found)
            finish()
            return
        }
        // Buy records are checked against the viewBuy permission and sell records against
        // viewSell, using the mode from the repository default.
        if (buyMode && Permissions.instance.isAccessRestricted(Permissions.instance.viewBuy, buySellId)) denyPermission()
        if (!buyMode && Permissions.instance.isAccessRestricted(Permissions.instance.viewSell, buySellId)) denyPermission()
        lytAll = findViewById(R.id.lytAll)
        // The fab opens the edit screen; txtRight opens the same quick-action sheet other screens
        // use, with position 0.
        findViewById<View>(R.id.fab).setOnClickListener { openEditBuySell(it) }
        findViewById<View>(R.id.txtRight).setOnClickListener { showBottomSheet(it) }
        swipeLayout.setOnRefreshListener { onRefresh() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so changes made in the edit, payment or cheque
        // screens show up. loadData runs before loadImage, so imageTime already holds the row's
        // latest update time.
        DatabaseManager.deleteTempRecords()
        loadData()
        ImageLoader().loadImage(this, "buy_sell_$buySellId", img, imageTime)
    }

    private fun onRefresh() {
        // The swipe spinner is stopped at once and the wait animation shown instead. loadData runs
        // now with local data and again only if sync succeeds. loadData itself hides the wait
        // animation at its end.
        swipeLayout.setRefreshing(false)
        showWaitAnimated()
        G.sync.startSync(this) { success -> if (success) loadData() }
        loadData()
    }

    /**
     * Rebuilds the whole screen from the database. The order is: recalculate totals, clear views,
     * read the row, stop if there is no party, fix the mode, then append rows in display order.
     */
    fun loadData() {
        var amount = 0.0
        var pay = 0.0
        var off = 0.0
        var sendStatus = 0
        var dateTime: String = ""
        var info: String = ""
        var invoiceNumber: Long = 0

        // Totals are recalculated before the read so amount, pay and off reflect the record's
        // current lines.
        BuySellRepository.instance.recalculateTotals(buySellId)
        // Both the layout and registeredViews are cleared so repeated loads do not stack duplicate
        // rows.
        lytAll.removeAllViews()

        registeredViews.clear()

        // Reset so ids from an earlier load cannot survive when the query now finds no row.
        buyerId = 0L
        sellerId = 0L
        run {
            // Only rows with remove = 0 match. If several rows matched, the last one read would
            // win.
            val cursor = G.database.rawQuery(
                "SELECT * FROM buy_sell where remove = 0 AND buy_sell_id = '$buySellId' ;",
                null
            )
            while (cursor.moveToNext()) {
                buyerId = CursorJsonExtensions.getLongOrZero(cursor, "buyer_id")
                sellerId = CursorJsonExtensions.getLongOrZero(cursor, "seller_id")
                amount = CursorJsonExtensions.getDouble(cursor, "amount")
                pay = CursorJsonExtensions.getDouble(cursor, "pay")
                off = CursorJsonExtensions.getDouble(cursor, "off")
                sendStatus = CursorJsonExtensions.getIntOrZero(cursor, "send_status")
                info = CursorJsonExtensions.getString(cursor, BuySellRepository.instance.infoColumn)
                dateTime = CursorJsonExtensions.getString(cursor, BuySellRepository.instance.dateTimeColumn)
                invoiceNumber = CursorJsonExtensions.getLongOrZero(cursor,"invoice_number")
                imageTime = CursorJsonExtensions.getLongOrZero(cursor, BuySellRepository.instance.updateTimeColumn)

            }
            cursor.close()
        }

        // With neither a buyer nor a seller the record is treated as orphaned: toast, then close.
        if (buyerId == CONST.NO_ID && sellerId == CONST.NO_ID) {
            AppUtils.instance.showStringResToast(R.string.person_not_found)
            finish()
            return
        }
        // A record with no buyer id is shown as a buy; this replaces the value set in onCreate.
        buyMode = buyerId == CONST.NO_ID

        // The image row is added first so it sits at the top; tapping it opens the image-import
        // popup.
        setImg(MyImageView(activityRef, lytAll, onClick = {
            PopUps.instance.showImportImagePopup(activityRef)
        }).imageView)

        // A shipping selector appears only for sells when shipping control is on. Items 0, 1 and 2
        // write status codes 7, 3 and 0. The stored code is mapped back to an item, for example
        // send_status 3 selects item 1. Selection is posted to run after the view is queued, and
        // callListener = false keeps it from writing the status back. Any other code leaves
        // nothing selected.
        if (!buyMode && PremiumManager.isShippingControl()) {
            val sendBuySellButtons = MySelector(activityRef, lytAll, descText = getString(R.string.send_status))
            sendBuySellButtons.addItem(ActivityRoot.currentActivity.getString(R.string.product_send)) {
                BuySellRepository.instance.updateSendStatus(buySellId, 7)
            }
            sendBuySellButtons.addItem(ActivityRoot.currentActivity.getString(R.string.prepair_sending)) {
                BuySellRepository.instance.updateSendStatus(buySellId, 3)
            }
            sendBuySellButtons.addItem(ActivityRoot.currentActivity.getString(R.string.not_send)) {
                BuySellRepository.instance.updateSendStatus(buySellId, 0)
            }
            when (sendStatus) {
                7 -> {
                    sendBuySellButtons.post {
                        sendBuySellButtons.select(0, callListener = false)
                    }
                }
                0 -> {
                    sendBuySellButtons.post {
                        sendBuySellButtons.select(2, callListener = false)
                    }

                }
                3 -> {
                    sendBuySellButtons.post {
                        sendBuySellButtons.select(1, callListener = false)
                    }

                }
            }
        }

        // The buyer row opens the buyer only in sell mode, where the buyer is the other party.
        StatusTextView(
            activityRef,
            lytAll,
            Person.instance.getPersonName(buyerId),
            descText = getString(R.string.buyer_name),
            click = {
                if (!buyMode) {
                    Person.instance.openPerson(activityRef, buyerId)
                }
            }
        )

        // Likewise, the seller row opens the seller only in buy mode.
        StatusTextView(
            activityRef,
            lytAll,
            Person.instance.getPersonName(sellerId),
            descText = getString(R.string.seller_name),
            click = {
                if (buyMode) {
                    Person.instance.openPerson(activityRef, sellerId)
                }
            }
        )

        StatusTextView(
            activityRef,
            lytAll,
            MoneyFormat.instance.formatSigned(amount),
            descText = if (buyMode) getString(R.string.buy_amount) + " (" + G.currency + ")" else getString(R.string.sell_amount) + " (" + G.currency + ")"
        )

        // Labelled as payments in buy mode and as receipts in sell mode; its action opens the
        // matching list.
        val buttonPay = StatusTextView(
            activityRef,
            lytAll,
            MoneyFormat.instance.formatSigned(pay),
            descText = if (buyMode) getString(R.string.sum_payes) + " (" + G.currency + ")" else getString(R.string.sum_recives) + " (" + G.currency + ")"
        )

        buttonPay.addActionView(
            getString(if (buyMode) R.string.payes_to_this_doc else R.string.recives_to_this_doc),
            R.string.ic_lin_list
        ) { view -> openPaymentList(view) }
        // The total of cheques tied to this record, shown with an action that lists them.
        val chequePrice = Cheque.instance.getTotalAmount(buySellId)
        val buttonCheques = StatusTextView(
            activityRef,
            lytAll,
            MoneyFormat.instance.formatSigned(chequePrice),
            descText = getString(R.string.cheques_price) + " (" + G.currency + ")"
        )
        buttonCheques.addActionView(
            getString(R.string.cheques_to_this_doc),
            R.string.ic_lin_list
        ) { view -> openChequeList(view) }

        // The collapsible section holds the item list built by the repository; tapping its body
        // opens the invoice choices.
        val lytExpand = ExpandableLayout(
            this, lytAll,
            mString = getString(if (buyMode) R.string.buy_list else R.string.sell_list)
        )
        lytExpand.lytBody.addView(BuySellRepository.instance.viewBuySell(this, buySellId, 0L))
        lytExpand.lytBody.setOnClickListener { view -> showInvoiceOptions(view) }

        StatusTextView(
            activityRef,
            lytAll,
            MoneyFormat.instance.formatSigned(off),
            descText = getString(R.string.all_off) + " (" + G.currency + ")"
        )
        StatusTextView(
            activityRef,
            lytAll,
            dateTime,
            descText = if (buyMode) getString(R.string.buy_date_time) else getString(R.string.sell_date_time)
        )
        // Invoice numbers are shown only for sells.
        if (!buyMode) {
            StatusTextView(
                activityRef,
                lytAll,
                invoiceNumber.toString() + "",
                descText = getString(R.string.invoice_number)
            )
        }

        StatusTextView(
            activityRef,
            lytAll,
            info,
            descText = getString(R.string.more_info)
        )
        // The bottom line shows amount − pay − cheques, for example 1000 − 300 − 200 = 500,
        // followed by the currency. The cheque total is queried again here rather than reusing
        // chequePrice.
        val chequePrice2 = Cheque.instance.getTotalAmount(buySellId)
        findViewById<TextView>(R.id.txtTitleBottom).text = (
            getString(R.string.estimate_from_buy)
            + " "
            + MoneyFormat.instance.format2(
                AppUtils.instance.sumDoubles(
                    amount,
                    -pay,
                    -chequePrice2
                )
                )
            + " "
            + G.currency
            )

        // Profit is shown only for sells viewed by an admin. The row shows a loading state until
        // Benefit calls back with the value.
        if (!buyMode && Permissions.instance.isAdmin()) {
            val txtBenefit = StatusTextView(
                this, lytAll,
                descText = getString(R.string.sell_benefit) + " (" + G.currency + ")"
            )
            txtBenefit.showLoading()
            Benefit().showBenefit(this, buySellId) { newBenefit ->
                txtBenefit.setText(MoneyFormat.instance.formatLocalized(newBenefit))
                txtBenefit.hideLoading()
            }
        }

        // The returned-goods row appears only when at least one in/out id exists. It opens the
        // "back_buy_sell" list filtered by this record.
        val backFromSell = BackFromBuySell.instance.getInOutIds(buySellId)
        if (backFromSell.size > 0) {
            StatusTextView(
                this, lytAll,
                getString(R.string.back_product_click_for_view),
                descText = getString(R.string.back_product),
                click = {
                    startActivity(
                        Intent(activityRef, ActivityLists::class.java)
                            .putExtra("table_name", "back_buy_sell")
                            .putExtra("buy_sell_id", buySellId)
                    )
                })
        }
        // Product items come after all status rows. Fonts are then applied over the whole window,
        // including rows added above, and the wait animation started by onRefresh or elsewhere is
        // hidden last.
        Product.instance.addItemsToLayout(this, lytAll, "buy_sell", buySellId)
        AppUtils.instance.applyFontsToView(this.window.decorView as ViewGroup)
        hideWaitAnimated()
    }

    /**
     * Buy records list payments and sell records list receipts, both filtered by "buy_sell_id".
     */
    private fun openPaymentList(view: View) {
        if (this.buyMode) {
            startActivity(
                Intent(activityRef, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.payTableName)
                    .putExtra("buy_sell_id", buySellId)
            )
        } else {
            startActivity(
                Intent(activityRef, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.receiveTableName)
                    .putExtra("buy_sell_id", buySellId)
            )
        }
    }

    private fun openChequeList(view: View) {
        startActivity(
            Intent(activityRef, ActivityLists::class.java)
                .putExtra("table_name", "cheque")
                .putExtra("buy_sell_id", buySellId)
        )
    }

    private fun showInvoiceOptions(view: View) {
        showInvoiceChoices(activityRef, buySellId)
    }

    private fun openEditBuySell(view: View) {
        startActivity(
            Intent(activityRef, ActivityAddOrEditBuySell::class.java)
                .putExtra("buy_sell_id", buySellId)
        )
    }

    private fun showBottomSheet(view: View) {
        showBottomSheet(activityRef, buySellId, 0)
    }

    /**
     * These helpers take the host activity as a parameter and use no fields of this class, so any
     * ActivityRoot can call them with just an id.
     */
    companion object {
        /**
         * Deletes a buy/sell row asynchronously and refreshes the caller screen afterward.
         *
         */
        private fun deleteBuySellAsync(
        activity: ActivityRoot,
        buySellId: Long,
        context: ActivityRoot,
        position: Int
    ) {
        // heavyWork removes the record and then deletes temp records. finishWork branches on the
        // caller's type: ActivityReport drops the row from its list, and this screen closes. In
        // practice confirmDelete passes the same object as both activity and context.
        activity.showWaitAnimated()
        MyAsynTaskNew(
            heavyWork = {
                BuySellRepository.instance.removeBuySell(buySellId, true)
                BaseTable.tableHelper.deleteTempRecords()
            },
            finishWork = {
                when (context) {
                    is ActivityReport -> {
                        // The entry is looked up through selectedRows[position] before that index
                        // is removed from selectedRows; reversing these steps would fetch the
                        // wrong entry.
                        context.allRows.remove(context.selectedRows[position])
                        context.adapter.notifyItemRemoved(position)
                        context.selectedRows.removeAt(position)
                        context.hideWaitAnimated()
                    }
                    is ActivityViewBuySell -> {
                        activity.finish()
                    }
                }
            }
        )
        }
        /**
         * Opens the A4 invoice screen for this record.
         */
        private fun openInvoice(activity: ActivityRoot, buySellId: Long) {
            activity.startActivity(
                Intent(activity, ActivityInvoiceA4::class.java).putExtra("buy_sell_id", buySellId)
            )
        }

        /**
         * Opens the invoice settings screen for this record.
         */
        private fun openInvoiceSettings(activity: ActivityRoot, buySellId: Long) {
            activity.startActivity(
                Intent(activity, ActivityInvoiceSettings::class.java).putExtra(
                    "buy_sell_id",
                    buySellId
                )
            )
        }

        /**
         * Asks the user before deleting a buy/sell row.
         *
         */
        fun confirmDelete(activity: ActivityRoot, buySellId: Long, position: Int) {
            // The title is wrapped in red. Only the right button starts the delete, passing the
            // activity as both the host and the caller to refresh.
            PopUps.instance.showPopUpWithDefaults(
                activity,
                AppUtils.instance.wrapRedFont(activity.getString(R.string.alert)),
                activity.getString(R.string.delet_buy_sell_desc),
                runnableOnRight = {
                    deleteBuySellAsync(activity, buySellId, activity, position)
                }
            )
        }


        /**
         * Two choices: the left Runnable opens invoice settings and the right button opens the A4
         * invoice. The popup's title and left label are the same string.
         */
        fun showInvoiceChoices(activity: ActivityRoot, buySellId: Long) {
            PopUps.instance.showPopUpWithDefaults(
                activity,
                activity.getString(R.string.invoice_settings),
                activity.getString(R.string.please_select),
                activity.getString(R.string.view_invoice),
                activity.getString(R.string.invoice_settings) ,
                Runnable {
                    openInvoiceSettings(activity, buySellId)
                },

                runnableOnRight = {
                    openInvoice(activity, buySellId)
                },
            )
        }

        /**
         * Opens the quick actions sheet for editing, invoicing, deleting, or adding related transactions.
         *
         */
        fun showBottomSheet(activity: ActivityRoot, buySellId: Long, position: Int=0) {

            // The record is read through DbRecords instead of activity fields, so the sheet works
            // from any screen. Buy mode is derived the same way as in loadData: no buyer id means
            // buy.
            val bsd = DbRecords.getBuySell(buySellId)
            val buyerId = bsd.buyerId
            val sellerId = bsd.sellerId
            val imageTime = bsd.imageTime
            val boolBuyMode = buyerId == CONST.NO_ID
            val bottomSheetDialog = BottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
            val imgFab = view.findViewById<CircleImageView>(R.id.imgFab)
            view.findViewById<TextView>(R.id.txtFab).setText(activity.getText(R.string.ic_lin_buy))

            // The fab image is cleared before the async load starts.
            imgFab.setImageBitmap(null)
            ImageLoader().loadImage(activity, "buy_sell_$buySellId", imgFab, imageTime)

            AppUtils.instance.addBottomSheetItem(
                activity, lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditBuySell::class.java)
                        .putExtra("buy_sell_id", buySellId)
                )
                bottomSheetDialog.dismiss()
            }

            AppUtils.instance.addBottomSheetItem(
                activity, lytAll,
                activity.getString(R.string.make_invoice),
                activity.getString(R.string.ic_invoice)
            ) {
                // This item opens the invoice popup without dismissing the sheet, unlike the other
                // items.
                showInvoiceChoices(activity, buySellId)
            }

            AppUtils.instance.addBottomSheetItem(
                activity, lytAll,
                activity.getString(if (boolBuyMode) R.string.new_pay else R.string.new_recive),
                activity.getString(R.string.ic_lin_bankcard)
            ) {
                // Both the payment and cheque screens get the buyer as payer and the seller as
                // receiver, whatever the mode.
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditPayRecive::class.java)
                        .putExtra("buy_sell_id", buySellId)
                        .putExtra("payer_id", buyerId)
                        .putExtra("receiver_id", sellerId)
                )
                bottomSheetDialog.dismiss()
            }

            AppUtils.instance.addBottomSheetItem(
                activity, lytAll,
                activity.getString(R.string.new_cheque),
                activity.getString(R.string.ic_lin_cheque)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditCheque::class.java)
                        .putExtra("buy_sell_id", buySellId)
                        .putExtra("payer_id", buyerId)
                        .putExtra("receiver_id", sellerId)
                )
                bottomSheetDialog.dismiss()
            }

            AppUtils.instance.addBottomSheetItem(
                activity, lytAll,
                activity.getString(R.string.send_transaction_message),
                activity.getString(R.string.ic_email),
            ) {
                // Opens the popup for sending a transaction message about this record, then closes
                // the sheet.
                PopupDialogs.instance.showBuyListPopup(activity, buySellId)
                bottomSheetDialog.dismiss()
            }

            AppUtils.instance.addBottomSheetItem(
                activity, lytAll,
                activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                // Deleting needs edit permission: editBuy for buys and editSell for sells. Only an
                // unrestricted user reaches the confirmation, and the sheet closes in either case.
                var restricted = false
                if (boolBuyMode) {
                    if (Permissions.instance.isAccessRestricted(
                            Permissions.instance.editBuy,
                            buySellId
                        )
                    ) {
                        restricted = true
                        activity.denyPermission()
                    }
                } else {
                    if (Permissions.instance.isAccessRestricted(
                            Permissions.instance.editSell,
                            buySellId
                        )
                    ) {
                        restricted = true
                        activity.denyPermission()
                    }
                }
                if (!restricted) {
                    confirmDelete(
                        activity = (activity),
                        buySellId = buySellId,
                        position = position
                        )
                }
                bottomSheetDialog.dismiss()
            }
            // The sheet is shown only after all items have been added to lytAll.
            AppUtils.instance.showBottomSheet(activity, bottomSheetDialog, view)
        }
    }
}
