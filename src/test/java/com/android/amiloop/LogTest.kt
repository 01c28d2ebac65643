/*
 * Checks the day's log file that LogcatCollector writes in the external cache, then Logger's zip
 * and share helpers. The test waits for a first line naming this process's pid, then starts a
 * second collector. It then packs the cache folder into logs.zip and shares it. The share should
 * start a chooser around a SEND intent with a FileProvider URI and read permission, while a
 * missing zip starts nothing.
 */
package com.android.amiloop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogTest {
    @Test
    fun theDaysLogIsKeptZippedAndShared() {
        val app = RuntimeEnvironment.getApplication()
        // The file is named after today's date in yyyy-MM-dd form plus .txt, so both starts the
        // same day write into one file.
        val name = SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".txt"
        val log = File(app.externalCacheDir, name)
        idleUntil { log.exists() && log.readText().contains("logcat stand-in, pid ${android.os.Process.myPid()}") }
        LogcatCollector().start() // a second start the same day appends; the stream stays open
        // Two matching lines show the second start appended rather than truncating the file.
        idleUntil { log.readLines().count { it.contains("logcat stand-in") } == 2 }

        val zip = File(app.externalCacheDir, "logs.zip")
        // The zip is written into the same folder it packs; the test only asks that the day's log
        // be among its entries.
        Logger.zipFolder(app.externalCacheDir!!.path, zip.path)
        assertTrue(ZipFile(zip).use { file -> file.getEntry(name) != null })

        forgetFileProviderRoots()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        Logger.shareZipFile(zip.path, activity)
        // shareZipFile wraps its SEND intent in a chooser, so the SEND is read from the chooser's
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.android.amiloop.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // For a path with no file behind it, no activity is started at all.
        Logger.shareZipFile(File(app.externalCacheDir, "missing.zip").path, activity)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
