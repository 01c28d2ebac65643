/*
 * Robolectric tests for importing tag dumps through GameActivity, either one raw dump or a zip of
 * several, from a shared or viewed content URI. Each test writes bytes to the external cache and
 * turns them into a FileProvider URI. It then launches the activity with a SEND or VIEW intent and
 * takes the toast shown as the import's result. Successful imports are checked in the Room row
 * keyed by the dump's id and in the copy left in external files. The zip tests also cover entry
 * names in GBK versus UTF-8, and an entry whose name climbs out of the target folder.
 */
package com.android.amiloop

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.android.amiloop.activity.GameActivity
import com.android.amiloop.db.AppDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * The Robolectric application, used by the helpers below for the cache and files folders, the
     * database and strings.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A 540-byte dump whose bytes 84 to 91 hold id. */
    private fun dump(id: Long) = ByteArray(540) { 5 }.also { ByteBuffer.wrap(it).putLong(84, id) }

    private fun share(name: String, bytes: ByteArray): Uri {
        // The roots are cleared first so FileProvider rebuilds them from this test's external
        // cache rather than an earlier test's folders. The URI carries the app's provider
        // authority, so the activity reads it as it would any shared file.
        forgetFileProviderRoots()
        val file = File(app.externalCacheDir, name)
        file.writeBytes(bytes)
        return FileProvider.getUriForFile(app, "com.android.amiloop.fileprovider", file)
    }

    /**
     * Returns the first toast after launch as the import's outcome. Toasts are reset so a toast
     * from an earlier launch is not taken. The loop waits because the import finishes off the main
     * thread, and idleUntil fails after ten seconds if no toast appears.
     */
    private fun import(intent: Intent): String? {
        ShadowToast.reset()
        Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        idleUntil { lastToast() != null }
        return lastToast()
    }

    /**
     * Room refuses the main thread, so the lookup runs through offMain; the [0] throws when no row
     * has that id, which turns a missing import into a test failure.
     */
    private fun row(id: String) = offMain { AppDatabase.getDB(app).dao().getAmiById(id)[0] }

    @Test
    fun aSharedDumpIsStoredInItsRow() {
        val bytes = dump(0x0000000100000002)
        val intent = Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, share("fox.bin", bytes))
        assertEquals(string(R.string.import_success), import(intent))
        // The row id is the eight id bytes as sixteen hex digits: 0x0000000100000002 gives
        // 0000000100000002. The icon path below is built from its two halves, 00000001 and
        // 00000002.
        val fox = row("0000000100000002")
        assertArrayEquals(bytes, fox.data)
        assertEquals("/icon_00000001-00000002.png", fox.image)
        assertEquals(true, fox.scaned)
        // Besides the row, the dump is kept as a file under its shared name in external files.
        assertTrue(File(app.getExternalFilesDir(null), "fox.bin").exists())
    }

    @Test
    fun aViewedDumpWithAnUnknownIdOrTooShortFails() {
        // VIEW carries the URI as data with a text/plain type. An id of 0x7777 is one the app does
        // not know, so the import fails.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(share("x.bin", dump(0x7777)), "text/plain")
        assertEquals(string(R.string.import_failed), import(intent))
        // Forty zero bytes, far fewer than the 540 of a dump, fail as well.
        val short = Intent(Intent.ACTION_VIEW).setDataAndType(share("short.bin", ByteArray(40)), "text/plain")
        assertEquals(string(R.string.import_failed), import(short))
    }

    /**
     * Builds a zip in a temp file with each pair as one entry, the entry names encoded in charset.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>, charset: String = "GBK"): ByteArray {
        val file = File.createTempFile("dumps", ".zip")
        // GBK names carry no UTF-8 flag, as zips made on Chinese Windows
        ZipOutputStream(file.outputStream(), Charset.forName(charset)).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
        }
        return file.readBytes()
    }

    @Test
    fun aZipWithAGbkNameImportsEveryDump() {
        // A non-dump entry sits between the two dumps, and the import is still expected to
        // succeed.
        val bytes = zip("狐狸.bin" to dump(0x0000000100000002), "readme.txt" to "dumps".toByteArray(),
            "owl.bin" to dump(0x0000000100000003))
        val intent = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, share("tags.zip", bytes))
        // EncodeUtil detects the name charset from the zip file itself, read back by path from the
        // cache where share wrote it.
        assertEquals("GBK", EncodeUtil.getEncode(File(app.externalCacheDir, "tags.zip").path, true))
        assertEquals(string(R.string.import_success), import(intent))
        // The Chinese file name comes out intact only if the entry name was decoded as GBK.
        assertTrue(File(app.getExternalFilesDir(null), "狐狸.bin").exists())
        assertEquals(true, row("0000000100000002").scaned)
        assertEquals(true, row("0000000100000003").scaned)
    }

    @Test
    fun utf8NamesAreReadAsUtf8() {
        val file = File(app.externalCacheDir, "utf8.zip")
        file.writeBytes(zip("狐狸.bin" to dump(1), charset = "UTF-8"))
        // The same name written as UTF-8 is detected as UTF-8, the other outcome of the same
        // detection.
        assertEquals("UTF-8", EncodeUtil.getEncode(file.path, true))
    }

    @Test
    fun aZipEntryOutsideTheFolderFails() {
        // The entry ../evil.bin would be unpacked outside its folder, and the whole import is
        // reported as failed.
        val intent = Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, share("bad.zip", zip("../evil.bin" to dump(1))))
        assertEquals(string(R.string.import_failed), import(intent))
    }
}
