/*
 * Robolectric tests of the tag screen's write button with a FakeDevice. open stores data for two
 * of game 1's tags, starts the screen and waits until both rows show. write clicks the button
 * between advertise and accept on the device. Each test then answers with acknowledgements or a
 * bad reply and checks the last toast.
 */
package com.android.amiloop

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.android.amiloop.activity.AmiloopActivity
import com.android.amiloop.db.AppDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AmiloopActivityTest {
    private val fox = ByteArray(200) { it.toByte() }
    private val owl = ByteArray(100) { 7 }

    private fun open(): AmiloopActivity {
        val app = RuntimeEnvironment.getApplication()
        // The tag data is stored before the activity starts, so the screen's gameId query finds
        // both tags with data.
        offMain {
            val dao = AppDatabase.getDB(app).dao()
            dao.updateData("0000000100000002", fox, "/icon_00000001-00000002.png")
            dao.updateData("0000000100000003", owl, "/icon_00000001-00000003.png")
        }
        val intent = Intent(app, AmiloopActivity::class.java).putExtra("title", "Forest Tale").putExtra("gameId", 1)
        val activity = Robolectric.buildActivity(AmiloopActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The list is filled by a coroutine, so the test waits for both rows instead of asserting
        // right after setup.
        idleUntil { list.childCount == 2 }
        assertEquals("Forest Tale", activity.supportActionBar!!.title)
        assertEquals(listOf(listOf("Fox Ranger"), listOf("Owl Sage")), (0..1).map { texts(list.getChildAt(it)) })
        return activity
    }

    /** The button, with nothing connected: permissions, scan, connect, notify on, then the pack. */
    private fun write(activity: AmiloopActivity) = FakeDevice().apply {
        advertise()
        activity.mBinding.btnWrite.performClick()
        accept()
    }

    @Test
    fun writesTheGameTagsFrameByFrame() {
        val device = write(open())
        // 300 bytes: frames of 128, 128 and 44, each sent only after the last was acknowledged
        val expected = PackData(BleHelper.WRITE_ALL_FLAG, fox + owl, isSplit = true).sendDataList.map { it.send }
        assertEquals(3, expected.size)
        // The first frame has a five-byte header before its 128 data bytes, so only the first 133
        // bytes are compared here.
        assertArrayEquals(hex("02 83 87 00 00") + fox.copyOf(128), expected[0].copyOf(133))
        for (frame in expected) {
            assertArrayEquals(frame, device.written())
            device.reply(FakeDevice.ACK)
        }
        assertEquals(string(R.string.write_succeeded), lastToast())
    }

    @Test
    fun aBadReplyOrNoReplyFailsTheWrite() {
        val activity = open()
        val device = write(activity)
        // Any reply other than the acknowledgement must end the write with the failure toast.
        device.reply(hex("02 01 00 02 03"))
        assertEquals(string(R.string.write_failed), lastToast())

        // The first frame of the second write is acknowledged, but nothing answers the next one.
        // After 5100 ms of idle time the write must again be reported as failed.
        activity.mBinding.btnWrite.performClick()
        device.reply(FakeDevice.ACK)
        idleFor(5100)
        assertEquals(string(R.string.write_failed), lastToast())
    }
}
