package com.android.amiloop

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.squareup.okhttp.Interceptor
import com.squareup.okhttp.mockwebserver.MockResponse
import com.squareup.okhttp.mockwebserver.MockWebServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until cond holds, while background work (Room, OkHttp) goes on. */
fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
        idle()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Room refuses the main thread, which is the test's. */
fun <T> offMain(block: () -> T): T {
    var result: T? = null
    thread { result = block() }.join()
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** The texts of every TextView under view, in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** FileProvider keeps its roots in a static cache, which outlives each test's folders. */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun hex(s: String) = s.hex2ByteArray()

/** A local update server; Const.okhttp is pointed at it whatever the address asked. */
fun updateServer(vararg responses: MockResponse): MockWebServer {
    val server = MockWebServer()
    responses.forEach { server.enqueue(it) }
    server.start()
    Const.okhttp.interceptors().clear()
    Const.okhttp.interceptors().add(Interceptor { chain ->
        chain.proceed(chain.request().newBuilder().url(server.url("/update.json")).build())
    })
    return server
}

/** Plays the AmiLoop device over Robolectric's Bluetooth shadows. */
class FakeDevice {
    val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter!!
    val device = adapter.getRemoteDevice(MAC)!!
    val service = BluetoothGattService(UUID.fromString(BleHelper.serviceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val tx = BluetoothGattCharacteristic(UUID.fromString(BleHelper.notifyUUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    init {
        tx.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        service.addCharacteristic(tx)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(BleHelper.writeUUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    /** Advertises the service UUID and the name AmiLoop; scans started later find it. */
    fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.uuid.leastSignificantBits).putLong(service.uuid.mostSignificantBits).array()
        val adv = byteArrayOf(17, 0x07) + uuid + byteArrayOf(8, 0x09) + "AmiLoop".toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0L))
    }

    /** Accepts the connection the app opened last; the app then turns notify on. */
    fun accept() {
        idle()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(tx)
        shadowOf(gatt).notifyConnection(MAC)
        idleFor(300)
    }

    fun written(): ByteArray = shadowOf(gatt).latestWrittenBytes

    fun reply(frame: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, frame)

    /** Frames a payload as the device does: 02 len payload xor 03. */
    fun replyPayload(payload: ByteArray) {
        val con = byteArrayOf(payload.size.toByte()) + payload
        reply(byteArrayOf(2) + con + BleHelper.xorByteArray(con).toByte() + 3)
    }

    companion object {
        const val MAC = "AA:BB:CC:DD:EE:01"
        val ACK = hex("02 01 00 01 03")
    }
}
