/*
 * Lets the user create a person group or rename an existing one, and remove it from a bottom
 * sheet. A positive person_group_id extra puts the screen in edit mode, which is kept in the
 * inherited isBusy flag. The bottom bar's centre button then runs onBeforeExit, which checks the
 * name and either updates or inserts before finishing. The companion functions take an Activity,
 * so the remove sheet does not depend on this screen's own state.
 */
package ir.zallemex.supermarket.person.group

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.rey.material.app.BottomSheetDialog
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.MyAsynTaskNew2
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ActivityAddOrEditPersonGroup : ActivityRoot() {
    lateinit var edtName: MyEditText
    lateinit var lytAll: LinearLayout
    private var personGroupId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        personGroupId = intent.getLongExtra("person_group_id", 0L)
        // A missing extra defaults to 0, so any id of 0 or below means a new group.
        isBusy = personGroupId > 0

        bottomView.txtRight.setOnClickListener {
            showBottomSheet(activityRef, personGroupId, 0)
        }

        lytAll = findViewById(R.id.lytAll)

        bottomView.setOnCenterClick(MyAsynTaskNew2({ this.onBeforeExit() }))

        // This field is built only after lytAll is found, because the field is given that layout.
        edtName = MyEditText(activityRef, lytAll, "", getString(R.string.group_name))

        // This must run after edtName exists; if no row matches, the field is left empty.
        if (isBusy) {
            fillForm()
        }

        AppUtils.setupEdgeToEdge(window.decorView as ViewGroup)
    }

    fun fillForm() {
        edtName.setText(PersonGroupTable.getNameById(personGroupId) ?: "")
    }

    companion object {
        fun showBottomSheet(
            activity: Activity,
            attr_id: Long,
            array_id: Int
        ) {
            val sheetDialog = BottomSheetDialog(activity)
            val bottomSheetView = activity.layoutInflater.inflate(
                R.layout.empty_bottom_sheet, null
            )
            bottomSheetView.findViewById<TextView>(R.id.txtFab)
                .setText(activity.getText(R.string.ic_cost))

            val lytAll = bottomSheetView.findViewById<LinearLayout>(R.id.lytAll)

            AppUtils.createBottomSheetItem(activity, lytAll,
                activity.getString(R.string.remove),
                activity.getString(R.string.ic_lin_recycle)
            ) {
                remove(activity, attr_id, array_id)
                sheetDialog.dismiss()
            }

            AppUtils.showBottomSheet(activity, sheetDialog, bottomSheetView)
        }

        /**
         * Rows are matched by person_group_id rather than by the primary key, and the passed
         * activity is finished so the calling screen closes.
         */
        fun remove(activity: Activity, _personGroupId: Long, arrayResId: Int) {
            DB.softDelete(PersonGroupTable.Name, KeyValuePair(PersonGroupTable.personGroupColumn, "" + _personGroupId), true)
            AppUtils.showStringResToast(R.string.removed)
            activity.finish()
        }
    }

    fun update() {
        // The name is trimmed before the check, so a name made only of spaces counts as empty and
        // the screen stays open with an error.
        val itemName = edtName.getString().trim()
        if (itemName.isEmpty()) {
            edtName.showErrorRes(R.string.field_necessary)
            return
        }
        val kvp = ArrayList<KeyValuePair>()
        kvp.add(KeyValuePair(PersonGroupTable.name, itemName))
        // Only the name column changes, and only on rows whose person_group_id equals the id this
        // screen was opened with.
        DB.updateWhere(PersonGroupTable.Name, kvp, KeyValuePair(PersonGroupTable.personGroupColumn, "" + personGroupId), true)
        AppUtils.showStringResToast(R.string.saved)
        this.finish()
    }

    override fun onBeforeExit() {
        if (this.isBusy) {
            this.update()
        } else {
            val itemName = edtName.getString().trim()
            if (itemName.isEmpty()) {
                edtName.showErrorRes(R.string.field_necessary)
                return
            }
            val kvp = ArrayList<KeyValuePair>()
            kvp.add(KeyValuePair(PersonGroupTable.name, itemName))
            // The new row gets only a name, and personGroupId is then read back as the table's
            // last id.
            DB.insert(PersonGroupTable.Name, kvp, true)
            personGroupId = PersonGroupTable.nextId
            AppUtils.showStringResToast(R.string.saved)
            this.finish()
        }
    }
}
