/*
 * Holds the editable fields of one buy or sell line as plain mutable properties, with no
 * validation or saving of its own. Many properties have no backing field and only read and write
 * another property, so callers that use different names share the same storage. For example,
 * setting price, fee or quantity changes all three, and isDeleted, is_remove and isConfirmed all
 * flip confirmed. The constructor flag only picks the price keys, and accountId takes the default
 * store id when the form is built.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import ir.zallemex.supermarket.product.store.StoreTable

class BuySellEditForm(isBuy: Boolean) {
    var productId: Long = 0
    var personId: Long = 0
    /**
     * orderId has no storage of its own, so writing it overwrites productId.
     */
    var orderId: Long get() = productId; set(v) { productId = v }
    var title: String = ""
    var barcode: String = ""
    var quantity: Double = 0.0
    var weight: Double = 0.0
    var totalPrice: Double = 0.0
    var subtotal: Double = 0.0
    var dateTime: Long = 0
    var priceColumn: String = ""
    var priceKey: String = ""
    var priceSubKey: String = ""
    /**
     * There is no initializer here, so Kotlin requires the init block to assign it, and that block
     * copies priceKey into it.
     */
    var priceLabel: String
    var warehouseId: Long = 0
    var storeId: Long get() = accountId; set(v) { accountId = v }
    var confirmed: Boolean = false
    var paid: Boolean = false
    /**
     * This is evaluated once per instance, so a form keeps the store that was the default when the
     * form was created; storeId above reads and writes this value.
     */
    var accountId: Long = StoreTable.getDefaultStoreId()
    var taxRate: Double get() = tax; set(v) { tax = v }
    var free: Boolean = false
    var reference: String = ""
    var note: String = ""
    var discount: Double = 0.0
    var unitPrice: Double = 0.0
    var tax: Double = 0.0
    var sortOrder: Int = 0

    var locked: Boolean = false
    var changed: Boolean = false
    var itemCount: Int = 0

    // The list maker, the buy/sell editor and the A4 invoice name the same fields differently.
    var count: Double get() = weight; set(v) { weight = v }
    var price: Double get() = quantity; set(v) { quantity = v }
    var fee: Double get() = quantity; set(v) { quantity = v }
    var off: Double get() = subtotal; set(v) { subtotal = v }
    var invoiceInfo: String get() = reference; set(v) { reference = v }
    var info: String get() = reference; set(v) { reference = v }
    var name: String get() = note; set(v) { note = v }
    var unit: String get() = priceColumn; set(v) { priceColumn = v }
    var expireDate: String get() = barcode; set(v) { barcode = v }
    var backInOutId: Long get() = dateTime; set(v) { dateTime = v }
    var rowIndex: Int get() = itemCount; set(v) { itemCount = v }
    var skuId: Long get() = personId; set(v) { personId = v }
    var isDeleted: Boolean get() = confirmed; set(v) { confirmed = v }
    var is_remove: Boolean get() = confirmed; set(v) { confirmed = v }
    /**
     * Renaming the setter avoids a JVM signature clash, because isConfirmed and confirmed would
     * both compile to setConfirmed(boolean); the same holds for isChanged and isPaid below.
     */
    @set:JvmName("assignIsConfirmed")
    var isConfirmed: Boolean get() = confirmed; set(v) { confirmed = v }
    @set:JvmName("assignIsChanged")
    var isChanged: Boolean get() = locked; set(v) { locked = v }
    var isSubUnit: Boolean get() = paid; set(v) { paid = v }
    var isSub: Boolean get() = paid; set(v) { paid = v }
    @set:JvmName("assignIsPaid")
    var isPaid: Boolean get() = paid; set(v) { paid = v }
    var serviceFixPrice: Double get() = fixPrice; set(v) { fixPrice = v }
    var fixPrice: Double = 0.0
    var offPercent: Double = 0.0
    var inOutId: Long = 0
    var serviceId: Long = 0
    var invoiceCostId: Long = 0
    var mainPrice: Double = 0.0
    var subPrice: Double = 0.0
    var priceField: String = ""
    var subUnit: String = ""
    var skuCode: String = ""
    var hasSubUnit: Boolean = false
    var isSku: Boolean = false

    init {
        // For example, BuySellEditForm(true) gives priceKey buy_price and priceSubKey
        // buy_price_sub, while false gives the sell_ pair.
        priceKey = if (isBuy) "buy_price" else "sell_price"
        priceSubKey = if (isBuy) "buy_price_sub" else "sell_price_sub"
        priceLabel = priceKey
    }
}
