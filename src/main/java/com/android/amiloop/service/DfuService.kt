/*
 * Configures the Nordic DFU firmware-update service so its notifications open GameActivity, with
 * debug mode always on.
 */
package com.android.amiloop.service

import android.app.Activity
import com.android.amiloop.activity.GameActivity
import no.nordicsemi.android.dfu.DfuBaseService

class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = GameActivity::class.java
    override fun isDebug(): Boolean = true
}
