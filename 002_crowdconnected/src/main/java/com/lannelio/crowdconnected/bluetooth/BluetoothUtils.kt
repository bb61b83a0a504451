package com.lannelio.crowdconnected.bluetooth

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Reads the Bluetooth state from the system [BluetoothManager]'s adapter; a device with no adapter
 * has no Bluetooth support.
 */
object BluetoothUtils {

    fun isBluetoothSupported(context: Context): Boolean =
        context.getSystemService(BluetoothManager::class.java)?.adapter != null

    /**
     * A missing service or adapter counts as disabled, so a device without Bluetooth reports false
     * here too.
     */
    fun isBluetoothEnabled(context: Context): Boolean =
        context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
}
