/*
 * Robolectric tests of SettingsActivity. They cover opening it from GameActivity's menu, switching
 * the app language, checking for updates against a local server and the adapter for option rows.
 * They also cover the Bluetooth commands and firmware upload the screen sends to a FakeDevice.
 * Device tests advertise the fake device before the screen opens, so the screen's scan finds and
 * connects it. They then read the frames it wrote from the GATT shadow and answer with framed
 * replies. Dialogs are reached through ShadowDialog's latest dialog, so each step needs its dialog
 * to be the last one shown.
 */
package com.android.amiloop

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.amiloop.activity.GameActivity
import com.android.amiloop.activity.SettingsActivity
import com.android.amiloop.adapter.CustomAdapter
import com.squareup.okhttp.mockwebserver.MockResponse
import com.squareup.okhttp.mockwebserver.SocketPolicy
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** Opened with nothing connected: it connects, then asks the firmware version. */
    private fun connected(device: FakeDevice): SettingsActivity {
        device.advertise()
        // accept comes after open because it answers the GATT connection the new screen just
        // started.
        return open().also { device.accept() }
    }

    /**
     * Always the newest dialog; the cast fails if that is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks a row of the dialog showing, then confirms. */
    private fun choose(position: Int) {
        // The item click marks the row, and the positive button then applies it; idle runs
        // whatever the confirm posted.
        dialog().listView.performItemClick(null, position, 0)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun firstRow(game: GameActivity): List<String> {
        // The game list fills off the main thread, so this waits for all three rows before reading
        // the first.
        idleUntil { game.mBinding.recyclerView.childCount == 3 }
        return texts(game.mBinding.recyclerView.getChildAt(0))
    }

    @Test
    fun opensFromTheMenuAndSwitchesLanguage() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        game.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        // The screen is built from the intent that the settings menu item started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        assertEquals("Settings", settings.supportActionBar!!.title)
        assertEquals("v1.1.0", settings.mBinding.layoutCheckUpdate.tvValue.text)
        assertEquals("English", settings.mBinding.layoutChangeLanguage.tvValue.text)
        // No device is connected here, so the firmware row stays hidden.
        assertEquals(View.GONE, settings.mBinding.layoutFirmware.root.visibility)
        // Home finishes the screen, but its views stay usable for the steps below.
        settings.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(settings.isFinishing)

        settings.mBinding.layoutChangeLanguage.root.performClick()
        // Row 0 is Chinese. Choosing it starts GameActivity again, and the new screen shows the
        // first game's name and description in Chinese.
        choose(0)
        val relaunch = shadowOf(settings).nextStartedActivity
        assertEquals(GameActivity::class.java.name, relaunch.component!!.className)
        assertEquals(listOf("星际赛车", "星际赛车联赛的标签"), firstRow(Robolectric.buildActivity(GameActivity::class.java, relaunch).setup().get()))
        // A fresh settings screen shows the new language both as its value and in its label.
        val chinese = open()
        assertEquals("中文", chinese.mBinding.layoutChangeLanguage.tvValue.text)
        assertEquals(listOf("语言", "中文"), texts(chinese.mBinding.layoutChangeLanguage.root))

        chinese.mBinding.layoutChangeLanguage.root.performClick()
        // Row 1 switches back to English, and a relaunched list shows the English texts again.
        choose(1)
        val back = Robolectric.buildActivity(GameActivity::class.java, shadowOf(chinese).nextStartedActivity).setup().get()
        assertEquals(listOf("Star Racing", "Tags for the star racing league"), firstRow(back))
    }

    @Test
    fun versionRowChecksForUpdates() {
        // Four responses are served in order, one per click. Version 13 counts as newer and brings
        // the update dialog, 12 does not, and a 503 and a dropped connection both end in the
        // network error.
        updateServer(MockResponse().setBody("""{"version":13,"download":"https://dl.example/a.apk"}"""),
            MockResponse().setBody("""{"version":12}"""), MockResponse().setResponseCode(503),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val settings = open()
        settings.mBinding.layoutCheckUpdate.root.performClick()
        // The update dialog is recognised by its title, read from AppCompat's title view.
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog && dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == string(R.string.find_update) }
        settings.mBinding.layoutCheckUpdate.root.performClick()
        idleUntil { lastToast() == string(R.string.is_latest_version) }
        for (failure in 1..2) { // an HTTP error, then a dropped connection: the overlay closes
            // Toasts are reset so each failure's toast is waited for anew.
            ShadowToast.reset()
            settings.mBinding.layoutCheckUpdate.root.performClick()
            idleUntil { lastToast() == string(R.string.network_error) }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun customRowsShowTheirOption() {
        val app = RuntimeEnvironment.getApplication()
        // Row 1 of a two-item adapter; once its first text is dropped, both texts left show the
        // item b.
        val row = CustomAdapter(app, listOf("a", "b")).getView(1, null, FrameLayout(app))
        assertEquals(listOf("b", "b"), texts(row).drop(1))
    }

    @Test
    fun talksToTheDevice() {
        val device = FakeDevice()
        val settings = connected(device)
        // silent GET_VERSION once connected; the reply shows the firmware rows
        assertArrayEquals(hex("02 01 89 88 03"), device.written())
        device.replyPayload("AmiLoop_FW_V1.2.3".toByteArray())
        // The reply's text after AmiLoop_FW_ becomes the firmware value, and this version also
        // shows the mode row.
        assertEquals("V1.2.3", settings.mBinding.layoutFirmware.tvValue.text)
        assertEquals(View.VISIBLE, settings.mBinding.layoutSetMode.root.visibility)
        // GET_VERSION is silent, so its reply raises no toast.
        assertEquals(null, lastToast())

        settings.mBinding.layoutSetMode.root.performClick()
        val modes = dialog().listView.adapter
        // Three modes are offered; row 1 shows the sequence mode's name and description after its
        // first text.
        assertEquals(3, modes.count)
        assertEquals(listOf(string(R.string.seq_mode), string(R.string.seq_desc)), texts(modes.getView(1, null, dialog().listView)).drop(1))
        choose(1)
        // Choosing row 1 writes the mode command with payload 01, the same frame built in
        // ProtocolTest.
        assertArrayEquals(hex("02 02 8A 01 89 03"), device.written())
        // The ACK frame carries payload 00 and is followed by the write-succeeded toast.
        device.reply(FakeDevice.ACK)
        assertEquals(string(R.string.write_succeeded), lastToast())
        settings.mBinding.layoutSetMode.root.performClick()
        // Reopening the mode dialog shows the mode just set as checked.
        assertTrue(dialog().listView.adapter.getView(1, null, dialog().listView).findViewById<RadioButton>(R.id.radio_button).isChecked)
        dialog().dismiss()

        settings.mBinding.layoutResetSetting.root.performClick()
        // Reset writes the one-byte command 8F, and 01 xor 8F is 8E.
        assertArrayEquals(hex("02 01 8F 8E 03"), device.written())

        settings.mBinding.layoutFirmwareNote.root.performClick()
        // The note and help rows open their pages as view intents with these addresses.
        assertEquals("https://docs.example/firmware/note", shadowOf(settings).nextStartedActivity.dataString)
        settings.mBinding.layoutQa.root.performClick()
        assertEquals("https://docs.example/help/qa", shadowOf(settings).nextStartedActivity.dataString)

        // a second screen, already connected: V1.0.0 has no mode or reset
        val old = open()
        // The reply reaches the new screen over the connection already open; the firmware row
        // stays visible.
        device.replyPayload("AmiLoop_FW_V1.0.0".toByteArray())
        assertEquals(View.VISIBLE, old.mBinding.layoutFirmware.root.visibility)
        assertEquals(View.GONE, old.mBinding.layoutSetMode.root.visibility)
        assertEquals(View.GONE, old.mBinding.layoutResetSetting.root.visibility)
    }

    @Test
    fun firmwareUploadRunsDfuOnTheDevice() {
        val device = FakeDevice()
        val settings = connected(device)
        // Storage permission is granted first so the firmware click goes straight to the document
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        settings.mBinding.layoutFirmware.root.performClick()
        idle()
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val zip = Uri.parse("content://docs/fw.zip")
        // Returning a zip from the picker starts DfuService aimed at the connected device's MAC
        // and that URI.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(zip))
        val dfu = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("com.android.amiloop.service.DfuService", dfu.component!!.className)
        assertEquals(FakeDevice.MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals(zip, dfu.getParcelableExtra<Uri>(DfuBaseService.EXTRA_FILE_URI))

        // Progress and errors reach the screen as local broadcasts carrying the device address and
        // a value. Each broadcast is followed by idle so the screen handles it before the asserts.
        fun broadcast(action: String, data: Int) = LocalBroadcastManager.getInstance(settings).sendBroadcast(Intent(action)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, FakeDevice.MAC).putExtra(DfuBaseService.EXTRA_DATA, data)).also { idle() }
        broadcast(DfuBaseService.BROADCAST_PROGRESS, 42)
        // A progress of 42 appears as 42% in the loading dialog's message.
        assertEquals("42%", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().onBackPressed() // Back closes the loading dialog
        assertFalse(dialog().isShowing)
        // Completion still raises a toast after the dialog was closed, and the later error does
        // too.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED)
        assertEquals(string(R.string.update_success), lastToast())
        broadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_INVALID)
        assertEquals(string(R.string.update_fail), lastToast())
    }
}
