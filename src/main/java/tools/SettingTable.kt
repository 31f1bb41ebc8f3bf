/*
 * Reads and writes text values in the setting table, keyed by setting_key, using bound ? arguments
 * on G.database. Getters read setting_value from the first matching row and convert it with
 * AppUtils helpers. When no row exists they return the caller's default, or 0 or false for the
 * forms without a default. Writers count matching rows first, then update the existing rows or
 * insert a new one, so they never add a second row for a key that is already present. The columns
 * list gives BaseTable the table's schema.
 */
package tools

import ir.zallemex.supermarket.G
import tools.DB.BaseTable
import tools.DB.ColumnDef

object SettingTable : BaseTable() {

    /**
     * Only the exact text "true" gives true, so a missing row (empty string) or any other text
     * gives false.
     */
    fun getBoolean (key:String):Boolean{
        val q = "SELECT * FROM setting WHERE setting_key = ?"
        var value = ""
        val c = G.database.rawQuery(q,arrayOf(key))
        if (c.moveToFirst()){
            value = AppUtils.getCursorValueAsString(c,"setting_value")
        }
        c.close()
        return value == "true"
    }
    /**
     * The default applies only when the row is missing. A stored value other than "true" returns
     * false, even when the default is true.
     */
    fun getBooleanOr (key:String,defaultValue:Boolean):Boolean{
        val q = "SELECT * FROM setting WHERE setting_key = ?"
        var value = defaultValue
        val c = G.database.rawQuery(q,arrayOf(key))
        if (c.moveToFirst()){
            value = AppUtils.getCursorValueAsString(c,"setting_value") == "true"
        }
        c.close()
        return value
    }
    /**
     * The stored text is converted by AppUtils.getFloatFromCursor. The default is used only when
     * no row matches.
     */
    fun getFloatOr (key:String,defaultValue:Float):Float{
        val q = "SELECT * FROM setting WHERE setting_key = ?"
        var value = defaultValue
        val c = G.database.rawQuery(q,arrayOf(key))
        if (c.moveToFirst()){
            value = AppUtils.getFloatFromCursor(c,"setting_value")
        }
        c.close()
        return value
    }
    /**
     * Returns 0 when the key has no row.
     */
    fun getInt (key:String):Int{
        val q = "SELECT * FROM setting WHERE setting_key = ?"
        var value = 0
        val c = G.database.rawQuery(q,arrayOf(key))
        if (c.moveToFirst()){
            value = AppUtils.getIntFromCursor(c,"setting_value")
        }
        c.close()
        return value
    }
    fun getIntOr (key:String,defaultValue:Int):Int{
        val q = "SELECT * FROM setting WHERE setting_key = ?"
        var value = defaultValue
        val c = G.database.rawQuery(q,arrayOf(key))
        if (c.moveToFirst()){
            value = AppUtils.getIntFromCursor(c,"setting_value")
        }
        c.close()
        return value
    }
    fun getLongOr (key:String,defaultValue:Long):Long{
        var value = defaultValue
        val q = "SELECT * FROM setting WHERE setting_key = ?"
        val c = G.database.rawQuery(q,arrayOf(key))
        if (c.moveToFirst()){
            value = AppUtils.getLongFromCursor(c,"setting_value")
        }
        c.close()
        return value
    }
    /**
     * A missing row with a null default yields "", so the result is never null.
     */
    fun getStringOr (key:String,defaultValue:String?):String{
        val q = "SELECT * FROM setting WHERE setting_key = ?"
        var value = defaultValue
        val c = G.database.rawQuery(q,arrayOf(key))
        if (c.moveToFirst()){
            value = AppUtils.getCursorValueAsString(c,"setting_value")
        }
        c.close()
        return value ?: ""
    }

    fun putString (key:String,value:String){
        var q = "SELECT * FROM setting WHERE setting_key = ?"
        val c = G.database.rawQuery(q,arrayOf(key))
        val count = c.count
        c.close()

        // The count can only be 0 or positive, so one of these two branches always runs.
        if (count > 0){
            q = "UPDATE setting SET setting_value = ? WHERE setting_key = ?"
            // The array order follows the placeholders: value then key for UPDATE, key then value
            // for INSERT.
            G.database.execSQL(q, arrayOf(value, key))
        }
        else if (count == 0){
            q = "INSERT INTO setting (setting_key , setting_value) VALUES ( ? , ?)"
            G.database.execSQL(q, arrayOf(key, value))
        }
    }

    fun putBoolean (key:String,value:Boolean){
        var q = "SELECT * FROM setting WHERE setting_key = ?"
        val c = G.database.rawQuery(q,arrayOf(key))
        val count = c.count
        c.close()

        // stored as the text "true" / "false"
        if (count > 0){
            q = "UPDATE setting SET setting_value = ? WHERE setting_key = ?"
            // "$value" turns the Boolean into "true" or "false", which getBoolean and getBooleanOr
            // compare against.
            G.database.execSQL(q, arrayOf("$value", key))
        }
        else if (count == 0){
            q = "INSERT INTO setting (setting_key , setting_value) VALUES ( ? , ?)"
            G.database.execSQL(q, arrayOf(key, "$value"))
        }
    }

    /**
     * setting_id is a plain integer column, separate from BaseTable's idColumn, which is the
     * primary key.
     */
    override val columns get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("setting_id",integerType),
        ColumnDef("setting_key", textType),
        ColumnDef("setting_value", textType)
    )


    // The other names callers use for the members above (Prefs and AppSettings are this table).
    val instance get() = this
    /**
     * Overloads the one-argument getInt, which falls back to 0 instead of a caller-given default.
     */
    fun getInt(key: String, defaultValue: Int): Int = getIntOr(key, defaultValue)
    fun getString(key: String, defaultValue: String?): String = getStringOr(key, defaultValue)
}
