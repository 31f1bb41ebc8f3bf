/*
 * Drives the product editor's group row into the category chooser under Robolectric. Saving a new
 * primary group with an empty name stores nothing, and saving it named Drinks stores exactly one
 * top category. Picking that row and tapping the fab must finish the chooser and leave the
 * editor's mainGroup equal to the new id.
 */
package ir.zallemex.supermarket.product

import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategoryStore
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The group manager opened from the product editor's group row: add a group, pick it. */
@RunWith(RobolectricTestRunner::class)
class CategoryTest {
    @Test
    fun addAGroupAndPickItForTheProduct() {
        val list = ProductSteps.openList()
        list.findViewById<View>(R.id.btnFab).performClick()
        val editor = Ui.follow(list) as ActivityAddOrEditProductNormal
        Ui.click(editor, editor.getString(R.string.product_group))
        val groups = Ui.follow(editor) as ActivityChooseCategory

        Ui.click(groups, groups.getString(R.string.new_primary_group)); Ui.idle()
        val popup = Ui.latestDialog()
        Ui.click(popup, groups.getString(R.string.save))          // empty name: refused
        assertTrue(ProductCategoryStore.getTopCategories().isEmpty())
        Ui.findEdit(popup.window!!.decorView)!!.setText("Drinks")
        Ui.click(popup, groups.getString(R.string.save)); Ui.idle()
        // single() fails unless exactly one top category exists, so the refused save above must
        // have stored nothing and this save only one.
        val id = ProductCategoryStore.getTopCategories().single().id
        assertEquals("Drinks", ProductCategoryStore.getName(id))

        Ui.click(groups, "Drinks")
        groups.findViewById<View>(R.id.fab).performClick(); Ui.idle()
        assertTrue(groups.isFinishing)
        assertEquals(id, editor.mainGroup)
    }
}
