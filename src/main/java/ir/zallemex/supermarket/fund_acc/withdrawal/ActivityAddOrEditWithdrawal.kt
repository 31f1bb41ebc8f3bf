/*
 * Records a new withdrawal from a fund or account, or edits an existing one, on a single screen.
 * onCreate picks the mode from the withdrawal_id extra (non-zero means edit, kept in isBusy) and
 * checks the matching permission. It then builds the input views and registers each editor with
 * its column in columnEntries. In edit mode loadWithdrawal fills those views from the withdrawal
 * table, or closes the screen if the row is linked to a pay/receive, cost or cheque record. The
 * center button runs onBeforeExit through MyAsynTaskNew2, which either inserts a row or calls
 * update, then touches the fund_acc record, saves any picked bitmap and finishes.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import android.os.Bundle
import android.text.Html
import android.widget.LinearLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import java.util.ArrayList
import fundacc.FundAccTable
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityAddOrEditWithdrawal : ActivityRoot() {

    /**
     * Zero means a new withdrawal is being added; any positive value puts the screen in edit mode.
     */
    private var withdrawalId: Long = 0
    /**
     * In edit mode this is replaced by the owner looked up from the stored withdrawal, so the
     * extra only matters when adding.
     */
    private var fundAccId: Long = 0

    lateinit var edt_name: StatusTextView
    lateinit var edt_withdrawal: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_date_time: MyDateView
    /**
     * Amount read by loadWithdrawal; it is used only to fill the amount field.
     */
    private var price = 0.0
    /**
     * Read from the update-time column of the row and passed to ImageLoader together with the
     * withdrawal's image key.
     */
    private var imageId: Long = 0
    lateinit var lytAll: LinearLayout

    override fun onBeforeExit() {
        // In edit mode saving goes through update; the add path below checks the balance, which
        // update does not.
        if (isBusy)
            update()
        else {
            // Adding only requires a non-empty amount, while update rejects anything at or below
            // zero.
            if (edt_withdrawal.string.length < 1) {
                edt_withdrawal.showErrorRes(R.string.withdrawal_amount_cant_empty)
                return
            }

            // The balance check runs only for a positive id; for example, a balance of 500 and an
            // amount of 600 stops the insert with a message.
            if (fundAccId > 0 && FundAccTable.getBalance(fundAccId) < edt_withdrawal.getDouble()) {
                AppUtils.showMessage(getString(R.string.from_fund_no_balance))
                return
            }

            val valuePairs = ArrayList<KeyValuePair>()
            // Each registered editor becomes a column/value pair: price, the date-time column and
            // the info column.
            for (entry in columnEntries) {
                valuePairs.add(KeyValuePair("" + entry.columnName, "" + AppUtils.getInputText(entry.editor)))
            }
            valuePairs.add(KeyValuePair("fund_acc_id", "" + fundAccId))
            valuePairs.add(KeyValuePair(WithdrawalTable.dateTimeColumn, "" + edt_date_time.getString()))

            DB.insert("withdrawal", valuePairs, true)
            BaseTable.tableHelper.touchRecord("fund_acc", fundAccId)
            // The picture file is named from the withdrawal count taken after the insert has run.
            bitmap?.let {
                AppUtils.saveBitmapToFile(it, "withdrawal_" + WithdrawalTable.countWithdrawals() + ".jpg")
            }

            AppUtils.showStringResToast(R.string.new_withdrawal_added)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view)

        withdrawalId = intent.getLongExtra("withdrawal_id", 0)
        // isBusy doubles as the edit-mode flag for the rest of the screen.
        isBusy = withdrawalId > 0

        fundAccId = intent.getLongExtra("fund_acc_id", 0)

        if (!isBusy) {
            // Adding and editing are guarded by separate permissions, both checked against the
            // same withdrawalId.
            if (Permissions.isAccessRestricted(Permissions.addWithdrawal, withdrawalId)) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.editWithdrawal, withdrawalId)) {
                denyPermission()
            }
        }

        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))

        if (isBusy) {
            titleText = getString(R.string.edit_withdrawal)
            if (withdrawalId == 0L) {
                finish()
                AppUtils.showStringResToast(R.string.withdrawal_not_found)
                return
            }

            // A zero result means no owning fund or account was found, so the screen closes before
            // any view is built.
            fundAccId = WithdrawalTable.findIdByFundAcc(withdrawalId)
            if (fundAccId == 0L) {
                AppUtils.showStringResToast(R.string.fund_or_acc_not_found)
                finish()
                return
            }
        } else {
            titleText = getString(R.string.add_new_withdrawal)
        }

        lytAll = findViewById(R.id.lytAll)

        img = MyImageView(activityRef, lytAll) {
            PopUps.showImportImagePopup(this@ActivityAddOrEditWithdrawal)
        }.img
        var tmp = FundAccTable.getFundAccInfo(fundAccId)
        // Fund info arrives as HTML and is reduced to plain text for the name view.
        tmp = Html.fromHtml(tmp).toString()
        edt_name = StatusTextView(activityRef, lytAll, tmp, max_lenght = 100)

        val accountType = FundAccTable.getAccountType(fundAccId)
        // The label wording depends on whether the owner has the fund type or is an account.
        if (accountType == FundAccTable.getFundType())
            edt_name.setDescText1(getString(R.string.withdrawal_from_fund))
        else
            edt_name.setDescText1(getString(R.string.withdrawal_from_account))

        //priceEdit
        edt_withdrawal = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.withdrawal_amoung),
            inputType = MyEditText.getTypeNumber()
        )
        // Only the columns registered here are written by onBeforeExit and update, so any new
        // field needs its own ColumnEntry.
        columnEntries.add(ColumnEntry(edt_withdrawal, "price"))

        //date
        edt_date_time = MyDateView(
            this,
            lytAll,
            hintDescText = getString(R.string.date_time),
            dateTimeToShow = AppUtils.getDateTimeString()
        ) { date, time, _ ->
            edt_date_time.setText("$date - $time")
        }
        columnEntries.add(ColumnEntry(edt_date_time, WithdrawalTable.dateTimeColumn))

        //more info edit text
        edt_info = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.more_info), max_lenght = 1000
        )
        columnEntries.add(ColumnEntry(edt_info, WithdrawalTable.infoColumn))


        // Loading runs after every editor exists, because it writes into all of them.
        if (isBusy) {
            loadWithdrawal()
        }
    }

    fun loadWithdrawal() {

        if (withdrawalId == 0L) {
            AppUtils.showStringResToast(R.string.withdrawal_not_found)
            finish()
            return
        }

        // Only rows not flagged as removed are read; with no match the defaults stay, leaving an
        // amount of 0 and empty text.
        val cursor = G.getDatabase().rawQuery(
            "SELECT * FROM withdrawal " +
                    "where remove = 0 AND withdrawal_id = '" + withdrawalId + "' ;", null
        )
        var couponCode = ""
        var dateTime = ""
        var payReceiveId: Long = 0
        var costId: Long = 0
        var chequeId: Long = 0
        // If several rows match, the values from the last one win.
        while (cursor.moveToNext()) {
            price = CursorJsonExtensions.accessors.getDouble(cursor, "price")
            couponCode = CursorJsonExtensions.accessors.getString(cursor, WithdrawalTable.infoColumn)
            dateTime =
                CursorJsonExtensions.accessors.getString(cursor, WithdrawalTable.dateTimeColumn)
            payReceiveId = CursorJsonExtensions.accessors.getLongOrZero(cursor, "pay_recive_id")
            chequeId = CursorJsonExtensions.accessors.getLongOrZero(cursor, "cheque_id")
            costId = CursorJsonExtensions.accessors.getLongOrZero(cursor, "cost_id")
            imageId =
                CursorJsonExtensions.accessors.getLongOrZero(cursor, WithdrawalTable.updateTimeColumn)
        }
        cursor.close()

        //load image
        val imageLoader = ImageLoader()
        imageLoader.loadImage(activityRef, "withdrawal_$withdrawalId", img2, imageId)

        // A withdrawal linked to a pay/receive, cost or cheque record cannot be edited here; each
        // link, checked in that order, shows its own message and closes the screen.
        if (payReceiveId != 0L) {
            AppUtils.showMessageOnUiThread(getString(R.string.withdrawal_edit_2), 1)
            finish()
            return
        }

        if (costId != 0L) {
            AppUtils.showMessageOnUiThread(getString(R.string.withdrawal_edit_3), 1)
            finish()
            return
        }

        if (chequeId != 0L) {
            AppUtils.showMessageOnUiThread(getString(R.string.withdrawal_edit_4), 1)
            finish()
            return
        }

        // Fields are filled only after the link checks pass; the info column value goes into
        // edt_info.
        edt_name.setText("" + FundAccTable.getFundAccName(fundAccId))
        edt_withdrawal.setText("" + MoneyFormat.format2(price))
        edt_info.setText("" + couponCode)
        edt_date_time.setText("" + dateTime)
    }


    fun update() {
        // Editing requires an amount above zero, and no balance check is made.
        if (edt_withdrawal.getDouble() <= 0) {
            edt_withdrawal.showErrorRes(R.string.withdrawal_amount_cant_empty)
            return
        }

        val valuePairs: ArrayList<KeyValuePair> = ArrayList()
        for (entry in columnEntries) {
            valuePairs.add(KeyValuePair(entry.columnName, "" + AppUtils.getInputText(entry.editor)))
        }
        valuePairs.add(KeyValuePair(WithdrawalTable.dateTimeColumn, "" + edt_date_time.getString()))

        // Only the row whose withdrawal_id matches is changed; fund_acc_id is not rewritten.
        DB.updateWhere(
            "withdrawal", valuePairs, KeyValuePair("withdrawal_id", "" + withdrawalId)
            , true
        )
        BaseTable.tableHelper.touchRecord("fund_acc", fundAccId)
        bitmap?.let {
            // Edited pictures are named with the withdrawal id, the same key loadWithdrawal passes
            // to ImageLoader.
            AppUtils.saveBitmapToFile(it, "withdrawal_$withdrawalId.jpg")
        }
        AppUtils.showStringResToast(R.string.withdrawal_edited)
        finish()
    }

}
