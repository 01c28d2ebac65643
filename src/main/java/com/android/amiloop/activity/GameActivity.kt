/*
 * Lists the games that have data in the local database, filters them by a search key and opens a
 * detail screen when one is clicked. It also accepts shared or opened files. parseFilePath copies
 * the content into the external files directory. Depending on the MIME type, it then stores one
 * dump through insertDb or unpacks an archive through unzipFile, which calls insertDb for each
 * file. Database and file work runs on the IO dispatcher in lifecycleScope. Adapter updates,
 * toasts and closing the loading dialog happen on the main thread, and a remote version check can
 * offer a download at startup.
 */
package com.android.amiloop.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import com.android.amiloop.Const
import com.android.amiloop.EncodeUtil
import com.android.amiloop.Logger
import com.android.amiloop.R
import com.android.amiloop.adapter.GameAdapter
import com.android.amiloop.databinding.ActivityHomeBinding
import com.android.amiloop.db.Amiloop
import com.android.amiloop.db.AppDatabase
import com.squareup.okhttp.Request
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GameActivity : BaseActivity() {
    lateinit var mBinding: ActivityHomeBinding
    /**
     * Created on first access, which is when onCreate attaches it to the recycler view.
     */
    val mAdapter by lazy { GameAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_home)

        // Any import started here ends with refreshData, so the list reloads after the new data is
        // stored.
        parseFilePath(intent)

        mBinding.recyclerView.adapter = mAdapter
        // The clicked item's showName and id are passed on to AmiloopActivity, and both are null
        // when getItem returns no item for the position.
        mAdapter.setOnItemClickListener { adapter, view, i ->
            val intent = Intent(this, AmiloopActivity::class.java)
            val item = mAdapter.getItem(i)

            intent.putExtra("title", item?.showName)
            intent.putExtra("gameId", item?.id)
            startActivity(intent)
        }

        // An empty key skips filtering, so every game with data is shown.
        refreshData("")

        checkUpdate()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_search -> {
                // A listener is attached each time the search item is selected. Every keystroke
                // and every submit re-queries the database with the current text, and returning
                // false leaves the view's default handling in place.
                val searchView = item.actionView as SearchView
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        refreshData(query)
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        refreshData(newText)
                        return false
                    }
                })
                // Expands the search view so the field opens ready for typing.
                searchView.isIconified = false
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun checkUpdate() {
        // execute() blocks, so the request runs on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(Const.CHECK_UPDATE)
                    .get()
                    .build()
                val response = Const.okhttp.newCall(request).execute()
                if (response.isSuccessful) {
                    val jsonObject = JSONObject(response.body().string())
                    // A missing version reads as 0, which never exceeds the installed versionCode,
                    // so no dialog appears. For example, a remote version of 12 against a local 11
                    // shows the dialog.
                    val remoteVersion = jsonObject.optInt("version", 0)
                    val downloadUrl = jsonObject.optString("download")
                    val desc = jsonObject.optString("desc")
                    val localVersion =
                        packageManager.getPackageInfo(packageName, 0).versionCode

                    if (remoteVersion > localVersion) {
                        // The dialog must be built on the main thread.
                        lifecycleScope.launch(Dispatchers.Main) {
                            showUpdateDialog(desc, downloadUrl)
                        }
                    }
                } else {
                    response.body().close()
                }


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun showUpdateDialog(desc: String, downloadUrl: String) {
        AlertDialog.Builder(this).setTitle(R.string.find_update).setMessage(desc)
            .setNegativeButton(R.string.cancel, { dialog: DialogInterface, i: Int ->
                dialog.dismiss()
            })
            .setPositiveButton(R.string.download, { dialog: DialogInterface, i: Int ->
                val intent = Intent(Intent.ACTION_VIEW)
                // The link opens in whichever app handles ACTION_VIEW for that URI.
                intent.setData(Uri.parse(downloadUrl))
                startActivity(intent)
                dialog.dismiss()
            }).show()
    }

    // Looks up a string resource by name, falling back to "no_desc" when it does not exist.
    fun getLocalizedString(dynamicString: String): String {
        val resId = resources.getIdentifier(dynamicString, "string", packageName)
        if (resId != 0) {
            return resources.getString(resId)
        }
        return getLocalizedString("no_desc")
    }

    /**
     * Reads the games that have data and replaces each desc with the string resource named
     * desc_<id>. It then keeps the games whose name or ename contains the key, ignoring case, so
     * "mario" matches "Super Mario".
     */
    private fun refreshData(key: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val games = AppDatabase.getDB(this@GameActivity).dao().getHasDataGames()
            val localizedList = games.map { game ->
                val desc = getLocalizedString("desc_${game.id}")
                game.copy(desc = desc)
            }

            val searchList = if (localizedList.isNotEmpty() && key.length > 0) {
                localizedList.filter { it.name!!.contains(key, true) || it.ename!!.contains(key, true) }
            } else {
                localizedList
            }


            Logger.i("amiAll:${searchList.size}")

            // The adapter must be updated on the main thread.
            withContext(Dispatchers.Main) {
                mAdapter.submitList(searchList)
            }
        }
    }

    /**
     * A later share or open that reaches the running activity goes through the same import path.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        parseFilePath(intent)
    }

    private fun parseFilePath(intent: Intent?) {
        if (intent == null) {
            return
        }
        Logger.i("intent:${intent}")
        // ACTION_SEND carries the URI in EXTRA_STREAM and shows the loading dialog at once. Other
        // actions use intent.data, and each early exit calls dismiss to close any open dialog.
        val uri = if (intent.action == Intent.ACTION_SEND) {
            loading("导入中")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        } else {
            intent.data
        }
        Logger.i("uri:${uri}")
        if (uri == null) {
            dismiss()
            return
        }
        var zipFilePath = ""
        // Copy the shared content into the app's external files directory
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            // The copy target is the external files directory joined with the provider's
            // DISPLAY_NAME.
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val fileName = cursor.getString(nameIndex)
            val baseDirPath = this@GameActivity.getExternalFilesDir(null)?.absolutePath.toString()
            zipFilePath = baseDirPath + File.separator + fileName
            // If the display name resolves outside the base directory, for example through "..",
            // the path is cleared, so nothing is copied and the import stops.
            if (!isInsideDir(File(baseDirPath), File(zipFilePath))) {
                zipFilePath = ""
                return@use
            }
            contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(zipFilePath).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }
        // The path also stays empty when the query returns no cursor.
        if (TextUtils.isEmpty(zipFilePath)) {
            dismiss()
            return
        }
        Logger.i("zipFilePath:${zipFilePath}")
        Logger.i("type:${intent.type}")

        // Other MIME types leave the copied file in place without importing it, and close the
        // loading dialog.
        when (intent.type) {
            "text/plain", "application/octet-stream" -> {
                loading(getString(R.string.importing))
                lifecycleScope.launch(Dispatchers.IO) {
                    // insertDb's result chooses the toast, and refreshData runs afterwards so the
                    // new data shows.
                    importComplete(insertDb(zipFilePath))
                    refreshData("")
                }
            }

            "application/zip" -> {
                loading(getString(R.string.importing))
                lifecycleScope.launch(Dispatchers.IO) {
                    unzipFile(zipFilePath)
                    refreshData("")
                }
            }

            else -> dismiss()
        }
    }

    /**
     * Decodes entry names with the charset EncodeUtil reports for the archive, writes each entry
     * under the external files directory and calls insertDb for each regular file. The results of
     * individual insertDb calls are ignored, and success is reported when the whole archive reads
     * without an IOException.
     */
    private fun unzipFile(zipFilePath: String) {
        val unzipDirPath =
            this@GameActivity.getExternalFilesDir(null)?.absolutePath ?: return
        Logger.i("unzipDirPath:${unzipDirPath}")
        val unzipDir = File(unzipDirPath)
        if (!unzipDir.exists()) {
            unzipDir.mkdirs()
        }
        try {
            val fileEncode = EncodeUtil.getEncode(zipFilePath, true)
            Logger.i("fileEncode:${fileEncode}")
            ZipInputStream(BufferedInputStream(FileInputStream(zipFilePath)), Charset.forName(fileEncode)).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    val filePath = unzipDirPath + File.separator + entry.name
                    // An entry that resolves outside the directory aborts the whole extraction as
                    // a failure, and files already written stay in place.
                    if (!isInsideDir(unzipDir, File(filePath))) {
                        throw IOException("Zip entry outside target directory: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        val dirEntry = File(filePath)
                        dirEntry.mkdirs()
                    } else {
                        BufferedOutputStream(FileOutputStream(filePath)).use { outputStream ->
                            zipIn.copyTo(outputStream)
                        }
                        insertDb(filePath)
                    }
                    entry = zipIn.nextEntry
                }
            }
            importComplete(true)
        } catch (e: IOException) {
            e.printStackTrace()
            importComplete(false)
        }
    }


    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the check.
     * Appending the separator stops a sibling such as "/data/files2" from matching the base
     * "/data/files". The base directory itself counts as inside.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Can be called from IO threads, so the toast and the closing of the loading dialog are posted
     * to the UI thread.
     */
    fun importComplete(result: Boolean) {
        runOnUiThread {
            if (result) {
                Toast.makeText(this, getString(R.string.import_success), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_SHORT).show()
            }
            dismiss()
        }
    }


    /**
     * Reads the whole file and keys the update by the id at offset 84. It returns true only when
     * dao.updateData returns a positive count.
     */
    private fun insertDb(amiiboFile: String): Boolean {
        val amiiboFileByte = File(amiiboFile).readBytes()
        // A file too short to hold the id at offset 84 is no dump.
        if (amiiboFileByte.size < 92) {
            return false
        }
        val dao = AppDatabase.getDB(this@GameActivity).dao()
        // ByteBuffer.wrap uses big-endian order by default, so the byte at offset 84 is the most
        // significant byte.
        val byteBuffer = ByteBuffer.wrap(amiiboFileByte)
        // The amiibo id is the 8-byte value at offset 84 of the dump
        val id = byteBuffer.getLong(84)
        // Formats the id as 16 uppercase hex digits with zero padding. For example, bytes 00 00 00
        // 01 00 00 00 02 give "0000000100000002".
        val amiiboId = "%016X".format(id)
        // The image URL is derived from the numeric id, not from the hex string.
        val imageUrl = Amiloop.getImageUrl(id)

        Logger.i("amiiboId:${amiiboId}")
        Logger.i("imageUrl:${imageUrl}")
        val updateData = dao.updateData(amiiboId, amiiboFileByte, imageUrl)
        Logger.i("updateData:${updateData}")
        return updateData > 0
    }
}
