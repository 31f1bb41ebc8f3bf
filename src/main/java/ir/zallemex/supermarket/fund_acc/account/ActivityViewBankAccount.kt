/*
 * Displays one bank account. showAccount clears lytAll and rebuilds every view from a fresh
 * fund_acc query, and it runs on each onResume, so edits made in the screens the menu opens show
 * on return. The companion's showMenu, confirmDelete and removeAccount are shared with the
 * ActivityFinancial list. removeAccount finishes this screen or removes the list entry, depending
 * on which activity called it. Pull-to-refresh starts a sync and redraws.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import app.adin.supermarket.R
import de.hdodenhof.circleimageview.CircleImageView
import fundacc.FundAccTable
import com.rey.material.app.BottomSheetDialog
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import kotlin.math.abs

/**
 * Shows one bank account (a fund_acc row of the account type), the twin of ActivityViewFund
 * with the account fields. Started with the "fund_acc_id" extra.
 */
class ActivityViewBankAccount : ActivityRoot() {

    /**
     * Rebuilt from empty on every showAccount call.
     */
    lateinit var lytAll: LinearLayout
    /**
     * deposit, withdrawal, balance and updateTime cache the values from the last showAccount read,
     * where balance is deposit minus withdrawal.
     */
    private var deposit: Double = 0.0
    private var withdrawal: Double = 0.0
    private var balance: Double = 0.0
    private var accountId: Long = 0
    private var updateTime: Long = 0

    companion object {

        fun confirmDelete(activity: Activity, accountId: Long, position: Int) {
            // Checks the editAccount restriction for this id before any confirmation is shown.
            if (Permissions.isAccessRestricted(Permissions.editAccount, accountId)) {
                AppUtils.showStringResToast(R.string.no_permission)
                return
            }
            PopUps.showPopUp(
                activity,
                activity.getString(R.string.remove_account),
                activity.getString(R.string.are_you_sure_for_remove),
                yesCallback = { removeAccount(accountId, activity, position) }
            )
        }

        private fun removeAccount(accountId: Long, activity: Activity, position: Int) {
            FundAccTable.setRemoved(accountId, true)
            // If the removed account was the default fund, the default falls back to fund 1, which
            // cannot be removed.
            if (accountId == FundAccTable.getDefaultFundId()) {
                FundAccTable.setDefaultFund(1L)
            }
            AppUtils.showStringResToast(R.string.removed)
            if (activity is ActivityViewBankAccount) {
                activity.finish()
            } else if (activity is ActivityFinancial) {
                // The adapter is notified before the lists change. allItems is pruned using
                // visibleItems[position], so it must be pruned first. Removing from visibleItems
                // first would make the same index point at the next item, and allItems would lose
                // the wrong entry.
                activity.adapter.notifyItemRemoved(position)
                activity.allItems.remove(activity.visibleItems[position])
                activity.visibleItems.remove(activity.visibleItems[position])
                activity.updateSummary()
            }
        }

        /**
         * position is used only by the ActivityFinancial branch of removeAccount. This screen
         * passes 0, and that branch never runs here.
         */
        fun showMenu(activity: Activity, accountId: Long, position: Int) {
            val bsDialog = BottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val img = view.findViewById<CircleImageView>(R.id.imgFab)
            val txtImg = view.findViewById<TextView>(R.id.txtFab)
            txtImg.text = activity.getText(R.string.ic_account)
            // Loads the picture under the same "fund_acc_<id>" key and update time that
            // showAccount uses.
            ImageLoader().loadImage(activity, "fund_acc_$accountId", img, FundAccTable.readLong("fund_acc", FundAccTable.updateTimeColumn, accountId))

            val lytBottomSheet = view.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.createBottomSheetItem(activity, lytBottomSheet, activity.getString(R.string.add_new_deposit),
                activity.getString(R.string.ic_lin_input)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditDeposit::class.java).putExtra("fund_acc_id", accountId))
            }
            AppUtils.createBottomSheetItem(activity, lytBottomSheet, activity.getString(R.string.add_new_withdrawal),
                activity.getString(R.string.ic_lin_output)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditWithdrawal::class.java).putExtra("fund_acc_id", accountId))
            }
            AppUtils.createBottomSheetItem(activity, lytBottomSheet, activity.getString(R.string.deposit_withdrawal_report),
                activity.getString(R.string.ic_lin_list)) {
                activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("fund_acc_id", accountId))
            }
            AppUtils.createBottomSheetItem(activity, lytBottomSheet, activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditAccount::class.java).putExtra("fund_acc_id", accountId))
            }
            AppUtils.createBottomSheetItem(activity, lytBottomSheet, activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle)) {
                // The sheet is dismissed first so the confirmation popup appears alone.
                bsDialog.dismiss()
                confirmDelete(activity, accountId, position)
            }
            AppUtils.showBottomSheet(activity, bsDialog, view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // Defaults to 0 when the extra is missing. The query in showAccount then finds no row,
        // shows the not-found message and finishes.
        accountId = intent.getLongExtra("fund_acc_id", 0)

        if (Permissions.isAccessRestricted(Permissions.viewAccount, accountId)) {
            denyPermission()
        }

        setTitleText(getString(R.string.bank_account_info))
        lytAll = findViewById(R.id.lytAll)

        bottomView.txtRight.setOnClickListener { showMenu(activityRef, accountId, 0) }
        bottomView.cardView.setOnClickListener {
            startActivity(Intent(activityRef, ActivityAddOrEditAccount::class.java).putExtra("fund_acc_id", accountId))
        }
        swipeLayout.setOnRefreshListener {
            // The swipe spinner stops at once while the wait animation covers the sync. The layout
            // is redrawn immediately, and again only when the sync reports updates.
            swipeLayout.isRefreshing = false
            showWaitAnimated()
            G.sync.startSync(this) { hasUpdate ->
                hideWaitAnimated()
                if (hasUpdate) showAccount()
            }
            showAccount()
        }
    }

    override fun onResume() {
        super.onResume()
        showAccount()
    }

    fun showAccount() {
        lytAll.removeAllViews()

        // Matches only rows with remove = 0, so a removed account shows the not-found message and
        // the screen closes.
        val c = G.getDatabase().rawQuery(
            "SELECT * FROM fund_acc WHERE fund_acc_id = ? AND remove = 0", arrayOf("$accountId")
        )
        if (!c.moveToFirst()) {
            AppUtils.showMessage(getString(R.string.account_not_found))
            c.close()
            finish()
            return
        }
        // All texts are read into pairs before the cursor closes, so the views below are built
        // without it.
        val rows = listOf(
            R.string.bank_account_title to "name",
            R.string.bank_acc_owner_name to "owner_name",
            R.string.bank_acc_number to "account_number",
            R.string.card_number to "card_number",
            R.string.sheba to "shaba_number",
            R.string.bank_branch to "bank_branch",
            R.string.more_info to FundAccTable.infoColumn
        ).map { (hint, column) -> hint to CursorHelper.getString(c, column) }
        deposit = CursorHelper.getDouble(c, "deposit")
        withdrawal = CursorHelper.getDouble(c, "withdrawal")
        updateTime = CursorHelper.getLongOrZero(c, FundAccTable.updateTimeColumn)
        // For example, deposit 1200 and withdrawal 1500 give -300, shown below as a deficit of
        // 300.
        balance = AppUtils.sumDoubles(deposit, -withdrawal)
        c.close()

        setImg(MyImageView(activityRef, lytAll).img)
        // img2 is loaded with the same key and update time that showMenu uses.
        ImageLoader().loadImage(activityRef, "fund_acc_$accountId", img2, updateTime)

        // Appended in list order, each with its label as the description.
        rows.forEach { (hint, text) ->
            StatusTextView(activityRef, lytAll, "" + text, descText = getString(hint))
        }

        val expDepWit = ExpandableLayout(activityRef, lytAll, mString = getString(R.string.deposit_withdrawal_summary))
        val tableDepWit = TableLayout(this).apply { expDepWit.lytBody.addView(this) }
        ViewFactory.createTableRow(activityRef, tableDepWit,
            getString(R.string.all_deposits), "${MoneyFormat.formatLocalized(deposit)} ${G.currency}")
        ViewFactory.createTableRow(activityRef, tableDepWit,
            getString(R.string.all_withdrawals), "${MoneyFormat.formatLocalized(withdrawal)} ${G.currency}")
        // A tap on the summary body opens the deposit and withdrawal report for this account.
        expDepWit.lytBody.setOnClickListener {
            startActivity(Intent(activityRef, ActivityReport::class.java).putExtra("fund_acc_id", accountId))
        }
        ViewFactory.createTextView(activityRef, tableDepWit, "\n${getString(R.string.for_view_report_click_me)}", gravity = Gravity.CENTER)
        // Applied after every row and the hint text are added, so the striping covers them all.
        ViewFactory.applyStripedBackground(activityRef, tableDepWit)

        // Zero counts as a balance. Only a negative value takes the deficit branch.
        if (balance >= 0) {
            bottomView.txtTitleBottom.text =
                "${getString(R.string.account_balance)} : ${MoneyFormat.format2(balance)} ${G.currency}"
        } else {
            // Shows the deficit as the absolute value, formatted through HTML.
            bottomView.txtTitleBottom.text = Html.fromHtml(
                "${getString(R.string.account_deficit)} : ${
                    AppUtils.formatHtmlText(MoneyFormat.format2(abs(balance)), true, true)
                } ${G.currency}"
            )
        }

        // Added last, so the record info sits below everything else.
        FundAccTable.showRecordInfo(this, lytAll, "fund_acc", accountId)
    }
}
