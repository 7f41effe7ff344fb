/*
 * Runs sign-in and sign-out through the Auth0 Android SDK and turns SDK failures into localized
 * ErrorInfo objects for a LoginCallback. login either reuses stored credentials through the
 * SecureCredentialsManager or opens browser login, and both paths reject a token whose issued-at
 * time disagrees with the device before storing it in AuthStorage. After a cached login whose
 * token changed, a content-token task may run on a background executor; onTaskFinished then opens
 * an SSO helper page or completes the deferred callback. logout revokes the refresh token when
 * there is one, clears stored state and ends the browser session.
 */
package app.auth;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager is the listener for the content-token task that getCachedCredentials starts, so that
 * task's reply arrives in onTaskFinished below.
 */
public final class LoginManager implements ContentTokenTask.TaskListener {

    /**
     * Describes a failed login for the UI: errorCode holds the SDK error code when there is one,
     * errorKey the mapped key such as please_log_in_again, and title and message the localized
     * dialog texts.
     */
    public static final class ErrorInfo implements Serializable {
        private String errorCode;
        private String title;
        private String message;
        private String errorKey;

        public final void setErrorCode(String str) {
            errorCode = str;
        }

        public final void setMessage(String str) {
            message = str;
        }

        public final void setTitle(String str) {
            title = str;
        }

        public final void setErrorKey(String str) {
            errorKey = str;
        }

        public final String getErrorCode() {
            return errorCode;
        }

        public final String getMessage() {
            return message;
        }

        public final String getTitle() {
            return title;
        }

        public final String getErrorKey() {
            return errorKey;
        }
    }

    public interface LoginCallback {
        /**
         * pendingToken is true only when startLogin received credentials for a different
         * encryption customer id; those credentials stay unsaved until restoreCredentials or
         * clearPendingCredentials is called.
         */
        void onLoginSuccess(String accessToken, boolean pendingToken);

        void onLoginError(ErrorInfo error);
    }

    public interface ResultCodeCallback {
        /**
         * Receives 0 when the browser logout succeeded and 1 when it failed.
         */
        void onResultCode(int code);
    }

    public static final Companion companion = new Companion(null);

    private final String tag;
    private Auth0 auth0Client;
    private AuthenticationAPIClient authenticationClient;
    private SecureCredentialsManager credentialsManager;
    private AuthStorage sessionStore;
    private MOJApplication app;
    /**
     * Set by login and read later by callbacks that must reopen the browser; as a weak reference
     * it may yield null once the activity is gone, and readers check for that.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Final and set to true, so buildScope adds offline_access and getCachedCredentials may take
     * the SSO step.
     */
    private final boolean includeScopeValue;
    private final String offlineAccessScope;
    private final String apiScope;
    /**
     * Its %s receives the client id, and the result is appended to the common URI taken from the
     * access token.
     */
    private final String ssoHelperUrlFormat;
    private final String contentTokenType;
    /**
     * successValue, codeKey and contentTokenKey describe a content-token reply: the code entry
     * must equal successValue, and fetchContentToken also reads the contentToken entry.
     */
    private final String successValue;
    private final String codeKey;
    private final String contentTokenKey;
    private final String unauthorizedError;
    private final String accessDeniedError;
    /**
     * Callback parked while the content-token task runs; onTaskFinished either drops it or calls
     * it once, then clears it.
     */
    private LoginCallback pendingCallback;
    /**
     * Credentials from a login with a different encryption customer id, kept here instead of in
     * storage.
     */
    private Credentials pendingCredentials;
    /**
     * Last access token passed to storeCredentials and cleared by clearSession; fetchContentToken
     * needs it to be non-null.
     */
    private String lastAccessToken;

    public LoginManager(MOJApplication mojApplication) {
        Intrinsics.checkNotNullParameter(mojApplication, "application");
        tag = LoginManager.class.getSimpleName();
        includeScopeValue = true;
        offlineAccessScope = "offline_access";
        apiScope = "dimora.control";
        ssoHelperUrlFormat = "/univ/ssoHelper.html?clientId=%s";
        contentTokenType = "content_token";
        successValue = "Successful";
        codeKey = "code";
        contentTokenKey = "contentToken";
        unauthorizedError = "unauthorized";
        accessDeniedError = "access_denied";
        app = mojApplication;
        // Auth0(Context) reads the client id and domain from the app's string resources.
        auth0Client = new Auth0(app);
        authenticationClient = new AuthenticationAPIClient(auth0Client);
        sessionStore = new AuthStorage(app);
        try {
            // If this fails the error is only printed and the field stays null; later methods that
            // read it then throw UninitializedPropertyAccessException.
            credentialsManager = sessionStore.initSessionManager(authenticationClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the access_denied phrases in order and the first one found wins. A description
     * containing none of them falls back to its trailing status code, so one ending in "(605)"
     * gives please_log_in_again.
     */
    private final String mapAccessDeniedError(String message) {
        String errorDescription;
        if (message.contains("Permissions were not granted")) {
            errorDescription = "permissions_were_not_granted";
        } else if (message.contains("User did not authorize the request")) {
            errorDescription = "user_did_not_authorize_the_request";
        } else {
            if (message.contains("The resource owner denied the request")) {
                return "the_resource_owner_denied_the_request";
            }
            if (message.contains("Permissions error")) {
                return "permissions_error";
            }
            errorDescription = parseHttpStatusError(message);
        }
        return errorDescription;
    }

    /**
     * A message shorter than four characters, or one whose status code is not a number, gives
     * unknown. For example, "Error
     * (605)" has length 11, so substring(7, 10) is "605".
     */
    private final String parseHttpStatusError(String message) {
        // The status code is the three characters before the last one of the message.
        int status;
        try {
            String substring = message.substring(message.length() - 4, message.length() - 1);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            status = Integer.parseInt(substring);
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            return "unknown";
        }
        switch (status) {
            case 603:
                return "withdrawn_from_member";
            case 605:
                return "please_log_in_again";
            default:
                return "unknown";
        }
    }

    /**
     * Used for unauthorized errors: the fixed phrase wins, otherwise the trailing status code
     * decides, so "Error (603)" gives withdrawn_from_member.
     */
    private final String mapApiCallError(String message) {
        if (message.contains("API call failed")) {
            return "api_call_failed";
        }
        return parseHttpStatusError(message);
    }

    /**
     * Used for every error code other than unauthorized and access_denied. Only two messages are
     * recognised, and anything else, including an empty description, becomes unknown.
     */
    private final String mapBrowserError(String message) {
        if (message.contains("The user closed the browser app and the authentication was canceled")) {
            return "cancelled_authentication";
        }
        return message.contains("No compatible Browser application is installed") ? "no_compatible_browser_application_is_installed" : "unknown";
    }

    /**
     * Revokes the refresh token, then clears local state and runs the browser logout whether
     * revocation succeeded or failed, so a failed revoke does not stop the logout.
     */
    private final void clearCookiesAndFinish(Activity activity, String refreshToken, ResultCodeCallback callback) {
        authenticationClient.revokeToken(refreshToken).start(new Callback<Void, AuthenticationException>() {
            @Override
            public void onFailure(AuthenticationException exception) {
                Intrinsics.checkNotNullParameter(exception, "error");
                LoginManager.clearSessionAndLogout(LoginManager.this, activity, callback);
            }

            @Override
            public void onSuccess(Void voidValue) {
                LoginManager.clearSessionAndLogout(LoginManager.this, activity, callback);
            }
        });
    }

    /**
     * Joins scope parts with single spaces: the scope_value string, then offline_access while
     * includeScopeValue is set, then apiScope.
     */
    private final String buildScope() {
        StringBuilder builder = new StringBuilder();
        if (includeScopeValue) {
            builder.append(app.getString(R.string.scope_value)).append(' ');
            builder.append(offlineAccessScope);
        } else {
            builder.append(app.getString(R.string.scope_value));
        }
        builder.append(' ').append(apiScope);
        return builder.toString();
    }

    /**
     * Reads stored credentials with no scope and a minimum remaining lifetime of 10800, the same
     * value login checks before choosing this path; the credentials manager renews them if they
     * are closer to expiry than that.
     */
    private final void getCachedCredentials(LoginCallback loginCallback) {
        SecureCredentialsManager sessionManager = credentialsManager;
        if (sessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCredentialsManager");
            sessionManager = null;
        }
        sessionManager.getCredentials(null, 10800, new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onFailure(CredentialsManagerException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                Throwable cause = error.getCause();
                AuthenticationException authException;
                if (cause instanceof AuthenticationException) {
                    authException = (AuthenticationException) cause;
                    // A deleted refresh token cannot be renewed, so the session is wiped and
                    // browser login restarts without the login prompt; if the activity is gone, no
                    // callback is made at all.
                    if (authException.isRefreshTokenDeleted()) {
                        clearSession();
                        Reference<Activity> reference = LoginManager.getActivityRef(LoginManager.this);
                        if (reference != null) {
                            Activity activity = reference.get();
                            if (activity != null) {
                                LoginManager.startLogin(LoginManager.this, activity, false, loginCallback);
                            }
                        }
                        return;
                    }
                } else {
                    // A failure with no AuthenticationException cause is reported through an
                    // exception built from empty strings, and handleLoginFailure maps it like any
                    // other.
                    authException = new AuthenticationException("", "");
                }
                LoginManager.handleLoginFailure(LoginManager.this, authException, loginCallback);
            }

            @Override
            public void onSuccess(Credentials result) {
                LoginCallback callback = loginCallback;
                Intrinsics.checkNotNullParameter(result, "result");
                AccessTokenUtil.TokenParser tokenParser = AccessTokenUtil.parser;
                // A token whose issued-at time disagrees with the device clock is neither stored
                // nor reported as success.
                if (tokenParser.hasIssuedAtMismatch(result, LoginManager.getSessionStore(LoginManager.this))) {
                    LoginManager.notifyTimeMismatch(LoginManager.this, callback);
                    return;
                }
                // storeCredentials returns true only when the access token differs from the saved
                // one, and only then can the SSO step below start.
                boolean changed = LoginManager.this.storeCredentials(result);
                if (LoginManager.isIncludeScopeValue(LoginManager.this)) {
                    try {
                        // The SSO step needs all three conditions: a changed token, needsSsoLogin
                        // for that token, and SSO enabled on the app's service hub. A
                        // JSONException from the parser is printed, and the normal success
                        // callback still runs.
                        if (changed && tokenParser.needsSsoLogin(result.getAccessToken(), LoginManager.getSessionStore(LoginManager.this)) && LoginManager.getApp(LoginManager.this).getServiceHub().isSsoEnabled()) {
                            LoginManager.getSessionStore(LoginManager.this).saveAuth0AccessToken(result.getAccessToken());
                            // The token and the callback are parked before the task starts because
                            // onTaskFinished reads both; the callback is not called here.
                            LoginManager.this.setPendingCallback(callback);
                            String contentTokenType = LoginManager.getContentTokenType(LoginManager.this);
                            String accessToken = result.getAccessToken();
                            String commonUri = tokenParser.getCommonUri(result.getAccessToken());
                            if (commonUri == null) {
                                commonUri = "";
                            }
                            // Task arguments are the content-token type, GET, the access token and
                            // the common URI, which is empty when the token yields none.
                            String[] args = {contentTokenType, "GET", accessToken, commonUri};
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.submit(new ContentTokenTask(LoginManager.this, Arrays.copyOf(args, 4)));
                            // shutdown lets the one submitted task finish and then lets the
                            // executor's thread end.
                            executor.shutdown();
                            return;
                        }
                        // Outside the SSO step, the stored SSO flag may be cleared, depending on
                        // the new token.
                        if (tokenParser.shouldClearSsoFlag(result.getAccessToken(), LoginManager.getSessionStore(LoginManager.this))) {
                            LoginManager.getSessionStore(LoginManager.this).clearSsoExtensionFlag();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onLoginSuccess(result.getAccessToken(), false);
            }
        });
    }

    /**
     * Static forwarders like this one let the anonymous callbacks reach private fields and methods
     * through the manager passed in.
     */
    public static final void clearSessionAndLogout(LoginManager loginManager, Activity activity, ResultCodeCallback callback) {
        loginManager.clearSessionAndLogout(activity, callback);
    }

    public static final String getCodeKey(LoginManager loginManager) {
        return loginManager.codeKey;
    }

    public static final String getContentTokenKey(LoginManager loginManager) {
        return loginManager.contentTokenKey;
    }

    public static final WeakReference<Activity> getActivityRef(LoginManager loginManager) {
        return loginManager.activityRef;
    }

    public static final AuthStorage getSessionStore(LoginManager loginManager) {
        return loginManager.sessionStore;
    }

    public static final MOJApplication getApp(LoginManager loginManager) {
        return loginManager.app;
    }

    public static final String getSuccessValue(LoginManager loginManager) {
        return loginManager.successValue;
    }

    public static final boolean isIncludeScopeValue(LoginManager loginManager) {
        return loginManager.includeScopeValue;
    }

    public static final String getTag(LoginManager loginManager) {
        return loginManager.tag;
    }

    public static final String getContentTokenType(LoginManager loginManager) {
        return loginManager.contentTokenType;
    }

    public static final void notifyTimeMismatch(LoginManager loginManager, LoginCallback callback) {
        loginManager.notifyTimeMismatch(callback);
    }

    public static final void handleLoginFailure(LoginManager loginManager, AuthenticationException error, LoginCallback callback) {
        loginManager.handleLoginFailure(error, callback);
    }

    public static final void startLogin(LoginManager loginManager, Activity activity, boolean loginPrompt, LoginCallback callback) {
        loginManager.startLogin(activity, loginPrompt, callback);
    }

    public static final void clearCookiesAndFinish(LoginManager loginManager, Activity activity, String refreshToken, ResultCodeCallback callback) {
        loginManager.clearCookiesAndFinish(activity, refreshToken, callback);
    }

    public static final void setPendingCredentials(LoginManager loginManager, Credentials credentials) {
        loginManager.pendingCredentials = credentials;
    }

    /**
     * Clears the session, customer id, parked Auth0 token and SSO flag before the browser logout,
     * so local state is gone even when that step fails. The mediaaccess scheme matches the one
     * startLogin uses.
     */
    private final void clearSessionAndLogout(Activity activity, ResultCodeCallback callback) {
        clearSession();
        sessionStore.clearEncryptionCustomerId();
        sessionStore.clearAuth0AccessToken();
        sessionStore.clearSsoExtensionFlag();
        WebAuthProvider.logout(auth0Client).withScheme("mediaaccess").start(activity, new Callback<Void, AuthenticationException>() {
            @Override
            public void onFailure(AuthenticationException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                callback.onResultCode(1);
            }

            @Override
            public void onSuccess(Void voidValue) {
                callback.onResultCode(0);
            }
        });
    }

    private final void notifyTimeMismatch(LoginCallback loginCallback) {
        showLoginError("current_time_different_from_access_token_iat", loginCallback);
    }

    /**
     * Only current_time_different_from_access_token_iat gets its own title and message; any other
     * key gets the system-error title and the generic message.
     */
    private final void showLoginError(String str, LoginCallback loginCallback) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setErrorKey(str);
        int i = R.string.induction_login_error_other;
        if (Intrinsics.areEqual(errorInfo.getErrorKey(), "current_time_different_from_access_token_iat")) {
            errorInfo.setTitle(app.getString(R.string.title_login_error_current_time_different_from_access_token_iat));
            i = R.string.induction_login_current_time_different_from_access_token_iat;
        } else {
            errorInfo.setTitle(app.getString(R.string.dialog_title_login_error_system));
        }
        errorInfo.setMessage(app.getString(i));
        loginCallback.onLoginError(errorInfo);
    }

    /**
     * Chooses a mapper by SDK error code, then chooses dialog texts by the mapped key. Example:
     * code access_denied with a description containing "User did not authorize the request" maps
     * to user_did_not_authorize_the_request and gets the cancel title and message.
     */
    private final void handleLoginFailure(AuthenticationException authException, LoginCallback loginCallback) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setErrorCode(authException.getCode());
        String errorKey = errorInfo.getErrorCode();
        String errorDescription;
        if (Intrinsics.areEqual(errorKey, unauthorizedError)) {
            errorDescription = mapApiCallError(authException.getDescription());
        } else if (Intrinsics.areEqual(errorKey, accessDeniedError)) {
            errorDescription = mapAccessDeniedError(authException.getDescription());
        } else {
            errorDescription = mapBrowserError(authException.getDescription());
        }
        errorInfo.setErrorKey(errorDescription);
        String errorKeyValue = errorInfo.getErrorKey();
        if (errorKeyValue == null) {
            errorKeyValue = "errorKey";
        }
        // The four cancel keys share one set of texts. The keys for 603, 605 and a missing browser
        // each get their own message. Anything else, including unknown, gets the generic system
        // error.
        switch (errorKeyValue) {
            case "cancelled_authentication":
            case "user_did_not_authorize_the_request":
            case "permissions_error":
            case "the_resource_owner_denied_the_request":
                errorInfo.setTitle(app.getString(R.string.dialog_title_login_error_cancel));
                errorInfo.setMessage(app.getString(R.string.induction_login_cancel));
                loginCallback.onLoginError(errorInfo);
                return;
            case "withdrawn_from_member":
                errorInfo.setTitle(app.getString(R.string.dialog_title_login_error));
                errorInfo.setMessage(app.getString(R.string.induction_login_withdrawal));
                loginCallback.onLoginError(errorInfo);
                return;
            case "please_log_in_again":
                errorInfo.setTitle(app.getString(R.string.dialog_title_login_error));
                errorInfo.setMessage(app.getString(R.string.induction_login_changed_mail_address));
                loginCallback.onLoginError(errorInfo);
                return;
            case "no_compatible_browser_application_is_installed":
                errorInfo.setTitle(app.getString(R.string.dialog_title_login_error));
                errorInfo.setMessage(app.getString(R.string.induction_login_install_compatible_browser));
                loginCallback.onLoginError(errorInfo);
                return;
            default:
                errorInfo.setTitle(app.getString(R.string.dialog_title_login_error_system));
                errorInfo.setMessage(app.getString(R.string.induction_login_error_other));
                loginCallback.onLoginError(errorInfo);
                return;
        }
    }

    /**
     * Token lifetime minus one, used as the minimum remaining lifetime in renewCredentials. A
     * lifetime of 3600 gives 3599, so a stored token with 3599 or fewer seconds left is renewed.
     */
    private final int getMaxAge() {
        return sessionStore.getTokenLifetime() - 1;
    }

    /**
     * Opens browser login with the built scope and an audience made by putting the client id into
     * the audience_url format. loginPrompt adds the OpenID Connect prompt=login parameter, which
     * asks the server to request credentials again.
     */
    private final void startLogin(Activity activity, boolean loginPrompt, LoginCallback callback) {
        String scope = buildScope();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = app.getString(R.string.audience_url);
        Intrinsics.checkNotNullExpressionValue(format, "mMojApplication.getString(R.string.audience_url)");
        String audience = String.format(format, Arrays.copyOf(new Object[]{app.getString(R.string.com_auth0_client_id)}, 1));
        Intrinsics.checkNotNullExpressionValue(audience, "format(format, *args)");
        WebAuthProvider.Builder loginBuilder = WebAuthProvider.login(auth0Client).withScheme("mediaaccess").withScope(scope).withAudience(audience);
        if (loginPrompt) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("prompt", "login");
            loginBuilder.withParameters(params);
        }
        loginBuilder.start(activity, new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onFailure(AuthenticationException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                LoginManager.handleLoginFailure(LoginManager.this, error, callback);
            }

            @Override
            public void onSuccess(Credentials result) {
                Intrinsics.checkNotNullParameter(result, "result");
                AccessTokenUtil.TokenParser tokenParser = AccessTokenUtil.parser;
                if (tokenParser.hasIssuedAtMismatch(result, LoginManager.getSessionStore(LoginManager.this))) {
                    LoginManager.notifyTimeMismatch(LoginManager.this, callback);
                    return;
                }
                // When the token belongs to a different encryption customer id, nothing is stored.
                // The credentials are parked, and success is reported with pendingToken true.
                if (!tokenParser.isSameEncryptionCustomerId(result, LoginManager.getSessionStore(LoginManager.this))) {
                    setPendingCredentials(LoginManager.this, result);
                    callback.onLoginSuccess(result.getAccessToken(), true);
                    return;
                }
                LoginManager.this.storeCredentials(result);
                try {
                    if (tokenParser.shouldClearSsoFlag(result.getAccessToken(), LoginManager.getSessionStore(LoginManager.this))) {
                        LoginManager.getSessionStore(LoginManager.this).clearSsoExtensionFlag();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onLoginSuccess(result.getAccessToken(), false);
            }
        });
    }

    /**
     * Gets credentials through the credentials manager with the full scope and getMaxAge() as the
     * minimum lifetime. Unlike the cached login path, it never starts the SSO step and never
     * restarts browser login on failure.
     */
    public final void renewCredentials(LoginCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        String scope = buildScope();
        SecureCredentialsManager sessionManager = credentialsManager;
        if (sessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCredentialsManager");
            sessionManager = null;
        }
        sessionManager.getCredentials(scope, getMaxAge(), new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onFailure(CredentialsManagerException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                Throwable cause = error.getCause();
                AuthenticationException authException = cause instanceof AuthenticationException ? (AuthenticationException) cause : new AuthenticationException("", "");
                LoginManager.handleLoginFailure(LoginManager.this, authException, callback);
            }

            @Override
            public void onSuccess(Credentials result) {
                Intrinsics.checkNotNullParameter(result, "result");
                if (AccessTokenUtil.parser.hasIssuedAtMismatch(result, LoginManager.getSessionStore(LoginManager.this))) {
                    LoginManager.notifyTimeMismatch(LoginManager.this, callback);
                } else {
                    storeCredentials(result);
                    callback.onLoginSuccess(result.getAccessToken(), false);
                }
            }
        });
    }

    /**
     * Always saves the credentials and clears premium-user state only when the access token
     * changed. Saving the same new token twice returns true, then false.
     */
    public final boolean storeCredentials(Credentials credentials) {
        Intrinsics.checkNotNullParameter(credentials, "credentials");
        boolean changed = false;
        if (!Intrinsics.areEqual(sessionStore.getSavedAccessToken(), credentials.getAccessToken())) {
            app.clearPremiumUser();
            changed = true;
        }
        sessionStore.saveCredentials(credentials);
        lastAccessToken = credentials.getAccessToken();
        return changed;
    }

    public final void saveUserId(String userId) {
        Intrinsics.checkNotNullParameter(userId, "id");
        sessionStore.saveEncryptionCustomerId(userId);
    }

    public final void setPendingCallback(LoginCallback callback) {
        pendingCallback = callback;
    }

    /**
     * True only for the two keys derived from status codes 603 and 605.
     */
    public final boolean isReloginError(String errorKey) {
        return Intrinsics.areEqual(errorKey, "withdrawn_from_member") || Intrinsics.areEqual(errorKey, "please_log_in_again");
    }

    /**
     * Needs lastAccessToken from an earlier storeCredentials; without it onError runs at once and
     * no task starts.
     */
    public final void fetchContentToken(Activity activity, Runnable onError) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onError, "errorRunnable");
        String token = lastAccessToken;
        if (token == null) {
            onError.run();
            return;
        }
        if (token != null) {
            String contentTokenType = this.contentTokenType;
            final LoginManager loginManager = this;
            String accessToken = token;
            String commonUri = AccessTokenUtil.parser.getCommonUri(token);
            if (commonUri == null) {
                commonUri = "";
            }
            String[] args = {contentTokenType, "GET", accessToken, commonUri};
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new ContentTokenTask(new ContentTokenTask.TaskListener() {
                @Override
                public void onTaskFinished(String response, String contentTokenType, long id) {
                    Intrinsics.checkNotNullParameter(contentTokenType, "type");
                    if (Intrinsics.areEqual(contentTokenType, LoginManager.getContentTokenType(loginManager))) {
                        try {
                            Intrinsics.checkNotNull(response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.getString(LoginManager.getCodeKey(loginManager));
                            String contentToken = jsonObject.getString(LoginManager.getContentTokenKey(loginManager));
                            if (Intrinsics.areEqual(LoginManager.getSuccessValue(loginManager), code)) {
                                String commonUri = AccessTokenUtil.parser.getCommonUri(accessToken);
                                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                                String format = app.getString(R.string.url_common_contents_path);
                                Intrinsics.checkNotNullExpressionValue(format, "mMojApplication.getStrin\u2026url_common_contents_path)");
                                // The content path format receives the content token, and the
                                // result is appended to the common URI derived from the same
                                // access token.
                                String contentPath = String.format(format, Arrays.copyOf(new Object[]{contentToken}, 1));
                                Intrinsics.checkNotNullExpressionValue(contentPath, "format(format, *args)");
                                Uri launchUri = Uri.parse(Intrinsics.stringPlus(commonUri, contentPath));
                                // SHARE_STATE_OFF hides the share action in the custom tab.
                                CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().setShareState(CustomTabsIntent.SHARE_STATE_OFF).build();
                                Intrinsics.checkNotNullExpressionValue(tabsIntent, "Builder()\n              \u2026                 .build()");
                                tabsIntent.intent.setFlags(1073741824);
                                // When a default browser is found, the tab is pinned to it by
                                // class name; otherwise the system picks the handler.
                                ActivityInfo defaultPackage = DefaultBrowser.finder.findDefaultBrowser(app);
                                if (defaultPackage != null) {
                                    tabsIntent.intent.setClassName(defaultPackage.packageName, defaultPackage.name);
                                }
                                tabsIntent.launchUrl(activity, launchUri);
                            } else {
                                onError.run();
                            }
                        } catch (Exception e) {
                            Logger.debug(LoginManager.getTag(loginManager), "ContentToken get failed.");
                            onError.run();
                        }
                    }
                }
            }, Arrays.copyOf(args, 4)));
            executor.shutdown();
        }
    }

    /**
     * Saves the parked credentials if there are any and always empties the slot, so a second call
     * does nothing.
     */
    public final void restoreCredentials() {
        Credentials credentials = pendingCredentials;
        if (credentials != null) {
            storeCredentials(credentials);
        }
        pendingCredentials = null;
    }

    public final void clearPendingCredentials() {
        pendingCredentials = null;
    }

    /**
     * Handles the reply to the task started in getCachedCredentials. A Successful code opens the
     * SSO helper page and drops the parked callback without calling it. Any other code, or an
     * exception, reports success to the parked callback with the parked Auth0 token.
     */
    @Override
    public void onTaskFinished(String response, String type, long id) {
        Intrinsics.checkNotNullParameter(type, "type");
        if (Intrinsics.areEqual(type, contentTokenType)) {
            try {
                Intrinsics.checkNotNull(response);
                JSONObject jsonObject = new JSONObject(response);
                String code = jsonObject.getString(codeKey);
                if (Intrinsics.areEqual(successValue, code)) {
                    // Opens the SSO helper page in a custom tab.
                    String commonUri = AccessTokenUtil.parser.getCommonUri(sessionStore.getAuth0AccessToken());
                    // The common URI was read from the parked token just above; after this
                    // clearing that token is gone.
                    pendingCallback = null;
                    sessionStore.clearAuth0AccessToken();
                    StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                    String format = app.getString(R.string.com_auth0_client_id);
                    // With client id abc this gives /univ/ssoHelper.html?clientId=abc, which is
                    // appended to the common URI.
                    String ssoUrl = String.format(ssoHelperUrlFormat, Arrays.copyOf(new Object[]{format}, 1));
                    Intrinsics.checkNotNullExpressionValue(ssoUrl, "format(format, *args)");
                    Uri launchUri = Uri.parse(Intrinsics.stringPlus(commonUri, ssoUrl));
                    CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().setShareState(CustomTabsIntent.SHARE_STATE_OFF).build();
                    Intrinsics.checkNotNullExpressionValue(tabsIntent, "Builder()\n              \u2026                 .build()");
                    ActivityInfo defaultPackage = DefaultBrowser.finder.findDefaultBrowser(app);
                    if (defaultPackage != null) {
                        tabsIntent.intent.setClassName(defaultPackage.packageName, defaultPackage.name);
                    }
                    tabsIntent.intent.setFlags(1073741824);
                    // Marked before the tab opens, so the flag is set even if the launch throws.
                    sessionStore.markSsoExtensionExecuted();
                    Reference<Activity> reference = activityRef;
                    Activity activity;
                    if (reference == null) {
                        activity = null;
                    } else {
                        activity = reference.get();
                    }
                    // Depends on the activity from the last login call still being alive.
                    Intrinsics.checkNotNull(activity);
                    tabsIntent.launchUrl(activity, launchUri);
                    return;
                }
                Logger.warn(tag, "ContentToken get failed.");
            } catch (Exception jSONError) {
                Logger.warn(tag, Intrinsics.stringPlus("JSONError ", jSONError.getMessage()));
            }
            LoginCallback pendingCallback = this.pendingCallback;
            if (pendingCallback != null) {
                // The parked token is read here before it is cleared below; if no callback is
                // parked, nothing is reported.
                pendingCallback.onLoginSuccess(sessionStore.getAuth0AccessToken(), false);
            }
            this.pendingCallback = null;
            sessionStore.clearAuth0AccessToken();
        } else {
            Logger.debug(tag, "onTaskFinished non contentToken.");
        }
    }

    /**
     * Also drops lastAccessToken, so fetchContentToken fails until the next storeCredentials.
     */
    public final void clearSession() {
        sessionStore.clearSession();
        app.clearPremiumUser();
        lastAccessToken = null;
    }

    /**
     * Same as clearSession.
     */
    public final void clear() {
        clearSession();
    }

    /**
     * Checks stored credentials with no minimum lifetime, while login requires 10800.
     */
    public final boolean hasCredentials() {
        SecureCredentialsManager sessionManager = credentialsManager;
        if (sessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCredentialsManager");
            sessionManager = null;
        }
        return sessionManager.hasValidCredentials();
    }

    /**
     * Keeps the activity for later callbacks. Without loginPrompt, credentials valid for at least
     * 10800 take the cached path; otherwise browser login starts.
     */
    public final void login(Activity activity, boolean loginPrompt, LoginCallback callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");
        activityRef = new WeakReference<>(activity);
        if (!loginPrompt) {
            SecureCredentialsManager sessionManager = credentialsManager;
            if (sessionManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCredentialsManager");
                sessionManager = null;
            }
            if (sessionManager.hasValidCredentials(10800L)) {
                getCachedCredentials(callback);
                return;
            }
        }
        startLogin(activity, loginPrompt, callback);
    }

    public final void logout(Activity activity, ResultCodeCallback callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");
        SecureCredentialsManager sessionManager = credentialsManager;
        if (sessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCredentialsManager");
            sessionManager = null;
        }
        // Credentials are fetched only to read the refresh token. With one, it is revoked first.
        // Without one, or when fetching fails, local state is cleared and the browser logout runs
        // directly.
        sessionManager.getCredentials(new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onFailure(CredentialsManagerException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                clearSessionAndLogout(LoginManager.this, activity, callback);
            }

            @Override
            public void onSuccess(Credentials result) {
                Intrinsics.checkNotNullParameter(result, "result");
                String refreshToken = result.getRefreshToken();
                if (refreshToken != null) {
                    clearCookiesAndFinish(LoginManager.this, activity, refreshToken, callback);
                } else {
                    clearSessionAndLogout(LoginManager.this, activity, callback);
                }
            }
        });
    }

    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

}
