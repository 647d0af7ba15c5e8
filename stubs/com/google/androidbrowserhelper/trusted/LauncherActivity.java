/*
 * Stand-in for android-browser-helper's LauncherActivity, which no registry here serves: only the
 * members that the app calls. It opens the launching URL through the TwaLauncher in a browser tab.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

public class LauncherActivity extends Activity {
    private static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    private TwaLauncher mTwaLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTwaLauncher = createTwaLauncher();
        mTwaLauncher.launch(getLaunchingUrl(), getCustomTabsCallback());
    }

    /** The intent's data, else the activity's DEFAULT_URL meta-data. */
    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        try {
            Bundle meta = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            return Uri.parse(meta.getString(DEFAULT_URL));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this);
    }

    protected CustomTabsCallback getCustomTabsCallback() {
        // Returns a bare CustomTabsCallback, whereas the library's LauncherActivity returns a
        // QualityEnforcer here.
        return new CustomTabsCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTwaLauncher != null) mTwaLauncher.destroy();
    }
}
