/*
 * Background thread that copies this process's logcat output into a text file for each day in the
 * app's external cache folder. run blocks reading lines until the stream ends. stopCollecting
 * destroys the logcat process and closes the reader, which ends that loop.
 */
package com.android.amiloop

import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat

class LogcatCollector : Thread() {
    private var logcatProcess: Process? = null
    private var bufferedReader: BufferedReader? = null
    private val pid = android.os.Process.myPid()
    private var file: File? = null

    override fun run() {
        // Files are named by date and opened for append, so runs on the same day share one file.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis())
        val fileName = "${dateFormat}.txt"

        file = File(MyApplication.instance.externalCacheDir , fileName)

        logcatProcess = Runtime.getRuntime().exec("logcat --pid=$pid")
        bufferedReader = BufferedReader(InputStreamReader(logcatProcess?.inputStream))
        val fileWriter = FileWriter(file, true)

        var line: String?
        while (bufferedReader?.readLine().also { line = it } != null) {
            // 将日志内容写入指定格式的文件
            fileWriter.write("$line\n")
            // Flushed at once: the stream lasts as long as the process, which may be killed.
            fileWriter.flush()
        }
        fileWriter.close()
    }

    @Throws(IOException::class)
    fun stopCollecting() {
        logcatProcess?.destroy()
        bufferedReader?.close()
    }
}
