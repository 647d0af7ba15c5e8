/*
 * Checks BleService's lifetime. AppLauncher asks for it to start, its foreground notification
 * follows the state the page sets, and it stops itself once the launcher is gone or its task is
 * removed. Robolectric only records a startService call, so each test builds and creates the
 * service itself.
 */
package nl.galvinor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import host.Browser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = reset()

    private fun text(notification: Notification) =
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun runsWhileTheAppIsOpenAndFollowsTheState() {
        val launcher = Robolectric.buildActivity(AppLauncher::class.java).setup()
        assertEquals(BleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(BleService::class.java).create().get()
        // A fresh service shows the ready text before any link exists.
        assertEquals(app.getString(R.string.bluetooth_ready), text(shadowOf(service).lastForegroundNotification))

        Browser.last.post("""{"op":"keep","keep":true}""")
        ShadowLooper.idleMainLooper()
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications.single()
        // Once keep is set to true, the one active notification shows the waiting text.
        assertEquals(app.getString(R.string.bluetooth_waiting), text(shown.notification))

        launcher.destroy()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopsWhenTheAppClosedBeforeItCameUp() {
        // The launcher is destroyed before the service is created, so the service stops itself as
        // soon as it comes up.
        Robolectric.buildActivity(AppLauncher::class.java).setup().destroy()
        val service = Robolectric.buildService(BleService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun swipingTheAppAwayClosesEveryLink() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        Robolectric.buildActivity(AppLauncher::class.java).setup()
        val service = Robolectric.buildService(BleService::class.java).create().get()
        val page = Browser.last
        page.post("""{"op":"connect","id":3,"device":"00:11:22:33:44:55"}""")
        ShadowLooper.idleMainLooper()

        // The connect to a device that was never sighted is still waiting. Removing the task fails
        // it with gestopt and stops the service.
        service.onTaskRemoved(null)
        ShadowLooper.idleMainLooper()
        assertEquals("gestopt", JSONObject(page.received.last()).getString("error"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
