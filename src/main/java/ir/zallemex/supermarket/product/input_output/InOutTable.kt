/*
 * Defines the in_out table, whose rows record stock movements: quantities in and out, price and
 * tax, with links to product, sku, buy_sell, person and other rows. Helpers run raw SQL on
 * G.database to total value across rows that are not removed. They also read single values by id,
 * soft-delete a row and then flag the rows it refers to with markMustUpdate, and open a viewer
 * screen for one row.
 */
package ir.zallemex.supermarket.product.input_output

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.G
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getLongOrZero
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValuePair

/**
 * A singleton, so instance returns this same object and every helper shares one table definition.
 */
object InOutTable : BaseTable() {
	val instance get() = this
	// Other names callers use for removeColumn.
	val removedColumn get() = removeColumn
	val remove_column get() = removeColumn
	val remove get() = removeColumn

	/**
	 * Returns the larger of the row's input and output; for input 0 and output 5 the result is 5.
	 */
	fun maxAmount(id: Long): Double {
		return Math.max(readDouble("in_out", "input", id), readDouble("in_out", "output", id))
	}

	fun count(): Long {
		// Returns what DatabaseManager.getLastId gives for in_out; no COUNT query is run here.
		return DatabaseManager.getLastId("in_out")
	}

	/**
	 * Adds output times price over the rows not removed that match product_id, or sku_id when
	 * tableName is "sku"; any other name falls back to product_id. Rows (output 2, price 10) and
	 * (output 3, price 4) give 32. The local named fee is read from the price column.
	 */
	fun sumOutputValue(tableName: String = "product", id: Long): Double {
		var sql = "SELECT * FROM in_out WHERE product_id = $id AND  remove = 0 "
		when (tableName) {
			"sku" -> {
				sql = "SELECT * FROM in_out WHERE sku_id = $id AND  remove = 0 "
			}
		}
		val cursor = G.database.rawQuery(sql, null)
		var total = 0.0
		while (cursor.moveToNext()) {
			val fee = cursor.getDouble("price")
			val output = cursor.getDouble("output")
			total += output * fee
		}
		cursor.close()
		return total
	}

	/**
	 * Works the same way with input in place of output; here the id is quoted as a string literal
	 * in the WHERE clause.
	 */
	fun sumInputValue(tableName: String = "product", id: Long): Double {
		var sql = "SELECT * FROM in_out WHERE product_id = '$id' AND remove = 0 "
		when (tableName) {
			"sku" -> {
				sql = "SELECT * FROM in_out WHERE sku_id = '$id' AND remove = 0 "
			}
		}
		val cursor = G.database.rawQuery(sql, null)
		var total = 0.0
		while (cursor.moveToNext()) {
			val price = cursor.getDouble("price")
			val input = cursor.getDouble("input")
			total += price * input
		}
		cursor.close()
		return total
	}

	fun sumTax(id: Long): Double {
		return readDouble("in_out", "tax", id)
	}

	/**
	 * True only when tax is above zero; a negative or zero tax gives false.
	 */
	fun hasTax(id: Long): Boolean {
		return readDouble("in_out", "tax", id) > 0.0
	}

	/**
	 * Looks at the first row not removed with this in_out_id. The result is true only when input
	 * is above zero, and false when no such row exists.
	 */
	fun hasInput(id: Long): Boolean {
		val db = G.database
		val sql = "SELECT * FROM in_out WHERE in_out_id = '${id}' AND remove = 0"
		val cursor = db.rawQuery(sql, null)
		var result = false
		if (cursor.moveToFirst()) {
			if (cursor.getDouble("input") > 0.0) {
				result = true
			} else if (cursor.getDouble("output") > 0.0) {
				// an output row is not an input
				result = false
			}
		}
		cursor.close()
		return result
	}

	fun isSub(id: Long): Boolean {
		return readInt("in_out", "is_sub", id) > 0
	}

	/**
	 * Soft-deletes, or with b false restores, then re-reads the row so the tables it points to get
	 * refreshed.
	 */
	fun setRemoved(id: Long, b: Boolean) {
		DB.softDelete("in_out", KeyValuePair("in_out_id", "" + id), b)

		val db = G.database
		// This query has no remove filter, so the row is still found after it has just been
		// soft-deleted.
		val cursor = db.rawQuery("SELECT * FROM in_out WHERE in_out_id = '$id'", null)
		if (cursor.moveToFirst()) {
			val productId = cursor.getLongOrZero("product_id")
			val backBuySellId = cursor.getLongOrZero("back_buy_sell_id")
			// product and back_buy_sell are flagged only for a positive id, while buy_sell and
			// person are flagged even when their id reads as zero.
			if (productId > 0) BaseTable.markMustUpdate("product", productId)
			if (backBuySellId > 0) BaseTable.markMustUpdate("back_buy_sell", backBuySellId)
			BaseTable.markMustUpdate("buy_sell", cursor.getLongOrZero("buy_sell_id"))
			BaseTable.markMustUpdate("person", cursor.getLongOrZero("person_id"))
		}
		cursor.close()
	}

	fun setFinish(id: Long, isFinish: Int) {
		DB.updateOne("in_out",
			KeyValuePair("is_finish", "" + isFinish),
			KeyValuePair("in_out_id", "" + id),
			true
		)
	}

	/**
	 * The viewer gets the row id through the in_out_id extra.
	 */
	fun openInOut(activity: Activity, inOutId: Long) {
		activity.startActivity(
			Intent(activity, ActivityViewInOut::class.java).putExtra("in_out_id", inOutId)
		)
	}

	/**
	 * Quantities, prices, discounts and tax are stored as text, and flags as integers with a
	 * default of zero.
	 */
	override val columns: List<ColumnDef> get() {
		val p: BaseTable = InOutTable
		return listOf(
			ColumnDef(p.idColumn, p.primaryKeyType),
			ColumnDef("in_out_id", p.integerType),
			ColumnDef("product_id", p.integerType),
			ColumnDef("sku_id", p.integerType),
			ColumnDef("service_id", p.integerType),
			ColumnDef("invoice_cost_id", p.integerType),
			ColumnDef("store_id", p.integerType),
			ColumnDef("service_fix_price", p.textType),
			ColumnDef("invoice_row_id", p.integerType),
			ColumnDef("back_buy_sell_id", p.integerType),
			ColumnDef("back_attach_id", p.integerType),
			ColumnDef("name", p.textType),
			ColumnDef("buy_sell_id", p.integerType),
			ColumnDef("person_id", p.integerType),
			ColumnDef("input", p.textType),
			ColumnDef("output", p.textType),
			ColumnDef("is_sub", p.integerDefaultZeroType),
			ColumnDef("is_finish", p.integerDefaultZeroType),
			ColumnDef("fee", p.textType),
			ColumnDef("price", p.textType),
			ColumnDef("off", p.textType),
			ColumnDef("off_percent", p.textType),
			ColumnDef("tax", p.textType),
			ColumnDef("unit", p.textType),
			ColumnDef(p.infoColumn, p.textType),
			ColumnDef("invoice_info", p.textType),
			ColumnDef(p.dateTimeColumn, p.textType),
			ColumnDef("expiry_date", p.textType),
			ColumnDef("expiry_date_type", p.integerDefaultZeroType),
			ColumnDef(p.sendToServerColumn, p.integerDefaultZeroType),
			ColumnDef(p.updateTimeColumn, p.textType),
			ColumnDef(p.insertTimeColumn, p.textType),
			ColumnDef(p.updateByUserColumn, p.textType),
			ColumnDef(p.insertByUserColumn, p.textType),
			ColumnDef(p.removeColumn, p.integerDefaultZeroType),
			ColumnDef(BaseTable.mustUpdateKey, p.integerDefaultZeroType)
		)
	}
}
