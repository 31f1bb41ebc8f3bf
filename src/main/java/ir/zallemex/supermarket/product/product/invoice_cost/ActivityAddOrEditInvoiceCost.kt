/*
 * Lets the user add a new invoice cost or edit an existing one, depending on whether the launching
 * intent carries a positive invoice_cost_id. onCreate sets busy mode from that id, checks the
 * matching permission and builds the image view and input fields. In edit mode it also fills those
 * fields through loadInvoiceCost. Each field is registered in columnEntries with its column name,
 * and both save paths turn that list into column/value pairs. Tapping the bottom view runs
 * onBeforeExit, which either inserts a row or hands off to saveEditedCost, and either path stores
 * any picked bitmap as a jpg named after the id.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.content.Intent
import android.database.Cursor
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
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.addIconButton
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditInvoiceCost : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    /**
     * Zero means add mode; a positive value is the row being edited, read from the intent in
     * onCreate.
     */
    private var invoiceCostId: Long = 0
    /**
     * Filled from the update-time column in loadInvoiceCost and passed to ImageLoader along with
     * the image name.
     */
    private var createdTime: Long = 0
    lateinit var edtName: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_price: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    lateinit var myCircleImageView: MyImageView

    override fun onBeforeExit() {
        // In edit mode the existing row is updated instead of inserting a new one
        if (isBusy) {
            saveEditedCost()
            return
        }
        // On the insert path an empty name stops here with an error on the field, and nothing is
        // written.
        if (edtName.getString().length < 1) {
            edtName.showErrorRes(R.string.field_necessary)
            return
        }
        val columnValues = ArrayList<KeyValuePair>()

        this.columnEntries.forEach { x ->
            columnValues.add(KeyValuePair("${x.columnName}", "${AppUtils.instance.getInputText(x.editor)}"))
        }

        if (invoiceCostId > 0)
            columnValues.add(KeyValuePair("invoice_cost_id", "$invoiceCostId"))

        DB.instance.insert("invoice_cost", columnValues, true)

        // The id from InvoiceCostDb.nextId() names both the image file and the result extra. For
        // id 7 the image is invoice_cost_7.jpg and the extra is the string "invoice_cost7", which
        // has no underscore.
        val newProductId: Long = InvoiceCostDb.instance.nextId()
        if (bitmap != null)
            AppUtils.instance.saveBitmapToFile(bitmap, "invoice_cost_$newProductId.jpg")


        AppUtils.instance.showStringResToast(R.string.new_service_added)
        setResult(RESULT_OK, Intent().putExtra("invoice_cost_id", "invoice_cost" + newProductId))
        finish()

    }

    fun saveEditedCost() {
        if (edtName.getString().length < 1) {
            edtName.showErrorRes(R.string.service_name_cant_empty)
            return
        }
        val columnValues = ArrayList<KeyValuePair>()
        this.columnEntries.forEach { x ->
            columnValues.add(KeyValuePair("${x.columnName}", "${AppUtils.instance.getInputText(x.editor)}"))
        }
        // Only the row whose invoice_cost_id matches is updated, with every registered column
        // written. The image file is rewritten only when a new bitmap exists, so otherwise the
        // earlier file is kept. No result is set before finishing.
        DB.instance.updateWhere("invoice_cost", columnValues, KeyValuePair("invoice_cost_id", "" + this.invoiceCostId), true)

        if (bitmap != null)
            AppUtils.instance.saveBitmapToFile(bitmap, "invoice_cost_" + this.invoiceCostId + ".jpg")
        finish()
    }

    fun createUnitFieldUi() {
        edt_unit = MyEditText(
            activityRef,
            lytAll,
            hintDescText = getString(R.string.count_unit),
            bg_none = true
        )
        edt_unit.addIconButton(R.string.ic_lin_list) {
            ActivitySelectList.starter.startSingleSelect(
                activity = activityRef,
                tableName = ActivitySelectList.starter.unitsTable,
                work = { position ->
                    try {
                        // The selection callback gives a position, which indexes a freshly loaded
                        // unit list; if that throws, the exception is caught and the field keeps
                        // its text.
                        val items = ActivitySelectList().loadUnits()
                        edt_unit.setText(items[position.toInt()].title)
                    } catch (e: Exception) {
                    }
                })
        }
        // Suggestions come from Product.getAllUnits(), and the field also accepts values not in that
        // list.
        val items = Product.getAllUnits()
        val adapter = ArrayAdapter(
            activityRef, R.layout.drop_down_text_view,
            R.id.textAutoComplete, items
        )
        edt_unit.autoEditText.setAdapter(adapter)
        columnEntries.add(ColumnEntry(edt_unit, "unit"))
    }

    /**
     * The order here is both the on-screen order below the image and the order of columnEntries.
     * This must run after lytAll is found and before loadInvoiceCost, which writes into these
     * lateinit fields.
     */
    fun addInputFields() {
        edtName = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.cost_name))
        columnEntries.add(ColumnEntry(edtName, "name"))


        createUnitFieldUi()



        edt_price = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.price), inputType = MyEditText.typeNumber)
        columnEntries.add(ColumnEntry(edt_price, "price"))

        edt_info = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.more_info), max_lenght = 1000)
        columnEntries.add(ColumnEntry(edt_info, InvoiceCostDb.instance.infoColumn))

        edt_invoice_info = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.invoice_info), max_lenght = 1000)
        columnEntries.add(ColumnEntry(edt_invoice_info, "invoice_info"))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        this.invoiceCostId = intent.getLongExtra("invoice_cost_id", 0)
        setBusy(invoiceCostId > 0)

        if (isBusy) {
            setFabTextRes(R.string.ic_lin_save)
            setTitleText(getString(R.string.edit_cost))
        } else {
            setFabTextRes(R.string.ic_lin_add_product)
            setTitleText(getString(R.string.add_new_cost))
        }

        if (isBusy) {
            // The permission checked depends on the mode, editCost when editing and addCost when
            // adding; a restricted result calls denyPermission.
            if (Permissions.instance.isAccessRestricted(Permissions.instance.editCost, invoiceCostId))
                denyPermission()
        } else {
            if (Permissions.instance.isAccessRestricted(Permissions.instance.addCost, invoiceCostId))
                denyPermission()
        }
        lytAll = findViewById(R.id.lytAll)

        // The save button does not save directly; it wraps onBeforeExit in MyAsynTaskNew2.
        bottomView.setClickTask(MyAsynTaskNew2(fun() {
            onBeforeExit()
        }))

        // Created before the input fields so the image sits at the top of lytAll; tapping it opens
        // the import-image popup.
        myCircleImageView = MyImageView(activityRef, lytAll) {
            PopUps.instance.showImportImagePopup(this@ActivityAddOrEditInvoiceCost)
        }
        setImg(myCircleImageView.getImg())


        if (isBusy) {
            addInputFields()

            loadInvoiceCost()
        } else
            addInputFields()
    }

    /**
     * Reads the row with this id that has remove = 0. If none matches, the fields get empty text
     * and a formatted 0.0 price; if several match, the last one read wins.
     */
    fun loadInvoiceCost() {
        val aliasCashQuery: Cursor =
            G.getDatabase().rawQuery(
                "SELECT * FROM invoice_cost where remove = 0 AND invoice_cost_id = '" + this.invoiceCostId + "' ;",
                null
            )
        var name = ""
        var unit = ""
        var invoiceInfo = ""
        var info = ""
        var price = 0.0
        while (aliasCashQuery.moveToNext()) {
            name = CursorHelper.getString(aliasCashQuery, "name")
            unit = CursorHelper.getString(aliasCashQuery, "unit")
            price = CursorHelper.getDouble(aliasCashQuery, "price")
            info = CursorHelper.getString(aliasCashQuery, InvoiceCostDb.instance.infoColumn)
            invoiceInfo = CursorHelper.getString(aliasCashQuery, "invoice_info")
            createdTime = CursorHelper.getLongOrZero(aliasCashQuery, InvoiceCostDb.instance.updateTimeColumn)
        }
        aliasCashQuery.close()
        if (isBusy) {
            ImageLoader().loadImage(
                activityRef,
                "invoice_cost_" + this.invoiceCostId,
                img2,
                createdTime
            )
        }
        edtName.setText(name)
        edt_unit.setText(unit)
        edt_price.setText(MoneyFormat.format(price))
        edt_info.setText(info)
        edt_invoice_info.setText(invoiceInfo)
    }
}
