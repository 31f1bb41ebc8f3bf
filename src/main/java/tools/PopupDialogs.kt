/*
 * Builds message-composing dialogs for a person's overall balance, a buy/sell record and a
 * pay/receive record. Each dialog inflates R.layout.popup and fills an editable box with text
 * assembled from DraftSettings options, Person lookups and MoneyFormat amounts. Checkboxes in the
 * record dialogs rebuild that text from a fixed base string plus optional attachments. Send passes
 * the current edited text and a phone number to showShareDialog, then closes the composer.
 * showShareDialog offers a general share or an SMS; both convert digits through
 * AppUtils.convertDigitsToPersian before handing off to AppUtils.
 */
package tools

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import kotlin.jvm.internal.Ref
import settings.DraftSettings
import tools.DB.DbRecords
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

object PopupDialogs
{
    // Returns the object itself, so code written against an instance accessor reaches the same
    // singleton.
    val instance: PopupDialogs get() = this

    // Separator placed between lines in every composed message, in the checkbox rebuilds and in
    // the item-list prefix.
    private var lineBreak = "\n"
    // Composes a balance message for personId: the optional name and separator, the debt suffix,
    // then one amount line whose label depends on the sign of Person.getRemain. The dialog is
    // shown only when the activity is not finishing, but its views are filled either way.
    fun showPersonDebtPopup(act: Activity, personId: Long)
    {
        val dialogBuilder = AlertDialog.Builder(act)
        val inflater = act.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup, null) as ViewGroup
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (!act.isFinishing) alertDialog.show()
        val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = dialogView.findViewById<View>(R.id.txtDesc)
        txtDesc.setVisibility(View.GONE)
        val yes = dialogView.findViewById<TextView>(R.id.txtYes)
        yes.setText(act.getText(R.string.send))
        txtTitle.setText(R.string.send_all_debt_person)
        val edt = dialogView.findViewById<MyEditText>(R.id.edt)
        edt.setVisibility(View.VISIBLE)
        edt.setMaxLine(50)
        edt.setMaxLenght(5000)
        val phone = Person.getPhone(personId)
        val remain = Person.getRemain(personId)
        var textForSend = ""
        if (DraftSettings.isShowPersonName())
            textForSend += Person.getName(personId) + " " + DraftSettings.getPersonSeparator()

        textForSend += DraftSettings.getDebtSuffix()
        // A negative remain is printed as its magnitude under all_your_request; zero or positive
        // goes under all_your_debt. For example, a remain of -2500 prints 2500 as the request
        // amount.
        if (remain < 0)
        {
            textForSend += " " + lineBreak + " " + act.getString(R.string.all_your_request) + " : " + MoneyFormat.format2(-remain) + " " + G.getCurrency()
        }
        else
        {
            textForSend += " " + lineBreak + " " + act.getString(R.string.all_your_debt) + " : " + MoneyFormat.format2(remain) + " " + G.getCurrency()
        }
        edt.setText(textForSend)
        yes.setOnClickListener { v -> sendTextFromDialog(act, edt, phone, alertDialog, v) }
        dialogView.findViewById<View>(R.id.cardNo).setVisibility(View.GONE)
        AppUtils.applyViewGroupStyle(dialogView)
    }

    // Reads the editor when Send is tapped, so manual edits are what get shared. The share dialog
    // opens before this composer is dismissed.
    private fun sendTextFromDialog(act: Activity, edt: MyEditText, phone: String, alertDialog: AlertDialog, v: View)
    {
        showShareDialog(act, edt.getString(), phone)
        alertDialog.dismiss()
    }

    // Composes a message for the buy/sell record from DbRecords.buySell(personId), with checkboxes
    // that append the item list and the overall balance. The suffix choice, item list and cheque
    // total use personId directly. The name, phone and balance use maxTransactionPerson instead.
    fun showBuyListPopup(act: Activity, personId: Long)
    {
        val dialogBuilder = AlertDialog.Builder(act)
        val inflater = act.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup, null) as ViewGroup
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCanceledOnTouchOutside(true)
        if (!act.isFinishing) alertDialog.show()
        val mainLayout = dialogView.findViewById<LinearLayout>(R.id.lytAll)
        val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = dialogView.findViewById<View>(R.id.txtDesc)
        txtDesc.setVisibility(View.GONE)
        val yes = dialogView.findViewById<TextView>(R.id.txtYes)
        yes.setText(act.getText(R.string.send))
        txtTitle.setText(R.string.send_transaction_message)
        val edt = dialogView.findViewById<MyEditText>(R.id.edt)
        edt.setVisibility(View.VISIBLE)
        edt.setMaxLine(50)
        edt.setMaxLenght(5000)
        val chkList = ViewFactory.createCheckBox(act, mainLayout, act.getString(R.string.attach_buy_list))
        val chkAllDebit = ViewFactory.createCheckBox(act, mainLayout, act.getString(R.string.atach_all_debt))
        chkList.applyStyle(R.style.checkBoxWhite)
        chkAllDebit.applyStyle(R.style.checkBoxWhite)
        chkList.setTextColor(CursorHelper.getColor(act, R.color.textAlwaysWhite))
        chkAllDebit.setTextColor(CursorHelper.getColor(act, R.color.textAlwaysWhite))

        val isPerson = BuySellRepository.isBuyerDefault(personId)
        val bs = DbRecords.buySell(personId)
        // Takes the numerically larger of the record's buyer and seller ids. With buyerId 7 and
        // sellerId 3, person 7's name, phone and balance are used.
        val maxTransactionPerson=maxOf(bs.buyerId,bs.sellerId)
        val itemsList = lineBreak + act.getString(R.string.products_services) + " : " + lineBreak + BuySellRepository.getItemsText(personId)
        // The paid figure adds the record's debtAmount to the cheque total for personId. The debt
        // line shows amount minus that sum: amount 100000, debtAmount 30000 and cheques 20000 give
        // paid 50000 and debt 50000.
        val payedAmount = bs.debtAmount + Cheque.getTotalAmount(personId)
        var txt = ""

        if(DraftSettings.isShowPersonName())txt+= Person.getName(maxTransactionPerson)+" " + DraftSettings.getPersonSeparator()
        // BuySellRepository.isBuyerDefault picks between DraftSettings' checked and unchecked
        // suffixes.
        if(isPerson)
        {
            txt += DraftSettings.getCheckedSuffix()
        }
        else
        {
            txt += DraftSettings.getUncheckedSuffix()
        }

        txt += lineBreak + act.getString(R.string.date_time) + " : " + bs.getDateTimeText() + lineBreak +
                act.getString(R.string.buy_amount) + " : " + MoneyFormat.format2(bs.amount) + " " + G.getCurrency() + lineBreak +
                act.getString(R.string.pay_amount) + " : " + MoneyFormat.format2(payedAmount) + " " + G.getCurrency() + lineBreak +
                act.getString(R.string.buy_debt_amount) + " : " + MoneyFormat.format2(bs.amount - payedAmount) + " " + G.getCurrency()

        // Holds the base message that both checkbox listeners read. Because every toggle rebuilds
        // from this unchanged start, it replaces the editor contents and discards any manual
        // edits.
        val text = Ref.ObjectRef<String>()
        text.element = txt
        edt.setText(txt)
        val phone = Person.getPhone(maxTransactionPerson)
        val remain = Person.getRemain(maxTransactionPerson)

        // Built once when the dialog opens, so the attached balance is the one at opening time.
        // Its sign rule matches showPersonDebtPopup.
        val allDebitString = if (remain < 0)
        {
            act.getString(R.string.all_your_request) + " : " + MoneyFormat.format2(-remain) + " " + G.getCurrency()
        }
        else
        {
            act.getString(R.string.all_your_debt) + " : " + MoneyFormat.format2(remain) + " " + G.getCurrency()
        }

        chkList.setOnCheckedChangeListener { buttonView, isChecked ->
            onListCheckChanged(chkList, chkAllDebit, edt, text, itemsList, allDebitString, buttonView, isChecked)
        }
        chkAllDebit.setOnCheckedChangeListener { buttonView, isChecked ->
            onAllDebtCheckChanged(chkList, chkAllDebit, edt, text, itemsList, allDebitString, buttonView, isChecked)
        }
        yes.setOnClickListener { v -> sendTextFromDebtDialog(act, edt, phone, alertDialog, v) }
        dialogView.findViewById<View>(R.id.cardNo).setVisibility(View.GONE)
        AppUtils.applyViewGroupStyle(dialogView)
    }

    // Ignores buttonView and isChecked and reads both boxes instead, since the resulting text
    // depends on the pair.
    private fun onListCheckChanged(chkList: CheckBox, chkAllDebit: CheckBox, edt: MyEditText, text: Ref.ObjectRef<String>, itemsList: String, allDebitString: String, buttonView: CompoundButton, isChecked: Boolean)
    {
        updateDescriptionText(chkList, chkAllDebit, edt, text, itemsList, allDebitString)
    }

    private fun onAllDebtCheckChanged(chkList: CheckBox, chkAllDebit: CheckBox, edt: MyEditText, text: Ref.ObjectRef<String>, itemsList: String, allDebitString: String, buttonView: CompoundButton, isChecked: Boolean)
    {
        updateDescriptionText(chkList, chkAllDebit, edt, text, itemsList, allDebitString)
    }

    // Follows the same flow as sendTextFromDialog. The phone belongs to maxTransactionPerson and
    // was captured when the dialog opened.
    private fun sendTextFromDebtDialog(act: Activity, edt: MyEditText, phone: String, alertDialog: AlertDialog, view: View)
    {
        showShareDialog(act, edt.getString(), phone)
        alertDialog.dismiss()
    }

    // Rebuilds from text.element each time instead of appending, so repeated toggles never stack
    // attachments. itemsList starts with lineBreak, so the list follows a blank line. With only
    // the list checked, the text ends in a trailing line break; with both checked, the balance
    // line comes after the list.
    private fun updateDescriptionText(chkList: CheckBox, chkAllDebit: CheckBox, edt: MyEditText, text: Ref.ObjectRef<String>, itemsList: String, allDebitString: String)
    {
        if (chkList.isChecked)
        {
            if (chkAllDebit.isChecked)
                edt.setText(text.element + lineBreak + itemsList + lineBreak + allDebitString)
            else
                edt.setText(text.element + lineBreak + itemsList + lineBreak)
        }
        else if (chkAllDebit.isChecked)
        {
            edt.setText(text.element + lineBreak + allDebitString)
        }
        else
        {
            edt.setText(text.element)
        }
    }

    // Composes a message for the pay/receive record from DbRecords.payRecive(personId): the
    // optional name, then a suffix and dialog title chosen by the record type, then its date and
    // amount. One checkbox appends the balance line.
    fun showPayReceivePopup(act: Activity, personId: Long)
    {
        val dialogBuilder = AlertDialog.Builder(act)
        val inflater = act.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup, null) as ViewGroup
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCanceledOnTouchOutside(true)
        if (!act.isFinishing) alertDialog.show()
        val mainLayout = dialogView.findViewById<LinearLayout>(R.id.lytAll)
        val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = dialogView.findViewById<View>(R.id.txtDesc)
        txtDesc.setVisibility(View.GONE)
        val yes = dialogView.findViewById<TextView>(R.id.txtYes)
        yes.setText(act.getText(R.string.send))
        val edt = dialogView.findViewById<MyEditText>(R.id.edt)
        edt.setVisibility(View.VISIBLE)
        edt.setMaxLine(50)
        edt.setMaxLenght(5000)
        val chkAllDebit = ViewFactory.createCheckBox(act, mainLayout, act.getString(R.string.atach_all_debt))
        chkAllDebit.applyStyle(R.style.checkBoxWhite)
        chkAllDebit.setTextColor(CursorHelper.getColor(act, R.color.textAlwaysWhite))
        val pr = DbRecords.payRecive(personId)
        val maxTransactionPerson=maxOf(PayReciveTable.getPayerCount(personId),PayReciveTable.getReceiverCount(personId))
        val remain = Person.getRemain(maxTransactionPerson)
        val phone = Person.getPhone(maxTransactionPerson)
        var txt = ""
        if(DraftSettings.isShowPersonName())txt+= Person.getName(maxTransactionPerson)+" "+DraftSettings.getPersonSeparator()
        // Any type other than UserSession.TYPE_PAY is treated as a receipt for both the suffix and
        // the title.
        if (pr.type == UserSession.TYPE_PAY)
        {
            txt += DraftSettings.getPaySuffix()
            txtTitle.text = act.getString(R.string.send_pay_message)
        }
        else
        {
            txt += DraftSettings.getReceiveSuffix()
            txtTitle.text = act.getString(R.string.send_recive_message)
        }

        txt += lineBreak + act.getString(R.string.pay_date) + " : " + pr.getDateText() + lineBreak + act.getString(R.string.payed_amount) + " : " + MoneyFormat.format2(pr.amount) + " " + G.getCurrency()
        val text = Ref.ObjectRef<String>()
        text.element = txt
        edt.setText(txt)

        val allDebitString = if (remain < 0)
        {
            act.getString(R.string.all_your_request) + " : " + MoneyFormat.format2(-remain) + " " + G.getCurrency()
        }
        else
        {
            act.getString(R.string.all_your_debt) + " : " + MoneyFormat.format2(remain) + " " + G.getCurrency()
        }


        chkAllDebit.setOnCheckedChangeListener { buttonView, isChecked ->
            updatePayDescription(edt, text, allDebitString, buttonView, isChecked)
        }
        yes.setOnClickListener { v -> sendTextFromPayDialog(act, edt, phone, alertDialog, v) }
        dialogView.findViewById<View>(R.id.cardNo).setVisibility(View.GONE)
        AppUtils.applyViewGroupStyle(dialogView)
    }

    // Unlike the two-box case, this single checkbox's own isChecked decides the text. The text is
    // again rebuilt from the base, so toggles never accumulate.
    private fun updatePayDescription(edt: MyEditText, text: Ref.ObjectRef<String>, allDebitString: String, buttonView: CompoundButton, isChecked: Boolean)
    {
        if (isChecked)
        {
            edt.setText(text.element + lineBreak + allDebitString)
        }
        else
        {
            edt.setText(text.element)
        }
    }

    // Follows the same flow as the other send handlers: the edited text at tap time and the phone
    // captured when the dialog opened go to showShareDialog.
    private fun sendTextFromPayDialog(act: Activity, edt: MyEditText, phone: String, alertDialog: AlertDialog, v: View)
    {
        showShareDialog(act, edt.getString(), phone)
        alertDialog.dismiss()
    }

    // Reuses the import_image_popup layout, relabelling its camera row as a general share and its
    // gallery row as SMS. textToShare and phoneNumber are fixed when this dialog opens. The dialog
    // is shown only if the activity is not finishing, though the click handlers are attached
    // regardless.
    fun showShareDialog(act: Activity, textToShare: String, phoneNumber: String)
    {
        val dialogBuilder = AlertDialog.Builder(act)
        val inflater = act.layoutInflater
        val dialogView = inflater.inflate(R.layout.import_image_popup, null) as ViewGroup
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCanceledOnTouchOutside(true)
        if (!act.isFinishing) alertDialog.show()

        AppUtils.applyViewGroupStyle(dialogView)

        val txtCameraIcon = dialogView.findViewById<TextView>(R.id.txtCameraIcon)
        val txtCamera = dialogView.findViewById<TextView>(R.id.txtCamera)
        val txtGaleryIcon = dialogView.findViewById<TextView>(R.id.txtGaleryIcon)
        val txtGalery = dialogView.findViewById<TextView>(R.id.txtGalery)
        txtCameraIcon.setText(act.getString(R.string.ic_lin_share))
        txtGaleryIcon.setText(act.getString(R.string.ic_email))
        txtCamera.setText(act.getString(R.string.share))
        txtGalery.setText(act.getString(R.string.sms))
        dialogView.findViewById<View>(R.id.lytCamera).setOnClickListener { v -> shareTextByCamera(alertDialog, act, textToShare, v) }
        dialogView.findViewById<View>(R.id.lytGalery).setOnClickListener { v -> sendTextToPhone(alertDialog, act, phoneNumber, textToShare, v) }
    }

    // Closes the chooser first, then passes the text, with digits converted by
    // AppUtils.convertDigitsToPersian, to AppUtils.shareText. The phone number plays no part in
    // this route.
    private fun shareTextByCamera(alertDialog: AlertDialog, act: Activity, textToShare: String, v: View)
    {
        alertDialog.dismiss()
        AppUtils.shareText(act, AppUtils.convertDigitsToPersian(textToShare))
    }

    // Closes the chooser, applies the same digit conversion, then calls AppUtils.sendSms addressed
    // to phoneNumber.
    private fun sendTextToPhone(alertDialog: AlertDialog, act: Activity, phoneNumber: String, textToShare: String, v: View)
    {
        alertDialog.dismiss()
        AppUtils.sendSms(act, phoneNumber, AppUtils.convertDigitsToPersian(textToShare))
    }
}
