package tools.DB

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the database file `name` in the folder `dir` (which ends with a separator). The tables are
 * created and updated by DatabaseManager.initialize from the table objects, so there is nothing to
 * do on create or upgrade.
 */
class AppDatabaseHelper(context: Context, name: String, dir: String, version: Int) :
    SQLiteOpenHelper(context, dir + name, null, version) {
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
