/*
 * Captures the generic type ArrayList<BuySellEditForm> so Gson can deserialize the pasted list
 * with that element type.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import com.google.gson.reflect.TypeToken

class ListMakerPasteTypeToken : TypeToken<ArrayList<BuySellEditForm>>()
