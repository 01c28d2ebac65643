/*
 * Unit tests for the byte helpers and the BLE framing the app uses with its device. A frame runs
 * 02, a length byte, the payload, an XOR over the length and payload, then 03. BleHelper.checkData
 * accepts a reply only if every part agrees. PackData builds outgoing frames, optionally split,
 * and judges replies against an expected hex value or a callback.
 */
package com.android.amiloop

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @Test
    fun hexHelpersConvertAsDescribed() {
        assertEquals("0AFF", byteArrayOf(0x0A, -1).toHexString())
        // With true, each byte is followed by a space, the last one included.
        assertEquals("0A FF ", byteArrayOf(0x0A, -1).toHexString(true))
        // Spaces are skipped and the lone trailing F is dropped, leaving two bytes; a non-hex pair
        // throws.
        assertArrayEquals(byteArrayOf(-0x76, 1), "8A 01 F".hex2ByteArray())
        assertThrows(NumberFormatException::class.java) { "ZZ".hex2ByteArray() }
        val bytes = byteArrayOf(1, 2, 3, 4)
        // The arguments are offset and length, clipped at the end: offset 2 with length 5 on four
        // bytes yields 03 04. The LE form reverses, so offset 1 with length 2 takes 02 03 and
        // gives 03 02. An offset at the end throws.
        assertArrayEquals(byteArrayOf(3, 4), bytes.readByteArrayBE(2, 5))
        assertArrayEquals(byteArrayOf(3, 2), bytes.readByteArrayLE(1, 2))
        assertThrows(IllegalArgumentException::class.java) { bytes.readByteArrayBE(4, 1) }
        assertArrayEquals(byteArrayOf(0, 1, 2, 3), insertAtBothEnds(byteArrayOf(1, 2), byteArrayOf(0), byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(0x12, 0x34), intToTwoBytes(0x1234))
        // A Long of 0x8000 is expected as three bytes, 00 80 00, unlike the two bytes for the Int.
        assertArrayEquals(byteArrayOf(0, -0x80, 0), intToTwoBytes(0x8000L))
        assertArrayEquals(byteArrayOf(-0x76, 1), Data.fromString("8A 01", "00").send)
    }

    @Test
    fun repliesMustPassFramingAndXor() {
        // Worked XOR: 02 xor AA is A8, and A8 xor BB is 13, the byte before 03.
        assertTrue(BleHelper.checkData(hex("02 02 AA BB 13 03")))
        assertArrayEquals(hex("AA BB"), BleHelper.getRealData(hex("02 02 AA BB 13 03")))
        assertFalse(BleHelper.checkData(hex("02 01 03")))             // too short
        assertFalse(BleHelper.checkData(hex("03 01 00 01 03")))       // start
        assertFalse(BleHelper.checkData(hex("02 01 00 01 02")))       // end
        // The length says 2 but only one payload byte follows; its XOR of 02 is right, so only the
        // length check rejects it.
        assertFalse(BleHelper.checkData(hex("02 02 00 02 03")))       // length
        assertFalse(BleHelper.checkData(hex("02 02 AA BB 14 03")))    // xor
    }

    @Test
    fun packsCheckTheExpectedValueOrTheCallback() {
        val pack = PackData(BleHelper.SET_MODE_FLAG, byteArrayOf(1), recData = "0a")
        // One frame: length 02 covers the command byte 8A and the payload 01, and 02 xor 8A xor 01
        // is 89.
        assertArrayEquals(hex("02 02 8A 01 89 03"), pack.nextData()!!.send)
        assertNull(pack.nextData())
        assertTrue(pack.checkRecData(byteArrayOf(0x0A)))
        assertFalse(pack.checkRecData(byteArrayOf(0x0B)))

        // With checkResult false, the frame is skippable and any reply passes. Once onReceiverData
        // is set, its verdict on the reply read as a string decides.
        val silent = PackData(BleHelper.GET_VERSION, byteArrayOf(), checkResult = false)
        assertTrue(silent.sendDataList[0].canSkip)
        assertTrue(silent.checkRecData("anything".toByteArray()))
        silent.onReceiverData = { it == "ok" }
        assertFalse(silent.checkRecData("no".toByteArray()))

        val split = PackData(BleHelper.WRITE_ALL_FLAG, ByteArray(300), isSplit = true).sendDataList.map { it.send }
        // Taking seven framing bytes from each frame, the payload splits as 128, 128 and 44, which
        // adds up to the 300 sent.
        assertEquals(listOf(135, 135, 51), split.map { it.size })
        // Bytes 3 and 4 differ from frame to frame, and the last frame's first byte is 01.
        assertEquals(listOf("00 00", "00 01", "01 02"), split.map { it.copyOfRange(3, 5).toHexString(true).trim() })
        // An empty payload produces no frames at all.
        assertTrue(PackData(BleHelper.WRITE_ALL_FLAG, byteArrayOf(), isSplit = true).sendDataList.isEmpty())
    }
}
