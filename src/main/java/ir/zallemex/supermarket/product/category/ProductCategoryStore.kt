/*
 * Keeps a two-level product category tree in the product_category table. Rows with type 1 are top
 * categories, and rows with type 2 are subcategories that point at their top category through the
 * parent column. The insert methods return the id that DatabaseManager reports for the table.
 * Rename and delete find rows by product_category_id, and the listing queries skip soft-deleted
 * rows (REMOVE = 0). The lists feed hasCategory's duplicate-name check, and getFullPath joins a
 * product's two group names into one display string.
 */
package ir.zallemex.supermarket.product.category

import ir.zallemex.supermarket.G
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbRecords
import tools.DB.KeyValuePair

/*** ایجاد و مدیریت ذخیره گروه کالاها */
object ProductCategoryStore: BaseTable() {
	val instance get() = this

	private const val tableName = "product_category"

	fun schemaColumns(): List<ColumnDef> {
		return listOf(
			ColumnDef(idColumn, primaryKeyType),
			ColumnDef("product_category_id", integerType),
			ColumnDef("type", integerType), // یک (عمومی 2) تخصصی
			ColumnDef("name", textType),
			ColumnDef("parent", integerType),
			ColumnDef(sendToServerColumn, integerDefaultZeroType),
			ColumnDef(updateTimeColumn, textType),
			ColumnDef(insertTimeColumn, textType),
			ColumnDef(updateByUserColumn, textType),
			ColumnDef(insertByUserColumn, textType),
			ColumnDef(removeColumn, integerDefaultZeroType)
		)
	}

	fun lastInsertId(): Long {
		return DatabaseManager.getLastId(tableName)
	}

	/**
	 * Holds one row from the listing queries. parentId can only be set inside this class, and
	 * nothing here sets it, so listed items always carry 0.
	 */
	class CategoryItem {
		var id: Long = 0
		var parentId: Long = 0
			private set
		var name: String = ""
	}

	/**
	 * Writes only name and type, so parent is left unset for top rows.
	 */
	fun addTopCategory(name: String): Long {
		val fields: ArrayList<KeyValuePair> = arrayListOf(
			KeyValuePair("name", name),
			KeyValuePair("type", "1")
		)
		DB.instance.insert(tableName, fields, true)
		return lastInsertId()
	}

	/**
	 * Adds a type 2 row linked to parentId without checking that parentId exists as a top
	 * category.
	 */
	fun addSubcategory(parentId: Long, name: String): Long {
		val fields: ArrayList<KeyValuePair> = arrayListOf(
			KeyValuePair("name", name),
			KeyValuePair("type", "2"),
			KeyValuePair("parent", "" + parentId)
		)
		DB.instance.insert(tableName, fields, true)
		return lastInsertId()
	}

	fun getName(id: Long): String {
		return readString(tableName, "name", id)
	}

	fun getType(id: Long): Int {
		return readInt(tableName, "type", id)
	}


	fun rename(id: Long, newName: String) {
		val field = KeyValuePair("name", newName)
		val condition = KeyValuePair("product_category_id", "" + id)
		DB.instance.updateOne(tableName, field, condition, true)
	}

	fun deleteCategory(id: Long) {
		val db = DB.instance
		val condition = KeyValuePair("product_category_id", "" + id)
		// Rows are only marked removed, so they stay in the table but drop out of every listing
		// query here.
		db.softDelete(tableName, condition, true)
		// removing a top category also removes its subcategories
		if (getType(id) == 1) {
			val condition2 = KeyValuePair("parent", "" + id)
			db.softDelete(tableName, condition2, true)
		}
	}

	fun getTopCategories(): ArrayList<CategoryItem> {
		val categories: ArrayList<CategoryItem> = arrayListOf()
		val db = G.getDatabase()
		val cursor = db.rawQuery(
			"SELECT * FROM $tableName WHERE type = '1' AND REMOVE = 0",
			null
		)
		// Copies only product_category_id and name into each item.
		while (cursor.moveToNext()) {
			val item = CategoryItem()
			item.id = CursorHelper.getLong(cursor, "product_category_id")
			item.name = CursorHelper.getString(cursor, "name")
			categories.add(item)
		}
		cursor.close()
		return categories
	}

	fun getSubcategories(parentId: Long): ArrayList<CategoryItem> {
		val categories: ArrayList<CategoryItem> = arrayListOf()
		val db = G.getDatabase()
		val cursor = db.rawQuery(
			"SELECT * FROM $tableName WHERE type = '2' AND parent = $parentId AND REMOVE = 0 ",
			null
		)
		while (cursor.moveToNext()) {
			val item = CategoryItem()
			item.id = CursorHelper.getLong(cursor, "product_category_id")
			item.name = CursorHelper.getString(cursor, "name")
			categories.add(item)
		}
		cursor.close()
		return categories
	}

	/**
	 * Compares names exactly and with case, and only against rows that are not removed. parentId
	 * is ignored for type 1, and any other type value returns false.
	 */
	fun hasCategory(name: String, parentId: Long, type: Int): Boolean {
		when (type) {
			1 -> {
				val categories = getTopCategories()
				for (category in categories) {
					if (category.name == name) {
						return true
					}
				}
			}
			2 -> {
				val categories = getSubcategories(parentId)
				for (category in categories) {
					if (category.name == name) {
						return true
					}
				}
			}
		}
		return false
	}

	fun getFullPath(productId: Long): String {
		val product = DbRecords.instance.product2(productId)
		val level1 = getName(product.mainGroupId)
		val level2 = getName(product.subGroupId)
		// With a main group "Dairy" and a subgroup "Milk" the result is "Dairy > Milk". An empty
		// subgroup name gives "Dairy", and an empty main group name gives "" whatever the subgroup
		// is.
		if (level1.isEmpty()) {
			return ""
		}
		if (level2.isEmpty()) {
			return level1
		}
		return level1 + " > " + level2
	}

}
