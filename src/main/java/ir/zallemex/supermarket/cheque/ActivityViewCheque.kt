/*
 * Shows one cheque's details on a read-only screen, lets the user change its pass status, and
 * records a deposit or withdrawal when the cheque is marked passed. The companion builds an
 * edit/remove bottom sheet that is shared with list screens, and removing a cheque there also
 * drops its row from the calling screen's lists. onCreate reads the cheque id, and onResume calls
 * load, which rebuilds every view from the database. Choosing "passed" opens a confirmation popup.
 * Confirming it inserts a withdrawal (cheques the user paid) or a deposit into a chosen fund
 * account (cheques the user received), refreshes that account's balance, sets status 2 and
 * disables the status selector.
 */
package ir.zallemex.supermarket.cheque

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import com.rey.material.app.BottomSheetDialog
import de.hdodenhof.circleimageview.CircleImageView

import fundacc.FundAccTable

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.DB.DB
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList

class ActivityViewCheque : ActivityRoot() {

    /**
     * Container that load empties and refills on each call. It is assigned in onCreate, so load
     * must not run before onCreate has finished.
     */
    lateinit var lytAll: LinearLayout
    private var chequeTypeSelector: MySelector? = null
    /**
     * Set by load. applyDeposit and confirmPassed dereference it with !!, and they are only
     * reached through popups opened by this selector's items, so it is already set by then.
     */
    var chequeStatusSelector: MySelector? = null
        private set
    /**
     * Read from the "cheque_id" extra. A value of 0 means the extra was missing, and onCreate
     * closes the screen in that case.
     */
    var chequeId = 0L
        private set
    /**
     * Compared with UserSession.myPersonId to tell cheques the user paid from cheques the user
     * received. That choice picks the withdrawal or deposit path, the type shown and the date
     * label.
     */
    var payerId = 0L
        private set
    var receiverId = 0L
        private set
    /**
     * Copied from the cheque row in load. When it is above 0, applyDeposit only marks the cheque
     * passed and records no deposit.
     */
    private var transferToId = 0L

    companion object {
        var imageId = 0L
            private set

        /**
         * The branch depends on the host screen. A detail screen closes, so position is ignored
         * there. For list screens, position indexes the visible or selected list, not the full
         * list. The row object is read from visibleItems or selectedRows before it is removed,
         * because the remove from allItems or allRows needs that same object.
         */
        private fun removeItem(
            id: Long,
            activity: ActivityRoot,
            position: Int
        ) {
            Cheque.removeCheque(id, true)
            AppUtils.showStringResToast(R.string.cheque_removed)
            when (activity) {
                is ActivityViewCheque -> activity.finish()
                is ActivityFinancial -> {
                    activity.adapter.notifyItemRemoved(position)
                    activity.allItems.remove(activity.visibleItems[position])
                    activity.visibleItems.remove(activity.visibleItems[position])
                    activity.updateSummary()
                }

                is ActivityReport -> {
                    activity.adapter.notifyItemRemoved(position)
                    activity.allRows.remove(activity.selectedRows[position])
                    activity.selectedRows.remove(activity.selectedRows[position])
                }
            }
        }

        /**
         * The editCheque restriction is checked before anything is shown. A restricted user gets
         * only a toast, and nothing is deleted.
         */
        fun confirmDelete(activity: ActivityRoot, chequeId: Long, position: Int) {
            if (Permissions.isAccessRestricted(Permissions.editCheque, chequeId)) {
                AppUtils.showStringResToast(R.string.no_permission)
                return
            }
            PopUps.showPopUpWithDefaults(
                activity,
                activity.getString(R.string.delet_cheque_title),
                activity.getString(R.string.delet_cheque_desc),
                activity.getString(R.string.yes),
                activity.getString(R.string.no)
            ) {
                removeItem(chequeId, activity, position)
            }
        }

        /**
         * Both entry points are aliases of showBottomSheet with the same arguments.
         */
        fun start(activity: ActivityRoot, chequeId: Long, position: Int) = showBottomSheet(activity, chequeId, position)
        fun showMenu(activity: ActivityRoot, chequeId: Long, position: Int) = showBottomSheet(activity, chequeId, position)

        /**
         * Builds a sheet with a cheque icon header and two actions. Edit opens
         * ActivityAddOrEditCheque with the same "cheque_id" extra that onCreate reads. Remove goes
         * through confirmDelete. The sheet is dismissed as soon as the confirmation popup opens,
         * not after the user answers it.
         */
        fun showBottomSheet(
            activity: ActivityRoot, chequeId: Long, position: Int
        ) {
            val mBottomSheetDialog = BottomSheetDialog(activity)
            val sheetView = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val imgFab = sheetView.findViewById<CircleImageView>(R.id.imgFab)
            val txtFab = sheetView.findViewById<TextView>(R.id.txtFab)
            txtFab.text = activity.getText(R.string.ic_lin_cheque)
            ImageLoader().loadImage(activity, "cheque_$chequeId", imgFab, imageId)
            val lytAll = sheetView.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addBottomItem(
                activity,
                lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditCheque::class.java)
                        .putExtra("cheque_id", chequeId)
                )
                (mBottomSheetDialog).dismiss()
            }
            AppUtils.addBottomItem(
                activity,
                lytAll,
                activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                confirmDelete(activity, chequeId, position)
                (mBottomSheetDialog).dismiss()
            }
            AppUtils.showBottomSheet(activity, mBottomSheetDialog, sheetView)
        }
    }

    private fun onTxtRightClick() {
        // Position 0 is a placeholder, since removeItem ignores position when the host is this
        // screen.
        showBottomSheet(activityRef, chequeId, 0)
    }

    private fun onCardClick() {
        startActivity(Intent(activityRef, ActivityAddOrEditCheque::class.java).putExtra("cheque_id", chequeId))
    }

    /**
     * The swipe spinner is cleared at once and replaced by the wait animation. load runs
     * immediately so local data shows without waiting for the sync. The sync callback reloads
     * again only when the sync succeeded, so a successful refresh builds the screen twice.
     */
    private fun onRefresh() {
        swipeLayout.isRefreshing = false
        showWaitAnimated()
        G.sync.startSync(this) {
            hideWaitAnimated()
            if (it) {
                load()
            }
        }
        load()
    }

    /**
     * Used for received cheques. A transferred cheque is only marked passed. Otherwise the user
     * picks a fund account, and an existing deposit for this cheque stops the callback before any
     * insert, status change or toast. A zero amount skips the insert but still marks the cheque
     * passed. Example: cheque 57 with amount 1000000 and account 3 inserts a deposit row with
     * deposit_id "57", fund_acc_id "3" and price "1000000", then updates the balance of account 3.
     */
    private fun applyDeposit() {
        if (transferToId > 0L) {
            Cheque.updatePassStatus(chequeId, 2)
            chequeStatusSelector!!.setEnaible(false)
            AppUtils.showStringResToast(R.string.changes_saved)
            return
        }
        ActivitySelectList.starter.startSinglSelect(
            activityRef,
            "fund_acc"
        ) { fundAccId ->
            val existing = DepositTable.getLastDepositIdByCheque(chequeId)
            if (existing > 0) return@startSinglSelect

            val chequeRow = DbRecords.loadCheque(chequeId)
            if (chequeRow.amount > 0) {
                ArrayList<KeyValuePair>().apply {
                    add(KeyValuePair("deposit_id", "$chequeId"))
                    add(KeyValuePair("fund_acc_id", "$fundAccId"))
                    add(KeyValuePair("price", "${chequeRow.amount}"))
                    // The payer is stored as the deposit's person, because the money came from
                    // them.
                    add(KeyValuePair("person_id", "$payerId"))
                    add(KeyValuePair("cheque_id", "$chequeId"))
                    add(KeyValuePair(DepositTable.removeColumn, "0"))
                    add(KeyValuePair(DepositTable.dateTimeColumn, AppUtils.getDateTimeString()))
                    DB.insert("deposit", this, true)
                }
                FundAccTable.updateBalance(fundAccId)
            }

            chequeStatusSelector!!.setEnaible(false)
            Cheque.updatePassStatus(chequeId, 2)
            AppUtils.showStringResToast(R.string.changes_saved)
        }
    }

    /**
     * Reverts both the stored status and the selector to waiting. Selector position 1 is
     * "waiting", since load adds the items in the order not passed, waiting, passed.
     */
    private fun onDepositCancelled() {
        Cheque.updatePassStatus(chequeId, 1)
        chequeStatusSelector?.selectPosition(1, true)
    }

    /**
     * Used for cheques the user paid, so no account picker is shown: the withdrawal uses the fund
     * account stored on the cheque. If a withdrawal for this cheque already exists, it only sets
     * status 2, without disabling the selector or showing a toast.
     */
    private fun confirmPassed() {
        val existing = WithdrawalTable.findIdByCheque(chequeId)
        if (existing > 0) {
            Cheque.updatePassStatus(chequeId, 2)
            return
        }

        val chequeRow = DbRecords.loadCheque(chequeId)
        if (chequeRow.amount > 0) {
            ArrayList<KeyValuePair>().apply {
                add(KeyValuePair("withdrawal_id", "$chequeId"))
                add(KeyValuePair("fund_acc_id", "${chequeRow.fundAccId}"))
                add(KeyValuePair("price", "${chequeRow.amount}"))
                // The receiver is stored as the withdrawal's person, because the money goes to
                // them.
                add(KeyValuePair("person_id", "$receiverId"))
                add(KeyValuePair("cheque_id", "$chequeId"))
                add(KeyValuePair(WithdrawalTable.removeColumn, "0"))
                add(KeyValuePair(WithdrawalTable.dateTimeColumn, AppUtils.getDateTimeString()))
                DB.insert("withdrawal", this, true)
            }
            FundAccTable.updateBalance(chequeRow.fundAccId)
        }

        chequeStatusSelector!!.setEnaible(false)
        Cheque.updatePassStatus(chequeId, 2)
        AppUtils.showStringResToast(R.string.changes_saved)
    }

    private fun cancelPassed() {
        Cheque.updatePassStatus(chequeId, 1)
        chequeStatusSelector?.selectPosition(1, true)
    }

    /**
     * Reloads the cheque row on every call and copies its payer, receiver and transfer ids into
     * fields that the status handlers read later. Every view is rebuilt from scratch, in a fixed
     * order.
     */
    fun load() {
        lytAll.removeAllViews()

        val chequeRow = DbRecords.loadCheque(chequeId)
        payerId = chequeRow.payerId
        receiverId = chequeRow.receiverId
        transferToId = chequeRow.transferToId

        img = MyImageView(activityRef, lytAll).img
        ImageLoader().loadImage(this, "cheque_$chequeId", img2, imageId)

        // Display only, and always disabled. Position 0 means the user paid the cheque. Any other
        // payer selects the last item, "received".
        chequeTypeSelector =
            MySelector(activityRef, lytAll, descText = getString(R.string.cheque_type)).apply {
                addItem(getString(R.string.payed_cheque), null)
                addItem(getString(R.string.recived_cheque), null)
                setEnaible(false)
                if (payerId == UserSession.myPersonId) {
                    selectItem(0, true)
                } else {
                    selectLast()
                }
            }

        // Pass status: 1 waiting, 2 passed, 3 not passed
        MySelector(activityRef, lytAll, descText = getString(R.string.cheque_status)).run {
            chequeStatusSelector = this
            addItem(getString(R.string.cheque_not_passed)) {
                Cheque.updatePassStatus(chequeId, 3)
            }
            addItem(getString(R.string.cheque_waiting)) {
                Cheque.updatePassStatus(chequeId, 1)
            }
            addItem(getString(R.string.cheque_passed)) {
                if (payerId == UserSession.myPersonId) {
                    showPassedPopup()
                } else {
                    showApplyDepositPopup()
                }
            }

            if (Permissions.isAccessRestricted(Permissions.editCheque, chequeId)) {
                setEnaible(false)
            }

            // The stored status maps to selector positions as 1→1 (waiting), 2→2 (passed) and 3→0
            // (not passed). Any other value leaves nothing selected. A passed cheque also gets its
            // selector disabled, so its status cannot be changed from here.
            if (chequeRow.isPassed == 1) {
                selectPosition(1, true, false)
            } else if (chequeRow.isPassed == 2) {
                selectPosition(2, true, false)
                setEnaible(false)
            } else if (chequeRow.isPassed == 3) {
                selectPosition(0, true, false)
            }
        }

        // The withdrawal link is checked first, so if both a withdrawal and a deposit reference
        // this cheque, only the withdrawal row is shown. If neither exists, no row is added.
        val linkedWithdrawalId = WithdrawalTable.findIdByCheque(chequeId)
        val linkedDepositId = DepositTable.getLastDepositIdByCheque(chequeId)
        when {
            linkedWithdrawalId > 0L -> {
                val fundAccId = WithdrawalTable.findIdByFundAcc(linkedWithdrawalId)
                StatusTextView(
                    activityRef,
                    lytAll,
                    FundAccTable.getFundAccName(fundAccId),
                    descText = getString(R.string.withdrawal)
                ) {
                    WithdrawalTable.openWithdrawal(this, linkedWithdrawalId)
                }
            }

            linkedDepositId > 0L -> {
                val fundAccId = DepositTable.countByFundAcc(linkedDepositId)
                StatusTextView(
                    activityRef,
                    lytAll,
                    FundAccTable.getFundAccName(fundAccId),
                    descText = getString(R.string.deposit_to)
                ) {
                    DepositTable.openDeposit(this, linkedDepositId)
                }
            }
        }

        // A payerId of 0 means the payer is not a stored person, so the free-text name from the
        // cheque row is shown instead.
        val payerName = if (payerId == 0L) chequeRow.name else Person.displayName(payerId)
        StatusTextView(
            activityRef,
            lytAll,
            payerName,
            descText = getString(R.string.payer)
        ) {
            Person.openPerson(activityRef, payerId)
        }

        StatusTextView(
            activityRef,
            lytAll,
            Person.displayName(receiverId),
            descText = getString(R.string.reciver)
        ) {
            Person.openPerson(activityRef, receiverId)
        }

        StatusTextView(
            activityRef,
            lytAll,
            AppUtils.wrapBold(MoneyFormat.formatLocalized(chequeRow.amount)),
            descText = getString(R.string.amount) + " (" + G.currency + ")"
        )

        StatusTextView(
            activityRef,
            lytAll,
            chequeRow.dueDate,
            descText = getString(R.string.due_date)
        )

        StatusTextView(
            activityRef,
            lytAll,
            chequeRow.chequeNumber,
            descText = getString(R.string.cheque_number)
        )

        StatusTextView(
            activityRef,
            lytAll,
            chequeRow.bankName,
            descText = getString(R.string.cheque_bank)
        )

        // The label reads as a pay date when the user is the payer and as a receive date
        // otherwise.
        StatusTextView(
            activityRef,
            lytAll,
            chequeRow.dateTime,
            descText = getString(if (payerId == UserSession.myPersonId) R.string.pay_date else R.string.resive_date)
        )

        // Free-text notes get larger limits than the other rows: 1000 characters over at most 20
        // lines.
        StatusTextView(
            activityRef,
            lytAll,
            chequeRow.info,
            descText = getString(R.string.more_info),
            max_lenght = 1000,
            max_line = 20
        )

        val attachHeader = ExpandableLayout(
            activityRef, lytAll,
            mString = getString(R.string.attach_cheque)
        )

        // The click only opens a person when the cheque has a transfer target, so an untransferred
        // cheque's row does nothing.
        StatusTextView(
            activityRef,
            attachHeader.lytBody,
            Person.displayName(chequeRow.transferToId),
            descText = getString(R.string.transfer_to)
        ) {
            if (chequeRow.transferToId > 0L) {
                Person.openPerson(activityRef, chequeRow.transferToId)
            }
        }

        StatusTextView(
            activityRef,
            attachHeader.lytBody,
            chequeRow.transferDateTime,
            descText = getString(R.string.transfer_date)
        )

        // The transfer section is hidden for cheques the user paid, and shown only for received
        // ones.
        if (payerId == UserSession.myPersonId) attachHeader.setVisibility(View.GONE)

        Product.showAttachments(
            this,
            lytAll,
            "cheque",
            chequeId
        )

        // Called last, after the attachments are added, so it covers every child added to lytAll
        // above.
        AppUtils.lockLytChilds(lytAll)
    }

    /**
     * Cancelling sets the cheque back to waiting. Confirming runs applyDeposit, which may first
     * ask for a fund account.
     */
    fun showApplyDepositPopup() {
        PopUps.showPopUpWithDefaults(
            activityRef,
            getString(R.string.cheque_apply_deposit),
            getString(R.string.cheque_apply_deposit_desc),
            onCancel = { onDepositCancelled() }
        ) { applyDeposit() }
    }

    /**
     * Cancelling sets the cheque back to waiting. Confirming runs confirmPassed, which records the
     * withdrawal right away.
     */
    fun showPassedPopup() {
        PopUps.showPopUpWithDefaults(
            activityRef,
            getString(R.string.attention),
            getString(R.string.passed_cheque_cant_edit_are_you_sure),
            onCancel = { cancelPassed() }
        ) { confirmPassed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        chequeId = intent.getLongExtra("cheque_id", 0)
        titleText = getString(R.string.cheque_info)

        // Returns before the views are looked up or listeners attached, so nothing else in
        // onCreate runs for a missing id.
        if (chequeId == 0L) {
            AppUtils.showStringResToast(R.string.cheque_not_found)
            finish()
            return
        }

        if (Permissions.isAccessRestricted(Permissions.viewCheque, chequeId)) {
            denyPermission()
        }

        lytAll = findViewById(R.id.lytAll)
        bottomView.txtRight.setOnClickListener { onTxtRightClick() }
        bottomView.cardView.setOnClickListener { onCardClick() }
        // load is not called here. onResume performs the first build.
        swipeLayout.setOnRefreshListener { onRefresh() }
    }

    override fun onResume() {
        super.onResume()
        // Running load on every resume makes changes saved in ActivityAddOrEditCheque show when
        // the user comes back.
        load()
    }
}
