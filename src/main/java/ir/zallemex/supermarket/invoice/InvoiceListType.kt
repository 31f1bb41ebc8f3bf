package ir.zallemex.supermarket.invoice

import d4.a_2
import ir.zallemex.supermarket.person.buy_sell.add_edit.BuySellEditForm

/**
 * Binds a_2 to a nullable list of nullable BuySellEditForm entries.
 */
class InvoiceListType : a_2<ArrayList<BuySellEditForm?>?>()
