/*
 * Reaches the service and invoice-cost lists from the home screen's quick-add sheet. openSheetItem
 * opens that sheet on a fresh guest session with the started-activity queue drained. The service
 * test checks that an unnamed save is refused, that a named save stores a single service, and that
 * a newly started list shows it. The cost test saves a named cost and reads it back through
 * InvoiceCostDb.nextId().
 */
package ir.zallemex.supermarket.product

import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityAddOrEditInvoiceCost
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityListInvoiceCost
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ActivityAddOrEditService
import ir.zallemex.supermarket.product.product.service.ActivityListService
import ir.zallemex.supermarket.product.product.service.ServiceTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Services and invoice costs, opened from the home screen's quick-add sheet. */
@RunWith(RobolectricTestRunner::class)
class ServiceAndCostTest {
    @Test
    fun addAServiceFromTheQuickAddSheet() {
        val home = openSheetItem(R.string.services)
        val list = Ui.follow(home) as ActivityListService
        list.findViewById<View>(R.id.btnFab).performClick()
        val editor = Ui.follow(list) as ActivityAddOrEditService

        editor.bottomView.cardView.performClick(); Ui.idle()   // no name: refused
        assertTrue(ServiceTable.getAllIds().isEmpty())

        editor.edtName.setText("Delivery")
        editor.edt_price.setText("50")
        editor.bottomView.cardView.performClick(); Ui.idle()
        // single() fails on zero or several ids, so the refused save above must have stored
        // nothing.
        val id = ServiceTable.getAllIds().single()
        assertEquals("Delivery", ServiceTable.getServiceName(id))
        Ui.idle()
        // A freshly started list, not the one already open, must show the stored service.
        assertNotNull(Ui.viewWithText(Ui.start(ActivityListService::class.java).window.decorView, "Delivery"))
    }

    @Test
    fun addAnInvoiceCostFromTheQuickAddSheet() {
        val home = openSheetItem(R.string.invoice_cost)
        val list = Ui.follow(home) as ActivityListInvoiceCost
        list.findViewById<View>(R.id.btnFab).performClick()
        val editor = Ui.follow(list) as ActivityAddOrEditInvoiceCost
        editor.edtName.setText("Packing")
        editor.edt_price.setText("20")
        editor.bottomView.cardView.performClick(); Ui.idle()
        assertTrue(editor.isFinishing)
        // The name is read from the row that nextId() gives, and Packing is the only cost saved in
        // this test.
        assertEquals("Packing", InvoiceCostDb.getName(InvoiceCostDb.nextId()))
    }

    private fun openSheetItem(title: Int): ActivityListPerson {
        ProductSteps.guest()
        val home = Ui.start(ActivityListPerson::class.java)
        // Draining before the sheet tap leaves the queue holding only what the sheet item starts.
        ProductSteps.drain()
        home.bottomView.cardView.performClick(); Ui.idle()
        Ui.click(Ui.latestDialog(), home.getString(title))
        return home
    }
}
