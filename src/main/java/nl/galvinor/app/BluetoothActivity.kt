/*
 * Takes the user through Bluetooth setup and then closes. ask requests whichever permissions from
 * Ble.needed() are missing. onRequestPermissionsResult moves on to enable once Ble.allowed(), and
 * otherwise may send the user to the app settings. enable asks to switch the adapter on when it is
 * off. Every path ends in done, which calls Ble.changed() and finishes.
 */
package nl.galvinor.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

class BluetoothActivity : Activity() {
    companion object {
        private const val AskPermission = 1
        private const val AskEnable = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ble.init(this)
        // This is skipped when the activity is recreated, so a request already shown is not issued
        // again.
        if (savedInstanceState == null) ask()
    }

    private fun ask() {
        val missing = Ble.needed().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toMutableList()
        if (missing.isEmpty()) { enable(); return }
        // The notification permission is only added alongside missing Bluetooth permissions. When
        // those are all granted, it is never requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) missing.add(Manifest.permission.POST_NOTIFICATIONS)
        requestPermissions(missing.toTypedArray(), AskPermission)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Ble.allowed()) { enable(); return }
        // No rationale for any permission means they were denied permanently: open the app settings
        if (Ble.needed().none { shouldShowRequestPermissionRationale(it) }) {
            Toast.makeText(this, R.string.bluetooth_settings, Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        }
        // Reached after any denial, with or without the settings screen.
        done()
    }

    private fun enable() {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        // There is nothing to ask when there is no adapter or it is already on.
        if (adapter == null || adapter.isEnabled) { done(); return }
        try {
            // Returning here leaves done to onActivityResult. If the request throws, the code
            // falls through to done at once.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), AskEnable)
            return
        } catch (_: Exception) {
        }
        done()
    }

    @Deprecated("startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored, so done runs whether the user switched Bluetooth on or
        // refused.
        done()
    }

    private fun done() {
        Ble.changed()
        finish()
    }
}
