/*
 * Builds a form for adding a stock input or output row for a product, or for editing an existing
 * in_out row, which may belong to a product or a service. onCreate reads the intent extras and
 * treats a positive in_out_id as edit mode (isBusy). It checks the add or edit permission, builds
 * the field views and attaches one text watcher that recomputes the total. It then either loads
 * the stored row or loads the chosen product. The centre bottom button runs onBeforeExit, which
 * inserts a new row or hands edits to saveEditedInOut; both refresh inventory and close the
 * screen. The product, SKU and unit choices share productInstance, selectedSku, isSubUnit and
 * isInput, so updatePrice and toggleUnit read whatever the last load set.
 */
package ir.zallemex.supermarket.product.input_output

import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import ir.zallemex.supermarket.product.store.StoreTable
import inventory.InventoryRepository
import kotlin.math.max
import tools.AppUtils
import tools.CursorHelper
import tools.DB.DB
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

class ActivityAddOrEditInputOutput : ActivityRoot() {
    companion object {
        /**
         * Fills the price field with a default unit price. An input takes the buy price, of the
         * selected SKU when the product has variants and otherwise of the product, and shows 0.0
         * when buy prices are restricted for this product. An output takes the matching sell
         * price. With variants but no SKU chosen yet, the price falls back to 0.0.
         */
        private fun updatePrice(output: ActivityAddOrEditInputOutput) {
            val price = if (output.isInput) {
                val price2 = if (output.hasVariants)
                    output.selectedSku?.buyPrice ?: 0.0
                else
                    output.productInstance.buyPrice
                val permissions = Permissions
                if (permissions.isAccessRestricted(permissions.getViewBuyPrice(), output.productId)) 0.0 else price2
            } else {
                if (output.hasVariants)
                    output.selectedSku?.sellPrice ?: 0.0
                else
                    output.productInstance.sellPrice
            }
            output.priceEdit.setText(MoneyFormat.format2(price))
        }

        /**
         * Switches the entry between main and sub unit and rewrites the price, the hints and the
         * button label for the new unit. The count is cleared, so a number typed for the old unit
         * is not carried over.
         */
        private fun toggleUnit(output: ActivityAddOrEditInputOutput, view: View) {
            output.isSubUnit = !output.isSubUnit
            // The title view is looked up inside the action view and may be absent, which is why
            // each use below is null-checked.
            val txtBtnTitle = output.btnChangeMainTpoSubUUnit.findViewById<TextView>(R.id.txtBtnTitle)
            output.countEdit.setText("")
            if (output.isSubUnit) {
                output.priceEdit.setText(if (output.isInput) output.productInstance.buyPriceSub else output.productInstance.sellPriceSub)
                output.priceEdit.setHintDesc(output.getString(R.string.price_each) + " " + output.subUnitName)
                output.countEdit.setHintDesc(output.subUnitName)
                if (txtBtnTitle != null)
                    txtBtnTitle.setText(output.getString(R.string.change_to_main_unit))
            } else {
                output.priceEdit.setText(if (output.isInput) output.productInstance.buyPrice else output.productInstance.sellPrice)
                output.priceEdit.setHintDesc(output.getString(R.string.price_each) + " " + output.mainUnitName)
                output.countEdit.setHintDesc(output.mainUnitName)
                if (txtBtnTitle != null)
                    txtBtnTitle.setText(output.getString(R.string.change_to_sub_unit))
            }
            // An input's buy price set above is blanked again when buy prices are hidden from this user.
            if (output.isInput) {
                val permissions = Permissions
                if (permissions.isAccessRestricted(permissions.getViewBuyPrice(), output.productId)) {
                    output.priceEdit.setText("")
                }
            }
        }
    }

    /**
     * A positive value puts the screen in edit mode (isBusy). Zero in any of these ids means none
     * is set.
     */
    var inOutId = 0L
    var productId = 0L
    var serviceId = 0L
    var invoiceCostId = 0L
    var buySellId = 0L
    var personId = 0L
    var skuId = 0L
    var storeId = 0L
    /**
     * Mirrors productInstance.advanced. When true, a new row cannot be saved until a SKU is
     * chosen.
     */
    var hasVariants = false
    var isInput = false
    /**
     * Saved as is_sub = 1 on insert, and read back from that column when editing.
     */
    var isSubUnit = false
    /**
     * True when the product's zarib is positive. It decides whether the main/sub unit toggle is
     * offered.
     */
    var hasStock = false
    private var productName = ""
    private var skuName = ""
    private var mainUnitName = ""
    private var subUnitName = ""
    lateinit var layoutAll: LinearLayout
    lateinit var nameEdit: StatusTextView
    lateinit var skuNameEdit: StatusTextView
    lateinit var countEdit: MyEditText
    lateinit var fixCostEdit: MyEditText
    lateinit var offEdit: MyEditText
    lateinit var offPercentEdit: MyEditText
    lateinit var dateTimeEdit: MyDateView
    lateinit var priceEdit: MyEditText
    lateinit var storeNameEdit: StatusTextView
    lateinit var infoEdit: MyEditText
    lateinit var expireEdit: MyDateView
    lateinit var btnChangeMainTpoSubUUnit: View
    /**
     * Must be loaded by refreshProduct or by the product branch of loadInOutFromDb before
     * updatePrice or toggleUnit reads it. A service row never sets it.
     */
    lateinit var productInstance: DbRecords.Product2
    /**
     * Null while no SKU is selected. updatePrice then uses 0.0 for products with variants.
     */
    var selectedSku: DbRecords.Sku? = null

    /**
     * Set by the expiry picker's callback. Both save paths read the date text from expireEdit
     * itself.
     */
    var expiryDate = ""
    var expiryDateType = MyDateView.getDefaultDateType()

    /**
     * Reads the in_out row with id inOutId and fills the form from it. The product_id or
     * service_id column chooses which branch of the form is set up, and a positive input column
     * marks the row as an input. If no row matches, the form stays unfilled and lastUpdate stays
     * 0.
     */
    fun loadInOutFromDb() {
        var lastUpdate: Long = 0
        val db = G.database
        val cursor: Cursor = db.rawQuery(
            "SELECT * FROM in_out WHERE " +
                    "in_out_id = " + inOutId,
            null
        )
        if (cursor.moveToFirst()) {
            productId = CursorHelper.getLongOrZero(cursor, "product_id")
            skuId = CursorHelper.getLongOrZero(cursor, "sku_id")
            serviceId = CursorHelper.getLongOrZero(cursor, "service_id")
            invoiceCostId = CursorHelper.getLongOrZero(cursor, "invoice_cost_id")
            buySellId = CursorHelper.getLongOrZero(cursor, "buy_sell_id")
            personId = CursorHelper.getLongOrZero(cursor, "person_id")
            storeId = CursorHelper.getLongOrZero(cursor, "store_id")
            storeNameEdit.setText(StoreTable.getStoreName(storeId))

            val fee = CursorHelper.getDouble(cursor, "fee")
            val off = CursorHelper.getDouble(cursor, "off")
            val off_percent = CursorHelper.getDouble(cursor, "off_percent")
            val input = CursorHelper.getDouble(cursor, "input")
            val output = CursorHelper.getDouble(cursor, "output")
            // A row carries its count in only one of the two columns. For example, input 5 and
            // output 0 give countAll 5 and isInput true.
            val countAll = max(input, output)
            isInput = input > 0
            offEdit.setText(off)
            offPercentEdit.setText(off_percent)

            if (productId > 0) {
                productInstance = DbRecords.Queries.loadProduct(productId)
                selectedSku = DbRecords.Queries.loadSku(skuId)
                isSubUnit = CursorHelper.getIntOrZero(cursor, "is_sub") == 1
                hasVariants = productInstance.advanced

                if (hasVariants) {
                    skuNameEdit.setText(SkuManager.getName(skuId))
                    skuNameEdit.visibility = View.VISIBLE
                } else {
                    // For a plain product stored in the sub unit, the count hint names the sub
                    // unit. The hints set a few lines below replace it.
                    if (isSubUnit) {
                        countEdit.setHintDesc(
                            getString(R.string.count) + " (" + productInstance.unitSub + ") "
                        )
                        skuNameEdit.visibility = View.GONE
                    }
                }

                nameEdit.setText(Product.getName(productId))
                mainUnitName = productInstance.unit
                subUnitName = productInstance.unitSub
                hasStock = productInstance.zarib > 0
                val unit = if (isSubUnit) subUnitName else mainUnitName
                priceEdit.setHintDesc(getString(R.string.price_each) + " " + unit)
                countEdit.setHintDesc(getString(R.string.count) + " (" + unit + ") ")
            } else if (serviceId > 0) {
                storeNameEdit.visibility = View.GONE
                fixCostEdit.visibility = View.VISIBLE
                fixCostEdit.setText(CursorHelper.getDouble(cursor, "service_fix_price"))
                nameEdit.setText(ServiceTable.getServiceName(serviceId))
                countEdit.setHintDesc(
                    getString(R.string.count) + " (" + ServiceTable.getUnit(
                        serviceId
                    ) + ") "
                )
                priceEdit.setHintDesc(getString(R.string.price_each) + " " + ServiceTable.getUnit(serviceId))
            }

            // The bottom total is count × stored fee. For example, 3 × 2500 shows 7500 followed by
            // the currency.
            bottomView.txtTitleBottom.text =
                MoneyFormat.format2(countAll * fee) + " " + G.currency
            countEdit.setText(countAll)
            priceEdit.setText(fee)

            infoEdit.setText(CursorHelper.getString(cursor, InOutTable.infoColumn))

            dateTimeEdit.setText(CursorHelper.getString(cursor, InOutTable.dateTimeColumn))
            expireEdit.setText(CursorHelper.getString(cursor, "expiry_date"))
            expiryDateType = CursorHelper.getIntOrZero(cursor, "expiry_date_type")
            expireEdit.dateType = expiryDateType

            // The row's update time is passed to the image loader as lastUpdate.
            lastUpdate = CursorHelper.getLongOrZero(cursor, InOutTable.updateTimeColumn)
        }
        cursor.close()
        // The unit toggle is always hidden when editing, so the stored unit cannot be switched.
        btnChangeMainTpoSubUUnit.visibility = View.GONE
        ImageLoader().loadImage(activityRef, "in_out_$inOutId", img2, lastUpdate)
    }

    /**
     * Reloads the product for productId and the SKU for skuId, then redoes the unit hints, the
     * name, the visibilities and the default price. It runs after each product or SKU pick, and
     * once in onCreate for new rows.
     */
    fun refreshProduct() {
        productInstance = DbRecords.Queries.loadProduct(productId)
        if (skuId > 0) {
            selectedSku = DbRecords.Queries.loadSku(skuId)
            skuNameEdit.setText(selectedSku!!.name)
            skuNameEdit.visibility = View.VISIBLE
        } else {
            skuNameEdit.visibility = View.GONE
            skuNameEdit.setText("")
            selectedSku = null
        }
        hasVariants = productInstance.advanced
        mainUnitName = productInstance.unit
        subUnitName = productInstance.unitSub
        hasStock = productInstance.zarib > 0
        val unit = if (isSubUnit) subUnitName else mainUnitName
        priceEdit.setHintDesc(getString(R.string.price_each) + " " + unit)
        countEdit.setHintDesc(getString(R.string.count) + " (" + unit + ") ")
        nameEdit.setText(productInstance.name)

        // The if/else below decides the final state: the toggle shows only for new rows whose
        // product has stock units.
        btnChangeMainTpoSubUUnit.visibility = if (hasStock) View.VISIBLE else View.GONE
        if (!isBusy && hasStock) {
            btnChangeMainTpoSubUUnit.visibility = View.VISIBLE
        } else {
            btnChangeMainTpoSubUUnit.visibility = View.GONE
        }

        if (hasVariants) skuNameEdit.visibility = View.VISIBLE else skuNameEdit.visibility =
            View.GONE
        // Overwrites any typed price with the default price for the current product or SKU.
        updatePrice(this)
    }

    /**
     * In edit mode this only delegates to saveEditedInOut. For a new row, each validation failure
     * returns before anything is written: a product with variants needs a SKU, the count must be
     * non-zero, the percent discount must be at most 100, and the two discount fields cannot both
     * be set.
     */
    override fun onBeforeExit() {
        if (isBusy) {
            saveEditedInOut()
            return
        }
        if (hasVariants && skuId == 0L) {
            AppUtils.showStringResToast(R.string.sku_not_select)
            return
        }
        if (countEdit.getDouble() == 0.0) {
            countEdit.showErrorRes(R.string.amount_of_product_cant_empty)
            return
        }
        if (offPercentEdit.getDouble() > 100) {
            offPercentEdit.showErrorRes(R.string.off_percent_cant_be_biger_then_100)
            return
        }
        if (offEdit.getDouble() > 0 && offPercentEdit.getDouble() > 0) {
            PopUps.showPopUp(
                activityRef,
                getString(R.string.attention),
                getString(R.string.off_percent_and_off_twic_error),
                noTitle = ""
            )
            return
        }
        // The percent discount wins over the fixed one. For example, price 2000 with 10% gives
        // offFix 200, so price becomes 1800 while fee stays 2000.
        var offFix = offEdit.getDouble()
        val offPerc = offPercentEdit.getDouble()
        if (offPerc > 0) {
            offFix = priceEdit.getDouble() * offPerc / 100
        }
        val price = priceEdit.getDouble() - offFix
        val keyValuePairs: ArrayList<KeyValuePair> = ArrayList()
        keyValuePairs.add(
            KeyValuePair(
                InOutTable.dateTimeColumn,
                dateTimeEdit.getString()
            )
        )
        keyValuePairs.add(KeyValuePair("fee", "" + priceEdit.getDouble()))
        keyValuePairs.add(KeyValuePair("price", "" + price))
        keyValuePairs.add(
            KeyValuePair(
                InOutTable.infoColumn,
                infoEdit.getString()
            )
        )
        keyValuePairs.add(KeyValuePair("store_id", "" + storeId))
        keyValuePairs.add(KeyValuePair("product_id", "" + productId))
        keyValuePairs.add(KeyValuePair("sku_id", "" + skuId))
        keyValuePairs.add(KeyValuePair("expiry_date", "" + expireEdit.getString()))
        keyValuePairs.add(KeyValuePair("expiry_date_type", "" + expiryDateType))
        keyValuePairs.add(KeyValuePair("off", AppUtils.getInputText(offEdit)))
        keyValuePairs.add(KeyValuePair("off_percent", AppUtils.getInputText(offPercentEdit)))
        // is_sub is written only for sub-unit entries. Otherwise the column is left out of the
        // insert.
        if (isSubUnit)
            keyValuePairs.add(KeyValuePair("is_sub", "1"))
        // The count goes to the input or the output column depending on direction, never to both.
        if (isInput) keyValuePairs.add(
            KeyValuePair(
                "input",
                "" + countEdit.getDouble()
            )
        ) else keyValuePairs.add(
            KeyValuePair(
                "output", "" + countEdit.getDouble()
            )
        )

        DB.insert("in_out", keyValuePairs, true)
        // Stock is recomputed per SKU for products with variants, and for the whole product
        // otherwise.
        if (countEdit.getDouble() > 0L) {
            if (hasVariants)
                InventoryRepository.refreshSku(productId, skuId)
            else
                InventoryRepository.refreshSimpleProduct(productId)
        }
        if (isInput) {
            AppUtils.showStringResToast(R.string.new_input_inserted)
        } else {
            AppUtils.showStringResToast(R.string.new_output_added)
        }
        // The image file name is built from InOutTable.count(), taken after the insert.
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap!!, "in_out_" + InOutTable.count() + ".jpg")
        finish()
    }

    /**
     * Saves the form back into the existing row. Unlike the insert path, it checks the count only
     * for empty text, and it adds the row's summed tax to the net price.
     */
    fun saveEditedInOut() {
        if (countEdit.getString().length < 1) {
            countEdit.showErrorRes(R.string.amount_of_product_cant_empty)
            return
        }
        if (offPercentEdit.getDouble() > 100) {
            offPercentEdit.showErrorRes(R.string.off_percent_cant_be_biger_then_100)
            return
        }
        if (offEdit.getDouble() > 0 && offPercentEdit.getDouble() > 0) {
            PopUps.showPopUp(
                activityRef,
                getString(R.string.attention),
                getString(R.string.off_percent_and_off_twic_error),
                noTitle = ""
            )
            return
        }
        var offFix = offEdit.getDouble()
        val offPerc = offPercentEdit.getDouble()
        if (offPerc > 0) {
            offFix = priceEdit.getDouble() * offPerc / 100
        }

        // For example, fee 1000 with a fixed discount of 100 gives 900. A tax sum of 9 then makes
        // it 900 + 81 = 981.
        var price = AppUtils.sumDoubles(priceEdit.getDouble(), -offFix)
        val tax = InOutTable.sumTax(inOutId)
        if (tax > 0.0) {
            // add the tax percent recorded for this row
            price += (price * tax) / 100.0
        }

        val infoId: ArrayList<KeyValuePair> = ArrayList()
        infoId.add(KeyValuePair("fee", priceEdit.getString()))
        infoId.add(KeyValuePair("price", "" + price))
        infoId.add(KeyValuePair("store_id", "" + storeId))
        infoId.add(
            KeyValuePair(
                InOutTable.infoColumn,
                infoEdit.getString()
            )
        )
        infoId.add(
            KeyValuePair(
                InOutTable.dateTimeColumn,
                dateTimeEdit.getString()
            )
        )
        infoId.add(KeyValuePair("sku_id", "" + skuId))
        infoId.add(KeyValuePair("expiry_date", "" + expireEdit.getString()))
        infoId.add(KeyValuePair("off", AppUtils.getInputText(offEdit)))
        infoId.add(KeyValuePair("off_percent", AppUtils.getInputText(offPercentEdit)))
        infoId.add(KeyValuePair("service_fix_price", AppUtils.getInputText(fixCostEdit)))
        infoId.add(KeyValuePair("expiry_date_type", "" + expiryDateType))
        // The count is stored as the raw field text, not as a parsed number.
        if (isInput) infoId.add(
            KeyValuePair(
                "input",
                AppUtils.getInputText(countEdit)
            )
        ) else infoId.add(KeyValuePair("output", AppUtils.getInputText(countEdit)))
        // Only the row matching inOutId is updated. Product, service, person and buy/sell links
        // keep their stored values.
        DB.updateWhere(
            "in_out", infoId, KeyValuePair("in_out_id", "" + inOutId),
            true
        )
        // This branch picks the SKU refresh by skuId > 0, not by hasVariants as the insert path
        // does.
        if (skuId > 0)
            InventoryRepository.refreshSku(productId, skuId)
        else
            InventoryRepository.refreshSimpleProduct(productId)
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap!!, "in_out_$inOutId.jpg")
        if (isInput) {
            AppUtils.showStringResToast(R.string.input_edited)
        } else {
            AppUtils.showStringResToast(R.string.output_edited)
        }
        finish()
        // These recalculations still run after finish(), because finish does not return from this
        // method.
        if (buySellId > 0) {
            BuySellRepository.recalculateTotals(buySellId)
        }
        if (personId > 0) {
            Person.recalculateBalance(personId)
        }
    }

    /**
     * Views must exist before loadInOutFromDb or refreshProduct runs, which is why the load step
     * comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        disableSwipe()
        productId = intent.getLongExtra("product_id", 0)
        skuId = intent.getLongExtra("sku_id", 0)
        inOutId = intent.getLongExtra("in_out_id", 0)
        productName = Product.getName(productId)
        skuName = SkuManager.getName(skuId)
        // For edits, the direction comes from the stored row. For new rows, only a "type" extra
        // equal to "input" makes an input, and anything else becomes an output.
        isBusy = inOutId > 0

        if (isBusy) {
            val hasInput = InOutTable.hasInput(inOutId)
            isInput = hasInput
            if (hasInput) {
                val p = Permissions
                if (p.isAccessRestricted(p.getEditInput(), inOutId)) {
                    denyPermission()
                }
                setTitleText(getString(R.string.edit_input))
            } else {
                val p = Permissions
                if (p.isAccessRestricted(p.getEditOutput(), inOutId)) {
                    denyPermission()
                }
                setTitleText(getString(R.string.edit_output))
            }
        } else {
            val newType = intent.getStringExtra("type")
            if (newType != null && newType == "input") isInput = true

            if (isInput) {
                val p = Permissions
                // In the add branches inOutId is still 0, so the restriction check receives 0.
                if (p.isAccessRestricted(p.getAddInput(), inOutId)) {
                    denyPermission()
                }
                setTitleText(getString(R.string.add_new_input))
            } else {
                val p = Permissions
                if (p.isAccessRestricted(p.getAddOutput(), inOutId)) {
                    denyPermission()
                }
                setTitleText(getString(R.string.add_new_output))
            }
        }

        layoutAll = findViewById(R.id.lytAll)
        setTitleIcon(if (isInput) R.string.ic_lin_input else R.string.ic_lin_output)
        bottomView.setOnCenterClick(MyAsynTaskNew2({ this.onBeforeExit() }))

        img = MyImageView(activityRef, layoutAll,
            onClick = {
                PopUps.showImportImagePopup(this)
            }).img
        // The product picker opens only for new rows. Its callback gets a prefixed id: "product7"
        // selects product 7 with no SKU, and "sku12" selects SKU 12 and looks up its product.
        nameEdit = StatusTextView(this, layoutAll,
            descText = getString(R.string.product_name),
            click = {
                if (!isBusy) ActivityProductSelect.starter.startProductSelect(
                    this,
                    onCallBack = { selectedId ->
                        if (selectedId.contains("product")) {
                            productId = selectedId.replace("product", "").toLong()
                            skuId = 0
                        } else if (selectedId.contains("sku")) {
                            skuId = selectedId.replace("sku", "").toLong()
                            productId = SkuManager.getProductId(skuId)
                        }
                        refreshProduct()
                    }
                )
            }
        )
        // The unit toggle sits on the name row and calls toggleUnit.
        btnChangeMainTpoSubUUnit = nameEdit.addActionView(
            getString(R.string.change_to_sub_unit), R.string.ic_lin_contact,
            View.OnClickListener { view -> toggleUnit(this, view) })

        // The SKU list receives productId as extra info, and the pick reloads everything through
        // refreshProduct.
        skuNameEdit = StatusTextView(this, layoutAll,
            descText = getString(R.string.sku_name),
            click = {
                ActivitySelectList.starter.startSingleSelect(
                    this,
                    tableName = "sku", aditialInfo = "" + productId,
                    work = { selected ->
                        skuId = selected
                        selectedSku = DbRecords.Queries.loadSku(skuId)
                        skuNameEdit.setText(selectedSku!!.name)
                        refreshProduct()
                    })
            })

        countEdit = MyEditText(
            this, layoutAll,
            hintDescText = getString(if (isInput) R.string.amount_input else R.string.amount_output) + " (" + mainUnitName + ')',
            inputType = MyEditText.getTypePrice()
        )
        priceEdit = MyEditText(activityRef, layoutAll, inputType = MyEditText.getTypePrice())

        fixCostEdit = MyEditText(
            this, layoutAll, hintDescText = getString(R.string.fix_price),
            inputType = MyEditText.getTypePrice()
        )
        fixCostEdit.visibility = View.GONE
        // The two discount fields are built without a parent and then placed side by side by
        // createPairRow.
        offEdit = MyEditText(
            this, inputType = MyEditText.getTypePrice(),
            hintDescText = getString(R.string.off_amount)
        )
        offPercentEdit = MyEditText(
            this, inputType = MyEditText.getTypePrice(),
            hintDescText = getString(R.string.off_percent)
        )
        ViewFactory.createPairRow(activityRef, layoutAll, offPercentEdit, offEdit)

        // New rows start on the default store. loadInOutFromDb replaces it with the stored store.
        storeId = StoreTable.getDefaultStoreId()
        storeNameEdit = StatusTextView(
            this, layoutAll,
            StoreTable.getStoreName(storeId),
            descText = getString(R.string.store_name),
            click = {
                ActivitySelectList.starter.startSingleSelect(
                    this,
                    "store",
                    work = { selected ->
                        storeId = selected
                        storeNameEdit.setText(
                            StoreTable.getStoreName(storeId)
                        )
                    })
            })
        dateTimeEdit = MyDateView(
            activityRef,
            layoutAll,
            hintDescText = getString(R.string.inpute_date),
            dateTimeToShow = AppUtils.getDateTimeString()
        )
        // hasVariants is still false here, so the SKU row starts hidden until a load shows it.
        if (!hasVariants) skuNameEdit.visibility = View.GONE

        // Recomputes the bottom total whenever count, price or either discount changes, using the
        // same discount and tax steps as saveEditedInOut. For example, price 1000, count 3, 10%
        // and no tax give (1000 − 100) × 3 = 2700.
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                val price = priceEdit.getDouble()
                val count = countEdit.getDouble()
                var discount = offEdit.getDouble()
                if (offPercentEdit.getDouble() > 0) {
                    discount = (offPercentEdit.getDouble() * price) / 100
                }
                var price2 = price - discount
                val tax = InOutTable.sumTax(inOutId)
                if (tax > 0.0) {
                    price2 += (tax * price2) / 100.0
                }
                val sum = price2 * count
                bottomView.txtTitleBottom
                    .setText(
                        Html.fromHtml(
                            getString(R.string.sum) + " : " + MoneyFormat.formatLocalized(
                                sum
                            ) + " " + G.currency
                        )
                    )
            }
        }
        infoEdit = MyEditText(
            activityRef, layoutAll,
            hintDescText = getString(R.string.more_info), max_lenght = 1000
        )
        expireEdit = MyDateView(
            activityRef, layoutAll,
            hintDescText = getString(R.string.expire_date), dateType = MyDateView.getInitialExpireType(),
            callback1 = { date, time, dateType ->
                expiryDate = date
                expiryDateType = dateType
            }
        )
        // The expiry date is offered only for inputs.
        if (!isInput) expireEdit.visibility = View.GONE
        countEdit.getEditText().addTextChangedListener(textWatcher)
        priceEdit.getEditText().addTextChangedListener(textWatcher)
        offEdit.getEditText().addTextChangedListener(textWatcher)
        offPercentEdit.getEditText().addTextChangedListener(textWatcher)

        // Edit mode fills the form from the stored row. New mode loads the product from the intent
        // and its default price.
        if (isBusy) loadInOutFromDb()
        else refreshProduct()
        AppUtils.applyFont(window.decorView as ViewGroup)
    }
}
