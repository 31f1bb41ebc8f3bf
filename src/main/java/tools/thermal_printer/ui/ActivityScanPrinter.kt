/*
 * Shows nearby and already-bonded Bluetooth devices so the user can pick a printer, saves the
 * choice through PrinterStorage and returns RESULT_OK. onStart registers the helper, asks to
 * enable Bluetooth if it is off, and starts discovery after 500 ms. onPause stops discovery and
 * onStop unregisters the helper. Discovery callbacks fill the shared devices list, which the inner
 * adapter reads directly, so every change to that list is followed by notifyDataSetChanged.
 * Tapping a bonded device saves it and finishes; tapping an unbonded one asks the helper to pair,
 * and a successful pairing ends the same way.
 */
package tools.thermal_printer.ui

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import printerstorage.PrinterStorage
import printerlistener.BluetoothCallback
import printerbluetooth.BluetoothHelper
import tools.AppUtils
import tools.activity.ActivityRoot

class ActivityScanPrinter : ActivityRoot() {
    private lateinit var bluetooth: BluetoothHelper
    private lateinit var adapter: DeviceAdapter
    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var txtTitle: TextView
    lateinit var printers: ListView

    /**
     * DeviceAdapter takes its rows from this list, not from ArrayAdapter's own storage, which
     * stays empty.
     */
    private val devices = mutableListOf<BluetoothDevice>()

    private fun initViews() {
        txtTitle = findViewById(R.id.txtTitle)
        refreshLayout = findViewById(R.id.refreshLayout)
        printers = findViewById(R.id.printers)
        printers.adapter = adapter
    }

    private fun initUi() {
        initViews()
        setupListeners()
        setupBluetoothCallbacks()
    }

    private fun setupBluetoothCallbacks() {
        bluetooth.setCallback(object : BluetoothCallback {
            override fun onDeviceFound(device: BluetoothDevice) {
                // Discovery may report a device already in the list, and this check keeps it to
                // one row.
                if (devices.contains(device)) return
                devices.add(device)

                adapter.notifyDataSetChanged()
            }

            override fun onDiscoveryStarted() {
                refreshLayout.isRefreshing = true
                txtTitle.text = getString(R.string.scaning_printer)
                // Each discovery pass starts again from the bonded devices, so paired printers are
                // listed even when they are not advertising; found devices are added after them.
                devices.clear()
                devices.addAll(bluetooth.getBondedDevices())
                adapter.notifyDataSetChanged()
            }

            override fun onPaired(device: BluetoothDevice) {
                // A finished pairing is handled like tapping a bonded device: the printer is saved
                // and the activity closes.
                PrinterStorage.savePrinter(device.name, device.address)
                adapter.notifyDataSetChanged()
                setResult(RESULT_OK)
                finish()
            }

            override fun onDiscoveryFinished() {
                txtTitle.text = getString(R.string.select_printer)
                refreshLayout.isRefreshing = false
            }

            override fun onBonded(device: BluetoothDevice) {
                // If the saved printer has this device's address, it is cleared. The device is
                // then removed and discovery restarts, which refills the list with bonded devices
                // first.
                PrinterStorage.getSavedPrinter()?.let {
                    if (it.address == device.address) PrinterStorage.clearSavedPrinter()
                }
                devices.remove(device)
                adapter.notifyDataSetChanged()
                bluetooth.startDiscovery()
            }

            override fun onPairingError(message: String) {
                Toast.makeText(this@ActivityScanPrinter, "Error while pairing", Toast.LENGTH_SHORT)
                    .show()
                adapter.notifyDataSetChanged()
            }

        })
    }

    private fun setupListeners() {

        // A swipe starts a new discovery pass, and the location permission check runs after that
        // call.
        refreshLayout.setOnRefreshListener {
            bluetooth.startDiscovery()
            AppUtils.checkLocationPermission(this@ActivityScanPrinter)
        }
        printers.setOnItemClickListener { _, _, i, _ ->
            val device = devices[i]
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                PrinterStorage.savePrinter(device.name, device.address)
                setResult(RESULT_OK)
                finish()
            } else if (device.bondState == BluetoothDevice.BOND_NONE) {
                bluetooth.pair(devices[i])

            }
            adapter.notifyDataSetChanged()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_printer)

        // The adapter and helper must exist before initUi, because initViews attaches the adapter
        // and the callbacks use the helper.
        adapter = DeviceAdapter(this)

        bluetooth = BluetoothHelper(this)
        setTitleText(getString(R.string.select_printer))
        initUi()
    }

    override fun onPause() {
        super.onPause()
        bluetooth.stopDiscovery()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        bluetooth.register()

        if (!bluetooth.isEnabled()) bluetooth.requestEnable()

        // Discovery starts 500 ms after registration and the enable request, on the looper of the
        // thread running onStart.
        Handler().postDelayed(Runnable { bluetooth.startDiscovery() }, 500)

    }

    override fun onStop() {
        super.onStop()
        bluetooth.unregister()
    }


    inner class DeviceAdapter(context: Context) :
        ArrayAdapter<BluetoothDevice>(context, android.R.layout.simple_list_item_1) {

        override fun getCount(): Int {
            return devices.size
        }

        /**
         * Inflates a new row on every call and ignores convertView. The name falls back to the
         * address when it is null or empty.
         */
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.bluetooth_device_single, parent, false)
            view.findViewById<TextView>(R.id.name).setText(
                if (devices[i].name.isNullOrEmpty()) devices[i].address else devices[i].name
            )
            view.findViewById<TextView>(R.id.pairStatus)
                .setVisibility(if (devices[i].bondState != BluetoothDevice.BOND_NONE) View.VISIBLE else View.INVISIBLE)


            view.findViewById<TextView>(R.id.pairStatus).setText(
                when (devices[i].bondState) {
                    BluetoothDevice.BOND_BONDING -> {
                        "درحال اتصال..."
                    }

                    BluetoothDevice.BOND_BONDED -> {
                        "متصل شده"
                    }

                    else -> ""
                }

            )
            val app = G
            view.findViewById<TextView>(R.id.icon).typeface = app.fontIcon
            view.findViewById<TextView>(R.id.pairStatus).typeface = app.fontIranM

            view.findViewById<TextView>(R.id.name).text =
                if (devices[i].name.isNullOrEmpty()) devices[i].address else devices[i].name


            // The printer glyph is set only when AppUtils.isAudioDevice is true; otherwise the
            // icon keeps the text from the layout.
            if (AppUtils.isAudioDevice(devices[i])) {


                view.findViewById<TextView>(R.id.icon).text =
                    getString(R.string.ic_printer)

            }


            return view
        }
    }

    companion object
}
