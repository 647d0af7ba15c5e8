/*
 * Checks what AppLauncher opens and what the page gets over the channel. Each test resets shared
 * state and launches with a MAIN intent, carrying the given data or none. opened() takes the
 * intent the app started, and Browser.last is the page that was opened for it.
 */
package nl.galvinor.app

import android.content.Intent
import android.net.Uri
import host.Browser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = reset()

    private fun launch(data: String? = null) =
        Robolectric.buildActivity(AppLauncher::class.java, Intent(Intent.ACTION_MAIN, data?.let(Uri::parse))).setup()

    private fun opened() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun launcherIconOpensTheOriginWithApp7() {
        launch()
        assertEquals(Intent.ACTION_VIEW, opened().action)
        // Without data the launcher opens the default origin with app=7 added.
        assertEquals("https://app.example/?app=7", Browser.last.url.toString())
    }

    @Test
    fun linkDropsItsAppParameters() {
        launch("https://app.example/x?x=1&app=3&&app")
        // From x=1&app=3&&app, the app=3, the empty parameter and the bare app all go while x=1
        // stays, and then app=7 is appended.
        assertEquals("https://app.example/x?x=1&app=7", opened().dataString)
    }

    @Test
    fun pageGetsTheStateAndItsAnswers() {
        launch()
        val page = Browser.last
        page.post("""{"op":"ping","id":5}""")
        ShadowLooper.idleMainLooper()
        // The state op comes first, because it is sent when the channel opens, and the ping's
        // answer follows.
        assertEquals(listOf("""{"op":"state","allowed":false,"on":false}""", """{"re":5}"""), page.received)
    }

    @Test
    fun unknownOpsUnreadableTextAndIdZero() {
        launch()
        val page = Browser.last
        page.received.clear()
        page.post("""{"op":"fly","id":6}""")
        page.post("not json")
        page.post("""{"op":"ping"}""")
        ShadowLooper.idleMainLooper()
        // Of the three posts, only the unknown op fly is answered, with onbekend. Text that is not
        // JSON and a ping without an id get no answer.
        assertEquals(1, page.received.size)
        val answer = JSONObject(page.received[0])
        assertEquals(6, answer.getInt("re"))
        assertEquals("onbekend", answer.getString("error"))
    }

    @Test
    fun nothingIsSentWithoutAChannel() {
        // The browser opens no channel for a page of another origin, so the state is dropped.
        launch("https://other.example/")
        Ble.changed()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), Browser.last.received)
    }
}
