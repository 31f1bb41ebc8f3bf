/*
 * Shows a stored sale, a returned-goods record or a pre-invoice as one or more fixed-ratio invoice
 * pages, and lets the user restyle them and export them as PNG images or a PDF. onCreate reads the
 * paper size, theme and mode from the intent and settings, then fills the party fields and images.
 * After a short delay it runs one of three populate methods, which add rows through addInvoiceRow
 * and finish with showInvoiceTotals and refreshPagination. Pagination works through posted
 * runnables that measure the current page, move the footer and overflowing rows onto newly
 * inflated pages, and repeat until everything fits. Fields such as tableView, lytAll, rowNumber
 * and alternateRow track the page being filled, so these methods must run on the UI thread in the
 * order set up here.
 */
package ir.zallemex.supermarket.invoice

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import com.bumptech.glide.Glide
import com.caverock.androidsvg.SVG
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.makeramen.roundedimageview.RoundedImageView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.invoice.utils.InvoiceFonts
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings
import ir.zallemex.supermarket.invoice.utils.InvoiceStyle
import ir.zallemex.supermarket.invoice.utils.InvoiceThemes
import ir.zallemex.supermarket.invoice.utils.PreInvoiceTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.buy_sell.add_edit.BuySellEditForm
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.util.Arrays

import kotlin.math.abs
import kotlin.math.max

import tools.DB.DbRecords
import tools.MyAsynTaskNew
import tools.PopUps
import tools.MoneyFormat
import tools.UserSession
import tools.activity.ActivityRoot
import tools.custom_views.ActionButton
import tools.custom_views.DiagonalLayout
import tools.custom_views.MyEditText
import tools.custom_views.MySpinner
import tools.custom_views.TextBanner
import tools.custom_views.ViewFactory
import tools.custom_views.LayoutUtils
import tools.PdfExporter
import tools.AppUtils
import tools.CursorHelper
import tools.SettingTable

/**
 * Holds every view reference and mode id for the invoice screen; tableView and lytAll are
 * reassigned while pages are split, so they do not stay fixed on the first page.
 */
class ActivityInvoiceA4 : ActivityRoot() {
    /**
     * When true, applyFontsAndSizes and updatePageNumbers pass text through
     * AppUtils.toPersianDigits, otherwise through normalizeNumberString; it is loaded from
     * "isFaNum" and changed from the print popup.
     */
    private var faNumbers = false

    /**
     * Starts as the first page's table; moveRowsToNewTable points it at the newest page's table,
     * and rebuildInvoice points it back at the first page's table.
     */
    lateinit var tableView: TableLayout
    /**
     * The mode is decided by which of these three ids is positive, checked in the order buySellId,
     * backBuySellId, preInvoiceId in both onCreate and rebuildInvoice.
     */
    private var buySellId: Long = 0
    private var preInvoiceId: Long = 0
    private var backBuySellId: Long = 0
    private var showProductCode = false
    private var showProductInfo = false
    private var showPreviousDebt = false
    /**
     * A page 1000 px wide is made 1414 px tall, or 707 px tall (width divided by the ratio) when
     * narrowPage is set.
     */
    val aspectRatio = 1.414 // A4 height to width

    private var buyerPersonId: Long = 0
    private var sellerPersonId: Long = 0
    private var taxEnabled = false
    /**
     * Only consulted when hideOff is on; it is set to true by the discount scans in
     * populateSellRows and populatePreInvoiceRows and is never set back to false in this class.
     */
    private var hasDiscount = false
    private var hideOff = false
    /**
     * Serial number shown in the first cell; each populate method resets it to 1, and every
     * non-header row, including the totals row, increments it.
     */
    private var rowNumber = 1
    /**
     * Stripe toggle passed to styleRow; a header row forces it to false before styling, and every
     * added or moved row flips it.
     */
    private var alternateRow = true
    lateinit var txtDate: TextView
    lateinit var txtInvoiceNumber: TextView
    lateinit var txtPay: TextView
    lateinit var txtOff: TextView
    lateinit var txtLastSum: TextView
    lateinit var lytFooter: LinearLayout
    lateinit var lytHead: LinearLayout
    lateinit var lytRoot: LinearLayout
    lateinit var lytAll: LinearLayout
    /**
     * Uris of the exported page images; showSavePopup recreates the list before exporting page 1,
     * and showSavedPagesDialog dereferences it with !!, so it must be set before that dialog
     * opens.
     */
    var pngUris: ArrayList<Uri>? = null
        private set

    /**
     * Created inside exportPagePng's background lambda around the export bitmap and pre-scaled so
     * that on-screen page pixels map onto bitmap pixels.
     */
    var canvas: Canvas? = null
    lateinit var imgLogo: RoundedImageView
    lateinit var imgSign: RoundedImageView
    lateinit var imgSignBuyer: RoundedImageView
    lateinit var imgStamp: RoundedImageView
    lateinit var txtSellerCodeMelli: TextView
    lateinit var txtSellerName: TextView
    lateinit var txtSellerPhone: TextView
    lateinit var txtSellerAddress: TextView
    lateinit var txtSellerCodeEghtesadi: TextView
    lateinit var txtSellerPostalCode: TextView
    lateinit var txtBuyerName: TextView
    lateinit var txtBuyerPhone: TextView
    lateinit var txtBuyerAddress: TextView
    lateinit var txtBuyerCodeMelli: TextView
    lateinit var txtBuyerCodeEghtesadi: TextView
    lateinit var txtBuyerPostalCode: TextView
    lateinit var txtPreviousDebt: TextView
    lateinit var txtInvoicInfo: TextView
    /**
     * Lateinit values set by loadPartyFields and read by populatePreInvoiceRows under theme 2;
     * reading them before loadPartyFields has run throws UninitializedPropertyAccessException.
     */
    lateinit var buyerName: String
    lateinit var sellerName: String
    /**
     * Assigned by applyThemeColors for theme indexes 0, 1 and 2; setFieldText dereferences it with
     * !!, so applyThemeColors has to run before loadPartyFields.
     */
    private var fieldStyle: InvoiceStyle? = null
    private var rowStyle: InvoiceStyle? = null
    /**
     * Stays null under theme 0, in which case styleRow uses its default stripe colours and
     * styleRowGroup changes nothing.
     */
    private var tableStyle: InvoiceStyle? = null
    private var barColor = 0
    private var secondaryColor = 0
    var imageUri: Uri? = null
    private var mProgressDialog: Dialog? = null
    /**
     * Paper size from InvoiceSettings.getPaperSize(); onCreate compares it with 8 and 2,
     * exportPagePng compares it with 1, and it is passed to getInvoiceTextSize.
     */
    var pageType = 0
        private set
    /**
     * True when pageType is 2; page height is then width divided by aspectRatio instead of
     * multiplied by it, and the logo, stamp and signature are shrunk in onCreate.
     */
    private var narrowPage = false
    /**
     * Stays -1 until onCreate loads getLastTheme(); it selects the layout in applyThemeLayout, the
     * colours in applyThemeColors, and the theme-specific steps in addInvoiceRow and
     * populatePreInvoiceRows.
     */
    private var themeIndex = -1
    /**
     * Both sizes are zero until the runnable posted on lytAll in onCreate measures them; every
     * page height computation uses viewWidth.
     */
    private var viewHeight = 0
    private var viewWidth = 0
    /**
     * Text size handed to TextView.textSize (scaled sp units) for every TextView by
     * applyFontsAndSizes, with the invoice title made one third larger.
     */
    private var baseTextSize = 0.0
    private var boldFont = false

    lateinit var txtInvoiceTitle: TextView
    /**
     * Setup order matters: the theme layout must be set before any findViewById, applyThemeColors
     * needs the header TextViews already bound, loadPartyFields needs the fieldStyle that
     * applyThemeColors creates, and loadInvoiceImages needs buyerPersonId from loadPartyFields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageType = InvoiceSettings.getPaperSize()

        buySellId = this.getIntent().getLongExtra("buy_sell_id", 0L)
        preInvoiceId = this.getIntent().getLongExtra("pre_invoice_id", 0L)
        backBuySellId = this.getIntent().getLongExtra("back_buy_sell_id", 0L)
        // With a sale id and pageType 8, the sale and pre-invoice ids are handed to
        // ActivityInvoiceMini and this activity closes before inflating any layout; the
        // returned-goods and pre-invoice-only cases do not take this path.
        if (buySellId > 0L && pageType == 8) {
            startActivity(
                Intent(activityRef, ActivityInvoiceMini::class.java)
                    .putExtra("buy_sell_id", buySellId).putExtra("pre_invoice_id", preInvoiceId)
            )
            finish()
            return
        }

        themeIndex = InvoiceThemes.getLastTheme()
        // Sets the content view, so it has to come before every findViewById call below.
        applyThemeLayout()
        val titleText = getString(R.string.review_factor)

        setTitleText(titleText)
        // "hide_off" decides whether the discount columns may be hidden; addInvoiceRow hides them
        // only when this is on and no row has a discount.
        hideOff = SettingTable.getBooleanOr("hide_off", false)

        showPreviousDebt = SettingTable.getBooleanOr("show_previos_debt", false)

        txtInvoiceTitle = this.findViewById(R.id.edtInvoiceTitle)

        tableView = this.findViewById(R.id.tableView)
        txtDate = this.findViewById(R.id.edtDate)
        txtInvoiceNumber = this.findViewById(R.id.edtInvoiceID)
        lytAll = this.findViewById(R.id.lytAll)
        txtLastSum = this.findViewById(R.id.edtLastSum)
        txtPay = this.findViewById(R.id.edtPay)
        txtOff = this.findViewById(R.id.txtOff)
        lytHead = this.findViewById(R.id.lytHead)
        lytFooter = this.findViewById(R.id.lytFooter)
        lytRoot = this.findViewById(R.id.lytRoot)
        imgLogo = this.findViewById(R.id.img)
        imgSign = this.findViewById(R.id.imgSign)
        imgSignBuyer = this.findViewById(R.id.imgSignBuyer)
        imgStamp = this.findViewById(R.id.imgStamp)
        txtSellerCodeMelli = this.findViewById(R.id.txtSellerCodeMelli)
        txtSellerCodeEghtesadi = this.findViewById(R.id.txtSellerEconomicalCode)
        txtSellerName = this.findViewById(R.id.txtSellerName)
        txtSellerAddress = this.findViewById(R.id.txtSellerAddress)
        txtSellerPhone = this.findViewById(R.id.txtSellerPhone)
        txtSellerPostalCode = this.findViewById(R.id.txtSellerPostalCode)

        txtBuyerCodeMelli = this.findViewById(R.id.txtBuyerCodeMelli)
        txtBuyerCodeEghtesadi = this.findViewById(R.id.txtBuyerEconomicalCode)
        txtBuyerName = this.findViewById(R.id.txtBuyerName)
        txtBuyerAddress = this.findViewById(R.id.txtBuyerAddress)
        txtBuyerPhone = this.findViewById(R.id.txtBuyerPhone)
        txtBuyerPostalCode = this.findViewById(R.id.txtbuyerPostalCode)
        txtPreviousDebt = this.findViewById(R.id.txtPreviousDebt)
        txtInvoicInfo = this.findViewById(R.id.txtInvoiceDesc)
        alternateRow = true
        // The logo and lytPrint both open the save/export popup, while lytMore opens the print
        // options popup.
        findViewById<View>(R.id.img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showSavePopup()
            }
        })
        findViewById<View>(R.id.lytMore).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showPrintPopup()
            }
        })

        // Both flags only make the code and info cells visible in addInvoiceRow; they never hide
        // cells the layout already shows.
        showProductInfo = SettingTable.getBoolean("show_product_info")
        showProductCode = SettingTable.getBoolean("show_product_code")
        // baseTextSize depends on pageType, so the text scale is chosen per paper size.
        narrowPage = pageType == 2
        baseTextSize = InvoiceSettings.getInvoiceTextSize(pageType).toDouble()
        boldFont = SettingTable.getBoolean("isSetBold")
        faNumbers = SettingTable.getBoolean("isFaNum")
        findViewById<View>(R.id.lytPrint).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showSavePopup()
            }
        })

        // Runs after the first layout pass: it records lytAll's measured size and then forces
        // lytAll to page proportions at that width, for example 1000 px wide becomes 1414 px tall,
        // or 707 px on a narrow page.
        lytAll.post(object : Runnable {
            override fun run() {
                viewHeight = lytAll.getHeight()
                viewWidth = lytAll.getWidth()
                lytHead.getLayoutParams().width = viewWidth
                val layoutParams = lytAll.layoutParams
                layoutParams.width = viewWidth
                if (narrowPage) layoutParams.height =
                    (viewWidth.toDouble() / aspectRatio).toInt()
                else layoutParams.height = (viewWidth.toDouble() * aspectRatio).toInt()
                lytAll.layoutParams = layoutParams
            }
        })
        // On narrow pages the logo, stamp and signature become square at _40sdp divided by the
        // ratio, for example 80 px becomes 56 px (80 / 1.414 = 56.57, truncated).
        if (narrowPage) {
            imgLogo.post(object : Runnable {
                override fun run() {
                    val dimension = resources.getDimension(R.dimen._40sdp).toDouble()
                    imgLogo.getLayoutParams().width = (dimension / aspectRatio).toInt()
                    imgLogo.getLayoutParams().height = (dimension / aspectRatio).toInt()
                    imgStamp.getLayoutParams().width = (dimension / aspectRatio).toInt()
                    imgStamp.getLayoutParams().height = (dimension / aspectRatio).toInt()
                    imgSign.getLayoutParams().width = (dimension / aspectRatio).toInt()
                    imgSign.getLayoutParams().height = (dimension / aspectRatio).toInt()
                }
            })
        }
        applyThemeColors()
        loadPartyFields()
        loadInvoiceImages()
        mProgressDialog = AppUtils.createProgressDialog(this)
        // The pages stay invisible until splitOverflowPage's runnable makes lytRoot visible after
        // a pagination pass, so the rearranging of rows is not shown.
        lytRoot.setVisibility(View.INVISIBLE)
        // The 100 ms delay gives the sizing runnable posted on lytAll time to run first;
        // pagination reads viewWidth, which only that runnable sets.
        Handler().postDelayed(
            object : Runnable {
                override fun run() {
                    // Sales keep the invoice number line; returns and pre-invoices hide it; with
                    // no positive id a not-found toast is shown and the activity finishes.
                    if (buySellId > 0L) populateSellRows()
                    else if (backBuySellId > 0L) {
                        populateBackSellRows()
                        txtInvoiceNumber.setVisibility(View.GONE)
                    } else if (preInvoiceId > 0L) {
                        populatePreInvoiceRows()
                        txtInvoiceNumber.setVisibility(View.GONE)
                    } else {
                        AppUtils.showStringResToast(R.string.not_found)
                        finish()
                    }
                }
            },
            100
        )
        // Applies the app fonts to the whole window; applyFontsAndSizes later replaces them inside
        // the pages with the invoice font.
        AppUtils.applyFontsToRoot(this.window.decorView as ViewGroup, false)
    }

    /**
     * Fills the table with the returned-goods rows of backBuySellId in invoice_row_id order, with
     * no discount or tax. Each row's quantity is the larger of input and output and its sum is fee
     * times quantity, for example fee 2500 and quantity 4 give 10000. It ends with a totals row,
     * the configured title and note, the return record's date text and a plain sum line, then
     * starts pagination.
     */
    fun populateBackSellRows() {
        rowNumber = 1
        // The header row is added only to an empty table; rebuildInvoice empties the table first,
        // so each repopulation gets exactly one header.
        if (tableView.getChildCount() == 0) {
            addSpacerRow(tableView)
        }
        val c = G.getDatabase().rawQuery(
            "SELECT * FROM in_out WHERE remove = 0 " +
                    "AND back_buy_sell_id = " + backBuySellId + " ORDER BY invoice_row_id", null
        )
        var fee: Double
        var name: String
        var unit: String
        var code: String
        var d: Double
        var netTotal = 0.0
        var total = 0.0
        while (c.moveToNext()) {
            val accessors = CursorHelper
            val productId = accessors.getLongOrZero(c, "product_id")
            val skuId: Long = accessors.getLongOrZero(c, "sku_id")
            fee = accessors.getDouble(c, "fee")
            val info = accessors.getString(c, "invoice_info")
            val isSub: Boolean = accessors.getIntOrZero(c, "is_sub") == 1
            // Taking the larger of the two columns shows a positive quantity whichever direction
            // the row was recorded in.
            d = max(accessors.getDouble(c, "input"), accessors.getDouble(c, "output"))
            val temp = accessors.getString(c, "name")
            name = ""
            // Name lookup order: a SKU gives the product name plus a space plus the SKU name and
            // the product's main unit; otherwise a product gives its name, code and sub unit when
            // is_sub is 1; otherwise unit and code stay empty. The row's own "name" column is used
            // whenever the lookup produced an empty name.
            if (skuId > 0L) {
                name = Product.getName(SkuManager.getProductId(skuId))
                name = name + " " + SkuManager.getName(skuId)
                code = SkuManager.getSkuCode(skuId)
                unit = Product.getUnit(SkuManager.getProductId(skuId))
            } else if (productId > 0L) {
                name = Product.getName(productId)
                code = Product.getProductCode(productId)
                unit = if (isSub) Product.getUnitSub(productId) else Product.getUnit(productId)
            } else {
                unit = ""
                code = ""
            }
            if (name.length == 0) {
                name = temp
            }
            // total sums quantities for the totals row through AppUtils.sumDoubles, while netTotal
            // sums fee times quantity with plain addition.
            total = AppUtils.sumDoubles(total, d)
            netTotal = netTotal + fee * d
            val rowStruct = InvoiceRow()
            rowStruct.wrapper = tableView
            rowStruct.header = false
            rowStruct.name = name
            rowStruct.unit = unit
            rowStruct.count = d
            rowStruct.fee = fee
            rowStruct.sum = fee * d
            rowStruct.code = code
            rowStruct.info = info
            addInvoiceRow(rowStruct)
        }
        c.close()
        // The totals row shows the summed quantity and net sum; addInvoiceRow blanks its row
        // number, fee, fee-count, after-discount and unit cells because total is true.
        val rowStruct = InvoiceRow()
        rowStruct.wrapper = tableView
        rowStruct.header = false
        rowStruct.total = true
        rowStruct.count = total
        rowStruct.sum = netTotal
        addInvoiceRow(rowStruct)
        txtInvoiceTitle.setText(
            SettingTable.getStringOr(
                "back_product_invoice_title",
                getString(R.string.back_product_invoice)
            )
        )
        val temp2 = SettingTable.getStringOr("back_product_invoice_info", "")
        // The note is shown only when it has more than one character, so a single character hides
        // it just as an empty string does.
        if (temp2.length > 1) {
            txtInvoicInfo.setVisibility(View.VISIBLE)
            txtInvoicInfo.setText(temp2)
        } else txtInvoicInfo.setVisibility(View.GONE)
        // Previous debt is never shown for returns.
        txtPreviousDebt.setVisibility(View.GONE)
        showInvoiceTotals(netTotal, BackFromBuySell.getDateTimeText(backBuySellId))
        // Written after showInvoiceTotals, so this plain sum line replaces the payable or
        // buyer-request wording that call put into txtLastSum.
        txtLastSum.setText(
            getString(R.string.sum) + " : " + MoneyFormat.format2(netTotal) + " " + G.getCurrency()
        )
        refreshPagination()
        AppUtils.dismissSafely(mProgressDialog)
    }

    /**
     * Fills the table for the sale or purchase buySellId, computing per-row discount and tax, then
     * sets the totals row, invoice number, title, payments, invoice-level discount and optional
     * previous debt, and passes the remaining amount to showInvoiceTotals. isBuyerDefault decides
     * whether quantities come from the input or the output column.
     */
    fun populateSellRows() {
        rowNumber = 1
        val isBuyerDefault: Boolean = BuySellRepository.isBuyerDefault(buySellId)
        taxEnabled = BuySellRepository.hasTax(buySellId)
        // With hideOff on, all live rows are scanned for any positive off or off_percent; this
        // must finish before the first addInvoiceRow call, including the header row added just
        // below, because addInvoiceRow uses hasDiscount to hide the discount columns.
        if (hideOff) {
            val offCursor = G.getDatabase().rawQuery(
                "SELECT off , off_percent FROM in_out WHERE remove = 0 " +
                        "AND buy_sell_id = " + buySellId, null
            )
            while (offCursor.moveToNext()) {
                if (CursorHelper.getDouble(offCursor, "off") > 0.0) hasDiscount = true
                if (CursorHelper.getDouble(offCursor, "off_percent") > 0.0) hasDiscount = true
            }
            offCursor.close()
        }
        if (tableView.getChildCount() == 0) {
            addSpacerRow(tableView)
        }

        val c = G.getDatabase().rawQuery(
            "SELECT * FROM in_out WHERE remove = 0 " +
                    "AND buy_sell_id = " + buySellId + " ORDER BY invoice_row_id", null
        )
        var name: String
        var unit: String
        var code: String
        var temp: String
        var unitCount: Double
        var fee: Double
        var off: Double
        var offPercent: Double
        var tax: Double
        var afterTax: Double
        var total = 0.0
        var totalOff = 0.0
        var totalTax = 0.0
        var netTotal = 0.0
        var productId: Long
        var warehouseId: Long
        var skuId: Long
        var invoiceCostId: Long
        while (c.moveToNext()) {
            val accessors = CursorHelper
            productId = accessors.getLongOrZero(c, "product_id")
            skuId = accessors.getLongOrZero(c, "sku_id")
            // The service_id column is read into warehouseId and then used to look up the service
            // name and unit.
            warehouseId = accessors.getLongOrZero(c, "service_id")
            invoiceCostId = accessors.getLongOrZero(c, "invoice_cost_id")
            fee = accessors.getDouble(c, "fee")
            off = accessors.getDouble(c, "off")
            offPercent = accessors.getDouble(c, "off_percent")
            tax = accessors.getDouble(c, "tax")
            temp = accessors.getString(c, "invoice_info")
            val isSub: Boolean = accessors.getIntOrZero(c, "is_sub") == 1
            // Quantities come from the input column when isBuyerDefault is true and from the
            // output column otherwise.
            unitCount = if (isBuyerDefault) accessors.getDouble(c, "input")
            else accessors.getDouble(c, "output")
            // Name lookup order: product (name, code, main or sub unit), then service, then
            // invoice cost, then SKU (product name plus SKU name, unit from the row), else the
            // row's own unit and name; only products get a code.
            if (productId > 0L) {
                name = Product.getName(productId)
                code = Product.getProductCode(productId)
                unit = if (isSub) Product.getUnitSub(productId) else Product.getUnit(productId)
            } else {
                if (warehouseId > 0L) {
                    name = ServiceTable.getServiceName(warehouseId)
                    unit = ServiceTable.getUnit(warehouseId)
                } else if (invoiceCostId > 0L) {
                    name = InvoiceCostDb.getName(invoiceCostId)
                    unit = InvoiceCostDb.getUnitOrDefault(invoiceCostId)
                } else if (skuId > 0L) {
                    name =
                        Product.getName(SkuManager.getProductId(skuId)) + " " + SkuManager.getName(skuId)
                    unit = accessors.getString(c, "unit")
                } else {
                    unit = accessors.getString(c, "unit")
                    name = accessors.getString(c, "name")
                }
                code = ""
            }
            total = AppUtils.sumDoubles(total, unitCount)
            if (name.length == 0) {
                name = accessors.getString(c, "name")
            }
            // A percentage replaces the fixed discount: fee 50000 with off_percent 10 gives off
            // 5000 per unit, whatever the off column held.
            if (offPercent > 0.0) off = offPercent / 100 * fee
            totalOff = AppUtils.sumDoubles(totalOff, off * unitCount)
            // Tax per unit is (fee − off) × tax / 100, and only when the sale has tax enabled and
            // the row's tax is positive, else 0. Example: (50000 − 5000) × 9 / 100 = 4050,
            // afterTax 50000 − 5000 + 4050 = 49050; with quantity 2 the row shows fee-count
            // 100000, discount 10000, after-discount 90000, tax 8100 and sum 98100.
            tax =
                if (taxEnabled && tax > 0.0) (AppUtils.sumDoubles(fee, (-off)) * tax) / 100 else 0.0
            totalTax = AppUtils.sumDoubles(totalTax, tax * unitCount)
            afterTax = AppUtils.sumDoubles(fee, (-off), tax)
            netTotal = netTotal + afterTax * unitCount

            val rowStruct = InvoiceRow()
            rowStruct.wrapper = tableView
            rowStruct.header = false
            rowStruct.name = name
            rowStruct.unit = unit
            rowStruct.count = unitCount
            rowStruct.fee = fee
            rowStruct.feeCount = fee * unitCount
            rowStruct.off = off * unitCount
            rowStruct.afterOff = AppUtils.sumDoubles(fee, (-off)) * unitCount
            rowStruct.tax = tax * unitCount
            rowStruct.sum = afterTax * unitCount
            rowStruct.code = code
            rowStruct.info = temp
            addInvoiceRow(rowStruct)
        }
        c.close()
        // The totals row carries the summed quantity, discount, tax and net amount; columns hidden
        // by addInvoiceRow stay hidden here too.
        val rowStruct = InvoiceRow()
        rowStruct.wrapper = tableView
        rowStruct.header = false
        rowStruct.total = true
        rowStruct.count = total
        rowStruct.off = totalOff
        rowStruct.tax = totalTax
        rowStruct.sum = netTotal
        addInvoiceRow(rowStruct)
        // off is read before buySell.refresh() runs, while the invoice number and the date text
        // are read after it.
        val buySell = DbRecords.getBuySell(buySellId)
        val lastOff = buySell.off
        buySell.refresh()
        txtInvoiceNumber.setText(
            getString(R.string.factor_number) + " : " + buySell.invoiceNumber
        )
        txtInvoiceTitle.setText(
            SettingTable.getStringOr("invoice_title", getString(R.string.sell_invoice))
        )
        temp = SettingTable.getStringOr("invoice_info", "")
        if (temp.length > 1) {
            txtInvoicInfo.setVisibility(View.VISIBLE)
            txtInvoicInfo.setText(temp)
        } else txtInvoicInfo.setVisibility(View.GONE)
        // On a purchase, where the buyer is this user, the invoice note is hidden even when one is
        // configured.
        if (buySellId > 0L && buyerPersonId == UserSession.SELF_PERSON_ID) {
            txtInvoicInfo.setVisibility(View.GONE)
        }
        // The paid amount is cheque total plus pay; updatePaid is called before getPay reads the
        // pay value.
        val totalCheque: Double = Cheque.getTotalAmount(buySellId)
        BuySellRepository.updatePaid(buySellId)
        val pay: Double = BuySellRepository.getPay(buySellId)
        val totalPay: Double = AppUtils.sumDoubles(totalCheque, pay)
        // The invoice-level discount line appears only when that discount is positive.
        if (lastOff > 0.0) {
            txtOff.setVisibility(View.VISIBLE)
            txtOff.setText(
                getString(R.string.off) + " : " + MoneyFormat.format2(lastOff) + " " + G.getCurrency()
            )
        } else txtOff.setVisibility(View.GONE)
        txtPay.setText(
            getString(R.string.pay) + " : " + MoneyFormat.format2(totalPay) + " " + G.getCurrency()
        )
        // Remaining amount = net total − paid − invoice discount, for example 100000 − 30000 −
        // 10000 = 60000.
        var min: Double = AppUtils.sumDoubles(netTotal, (-totalPay), (-lastOff))
        // The debt is looked up for the larger of the two person ids. When the seller is this
        // user, a debt of 160000 with 60000 remaining shows a previous debt of 100000, and the
        // final amount becomes 160000. When the buyer is this user, −debt − remaining is shown
        // instead; in both cases the final amount becomes the debt. If neither party is this user,
        // the view and the remaining amount are left as they are.
        if (showPreviousDebt) {
            if (sellerPersonId == UserSession.SELF_PERSON_ID) {
                val debit: Double = Person.getPersonDebt(max(buyerPersonId, sellerPersonId))
                val d: Double = AppUtils.sumDoubles(debit, (-min))
                txtPreviousDebt.setText(
                    getString(R.string.previos_debt) + " : " + MoneyFormat.format2(d) + " " + G.getCurrency()
                )
                min = debit
            } else if (buyerPersonId == UserSession.SELF_PERSON_ID) {
                val debit: Double = Person.getPersonDebt(max(buyerPersonId, sellerPersonId))
                val d: Double = AppUtils.sumDoubles((-debit), (-min))
                txtPreviousDebt.setText(
                    getString(R.string.previos_debt) + " : " + MoneyFormat.format2(d) + " " + G.getCurrency()
                )
                min = debit
            }
        } else txtPreviousDebt.setVisibility(View.GONE)
        // showInvoiceTotals negates the amount again for purchases before choosing between the
        // payable and buyer-request labels.
        showInvoiceTotals(min, buySell.getDateTimeText())
        refreshPagination()
        AppUtils.dismissSafely(mProgressDialog)
    }

    /**
     * Reads the pre-invoice content as a JSON list of BuySellEditForm through Gson and
     * InvoiceListType, and applies the same discount and tax formulas as populateSellRows. Pay and
     * previous-debt lines are hidden, and the pre-invoice text field is shown where the date
     * normally goes.
     */
    fun populatePreInvoiceRows() {
        txtPay.setVisibility(View.GONE)
        txtPreviousDebt.setVisibility(View.GONE)
        val content: String = PreInvoiceTable.getContent(preInvoiceId)
        taxEnabled = PreInvoiceTable.hasTax(preInvoiceId)
        val description: String = PreInvoiceTable.getTextField(preInvoiceId)
        val title: String = SettingTable.getStringOr("pre_invoice_title", getString(R.string.pre_invoice))
        val note: String = SettingTable.getStringOr("pre_invoice_info", "")
        val type: Type = InvoiceListType().type
        val items: ArrayList<BuySellEditForm> = GsonBuilder().create().fromJson(content, type)
        // Unlike populateSellRows this scan is not limited to hideOff, but addInvoiceRow only uses
        // hasDiscount when hideOff is on; it runs before the header row is added.
        for (item: BuySellEditForm in items) {
            if (item.off > 0.0) hasDiscount = true
            if (item.offPercent > 0.0) hasDiscount = true
        }
        if (tableView.getChildCount() == 0) {
            addSpacerRow(tableView)
        }
        rowNumber = 1
        var name: String
        var unit: String
        var code: String
        var totalUnitCount = 0.0
        var totalOff = 0.0
        var totalTax = 0.0
        var netTotal = 0.0

        for (item: BuySellEditForm in items) {
            // A SKU shows only the SKU name, without the product-name prefix, together with the
            // unit of item.productId; the other cases mirror populateSellRows, and items with no
            // id use their own name and unit.
            if (item.skuId > 0L) {
                name = SkuManager.getName(item.skuId)
                code = SkuManager.getSkuCode(item.skuId)
                unit = Product.getUnit(item.productId)
            } else if (item.productId > 0L) {
                name = Product.getName(item.productId)
                code = Product.getProductCode(item.productId)
                unit = if (item.isSub) Product.getUnitSub(item.productId) else Product.getUnit(
                    item.productId
                )
            } else if (item.serviceId > 0L) {
                name = ServiceTable.getServiceName(item.serviceId)
                unit = ServiceTable.getUnit(item.serviceId)
                code = ""
            } else if (item.invoiceCostId > 0L) {
                name = InvoiceCostDb.getName(item.invoiceCostId)
                unit = InvoiceCostDb.getUnitOrDefault(item.invoiceCostId)
                code = ""
            } else {
                unit = item.unit
                name = item.name
                code = ""
            }
            totalUnitCount = AppUtils.sumDoubles(totalUnitCount, item.count)
            var off = item.off
            if (item.offPercent > 0.0) off = item.offPercent / 100 * item.fee
            totalOff = AppUtils.sumDoubles(totalOff, off * item.count)
            val tax = if (taxEnabled && item.tax > 0.0)
                (AppUtils.sumDoubles(item.fee, (-off)) * item.tax) / 100
            else 0.0
            totalTax = AppUtils.sumDoubles(totalTax, tax * item.count)
            // rowSum with the earlier numbers is 49050 × 2 = 98100; here netTotal is also
            // accumulated through AppUtils.sumDoubles.
            val rowSum = AppUtils.sumDoubles(item.fee, (-off), tax) * item.count
            netTotal = AppUtils.sumDoubles(netTotal, rowSum)

            val rowStruct = InvoiceRow()
            rowStruct.wrapper = tableView
            rowStruct.header = false
            rowStruct.name = name
            rowStruct.unit = unit
            rowStruct.count = item.count
            rowStruct.fee = item.fee
            rowStruct.afterOff = AppUtils.sumDoubles(rowStruct.fee, (-off)) * rowStruct.count
            rowStruct.feeCount = rowStruct.fee * rowStruct.count
            rowStruct.off = off * rowStruct.count
            rowStruct.tax = tax * rowStruct.count
            rowStruct.sum = rowSum
            rowStruct.code = code
            rowStruct.info = item.info
            addInvoiceRow(rowStruct)
        }

        val rowStruct = InvoiceRow()
        rowStruct.wrapper = tableView
        rowStruct.header = false
        rowStruct.total = true
        rowStruct.count = totalUnitCount
        rowStruct.off = totalOff
        rowStruct.tax = totalTax
        rowStruct.sum = netTotal
        addInvoiceRow(rowStruct)

        txtInvoiceTitle.setText(title)
        // Under theme 2 the buyer and seller name fields are rewritten with bare names, without
        // the "label : value" form that setFieldText wrote.
        if (themeIndex == 2) {
            txtBuyerName.setText(buyerName)
            txtSellerName.setText(sellerName)
        }
        if (note.length > 1) {
            txtInvoicInfo.setVisibility(View.VISIBLE)
            txtInvoicInfo.setText(note)
        } else txtInvoicInfo.setVisibility(View.GONE)
        // The description is passed as the date text, so a "-" inside it triggers the part swap in
        // showInvoiceTotals.
        showInvoiceTotals(netTotal, description)
        refreshPagination()
        AppUtils.dismissSafely(mProgressDialog)
    }

    /**
     * Builds the save dialog from popup_empty plus export_invoice_popup. PNG export starts the
     * page-by-page export at page 1; PDF export collects the lytAll of every page in order and
     * hands the list to PdfExporter with a destination in the documents folder.
     */
    fun showSavePopup() {
        val popup = this.getLayoutInflater().inflate(R.layout.popup_empty, null)
        val lytAll = popup.findViewById<LinearLayout>(R.id.lytAll)
        val txtTitle = popup.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = popup.findViewById<TextView>(R.id.txtDesc)
        txtTitle.setText(getString(R.string.save))
        txtDesc.setText(getString(R.string.for_safe_invoice_select_format))
        val fab = popup.findViewById<TextView>(R.id.txtFab)
        fab.setText(getString(R.string.ic_lin_save))
        val extraView = this.getLayoutInflater().inflate(R.layout.export_invoice_popup, null)
        lytAll.addView(extraView)
        val alertDialog = PopUps.createDialog(this.activityRef, popup)
        // Showing a dialog while the activity is finishing can fail on a window that is being
        // removed, so it is skipped then.
        if (!this.isFinishing) {
            alertDialog.show()
        }
        AppUtils.applyFontsToViews(popup as ViewGroup)
        extraView.findViewById<View>(R.id.lytPng).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                alertDialog.dismiss()
                // A fresh list is created before exporting page 1 so that only this export's pages
                // are listed.
                pngUris = ArrayList<Uri>()
                pngUris!!.clear()
                exportPagePng(1)
            }
        })
        extraView.findViewById<View>(R.id.lytPDF).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                alertDialog.dismiss()
                // If checkStorageAccess returns false, the PDF is not exported.
                if (!AppUtils.checkStorageAccess(activityRef)) return
                val viewArrayList = ArrayList<View>()
                // findViewById also matches the view it is called on, so a page child that is
                // itself the lytAll view is collected as well.
                for (i in 0 until lytRoot.getChildCount()) {
                    val pageAll = lytRoot.getChildAt(i).findViewById<View>(R.id.lytAll)
                    viewArrayList.add(pageAll)
                }
                // The file is named after the person with the larger id, or the factor string when
                // that name is empty; getUniqueFileName works in the documents folder, and ".pdf"
                // is appended.
                val personName =
                    Person.getPersonName(
                        max(
                            buyerPersonId,
                            sellerPersonId
                        )
                    )
                val fileName: String
                if (personName.length > 0) {
                    fileName = AppUtils.getUniqueFileName(G.getDocDir(), personName, 0)
                } else {
                    fileName =
                        AppUtils.getUniqueFileName(G.getDocDir(), getString(R.string.factor), 0)
                }
                val destPath = G.getDocDir() + fileName + ".pdf"

                PdfExporter.getInstance().export(viewArrayList, destPath, object : PdfExporter.PdfExportCallback {
                    override fun onSuccess(savedPDFFile: File) {
                        PopUps.showFileSavedPopup(activityRef, destPath)
                    }

                    override fun onError(exception: Exception) {
                        AppUtils.showMessage("error")
                    }
                })
            }
        })
        // Below KitKat the PDF option is removed from the dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) extraView.findViewById<View>(R.id.lytPDF)
            .setVisibility(View.GONE)
    }

    /**
     * page is 1-based and maps to child page − 1 of lytRoot. The background lambda prepares the
     * scaled bitmap and canvas, and ExportPngPage receives this page's lytAll, the activity and
     * the page number.
     */
    fun exportPagePng(page: Int) {
        if (!AppUtils.checkStorageAccess(activityRef)) return
        val lytAll = lytRoot.getChildAt(page - 1).findViewById<LinearLayout>(R.id.lytAll)
        MyAsynTaskNew({
            // portrait pages are 1600 wide, landscape pages 1600 high
            var bitmapWidth = 1600
            val bitmapHeight: Int
            // pageType 1 gives a 1600 × 2262 bitmap (1.414 × 1600 = 2262.4, truncated); any other
            // type gives 2262 × 1600.
            if (pageType == 1) bitmapHeight = (aspectRatio * 1600).toInt()
            else {
                bitmapWidth = (aspectRatio * 1600).toInt()
                bitmapHeight = 1600
            }
            // The scale maps the page's on-screen width onto the bitmap width, for example 1600 /
            // 800 px = 2.0.
            val scaleRatio = bitmapWidth.toFloat() / lytAll.getWidth()
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            canvas!!.scale(scaleRatio, scaleRatio)
            canvas!!.save()
        }, ExportPngPage(lytAll, this, page))
    }

    /**
     * Walks the view tree recursively and gives every TextView the selected invoice font (bold
     * when boldFont), converted digits and baseTextSize; the invoice title gets one third more,
     * for example 12 becomes 16. lytRoot must not be null because of the !!. It ends by
     * invalidating the current page's lytAll.
     */
    fun applyFontsAndSizes(lytRoot: ViewGroup?) {
        val typeface: Typeface = InvoiceFonts.getLastSelectedFont().typeface
        val childCount = lytRoot!!.getChildCount()
        for (i in 0 until childCount) {
            val child = lytRoot.getChildAt(i)
            if (child is ViewGroup) {
                applyFontsAndSizes(child)
            } else if (child is TextView) {
                if (boldFont) {
                    child.setTypeface(typeface, Typeface.BOLD)
                } else {
                    child.typeface = typeface
                }
                // Each call resets the text from its current string, so every TextView's content
                // is converted again on each call, and formatting carried by spans is replaced by
                // plain text.
                if (faNumbers) child.setText(AppUtils.toPersianDigits((child.text.toString())))
                else child.setText(AppUtils.normalizeNumberString((child.text.toString())))
                if (child === txtInvoiceTitle) child.textSize =
                    (baseTextSize + baseTextSize / 3).toFloat()
                else child.textSize = baseTextSize.toFloat()
            }
        }
        lytAll.invalidate()
    }

    /**
     * Writes a "page i from n" label into each page's txtPageNum, for example page 2 of 3; the
     * text is converted like other digits, optionally wrapped with AppUtils.wrapBold and parsed
     * with Html.fromHtml.
     */
    fun updatePageNumbers() {
        for (i in 0 until lytRoot.getChildCount()) {
            val page = lytRoot.getChildAt(i) as ViewGroup
            val txtPageNum = page.findViewById<TextView>(R.id.txtPageNum)
            var text =
                getString(R.string.page) + " " + (i + 1) + " " + getString(R.string.from) + " " + lytRoot.getChildCount()
            text = if (faNumbers) AppUtils.toPersianDigits(text)
            else AppUtils.normalizeNumberString(text)
            if (boldFont) text = AppUtils.wrapBold(text)
            txtPageNum.setTypeface(InvoiceFonts.getLastSelectedFont().typeface)
            txtPageNum.setText(Html.fromHtml(text))
        }
    }

    /**
     * Writes the date line and the final amount line: non-negative amounts use the payable label
     * and negative amounts use the buyer-request label with the absolute value. When
     * invoice_round_last_price is non-zero, the last digits are zeroed first.
     */
    fun showInvoiceTotals(totalSum: Double, dateDesc: String) {
        // The text is split on "-" and only the first two pieces are used; the shorter piece is
        // put first, so pieces of 11 and 5 characters are shown as the 5-character piece, " - ",
        // then the 11-character piece.
        if (dateDesc.contains("-")) {
            val split = dateDesc.split("-").toTypedArray()
            val updatedDateDesc =
                if (split[0].length > split[1].length) split[1] + " - " + split[0]
                else split[0] + " - " + split[1]
            txtDate.text = getString(R.string.date) + " : " + updatedDateDesc
        } else txtDate.text = getString(R.string.date) + " : " + dateDesc
        var totalSum = totalSum
        // on a purchase the amount is owed the other way
        if (buySellId > 0L && buyerPersonId == UserSession.SELF_PERSON_ID) {
            totalSum = -totalSum
        }
        val digits =
            SettingTable.getIntOr("invoice_round_last_price", 0)
        // A setting of 0 means no rounding; the amount is shown as formatted.
        if (digits == 0) {
            if (totalSum >= 0) {
                txtLastSum.setText(
                    getString(
                        R.string.payable_amount
                    ) + " : " + MoneyFormat.format2(totalSum) + " " + G.getCurrency()
                )
            } else if (totalSum < 0) {
                txtLastSum.setText(
                    getString(
                        R.string.buyer_request
                    ) + " : " + MoneyFormat.format2(abs(totalSum)) + " " + G.getCurrency()
                )
            }
        } else {
            // Commas are removed before rounding. With digits 3, "123456" becomes "123000". With
            // "123456.78" the loop zeroes "8" and "7" and then meets the point, which uses up one
            // of the three positions, giving "123456.00", and the part before the point leaves
            // "123456".
            var amountString = "" + MoneyFormat.format2(totalSum).replace(",", "")
            // Rounding happens only when the amount has more digits than the number to zero; with
            // digits 3, "850" is shown as it is.
            if (amountString.replace(".", "").length - digits > 0) {
                // zero the last digits to round the amount
                for (i in 0 until digits) {
                    val index = amountString.length - i - 1
                    val c = amountString.get(index).toString()
                    if ((c != ".")) amountString =
                        amountString.substring(0, index) + "0" + amountString.substring(index + 1)
                }
                if (amountString.contains(".")) amountString =
                    amountString.substringBefore(".")
                val amount: Double = AppUtils.parseDouble(amountString)
                if (amount >= 0) txtLastSum.setText(
                    getString(
                        R.string.payable_amount
                    ) + " : " + MoneyFormat.format2(amount) + " " + G.getCurrency()
                )
                else if (amount < 0) txtLastSum.setText(
                    getString(
                        R.string.buyer_request
                    ) + " : " + MoneyFormat.format2(abs(amount)) + " " + G.getCurrency()
                )
            } else if (totalSum >= 0) {
                txtLastSum.setText(
                    getString(
                        R.string.payable_amount
                    ) + " : " + MoneyFormat.format2(totalSum) + " " + G.getCurrency()
                )
            } else if (totalSum < 0) {
                txtLastSum.setText(
                    getString(
                        R.string.buyer_request
                    ) + " : " + MoneyFormat.format2(abs(totalSum)) + " " + G.getCurrency()
                )
            }
        }
    }

    /**
     * Picks the page layout by theme index; any other value sets no content view.
     */
    fun applyThemeLayout() {
        when (themeIndex) {
            0 -> setContentView(R.layout.activity_invoice_theme1)
            1 -> setContentView(R.layout.activity_invoice_theme2)
            2 -> setContentView(R.layout.activity_invoice_theme3)
        }
    }

    /**
     * With isEvenRow true the row gets defOdd (white unless altBackgroundColor is set), otherwise
     * defEven (lightColor unless backgroundColor is set). When tableStyle has a line width, all
     * twelve cells also get white text on dark backgrounds and black text on light ones.
     */
    fun styleRow(row: View, isEvenRow: Boolean) {
        val txtRow = row.findViewById<TextView>(R.id.txtRow)
        val txtName = row.findViewById<TextView>(R.id.txtName)
        val txtUnit = row.findViewById<TextView>(R.id.txtUnit)
        val txtCount = row.findViewById<TextView>(R.id.txtCount)
        val txtFee = row.findViewById<TextView>(R.id.txtFee)
        val txtTax = row.findViewById<TextView>(R.id.txtTax)
        val txtFeeCount = row.findViewById<TextView>(R.id.txtFeeCount)
        val txtAfterOff = row.findViewById<TextView>(R.id.txtAfterOff)
        val txtOff = row.findViewById<TextView>(R.id.txtOff)
        val txtSum = row.findViewById<TextView>(R.id.txtSum)
        val txtCode = row.findViewById<TextView>(R.id.txtCode)
        val txtInfo = row.findViewById<TextView>(R.id.txtInfo)
        val views = Arrays.asList(
            txtRow, txtName, txtUnit, txtCount, txtFee,
            txtAfterOff, txtFeeCount, txtTax, txtOff, txtSum, txtCode, txtInfo
        )
        var defEven = ContextCompat.getColor(this, R.color.lightColor)
        var defOdd = ContextCompat.getColor(this, R.color.white)
        if (tableStyle != null) {
            if (tableStyle!!.backgroundColor != 0) defEven = tableStyle!!.backgroundColor
        }
        if (tableStyle != null) {
            if (tableStyle!!.altBackgroundColor != 0) defOdd = tableStyle!!.altBackgroundColor
        }
        // The line width acts as the switch: only theme styles with a non-zero lineWidth (indexes
        // 1 and 2) get the contrast text colours.
        if (tableStyle != null) if (tableStyle!!.lineWidth != 0) {
            val bg = if (isEvenRow) defOdd else defEven
            row.setBackgroundColor(bg)
            val textColor = if (AppUtils.isDarkColor(bg)) {
                ContextCompat.getColor(this, R.color.white)
            } else {
                ContextCompat.getColor(this, R.color.textAlwaysBlack)
            }
            for (v in views) {
                v.setTextColor(textColor)
            }
            return
        }
        if (isEvenRow) row.setBackgroundColor(defOdd)
        else row.setBackgroundColor(defEven)
    }

    /**
     * Applies tableStyle's layout rules to a row that is already inside a TableLayout: it thins
     * out separator images, sets a top margin and sets a fixed row height when those values are
     * non-zero.
     */
    fun styleRowGroup(rowGroup: ViewGroup) {
        if (tableStyle != null) if (tableStyle!!.lineWidth != 0) {
            // show only the first of adjacent separator images, skipping hidden cells
            var previousWasImage = false
            val count = rowGroup.childCount
            for (i in 0 until count) {
                val v = rowGroup.getChildAt(i)
                // Hidden text cells are skipped without resetting the flag, so in Text, Image,
                // hidden Text, Image, Text the second image is hidden as a neighbour of the first.
                if (v is TextView && v.visibility == View.GONE) {
                    continue
                }
                if (v is ImageView) {
                    v.setVisibility(if (previousWasImage) View.GONE else View.VISIBLE)
                    previousWasImage = true
                } else previousWasImage = false
            }
        }
        if (tableStyle != null) if (tableStyle!!.topMargin != 0) {
            val margin = tableStyle!!.topMargin
            // The cast relies on the row having been added to a TableLayout, which gives it
            // TableLayout.LayoutParams; addInvoiceRow calls this only after addView.
            val lp = rowGroup.getLayoutParams() as TableLayout.LayoutParams
            lp.setMargins(0, margin, 0, 0)
            rowGroup.setLayoutParams(lp)
        }
        if (tableStyle != null) if (tableStyle!!.rowHeight != 0) {
            val lp = rowGroup.getLayoutParams() as TableLayout.LayoutParams
            lp.height = tableStyle!!.rowHeight
            rowGroup.setLayoutParams(lp)
        }
    }

    /**
     * Loads both party ids from the sale (buySellId is 0 in the other modes), overrides the buyer
     * for a pre-invoice, and fills both address blocks. When the buyer is this user, the buyer
     * block shows the shop's own settings and the seller block shows the seller person; otherwise
     * the roles are reversed. It also sets buyerName and sellerName.
     */
    fun loadPartyFields() {
        buyerPersonId = BuySellRepository.getPersonId(buySellId)
        sellerPersonId = BuySellRepository.getSellerId(buySellId)
        if (preInvoiceId > 0L) buyerPersonId = PreInvoiceTable.getPersonId(preInvoiceId)
        if (buyerPersonId == UserSession.SELF_PERSON_ID) {
            val lp = DbRecords.findPerson2(sellerPersonId)
            setFieldText(txtBuyerName, getString(R.string.name), SettingTable.getStringOr("seller_name", ""))
            setFieldText(txtBuyerPhone, getString(R.string.phone), SettingTable.getStringOr("seller_phone", ""))
            setFieldText(txtBuyerAddress, getString(R.string.address), SettingTable.getStringOr("seller_address", ""))
            setFieldText(
                txtBuyerPostalCode,
                getString(R.string.code_post),
                SettingTable.getStringOr("seller_postal_code", "")
            )
            setFieldText(
                txtBuyerCodeMelli,
                getString(R.string.code_meli),
                SettingTable.getStringOr("seller_code_melli", "")
            )
            setFieldText(
                txtBuyerCodeEghtesadi,
                getString(R.string.code_eghtesadi),
                SettingTable.getStringOr("seller_shomare_eghtesadi", "")
            )
            setFieldText(txtSellerName, getString(R.string.name), lp.name)
            setFieldText(txtSellerPhone, getString(R.string.phone), lp.phone)
            setFieldText(txtSellerAddress, getString(R.string.address), lp.address)
            setFieldText(txtSellerPostalCode, getString(R.string.code_post), lp.postalCode)
            setFieldText(txtSellerCodeEghtesadi, getString(R.string.code_meli), lp.nationalCode)
            setFieldText(txtSellerCodeMelli, getString(R.string.code_eghtesadi), lp.economicCode)
            sellerName = lp.name
            buyerName = SettingTable.getStringOr("seller_name", "")
        } else {
            val lp = DbRecords.findPerson2(buyerPersonId)
            setFieldText(txtBuyerName, getString(R.string.name), lp.name)
            setFieldText(txtBuyerPhone, getString(R.string.phone), lp.phone)
            setFieldText(txtBuyerAddress, getString(R.string.address), lp.address)
            setFieldText(txtBuyerPostalCode, getString(R.string.code_post), lp.postalCode)
            setFieldText(txtBuyerCodeMelli, getString(R.string.code_meli), lp.nationalCode)
            setFieldText(txtBuyerCodeEghtesadi, getString(R.string.code_eghtesadi), lp.economicCode)
            setFieldText(txtSellerName, getString(R.string.name), SettingTable.getStringOr("seller_name", ""))
            setFieldText(txtSellerPhone, getString(R.string.phone), SettingTable.getStringOr("seller_phone", ""))
            setFieldText(txtSellerAddress, getString(R.string.address), SettingTable.getStringOr("seller_address", ""))
            setFieldText(
                txtSellerPostalCode,
                getString(R.string.code_post),
                SettingTable.getStringOr("seller_postal_code", "")
            )
            setFieldText(
                txtSellerCodeEghtesadi,
                getString(R.string.code_meli),
                SettingTable.getStringOr("seller_code_melli", "")
            )
            setFieldText(
                txtSellerCodeMelli,
                getString(R.string.code_eghtesadi),
                SettingTable.getStringOr("seller_shomare_eghtesadi", "")
            )
            buyerName = lp.name
            sellerName = SettingTable.getStringOr("seller_name", "")
        }
    }

    /**
     * Writes "label : value" when value is non-empty; an empty value hides the view only when
     * fieldStyle.hideEmptyFields is set, otherwise the view keeps its layout text.
     */
    fun setFieldText(edt: TextView, desc: String, value: String) {
        if (value.length > 0) {
            edt.text = "$desc : $value"
        } else {
            if (fieldStyle!!.hideEmptyFields) {
                edt.visibility = View.GONE
            }
        }
    }

    /**
     * Loads the shop logo, the signature (an SVG rendered to a bitmap) and the stamp from their
     * stored paths. On a purchase the logo and stamp are cleared and the signature moves to the
     * buyer's slot. The showLogo/Sign/StampInvoice preferences set visibility last.
     */
    fun loadInvoiceImages() {
        val logoFile = File(G.getShopLogoPath())
        if (logoFile.exists()) {
            val bitmap = BitmapFactory.decodeFile(logoFile.absolutePath)
            imgLogo.setImageBitmap(bitmap)
            if (buySellId > 0L && buyerPersonId == UserSession.SELF_PERSON_ID) {
                imgLogo.setImageBitmap(null)
            }
        } else imgLogo.visibility = View.GONE
        val signFile = File(G.getSignPath())
        if (signFile.exists()) {
            try {
                val svg = FileInputStream(signFile).use { SVG.getFromInputStream(it) }
                // AndroidSVG reports -1 when it cannot determine the document width, and the
                // signature is then not drawn.
                if (svg.documentWidth != -1f) {
                    // The bitmap size is rounded up, so a 120.3 × 40.7 document gets a 121 × 41
                    // bitmap.
                    val width = Math.ceil(
                        svg.documentWidth
                            .toDouble()
                    ).toInt()
                    val height = Math.ceil(
                        svg.documentHeight
                            .toDouble()
                    ).toInt()
                    val bitmap = Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(0)
                    svg.renderToCanvas(canvas)
                    imgSign.setImageBitmap(bitmap)
                    // On a purchase the signature is drawn in the buyer's signature slot instead
                    // of the seller's.
                    if (buySellId > 0L && buyerPersonId == UserSession.SELF_PERSON_ID) {
                        imgSign.setImageBitmap(null)
                        imgSignBuyer.setImageBitmap(bitmap)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else imgSign.visibility = View.GONE
        val stampFile = File(G.getStampPath())
        if (stampFile.exists()) {
            val bitmap = BitmapFactory.decodeFile(stampFile.absolutePath)
            imgStamp.setImageBitmap(bitmap)
            // buyer
            if (buySellId > 0L && buyerPersonId == UserSession.SELF_PERSON_ID) {
                imgStamp.setImageBitmap(null)
            }
        } else imgStamp.visibility = View.GONE
        // These preference checks run last, so a true preference makes a view visible again even
        // if its file was missing above.
        val prefs = G.getPrefs()
        imgLogo.visibility =
            if (prefs.getBoolean("showLogoInvoice", true)) View.VISIBLE else View.GONE
        imgSign.visibility =
            if (prefs.getBoolean("showSignInvoice", true)) View.VISIBLE else View.GONE
        imgStamp.visibility =
            if (prefs.getBoolean("showStampInvoice", true)) View.VISIBLE else View.GONE
    }

    /**
     * Reverts to a single page and repopulates: it reloads images, keeps the first page's lytAll
     * and table, empties that table, removes all pages, moves the footer from whichever page holds
     * it back onto the first page, resets striping and reruns the populate method for the current
     * mode, which re-adds the header and restarts pagination.
     */
    fun rebuildInvoice() {
        loadInvoiceImages()
        // lytRoot's first child must be a LinearLayout that contains tableView.
        lytAll = lytRoot.getChildAt(0) as LinearLayout
        tableView = lytAll.findViewById(R.id.tableView)
        tableView.removeAllViews()
        lytRoot.removeAllViews()
        val lytFooterParent = lytFooter.getParent() as ViewGroup
        lytFooterParent.removeView(lytFooter)
        lytRoot.addView(lytAll)
        lytAll.addView(lytFooter)
        alternateRow = true
        if (buySellId > 0L) {
            populateSellRows()
        } else if (backBuySellId > 0L) {
            populateBackSellRows()
        } else if (preInvoiceId > 0L) {
            populatePreInvoiceRows()
        }
    }

    /**
     * Posts a check after the footer is laid out: if the distance from the current page's top to
     * the footer's bottom exceeds one page height, a new page is inflated, sized like the first
     * one, and the footer is moved onto it. Each pass ends by making the pages visible and
     * dismissing the progress dialog.
     */
    fun splitOverflowPage() {
        lytFooter.post(object : Runnable {
            override fun run() {
                LayoutUtils.forceLayout(
                    lytFooter
                )
                val bounds = AppUtils.getViewBounds(lytAll)
                val footerBounds = AppUtils.getViewBounds(lytFooter)
                // For example, with a width of 1000 the page height is 1414, so a footer bottom
                // 1500 px below the page top overflows.
                val heightDifference: Float = Math.abs(bounds.top - footerBounds.bottom)
                val pageHeight = if (narrowPage) viewWidth / aspectRatio
                else viewWidth * aspectRatio
                val height: Int = (pageHeight).toInt()
                if (heightDifference > height) {
                    // overflow found, create a new page
                    val newPage = layoutInflater.inflate(R.layout.new_a4_page, null) as ViewGroup
                    val newAll = newPage.findViewById<LinearLayout>(R.id.lytAll)
                    val newHead = newPage.findViewById<LinearLayout>(R.id.lytHead)
                    // Fonts are applied to the new page before it is attached, so its static texts
                    // match the existing pages.
                    applyFontsAndSizes(newPage)
                    // extract footer from old page
                    val parent = lytFooter.getParent() as ViewGroup
                    parent.removeView(lytFooter)
                    if (newAll.indexOfChild(lytFooter) == -1) {
                        newAll.addView(lytFooter)
                    }
                    lytRoot.addView(newPage)

                    lytFooter.invalidate()
                    newHead.getLayoutParams().width = viewWidth
                    val params = newAll.layoutParams as LinearLayout.LayoutParams
                    params.width = viewWidth
                    if (narrowPage) params.height =
                        (viewWidth.toDouble() / aspectRatio).toInt()
                    else params.height = (viewWidth.toDouble() * aspectRatio).toInt()
                    newAll.layoutParams = params
                }
                lytRoot.visibility = View.VISIBLE
                AppUtils.dismissSafely(mProgressDialog)
            }
        }
        )
    }

    /**
     * Finds the first row on the current table whose bottom, plus a 5 px margin, lies more than
     * one page height below the page top, and moves it and every later row to the last page. With
     * height 1414, a row bottom 1410 px down gives 1415 > 1414 and is moved. Page labels are
     * refreshed afterwards.
     */
    fun moveOverflowRows() {
        val pageHeight = if (narrowPage) viewWidth / aspectRatio
        else viewWidth * aspectRatio
        val height: Int = (pageHeight).toInt()
        for (i in 0 until tableView.getChildCount()) {
            // Page bounds are re-read for every row, since they are measured on screen.
            val bounds = AppUtils.getViewBounds(lytAll)
            val row = tableView.getChildAt(i)
            val rowBounds = AppUtils.getViewBounds(row)
            if ((rowBounds.bottom - bounds.top + 5) > (height)) {
                moveRowsToNewTable(tableView, i)
                break
            }
        }
        updatePageNumbers()
    }

    /**
     * Moves rows from offsetRowIndex onward in from to the table of the last page in lytRoot,
     * which is expected to be the page splitOverflowPage just added. That page is sized to page
     * proportions, and the footer is moved onto it. tableView and lytAll are switched to it, and
     * refreshPagination runs again, so splitting repeats until nothing overflows.
     */
    fun moveRowsToNewTable(`from`: TableLayout?, offsetRowIndex: Int) {
        val lastPage = lytRoot.getChildAt(lytRoot.getChildCount() - 1)
        val lastTableView = lastPage.findViewById<TableLayout>(R.id.tableView)
        val newAll = lastPage.findViewById<LinearLayout>(R.id.lytAll)
        val newHead = lastPage.findViewById<LinearLayout>(R.id.lytHead)
        val params = newAll.layoutParams as LinearLayout.LayoutParams
        params.width = viewWidth
        if (narrowPage) params.height =
            (viewWidth.toDouble() / aspectRatio).toInt()
        else params.height = (viewWidth.toDouble() * aspectRatio).toInt()
        newAll.layoutParams = params
        newHead.post(object : Runnable {
            override fun run() {
                newHead.getLayoutParams().width = viewWidth
            }
        })
        val row = from!!.getChildAt(offsetRowIndex)
        // If the first moved row is not the header (tagged "first_row"), a new header row is added
        // at the top of the new table; that call resets alternateRow, so the moved rows restart
        // their striping after it.
        if ("" + row.tag != "first_row") {
            addSpacerRow(lastTableView)
        }
        var i = offsetRowIndex
        // Removing a child shifts later rows down, so i-- followed by i++ keeps the same index for
        // the next row; if a child is already in the target table, i simply advances.
        while (i < from.getChildCount()) {
            val nextChild = from.getChildAt(i)
            if (nextChild is TableRow) {
                // re-apply style only to moved TableRows
                styleRow(nextChild, alternateRow)
            }
            alternateRow = !alternateRow
            if (lastTableView.indexOfChild(nextChild) == -1) {
                from.removeView(nextChild)
                lastTableView.addView(nextChild)
                i--
            }
            i++
        }
        // Fonts are reapplied across all pages because the new header and the moved rows may not
        // have them yet.
        applyFontsAndSizes(lytRoot)

        if (lytAll.indexOfChild(lytFooter) != -1) {
            lytAll.removeView(lytFooter)
        }
        // The footer goes onto the new page only if it is not there already.
        if (newAll.indexOfChild(lytFooter) == -1) {
            lytAll.removeView(lytFooter)
            newAll.addView(lytFooter)
            lytFooter.invalidate()
            lytFooter.layoutParams = lytFooter.layoutParams
        }
        // From here on the new page is the current page, so later checks measure it.
        tableView = lastTableView
        lytAll = newAll
        refreshPagination()
    }

    /**
     * Restyles all pages, queues the footer overflow check, then queues the row overflow check on
     * the last table row; both use View.post and this one is queued second. The table always holds
     * at least the header row, so getChildAt does not return null here.
     */
    fun refreshPagination() {
        applyFontsAndSizes(lytRoot)
        splitOverflowPage()
        tableView.getChildAt(tableView.getChildCount() - 1)
            .post(object : Runnable {
                override fun run() {
                    moveOverflowRows()
                }
            })
    }

    /**
     * Plain data for one table row: header true gives the column-title row, total true gives the
     * totals line, and wrapper is the table the row is added to. The amounts are already
     * multiplied by the quantity.
     */
    class InvoiceRow {
        lateinit var wrapper: TableLayout
        var header: Boolean = false
        var total: Boolean = false
        var count: Double = 0.0
        var fee: Double = 0.0
        var feeCount: Double = 0.0
        var afterOff: Double = 0.0
        var off: Double = 0.0
        var tax: Double = 0.0
        var sum: Double = 0.0
        var name: String = ""
        var unit: String = ""
        var code: String = ""
        var info: String = ""
    }

    /**
     * Inflates one row, shows or hides optional columns, fills either data or column titles, adds
     * it to rowStruct.wrapper and then styles it; styling has to follow addView because
     * styleRowGroup needs TableLayout parameters.
     */
    fun addInvoiceRow(rowStruct: InvoiceRow) {
        val row = this.getLayoutInflater().inflate(R.layout.invoice_single, null)
        val rowGroup = row as ViewGroup
        val txtRow = row.findViewById<TextView>(R.id.txtRow)
        val txtName = row.findViewById<TextView>(R.id.txtName)
        val txtUnit = row.findViewById<TextView>(R.id.txtUnit)
        val txtCount = row.findViewById<TextView>(R.id.txtCount)
        val txtFee = row.findViewById<TextView>(R.id.txtFee)
        val txtFeeCount = row.findViewById<TextView>(R.id.txtFeeCount)
        val txtAfterOff = row.findViewById<TextView>(R.id.txtAfterOff)
        val txtTax = row.findViewById<TextView>(R.id.txtTax)
        val txtOff = row.findViewById<TextView>(R.id.txtOff)
        val txtSum = row.findViewById<TextView>(R.id.txtSum)
        val txtInfo = row.findViewById<TextView>(R.id.txtInfo)
        val txtCode = row.findViewById<TextView>(R.id.txtCode)
        // The tax column is hidden whenever tax is off, and both discount columns are hidden only
        // when hideOff is on and no discount was found.
        if (!taxEnabled) {
            txtTax.setVisibility(View.GONE)
        }
        if (hideOff) {
            if (!hasDiscount) {
                txtOff.setVisibility(View.GONE)
            }
        }
        if (hideOff) {
            if (!hasDiscount) {
                txtAfterOff.setVisibility(View.GONE)
            }
        }

        if (showProductCode) {
            txtCode.setVisibility(View.VISIBLE)
        }
        if (showProductInfo) {
            txtInfo.setVisibility(View.VISIBLE)
        }
        // Under theme 0 a TextBanner is constructed on tableView for every row added.
        when (themeIndex) {
            0 -> TextBanner(
                activityRef,
                tableView, textColorArg = getColor3(R.color.finestBlack)
            )
        }
        if (!rowStruct.header) {
            txtRow.setText("" + rowNumber)
            txtName.setText(rowStruct.name)
            txtCode.setText(rowStruct.code)
            txtUnit.setText(rowStruct.unit)
            txtCount.setText(MoneyFormat.format2(rowStruct.count))
            txtFee.setText(MoneyFormat.format2(rowStruct.fee))
            txtTax.setText(MoneyFormat.format2(rowStruct.tax))
            txtOff.setText(MoneyFormat.format2(rowStruct.off))
            txtFeeCount.setText(
                MoneyFormat.format2(rowStruct.feeCount)
            )
            txtAfterOff.setText(
                MoneyFormat.format2(rowStruct.afterOff)
            )
            txtSum.setText(MoneyFormat.format2(rowStruct.sum))
            txtInfo.setText(rowStruct.info)

            // An empty unit shows "-" instead of a blank cell; totals rows then clear it again
            // below.
            if (rowStruct.unit.length < 1) txtUnit.append("-")
            if (rowStruct.total) {
                txtRow.setText("")
                txtName.setText(getString(R.string.all_sum))
                txtFee.setText("")
                txtFeeCount.setText("")
                txtAfterOff.setText("")
                txtUnit.setText("")
            }
            rowNumber++
        } else {
            // Header rows set alternateRow to false so the first data row after them starts with
            // the same stripe, and they are tagged "first_row" so moveRowsToNewTable can recognise
            // them.
            alternateRow = false
            rowGroup.tag = "first_row"
            txtRow.setText(getString(R.string.row))
            txtCode.setText(getString(R.string.product_code))
            txtName.setText(getString(R.string.product_or_service_name))
            txtUnit.setText(getString(R.string.unit))
            txtCount.setText(getString(R.string.numbers))
            txtFee.setText(
                Html.fromHtml(getString(R.string.fee) + "<br> (" + G.getCurrency() + ")")
            )
            txtFeeCount.setText(
                Html.fromHtml(getString(R.string.sum) + "<br> (" + G.getCurrency() + ")")
            )
            txtAfterOff.setText(
                Html.fromHtml(
                    getString(R.string.sum_after_off).replace("\n", "<br>") + "<br> (" + G.getCurrency() + ")"
                )
            )
            txtTax.setText(
                Html.fromHtml(getString(R.string.tax2) + "<br> (" + G.getCurrency() + ")")
            )
            txtOff.setText(
                Html.fromHtml(getString(R.string.off) + "<br> (" + G.getCurrency() + ")")
            )
            txtSum.setText(
                Html.fromHtml(
                    getString(R.string.sum_after_off_tax).replace("\n", "<br>") + "<br> (" + G.getCurrency() + ")"
                )
            )
            txtInfo.setText(getString(R.string.info))
            // Without tax, the last column is labelled as a plain row sum instead of a sum after
            // discount and tax.
            if (!taxEnabled) {
                txtSum.setText(
                    Html.fromHtml(getString(R.string.row_sum) + "<br> (" + G.getCurrency() + ")")
                )
            }
            // Spacer rows carry an empty info, so this hides txtInvoicInfo; the populate methods
            // set the note after their rows are added, so their setting wins.
            if (rowStruct.info.length > 1) {
                txtInvoicInfo.setVisibility(View.VISIBLE)
                txtInvoicInfo.setText(rowStruct.info)
            } else txtInvoicInfo.setVisibility(View.GONE)

            // add color to the head of table
            if (rowStyle != null) {
                if (rowStyle!!.backgroundColor != 0) {
                    if (rowStyle!!.lineWidth == 0) {
                        rowGroup.setBackgroundColor(rowStyle!!.backgroundColor)
                    } else {
                        rowGroup.setBackgroundColor(rowStyle!!.backgroundColor)
                    }
                } else {
                    rowGroup.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColor))
                }
                if (rowStyle!!.textColor != 0) {
                    val textColor = rowStyle!!.textColor
                    txtRow.setTextColor(textColor)
                    txtName.setTextColor(textColor)
                    txtUnit.setTextColor(textColor)
                    txtCount.setTextColor(textColor)
                    txtFee.setTextColor(textColor)
                    txtTax.setTextColor(textColor)
                    txtOff.setTextColor(textColor)
                    txtSum.setTextColor(textColor)
                    txtCode.setTextColor(textColor)
                    txtInfo.setTextColor(textColor)
                }
            }
        }
        val `to` = rowStruct.wrapper
        `to`.addView(rowGroup)
        styleRowGroup(rowGroup)
        styleRow(rowGroup, alternateRow)
        alternateRow = !alternateRow
    }

    /**
     * The first call comes before the delayed populate runs, so it styles only the static page
     * texts.
     */
    protected override fun onResume() {
        super.onResume()
        applyFontsAndSizes(lytRoot)
    }

    /**
     * Opens the given PNG uri with any app that views images; a null uri does nothing, and
     * failures show a toast instead of throwing.
     */
    fun openImageInViewer(uri: Uri?) {
        if (uri == null) return
        try {
            val intent = Intent()
            intent.setAction(Intent.ACTION_VIEW)
            intent.setType("image/png")
            intent.setDataAndType(uri, "image/png")

            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppUtils.showStringResToast(R.string.no_application_to_show_image)
        } catch (e: Exception) {
            AppUtils.showStringResToast(R.string.error_view_image)
        }
    }

    /**
     * Lists every exported page from pngUris with a thumbnail loaded by Glide, tap to open and a
     * share button, followed by one entry that shares all pages at once.
     */
    fun showSavedPagesDialog() {
        val inflater = getLayoutInflater()

        val dialogBuilder = Dialog(this)
        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBuilder.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogBuilder.window!!.getAttributes().windowAnimations =
            R.style.DialogStyle // Apply animations
        val dialogView = inflater.inflate(R.layout.popup, null)
        dialogBuilder.setContentView(dialogView)
        dialogBuilder.setCanceledOnTouchOutside(true)
        if (!this.isFinishing()) {
            dialogBuilder.show()
        }
        val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = dialogView.findViewById<TextView>(R.id.txtDesc)
        dialogView.findViewById<View>(R.id.cardNo).setVisibility(View.GONE)
        val lytAll = dialogView.findViewById<LinearLayout>(R.id.lytAll)
        dialogView.findViewById<View>(R.id.lytSellect).setVisibility(View.GONE)
        txtTitle.setText(getString(R.string.save_files_sucsesful))
        txtDesc.setText(getString(R.string.png_files_save_galley_and_click_open))
        // i is the zero-based index into pngUris, shown as page i + 1.
        for ((i, uri) in pngUris!!.withIndex()) {
            val eachUris = getLayoutInflater().inflate(R.layout.png_list_single, null)
            val txt = eachUris.findViewById<TextView>(R.id.txt)
            val txtShare = eachUris.findViewById<TextView>(R.id.txtShare)
            val img = eachUris.findViewById<ImageView>(R.id.img)
            txt.setText(getString(R.string.page) + " " + (i + 1) + " " + getString(R.string.factor))
            eachUris.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    openImageInViewer(uri)
                }
            })
            txtShare.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    AppUtils.shareImage(this@ActivityInvoiceA4, uri)
                }
            })
            Glide.with(G.getAppContext())
                .load(uri)
                .into(img)
            lytAll.addView(eachUris)
        }

        val all = getLayoutInflater().inflate(R.layout.png_list_single, null)
        val txt = all.findViewById<TextView>(R.id.txt)
        val txtShare = all.findViewById<TextView>(R.id.txtShare)
        val img = all.findViewById<ImageView>(R.id.img)
        txtShare.setVisibility(View.GONE)
        img.setVisibility(View.GONE)
        txt.setText(getString(R.string.share_all_invoice_pages))
        txt.setTextColor(ContextCompat.getColor(this, R.color.colorAttention))
        // Set Click Listener
        all.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {

                    val share = Intent()
                    share.setAction(Intent.ACTION_SEND_MULTIPLE)
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.factor))
                    share.setType("image/png")

                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pngUris)

                    startActivity(share)
                } catch (e: Exception) {
                    AppUtils.showMessage(getString(R.string.no_application_found))
                }
            }
        })
        lytAll.addView(all)
        AppUtils.applyFontsToViews(dialogView as ViewGroup)
    }

    /**
     * Builds the print options dialog: switches for logo, signature, stamp, bold font and
     * converted digits, a hidden font spinner, a text size field and a save button. Each switch
     * persists its value and rebuilds the invoice.
     */
    fun showPrintPopup() {
        //inflate the layout of popup window
        val popup = this.getLayoutInflater().inflate(R.layout.popup_empty, null)
        val alertDialog: Dialog = PopUps.createDialog(this.activityRef, popup)
        if (!this.isFinishing()) {
            alertDialog.show()
        }
        //text for button
        val fab = popup.findViewById<TextView>(R.id.txtFab)
        fab.setText(getString(R.string.ic_printer))

        val txtTitle = popup.findViewById<TextView>(R.id.txtTitle)
        txtTitle.setVisibility(View.GONE)

        val txtDesc = popup.findViewById<TextView>(R.id.txtDesc)
        txtDesc.setVisibility(View.GONE)

        val lytAll = popup.findViewById<LinearLayout>(R.id.lytAll)
        lytAll.setGravity(Gravity.CENTER)
        val logoSwitch: CompoundButton = ViewFactory.createCheckBox(
            this.activityRef, lytAll,
            getString(R.string.show_logo_invoice),
            color = getColor3(R.color.white),
        )
        val signSwitch: CompoundButton = ViewFactory.createCheckBox(
            this.activityRef, lytAll,
            getString(R.string.show_signature),
            color = getColor3(R.color.white),
        )
        val stampSwitch: CompoundButton = ViewFactory.createCheckBox(
            this.activityRef, lytAll,
            getString(R.string.show_stamp),
            color = getColor3(R.color.white),
        )
        val boldSwitch: CompoundButton = ViewFactory.createCheckBox(
            this.activityRef,
            lytAll,
            getString(R.string.bold_font),
            color = getColor3(R.color.white),
        )
        val faSwitch: CompoundButton = ViewFactory.createCheckBox(
            this.activityRef,
            lytAll, getString(R.string.fa_numbers),
            color = getColor3(R.color.white),
        )

        // Load saved states
        val prefs = G.getPrefs()
        // All three image switches default to checked, matching the defaults loadInvoiceImages
        // uses.
        logoSwitch.setChecked(prefs.getBoolean("showLogoInvoice", true))
        signSwitch.setChecked(prefs.getBoolean("showSignInvoice", true))
        stampSwitch.setChecked(prefs.getBoolean("showStampInvoice", true))

        // Save when the values change
        logoSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    G.getPrefs()
                        .edit()
                        .putBoolean("showLogoInvoice", isChecked)
                        .apply()
                    // rebuildInvoice calls loadInvoiceImages itself as well, so the images are
                    // loaded twice per toggle.
                    loadInvoiceImages()
                    rebuildInvoice()
                }
            })
        signSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    G.getPrefs()
                        .edit()
                        .putBoolean("showSignInvoice", isChecked)
                        .apply()
                    loadInvoiceImages()
                    rebuildInvoice()
                }
            })

        stampSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    G.getPrefs()
                        .edit()
                        .putBoolean("showStampInvoice", isChecked)
                        .apply()
                    loadInvoiceImages()
                    rebuildInvoice()
                }
            })

        // Each switch gets its initial state before its listener is attached, so setting it does
        // not trigger a rebuild.
        faSwitch.setChecked(faNumbers)
        faSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                    faNumbers = isChecked
                    SettingTable.putBoolean("isFaNum", isChecked)
                    applyFontsAndSizes(lytRoot)
                    rebuildInvoice()
                }
            })
        boldSwitch.setChecked(boldFont)
        boldSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                    boldFont = isChecked
                    SettingTable.putBoolean("isSetBold", isChecked)
                    applyFontsAndSizes(lytRoot)
                    rebuildInvoice()
                }
            })

        //fonts
        val spinner2 = MySpinner(
            this.activityRef, lytAll, hintDescText = getString(R.string.font),
            selectWork = { position: Int ->
                InvoiceFonts.setLastSelectedFont(position)
                applyFontsAndSizes(lytRoot)
                rebuildInvoice()
            }
        )
        // The spinner is built and filled, but hidden from the dialog.
        spinner2.visibility = View.GONE
        for (font in InvoiceFonts.getFontsList()) {
            spinner2.addItem(InvoiceFonts.getFontsList().indexOf(font), font.name)
        }
        spinner2.setItemToShow(InvoiceFonts.getFontsList().indexOf(InvoiceFonts.getLastSelectedFont()))

        //pen size
        val edtSize = MyEditText(
            this.activityRef,
            lytAll,
            hintDescText = getString(R.string.pen_size),
            inputType = MyEditText.getDefaultInputType()
        )
        val scaleFactor = resources.displayMetrics.scaledDensity
        // textSize is in pixels, so dividing by scaledDensity gives sp; for example 24 px at
        // density 2 shows 12.
        val currentSize = txtBuyerName.textSize / scaleFactor
        edtSize.setText(MoneyFormat.format2(currentSize))
        // Typing a size from 2 to 30 redraws the pages with it; Save stores it for this page type.
        edtSize.addTextChangedCallback(FontSizeUpdate(edtSize, this))

        //save
        ActionButton(
            this.activityRef,
            lytAll,
            mString = getString(R.string.save),
            click = FontSizeApply(edtSize, this, alertDialog))
        AppUtils.applyFontsToViews((popup as ViewGroup))
    }

    /**
     * Only stores the new size; it takes effect at the next applyFontsAndSizes call.
     */
    fun updateBaseTextSize(size: Double) {
        baseTextSize = size
    }

    /**
     * Adds a column-title row to the given table; every table page starts with one.
     */
    fun addSpacerRow(spaceTable: TableLayout) {
        val spacerRow = InvoiceRow()
        spacerRow.header = true
        spacerRow.wrapper = spaceTable
        addInvoiceRow(spacerRow)
    }

    /**
     * Sets the row, table and field styles and the header colours for the current theme, and
     * recolours theme-specific views. Under themes 1 and 2, header text is black when the bar
     * colour is light and white otherwise.
     */
    fun applyThemeColors() {
        val themes = InvoiceThemes.getThemes()
        when (themeIndex) {
            0 -> {
                val gray = ContextCompat.getColor(this, R.color.lightColor)
                val headText = ContextCompat.getColor(this, R.color.textAlwaysBlack)
                rowStyle = InvoiceStyle(gray, headText, 0)

                // Every handled theme hides empty party fields.
                fieldStyle = InvoiceStyle()
                fieldStyle!!.hideEmptyFields = true
            }
            1 -> {
                val theme = themes.get(1)
                barColor = theme.color1
                secondaryColor = theme.color2
                var headText = ContextCompat.getColor(this, R.color.white)
                val pixelsLine: Int = resources.getDimension(R.dimen._2sdp).toInt()

                if (!AppUtils.isDarkColor(barColor)) {
                    headText = ContextCompat.getColor(this, R.color.textAlwaysBlack)
                }
                rowStyle = InvoiceStyle(barColor, headText, pixelsLine)

                val lineColor = ContextCompat.getColor(this, R.color.finestGray)
                // The table background falls back to finestGray when the theme's second colour is
                // 0, while altBackgroundColor below takes that colour without a fallback.
                val rawSecondary: Int = secondaryColor
                val secondaryResolved =
                    if (rawSecondary != 0) rawSecondary else lineColor

                val barSecondary: Int = theme.color2
                val barThird: Int = theme.color1

                tableStyle = InvoiceStyle()
                tableStyle!!.backgroundColor = secondaryResolved
                tableStyle!!.altBackgroundColor = barSecondary
                tableStyle!!.borderColor = barThird
                tableStyle!!.lineWidth = pixelsLine

                // These ids are looked up only for theme index 1, whose layout is
                // activity_invoice_theme2.
                findViewById<View>(R.id.txtBar).setBackgroundColor(barColor)
                findViewById<View>(R.id.txtBar2).setBackgroundColor(barColor)
                findViewById<View>(R.id.txtBar3).setBackgroundColor(barColor)
                findViewById<TextView>(R.id.txtCustomerTitle).setTextColor(barColor)
                findViewById<TextView>(R.id.txtSellerTitle).setTextColor(barColor)
                findViewById<View>(R.id.lytTop).setBackgroundColor(barColor)
                (txtLastSum).setBackgroundColor(barColor)
                (txtInvoiceTitle).setTextColor(headText)
                (txtDate).setTextColor(headText)
                (txtInvoiceNumber).setTextColor(headText)
                (txtLastSum).setTextColor(headText)
                fieldStyle = InvoiceStyle()
                fieldStyle!!.hideEmptyFields = true
            }
            2 -> {
                val theme = themes.get(2)
                barColor = theme.color1
                secondaryColor = theme.color2
                var headText = ContextCompat.getColor(this, R.color.white)
                val pixelsLine = resources.getDimension(R.dimen._1sdp).toInt()

                if (!AppUtils.isDarkColor(barColor)) {
                    headText = ContextCompat.getColor(this, R.color.textAlwaysBlack)
                }
                rowStyle = InvoiceStyle(barColor, headText, 0)

                val rowColor1 = ContextCompat.getColor(this, R.color.textAlwaysBlack)
                tableStyle = InvoiceStyle()
                // Both stripe colours are the same, so rows under theme index 2 are not striped.
                tableStyle!!.backgroundColor = secondaryColor
                tableStyle!!.altBackgroundColor = secondaryColor
                tableStyle!!.topMargin = resources.getDimension(R.dimen._1sdp).toInt()
                tableStyle!!.borderColor = rowColor1
                tableStyle!!.lineWidth = pixelsLine
                findViewById<View>(R.id.txtBar1).setBackgroundColor(barColor)
                findViewById<View>(R.id.txtBar2).setBackgroundColor(barColor)
                findViewById<View>(R.id.txtBar3).setBackgroundColor(barColor)
                findViewById<DiagonalLayout>(R.id.diagonalLayout).setBackgroundColor(barColor)
                (txtLastSum).setBackgroundColor(barColor)
                (txtInvoiceTitle).setTextColor(headText)
                (txtDate).setTextColor(rowColor1)
                (txtInvoiceNumber).setTextColor(rowColor1)
                (txtLastSum).setTextColor(headText)
                fieldStyle = InvoiceStyle()
                fieldStyle!!.hideEmptyFields = true
            }
        }
    }

    /**
     * Writes a bitmap as a PNG into the Pictures/SuperMarket folder through MediaStore and returns
     * the new item's uri. From Android Q a relative path is given; earlier versions get an
     * absolute path and the folder is created first. A null insert result, stream or bitmap ends
     * in an exception because of the !! operators. PNG is lossless, so the quality value 100 has
     * no effect.
     */
    companion object {
        /**
         * Saves a bitmap as a PNG into the public Pictures folder through MediaStore.
         *
         * @return Uri of the saved image
         */
        fun saveBitmapToGallery(
            activity: Activity,
            bitmap: Bitmap?,
            fileName: String
        ): Uri {
            val contentValues = ContentValues()

            // Required metadata
            contentValues.put(
                MediaStore.Images.Media.DISPLAY_NAME,
                fileName
            )
            contentValues.put(
                MediaStore.Images.Media.MIME_TYPE,
                "image/png"
            )
            contentValues.put(
                MediaStore.Images.Media.DATE_TAKEN,
                System.currentTimeMillis()
            )

            // RELATIVE_PATH exists only from Android Q; older versions need the DATA column with
            // the full file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "SuperMarket"
                )
            } else {
                // For Android 9 and below, build absolute destination path manually
                val newFile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    ("SuperMarket") + File.separator + fileName
                )

                // Ensure directory exists
                newFile.getParentFile()!!.mkdirs()

                contentValues.put(MediaStore.Images.Media.DATA, newFile.absolutePath)
            }

            // The item is inserted first and then its stream is opened for writing the image
            // bytes.
            val uri: Uri? = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
            )

            val resolver = activity.getContentResolver()

            val stream: OutputStream? = resolver.openOutputStream(uri!!)

            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream!!)
            stream.close()
            return uri
        }
    }
}
