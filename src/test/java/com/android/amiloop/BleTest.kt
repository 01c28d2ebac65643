/*
 * Robolectric tests of the Bluetooth flow: a scan that finds nothing, denied permissions, the
 * disconnect and reconnect around the tag screen's background stay, and the scan, connect and MTU
 * steps on the test screen. Each test builds a FakeDevice first and calls advertise and accept
 * around the step that scans and connects. The last toast, the permission requests and the GATT
 * objects show the outcome.
 */
package com.android.amiloop

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.android.amiloop.activity.AmiloopActivity
import com.clj.fastble.BleManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun screen() = Robolectric.buildActivity(AmiloopActivity::class.java,
        Intent(app, AmiloopActivity::class.java).putExtra("gameId", 1)).setup()

    @Test
    fun aScanThatFindsNothingToastsNoDevice() {
        FakeDevice()
        screen().get().mBinding.btnWrite.performClick()
        idleFor(21_000)
        assertEquals(string(R.string.no_device), lastToast())
    }

    @Test
    fun deniedBluetoothPermissionsStartNoScan() {
        val activity = screen().get()
        activity.mBinding.btnWrite.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivityForResult // the permission dialog
        // Denying every requested permission must stop the flow before any further request is
        // started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertNull(shadowOf(activity).nextStartedActivityForResult) // no request to turn Bluetooth on
    }

    @Test
    fun backgroundDisconnectsAndTheReturnReconnects() {
        val device = FakeDevice()
        device.advertise()
        val controller = screen()
        // With nothing connected, writeData starts the connect, which the device then accepts.
        controller.get().writeData(PackData(BleHelper.Reset_Setting, byteArrayOf()))
        device.accept()
        val first = device.gatt
        assertTrue(BleHelper.isConnected())

        // Stopping the screen must keep the MAC in MyApplication for the return, drop every
        // connection in BleManager and close the first GATT.
        controller.pause().stop()
        assertEquals(FakeDevice.MAC, app.connectBLEMac)
        assertTrue(BleManager.getInstance().allConnectedDevice.isEmpty())
        assertTrue(shadowOf(first).isClosed)

        // Restarting must open a new GATT to the saved MAC, which the device accepts.
        controller.restart()
        assertTrue(device.gatt !== first)
        device.accept()
        assertTrue(BleHelper.isConnected())
        assertArrayEquals(byteArrayOf(1, 0), device.written())

        // the device drops the link: the next return reconnects to nothing
        val second = device.gatt
        shadowOf(second).notifyDisconnection(FakeDevice.MAC)
        controller.pause().stop()
        // A link that the device dropped leaves no saved MAC after stop, so the restart opens no
        // new GATT and the old one stays.
        assertEquals("", app.connectBLEMac)
        controller.restart()
        assertTrue(device.gatt === second)
    }

    @Test
    fun testScreenScansConnectsAndSetsMtu() {
        val device = FakeDevice()
        device.advertise()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the startup database read to log its count of 4, so the count is in place
        // before the scan begins.
        idleUntil { ShadowLog.getLogsForTag("zz").any { it.msg == "amiAll:4" } }
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        screen.findViewById<android.view.View>(R.id.button_scan).performClick()
        // one request for location and Bluetooth, whose grant starts the scan
        val request = shadowOf(screen).lastRequestedPermission
        // Four names mean the location and Bluetooth permissions went out in one request.
        assertEquals(4, request.requestedPermissions.size)
        // IntArray(4) is all zeros, and 0 is PERMISSION_GRANTED, so every permission counts as
        // granted and the callback starts the scan.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(4))
        idle()
        assertEquals(listOf(FakeDevice.MAC), screen.scanResultList.map { it.mac })
        screen.findViewById<android.view.View>(R.id.button_connect).performClick()
        device.accept()
        assertEquals(FakeDevice.MAC, BleHelper.connectedDevice!!.mac)
        screen.setMtu(BleHelper.connectedDevice!!)
        // The screen asks for 512, and the log must show that 512 was agreed.
        assertTrue(ShadowLog.getLogsForTag("zz").any { it.msg == "onMtuChanged:512" })
    }
}
