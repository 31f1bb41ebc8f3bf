/*
 * Edits the draft text templates kept in DraftSettings: one each for debt, buy, sell, pay and
 * receive, plus an extension text and a flag for adding it. onCreate shows an explanatory card,
 * then a checkbox and six editors prefilled from the stored values. The checkbox writes its
 * setting as soon as it changes. The six texts are written only when onBeforeExit runs, and
 * tapping the bottom card triggers that.
 */
package ir.zallemex.supermarket.draft

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.adin.supermarket.R
import com.rey.material.widget.CheckBox
import settings.DraftSettings
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

class ActivityMakeDraft : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    lateinit var chkAddExtension: CheckBox
    lateinit var edtExtensionName: MyEditText
    lateinit var edtDebit: MyEditText
    lateinit var edtBuy: MyEditText
    lateinit var edtSell: MyEditText
    lateinit var edtPay: MyEditText
    lateinit var edtRecive: MyEditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        lytAll = findViewById(R.id.lytAll)
        titleText = getString(R.string.draft_texts)
        setFabTextRes(R.string.ic_lin_save)
        bottomView.txtRight.visibility = View.GONE
        disableSwipe()
        ViewFactory.createTextView(activityRef, lytAll, getString(R.string.draft_desc), gravity = Gravity.START).apply {
            textSize = AppUtils.dimenDp(R.dimen._11sdp)
            setBackgroundResource(R.drawable.rounded_gray)
            // A single pixel padding value, truncated to an Int, is applied to all four sides.
            val padding = AppUtils.dimenPx(R.dimen._12sdp).toInt()
            setPadding(padding, padding, padding, padding)
        }
        chkAddExtension = ViewFactory.createCheckBox(activityRef, lytAll, getString(R.string.insert_person_name))
        // Each editor starts from its saved text; the extension text allows up to 3 lines and 200
        // characters, while the five draft texts allow 7 lines and 2000 characters.
        edtExtensionName = MyEditText(activityRef, lytAll, DraftSettings.getExtensionText(), getString(R.string.extension_text), max_line = 3, max_lenght = 200)
        edtDebit = MyEditText(activityRef, lytAll, DraftSettings.getDebitText(), getString(R.string.draft_debt_title), max_line = 7, max_lenght = 2000)
        edtBuy = MyEditText(activityRef, lytAll, DraftSettings.getBuyText(), getString(R.string.draft_buy_title), max_line = 7, max_lenght = 2000)
        edtSell = MyEditText(activityRef, lytAll, DraftSettings.getSellText(), getString(R.string.draft_sell_title), max_line = 7, max_lenght = 2000)
        edtPay = MyEditText(activityRef, lytAll, DraftSettings.getPayText(), getString(R.string.draft_pay_title), max_line = 7, max_lenght = 2000)
        edtRecive = MyEditText(activityRef, lytAll, DraftSettings.getReceiveText(), getString(R.string.draft_recive_title), max_line = 7, max_lenght = 2000)

        // The saved state is set before the listener is attached, so restoring it does not write
        // the setting back.
        chkAddExtension.setCheckedImmediately(DraftSettings.isAddExtension())
        chkAddExtension.setOnCheckedChangeListener { _, b ->
            DraftSettings.setAddExtension(b)
        }

        bottomView.cardView.setOnClickListener { onBeforeExit() }
    }

    override fun onBeforeExit() {
        DraftSettings.apply {
            // All six texts are stored as typed, including the extension text when the checkbox is
            // off.
            setDebitText(edtDebit.string)
            setBuyText(edtBuy.string)
            setSellText(edtSell.string)
            setPayText(edtPay.string)
            setReceiveText(edtRecive.string)
            setExtensionText(edtExtensionName.string)
        }
        AppUtils.showStringResToast(R.string.changes_saved)
        finish()
    }

    override fun onBackPressed() {
        // While a photo is selected, back only clears that selection and keeps the screen open.
        if (photoSelected) {
            clearPhotoSelection()
            return
        }
        super.onBackPressed()
    }
}
