/*
 * Shows one withdrawal record from the local withdrawal table and lets the user edit it, delete it
 * or re-sync. onCreate takes the id from the "withdrawal_id" extra and wires the buttons. onResume
 * calls reload, which clears lytAll and rebuilds every row from the database, so returning from
 * the edit screen shows fresh data. reload also stores the linked fund account, pay/receive, cost
 * and cheque ids in fields that the row click handlers read later. The companion object holds the
 * action sheet and the delete confirmation, which other screens call with their own activity and
 * list index.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import de.hdodenhof.circleimageview.CircleImageView

import fundacc.FundAccTable

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import com.rey.material.app.BottomSheetDialog as SheetDialog

import tools.AppUtils
import tools.CursorHelper
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityViewWithdrawal : ActivityRoot() {

    /**
     * Taken from the launching intent. A value of 0 means the extra was missing, and onCreate then
     * closes the screen before any listener is set.
     */
    private var withdrawalId : Long = 0
    /**
     * The linked record ids below are filled by reload from the current row. Each stays 0 when its
     * column is empty, and the click handlers treat 0 as no link.
     */
    var payReciveId : Long = 0
        private set
    var fundAccId : Long = 0
        private set
    var costId : Long = 0
        private set
    var chequeId : Long = 0
        private set

    private var personId : Long = 0
    private var price = 0.0
    private var description = ""
    private var reason = ""

    /**
     * Set in onCreate after setContentView, which runs before onResume calls reload. reload
     * empties it and refills it each time.
     */
    lateinit var lytAll : LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        withdrawalId = intent.getLongExtra("withdrawal_id", 0)

        // Without an id there is nothing to query, so the screen shows a toast and closes. The
        // return skips all the setup below.
        if (withdrawalId == 0L){

            AppUtils.showStringResToast(R.string.withdrawal_not_found)
            finish()
            return
        }

        if (Permissions.isAccessRestricted( Permissions.viewWithdrawal, withdrawalId))
            denyPermission()


        val title = getString(R.string.withdrawal_info)
        setTitleText(title)

        lytAll = findViewById(R.id.lytAll)


        findViewById<View>(R.id.fab).setOnClickListener{

            // Editing happens on another screen. When the user returns, onResume rebuilds this
            // view with the saved values.
            openEdit(it)
        }

        bottomView.txtRight.setOnClickListener{
            // Opens the same action sheet that list screens use. The index is 0 because this
            // screen has no list to update.
            onDeleteClick(it)
        }

        swipeLayout.setOnRefreshListener{ onRefresh() }

    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate means the view also updates after a return from
        // the edit screen.
        reload()
    }


    private fun openEdit(view: View){

        startActivity(
            Intent(activityRef, ActivityAddOrEditWithdrawal::class.java)
                .putExtra("withdrawal_id", withdrawalId)
        )
    }

    private fun onDeleteClick(view: View){

        showBottomSheet(activityRef, withdrawalId, 0)
    }

    private fun onRefresh(){

        // The swipe spinner stops at once. The app's own wait animation takes its place until the
        // sync callback runs.
        swipeLayout.isRefreshing = false

        showWaitAnimated()
        // reloads again once the sync reports new data
        G.sync().startSync(this) {

            hideWaitAnimated()
            if (it)
                reload()
        }

        // The view is rebuilt right away from local data. The callback above rebuilds it a second
        // time only when the sync reports true.
        reload()
    }



    fun reload(){

        // Removes the earlier rows so that repeated reloads do not stack duplicate views.
        lytAll.removeAllViews()

        val query = "SELECT * FROM withdrawal where withdrawal_id = '${withdrawalId}'  AND  remove = 0 ;"

        val cursor = G.db().rawQuery(query, null)

        var text = ""

        var dateTime = ""

        // Only the first matching row is read. When no row matches, the fields keep their earlier
        // values, but the count check below closes the screen anyway.
        if (cursor.moveToFirst()){

            fundAccId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")

            payReciveId = CursorHelper.getLongOrZero(cursor, "pay_recive_id")
            costId = CursorHelper.getLongOrZero(cursor, "cost_id")
            chequeId = CursorHelper.getLongOrZero(cursor, "cheque_id")
            dateTime = CursorHelper.getStringOrEmpty(cursor, WithdrawalTable.dateTimeColumn)

            text = CursorHelper.getStringOrEmpty(cursor, WithdrawalTable.infoColumn)

            price = CursorHelper.getDoubleOrZero(cursor, "price")

            reason = CursorHelper.getStringOrEmpty(cursor, WithdrawalTable.updateByUserColumn)
            description = CursorHelper.getStringOrEmpty(cursor, WithdrawalTable.insertByUserColumn)

            personId = CursorHelper.getLongOrZero(cursor, WithdrawalTable.updateTimeColumn)

        }

        // A record that is missing or soft-deleted (remove not 0) ends the screen, so the rows
        // below are built only for an active withdrawal.
        if (cursor.count == 0){
            AppUtils.showStringResToast(R.string.withdrawal_not_found)
            cursor.close()
            finish()
            return
        }

        cursor.close()


        val imgContainer = MyImageView(activityRef, lytAll)
        this.img = imgContainer.img

        // The image key is made from the id, for example withdrawal_42 for id 42. showBottomSheet
        // builds the same key, so both places load the same picture.
        ImageLoader().loadImage(activityRef, "withdrawal_${withdrawalId}", img, personId)


        // Runs when the fund/account row is tapped. It does nothing when no fund account is
        // linked.
        val getSubsets = {

            if (fundAccId > 0)
                FundAccTable.openDetails(activityRef, fundAccId)
        }

        val statusText = StatusTextView(activityRef, lytAll,  FundAccTable.getName(fundAccId), descText = getString(R.string.cost_title), click = getSubsets)

        if (fundAccId > 0)
            FundAccTable.getName(fundAccId)

        // The label depends on the account type: withdrawal_from_fund when getType returns
        // fundType, otherwise withdrawal_from_account.
        statusText.setDescText(
            if (FundAccTable.getType(fundAccId) == FundAccTable.fundType) R.string.withdrawal_from_fund
            else R.string.withdrawal_from_account
        )

        StatusTextView(activityRef, lytAll,MoneyFormat.format(price), descText = getString(R.string.widthrawal_amount)+" (" + G.currency() + ")")

        StatusTextView(activityRef, lytAll,dateTime, descText = getString(R.string.withdrawal_date_time))

        // A tap opens the first linked record, checked in the order pay/receive, cheque, cost.
        // describeWithdrawal builds its text in the same order, so the shown label and the opened
        // record match.
        StatusTextView(activityRef, lytAll,WithdrawalTable.describeWithdrawal(withdrawalId), descText = getString(R.string.withdrawal_reson),
            click = {
            if (payReciveId > 0)
                PayReciveTable.openDetails(activityRef, payReciveId)
            else if (chequeId > 0)
                Cheque.openCheque(this, chequeId)
                else if (costId > 0)
                    CostTable.openDetails(this, costId)
        })

        StatusTextView(activityRef, lytAll,text, descText = getString(R.string.more_info))

        Product.showRelatedProducts(this, lytAll, "withdrawal", withdrawalId)

        // Runs after every row is added, so the styling reaches all the views built above.
        AppUtils.applyViewStyle(window.decorView as ViewGroup)
    }

    companion object{

        /**
         * Soft-deletes the record with sendCmd set to true, then updates whichever screen started
         * the delete.
         */
        private fun deleteAndRefresh(withdrawalId: Long, activity: ActivityRoot, host: ActivityRoot, index: Int){

            WithdrawalTable.deleteWithdrawal(withdrawalId, true)

            AppUtils.showStringResToast(R.string.withdrawal_removed)

            when{
                activity is ActivityReport -> {

                    activity.apply {
                        // The row object is read from selectedRows before removeAt shifts that
                        // list. Swapping these steps would remove the wrong row from allRows.
                        allRows.remove(selectedRows[index])
                        adapter.notifyItemRemoved(index)
                        selectedRows.removeAt(index)
                    }
                }
                // On the detail screen the record is now gone, so the screen is closed rather than
                // reloaded.
                activity is ActivityViewWithdrawal -> host.finish()
            }
        }

        /**
         * Asks for confirmation, then deletes the withdrawal.
         */
        fun confirmDelete(activity: ActivityRoot, withdrawalId: Long, index: Int){

            // The check runs before the dialog, so a user without edit rights never sees the
            // confirmation.
            if (Permissions.isAccessRestricted( Permissions.editWithdrawal, withdrawalId)) {
                activity.denyPermission()
                return
            }

            PopUps.showPopUp(activity.activityRef, activity.getString(R.string.withdrawal_delete_title), activity.getString(R.string.withdrawal_delete_desc),
                yesCallback = { deleteAndRefresh(withdrawalId, activity, activity, index) })
        }

        /**
         * Builds an edit/remove action sheet for any ActivityRoot. The index is passed on to
         * confirmDelete so that a list screen can drop the matching row.
         */
        fun showBottomSheet(activity: ActivityRoot, withdrawalId: Long, index: Int){

            val imgUrl = DbRecords.findById(withdrawalId).updateTime

            val bottom = SheetDialog(activity)

            val v = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)

            val fab = v.findViewById<CircleImageView>(R.id.imgFab)
            v.findViewById<TextView>(R.id.txtFab).text = activity.getText(R.string.ic_lin_output)


            ImageLoader().loadImage(activity.activityRef, "withdrawal_$withdrawalId", fab, imgUrl)


            val lytListViews = v.findViewById<LinearLayout>(R.id.lytAll)

            AppUtils.addSheetItem(
                activity.activityRef,
                lytListViews,
                activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit),
            ) {

                activity.startActivity(
                    Intent(activity.activityRef, ActivityAddOrEditWithdrawal::class.java)
                        .putExtra("withdrawal_id", withdrawalId)
                )
            }

            AppUtils.addSheetItem(activity.activityRef,
                lytListViews,
                activity.getString(R.string.remove_withdrawal),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                confirmDelete(activity, withdrawalId, index)
                // confirmDelete only opens the dialog. The deletion waits for its yes callback, so
                // the sheet can close now.
                bottom.dismiss()

            }

            AppUtils.showSheet(activity.activityRef, bottom, v)
        }
    }

}
