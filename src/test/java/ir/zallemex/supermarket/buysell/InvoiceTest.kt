package ir.zallemex.supermarket.buysell

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.buysell.BuySellTest.Companion.person
import ir.zallemex.supermarket.buysell.BuySellTest.Companion.rows
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.ActivityInvoiceMini
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import tools.DB.DB
import tools.DB.KeyValuePair
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID

/** The A4 invoice and its exports, and the mini receipt saved and printed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [InvoiceTest.PrinterDevice::class])
class InvoiceTest {

    /** Robolectric has no gallery provider: the pictures saved through MediaStore are written here. */
    private val gallery = ArrayList<ByteArrayOutputStream>()

    @Before
    fun galleryStandIn() {
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.setNextDatabaseIdForInserts(1)
        for (id in 1..20) resolver.registerOutputStream(
            Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id), ByteArrayOutputStream().also { gallery.add(it) })
    }

    @Test
    fun anA4InvoiceIsShownAndExportedAsPngPages() {
        Ui.guest()
        val sellId = sell(person("Ali"))
        val view = askForTheInvoice(sellId)
        val a4 = Ui.follow(view) as ActivityInvoiceA4
        Ui.idle()
        assertTrue(Ui.viewWithText(a4.window.decorView, "Rice") != null)

        // The user has allowed storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a4.findViewById<android.view.View>(R.id.lytPrint).performClick()
        click(latestDialog(), "PNG")
        // Each page is drawn and then saved on a background thread.
        Ui.idle(100)
        assertEquals(a4.lytRoot.childCount, a4.pngUris!!.size)
        assertTrue(gallery[0].size() > 0)
        // The PDF choice is not tried: Robolectric's PdfDocument has no native side ("document is closed").
    }

    @Test
    fun theMiniReceiptIsSavedAndPrintedToTheChosenBluetoothPrinter() {
        Ui.guest()
        val sellId = sell(person("Ali"))
        InvoiceSettings.setPaperSize(8)
        try { receipt(sellId) } finally { InvoiceSettings.setPaperSize(1) }
    }

    @Test
    fun theMiniReceiptTotalsEachLinesDiscountTimesItsCount() {
        Ui.guest()
        val sellId = sell(person("Ali"))
        // Beside the 3 Rice without discount: 2 Tea at 200 with 50 off each.
        DB.insert("in_out", arrayListOf(KeyValuePair("buy_sell_id", "$sellId"), KeyValuePair("name", "Tea"),
            KeyValuePair("fee", "200"), KeyValuePair("off", "50"), KeyValuePair("price", "150"), KeyValuePair("output", "2"),
            KeyValuePair("invoice_row_id", "2")), false)
        InvoiceSettings.setPaperSize(8)
        try {
            val view = askForTheInvoice(sellId)
            // The A4 screen hands the receipt paper on to the mini receipt and closes in onCreate.
            val a4 = Robolectric.buildActivity(ActivityInvoiceA4::class.java, Ui.nextIntent(view)).create().get()
            val mini = Ui.follow(a4) as ActivityInvoiceMini
            val total = Ui.viewWithText(mini.window.decorView, mini.getString(R.string.all_sum))!!.parent as android.view.View
            assertEquals("100", total.findViewById<android.widget.TextView>(R.id.txtOff).text.toString())
        } finally { InvoiceSettings.setPaperSize(1) }
    }

    /** From home, the sell's screen and its sheet: make invoice, then view invoice. Gives the sell's screen, which starts the invoice. */
    private fun askForTheInvoice(sellId: Long): Activity {
        val home = Ui.start(ActivityListPerson::class.java)
        BuySellRepository.openBuySellActivity(home, sellId)
        val view = Ui.follow(home)
        view.findViewById<android.view.View>(R.id.txtRight).performClick()
        click(latestDialog(), view.getString(R.string.make_invoice))
        click(latestDialog(), view.getString(R.string.view_invoice))
        return view
    }

    private fun receipt(sellId: Long) {
        // With the receipt paper size the A4 screen hands a sell on to the mini receipt and closes.
        val a4 = Robolectric.buildActivity(ActivityInvoiceA4::class.java, Intent().putExtra("buy_sell_id", sellId)).create().get()
        assertTrue(a4.isFinishing)
        val mini = Ui.follow(a4) as ActivityInvoiceMini

        mini.findViewById<android.view.View>(R.id.lytSavePng).performClick()
        Ui.idle()
        val viewer = Ui.nextIntent(mini)!!
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("image/png", viewer.type)

        mini.findViewById<android.view.View>(R.id.lytPrint).performClick()
        val pick = shadowOf(mini).nextStartedActivityForResult
        assertEquals("tools.thermal_printer.BtDeviceList", pick.intent.component!!.className)
        shadowOf(mini).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("bt_id", "00:11:22:33:44:55"))
        Ui.idle()
        val bytes = PrinterDevice.sink!!.let { ByteArray(it.available()).also { b -> it.read(b) } }
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30), bytes.copyOf(5))
    }

    /** The Bluetooth printer: the bytes written to its socket land in [sink]. */
    @Implements(BluetoothDevice::class)
    class PrinterDevice : ShadowBluetoothDevice() {
        @Implementation
        protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
            val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
            val out = PipedOutputStream()
            sink = PipedInputStream(out, 1 shl 22)
            shadowOf(socket).setOutputStream(out)
            return socket
        }

        companion object {
            var sink: PipedInputStream? = null
        }
    }

    companion object {
        /** A sell of 3 Rice at 100 to the buyer, as the sell editor stores it. */
        fun sell(buyer: Long): Long {
            val id = DB.generateId("buy_sell")
            DB.insert("buy_sell", arrayListOf(KeyValuePair("buy_sell_id", "$id"), KeyValuePair("buyer_id", "$buyer"),
                KeyValuePair("seller_id", "-1"), KeyValuePair("amount", "300"), KeyValuePair("invoice_number", "1"),
                KeyValuePair("date_time", "1403/01/01")), false)
            DB.insert("in_out", arrayListOf(KeyValuePair("buy_sell_id", "$id"), KeyValuePair("name", "Rice"),
                KeyValuePair("fee", "100"), KeyValuePair("price", "100"), KeyValuePair("output", "3"),
                KeyValuePair("person_id", "$buyer"), KeyValuePair("invoice_row_id", "1")), false)
            return id
        }
    }
}
