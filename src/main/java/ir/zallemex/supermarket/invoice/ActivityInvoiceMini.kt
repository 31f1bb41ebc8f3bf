/*
 * Builds a narrow receipt-style invoice for one buy/sell record and lets the user restyle it, save
 * it as a PNG or print it over Bluetooth. onCreate reads the stored style preferences and binds
 * the views, then fillInvoice reads the in_out rows for the record, adds a header row, one row per
 * item and a total row to the table, and fills the footer texts. applyTextStyle then walks the
 * whole layout to set font, boldness, digit style and size, and runs again whenever a popup option
 * changes. Printing starts a device list for a result; onActivityResult receives the chosen
 * address, and printOverBluetooth captures the layout, scales it to the stored paper width and
 * writes the converted bytes to an RFCOMM socket on a background thread.
 */
package ir.zallemex.supermarket.invoice

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import com.bumptech.glide.Glide

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb as InvoiceCost
import ir.zallemex.supermarket.product.product.service.ServiceTable as ServiceItem
import ir.zallemex.supermarket.product.product.sku.SkuManager as Sku

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlin.math.abs

import tools.DB.DbRecords
import tools.PopUps
import tools.MoneyFormat
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MySpinner
import tools.custom_views.ViewFactory
import tools.custom_views.addHelpButton
import tools.custom_views.ActionButton
import tools.custom_views.TextBanner
import tools.AppUtils as UiUtils
import tools.thermal_printer.BtDeviceList
import tools.CursorHelper
import tools.SettingTable as AppPreferences

import ir.zallemex.supermarket.invoice.utils.InvoiceFonts
import ir.zallemex.supermarket.invoice.utils.BitmapPrinter
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings as InvoiceTextSizes

import printer.PrinterManager as ThermalPrinter

/**
 * Shared row state (rowIndex, hasOff, hideOff) is read by addHeaderRow and addInvoiceRow, so those
 * must run only from fillInvoice after hasOff has been scanned.
 */
class ActivityInvoiceMini : ActivityRoot() {

    /**
     * Comes from the "buy_sell_id" intent extra and defaults to 0. Every repository call and both
     * in_out queries in fillInvoice are keyed on it.
     */
    private var buySellId: Long = 0
    lateinit var tableView: TableLayout
    lateinit var txtInvoiceTitle: TextView
    lateinit var txtInvoiceInfo: TextView
    lateinit var txtBuyerName: TextView
    lateinit var txtDate: TextView
    lateinit var txtInvoiceNumber: TextView
    lateinit var txtPay: TextView
    lateinit var txtOff: TextView
    lateinit var txtLastSum: TextView
    lateinit var txtPreviousDebt: TextView
    lateinit var lytHead: LinearLayout
    lateinit var lytFooter: LinearLayout
    lateinit var imgLogo: ImageView
    lateinit var lytAll: LinearLayout
    lateinit var printer: ThermalPrinter
    private var dialog: Dialog? = null
    private var canvas: Canvas? = null

    /**
     * Target width in pixels of the printed bitmap. captureView reloads it from preferences before
     * each capture, so a width typed in the popup takes effect on the next print.
     */
    private var paperWidth = 0

    private var personId: Long = 0

    /**
     * applyTextStyle reloads boldText, faNumbers and textSize from preferences on every call, so
     * the stored values win over any value set only in memory.
     */
    private var boldText = false

    private var faNumbers = false

    var textSize = 0F

    /**
     * When true, the footer shows the person's debt and the payable line uses that debt instead of
     * this invoice's remainder.
     */
    private var showPreviousDebt = false

    /**
     * Read from the record in fillInvoice; tax is only added to a row when this is true and the
     * row's tax percent is positive.
     */
    private var taxEnabled = false

    /**
     * Set true in fillInvoice when any row has a positive off or off_percent. It is only scanned
     * when hideOff is on, and nothing sets it back to false.
     */
    private var hasOff = false

    /**
     * With hideOff on and no discounted row, the off column is removed from the header and from
     * every item row.
     */
    private var hideOff = false

    /**
     * fillInvoice must run before applyTextStyle, so that the styling also reaches the rows and
     * footer texts that fillInvoice creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_mini)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        setTitleText(getString(R.string.review_resid))

        showPreviousDebt = AppPreferences.getBooleanOr("show_previos_debt", false)

        hideOff = AppPreferences.getBooleanOr("hide_off", false)

        lytAll = findViewById(R.id.lytAll)
        txtInvoiceTitle = findViewById<TextView>(R.id.txtInvoiceTitle)
        txtInvoiceInfo = findViewById<TextView>(R.id.txtInvoiceInfo)
        tableView = findViewById(R.id.tableView)
        txtBuyerName = findViewById<TextView>(R.id.txtBuyerName)
        txtDate = findViewById<TextView>(R.id.txtDate)
        txtInvoiceNumber = findViewById<TextView>(R.id.txtInvoiceID)
        txtLastSum = findViewById<TextView>(R.id.txtLastSum)
        txtPay = findViewById<TextView>(R.id.txtPay)
        txtOff = findViewById<TextView>(R.id.txtOff)
        lytHead = findViewById<LinearLayout>(R.id.lytHead)
        lytFooter = findViewById<LinearLayout>(R.id.lytFooter)
        txtPreviousDebt = findViewById(R.id.txtPreviousDebt)
        imgLogo = findViewById(R.id.imgLogo)

        lytAll.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // Default width is 370 when nothing is stored.
        paperWidth = AppPreferences.getIntOr("mini_invoice_paper_width", 370)
        // The logo is loaded even when it will be hidden, so toggling the checkbox later only
        // changes visibility and needs no reload.
        Glide.with(activityRef).load(File(G.shopLogoPath)).into(imgLogo)
        if (AppPreferences.getBoolean("mini_invoice_show_logo") && File(G.shopLogoPath).exists()) {
            imgLogo.visibility = View.VISIBLE
        } else {
            imgLogo.visibility = View.GONE
        }

        // printHandler is a property initialised at construction, so it already exists when this
        // line runs even though it is declared further down.
        printer = ThermalPrinter(0, this, printHandler, null)

        findViewById<View>(R.id.lytMore).setOnClickListener { onMoreClick(it) }
        findViewById<View>(R.id.lytSavePng).setOnClickListener { onSavePngClick(it) }
        findViewById<View>(R.id.lytPrint).setOnClickListener { onPrintClick(it) }
        textSize = AppPreferences.getFloatOr("mini_invoice_text_size", UiUtils.getDimensionDp(R.dimen._10sdp))
        boldText = AppPreferences.getBoolean("mini_invice_bold")
        faNumbers = AppPreferences.getBoolean("mini_invice_fa_num")

        fillInvoice()

        applyTextStyle(lytAll)
    }

    /**
     * Styling is reapplied on every resume so preference changes made while away are picked up.
     */
    override fun onResume() {
        super.onResume()
        applyTextStyle(lytAll)
    }

    private fun onMoreClick(view: View) {
        showMorePopup()
    }

    private fun onSavePngClick(view: View) {
        saveAsPng()
    }

    /**
     * The request code 1000 must match the check in onActivityResult, which starts the actual
     * print.
     */
    private fun onPrintClick(view: View) {
        if (Build.VERSION.SDK_INT >= 18) {
            startActivityForResult(
                Intent(this, BtDeviceList::class.java),
                1000
            ) // 1000 = request code
        } else {
            UiUtils.showToast(R.string.your_android_verion_not_suport_this_feature)
        }
    }

    private fun onPaperSizeHelpClick(view: View) {
        PopUps.showPopUpWithDefaults(
            this,
            getString(R.string.paper_width),
            getString(R.string.mini_invoice_paper_size_desc)
        )
    }

    /**
     * Saves the choice and changes only the logo's visibility; it does not reload the image.
     */
    private fun onShowLogoChanged(button: CompoundButton, isChecked: Boolean) {
        AppPreferences.putBoolean(
            "mini_invoice_show_logo",
            isChecked
        )
        if (isChecked) {
            imgLogo.visibility = View.VISIBLE
        } else {
            imgLogo.visibility = View.GONE
        }
    }

    /**
     * The preference is written before applyTextStyle because that method rereads the flag from
     * preferences; reversing the order would apply the old value.
     */
    private fun onFaNumbersChanged(button: CompoundButton, isChecked: Boolean) {
        faNumbers = isChecked
        AppPreferences.putBoolean(
            "mini_invice_fa_num",
            faNumbers
        )
        applyTextStyle(lytAll)
    }

    /**
     * Same order rule as onFaNumbersChanged: store first, then restyle.
     */
    private fun onBoldChanged(button: CompoundButton, isChecked: Boolean) {
        boldText = isChecked
        AppPreferences.putBoolean(
            "mini_invice_bold",
            boldText
        )
        applyTextStyle(lytAll)
    }

    /**
     * A null uri means nothing was saved, so no viewer is opened. Otherwise the viewer starts
     * after 500 ms through a Handler on the current thread.
     */
    private fun openPngWithDelay(uri: Uri?) {
        if (uri == null) return

        Log.i("wqefrdqf3f3", "uri = ${uri}")

        Handler().postDelayed({
            launchImageViewer(uri)
        }, 500)
    }

    /**
     * ActivityNotFoundException is caught first, so a missing image viewer gets its own message
     * and any other failure gets the generic one.
     */
    private fun launchImageViewer(uri: Uri) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.type = "image/png"
            // setDataAndType sets both at once; setting data or type on their own clears the
            // other, so this line is the one that counts.
            intent.setDataAndType(uri, "image/png")

            startActivity(intent)

        } catch (e: ActivityNotFoundException) {
            UiUtils.showToast(R.string.no_application_to_show_image)

        } catch (e: Exception) {
            UiUtils.showToast(R.string.error_view_image)
        }
    }

    /**
     * Recurses through every nested ViewGroup and restyles each TextView it finds. A null argument
     * throws on the first line of the loop.
     */
    fun applyTextStyle(viewGroup: ViewGroup?) {
        val fontFaceName = InvoiceFonts.getMiniInvoiceLastFont().typeface
        boldText = AppPreferences.getBooleanOr("mini_invice_bold", false)
        faNumbers = AppPreferences.getBooleanOr("mini_invice_fa_num", false)
        textSize = AppPreferences.getFloatOr("mini_invoice_text_size", UiUtils.getDimensionDp(R.dimen._10sdp))

        for (i in 0 until viewGroup!!.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                // If the child is a ViewGroup, apply the style recursively
                applyTextStyle(child)
            } else if (child is TextView) {
                if (boldText) {
                    child.setTypeface(fontFaceName, Typeface.BOLD)
                } else {
                    child.typeface = fontFaceName
                }
                // The text is converted in place, so each call rewrites the digits of every
                // TextView, including texts that fillInvoice already formatted.
                if (faNumbers) {
                    child.text = UiUtils.toPersianDigits(child.text.toString())
                } else {
                    child.text = UiUtils.normalizeNumberString(child.text.toString())
                }
                // The title is sized 1.2 times the base, e.g. base 10 gives 12.
                if (child == txtInvoiceTitle)
                    child.textSize = (textSize * 1.2).toFloat()
                else
                    child.textSize = textSize
            }
        }
        lytAll.invalidate()
    }

    /**
     * Builds a dialog from a blank popup layout and adds controls for logo, bold, Persian digits,
     * font, text size and paper width. Each control writes its preference and restyles right away.
     */
    fun showMorePopup() {

        val view: View = layoutInflater.inflate(R.layout.popup_empty, null)
        val dialog = PopUps.createDialog(activityRef, view)
        // The dialog is only shown while the activity is not finishing; the controls are still
        // built either way.
        if (!isFinishing) dialog.show()

        val txtFab = view.findViewById<TextView>(R.id.txtFab)
        txtFab.text = getString(R.string.ic_invoice)
        val txtTitle = view.findViewById<View>(R.id.txtTitle)
        txtTitle.visibility = View.GONE
        val txtDesc = view.findViewById<View>(R.id.txtDesc)
        txtDesc.visibility = View.GONE
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        lytAll.gravity = Gravity.CENTER

        val chkShowLogo = ViewFactory.createCheckBox(
            activity = activityRef,
            wraper = lytAll,
            text = getString(R.string.show_logo_invoice),
            color = getColor3(R.color.white),
        )
        val chkBold = ViewFactory.createCheckBox(
            activity = activityRef,
            wraper = lytAll,
            text = getString(R.string.bold_font),
            color = getColor3(R.color.white),
        )
        val chkFaNum = ViewFactory.createCheckBox(
            activity = activityRef,
            wraper = lytAll,
            text = getString(R.string.fa_numbers),
            color = getColor3(R.color.white),
        )

        // Initial checkbox states are set before the listeners are attached, so setting them does
        // not fire the change handlers.
        chkShowLogo.isChecked = AppPreferences.getBooleanOr("mini_invoice_show_logo", false)
        chkShowLogo.setOnCheckedChangeListener { button, isChecked -> onShowLogoChanged(button, isChecked) }

        chkFaNum.isChecked = faNumbers
        chkFaNum.setOnCheckedChangeListener { button, isChecked -> onFaNumbersChanged(button, isChecked) }

        chkBold.isChecked = boldText
        chkBold.setOnCheckedChangeListener { button, isChecked -> onBoldChanged(button, isChecked) }

        val cmbFont = MySpinner(
            mContext = activityRef,
            layout = lytAll,
            hintDescText = getString(R.string.font),
            selectWork = { index ->
                InvoiceFonts.setMiniInvoiceLastFont(index)
                applyTextStyle(this@ActivityInvoiceMini.lytAll)
            }
        )
        // The font spinner is filled and preselected with the stored font but kept hidden.
        cmbFont.visibility = View.GONE
        for (font in InvoiceFonts.getFontsList()) {
            cmbFont.addItem(InvoiceFonts.getFontsList().indexOf(font), font.name)
        }
        cmbFont.setItemToShow(InvoiceFonts.getFontsList().indexOf(InvoiceFonts.getMiniInvoiceLastFont()))

        val txtFontSize = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.pen_size), inputType = MyEditText.typePlain)

        // textSize is in pixels, so dividing by the scaled density gives sp, e.g. 30 px at density
        // 3.0 shows 10.
        val scaleDensity = resources.displayMetrics.scaledDensity
        val lastTextSize: Float = txtDate.textSize / scaleDensity

        txtFontSize.setText(MoneyFormat.format(lastTextSize))
        // Runs on each edit; a value outside 2 to 30 shows a toast and is neither stored nor
        // applied.
        txtFontSize.addTextChangedCallback {
            val value = txtFontSize.getFloat()
            if (value < 2 || value > 30) {
                UiUtils.showToast(R.string.font_size_must_be_between_2_30)
                return@addTextChangedCallback
            }
            // Stored before applyTextStyle, which reloads the size from preferences.
            AppPreferences.putString("mini_invoice_text_size", value.toString())
            textSize = value
            applyTextStyle(this@ActivityInvoiceMini.lytAll)
        }

        val txtWidth = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.paper_width), inputType = MyEditText.typePlain)
        txtWidth.addHelpButton(R.string.ic_lin_help, onClick = { onPaperSizeHelpClick(it) })

        txtWidth.setText((AppPreferences.getIntOr("mini_invoice_paper_width", 370)).toString())
        // Only widths from 100 to 999 are stored; other input is ignored without a message.
        txtWidth.addTextChangedCallback {
            val value = txtWidth.getInt()
            if (value >= 100 && value < 1000) {
                AppPreferences.putString("mini_invoice_paper_width", value.toString())
            }
        }

        // The save button checks the typed size against 2 to 40, passes it to InvoiceTextSizes
        // with the key 8, then closes the dialog.
        ActionButton(
            mContext = activityRef,
            wrapLayout = lytAll,
            mString = getString(R.string.save),
            click = {
                val sizeValue = txtFontSize.getDouble()
                if (sizeValue < 2 || sizeValue > 40) {
                    UiUtils.showToast(R.string.font_size_must_be_between_2_30)
                    return@ActionButton
                }
                InvoiceTextSizes.setInvoiceTextSize(
                    8,
                    sizeValue.toFloat()
                )
                dialog.dismiss()
            })

        UiUtils.fadeInView((view as ViewGroup))
    }

    /**
     * The device list must return the address in the "bt_id" extra; a missing intent or extra
     * throws here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 && resultCode == RESULT_OK) {

            btAddress = data!!.getStringExtra("bt_id")!!
            Log.i("wqefrdqf3f3", btAddress)
            printOverBluetooth()

        }
    }

    /**
     * Running row number; it also chooses the row background and is reset to 1 at the start of
     * fillInvoice.
     */
    private var rowIndex = 1

    /**
     * printer receives this handler in onCreate; printOverBluetooth writes to its own socket and
     * does not use it.
     */
    private val printHandler: Handler = PrinterHandler()

    private var btAddress: String = ""

    /**
     * Holds the uri returned by the last PNG save.
     */
    private var pngUri: Uri? = null

    /**
     * The bitmap is captured and converted on the UI thread, where the views can be drawn, and
     * only the socket work runs on the new thread.
     */
    fun printOverBluetooth() {
        Log.i("wqefrdqf3f3", "address = " + btAddress)
        val mini = BitmapPrinter()
        val data3 = mini.printImage(mini.getPrintableBitmap(captureView(lytAll)))
        // The address is copied into a local so the thread keeps the value it started with.
        val address = btAddress
        Thread {
            try {
                val mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                // Serial Port Profile UUID
                val uuidStr = "00001101-0000-1000-8000-00805F9B34FB"
                val mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(uuidStr))
                // use closes the socket when the write finishes or throws.
                mSocket!!.use { socket ->
                    socket.connect()
                    val mOutputStream = socket.outputStream
                    mOutputStream!!.write(data3)
                }
            } catch (e: IOException) {
                // Toasts must run on the UI thread, so the error is posted back to it.
                runOnUiThread { UiUtils.showToast(R.string.timeout) }
            }
        }.start()
    }

    /**
     * Builds the column titles using the same row layout as the items. Tax and unit columns are
     * hidden; the unit is shown under the count instead.
     */
    fun addHeaderRow() {
        val rowView: View = layoutInflater.inflate(R.layout.invoice_single, null)
        val txtRow = rowView.findViewById<TextView>(R.id.txtRow)
        val txtName = rowView.findViewById<TextView>(R.id.txtName)
        val txtCount = rowView.findViewById<TextView>(R.id.txtCount)
        val txtOff = rowView.findViewById<TextView>(R.id.txtOff)
        val txtFee = rowView.findViewById<TextView>(R.id.txtFee)
        val txtSum = rowView.findViewById<TextView>(R.id.txtSum)

        rowView.findViewById<TextView>(R.id.txtTax).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.txtUnit).visibility = View.GONE

        // The same condition is used in addInvoiceRow so the header and data columns stay aligned.
        if (hideOff && !hasOff) txtOff.visibility = View.GONE

        rowView.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColor))

        txtRow.text = "*"
        txtName.text = getString(R.string.product_or_service_name)
        txtCount.text = getString(R.string.numbers)
        // The currency name goes on a second line under the column title.
        txtOff.text = Html.fromHtml(
            getString(R.string.off) + "<br>(" +
                    G.currency + ")"
        )
        txtFee.text = Html.fromHtml(
            getString(R.string.fee) + "<br>(" +
                    G.currency + ")"
        )
        txtSum.text = Html.fromHtml(
            getString(R.string.sum2) + "<br>(" +
                    G.currency + ")"
        )
        // Inserted at index 0 so the header sits above every other table child.
        tableView.addView(rowView, 0)
    }

    /**
     * Inflates one table row from rowStruct and numbers it with rowIndex. Used for the item rows
     * and for the total row.
     */
    fun addInvoiceRow(rowStruct: ActivityInvoiceA4.InvoiceRow) {

        val rowView: View = layoutInflater.inflate(R.layout.invoice_single, null)
        val txtRow = rowView.findViewById<TextView>(R.id.txtRow)
        val txtName = rowView.findViewById<TextView>(R.id.txtName)
        val txtCount = rowView.findViewById<TextView>(R.id.txtCount)
        val txtOff = rowView.findViewById<TextView>(R.id.txtOff)
        val txtFee = rowView.findViewById<TextView>(R.id.txtFee)
        val txtSum = rowView.findViewById<TextView>(R.id.txtSum)

        rowView.findViewById<TextView>(R.id.txtTax).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.txtUnit).visibility = View.GONE

        if (hideOff && !hasOff) txtOff.visibility = View.GONE

        txtRow.text = rowIndex.toString()
        txtName.text = rowStruct.name.toString()
        // Concatenating with an empty string turns the parsed HTML into plain text.
        txtOff.text = "" + Html.fromHtml(MoneyFormat.format(rowStruct.off))
        txtCount.text = Html.fromHtml(
            MoneyFormat.format(rowStruct.count) + "<br>" +
                    rowStruct.unit
        )
        // Total rows leave the fee cell empty, since a total of unit prices has no meaning.
        if (!rowStruct.total)
            txtFee.text = MoneyFormat.format(rowStruct.fee)
        txtSum.text = MoneyFormat.format(rowStruct.sum)
        // Even row numbers get the light background and odd ones white, e.g. rows 1, 2, 3
        // alternate white, light, white.
        if (rowIndex % 2 == 0) {
            rowView.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.lightColor
                )
            )
        } else {
            rowView.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
        }
        // Incremented for the total row too, so it also uses up a number.
        rowIndex++

        TextBanner(
            mContext = activityRef,
            wrapLayout = tableView,
            textColorArg = getColor3(R.color.textAlwaysBlack)
        )
        tableView.addView(rowView)

    }

    /**
     * Returns null while the view has not been laid out and its width or height is still zero.
     */
    fun captureView(view: View?): Bitmap? {
        val w = view!!.width
        val h = view.height
        if (w == 0 || h == 0)
            return null
        val bitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap) // prepare canvas to draw on it
        // The white fill keeps any transparent areas from printing as black.
        canvas.drawColor(Color.WHITE)

        view.draw(canvas)

        paperWidth = AppPreferences.getIntOr("mini_invoice_paper_width", 370)
        // Scaled to the paper width so the printout fits the roll.
        return scaleBitmap(bitmap, paperWidth)
    }

    /**
     * Scales both axes by the same ratio so the aspect is kept, e.g. 740×1000 at width 370 gives
     * ratio 0.5 and 370×500.
     */
    fun scaleBitmap(bm: Bitmap, newWidth: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val ratio = newWidth.toFloat() / width

        val matrix = Matrix()
        matrix.postScale(ratio, ratio)

        val scaledBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        // The source bitmap is recycled here, so callers must not use it after this call.
        bm.recycle() // release old bitmap
        return scaledBitmap
    }

    /**
     * Reads the record, its person and its in_out rows, fills the table and footer, and
     * accumulates count, off and sum totals for the total row.
     */
    fun fillInvoice() {
        rowIndex = 1

        // Chooses which column holds the quantity: input when true, output otherwise.
        val isBuyer: Boolean = BuySellRepository.isBuyerDefault(buySellId)
        taxEnabled = BuySellRepository.hasTax(buySellId)

        personId = BuySellRepository.getPersonId(buySellId)
        val globalOff = BuySellRepository.getOff(buySellId)
        val date = BuySellRepository.getDateTimeText(buySellId)
        txtBuyerName.text = Person.getPersonName(personId)


        // hasOff must be known before addHeaderRow runs, because the header and every row hide the
        // off column from it.
        if (hideOff) {
            val offCursor: Cursor =
                G.database.rawQuery(
                    "SELECT " +
                            "off , off_percent FROM in_out WHERE remove = 0 AND buy_sell_id = " +
                            buySellId,
                    null
                )
            while (offCursor.moveToNext()) {
                if (CursorHelper.getDouble(offCursor, "off") > 0) hasOff = true
                if (CursorHelper.getDouble(offCursor, "off_percent") > 0) hasOff = true
            }
            offCursor.close()
        }

        addHeaderRow()

        val cursor: Cursor =
            G.database.rawQuery(
                "SELECT " +
                        "* FROM in_out WHERE remove = 0 AND buy_sell_id = " +
                        buySellId,
                null
            )
        var sumOfCounts = 0.0
        var sumOfAllOff = 0.0
        var sumOfSums = 0.0
        var product_order = false
        while (cursor.moveToNext()) {
            val productId: Long = CursorHelper.getLongOrZero(cursor, "product_id")
            val skuId: Long = CursorHelper.getLongOrZero(cursor, "sku_id")
            val serviceId: Long = CursorHelper.getLongOrZero(cursor, "service_id")
            val invoiceCostId: Long = CursorHelper.getLongOrZero(cursor, "invoice_cost_id")
            val fee: Double = CursorHelper.getDouble(cursor, "fee")
            var off: Double = CursorHelper.getDouble(cursor, "off")
            val offPercent: Double = CursorHelper.getDouble(cursor, "off_percent")
            val tax1: Double = CursorHelper.getDouble(cursor, "tax")
            val info1: String = CursorHelper.getString(cursor, "invoice_info")
            // Rows with is_sub = 1 show the product's display name in the unit slot instead of its
            // display unit.
            product_order =
                if (CursorHelper.getIntOrZero(cursor, "is_sub") == 1) true else false
            // Only product rows add to sumOfCounts; services, invoice costs and SKUs are left out
            // of the total count.
            val count: Double =
                if (isBuyer) CursorHelper.getDouble(
                    cursor, "input"
                ) else CursorHelper.getDouble(
                    cursor, "output"
                )

            var name = CursorHelper.getString(cursor, "name")
            var itemName = ""
            var unit = ""
            var code = ""

            // The first positive id wins, in the order product, service, invoice cost, SKU. A SKU
            // name is the product name followed by the SKU name.
            if (productId > 0) {
                itemName = Product.getName(productId)
                code = Product.getProductCode(productId)
                unit = if (product_order)
                    Product.getDisplayName(productId)
                else
                    Product.getDisplayUnit(productId)
                sumOfCounts = UiUtils.calcAmount(sumOfCounts, count)
            } else if (serviceId > 0) {
                itemName = ServiceItem.getServiceName(serviceId)
                unit = ServiceItem.getUnit(serviceId)
            } else if (invoiceCostId > 0) {
                itemName = InvoiceCost.getName(invoiceCostId)
                unit =
                    InvoiceCost.getUnitOrDefault(
                        invoiceCostId
                    )
            } else if (skuId > 0) {
                itemName = Product.getName(Sku.getProductId(skuId)) + " " +
                        Sku.getName(skuId)
            }
            // the stored row name is used when no linked item name is found
            if (itemName.isNotEmpty()) {
                name = itemName
            }

            // A positive percent replaces the stored off as a per-unit amount, e.g. fee 200 and
            // off_percent 10 give off = 20.
            if (offPercent > 0) {
                off = offPercent / 100.0 * fee
            }
            // Each row adds its per-unit off times the count. With count 3 the total row
            // shows 60 for the example above.
            sumOfAllOff = UiUtils.calcAmount(sumOfAllOff, off * count)

            var tax = 0.0
            // Tax is a percent of the fee after off, e.g. (200 − 20) × 9 / 100 = 16.2.
            if (taxEnabled && tax1 > 0) {
                tax = UiUtils.calcAmount(fee, -off) * tax1 / 100.0
            }
            // Continuing the example with count 3: (200 − 20 + 16.2) × 3 = 588.6.
            val sum: Double = UiUtils.calcAmount(fee, -off, tax) * count
            sumOfSums += sum

            var rowStruct = ActivityInvoiceA4.InvoiceRow()
            rowStruct.wrapper = tableView
            rowStruct.header = false
            rowStruct.name = name
            rowStruct.unit = unit
            rowStruct.count = count
            rowStruct.fee = fee
            rowStruct.off = off
            rowStruct.tax = tax
            rowStruct.sum = sum
            rowStruct.code = code
            rowStruct.info = info1
            addInvoiceRow(rowStruct)
        }
        cursor.close()
        // The total row is added last with total = true, so its fee is blank and its off shows the
        // summed discounts.
        run {
            var invoiceRow = ActivityInvoiceA4.InvoiceRow()
            invoiceRow.wrapper = tableView
            invoiceRow.name = getString(R.string.all_sum)
            invoiceRow.header = false
            invoiceRow.total = true
            invoiceRow.count = sumOfCounts
            invoiceRow.off = sumOfAllOff
            invoiceRow.sum = sumOfSums
            addInvoiceRow(invoiceRow)
        }

        var buySell = DbRecords.getBuySell(buySellId)
        buySell.load()
        txtInvoiceNumber.text =
            getString(R.string.factor_number) + " : " + buySell.invoiceNumber
        txtInvoiceTitle.text = AppPreferences.getStringOr("invoice_title", getString(R.string.sell_invoice))
        val invoiceInfo = AppPreferences.getStringOr("invoice_info", "")
        // Info of one character or less is hidden.
        if (invoiceInfo.length > 1) {
            txtInvoiceInfo.visibility = View.VISIBLE
            txtInvoiceInfo.text = invoiceInfo
        } else {
            txtInvoiceInfo.visibility = View.GONE
        }

        val assetAmount = Cheque.getTotalAmount(buySellId)
        // Paid is refreshed before getPay reads it. The shown payment is that amount plus the
        // cheque total, e.g. 300 paid and 200 in cheques show 500.
        BuySellRepository.updatePaid(buySellId)
        val pay = BuySellRepository.getPay(buySellId)
        val pay2 = UiUtils.calcAmount(assetAmount, pay)
        txtPay.text = getString(R.string.pay) + " : " + MoneyFormat.format(pay2) + " " + G.currency

        // Remaining amount = row sums − payments − global off, e.g. 1000 − 500 − 50 = 450.
        var lastSum: Double = UiUtils.calcAmount(sumOfSums, -pay2)
        if (globalOff > 0) {
            lastSum = UiUtils.calcAmount(lastSum, -globalOff)
            txtOff.visibility = View.VISIBLE
            txtOff.text =
                getString(R.string.off) + " : " + MoneyFormat.format(
                    globalOff
                ) + " " + G.currency
        } else {
            txtOff.visibility = View.GONE
        }

        // The line shows the person's debt minus this invoice's remainder, and the final line then
        // shows the full debt, e.g. debt 1200 and remainder 450 show 750 and 1200.
        if (showPreviousDebt) {
            val previousDebt = Person.getPersonDebt(personId)
            val previousDebt2 = UiUtils.calcAmount(previousDebt, -lastSum)
            txtPreviousDebt.text = getString(R.string.previos_debt) + " : " + MoneyFormat.format(
                previousDebt2
            ) + " " + G.currency
            lastSum = previousDebt
        } else {
            txtPreviousDebt.visibility = View.GONE
        }
        txtDate.text = getString(R.string.date) + " : " + date

        // A negative remainder is shown under the buyer-request label with its sign removed.
        if (lastSum >= 0) {
            txtLastSum.text =
                getString(R.string.payable_amount) + " : " + MoneyFormat.format(lastSum) + " " + G.currency
        } else if (lastSum < 0) {
            txtLastSum.text =
                getString(R.string.buyer_request) + " : " + MoneyFormat.format(abs(lastSum)) + " " + G.currency
        }

        UiUtils.dismissSafely(dialog)
    }

    /**
     * Draws lytRoot at its on-screen size without scaling, saves it to the gallery and then opens
     * it.
     */
    fun saveAsPng() {
        val layout = findViewById<LinearLayout>(R.id.lytRoot)
        bitmap = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap)
        canvas!!.save()
        layout.draw(canvas)
        val filename = "Invoice_${UiUtils.getTimestampFileName()}.png"

        // The returned uri is kept in pngUri; openPngWithDelay does nothing when it is null.
        pngUri = ActivityInvoiceA4.Companion.saveBitmapToGallery(
            activityRef,
            bitmap,
            filename,
        )
        openPngWithDelay(pngUri)
    }

    /**
     * Logs the printer's message codes and connection states only; it changes no UI or state.
     */
    class PrinterHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                8 -> Log.i(
                    "Handerfgergdler",
                    "BixolonPrinter.MESSAGE_PRINT_COMPLETE"
                )

                // For code 1, arg1 carries the connection state: 0, 1 or 2.
                1 -> when (msg.arg1) {
                    0 -> Log.i("Handerfgergdler", "BixolonPrinter.STATE_NONE")
                    1 -> Log.i(
                        "Handerfgergdler",
                        "BixolonPrinter.STATE_CONNECTING"
                    )

                    2 -> Log.i(
                        "Handerfgergdler",
                        "BixolonPrinter.STATE_CONNECTED"
                    )
                }

                2 -> Log.i("Handerfgergdler", "BixolonPrinter.MESSAGE_READ")

                4 -> Log.i(
                    "Handerfgergdler",
                    ("BixolonPrinter.MESSAGE_DEVICE_NAME - " + msg.data.getString(
                        "device_name"
                    ))
                )

                7 -> Log.i(
                    "Handerfgergdler",
                    "BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET"
                )

                5 -> Log.i(
                    "Handerfgergdler",
                    ("BixolonPrinter.MESSAGE_TOAST - " + msg.data.getString("toast"))
                )

                9 -> Log.i(
                    "Handerfgergdler",
                    "BixolonPrinter.MESSAGE_COMPLETE_PROCESS_BITMAP"
                )
            }
        }
    }
}
