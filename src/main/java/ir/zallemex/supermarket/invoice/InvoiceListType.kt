package ir.zallemex.supermarket.invoice

import com.google.gson.reflect.TypeToken
import ir.zallemex.supermarket.person.buy_sell.add_edit.BuySellEditForm

/**
 * Binds TypeToken to a nullable list of nullable BuySellEditForm entries.
 */
class InvoiceListType : TypeToken<ArrayList<BuySellEditForm?>?>()
