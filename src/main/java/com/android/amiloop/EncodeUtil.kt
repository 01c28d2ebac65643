package com.android.amiloop

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.zip.ZipInputStream

object EncodeUtil {
    /**
     * The charset to read path with: "UTF-8" when its text is valid UTF-8, else "GBK" (what
     * Chinese Windows writes). With isZip the text checked is the zip's entry names.
     */
    fun getEncode(path: String, isZip: Boolean): String {
        return try {
            if (isZip) {
                // A name that is not valid UTF-8 makes the reader throw IllegalArgumentException.
                ZipInputStream(FileInputStream(path), Charsets.UTF_8).use { while (it.nextEntry != null) continue }
            } else {
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(File(path).readBytes()))
            }
            "UTF-8"
        } catch (e: IllegalArgumentException) {
            "GBK"
        } catch (e: CharacterCodingException) {
            "GBK"
        }
    }
}
