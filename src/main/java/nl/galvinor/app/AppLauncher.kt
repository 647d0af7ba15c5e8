/*
 * Opens the web app in a trusted web activity, tagging its start address with an app query
 * parameter. Ble.active is raised in onCreate and lowered in onDestroy, and each change is
 * followed by BleService.update so the service can re-check its state.
 */
package nl.galvinor.app

import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import com.google.androidbrowserhelper.trusted.LauncherActivity
import com.google.androidbrowserhelper.trusted.TwaLauncher

class AppLauncher : LauncherActivity() {
    private var launcher: TwaLauncher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ble.init(this)
        Ble.active++
        BleService.update(this)
    }

    // Drops any existing "app" query parameter and appends app=7
    override fun getLaunchingUrl(): Uri =
        super.getLaunchingUrl().let { uri ->
            val other = (uri.encodedQuery ?: "")
                .split('&')
                .filter { it != "" && it.substringBefore('=') != "app" }
                .toMutableList()
            // For the query a=1&app=3&b, the filter keeps a=1 and b, giving a=1&b&app=7. A bare
            // app with no equals sign is dropped too. An empty or missing query gives just app=7.
            other.add("app=7")
            uri.buildUpon().encodedQuery(other.joinToString("&")).build()
        }

    /**
     * The launcher is stored here because the lambda given to Bridge.wrap reads the field each
     * time it is called. Before this runs, the lambda sees null.
     */
    override fun createTwaLauncher(): TwaLauncher = super.createTwaLauncher().also { launcher = it }

    override fun getCustomTabsCallback(): CustomTabsCallback =
        Bridge.wrap(super.getCustomTabsCallback()) { launcher }

    override fun onDestroy() {
        super.onDestroy()
        Ble.active--
        BleService.update(this)
    }
}
