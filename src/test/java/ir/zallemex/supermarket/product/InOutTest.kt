/*
 * Covers stock movements of a product that ProductSteps creates with an opening stock of 2 and a
 * buy price of 100. One test adds an input of 5 from the list row and expects a total of 7. It
 * then opens an in/out record and deletes it through two dialogs, expecting 2 again. Another
 * reopens the opening-stock record, saves it unchanged and checks that the average buy price stays
 * 100. The third sets a unit factor and two sell prices in SQL and checks that the output editor's
 * price follows the unit toggle.
 */
package ir.zallemex.supermarket.product

import app.adin.supermarket.R
import inventory.InventoryRepository
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stock inputs and outputs: added from the product row, viewed, deleted. */
@RunWith(RobolectricTestRunner::class)
class InOutTest {
    @Test
    fun anInputFromTheProductRowRaisesTheStockAndItsDeleteLowersIt() {
        val list = ProductSteps.openList()
        val id = ProductSteps.addProduct(list, "Tea", "2")
        // drain after addProduct leaves the queue of started activities holding only what the next
        // click starts.
        ProductSteps.drain()

        Ui.click(list, list.getString(R.string.new_input))
        val editor = Ui.follow(list) as ActivityAddOrEditInputOutput
        editor.countEdit.setText("5")
        editor.priceEdit.setText("10")
        editor.bottomView.cardView.performClick(); Ui.idle()
        assertTrue(editor.isFinishing)
        // The opening stock of 2 plus the input of 5 just saved gives 7.
        assertEquals(7.0, InventoryRepository.findProductInventory(id).total, 0.0)

        // The row count, 2 here (the opening stock and the input), is passed as the record to
        // open.
        InOutTable.openInOut(list, InOutTable.count())
        val view = Ui.follow(list) as ActivityViewInOut
        view.bottomView.txtRight.performClick(); Ui.idle()
        Ui.click(Ui.latestDialog(), view.getString(R.string.remove)); Ui.idle()
        Ui.click(Ui.latestDialog(), view.getString(R.string.yes)); Ui.idle()
        assertTrue(view.isFinishing)
        // The total is read again after refreshProduct: 7 minus the deleted input of 5 gives 2.
        InventoryRepository.refreshProduct(id)
        assertEquals(2.0, InventoryRepository.findProductInventory(id).total, 0.0)
    }

    @Test
    fun theOpeningStockRowSavedUnchangedKeepsItsBuyPrice() {
        val list = ProductSteps.openList()
        val id = ProductSteps.addProduct(list, "Tea", "2")
        ProductSteps.drain()

        // With only the opening stock stored, the count passed here is 1.
        InOutTable.openInOut(list, InOutTable.count())
        val view = Ui.follow(list) as ActivityViewInOut
        view.bottomView.cardView.performClick()
        val editor = Ui.follow(view) as ActivityAddOrEditInputOutput
        assertEquals(100.0, editor.priceEdit.getDouble(), 0.0)
        editor.bottomView.cardView.performClick(); Ui.idle()
        // 100 is the buy price that addProduct types, so saving the row unchanged must leave the
        // average at 100.
        assertEquals(100.0, Product.getAverageBuyPrice(id = id), 0.001)
    }

    @Test
    fun anOutputsUnitToggleOffersTheSellPriceOfEachUnit() {
        val list = ProductSteps.openList()
        val id = ProductSteps.addProduct(list, "Tea", "2")
        // zarib 12 is set along with the sell prices 50 and 5, so each unit carries its own price,
        // and reloadProducts then shows the changed row.
        G.database.execSQL("UPDATE product SET zarib = 12, sell_price = 50, sell_price_sub = 5 WHERE product_id = ?", arrayOf(id))
        list.reloadProducts(); Ui.idle()
        ProductSteps.drain()

        Ui.click(list, list.getString(R.string.new_output))
        val editor = Ui.follow(list) as ActivityAddOrEditInputOutput
        // The first toggle is expected to show the sub unit's price of 5, and the second toggle to
        // show the main unit's 50 again.
        editor.btnChangeMainTpoSubUUnit.performClick()
        assertEquals(5.0, editor.priceEdit.getDouble(), 0.0)
        editor.btnChangeMainTpoSubUUnit.performClick()
        assertEquals(50.0, editor.priceEdit.getDouble(), 0.0)
    }
}
