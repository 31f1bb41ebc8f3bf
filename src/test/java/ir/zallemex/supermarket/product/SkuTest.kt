/*
 * Covers SKU attributes and advanced products. The first test goes from the drawer to the settings
 * and then to the attribute list, and dismisses the dialog that list shows. It picks other, checks
 * that a two-letter name is refused, and then saves Size with the value Large. The second test
 * adds an advanced product named Shirt, picking the colour variable through ProductSteps.pick. It
 * then adds a SKU with a stock of 4 and a palette colour, and checks the SKU's stored name, stock
 * and attribute JSON. Finally it finds the SKU in the product's SKU list by searching that
 * colour's key.
 */
package ir.zallemex.supermarket.product

import android.content.Intent
import android.view.View
import app.adin.supermarket.R
import inventory.InventoryRepository
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductAdvanced
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.ActivityAddOrEditAttrValue
import ir.zallemex.supermarket.product.product.attributes.ActivityAttributeList
import ir.zallemex.supermarket.product.product.attributes.SkuAttributeTable
import ir.zallemex.supermarket.product.product.sku.ActivityAddOrEditSKU
import ir.zallemex.supermarket.product.product.sku.ActivitySKUList
import ir.zallemex.supermarket.product.product.sku.SkuManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.custom_views.MyEditText

/** Attributes (from the settings), an advanced product with a variable, and its SKU. */
@RunWith(RobolectricTestRunner::class)
class SkuTest {
    @Test
    fun addAnAttributeWithItsValue() {
        ProductSteps.guest()
        val home = Ui.start(ActivityListPerson::class.java)
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytSetting).performClick()
        val setting = Ui.follow(home)
        setting.findViewById<View>(R.id.sku_attr_setting).performClick()
        val attrs = Ui.follow(setting) as ActivityAttributeList
        // The attribute list shows a dialog when it opens, and that dialog is dismissed before the
        // fab is tapped.
        Ui.latestDialog().dismiss()
        attrs.findViewById<View>(R.id.fab).performClick(); Ui.idle()
        Ui.click(Ui.latestDialog(), attrs.getString(R.string.other))
        val editor = Ui.follow(attrs) as ActivityAddOrEditAttrValue

        // Comparing the count before and after the save proves that the short name added no
        // attribute.
        val before = SkuAttributeTable.attributeCount
        editor.edtName.setText("Si")                               // under three letters: refused
        editor.bottomView.cardView.performClick(); Ui.idle()
        assertEquals(before, SkuAttributeTable.attributeCount)

        editor.edtName.setText("Size")
        (editor.lytValues.getChildAt(0) as MyEditText).setText("Large")
        editor.bottomView.cardView.performClick(); Ui.idle()
        assertTrue(editor.isFinishing)
        // The count after saving is passed to getAttributeName as the id of the newest attribute.
        assertEquals("Size", SkuAttributeTable.getAttributeName(SkuAttributeTable.attributeCount))
        attrs.loadAttributes(); Ui.idle()
        assertTrue(ProductSteps.shows(attrs, "Large"))
    }

    @Test
    fun addAnAdvancedProductAndItsSku() {
        val list = ProductSteps.openList()
        Product.openAddAdvancedProduct(list)
        val editor = Ui.follow(list) as ActivityAddOrEditProductAdvanced
        editor.edt_name.setText("Shirt")
        // drain runs before the variable field is tapped, so pick opens the list that this tap
        // starts.
        ProductSteps.drain()
        editor.edt_variable.performClick(); Ui.idle()
        val color = list.getString(R.string.color)
        ProductSteps.pick(editor, color)
        ProductSteps.drain()
        editor.bottomView.cardView.performClick(); Ui.idle()
        val id = Product.getProductIds().single()
        assertTrue(Product.isAdvancedProduct(id))
        // The picked colour variable is expected to be stored as id 1.
        assertEquals(arrayListOf(1L), Product.getVariableIds(id))

        val view = Ui.follow(editor) as ActivityViewProduct
        ProductSteps.drain()
        Ui.click(view, view.getString(R.string.add_sub_product))
        val sku = Ui.follow(view) as ActivityAddOrEditSKU
        sku.edtName.setText("Red shirt")
        sku.edtBuyPrice.setText("30")
        sku.edtInput.setText("4")
        ProductSteps.drain()
        Ui.click(sku, color)
        // pick opens the value list that tapping the colour row starts, and chooses the third
        // palette entry by its key.
        ProductSteps.pick(sku, SkuAttributeTable.colorPalette[2].key)
        sku.bottomView.cardView.performClick(); Ui.idle()
        assertTrue(sku.isFinishing)
        // getNextSkuId is read as the id of the SKU just saved.
        val skuId = SkuManager.getNextSkuId()
        assertEquals("Red shirt", SkuManager.getName(skuId))
        assertEquals(4.0, InventoryRepository.getSkuTotal(skuId), 0.0)
        assertEquals("[{\"key\":1,\"value\":13}]", SkuManager.readString("sku", "attributes", skuId))   // red: palette entry 3

        // The product's SKU list, opened from its screen, finds it by its colour typed into the search bar.
        val shown = Ui.start(ActivityViewProduct::class.java, Intent().putExtra("product_id", id))
        ProductSteps.drain()
        Ui.click(shown, shown.getString(R.string.click_for_view_all_sku))
        val skus = Ui.follow(shown) as ActivitySKUList
        // Searching the colour key must leave exactly the new SKU in itemsToShow.
        skus.searchBar.editText.setText(SkuAttributeTable.colorPalette[2].key); Ui.idle()
        assertEquals(listOf(skuId), skus.itemsToShow.map { it.skuId })
    }
}
