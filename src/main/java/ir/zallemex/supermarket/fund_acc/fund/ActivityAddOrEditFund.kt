/*
 * Builds a form that either creates a new fund account or edits an existing one, depending on
 * whether the launching intent carries a positive "fund_acc_id". onCreate lays out the image,
 * name, optional opening balance and info fields, and checks the matching add or edit permission.
 * In edit mode it fills the fields through loadFund. The center bottom button runs onBeforeExit,
 * which inserts a fund_acc row and an optional opening deposit row, or hands off to saveEdit to
 * update the row by id. Both paths save any picked bitmap as fund_acc_<id>.jpg and then finish.
 */
package ir.zallemex.supermarket.fund_acc.fund

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.marketer.Permissions
import fundacc.FundAccTable
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityAddOrEditFund : ActivityRoot() {
    lateinit var lytAll: LinearLayout

    lateinit var fundName: MyEditText

    lateinit var fundBalance: MyEditText

    lateinit var moreInfo: MyEditText

    /**
     * Zero means add mode. A positive value is the id of the fund_acc row being edited.
     */
    private var fundAccId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        fundAccId = intent.getLongExtra("fund_acc_id", 0)
        // From here on, isBusy() is the edit-mode switch read by every later branch in the class.
        setBusy(fundAccId > 0)
        lytAll = findViewById<View>(R.id.lytAll) as LinearLayout
        if (isBusy()) {
            titleText = getString(R.string.fund_edit)
        } else {
            titleText = getString(R.string.add_new_fund)
        }
        bottomView.setOnCenterClick(MyAsynTaskNew2({ onBeforeExit() }))
        if (isBusy()) {
            // Edit mode checks the edit-fund permission for this id, and add mode checks the
            // add-fund permission.
            if (Permissions.isAccessRestricted(
                    Permissions.getEditFund(),
                    fundAccId
                )
            ) {
                denyPermission()
            }
        } else {
            if (Permissions.isAccessRestricted(Permissions.getAddFund(), fundAccId)) {
                denyPermission()
            }
        }

        imageView = MyImageView(
            getActivityRef(),
            lytAll,
            onClick = {
                PopUps.showImportImagePopup(this@ActivityAddOrEditFund)
            }
        ).img

        fundName =
            MyEditText(
                getActivityRef(),
                lytAll,
                hintDescText = getString(R.string.fund_name),
                max_lenght = 100
            )
        // The opening balance field is created only when adding. The edit paths never read it,
        // since the lateinit property stays uninitialized there.
        if (!isBusy()) {
            fundBalance =
                MyEditText(
                    getActivityRef(),
                    lytAll,
                    hintDescText = getString(R.string.first_balanc),
                    inputType = MyEditText.numberInputType(),
                    max_lenght = 100
                )
        }
        moreInfo =
            MyEditText(
                getActivityRef(), lytAll, hintDescText = getString(R.string.more_info), max_lenght = 1000
            )
        // Both save paths build their column values from this list, so only name and the info
        // column are written from it. The balance is handled separately.
        columnEntries.clear()
        columnEntries.add(ActivityRoot.ColumnEntry(fundName, "name"))
        columnEntries.add(ActivityRoot.ColumnEntry(moreInfo, FundAccTable.infoColumn))
        if (isBusy()) {
            loadFund()
        }
    }

    override fun onBeforeExit() {
        if (isBusy()) {
            saveEdit()
            return
        } else {
            // An empty name blocks the insert before anything is written.
            if (fundName.string.length < 1) {
                fundName.showErrorAnimated(getString(R.string.fund_name_need))
                return
            }


            val kvps = ArrayList<KeyValuePair>()

            for (ce in columnEntries) {
                val key = ce.columnName
                val value = AppUtils.getInputText(ce.editor)
                val kvp = KeyValuePair(key, value)
                kvps.add(kvp)
            }

            val fundAccTable = FundAccTable
            //deposit
            val balance = fundAccTable.getBalance(fundAccId)
            val totalDeposit = balance + fundBalance.double
            kvps.add(KeyValuePair("deposit", "" + totalDeposit))
            //type
            kvps.add(KeyValuePair("type", "" + fundAccTable.getFundType()))

            DB.insert("fund_acc", kvps, true)
            // This is read right after the insert so it refers to the new row. The id keys both
            // the opening deposit and the image file.
            val lastInserted = fundAccTable.getLastInsertedId()
            //create deposit elements
            if (fundBalance.double > 0) {
                val kvsDeposit = ArrayList<KeyValuePair>()
                kvsDeposit.add(
                    KeyValuePair(
                        "fund_acc_id",
                        "" + lastInserted
                    )
                )
                kvsDeposit.add(
                    KeyValuePair(
                        "price",
                        "" + fundBalance.double
                    )
                )
                kvsDeposit.add(
                    KeyValuePair(
                        DepositTable.dateTimeColumn,
                        "" + AppUtils.getDateTimeString()
                    )
                )
                kvsDeposit.add(
                    KeyValuePair(
                        DepositTable.infoColumn,
                        getString(R.string.first_balanc)
                    )
                )
                DB.insert("deposit", kvsDeposit, true)
            }

            AppUtils.showStringResToast(R.string.new_fund_add)
            if (bitmap != null) {
                // For example, new row id 12 gives fund_acc_12.jpg.
                val filename: String = "fund_acc_" + lastInserted + ".jpg"
                AppUtils.saveBitmapToFile(bitmap!!, filename)
            }
            finish()
        }
    }

    /**
     * Fills name and info from the stored row, then asks ImageLoader for the image keyed
     * "fund_acc_<id>".
     */
    fun loadFund() {
        val db: SQLiteDatabase = G.getDb()
        val costFactId = fundAccId
        val updateQ = "SELECT * FROM fund_acc where fund_acc_id = '" + costFactId + "'"
        val imgTs: Long
        val c: Cursor = db.rawQuery(updateQ, null)
        if (c.moveToFirst()) {
            fundName.setText(CursorJsonExtensions.getString(c, "name"))
            moreInfo.setText(CursorJsonExtensions.getString(c, FundAccTable.infoColumn))
            // The image timestamp is passed to ImageLoader along with the key. It is zero when the
            // row is missing or the column holds no value.
            imgTs = CursorJsonExtensions.getLongOrZero(c, FundAccTable.getImgTsColumn())
        }
        else{
            imgTs=0
        }
        c.close()


        ImageLoader().loadImage(
            getActivityRef(), "fund_acc_" + costFactId,
            imageView,imgTs
        )
    }

    fun saveEdit() {
        if (fundName.string.length < 1) {
            fundName.showErrorAnimated(getString(R.string.fund_name_need))
            return
        }
        // Same column list as the insert path, minus deposit and type, so editing never changes
        // the stored balance or fund type.
        val kvps = ArrayList<KeyValuePair>()
        for (ce in columnEntries) {
            val kvp = KeyValuePair(ce.columnName, AppUtils.getInputText(ce.editor).toString() + "")
            kvps.add(kvp)
        }
        val kvp = KeyValuePair(
            "fund_acc_id",
            fundAccId.toString() + ""
        )
        // Rows are matched on fund_acc_id equal to the current id.
        DB.updateWhere("fund_acc", kvps, kvp, true)

        // A failed image save only shows an error toast. The edit still counts as saved, and the
        // success toast and finish still run.
        try {
            if (bitmap != null) {
                val filename: String = "fund_acc_" + fundAccId + ".jpg"
                AppUtils.saveBitmapToFile(bitmap!!,filename)
            }
        } catch (ex: java.lang.Exception) {
            AppUtils.showStringResToast(R.string.error_in_save_image)
        }
        AppUtils.showStringResToast(R.string.fund_edited)
        finish()
    }
}
