/*
 * Defines the schema and id-based helper queries for the "service" table on top of BaseTable.
 * Single-field readers go through readString, readDouble and readInt keyed by service id,
 * setRemoved soft-deletes through DB.softDelete, and getAllIds lists the non-removed ids. Several
 * members only forward to others under other names, so a behaviour change belongs in the
 * forwarded-to member.
 */
package ir.zallemex.supermarket.product.product.service

import android.app.Activity
import android.content.Intent

import ir.zallemex.supermarket.G
import tools.CursorHelper.Companion.getLongOrZero
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair

object ServiceTable : BaseTable() {
    /**
     * Returns the object itself, for callers that expect an instance property.
     */
    val instance get() = this
    // Other names callers use for members below.
    val marketerColumn get() = insertByUserColumn
    fun getCreatorColumn() = insertByUserColumn
    fun getUnitName(serviceId: Long, defult: String = ""): String = getUnit(serviceId, defult)
    fun getServiceUnit(serviceId: Long): String = getUnit(serviceId)
    fun getNextId(): Long {

        return DatabaseManager.getLastId("service")
    }

    fun getServiceName(serviceId: Long): String {
        return readString("service", "name", serviceId)

    }

    fun getTax(serviceId: Long): Double {
        return readDouble("service", "tax", serviceId)

    }

    /**
     * An empty stored unit is replaced by the default; for example, unit "" with defult "pcs"
     * returns "pcs".
     */
    fun getUnit(serviceId: Long, defult: String = ""): String {
        val a = readString("service", "unit", serviceId)
        return a.ifEmpty { defult }

    }

    fun hasTax(serviceId: Long): Boolean {

        // Compares exactly with 0.0, so only a stored tax of exactly zero counts as no tax.
        return getTax(serviceId) != 0.0
    }

    /**
     * Returns true when the remove flag reads 0, meaning the row has not been soft-deleted.
     */
    fun isUnused(serviceId: Long): Boolean {
        return readInt("service", removeColumn, serviceId) == 0
    }

    fun setRemoved(serviceId: Long, removed: Boolean) {
        // The key value is passed as a string built from the id, matching KeyValuePair's
        // arguments.
        DB.softDelete(
            "service", KeyValuePair(
                "service_id", serviceId.toString() + ""
            ), removed
        )
    }

    fun getAllIds(): ArrayList<Long> {
        val result = ArrayList<Long>()
        // Ids of soft-deleted rows are excluded, and a null service_id is read as 0 by
        // getLongOrZero.
        val c = G.database.rawQuery(
            "SELECT service_id FROM service WHERE remove = 0",
            null
        )




        while (c.moveToNext()) {
            result.add(c.getLongOrZero("service_id"))
        }
        c.close()
        return result

    }

    fun openService(activity: Activity, serviceId: Long) {

        activity.startActivity(
            Intent(
                activity,
                ActivityViewService::class.java
            ).putExtra("service_id", serviceId)
        )
    }



    /**
     * Prices and tax are declared as text even though the screens read them with getDouble; the
     * getter builds a new list on each access.
     */
    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("service_id", integerType),
        ColumnDef("name", textType),
        ColumnDef("unit", textType),
        ColumnDef("fix_price", textType),
        ColumnDef("price", textType),
        ColumnDef("tax", textType),
        ColumnDef(ServiceTable.infoColumn, textType),
        ColumnDef("invoice_info", textType),

        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
        ColumnDef(BaseTable.statusColumn, integerDefaultZeroType)


    )

}
