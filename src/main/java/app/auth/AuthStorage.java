/*
 * Persists the login state kept between sessions: Auth0 credentials through
 * SecureCredentialsManager, encrypted copies of access tokens, the token lifetime and issue time,
 * an encrypted customer id, and an SSO-extension flag. Secrets are encrypted by a
 * CompatibilityCheck helper, Base64-encoded and stored as strings; reads reverse those steps and,
 * after logging, turn a CryptoException or bad Base64 into "" or null. initSessionManager must run
 * before saveCredentials or clearSession, which otherwise throw
 * UninitializedPropertyAccessException. AccessTokenUtil reads the stored iat, customer id and SSO
 * flag to judge newly received credentials.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.log.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.auth0.android.result.Credentials;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;

import com.auth0.android.authentication.AuthenticationAPIClient;

import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;

public final class AuthStorage {
    public static final Companion companion = new Companion(null);
    private static final String tag = AuthStorage.class.getSimpleName();
    /**
     * Encrypts the token copy kept through AuthPreferences; saveAccessToken and
     * getSavedAccessToken both use it, so the ciphertext is read back by the helper that wrote it.
     */
    private final CompatibilityCheck accessTokenCrypto;
    /**
     * Paired helper for saveEncryptionCustomerId and loadEncryptionCustomerId.
     */
    private final CompatibilityCheck customerIdCrypto;
    private final Context mContext;
    /**
     * Assigned only by initSessionManager and null until then.
     */
    private SecureCredentialsManager mManager;
    /**
     * Paired helper for saveAuth0AccessToken and getAuth0AccessToken.
     */
    private final CompatibilityCheck sessionTokenCrypto;

    public AuthStorage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.mContext = context;
        // Each helper gets its own storage file, but all three are given the same key alias
        // string.
        SharedPreferencesStorage customerIdStore = new SharedPreferencesStorage(context, "auth0_prefs_crypto");
        this.customerIdCrypto = new CompatibilityCheck(context, customerIdStore, "auth0_prefs_crypto_key");
        SharedPreferencesStorage accessTokenStore = new SharedPreferencesStorage(context, "auth0_prefes_crypto_at");
        this.accessTokenCrypto = new CompatibilityCheck(context, accessTokenStore, "auth0_prefs_crypto_key");
        SharedPreferencesStorage sessionTokenStore = new SharedPreferencesStorage(context, "auth0_prefes_crypto_atcu");
        this.sessionTokenCrypto = new CompatibilityCheck(context, sessionTokenStore, "auth0_prefs_crypto_key");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final SecureCredentialsManager initSessionManager(AuthenticationAPIClient apiClient) {
        Intrinsics.checkNotNullParameter(apiClient, "apiClient");
        // Each call builds a new manager and replaces any earlier one held in mManager.
        SharedPreferencesStorage preferenceStore = new SharedPreferencesStorage(this.mContext, "com.zennolor.avc.diga.moj.auth0");
        SecureCredentialsManager sessionManager = new SecureCredentialsManager(this.mContext, apiClient, preferenceStore);
        this.mManager = sessionManager;
        return sessionManager;
    }

    public final void saveCredentials(Credentials credentials) {
        Intrinsics.checkNotNullParameter(credentials, "credentials");
        // The encrypted copy and the lifetime are written before the manager check, so without a
        // manager they are stored even though the exception below stops the rest.
        saveAccessToken(credentials.getAccessToken());
        saveAccessTokenEnabledSeconds(credentials);
        SecureCredentialsManager sessionManager = this.mManager;
        if (sessionManager == null) {
            // Throws UninitializedPropertyAccessException, so the null assignment is never
            // reached.
            Intrinsics.throwUninitializedPropertyAccessException("mManager");
            sessionManager = null;
        }
        sessionManager.saveCredentials(credentials);
        // Customer id and iat are parsed in separate try blocks, so a missing claim in one does
        // not skip the other; a failure leaves the earlier stored value in place.
        try {
            String encryptionCustomerId = AccessTokenUtil.parser.getEncryptionCustomerId(credentials.getAccessToken());
            saveEncryptionCustomerId(encryptionCustomerId);
        } catch (JSONException e) {
            Logger.error(tag, "saveCredentials getEncryptionCustomerIdFromAccessToken failed, e=" + e.getLocalizedMessage());
        }
        try {
            // This overwrites the stored iat, so AccessTokenUtil.hasIssuedAtMismatch compares
            // against the previous token only when it is called before this method.
            long issuedMillis = AccessTokenUtil.parser.getIssuedMillis(credentials);
            putAccessTokenIatMillis(issuedMillis);
        } catch (JSONException e) {
            Logger.error(tag, "saveCredentials getAccessTokenIatMillisFromCredentials failed, e=" + e.getLocalizedMessage());
        }
    }

    private final void saveAccessTokenEnabledSeconds(Credentials credentials) {
        try {
            AccessTokenUtil.TokenParser tokenParser = AccessTokenUtil.parser;
            int issuedSeconds = tokenParser.getIssuedSeconds(credentials);
            // Lifetime is exp minus iat in seconds; e.g. exp 4,600 and iat 1,000 store 3,600. If
            // either claim is missing, nothing is written and the old value stays.
            putAccessTokenEnabledSeconds(tokenParser.getExpirySeconds(credentials) - issuedSeconds);
        } catch (JSONException e) {
            Logger.error(tag, "saveAccessTokenEnabledSeconds failed, e=" + e.getLocalizedMessage());
        }
    }

    public final void clearSession() {
        SecureCredentialsManager sessionManager = this.mManager;
        if (sessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mManager");
            sessionManager = null;
        }
        // Clears the manager credentials, the AuthPreferences copy, the lifetime and the iat. The
        // customer id, the SSO flag and the token from saveAuth0AccessToken stay, so
        // isSameEncryptionCustomerId compares the next login with the last stored id.
        sessionManager.clearCredentials();
        clearEncryptedAccessToken();
        clearAccessTokenEnabledSeconds();
        clearAccessTokenIatMillis();
    }

    public final void saveAuth0AccessToken(String accessToken) {
        Intrinsics.checkNotNullParameter(accessToken, "accessToken");
        Context context = this.mContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.zennolor.avc.diga.moj.auth0.myApp", 0);
        try {
            CompatibilityCheck compatibilityCheck = this.sessionTokenCrypto;
            byte[] bytes = accessToken.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            // Flag 0 is Base64.DEFAULT, matching the decode in getAuth0AccessToken; on failure the
            // previous stored value stays.
            String encodeToString = Base64.encodeToString(compatibilityCheck.encrypt(bytes), 0);
            sharedPreferences.edit().putString("access_token", encodeToString).apply();
        } catch (CryptoException | IllegalArgumentException e) {
            Logger.error(tag, "saveAccessToken failed, e=" + e.getLocalizedMessage());
        }
    }

    public final void clearAuth0AccessToken() {
        Context context = this.mContext;
        context.getSharedPreferences("com.zennolor.avc.diga.moj.auth0.myApp", 0).edit().remove("access_token").apply();
    }

    public final String getAuth0AccessToken() {
        String str;
        Context context = this.mContext;
        String str2 = "";
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.zennolor.avc.diga.moj.auth0.myApp", 0);
        String string = sharedPreferences.getString("access_token", "");
        // A null or blank stored value means nothing was saved and yields "".
        if ((string == null || StringsKt.isBlank(string)) ? false : true) {
            try {
                // Bad Base64 throws IllegalArgumentException, which the catch below handles
                // alongside CryptoException; either yields "".
                byte[] decode = Base64.decode(string, 0);
                CompatibilityCheck compatibilityCheck = this.sessionTokenCrypto;
                byte[] decrypt = compatibilityCheck.decrypt(decode);
                Intrinsics.checkNotNullExpressionValue(decrypt, "mCryptoUtil_accessToken_\u2026monUrl.decrypt(encrypted)");
                str = new String(decrypt, Charsets.UTF_8);
            } catch (CryptoException | IllegalArgumentException e) {
                Logger.error(tag, "restoreAccessToken failed, e=" + e.getLocalizedMessage());
                return str2;
            }
        } else {
            str = "";
        }
        str2 = str;
        return str2;
    }

    private final void saveAccessToken(String accessToken) {
        try {
            CompatibilityCheck compatibilityCheck = this.accessTokenCrypto;
            byte[] bytes = accessToken.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            // Uses the same Base64 flag that getSavedAccessToken decodes with; on failure the
            // earlier copy in AuthPreferences stays.
            String encodeToString = Base64.encodeToString(compatibilityCheck.encrypt(bytes), 0);
            AuthPreferences.Factory factory = AuthPreferences.factory;
            AuthPreferences create = factory.create(this.mContext);
            Intrinsics.checkNotNullExpressionValue(encodeToString, "encryptedEncoded");
            create.putEncryptedAccessToken(encodeToString);
        } catch (CryptoException | IllegalArgumentException e) {
            Logger.error(tag, "saveAccessToken failed, e=" + e.getLocalizedMessage());
        }
    }

    /**
     * Same contract as getAuth0AccessToken: "" when absent or when decoding or decryption fails.
     */
    public final String getSavedAccessToken() {
        String str = "";
        String encryptedAccessToken = AuthPreferences.factory.create(this.mContext).getEncryptedAccessToken();
        boolean z = false;
        // AuthPreferences returns "" when nothing was saved, which counts as blank here and skips
        // decryption.
        if (encryptedAccessToken == null || StringsKt.isBlank(encryptedAccessToken)) {
            z = true;
        }
        if (!z) {
            try {
                byte[] decode = Base64.decode(encryptedAccessToken, 0);
                CompatibilityCheck compatibilityCheck = this.accessTokenCrypto;
                byte[] decrypt = compatibilityCheck.decrypt(decode);
                Intrinsics.checkNotNullExpressionValue(decrypt, "mCryptoUtil_accessToken.decrypt(encrypted)");
                str = new String(decrypt, Charsets.UTF_8);
            } catch (CryptoException | IllegalArgumentException e) {
                Logger.error(tag, "restoreAccessToken failed, e=" + e.getLocalizedMessage());
            }
        }
        return str;
    }

    private final void clearEncryptedAccessToken() {
        // Removes only the token key from the AuthPreferences file.
        AuthPreferences.factory.create(this.mContext).clear();
    }

    private final void putAccessTokenEnabledSeconds(int i10) {
        Context context = this.mContext;
        // The lifetime, iat, customer id and SSO flag share this one preference file, separate
        // from the Auth0 manager's store and the token files.
        context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).edit().putInt("access_token_enabled_seconds", i10).apply();
    }

    public final int getTokenLifetime() {
        Context context = this.mContext;
        // Returns 0 when no lifetime was stored or after clearSession.
        return context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).getInt("access_token_enabled_seconds", 0);
    }

    private final void clearAccessTokenEnabledSeconds() {
        Context context = this.mContext;
        context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).edit().remove("access_token_enabled_seconds").apply();
    }

    private final void putAccessTokenIatMillis(long j10) {
        Context context = this.mContext;
        context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).edit().putLong("access_token_iat_millis", j10).apply();
    }

    /**
     * -1 means no value is stored; hasIssuedAtMismatch relies on a negative value meaning "no earlier
     * token".
     */
    public final long getAccessTokenIatMillis() {
        Context context = this.mContext;
        return context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).getLong("access_token_iat_millis", -1L);
    }

    private final void clearAccessTokenIatMillis() {
        Context context = this.mContext;
        context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).edit().remove("access_token_iat_millis").apply();
    }

    public final void saveEncryptionCustomerId(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        Context context = this.mContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0);
        try {
            CompatibilityCheck compatibilityCheck = this.customerIdCrypto;
            byte[] bytes = id.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            String encodeToString = Base64.encodeToString(compatibilityCheck.encrypt(bytes), 0);
            // An encryption failure is logged and leaves the old stored id in place.
            sharedPreferences.edit().putString("encryption_customer_id", encodeToString).apply();
        } catch (CryptoException | IllegalArgumentException e) {
            Logger.error(tag, "saveEncryptionCustomerId failed, e=" + e.getLocalizedMessage());
        }
    }

    public final String loadEncryptionCustomerId() {
        String str;
        Context context = this.mContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0);
        // A null default separates "never saved" from a stored value, so unlike the token readers
        // this method returns null rather than "".
        String string = sharedPreferences.getString("encryption_customer_id", null);
        if (string != null) {
            try {
                byte[] decode = Base64.decode(string, 0);
                CompatibilityCheck compatibilityCheck = this.customerIdCrypto;
                byte[] decrypt = compatibilityCheck.decrypt(decode);
                Intrinsics.checkNotNullExpressionValue(decrypt, "mCryptoUtil.decrypt(encrypted)");
                str = new String(decrypt, Charsets.UTF_8);
            } catch (CryptoException | IllegalArgumentException e) {
                Logger.error(tag, "restoreEncryptionCustomerId failed, e=" + e.getLocalizedMessage());
                return null;
            }
        } else {
            str = null;
        }
        return str;
    }

    public final void markSsoExtensionExecuted() {
        Context context = this.mContext;
        // Read by AccessTokenUtil.needsSsoLogin and shouldClearSsoFlag; once set, needsSsoLogin
        // returns false for every token.
        context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).edit().putBoolean("is_executed_sso_extension", true).apply();
    }

    public final void clearSsoExtensionFlag() {
        Context context = this.mContext;
        // Removing the key restores the false default of isSsoExtensionExecuted.
        context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).edit().remove("is_executed_sso_extension").apply();
    }

    public final boolean isSsoExtensionExecuted() {
        Context context = this.mContext;
        return context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).getBoolean("is_executed_sso_extension", false);
    }

    public final void clearEncryptionCustomerId() {
        Context context = this.mContext;
        // After removal loadEncryptionCustomerId returns null, and isSameEncryptionCustomerId then
        // accepts any customer id.
        context.getSharedPreferences("com.zennolor.avc.diga.moj.AuthPrefs", 0).edit().remove("encryption_customer_id").apply();
    }
}
