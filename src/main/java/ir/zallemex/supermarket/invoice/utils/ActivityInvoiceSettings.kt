/*
 * Builds a settings screen for printed invoices, with expandable sections for invoice titles and
 * notes, seller details, row options, paper size, colour themes, logo, signature and stamp.
 * onCreate reads three ids from the starting intent and uses them to decide which title sections
 * appear. It then builds the other sections in a fixed order and fills each control from
 * SettingTable, InvoiceThemes, InvoiceSettings or image files before attaching the listeners that
 * write changes back. Each text section shows read-only DescriptionRow values, and a click opens a
 * popup editor that saves to SettingTable and copies the new text into the rows. Images flow
 * through selectedImageView: a picker or the signature screen is opened, and onActivityResult or
 * onResume writes or reloads the matching file.
 */
package ir.zallemex.supermarket.invoice.utils

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableLayout
import android.widget.TextView

import androidx.core.view.GravityCompat

import app.adin.supermarket.R

import com.caverock.androidsvg.SVG
import com.google.android.material.card.MaterialCardView
import com.rey.material.widget.CheckBox
import com.yalantis.ucrop.UCrop

import colorpicker.ColorPicker

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.math.ceil

import tools.AppUtils
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.activity.ActivityShowImage
import tools.custom_views.ActionButton
import tools.custom_views.DescriptionRow
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.signaturepad.ActivitySign

/**
 * Uses helpers that come from ActivityRoot (activityRef, setTitleText, getBottomView,
 * setFabTextRes, disableSwipe, getColor3). Every lateinit view field below is assigned in
 * onCreate, so any method that touches one must run after onCreate has reached that point.
 */
class ActivityInvoiceSettings : ActivityRoot() {

    /**
     * The three paper-size buttons live in radioGroupPaperSize. onCreate gives them ids so the
     * group listener can tell them apart.
     */
    lateinit var radioBtnVertical: RadioButton

    /**
     * Preview views for the logo, signature and stamp. onActivityResult compares selectedImageView
     * against these references to decide which file to write.
     */
    lateinit var imgLogo: MyImageView
    lateinit var imgSign: MyImageView
    lateinit var imgStamp: MyImageView

    /**
     * Remove links, hidden until a matching file is loaded or written. Each asks for confirmation,
     * then deletes its file and clears its preview.
     */
    lateinit var txtDeleteLogo: TextView
    lateinit var txtDeleteSign: TextView
    lateinit var txtDeleteStamp: TextView

    lateinit var radioBtnHorizontal: RadioButton
    lateinit var radioBtnMini: RadioButton
    /**
     * Holds the body of the theme section, assigned after addThemeOptions has filled it.
     */
    lateinit var lytThemes: LinearLayout

    /**
     * Row-option switches, each mirrored to its own boolean key in SettingTable. chkProductInfo
     * and chkProductCode are also shown or hidden together by setProductOptionsHidden.
     */
    lateinit var chkProductInfo: CheckBox
    lateinit var chkProductCode: CheckBox
    lateinit var chkHideOff: CheckBox
    lateinit var chkPreviosDebt: CheckBox

    /**
     * Created in code rather than inflated, then filled with the three paper-size buttons.
     */
    lateinit var radioGroupPaperSize: RadioGroup

    // set while the signature screen is open, so onResume reloads the signature
    var awaitingSign: Boolean = false

    /**
     * Ids taken from the launch intent, where 0 means the extra was absent. The first positive
     * one, in the order buySellId, preInvoiceId, backBuySellId, decides which title section is
     * shown.
     */
    private var buySellId: Long = 0
    private var preInvoiceId: Long = 0
    private var backBuySellId: Long = 0

    /**
     * The last image slot the user tapped. It must be set before a crop result arrives, because
     * reading an unset lateinit throws.
     */
    lateinit var selectedImageView: MyImageView

    /**
     * Root list of the screen. Every ExpandableLayout section is appended here in the order
     * onCreate creates them.
     */
    lateinit var lytAll: LinearLayout

    /**
     * Shows or hides the two product row options together. The paper-size listener calls it with
     * false when horizontal or vertical is picked.
     */
    fun setProductOptionsHidden(hidden: Boolean) {

        if (hidden) {
            chkProductInfo.visibility = View.GONE
            chkProductCode.visibility = View.GONE

        } else {
            chkProductInfo.visibility = View.VISIBLE
            chkProductCode.visibility = View.VISIBLE

        }
    }


    /**
     * Adds one inflated row per theme to lytThemeAll and makes the checkboxes act as a single
     * choice. Checking one clears all the others, and only the checked one saves its index.
     * Example: with three themes and the second checked, tapping the third unchecks the second.
     * The second's listener sees false and saves nothing, and the third's index is stored.
     */
    fun addThemeOptions(lytThemeAll: LinearLayout) {
        val lastTheme = InvoiceThemes.getLastTheme()
        // Collects every checkbox created in the loop, so each listener can reach rows that were
        // added after it.
        val checkboxes = ArrayList<CheckBox>()

        InvoiceThemes.getThemes().forEach { theme ->
            val view = layoutInflater.inflate(R.layout.theme_single, null)
            val chk = view.findViewById<CheckBox>(R.id.chk)
            // Forces a left-to-right layout on the checkbox regardless of the screen's direction.
            chk.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
            checkboxes.add(chk)
            val txtViewImage = view.findViewById<TextView>(R.id.txtViewImage)


            // Set before the listener is attached, so restoring the saved theme does not write it
            // back.
            if (theme.index == lastTheme)
                chk.isChecked = true

            // Unchecking a box does nothing here, so the uncheck cascade from another row never
            // overwrites the saved theme.
            chk.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    checkboxes.forEach { other ->
                        if (other != chk)
                            other.isChecked = false
                    }

                    InvoiceThemes.setLastTheme(theme.index)
                }
            }

            val color1 = view.findViewById<MaterialCardView>(R.id.color1)
            val color2 = view.findViewById<MaterialCardView>(R.id.color2)

            // A theme colour of 0 means the theme has no first colour, so the swatch is hidden
            // with INVISIBLE, which keeps its space. Otherwise a saved colour wins over the theme
            // default, and a saved value of 0 counts as not saved.
            if (theme.color1 != 0) {
                val savedColor = InvoiceThemes.getThemeColor1(theme.index);
                if (savedColor != 0)
                    color1.setCardBackgroundColor(savedColor)
                else
                    color1.setCardBackgroundColor(theme.color1)
            } else color1.visibility = View.INVISIBLE

            // Same rule as the first swatch, using the second colour slot.
            if (theme.color2 != 0) {
                val savedColor = InvoiceThemes.getThemeColor2(theme.index);
                if (savedColor != 0)
                    color2.setCardBackgroundColor(savedColor)
                else
                    color2.setCardBackgroundColor(theme.color2)
            } else color2.visibility = View.INVISIBLE

            // With an empty name, the checkbox keeps the text from the inflated layout.
            if (theme.name.isNotEmpty())
                chk.setText(theme.name)

            // Opens a colour picker seeded with the swatch's current colour. A picked colour
            // updates the swatch and is stored for this theme's first slot, which later calls to
            // getThemeColor1 return.
            color1.setOnClickListener { view ->
                ColorPicker.ColorPickerBuilder(this)
                    .setDefaultColor(color1.cardBackgroundColor.defaultColor)
                    .setAlphaEnabled(true).setHexEnabled(true)
                    .setPreviewEnabled(true)
                    .build().show(
                        view,
                        object : ColorPicker.ColorPickerListener {
                            override fun onColorSelected(color: Int) {
                                color1.setCardBackgroundColor(color)
                                InvoiceThemes.setThemeColor1(theme.index, color)
                            }
                        })
            }

            // Same flow as the first swatch, stored through setThemeColor2.
            color2.setOnClickListener { view ->
                ColorPicker.ColorPickerBuilder(this)
                    .setDefaultColor(color2.cardBackgroundColor.defaultColor)
                    .setAlphaEnabled(true)
                    .setHexEnabled(true)
                    .setPreviewEnabled(true)
                    .build().show(view, object : ColorPicker.ColorPickerListener {
                        override fun onColorSelected(color: Int) {
                            color2.setCardBackgroundColor(color)
                            InvoiceThemes.setThemeColor2(theme.index, color)
                        }
                    })
            }

            // Shows the theme's preview image, addressed as an android.resource URI built from the
            // package name and the theme's drawable value.
            txtViewImage.setOnClickListener {
                ActivityShowImage.start(
                    this,
                    "android.resource://${packageName}/${theme.drawable}"
                )
            }
            lytThemeAll.addView(view)
        }

        // Runs after all rows are added, so the striping covers every theme row.
        ViewFactory.applyStripedBackground(this, lytThemeAll, false)

    }

    /**
     * Reads the file at G.getSignPath() as SVG and shows it in imgSign. Nothing happens if the
     * file is missing.
     */
    fun loadSvgSignature() {
        val file = File(G.getSignPath())
        if (file.exists()) {
            // use closes the stream even when parsing throws. A parse failure still propagates to
            // the caller.
            val svg = FileInputStream(file).use { SVG.getFromInputStream(it) }
            // AndroidSVG reports -1 when the document has no width, and no bitmap can be sized
            // from that, so the current preview is left as is.
            if (svg.documentWidth != -1f) {
                // Sizes are rounded up. Example: a 120.3 by 45.0 document gives a 121 by 45 pixel
                // bitmap.
                val bitmap = Bitmap.createBitmap(
                    ceil(svg.documentWidth.toDouble()).toInt(),
                    ceil(svg.documentHeight.toDouble()).toInt(),
                    Bitmap.Config.ARGB_8888
                ).apply {
                    Canvas(this).apply {
                        // The canvas is filled with the bgWhite colour before rendering, so
                        // transparent parts of the drawing show that colour.
                        drawColor(getColor3(R.color.bgWhite))
                        svg.renderToCanvas(this)
                    }
                }
                imgSign.imageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Shared by every DescriptionRow on this screen, so all sections lay out their columns alike.
     */
    private val inputSizes = arrayListOf(40, 10, 40, 10)

    /**
     * Adds the returned-purchase invoice section: two rows showing the title and extra info from
     * SettingTable, plus a click that opens an editor for both. The title falls back to the
     * back_product_invoice string when unset, and the info falls back to an empty string.
     */
    fun addBackBuyInvoiceSection() {

        val exp = ExpandableLayout(
            activityRef,
            lytAll,
            mString = getString(R.string.back_product_invoice_information),
        )
        val root = TableLayout(activityRef)
        exp.lytBody.addView(root)

        val table = SettingTable.instance
        var invoice_title = table.getStringOr(
            "back_product_invoice_title",
            getString(R.string.back_product_invoice)
        )
        var invoice_info = table.getStringOr("back_product_invoice_info", "")

        val rowInvNumber = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.invoice_title),
            value = invoice_title,
            GravityCompat.START,
            inputSizes = inputSizes
        )

        val rowInvDesc = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.more_info_insert_in_invoice),
            value = invoice_info,
            GravityCompat.START,
            inputSizes = inputSizes
        )


        // Striping is applied once, after the rows exist.
        ViewFactory.applyStripedBackground(activityRef, root, false)

        // Each click inflates a fresh popup. Its fields are prefilled from the rows' current text
        // rather than from SettingTable; the two match because saving updates both.
        exp.setOnClickListener {
            val layout = layoutInflater.inflate(R.layout.popup_empty, null)
            val dialog = PopUps.createDialog(activityRef, layout)

            // Skips showing when the activity is closing, but the popup content is still built.
            if (!isFinishing)
                dialog.show()

            val lytAll = layout.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity = Gravity.CENTER

            layout.findViewById<TextView>(R.id.txtTitle)
                .setText(getString(R.string.back_product_invoice_information))
            layout.findViewById<TextView>(R.id.txtDesc).visibility = View.GONE

            val edtTitle = MyEditText(
                activityRef,
                lytAll,
                hintDescText = getString(R.string.back_product_invoice_title),
                mString = rowInvNumber.txtDesc.text.toString()
            )

            val edtInfo = MyEditText(
                activityRef,
                lytAll,
                hintDescText = getString(R.string.more_info_insert_in_invoice),
                mString = rowInvDesc.txtDesc.text.toString(),
                max_line = 10,
                max_lenght = 1000
            )

            // The save button writes both keys, copies the same text into the rows and dismisses
            // the popup. Closing the popup without this button saves nothing.
            val actionButton = ActionButton(
                activityRef, lytAll, mString = getString(R.string.save),
                click = {
                    SettingTable.instance.putString(
                        "back_product_invoice_title",
                        edtTitle.string
                    )
                    SettingTable.instance.putString(
                        "back_product_invoice_info",
                        edtInfo.string
                    )

                    rowInvNumber.txtDesc.text = edtTitle.string
                    rowInvDesc.txtDesc.text = edtInfo.string

                    dialog.dismiss()
                }
            )

            // Called after all fields and the button are added, so they receive the app fonts too.
            AppUtils.applyFontsToViews(layout as ViewGroup)
        }


    }

    /**
     * Adds the sale invoice section. It follows the same pattern as the returned-purchase one,
     * plus a starting invoice number stored under invoice_number, which is empty when unset.
     */
    fun addSellInvoiceSection() {

        val exp = ExpandableLayout(
            activityRef,
            lytAll,
            mString = getString(R.string.invoice_information),
        )
        val root = TableLayout(activityRef)
        exp.lytBody.addView(root)

        val table = SettingTable.instance
        var invoice_title =
            table.getStringOr("invoice_title", getString(R.string.sell_invoice))
        var invoice_info = table.getStringOr("invoice_info", "")
        var invNumberFrom =
            table.getStringOr("invoice_number", "")


        val rowInvNumber = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.invoice_title),
            value = invoice_title,
            GravityCompat.START,
            inputSizes = inputSizes
        )

        // The number is shown as stored text; the empty-string prefix only turns the value into a
        // String.
        val rowInvStartFromNum = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.invoice_number_start_from),
            value = "" + invNumberFrom,
            GravityCompat.START,
            inputSizes = inputSizes
        )

        val rowInvDesc = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.more_info_insert_in_invoice),
            value = invoice_info,
            GravityCompat.START,
            inputSizes = inputSizes
        )

        ViewFactory.applyStripedBackground(activityRef, root, false)

        exp.setOnClickListener {
            val layout = layoutInflater.inflate(R.layout.popup_empty, null)
            val dialog = PopUps.createDialog(activityRef, layout)

            if (!isFinishing)
                dialog.show()

            val lytAll = layout.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity = Gravity.CENTER

            layout.findViewById<TextView>(R.id.txtTitle)
                .setText(getString(R.string.invoice_information))
            layout.findViewById<TextView>(R.id.txtDesc).visibility = View.GONE

            val edtTitle = MyEditText(
                activityRef,
                lytAll,
                hintDescText = getString(R.string.invoice_title),
                mString = rowInvNumber.txtDesc.text.toString()
            )

            // Passes MyEditText.defaultInputType explicitly, while the other fields keep the
            // constructor's own input type.
            val edtStartFrom = MyEditText(
                activityRef,
                lytAll,
                hintDescText = getString(R.string.invoice_number_start_from),
                mString = rowInvStartFromNum.txtDesc.text.toString(),
                inputType = MyEditText.defaultInputType
            )

            val edtInfo = MyEditText(
                activityRef,
                lytAll,
                hintDescText = getString(R.string.more_info_insert_in_invoice),
                mString = rowInvDesc.txtDesc.text.toString(),
                max_line = 10,
                max_lenght = 1000
            )

            // Saves the start number from the field's long value turned into text, while the row
            // shows the field's raw string. The two agree when the field holds a plain number; for
            // example, typing 150 stores and shows 150.
            val actionButton = ActionButton(
                activityRef, lytAll, mString = getString(R.string.save),
                click = {
                    SettingTable.instance.putString("invoice_title", edtTitle.string)

                    SettingTable.instance.putString("invoice_info", edtInfo.string)
                    SettingTable.instance.putString("invoice_number", "" + edtStartFrom.long)

                    rowInvNumber.txtDesc.text = edtTitle.string

                    rowInvStartFromNum.txtDesc.text = edtStartFrom.string
                    rowInvDesc.txtDesc.text = edtInfo.string

                    dialog.dismiss()
                }

            )

            AppUtils.applyFontsToViews(layout as ViewGroup)
        }
    }

    /**
     * Adds the pre-invoice section. The title is stored under pre_invoice_title, defaulting to the
     * pre_invoice string, and the description under pre_invoice_info, defaulting to empty. Editing
     * works as in the other title sections.
     */
    fun addPreInvoiceSection() {
        val exp =
            ExpandableLayout(
                activityRef,
                lytAll,

                mString = getString(R.string.pre_invoice_information),
            )
        val root =
            TableLayout(activityRef)
        exp.lytBody.addView(root)

        val table = SettingTable.instance
        var invoice_title =
            table.getStringOr("pre_invoice_title", getString(R.string.pre_invoice))
        var invoice_info = table.getStringOr("pre_invoice_info", "")

        val rowInvNumber = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.pre_invoice_title),
            value = invoice_title,
            GravityCompat.START,
            inputSizes = inputSizes
        )

        val rowInvDesc =
            DescriptionRow(
                activityRef,
                root,
                desc = getString(R.string.pre_invoice_desc),
                value = invoice_info,
                GravityCompat.START,
                inputSizes = inputSizes
            )

        ViewFactory.applyStripedBackground(activityRef, root, false)

        // Same editor flow as the other title sections: fields are prefilled from the rows, and
        // only the save button writes the keys and rows.
        exp.setOnClickListener {
            val layout =
                layoutInflater.inflate(R.layout.popup_empty, null)
            val dialog =
                PopUps.createDialog(activityRef, layout)

            if (!isFinishing)
                dialog.show()

            val lytAll = layout.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity = Gravity.CENTER

            layout.findViewById<TextView>(R.id.txtTitle)
                .setText(getString(R.string.invoice_information))
            layout.findViewById<TextView>(R.id.txtDesc).visibility = View.GONE

            val edtTitle =
                MyEditText(
                    activityRef,
                    lytAll,
                    hintDescText = getString(R.string.invoice_title),
                    mString = rowInvNumber.txtDesc.text.toString()
                )

            val edtInfo =
                MyEditText(
                    activityRef,
                    lytAll,
                    hintDescText = getString(R.string.more_info_insert_in_invoice),
                    mString = rowInvDesc.txtDesc.text.toString(),
                    max_line = 10,
                    max_lenght = 1000
                )

            val actionButton =
                ActionButton(
                    activityRef, lytAll, mString = getString(R.string.save),
                    click = {
                        SettingTable.instance.putString(
                            "pre_invoice_title",
                            edtTitle.string
                        )
                        SettingTable.instance.putString(
                            "pre_invoice_info",
                            edtInfo.string
                        )

                        rowInvNumber.txtDesc.text = edtTitle.string
                        rowInvDesc.txtDesc.text = edtInfo.string

                        dialog.dismiss()
                    }

                )

            AppUtils.applyFontsToViews(layout as ViewGroup)
        }
    }

    /**
     * Adds the seller details section with six text rows. Each is read from and saved to its own
     * SettingTable key and defaults to an empty string.
     */
    fun addSellerInfoSection() {
        val exp =
            ExpandableLayout(
                activityRef,
                lytAll,
                mString = getString(R.string.seller_info)
            )
        val root = TableLayout(activityRef)
        exp.lytBody.addView(root)

        val table = SettingTable.instance
        var sellerName = table.getStringOr("seller_name", "")
        var phone = table.getStringOr("seller_phone", "")
        var address = table.getStringOr("seller_address", "")
        var postalCode = table.getStringOr("seller_postal_code", "")
        var codeMelli = table.getStringOr("seller_code_melli", "")
        var codeEghtesadi = table.getStringOr("seller_shomare_eghtesadi", "")

        val tableRowName = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.name),
            value = sellerName,
            GravityCompat.START,
            inputSizes = inputSizes
        )
        val tableRowPhone = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.phone),
            value = phone,
            GravityCompat.START,
            inputSizes = inputSizes
        )
        val tableRowAddress = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.address),
            value = address,
            GravityCompat.START,
            inputSizes = inputSizes
        )
        val tableRowPostalCode = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.postal_code),
            value = postalCode,
            GravityCompat.START,
            inputSizes = inputSizes
        )
        val tableRowCodeMelli = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.code_meli),
            value = codeMelli,
            GravityCompat.START,
            inputSizes = inputSizes
        )

        val tableRowCodeEghtesadi = DescriptionRow(
            activityRef,
            root,
            desc = getString(R.string.code_eghtesadi),
            value = codeEghtesadi,
            GravityCompat.START,
            inputSizes = inputSizes
        )

        ViewFactory.applyStripedBackground(activityRef, root, false)

        // The editor lists one field per row in the same order.
        exp.setOnClickListener {
            val layout =
                layoutInflater.inflate(R.layout.popup_empty, null)
            val dialog =
                PopUps.createDialog(activityRef, layout)

            if (!isFinishing)
                dialog.show()

            val lytAll = layout.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity = Gravity.CENTER

            layout.findViewById<TextView>(R.id.txtTitle)
                .setText(getString(R.string.seller_info))
            layout.findViewById<TextView>(R.id.txtDesc).visibility = View.GONE

            val edtName =
                MyEditText(
                    activityRef,
                    lytAll,
                    hintDescText = getString(R.string.name),
                    mString = tableRowName.txtDesc.text.toString()
                )
            val edtPhone =
                MyEditText(
                    activityRef,
                    lytAll,
                    hintDescText = getString(R.string.phone),
                    mString = tableRowPhone.txtDesc.text.toString()
                )
            val edtAddress =
                MyEditText(
                    activityRef,
                    lytAll, hintDescText = getString(R.string.address),
                    mString = tableRowAddress.txtDesc.text.toString()
                )
            val edtPostalCode =
                MyEditText(
                    activityRef,
                    lytAll,
                    hintDescText = getString(R.string.postal_code),
                    mString = tableRowPostalCode.txtDesc.text.toString()
                )
            val edtCodeMelli =
                MyEditText(
                    activityRef,
                    lytAll,
                    hintDescText = getString(R.string.code_meli),
                    mString = tableRowCodeMelli.txtDesc.text.toString()
                )
            val edtCodeEghtesadi =
                MyEditText(
                    activityRef,
                    lytAll,
                    hintDescText = getString(R.string.code_eghtesadi),
                    mString = tableRowCodeEghtesadi.txtDesc.text.toString()
                )


            // Save writes all six keys even when only one changed, then updates the six rows to
            // match before dismissing.
            val actionButton =
                ActionButton(
                    activityRef, lytAll, mString = getString(R.string.save),
                    click = {
                        SettingTable.instance.putString(
                            "seller_name",
                            edtName.string
                        )
                        SettingTable.instance.putString(
                            "seller_phone",
                            edtPhone.string
                        )
                        SettingTable.instance.putString(
                            "seller_address",
                            edtAddress.string
                        )
                        SettingTable.instance.putString(
                            "seller_postal_code",
                            edtPostalCode.string
                        )
                        SettingTable.instance.putString(
                            "seller_code_melli",
                            edtCodeMelli.string
                        )
                        SettingTable.instance.putString(
                            "seller_shomare_eghtesadi",
                            edtCodeEghtesadi.string
                        )



                        tableRowName.txtDesc.text = edtName.string
                        tableRowPhone.txtDesc.text = edtPhone.string
                        tableRowAddress.txtDesc.text =
                            edtAddress.string
                        tableRowPostalCode.txtDesc.text =
                            edtPostalCode.string

                        tableRowCodeMelli.txtDesc.text =
                            edtCodeMelli.string

                        tableRowCodeEghtesadi.txtDesc.text =
                            edtCodeEghtesadi.string
                        dialog.dismiss()
                    }

                )
            AppUtils.applyFontsToViews(layout as ViewGroup)
        }
    }


    /**
     * Handles the crop result: it loads the cropped image, picks the target file from
     * selectedImageView, writes it as PNG and refreshes only that slot. Results with other request
     * codes or a non-OK result code are ignored after the base class sees them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 69: result of the image crop screen
        if (requestCode == 69 && resultCode == RESULT_OK) {
            // data is assumed present for an OK crop result; a null intent here throws.
            val resultUri: Uri? = UCrop.getOutput(data!!)
            // Reads the whole cropped image into memory from the output URI before anything is
            // written.
            var bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
            var file: File? = null
            // Reference comparison picks the file. If selectedImageView is none of the three, file
            // stays null and nothing is written.
            if (selectedImageView == imgLogo) {
                file = File(G.getShopLogoPath())
            } else if (selectedImageView == imgSign) {
                file = File(G.getSignPath())
            } else if (selectedImageView == imgStamp) {
                file = File(G.getStampPath())
            }

            file?.let {

                // Creates missing parent folders so opening the output stream does not fail when
                // the folder does not exist yet.
                it.parentFile.mkdirs()
                val os = FileOutputStream(it)
                // PNG is lossless, so the quality value of 100 has no effect on it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
                os.close()

                // The logo and stamp show the decoded bitmap directly, while the signature is
                // reloaded through loadSvgSignature from the file just written.
                if (selectedImageView == imgLogo) {
                    txtDeleteLogo.visibility = View.VISIBLE
                    selectedImageView.imageView.setImageBitmap(bitmap)
                } else if (selectedImageView == imgSign) {
                    txtDeleteSign.visibility = View.VISIBLE
                    loadSvgSignature()
                } else if (selectedImageView == imgStamp) {
                    txtDeleteStamp.visibility = View.VISIBLE
                    selectedImageView.imageView.setImageBitmap(bitmap)
                }


            }
        }

    }


    /**
     * Builds the whole screen in a fixed order. The checkbox and radio controls get their saved
     * state restored before their listeners are attached, so restoring values never writes them
     * back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        // Missing extras read as 0.
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        preInvoiceId = intent.getLongExtra("pre_invoice_id", 0)
        backBuySellId = intent.getLongExtra("back_buy_sell_id", 0)

        setFabTextRes(R.string.ic_invoice)
        lytAll = findViewById<LinearLayout>(R.id.lytAll)

        setTitleText(getString(R.string.invoice_settings))
        disableSwipe()

        // The bottom card opens the A4 invoice screen with all three ids, including any zeros.
        getBottomView().cardView.setOnClickListener {
            startActivity(
                Intent(
                    activityRef,
                    ActivityInvoiceA4::class.java
                ).putExtra("pre_invoice_id", preInvoiceId)
                    .putExtra("buy_sell_id", buySellId).putExtra("back_buy_sell_id", backBuySellId)
            )
        }
        // With no id at all, the bottom view is reset.
        if (buySellId == 0L && preInvoiceId == 0L && backBuySellId == 0L)
            getBottomView().reset()

        // One positive id shows only its own title section; no id shows all three.
        if (buySellId > 0L) {
            addSellInvoiceSection()
        } else if (preInvoiceId > 0L) {
            addPreInvoiceSection()
        } else if (backBuySellId > 0L) {
            addBackBuyInvoiceSection()
        } else {
            addSellInvoiceSection()
            addPreInvoiceSection()
            addBackBuyInvoiceSection()
        }

        // Seller details and every section below appear whatever the ids are.
        addSellerInfoSection()

        val moreSettings = ExpandableLayout(
            this,
            lytAll,

            mString = getString(R.string.more_settings)
        )
        chkProductCode = ViewFactory.createCheckBox(
            this,
            moreSettings.lytBody,
            getString(R.string.insert_product_code_in_row)
        )

        chkProductInfo = ViewFactory.createCheckBox(
            this,
            moreSettings.lytBody,
            getString(R.string.insert_product_info_in_row)
        )

        chkHideOff = ViewFactory.createCheckBox(
            this,
            moreSettings.lytBody,
            getString(R.string.hide_off_when_is_zero)
        )

        chkPreviosDebt = ViewFactory.createCheckBox(
            this,
            moreSettings.lytBody,
            getString(R.string.previos_debt_add_to_invoice)
        )

        // Each option defaults to false when its key is unset.
        val table = SettingTable.instance
        // setCheckedImmediately runs before the listeners below are attached, so these restores do
        // not trigger saves.
        chkProductCode.setCheckedImmediately(table.getBooleanOr("show_product_code", false))
        chkProductInfo.setCheckedImmediately(table.getBooleanOr("show_product_info", false))
        chkHideOff.setCheckedImmediately(table.getBooleanOr("hide_off", false))
        chkPreviosDebt.setCheckedImmediately(table.getBooleanOr("show_previos_debt", false))

        // From here on, each toggle is stored immediately; there is no separate save step.
        chkProductCode.setOnCheckedChangeListener { _, b -> SettingTable.instance.putBoolean("show_product_code", b) }
        chkProductInfo.setOnCheckedChangeListener { _, b -> SettingTable.instance.putBoolean("show_product_info", b) }
        chkHideOff.setOnCheckedChangeListener { _, b -> SettingTable.instance.putBoolean("hide_off", b) }
        chkPreviosDebt.setOnCheckedChangeListener { _, b -> SettingTable.instance.putBoolean("show_previos_debt", b) }

        val invoiceSize = ExpandableLayout(
            this, lytAll,
            mString = getString(R.string.invoice_size)

        )
        // A horizontal body, so the radio group sits in one row.
        invoiceSize.lytBody.orientation = LinearLayout.HORIZONTAL

        radioGroupPaperSize = RadioGroup(this)
        radioGroupPaperSize.orientation = RadioGroup.HORIZONTAL
        invoiceSize.lytBody.addView(radioGroupPaperSize)

        radioBtnMini = ViewFactory.createRadioButton(
            this,
            radioGroupPaperSize,
            getString(R.string.bill)
        )

        radioBtnHorizontal = ViewFactory.createRadioButton(
            this,
            radioGroupPaperSize,
            getString(R.string.horizantal)
        )

        radioBtnVertical = ViewFactory.createRadioButton(
            this,
            radioGroupPaperSize,
            getString(R.string.vertival)
        )

        // Ids are assigned after the buttons join the group. The group listener matches on these
        // ids, and RadioGroup needs them to keep a single button checked.
        radioBtnHorizontal.id = R.id.radioBtnHorizontal
        radioBtnVertical.id = R.id.radioBtnVertical
        radioBtnMini.id = R.id.radioBtnMini

        // paper size codes: 1 vertical, 2 horizontal, 8 bill
        when (InvoiceSettings.getPaperSize()) {
            // Runs before the group listener is set, so restoring the choice neither saves it
            // again nor changes the product options. A stored code other than these three leaves
            // no button checked.
            2 ->
                radioBtnHorizontal.isChecked = true

            8 ->
                radioBtnMini.isChecked = true

            1 ->
                radioBtnVertical.isChecked = true

        }

        val invoiceThemes = ExpandableLayout(
            this, lytAll,

            mString = getString(R.string.invoice_theme)
        )
        // lytThemes is assigned after the rows are added.
        addThemeOptions(invoiceThemes.lytBody)
        lytThemes = invoiceThemes.lytBody

        val storeLogo = ExpandableLayout(
            this, lytAll,

            mString = getString(R.string.store_logo),
            mGravity = Gravity.CENTER
        )
        // Tapping the logo records it as the target slot before the import popup opens, so the
        // later crop result writes the logo file.
        imgLogo = MyImageView(
            mContext = activityRef,
            wrapLayout = storeLogo.lytBody,
            imgDescString = getString(R.string.logo_image),
            resText = R.string.ic_lin_camera,
            onClick = {
                selectedImageView = imgLogo
                PopUps.showImportImagePopup(this)
            }
        )
        txtDeleteLogo = ViewFactory.createTextView(
            this, storeLogo.lytBody,
            getString(
                R.string.remove_logo
            ), R.color.colorAttention,
            gravity = Gravity.CENTER
        )
        txtDeleteLogo.visibility = View.GONE

        val signature = ExpandableLayout(
            this, lytAll,

            mString = getString(R.string.signature)
        )
        // The signature opens a separate screen instead of the import popup. awaitingSign makes
        // onResume reload the signature on return, and selectedImageView is set as well for the
        // crop path.
        imgSign =
            MyImageView(
                activityRef, signature.lytBody,
                imgDescString = getString(R.string.sign_image),
                resText = R.string.ic_lin_camera,
                onClick = {
                    startActivity(Intent(activityRef, ActivitySign::class.java))
                    awaitingSign = true
                    selectedImageView = imgSign
                }
            )
        txtDeleteSign = ViewFactory.createTextView(
            this,
            signature.lytBody, getString(R.string.remove_signature),
            R.color.colorAttention,
            gravity = Gravity.CENTER
        )
        txtDeleteSign.visibility = View.GONE

        val stamp = ExpandableLayout(
            this, lytAll,

            mString = getString(R.string.stamp),
            mGravity = Gravity.CENTER
        )

        // The stamp preview gets an explicit width from the _90sdp dimension; otherwise it works
        // like the logo.
        imgStamp =
            MyImageView(
                mContext = activityRef,
                wrapLayout = stamp.lytBody,
                imgDescString = getString(R.string.stamp_image),
                resText = R.string.ic_lin_camera,
                width = AppUtils.getDimensionPx(R.dimen._90sdp),
                onClick = {
                    selectedImageView = imgStamp
                    PopUps.showImportImagePopup(this)
                }
            )
        txtDeleteStamp = ViewFactory.createTextView(
            this,
            stamp.lytBody,
            getString(R.string.remove_stamp),
            R.color.colorAttention,
            gravity = Gravity.CENTER
        )
        txtDeleteStamp.visibility = View.GONE

        // After confirmation, the preview is cleared, the file is deleted and the link is hidden.
        // Cancelling leaves everything as it was.
        txtDeleteLogo.setOnClickListener {
            PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.attention),
                getString(R.string.are_you_sure),
                onOk = {

                    imgLogo.imageView.setImageDrawable(null)
                    val file = File(G.getShopLogoPath())
                    file.delete()
                    txtDeleteLogo.visibility = View.GONE
                }
            )
        }
        txtDeleteSign.setOnClickListener {
            PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.attention),
                getString(R.string.are_you_sure),
                onOk = {

                    imgSign.imageView.setImageDrawable(null)
                    val file = File(G.getSignPath())
                    file.delete()
                    txtDeleteSign.visibility = View.GONE
                }
            )
        }
        txtDeleteStamp.setOnClickListener {
            PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.attention),
                getString(R.string.are_you_sure),
                onOk = {

                    imgStamp.imageView.setImageDrawable(null)
                    val file = File(G.getStampPath())
                    file.delete()
                    txtDeleteStamp.visibility = View.GONE
                }
            )
        }

        // Existing images are loaded only when storage permission is granted. Otherwise the
        // previews stay empty and the remove links stay hidden, even if the files exist.
        if (AppUtils.isStoragePermissionGranted(activityRef)) {
            val fileLogo = File(G.getShopLogoPath())
            if (fileLogo.exists()) {
                // BitmapFactory returns null for a file it cannot decode, which leaves the preview
                // empty while the remove link still shows.
                val myBitmap = BitmapFactory.decodeFile(fileLogo.absolutePath)
                imgLogo.imageView.setImageBitmap(myBitmap)
                txtDeleteLogo.visibility = View.VISIBLE
            }

            val fileSign = File(G.getSignPath())
            if (fileSign.exists()) {
                loadSvgSignature()
                txtDeleteSign.visibility = View.VISIBLE
            }

            val fileStamp = File(G.getStampPath())
            if (fileStamp.exists()) {
                val myBitmap = BitmapFactory.decodeFile(fileStamp.absolutePath)
                imgStamp.imageView.setImageBitmap(myBitmap)
                txtDeleteStamp.visibility = View.VISIBLE
            }
        }


        // Each choice stores its code through InvoiceSettings.setPaperSize. Horizontal and
        // vertical also show the product options, while bill leaves their visibility as it was.
        radioGroupPaperSize.setOnCheckedChangeListener { _, checkedId ->

            when (checkedId) {
                R.id.radioBtnMini -> {
                    InvoiceSettings.setPaperSize(8)
                }

                R.id.radioBtnHorizontal -> {
                    InvoiceSettings.setPaperSize(2)
                    setProductOptionsHidden(false)
                }

                R.id.radioBtnVertical -> {
                    InvoiceSettings.setPaperSize(1)
                    setProductOptionsHidden(false)
                }

            }
        }


    }

    /**
     * Returning from the signature screen reloads the signature once. The flag is cleared first,
     * so later resumes skip this. If no signature file exists, the preview and link stay as they
     * were.
     */
    override fun onResume() {
        super.onResume()
        if (awaitingSign) {
            awaitingSign = false
            val fileSign = File(G.getSignPath())
            if (fileSign.exists()) {
                txtDeleteSign.visibility = View.VISIBLE
                loadSvgSignature()
            }

        }

    }


}
