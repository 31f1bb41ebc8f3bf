/*
 * Works stores through the product list's store button, the store-list item of its dialog, and the
 * store view and editor. The first test finds the first store and checks that adding a second
 * store leads to the activation screen. It then renames the default store and reads the new name
 * back. The second test inserts a Back room store directly and tries to remove it and then the
 * default store. Only the added store must go: its editor finishes, while the default store's
 * editor stays open.
 */
package ir.zallemex.supermarket.product

import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.product.store.ActivityAddOrEditStore
import ir.zallemex.supermarket.product.store.ActivityListStore
import ir.zallemex.supermarket.product.store.ActivityViewStore
import ir.zallemex.supermarket.product.store.StoreTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.activity.buy.ActivityActivationNew

/** Stores, from the product list's store button: list, view, edit; the free store cap. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun renameTheFirstStoreAndMeetTheCap() {
        val list = ProductSteps.openList()
        // storeBtn opens a dialog whose store_list item starts the store list.
        list.storeBtn.performClick(); Ui.idle()
        Ui.click(Ui.latestDialog(), list.getString(R.string.store_list))
        val stores = Ui.follow(list) as ActivityListStore
        val first = list.getString(R.string.first_store)
        assertNotNull(Ui.viewWithText(stores.window.decorView, first))

        // One store is free: adding another leads to the activation screen.
        ProductSteps.drain()
        stores.findViewById<android.view.View>(R.id.fab).performClick(); Ui.idle()
        // Ok is tapped in the dialog that the fab raises, and the next started screen must then be
        // the activation one.
        Ui.click(Ui.latestDialog(), list.getString(R.string.ok)); Ui.idle()
        assertEquals(ActivityActivationNew::class.java.name, Ui.next(stores))

        ProductSteps.drain()
        Ui.click(stores, first)
        val view = Ui.follow(stores) as ActivityViewStore
        assertTrue(ProductSteps.shows(view, first))
        ProductSteps.drain()
        view.bottomView.cardView.performClick(); Ui.idle()
        val editor = Ui.follow(view) as ActivityAddOrEditStore
        editor.nameEditText.setText("Main hall")
        editor.bottomView.cardView.performClick(); Ui.idle()
        assertTrue(editor.isFinishing)
        // getDefaultStoreId must point at the store that was just renamed.
        assertEquals("Main hall", StoreTable.getStoreName(StoreTable.getDefaultStoreId()))
    }

    @Test
    fun aStoreIsRemovedFromItsSheetButTheDefaultStoreStays() {
        val list = ProductSteps.openList()
        DB.insert(StoreTable.tableName, arrayListOf(KeyValuePair("name", "Back room")), true)
        // tableId is read right after the insert as the new store's id.
        val removed = StoreTable.tableId
        for (name in listOf("Back room", list.getString(R.string.first_store))) {
            val editor = openStoreEditor(list, name)
            editor.bottomView.txtRight.performClick()
            Ui.click(Ui.latestDialog(), list.getString(R.string.remove_store))
            // Yes is tapped only for the added store, and for the default store the editor is
            // expected to stay open.
            if (editor.storeId == removed) Ui.click(Ui.latestDialog(), list.getString(R.string.yes))
            Ui.idle()
            // The expected finishing state is true for the added store and false for the default
            // store.
            assertEquals(editor.storeId == removed, editor.isFinishing)
        }
        assertFalse(removed in StoreTable.listStoreIds())
        assertTrue(StoreTable.getDefaultStoreId() in StoreTable.listStoreIds())
    }

    /** The store list from the product list's store button, the store's view, then its editor. */
    private fun openStoreEditor(list: ir.zallemex.supermarket.product.product.ActivityListProduct, name: String): ActivityAddOrEditStore {
        ProductSteps.drain()
        list.storeBtn.performClick(); Ui.idle()
        Ui.click(Ui.latestDialog(), list.getString(R.string.store_list))
        val stores = Ui.follow(list) as ActivityListStore
        ProductSteps.drain()
        Ui.click(stores, name)
        val view = Ui.follow(stores) as ActivityViewStore
        ProductSteps.drain()
        view.bottomView.cardView.performClick(); Ui.idle()
        return Ui.follow(view) as ActivityAddOrEditStore
    }
}
