/*
 * Shows a read-only details screen for one cost, chosen by the "cost_id" intent extra, and
 * rebuilds it from the local database each time the screen resumes. loadCostDetails clears lytAll,
 * reads the cost row, and appends one labelled row per field, then the fund or account it was paid
 * from and the related products. The companion holds a bottom sheet with edit and remove actions,
 * which both this screen and ActivityFinancial use. Removal soft-deletes the cost and deletes its
 * withdrawal, then either closes this screen or drops the item at the given position from the
 * financial list. imageId in the companion is written by loadCostDetails.
 */
package ir.zallemex.supermarket.cost

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import de.hdodenhof.circleimageview.CircleImageView
import fundacc.FundAccTable as FundAcc
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityViewCost : ActivityRoot() {
    /**
     * Read from the intent in onCreate; 0 is the missing-extra default and closes the screen.
     */
    private var costId:Long = 0
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        // getLongExtra returns 0 when the extra is absent, which the check below treats as "not
        // found".
        costId = intent.getLongExtra("cost_id",0)
        // users without view permission for this cost are turned away
        if (Permissions.isAccessRestricted(Permissions.viewCost, costId))denyPermission()
        if(costId == 0L ){
            AppUtils.showStringResToast(R.string.cost_not_found)
            finish()
            return
        }

        setTitleText(getString(R.string.cost_info))
        lytAll = findViewById(R.id.lytAll)
        // The right text opens the edit/remove sheet, and the card opens the edit screen for the
        // same id.
        bottomView.txtRight.setOnClickListener { onRightTextClick(it) }
        bottomView.cardView.setOnClickListener { onCardClick(it) }
        swipeLayout.setOnRefreshListener { onRefresh() }
    }


    /**
     * Reloading on every resume lets changes saved in ActivityAddOrEditCost appear on return.
     */
    override fun onResume() {
        super.onResume()
        loadCostDetails()
    }

    /**
     * The position passed is 0; removeCost only uses the position when the activity is
     * ActivityFinancial, so here it finishes instead.
     */
    private fun onRightTextClick(view: View) = showBottomSheet(this, costId, 0)
    private fun onCardClick(view: View) = startActivity(Intent(this, ActivityAddOrEditCost::class.java).putExtra("cost_id", costId))
    /**
     * The swipe spinner is stopped at once and replaced by the wait animation; the details are
     * shown from local data right away and loaded again when the sync callback reports success.
     */
    private fun onRefresh() {
        swipeLayout.isRefreshing = false
        showWaitAnimated()
        G.sync.startSync(this) { result ->
            hideWaitAnimated()
            if(result) {
                loadCostDetails()
            }
        }
        loadCostDetails()
    }

    fun loadCostDetails() {
        // Each call appends new views, so clearing first keeps rows from repeating on every resume
        // or refresh.
        lytAll.removeAllViews()
        // Only rows with remove = 0 match, so for a soft-deleted cost the fields below keep their
        // defaults: empty strings and a price of 0.0.
        val cursor = G.database
            .rawQuery("SELECT * FROM cost where cost_id = '$costId'  " +
                    "AND  remove = 0 ;", null)
        var name = ""
        var price = 0.0
        var from_date = ""
        var to_date = ""
        var inset_date = ""
        var g_name = ""
        var info = ""
        if (cursor.moveToFirst()) {
            name = CursorJsonExtensions.getString(cursor, "name")
            val groupId = CursorJsonExtensions.getLongOrZero(cursor, "cost_group_id")
            // The group name comes from the group table, looked up by the cost's cost_group_id.
            g_name = CostGroupTable.getGroupNameById(groupId)
            from_date = CursorJsonExtensions.getString(cursor, "from_date")
            to_date = CursorJsonExtensions.getString(cursor, "to_date")
            inset_date = CursorJsonExtensions.getString(cursor, CostTable.dateTimeColumn)
            info = CursorJsonExtensions.getString(cursor, CostTable.infoColumn)
            price = CursorJsonExtensions.getDouble(cursor, "price")
            // imageId is taken from the update time column and goes to ImageLoader along with the
            // "cost_$costId" key. showBottomSheet reads the same column for the cost it shows.
            imageId = CursorJsonExtensions.getLongOrZero(cursor, CostTable.updateTimeColumn)
        }
        cursor.close()

        // The image view created here is stored in img2 and filled asynchronously by ImageLoader.
        img2 = MyImageView(activityRef, lytAll).img
        ImageLoader().loadImage(this@ActivityViewCost, "cost_$costId", img2, imageId)

        // The order of these calls is the on-screen order: title, group, price, dates, info,
        // payment source, insert date, related products.
        StatusTextView(activityRef, lytAll, name, descText = getString(R.string.cost_title))
        StatusTextView(activityRef, lytAll, g_name, descText = getString(R.string.cost_group))
        // The label carries the currency, so a price of 1500 shows as the formatted amount under
        // "price (currency)".
        StatusTextView(activityRef, lytAll, MoneyFormat.format(price),
            descText = getString(R.string.cost_price) + " (${G.currency})")
        StatusTextView(activityRef, lytAll, from_date, descText = getString(R.string.from_date))
        StatusTextView(activityRef, lytAll, to_date, descText = getString(R.string.toDate))
        // max_lenght is raised to 1000 so long free-text notes are shown.
        StatusTextView(activityRef, lytAll, info, descText = getString(R.string.more_info), max_lenght = 1000)

        // the fund or account this cost was paid from, if any
        val withdrawalId = WithdrawalTable.findIdByCost(costId)
        // This is a two-step lookup, from cost to withdrawal and from withdrawal to fund/account;
        // the row is added only when the result is greater than 0.
        val fundAccId = WithdrawalTable.findIdByFundAcc(withdrawalId)
        // The type picks the label: TYPE_FUND reads "withdrawal from fund", and anything else
        // reads "withdrawal from account". Tapping the row opens that fund/account.
        val type = FundAcc.getType(fundAccId)
        if (fundAccId > 0){
            StatusTextView(activityRef, lytAll, FundAcc.getName(fundAccId),
                descText = if (type == FundAcc.TYPE_FUND) getString(R.string.withdrawal_from_fund)
                else getString(R.string.withdrawal_from_account)){ FundAcc.openDetails(this@ActivityViewCost, fundAccId) }
        }

        StatusTextView(activityRef, lytAll, inset_date, descText = getString(R.string.insert_date))
        // Related products are keyed by the "cost" kind and this cost id.
        Product.addRelatedViews(this@ActivityViewCost, lytAll, "cost", costId)
        // Styling runs last so it covers every row added above.
        AppUtils.applyLayoutStyle(lytAll)
    }

    companion object {
        /**
         * Shared by all instances; updated only when loadCostDetails finds a row.
         */
        var imageId:Long = 0

        /**
         * The cost row is soft-deleted first, and then the withdrawal linked to it is deleted.
         */
        private fun removeCost(historyCostId: Long, activity: Activity, position:Int) {
            CostTable.setRemoved(historyCostId, true)
            val withdrawalId = WithdrawalTable.findIdByCost(historyCostId)
            WithdrawalTable.deleteWithdrawal(withdrawalId, true)

            AppUtils.showStringResToast(R.string.cost_removed)

            if (activity is ActivityViewCost)activity.finish()
            else if (activity is ActivityFinancial){
                activity.adapter.notifyItemRemoved(position)
                activity.allItems.remove(activity.visibleItems[position])
                activity.visibleItems.remove(activity.visibleItems[position])
                activity.updateSummary()
            }
        }

        /**
         * Without the editCost permission, a toast is shown and nothing is removed; otherwise
         * removal waits for the positive answer in the popup.
         */
        fun confirmDelete(activity: Activity, costId: Long, position:Int) {
            if (Permissions.isAccessRestricted(Permissions.editCost, costId)){
                AppUtils.showStringResToast(R.string.no_permission)
                return
            }
            PopUps.showPopUpWithDefaults(activity, activity.getString(R.string.delet_cost_title),
                activity.getString(R.string.delet_cost_desc),
                activity.getString(R.string.yes), activity.getString(R.string.no), onPosClick = {
                    removeCost(costId, activity, position)
                })
        }

        /**
         * arrayId is forwarded as the list position that removeCost uses in ActivityFinancial.
         */
        fun showBottomSheet(activity: Activity, costId: Long, arrayId:Int) {
            val sheetDialog = com.rey.material.app.BottomSheetDialog(activity)
            val sheetView = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val img = sheetView.findViewById<CircleImageView>(R.id.imgFab)
            val txtFab = sheetView.findViewById<TextView>(R.id.txtFab)
            txtFab.text = activity.getText(R.string.ic_cost)
            // This query has no remove filter; when no row is found, the image id falls back to 0.
            val cursor = G.database.rawQuery("SELECT * FROM cost where cost_id = '$costId' ;", null)
            val costImageId = if (cursor.moveToFirst())
                CursorJsonExtensions.getLongOrZero(cursor, CostTable.updateTimeColumn) else 0L
            cursor.close()
            ImageLoader().loadImage(activity, "cost_$costId", img, costImageId)

            val lytAll = sheetView.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addSheetItem(activity, lytAll, activity.getString(R.string.edit), activity.getString(R.string.ic_lin_edit)) {
                activity.startActivity(Intent(activity,ActivityAddOrEditCost::class.java).putExtra("cost_id",costId))
                sheetDialog.dismiss()
            }
            AppUtils.addSheetItem(activity, lytAll, activity.getString(R.string.remove_cost), activity.getString(R.string.ic_lin_recycle)) {
                // The sheet is dismissed right after the confirmation popup opens; the popup stays
                // on screen.
                confirmDelete(activity, costId, arrayId)
                sheetDialog.dismiss()
            }
            AppUtils.showBottomSheet(activity, sheetDialog, sheetView)
        }
    }
}
