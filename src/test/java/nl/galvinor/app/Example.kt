/*
 * Idling the main looper after the hello lets the app's answer reach the page before anything is
 * printed. received then also holds the state op that was sent when the channel opened.
 */
package nl.galvinor.app

import android.content.Intent
import android.net.Uri
import host.Browser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as the launcher icon does (or as a link does, with -Dlink=URL), lets the stand-in
 * page say hello, and prints what the browser opened and what the page received.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun start() {
        val link = System.getProperty("link")?.let(Uri::parse)
        // With no link property the intent has no data, so the launcher falls back to the
        // activity's default URL.
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, link)
        Robolectric.buildActivity(AppLauncher::class.java, intent).setup()
        val page = Browser.last
        page.post("""{"op":"hello","id":1}""")
        ShadowLooper.idleMainLooper()
        println("The browser opened ${page.url}")
        for (message in page.received) println("The page received $message")
    }
}
