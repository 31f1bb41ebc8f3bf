package ir.zallemex.supermarket.person.buy_sell.add_edit

import ir.zallemex.supermarket.product.store.StoreTable

class BuySellEditForm(isBuy: Boolean) {
    var productId: Long = 0
    var personId: Long = 0
    var orderId: Long = 0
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
    var priceLabel: String
    var warehouseId: Long = 0
    var storeId: Long = 0
    var confirmed: Boolean = false
    var paid: Boolean = false
    /**
     * Evaluated for each new form, so every form starts on the default store id.
     */
    var accountId: Long = StoreTable.getDefaultStoreId()
    var taxRate: Double = 0.0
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

    init {
        // Buy forms read the buy_price columns and sell forms the sell_price columns, so one form
        // class serves both directions.
        priceKey = if (isBuy) "buy_price" else "sell_price"
        priceSubKey = if (isBuy) "buy_price_sub" else "sell_price_sub"
        // priceLabel has no initializer, so init must assign it; it starts out equal to priceKey.
        priceLabel = priceKey
    }
}
