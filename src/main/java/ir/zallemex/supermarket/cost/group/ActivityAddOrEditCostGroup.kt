/*
 * Creates a new cost group or edits an existing one, and picks the mode from the "cost_group_id"
 * intent extra, where a positive id means edit. onCreate checks the matching permission and builds
 * the name and info editors. It registers each editor with its column in columnEntries and, when
 * editing, fills them from the stored row. Saving rejects an empty name, turns columnEntries into
 * column/value pairs and inserts or updates the cost_group row, then shows a toast and finishes.
 */
package ir.zallemex.supermarket.cost.group

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.MyAsynTaskNew2
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ActivityAddOrEditCostGroup : ActivityRoot() {
    private var contentLayout: LinearLayout? = null
    private var costGroupId: Long = 0
    lateinit var costName: MyEditText
    lateinit var moreInfo: MyEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // A missing extra yields 0, which selects add mode.
        costGroupId = intent.getLongExtra("cost_group_id", 0)
        // isBusy marks edit mode here: an id of 5 gives true, while 0 or a negative id gives
        // false.
        isBusy = costGroupId > 0
        if (isBusy) {
            // Edit permission is checked against this group's id, while add permission below is
            // checked with 0.
            if (Permissions.isAccessRestricted(Permissions.editCost, costGroupId)) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.addCost, 0)) {
                denyPermission()
            }
        }
        contentLayout = findViewById(R.id.lytAll)
        findViewById<View>(R.id.txtRight).visibility = View.GONE
        if (isBusy) {
            titleText = getString(R.string.edit_cost_group)
        } else {
            titleText = getString(R.string.add_new_cost_group)
        }
        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))
        costName = MyEditText(activityRef, contentLayout, hintDescText = getString(R.string.cost_group_title), max_lenght = 100)
        moreInfo = MyEditText(activityRef, contentLayout, hintDescText = getString(R.string.more_info), max_lenght = 1000)
        // Clearing first leaves only these two entries, so both the insert and the update write
        // just the name and info columns.
        columnEntries.clear()
        columnEntries.add(ColumnEntry(costName, "name"))
        columnEntries.add(ColumnEntry(moreInfo, CostGroupTable.infoColumn))
        // Loading must come after the editors are created, since loadGroup writes into both of
        // them.
        if (isBusy) {
            loadGroup()
        }
        AppUtils.setupViews(window.decorView as ViewGroup)
    }

    override fun onBeforeExit() {
        if (isBusy) {
            // An empty name shows the error on the editor and returns before any database write.
            if (costName.string.length < 1) {
                costName.showErrorRes(R.string.group_title_not_insert)
                return
            }
            updateGroup()
        } else {
            if (costName.string.length < 1) {
                costName.showErrorRes(R.string.group_title_not_insert)
                return
            }
            val dataList = ArrayList<KeyValuePair>()
            for (columnEntry in columnEntries) {
                dataList.add(KeyValuePair(columnEntry.columnName, "" + AppUtils.getInputText(columnEntry.editor)))
            }
            DB.insert("cost_group", dataList, true)
            AppUtils.showStringResToast(R.string.new_group_inserted)
            finish()
        }
    }

    fun loadGroup() {
        // Only the first matching row is read; if no row matches, both editors keep their empty
        // text.
        val cursor = G.getDatabase().rawQuery("SELECT * FROM cost_group where cost_group_id = '$costGroupId' ;", null)
        if (cursor.moveToFirst()) {
            costName.setText(CursorJsonExtensions.accessors.getString(cursor, "name"))
            moreInfo.setText(CursorJsonExtensions.accessors.getString(cursor, CostGroupTable.infoColumn))
        }
        cursor.close()
    }

    fun updateGroup() {
        val dataList: ArrayList<KeyValuePair> = ArrayList()
        for (columnEntry in columnEntries) {
            val value = "" + AppUtils.getInputText(columnEntry.editor)
            dataList.add(KeyValuePair(columnEntry.columnName, value))
        }
        DB.updateWhere("cost_group", dataList, KeyValuePair("cost_group_id", costGroupId.toString()), true)
        AppUtils.showStringResToast(R.string.group_edited)
        finish()
    }
}
