package ir.zallemex.supermarket.product

import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A product's page, opened from its list row: details and stock, and the sheet's delete. */
@RunWith(RobolectricTestRunner::class)
class ProductViewTest {
    @Test
    fun viewAProductThenDeleteItFromItsSheet() {
        val list = ProductSteps.openList()
        ProductSteps.addProduct(list, "Rice", "3")
        ProductSteps.drain()
        Ui.click(list, "Rice")
        val view = Ui.follow(list) as ActivityViewProduct
        assertTrue(ProductSteps.shows(view, "Rice"))
        assertTrue(ProductSteps.shows(view, "3"))

        view.header.txtRight.performClick(); Ui.idle()
        Ui.click(Ui.latestDialog(), view.getString(R.string.delet_product_title)); Ui.idle()
        Ui.click(Ui.latestDialog(), view.getString(R.string.yes)); Ui.idle()
        assertTrue(Product.getProductIds().isEmpty())
    }
}
