/*
 * Shows a form for adding a new service or editing an existing one. onCreate closes the screen
 * when no premium check passes and five or more services exist. It then reads the "service_id"
 * extra: a positive id means edit mode, which changes the title, the action icon and the
 * permission checked, and fills the form through loadService. addFormFields builds each input and
 * records it in columnEntries with its column name. Saving goes from the bottom view's task to
 * onBeforeExit, which either updates the row or inserts a new one. The picked bitmap is then
 * written to a file named after the id.
 */
package ir.zallemex.supermarket.product.product.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import android.widget.ArrayAdapter
import tools.CursorHelper
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.MoneyFormat
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.addIconButton
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditService : ActivityRoot() {

    /**
     * Zero means a new service; a positive value taken from the intent extra selects edit mode.
     */
    private var serviceId: Long = 0
    lateinit var lytAll: LinearLayout
    lateinit var edtName: MyEditText
    lateinit var edt_price: MyEditText
    lateinit var edt_fixed_price: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    lateinit var edt_tax_percent: MyEditText
    lateinit var myCircleImageView: MyImageView
    /**
     * Read from the row's update-time column in loadService and passed to ImageLoader together
     * with the image key.
     */
    private var updateTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view)

        // Without premium only a limited number of services may be created
        if (!PremiumManager.isPremiumLocal() && !PremiumManager.isPremiumServer() && (ServiceTable.getAllIds().size >= 5)
        ) {
            // The popup and finish only happen when both premium checks fail and at least five ids
            // exist; return skips the rest of setup on the finishing activity.
            PopUps.showBuyPopup(this)
            finish();
            return;
        }

        serviceId = intent.getLongExtra("service_id", 0)
        // From here on isBusy() is read as "editing an existing service", so the title, the
        // permission check and loading all branch on it.
        setBusy(serviceId > 0)
        if (isBusy()) {
            setFabTextRes(R.string.ic_lin_save)
            setTitleText(getString(R.string.edit_service))
        } else {
            setFabTextRes(R.string.ic_lin_add_product)
            setTitleText(getString(R.string.add_new_service))
        }
        // Edit mode checks the edit-service permission and add mode checks the add-service
        // permission; serviceId is 0 when adding.
        if (isBusy()) {
            if (Permissions.isAccessRestricted(Permissions.getEditService(), serviceId)) denyPermission()
        } else {
            if (Permissions.isAccessRestricted(Permissions.getAddService(), serviceId)) denyPermission()
        }

        lytAll = findViewById(R.id.lytAll)
        // The bottom view's task calls onBeforeExit, which is the save path.
        bottomView.setTask(MyAsynTaskNew2({ onBeforeExit() }))

        myCircleImageView =
            MyImageView(activityRef, lytAll, onClick = { PopUps.showImportImagePopup(this) })
        setImg(myCircleImageView.img)
        // Fields are created first in both branches because loadService writes into the lateinit
        // editors; reversing the order would throw UninitializedPropertyAccessException.
        if (isBusy()) {
            addFormFields()
            loadService()
        } else
            addFormFields()

    }

    /**
     * Every column name registered here is sent as-is to the database on save, so each must match
     * a column of the service table; entries keep creation order, with unit second.
     */
    fun addFormFields() {

        edtName = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.service_name))
        columnEntries.add(ColumnEntry(edtName, "name"))

        createUnitFieldUi()

        edt_fixed_price = MyEditText(
            activityRef, lytAll, hintDescText = getString(R.string.fix_price),
            inputType = MyEditText.getTypePrice()
        )
        columnEntries.add(ColumnEntry(edt_fixed_price, "fix_price"))

        edt_price = MyEditText(
            activityRef, lytAll, hintDescText = getString(R.string.price),
            inputType = MyEditText.getTypePrice()
        )
        columnEntries.add(ColumnEntry(edt_price, "price"))

        edt_info = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.more_info), max_lenght = 1000)
        columnEntries.add(ColumnEntry(edt_info, ServiceTable.infoColumn))

        edt_invoice_info = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.invoice_info), max_lenght = 1000)
        columnEntries.add(ColumnEntry(edt_invoice_info, "invoice_info"))

        // A max length of 2 limits tax to values such as "9" or "15".
        edt_tax_percent = MyEditText(
            activityRef, lytAll, hintDescText = AppUtils.wrapSmall(getString(R.string.tax)),
            inputType = MyEditText.getTypePlain(), max_lenght = 2
        )
        columnEntries.add(ColumnEntry(edt_tax_percent, "tax"))
    }

    fun loadService() {

        // If no non-removed row has this id, the loop never runs and the form shows empty text and
        // zero prices.
        val cursor =
            G.getDatabase()
                .rawQuery("SELECT * FROM service where remove = 0 AND service_id = '$serviceId'", null)
        var name = ""
        var unit = ""
        var price = 0.0
        var fix_price = 0.0
        var info = ""
        var invoiceInfo = ""
        var tax = 0.0
        // If several rows matched, the last row's values are the ones shown.
        while (cursor.moveToNext()) {

            name = CursorHelper.getString(cursor, "name")
            unit = CursorHelper.getString(cursor, "unit")
            fix_price = CursorHelper.getDouble(cursor, "fix_price")
            price = CursorHelper.getDouble(cursor, "price")
            tax = CursorHelper.getDouble(cursor, "tax")
            info = CursorHelper.getString(cursor, ServiceTable.infoColumn)
            invoiceInfo = CursorHelper.getString(cursor, "invoice_info")
            updateTime = CursorHelper.getLongOrZero(cursor, ServiceTable.updateTimeColumn)
        }
        cursor.close()

        if (isBusy())
            // The image key for id 12 is "service_12", the same base name that the save methods
            // use for "service_12.jpg".
            ImageLoader().loadImage(activityRef, "service_${serviceId}", img2, updateTime)

        edtName.setText(name)
        edt_unit.setText(unit);
        edt_fixed_price.setText(MoneyFormat.format(fix_price))
        edt_price.setText(MoneyFormat.format(price))
        edt_info.setText(info)
        edt_invoice_info.setText(invoiceInfo)
        edt_tax_percent.setText(tax)

    }

    /**
     * An empty name shows an error and saves nothing; otherwise every registered editor's text
     * becomes a string pair for the row with this service_id.
     */
    fun updateService() {

        if (edtName.string.length < 1) {
            edtName.showErrorRes(R.string.service_name_cant_empty)
            return
        }

        val values = ArrayList<KeyValuePair>()
        for (columnEntry in columnEntries) {
            values.add(
                KeyValuePair(
                    "" + columnEntry.columnName,
                    "" + AppUtils.getInputText(columnEntry.editor)
                )
            )
        }
        DB.updateWhere("service", values, KeyValuePair("service_id", "" + serviceId), true)

        // The image file is written only when a new bitmap was picked, so an existing image file
        // is not touched otherwise.
        if (bitmap != null)
            AppUtils.saveBitmapToFile(bitmap, "service_${serviceId}.jpg")

        finish()
    }

    /**
     * Edit mode hands off to updateService and stops; only add mode continues to the insert below.
     */
    override fun onBeforeExit() {
        if (isBusy()) {
            updateService();
            return
        }

        if (edtName.string.length < 1) {
            edtName.showErrorRes(R.string.service_name_cant_empty)
            return
        }

        val values = ArrayList<KeyValuePair>()
        for (columnEntry in columnEntries) {
            values.add(
                KeyValuePair(
                    "" + columnEntry.columnName,
                    "" + AppUtils.getInputText(columnEntry.editor)
                )
            )
        }

        if (serviceId > 0)
            values.add(KeyValuePair("service_id", "" + serviceId))

        DB.insert("service", values, true)

        // The id from getNextId names the image file and goes back to the caller; for 7 these are
        // "service_7.jpg" and the result extra "service7".
        val insertId = ServiceTable.getNextId()

        if (bitmap != null)
            AppUtils.saveBitmapToFile(bitmap, "service_${insertId}.jpg")

        AppUtils.showStringResToast(R.string.new_service_added)
        // The result extra is a String with a "service" prefix, unlike the Long extra this screen
        // reads.
        setResult(Activity.RESULT_OK, Intent().putExtra("service_id", "service" + insertId))
        finish()
    }

    /**
     * The unit field accepts free text with autocomplete from Product.getAllUnits, plus a list
     * button that opens the unit selector.
     */
    fun createUnitFieldUi() {
        edt_unit = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.count_unit), bg_none = true)
        edt_unit.addIconButton(R.string.ic_lin_list, onClickListener = { _ ->
            ActivitySelectList.starter.startSingleSelect(
                activityRef, ActivitySelectList.starter.unitsTable
            ) {
                // The selector returns an index as text, which is converted to Int and used to
                // look up a title in loadUnits(); a non-numeric or out-of-range value is swallowed
                // and leaves the field unchanged.
                try {
                    edt_unit.setText(ActivitySelectList().loadUnits()[it.toInt()].title)
                } catch (e: Exception) {
                }
            }
        })
        edt_unit.autoEditText.setAdapter(
            ArrayAdapter(
                activityRef,
                R.layout.drop_down_text_view, R.id.textAutoComplete, Product.getAllUnits()
            )
        )
        // Registered right after the name, so unit is the second pair written on save.
        columnEntries.add(ColumnEntry(edt_unit, "unit"))
    }
}
