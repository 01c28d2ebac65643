/*
 * Writes log lines to logcat under the app tag, packs a directory tree into a ZIP file, and offers
 * that file through the system share sheet. zipFolder opens the archive stream and passes it to
 * addFolderToZip, which walks the tree recursively and writes each regular file as an entry named
 * by its path relative to the root. shareZipFile only checks that the archive exists, so zipFolder
 * must have finished writing that path first.
 */
package com.android.amiloop

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Logger {
    fun i(content: String) {
        Log.i(MyApplication.TAG, content)
    }

    fun zipFolder(folderPath: String, zipFilePath: String) {
        val folderToZip = File(folderPath)
        val zipFile = File(zipFilePath)
        val fos = FileOutputStream(zipFile)
        val zos = ZipOutputStream(fos)
        // The empty prefix makes entry names relative to folderPath, so the root folder itself
        // never appears as an entry.
        addFolderToZip("", folderToZip, zos)
        // Closing the ZIP stream writes the archive's central directory and also closes fos.
        zos.close()
    }

    fun addFolderToZip(path: String, folder: File, zos: ZipOutputStream) {
        // listFiles gives null when folder is not a readable directory, and then nothing is added;
        // empty subdirectories also add nothing, since only files become entries.
        val files = folder.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                // Example: root/sub/b.txt is written as the entry "sub/b.txt".
                addFolderToZip(path + file.name + "/", file, zos)
            } else {
                val fis = FileInputStream(file)
                val zipEntry = ZipEntry(path + file.name)
                zos.putNextEntry(zipEntry)
                val buffer = ByteArray(1024)
                var len: Int
                // read returns -1 at end of file, which ends the copy; each pass moves at most
                // 1024 bytes.
                while (fis.read(buffer).also { len = it } > 0) {
                    zos.write(buffer, 0, len)
                }
                fis.close()
            }
        }
    }

    fun shareZipFile(zipFilePath: String, context: Context) {
        val zipFile = File(zipFilePath)
        // When the archive does not exist, nothing is shared and nothing is reported.
        if (zipFile.exists()) {
            // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
            // is configured for the file's location.
            val zipUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                zipFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "application/zip"
            shareIntent.putExtra(Intent.EXTRA_STREAM, zipUri)
            // Lets the app chosen in the share sheet read the content URI without holding storage
            // permissions.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(shareIntent, "Share ZIP file"))
        }
    }
}
