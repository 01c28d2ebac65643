/*
 * Sends a PackData to the connected BLE device one chunk at a time, writing each next chunk only
 * after the device's reply is accepted. sendData stores the pack and calls writeData, which writes
 * packData.nextData() or calls sendSuccess when none is left. Replies arrive through the notify
 * subscription made by setConnectBle. They are checked by checkData, unwrapped by getRealData and
 * passed to packData.checkRecData, and an accepted reply triggers the next write. A write failure,
 * a rejected reply or no reply within TIME_OUT reaches onSendFail. Every write restarts one shared
 * timer on the main looper, which sendSuccess and sendFailed cancel.
 */
package com.android.amiloop

import android.Manifest
import android.os.Handler
import android.os.Looper
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

object BleHelper {
    val serviceUUID: String = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    val writeUUID: String = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
    val notifyUUID: String = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"

    val WRITE_ALL_FLAG: Int = 0x87
    val SET_MODE_FLAG: Int = 0x8A
    val GET_VERSION: Int = 0x89
    val Reset_Setting: Int = 0x8F
    /**
     * Set by setConnectBle; writes are skipped while it is null.
     */
    var connectedDevice: BleDevice? = null

    /**
     * The pack being sent. sendData replaces it, and each notification is checked against it.
     */
    var packData : PackData? = null

    var onSendSuccess : (()-> Unit)? = null
    var onSendFail : (()-> Unit)? = null


    /**
     * Bound to the main looper, so the timeout callback runs on the main thread.
     */
    val mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Milliseconds allowed for each reply after a write.
     */
    val TIME_OUT = 5000L


    /**
     * Runs when neither a reply nor a failure arrives within TIME_OUT of the latest write, and
     * reports failure through onSendFail.
     */
    val timeoutRunnable = Runnable {
        Logger.i("响应超时!!!")
        onSendFail?.invoke()
    }

    fun isConnected(): Boolean {
        return BleManager.getInstance().isConnected(connectedDevice)
    }


    /**
     * False when a permission request denied a Bluetooth permission (Android 12+); below 12 the
     * result holds neither.
     */
    fun isBluetoothGranted(result: Map<String, Boolean>): Boolean {
        return result[Manifest.permission.BLUETOOTH_SCAN] != false && result[Manifest.permission.BLUETOOTH_CONNECT] != false
    }

    fun sendFailed() {
        mHandler.removeCallbacks(timeoutRunnable)
        onSendFail?.invoke()
    }

    fun sendSuccess() {
        mHandler.removeCallbacks(timeoutRunnable)
        onSendSuccess?.invoke()
    }

    fun sendData(packData: PackData) {
        this.packData = packData
        writeData()
    }

    /**
     * Writes the pack's next chunk, or reports success once nextData returns null, so an empty
     * pack succeeds at once.
     */
    fun writeData() {
        packData?.nextData()?.let {
            writeData(it)
        } ?: run {
            sendSuccess()
        }
    }

    fun writeData(data: Data) {
        // With no device the chunk is dropped: no timer starts and no callback fires.
        if(connectedDevice==null){
            return
        }
        Logger.i("sendData:" + data.send.toHexString())
        Logger.i("sendData-size:" + data.send.size)
        // The timer restarts before every write, so a failure reported during the write cancels
        // it. Removing it first keeps only one timeout pending.
        mHandler.removeCallbacks(timeoutRunnable)
        mHandler.postDelayed(timeoutRunnable, TIME_OUT)

        BleManager.getInstance().write(
            connectedDevice,
            serviceUUID,
            writeUUID,
            data.send,
            false,
            object : BleWriteCallback() {
                // Only logs. The next chunk is sent when the device answers on the notify
                // characteristic, not when the write succeeds.
                override fun onWriteSuccess(
                    current: Int,
                    total: Int,
                    justWrite: ByteArray?,
                ) {
                    Logger.i("发送成功onWriteSuccess:" )
                }

                override fun onWriteFailure(exception: BleException) {
                    // 发送数据到设备失败时回调
                    Logger.i("发送失败onWriteFailure:" + exception)
                    sendFailed()
                }
            })
    }

    /**
     * Stores the device and subscribes to notifications. Call it before sendData, since replies
     * drive the send loop. Passing null clears the device and subscribes to nothing.
     */
    fun setConnectBle(device: BleDevice?,
        notifySuccess: (()-> Unit)? = null,
        notifyFailed: (()-> Unit)?=null) {
        connectedDevice = device
        if(connectedDevice==null){
            return
        }

        BleManager.getInstance().notify(
            connectedDevice, serviceUUID, notifyUUID,
            object : BleNotifyCallback() {
                override fun onNotifySuccess() {
                    Logger.i("onNotifySuccess")
                    notifySuccess?.invoke()
                }

                override fun onNotifyFailure(exception: BleException) {
                    // 打开通知操作失败时回调
                    Logger.i("onNotifyFailure:" + exception)
                    // Disconnects the passed device before telling the caller.
                    BleManager.getInstance().disconnect(device)
                    notifyFailed?.invoke()
                }

                override fun onCharacteristicChanged(data: ByteArray?) {
                    Logger.i("onCharacteristicChanged:"+data?.toHexString())
                    // 打开通知后，设备发过来的数据将在这里出现
                    data?.let {
                        // The reply must be framed correctly and pass packData's check, and a null
                        // packData counts as failure. On success the next write restarts the
                        // timer.
                        if(checkData(it) && packData?.checkRecData(getRealData(it)) == true){
                                writeData()
                        }else{
                            sendFailed()
                        }
                    }
                }
            })
    }

    /**
     * XORs all bytes as unsigned values, giving 0 to 255. reduce throws on an empty array, but
     * checkData always passes at least the length byte.
     */
    fun xorByteArray(byteArray: ByteArray): Int {
        return byteArray.map { it.toUByte() }
            .reduce { acc, byte -> (acc xor byte) }.toInt()
    }

    /**
     * Frame layout is 0x02, a length byte L, L payload bytes, the XOR of the length and payload
     * bytes, then 0x03. For example, 02 01 AA AB 03 has inner bytes 01 AA AB. Their size is 3, so
     * L must be 1, and 01 xor AA is AB, so the frame passes.
     */
    fun checkData(byteArray: ByteArray) : Boolean{
        //以 0x02 开始 以 0x03 结束。 剔除开始和结束 剩余的数 第一位 表示  剩余数组长度 2.
        if (byteArray.size<4  || byteArray.first() != 0x02.toByte() || byteArray.last() != 0x03.toByte()) {
            return false
        }
        val checkData= byteArray.sliceArray(1 until byteArray.size-1)
        if(checkData.first().toUByte().toInt() != checkData.size -2){
            return false
        }
        // 最后一位表示亦或值
        val xor = checkData.last()
        return xor.toUByte().toInt() == xorByteArray(checkData.sliceArray(0 until checkData.size-1))
    }


    /**
     * Returns the payload after the length byte; call it only on frames that checkData accepted.
     * For 02 01 AA AB 03 it returns AA.
     */
    fun getRealData(byteArray: ByteArray): ByteArray {
        //以 0x02 开始 以 0x03 结束。 剔除开始和结束 剩余的数 第一位 表示  剩余数组长度 2.
        val checkData= byteArray.sliceArray(1 until byteArray.size-1)
        //剔除 最后一位，就是数据+第一位长度
        return checkData.sliceArray(1 until checkData.first()+1)

    }
}
