/*
 * Shows one deposit record. onCreate reads the id from the intent, checks view permission and
 * wires the bottom bar and swipe refresh. onResume calls loadDetails, which queries the
 * non-removed deposit row, keeps its linked ids in fields and rebuilds the rows of lytAll. The
 * companion object builds the edit/remove action sheet, which ActivityReport also uses. Removing
 * asks for confirmation, then soft-deletes through DepositTable and updates whichever screen
 * called it.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.rey.material.app.BottomSheetDialog

import de.hdodenhof.circleimageview.CircleImageView

import app.adin.supermarket.R

import fundacc.FundAccTable as FundAcc

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.CursorHelper
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MyAsynTaskNew
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityViewDeposit : ActivityRoot() {

    /**
     * Comes from the "deposit_id" extra. It defaults to 0 when the extra is missing, and then
     * loadDetails finds no row and closes the screen.
     */
    private var depositId : Long = 0
    /**
     * Filled by loadDetails from the deposit row, like chequeId and fundAccId below. A value above
     * zero means the deposit is linked to that record.
     */
    var payReciveId : Long = 0 ; private set
    var chequeId : Long = 0 ; private set
    var fundAccId : Long = 0 ; private set
    private var price = 0.0

    lateinit var lytAll: LinearLayout

    /**
     * Passed to ImageLoader together with the image key, so the image request carries the record's
     * last update time.
     */
    private var updateTime : Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        depositId = intent.getLongExtra("deposit_id", 0L)

        if (Permissions.isAccessRestricted(Permissions.viewDeposit, depositId))
            denyPermission()

        titleText = getString(R.string.deposit_info)

        lytAll = findViewById(R.id.lytAll)

        // Opens the same action sheet the report list uses. The index 0 matters only when the
        // caller is ActivityReport, so here it has no effect.
        bottomView.txtRight.setOnClickListener {
            onRightClick(it)
        }

        // Opens the edit screen for this deposit. The changes show up because onResume rebuilds
        // the rows on return.
        bottomView.cardView.setOnClickListener {
            onCardClick(it)
        }

        swipeLayout.setOnRefreshListener {
            onRefresh()
        }

    }

    /**
     * Rebuilding on every resume picks up edits made in ActivityAddOrEditDeposit or elsewhere.
     */
    override fun onResume() {
        loadDetails()
        super.onResume()
    }

    private fun onRightClick(view: View) {
        ActivityViewDeposit.showBottomSheet(this@ActivityViewDeposit.activityRef, depositId, 0)
    }

    private fun onCardClick(view: View) {
        activityRef.startActivity(Intent(activityRef, ActivityAddOrEditDeposit::class.java).putExtra("deposit_id", depositId))
    }

    private fun onRefresh() {
        // The swipe spinner stops at once, and the wait animation stands in until the sync
        // callback runs.
        swipeLayout.isRefreshing = false
        showWaitAnimated()
        // finishWork gets a Boolean, and the rows are rebuilt again only when it is true.
        G.sync.startSync(this, finishWork = {
            hideWaitAnimated()
            if (it) {
                loadDetails()
            }
        })

        // Shows local data right away, without waiting for the sync to finish.
        loadDetails()
    }

    fun loadDetails(){

        // Clears the old rows so repeated calls (resume, refresh, sync finish) don't stack
        // duplicate rows.
        lytAll.removeAllViews()

        // remove = 0 skips soft-deleted rows, so a deposit already removed counts as not found.
        val sql = "SELECT * FROM deposit where deposit_id = '" + depositId + "'  AND  remove = 0 ;"

        val cursor = G.db().rawQuery(sql, null)
        var fundAcctime = ""
        var deposit_info = ""
        if (cursor.moveToFirst()) {
            fundAccId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")
            payReciveId = CursorHelper.getLongOrZero(cursor, "pay_recive_id")
            chequeId = CursorHelper.getLongOrZero(cursor, "cheque_id")
            fundAcctime = CursorHelper.getString(cursor, DepositTable.dateTimeColumn)
            deposit_info = CursorHelper.getString(cursor, DepositTable.infoColumn)
            price = CursorHelper.getDouble(cursor, "price")
            updateTime = CursorHelper.getLongOrZero(cursor, DepositTable.updateTimeColumn)
        }
        // With no row, a toast is shown and the activity finishes. The return keeps views from
        // being built from empty fields.
        if (cursor.count == 0){
            AppUtils.showStringResToast(R.string.deposit_not_found)
            cursor.close()
            finish()
            return
        }

        cursor.close()

        img = MyImageView(activityRef, this.lytAll).img
        // The key is "deposit_" plus the id, the same key showBottomSheet uses for its icon.
        ImageLoader().loadImage(activityRef, "deposit_$depositId", img, updateTime)

        // The description says "to fund" when the account's type equals FundAcc.getFundType(),
        // otherwise "to account". Tapping opens that fund or account.
        StatusTextView(activityRef, lytAll , FundAcc.getName(fundAccId), descText = if (FundAcc.getType(fundAccId) == FundAcc.getFundType()) getString(R.string.deposit_to_fund) else getString(R.string.deposit_to_account)  , click = {
            FundAcc.openFundAcc(this, fundAccId)
        })

        StatusTextView(activityRef, lytAll , MoneyFormat.format(price), descText = getString(R.string.deposit_amount) + " (" + G.currency +  ")" )

        StatusTextView(activityRef, lytAll, fundAcctime, descText = getString(R.string.date_time))

        // Tapping opens the pay/receive record if one is linked, otherwise the cheque if one is
        // linked. When neither id is above zero, the tap does nothing.
        StatusTextView(activityRef, lytAll , DepositTable.getDescription(depositId), descText = getString(R.string.deposit_reson) , click = {
            if (payReciveId > 0)
            {
                PayReciveTable.openDetails(activityRef, payReciveId)
            }
            else if (chequeId > 0)
            {
                Cheque.openCheque(this, chequeId)
            }
        })

        StatusTextView(activityRef, lytAll , deposit_info, descText = getString(R.string.more_info) )

        // Adds product rows stored under the source name "deposit" and this id.
        Product.addProductRows(this, lytAll , "deposit", depositId)

        AppUtils.addFooterRow(lytAll)
    }

    companion object {

        /**
         * heavyWork does the silent soft delete and shows the toast, and finishWork updates the
         * screen that asked. In the shown call, thisApply is the same object as activity.
         */
        private fun deleteDeposit(depositId: Long, activity: ActivityRoot, thisApply: ActivityRoot, index: Int) {
            MyAsynTaskNew(heavyWork = {
                DepositTable.removeDeposit(depositId, true)

                AppUtils.showStringResToast(R.string.deposit_removed)

            }, finishWork = {
                if (activity is ActivityReport) {
                    // The row is looked up through selectedRows[index] before
                    // selectedRows.removeAt(index). Reversing the order would pick the wrong row.
                    // Example: with index 2, the third selected row leaves allRows, position 2 is
                    // notified, and then that entry leaves selectedRows.
                    activity.allRows.remove(activity.selectedRows[index])
                    activity.adapter.notifyItemRemoved(index)
                    activity.selectedRows.removeAt(index)
                }
                else if (activity is ActivityViewDeposit)
                    thisApply.finish()

            })
        }

        /**
         * index is passed through unchanged. Only ActivityReport uses it, to find the list row.
         */
        fun confirmDelete(activity: ActivityRoot, depositId: Long, index: Int) {

            if (Permissions.isAccessRestricted(Permissions.editDeposit, depositId))
                activity.denyPermission()

            var message = activity.getString(R.string.delet_deposit_title)
            message = AppUtils.wrapRedFont(message)

            var billState = activity.getString(R.string.delet_deposit_desc)

            // deleteDeposit runs only when the user confirms with OK.
            PopUps.showPopUpWithDefaults(activity, message, billState, onOk = {
                deleteDeposit(depositId, activity, activity, index)
            })
        }

        /**
         * The record is loaded only for its updateTime, so the sheet icon uses the same image key
         * and time as the view screen.
         */
        fun showBottomSheet(activity: ActivityRoot, depositId: Long, index: Int) {
            val record = DbRecords.loadDeposit(depositId)
            val updateTimeLong = record.updateTime

            val mBottomSheetDialog = BottomSheetDialog(activity)
            val sheetView = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)

            val imgFab = sheetView.findViewById<CircleImageView>(R.id.imgFab)
            val txtFab = sheetView.findViewById<TextView>(R.id.txtFab)
            txtFab.text = activity.getString(R.string.ic_lin_deposit)

            ImageLoader().loadImage(activity, "deposit_$depositId", imgFab, updateTimeLong)

            val lyt = sheetView.findViewById<LinearLayout>(R.id.lytAll)

            AppUtils.createBottomSheetItem(activity.activityRef, lyt, activity.getString(R.string.edit), activity.getString(R.string.ic_lin_edit)  , work = {
                activity.startActivity(Intent(activity.activityRef, ActivityAddOrEditDeposit::class.java).putExtra("deposit_id", depositId))
            })

            // The remove item dismisses the sheet after opening the confirmation, while the edit
            // item leaves the sheet as it is.
            AppUtils.createBottomSheetItem(activity.activityRef, lyt, activity.getString(R.string.remove_deposit), activity.getString(R.string.ic_lin_recycle)  , work = {
                confirmDelete(activity, depositId, index)
                mBottomSheetDialog.dismiss()
            })

            AppUtils.showBottomSheet(activity.activityRef, mBottomSheetDialog , sheetView)

        }

    }
}
