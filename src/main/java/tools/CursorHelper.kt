/*
 * Reads values from SQLite cursors and org.json objects. The Int, Long, JSON string, JSON int,
 * JSON long and JSON boolean readers catch any exception and return 0, 0L, an empty string or
 * false. The numeric cursor readers run AppUtils.normalizeNumberString before parsing. The string,
 * double and JSON-array readers delegate straight to AppUtils. The lower block maps other names
 * and extension forms onto these same methods.
 */
package tools

import android.app.Activity
import android.content.Context
import android.database.Cursor
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

class CursorHelper
{

    companion object
    {
        fun getColor(act: Activity, colorResId: Int): Int
        {
            return ContextCompat.getColor(act, colorResId)
        }

        fun getString(cursor: Cursor, columnName: String): String
        {
            return AppUtils.getCursorValueAsString(cursor, columnName)
        }

        // Reads the column as text, then normalizes, trims and parses it. Any exception returns 0,
        // for example "4.5" or "3000000000", which is beyond the Int range. A returned 0 therefore
        // cannot be told apart from a failure.
        fun getIntOrZero(cursor: Cursor, columnName: String): Int
        {
            try
            {
                val raw = cursor.getString(cursor.getColumnIndex(columnName))
                val clean = AppUtils.normalizeNumberString(raw).trim()
                return clean.toInt()
            }
            catch (e: Exception)
            {
                return 0
            }

        }

        // Follows the same path with Long parsing, so "3000000000" succeeds here while "12a"
        // returns 0L.
        fun getLongOrZero(cursor: Cursor, columnName: String): Long
        {
            try
            {
                val raw = cursor.getString(cursor.getColumnIndex(columnName))
                val clean = AppUtils.normalizeNumberString(raw).trim()
                return clean.toLong()
            }
            catch (e: Exception)
            {
                return 0L
            }

        }

        fun getDouble(cursor: Cursor, columnName: String): Double
        {
            return AppUtils.getDoubleFromCursor(cursor, columnName)
        }

        // JSONObject.getString throws on a missing key, which becomes "". It coerces non-string
        // values, so a number 5 yields "5".
        fun getJsonString(json: JSONObject, key: String): String
        {
            try
            {
                return json.getString(key)
            }
            catch (e: Exception)
            {
                return ""
            }

        }

        fun getJsonInt(json: JSONObject, key: String): Int
        {
            try
            {
                return AppUtils.parseInt(json.getString(key))
            }
            catch (e: Exception)
            {
                return 0
            }

        }

        // org.json accepts a boolean or the strings true and false in any case. Any other value,
        // or a missing key, returns false.
        fun getJsonBoolean(json: JSONObject, key: String): Boolean
        {
            try
            {
                return json.getBoolean(key)
            }
            catch (e: Exception)
            {
                return false
            }

        }

        fun getJsonLong(json: JSONObject, key: String): Long
        {
            try
            {
                return AppUtils.parseLong(json.getString(key))
            }
            catch (e: Exception)
            {
                return 0L
            }

        }

        fun getJsonArray(json: JSONObject, key: String): JSONArray
        {
            return AppUtils.getJsonArray(json, key)
        }

        // Unlike parseLongSafe, this uses String.toLong. It therefore throws NumberFormatException
        // on text that is not a whole number after normalization.
        fun parseLong(value: String): Long
        {
            return AppUtils.normalizeNumberString(value).toLong()
        }

        fun parseLongSafe(value: String): Long
        {
            val clean = AppUtils.normalizeNumberString(value)
            return AppUtils.parseLong(clean)
        }

        // The other names and forms callers use for the members above (CursorJsonExtensions and
        // CursorUtils are this class under other names).
        val accessors get() = this
        // getLong and getInt forward to the OrZero readers, so they return 0 on failure. toLong
        // forwards to parseLongSafe, not parseLong.
        fun getLong(cursor: Cursor, columnName: String): Long = getLongOrZero(cursor, columnName)
        fun getInt(cursor: Cursor, columnName: String): Int = getIntOrZero(cursor, columnName)
        fun getStringOrEmpty(cursor: Cursor, columnName: String): String = getString(cursor, columnName)
        fun getDoubleOrZero(cursor: Cursor, columnName: String): Double = getDouble(cursor, columnName)
        fun toLong(value: String): Long = parseLongSafe(value)
        // @JvmName is required because each extension compiles to the same JVM signature as the
        // companion member it wraps, such as getString(Cursor, String). Being declared inside the
        // companion, these extensions are callable only where the companion is an implicit
        // receiver, such as a with(CursorHelper) block.
        @JvmName("stringOf") fun Cursor.getString(columnName: String): String = getString(this, columnName)
        @JvmName("longOrZeroOf") fun Cursor.getLongOrZero(columnName: String): Long = getLongOrZero(this, columnName)
        @JvmName("intOrZeroOf") fun Cursor.getIntOrZero(columnName: String): Int = getIntOrZero(this, columnName)
        @JvmName("doubleOf") fun Cursor.getDouble(columnName: String): Double = getDouble(this, columnName)
        @JvmName("longOf") fun Cursor.getLong(columnName: String): Long = getLongOrZero(this, columnName)
        @JvmName("jsonStringOf") fun JSONObject.getJsonString(key: String): String = getJsonString(this, key)
        @JvmName("jsonIntOf") fun JSONObject.getJsonInt(key: String): Int = getJsonInt(this, key)
        @JvmName("jsonLongOf") fun JSONObject.getJsonLong(key: String): Long = getJsonLong(this, key)
        @JvmName("jsonArrayOf") fun JSONObject.getJsonArray(key: String): JSONArray = getJsonArray(this, key)
        fun Context.color(colorResId: Int): Int = ContextCompat.getColor(this, colorResId)
    }
}
