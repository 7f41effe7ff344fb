/*
 * Keeps one encrypted access-token string in a private SharedPreferences file. AuthStorage
 * encrypts and Base64-encodes the token, obtains an instance through Factory.create and writes it
 * with putEncryptedAccessToken; getEncryptedAccessToken and clear serve its restore and
 * clearSession paths. Instances hold only the Context and reopen the preferences on every call, so
 * separate instances see the same data.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AuthPreferences {
    public static final Factory factory = new Factory(null);
    private final String hashKey;
    private Context mContext;
    private final String preferenceName = "AuthPreference";
    private final String tokenKey = "encryption_access_token";

    public AuthPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.hashKey = "access_token_hash";
        this.mContext = context;
    }

    private final SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(this.preferenceName, 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "mContext.getSharedPrefer\u2026ME, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final AuthPreferences create(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return new AuthPreferences(context);
        }
    }

    public final String getEncryptedAccessToken() {
        // Returns "" when nothing was written or after clear; AuthStorage.getSavedAccessToken
        // treats a blank value as absent.
        return getPreferences().getString(this.tokenKey, "");
    }

    public final void putEncryptedAccessToken(String encryptedAccessToken) {
        Intrinsics.checkNotNullParameter(encryptedAccessToken, "encryptedAccessToken");
        // apply writes asynchronously and reports no failure.
        getPreferences().edit().putString(this.tokenKey, encryptedAccessToken).apply();
    }

    public final void clear() {
        // Removes only the token key and leaves other entries in the file.
        getPreferences().edit().remove(this.tokenKey).apply();
    }
}
