package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.auth0.android.provider.AuthenticationActivity;
import com.auth0.android.provider.RedirectActivity;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.StandIns;
import com.zennolor.avc.diga.main.activity.DeviceRegistActivity;
import com.zennolor.avc.diga.main.activity.LoginSelectActivity;
import com.zennolor.avc.diga.moj.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import standin.keystore.AndroidKeyStoreProvider;
import standin.signin.SignInServer;
import standin.signin.StandInCertificate;

/** Sign-in (Auth0 SDK in a browser tab against the sign-in stand-in, then maauth's one-time key), the iat reissue error, and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    public static SignInServer signIn;
    private MOJApplication app;
    private LoginManager loginManager;
    private LoginSelectActivity screen;

    /** The keystore and the trusted certificate must be in place before the app builds its Auth0 client. */
    @BeforeClass
    public static void startSignIn() throws Exception {
        AndroidKeyStoreProvider.install();
        StandInCertificate.get().trustInThisJvm();
        signIn = new SignInServer();
        // com_auth0_domain names a fixed port; another run on this machine may hold it for a while.
        for (int i = 0; ; i++) {
            try {
                signIn.start();
                return;
            } catch (java.net.BindException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopSignIn() {
        signIn.stop();
    }

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = (MOJApplication) RuntimeEnvironment.getApplication();
        loginManager = app.getLoginManager();
        signIn.nextIssuedAt = 0;
        withBrowser(app);
        screen = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
    }

    /** A browser with a Custom Tabs service, as on a phone; its tab service is not bound here. */
    public static void withBrowser(MOJApplication app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        ComponentName tabs = new ComponentName("com.android.chrome", "com.android.chrome.TabsService");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Polls the main looper until the supplier gives a value, at most 30 s. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = value.get();
        for (int i = 0; i < 600 && result == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            result = value.get();
        }
        assertNotNull("nothing within 30 s", result);
        return result;
    }

    /** Waits for the starter to open the given screen, passing over the other screens it opens meanwhile. */
    public static Intent awaitStarted(Activity starter, Class<?> screen) throws InterruptedException {
        return await(() -> {
            Intent next = shadowOf(starter).getNextStartedActivity();
            return next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    /** Plays the browser: opens the SDK's tab, loads its page from the stand-in and hands the redirect back. */
    public static void browse(Activity starter) throws Exception {
        Intent start = awaitStarted(starter, AuthenticationActivity.class);
        ActivityController<AuthenticationActivity> auth = Robolectric.buildActivity(AuthenticationActivity.class, start).setup();
        Intent tab = await(() -> shadowOf(auth.get()).getNextStartedActivity());
        auth.pause().stop();
        HttpURLConnection page = (HttpURLConnection) new URL(tab.getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        RedirectActivity back = Robolectric.buildActivity(RedirectActivity.class, redirect).setup().get();
        auth.newIntent(shadowOf(back).getNextStartedActivity()).resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInStoresTokensAndOneTimeKey() throws Exception {
        screen.findViewById(R.id.loginselect_start_login_button).performClick();
        browse(screen);
        String key = await(() -> app.getCurrentOnetimeKey());
        assertTrue(StandIns.cloud.account.onetimeKeys.containsKey(key));
        String token = LoginManager.getSessionStore(loginManager).getSavedAccessToken();
        assertEquals("Bearer " + token, StandIns.cloud.lastRequest("dc/api/2024-01-22/maauth").header("Authorization"));
        assertTrue(loginManager.hasCredentials());
        assertTrue(signIn.lastRequest("/authorize").param("scope").contains("offline_access"));
        // Signed in with no recorder chosen yet: the member's recorders are listed for registration.
        Intent next = await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(DeviceRegistActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void reissuedTokenFailsAndSignOutClears() throws Exception {
        // Signed in with a token issued 23 h ago: it expires within 3 h, so the next sign-in refreshes it.
        long now = System.currentTimeMillis() / 1000;
        signIn.nextIssuedAt = now - 23 * 3600;
        AtomicReference<Object> result = new AtomicReference<>();
        LoginManager.LoginCallback callback = new LoginManager.LoginCallback() {
            @Override
            public void onLoginSuccess(String accessToken, boolean pendingToken) {
                result.set(accessToken);
            }

            @Override
            public void onLoginError(LoginManager.ErrorInfo error) {
                result.set(error);
            }
        };
        loginManager.login(screen, false, callback);
        browse(screen);
        String first = (String) await(result::get);
        assertEquals((now - 23 * 3600) * 1000, LoginManager.getSessionStore(loginManager).getAccessTokenIatMillis());

        // The refreshed token's iat is neither the stored one nor near the phone's clock.
        signIn.nextIssuedAt = now - 2 * 3600;
        result.set(null);
        loginManager.login(screen, false, callback);
        LoginManager.ErrorInfo error = (LoginManager.ErrorInfo) await(result::get);
        assertEquals("current_time_different_from_access_token_iat", error.getErrorKey());
        assertEquals(first, LoginManager.getSessionStore(loginManager).getSavedAccessToken());

        AtomicReference<Integer> code = new AtomicReference<>();
        loginManager.logout(screen, code::set);
        await(() -> signIn.lastRequest("/oauth/revoke"));
        browse(screen);
        assertEquals(0, (int) await(code::get));
        assertFalse(loginManager.hasCredentials());
        assertEquals("", LoginManager.getSessionStore(loginManager).getSavedAccessToken());
    }
}
