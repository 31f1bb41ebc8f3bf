/*
 * Provides the screen that creates or edits an advanced product: a form with an image, name,
 * category pair, unit, tax and a set of selected variable ids. onCreate enforces the free-tier
 * product limit and the permissions, sets isBusy when a product_id extra above zero arrives,
 * builds the form and, for an existing id or copy mode, fills it from the database. The bottom
 * action runs onBeforeExit, which inserts a new product row or, when isBusy, hands off to
 * updateProduct. Text editors are registered in columnEntries, so both save paths turn them into
 * column/value pairs. selectedVariableArray is shared by the tag view, the multi-select dialog and
 * both save paths.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategoryStore
import ir.zallemex.supermarket.product.product.attributes.ActivityAddOrEditAttrValue
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable

import java.lang.reflect.Type

import com.google.gson.reflect.TypeToken

import tools.CursorHelper
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditProductAdvanced : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    private var copyMode: Boolean = false
    /**
     * Zero means a new product; after an insert it is replaced by Product.getNextProductId() so
     * the image file and result extra use that id.
     */
    private var productId: Long = 0L
    lateinit var myCircleImageView: MyImageView
    lateinit var edt_name: MyEditText
    lateinit var txt_group: StatusTextView
    lateinit var edt_unit: MyEditText
    lateinit var edt_tax_percent: MyEditText
    lateinit var edt_variable: MyFlexView
    /**
     * Ids of the chosen SKU attributes; onCreate creates it empty before the UI is built because
     * click handlers read it, and loadProductData replaces it with the stored ids.
     */
    lateinit var selectedVariableArray: ArrayList<Long>
    /**
     * Read from the product's Product.updateTimeColumn and passed to ImageLoader with the
     * product's image key.
     */
    private var mainImageId: Long = 0L
    var mainGroupId: Long = 0
    var subGroupId: Long = 0
    /**
     * Lets the duplicate-name warning in onBeforeExit appear only once; after it has been shown,
     * the next save attempt skips the check and inserts anyway.
     */
    private var nameCheckPending: Boolean = true
    private var originalName: String = ""


    /**
     * Must run before loadProductData, which writes into the views created here; each field is
     * appended to lytAll in the order built.
     */
    fun loadAdvancedProductUi() {
        myCircleImageView = MyImageView(
            activityRef,
            lytAll,
            null,
            0,
            getString(R.string.product_image)
        ) { PopUps.showImportImagePopup(this@ActivityAddOrEditProductAdvanced) }
        img = myCircleImageView.img

        edt_name = MyEditText(
            activityRef,
            lytAll,
            "",
            getString(R.string.product_name), false, 0, 0, 100
        )
        // Registering an editor with its column name is what puts its text into the insert or
        // update in onBeforeExit and updateProduct.
        columnEntries.add(ActivityRoot.ColumnEntry(edt_name, "name"))

        txt_group = StatusTextView(
            activityRef, lytAll,
            "",
            descText = getString(R.string.product_group)
        ) {

            // The callback receives the main and sub category ids, stores both and shows their
            // names joined by " - ".
            ActivityChooseCategory.launch(activityRef, 0, true) { selectedMainId, selectedSubId ->
                mainGroupId = selectedMainId
                subGroupId = selectedSubId
                txt_group.text = ProductCategoryStore.getName(selectedMainId) + " - " + ProductCategoryStore.getName(selectedSubId)
            }

        }

        edt_unit = MyEditText(
            activityRef,
            lytAll,
            "",
            getString(R.string.count_unit), false, 0, 0, 0, null, true
        )
        edt_unit.setActionIcon(R.string.ic_lin_list) {

            // The returned id is used as an index into loadUnits(), so a selection works only
            // while ids match list positions.
            ActivitySelectList.starter.startSingleSelect(
                activityRef, ActivitySelectList.starter.unitsTable, 0
            ) { id ->
                edt_unit.setText(
                    (ActivitySelectList().loadUnits()[id.toInt()] as ActivitySelectList.SelectItem).title
                )
            }

        }
        columnEntries.add(ActivityRoot.ColumnEntry(edt_unit, "unit"))

        edt_tax_percent = MyEditText(
            activityRef,
            lytAll,
            "",
            AppUtils.wrapSmall(getString(R.string.tax)), false, 0, MyEditText.decimalInputType(), 2
        )
        columnEntries.add(ActivityRoot.ColumnEntry(edt_tax_percent, "tax"))

        edt_variable = MyFlexView(activityRef)
        edt_variable.setHintAndDescText(getString(R.string.variables))
        edt_variable.setClearBtnVisibility(false)
        edt_variable.setOnClickListener {
            // With no attributes saved, the user gets a popup whose action opens the attribute
            // editor, and the multi-select is not opened.
            if (ActivitySelectList().loadSkuAttributes().size == 0) {
                PopUps.showPopUpWithDefaults(
                    activityRef,
                    getString(R.string.attention),
                    getString(R.string.no_variable_saved)
                ) { startActivity(Intent(activityRef, ActivityAddOrEditAttrValue::class.java)) }
                return@setOnClickListener
            }
            ActivitySelectList.starter.startMultiSelect(
                activityRef, "sku_attribute", 0, selectedVariableArray
            ) { selectedArray ->
                selectedVariableArray.clear()
                selectedVariableArray.addAll(selectedArray)
                edt_variable.clearItemViews()
                showSelectedVariables()
            }
        }
        lytAll.addView(edt_variable)

        ViewFactory.createTextView(
            activityRef, lytAll, getString(R.string.help_select_attr), 0, gravity = 17
        )

    }

    /**
     * Reads the non-removed row for productId; if none matches, the fields keep their defaults,
     * and if several match, the last row's values win.
     */
    fun loadProductData() {
        val cursor = G.db.rawQuery(
            "SELECT * FROM product where remove = 0 AND product_id = '$productId'", null
        )
        while (cursor.moveToNext()) {
            CursorHelper.run {
                mainGroupId = getLongOrZero(cursor, "main_group")
                subGroupId = getLongOrZero(cursor, "sub_group")
                edt_name.setText(getString(cursor, "name"))
                edt_tax_percent.setText(getString(cursor, "tax"))
                edt_unit.setText(getString(cursor, "unit"))
                mainImageId = getLongOrZero(cursor, Product.updateTimeColumn)
            }
        }
        cursor.close()
        ImageLoader().loadImage(activityRef, "product_$productId", img, mainImageId)
        val p = ProductCategoryStore
        txt_group.text = p.getName(mainGroupId) + " - " + p.getName(subGroupId)
        // Replaces the selection with the stored ids before drawing their tags.
        selectedVariableArray = Product.getVariableIds(productId)
        showSelectedVariables()
    }

    /**
     * Adds one tag per selected id without clearing existing tags; tapping a tag's icon removes it
     * from both the view and selectedVariableArray.
     */
    fun showSelectedVariables() {
        for (variableId in selectedVariableArray) {
            val variableView = ViewFactory.createTagView(
                activityRef, SkuAttributeTable.getAttributeName(variableId), null
            )
            variableView.findViewById<View>(R.id.txtIcon).setOnClickListener {
                edt_variable.removeItemView(variableView)
                selectedVariableArray.remove(variableId)
            }
            edt_variable.addItemView(variableView)
        }
    }

    /**
     * Rewrites each non-removed SKU of this product without the given attribute. For example,
     * attributes with keys [3, 7] and variableId 3 are saved back as a list holding only the key-7
     * pair; a null parse result is written back as an empty list.
     */
    fun removeVariableFromSkus(variableId: Long) {
        val cursor = G.db.rawQuery(
            "SELECT * FROM sku where remove = 0 AND product_id = '$productId'", null
        )
        while (cursor.moveToNext()) {
            val attributes: String = CursorHelper.getString(cursor, "attributes")
            // The anonymous TypeToken subclass keeps the generic list type, so Gson builds IdPair
            // elements instead of untyped maps.
            val type: Type = object : TypeToken<ArrayList<SkuAttributeTable.IdPair>>() {}.getType()
            val currentSkuAttributes: ArrayList<SkuAttributeTable.IdPair> = GsonBuilder().create().fromJson<ArrayList<SkuAttributeTable.IdPair>>(
                attributes, type
            ) ?: arrayListOf()
            val newAttribute = java.util.ArrayList<SkuAttributeTable.IdPair>()
            for (currentIds in currentSkuAttributes) {
                if (currentIds.key != variableId) {
                    newAttribute.add(currentIds)
                }
            }
            G.db.execSQL(
                "UPDATE sku set attributes = '" + Gson().toJson(newAttribute) + "' WHERE sku_id = " + CursorHelper.getLongOrZero(cursor, "sku_id")
            )
        }
        cursor.close()
    }

    /**
     * In edit mode this only delegates to updateProduct; otherwise it validates the name, then
     * inserts the row, saves any picked bitmap, returns the new id and opens the product view.
     */
    override fun onBeforeExit() {

        if (isBusy) {
            updateProduct()
            return
        }

        if (edt_name.getString().length == 0) {
            edt_name.showErrorRes(R.string.product_name_cant_empty)
            return
        }

        // The popup's action calls onBeforeExit again, and since the flag is now false the second
        // pass goes past this check.
        if (nameCheckPending && Product.isNameDuplicate(edt_name.getString(), 0)) {
            nameCheckPending = false
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.product_exist_by_this_name)
            ) { onBeforeExit() }
            return
        }

        val values = ArrayList<KeyValuePair>()
        // Each registered editor's text becomes the value for its column name; the "" + prefix
        // turns both parts into strings.
        columnEntries.forEach { values.add(KeyValuePair("" + it.columnName, "" + AppUtils.getInputText(it.editor))) }

        var variables: String = ""
        // Ids are stored as one string with "#" before each, e.g. [4, 9] becomes "#4#9"; no
        // selection gives an empty string.
        selectedVariableArray.forEach { variables += "#$it" }
        values.add(KeyValuePair("variables", variables))

        values.add(KeyValuePair("is_advanced_product", "1"))
        values.add(KeyValuePair("main_group", "" + mainGroupId))
        values.add(KeyValuePair("sub_group", "" + subGroupId))

        DB.insert("product", values, true)
        productId = Product.getNextProductId()
        bitmap?.let {
            AppUtils.saveBitmapToFile(
                it,
                "product_$productId.jpg"
            )
        }
        AppUtils.showStringResToast(R.string.new_product_added)
        // The result extra is the text "sku" followed by the id, not the bare number.
        setResult(
            RESULT_OK,
            Intent().putExtra("product_id", "sku$productId")
        )
        // After starting the view screen, this activity finishes.
        startActivity(Intent(activityRef, ActivityViewProduct::class.java).putExtra("product_id", productId))
        finish()

    }

    /**
     * Validates the name, strips deselected variables from this product's SKUs, then updates the
     * row and saves any new bitmap.
     */
    fun updateProduct() {

        val name = edt_name.getString()
        if (name.length < 1) {
            edt_name.showErrorRes(R.string.product_name_cant_empty)
            return
        }
        if (originalName == name && Product.isNameDuplicate(name, productId)) {
            AppUtils.showStringResToast(R.string.product_exist_by_this_name)
            return
        }
        if (Product.isNameDuplicate(name, productId)) {
            AppUtils.showStringResToast(R.string.product_exist_by_this_name)
            return
        }

        // Stored ids that are no longer selected are removed from every SKU's attributes first;
        // e.g. stored [2, 5] with selection [5] strips 2 only.
        Product.getVariableIds(productId).forEach { lastStruct ->
            if (!isVariableSelected(lastStruct))
                removeVariableFromSkus(lastStruct)
        }

        val values = java.util.ArrayList<KeyValuePair>()
        // Unlike the insert path, column names are passed as they are, without string
        // concatenation.
        columnEntries.forEach { values.add(KeyValuePair(it.columnName, "" + AppUtils.getInputText(it.editor))) }

        var variables: String = ""
        selectedVariableArray.forEach { variables += "#$it" }

        values.add(KeyValuePair("variables", variables))
        values.add(KeyValuePair("main_group", "" + mainGroupId))
        values.add(KeyValuePair("sub_group", "" + subGroupId))
        DB.updateWhere(
            "product",
            values,
            KeyValuePair("product_id", "" + productId),
            true
        )

        bitmap?.let {
            AppUtils.saveBitmapToFile(
                it,
                "product_${productId}.jpg"
            )
        }
        finish()

    }

    /**
     * Linear search of the current selection, used by updateProduct for each stored id.
     */
    private fun isVariableSelected(variableId: Long): Boolean {
        for (svId in selectedVariableArray) if (svId == variableId) return true
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // Users who are neither premium nor subscribed and already have five or more products get
        // the buy popup, and the screen closes before any view is built.
        if (!PremiumManager.isPremium() && !PremiumManager.isSubscribed() && Product.getProductIds().size >= 5) {
            PopUps.showBuyPopup(this)
            finish()
            return
        }
        lytAll = findViewById(R.id.lytAll)
        copyMode = intent.getBooleanExtra("copyMode", false)
        productId = intent.getLongExtra("product_id", 0)
        // isBusy marks edit mode; it depends only on the product_id extra, not on copyMode.
        isBusy = productId > 0
        if (isBusy) {
            setFabTextRes(R.string.ic_lin_save)
            setTitleText(getString(R.string.edit_product))
        } else {
            setFabTextRes(R.string.ic_lin_add_product)
            setTitleText(getString(R.string.add_new_product))
        }

        if (isBusy) {
            // Edit mode checks the editProduct permission and add mode checks addProduct, both
            // against productId.
            if (Permissions.isAccessRestricted(Permissions.editProduct, productId)) denyPermission()
        } else {
            if (Permissions.isAccessRestricted(Permissions.addProduct, productId)) denyPermission()
        }

        selectedVariableArray = arrayListOf<Long>()
        // The bottom action runs onBeforeExit through MyAsynTaskNew2.
        bottomView.setAction(MyAsynTaskNew2({ onBeforeExit() }))

        // Copy mode and edit mode both prefill the form; only isBusy decides whether saving
        // updates or inserts.
        if (isBusy || copyMode) {
            loadAdvancedProductUi()
            loadProductData()
        } else {
            loadAdvancedProductUi()
        }

    }

}
