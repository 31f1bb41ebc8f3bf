/*
 * Creates or edits one store row on a single screen. A positive "store_id" extra puts it in edit
 * mode, which preloads that row's fields and image; zero or a missing extra means add mode. Each
 * text input is registered in columnEntries with the column it fills, so saving walks that list to
 * build the pairs for DB.insert or DB.updateWhere. A picked image, held in the inherited bitmap,
 * is written as "store_<id>.jpg" only after the row is saved. The bottom sheet offers editing in a
 * new copy of this screen, or a soft delete for any store but the default one.
 */
package ir.zallemex.supermarket.product.store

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

import tools.AppUtils
import tools.CursorHelper
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityAddOrEditStore : ActivityRoot() {

    /**
     * Read once from the intent in onCreate, where 0 means a new store. It is then reused as the
     * query filter, the image key, the update filter and the bottom sheet's target.
     */
    var storeId: Long = 0
        private set
    lateinit var allLayout: LinearLayout

    lateinit var nameEditText: MyEditText
    lateinit var phoneEditText: MyEditText
    lateinit var addressEditText: MyEditText
    lateinit var infoEditText: MyEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        setFabTextRes(R.string.ic_lin_input)

        storeId = intent.getLongExtra("store_id",0L)
        // The busy flag doubles as the edit-mode switch, read back through isBusy here and in
        // onBeforeExit. For example, store_id 7 gives busy true, so the screen shows the edit
        // title, checks editStore and calls loadStore; store_id 0 gives the add title and the
        // addStore check.
        setBusy(storeId > 0)
        disableSwipe()
        val m = if (isBusy) getString(R.string.edit_store) else getString(R.string.add_new_store)
        titleText = m
        if (isBusy) {
            if (Permissions.isAccessRestricted(Permissions.editStore, storeId)) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.addStore, storeId)) {
                denyPermission()
            }
        }
        allLayout = findViewById(R.id.lytAll)

        bottomView.txtRight.setOnClickListener { openBottomSheet(this) }
        // The center button runs onBeforeExit, wrapped in MyAsynTaskNew2, and that call does the
        // saving.
        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))

        setImg(
            MyImageView(activityRef, allLayout, onClick = {
                PopUps.showImportImagePopup(this)
            }).img
        )

        //text input
        nameEditText= MyEditText(activityRef, allLayout, hintDescText= getString(R.string.store_name))
        phoneEditText= MyEditText(activityRef, allLayout, hintDescText= getString(R.string.phone), inputType = MyEditText.phoneInputType(), max_lenght = 20)
        addressEditText= MyEditText(activityRef, allLayout, hintDescText= getString(R.string.address), max_lenght = 400)
        infoEditText= MyEditText(activityRef, allLayout, hintDescText= getString(R.string.more_info), max_lenght = 1000)

        // Both save paths iterate this list, so a new input is persisted only if it gets an entry
        // here with its column name.
        columnEntries.add(ActivityRoot.ColumnEntry(nameEditText, "name"))
        columnEntries.add(ActivityRoot.ColumnEntry(phoneEditText, "phone"))
        columnEntries.add(ActivityRoot.ColumnEntry(addressEditText, "address"))
        columnEntries.add(ActivityRoot.ColumnEntry(infoEditText, StoreTable.instance.infoColumn))
        // loadStore writes into the inputs, so it has to run after they are created above.
        if(isBusy){
            loadStore()
        }
    }

    /**
     * Holds the update time of the loaded row and stays 0 until loadStore finds one. It is passed
     * to ImageLoader both here and in the bottom sheet.
     */
    private var lastModified = 0L
    fun loadStore() {
        val cs=G.db.rawQuery("SELECT * FROM store where store_id = '"+ storeId +"' LIMIT 1",null)
        // Only the first matching row is read. If there is none, the inputs stay empty and
        // lastModified stays 0, but the image load below still runs.
        if(cs.moveToFirst()){
            nameEditText.setText(CursorHelper.getString(cs, "name"))
            phoneEditText.setText(CursorHelper.getString(cs, "phone"))
            addressEditText.setText(CursorHelper.getString(cs, "address"))
            infoEditText.setText(CursorHelper.getString(cs, StoreTable.instance.infoColumn))
            lastModified = CursorHelper.getLongOrZero(cs, StoreTable.instance.updateTimeColumn)
        }
        cs.close()
        ImageLoader().loadImage(this,"store_" + storeId, img2,lastModified)

        nameEditText.editText.requestFocus()

    }

    /*----------*/
    // saving data
    /*----------*/
    override fun onBeforeExit() {
        if(isBusy){
            saveEditedStore()
        }
        else{
            // The add path checks the name itself; saveEditedStore repeats the check for edits. An
            // empty name shows an error and returns, so nothing is written and the screen stays
            // open.
            if (nameEditText.string.isEmpty()) {
                nameEditText.showErrorRes(R.string.store_name_cant_empty)
                return
            }
            val cvs = ArrayList<KeyValuePair>()
            for (e in columnEntries) {
                cvs.add(KeyValuePair("" + e.getColumnName(), "" + AppUtils.getInputText(e.getEditor())))
            }
            DB.insert("store", cvs, true)
            // The image file name uses this id, read right after the insert, so the line has to
            // stay after DB.insert.
            val newId = StoreTable.instance.tableId

            // bitmap is null when no image was picked, and then no file is written.
            if(bitmap != null) {
                AppUtils.saveBitmapToFile(bitmap, "store_" + newId + ".jpg")
            }

            AppUtils.showStringResToast(R.string.new_store_added)
            finish()
        }
    }

    /**
     * Updates every registered column of the row whose store_id equals storeId, then writes the
     * image if one was picked, shows a toast and closes.
     */
    fun saveEditedStore() {
        if (nameEditText.string.isEmpty()) {
            nameEditText.showErrorRes(R.string.store_name_cant_empty)
            return
        }
        val cvs = ArrayList<KeyValuePair>()
        for (e in columnEntries) {
            cvs.add(KeyValuePair(e.getColumnName(), "" + AppUtils.getInputText(e.getEditor())))
        }
        DB.updateWhere("store", cvs, KeyValuePair("store_id", storeId.toString()), true)
        if(bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap, "store_" + storeId + ".jpg")
        }
        AppUtils.showStringResToast(R.string.store_edited)
        finish()
    }


    /*-------------*/
    // bottom sheet
    /*-------------*/
    fun openBottomSheet(activity: Activity) {
        val dialog = BottomSheetDialog(activity)
        val view: View = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)

        val el = view.findViewById<LinearLayout>(R.id.lytAll)
        val img: CircleImageView = view.findViewById(R.id.imgFab)
        val txt: TextView = view.findViewById(R.id.txtFab)
        txt.text = activity.getText(R.string.ic_lin_box)
        // Clears the header image first, so the layout's own picture does not show while the store
        // image loads.
        img.setImageBitmap(null)
        ImageLoader().loadImage(activity, "store_" + storeId, img, lastModified)

        AppUtils.createBottomSheetItem(
            activity,
            el,
            title = activity.getString(R.string.edit_store),
            icon = activity.getString(R.string.ic_lin_edit),
            work = {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditStore::class.java).putExtra(
                        "store_id",
                        storeId
                    )
                )
                dialog.dismiss()
            })
        // Remove closes the sheet first. For the default store nothing else happens. For any other
        // store it asks for confirmation, and yes soft-deletes by store_id, shows a toast and
        // finishes the activity.
        AppUtils.createBottomSheetItem(
            activity,
            el,
            title = activity.getString(R.string.remove_store),
            icon = activity.getString(R.string.ic_lin_recycle),
            work = {
                dialog.dismiss()
                // The default store stays.
                if (storeId != StoreTable.getDefaultStoreId()) PopUps.showPopUp(
                    activity, activity.getString(R.string.remove_store),
                    activity.getString(R.string.are_you_sure_for_remove),
                    yesCallback = {
                        DB.softDelete(StoreTable.tableName, KeyValuePair(StoreTable.storeIdColumn, "$storeId"), true)
                        AppUtils.showStringResToast(R.string.removed)
                        activity.finish()
                    })
            })
        // The sheet is shown through activityRef, not through the activity parameter.
        AppUtils.showBottomSheet(activityRef, dialog, view)
    }
}
