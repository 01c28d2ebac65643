/*
 * Runs a BLE test screen through the FastBle BleManager singleton. The scan button asks for
 * location permissions, plus Bluetooth scan and connect permissions on API 31 and above, and the
 * permission result starts a scan that fills scanResultList. The connect button connects to the
 * first device that scan reported, and a successful connection is handed to
 * BleHelper.setConnectBle. On creation, the activity also reads every ami record from the database
 * on a worker thread and logs how many there are.
 */
package com.android.amiloop

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.amiloop.db.AppDatabase
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

class MainActivity : AppCompatActivity() {
    /**
     * Holds only the devices from the latest scan, in the order onScanning reported them; the
     * connect button reads index 0.
     */
    val scanResultList = ArrayList<BleDevice>()

    /**
     * Registered as a property so it exists before the activity starts, as the API requires. A
     * completed request calls startScan unless a Bluetooth permission (Android 12+) was denied.
     */
    var launcher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result: Map<String, Boolean> ->
            if (BleHelper.isBluetoothGranted(result)) {
                startScan()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The launcher is the property registered above, so its result callback decides whether
        // startScan runs.
        findViewById<View?>(R.id.button_scan).setOnClickListener { v: View? ->
            val list = arrayOf<String>(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            // On API 31+ the Bluetooth permissions go in the same request, since a second request
            // made while the first is pending is dropped.
            if (Build.VERSION.SDK_INT >= 31) {
                launcher.launch(
                    list + arrayOf<String>(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
            } else {
                launcher.launch(list)
            }
        }
        findViewById<View?>(R.id.button_connect).setOnClickListener { v: View? ->
            if (!scanResultList.isEmpty()) {
                // If no scan has run yet, or the scan found nothing, the press does nothing.
                connect(scanResultList[0])
            }
        }

        findViewById<View?>(R.id.button_write).setOnClickListener { v: View? ->
        }

        // The query runs off the UI thread, so a slow database read does not block the screen; its
        // result is only logged.
        Thread {
            val amiAll = AppDatabase.getDB(this).dao().getAmiAll()
            Log.i("zz", "amiAll:" + amiAll.size)
        }.start()
    }

    private fun startScan() {
        // The list is cleared before scanning starts, and devices arrive asynchronously, so a
        // connect press made during a scan sees only the devices reported so far.
        scanResultList.clear()
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onLeScan(bleDevice: BleDevice?) {
                super.onLeScan(bleDevice)
            }

            // success is false when the scan could not be started, and then no devices are added.
            override fun onScanStarted(success: Boolean) {
                Log.i("zz", "onScanStarted:" + success)
            }

            override fun onScanning(bleDevice: BleDevice) {
                Log.i("zz", "bleDevice:" + bleDevice.getName() + ",mac:" + bleDevice.getMac())
                scanResultList.add(bleDevice)
            }

            // The parameter shadows the property, so this@MainActivity is needed to log the
            // activity's own list.
            override fun onScanFinished(scanResultList: MutableList<BleDevice?>?) {
                Log.i("zz", "onScanFinished:" + this@MainActivity.scanResultList.size)
            }
        })
    }

    /**
     * A null device is ignored, so no connect request is sent.
     */
    fun connect(device: BleDevice?) {
        if (device == null) return
        BleManager.getInstance().connect(device, object : BleGattCallback() {
            override fun onStartConnect() {
                Log.i("zz", "onStartConnect")
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Log.i("zz", "onConnectFail:" + exception)
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                Log.i("zz", "onConnectSuccess:" + status)
                // Only this callback records the device in BleHelper; the fail and disconnect
                // callbacks below only log, so they do not clear what was stored here.
                BleHelper.setConnectBle(bleDevice)
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                Log.i("zz", "onDisConnected:" + status)
            }

        })
    }

    fun setMtu(device: BleDevice) {
        // Requests a 512-byte MTU; the value reported to onMtuChanged is what the link agreed on
        // and can be smaller.
        BleManager.getInstance().setMtu(device, 512, object : BleMtuChangedCallback() {
            override fun onSetMTUFailure(exception: BleException) {
                Log.i("zz", "onSetMTUFailure:" + exception)
            }

            override fun onMtuChanged(mtu: Int) {
                Log.i("zz", "onMtuChanged:" + mtu)
            }
        })
    }
}
