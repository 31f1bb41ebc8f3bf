/*
 * Shows the Bluetooth devices already bonded to the phone in a pull-to-refresh list, and returns
 * the tapped device's address to the calling activity as the "bt_id" extra with RESULT_OK.
 * onCreate wires up the list and starts requestBluetoothPermissions. That method asks for one
 * missing Bluetooth permission per call; once none is missing, it calls loadBondedDevices to
 * rebuild the shared devices list that DeviceAdapter draws. Until that first load, the swipe
 * gesture reruns the permission steps, and loadBondedDevices then swaps it for a plain reload.
 * onActivityResult also reloads after an accepted enable prompt or a RESULT_OK from the scan
 * screen.
 */
package tools.thermal_printer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adin.supermarket.R
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView
import tools.thermal_printer.ui.ActivityScanPrinter

class BtDeviceList : ActivityRoot() {


    /**
     * Holds one row's data, copied from a bonded BluetoothDevice in loadBondedDevices, which sets
     * all three fields. onBindViewHolder relies on device being set when it dereferences it with
     * !!.
     */
    class DeviceItem {
        var name: String? = null
        var address: String? = null
        var device: BluetoothDevice? = null
    }


    lateinit var bluetoothAdapter: BluetoothAdapter
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: DeviceAdapter
    /**
     * Shared between loadBondedDevices, which refills it, and DeviceAdapter, which reads it by
     * position. It stays empty until every permission check passes.
     */
    val devices = ArrayList<DeviceItem>()


    private fun onRefresh(activity: BtDeviceList) {
        activity.loadBondedDevices()
    }

    /**
     * Serves as the swipe handler before the first load. It stops the spinner at once because this
     * path may only request a permission and load nothing.
     */
    private fun onRefreshPermissions(activity: BtDeviceList) {
        activity.refreshLayout.isRefreshing = false
        activity.requestBluetoothPermissions()
    }

    fun loadBondedDevices() {

        // bluetoothAdapter is assigned only here, and items enter devices only below. So by the
        // time a row can be tapped, selectDevice can call cancelDiscovery without meeting an
        // uninitialized lateinit.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Replaces the swipe handler set in onCreate, which reruns the permission steps, so later
        // pulls reload the bonded devices directly. It is set again on every call.
        refreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            onRefresh(
                this
            )
        })


        // Cleared before refilling so a reload shows each bonded device once instead of appending
        // duplicates.
        devices.clear()

        refreshLayout.isRefreshing = true
        val bonded = bluetoothAdapter.getBondedDevices()
        for (device in bonded) {
            val item = DeviceItem()
            item.name = device.name
            item.address = device.address
            item.device = device
            devices.add(item)
        }

        bluetoothAdapter.cancelDiscovery()
        // Redraws the whole list because rows may be added, removed or reordered between loads.
        // The spinner, which a pull gesture also starts, is then turned off.
        adapter.notifyDataSetChanged()
        refreshLayout.isRefreshing = false

    }

    lateinit var refreshLayout: SwipeRefreshLayout


    private val enableRequestCode = 1000

    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An accepted enable-Bluetooth request reloads the bonded devices
        if (requestCode == enableRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                loadBondedDevices()
            }
        } else {
            // Every other request code, such as 3 for the scan screen, reloads on RESULT_OK and
            // does nothing on cancel or any other result.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    loadBondedDevices()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_printer)

        refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)


        setTitleText(getString(R.string.select_printer))


        recyclerView = findViewById<MyRecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = DeviceAdapter()
        recyclerView.setAdapter(adapter)

        // Before the permissions are settled, a pull only retries requestBluetoothPermissions.
        // loadBondedDevices swaps this handler later.
        refreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            onRefreshPermissions(this)
        })

        // A printer not paired yet is searched for and paired on the scan screen; its RESULT_OK
        // reloads the bonded devices in onActivityResult.
        bottomView.cardView.setOnClickListener { startActivityForResult(Intent(this, ActivityScanPrinter::class.java), 3) }

        requestBluetoothPermissions()
        AppUtils.applyWindowInsets(getWindow().decorView as ViewGroup)
    }

    @SuppressLint("MissingPermission")
    fun requestBluetoothPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // The enable prompt is launched only when BLUETOOTH_CONNECT is already granted or not
            // needed (before Android 12), and it
            // is launched before the permission checks below, so both can run in the same call.
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableIntent, enableRequestCode)
        }

        // Each call requests only the first missing permission, in the order BLUETOOTH,
        // BLUETOOTH_ADMIN, BLUETOOTH_CONNECT, BLUETOOTH_SCAN, all with request code 2. For
        // example, on Android 12 with the first two granted and CONNECT denied, one call requests
        // CONNECT and loads nothing; a later swipe calls this again to move on to SCAN.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.BLUETOOTH),
                2
            )
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_ADMIN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.BLUETOOTH_ADMIN),
                2
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 2
            )

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                2
            )
        } else {
            // Reached only when every check above passes. Below Android 12, only BLUETOOTH and
            // BLUETOOTH_ADMIN are checked.
            loadBondedDevices()
        }

    }

    inner class DeviceAdapter() : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DeviceAdapter.DeviceViewHolder {
            val v = LayoutInflater
                .from(this@BtDeviceList.getActivityRef()).inflate(
                    R.layout.bluetooth_device_single, viewGroup,
                    false
                )
            val pvh = DeviceViewHolder(v)
            return pvh
        }

        override fun getItemCount(): Int {
            return devices.size
        }

        inner class DeviceViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val root: LinearLayout
            val nameView: TextView
            val iconView: TextView
            val pairStatus: TextView

            init {
                root = v.findViewById(R.id.lytRoot)
                nameView = v.findViewById(R.id.name)
                iconView = v.findViewById(R.id.icon)
                pairStatus = v.findViewById(R.id.pairStatus)

                AppUtils.applyWindowInsets(root)
            }
        }


        override fun onBindViewHolder(holder: DeviceViewHolder, pos: Int) {
            val d = devices[pos]
            holder.nameView.setText(d.name)

            // The icon text is R.string.ic_print only when AppUtils.isAudioDevice returns true for
            // the device. Otherwise it is set to empty, so a recycled row does not keep an earlier
            // icon.
            holder.iconView.setText(
                if (AppUtils.isAudioDevice(d.device!!)
                ) getString(R.string.ic_print)
                else ""
            )


            // Bond state is read from the device at bind time, so the row reflects its current
            // state rather than the state at load time, even though every listed device was bonded
            // when loaded.
            if (d.device!!.getBondState() === BluetoothDevice.BOND_BONDED) {
                holder.pairStatus.setText(getString(R.string.paired))
            } else if (d.device!!.getBondState() == BluetoothDevice.BOND_BONDING) {
                holder.pairStatus.setText(getString(R.string.pairing))
            } else if (d.device!!.getBondState() === BluetoothDevice.BOND_NONE) {
                holder.pairStatus.setText(getString(R.string.not_paired))
            }

            holder.root.setOnClickListener(View.OnClickListener {
                selectDevice(this@BtDeviceList, d, it)
            })
        }

        private fun selectDevice(
            activity: BtDeviceList,
            d: BtDeviceList.DeviceItem,
            v: View
        ) {
            // Cancels any running discovery, puts only the device address in the "bt_id" extra
            // with RESULT_OK, and closes the screen.
            activity.bluetoothAdapter.cancelDiscovery()

            val retIntent = Intent()
            retIntent.putExtra("bt_id", d.address)
            setResult(Activity.RESULT_OK, retIntent)
            finish()
        }
    }
}
