/*
 * Gets a BLE device connected and then writes a data pack to it. writeData stores the pack and
 * calls checkAndConnectBle, which runs its action at once when BleHelper reports a connection, and
 * otherwise requests permissions. A permission grant leads to startScan, which scans for one
 * matching device and connects to it. After connecting, BleHelper.setConnectBle invokes the stored
 * action, which for writeData is sendData. onStart installs BleHelper's send-result handlers,
 * which close the loading dialog and show a toast unless the pending pack is a silent write.
 */
package com.android.amiloop.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import com.android.amiloop.BleHelper
import com.android.amiloop.Logger
import com.android.amiloop.PackData
import com.android.amiloop.R
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanAndConnectCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import java.util.UUID

open class  BaseBleActivity: BaseActivity() {
    /**
     * Both launchers are registered as property initializers, so they exist before the activity
     * starts, as the Activity Result API requires. A cancelled enable prompt starts no scan.
     */
    val enableBluetooth = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Bluetooth已开启
            startScan()
        }
    }
    /**
     * Posts the delayed setConnectBle call onto the main thread.
     */
    val mHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Only the latest action is kept, because each checkAndConnectBle call replaces it. Only that
     * action runs once setConnectBle invokes it.
     */
    private var onBleConnected: (() -> Unit)? = null
    var launcher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The scan starts unless a Bluetooth permission (Android 12+) was denied; startScan first
        // checks only whether Bluetooth is on.
        if (BleHelper.isBluetoothGranted(it)) {
            startScan()
        }
    }
    private fun startScan() {
        // When Bluetooth is off, the method returns after asking for it to be enabled. On Android
        // 12+, the enableBluetooth result calls startScan again. Below that, enableBluetooth() is
        // called and this call starts no scan.
        if (!BleManager.getInstance().isBlueEnable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+
                enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } else {
                BleManager.getInstance().enableBluetooth()
            }
            return
        }
        val serviceUuids = arrayOf(UUID.fromString(BleHelper.serviceUUID))
        // A device must advertise BleHelper.serviceUUID and match the given name. The scan stops
        // after 20 * 1000 = 20000 ms.
        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids) // Only scan devices with specified service UUID
                .setDeviceName(true, "AmiLoop") // Only scan devices with specified name
                .setAutoConnect(true)      // Use GATT auto-connect
                .setScanTimeOut(20 * 1000)              // Timeout 20 seconds
                .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)

        BleManager.getInstance().setReConnectCount(0)    // Disable reconnection
                .scanAndConnect(object : BleScanAndConnectCallback() {
                    override fun onStartConnect() {
                        loading(getString(R.string.connecting))
                    }

                    override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                        dismiss()
                        toast(getString(R.string.connect_failed))
                    }

                    override fun onConnectSuccess(
                            bleDevice: BleDevice?,
                            gatt: BluetoothGatt?,
                            status: Int
                    ) {
                        // Hands the device to BleHelper 200 ms after connect success. The first
                        // lambda runs the stored action. The second closes the dialog and reports
                        // failure.
                        mHandler.postDelayed({
                            BleHelper.setConnectBle(bleDevice, {
                                onBleConnected?.invoke()
                            }, {
                                dismiss()
                                toast(getString(R.string.connect_failed))
                            })
                        }, 200L)
                    }

                    override fun onDisConnected(
                            isActiveDisConnected: Boolean,
                            device: BleDevice?,
                            gatt: BluetoothGatt?,
                            status: Int
                    ) {
                        dismiss()
                        toast(getString(R.string.disconnected))
                    }

                    override fun onScanStarted(success: Boolean) {
                        Logger.i("onScanStarted:$success")
                        loading(getString(R.string.start_scan))
                    }

                    override fun onScanning(bleDevice: BleDevice) {
                        Logger.i("bleDevice:${bleDevice.name},mac:${bleDevice.mac}")
                    }

                    override fun onScanFinished(scanResult: BleDevice?) {
                        Logger.i("onScanFinished:$scanResult")
                        // A null result means no device matched before the timeout. When a device
                        // is found, the dialog stays open for the connect callbacks.
                        if (scanResult == null) {
                            toast(getString(R.string.no_device))
                            dismiss()
                        }
                    }
                })
    }

    /**
     * Stays set after sending, so the onStart handlers can read isSilenceWrite. A later writeData
     * overwrites it.
     */
    var pendingPackData: PackData? = null
    fun writeData(data: PackData) {
        pendingPackData = data
        checkAndConnectBle {
            sendData()
        }
    }

    fun checkAndConnectBle(onBleConnected: () -> Unit) {
        this.onBleConnected = onBleConnected
        if (!BleHelper.isConnected()) {
            // When not connected, permissions are requested every time, even if already granted.
            // The launcher callback decides whether to scan. Location is requested on every
            // version.
            val list = arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+
                launcher.launch(
                        list + arrayOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        )
                )
            } else {
                launcher.launch(list)
            }
        } else {
            onBleConnected()
        }
    }

    private fun sendData() {
        // Closes the dialog and sends nothing when no pack is pending.
        if (pendingPackData == null) {
            dismiss()
            return
        }
        // Silent writes skip the loading dialog. The send handlers still call dismiss for them.
        if (!pendingPackData!!.isSilenceWrite) {
            loading(getString(R.string.writing))
        }
        BleHelper.sendData(pendingPackData!!)
    }

    /**
     * Runs on each start, replacing whatever send handlers BleHelper held before.
     */
    override fun onStart() {
        super.onStart()
        BleHelper.run {
            // The `!= true` test treats a null pending pack as not silent, so the toast still
            // shows.
            onSendFail = {
                dismiss()
                if (pendingPackData?.isSilenceWrite != true)
                    toast(getString(R.string.write_failed))
            }
            onSendSuccess = {
                dismiss()
                if (pendingPackData?.isSilenceWrite != true)
                    toast(getString(R.string.write_succeeded))
            }
        }
    }
}
