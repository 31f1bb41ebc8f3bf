/*
 * Adds a new bank/fund account or edits an existing one, and picks the mode from the fund_acc_id
 * intent extra. onCreate builds one editor per field and registers each editable column in
 * columnEntries, so both save paths can turn that list into column/value pairs. The card number
 * stays out of that list and is written separately in normalized form. The bottom view's center
 * action calls onBeforeExit, which updates the fund_acc row when editing, or inserts a row plus an
 * optional opening deposit when adding. loadAccount fills the editors from the database, so it
 * must run after they exist.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.marketer.Permissions
import fundacc.FundAccTable
import tools.CursorHelper as CursorUtils
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.AppUtils as Utils
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.KeyboardUtils.show as showKeyboard

class ActivityAddOrEditAccount : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    lateinit var rightText: TextView

    lateinit var accountName: MyEditText
    /**
     * Created only in add mode, so only the add path reads it; reading it while editing would
     * throw because this lateinit was never set.
     */
    lateinit var accountBalance: MyEditText
    lateinit var moreInfo: MyEditText
    lateinit var cardNumber: MyEditText
    lateinit var ownerName: MyEditText
    lateinit var accountNumber: MyEditText
    lateinit var shaba: MyEditText
    lateinit var branchName: MyEditText
    /**
     * Zero or any non-positive value means add mode; a positive id selects the row to edit.
     */
    private var accountId: Long = 0L

    /**
     * Edit path: validates, then updates every column in columnEntries plus the card number on the
     * row whose fund_acc_id equals accountId. The balance is not written here, so editing leaves
     * the stored deposit value unchanged.
     */
    fun updateAccount() {
        // Name is required, while the card number is optional: an empty field skips the card check
        // entirely and any other text must pass it.
        if (accountName.string.length < 1) {
            accountName.showErrorAnimated(getString(R.string.account_name_need))
            return
        }
        if (cardNumber.string.length > 0) {
            if (!Utils.isValidCardNumber(cardNumber.string)) {
                cardNumber.showErrorAnimated(getString(R.string.card_num_not_valid))
                return
            }
        }

        val dataList = ArrayList<KeyValuePair>()
        for (entry in columnEntries) {
            dataList.add(
                KeyValuePair(
                    entry.columnName,
                    "" + Utils.getInputText(entry.editor)
                )
            )
        }

        // نگهداشتن مقدار کارت
        dataList.add(KeyValuePair("card_number", "" + Utils.normalizeNumberString(cardNumber.string)))

        DB.updateWhere(
            "fund_acc", dataList,
            KeyValuePair("fund_acc_id", "$accountId"), true
        )
        Utils.showStringResToast(R.string.bank_acc_edited)

        // The picked image, if there is one, is saved under a file name built from the account id.
        bitmap?.let { Utils.saveBitmapToFile(it, "fund_acc_$accountId.jpg") }

        finish()
    }

    override fun onBeforeExit() {
        // In edit mode saving is delegated, so the insert logic below runs only when adding.
        if (isBusy) {
            updateAccount()
            return
        }
        if (accountName.string.length < 1) {
            accountName.showErrorAnimated(getString(R.string.account_name_need))
            return
        }
        if (cardNumber.string.length > 0) {
            if (!Utils.isValidCardNumber(cardNumber.string)) {
                cardNumber.showErrorAnimated(getString(R.string.card_num_not_valid))
                return
            }
        }

        val dataList = ArrayList<KeyValuePair>()
        for (entry in columnEntries) {
            dataList.add(
                KeyValuePair(
                    entry.columnName,
                    "" + Utils.getInputText(entry.editor)
                )
            )
        }
        // The stored deposit adds existing deposits to the opening balance; for example a sum of 0
        // and an opening balance of 500 gives "500.0".
        dataList.add(
            KeyValuePair(
                "deposit",
                "" + (FundAccTable.sumDeposits(accountId) + accountBalance.double)
            )
        )
        dataList.add(KeyValuePair("type", "" + FundAccTable.typeId))

        // نگهداشتن مقدار کارت
        dataList.add(KeyValuePair("card_number", "" + Utils.normalizeNumberString(cardNumber.string)))

        DB.insert("fund_acc", dataList, true)

        // The id from FundAccTable.nextId() is used as fund_acc_id for the opening deposit row and
        // in the image file name.
        val nextId = FundAccTable.nextId()

        // An opening deposit row is recorded only for a positive balance; zero or a negative value
        // leaves the deposit table untouched.
        if (accountBalance.double > 0.0)
            DB.insert("deposit", arrayListOf(
                KeyValuePair("fund_acc_id", "${nextId}"),
                KeyValuePair("price", "${accountBalance.double}"),
                KeyValuePair(DepositTable.dateTimeColumn, "${Utils.getDateTimeString()}"),
                KeyValuePair(DepositTable.infoColumn, getString(R.string.first_balanc))
            ), true)

        bitmap?.let { Utils.saveBitmapToFile(it, "fund_acc_$nextId.jpg") }

        Utils.showStringResToast(R.string.new_bank_acc_creat)

        finish()
    }

    /**
     * Reads the row for accountId into the editors; with no matching row the fields stay empty and
     * the update time stays 0. The image is then requested by a path built from the account id,
     * with that update time passed along.
     */
    fun loadAccount() {
        val cursor =
            G.database.rawQuery(
                "SELECT * FROM fund_acc where fund_acc_id = '$accountId' ;",
                null
            )
        var updateTime = 0L
        if (cursor.moveToFirst()) {
            accountName.setText(CursorUtils.getString(cursor, "name"))
            moreInfo.setText(CursorUtils.getString(cursor, FundAccTable.infoColumn))
            ownerName.setText(CursorUtils.getString(cursor, "owner_name"))
            accountNumber.setText(CursorUtils.getString(cursor, "account_number"))
            cardNumber.setText(CursorUtils.getString(cursor, "card_number"))
            shaba.setText(CursorUtils.getString(cursor, "shaba_number"))
            branchName.setText(CursorUtils.getString(cursor, "bank_branch"))

            updateTime = CursorUtils.getLongOrZero(cursor, FundAccTable.updateTimeColumn)
        }
        cursor.close()

        val imgPath = "fund_acc_$accountId"
        ImageLoader().loadImage(activityRef, imgPath, img, updateTime)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        // A missing extra yields 0, which means add mode.
        accountId = intent.getLongExtra("fund_acc_id", 0L)
        isBusy = accountId > 0

        lytAll = findViewById(R.id.lytAll)
        rightText = findViewById(R.id.txtRight)

        if (isBusy)
            titleText = getString(R.string.edit_bank_acc)
        else
            titleText = getString(R.string.add_new_bank_acc)

        // Editing and adding are checked against different permissions.
        if (isBusy) {
            if (Permissions.isAccessRestricted(Permissions.editAccount, accountId)) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.addAccount, accountId)) {
                denyPermission()
            }
        }

        // The center button is the save action for both modes.
        bottomView.setOnCenterClick(MyAsynTaskNew2({
            onBeforeExit()
        }))

        img = MyImageView(
            activityRef, lytAll,
            onClick = {
                PopUps.showImportImagePopup(this)
            }).img

        accountName = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.bank_account_title)
        )
        // The order of columnEntries sets the order of the pairs written by both save paths.
        columnEntries.add(ColumnEntry(accountName, "name"))

        ownerName = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.bank_acc_owner_name)
        )
        columnEntries.add(ColumnEntry(ownerName, "owner_name"))

        accountNumber = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.bank_acc_number),
            inputType = MyEditText.typePlain
        )
        columnEntries.add(ColumnEntry(accountNumber, "account_number"))

        // The card number is not registered in columnEntries because both save paths add it
        // themselves after normalizing it.
        cardNumber = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.card_number)
        )

        showKeyboard(cardNumber.editText)

        shaba = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.sheba),
            max_lenght = 80
        )
        columnEntries.add(ColumnEntry(shaba, "shaba_number"))

        branchName = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.bank_branch)
        )
        columnEntries.add(ColumnEntry(branchName, "bank_branch"))

        // The opening balance field exists only when adding.
        if (!isBusy) {
            accountBalance = MyEditText(
                activityRef, lytAll,
                hintDescText = getString(R.string.first_balanc),
                inputType = MyEditText.typePrice
            )
        }

        moreInfo = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.more_info),
            max_lenght = 1000
        )
        columnEntries.add(ColumnEntry(moreInfo, FundAccTable.infoColumn))

        // Loading runs after all editors are built because it sets their text.
        if (isBusy)
            loadAccount()

        // Runs last so it covers every view added above.
        Utils.prepareViews(window.decorView as ViewGroup)
    }

}
