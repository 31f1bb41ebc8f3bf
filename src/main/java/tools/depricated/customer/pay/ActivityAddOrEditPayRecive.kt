/*
 * Records a new payment or receipt between the store and a person, or edits an existing one.
 * onCreate reads the ids from the intent and decides edit mode (a non-zero pay_recive_id) and pay
 * mode (the store is the payer). It then checks the matching permission and builds the form in
 * loadViews, which fills it through loadPayReciveRecord when editing. The bottom button runs
 * onBeforeExit. That method validates, then either hands edits to saveTransaction or inserts a new
 * pay_recive row plus a withdrawal (pay) or deposit (receive) row for the chosen fund account.
 * Editors registered with addColumn are written to pay_recive under their column names in both
 * save paths.
 */
package tools.depricated.customer.pay

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.adin.supermarket.R
import fundacc.FundAccTable
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import kotlin.math.max
import tools.AppUtils
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.my_selector.other.ActivitySelectList

@Suppress("KotlinConstantConditions")

class ActivityAddOrEditPayRecive : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    /**
     * Comes from the payer_id extra (-1 when absent), from the person picker, or from the stored
     * record when editing; a value equal to STORE_PERSON_ID switches the screen to pay mode.
     */
    var payerId: Long = 0
    /**
     * Comes from the receiver_id extra (-1 when absent) or the picker; loadViews overwrites it
     * with marketerId when that is set.
     */
    var receiverId: Long = 0
    /**
     * Non-zero when the receiver is a marketer: it disables both person pickers, forces the
     * receiver and adds is_marketer=1 to a new record.
     */
    private var marketerId: Long = 0
    /**
     * A zero from the intent means a new record, so onCreate generates an id up front; the
     * withdrawal or deposit rows and the image file name can then reference it within the same
     * save.
     */
    private var payReciveId: Long = 0
    lateinit var edtPayer: StatusTextView
    lateinit var edtReciver: StatusTextView
    lateinit var edtPay: MyEditText
    lateinit var edtDateTime: MyDateView
    lateinit var edtFund: StatusTextView
    lateinit var edtPayMethod: MyEditText
    lateinit var edtInfo: MyEditText
    private var edtOff: MyEditText? = null
    /**
     * True when the store is the payer; it picks withdrawal over deposit, the labels, which picker
     * is active and the permission checked.
     */
    private var isPayMode = false
    /**
     * Set from the intent extra keyed by UserSession.draft; a draft is inserted with the draft
     * marker as its info and returns its id to the caller instead of touching fund accounts.
     */
    private var isDraft = false
    /**
     * Starts as the default fund account in loadViews and is replaced by the stored value when
     * editing or by the fund picker.
     */
    var fundAccId: Long = 0
    /**
     * Holds the record's update time, which is handed to ImageLoader together with the image name.
     */
    private var pictureId: Long = 0
    /**
     * Non-zero when the payment belongs to a buy_sell record; it locks the pickers, is passed to
     * the permission checks and adds an off column on insert.
     */
    private var buySellId: Long = 0
    private var payerName: String = ""
    private var receiverName: String = ""
    /**
     * The store is the payer in pay mode, so only the receiver is chosen by hand; in receive mode
     * this click does nothing.
     */
    private fun onReceiverClick(it: View) {
        if (!isPayMode)
            return
        ActivitySelectList.starter.startSingleSelect(activityRef, "person") {
            receiverId = it
            edtReciver.setText(Person.instance.getName(receiverId))
        }
    }

    /**
     * Mirror of onReceiverClick: the payer is chosen only in receive mode, where the store is the
     * receiver.
     */
    private fun onPayerClick(it: View) {
        if (isPayMode)
            return
        ActivitySelectList.starter.startSingleSelect(activityRef, "person") {
            payerId = it
            edtPayer.setText(Person.instance.getName(payerId))
        }
    }

    /**
     * Builds the form top to bottom in lytAll, so the order of the calls below is the on-screen
     * order.
     */
    fun loadViews() {
        img = MyImageView(activityRef, lytAll) {
            PopUps.instance.showImportImagePopup(this)
        }.img
        edtPayer = StatusTextView(activityRef, lytAll, Person.instance.getName(payerId), false, false, getString(R.string.payer))
        edtReciver = StatusTextView(activityRef, lytAll, Person.instance.getName(receiverId), false, false, getString(R.string.reciver))
        // People can be changed only for a fresh, stand-alone record; a linked buy_sell, a
        // marketer or an existing record keeps both parties fixed.
        if (buySellId == 0L && marketerId == 0L && !isBusy) {
            edtReciver.setOnClickListener(::onReceiverClick)
            edtPayer.setOnClickListener(::onPayerClick)
        }

        edtPay = MyEditText(activityRef, lytAll,
            hintDescText = (if (isPayMode) getString(R.string.pay_amount) else getString(R.string.recive_amount)) + " ( " + G.currency() + " )",
            inputType = MyEditText.defaultInputType
        )
        // addColumn links the editor to a pay_recive column; both save paths read every such
        // editor from columnEntries, so an editor left unregistered is never saved.
        addColumn(edtPay, "amount")
        val fundAccTable = FundAccTable.instance
        // Set before the edit load below, which replaces it with the stored fund account.
        fundAccId = fundAccTable.defaultFundAccId
        edtFund = StatusTextView(activityRef, lytAll, fundAccTable.getFundAccName(fundAccId),
            false, false, getString(if (isPayMode) R.string.withdrawal_from_fund_acc else R.string.deposit_to_account_or_fund)) {
            ActivitySelectList.starter.startSingleSelect(activityRef, "fund_acc") {
                fundAccId = it
                edtFund.setText(FundAccTable.instance.getFundAccName(it))
                // In receive mode the description reads as a fund for cash-type accounts and as an
                // account for all other types.
                if (isPayMode)
                    edtFund.setDescText1(getString(R.string.withdrawal_from_fund_acc))
                else if (FundAccTable.instance.typeOf(it)== FundAccTable.instance.cashType)
                    edtFund.setDescText1(getString(R.string.deposit_to_fund))
                else
                    edtFund.setDescText1(getString(R.string.deposit_to_account))
            }
        }
        edtPayMethod = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.pay_method))
        addColumn(edtPayMethod, "method")
        edtInfo = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.more_info), max_line = 10, max_lenght = 1000)
        addColumn(edtInfo, PayReciveTable.instance.infoColumn)
        edtDateTime = MyDateView(activityRef, lytAll,
            hintDescText = getString(if (isPayMode) R.string.pay_date else R.string.recive_date),
            dateTimeToShow = AppUtils.instance.dateTimeString)
        addColumn(edtDateTime, PayReciveTable.instance.dateTimeColumn)
        // A marketer always receives; the name shown comes from the intent's name extra rather
        // than from the person table.
        if (marketerId > 0) {
            receiverId = marketerId
            edtReciver.setText("${intent.getStringExtra("name")}")
            edtOff?.visibility = View.GONE
        }
        // Runs last because loadPayReciveRecord writes into the editors created above.
        if (isBusy) {
            loadPayReciveRecord()
        }
    }

    /**
     * Edit path: it updates the existing withdrawal or deposit linked to payReciveId, or inserts
     * one if none is found, then rewrites the pay_recive row and marks every affected fund
     * account, person and buy_sell for refresh.
     */
    fun saveTransaction() {
        val beforLastUserId: Long
        if (isPayMode) {
            val payValues = arrayListOf<KeyValuePair>()
            payValues.add(KeyValuePair("fund_acc_id", "" + fundAccId))
            payValues.add(KeyValuePair("price", "" + edtPay.double))
            val withdrawalTable = WithdrawalTable.instance
            payValues.add(KeyValuePair(withdrawalTable.dateTimeColumn, edtDateTime.string))
            val payId = withdrawalTable.findIdByPayRecive(payReciveId)
            // The value found here is marked as a fund_acc for refresh further down, alongside the
            // current fundAccId.
            beforLastUserId = withdrawalTable.findIdByFundAcc(payId)
            payValues.add(KeyValuePair("person_id", "" + receiverId))
            payValues.add(KeyValuePair("pay_recive_id", "" + payReciveId))
            if (payId > 0) {//update
                DB.instance.updateWhere("withdrawal", payValues, KeyValuePair("withdrawal_id", "" + payId), true)
            } else //insert
                DB.instance.insert("withdrawal", payValues, true)

        } else {
            val reciveValues = arrayListOf<KeyValuePair>()
            reciveValues.add(KeyValuePair("fund_acc_id", "" + fundAccId))
            reciveValues.add(KeyValuePair("price", "" + edtPay.double))
            val depoTable = DepositTable.instance
            reciveValues.add(KeyValuePair(depoTable.dateTimeColumn, edtDateTime.string))
            val depId = depoTable.getLastDepositIdByPayRecive(payReciveId)
            beforLastUserId = depoTable.countByFundAcc(depId)

            // Only a new deposit gets pay_recive_id and person_id; an update leaves the existing
            // row's link and person as they are.
            if (depId > 0) {
                DB.instance.updateWhere("deposit", reciveValues, KeyValuePair("deposit_id", "" + depId), true)
            } else {//insert
                reciveValues.add(KeyValuePair("pay_recive_id", "" + payReciveId))
                reciveValues.add(KeyValuePair("person_id", "" + payerId))
                DB.instance.insert("deposit", reciveValues, true)
            }
        }
        // Rewrites only the form columns and the fund account; payer, receiver and buy_sell_id on
        // pay_recive stay as first saved.
        val payReciveValues = arrayListOf<KeyValuePair>()
        for (column in columnEntries) {
            payReciveValues.add(KeyValuePair(column.columnName, AppUtils.instance.getInputText(column.editor)))
        }
        payReciveValues.add(KeyValuePair("fund_acc_id", "" + fundAccId))
        DB.instance.updateWhere("pay_recive", payReciveValues, KeyValuePair("pay_recive_id", "" + payReciveId), true)
        BaseTable.tableHelper.markMustUpdate("fund_acc", fundAccId)
        BaseTable.tableHelper.markMustUpdate("fund_acc", beforLastUserId)
        BaseTable.tableHelper.markMustUpdate("person", payerId)
        BaseTable.tableHelper.markMustUpdate("person", receiverId)
        BaseTable.tableHelper.markMustUpdate("buy_sell", buySellId)
        // The image is stored as pay_recive_<id>.jpg, the same name loadPayReciveRecord passes to
        // ImageLoader.
        if (bitmap != null)
            AppUtils.instance.saveBitmapToFile(bitmap!!, "pay_recive_" + payReciveId + ".jpg")
        AppUtils.instance.showStringResToast(R.string.pay_edited)
        finish()
    }

    /**
     * Save action run from the bottom button. The checks run in order: both parties being the
     * store without a marketer, no party chosen, then the edit path. Only after those does it
     * check for a zero amount and insert a new record.
     */
    override fun onBeforeExit() {
        // For example, with payer and receiver both set to STORE_PERSON_ID and marketerId 0,
        // nothing is saved and person_not_found is shown.
        if (payerId == UserSession.STORE_PERSON_ID && receiverId == UserSession.STORE_PERSON_ID && marketerId == 0L) {
            AppUtils.instance.showStringResToast(R.string.person_not_found)
            return
        }
        if (payerId <= 0L && receiverId <= 0L) {
            AppUtils.instance.showStringResToast(R.string.person_not_selected)
            return
        }
        // Edits go straight to saveTransaction, so the zero-amount check below applies only to new
        // records.
        if (isBusy) {
            saveTransaction()
            return
        }
        if (edtPay.double == 0.0) {
            edtPay.showErrorRes(R.string.amount_not_insert)
            return
        }
        val payReciveValues = arrayListOf<KeyValuePair>()
        payReciveValues.add(KeyValuePair("pay_recive_id", "" + payReciveId))
        payReciveValues.add(KeyValuePair("buy_sell_id", "" + buySellId))

        payReciveValues.add(KeyValuePair("payer_id", "" + payerId))
        payReciveValues.add(KeyValuePair("receiver_id", "" + receiverId))
        payReciveValues.add(KeyValuePair("fund_acc_id", "" + fundAccId))
        payReciveValues.add(KeyValuePair("buy_sell_id", "" + buySellId))

        for (column in columnEntries) {
            payReciveValues.add(KeyValuePair(column.columnName, AppUtils.instance.getInputText(column.editor)))
        }
        // A draft only gets the pay_recive row: no withdrawal or deposit, no fund recalculation
        // and no person update.
        if (isDraft) {
            val userName = Login.userName
            // The form's info is removed first so the draft marker is the only info value;
            // loadPayReciveRecord closes the screen when it meets this marker.
            KeyValuePair.removeByKey(payReciveValues, PayReciveTable.instance.infoColumn)
            payReciveValues.add(KeyValuePair(
                PayReciveTable.instance.sendToServerColumn,
                "1"
            ))
            payReciveValues.add(KeyValuePair(
                PayReciveTable.instance.infoColumn,
                UserSession.draft
            ))
            payReciveValues.add(KeyValuePair(PayReciveTable.instance.insertByUserColumn, userName))
            payReciveValues.add(KeyValuePair(PayReciveTable.instance.updateByUserColumn, userName))

            DB.instance.insert("pay_recive", payReciveValues, false)

            // The caller receives the generated pay_recive_id so it can refer to the draft it
            // asked for.
            val intent = Intent()//create an empty intent
            intent.putExtra("pay_recive_id", payReciveId)
            setResult(RESULT_OK, intent)
            finish()
            return
        }
        if (buySellId > 0L) {
            // edtOff is nullable, so a missing discount editor is saved as "0".
            payReciveValues.add(KeyValuePair("off", "" + (edtOff?.double ?: "0")))
        }
        if (marketerId > 0)
            payReciveValues.add(KeyValuePair("is_marketer", "1"))
        DB.instance.insert("pay_recive", payReciveValues, true)
        // A zero amount was already rejected above, so only a negative amount is saved without a
        // withdrawal or deposit.
        if (edtPay.double > 0) {
            if (isPayMode) {
                val payValues = arrayListOf<KeyValuePair>()
                // The larger of the two person ids is stored as person_id.
                payValues.add(KeyValuePair("person_id", "" + max(payerId, receiverId)))
                payValues.add(KeyValuePair("fund_acc_id", "" + fundAccId))
                payValues.add(KeyValuePair("price", "" + edtPay.double))
                payValues.add(KeyValuePair("pay_recive_id", "" + payReciveId))
                payValues.add(KeyValuePair(WithdrawalTable.instance.dateTimeColumn, edtDateTime.string))
                DB.instance.insert("withdrawal", payValues, true)
                // Recalculated right after the insert so the fund balance includes this movement.
                FundAccTable.instance.recalculate(fundAccId)

            } else {
                val reciveValues = arrayListOf<KeyValuePair>()
                reciveValues.add(KeyValuePair("person_id", "" + max(payerId, receiverId)))
                reciveValues.add(KeyValuePair("fund_acc_id", "" + fundAccId))
                reciveValues.add(KeyValuePair("price", "" + edtPay.double))
                reciveValues.add(KeyValuePair("pay_recive_id", "" + payReciveId))
                reciveValues.add(KeyValuePair(DepositTable.instance.dateTimeColumn, edtDateTime.string))
                DB.instance.insert("deposit", reciveValues, true)
                FundAccTable.instance.recalculate(fundAccId)
            }
        }
        if (bitmap != null)
            AppUtils.instance.saveBitmapToFile(bitmap!!, "pay_recive_" + payReciveId + ".jpg")
        AppUtils.instance.showStringResToast(R.string.new_pay_add)
        // The store's own person entry is skipped; only the other party is refreshed.
        if (payerId != UserSession.STORE_PERSON_ID)
            Person.instance.updatePerson(payerId)
        if (receiverId != UserSession.STORE_PERSON_ID)
            Person.instance.updatePerson(receiverId)
        finish()
    }

    /**
     * Reads the intent first because the title, the save icon, the permission check and loadViews
     * all depend on the ids read here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        payerId = intent.getLongExtra("payer_id", -1)
        receiverId = intent.getLongExtra("receiver_id", -1)
        marketerId = intent.getLongExtra("marketer_id", 0)
        payReciveId = intent.getLongExtra("pay_recive_id", 0)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        isDraft = intent.getBooleanExtra(UserSession.draft, false)
        // isBusy is computed before a new id is generated, so it reflects only whether the caller
        // passed an existing record.
        isBusy = payReciveId != 0L
        // For example, payer_id equal to STORE_PERSON_ID gives pay mode; any other value,
        // including the -1 default, gives receive mode.
        isPayMode = payerId == UserSession.STORE_PERSON_ID
        if (payReciveId == 0L)
            payReciveId = DB.instance.generateId("pay_recive")
        payerName = Person.instance.getName(payerId)
        receiverName = Person.instance.getName(receiverId)
        titleText = if (isBusy) {
            fabTextRes = R.string.ic_lin_save
            if (payerId == UserSession.STORE_PERSON_ID) getString(R.string.edit_pay) else getString(R.string.edit_recive)
        } else {
            fabTextRes = R.string.ic_lin_bankcard
            if (payerId == UserSession.STORE_PERSON_ID) getString(R.string.new_pay) else getString(R.string.new_recive)
        }
        // the required permission depends on editing vs. adding and on pay vs. receive
        val permissions = Permissions.instance
        // Each of the four cases (edit or add, pay or receive) checks its own permission, scoped
        // by buySellId.
        if (isBusy) {
            if (isPayMode) {
                if (permissions.isAccessRestricted(permissions.editPay, buySellId))
                    denyPermission()
            } else
                if (permissions.isAccessRestricted(permissions.editReceive, buySellId))
                    denyPermission()
        } else if (isPayMode) {
            if (permissions.isAccessRestricted(permissions.addPay, buySellId))
                denyPermission()
        } else {
            if (permissions.isAccessRestricted(permissions.addReceive, buySellId))
                denyPermission()
        }
        lytAll = findViewById(R.id.lytAll)
        // onBeforeExit is handed to MyAsynTaskNew2 as the bottom view's action.
        bottomView.start(MyAsynTaskNew2(::onBeforeExit))

        loadViews()
    }

    /**
     * Fills the form from the stored pay_recive row and restores payerId, receiverId, pay mode and
     * fundAccId, which saveTransaction later relies on.
     */
    fun loadPayReciveRecord() {
        val payRecive = DbRecords.findPayReciveById(payReciveId)
        // Drafts are not edited here; the screen closes at once.
        if (payRecive.info == UserSession.draft) {
            finish()
            return
        }
        payerId = payRecive.payerId
        receiverId = payRecive.receiverId
        // Pay mode is worked out again from the stored payer, since the intent's payer_id may be
        // absent when editing.
        isPayMode = payerId == UserSession.STORE_PERSON_ID
        pictureId = payRecive.updateTime
        val imageLoader = ImageLoader()
        imageLoader.loadImage(activityRef, "pay_recive_$payReciveId", img, pictureId)
        fundAccId = payRecive.fundAccId
        edtPayer.setText(Person.instance.getName(payRecive.payerId))
        edtReciver.setText(Person.instance.getName(payRecive.receiverId))
        edtPay.setText("" + MoneyFormat.instance.format2(payRecive.amount))
        edtPayMethod.setText(payRecive.method)
        edtInfo.setText(payRecive.info)
        edtDateTime.setText(payRecive.dateTime)
        edtFund.setText(FundAccTable.instance.getFundAccName(payRecive.fundAccId))
    }
}
