package com.zennolor.avc.diga.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.moj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.platform.RealTabHost;

/** The EULA inside the portal (J27): the page's showScreen "eula" shows the licence text and the app's version. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class EulaFragmentTest {

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        MOJBrowserActivityTest.signIn();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    @Test
    public void showScreenEulaShowsLicenceAndVersions() throws Exception {
        MOJBrowserActivity activity = Robolectric.buildActivity(MOJBrowserActivity.class).setup().get();
        assertTrue(MOJBrowserActivityTest.callBridge(activity.findViewById(R.id.moj_webview),
                "{\"_className\":\"mojIf\",\"_methodName\":\"showScreen\",\"screenType\":\"eula\"}"));
        ShadowLooper.idleMainLooper();

        View screen = activity.findViewById(R.id.fragment_eula);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.moj_webview).getVisibility());
        String licence = ((TextView) screen.findViewById(R.id.eula_text)).getText().toString();
        assertTrue(licence, licence.length() > 100);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("Ver " + version, ((TextView) screen.findViewById(R.id.product_version)).getText().toString());
        // The portal's own controls stay hidden on this read-only copy.
        assertEquals(View.GONE, screen.findViewById(R.id.eula_agree).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.eula_disagree).getVisibility());
    }
}
