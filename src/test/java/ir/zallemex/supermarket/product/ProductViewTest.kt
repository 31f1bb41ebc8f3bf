/*
 * Checks a product's page opened from its list row, using the Rice product that openRice adds with
 * a stock of 3. Every test here runs in Robolectric's native graphics mode. One test deletes Rice
 * through the header's sheet and a confirm dialog, checks that the dialog's texts read, and
 * confirms that no product remains. The others check that the section titles show whole, that the
 * bottom bar's stock total reads, and that the share dialog's column choices read.
 */
package ir.zallemex.supermarket.product

import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A product's page, opened from its list row: details and stock, and the sheet's delete. */
@RunWith(RobolectricTestRunner::class)
class ProductViewTest {
    /** Rice, 3 in stock, opened from its list row. */
    private fun openRice(): ActivityViewProduct {
        val list = ProductSteps.openList()
        ProductSteps.addProduct(list, "Rice", "3")
        // drain after addProduct leaves the queue holding only the screen that tapping Rice
        // starts.
        ProductSteps.drain()
        Ui.click(list, "Rice")
        return Ui.follow(list) as ActivityViewProduct
    }

    /** Taps the item in the sheet of the product's menu. */
    private fun sheet(view: ActivityViewProduct, item: Int) {
        // The header's right button opens the sheet, and the item is then tapped by the text of
        // its string resource.
        view.header.txtRight.performClick(); Ui.idle()
        Ui.click(Ui.latestDialog(), view.getString(item))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun viewAProductThenDeleteItFromItsSheet() {
        val view = openRice()
        assertTrue(ProductSteps.shows(view, "Rice"))
        // The 3 here is the opening stock typed in openRice.
        assertTrue(ProductSteps.shows(view, "3"))

        sheet(view, R.string.delet_product_title); Ui.idle()
        // The confirm popup's question and its answers read on its dark body.
        for (id in listOf(R.id.txtTitle, R.id.txtNo, R.id.txtYes)) Ui.assertReads(Ui.latestDialog().findViewById(id))
        Ui.click(Ui.latestDialog(), view.getString(R.string.yes)); Ui.idle()
        // An empty list of ids after tapping yes shows that the delete went through.
        assertTrue(Product.getProductIds().isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun itsSectionTitlesShowWhole() {
        val view = openRice()
        for (title in listOf(R.string.inventory, R.string.product_statistic, R.string.advanced_info))
            assertTrue("${view.getString(title)} is cut", Ui.shownWhole(Ui.viewWithText(view.window.decorView, view.getString(title)) as TextView))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun itsStockTotalReadsOnTheBottomBar() {
        val total = openRice().bottomView.txtTitleBottom
        assertTrue(total.text.contains("3"))
        Ui.assertReads(total)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun itsShareChoicesRead() {
        val view = openRice()
        // share2 is the sheet item whose dialog lists the columns checked below.
        sheet(view, R.string.share2)
        val popup = Ui.latestDialog().window!!.decorView
        for (text in listOf(R.string.select_share_columes_title, R.string.product_code, R.string.product_barcode, R.string.share_string))
            Ui.assertReads(Ui.viewWithText(popup, view.getString(text)) as TextView)
    }
}
