/*
 * Provides the screen that creates a new cheque row or edits an existing one; a positive
 * "cheque_id" extra selects edit mode. onCreate reads the party ids and flags from the intent,
 * checks the add or edit permission and builds the form views into lytAll in display order.
 * buildFieldList then maps the generic inputs to cheque table columns and, in edit mode, fills
 * them through loadChequeFromDb. The bottom center button runs onBeforeExit. For a new cheque it
 * validates the form, inserts a row and returns the new id as the result. In edit mode it hands
 * off to saveEditedCheque, which updates the row by cheque_id. The type selector callbacks and
 * person or account pickers write payerId, receiverId, fundAccId and transferToId, and both save
 * paths read those fields.
 */
package ir.zallemex.supermarket.cheque

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.marketer.Permissions
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.MoneyFormat
import tools.Animations
import tools.Constants
import tools.activity.ActivityRoot
import tools.activity.ActivityRoot.ColumnEntry
import tools.activity.login.Login
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.ExpandableLayout
import tools.custom_views.my_selector.MySelector
import tools.custom_views.StatusTextView
import tools.my_selector.other.ActivitySelectList
import tools.AppUtils
import tools.CursorHelper
import fundacc.FundAccTable

/**
 * Uses isBusy, columnEntries, img, img2, bitmap and bottomView inherited from ActivityRoot; isBusy
 * here means the screen is editing an existing cheque.
 */
class ActivityAddOrEditCheque : ActivityRoot() {
    lateinit var lytAll: LinearLayout

    lateinit var chequePrice: MyEditText
    lateinit var bankName: MyEditText
    lateinit var chequeNumber: MyEditText
    lateinit var moreInfo: MyEditText

    lateinit var account: StatusTextView
    lateinit var recive_date: MyDateView
    lateinit var dueDate: MyDateView


    lateinit var transfer_expand: ExpandableLayout
    lateinit var txt_transfer_to: StatusTextView
    lateinit var transfer_data: MyDateView

    lateinit var payReciveTypeSelector: MySelector
    lateinit var payerName: StatusTextView
    lateinit var reciverName: StatusTextView


    private var buySellId: Long = 0
    /**
     * 0 means no person chosen yet; the type selector sets the own side to -1 next to the "myself"
     * label, and onBeforeExit needs at least one side to be positive.
     */
    var payerId: Long = 0
    var receiverId: Long = 0
    private var chequeId: Long = 0
    /**
     * Read only from the Constants.draft extra in onCreate; a draft locks the type selector and
     * party fields, and its insert adds sender and user columns.
     */
    var isDraft: Boolean = false
        private set
    /**
     * Id of the chosen bank account, or 0 when none is chosen or the account field is cleared.
     */
    var fundAccId: Long = 0
    /**
     * Person a received cheque is passed on to; 0 means no transfer, and both save paths reject a
     * target equal to either party.
     */
    var transferToId: Long = 0
    /**
     * Filled from Cheque.instance.updateTimeColumn and passed with the image name to ImageLoader.
     */
    private var imageId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        chequeId = intent.getLongExtra("cheque_id", 0)
        // Edit mode is any positive cheque_id; a missing extra gives 0 and therefore add mode.
        this.isBusy = chequeId > 0
        // Missing party extras default to -1 here, while the buy_sell path below rereads them with
        // a default of 0.
        payerId = intent.getLongExtra("payer_id",-1)
        receiverId = intent.getLongExtra("receiver_id", -1)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        isDraft = intent.getBooleanExtra(Constants.draft, false)

        // Edit permission is checked against the specific cheque id, add permission against 0.
        if (this.isBusy) {
            if (Permissions.instance.isAccessRestricted(Permissions.instance.editCheque, chequeId)){

                denyPermission()
            }
        } else {
            if (Permissions.instance.isAccessRestricted(Permissions.instance.addCheque, 0)){

                denyPermission()
            }
        }
        lytAll = findViewById<View>(R.id.lytAll) as LinearLayout

        lytAll.setGravity(Gravity.CENTER)
        // The center button is the only save trigger; it wraps onBeforeExit in MyAsynTaskNew2.
        bottomView.setOnCenterClick(
            MyAsynTaskNew2(
                { this.onBeforeExit() }
            )
        )

        // Tapping the image opens camera import; the captured bitmap is later written as
        // cheque_<id>.jpg.
        img = MyImageView(
            activityRef, lytAll,
            null,
            0,
            getString(R.string.cheque_image)
        ) { PopUps.instance.launchCameraImport(this) }.img

        payReciveTypeSelector = MySelector(
            activityRef,
            lytAll,
            null,
            getString(R.string.cheque_type),
            false
        )
        // These lambdas use views created further down, so they work only because every select
        // call comes after those views are built; a select moved above them would touch an
        // uninitialized lateinit. In edit mode the guard leaves the parties untouched.
        payReciveTypeSelector.addItem(getString(R.string.payed)) {
            if (!isBusy) {
                reciverName.text = ""
                receiverId = 0
                payerId = -1
                payerName.text = getString(R.string.myself)
                account.visibility = View.VISIBLE
                transfer_expand.visibility = View.GONE
            }
        }

        // Received mode hides the bank account, because no account is debited, and shows the
        // transfer section for passing the cheque on.
        payReciveTypeSelector.addItem(getString(R.string.recived)) {
            if (!isBusy) {
                payerName.text = ""
                payerId = 0
                receiverId = -1
                reciverName.text = getString(R.string.myself)
                account.visibility = View.GONE
                transfer_expand.visibility = View.VISIBLE
            }
        }

        if (this.isBusy) {
            payReciveTypeSelector.isEnaible = false
        }

        payerName = StatusTextView(
            activityRef, lytAll, "", false, false, getString(R.string.payer)
        ) { if (isBusy || isDraft || payReciveTypeSelector.currentSelectedItem == 0) return@StatusTextView
            ActivitySelectList.startSingleSelect(activityRef, "person"){id:Long->payerId= id; payerName.text = Person.instance.getPersonName(id)};}

        reciverName = StatusTextView(
            activityRef, lytAll, "", false, false, getString(R.string.reciver)
        ) { if (isBusy || isDraft || payReciveTypeSelector.currentSelectedItem != 0) return@StatusTextView
            ActivitySelectList.startSingleSelect(activityRef, "person"){id:Long->receiverId= id; reciverName.text = Person.instance.getPersonName(id)};}

        chequePrice = MyEditText(
            activityRef,
            lytAll,
            "",
            getString(R.string.cheque_price), false, 0,
            MyEditText.defaultInputType
        )
        account = StatusTextView(
            activityRef, lytAll, "", false,
            true, getString(R.string.bank_acc)
        ) {
               // The chosen account id is kept in fundAccId, and the field shows the HTML text
               // from getFundHtml.
               ActivitySelectList.startSingleSelect(activityRef,ActivitySelectList.accountTable){
                   id-> fundAccId = id
                   account.setText(Html.fromHtml (FundAccTable.instance.getFundHtml(id)))

               }
        }
        account.setOnClear { fundAccId = 0 }

        // A cheque received by myself needs no bank account, so the field starts hidden.
        if (receiverId == Constants.myselfId)
            account.visibility =
                View.GONE
        dueDate = MyDateView(this, lytAll, null, "", getString(R.string.due_date),"",MyDateView.dateMode,0,false,false,null)

        // The receive date defaults to the current date and time; loadChequeFromDb overwrites it
        // only when the stored value is non-empty.
        recive_date = MyDateView(this, lytAll, null, "", getString(R.string.recive_date_time),
            AppUtils.instance.nowDateTimeString,0,0,false,false,null)

        bankName = MyEditText(activityRef, lytAll, "", getString(R.string.cheque_bank), false, 0)

        chequeNumber =
            MyEditText(activityRef, lytAll, "", getString(R.string.cheque_number), false, 0)

        moreInfo = MyEditText(
            activityRef, lytAll, "", getString(R.string.more_info), false, 0,
            MyEditText.defaultInputType, 1000
        )


        // Collapsible section for passing a received cheque on to another person; paid mode and
        // drafts hide it.
        transfer_expand = ExpandableLayout(
            activityRef,
            lytAll,
            0,
            0f,
            getString(R.string.attach_cheque),
            false,
            false,
            null
        )

        txt_transfer_to = StatusTextView(
            activityRef, transfer_expand.lytBody, "", false, false,
            getString(R.string.transfer_cheque)) { ActivitySelectList.startSingleSelect(activityRef,"person",payerId){id:Long -> transferToId = id; txt_transfer_to.text= Person.instance.getPersonName(id);}}
        txt_transfer_to.setOnClear{ transferToId = 0;  txt_transfer_to.text= ""}

        transfer_data = MyDateView(activityRef, transfer_expand.lytBody, null, "", getString(R.string.transfer_date),""
            ,MyDateView.dateMode,0,false,false,null)

        columnEntries.add(ColumnEntry(transfer_data,"transfer_date_time"))

        if (this.isBusy) {
            setTitleText(getString(R.string.edit_cheque))
            payReciveTypeSelector.isEnaible = false
        } else {
            setTitleText(getString(R.string.add_new_cheque))

            // An explicit 0 for one party marks that side as the other person. For example,
            // payer_id=0 selects item 1, which sets payerId to 0 and receiverId to -1. A missing
            // extra gives -1, so neither line fires.
            if (payerId == 0L) payReciveTypeSelector.select(1, false, false)
            if (receiverId == 0L) payReciveTypeSelector.select(0, false, false)
        }

        // Without a buy_sell link, the type is chosen once more from payerId: myself as payer
        // means paid, anything else means received.
        if (buySellId == 0L) {
            if (payerId == Constants.myselfId)
                payReciveTypeSelector.selectItem(
                    0,
                    false
                )
            else
                payReciveTypeSelector.selectItem(
                    1,
                    false
                )
        }

        // A cheque tied to a buy_sell record gets its parties from the intent, fixed with names
        // shown, and the type cannot be changed.
        if (buySellId > 0) {
            payerId = intent.getLongExtra("payer_id", 0)
            receiverId = intent.getLongExtra("receiver_id", 0)
            payerName.text = Person.instance.getPersonName(payerId)
            reciverName.text = Person.instance.getPersonName(receiverId)

            if (payerId == Constants.myselfId)
                payReciveTypeSelector.applySelection(
                    0,
                    false,
                    false
                )
            else
                payReciveTypeSelector.applySelection(
                    1,
                    false,
                    false
                )
            payReciveTypeSelector.isEnaible = false
        }

        // A draft shows both names read-only and never offers a transfer.
        if(isDraft){
            payReciveTypeSelector.isEnaible = false
            payerName.text = Person.instance.getPersonName(payerId)
            reciverName.text = Person.instance.getPersonName(receiverId)
            transfer_expand.visibility = View.GONE
        }

        // Runs last so loading a stored cheque overwrites the defaults and selections made above.
        buildFieldList()

    }


    /**
     * Rebuilds the view-to-column mapping from scratch, so earlier columnEntries additions are
     * dropped. The save paths write one column for each entry, in this order.
     */
    fun buildFieldList() {
        columnEntries.clear()
        columnEntries.add(ColumnEntry(dueDate, "due_date"))
        columnEntries.add(ColumnEntry(recive_date, Cheque.instance.dateTimeColumn))
        columnEntries.add(ColumnEntry(chequePrice, "amount"))
        columnEntries.add(ColumnEntry(bankName, "bank_name"))
        columnEntries.add(ColumnEntry(chequeNumber, "cheque_number"))
        columnEntries.add(ColumnEntry(moreInfo, Cheque.instance.infoColumn))

        // Loading needs the mapped views and the type selector to exist, so it runs only after the
        // mapping is built.
        if(isBusy){
            loadChequeFromDb()
        }
    }

    override fun onBeforeExit() {
        if (this.isBusy) saveEditedCheque()
        else {


            // At least one party id must be positive; the -1 "myself" marker and 0 both count as
            // missing.
            if (payerId <= 0 && receiverId <= 0) {
                AppUtils.instance.showStringResToast(R.string.person_not_selected)
                return
            }

            if (transferToId > 0 && (transferToId == payerId || transferToId == receiverId)) {
                Animations.instance.shake(activityRef, txt_transfer_to)
                AppUtils.instance.showStringResToast(R.string.error)
                return
            }

            // item 0 is a paid cheque, item 1 a received one
            if(validateParties) {
                if (payReciveTypeSelector.currentSelectedItem == 0) {
                    if (receiverId == 0L) {
                        PopUps.instance.showPopUp(
                            activityRef,
                            getString(R.string.attention),
                            getString(R.string.reciver_not_selcted),
                            getString(R.string.save_and_continue),
                            getString(R.string.cansel2),
                            null,
                            null,
                            {
                                validateParties = false
                                onBeforeExit()
                            })
                        return
                    }
                } else {
                    if (payerId == 0L) {
                        PopUps.instance.showPopUp(
                            activityRef,
                            getString(R.string.attention),
                            getString(R.string.payer_not_selcted),
                            getString(R.string.save_and_continue),
                            getString(R.string.cansel2),
                            null,
                            null,
                            {
                                validateParties = false
                                onBeforeExit()
                            })
                        return
                    }

                }
            }
            // Price is the only required input; the check is on text length, not on a parsed
            // value.
            if (chequePrice.string.length < 1) {
                chequePrice.showErrorRes(R.string.cheque_price_not_insert)
                return
            }


            val keyValues: ArrayList<KeyValuePair> = ArrayList<KeyValuePair>()

            // Each mapped view contributes its current text under its column name, so an empty
            // date is stored as an empty string.
            for (entry in columnEntries)
                keyValues.add(
                    KeyValuePair(
                        entry.columnName,
                        AppUtils.instance.getInputText(entry.editor).toString() + ""
                    )
                )

            keyValues.add(KeyValuePair("buy_sell_id", buySellId.toString() + ""))
            keyValues.add(KeyValuePair("payer_id", payerId.toString() + ""))
            keyValues.add(KeyValuePair("receiver_id", receiverId.toString() + ""))
            keyValues.add(KeyValuePair("fund_acc_id", fundAccId.toString() + ""))
            // New cheques always start with is_passed "1"; loadChequeFromDb refuses to edit a
            // cheque whose value is 2.
            keyValues.add(KeyValuePair("is_passed", "1"))
            keyValues.add(KeyValuePair("transfer_to_id", transferToId.toString() + ""))
            keyValues.add(KeyValuePair("transfer_date_time", transfer_data.string.toString() + ""))
            keyValues.add(
                KeyValuePair(
                    "name", Person.instance.getPersonName(Math.max(payerId, receiverId)) + ""
                )
            )

            // For drafts, the user's info text is replaced by the draft marker, and the row is
            // flagged to send and stamped with the current user name.
            if(isDraft){
                val userName  = Login.getUserName()
                KeyValuePair.removeByKey(keyValues, Cheque.instance.infoColumn)
                keyValues.add(KeyValuePair( Cheque.instance.sendToServerColumn,"1"))
                keyValues.add(KeyValuePair(PayReciveTable.instance.insertByUserColumn,userName))
                keyValues.add(KeyValuePair(PayReciveTable.instance.updateByUserColumn,userName))
                keyValues.add( KeyValuePair(Cheque.instance.infoColumn, Constants.draft))
            }
            DB.instance.insert("cheque", keyValues, true)

            // The id comes from Cheque.instance.nextId after the insert and names both the image
            // file and the result extra.
            val newId = Cheque.instance.nextId
            if (bitmap != null)
                AppUtils.instance.saveBitmapToFile(
                    bitmap!!,
                    "cheque_$newId.jpg"
                )

            val retuenIntent = Intent()

            // The caller gets the new id in "cheque_id" with RESULT_OK; the early returns above
            // finish nothing and set no result.
            retuenIntent.putExtra("cheque_id", newId)
            setResult(RESULT_OK, retuenIntent)
            finish()
        }
    }

    /**
     * Update path: it writes the mapped columns, account, transfer fields and name, but leaves
     * payer, receiver, buy_sell_id and is_passed unchanged.
     */
    fun saveEditedCheque() {


        // Shows a toast here instead of the inline field error used when adding.
        if (chequePrice.string.length == 0) {
            AppUtils.instance.showStringResToast(R.string.cheque_price_not_insert)
            return
        }

        if (transferToId > 0 && (transferToId == payerId || transferToId == receiverId)) {
            Animations.instance.shake(activityRef, txt_transfer_to)
            AppUtils.instance.showStringResToast(R.string.error)
            return
        }

        val keyValues: ArrayList<KeyValuePair> = arrayListOf()

        for (entry in columnEntries)
            keyValues.add(
                KeyValuePair(
                    entry.columnName,
                    AppUtils.instance.getInputText(entry.editor).toString() + ""
                )
            )

        keyValues.add(KeyValuePair("fund_acc_id", fundAccId.toString() + ""))

        keyValues.add(KeyValuePair("transfer_to_id", transferToId.toString() + ""))
        keyValues.add(KeyValuePair("transfer_date_time", transfer_data.string.toString() + ""))

        // The name column is recomputed with the same larger-id rule as the insert, using the ids
        // loaded from the row.
        keyValues.add(
            KeyValuePair(
                "name", Person.instance.getPersonName(Math.max(payerId, receiverId)).toString()
            )
        )


        DB.instance.updateWhere(
            "cheque",
            keyValues, KeyValuePair("cheque_id", chequeId.toString() + ""),
            true
        )

        // Overwrites the same cheque_<id>.jpg name that loadChequeFromDb reads, so a new photo
        // replaces the old one.
        if (bitmap != null)
            AppUtils.instance.saveBitmapToFile(
                bitmap!!,
                "cheque_$chequeId.jpg"
            )

        AppUtils.instance.showStringResToast(R.string.cheque_edited)
        finish()
    }

    /**
     * Fills the form from the row with this chequeId. It must run after every view and the type
     * selector exist, because it sets their text and selection.
     */
    fun loadChequeFromDb() {

        val cursor =
            G.database.rawQuery("SELECT * FROM cheque where cheque_id = '$chequeId' ;", null)
        if (cursor.moveToFirst()) {
            // Stored ids replace the intent values, so the save paths and the name column use the
            // row's parties.
            payerId = CursorHelper.getLongOrZero(cursor, "payer_id")
            receiverId = CursorHelper.getLongOrZero(
                cursor, "receiver_id"
            )
            payerName.text = Person.instance.getPersonName(payerId)
            reciverName.text = Person.instance.getPersonName(receiverId)
            bankName.setText(CursorHelper.getString(cursor, "bank_name"))
            moreInfo.setText(
                CursorHelper.getString(cursor, Cheque.instance.infoColumn)
            )

            chequeNumber.setText(CursorHelper.getString(cursor, "cheque_number"))
            chequePrice.setText(
                MoneyFormat.instance.format2(
                    CursorHelper.getDouble(cursor, "amount")
                )
            )



            fundAccId = CursorHelper.getLongOrZero(cursor, "fund_acc_id")

            transferToId =  CursorHelper.getLongOrZero(cursor, "transfer_to_id")

            transfer_data.setText(CursorHelper.getString(cursor,"transfer_date_time"))


            imageId = CursorHelper.getLongOrZero(cursor,Cheque.instance.updateTimeColumn)

            val dueDateStr = CursorHelper.getString(cursor,"due_date")
            val reciveDateTimeStr = CursorHelper.getString(cursor, Cheque.instance.dateTimeColumn)


            // A cheque with is_passed 2 cannot be edited: the screen closes right away and skips
            // the selection and image loading below.
            if (CursorHelper.getIntOrZero(cursor, "is_passed") == 2) {
                cursor.close()
                AppUtils.instance.showStringResToast(R.string.edit_passed_cheque_unavailable)
                finish()
                return
            }

            // Paid cheques select item 0 and show the account name; any other payer selects the
            // last item, which is received, and shows the transfer section.
            if (payerId == Constants.myselfId) {
                payReciveTypeSelector.selectItem(
                    0,
                    true
                )
                account.text =
                    FundAccTable.instance.getFundName(
                        fundAccId
                    )
                transfer_expand.visibility = View.GONE
            } else {
                payReciveTypeSelector.selectLast()
                transfer_expand.visibility = View.VISIBLE
            }
            if(transferToId > 0)
             txt_transfer_to.text = Person.instance.getPersonName( transferToId)

            // Empty stored dates leave the view defaults, so the receive date keeps the current
            // time.
            if (dueDateStr.length > 0) {
                dueDate.setText(dueDateStr)
            }
            if (reciveDateTimeStr.length > 0) {
                recive_date.setText(reciveDateTimeStr)
            }
        }
        cursor.close()
        // The image is requested even when no row matched; the same "cheque_" prefix and id are
        // used when saving.
        ImageLoader().loadImage(
            activityRef,
            "cheque_" + chequeId,
            img2, imageId
        )


    }



    /**
     * Starts true for each screen instance and is only cleared by confirming the missing-party
     * popup, so later saves on this screen skip that prompt.
     */
    private var validateParties: Boolean = true

}
