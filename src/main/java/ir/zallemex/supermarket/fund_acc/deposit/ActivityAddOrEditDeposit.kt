/*
 * Provides one screen that either records a new deposit into a fund or account, or edits an
 * existing deposit, chosen by whether a positive deposit_id extra arrives. onCreate reads the
 * extras, sets isBusy as the edit flag, checks permissions, builds the input views and registers
 * them in columnEntries, then calls loadDeposit when editing. The bottom bar's center button runs
 * onBeforeExit, which either inserts a row or delegates to update(). Both save paths read the same
 * columnEntries, notify fund_acc listeners, and store any picked bitmap as a JPEG named after the
 * deposit id.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.os.Bundle
import android.text.Html
import android.widget.LinearLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import fundacc.FundAccTable
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MoneyFormat
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

class ActivityAddOrEditDeposit : ActivityRoot() {
    /**
     * Stays 0 for a new deposit; a positive value switches the screen into edit mode.
     */
    private var depositId: Long = 0
    /**
     * In edit mode this extra is replaced by the value looked up from the deposit itself.
     */
    private var fundAccId: Long = 0
    private var container: LinearLayout? = null

    lateinit var nameView: StatusTextView
    lateinit var amountEdit: MyEditText
    lateinit var infoEdit: MyEditText
    lateinit var dateView: MyDateView
    private var price = 0.0
    /**
     * Passed to ImageLoader with the deposit image key, alongside the stored picture.
     */
    private var imageTimestamp: Long = 0

    // Saves a new deposit, or hands over to update() when an existing one is edited.
    override fun onBeforeExit() {
        // isBusy is set in onCreate to depositId > 0, so true means an existing deposit is being
        // edited.
        if (isBusy) {
            update()
        } else {
            // Insert path rejects only an empty amount string; update() instead rejects an amount
            // that parses to 0.0.
            if (amountEdit.string.length < 1) {
                amountEdit.showErrorRes(R.string.deposit_amount_cant_empty)
                return
            }
            val entries: ArrayList<KeyValuePair> = ArrayList()
            // Each view registered in onCreate contributes its column name and current text.
            for (entry in columnEntries) {
                entries += KeyValuePair("" + entry.columnName, "" + AppUtils.getInputText(entry.editor))
            }
            entries += KeyValuePair("fund_acc_id", "" + fundAccId)
            entries += KeyValuePair(DepositTable.instance.dateTimeColumn, "" + dateView.getString())
            // The image save below depends on this insert, because it names the file from the last
            // inserted deposit id.
            DB.insert("deposit", entries, true)
            BaseTable.notifyChanged("fund_acc", fundAccId)
            if (bitmap != null)
                // For example, if the new row gets id 15, the file is deposit_15.jpg, the same key
                // loadDeposit later requests.
                AppUtils.saveBitmapToFile(bitmap!!, "deposit_" + DatabaseManager.getLastId("deposit") + ".jpg")
            AppUtils.showStringResToast(R.string.new_deposit_add)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        depositId = intent.getLongExtra("deposit_id", 0)
        fundAccId = intent.getLongExtra("fund_acc_id", 0)
        // Edit mode is decided purely by a positive deposit_id extra.
        isBusy = depositId > 0
        if (isBusy) {
            titleText = getString(R.string.edit_deposit)
            if (depositId == 0L) {
                finish()
                AppUtils.showStringResToast(R.string.deposit_not_found)
                return
            }
            // The fund or account id is taken from this lookup on the deposit id; a result of 0
            // closes the screen.
            fundAccId = DepositTable.instance.countByFundAcc(depositId)
            if (fundAccId == 0L) {
                AppUtils.showStringResToast(R.string.fund_or_acc_not_found)
                finish()
                return
            }
        } else titleText = getString(R.string.add_new_deposit)

        // Editing checks the edit permission against this deposit, while adding checks the add
        // permission with id 0.
        if (isBusy) {
            if (Permissions.isAccessRestricted(Permissions.editDeposit, depositId))
                denyPermission()
        } else if (Permissions.isAccessRestricted(Permissions.addDeposit, 0))
            denyPermission()

        // The center button runs onBeforeExit through MyAsynTaskNew2, so insert and update both
        // start from this click.
        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))
        container = findViewById<LinearLayout>(R.id.lytAll).apply {
            img = MyImageView(activityRef, this, onClick = { PopUps.showImportImagePopup(this@ActivityAddOrEditDeposit) }).img
        }
        val fundAccTb = FundAccTable.instance
        nameView = StatusTextView(activityRef, container, Html.fromHtml(fundAccTb.fundAccName(fundAccId)).toString(), max_lenght = 100)

        if (fundAccTb.kindOf(fundAccId) == fundAccTb.fundKind)
            nameView.setDescText1(getString(R.string.deposit_to_fund))
        else
            nameView.setDescText1(getString(R.string.deposit_to_account))

        amountEdit = MyEditText(activityRef, container, hintDescText = getString(R.string.deposit_amoung), inputType = MyEditText.numberInputType())
        // The column name given here becomes the key written by both insert and update.
        columnEntries.add(ActivityRoot.ColumnEntry(amountEdit, "price"))
        dateView = MyDateView(this, container, hintDescText = getString(R.string.date_time), dateTimeToShow = AppUtils.getDateTimeString(), callback1 = { date, time, _ ->
            dateView.setText("$date - $time")
        })
        columnEntries.add(ActivityRoot.ColumnEntry(dateView, DepositTable.instance.dateTimeColumn))
        infoEdit = MyEditText(activityRef, container, hintDescText = getString(R.string.more_info), max_lenght = 1000)
        columnEntries.add(ActivityRoot.ColumnEntry(infoEdit, DepositTable.instance.infoColumn))
        // Runs last because it writes into the views created above.
        if (isBusy) loadDeposit()
    }

    fun loadDeposit() {
        // Filtering on deposit_id, if several rows came back, the loop would leave the last row's
        // values.
        G.database.rawQuery("SELECT * FROM deposit WHERE deposit_id = '$depositId'", null).apply {
            var info = ""
            var dateString = ""
            while (moveToNext()) {
                price = CursorJsonExtensions.getDouble(this, "price")
                info = CursorJsonExtensions.getString(this, DepositTable.instance.infoColumn)
                dateString = CursorJsonExtensions.getString(this, DepositTable.instance.dateTimeColumn)
                imageTimestamp = CursorJsonExtensions.getLongOrZero(this, DepositTable.instance.updateTimeColumn)
            }
            // The cursor is closed before the gathered values are pushed into the views.
            close()
            ImageLoader().loadImage(this@ActivityAddOrEditDeposit, "deposit_$depositId", img2, imageTimestamp)
            nameView.setText("" + FundAccTable.instance.balanceOf(fundAccId))
            amountEdit.setText("" + MoneyFormat.format2(price))
            infoEdit.setText(info)
            dateView.setText(dateString)
        }
    }

    fun update() {
        // An amount that parses to 0.0 is refused here, so an edit cannot store a zero deposit.
        if (amountEdit.double == 0.0) {
            amountEdit.showErrorRes(R.string.deposit_amount_cant_empty)
            return
        }
        val entries: ArrayList<KeyValuePair> = ArrayList()
        for (entry in columnEntries) {
            entries += KeyValuePair(entry.columnName, "" + AppUtils.getInputText(entry.editor))
        }
        entries += KeyValuePair(DepositTable.instance.dateTimeColumn, "" + dateView.getString())
        // Only the row whose deposit_id matches is changed, and fund_acc listeners are notified
        // afterwards.
        DB.updateWhere("deposit", entries, KeyValuePair("deposit_id", "" + depositId), true)
        BaseTable.notifyChanged("fund_acc", fundAccId)
        if (bitmap != null)
            // Uses the known depositId, so with id 15 the file is deposit_15.jpg, matching the key
            // loadDeposit requests.
            AppUtils.saveBitmapToFile(bitmap!!, "deposit_" + depositId + ".jpg")
        AppUtils.showStringResToast(R.string.deposit_edited)
        finish()
    }
}
