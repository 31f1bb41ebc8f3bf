/*
 * Builds and runs the form for creating, copying or editing a product with one or two units, then
 * writes it to the product table. onCreate checks premium status and permissions and builds every
 * editor through loadNormalProductUi, which calls createUnitFieldUi. For edit or copy, it then
 * fills the editors from loadProduct. Most editors register a ColumnEntry that pairs them with a
 * product column, and both save paths turn that list into key-value pairs. The center button of
 * the bottom bar enters onBeforeExit, which passes edits to validateAndSave and otherwise inserts
 * a row plus optional first-inventory in_out rows.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategoryStore
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.store.StoreTable

import inventory.InventoryRepository

import tools.DB.DB
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import android.widget.ArrayAdapter
import tools.ImageLoader
import tools.MyAsynTaskNew
import tools.MyAsynTaskNew2
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.TextBanner
import tools.custom_views.ViewFactory
import tools.custom_views.StatusTextView
import tools.custom_views.attachIcon
import tools.my_selector.other.ActivitySelectList
import tools.AppUtils

/**
 * Edit mode is the busy flag inherited from ActivityRoot, which is set when a product_id extra
 * above zero arrives. Copy mode also has that flag set, but it saves as a new product.
 */
class ActivityAddOrEditProductNormal : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    lateinit var myCircleImageView: MyImageView

    /**
     * True when the caller asks to duplicate a product. The fields are loaded from productId, but
     * onBeforeExit takes the insert path.
     */
    private var copyMode = false

    /**
     * Zero for a new product; otherwise it is the id that is loaded and, in edit mode, updated.
     * After an insert it is reassigned, so the image file name and the in_out rows use the new
     * value.
     */
    var productId: Long = 0
    lateinit var edtName: MyEditText
    lateinit var edtProductCode: MyEditText
    lateinit var txtGroup: StatusTextView

    /**
     * Category ids chosen through ActivityChooseCategory or read by loadProduct. Both save paths
     * write them as main_group and sub_group, so they stay 0 if none is chosen.
     */
    var mainGroup: Long = 0
    var subGroup: Long = 0

    lateinit var edtInput: MyEditText
    lateinit var edtInputSub: MyEditText

    lateinit var edtUnit: MyEditText
    lateinit var edtUnitSub: MyEditText
    /**
     * Multiplier between the main and the sub unit. A stored value above zero is what makes
     * loadProduct switch the two-unit checkbox on.
     */
    lateinit var edtZarib: MyEditText

    lateinit var edtBuyPrice: MyEditText
    lateinit var edtSellPrice: MyEditText

    lateinit var edtBuyPriceSub: MyEditText
    lateinit var edtSellPriceSub: MyEditText

    lateinit var edtSellPrice2: MyEditText
    lateinit var edtSellPriceSub2: MyEditText

    lateinit var edtInventoryAlert: MyEditText
    lateinit var edtTaxPercent: MyEditText
    lateinit var edtExpireAlert: MyEditText

    lateinit var edtInfo: MyEditText
    lateinit var edtInvoiceInfo: MyEditText
    lateinit var edtBarcodeView: MyEditText

    /**
     * The two-unit switch; it can be changed only on a new product, because loadProduct hides it.
     */
    lateinit var chkMultiUnit: CheckBox
    /**
     * Holds the multiplier row, the sub unit and the description line, and is visible only while
     * chkMultiUnit is checked.
     */
    lateinit var lytUnitPro: LinearLayout
    lateinit var txtUnitDesc: TextView

    /**
     * Each warning flag starts true and is cleared when the user confirms the matching popup, so
     * the re-entered save skips that check. checkZeroPrice is read only by onBeforeExit, and
     * checkBarcode only on its insert path.
     */
    private var checkCode = true
    private var checkZeroPrice = true
    private var checkName = true
    private var checkBarcode = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // Runs before any view is built. A user with neither local nor server premium and five or
        // more products sees the buy popup and the screen closes; the return keeps the lateinit
        // fields from being touched.
        if (!PremiumManager.isPremiumLocal() && !PremiumManager.isPremiumServer() && Product.getProductIds().size >= 5
        ) {
            PopUps.showBuyPopup(this)
            finish()
            return
        }
        copyMode = intent.getBooleanExtra("copyMode", false)
        productId =
            intent.getLongExtra("product_id", 0)
        // A positive id means an existing product. That switches on the busy flag, which the rest
        // of this class treats as edit mode.
        setBusy(productId > 0)

        disableSwipe()
        InventoryRepository.refreshSimpleProduct(productId)

        if (isBusy()) titleText =
            getString(R.string.edit_product)
        else titleText =
            getString(R.string.add_new_product)

        // New and copied products need the add permission; existing ones need the edit permission.
        if (!isBusy() || copyMode) {
            if (Permissions.isAccessRestricted(
                    Permissions.addProduct,
                    productId
                )
            ) denyPermission()
        } else {
            if (Permissions.isAccessRestricted(
                    Permissions.editProduct,
                    productId
                )
            ) denyPermission()
        }

        lytAll = findViewById<View>(R.id.lytAll) as LinearLayout
        // The center button of the bottom bar is the save action and goes through onBeforeExit.
        bottomView.setOnCenterClick(MyAsynTaskNew2({
            onBeforeExit()
        }))
        myCircleImageView = MyImageView(
            activityRef, lytAll,
            imgDescString = getString(R.string.product_image),
            onClick = {
                PopUps.showImportImagePopup(this)
            })
        // Hands the image view to ActivityRoot, whose bitmap and img2 are used by loadProduct and
        // by the save paths.
        setImg(myCircleImageView.img)

        // Must run before loadProduct, which writes into the lateinit editors that this call
        // creates.
        loadNormalProductUi()

        // Copy mode also loads the source product's values, so the new row starts as a copy of it.
        if (isBusy() || copyMode) loadProduct()
    }

    /**
     * Builds the main unit editor, the two-unit block and its checkbox. It runs before the
     * inventory and price editors exist. The checkbox listener and the text callbacks touch those
     * editors only later, when the user or loadProduct changes a value.
     */
    private fun createUnitFieldUi() {
        val txtWaring = TextBanner(
            activityRef,
            lytAll,
            getString(R.string.count_unit),
            textColorArg = getColor3(R.color.textDark)
        )
        // The count_unit banner is shown only in two-unit mode.
        txtWaring.visibility = View.GONE
        edtUnit = MyEditText(
            activityRef,
            lytAll,
            hintDescText = getString(R.string.count_unit),
            bg_none = true
        )
        // Autocomplete suggestions from the adapter below start after one typed character.
        edtUnit.autoEditText.threshold = 1

        edtUnit.attachIcon(R.string.ic_lin_list) {

            // Opens the unit list. The callback receives the chosen index, looks it up in a
            // freshly loaded unit list and fills the editor with that title.
            ActivitySelectList.starter.startSingleSelect(
                activityRef, ActivitySelectList.starter.unitsTable,
                work = {
                    edtUnit.setText(
                        ActivitySelectList()
                            .loadUnits()[it.toInt()].title
                    )
                })
        }

        // One adapter holding all known units feeds both the main and the sub unit editors.
        val adapter = ArrayAdapter(
            activityRef, R.layout.drop_down_text_view, R.id.textAutoComplete, Product.getAllUnits()
        )
        edtUnit.autoEditText.setAdapter(adapter)
        columnEntries.add(ColumnEntry(edtUnit, "unit"))

        lytUnitPro = LinearLayout(activityRef)
        lytUnitPro.orientation = LinearLayout.VERTICAL

        edtUnitSub = MyEditText(
            activityRef,
            hintDescText = getString(R.string.count_unit_sub),
            bg_none = true
        )
        edtUnitSub.autoEditText.threshold = 1


        columnEntries.add(ColumnEntry(edtUnitSub, "unit_sub"))
        edtUnitSub.autoEditText.setAdapter(adapter)
        edtUnitSub.attachIcon(R.string.ic_lin_list) {

            ActivitySelectList.starter.startSingleSelect(
                activityRef, ActivitySelectList.starter.unitsTable,
                work = {
                    edtUnitSub.setText(
                        ActivitySelectList()
                            .loadUnits()[it.toInt()].title
                    )
                })
        }
        edtZarib = MyEditText(
            activityRef, hintDescText = getString(R.string.sub_unit_multiply), inputType = MyEditText.TypePrice
        )
        columnEntries.add(ColumnEntry(edtZarib, "zarib"))
        // The multiplier and the sub unit share a row inside lytUnitPro, not lytAll, so hiding
        // lytUnitPro hides both.
        ViewFactory.createPairRow(activityRef, lytUnitPro, edtZarib, edtUnitSub)
        txtUnitDesc = ViewFactory.createTextView(
            activityRef,
            null,
            "",
            R.color.textVeryDark,
            AppUtils.getDimensionPx(R.dimen._10sdp),
            Gravity.CENTER
        )
        lytUnitPro.addView(txtUnitDesc)
        txtUnitDesc.visibility = View.GONE

        // Any change in either unit or in the multiplier rebuilds the description line.
        edtUnit.addTextChangedCallback { updateUnitDescription() }
        edtUnitSub.addTextChangedCallback { updateUnitDescription() }
        edtZarib.addTextChangedCallback { updateUnitDescription() }

        chkMultiUnit = ViewFactory.createCheckBox(
            activityRef, text = getString(R.string.product_have_two_unit)
        )
        // Checking shows the sub-unit editors and the two-unit block; unchecking hides them. The
        // sub first-inventory field appears only when not in edit mode, where inventory input is
        // hidden. The hints are then rebuilt for the new mode.
        chkMultiUnit.setOnCheckedChangeListener { buttonView, checked ->
            if (checked) {
                lytUnitPro.visibility = View.VISIBLE
                txtWaring.visibility = View.VISIBLE
                edtUnit.setHintDesc(getString(R.string.count_unit_main))
                if (!isBusy())
                    edtInputSub.visibility = View.VISIBLE
                edtBuyPriceSub.visibility = View.VISIBLE
                edtSellPriceSub.visibility = View.VISIBLE
                edtSellPriceSub2.visibility = View.VISIBLE
            } else {
                edtUnit.setHintDesc(getString(R.string.unit))
                lytUnitPro.visibility = View.GONE
                txtWaring.visibility = View.GONE
                edtUnit.setHintDesc(getString(R.string.count_unit))
                edtInputSub.visibility = View.GONE
                edtBuyPriceSub.visibility = View.GONE
                edtSellPriceSub.visibility = View.GONE
                edtSellPriceSub2.visibility = View.GONE
            }
            updateUnitHints()
        }
        // Starts hidden. loadProduct checks the box for stored products with a multiplier above
        // zero, which runs the listener.
        lytUnitPro.visibility = View.GONE
        lytAll.addView(lytUnitPro)
        lytAll.addView(chkMultiUnit)
    }

    /**
     * Fills the line that explains the multiplier and does nothing in single-unit mode. With main
     * unit box, sub unit piece and multiplier 12, the line reads: the per string, box, the equal
     * string, 12 as formatted by MoneyFormat.format2, then piece. Empty unit names fall back to
     * the main_unit and sub_unit strings, and the line is hidden while the multiplier is empty.
     */
    fun updateUnitDescription() {
        if (!chkMultiUnit.isChecked) return
        if (edtZarib.string.isEmpty()) {
            txtUnitDesc.visibility = View.GONE
        } else {
            txtUnitDesc.visibility = View.VISIBLE
        }

        var u1 = edtUnit.string
        var u2 = edtUnitSub.string
        if (u1.isEmpty()) u1 = getString(R.string.main_unit)
        if (u2.isEmpty()) u2 = getString(R.string.sub_unit)

        val desc =
            "${getString(R.string.per)} $u1 ${(getString(R.string.equal))} ${MoneyFormat.format2(edtZarib.double)} $u2"

        txtUnitDesc.text = desc
    }

    /** بروزرسانی hint ها */
    fun updateUnitHints() {

        // Rewrites every inventory and price hint so it names its unit: main-unit editors get u1
        // and sub-unit editors get u2. In single-unit mode u2 is empty, so the sub hints end in
        // empty parentheses while those editors are hidden. For example, with two units on and no
        // units typed, the buy price hint ends with the each string and then the main_unit string.
        val u1: String
        val u2: String

        if (chkMultiUnit.isChecked) {
            u1 = if (edtUnit.string.isNotEmpty()) edtUnit.string
            else getString(R.string.main_unit)

            u2 = if (edtUnitSub.string.isNotEmpty()) edtUnitSub.string
            else getString(R.string.sub_unit)

        } else {
            u1 = if (edtUnit.string.isNotEmpty()) edtUnit.string
            else getString(R.string.unit)

            u2 = ""
        }

        edtInput.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.first_inventory) + " ($u1)"
            )
        )

        edtInputSub.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.first_inventory) + " ($u2)"
            )
        )

        edtBuyPrice.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.buy_price) +
                        " (${getString(R.string.each)} $u1)"
            )
        )

        edtBuyPriceSub.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.buy_price) +
                        " (${getString(R.string.each)} $u2)"
            )
        )

        edtSellPrice.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.sell_price) +
                        " (${getString(R.string.each)} $u1)"
            )
        )

        edtSellPriceSub.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.sell_price) +
                        " (${getString(R.string.each)} $u2)"
            )
        )

        edtSellPrice2.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.sell_price_2) +
                        " (${getString(R.string.each)} $u1)"
            )
        )

        edtSellPriceSub2.setHintDesc(
            AppUtils.wrapSmall(
                getString(R.string.sell_price_2) +
                        " (${getString(R.string.each)} $u2)"
            )
        )

        // Ends by refreshing the multiplier line, so every hint update also refreshes it.
        updateUnitDescription()
    }

    /**
     * Copies the stored product into the editors; it is called only after loadNormalProductUi, for
     * edit or copy mode. Setting the unit and multiplier texts fires the text callbacks that
     * rebuild the hints and the description.
     */
    fun loadProduct() {
        val p = DbRecords.getProduct(productId)
        mainGroup = p.mainGroupId
        subGroup = p.subGroupId
        // The image loads whenever the busy flag is set, which includes copy mode with a positive
        // id. It is keyed by product_$productId and passed the stored updateTime.
        if (isBusy()) ImageLoader().loadImage(
            activityRef,
            "product_$productId",
            img2,
            p.updateTime
        )
        edtName.setText(p.name)
        edtProductCode.setText(p.productCode)
        txtGroup.setText(
            ProductCategoryStore.getName(p.mainGroupId) + " - " + ProductCategoryStore.getName(
                p.subGroupId
            )
        )
        edtUnit.setText(p.unit)
        edtUnitSub.setText(p.unitSub)
        edtZarib.setText(MoneyFormat.format2(p.zarib))
        edtBuyPrice.setText(MoneyFormat.format2(p.buyPrice))
        edtBuyPriceSub.setText(MoneyFormat.format2(p.buyPriceSub))
        edtSellPrice.setText(MoneyFormat.format2(p.sellPrice))
        edtSellPrice2.setText(MoneyFormat.format2(p.sellPrice2))
        edtSellPriceSub.setText(MoneyFormat.format2(p.sellPriceSub))
        edtSellPriceSub2.setText(MoneyFormat.format2(p.sellPriceSub2))
        edtInfo.setText(p.info)
        edtInvoiceInfo.setText(p.invoiceInfo)
        edtBarcodeView.setText(p.barCode)
        // Concatenating with an empty string turns the numeric alert and tax values into editor
        // text.
        edtExpireAlert.setText("" + p.minExpire)
        edtInventoryAlert.setText("" + p.minInventory)
        edtTaxPercent.setText("" + p.tax)

        //  بررسی مجوز نمایش قیمت خرید: اگر ندارد، فیلدهای قیمت خرید را خالی کن
        if (Permissions
                .isAccessRestricted(
                    Permissions.viewBuyPrice,
                    productId
                )
        ) {
            // These blanks are never written back: validateAndSave skips both buy price columns
            // under the same restriction, so the stored prices survive an edit.
            edtBuyPrice.setText("")
            edtBuyPriceSub.setText("")
        }

        // The box is checked before it is hidden, so its listener still shows the sub-unit
        // editors. Hiding it then keeps the unit mode fixed for a loaded product.
        if (p.zarib > 0) chkMultiUnit.isChecked = true
        chkMultiUnit.visibility = View.GONE
    }

    /**
     * Builds the whole form in display order: name, code, category, the unit block, inventory,
     * prices, then an expandable advanced section. Each editor tied to a product column goes into
     * columnEntries, which both save paths read. The first-inventory editors are not registered
     * and feed only the in_out rows of an insert.
     */
    fun loadNormalProductUi() {
        val advanced = ExpandableLayout(
            activityRef,
            mString = getString(R.string.advanced_info)
        )

        edtName = MyEditText(
            activityRef,
            lytAll,
            hintDescText = getString(R.string.product_name)
        )
        columnEntries.add(ColumnEntry(edtName, "name"))

        edtProductCode = MyEditText(
            activityRef,
            lytAll,
            hintDescText = getString(R.string.product_code)
        )
        columnEntries.add(ColumnEntry(edtProductCode, "product_code"))

        // Tapping the category line opens the chooser in select mode. Its callback stores both ids
        // and shows their names joined by a dash.
        txtGroup = StatusTextView(
            activityRef,
            lytAll,
            descText = getString(R.string.product_group),
            click = {
                ActivityChooseCategory.launch(activityRef, selectMode = true) { mainId: Long, subId: Long ->
                    mainGroup = mainId
                    subGroup = subId
                    txtGroup.setText(
                        ProductCategoryStore.getName(mainId) + " - " + ProductCategoryStore.getName(subId)
                    )
                }
            }
        )

        createUnitFieldUi()

        // First inventory in main and sub units is used only on insert. Both fields are hidden in
        // edit mode, and the sub field stays hidden until two-unit mode shows it.
        edtInput = MyEditText(
            activityRef, hintDescText = getString(R.string.first_inventory), inputType = MyEditText.TypePrice
        )

        edtInputSub = MyEditText(
            activityRef,
            hintDescText = AppUtils.wrapSmall(getString(R.string.first_inventory_sub)),
            inputType = MyEditText.TypePrice
        )
        // createPairRow puts the sub editor first and the main editor second in one row, as in the
        // price rows below.
        ViewFactory.createPairRow(activityRef, lytAll, edtInputSub, edtInput)
        edtInputSub.visibility = View.GONE
        if (isBusy()) {
            edtInputSub.visibility = View.GONE
            edtInput.visibility = View.GONE
        }

        edtBuyPrice = MyEditText(
            activityRef,
            hintDescText = (getString(R.string.buy_price)) + (getString(R.string.each_one)),
            inputType = MyEditText.TypePrice
        )
        columnEntries.add(ColumnEntry(edtBuyPrice, "buy_price"))

        edtBuyPriceSub = MyEditText(
            activityRef,
            hintDescText = (getString(R.string.buy_price)) + (getString(R.string.each_one)),
            inputType = MyEditText.TypePrice
        )
        columnEntries.add(ColumnEntry(edtBuyPriceSub, "buy_price_sub"))
        ViewFactory.createPairRow(activityRef, lytAll, edtBuyPriceSub, edtBuyPrice)
        edtBuyPriceSub.visibility = View.GONE
        if (!Permissions
                .isAccessRestricted(
                    Permissions.viewBuyPrice,
                    productId
                )
        ) edtBuyPriceSub.setText("")

        edtSellPrice = MyEditText(
            activityRef,
            hintDescText = (getString(R.string.sell_price)) + (getString(R.string.each_one)),
            inputType = MyEditText.TypePrice
        )
        columnEntries.add(ColumnEntry(edtSellPrice, "sell_price"))

        edtSellPriceSub = MyEditText(
            activityRef,
            hintDescText = (getString(R.string.sell_price)) + (getString(R.string.each_one)),
            inputType = MyEditText.TypePrice
        )
        columnEntries.add(ColumnEntry(edtSellPriceSub, "sell_price_sub"))
        ViewFactory.createPairRow(activityRef, lytAll, edtSellPriceSub, edtSellPrice)
        edtSellPriceSub.visibility = View.GONE

        edtSellPrice2 = MyEditText(
            activityRef,
            hintDescText = (getString(R.string.sell_price_2)) + (getString(R.string.each_one)),
            inputType = MyEditText.TypePrice
        )
        columnEntries.add(ColumnEntry(edtSellPrice2, "sell_price2"))

        edtSellPriceSub2 = MyEditText(
            activityRef,
            hintDescText = (getString(R.string.sell_price_2)) + (getString(R.string.each_one)),
            inputType = MyEditText.TypePrice
        )
        columnEntries.add(ColumnEntry(edtSellPriceSub2, "sell_price_sub2"))
        ViewFactory.createPairRow(activityRef, lytAll, edtSellPriceSub2, edtSellPrice2)
        edtSellPriceSub2.visibility = View.GONE

        // listeners
        edtUnit.addTextChangedCallback {
            // Unit text changes also refresh the price and inventory hints, on top of the
            // description callbacks from createUnitFieldUi.
            updateUnitHints()
        }

        edtUnitSub.addTextChangedCallback {
            updateUnitHints()
        }

        // Sets the first single-unit hints, now that every editor updateUnitHints touches exists.
        updateUnitHints()

        lytAll.addView(advanced)

        edtInfo = MyEditText(
            activityRef,
            advanced.lytBody,
            hintDescText = getString(R.string.more_info),
            max_lenght = 1000
        )
        // The info column name comes from the Product table instance rather than from a literal.
        columnEntries.add(ColumnEntry(edtInfo, Product.instance.infoColumn))

        edtInvoiceInfo = MyEditText(
            activityRef,
            advanced.lytBody,
            hintDescText = getString(R.string.invoice_info),
            max_lenght = 1000
        )
        columnEntries.add(ColumnEntry(edtInvoiceInfo, "invoice_info"))

        edtBarcodeView = MyEditText(
            activityRef,
            advanced.lytBody,
            hintDescText = getString(R.string.barcode)
        )
        columnEntries.add(ColumnEntry(edtBarcodeView, "bar_code"))
        // The barcode icon starts the scanner only when camera access is granted, and writes the
        // scanned value into the field.
        edtBarcodeView.attachIcon(R.string.ic_lin_barcode) {
            if (AppUtils.checkCameraAccess(activityRef)) {
                ActivityBarCodeScaner.start(this) {
                    edtBarcodeView.setText("$it")
                }
            }
        }

        // The expire and inventory alerts accept up to four characters and tax up to two, so tax
        // tops out at 99.
        edtExpireAlert = MyEditText(
            activityRef, advanced.lytBody, hintDescText = AppUtils.wrapSmall(
                getString(R.string.min_expire)
            ), inputType = MyEditText.TypePlain, max_lenght = 4
        )
        columnEntries.add(ColumnEntry(edtExpireAlert, "min_expire"))
        edtInventoryAlert = MyEditText(
            activityRef,
            advanced.lytBody,
            hintDescText = AppUtils.wrapSmall(getString(R.string.min_inventory)),
            inputType = MyEditText.TypePrice,
            max_lenght = 4)
        columnEntries.add(ColumnEntry(edtInventoryAlert, "min_inventory"))

        edtTaxPercent = MyEditText(
            activityRef,
            advanced.lytBody,
            hintDescText = AppUtils.wrapSmall(getString(R.string.tax)),
            inputType = MyEditText.TypePlain,
            max_lenght = 2
        )
        columnEntries.add(ColumnEntry(edtTaxPercent, "tax"))
    }

    /**
     * Save entry point. In edit mode it hands off to validateAndSave; new and copied products go
     * through these checks in order: name, zero price, code, barcode, multiplier. Each duplicate
     * or zero-price warning offers OK, which clears its flag and calls this method again, so the
     * next pass moves to the following check. An empty name, or a zero multiplier in two-unit
     * mode, stops the save with no override.
     */
    override fun onBeforeExit() {
        if (!copyMode && isBusy()) {
            validateAndSave()
            return
        }
        if (edtName.string.isEmpty()) {
            edtName.showErrorRes(R.string.product_name_cant_empty)
            return
        }
        // Zero is passed as the product id here, where validateAndSave passes productId.
        if (checkName && Product.instance.isNameDuplicate(edtName.string, 0)) {
            PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.attention),
                getString(R.string.product_exist_by_this_name),
                getString(R.string.ok_save),
                "",
                onOkClick = {
                    checkName = false
                    onBeforeExit()
                })
            return
        }

        // Warns when first inventory is above zero but the buy price is zero, for example 10 units
        // at 0.
        if (checkZeroPrice && edtInput.double > 0 && edtBuyPrice.double == 0.0) {
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.alert),
                getString(R.string.alert_input_price_zero),
                getString(R.string.ok_save),
                "",
                onOkClick = {
                    checkZeroPrice = false
                    onBeforeExit()
                })
            return
        }

        if (edtProductCode.string.isNotEmpty() && checkCode && Product.instance.isCodeDuplicate(
                edtProductCode.string,
                0
            )
        ) {
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.product_exist_by_this_code),
                getString(R.string.ok_save),
                "",
                onOkClick = {
                    checkCode = false
                    onBeforeExit()
                })
            return
        }

        if (checkBarcode && edtBarcodeView.string.isNotEmpty() && Product.instance.isBarcodeDuplicate(
                edtBarcodeView.string, 0,
                0
            )
        ) {
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.product_exist_by_this_barcode),
                getString(R.string.ok_save),
                "",
                onOkClick = {
                    checkBarcode = false
                    onBeforeExit()
                })
            return
        }

        if (chkMultiUnit.isChecked && edtZarib.double == 0.0) {
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.zarib_cant_0)
            )
            return
        }

        // The first block writes the product and its inventory rows; the second shows the toast,
        // returns the id and closes the screen.
        MyAsynTaskNew({
            val tField = ArrayList<KeyValuePair>()
            // Each registered editor becomes a column value through AppUtils.getEditorValue,
            // hidden sub-unit editors included.
            for (cc in columnEntries) {
                tField.add(KeyValuePair("${cc.columnName}", "${AppUtils.getEditorValue(cc.editor)}"))
            }

            // In two-unit mode the sub prices, sub unit and multiplier are added again, read as
            // numbers through double or as text.
            if (chkMultiUnit.isChecked) {
                tField.add(KeyValuePair("buy_price_sub", "${edtBuyPriceSub.double}"))
                tField.add(KeyValuePair("sell_price_sub", "${edtSellPriceSub.double}"))
                tField.add(KeyValuePair("sell_price_sub2", "${edtSellPriceSub2.double}"))
                tField.add(KeyValuePair("unit_sub", "${edtUnitSub.string}"))
                tField.add(KeyValuePair("zarib", "${edtZarib.double}"))
            }
            // Marks the row as a normal product and adds the chosen category ids.
            tField.add(KeyValuePair("is_advanced_product", "${0}"))
            tField.add(KeyValuePair("main_group", "$mainGroup"))
            tField.add(KeyValuePair("sub_group", "$subGroup"))

            DB.insert("product", tField, true)
            // productId is reassigned from Product.instance.getNextProductId after the insert. The
            // image file name and both in_out rows below use this value.
            productId = Product.instance.getNextProductId()
            if (bitmap != null) {
                AppUtils.saveBitmapToFile(bitmap, "product_$productId.jpg")
            }
            // Writes a first-inventory row in main units only when its amount is above zero. Price
            // and fee both carry the main buy price, and the row goes to the default store with
            // the current date-time and the first_inventory text.
            if (edtInput.double > 0) DB.insert("in_out",
                ArrayList<KeyValuePair>().apply {
                    add(
                        KeyValuePair(
                            "product_id",
                            "$productId"
                        )
                    )
                    add(
                        KeyValuePair(
                            "store_id",
                            "${StoreTable.instance.defaultStoreId}"
                        )
                    )
                    add(KeyValuePair("input", "${edtInput.double}"))
                    add(KeyValuePair("price", "${edtBuyPrice.double}"))
                    add(KeyValuePair("fee", "${edtBuyPrice.double}"))
                    add(
                        KeyValuePair(
                            InOutTable.instance.dateTimeColumn,
                            "${AppUtils.dateTimeString}"
                        )
                    )
                    add(
                        KeyValuePair(
                            InOutTable.instance.infoColumn,
                            getString(R.string.first_inventory)
                        )
                    )
                }, true)

            // Does the same for the sub unit, with is_sub set to 1 and the sub buy price as both
            // price and fee.
            if (edtInputSub.double > 0) DB.insert("in_out",
                ArrayList<KeyValuePair>().apply {
                    add(
                        KeyValuePair(
                            "product_id",
                            "$productId"
                        )
                    )
                    add(
                        KeyValuePair(
                            "store_id",
                            "${StoreTable.instance.defaultStoreId}"
                        )
                    )
                    add(KeyValuePair("input", "${edtInputSub.double}"))
                    add(KeyValuePair("is_sub", "1"))
                    add(
                        KeyValuePair(
                            "price",
                            "${edtBuyPriceSub.double}"
                        )
                    )
                    add(KeyValuePair("fee", "${edtBuyPriceSub.double}"))
                    add(
                        KeyValuePair(
                            InOutTable.instance.dateTimeColumn,
                            "${AppUtils.dateTimeString}"
                        )
                    )
                    add(
                        KeyValuePair(
                            InOutTable.instance.infoColumn,
                            getString(R.string.first_inventory)
                        )
                    )
                }, true)
            // Refreshes the inventory data for the new id after the in_out rows are written.
            InventoryRepository.refreshSimpleProduct(productId)
        }, {
            AppUtils.showStringResToast(R.string.new_product_added)
            // The extra is a string: product followed by the id, for example product42 for id 42.
            setResult(
                RESULT_OK, Intent().putExtra(
                    "product_id",
                    "product$productId"
                )
            )
            finish()
        })
    }

    /**
     * Updates an existing product with the same name, code and multiplier checks as onBeforeExit,
     * but passes productId to the duplicate checks. It has no zero-price check, and a duplicate
     * barcode blocks the save with no override. It writes only the registered columns and the
     * categories, adds no in_out rows, and finishes without setting a result.
     */
    fun validateAndSave() {
        if (edtName.string.isEmpty()) {
            edtName.showErrorRes(R.string.product_name_cant_empty)
            return
        }
        if (checkName && Product.instance.isNameDuplicate(edtName.string, productId)) {
            PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.attention),
                getString(R.string.product_exist_by_this_name),
                getString(R.string.ok_save),
                "",
                onOkClick = {
                    checkName = false
                    validateAndSave()
                })
            return
        }
        if (checkCode && edtProductCode.string.isNotEmpty() && Product.instance.isCodeDuplicate(
                edtProductCode.string,
                productId
            )
        ) {
            PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.product_code),
                getString(R.string.product_code_duplicate_desc),
                onOkClick = {
                    checkCode = false
                    validateAndSave()
                })
            return
        }
        if (edtBarcodeView.string.isNotEmpty() && Product.instance.isBarcodeDuplicate(
                edtBarcodeView.string, productId,
                0
            )
        ) {
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.product_exist_by_this_barcode)
            )
            return
        }
        if (chkMultiUnit.isChecked && edtZarib.double == 0.0) {
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.zarib_cant_0)
            )
            return
        }

        val tField = ArrayList<KeyValuePair>()
        // With buy price hidden, both buy price columns are left out, so the blanks set by
        // loadProduct do not overwrite the stored prices.
        val hideBuyPrice = Permissions.isAccessRestricted(Permissions.viewBuyPrice, productId)
        for (cc in columnEntries) {
            if (hideBuyPrice && (cc.columnName == "buy_price" || cc.columnName == "buy_price_sub")) continue
            tField.add(KeyValuePair("${cc.columnName}", "${AppUtils.getEditorValue(cc.editor)}"))
        }
        tField.add(KeyValuePair("main_group", "$mainGroup"))
        tField.add(KeyValuePair("sub_group", "$subGroup"))
        // Updates the row whose product_id equals productId.
        DB.updateWhere("product", tField, KeyValuePair(
            "product_id",
            "$productId"
        ), true)
        // A newly picked image replaces the file product_$productId.jpg.
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap, "product_$productId.jpg")
        }
        finish()
    }
}
