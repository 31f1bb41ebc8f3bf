/*
 * Shows one store's details on a screen, taking the store id from the "store_id" intent extra.
 * Every onResume rebuilds the layout from the store table row with that id. The bottom card opens
 * the edit screen. The right bottom button opens a sheet with report and edit actions. A swipe
 * starts a sync and reloads. loadStore fills imageId, and the sheet reads it later, so the sheet
 * uses the image version from the last load. The companion's showStoreSheet is public, so other
 * screens can show the same sheet for any store id.
 */
package ir.zallemex.supermarket.product.store

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityViewStore : ActivityRoot() {
    /**
     * Zero until onCreate reads the extra, and a missing extra also gives 0.
     */
    private var storeId: Long = 0
    /**
     * Holds the row's update time, not an image row id. loadStore sets it, and both the screen
     * image and the sheet pass it to the image loader with the store key.
     */
    private var imageId: Long = 0
    lateinit var lytAll: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        storeId = intent.getLongExtra("store_id", 0)

        val word1 = getString(R.string.store_info)!!

        setTitleText(word1)

        lytAll = findViewById(R.id.lytAll)
        val activity = this@ActivityViewStore
        bottomView.cardView.setOnClickListener {
            openEditStore(activity, it)
        }
        fabTextRes = R.string.ic_lin_edit
        bottomView.txtRight.setOnClickListener {
            openStoreSheet(activity, it)
        }

        swipeLayout.setOnRefreshListener {
            refreshStore(activity)
        }
    }


    /**
     * Reloading here, and not only in onCreate, makes changes saved in the edit screen show when
     * the user comes back.
     */
    override fun onResume() {
        super.onResume()
        loadStore()
    }

    @SuppressLint("Range")
    fun loadStore() {
        // Each call appends fresh views, so without this clear every resume or refresh would stack
        // another copy of the details.
        lytAll.removeAllViews()
        // storeId is placed inside quotes, so 7 gives "where store_id= '7'", and only the first
        // matching row is read.
        val mCursor = G.getDatabase()
            .rawQuery("SELECT * FROM " + StoreTable.tableName + " where " + StoreTable.storeIdColumn + "= '" + storeId + "'", null)
        var name = ""
        var phone = ""
        var address = ""
        var info = ""
        // If no row matches, all four texts stay empty and imageId keeps its previous value, which
        // is 0 on the first load.
        if (mCursor.moveToFirst()){
            name = CursorHelper.getString(mCursor, StoreTable.nameColumn)

            phone = CursorHelper.getString(mCursor, StoreTable.phoneColumn)

            address = CursorHelper.getString(mCursor, StoreTable.addressColumn)

            info = CursorHelper.getString(mCursor, StoreTable.infoColumn)

            imageId = CursorHelper.getLongOrZero(mCursor, StoreTable.updateTimeColumn)
        }
        mCursor.close()

        img = MyImageView(activityRef, lytAll).img

        // The image key is built from the id, so store 7 gives "store_7", and imageId is passed
        // along with it.
        ImageLoader().loadImage(activityRef, "store_" + storeId, img, imageId)

        StatusTextView(activityRef, lytAll, name, descText = getString(R.string.store_name))

        StatusTextView(activityRef, lytAll, phone, descText = getString(R.string.phone))

        StatusTextView(activityRef, lytAll, address, descText = getString(R.string.address))

        StatusTextView(activityRef, lytAll, info, descText = getString(R.string.more_info))

        Product.showRecordInfo(this, lytAll, "store", storeId)

        // Runs last so the styling reaches every view added above.
        AppUtils.styleViews(window.decorView as ViewGroup)
    }

    companion object {

        private fun openEditStore(
            activity: ActivityViewStore,
            it: View
        ) {
            activity.startActivity(
                Intent(
                    activity.activityRef,
                    ActivityAddOrEditStore::class.java
                )
                    .putExtra(
                        "store_id",
                        activity.storeId
                    )
            )

        }

        private fun openStoreSheet(
            store: ActivityViewStore,
            it: View
        ) {
            showStoreSheet(
                store,
                null,
                store.storeId,
                store.imageId
            )
        }

        private fun refreshStore(activity: ActivityViewStore) {
            // Stops the swipe spinner at once, and the wait animation takes its place until the
            // sync callback hides it.
            activity.swipeLayout.isRefreshing = false
            activity.showWaitAnimated()
            // The callback reloads only when sync reports success. The loadStore call below runs
            // right away, so local data shows before sync finishes.
            G.getSync().startSync(activity) {
                activity.hideWaitAnimated()
                if (it) {
                    activity.loadStore()
                }
            }
            activity.loadStore()
        }

        /**
         * Builds a bottom sheet from an empty layout and loads the store image into its round
         * image view. It then adds two items, each of which starts its activity with the store_id
         * extra and then dismisses the sheet.
         */
        fun showStoreSheet(
            activity: Activity, storeItem: ActivityListStore.StoreItem?, storeId: Long, updateTime: Long
        ) {
            val sheetDialog = com.rey.material.app.BottomSheetDialog(activity)
            val storeSheetView = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val layout = storeSheetView.findViewById<LinearLayout>(R.id.lytAll)
            val img = storeSheetView.findViewById<View>(R.id.imgFab) as CircleImageView
            val txtFab = storeSheetView.findViewById<TextView>(R.id.txtFab)
            txtFab.text = activity.getText(R.string.ic_lin_box)

            ImageLoader().loadImage(activity, "store_" + storeId, img, updateTime)

            AppUtils.createBottomSheetItem(
                activity,
                layout,
                activity.getString(R.string.inout_report),
                activity.getString(R.string.ic_lin_edit)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityReport::class.java
                    )
                        .putExtra("store_id", storeId)
                )
                sheetDialog.dismiss()
            }

            AppUtils.createBottomSheetItem(
                activity,
                layout,
                activity.getString(R.string.edit_store),
                activity.getString(R.string.ic_lin_edit)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityAddOrEditStore::class.java
                    )
                        .putExtra("store_id", storeId)
                )
                sheetDialog.dismiss()
            }

            // Shown only after both items have been added to the sheet's layout.
            AppUtils.showBottomSheet(activity, sheetDialog, storeSheetView)
        }
    }
}
