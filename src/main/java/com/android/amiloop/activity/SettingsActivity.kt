/*
 * Settings screen for a Bluetooth LE device. It reads the firmware version over BLE, sends mode
 * and reset commands, uploads firmware from a user-picked ZIP through the Nordic DFU library,
 * switches the app language and asks a server whether a newer app build exists. BLE commands go
 * out through writeData as PackData packets, and checkAndConnectBle runs a block once a connection
 * exists. The firmware path runs requestFilePermission, then selectFile, then handleSelectedFile,
 * which starts DfuService and registers dfuProgressListener; onDestroy unregisters it. The
 * firmware, note, mode and reset rows are made visible only inside the version reply handler.
 */
package com.android.amiloop.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import com.android.amiloop.BleHelper
import com.android.amiloop.Const
import com.android.amiloop.Logger
import com.android.amiloop.PackData
import com.android.amiloop.R
import com.android.amiloop.databinding.ActivitySettingsBinding
import com.android.amiloop.service.DfuService
import com.squareup.okhttp.Request
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import org.json.JSONObject

class SettingsActivity : BaseBleActivity() {
    lateinit var mBinding: ActivitySettingsBinding

    /**
     * A grant goes straight on to the file picker and a denial ends the flow with a toast, so the
     * picker opens only once the permission is held.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                selectFile()
            } else {
                Toast.makeText(this, R.string.need_read_file_permission, Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * A cancelled picker gives a null Uri, which is logged and then ignored; only a chosen
     * document starts the BLE connect and DFU upload.
     */
    private val selectFileLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            Logger.i("selectFileLauncher:$uri")
            uri?.let { handleSelectedFile(it) }
        }

    /**
     * Callbacks for the upload started in handleSelectedFile. Progress reuses the loading text as
     * a percentage, so 42 shows as 42%, while abort, completion and error each call dismiss and
     * show one result toast.
     */
    val dfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            Logger.i("onDeviceConnecting:$deviceAddress")
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            loading(getString(R.string.start_send))
            Logger.i("onDfuProcessStarting:$deviceAddress")
        }

        override fun onDfuAborted(deviceAddress: String) {
            super.onDfuAborted(deviceAddress)
            dismiss()
            toast(getString(R.string.update_fail))
            Logger.i("onDfuAborted:$deviceAddress")
        }

        override fun onDfuCompleted(deviceAddress: String) {
            super.onDfuCompleted(deviceAddress)
            dismiss()
            toast(getString(R.string.update_success))
            Logger.i("onDfuCompleted:$deviceAddress")
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal)
            loading("$percent%")
            Logger.i("onProgressChanged:$percent")
        }

        // The error code and type are not shown to the user, so an error ends with the same
        // failure toast as an abort; only the address is logged.
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            super.onError(deviceAddress, error, errorType, message)
            dismiss()
            toast(getString(R.string.update_fail))
            Logger.i("onError:$deviceAddress")
        }
    }

    /**
     * Position in this array is the byte setMode sends and the index stored under selectIndex, and
     * modeDescList must stay in the same order. lazy defers getString until first use, after the
     * activity has its resources.
     */
    val modeTypeList: Array<String> by lazy {
        arrayOf(
            getString(R.string.random_mode),
            getString(R.string.seq_mode),
            getString(R.string.IO_mode)
        )
    }

    val modeDescList: Array<String> by lazy {
        arrayOf(
            getString(R.string.random_desc),
            getString(R.string.seq_desc),
            getString(R.string.IO_desc)
        )
    }

    /**
     * Index 0 pairs with Const.ZH and 1 with Const.EN, both here in onCreate and in
     * showLanguageSelectionDialog.
     */
    private val languages = arrayOf("中文", "English")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
        supportActionBar?.setTitle(R.string.action_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Any language other than these two codes gives -1, and the range check below then leaves
        // the row's value text as laid out.
        val language = Locale.getDefault().language
        val selectIndex = if (language == Const.ZH) {
            0
        } else if (language == Const.EN) {
            1
        } else {
            -1
        }
        if (selectIndex in languages.indices) {
            mBinding.layoutChangeLanguage.tvValue.text = languages[selectIndex]
        }
        mBinding.layoutChangeLanguage.root.setOnClickListener {
            showLanguageSelectionDialog()
        }
        // The version name labels the row, so 2.1 shows as v2.1, while checkUpdate compares
        // versionCode instead.
        val version = packageManager.getPackageInfo(packageName, 0)
        mBinding.layoutCheckUpdate.tvValue.text = "v${version.versionName}"
        mBinding.layoutCheckUpdate.root.setOnClickListener {
            checkUpdate()
        }
        mBinding.layoutResetSetting.root.setOnClickListener {
            resetSetting()
        }
        mBinding.layoutSetMode.root.setOnClickListener {
            showSetModeDialog()
        }
        mBinding.layoutFirmware.root.setOnClickListener {
            requestFilePermission()
        }
        mBinding.layoutFirmwareNote.root.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://docs.example/firmware/note")
            startActivity(intent)
        }
        mBinding.layoutQa.root.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://docs.example/help/qa")
            startActivity(intent)
        }
        // Runs on every create and connects first if needed, so the firmware rows can appear once
        // the device answers.
        checkBleVersion()
    }

    /**
     * The permission is requested only when it is not already granted; otherwise the picker opens
     * directly.
     */
    private fun requestFilePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )
        } else {
            selectFile()
        }
    }

    // 选择ZIP文件
    private fun selectFile() {
        selectFileLauncher.launch(arrayOf("application/zip"))
    }

    private fun handleSelectedFile(uri: Uri) {
        // DFU starts only after checkAndConnectBle has a connection, and if
        // BleHelper.connectedDevice is still null nothing starts and no listener is registered.
        // The bond is kept, the buttonless secure DFU service is allowed, and there is a 300 ms
        // delay before each data object is prepared.
        checkAndConnectBle {
            BleHelper.connectedDevice?.let { device ->
                DfuServiceInitiator(device.mac)
                    .setDeviceName(device.name)
                    .setDisableNotification(true)
                    .setForeground(false)
                    .setKeepBond(true)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                    .setPrepareDataObjectDelay(300L)
                    .setZip(uri)
                    .start(this, DfuService::class.java)
                // The listener is registered right after start so this screen receives the
                // upload's progress and result callbacks.
                DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener)
            }
        }
    }

    private fun checkBleVersion() {
        if (BleHelper.isConnected()) {
            val packData = PackData(BleHelper.GET_VERSION, byteArrayOf(), false, false, true)
            // The handler acts only on replies containing AmiLoop_FW_V. For AmiLoop_FW_V1.2.3 the
            // regex extracts V1.2.3 for the firmware row, and any other reply is only logged.
            packData.onReceiverData = {
                if (it.contains("AmiLoop_FW_V")) {
                    val regex = Regex("V\\d+\\.\\d+\\.\\d+")
                    val matchResult = regex.find(it)
                    val matchedText = matchResult?.value // 获取到匹配的文本
                    mBinding.layoutFirmware.tvValue.text = matchedText
                    mBinding.layoutFirmware.root.visibility = View.VISIBLE
                    mBinding.layoutFirmwareNote.root.visibility = View.VISIBLE
                    // A reply containing V1.0.0 keeps the mode and reset rows hidden, so those
                    // commands are offered only for other firmware.
                    if (!it.contains("V1.0.0")) {
                        mBinding.layoutSetMode.root.visibility = View.VISIBLE
                        mBinding.layoutResetSetting.root.visibility = View.VISIBLE
                    }
                }
                Logger.i("version:$it")
                true
            }
            writeData(packData)
        } else {
            // When there is no connection it connects first and then calls itself again, which
            // then takes the connected branch above.
            checkAndConnectBle {
                checkBleVersion()
            }
        }
    }

    private fun showSetModeDialog() {
        // The stored mode is read fresh on each open; it is -1 when never set, so no row starts
        // checked.
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // This local var is captured by the adapter rows, the choice callback and the confirm
        // button, so a row tap changes what confirm sends.
        var selectIndex = sharedPreferences.getInt("selectIndex", -1)
        val mode = AlertDialog.Builder(this).setTitle(R.string.set_mode)

        mode.setSingleChoiceItems(object :
            ArrayAdapter<String>(this, 0, modeTypeList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // convertView is reused when given. The 0 resource id passed to ArrayAdapter is
                // not inflated here, because this getView builds each row from custom_item_layout.
                val view = convertView ?: layoutInflater.inflate(R.layout.custom_item_layout, parent, false)

                val radioButton = view.findViewById<RadioButton>(R.id.radio_button)
                val titleTextView = view.findViewById<TextView>(R.id.title_text_view)
                val descriptionTextView = view.findViewById<TextView>(R.id.description_text_view)

                // 设置单选按钮的选中状态
                radioButton.isChecked = position == selectIndex

                // The row's own click sets selectIndex and redraws the list, so the tapped row is
                // the only one whose radio button is checked.
                view.setOnClickListener {
                    selectIndex = position
                    notifyDataSetChanged() // 通知数据集改变，更新UI
                }

                // 设置标题和描述文本
                titleTextView.text = modeTypeList[position]
                descriptionTextView.text = modeDescList[position]

                return view
            }
        },
            selectIndex, { _, which ->
                selectIndex = which
            })
        mode.setPositiveButton(
            R.string.confirm
        ) { dialog, which ->
            // With no row picked there is no mode to send.
            if (selectIndex in modeTypeList.indices) setMode(selectIndex)
            dialog.dismiss()
        }
        mode.setNegativeButton(
            R.string.cancel
        ) { dialog, which -> }
        val dialog = mode.create()
        dialog.show()
    }

    private fun setMode(index: Int) {
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("selectIndex", index)
        editor.apply()
        // The index goes out as one byte in modeTypeList order: 0 random, 1 sequential, 2 IO. The
        // preference is saved before the write, whatever the device replies.
        writeData(PackData(BleHelper.SET_MODE_FLAG, byteArrayOf(index.toByte())))
    }

    /**
     * The array itself is returned, not a copy, so a caller that changes an entry also changes
     * what the language dialog lists.
     */
    fun getLanguages(): Array<String> {
        return languages
    }

    private fun showLanguageSelectionDialog() {
        val language = Locale.getDefault().language
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.change_language)
        var selectIndex = -1
        if (language == Const.ZH) {
            selectIndex = 0
        } else if (language == Const.EN) {
            selectIndex = 1
        }
        // A tap only records the choice; the language changes on confirm, and cancel discards it.
        builder.setSingleChoiceItems(languages, selectIndex) { dialog, which ->
            selectIndex = which
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(
            R.string.confirm
        ) { dialog, which ->
            val languageCode = when (selectIndex) {
                0 -> Const.ZH
                1 -> Const.EN
                else -> ""
            }
            changeLanguage(languageCode)
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Sets the process default Locale and Const.languageCode, then starts GameActivity with
     * NEW_TASK and CLEAR_TASK, which removes the existing activities, this one included, so
     * screens are rebuilt under the new default.
     */
    private fun changeLanguage(languageCode: String) {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        Const.languageCode = languageCode
        val config = Configuration()
        config.setLocale(locale)
        createConfigurationContext(config)
        val intent = Intent(this, GameActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Sends Reset_Setting with an empty payload; the locally stored selectIndex preference is not
     * cleared here.
     */
    private fun resetSetting() {
        writeData(PackData(BleHelper.Reset_Setting, byteArrayOf()))
    }

    /**
     * The blocking execute runs on Dispatchers.IO, and each outcome hops back to Main before
     * touching the dialog or toasts, since UI calls must run on the main thread.
     */
    private fun checkUpdate() {
        loading("")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request =
                    Request.Builder().url(Const.CHECK_UPDATE).get().build()
                val response = Const.okhttp.newCall(request).execute()
                if (response.isSuccessful) {
                    // A missing version field reads as 0. The dialog appears only when the
                    // server's number exceeds the installed versionCode, so server 12 against
                    // installed 11 offers the update, and equal values show the latest-version
                    // toast.
                    val json = JSONObject(response.body().string())
                    val version = json.optInt("version", 0)
                    val download = json.optString("download")
                    val desc = json.optString("desc")
                    lifecycleScope.launch(Dispatchers.Main) {
                        dismiss()
                        val versionInfo = packageManager.getPackageInfo(packageName, 0)
                        val currentVersion = versionInfo.versionCode
                        if (version > currentVersion) {
                            showUpdateDialog(desc, download)
                        } else {
                            Toast.makeText(
                                this@SettingsActivity,
                                R.string.is_latest_version, Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    // The body is closed before throwing so the unsuccessful response is released
                    // before the catch below runs.
                    response.body().close()
                    throw IOException("HTTP ${response.code()}")
                }
            } catch (e: Exception) {
                // Any failure, an HTTP error, network or JSON parsing, closes the overlay with the
                // same network error toast.
                e.printStackTrace()
                lifecycleScope.launch(Dispatchers.Main) {
                    dismiss()
                    Toast.makeText(
                        this@SettingsActivity,
                        R.string.network_error, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * The download string from the server is opened as given with ACTION_VIEW; cancel only closes
     * the dialog.
     */
    fun showUpdateDialog(desc: String, download: String) {
        AlertDialog.Builder(this).setTitle(R.string.find_update).setMessage(desc)
            .setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }.setPositiveButton(R.string.download) { dialog, which ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(download)
                startActivity(intent)
                dialog.dismiss()
            }.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener)
    }

    /**
     * The up arrow enabled in onCreate just finishes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
