/*
 * Receives the discovery and bonding events BluetoothHelper reports. onPaired marks a bonding that
 * finished, and onBonded marks a bond reached from any other state.
 */
package printerlistener

import android.bluetooth.BluetoothDevice

/** Events of a Bluetooth printer search (BluetoothHelper). */
interface BluetoothCallback {
    fun onDeviceFound(device: BluetoothDevice)
    fun onDiscoveryStarted()
    fun onDiscoveryFinished()
    fun onPaired(device: BluetoothDevice)
    fun onBonded(device: BluetoothDevice)
    fun onPairingError(message: String)
}
