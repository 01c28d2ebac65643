package com.android.amiloop.activity

import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.amiloop.Const
import java.util.Locale

/**
 * Base of every screen: its resources follow the saved language, and it shows a loading message
 * (which Back closes) and short toasts.
 */
open class BaseActivity : AppCompatActivity() {
    private var loadingDialog: AlertDialog? = null

    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocale(Locale(Const.languageCode))
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    /**
     * Shows text in the loading dialog, or updates the text of the one already showing.
     */
    fun loading(text: String) {
        val dialog = loadingDialog
        if (dialog != null && dialog.isShowing) {
            dialog.setMessage(text)
        } else {
            loadingDialog = AlertDialog.Builder(this).setMessage(text).show()
        }
    }

    fun dismiss() {
        loadingDialog?.dismiss()
    }

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
