/*
 * Shows one pay or receive record, read by the id passed in the intent, as a list of detail rows,
 * and offers edit, message and delete actions on it. onResume and the swipe refresh both call
 * loadPayRecive, which clears the layout and rebuilds every row from the stored record, so each
 * call shows the latest data. Whether the record reads as a payment or a receipt comes from the
 * payer id and the isMarketer flag. That choice drives the title, the labels and which linked fund
 * row appears. The companion methods work from any ActivityRoot: showBottomSheet lists the
 * actions, the remove action checks permissions before showDeleteDialog, and deleteRecord deletes
 * the record and then closes or updates the calling screen.
 */
package ir.zallemex.supermarket.person.pay_recive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import com.rey.material.app.BottomSheetDialog
import de.hdodenhof.circleimageview.CircleImageView

import fundacc.FundAccTable

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerLoader
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.DB.DbRecords
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.PopupDialogs
import tools.UserSession
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive

/**
 * The screen's state is rebuilt on every loadPayRecive call. The fields hold the record id from
 * the intent and the values read from the last load.
 */
class ActivityViewPayResive : ActivityRoot() {
    private lateinit var layout: LinearLayout
    /**
     * Set once in onCreate. A value of 0 means no id was passed, and the screen then closes before
     * any layout work.
     */
    private var payReciveId: Long = 0
    /**
     * Filled from the record's updateTime on each load and passed as the last argument to
     * ImageLoader.
     */
    private var personId: Long = 0
    private var payMode = false
    /**
     * Kept as a field so the buy/sell click handlers read it through getBuySellId when they are
     * tapped, not when the rows are built.
     */
    private var buySellId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // A missing extra yields 0, which the check below treats as "not found".
        payReciveId = intent.getLongExtra("pay_recive_id", 0)
        if (payReciveId == 0L) {
            AppUtils.showStringResToast(R.string.pay_not_found)
            finish()
            return
        }
        // Click and refresh listeners are attached once here. The rows themselves are built later
        // in onResume, so the screen also reloads after returning from the edit screen.
        layout = findViewById(R.id.lytAll)
        bottomView.cardView.setOnClickListener { this.onEditClick(it) }
        // The top-right action opens the same bottom sheet as the companion entry point, with
        // position 0. Position only matters when the caller is a report screen.
        findViewById<View>(R.id.txtRight).setOnClickListener { this.onMoreClick(it) }
        swipeLayout.setOnRefreshListener {
            this.onRefreshData()
        }
    }

    override fun onResume() {
        super.onResume()
        loadPayRecive()
    }

    fun getBuySellId(): Long {
        return buySellId
    }

    fun loadPayRecive() {
        // Clearing the container and columnEntries first keeps repeated loads (resume, refresh,
        // sync callback) from stacking duplicate rows.
        this.layout.removeAllViews()
        columnEntries.clear()
        val m: DbRecords.PayRecive = DbRecords.findPayRecive(payReciveId)
        personId = m.updateTime
        buySellId = m.buySellId
        // A record whose payer and receiver are both the owner is rejected with a toast, and the
        // screen closes before any row is drawn.
        if (m.payerId == UserSession.OWNER_ID && m.receiverId == UserSession.OWNER_ID) {
            AppUtils.showStringResToast(R.string.person_not_found)
            finish()
            return
        }
        // Pay mode holds when the owner is the payer, and isMarketer 1 forces it whoever the payer
        // is; the title, labels and bottom text all follow this flag.
        this.payMode = m.payerId == UserSession.OWNER_ID
        if (m.isMarketer == 1) {
            this.payMode = true
        }
        if (this.payMode) {
            this.setTitleAndShow(getString(R.string.view_previos_pay))
        } else {
            this.setTitleAndShow(getString(R.string.view_recive))
        }
        // The bank-card icon view is created inside the layout, and its image view becomes the
        // header image.
        setImg(
            MyImageView(
                this@ActivityViewPayResive.activityRef,
                layout,
                null,
                R.string.ic_lin_bankcard,
                "",
                0f,
                0f,
                0f,
                null
            ).img
        )
        // The image key is "pay_recive_" plus the record id, the same key showBottomSheet uses for
        // its icon.
        ImageLoader().loadImage(
            this@ActivityViewPayResive,
            "pay_recive_" + payReciveId,
            this.img2,
            personId
        )

        // Payer row. Tapping opens the person's screen except when the payer is the owner.
        StatusTextView(
            this.activityRef,
            layout,
            "" + Person.getPersonName(m.payerId),
            false,
            false,
            getString(R.string.payer),
            5000,
            0,
            0,
            0,
            {
                if (m.payerId != UserSession.OWNER_ID) {
                    Person.openPerson(this@ActivityViewPayResive, m.payerId)
                }
            })
        // Kept in a variable because the marketer branch below may replace its text, show a
        // loading state on it and override its click handler.
        val reciverText: StatusTextView = StatusTextView(
            this.activityRef,
            layout,
            "" + Person.getPersonName(m.receiverId),
            false,
            false,
            getString(R.string.reciver),
            5000,
            0,
            0,
            0,
            {
                if (m.receiverId != UserSession.OWNER_ID) {
                    Person.openPerson(this@ActivityViewPayResive, m.receiverId)
                }
            })

        // Amount row shown with localized number formatting, with the currency appended to the
        // label.
        StatusTextView(
            this.activityRef,
            layout,
            MoneyFormat.formatLocalized(m.amount),
            false,
            false,
            getString(R.string.amount) + " (" + G.getCurrency() + ")",
            5000,
            0,
            0,
            0,
            null
        )
        if (this.payMode) {
            // The fund row appears only when a withdrawal refers to this entry; its label depends on
            // whether the fund's type is fundType or an account.
            if (WithdrawalTable.findIdByPayRecive(payReciveId) > 0) {
                StatusTextView(
                    this.activityRef,
                    layout,
                    FundAccTable.getDescription(m.fundAccId),
                    false,
                    false,
                    getString(
                        if (FundAccTable.getType(
                                m.fundAccId
                            ) == FundAccTable.fundType
                        ) R.string.withdrawal_from_fund else R.string.withdrawal_from_account
                    ),
                    5000,
                    0,
                    0,
                    0,
                    {
                        FundAccTable.openFund(
                            this@ActivityViewPayResive,
                            m.fundAccId
                        )
                    })
            }
            // The bottom bar repeats the amount with format2 and the currency, prefixed by the
            // pay-amount text.
            bottomView.txtTitleBottom.setText(
                getString(R.string.pay_amount) + MoneyFormat
                    .format2(m.amount) + " " + G.getCurrency()
            )
        } else {
            // Receive mode shows the fund row only when a deposit refers to this entry.
            if (DepositTable.getLastDepositIdByPayRecive(payReciveId) > 0) {
                StatusTextView(
                    this.activityRef,
                    layout,
                    FundAccTable.getDescription(m.fundAccId),
                    false,
                    false,
                    getString(
                        if (FundAccTable.getType(
                                m.fundAccId
                            ) == FundAccTable.fundType
                        ) R.string.deposit_to_fund else R.string.deposit_to_account
                    ),
                    5000,
                    0,
                    0,
                    0,
                    {
                        FundAccTable.openFund(
                            this@ActivityViewPayResive,
                            m.fundAccId
                        )
                    })
            }
            bottomView.txtTitleBottom.setText(
                getString(R.string.recive_amount) + MoneyFormat
                    .format2(m.amount) + " " + G.getCurrency()
            )
        }
        // This fund description row is added in both modes, whether or not a withdrawal or deposit
        // refers to the entry. Only its label switches between withdrawal and deposit.
        StatusTextView(
            this.activityRef,
            layout,
            FundAccTable.getDescription(m.fundAccId),
            false,
            false,
            getString(if (this.payMode) R.string.withdrawal_from else R.string.deposit_to),
            5000,
            0,
            0,
            0,
            null
        )
        StatusTextView(
            this.activityRef,
            layout,
            m.method,
            false,
            false,
            getString(if (this.payMode) R.string.pay_method else R.string.recive_method),
            5000,
            0,
            0,
            0,
            null
        )
        StatusTextView(
            this.activityRef,
            layout,
            m.info,
            false,
            false,
            getString(R.string.more_info),
            5000,
            0,
            0,
            0,
            null
        )
        StatusTextView(
            this.activityRef,
            layout,
            m.dateTime,
            false,
            false,
            getString(if (this.payMode) R.string.pay_date_time else R.string.recive_date_time),
            5000,
            0,
            0,
            0,
            null
        )
        // A buy/sell link row is added only for a positive buySellId. Pay mode labels it as a buy
        // and receive mode as a sell, and both open ActivityViewBuySell with that id.
        if (buySellId > 0) {
            if (this.payMode) {
                StatusTextView(
                    this.activityRef,
                    layout,
                    getString(R.string.attach_to_buy),
                    false,
                    false,
                    getString(R.string.pay_in_buy),
                    5000,
                    2,
                    0,
                    0,
                    {
                        startActivity(
                            Intent(
                                this@ActivityViewPayResive.activityRef,
                                ActivityViewBuySell::class.java
                            )
                                .putExtra("buy_sell_id", getBuySellId())
                        )
                    })
            } else {
                StatusTextView(
                    this.activityRef,
                    layout,
                    getString(R.string.attach_to_sell),
                    false,
                    false,
                    getString(R.string.recive_in_sell),
                    5000,
                    2,
                    0,
                    0,
                    {
                        startActivity(
                            Intent(
                                this@ActivityViewPayResive.activityRef,
                                ActivityViewBuySell::class.java
                            )
                                .putExtra("buy_sell_id", getBuySellId())
                        )
                    })
            }
        }
        // All rows above are already built when this branch runs, so its early returns only skip
        // the record-info section and the inset handling.
        if (m.isMarketer == 1) {
            // the receiver is a marketer whose name is loaded from the server
            if (!Permissions.isAdmin()) {
                // Non-admins get the permission denial here. Unlike the offline case, this code
                // does not finish the screen.
                this.denyPermission()
                return
            }
            if (!AppUtils.isNetworkConnected()) {
                AppUtils.showStringResToast(R.string.noInternet)
                finish()
                return
            }
            // The receiver row shows loading until MarketerLoader delivers the setting, whose name
            // then replaces the local person name.
            reciverText.showLoading()
            MarketerLoader.loadMarketer(m.receiverId) { setting: DbRecords.Setting ->
                reciverText.setText("" + setting.name)
                reciverText.hideLoading()
            }
            // Replaces the earlier person-opening click with a no-op, so tapping a marketer
            // receiver does nothing.
            reciverText.setOnClickListener(View.OnClickListener { this.noop(it) })
        }
        // Record metadata is appended under the table key "pay_recive" and this id.
        Product.showRecordInfo(this, layout, "pay_recive", payReciveId)
        AppUtils.applyInsets(window.decorView as ViewGroup)
    }

    private fun noop(v: View) {
    }

    private fun onEditClick(v: View) {
        startActivity(
            Intent(
                this@ActivityViewPayResive,
                ActivityAddOrEditPayRecive::class.java
            ).putExtra(
                "pay_recive_id",
                payReciveId
            )
        )
    }

    private fun onMoreClick(v: View) {
        showBottomSheet(this.activityRef, payReciveId, 0)
    }

    private fun onRefreshData() {
        // The swipe spinner is stopped at once and replaced by the wait animation, which the sync
        // callback hides.
        swipeLayout.setRefreshing(false)
        this.showWaitAnimated()
        // When sync reports new data, the screen reloads again. Otherwise only the immediate
        // reload below has run.
        G.sync
            .startSync(this@ActivityViewPayResive) { endtedWithNewData: Boolean ->
                hideWaitAnimated()
                if (endtedWithNewData) {
                    loadPayRecive()
                }
            }
        // Redraws from local data right away, without waiting for the sync result.
        loadPayRecive()
    }

    companion object {
        /**
         * Entry point for other screens. It only opens the action sheet, and position is passed
         * through for report-row removal.
         */
        fun start(activity: ActivityRoot, payReciveId: Long, position: Int) = showBottomSheet(activity, payReciveId, position)

        fun showDeleteDialog(activity: ActivityRoot, payReciveId: Long, position: Int) {
            // Here pay mode comes only from the payer id; isMarketer is not consulted, unlike in
            // loadPayRecive.
            val isPayMode =
                PayReciveTable.getPayerId(payReciveId) == UserSession.OWNER_ID
            val deletTitle: String
            val deletDesc: String
            if (isPayMode) {
                deletTitle = activity.getString(R.string.delet_pay_title)
                deletDesc = activity.getString(R.string.delet_pay_desc)
            } else {
                deletTitle = activity.getString(R.string.delet_recive_title)
                deletDesc = activity.getString(R.string.are_you_sure_for_remove)
            }

            PopUps.showPopUpWithDefaults(
                activity,
                deletTitle,
                deletDesc
            ) {
                // The same activity is passed as both the caller to inspect and the screen to
                // finish.
                deleteRecord(payReciveId, activity, activity, position)
            }
        }

        private fun deleteRecord(
            payReciveId: Long,
            activity: ActivityRoot,
            thisActivity: ActivityRoot,
            position: Int
        ) {
            // Deletion runs before any UI update, and the toast follows whatever the calling
            // screen is.
            PayReciveTable
                .deleteCascade(payReciveId, true)
            AppUtils.showStringResToast(R.string.removed2)
            // A cheque or pay/receive view screen is closed; a report screen drops the row from its
            // lists and adapter; any other caller is left as it is.
            if (activity is ActivityViewCheque || activity is ActivityViewPayResive) {
                thisActivity.finish()
            } else if (activity is ActivityReport) {
                val rt: ActivityReport = activity
                // Order matters: the row is looked up through getSelectedRows()[position] before
                // removeAt(position) drops that slot. For example, with position 2, the third
                // selected row is removed from getAllRows(), the adapter is told item 2 is gone,
                // and then slot 2 of the selected list is removed.
                rt.getAllRows().remove(rt.getSelectedRows()[position])
                rt.getAdapter().notifyItemRemoved(position)
                rt.getSelectedRows().removeAt(position)
            }
        }

        fun showBottomSheet(activity: ActivityRoot, payReciveId: Long, position: Int) {
            // The record is read again here, so the sheet reflects stored data even when no view
            // screen is open.
            val p: DbRecords.PayRecive = DbRecords.findPayRecive(payReciveId)
            val receiverId = p.receiverId
            val payerId = p.payerId
            // As in loadPayRecive, the image argument comes from updateTime, with the same
            // "pay_recive_" key.
            val personId = p.updateTime
            // Pay mode is judged from the payer alone. It selects which edit permission guards the
            // remove action.
            val isPayMode = payerId == UserSession.OWNER_ID
            val dialog = BottomSheetDialog(activity)
            val viewSheet: View =
                activity.getLayoutInflater().inflate(R.layout.empty_bottom_sheet, null)
            val iconFAB: CircleImageView = viewSheet.findViewById<CircleImageView>(R.id.imgFab)
            (viewSheet.findViewById<TextView?>(R.id.txtFab) as TextView).setText(activity.getString(R.string.ic_lin_bankcard))
            ImageLoader().loadImage(activity, "pay_recive_" + payReciveId, iconFAB, personId)
            val lytAll: LinearLayout = viewSheet.findViewById<LinearLayout>(R.id.lytAll)
            val atu = AppUtils
            // Edit opens the add-or-edit screen for this id. A view screen then picks up the
            // changes in onResume.
            atu.createBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityAddOrEditPayRecive::class.java
                    ).putExtra("pay_recive_id", payReciveId)
                )
            }
            // Opens the transaction-message popup for this record and closes the sheet.
            atu.createBottomSheetItem(
                activity, lytAll,
                activity.getString(R.string.send_transaction_message),
                activity.getString(R.string.ic_email)
            ) {
                PopupDialogs
                    .showPayReceivePopup(activity.activityRef, payReciveId)
                dialog.dismiss()
            }
            atu.createBottomSheetItem(
                activity, lytAll, activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                // A restricted user is denied and the sheet closes without reaching the delete
                // confirmation. Payments check the edit-pay permission and receipts the
                // edit-receive permission, both scoped to this record id.
                if (isPayMode) {
                    if (Permissions
                            .isAccessRestricted(
                                Permissions.getEditPay(),
                                payReciveId
                            )
                    ) {
                        activity.denyPermission()
                        dialog.dismiss()
                        return@createBottomSheetItem
                    }
                } else {
                    if (Permissions
                            .isAccessRestricted(
                                Permissions.getEditReceive(),
                                payReciveId
                            )
                    ) {
                        activity.denyPermission()
                        dialog.dismiss()
                        return@createBottomSheetItem
                    }
                }
                // Only a permitted user reaches the confirmation popup. Deletion then happens in
                // deleteRecord after the user confirms.
                showDeleteDialog(activity, payReciveId, position)
                dialog.dismiss()
            }
            // Items are added to lytAll before the sheet is shown, so all three appear when it
            // opens.
            atu.showBottomSheet(activity.activityRef, dialog, viewSheet)
        }
    }
}
