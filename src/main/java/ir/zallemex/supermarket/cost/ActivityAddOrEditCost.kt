/*
 * Builds the form used to add a new cost or edit an existing one, and saves it to the cost table
 * with an optional matching withdrawal from a fund account. onCreate reads the cost id from the
 * intent: a positive id means edit mode, which is stored through setBusy and read back with
 * isBusy. In edit mode, loadCost fills the form from the saved row. The center bottom button calls
 * onBeforeExit, which validates the input and inserts the cost, or hands off to updateCost when
 * editing. Both save paths build their column values from columnEntries, so the editor-to-column
 * mapping set in onCreate must exist before any save.
 */
package ir.zallemex.supermarket.cost

import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.adin.supermarket.R
import fundacc.FundAccTable
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.Permissions
import tools.CursorHelper
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.AppUtils as UiUtils
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditCost : ActivityRoot() {
    /**
     * Zero means a new cost; a positive value comes from the "cost_id" extra and selects edit
     * mode.
     */
    private var costId = 0L
    /**
     * Cleared after the user confirms the low-balance popup, so the repeated onBeforeExit call
     * skips the balance check; nothing sets it back to true.
     */
    private var checkBalance = true
    private lateinit var layoutAll: LinearLayout
    lateinit var costName: MyEditText
    lateinit var costGroup: StatusTextView
    /**
     * Holds the selected group's id, because costGroup only shows the group's name; both save
     * paths write this value to cost_group_id.
     */
    var costGroupId: Long = 0
    lateinit var costPrice: MyEditText
    lateinit var moreInfo: MyEditText
    lateinit var fromDate: MyDateView
    lateinit var toDate: MyDateView
    lateinit var edtFund: StatusTextView
    /**
     * Zero means no fund account, and then no withdrawal is inserted for a new cost.
     */
    var fundAccId: Long = 0
    lateinit var addDate: MyDateView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        costId = intent.getLongExtra("cost_id", 0)
        // From here on, isBusy() is true only when editing an existing cost.
        setBusy(costId > 0)
        if (isBusy()) {
            if (Permissions.isAccessRestricted(Permissions.editCost, costId)) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.addCost, 0)) {
                denyPermission()
            }
        }

        layoutAll = findViewById(R.id.lytAll)

        findViewById<View>(R.id.txtRight).visibility = View.GONE

        if (isBusy()) setTitleText(getString(R.string.edit_cost))
        else setTitleText(getString(R.string.add_new_cost))

        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))
        // The picked image is later written from the bitmap field to cost_<id>.jpg when the user
        // saves.
        img2 = MyImageView(activityRef, layoutAll) {
            PopUps.showImportImagePopup(
                this
            )
        }.getImg()

        costName = MyEditText(
            activityRef,
            layoutAll,
            "",
            getString(R.string.cost_title),
            false,
            0,
            0,
            100
        )

        costGroup = StatusTextView(
            activityRef,
            layoutAll,
            "",
            false,
            true,
            getString(R.string.cost_group)
        )

        costPrice = MyEditText(
            activityRef,
            layoutAll,
            "",
            getString(R.string.cost_price),
            false,
            0,
            MyEditText.typeNumber
        )

        fromDate = MyDateView(
            activityRef,
            layoutAll,
            null,
            "",
            getString(R.string.from_date),
            "",
            MyDateView.getDatePicker()
        )

        toDate = MyDateView(
            activityRef,
            layoutAll,
            null,
            "",
            getString(R.string.toDate),
            "",
            MyDateView.getDatePicker()
        )

        addDate = MyDateView(
            activityRef,
            layoutAll,
            null,
            "",
            getString(R.string.save_date_time),
            UiUtils.getDateTimeString()
        )

        moreInfo = MyEditText(
            activityRef,
            layoutAll,
            "",
            getString(R.string.more_info),
            false,
            0,
            0,
            1000
        )

        edtFund = StatusTextView(
            activityRef,
            layoutAll,
            "",
            false,
            false,
            getString(R.string.withdrawal_from_fund_acc)
        ) {
            ActivitySelectList.startSingleSelect(
                activityRef,
                "fund_acc"
            ) { id ->
                fundAccId = id
                // Fund account names are passed through Html.fromHtml, so any markup in the stored
                // name is rendered rather than shown as text.
                edtFund.setText(Html.fromHtml(FundAccTable.getFundAccName(id)))
            }
        }

        // A new cost starts with the default fund account; in edit mode, loadCost replaces it when
        // the existing cost has a linked withdrawal.
        fundAccId = FundAccTable.getDefaultFundAccId()
        edtFund.setText(Html.fromHtml(FundAccTable.getFundAccName(fundAccId)))

        // Insert and update both loop over this list, so a new form field must be registered here
        // to be saved; the group id is added separately.
        columnEntries.clear()
        columnEntries.add(ActivityRoot.ColumnEntry(costName, "name"))
        columnEntries.add(ActivityRoot.ColumnEntry(costPrice, "price"))
        columnEntries.add(ActivityRoot.ColumnEntry(fromDate, "from_date"))
        columnEntries.add(ActivityRoot.ColumnEntry(toDate, "to_date"))
        columnEntries.add(ActivityRoot.ColumnEntry(addDate, CostTable.dateTimeColumn))
        columnEntries.add(ActivityRoot.ColumnEntry(moreInfo, CostTable.infoColumn))

        costGroup.setOnClickListener {
            openCostGroupSelect(it)
        }

        if (isBusy()) {
            loadCost()
        }

        UiUtils.applyWindowInsets(window.decorView as ViewGroup)
    }

    private fun openCostGroupSelect(it: View) {
        ActivitySelectList.startSingleSelect(
            activityRef,
            "cost_group"
        ) { id ->
            costGroup.setText(CostGroupTable.getGroupNameById(id))
            costGroupId = id
        }
    }

    /**
     * Checks run in this order, and each failure stops the save: empty title, empty price, end
     * date before start date, then only one of the two dates filled in.
     */
    override fun onBeforeExit() {
        if (isBusy()) {
            updateCost()
        } else {
            if (costName.string.isEmpty()) {
                costName.showErrorRes(R.string.cost_title_not_insert)
                return
            }
            if (costPrice.string.isEmpty()) {
                costPrice.showErrorRes(R.string.cost_price_not_inserted)
                return
            }
            val start = UiUtils.parseDateToLong(fromDate.getString())
            val end = UiUtils.parseDateToLong(toDate.getString())
            // The parsed end date minus the parsed start date; a negative result means the range
            // runs backwards.
            val temp = end - start
            if (temp < 0) {
                UiUtils.showToast(R.string.start_date_end_date)
                return
            }
            if (toDate.getString().isNotEmpty() && fromDate.getString().isEmpty()) {
                UiUtils.showToast(R.string.date_not_inserted)
                return
            }
            if (fromDate.getString().isNotEmpty() && toDate.getString().isEmpty()) {
                UiUtils.showToast(R.string.date_not_inserted)
                return
            }
            // Ask once before saving a cost larger than the selected fund account's balance
            if (checkBalance && fundAccId > 0 && FundAccTable.getBalance(fundAccId) < costPrice.getDouble()) {
                PopUps.showPopUpWithDefaults(
                    activityRef,
                    getString(R.string.attention),
                    getString(R.string.balance_less_then_cost),
                    getString(R.string.ok_save),
                    ""
                ) {
                    checkBalance = false
                    onBeforeExit()
                }
                return
            }
            val values = ArrayList<KeyValuePair>()
            for (i in 0 until columnEntries.size) {
                values.add(
                    KeyValuePair(columnEntries[i].columnName, "${UiUtils.getInputText(columnEntries[i].editor)}")
                )
            }
            values.add(KeyValuePair("cost_group_id", costGroupId.toString()))
            // The cost row must be inserted first, because the id read next is used to link the
            // withdrawal and to name the image file.
            DB.insert("cost", values, true)
            // This local value shadows the costId field, which stays 0 for a new cost.
            val costId = CostTable.nextCostId()
            val price = costPrice.getDouble()
            // A withdrawal is recorded only when an account is chosen and the price is positive;
            // otherwise the cost is saved without touching any balance.
            if (fundAccId > 0 && price > 0) {
                DB.insert(
                    "withdrawal",
                    arrayListOf(
                        KeyValuePair("fund_acc_id", fundAccId.toString()),
                        KeyValuePair("price", price.toString()),
                        KeyValuePair("cost_id", costId.toString()),
                        KeyValuePair(WithdrawalTable.dateTimeColumn, "${addDate.getString()}"),
                    ),
                    true
                )
                // The account's stored balance is recomputed after the new withdrawal row exists.
                FundAccTable.refreshBalance(fundAccId)
            }
            if (bitmap != null) UiUtils.saveBitmapToFile(
                bitmap!!,
                "cost_${costId}.jpg"
            )
            UiUtils.showToast(R.string.new_cost_inserted)
            finish()
        }
    }

    /**
     * In edit mode this runs the same date checks as the insert path, but it checks neither the
     * title nor the fund balance.
     */
    fun updateCost() {
        if (costPrice.string.isEmpty()) {
            UiUtils.showToast(R.string.cost_price_not_inserted)
            return
        }
        val start = UiUtils.parseDateToLong(fromDate.getString())
        val end = UiUtils.parseDateToLong(toDate.getString())
        val temp = end - start
        if (temp < 0) {
            UiUtils.showToast(R.string.start_date_end_date)
            return
        }
        if (toDate.getString().isNotEmpty() && fromDate.getString().isEmpty()) {
            UiUtils.showToast(R.string.date_not_inserted)
            return
        }
        if (fromDate.getString().isNotEmpty() && toDate.getString().isEmpty()) {
            UiUtils.showToast(R.string.date_not_inserted)
            return
        }
        val values = ArrayList<KeyValuePair>()
        for (i in 0 until columnEntries.size) values.add(
            KeyValuePair(columnEntries[i].columnName, "${UiUtils.getInputText(columnEntries[i].editor)}")
        )
        values.add(KeyValuePair("cost_group_id", costGroupId.toString()))
        DB.updateWhere("cost", values, KeyValuePair("cost_id", costId.toString()), true)

        val price = costPrice.getDouble()
        // Finds the withdrawal linked to this cost and the account it currently draws from, before
        // that row is changed.
        val currId = WithdrawalTable.findIdByCost(costId)
        val currFundAccId = WithdrawalTable.findIdByFundAcc(currId)

        // A positive price rewrites the linked withdrawal with the account now selected. A price
        // of zero or less deletes the withdrawal instead, so the edited cost no longer draws on
        // any account.
        if (price > 0) {
            val withdrawalValues = ArrayList<KeyValuePair>()
            withdrawalValues.add(KeyValuePair("fund_acc_id", fundAccId.toString()))
            withdrawalValues.add(KeyValuePair("price", price.toString()))
            withdrawalValues.add(KeyValuePair(WithdrawalTable.dateTimeColumn, "${addDate.getString()}"))
            DB.updateWhere(
                "withdrawal",
                withdrawalValues,
                KeyValuePair("withdrawal_id", currId.toString()),
                true
            )
            // Both accounts are refreshed, so moving a cost from account A to account B recomputes
            // A without the withdrawal and B with it. When the account is unchanged, the same
            // account is simply refreshed twice.
            FundAccTable.refreshBalance(fundAccId)
            FundAccTable.refreshBalance(currFundAccId)
        } else {
            WithdrawalTable.deleteWithdrawal(currId, true)
        }
        if (bitmap != null) UiUtils.saveBitmapToFile(
            bitmap!!,
            "cost_${costId}.jpg"
        )
        UiUtils.showToast(R.string.cost_edited)
        finish()
    }

    /**
     * Fills the form from the cost row and the linked withdrawal, and leaves the fields empty if
     * no row matches costId.
     */
    fun loadCost() {
        val cursor = G.getDatabase()
            .rawQuery(
                "SELECT * FROM cost where cost_id = '${costId}'",
                null
            )
        val photoCount = if (cursor.moveToFirst()) {
            // The group id is read first, because the next steps turn it into the group name that
            // is shown.
            costGroupId = CursorHelper.getLongOrZero(cursor, "cost_group_id")
            costName.setText(CursorHelper.getString(cursor, "name"))
            costGroup.setText(CostGroupTable.getGroupNameById(costGroupId))
            costPrice.setText(CursorHelper.getDouble(cursor, "price"))
            fromDate.setText(CursorHelper.getString(cursor, "from_date"))
            toDate.setText(CursorHelper.getString(cursor, "to_date"))
            addDate.setText(CursorHelper.getString(cursor, CostTable.dateTimeColumn))
            moreInfo.setText(CursorHelper.getString(cursor, CostTable.infoColumn))
            // This value is the last expression of the block, so the row's update time becomes
            // photoCount. It is 0 when no row is found, and it is passed on to ImageLoader.
            CursorHelper.getLongOrZero(cursor, CostTable.updateTimeColumn)
        } else 0L
        cursor.close()
        val idByCost = WithdrawalTable.findIdByCost(costId)
        // The fund account is found through the cost's withdrawal. If the lookup gives 0 or less,
        // the default account set in onCreate is replaced by that value, but the field's text is
        // left as it was.
        val fundAccId = WithdrawalTable.findIdByFundAcc(idByCost)
        this.fundAccId = fundAccId
        if (this.fundAccId > 0) edtFund.setText(Html.fromHtml(FundAccTable.getFundAccName(fundAccId)))

        // Loads the image saved under the same cost_<id> name that the save paths use.
        ImageLoader().loadImage(this, "cost_$costId", img2, photoCount)
    }
}
