/*
 * Sets up the whole app: before onCreate, attachBaseContext applies the language saved in
 * SharedPreferences, and onCreate then sets the static instance, starts LogcatCollector,
 * initializes BleManager and registers activity lifecycle callbacks. Those callbacks count started
 * activities to tell foreground from background. When the app goes to the background, they store
 * the MAC of the first connected BLE device and shut down BleManager, and the first activity start
 * after that reconnects to the stored MAC. countActivity, isBackground and connectBLEMac are
 * shared between those two callbacks, and the callbacks run on the main thread.
 */
package com.android.amiloop

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import android.bluetooth.BluetoothGatt
import java.io.File
import java.util.Locale

class MyApplication : Application() {
    /**
     * Counts activities that have started but not yet stopped, so a value of 0 means no activity
     * is visible.
     */
    private var countActivity = 0
    /**
     * It starts as false, so the app's first activity start is not taken as a return from the
     * background and does not reconnect.
     */
    private var isBackground = false
    /**
     * Empty means there is no device to reconnect; it is set when the app goes to the background
     * and read when the app comes back.
     */
    var connectBLEMac: String = ""
    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this line runs throws
        // UninitializedPropertyAccessException.
        instance = this
        LogcatCollector().start()

        BleManager.getInstance().init(this)
        // The path is only logged; the database is not opened here.
        val db: File = getDatabasePath("amiloop.db")
        // Register the lifecycle callback for Activities
        registerActivityLifecycleCallbacks(MyActivityLifecycleCallbacks())
        Log.i("zz", "databasePath:" + db)
    }

    override fun attachBaseContext(base: Context) {
        // attachBaseContext runs before onCreate, so resources loaded afterwards use the saved
        // language.
        val context = updateBaseContextLocale(base)
        super.attachBaseContext(context)
    }

    private fun updateBaseContextLocale(context: Context): Context {
        // 从 SharedPreferences 获取保存的语言
        val languageCode = getSavedLanguageCode(context)
        // Only a language code is stored, so no region is set; a missing preference falls back to
        // Const.EN.
        val locale = Locale(languageCode)
        // setDefault changes the JVM-wide default locale, which also affects string formatting
        // outside resources.
        Locale.setDefault(locale)

        // From API 24, a new configuration context is created; on older versions, the existing
        // resources are changed in place and the same context is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResourcesLocale(context, locale)
        } else {
            // 针对 7.0 之前的版本更新配置
            updateResourcesLocaleLegacy(context, locale)
        }
    }

    private fun getSavedLanguageCode(context: Context): String {
        val preferences = context.getSharedPreferences(Const.MY_PREFERENCES, MODE_PRIVATE)
        // getString is typed nullable, so the elvis operator keeps the return value non-null.
        return preferences.getString(Const.LANGUAGE_CODE, Const.EN) ?: Const.EN
    }

    private fun updateResourcesLocale(context: Context, locale: Locale): Context {
        // The configuration is copied so the context's own configuration object is not changed.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLocaleLegacy(context: Context, locale: Locale): Context {
        val resources: Resources = context.resources
        val configuration: Configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return context
    }

    private inner class MyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            // 当一个 Activity 启动时计数
            countActivity++

            if (countActivity == 1 && isBackground) {
                Log.e("MyApplication", "onActivityStarted: 应用进入前台")
                isBackground = false
                if (connectBLEMac.isNotEmpty()) {
                    // It reconnects by MAC string, because the BleDevice objects were dropped when
                    // BleManager was destroyed on going to the background.
                    BleManager.getInstance()
                        .connect(connectBLEMac, object : BleGattCallback() {
                            override fun onStartConnect() {
                            }

                            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                            }

                            override fun onConnectSuccess(
                                bleDevice: BleDevice,
                                gatt: BluetoothGatt,
                                status: Int
                            ) {
                                // As in MainActivity, only a successful reconnect updates
                                // BleHelper; failures are ignored silently.
                                BleHelper.setConnectBle(bleDevice)
                            }

                            override fun onDisConnected(
                                isActiveDisConnected: Boolean,
                                device: BleDevice,
                                gatt: BluetoothGatt,
                                status: Int
                            ) {
                            }
                        })
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // 当一个 Activity 停止时计数
            countActivity--
            if (countActivity <= 0 && !isBackground) {
                Log.e("MyApplication", "onActivityStarted: 应用进入后台")
                // Cleared first, so a device that is no longer connected is not retried.
                connectBLEMac = ""
                if (BleManager.getInstance().allConnectedDevice.size > 0) {
                    // Only the first connected device's MAC is kept; any others are dropped.
                    connectBLEMac = BleManager.getInstance().allConnectedDevice[0].mac
                    BleManager.getInstance().disconnectAllDevice()
                    // destroy runs after every device has been disconnected, so BLE state is torn
                    // down only once no link remains.
                    BleManager.getInstance().destroy()
                }
                // App is in the background
                isBackground = true
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    companion object {
        const val TAG: String = "amiloop"

        lateinit var instance: MyApplication
    }
}
