/*
 * Edits an existing SKU of a product, or adds a new one, optionally prefilled from an existing SKU
 * in copy mode. onCreate reads the intent extras and decides the mode. It checks the matching
 * permission, seeds one attribute pair per product variable, and builds the form with
 * createFields; when editing or copying, loadSku then fills it. The bottom center button calls
 * onBeforeExit, which hands edits to saveSku and otherwise validates and inserts a new sku row on
 * a background task, plus an optional first-inventory in_out row. Both save paths take their
 * columns from columnEntries and write the attribute pairs as JSON, keeping only pairs that have a
 * selected value.
 */
package ir.zallemex.supermarket.product.product.sku

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import com.google.gson.reflect.TypeToken

import app.adin.supermarket.R

import inventory.InventoryRepository

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable.IdPair
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import ir.zallemex.supermarket.product.store.StoreTable

import tools.AppUtils
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getLongOrZero
import tools.CursorHelper.Companion.getString
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.MoneyFormat
import tools.ImageLoader
import tools.MyAsynTaskNew
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityRoot
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.custom_views.attachIconButton
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditSKU : ActivityRoot() {

    lateinit var myCircleImageView: MyImageView
    lateinit var lytAll: LinearLayout

    lateinit var edtName: MyEditText
    lateinit var edtSkuCode: MyEditText
    lateinit var edtInput: MyEditText
    lateinit var edtBuyPrice: MyEditText
    lateinit var edtSellPrice: MyEditText
    lateinit var edtMinInventory: MyEditText
    lateinit var edtExpireAlert: MyEditText
    lateinit var edtInfo: MyEditText
    lateinit var edtInvoiceInfo: MyEditText
    lateinit var edtBarcode: MyEditText
    lateinit var expandableLayout: ExpandableLayout

    /**
     * True when the intent asks for a new SKU prefilled from the one named by sku_id; loadSku
     * runs, but saving still goes through the insert path.
     */
    private var copyMode = false
    var productId: Long = 0
    /**
     * Id of the SKU being edited or copied. On the insert path it is reassigned after the insert
     * and then names the in_out row, the image file and the result extra.
     */
    var skuId: Long = 0
    /**
     * Update time read in loadSku and handed to ImageLoader with the image key; it stays 0 for a
     * new SKU or when no row is found.
     */
    private var lastModified: Long = 0
    /**
     * One pair per variable of the product, keyed by attribute id, with value 0 meaning no value
     * chosen. It is filled in onCreate before createFields, so loadSku only overwrites values for
     * keys already here.
     */
    val attributeList = ArrayList<IdPair>()

    /**
     * Each warned flag is true while its warning is still to be shown; once false, that check is
     * skipped on the next save attempt, letting the user save past it.
     */
    private var productCodeWarned = true
    private var priceZeroWarned = true
    private var nameWarned = true

    // Gson type token for the stored attribute list
    class AttributeListToken : TypeToken<ArrayList<IdPair>>()

    /**
     * Rebuilds every attribute row from attributeList, so it must run again whenever values change
     * outside the rows. Each row edits its own IdPair in place: the clear button sets the value to
     * 0, and the picker, filtered by the attribute id passed as a string, stores the chosen value
     * id and shows its name. A product with no variables gets a centered placeholder instead.
     */
    fun loadAttributes() {
        expandableLayout.lytBody.removeAllViews()
        for (attr in attributeList) {
            val txt = StatusTextView(
                activityRef, expandableLayout.lytBody,
                SkuValueTable.getValueName(attr.value), false,
                true, SkuAttributeTable.getAttributeName(attr.key)
            )
            txt.addClearButton {
                attr.value = 0
            }
            txt.setOnClickListener {
                ActivitySelectList.startSingleSelect(
                    activityRef, "sku_value", 0,
                    "${attr.key}", null
                ) {
                    txt.text = "${SkuValueTable.getValueName(it)}"
                    attr.value = it
                }
            }
        }
        if (attributeList.size == 0) {
            ViewFactory.createTextView(
                activityRef,
                expandableLayout.lytBody,
                getString(R.string.no_variable_selected),
                gravity = Gravity.CENTER
            )
        }
    }

    /**
     * Fills the form from the sku row with id skuId, for both edit and copy. The first-inventory
     * field is hidden in both cases, so opening stock can only be typed for a blank new SKU.
     */
    fun loadSku() {
        edtInput.visibility = View.GONE
        val db = G.getDatabase()
        val cursor = db.rawQuery("SELECT * FROM sku where sku_id = '$skuId'", null)
        if (cursor.moveToFirst()) {
            edtSkuCode.setText(cursor.getString("sku_code"))
            edtName.setText(cursor.getString("name"))
            edtBuyPrice.setText(MoneyFormat.format(cursor.getDouble("buy_price")))
            edtSellPrice.setText(MoneyFormat.format(cursor.getDouble("sell_price")))
            edtInfo.setText(cursor.getString(SkuManager.infoColumn))
            edtInvoiceInfo.setText(cursor.getString("invoice_info"))
            edtBarcode.setText(cursor.getString("bar_code"))
            lastModified = cursor.getLongOrZero(SkuManager.updateTimeColumn)
            edtMinInventory.setText("${cursor.getLongOrZero("min_inventory")}")
            edtExpireAlert.setText("${cursor.getLongOrZero("min_expire")}")
            // A null attributes value gives an empty list. Only keys already in attributeList take
            // stored values: with product variables [3, 5] and stored [{3,12},{7,4}],
            // attributeList becomes [{3,12},{5,0}] and key 7 is dropped.
            val list = GsonBuilder().create().fromJson<ArrayList<IdPair>>(
                cursor.getString("attributes"),
                AttributeListToken().type
            ) ?: arrayListOf()
            for (attr in attributeList) {
                for (n in list) {
                    if (attr.key == n.key) attr.value = n.value
                }
            }
        }
        cursor.close()
        // The key uses the same sku_<id> stem as the image file the save paths write.
        ImageLoader().loadImage(
            activityRef,
            "sku_$skuId",
            img,
            lastModified
        )
        // Redraws the rows so the merged values show; createFields drew them with every value
        // still 0.
        loadAttributes()

        //----------hide Buy price-----//
        if (Permissions.isAccessRestricted(Permissions.viewBuyPrice, productId)) {
            // Runs after the fields are filled, so a restricted user sees an empty buy price even
            // when the row holds one.
            edtBuyPrice.setText("")
        }
    }

    /**
     * Builds the form under lytAll and records which editor feeds which sku column. Name, expire
     * alert, invoice info and info attach to lytAll directly; the other editors are created
     * detached and placed two per row by createPairRow, so their screen order follows those calls.
     */
    fun createFields() {
        // The product's unit name goes into both price hints, giving for example a buy price hint
        // per that unit.
        val unit = Product.getUnit(productId, getString(R.string.unit))

        edtName = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.sub_product_name))
        edtSkuCode = MyEditText(
            activityRef,
            hintDescText = getString(R.string.product_code)
        )
        edtInput = MyEditText(
            activityRef,
            hintDescText = getString(R.string.first_inventory),
            inputType = MyEditText.typePrice
        )
        edtBuyPrice = MyEditText(
            activityRef,
            hintDescText = AppUtils.wrapSmall("${getString(R.string.buy_price)} (${getString(R.string.per)} $unit") + ")",
            inputType = MyEditText.typePrice
        )
        edtSellPrice = MyEditText(
            activityRef,
            hintDescText = AppUtils.wrapSmall("${getString(R.string.sell_price)} (${getString(R.string.per)} $unit") + ")",
            inputType = MyEditText.typePrice
        )
        edtMinInventory = MyEditText(
            activityRef,
            hintDescText = getString(R.string.min_inventory),
            inputType = MyEditText.typePrice
        )
        edtBarcode = MyEditText(activityRef, hintDescText = getString(R.string.barcode))
        // The icon opens the barcode scanner and writes the scanned text into the field.
        edtBarcode.attachIconButton(
            R.string.ic_lin_barcode
        ) {
            ActivityBarCodeScaner.startScan(
                activityRef
            ) {
                edtBarcode.setText(it)
            }
        }

        ViewFactory.createPairRow(activityRef, lytAll, edtInput, edtSkuCode)
        ViewFactory.createPairRow(activityRef, lytAll, edtSellPrice, edtBuyPrice)
        ViewFactory.createPairRow(activityRef, lytAll, edtMinInventory, edtBarcode)
        edtExpireAlert = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.min_expire), inputType = MyEditText.typePrice)
        edtInvoiceInfo =
            MyEditText(activityRef, lytAll, hintDescText = getString(R.string.invoice_info), max_lenght = 1000)
        edtInfo =
            MyEditText(activityRef, lytAll, hintDescText = getString(R.string.more_info), max_lenght = 1000)
        expandableLayout = ExpandableLayout(
            activityRef, lytAll,
            mString = getString(R.string.attributes)
        )
        // Draws the attribute rows with every value at 0; loadSku redraws them after loading
        // stored values.
        loadAttributes()
        // Both save paths read only this list, so an editor left out is never written to the sku
        // table; edtInput is absent because its value goes to in_out as opening stock instead.
        columnEntries.add(
            ColumnEntry(
                edtSkuCode,
                "sku_code"
            )
        )
        columnEntries.add(ColumnEntry(edtName, "name"))
        columnEntries.add(ColumnEntry(edtBuyPrice, "buy_price"))
        columnEntries.add(ColumnEntry(edtSellPrice, "sell_price"))
        columnEntries.add(ColumnEntry(edtBarcode, "bar_code"))
        columnEntries.add(ColumnEntry(edtInfo, SkuManager.infoColumn))
        columnEntries.add(ColumnEntry(edtInvoiceInfo, "invoice_info"))
        columnEntries.add(ColumnEntry(edtMinInventory, "min_inventory"))
        columnEntries.add(ColumnEntry(edtExpireAlert, "min_expire"))

    }

    /**
     * Edit mode goes straight to saveSku. Otherwise the insert path runs its checks one at a time,
     * each returning after showing its message, and popup callbacks call this method again to
     * continue.
     */
    override fun onBeforeExit() {

        if (isBusy) {
            saveSku()
            return
        }
        if (edtName.getString().isEmpty()) {
            edtName.showErrorRes(R.string.product_name_cant_empty)
            return
        }


        // The name check here passes 0 where saveSku passes skuId. Confirming the popup clears
        // nameWarned and retries, while dismissing it leaves the warning armed.
        if (nameWarned && SkuManager.isSkuNameTaken(
                edtName.getString(),
                productId, 0
            )
        ) {
            PopUps.showPopUpWithDefaults(
                this, getString(R.string.attention),
                getString(R.string.product_exist_by_this_name),
                getString(R.string.ok_save), ""
            ) {
                nameWarned = false
                onBeforeExit()
            }
            return
        }

        // Opening stock with a zero buy price. The flag is cleared right after the popup is shown,
        // not on confirmation, so the next save goes through even if the popup was dismissed.
        if (priceZeroWarned && edtInput.getDouble() > 0 &&
            edtBuyPrice.getDouble() == 0.0
        ) {
            PopUps.showPopUpWithDefaults(
                activityRef, getString(R.string.alert),
                getString(R.string.alert_input_price_zero)
            ) {
                onBeforeExit()
            }
            priceZeroWarned = false
            return
        }

        // Same pattern as the price check: the duplicate-code warning appears once and is disarmed
        // as soon as it is shown.
        if (edtSkuCode.getString().isNotEmpty() && productCodeWarned &&
            Product.isCodeDuplicate(edtSkuCode.getString(), (0))
        ) {
            PopUps.showPopUpWithDefaults(
                activityRef, getString(R.string.attention),
                getString(R.string.product_exist_by_this_code)
            ) {
                onBeforeExit()
            }
            productCodeWarned = false
            return
        }
        // Unlike name, code and price, a duplicate barcode has no override flag and always blocks
        // the save. A copy's source SKU counts too, as the new row has no id yet.
        if (edtBarcode.getString().isNotEmpty() &&
            Product.isBarcodeDuplicate(edtBarcode.getString(), (0), 0)
        ) {
            PopUps.showPopUpWithDefaults(
                activityRef, getString(R.string.attention),
                getString(R.string.product_exist_by_this_barcode)
            )
            return
        }

        // MyAsynTaskNew takes the insert work as its first lambda and the toast, result and finish
        // as its second.
        MyAsynTaskNew({


            val list: ArrayList<KeyValuePair> = arrayListOf()
            columnEntries.forEach {
                list.add(
                    KeyValuePair(
                        key = "${it.columnName}",
                        value = "${AppUtils.getInputText(it.editor)}"
                    )
                )
            }
            list.apply {
                add(KeyValuePair("product_id", "$productId"))

                // Unselected attributes are dropped: [{3,12},{5,0}] is stored as the JSON of
                // [{3,12}] only.
                val newList = attributeList.filter { it.value > 0 }
                add(KeyValuePair("attributes", "" + Gson().toJson(newList)))
            }.also {
                DB.insert("sku", it, true)
            }
            // From here on the reassigned skuId keys the in_out row, the image file and the result
            // extra.
            skuId = SkuManager.getNextSkuId()
            // Opening stock is recorded as an in_out movement in the default store, priced at the
            // entered buy price.
            if (edtInput.getDouble() > 0) {
                val list1 = arrayListOf(
                    KeyValuePair("product_id", "$productId"),
                    KeyValuePair("sku_id", "$skuId"),
                    KeyValuePair("store_id", "${StoreTable.getDefaultStoreId()}"),
                    KeyValuePair("input", "${edtInput.getDouble()}"),
                    KeyValuePair("price", "${edtBuyPrice.getDouble()}"),
                    KeyValuePair(
                        InOutTable.dateTimeColumn,
                        "${AppUtils.getDateTimeString()}"
                    ),
                    KeyValuePair(InOutTable.infoColumn, getString(R.string.first_inventory))
                )
                DB.insert("in_out", list1, true)
            }
            // Called after both inserts so the refresh sees the new SKU and its opening stock.
            InventoryRepository.refreshAdvancedProduct(productId)
            if (bitmap != null) {
                AppUtils.saveBitmapToFile(bitmap, "sku_$skuId.jpg")
            }


        }) {

            AppUtils.showStringResToast(
                R.string.new_product_added
            )
            // The extra is a string with a sku prefix, so SKU 42 is returned as "sku42", not as a
            // long.
            setResult(RESULT_OK, Intent().putExtra("sku_id", "sku$skuId"))
            finish()

        }
    }

    /**
     * Update path for an existing SKU. Unlike the insert path, a name already used by another SKU
     * of the product is a hard stop with a toast, and the code warning flag clears only when the
     * user confirms its popup. Only the columnEntries columns and the attributes JSON are updated;
     * product_id and opening stock are not written, and no result is set before finish.
     */
    fun saveSku() {
        if (edtName.getString().isEmpty()) {
            edtName.showErrorRes(R.string.product_name_cant_empty)
            return
        }

        if (SkuManager.isSkuNameTaken(edtName.getString(), productId, skuId)) {
            AppUtils.showStringResToast(R.string.product_exist_by_this_name)
            return
        }

        if (nameWarned && SkuManager.isSkuCodeTaken(
                edtName.getString(),
                skuId
            )
        ) {
            PopUps.showPopUpWithDefaults(
                this, getString(R.string.attention),
                getString(R.string.product_exist_by_this_name),
                getString(R.string.ok_save), ""
            ) {
                nameWarned = false
                saveSku()
            }
            return
        }
        // Passing skuId keeps this SKU's own barcode from counting as a duplicate.
        if (edtBarcode.getString().isNotEmpty() &&
            Product.isBarcodeDuplicate(edtBarcode.getString(), (0), skuId)
        ) {
            PopUps.showPopUpWithDefaults(
                activityRef, getString(R.string.attention),
                getString(R.string.product_exist_by_this_barcode)
            )
            return
        }


        val code = edtSkuCode.getString()
        if (productCodeWarned && code.isNotEmpty() && SkuManager.isSkuCodeTaken(code, skuId )) {
            PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.product_code),
                getString(R.string.product_code_duplicate_desc)
            ) {
                productCodeWarned = false
                saveSku()
            }
            return
        }

        val list: ArrayList<KeyValuePair> = arrayListOf()
        columnEntries.forEach {
            // A user who may not see buy prices got a blank field, which must not be saved over them.
            if (it.columnName == "buy_price" && Permissions.isAccessRestricted(Permissions.viewBuyPrice, productId)) return@forEach
            list.add(
                KeyValuePair(
                    key = "${it.columnName}",
                    value = "${AppUtils.getInputText(it.editor)}"
                )
            )
        }
        list.apply {
            val newList = attributeList.filter { it.value > 0 }
            add(KeyValuePair("attributes", "" + Gson().toJson(newList)))
        }.also {

            DB.updateWhere(
                "sku",
                it,
                KeyValuePair("sku_id", "$skuId"),
                true
            )
        }


        // A bitmap present here overwrites sku_<id>.jpg; without one the stored image file is left
        // untouched.
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(
                bitmap,
                "sku_$skuId.jpg"
            )
        }

            finish()

    }

    /**
     * sku_id names the SKU to edit or copy. product_id may be absent and is then looked up from
     * the SKU. Edits are checked against editProduct, while adds and copies are checked against
     * addProduct.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        copyMode = intent.getBooleanExtra("copyMode", false)
        productId = intent.getLongExtra("product_id", 0)
        skuId = intent.getLongExtra("sku_id", 0)
        if (productId == 0L) productId = SkuManager.getProductId(skuId)
        // A positive sku_id means an existing row is being edited, and every later branch keys off
        // isBusy. Zero, or a copy of the SKU named by sku_id, means a new SKU is being added.
        isBusy = skuId > 0 && !copyMode

        if (isBusy) {
            setFabTextRes(R.string.ic_lin_save)
            titleText = getString(R.string.edit_product)
        } else {
            setFabTextRes(R.string.ic_lin_add_product)
            titleText = getString(R.string.add_new_sku)
        }
        if (isBusy) {
            if (Permissions.isAccessRestricted(Permissions.editProduct, productId)) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.addProduct, productId)) {
                denyPermission()
            }
        }
        lytAll = findViewById(R.id.lytAll)
        // The center button is the save trigger set up here; it runs onBeforeExit through
        // MyAsynTaskNew2.
        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))

        myCircleImageView = MyImageView(mContext = activityRef, wrapLayout = lytAll,
            imgDescString = getString(R.string.product_image),
            onClick = { PopUps.showImportImagePopup(this) })

        // img is the view that loadSku later loads the stored image into.
        img = myCircleImageView.getImg()


        // Seeded before createFields and loadSku, which both rely on attributeList already holding
        // every variable of the product.
        Product.getVariableIds(productId).forEach {
            attributeList.add(IdPair(it, 0))
        }


        createFields()

        // Copy mode loads the source SKU so the new one starts with its values, yet isBusy stays
        // false, so saving still inserts a new row.
        if (isBusy || copyMode) loadSku()
    }


}
