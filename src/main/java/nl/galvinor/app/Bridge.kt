/*
 * Lets the app and the page exchange postMessage text, and passes every session event it overrides
 * on to the callback given to wrap. wrap returns Bridge itself, to be passed as the session's
 * callback. A finished navigation makes it ask the launcher's session for a channel to
 * BuildConfig.ORIGIN. Once the browser reports that channel ready, Ble is told and send starts
 * posting, and each message from the page goes to Ble.handle.
 */
package nl.galvinor.app

import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsSession
import com.google.androidbrowserhelper.trusted.TwaLauncher
import org.json.JSONObject

/**
 * De postMessage-lijn met de pagina in de TWA. As the session's callback it forwards each event
 * that it handles to the library's own callback, which does its checks through them.
 */
object Bridge : CustomTabsCallback() {
    private var inner: CustomTabsCallback? = null
    private var launcher: () -> TwaLauncher? = { null }
    private var session: CustomTabsSession? = null
    private var open = false

    fun wrap(callback: CustomTabsCallback, launcher: () -> TwaLauncher?): CustomTabsCallback {
        inner = callback
        this.launcher = launcher
        return this
    }

    /** Sends to the page; dropped while no channel is open. */
    fun send(message: JSONObject) {
        if (open) session?.postMessage(message.toString(), null)
    }

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        // Once the page has loaded, ask the session (which TwaLauncher keeps without a getter) for
        // the channel, once per session.
        if (navigationEvent == NAVIGATION_FINISHED) {
            // A null launcher, or one whose mSession is still null, gives null here, and the
            // channel request is skipped.
            val current = launcher()?.let { launcher ->
                TwaLauncher::class.java.getDeclaredField("mSession")
                    .apply { isAccessible = true }.get(launcher) as CustomTabsSession?
            }
            // The identity check asks only once per session. A repeated NAVIGATION_FINISHED on the
            // same session does nothing, while a new session sets open back to false until its own
            // channel is ready.
            if (current != null && current !== session) {
                session = current
                open = false
                current.requestPostMessageChannel(Uri.parse(BuildConfig.ORIGIN))
            }
        }
        inner?.onNavigationEvent(navigationEvent, extras)
    }

    override fun onMessageChannelReady(extras: Bundle?) {
        open = true
        Ble.changed()
        inner?.onMessageChannelReady(extras)
    }

    override fun onPostMessage(message: String, extras: Bundle?) {
        Ble.handle(message)
        inner?.onPostMessage(message, extras)
    }

    override fun extraCallback(callbackName: String, args: Bundle?) {
        inner?.extraCallback(callbackName, args)
    }
}
