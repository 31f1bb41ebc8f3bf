/*
 * Works the Inventory tab's product list under Robolectric. The first test adds a product through
 * the editor. It checks that an empty name stores nothing, that the name, the stock and the bare
 * buy price reach the database, and that the row shows after a reload. The second adds five
 * products and checks that a sixth tap on the add button starts no screen and shows a dialog
 * instead. The third checks against duplicate rows from overlapping reloads and against a deleted
 * product returning in a search.
 */
package ir.zallemex.supermarket.product

import android.view.View
import app.adin.supermarket.R
import inventory.InventoryRepository
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Products: the Inventory tab's list, adding a product from it, its free limit. */
@RunWith(RobolectricTestRunner::class)
class ProductListTest {

    @Test
    fun addAProductFromTheInventoryTab() {
        val list = ProductSteps.openList()
        ProductSteps.drain()
        list.findViewById<View>(R.id.btnFab).performClick()
        val editor = Ui.follow(list) as ActivityAddOrEditProductNormal

        // An empty name is refused.
        editor.bottomView.cardView.performClick(); Ui.idle()
        assertEquals(0, Product.getProductIds().size)

        editor.edtName.setText("Rice")
        editor.edtBuyPrice.setText("1500")
        editor.edtInput.setText("3")
        editor.bottomView.cardView.performClick(); Ui.idle()
        assertTrue(editor.isFinishing)
        // single() also proves that the refused first save left nothing behind.
        val id = Product.getProductIds().single()
        assertEquals("Rice", Product.getName(id))
        assertEquals(3.0, InventoryRepository.findProductInventory(id).total, 0.0)
        // The price field shows "1,500"; the bare number is stored.
        assertEquals(1500.0, G.database().rawQuery("SELECT buy_price FROM product WHERE product_id = ?", arrayOf("$id")).use { it.moveToFirst(); it.getDouble(0) }, 0.0)

        list.reloadProducts(); Ui.idle()
        assertNotNull(Ui.viewWithText(list.window.decorView, "Rice"))
    }

    @Test
    fun theSixthProductNeedsTheFullVersion() {
        val list = ProductSteps.openList()
        // Five products named P1 to P5 fill the free limit before the add button is tried again.
        for (i in 1..5) ProductSteps.addProduct(list, "P$i")
        assertEquals(5, Product.getProductIds().size)
        ProductSteps.drain()
        list.findViewById<View>(R.id.btnFab).performClick(); Ui.idle()
        // No started activity means the editor did not open, and the dialog shown in its place is
        // the full-version notice.
        assertNull(Ui.nextIntent(list))
        assertTrue(Ui.latestDialog().isShowing)
    }

    @Test
    fun theListShowsEachLiveProductOnce() {
        val list = ProductSteps.openList()
        ProductSteps.addProduct(list, "Tea")
        ProductSteps.addProduct(list, "Tea bag")
        // A refresh during a load starts a second load while the first runs.
        list.reloadProducts(); list.reloadProducts(); Ui.idle()
        // Sorting makes the check independent of row order, and a duplicate from the second load
        // would show up as an extra entry.
        assertEquals(listOf("Tea", "Tea bag"), list.filteredItems.map { it.productName }.sorted())

        // A product deleted from the list stays out of the next search.
        var row: View = Ui.viewWithText(list.window.decorView, "Tea bag")!!
        // Climbs from the text view up to the nearest ancestor that accepts long clicks, which is
        // the row.
        while (!row.isLongClickable) row = row.parent as View
        row.performLongClick(); Ui.idle()
        // The long click opens the row's actions: the recycle item deletes, and yes confirms it.
        Ui.click(list, list.getString(R.string.ic_lin_recycle))
        Ui.click(Ui.latestDialog(), list.getString(R.string.yes)); Ui.idle()
        list.searchBar.getEditText().setText("Tea"); Ui.idle()
        assertEquals(listOf("Tea"), list.filteredItems.map { it.productName })
    }
}
