/*
 * Runs generic row operations against G.database: soft delete, insert, update, existence checks
 * and reading one long value. Every write takes a sync flag. When sync is true, soft delete and
 * update set the send-to-server column to 0 and stamp the update time and Login.userName, and
 * G.sync.start runs after the statement. When sync is false, the send-to-server column is set to 1
 * and no sync starts. Insert, update and soft delete write values into the SQL text with single
 * quotes doubled, while exists and queryLong bind them as ? arguments. Where clauses are key/value
 * pairs joined with AND.
 */
package tools.DB

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.person.Person
import tools.CursorHelper as CursorJsonExtensions
import tools.activity.login.Login
import java.util.Random

object DB {
    /**
     * Marks the matching rows as removed instead of deleting them. For wheres [(a,"x"),(b,"y")]
     * the loop builds " WHERE a = 'x' AND b = 'y' AND ", and the trim below turns it into " WHERE
     * a = 'x' AND b = 'y' ". The trim assumes wheres holds at least one pair.
     */
    fun softDeleteAll(tbName:String,wheres:ArrayList<KeyValuePair>,sync:Boolean){
        var q = " WHERE "
        for (where in wheres){
            q += where.key + " = '" + where.value.replace("'","''") + "' AND "

            // This check runs after the pair is appended, so a pair with key "id" and value "0"
            // returns before any SQL runs or any sync starts.
            if (where.key == "id" && where.value == "0")
                return
        }
        // drop the trailing "' AND " and close the last value's quote again
        q = q.substring(0,q.length - 6)
        q += "'"
        q += " "
        // The sync branch also records the update time and user. The non-sync branch only sets the
        // removed flag and a send-to-server value of 1.
        val result : String =
            if (sync) {
                "UPDATE $tbName SET ${Person.removeColumn} = 1 , ${Person.sendToServerColumn} = 0 , ${Person.updateTimeColumn} = ${System.currentTimeMillis()} , ${Person.updateByUserColumn} = '${Login.userName}' $q"
            }
            else{
                "UPDATE $tbName SET ${Person.removeColumn} = 1 , ${Person.sendToServerColumn} = 1 $q"
            }
        G.database.execSQL(result)
        if (sync) {
            // Starts only after execSQL has returned, with an empty trailing lambda.
            G.sync.start(null,false){ }
        }
    }

    /**
     * Single-condition form of softDeleteAll, with the same sync behaviour.
     */
    fun softDelete(tbName:String,where: KeyValuePair,sync: Boolean){
        softDeleteAll(tbName, arrayListOf(where),sync)
    }

    // random id, retried until it is at least 10 and not used in the table yet
    fun generateId(tbName: String):Long{
        val idColumn = tbName + "_id"
        // nextDouble is in [0,1), so the result lies between 0 and 99999999998. For example, 0.5
        // becomes 49999999999.
        val theId = (Random().nextDouble() * 99999999999).toLong()

            // The id column name is the table name plus "_id", so for table "item" the query
            // checks item_id.
            val qq = "SELECT $idColumn FROM $tbName WHERE $idColumn = $theId;"
            val cc = G.database.rawQuery(qq, null)
            val count = cc.count
            cc.close()

            // Both rejected cases recurse, and every retry runs a fresh lookup query.
            if (theId < 10)
                return generateId(tbName)
            else{
                return if (count > 0) {
                    generateId(tbName)
                } else{
                    theId
                }
            }

    }

    /**
     * Returns only the update-time column of the first matching row, or 0 when no row matches.
     */
    fun queryLong (tbName: String,wheres:ArrayList<KeyValuePair>):Long{
        var q = "SELECT * FROM $tbName WHERE "
        val args = ArrayList<String>()
        for (where in wheres){
            q += where.key + "=? AND "
            args.add(where.value)
        }
        // Cuts the trailing " AND ", so [(a,"1")] gives "SELECT * FROM t WHERE a=?;" with "1"
        // bound.
        q = q.substring(0,q.length - 5)
        q += ";"

        var value :Long = 0L
        val c = G.database.rawQuery(q,args.toTypedArray())
        if (c.moveToFirst()){
            value = CursorJsonExtensions.getLongOrZero(c, Person.updateTimeColumn)
        }
        c.close()
        return value
    }

    /**
     * Changes the caller's keyValues in place: it adds missing pairs and rewrites quoted values.
     * The id comes from generateId, and both timestamps share one currentTimeMillis value.
     */
    fun insert(tbName: String,keyValues:ArrayList<KeyValuePair>,sync: Boolean){
        val time = System.currentTimeMillis()
        if (!KeyValuePair.containsKey(keyValues,"${tbName}_id"))
            keyValues.add(KeyValuePair("${tbName}_id","${generateId(tbName)}"))
        if (!KeyValuePair.containsKey(keyValues,Person.updateTimeColumn))
            keyValues.add(KeyValuePair(Person.updateTimeColumn,"$time"))
        if (!KeyValuePair.containsKey(keyValues,Person.insertTimeColumn))
            keyValues.add(KeyValuePair(Person.insertTimeColumn,"$time"))
        // Without sync the row gets a send-to-server value of 1. With sync it gets the insert and
        // update user instead, and no send-to-server column.
        if (!sync){
            keyValues.add(KeyValuePair(Person.sendToServerColumn,"1"))
        }
        else{
            keyValues.add(KeyValuePair(Person.insertByUserColumn,"${Login.userName}"))
            keyValues.add(KeyValuePair(Person.updateByUserColumn,"${Login.userName}"))
        }

        var columns = ""
        var values = ""
        for (keyValue in keyValues){
            if (keyValue.value.contains("'"))
                // Doubling the quote keeps the value inside its '...' literal, and it overwrites
                // the pair's value in the caller's list.
                keyValue.value = keyValue.value.replace("'","''")
            columns += keyValue.key+ ","
            values += "'" + keyValue.value + "',"
        }
        // Drops the trailing commas. For [(a,"x"),(b,"O'k")] this gives columns "a,b" and values
        // "'x','O''k'".
        columns = columns.substring(0,columns.length-1)
        values = values.substring(0,values.length-1)
        val q = "INSERT INTO $tbName ($columns) VALUES ($values)"
        G.database.execSQL(q)
        if (sync) {
            G.sync.start(null, false) { }
        }
    }

    /**
     * Binds every value as an argument and reports whether at least one row matches.
     */
    fun exists(tbName: String,wheres:ArrayList<KeyValuePair>): Boolean{
        var q = "SELECT * FROM $tbName WHERE "
        val args = ArrayList<String>()
        for (where in wheres){
            q += where.key + "=? AND "
            args.add(where.value)
        }
        q = q.substring(0,q.length - 5)
        q += ";"
        val cc = G.database.rawQuery(q,args.toTypedArray())
        val count = cc.count
        cc.close()
        return count > 0
    }

    /**
     * Adds bookkeeping pairs to the caller's values list. On the sync path the send-to-server
     * value of 0 is always appended, and the time and user are added only if absent. On the
     * non-sync path a value of 1 is appended.
     */
    fun update(tbName: String,values:ArrayList<KeyValuePair>, wheres:ArrayList<KeyValuePair>, sync: Boolean) {
        if (sync) {
            val time = System.currentTimeMillis()
            values.add(KeyValuePair(Person.sendToServerColumn, "0"))
            if (!KeyValuePair.containsKey(values, Person.updateTimeColumn))
                values.add(KeyValuePair(Person.updateTimeColumn, "$time"))
            if (!KeyValuePair.containsKey(values, Person.updateByUserColumn))
                values.add(KeyValuePair(Person.updateByUserColumn, "${Login.userName}"))
        }
        else{
            values.add(KeyValuePair(Person.sendToServerColumn, "1"))
        }

        var q = "UPDATE $tbName SET "
        for (value in values){
            if (value.value.contains("'"))
                value.value = value.value.replace("'","''")
            q += value.key + " = '" + value.value + "',"
        }
        // Removes the last comma of the SET list.
        q = q.substring(0,q.length - 1)
        var y = " WHERE "
        for (where in wheres){
            y += where.key + " = '" + where.value.replace("'","''") + "' AND "
            // Returns before execSQL, but the values list has already been extended and its quotes
            // doubled.
            if (where.key == "id" && where.value == "0")
                return
        }
        // Removes the trailing "' AND " and restores the closing quote, as in softDeleteAll.
        y = y.substring(0,y.length - 6)
        y += "'"
        q += y
        G.database.execSQL(q)
        if (sync) {
            G.sync.start(null, false) { }
        }
    }
    fun updateWhere(tbName: String,values:ArrayList<KeyValuePair>,where:KeyValuePair,sync: Boolean) {
        update(tbName,values, arrayListOf(where),sync)
    }
    fun updateOne(tbName: String,value: KeyValuePair,where:KeyValuePair,sync: Boolean) {
        update(tbName, arrayListOf(value), arrayListOf(where),sync)
    }

    // The other names callers use for the members above.
    val instance get() = this
    fun insertRecord(tbName: String, keyValues: ArrayList<KeyValuePair>, sync: Boolean) = insert(tbName, keyValues, sync)
    fun updateRecordDirect(tbName: String, values: ArrayList<KeyValuePair>, where: KeyValuePair, sync: Boolean) = updateWhere(tbName, values, where, sync)
}
