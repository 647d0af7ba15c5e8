/*
 * Checks BluetoothActivity, which the page's allow op starts. It asks for the Bluetooth and
 * notification permissions, then asks for Bluetooth to be switched on, reports the outcome to the
 * page as a state op and finishes. Nothing is granted and the adapter is off unless a test sets
 * otherwise. Each activity is built from the intent the app really started.
 */
package nl.galvinor.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import host.Browser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    private lateinit var page: Browser

    @Before
    fun setUp() {
        reset()
        Robolectric.buildActivity(AppLauncher::class.java).setup()
        // Takes the browser's view intent off the queue, so the next started activity that allow
        // sees is the one the allow op causes.
        shadowOf(app).nextStartedActivity
        page = Browser.last
        page.received.clear()
    }

    /** The page asks; the activity that this starts. */
    private fun allow(saved: Bundle? = null): BluetoothActivity {
        page.post("""{"op":"allow"}""")
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BluetoothActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(BluetoothActivity::class.java, started).create(saved).get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun asksForPermissionsThenToSwitchOn() {
        val activity = allow()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(*bluetooth, Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*bluetooth)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(3) { PackageManager.PERMISSION_GRANTED })
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        // Result code 0 is RESULT_CANCELED, so the state says allowed but not on, and the activity
        // finishes.
        shadowOf(activity).receiveResult(enable.intent, 0, null)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("""{"op":"state","allowed":true,"on":false}"""), page.received)
    }

    @Test
    fun grantedAndOnFinishesAtOnce() {
        shadowOf(app).grantPermissions(*bluetooth)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val activity = allow()
        // With nothing left to ask, no permission request is made and the state is sent at once.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("""{"op":"state","allowed":true,"on":true}"""), page.received)
    }

    @Test
    fun deniedForGoodOpensTheSettings() {
        val activity = allow()
        activity.onRequestPermissionsResult(1, bluetooth, IntArray(2) { PackageManager.PERMISSION_DENIED })
        // With both Bluetooth permissions denied, a toast points to the settings and the app's
        // details screen is opened.
        assertEquals(app.getString(R.string.bluetooth_settings), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:nl.zoekendoor.app", settings.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedAsksNothingAgain() {
        // A non-null saved Bundle means the activity is being recreated, so it requests nothing
        // and does not finish.
        val activity = allow(Bundle())
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertFalse(activity.isFinishing)
    }
}
