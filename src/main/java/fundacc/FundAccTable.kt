/*
 * Keeps funds and bank accounts in the fund_acc table, keyed by fund_acc_id. refreshBalance
 * rebuilds each row's stored deposit and withdrawal totals from the price column of the live
 * deposit and withdrawal rows, then clears must_update. getBalance and getFundAccInfo read those
 * stored totals back, so they lag until a refresh runs. reset refreshes only flagged rows, and
 * updateBalance() refreshes every row. insertDefaults seeds fund 1, which is also the fallback
 * default fund. Most members are one-line aliases that forward to a single implementation, so
 * behaviour changes belong in the target.
 */
package fundacc

import android.app.Activity
import android.content.Intent
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import tools.AppUtils
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair
import tools.MoneyFormat
import tools.SettingTable

/**
 * Funds (cash boxes) and bank accounts share the fund_acc table and are told apart by `type`.
 * deposit and withdrawal hold the totals of the live deposit / withdrawal rows of each fund_acc_id;
 * the balance is deposit - withdrawal. Fund 1 is the default cash fund and cannot be removed.
 */
object FundAccTable : BaseTable() {

    /**
     * Returns the object itself, for callers written against an instance accessor.
     */
    val instance get() = this

    /**
     * Values stored in the type column. openFund treats every value except TYPE_ACCOUNT as a fund,
     * including the -1 that getType returns for a missing row.
     */
    const val TYPE_FUND = 1
    const val TYPE_ACCOUNT = 2

    // the names callers use for the two types
    val typeFund = TYPE_FUND
    /**
     * Renamed on the JVM because the property's default getter, getFundType, would clash with the
     * getFundType() function below.
     */
    @get:JvmName("fundTypeValue")
    val fundType = TYPE_FUND
    fun fundType() = TYPE_FUND
    fun getFundType() = TYPE_FUND
    val typeM = TYPE_FUND
    val cashType = TYPE_FUND
    val fundKind = TYPE_FUND
    val typeAccount = TYPE_ACCOUNT
    fun accountType() = TYPE_ACCOUNT
    val typeL = TYPE_ACCOUNT
    val typeId = TYPE_ACCOUNT

    /**
     * Besides the id column, every query here keys on fund_acc_id. deposit and withdrawal hold the
     * totals refreshBalance writes.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("type", integerType),
            ColumnDef("bank_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("owner_name", textType),
            ColumnDef("account_number", textType),
            ColumnDef("card_number", textType),
            ColumnDef("shaba_number", textType),
            ColumnDef("bank_branch", textType),
            ColumnDef("deposit", textType),
            ColumnDef("withdrawal", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(mustUpdateKey, integerDefaultZeroType)
        )

    /**
     * Seeds fund 1, the default cash fund, once.
     */
    fun insertDefaults() {
        // Presence is tested by fund_acc_id alone, so a soft-removed fund 1 still counts as
        // present and is not seeded again.
        val c = G.getDatabase().rawQuery("SELECT fund_acc_id FROM fund_acc WHERE fund_acc_id = 1", null)
        if (c.count == 0) {
            val time = System.currentTimeMillis()
            // The name is the localized string at seed time. Both totals start at 0, and insert
            // and update time share one millisecond value.
            G.getDatabase().execSQL(
                "INSERT INTO fund_acc (fund_acc_id, name, type, deposit, withdrawal, $insertByUserColumn, " +
                        "$insertTimeColumn, $updateTimeColumn) VALUES (1, ?, ?, 0, 0, 'SYSTEM', ?, ?)",
                arrayOf<Any>(G.getAppContext().getString(R.string.fund), TYPE_FUND, time, time)
            )
        }
        c.close()
    }

    fun initDefaults() = insertDefaults()

    // column names
    fun getImgTsColumn() = updateTimeColumn
    fun userColumn() = insertByUserColumn
    fun getCreatorColumn() = insertByUserColumn
    fun searchColumn() = infoColumn
    fun orderColumn() = idColumn

    // type of a row (-1 when no row matches)
    fun getType(fundAccId: Long): Int = readInt("fund_acc", "type", fundAccId)
    fun typeOf(fundAccId: Long) = getType(fundAccId)
    fun getAccountType(fundAccId: Long) = getType(fundAccId)
    fun kindOf(fundAccId: Long) = getType(fundAccId)

    // name of a row
    fun getName(fundAccId: Long): String = readString("fund_acc", "name", fundAccId)
    fun getFundName(fundAccId: Long) = getName(fundAccId)
    fun fundName(fundAccId: Long) = getName(fundAccId)
    fun getNameById(fundAccId: Long) = getName(fundAccId)
    fun getDescription(fundAccId: Long) = getName(fundAccId)
    fun getFundAccName(fundAccId: Long) = getName(fundAccId)
    fun fundAccName(fundAccId: Long) = getName(fundAccId)

    /**
     * HTML: the name in bold and the balance.
     */
    fun getFundAccInfo(fundAccId: Long): String =
        "<b>" + getName(fundAccId) + "</b> " + G.getAppContext().getString(R.string.balance) + " ( " +
                MoneyFormat.format2(getBalance(fundAccId)) + " " + G.getCurrency() + " )"

    fun getFundHtml(fundAccId: Long) = getFundAccInfo(fundAccId)

    // stored totals
    fun sumDeposits(fundAccId: Long): Double = readDouble("fund_acc", "deposit", fundAccId)

    /**
     * Computes stored deposit minus stored withdrawal. For example, 1500 and 2000 give -500.
     */
    fun getBalance(fundAccId: Long): Double =
        AppUtils.sumDoubles(readDouble("fund_acc", "deposit", fundAccId), -readDouble("fund_acc", "withdrawal", fundAccId))

    fun balanceOf(fundAccId: Long) = getBalance(fundAccId)

    /**
     * Rewrites the stored deposit and withdrawal totals from the live rows and clears the
     * must_update flag.
     */
    fun refreshBalance(fundAccId: Long) {
        // 0 means no fund, so nothing is summed or written.
        if (fundAccId == 0L) return
        val deposit = sumPrices("deposit", fundAccId)
        val withdrawal = sumPrices("withdrawal", fundAccId)
        // Writes both totals and clears must_update in one statement, so reset will not pick this
        // row up again.
        G.getDatabase().execSQL(
            "UPDATE fund_acc SET deposit = ?, withdrawal = ?, $mustUpdateKey = 0 WHERE fund_acc_id = ?",
            arrayOf<Any>(deposit, withdrawal, fundAccId)
        )
    }

    fun updateBalance(fundAccId: Long) = refreshBalance(fundAccId)

    /**
     * Recomputes the totals of every fund and account.
     */
    fun updateBalance() {
        // Ids are collected and the cursor closed before any UPDATE runs. Removed rows are
        // refreshed too.
        val ids = ArrayList<Long>()
        val c = G.getDatabase().rawQuery("SELECT fund_acc_id FROM fund_acc", null)
        while (c.moveToNext()) ids.add(c.getLong(0))
        c.close()
        ids.forEach { refreshBalance(it) }
    }
    fun recalculate(fundAccId: Long) = refreshBalance(fundAccId)
    fun fetchFund(fundAccId: Long) = refreshBalance(fundAccId)

    /**
     * The table name is spliced into the SQL, so only the fixed names "deposit" and "withdrawal"
     * are passed. With no live rows the sum is 0.0.
     */
    private fun sumPrices(table: String, fundAccId: Long): Double {
        var sum = 0.0
        val c = G.getDatabase().rawQuery(
            "SELECT price FROM $table WHERE fund_acc_id = ? AND $removeColumn = 0", arrayOf("$fundAccId")
        )
        // Accumulated through AppUtils.sumDoubles, pairwise, one row at a time.
        while (c.moveToNext()) sum = AppUtils.sumDoubles(sum, c.getDouble(0))
        c.close()
        return sum
    }

    /**
     * Recomputes every fund_acc row flagged must_update.
     */
    fun reset() {
        // Only rows flagged must_update = 1 are collected. Each refresh clears its flag, so a
        // second call with nothing new flagged does nothing.
        val ids = ArrayList<Long>()
        val c = G.getDatabase().rawQuery("SELECT fund_acc_id FROM fund_acc WHERE $mustUpdateKey = 1", null)
        while (c.moveToNext()) ids.add(c.getLong(0))
        c.close()
        ids.forEach { refreshBalance(it) }
    }

    // default fund (setting fund_def, 1 when unset)
    fun getDefaultFundAccId(): Long = SettingTable.getLongOr("fund_def", 1L)
    /**
     * Renamed on the JVM so the getter does not clash with the getDefaultFundAccId() function.
     */
    @get:JvmName("defaultFundAccIdValue")
    val defaultFundAccId get() = getDefaultFundAccId()
    fun getDefaultFundId() = getDefaultFundAccId()
    /**
     * Stored as text and read back through getLongOr, which falls back to 1 when unset.
     */
    fun setDefaultFund(fundAccId: Long) = SettingTable.putString("fund_def", "$fundAccId")

    // last inserted id
    fun nextId(): Long = DatabaseManager.getLastId("fund_acc")
    fun getLastInsertedId() = nextId()

    fun setRemoved(fundAccId: Long, remove: Boolean) {
        // The remove flag is passed straight to DB.softDelete for every row with this fund_acc_id.
        DB.softDelete("fund_acc", KeyValuePair("fund_acc_id", "$fundAccId"), remove)
    }

    /**
     * Fund 1, the default cash fund, cannot be removed.
     */
    fun isLocked(activity: Activity, fundAccId: Long): Boolean = fundAccId == 1L

    /**
     * Opens the fund or the bank-account screen, by the row's type.
     */
    fun openFund(activity: Activity, fundAccId: Long) {
        // getType runs one query per call, so the screen choice reflects the row as stored now.
        val target = if (getType(fundAccId) == TYPE_ACCOUNT) ActivityViewBankAccount::class.java else ActivityViewFund::class.java
        // The extra key "fund_acc_id" is the one both view screens read.
        activity.startActivity(Intent(activity, target).putExtra("fund_acc_id", fundAccId))
    }

    fun openDetails(activity: Activity, fundAccId: Long) = openFund(activity, fundAccId)
    fun openFundAcc(activity: Activity, fundAccId: Long) = openFund(activity, fundAccId)
}
