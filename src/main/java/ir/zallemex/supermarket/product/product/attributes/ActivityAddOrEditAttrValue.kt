/*
 * Provides a screen for creating a new SKU attribute or editing an existing one, together with its
 * list of values, where each value is one MyEditText row inside lytValues. onCreate reads the
 * sku_attribute_id extra: a positive id means edit mode, and loadValues then rebuilds the rows
 * from sku_attribute and sku_value. The center bottom button routes to onBeforeExit, which either
 * calls updateAttribute or inserts the attribute first and then every non-empty row. Each row's
 * chosen color lives only in the text color of its txtColor icon and is read back from there when
 * saving. The companion's bottom-sheet remove flow is shared with ActivityAttributeList.
 */
package ir.zallemex.supermarket.product.product.attributes

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import colorpicker.ColorPicker
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import tools.AppUtils
import tools.CursorHelper
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ActionButton
import tools.custom_views.MyEditText
import tools.custom_views.TextBanner
import tools.custom_views.addIcon

class ActivityAddOrEditAttrValue : ActivityRoot() {
    lateinit var edtName: MyEditText
    lateinit var lytValues: LinearLayout
    lateinit var lytAll: LinearLayout
    /**
     * Stays 0 for a new attribute; when the attribute is new, onBeforeExit overwrites it before
     * value rows are saved.
     */
    private var attrId = 0L
    /**
     * When true, each value row shows a clickable color dot and the save methods write color_code.
     */
    private var isColor = false

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        attrId = intent.getLongExtra("sku_attribute_id", 0L)
        // isBusy doubles as the edit-mode flag; every later branch between update and insert reads
        // it.
        isBusy = attrId > 0L

        if (isBusy) {
            val t = getString(R.string.edit_variable)
            titleText = t
            // The stored attribute type decides color mode when editing; loadValues sets this
            // again from the same row.
            isColor =
                SkuAttributeTable.getAttributeType(
                    attrId
                ) == 1
            if (Permissions.getAccessLevel(Permissions.editProduct) == Permissions.editAccessLevel) denyPermission()
        } else {
            val t = getString(R.string.add_new_attribute)
            titleText = t
            // A new attribute takes its color mode from the caller's "type" extra, defaulting to
            // non-color.
            isColor = intent.getIntExtra("type", 0) == 1
            if (Permissions.getAccessLevel(Permissions.addProduct) == Permissions.addAccessLevel) denyPermission()
        }

        bottomView.txtRight.setOnClickListener {
            // Position 0 is passed because removeItem only uses it when the host is
            // ActivityAttributeList.
            showOptionsSheet(activityRef, attrId, 0)
        }

        lytAll = findViewById(R.id.lytAll)
        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))

        edtName =
            MyEditText(
                activityRef,
                lytAll,
                hintDescText = getString(R.string.variable_name) + " (" + getString(R.string.for_exampl_color) + ")"
            )
        edtName.addIcon(
            R.string.ic_lin_help,
            onClick = { PopUps.instance.showPopUpWithDefaults(activityRef, getString(R.string.what_is_wariable), getString(R.string.what_is_wariable_desc)) }
        )

        TextBanner(activityRef, lytAll, getString(R.string.values), bgColor = getColor3(R.color.textBlack))
        lytValues = LinearLayout(activityRef)
        lytValues.orientation = LinearLayout.VERTICAL
        lytValues.layoutTransition = LayoutTransition() // add animation to view
        lytAll.addView(lytValues)
        // One blank row with the default gray exists from the start; in edit mode loadValues
        // removes it again via removeAllViews.
        addValueRow(0, "", "888888")

        ActionButton(
            activityRef, lytAll,
            ActionButton.defaultStyle,
            mString = getString(R.string.add_new_row),
            click = {
                addValueRow(0, "", "888888")
                AppUtils.instance.applyViewStyle(lytAll)
            }
        )

        if (isBusy) loadValues()

        AppUtils.instance.applyViewStyle(window.decorView as ViewGroup)
    }

    /**
     * An id of 0 marks a row not yet in sku_value; the tag keeps the id so updateAttribute can
     * choose between update and insert.
     */
    fun addValueRow(id: Long, name: String, color: String) {
        val valueEdt = MyEditText(activityRef, mString = name, hintDescText = getString(R.string.option))
        valueEdt.tag = id
        lytValues.addView(valueEdt, lytValues.childCount)
        valueEdt.clearBtn.setOnClickListener { onRemoveValueClick(valueEdt, id) }
        val txtColor =
            valueEdt.addIcon(
                R.string.ic_circle
            )
        // The fixed view id is how updateAttribute and saveValueRow locate this icon inside the
        // row to read its color.
        txtColor.id = R.id.txtColor
        txtColor.alpha = 1f
        // An empty color string leaves the icon's default text color, and saving later writes
        // whatever that color is.
        if (color.isNotEmpty()) txtColor.setTextColor(Color.parseColor("#" + color))
        if (this.isColor)
            txtColor.setOnClickListener { onColorClick(color, txtColor) }
        else
            txtColor.visibility = View.GONE
    }

    /**
     * Asks for confirmation, then clears the text, soft-deletes sku_value by the row's id with
     * sync on, and drops the view from lytValues.
     */
    private fun onRemoveValueClick(valueEdt: MyEditText, id: Long) {
        PopUps.instance.showPopUpWithDefaults(activityRef, getString(R.string.attention),
            getString(R.string.are_you_sure_for_remove),
            onYesClick = {
                valueEdt.setText("")
                DB
                    .instance.softDelete(
                        "sku_value",
                        KeyValuePair("sku_value_id", "" + id),
                        sync = true,
                    )
                lytValues.removeView(valueEdt)
            }
        )
    }

    private fun onColorClick(
        color: String,
        valueEdt: TextView,
    ) {
        // A pick only changes the icon's text color; nothing reaches the database until the screen
        // saves on exit.
        ColorPicker.Builder(this).setInitialColor(Color.parseColor("#" + color)).enableBrightness(true).enableAlpha(true)
            .showIndicator(true).build().show(
                valueEdt, object : ColorPicker.OnColorSelectedListener {
                    override fun onColorSelected(color: Int) {
                        valueEdt.setTextColor(color)
                    }
                }
            )
    }

    /**
     * Clears the rows and refills them from the database.
     */
    fun loadValues() {
        lytValues.removeAllViews()

        val db = G.database
        var cur =
            db.rawQuery(
                "SELECT * FROM sku_attribute" +
                        " where remove = 0" +
                        " AND sku_attribute_id = '" + attrId + "'" +
                        " LIMIT 1",
                null,
            )
        // The loop body runs at most once because of the break, so it acts as a single if on the
        // first row.
        while (cur.moveToFirst()) {
            edtName.setText(CursorHelper.getString(cur, "name"))
            // isColor is set before the value rows are built, so addValueRow shows or hides each
            // color dot to match the stored type.
            this.isColor =
                CursorHelper.getInt(cur, "type") == 1
            break
        }
        cur.close()

        cur =
            db.rawQuery(
                "SELECT * FROM sku_value" +
                        " where remove = 0" +
                        " AND sku_attribute_id = '" + attrId + "' " +
                        ";",
                null,
            )
        // Each live sku_value row of this attribute becomes one row, tagged with its sku_value_id.
        while (cur.moveToNext()) {
            addValueRow(
                CursorHelper.getLong(cur, "sku_value_id"),
                CursorHelper.getString(cur, "name"),
                CursorHelper.getString(cur, "color_code"),
            )
        }
        cur.close()
    }

    /**
     * Saves an edited attribute: first the name, then every row, where rows with a positive id are
     * updated in place and rows with id 0 are inserted.
     */
    fun updateAttribute() {
        val attrName = edtName.getString().trim()
        if (attrName.isEmpty()) {
            edtName.showErrorRes(R.string.field_necessary)
            return
        }
        DB.instance.updateOne(
            "sku_attribute",
            KeyValuePair(
                "name",
                attrName,
            ),
            KeyValuePair(
                "sku_attribute_id",
                "" + attrId,
            ),
            sync = true,
        )
        // This becomes true as soon as any row view exists, even an empty one, and it alone
        // decides whether the screen closes.
        var updated = false

        (0..lytValues.childCount).forEach { i ->
            val c = lytValues.getChildAt(i)
            if (c !is MyEditText) return@forEach

            updated = true
            // The mask drops the alpha byte, so for example a text color of 0xFF1A2B3C becomes
            // "#1A2B3C" and is stored as "1A2B3C"; alpha from the picker is never kept.
            val colorCode = String.format("#%06X", 0xFFFFFF and c.findViewById<TextView>(R.id.txtColor).currentTextColor)
            val args = ArrayList<KeyValuePair>()
            args.add(KeyValuePair("name", "" + c.getString()))
            args.add(KeyValuePair("color_code", "" + colorCode.replace("#", "")))

            // The cast holds because addValueRow always stores a Long tag.
            if (c.tag as Long > 0)
                DB.instance.updateWhere(
                    "sku_value",
                    args,
                    KeyValuePair(
                        "sku_value_id",
                        "" + c.tag,
                    ),
                    true,
                )
            else
                saveValueRow(c)
        }

        if (updated)
            finish()
        else
            AppUtils.instance.showStringResToast(R.string.at_least_one_value_required)
    }

    /**
     * In edit mode all validation and saving go through updateAttribute; the rest of this method
     * handles a new attribute.
     */
    override fun onBeforeExit() {
        if (isBusy) {
            updateAttribute()
            return
        }

        val attrName = edtName.getString().trim()
        // A new attribute needs at least three characters, while updateAttribute only rejects an
        // empty name.
        if (attrName.length < 3) {
            edtName.showErrorRes(R.string.name_lentgh_up_3)
            return
        }

        // Only filled rows count; empty rows are skipped later in saveValueRow.
        if ((0 until lytValues.childCount).none { (lytValues.getChildAt(it) as? MyEditText)?.getString()?.isNotEmpty() == true }) {
            AppUtils.instance.showStringResToast(R.string.at_least_one_value_required)
            return
        }

        val args = ArrayList<KeyValuePair>()
        args.add(KeyValuePair("name", "" + attrName))
        args.add(KeyValuePair("type", "" + if (this.isColor) 1 else 0))
        DB.instance.insert(
            "sku_attribute", args,
            sync = true
        )
        // Value rows saved below store this number as their sku_attribute_id.
        this.attrId = SkuAttributeTable.attributeCount

        (0..lytValues.childCount).forEach { i ->
            val c = lytValues.getChildAt(i)
            if (c !is MyEditText) return@forEach
            saveValueRow(c)
        }

        AppUtils.instance.showStringResToast(R.string.new_product_added)
        finish()
    }

    fun saveValueRow(c: MyEditText) {
        // Blank rows are dropped silently, so a form containing only empty rows inserts no values.
        if (c.getString().isEmpty()) return
        val colorCode: String =
            String.format(
                "#%06X",
                0xFFFFFF and c.findViewById<TextView>(R.id.txtColor).currentTextColor,
            )
        val args = ArrayList<KeyValuePair>()
        // Unlike updateAttribute, which always writes color_code, inserts include it only for
        // color attributes.
        if (this.isColor) args.add(
            KeyValuePair(
                "color_code",
                "" + colorCode.replace("#", ""),
            )
        )
        args.add(KeyValuePair("name", "" + c.getString()))
        args.add(KeyValuePair("sku_attribute_id", "" + attrId))
        DB.instance.insert(
            "sku_value", args,
            sync = true
        )
    }

    /**
     * Remove flow that can be opened from this screen or from the attribute list.
     */
    companion object {
        fun showOptionsSheet(
            activity: Activity,
            attrId: Long,
            position: Int,
        ) {
            val dialog =
                com.rey.material.app.BottomSheetDialog(
                    activity,
                )
            val dialogView: View =
                activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val txtEditBtnIcon: TextView = dialogView.findViewById(R.id.txtFab)
            txtEditBtnIcon.text = activity.getText(R.string.ic_cost)
            val lytAll: LinearLayout = dialogView.findViewById(R.id.lytAll)
            AppUtils.instance.addSheetItem(
                activity, lytAll, activity.getString(
                    R.string.remove
                ), activity.getString(R.string.ic_lin_recycle), work = {
                    showRemoveConfirm(activity, attrId, position)
                    dialog.dismiss()
                }
            )
            AppUtils.instance.showBottomSheet(activity, dialog, dialogView)
        }

        /**
         * The removal happens only after the user confirms with yes.
         */
        fun showRemoveConfirm(activity: Activity, attrId: Long, position: Int) {
            PopUps.instance.showPopUpWithDefaults(
                activity, activity.getString(R.string.attention),
                activity.getString(R.string.are_you_sure_for_remove),
                activity.getString(R.string.yes),
                activity.getString(R.string.no),
                onYesClick = {
                    removeItem(attrId, activity, position)
                }
            )
        }

        /**
         * Soft-removes the attribute through SkuAttributeTable, then either closes this editor or
         * notifies the list adapter at position and removes that item from arrayToShow.
         */
        private fun removeItem(attrId: Long, activity: Activity, position: Int) {
            SkuAttributeTable.setRemoved(attrId, true)
            if (activity is ActivityAddOrEditAttrValue) {
                activity.finish()
            } else if (activity is ActivityAttributeList) {
                activity.mAdapter.notifyItemRemoved(position)
                activity.arrayToShow.removeAt(position)
            }
        }
    }
}
