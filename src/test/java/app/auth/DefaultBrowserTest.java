package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Choosing the browser for the sign-in and content tabs (DefaultBrowser): the default if it offers Custom Tabs, else a listed one, else none. */
@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());

    /** Installs a browser activity for web links, with or without a Custom Tabs service. */
    private void installBrowser(String packageName, boolean customTabs, boolean isDefault) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".Browser");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        if (isDefault) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        filter.addDataScheme("http");
        packages.addIntentFilterForActivity(activity, filter);
        if (customTabs) {
            ComponentName service = new ComponentName(packageName, packageName + ".TabsService");
            packages.addServiceIfNotPresent(service);
            packages.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    @Test
    public void defaultBrowserWithCustomTabsIsChosen() throws Exception {
        assertNull(DefaultBrowser.finder.findDefaultBrowser(context));
        installBrowser("org.other.browser", true, true);
        installBrowser("com.android.chrome", true, false);
        assertEquals("org.other.browser", DefaultBrowser.finder.findDefaultBrowser(context).packageName);
    }

    @Test
    public void listedBrowserIsChosenWhenDefaultHasNoCustomTabs() throws Exception {
        installBrowser("org.plain.browser", false, true);
        installBrowser("org.other.browser", true, false);
        installBrowser("com.android.chrome", true, false);
        ActivityInfo chosen = DefaultBrowser.finder.findDefaultBrowser(context);
        assertEquals("com.android.chrome", chosen.packageName);
        assertEquals("com.android.chrome.Browser", chosen.name);
    }
}
