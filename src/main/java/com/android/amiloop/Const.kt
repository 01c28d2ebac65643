/*
 * Holds app-wide settings: a private preferences file, the chosen language stored there, an update
 * address and one shared HTTP client.
 */
package com.android.amiloop

import android.content.Context
import android.content.SharedPreferences
import com.squareup.okhttp.OkHttpClient
import java.util.Locale

object Const{

    // Name of the SharedPreferences file
    const val MY_PREFERENCES = "my_preferences"
    /**
     * Lazy, so MyApplication.instance is read only on first use.
     */
    val sp : SharedPreferences by lazy {
        MyApplication.instance.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE)
    }

    const val LANGUAGE_CODE = "language_code"

    const val ZH = "zh"
    const val EN = "en"

    /**
     * Falls back to the device language until a code is saved; apply writes in the background.
     */
    var languageCode: String
        get() = sp.getString(LANGUAGE_CODE,Locale.getDefault().language)?:Locale.getDefault().language
        set(code) = sp.edit().putString(LANGUAGE_CODE, code).apply()

    const val CHECK_UPDATE = "https://downloads.example/images/update.json"

    val okhttp by lazy { OkHttpClient() }


}
