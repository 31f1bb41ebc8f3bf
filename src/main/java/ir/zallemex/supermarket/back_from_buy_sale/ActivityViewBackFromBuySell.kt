/*
 * Shows one return record from the back_buy_sell table, chosen by the "back_buy_sell_id" intent
 * extra, and rebuilds its detail rows on every resume and pull-to-refresh. The page reads the row,
 * saves buyer_id and sellerId in fields, and adds an image, person rows, the amount, the returned
 * product list, the date, notes and record info to lytAll. BackFromBuySell.hasSeller marks the
 * record as a return from sale or from buy, and that choice picks the permission keys and which
 * person row opens on tap. Companion functions build an action bottom sheet that other activities
 * also call. Its remove path goes through confirmDelete and then deleteBackFromBuySell, which
 * deletes in the background and then updates the calling report list or closes this page.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import com.rey.material.app.BottomSheetDialog

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.CursorHelper
import tools.DB.BaseTable
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityViewBackFromBuySell : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    /**
     * Read from the intent in onCreate, with a default of 0. If no row has that id,
     * loadBackDetails finds both ids zero and closes the page.
     */
    private var back_buy_sell_id: Long = 0
    private var buyer_id: Long = 0
    /**
     * True when BackFromBuySell.hasSeller reports a seller for this record. It picks viewBackSell
     * or viewBackBuy here and decides which person row can be tapped.
     */
    private var isBackSell = false
    /**
     * The row's update time, passed with the image key to ImageLoader on each load.
     */
    private var date: Long = 0
    fun getBuyer_id(): Long {
        return buyer_id
    }

    fun getSeller_id(): Long {
        return sellerId
    }

    /**
     * Reset to 0 at the start of each loadBackDetails, then filled from the row's seller_id
     * column.
     */
    private var sellerId: Long = 0
    fun isBackSell(): Boolean {
        return isBackSell
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        back_buy_sell_id = getIntent().getLongExtra("back_buy_sell_id", 0)
        isBackSell = BackFromBuySell.hasSeller(back_buy_sell_id)
        titleText = getString(R.string.view_back_product)
        lytAll = findViewById<LinearLayout>(R.id.lytAll)
        // Returns from sale are checked against viewBackSell and all other records against
        // viewBackBuy.
        if (isBackSell) {
            if (Permissions.isAccessRestricted(Permissions.viewBackSell, back_buy_sell_id)) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.viewBackBuy, back_buy_sell_id)) {
                denyPermission()
            }
        }
        bottomView.cardView.setOnClickListener(View.OnClickListener { view: View? ->
            this.openEditBackProduct(
                view
            )
        })
        // Opens the same action sheet other screens use, with index 0. Deleting from here hits the
        // ActivityViewBackFromBuySell branch, which finishes the page and ignores the index.
        bottomView.txtRight.setOnClickListener(View.OnClickListener { view: View? ->
            showBottomSheet(
                activityRef,
                back_buy_sell_id, 0
            )
        })
        // Runs once per creation, before onResume starts the first loadBackDetails.
        BackFromBuySell.updateAmount(back_buy_sell_id)
        swipeLayout.setOnRefreshListener { this.reloadOnRefresh() }
    }

    private fun openInvoiceOptions(v: View?) {
        showInvoiceOptions(activityRef, back_buy_sell_id)
    }

    private fun openEditBackProduct(v: View?) {
        startActivity(
            Intent(activityRef, ActivityAddOrEditProductBack::class.java)
                .putExtra("back_buy_sell_id", back_buy_sell_id)
        )
    }

    /**
     * The refresh spinner is stopped at once and the wait animation shown instead. The details
     * reload right away from local data, and this reload's closing hideWaitAnimated also hides
     * that animation. They reload again only if the sync reports success.
     */
    private fun reloadOnRefresh() {
        swipeLayout.setRefreshing(false)
        showWaitAnimated()
        G.getSyncInstance().startSync(
            this
        ) { isSuccessful: Boolean ->
            this.hideWaitAnimated()
            if (isSuccessful) {
                loadBackDetails()
            }
        }
        loadBackDetails()
    }

    /**
     * Reloading here makes changes saved in ActivityAddOrEditProductBack appear when the user
     * comes back.
     */
    protected override fun onResume() {
        super.onResume()
        loadBackDetails()
    }

    fun loadBackDetails() {
        // Clearing the views and both ids first means a reload never stacks duplicate rows. A
        // record that has vanished also leaves zeros behind rather than old values.
        lytAll.removeAllViews()
        buyer_id = 0
        sellerId = 0
        val db = G.getDatabase()
        val cursor = db.rawQuery(
            "SELECT * FROM back_buy_sell WHERE back_buy_sell_id = '" + back_buy_sell_id + "'",
            null
        )
        var amount = 0.0
        var more_info: String = ""
        var date_time: String = ""
        // The loop keeps the values of the last matching row. A missing row leaves amount at 0.0,
        // the strings empty and the ids at 0.
        while (cursor.moveToNext()) {
            buyer_id = CursorHelper.getLongOrZero(cursor, "buyer_id")
            sellerId = CursorHelper.getLongOrZero(cursor, "seller_id")
            amount = CursorHelper.getDouble(cursor, "amount")
            more_info = CursorHelper.getString(cursor, BackFromBuySell.infoColumn)
            date_time = CursorHelper.getString(cursor, BackFromBuySell.dateTimeColumn)
            date = CursorHelper.getLongOrZero(cursor, BackFromBuySell.updateTimeColumn)
        }

        cursor.close()
        // Both ids zero means no usable row was found. The page shows a toast and finishes, and
        // the return skips building any views.
        if (buyer_id == 0L && sellerId == 0L) {
            AppUtils.showStringResToast(R.string.person_not_found)
            finish()
            return
        }
        setImg(MyImageView(activityRef, lytAll).imageView)
        val loadPicture = ImageLoader()
        // The image key is the record id with a prefix, so id 42 gives "back_buy_sell_42". The
        // update time goes along with it.
        loadPicture.loadImage(activityRef, "back_buy_sell_$back_buy_sell_id", img2, date)

        StatusTextView(
            activityRef,
            lytAll,
            Person.getPersonName(buyer_id), descText = getString(R.string.buyer_name)
        ) {
            // For a return from buy only the buyer row opens a person page. For a return from sale
            // only the seller row does, so the other tap does nothing.
            if (!isBackSell) {
                Person.openPerson(activityRef, buyer_id)
            }
        }
        StatusTextView(activityRef, lytAll, Person.getPersonName(sellerId), descText = getString(R.string.seller_name)) {
            if (isBackSell) {
                Person.openPerson(activityRef, sellerId)
            }
        }
        // The amount uses the signed money format, and the label adds the currency unit in
        // parentheses.
        StatusTextView(
            activityRef,
            lytAll, MoneyFormat.formatSigned(amount),
            descText = getString(R.string.back_amount) + " (" + G.getCurrencyUnit() + ")"
        )
        val expandableLayout: ExpandableLayout =
            ExpandableLayout(this, lytAll, mString = getString(R.string.list_back_product))
        expandableLayout.lytBody
            .addView(BuySellRepository.viewBuySell(this, 0, back_buy_sell_id))
        // Tapping the product list opens the invoice options, which refuse records without a
        // seller.
        expandableLayout.lytBody.setOnClickListener(View.OnClickListener { v: View? ->
            this.openInvoiceOptions(
                v
            )
        })
        StatusTextView(activityRef, lytAll, date_time, descText = getString(R.string.date_time))
        StatusTextView(activityRef, lytAll, more_info, descText = getString(R.string.more_info))


        Product.showRecordInfo(this, lytAll, "back_buy_sell", back_buy_sell_id)
        AppUtils.applyInsets(getWindow().getDecorView() as ViewGroup)
        // Also ends the wait animation started by reloadOnRefresh or by a caller.
        hideWaitAnimated()
    }

    companion object {
        private fun openInvoiceA4(root: ActivityRoot, back_buy_sell_id: Long) {
            root.startActivity(
                Intent(root.activityRef, ActivityInvoiceA4::class.java)
                    .putExtra("back_buy_sell_id", back_buy_sell_id)
            )
        }

        private fun openInvoiceSettings(root: ActivityRoot, back_buy_sell_id: Long) {
            root.startActivity(
                Intent(root.activityRef, ActivityInvoiceSettings::class.java)
                    .putExtra("back_buy_sell_id", back_buy_sell_id)
            )
        }

        /**
         * Invoices are offered only for returns from sale; other records get a toast and no popup.
         * The Runnable opens invoice settings and the trailing lambda opens the A4 invoice, both
         * for the same id.
         */
        fun showInvoiceOptions(activity: ActivityRoot, back_buy_sell_id: Long) {
            if (!BackFromBuySell.hasSeller(back_buy_sell_id)) {
                AppUtils.showStringResToast(R.string.not_avelible_make_back_from_buy)
                return
            }
            PopUps.showPopUpWithDefaults(activity.activityRef,
                activity.getString(R.string.invoice_settings),
                activity.getString(R.string.please_select),
                activity.getString(R.string.view_invoice),
                activity.getString(R.string.invoice_settings), Runnable { openInvoiceSettings(activity, back_buy_sell_id) }
            ) { openInvoiceA4(activity, back_buy_sell_id) }
        }

        /**
         * The calling activity is passed as both root and prevPage. That lets
         * deleteBackFromBuySell tell a report list apart from this detail page.
         */
        fun confirmDelete(
            activity: ActivityRoot,
            back_buy_sell_id: Long,
            index: Int
        ) {
            val title = AppUtils.wrapRedFont(activity.getString(R.string.alert))
            val question = activity.getString(R.string.are_you_sure_for_remove)
            PopUps.showPopUpWithDefaults(activity, title, question) {
                deleteBackFromBuySell(
                    activity,
                    back_buy_sell_id, activity, index
                )
            }
        }

        private fun deleteBackFromBuySell(
            root: ActivityRoot,
            back_buy_sell_id: Long,
            prevPage: ActivityRoot,
            position: Int
        ) {
            root.showWaitAnimated()
            // The first block removes the record, with the true flag, and refreshes BaseTable. The
            // second block runs after it and touches the calling page's list or lifecycle.
            MyAsynTaskNew({
                BackFromBuySell.removeBackBuySell(back_buy_sell_id, true)
                BaseTable.refresh()
            }, {
                // Drop the removed row from the report list, or close this page
                if (prevPage is ActivityReport) {
                    // The row object is looked up in selectedRows by position before removeAt.
                    // Removing it first would shift the list, and the wrong row would leave
                    // allRows.
                    prevPage.getAllRows().remove(prevPage.getSelectedRows().get(position))
                    prevPage.getAdapter().notifyItemRemoved(position)
                    prevPage.getSelectedRows().removeAt(position)
                } else if (prevPage is ActivityViewBackFromBuySell) {
                    root.finish()
                }
            })
        }

        /**
         * Other screens use this as their entry point, with the index of the row in their own
         * list.
         */
        fun start(activity: ActivityRoot, back_buy_sell_id: Long, index: Int) = showBottomSheet(activity, back_buy_sell_id, index)

        fun showBottomSheet(
            activity: ActivityRoot,
            back_buy_sell_id: Long,
            index: Int
        ) {
            // Read once when the sheet opens, and used later by the remove item to choose the
            // permission key.
            val isBackFromSell = BackFromBuySell.hasSeller(back_buy_sell_id)
            // Read so the sheet's image uses the same key and update time as the detail page.
            val updateTime =
                BackFromBuySell.readLong("back_buy_sell", BackFromBuySell.updateTimeColumn, back_buy_sell_id)
            val sheetDialog: BottomSheetDialog = BottomSheetDialog(activity)
            val v: View = activity.getLayoutInflater().inflate(R.layout.empty_bottom_sheet, null)
            val lytAll = v.findViewById<LinearLayout>(R.id.lytAll)
            val fab: CircleImageView = v.findViewById<View>(R.id.imgFab) as CircleImageView
            val txtFab = v.findViewById<TextView>(R.id.txtFab)
            txtFab.text = activity.getText(R.string.ic_lin_return)
            fab.setImageBitmap(null)

            ImageLoader().loadImage(activity.activityRef, "back_buy_sell_$back_buy_sell_id", fab, updateTime)
            AppUtils.createBottomSheetItem(activity, lytAll,
                activity.getString(R.string.make_invoice),
                activity.getString(R.string.ic_invoice)
            ) {
                showInvoiceOptions(activity, back_buy_sell_id)
                sheetDialog.dismiss()
            }

            AppUtils.createBottomSheetItem(activity, lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.ic_lin_edit)
            ) {
                activity.startActivity(
                    Intent(activity.activityRef, ActivityAddOrEditProductBack::class.java)
                        .putExtra("back_buy_sell_id", back_buy_sell_id)
                )
                sheetDialog.dismiss()
            }

            AppUtils.createBottomSheetItem(activity, lytAll,
                activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                // Removal needs editBackSell for returns from sale and editBackBuy otherwise. If
                // access is denied, denyPermission runs and no confirmation appears.
                val isRestricted = if (isBackFromSell) {
                    Permissions.isAccessRestricted(Permissions.editBackSell, back_buy_sell_id)
                } else {
                    Permissions.isAccessRestricted(Permissions.editBackBuy, back_buy_sell_id)
                }
                if (isRestricted) {
                    activity.denyPermission()
                } else {
                    ActivityViewBackFromBuySell.Companion.confirmDelete(
                        activity,
                        back_buy_sell_id, index
                    )
                }
                // The sheet is dismissed whether or not the permission check passed.
                sheetDialog.dismiss()
            }

            AppUtils.showBottomSheet(activity.activityRef, sheetDialog, v)
        }
    }
}
