/*
 * Stand-in for the browser and the page that it shows (the host), which a test or the example
 * drives. It is the browser's side of a Custom Tabs session: it tells the app when the page has
 * loaded, opens the postMessage channel only for the page's origin, keeps what the page received,
 * and lets the page post a message to the app.
 */
package host;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

public class Browser extends CustomTabsService {
    /** The last page opened. */
    public static Browser last;

    public final Uri url;
    public final List<String> received = new ArrayList<>();
    private CustomTabsSessionToken session;
    private boolean channel;

    public Browser(Uri url) {
        this.url = url;
        last = this;
    }

    /** The page has loaded. */
    public void loaded() {
        session.getCallback().onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
    }

    /** The page posts a message to the app; without a channel it goes nowhere. */
    public void post(String message) {
        if (channel) session.getCallback().onPostMessage(message, null);
    }

    /** The app has gone: the channel closes. */
    public void close() {
        channel = false;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken token) {
        session = token;
        return true;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) {
        if (!origin(origin).equals(origin(url))) return false;
        channel = true;
        // Reports the channel ready synchronously, inside the request. A browser reports it later,
        // from its own side.
        token.getCallback().onMessageChannelReady(null);
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) {
        if (!channel) return RESULT_FAILURE_MESSAGING_ERROR;
        received.add(message);
        return RESULT_SUCCESS;
    }

    private static String origin(Uri uri) {
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String name, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) {
        // Always false in this stub, so no relationship is ever validated, whereas a browser
        // checks Digital Asset Links here.
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
