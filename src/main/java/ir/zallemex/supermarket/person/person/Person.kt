/*
 * Keeps the person table of the store's contacts and the money totals cached on each of its rows.
 * recalculatePerson rebuilds a person's sell, buy, pay, receive and return totals from the
 * non-removed rows of buy_sell, pay_recive and back_buy_sell. getBalance combines those cached
 * totals with the cheque balance, so a balance is only as current as the last recalculation. The
 * recalculate-all and recalculate-marked routines run recalculatePerson over many rows, the
 * removal routines soft-delete a person's related records, and many one-line members simply
 * forward to these. All reads and writes go through the shared G.database handle, mostly with ids
 * written straight into the SQL text.
 */
package ir.zallemex.supermarket.person.person

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySell
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable

import tools.AppUtils
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getLongOrZero
import tools.CursorHelper.Companion.getString
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbRecords
import tools.DB.KeyValuePair
import tools.MyAsynTaskNew
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot

object Person : BaseTable() {

    // person
    override val columns: List<ColumnDef>
        get() {
            // The six amount columns are cached totals that recalculatePerson overwrites.
            // mustUpdateKey is the flag recalculateMarked looks for and recalculatePerson resets
            // to 0. Rows are soft-deleted through removeColumn, and the queries here skip any row
            // where it is not 0.
            return listOf(
                ColumnDef(idColumn, primaryKeyType),
                ColumnDef("person_id", integerType),
                ColumnDef("name", textType),
                ColumnDef("sell", textType),
                ColumnDef("buy", textType),
                ColumnDef("pay", textType),
                ColumnDef("receive", textType),
                ColumnDef("back_from_sell", textType),
                ColumnDef("back_from_buy", textType),
                ColumnDef("phone", textType),
                ColumnDef("address", textType),
                ColumnDef("postal_code", textType),
                ColumnDef(infoColumn, textType),
                ColumnDef("person_group", textType),
                ColumnDef("birthday", textType),
                ColumnDef("code_shenase_meli", textType),
                ColumnDef("code_eghtesadi", textType),
                ColumnDef("location", textType),
                ColumnDef(sendToServerColumn, integerDefaultZeroType),
                ColumnDef(updateTimeColumn, textType),
                ColumnDef(insertTimeColumn, textType),
                ColumnDef(updateByUserColumn, textType),
                ColumnDef(insertByUserColumn, textType),
                ColumnDef(removeColumn, integerDefaultZeroType),
                ColumnDef(mustUpdateKey, integerDefaultZeroType)
            )
        }

    // The other names callers use for the members below.
    val instance: Person get() = this
    /**
     * Names the "person_id" column that every query here filters on, which is separate from the
     * idColumn primary key.
     */
    val personIdColumn = "person_id"
    /**
     * sortColumn returns the insert time column and kindColumn the update time column, so sorting
     * by sortColumn orders rows by insertion time.
     */
    val sortColumn get() = insertTimeColumn
    val kindColumn get() = updateTimeColumn
    fun getVersionColumn() = updateTimeColumn
    /**
     * getCreatorColumn and getMarketerColumn both return insertByUserColumn, so both read the user
     * who inserted the row.
     */
    fun getCreatorColumn() = insertByUserColumn
    fun getMarketerColumn() = insertByUserColumn
    fun getPersonName(personId: Long) = getName(personId)
    fun getNameById(personId: Long) = getName(personId)
    fun nameOf(personId: Long) = getName(personId)
    fun name(personId: Long) = getName(personId)
    fun displayName(personId: Long) = getName(personId)
    fun phone(personId: Long) = getPhone(personId)
    fun getPersonPhone(personId: Long) = getPhone(personId)
    fun address(personId: Long) = getAddress(personId)
    fun getPersonInfo(personId: Long): String = readString("person", infoColumn, personId)
    fun debt(personId: Long) = getBalance(personId)
    fun getPersonDebt(personId: Long) = getBalance(personId)
    fun getRemain(personId: Long) = getBalance(personId)
    fun getPersonBalance(personId: Long) = getBalance(personId)
    fun exists(personId: Long) = hasPerson(personId)
    fun isValid(personId: Long) = hasPerson(personId)
    fun generateId() = getNextId()
    fun getAll() = getAllNames()
    fun getAllPersons() = getAllNames()
    /**
     * Only runs the background duplicate-phone check below and saves nothing.
     */
    fun addFromContact(activity: Activity, number: String) = isPhoneExist(activity, number)
    /**
     * remove marks only the person row. removeWithTransactions also walks the related records.
     * removeHistory removes the related records with remove fixed to true and then recalculates.
     */
    fun remove(id: Long, remove: Boolean) = softDeletePerson(id, remove)
    fun removeWithTransactions(personId: Long, remove: Boolean) = removePerson(personId, remove)
    fun removeHistory(id: Long) = removePersonCascade(id)
    fun refresh(personId: Long) = recalculatePerson(personId)
    fun refreshPerson(personId: Long) = recalculatePerson(personId)
    fun refreshBalance(personId: Long) = recalculatePerson(personId)
    fun recalculateBalance(personId: Long) = recalculatePerson(personId)
    fun updatePerson(personId: Long) = recalculatePerson(personId)
    /**
     * Stores no id; like the aliases around it, it recalculates that person's totals.
     */
    fun setPersonId(personId: Long) = recalculatePerson(personId)
    fun updateBalances() = recalculateAll()
    fun reset() = recalculateMarked()
    fun addExtraFields(activity: Activity, wraper: ViewGroup, tableName: String, recordId: Long) = showRecordInfo(activity, wraper, tableName, recordId)

    fun getAddress(personId: Long): String = readString("person", "address", personId )

    /**
     * Sums the stored totals with signs plus the cheque balance; positive means the person owes
     * the store. For example, sell 500, receive 300 and no other amounts give 200. The stored
     * columns only reflect rows as of the last recalculatePerson.
     */
    fun getBalance(personId: Long) : Double {
        val person = DbRecords.findPerson2(personId)
        return AppUtils.sumDoubles(
            person.sell,
            -person.buy,
            person.pay,
            -person.receive,
            person.backFromBuy,
            -person.backFromSell,
            Cheque.getBalance(personId)
        )
    }
    fun getPhone(personId: Long): String = readString("person", "phone", personId)
    fun getNextId(): Long = DatabaseManager.getLastId("person")


    fun getName(personId: Long): String {
        // The logged-in user's own id never reads the table and returns the localized "myself"
        // text, which needs a current activity from ActivityRoot.
        if (personId == UserSession.personId)
            return (ActivityRoot.currentActivity()).getString(R.string.myself)
        return readString("person", "name", personId)
    }

    fun hasPerson(personId: Long): Boolean {
        val database = G.database
        // Matches on person_id rather than the primary key and ignores soft-deleted rows, so a
        // removed person reports false.
        val c = database.rawQuery("SELECT name FROM person WHERE person_id = $personId AND remove = 0 LIMIT 1", null)
        var result = false
        if (c.count > 0)
            result = true
        c.close()
        return result
    }

    fun isPhoneExist(activity: Activity, number: String) {
        // The scan runs as a background task, and any popup is posted back to the UI thread
        // because it touches views.
        MyAsynTaskNew({
            // Both sides drop plus signs and spaces before comparing so that formats line up. For
            // example, a stored "+98 912 123 4567" becomes "989121234567", which ends with a typed
            // "9121234567" and triggers the warning.
            val newPhone = number.replace("+", "").replace(" ","").trim()
            val key = "phone"
            val sql = "SELECT $key , name FROM person WHERE remove = 0"
            G.database.rawQuery(sql, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val value = cursor.getString(key)
                    val newValue =
                        value.replace(" ", "").replace("+", "").trim()
                    if (newValue.isNotEmpty()) {
                        // A suffix match rather than equality lets a number typed without its
                        // prefix still match. Each matching person shows its own popup, and an
                        // empty typed number matches every stored non-empty phone.
                        if (newValue.endsWith((newPhone))) {
                            val nameValue = cursor.getString("name")
                            activity.runOnUiThread {
                                PopUps.showPopUpWithDefaults(activity, activity.getString(R.string.attention),
                                    ("\n     " + activity.getString(R.string.this_telephone_saved_for_other_person) +
                                            "\n     " + activity.getString(R.string.person_name) + ": " + nameValue + "     ").trimIndent()
                                )
                            }
                        }
                    }
                }
            }
        }) {}
    }

    /**
     * Recalculates only rows flagged with mustUpdateKey = 1, and recalculatePerson clears the
     * flag, so a second call finds nothing unless rows are flagged again. The logged-in user's row
     * and id 0 return early, so their flags stay set.
     */
    fun recalculateMarked() {
        G.database.rawQuery("SELECT person_id FROM person WHERE $mustUpdateKey = 1 and remove = 0", null).use {
            while (it.moveToNext()) {
                recalculatePerson(it.getLongOrZero("person_id"))
            }
        }
    }

    /**
     * Returns the names of non-removed persons in query order, keeping duplicates and dropping
     * ids.
     */
    fun getAllNames(): ArrayList<String> {
        val list = ArrayList<String>()
        G.database.rawQuery("SELECT name FROM person WHERE remove = 0", null).use {
            while (it.moveToNext()) {
                list.add(it.getString("name"))
            }
        }
        return list

    }

    /**
     * Marks the person row first. Each related record that is still not removed, with the person
     * on either side, then goes to that table's own remove routine with the same flag, in this
     * order: returns, buy/sell, pay/receive, cheques. Unlike removePersonCascade, this does not
     * recalculate the cached totals.
     */
    fun removePerson(personId: Long, remove: Boolean) {
        DB.softDelete("person", KeyValuePair("person_id", "" + personId), remove)
        G.database.rawQuery(
            "SELECT back_buy_sell_id FROM back_buy_sell " +
                    "WHERE (buyer_id = $personId OR seller_id = $personId) AND remove = 0", null
        ).use { queryCursorBackBuy ->
            while (queryCursorBackBuy.moveToNext()) {
                BackFromBuySell.removeBackBuySell(queryCursorBackBuy.getLongOrZero("back_buy_sell_id"), remove)
            }
        }
        G.database.rawQuery(
            "SELECT buy_sell_id FROM buy_sell WHERE (buyer_id = $personId OR seller_id = $personId) AND remove = 0",
            null
        ).use { queryCursor ->
            while (queryCursor.moveToNext()) {
                BuySellRepository.removeBuySell(queryCursor.getLongOrZero("buy_sell_id"), remove)
            }
        }
        G.database.rawQuery(
            "SELECT pay_recive_id FROM pay_recive WHERE (payer_id = $personId OR receiver_id = $personId) AND remove = 0",
            null
        ).use { queryCursorPayRec ->
            while (queryCursorPayRec.moveToNext()) {
                PayReciveTable.deleteCascade(queryCursorPayRec.getLongOrZero("pay_recive_id"), remove)
            }

        }
        G.database.rawQuery(
            "SELECT cheque_id FROM cheque where (payer_id = $personId or receiver_id = $personId) " +
                    "AND  remove = 0 ", null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                Cheque.removeCheque(cursor.getLongOrZero("cheque_id"), remove)
            }
        }
    }

    /**
     * Touches only the person row. Related buy/sell, payment, return and cheque rows, and the
     * cached totals, stay as they are.
     */
    fun softDeletePerson(id: Long, remove: Boolean) {
        DB.softDelete("person", KeyValuePair("person_id", "" + id), remove)
    }

    /**
     * Soft-deletes by column match rather than record by record, so the other tables' own remove
     * routines are not called. The person row itself is not marked removed here.
     */
    fun removePersonCascade(id: Long) {
        DB.softDelete("buy_sell", KeyValuePair("buyer_id", "" + id), true)
        DB.softDelete("buy_sell", KeyValuePair("seller_id", "" + id), true)
        DB.softDelete("pay_recive", KeyValuePair("payer_id", "" + id), true)
        DB.softDelete("pay_recive", KeyValuePair("receiver_id", "" + id), true)
        DB.softDelete("back_buy_sell", KeyValuePair("buyer_id", "" + id), true)
        DB.softDelete("back_buy_sell", KeyValuePair("seller_id", "" + id), true)
        // Cheques received by this person go first. A cheque where the person is both payer and
        // receiver is therefore already removed before the payer loop and is not detached.
        DB.softDelete("cheque", KeyValuePair("receiver_id", "" + id), true)
        G.database.rawQuery(
            "SELECT * FROM cheque WHERE $removeColumn = 0 AND payer_id = " + id.toString(),
            null
        ).use {
            while (it.moveToNext()) {
                // transferred cheques are kept, detached from this person under its name
                if (it.getLongOrZero("transfer_to_id") > 0) {
                    // The name is read with getName while the person row is still unremoved. For
                    // the logged-in user's id it would be the "myself" text.
                    DB.updateWhere(
                        "cheque",
                        arrayListOf(
                            KeyValuePair("payer_id", "" + 0),
                            KeyValuePair(Cheque.sendToServerColumn, "" + 0),
                            KeyValuePair("name", getName(id))
                        ),
                        KeyValuePair("cheque_id", "" + it.getLongOrZero("cheque_id")), true
                    )
                } else {
                    DB.softDelete(
                        "cheque",
                        KeyValuePair("cheque_id", "" + it.getLongOrZero("cheque_id")), true
                    )
                }
            }

        }
        // Runs last so the totals are rebuilt after the related rows are gone. With every
        // buy/sell, payment and return row removed, the six totals come out as 0.
        recalculatePerson(id)
    }


    /**
     * Nothing opens for the logged-in user's own id. Otherwise ActivityViewPerson starts with the
     * id under the "person_id" extra.
     */
    fun openPerson(activity: Activity, id: Long) {
        if (id == UserSession.personId) {
            return
        }

        activity.startActivity(
            Intent(activity, ActivityViewPerson::class.java).putExtra(
                "person_id",
                id
            )
        )
    }


    /**
     * Rebuilds the six totals from scratch by summing non-removed rows where the person is on
     * either side, then writes them in one UPDATE that also clears mustUpdateKey. The logged-in
     * user and id 0 are skipped, so their rows keep their old totals and flags.
     */
    fun recalculatePerson(personId: Long) {
        if (personId == UserSession.personId) {
            return
        }
        if (personId == 0L) {
            return
        }

        //==================== BuySell ==============

        var buyCalc = 0.0
        var sellCalc = 0.0
        G.database.rawQuery(
            "SELECT * FROM buy_sell WHERE ${BuySellRepository.removeColumn} = 0 AND " +
                    "(buyer_id = $personId OR seller_id = $personId)", null
        )
            .use { cursor ->
                while (cursor.moveToNext()) {
                    val amount = cursor.getDouble("amount")
                    // The person as buyer means the store sold to them, so that amount goes to
                    // sell, and as seller it goes to buy. For example, a row of 500 with buyer 7
                    // and a row of 200 with seller 7 give person 7 sell 500 and buy 200. Because
                    // buyer is checked first, a row naming the person on both sides counts once,
                    // as a sale.
                    if (cursor.getLongOrZero("buyer_id") == personId) {
                        sellCalc = AppUtils.sumDoubles(sellCalc, amount)
                    } else if (cursor.getLongOrZero("seller_id") == personId) {
                        buyCalc = AppUtils.sumDoubles(buyCalc, amount)
                    }
                }
            }


        //==================== PayReceive ==============
        var payCalc = 0.0
        var receiveCalc = 0.0
        G.database.rawQuery(
            "SELECT * FROM pay_recive WHERE ${PayReciveTable.removeColumn} = 0 AND ( payer_id = $personId " +
                    "OR receiver_id = $personId )", null
        )
            .use { cursor ->
                while (cursor.moveToNext()) {
                    val amount = cursor.getDouble("amount")
                    // The sides flip again: money the person paid is stored as receive, and money
                    // paid to them as pay. Continuing the example, a 300 payment by person 7 sets
                    // receive to 300, and getBalance then gives 500 - 200 - 300 = 0 before
                    // cheques.
                    if (cursor.getLongOrZero("payer_id") == personId) {
                        receiveCalc = AppUtils.sumDoubles(receiveCalc, amount)
                    } else if (cursor.getLongOrZero("receiver_id") == personId) {
                        payCalc = AppUtils.sumDoubles(payCalc, amount)
                    }
                }
            }

        var backFromBuyCalc = 0.0
        var backFromSellCalc = 0.0

        G.database.rawQuery(
            "SELECT * FROM back_buy_sell WHERE ${BackFromBuySell.removeColumn} = 0 " +
                    "AND ( buyer_id = $personId OR seller_id = $personId )", null
        )
            .use { cursor ->
                while (cursor.moveToNext()) {
                    val amount = cursor.getDouble("amount")
                    // A return where the person is the buyer is a return on a sale to them and
                    // lands in back_from_sell. As seller, it lands in back_from_buy.
                    if (cursor.getLongOrZero("buyer_id") == personId) {
                        backFromSellCalc = AppUtils.sumDoubles(backFromSellCalc, amount)
                    } else if (cursor.getLongOrZero("seller_id") == personId) {
                        backFromBuyCalc = AppUtils.sumDoubles(backFromBuyCalc, amount)
                    }
                }
            }



        // The doubles go into the SQL as Kotlin renders them. The WHERE is on person_id, so an id
        // with no row updates nothing and raises no error.
        val query = "UPDATE person SET pay = ${payCalc}, receive = ${receiveCalc}, " +
                "buy = ${buyCalc}, sell = ${sellCalc}, back_from_buy = $backFromBuyCalc, back_from_sell = $backFromSellCalc" +
                " , $mustUpdateKey = 0 WHERE person_id = $personId"
        // execute query
        G.database.execSQL(query)
    }

    /**
     * Calls recalculatePerson once for each non-removed person, so the cost grows with the number
     * of persons times their related rows.
     */
    fun recalculateAll() {

        G.database.rawQuery(
            "SELECT person_id FROM person WHERE $removeColumn = 0", null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                recalculatePerson(cursor.getLongOrZero("person_id"))
            }
        }
    }


}
