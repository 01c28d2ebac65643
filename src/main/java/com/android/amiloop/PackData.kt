/*
 * Packs a command payload into framed packets for the device and checks the device's replies. The
 * constructor fills sendDataList with one frame, or with one frame per 128-byte chunk when isSplit
 * is true; callers take the frames in order with nextData and check each reply with checkRecData.
 * Each frame is 0x02, a length byte, the flag, for split frames a last-chunk marker and the chunk
 * index, then the payload, an XOR checksum of everything after 0x02, and 0x03.
 */
package com.android.amiloop

import java.util.LinkedList

class PackData(
    //协议中帧标志
    var flag: Int,
    //发送的数据
    var data: ByteArray,
    //长数据是否需要分包
    var isSplit: Boolean = false,
    //接收校验结果还是校验数据
    var checkResult: Boolean = true,
    //是否静默写
    var isSilenceWrite: Boolean = false,
    //接收端期望得到的返回值 为 00 01 返回值 或 其它 命令码
    var recData: String = "00"
) {
    //所有需要发送的数据
    val sendDataList = LinkedList<Data>()
    /**
     * Holds the frame most recently returned by nextData; it is null before the first call and
     * after the list runs out.
     */
    var currData: Data? = null
    /**
     * Only used when checkResult is false; it decides whether a reply is accepted.
     */
    var onReceiverData: ((String) -> Boolean)? = null

    init {
        if (isSplit) {
            sendDataList.addAll(splitData().map { Data(it, recData) })
        } else {
            val data = Data(pack(), recData)
            // canSkip is only set on this single-frame path; split frames keep the default value
            // in Data.
            data.canSkip = !checkResult
            sendDataList.add(data)
        }
    }

    fun nextData(): Data? {
        // pollFirst returns null on an empty list, so a null result means every frame has been
        // taken.
        currData = sendDataList.pollFirst()
        return currData
    }

    fun checkRecData(rec: ByteArray): Boolean {
        if (checkResult) {
            // The reply bytes are compared as hex text, ignoring case; for example, a single 0x00
            // byte matches the default "00".
            return recData.equals(rec.toHexString(), ignoreCase = true)
        } else {
            // The reply is decoded as UTF-8 text; with no callback set, any reply is accepted.
            return onReceiverData?.invoke(String(rec)) ?: true
        }
    }

    //协议打包
    private fun pack(): ByteArray {
        // The length byte counts the flag plus the payload and is truncated to 8 bits, so a
        // 300-byte payload gives 301, which becomes 45.
        val con = byteArrayOf((data.size + 1).toByte(), flag.toByte()) + data
        return byteArrayOf(2) + con + BleHelper.xorByteArray(con).toByte() + 3.toByte()
    }

    //对长数据进行分包
    private fun splitData(): List<ByteArray> {
        val cms = ArrayList<ByteArray>()//协议包
        val datas = ArrayList<ByteArray>()//数据分包
        // Example: a 300-byte payload is split into chunks of 128, 128 and 44 bytes, with indices
        // 0, 1 and 2.
        val maxSize = 128
        //数据分包
        for (i in data.indices step maxSize) {
            val end = minOf(i + maxSize, data.size)
            val chunk = data.sliceArray(i until end)
            datas.add(chunk)
        }
        //协议打包
        datas.forEachIndexed { index, bytes ->
            val con = byteArrayOf(
                (bytes.size + 3).toByte(),
                flag.toByte(),
                (if (index == datas.size - 1) 0x01 else 0x00).toByte(),
                index.toByte()
            ) + bytes
            // The length counts the flag, the marker and the index plus the chunk, so the last
            // 44-byte chunk above gives 47, flag, 0x01, 0x02, with the XOR taken over those bytes
            // and the chunk.
            cms.add(byteArrayOf(2) + con + BleHelper.xorByteArray(con).toByte() + 3.toByte())
        }
        return cms
    }
}
