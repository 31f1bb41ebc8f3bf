/*
 * Shows one invoice cost record from the invoice_cost table and offers a bottom sheet to edit or
 * soft-delete it. onCreate takes the id from the intent and closes when it is missing, then wires
 * the bottom bar, the card and swipe-to-refresh. onResume rebuilds every row through loadData, so
 * edits made elsewhere appear on return. The companion's bottomSheet and confirmRemove are also
 * called with a list item, and deleteInvoiceCost then updates that list instead of finishing.
 * Deletion passes two permission checks and a confirmation popup before InvoiceCostDb.setRemoved
 * runs.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.rey.material.app.BottomSheetDialog
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityViewInvoiceCost : ActivityRoot() {


    /**
     * Zero means no record; onCreate finishes as soon as it sees it.
     */
    private var invoiceCostId: Long = 0
    private var name=""
    private var unit=""
    /**
     * Filled by loadData from the update time column and passed to ImageLoader together with the
     * image key.
     */
    private var imageVersion : Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // An absent extra yields 0, which the next check catches.
        invoiceCostId = intent.getLongExtra("invoice_cost_id" , 0)
        if(invoiceCostId==0L) {
            AppUtils.showStringResToast(R.string.cost_not_found)
            finish()
            return
        }

        titleText = getString(R.string.cost_info)
        fabTextRes = R.string.ic_lin_edit
        lytAll = findViewById(R.id.lytAll)

        bottomView.txtRight.setOnClickListener { onRightClick(this,it) }

        bottomView.cardView.setOnClickListener { onCardClick(this,it) }

        // denyPermission runs when viewCost restricts this record, and setup then continues with
        // the refresh listener.
        if(Permissions.isAccessRestricted(Permissions.viewCost,invoiceCostId)){
            denyPermission()
        }

        swipeLayout.setOnRefreshListener { onRefresh(this) }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the screen reflects edits made in ActivityAddOrEditInvoiceCost.
        loadData()
        // Uses the imageVersion that loadData has just read.
        ImageLoader().loadImage(this, "invoice_cost_$invoiceCostId", img2, imageVersion)

    }

    lateinit var lytAll : LinearLayout


    fun loadData() {
        var price =0.0
        // Clearing first stops repeated loads from resume or refresh from stacking duplicate rows.
        lytAll.removeAllViews()
        var info=""
        var invoiceInfo=""
        unit = ""
        // Rows with remove = 0 are the only ones read, so a soft-deleted record counts as not
        // found.
        val c=G.database.rawQuery("SELECT * FROM invoice_cost where remove = 0 AND invoice_cost_id = $invoiceCostId",null)
        // With no matching row, for example after deletion from another screen, the screen shows a
        // toast and closes.
        if(c.count==0){
            c.close()
            AppUtils.showStringResToast(R.string.not_found)
            finish()
            return
        }
        // If several rows share the id, the last row's values are the ones kept.
        while (c.moveToNext()) {
             name = CursorHelper.getString(c, "name")
             unit = CursorHelper.getString(c, "unit")
             price = CursorHelper.getDouble(c, "price")
             info = CursorHelper.getString(c, InvoiceCostDb.infoColumn)
             invoiceInfo = CursorHelper.getString(c, InvoiceCostDb.invoiceInfoColumn)
             imageVersion = CursorHelper.getLongOrZero(c, InvoiceCostDb.updateTimeColumn)
        }
        c.close()

        // Adds the image row first, so it sits above the text rows.
        img = MyImageView(this, lytAll).img
        ImageLoader().loadImage(this, "invoice_cost_$invoiceCostId", img2, imageVersion)
        StatusTextView(this, lytAll, ""+name, descText = getString(R.string.service_name))
        StatusTextView(this, lytAll, ""+unit, descText = getString(R.string.count_unit))
        // The label names the unit, so a price of 2.5 with unit kg is shown as the formatted
        // amount, the currency, and a label ending in "kg)".
        StatusTextView(this, lytAll, "" + MoneyFormat.format2(price) + " " + G.currency(), descText = getString(R.string.price) + " (${getString(R.string.each)} " + unit + ")")
        // The free-text fields allow up to 1000 characters, while the short fields keep the
        // default limit.
        StatusTextView(this, lytAll, "" + info, descText = getString(R.string.more_info), max_lenght = 1000)
        StatusTextView(this, lytAll, "" + invoiceInfo, descText = getString(R.string.invoice_info), max_lenght = 1000)

        // Appends the record's bookkeeping details for this table and id below the fields.
        Product.showRecordInfo(this, lytAll, InvoiceCostDb.table, invoiceCostId)


        // Runs after every row has been added, so each child is set up.
        AppUtils.setupChildViews(lytAll)
        // Stops the refresh spinner once the local data is shown.
        swipeLayout.isRefreshing = false


    }


    companion object {
        /**
         * Passes no list item, so a confirmed delete finishes this activity.
         */
        private fun onRightClick(this_: ActivityViewInvoiceCost, it: View) {
            bottomSheet(this_,null,this_.invoiceCostId,this_.imageVersion)
        }


        /**
         * struct is non-null only when called from the list screen, where it identifies the row to
         * drop after deletion.
         */
        fun bottomSheet(activity: Activity,struct: ActivityListInvoiceCost.ItemMainActivity?, invoiceCostId: Long,imageVersion : Long) {
            val d = BottomSheetDialog(activity)
            val lpView = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)

            val lytAll: LinearLayout = lpView.findViewById(R.id.lytAll)



            val img: CircleImageView = lpView.findViewById(R.id.imgFab)
            val txtMenu: TextView = lpView.findViewById(R.id.txtFab)
            txtMenu.text = activity.getText(R.string.ic_lin_box)
            img.setImageBitmap(null)
            ImageLoader().loadImage(activity, "invoice_cost_$invoiceCostId", img, imageVersion)

            AppUtils.addSheetItem(activity, lytAll, activity.getString(R.string.edit_cost), activity.getString(R.string.ic_lin_edit)) {
                activity.startActivity(
                    Intent(
                        activity, ActivityAddOrEditInvoiceCost::class.java
                    ).putExtra("invoice_cost_id", invoiceCostId)
                )
                d.dismiss()
            }


            AppUtils.addSheetItem(activity, lytAll, activity.getString(R.string.delet_cost_title), activity.getString(R.string.ic_lin_recycle)) {
                // Removal is refused when the editCost level equals editAccessLevel, and also when
                // editCost restricts this record.
                if(Permissions.getAccessLevel(Permissions.editCost)== Permissions.editAccessLevel){
                    AppUtils.showStringResToast(R.string.no_permission)
                    return@addSheetItem
                }


                if(Permissions.isAccessRestricted(Permissions.editCost , invoiceCostId)){
                    AppUtils.showStringResToast(R.string.no_permission)
                    return@addSheetItem
                }
                // The sheet closes while the confirmation popup stays open.
                confirmRemove(activity,struct, invoiceCostId)
                d.dismiss()
            }
            AppUtils.showBottomSheet(activity, d, lpView)
        }

        fun confirmRemove(activity: Activity,struct: ActivityListInvoiceCost.ItemMainActivity?, invoiceCostId: Long) {
            val t = activity.getString(R.string.remove)
            // The record's name is read from the database at call time.
            val title = AppUtils.wrapRedFont(t) + " : " + InvoiceCostDb.getName(invoiceCostId)
            val desc = activity.getString(R.string.are_you_sure_for_remove)
            PopUps.showPopUp(activity, title, desc, noCallback = {
               doNothing()
            }, yesCallback = { deleteInvoiceCost(invoiceCostId,activity,struct) })

        }

        private fun doNothing() {

        }

        /**
         * Marks the row removed first, then either updates the list or closes this detail screen.
         */
        private fun deleteInvoiceCost(invoiceCostId: Long, activity: Activity, struct: ActivityListInvoiceCost.ItemMainActivity?) {
            InvoiceCostDb.setRemoved(invoiceCostId,true)
            AppUtils.showStringResToast(R.string.removed2)
            if(activity is ActivityListInvoiceCost){
                activity.apply {
                    // The index is taken before itemsToShow.remove, so it still points at the
                    // removed row.
                    adapter.notifyItemRemoved(this@apply.itemsToShow.indexOf(struct))
                    allListItems.remove(struct)
                    itemsToShow.remove(struct)
                }
            }else{
                // The detail screen closes because its record no longer loads.
                activity.finish()
            }

        }


        /**
         * Returning from the editor triggers onResume, which reloads the record.
         */
        private fun onCardClick(this_: ActivityViewInvoiceCost, it: View) {
            this_.startActivity(Intent(this_, ActivityAddOrEditInvoiceCost::class.java).putExtra("invoice_cost_id", this_.invoiceCostId))
        }

        /**
         * Shows local data at once; the sync callback hides the spinner and reloads only when sync
         * reports success.
         */
        private fun onRefresh(this_: ActivityViewInvoiceCost) {
            G.sync.startSync(this_) {
                this_.swipeLayout.isRefreshing = false
                if (it) this_.loadData()
            }
            this_.loadData()
        }
    }



}
