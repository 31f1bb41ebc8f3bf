/*
 * Wraps the default Bluetooth adapter for a printer search. register() hooks a receiver for
 * discovery and bond broadcasts, which passes each event to the callback given to setCallback,
 * while startDiscovery, pair and the other methods drive the adapter. Events that arrive before
 * setCallback are dropped, because every forward uses a null-safe call. On a device with no
 * adapter, adapter is null: isEnabled returns false, getBondedDevices returns an empty list and
 * the discovery calls do nothing.
 */
package printerbluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import printerlistener.BluetoothCallback

/**
 * Searches for Bluetooth devices and pairs with them, reporting through a BluetoothCallback.
 * register() must be matched by unregister().
 */
@SuppressLint("MissingPermission")
class BluetoothHelper(private val activity: Activity) {
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var callback: BluetoothCallback? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> callback?.onDiscoveryStarted()
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> callback?.onDiscoveryFinished()
                BluetoothDevice.ACTION_FOUND -> if (device != null) callback?.onDeviceFound(device)
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    if (device == null) return
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                    // BONDING to BONDED is a finished pairing. BONDED from any other previous
                    // state reports onBonded, and BONDING to NONE reports a failed pairing. Other
                    // changes, such as a move into BONDING, report nothing.
                    if (state == BluetoothDevice.BOND_BONDED && previous == BluetoothDevice.BOND_BONDING)
                        callback?.onPaired(device)
                    else if (state == BluetoothDevice.BOND_BONDED)
                        callback?.onBonded(device)
                    else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING)
                        callback?.onPairingError("pairing failed")
                }
            }
        }
    }

    fun setCallback(callback: BluetoothCallback) {
        this.callback = callback
    }

    fun register() {
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        activity.registerReceiver(receiver, filter)
    }

    fun unregister() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a second unregister, or one with no register before it, is ignored.
            activity.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    fun isEnabled(): Boolean = adapter?.isEnabled == true

    fun requestEnable() {
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE)
    }

    fun getBondedDevices(): List<BluetoothDevice> = adapter?.bondedDevices?.toList() ?: emptyList()

    fun startDiscovery() {
        val adapter = adapter ?: return
        // A search already running is cancelled first, so a fresh scan begins.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        adapter.startDiscovery()
    }

    fun stopDiscovery() {
        adapter?.cancelDiscovery()
    }

    fun pair(device: BluetoothDevice) {
        // createBond returns false when bonding cannot start. A successful start is reported later
        // through the bond-state broadcast.
        if (!device.createBond()) callback?.onPairingError("pairing failed")
    }

    companion object {
        const val REQUEST_ENABLE = 1012
    }
}
