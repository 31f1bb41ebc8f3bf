package ir.zallemex.supermarket.tools

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.os.Parcel
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.widget.ListView
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import printerstorage.PrinterStorage
import tools.thermal_printer.BtDeviceList
import tools.thermal_printer.ui.ActivityScanPrinter

/** Bluetooth printers: the bonded-device list, and the scan screen that pairs a new printer. */
@RunWith(RobolectricTestRunner::class)
class PrinterTest {

    @Test
    fun aNewPrinterIsPairedOnTheScanScreenThenChosenFromTheList() {
        Ui.guest()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("SPP-R200II")
        shadowOf(printer).setCreatedBond(true)
        shadowOf(printer).setBluetoothClass(Parcel.obtain().run {
            writeInt(0x040680) // a printer: imaging device with the rendering service
            setDataPosition(0)
            BluetoothClass.CREATOR.createFromParcel(this)
        })

        // The mini invoice's print button opens the list of paired devices: none yet.
        val list = Ui.start(BtDeviceList::class.java)
        Ui.nextIntent(list) // the request to switch Bluetooth on
        assertEquals(0, list.devices.size)

        // Its centre button opens the scan screen, which finds the printer and pairs it.
        list.bottomView.cardView.performClick()
        val scanIntent = Ui.nextIntent(list)!!
        assertEquals(ActivityScanPrinter::class.java.name, scanIntent.component!!.className)
        val scan = Ui.start(ActivityScanPrinter::class.java, scanIntent)
        scan.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        // Discovery may report a device more than once: it is listed once.
        repeat(2) { scan.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer)) }
        Ui.idle()
        val printers = scan.findViewById<ListView>(R.id.printers)
        assertEquals(1, printers.adapter.count)
        printers.performItemClick(printers.adapter.getView(0, null, printers), 0, 0)
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        scan.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, printer)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
        Ui.idle()
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals("00:11:22:33:44:55", PrinterStorage.getSavedPrinter()!!.address)

        // Back on the list the paired printer shows; choosing it hands its address to the invoice.
        shadowOf(list).receiveResult(scanIntent, Activity.RESULT_OK, null)
        Ui.idle()
        Ui.click(list, "SPP-R200II")
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals("00:11:22:33:44:55", shadowOf(list).resultIntent.getStringExtra("bt_id"))
    }
}
