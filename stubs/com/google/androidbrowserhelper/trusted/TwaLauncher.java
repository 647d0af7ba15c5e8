/*
 * Stand-in for android-browser-helper's TwaLauncher, which no registry here serves. Launching
 * opens the URL with an ACTION_VIEW intent and connects a Custom Tabs session (the real
 * androidx.browser one) to the stand-in browser, host.Browser, in place of a bound browser service.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import host.Browser;

import java.lang.reflect.Method;

public class TwaLauncher {
    private final Context mContext;
    private Browser mBrowser;
    // Kept here with no getter, as the real library does.
    private CustomTabsSession mSession;

    public TwaLauncher(Context context) {
        mContext = context;
    }

    public void launch(Uri url, CustomTabsCallback callback) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, url));
        mBrowser = new Browser(url);
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mSession = client.newSession(callback);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // What CustomTabsClient.bindCustomTabsService does before binding to a real browser.
            Method context = CustomTabsServiceConnection.class
                    .getDeclaredMethod("setApplicationContext", Context.class);
            context.setAccessible(true);
            context.invoke(connection, mContext.getApplicationContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Calls the connection directly with this page's binder, so the session exists before
        // launch returns. The library instead binds to the browser's service, which connects
        // asynchronously.
        connection.onServiceConnected(new ComponentName("host", Browser.class.getName()),
                mBrowser.onBind(null));
        mBrowser.loaded();
    }

    public void destroy() {
        if (mBrowser != null) mBrowser.close();
        mSession = null;
    }
}
