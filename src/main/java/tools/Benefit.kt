package tools

import android.app.Activity
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.product.product.Product

/**
 * Sell benefit, worked out the same way as the overview report (ReportBuilder.loadOutputs): each
 * output row is worth its quantity times its price less the average buy price of its product (or
 * of its sku when it has one). Outputs entered in the sub-unit use the average divided by the
 * zarib. The sum is made off the UI thread and handed to the callback on the UI thread.
 */
class Benefit {

    /** Benefit of every sale of one product, or of one sku when table is "sku". */
    fun calculate(table: String = "product", productId: Long, callback: (Double) -> Unit) {
        val column = if (table == "sku") "sku_id" else "product_id"
        var benefit = 0.0
        MyAsynTaskNew(
            heavyWork = { benefit = sumOutputs("$column = ?", arrayOf("$productId")) },
            finishWork = { callback(benefit) }
        )
    }

    /** Benefit of the rows of one buy/sell. */
    fun showBenefit(activity: Activity, buySellId: Long, callback: (Double) -> Unit) {
        inBackground(activity, "buy_sell_id = ?", arrayOf("$buySellId"), callback)
    }

    /** Benefit of everything sold to one person, i.e. the buy/sells where they are the buyer. */
    fun loadBenefit(activity: Activity, personId: Long, callback: (Double) -> Unit) {
        inBackground(
            activity,
            "buy_sell_id IN (SELECT buy_sell_id FROM buy_sell WHERE buyer_id = ? AND remove = 0)",
            arrayOf("$personId"), callback
        )
    }

    private fun inBackground(activity: Activity, where: String, args: Array<String>, callback: (Double) -> Unit) {
        Thread {
            val benefit = sumOutputs(where, args)
            activity.runOnUiThread { callback(benefit) }
        }.start()
    }

    private fun sumOutputs(where: String, args: Array<String>): Double {
        var total = 0.0
        val averageBuyPrices = HashMap<String, Double>()
        G.database.rawQuery("SELECT * FROM in_out WHERE remove = 0 AND $where", args).use { cursor ->
            while (cursor.moveToNext()) {
                val output = CursorHelper.getDouble(cursor, "output")
                val productId = CursorHelper.getLongOrZero(cursor, "product_id")
                // Services and invoice costs have no product, so they have no buy price.
                if (output <= 0.0 || productId == 0L) continue
                val skuId = CursorHelper.getLongOrZero(cursor, "sku_id")
                var buyPrice = averageBuyPrices.getOrPut(if (skuId > 0) "sku$skuId" else "product$productId") {
                    if (skuId > 0) Product.getAverageBuyPrice("sku", skuId) else Product.getAverageBuyPrice(id = productId)
                }
                val zarib = Product.getZarib(productId)
                if (CursorHelper.getIntOrZero(cursor, "is_sub") == 1 && zarib > 0.0) buyPrice /= zarib
                total = AppUtils.sumDoubles(total, output * (CursorHelper.getDouble(cursor, "price") - buyPrice))
            }
        }
        return total
    }
}
