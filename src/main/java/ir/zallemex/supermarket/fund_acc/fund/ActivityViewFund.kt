/*
 * Shows one fund account's details and provides its action menu and delete flow, which the
 * financial list screen also uses. onCreate reads the fund id from the intent, checks view
 * permission, starts a background fetch and wires the bottom bar and swipe-to-refresh. onResume
 * calls showFund, which reads the local fund_acc row and rebuilds the page. The companion object
 * holds the bottom sheet and deletion logic, so ActivityFinancial can use them by passing its list
 * position. The deposit, withdrawal and balance fields are filled by showFund and read when the
 * bottom bar text is built.
 */
package ir.zallemex.supermarket.fund_acc.fund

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
import de.hdodenhof.circleimageview.CircleImageView
import com.rey.material.app.BottomSheetDialog as MyBottomSheetDialog
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import fundacc.FundAccTable
import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import kotlin.math.abs

/**
 * Details screen for a single fund account, rebuilt from the database every time it resumes.
 */
class ActivityViewFund: ActivityRoot() {

    lateinit var lytAll: LinearLayout
    /**
     * Totals from the fund row, set in showFund; balance is deposit minus withdrawal.
     */
    private var deposit: Double = 0.0
    private var withdrawal: Double = 0.0
    private var balance: Double = 0.0
    /**
     * Taken from the "fund_acc_id" extra; it stays 0 when the extra is absent.
     */
    private var fundAccId: Long = 0

    companion object {
        /**
         * Holds the value of the fund row's update time column, not an id, and is passed to
         * ImageLoader as the image's last argument; it is shared by all instances and only this
         * class can set it.
         */
        var currentFundId: Long = 0
            private set

        /**
         * Returns silently for a locked fund and with a toast when edit permission is restricted;
         * otherwise removal happens only if the user picks the positive button.
         */
        fun confirmDelete(activity: Activity, fundId: Long, position: Int) {
            if (FundAccTable.isLocked(activity, fundId)) return

            val p = Permissions
            if (p.isAccessRestricted(p.editFund, fundId)) {
                AppUtils.showStringResToast(R.string.no_permission)
                return
            }

            PopUps.showPopUpWithDefaults(
                activity,
                activity.getString(R.string.delet_fund_title),
                activity.getString(R.string.delet_fund_desc),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                positiveAction = {
                    removeFund(fundId, activity, position)
                }
            )
        }

        /**
         * Soft-deletes by setting the removed flag, so showFund's "remove = 0" filter no longer
         * finds the row.
         */
        private fun removeFund(fundId: Long, activity: Activity, position: Int) {
            FundAccTable.setRemoved(fundId, true)

            // The "fund_def" setting falls back to 1 when unset; deleting the current default
            // moves the default to fund 1.
            if (fundId == SettingTable.getLongOr("fund_def", 1L)) {
                FundAccTable.setDefaultFund(1L)
            }
            AppUtils.showStringResToast(R.string.fund_removed)
            if (activity is ActivityViewFund) {
                activity.finish()
            } else if (activity is ActivityFinancial) {
                activity.adapter.notifyItemRemoved(position)
                // allItems is searched using visibleItems[position], so this must run before the
                // item is removed from visibleItems.
                activity.allItems.remove(activity.visibleItems[position])
                activity.visibleItems.remove(activity.visibleItems[position])
                activity.updateSummary()
            }
        }

        /**
         * Builds a sheet with six actions for the given fund; position is used only when the
         * caller is ActivityFinancial.
         */
        fun showBottomSheet(activity: Activity, fundId: Long, position: Int) {
            val bsDialog = MyBottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val img = view.findViewById<CircleImageView>(R.id.imgFab)
            val txtImg = view.findViewById<TextView>(R.id.txtFab)
            txtImg.text = activity.getText(R.string.ic_fund)
            val cUpdate = G.database.rawQuery(
                "SELECT * FROM fund_acc where fund_acc_id = '$fundId'",
                null
            )
            // Becomes 0 when no row matches, and it is passed to loadImage as the image's last
            // argument.
            val fundUpdateTime =
                if (cUpdate.moveToFirst()) CursorHelper.getLongOrZero(cUpdate, FundAccTable.updateTimeColumn) else 0L
            cUpdate.close()
            ImageLoader().loadImage(
                ActivityRoot.currentActivity(),
                "fund_acc_$fundId",
                img,
                fundUpdateTime
            )

            val lytBottomSheet = view.findViewById<LinearLayout>(R.id.lytAll)
            val appUtils = AppUtils

            // تابع های بصری
            appUtils.createBottomSheetItem(
                activity,
                lytBottomSheet,
                activity.getString(R.string.add_new_deposit),
                activity.getString(R.string.ic_lin_input),
                work = {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditDeposit::class.java).putExtra(
                            "fund_acc_id",
                            fundId
                        )
                    )
                })
            appUtils.createBottomSheetItem(
                activity,
                lytBottomSheet,
                activity.getString(R.string.add_new_withdrawal),
                activity.getString(R.string.ic_lin_output),
                work = {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditWithdrawal::class.java).putExtra(
                            "fund_acc_id",
                            fundId
                        )
                    )
                })
            appUtils.createBottomSheetItem(
                activity,
                lytBottomSheet,
                activity.getString(R.string.deposit_withdrawal_report),
                activity.getString(R.string.ic_lin_list),
                work = {
                    activity.startActivity(
                        Intent(activity, ActivityReport::class.java).putExtra(
                            "fund_acc_id",
                            fundId
                        )
                    )
                })
            // Stores the new default, then, on the list screen, clears the flag on every item and
            // sets it on the chosen one, so exactly one item shows as default.
            appUtils.createBottomSheetItem(
                activity,
                lytBottomSheet,
                activity.getString(R.string.set_as_def_fund),
                activity.getString(R.string.ic_fund),
                work = {
                    FundAccTable.setDefaultFund(fundId)
                    AppUtils.showMessage(activity.getString(R.string.fund_def_ok))
                    bsDialog.dismiss()

                    if (activity is ActivityFinancial) {
                        if (activity is ActivityFinancial) {
                            val item = activity.visibleItems[position]

                            activity.allItems.forEach {
                                it.defaultFund = false
                            }
                            item.defaultFund = true

                            activity.getString(R.string.def_fund)
                            // visibleItems is refilled from allItems, so after this action the
                            // list shows every item.
                            activity.visibleItems.clear()
                            activity.visibleItems.addAll(activity.allItems)
                            activity.adapter.notifyDataSetChanged()
                        }
                    }
                })
            appUtils.createBottomSheetItem(
                activity,
                lytBottomSheet,
                activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit),
                work = {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditFund::class.java).putExtra(
                            "fund_acc_id",
                            fundId
                        )
                    )
                })
            appUtils.createBottomSheetItem(
                activity,
                lytBottomSheet,
                activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle),
                work = {
                    if (fundId == 1L) {
                        PopUps.showPopUpWithDefaults(
                            activity,
                            activity.getString(R.string.delete_fund),
                            activity.getString(R.string.delete_fund_forbidin_desc)
                        )
                    } else {
                        // The sheet is closed before the confirm popup opens.
                        bsDialog.dismiss()
                        confirmDelete(activity, fundId, position)
                    }
                })

            appUtils.showBottomSheet(activity, bsDialog, view)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        fundAccId = intent.getLongExtra("fund_acc_id", 0)

        // اگر دسترسی نداشت خارج می شود
        val p = Permissions
        // No return follows, so the rest of onCreate still runs after denyPermission returns.
        if (p.isAccessRestricted(p.viewFund, fundAccId)) {
            denyPermission()
        }

        // همگام سازی در پس زمینه
        MyAsynTaskNew({
            // Runs in the background; the page itself comes from the local table in showFund, not
            // from this result.
            FundAccTable.fetchFund(fundAccId)
        })

        setTitleText(getString(R.string.fund_info))
        lytAll = findViewById(R.id.lytAll)

        bottomView.txtRight.setOnClickListener(::showOptions)
        bottomView.cardView.setOnClickListener(::openEditFund)
        swipeLayout.setOnRefreshListener(::onRefreshFund)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume shows changes made in the deposit, withdrawal or edit screens
        // once the user returns.
        showFund()
    }


    fun showFund() {

        // Clears the previous build so repeated calls, from resume or refresh, do not stack
        // duplicate views.
        lytAll.removeAllViews()

        // دریافت اطلاعات صورت وضعیت
        val app = G
        // Only rows not marked removed match, so a soft-deleted fund shows the not-found message
        // and closes the screen.
        val c = app.database.rawQuery(
            "SELECT * FROM fund_acc where fund_acc_id = '$fundAccId' AND remove = 0",
            null
        )

        if (c.count == 0) {
            AppUtils.showMessage(getString(R.string.fund_not_found))
            c.close()
            finish()
            return
        }

        val name: String
        val description: String

        if (c.moveToFirst()) {
            name = CursorHelper.getString(c, "name")
            description = CursorHelper.getString(c, FundAccTable.infoColumn)
            deposit = CursorHelper.getDouble(c, "deposit")
            withdrawal = CursorHelper.getDouble(c, "withdrawal")
            currentFundId = CursorHelper.getLongOrZero(c, FundAccTable.updateTimeColumn)

            // For example, deposit 500 and withdrawal 800 give -300, which takes the deficit
            // branch below and shows 300.
            balance = AppUtils.sumAmounts(deposit, -withdrawal)
        } else {
            name = ""
            description = ""
        }

        c.close()

        setImg(MyImageView(activityRef, lytAll).img) // تنظیم عکس
        ImageLoader().loadImage(activityRef, "fund_acc_$fundAccId", img2, currentFundId)

        StatusTextView(
            activityRef,
            lytAll,
            mString = "" + name,
            descText = getString(R.string.fund_name)
        ) // نام صندوق
        StatusTextView(
            activityRef,
            lytAll,
            mString = "" + description,
            descText = getString(R.string.more_info)
        ) // توضیحات

        val expDepWit = ExpandableLayout(
            activityRef,
            lytAll,
            mString = getString(R.string.deposit_withdrawal_summary)
        )

        // The table lives inside the expandable section's body, which also receives the click that
        // opens the report.
        val tableDepWit = TableLayout(this).apply {
            expDepWit.lytBody.addView(this)
        }

        val vf = ViewFactory
        vf.createTableRow(
            activityRef, tableDepWit,
            getString(R.string.all_deposits), "${MoneyFormat.formatLocalized(deposit)} ${app.currency}"
        )

        vf.createTableRow(
            activityRef,
            tableDepWit,
            getString(R.string.all_withdrawals),
            "${MoneyFormat.formatLocalized(withdrawal)} ${app.currency}"
        )

        expDepWit.lytBody.setOnClickListener(::openReport)

        vf.createTextView(
            activityRef,
            tableDepWit,
            "\n${getString(R.string.for_view_report_click_me)}",
            gravity = Gravity.CENTER
        )

        vf.applyStripedBackground(activityRef, tableDepWit)

        // Zero or more shows the plain balance; a negative value shows its absolute amount in bold
        // red through HTML, after the deficit label.
        if (balance >= 0) {
            bottomView.txtTitleBottom.text =
                "${getString(R.string.fund_balanse)} : ${MoneyFormat.format2(balance)} ${app.currency}"
        } else {
            bottomView.txtTitleBottom.text = Html.fromHtml(
                "${getString(R.string.fund_defonit)} : ${
                    AppUtils.formatHtmlText(
                        MoneyFormat.format2(abs(balance)),
                        isBold = true,
                        isRed = true
                    )
                } ${app.currency}"
            )
        }


        Product.loadRecords(this, lytAll, "fund_acc", fundAccId)
        AppUtils.applyInsets(window.decorView as ViewGroup)
    }

    private fun openReport(view: View) {
        startActivity(
            Intent(activityRef, ActivityReport::class.java)
                .putExtra("fund_acc_id", fundAccId)
        )
    }

    private fun showOptions(view: View) {
        // Position 0 is passed only to fill the parameter; showBottomSheet uses it only for
        // ActivityFinancial.
        showBottomSheet(activityRef, fundAccId, 0)
    }

    private fun openEditFund(view: View) {
        startActivity(
            Intent(activityRef, ActivityAddOrEditFund::class.java)
                .putExtra("fund_acc_id", fundAccId)
        )
    }

    /**
     * The swipe spinner stops at once and the custom wait animation is shown instead; showFund
     * runs immediately with local data, then again when sync reports an update.
     */
    private fun onRefreshFund() {
        swipeLayout.isRefreshing = false

        showWaitAnimated()
        G.sync.startSync(this) { hasUpdate ->
            hideWaitAnimated()

            if (hasUpdate) {
                showFund()
            }
        }

        showFund()
    }

}
