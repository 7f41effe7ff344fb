/*
 * Reads claims from the payload of a JWT access token and compares them with values AuthStorage
 * keeps, to judge whether new credentials belong to the same customer, were reissued, or call for
 * SSO handling. Every public check first decodes the payload through parsePayload, then reads
 * either a top-level claim (exp, iat) or a field of the nested app_metadata object. TokenParser
 * holds no fields and is shared as the static parser instance. The checks that take an AuthStorage
 * read what AuthStorage.saveCredentials and the SSO flag methods wrote earlier. A missing claim
 * surfaces as JSONException, which some methods log and turn into a fixed answer while others pass
 * it on to the caller.
 */
package app.auth;

import android.util.Base64;

import app.log.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.auth0.android.result.Credentials;

import kotlin.text.Charsets;
import kotlin.text.Regex;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessTokenUtil {
    /**
     * Key of the app_metadata field holding the encrypted customer id; read by
     * getEncryptionCustomerId.
     */
    private static final String extInfoEncryptionIdMember;
    /**
     * Single shared instance; TokenParser keeps no state, so callers share nothing through it.
     */
    public static final TokenParser parser = new TokenParser(null);
    /**
     * Log tag used by the methods that catch JSONException and return a fixed value.
     */
    private static final String tag = AccessTokenUtil.class.getSimpleName();

    static {
        extInfoEncryptionIdMember = "member_user_id";
    }

    public static final class TokenParser {
        private TokenParser() {
        }

        /**
         * The marker argument is ignored (the field above passes null); this constructor only
         * delegates to the private one.
         */
        public TokenParser(DefaultConstructorMarker marker) {
            this();
        }

        // Decodes the payload (second part) of a JWT access token.
        private final JSONObject parsePayload(String str) throws JSONException {
            boolean z;
            // An empty token skips decoding and falls through to the JSONException at the end.
            if (str.length() > 0) {
                z = true;
            } else {
                z = false;
            }
            if (z) {
                // A token needs at least three dot-separated segments (header, payload,
                // signature); fewer segments also end in the JSONException below.
                String[] split = new Regex("\\.").split(str, 0).toArray(new String[0]);
                if (split.length > 2) {
                    // URL_SAFE matches the base64url alphabet used in JWT segments. Malformed
                    // Base64 throws IllegalArgumentException rather than JSONException, and a
                    // payload that is not a JSON object makes the JSONObject constructor throw
                    // JSONException.
                    byte[] decode = Base64.decode(split[1], Base64.URL_SAFE);
                    Intrinsics.checkNotNullExpressionValue(decode, "decode(base64DataText, Base64.DEFAULT)");
                    return new JSONObject(new String(decode, Charsets.UTF_8));
                }
            }
            throw new JSONException("accessToken is empty");
        }

        private final JSONObject parseCredentialsPayload(Credentials credentials) throws JSONException {
            // Applies the same decoding to the access token held in the Auth0 Credentials.
            return parsePayload(credentials.getAccessToken());
        }

        private final String getSsoExpire(String str) throws JSONException {
            // getJSONObject and getString throw JSONException when the namespaced app_metadata
            // object or its sso_expire field is missing, so needsSsoLogin and shouldClearSsoFlag
            // fail the same way.
            JSONObject jSONObject = parsePayload(str).getJSONObject("https://club.panasonic.jp/userinfo/app_metadata");
            String string = jSONObject.getString("sso_expire");
            Intrinsics.checkNotNullExpressionValue(string, "jsonObject.getString(TAG\u2026_APP_METADATA_SSO_EXPIRE)");
            return string;
        }

        public final int getExpirySeconds(Credentials credentials) throws JSONException {
            Intrinsics.checkNotNullParameter(credentials, "credentials");
            // JSONObject.getString turns a numeric claim into its decimal text, which parseInt
            // then reads; a value outside int range throws NumberFormatException.
            String string = parseCredentialsPayload(credentials).getString("exp");
            Intrinsics.checkNotNullExpressionValue(string, "jsonObject.getString(TAG_ACCESS_TOKEN_EXP)");
            return Integer.parseInt(string);
        }

        public final int getIssuedSeconds(Credentials credentials) throws JSONException {
            Intrinsics.checkNotNullParameter(credentials, "credentials");
            // iat is read the same way as exp, in seconds since the epoch.
            String string = parseCredentialsPayload(credentials).getString("iat");
            Intrinsics.checkNotNullExpressionValue(string, "jsonObject.getString(TAG_ACCESS_TOKEN_IAT)");
            return Integer.parseInt(string);
        }

        public final long getIssuedMillis(Credentials credentials) throws JSONException {
            Intrinsics.checkNotNullParameter(credentials, "credentials");
            // The multiplication is done in long so it cannot overflow int; e.g. iat 1,000 gives
            // 1,000,000 ms, the unit of Calendar time and of the value AuthStorage stores.
            long j10 = 1000;
            String string = parseCredentialsPayload(credentials).getString("iat");
            Intrinsics.checkNotNullExpressionValue(string, "jsonObject.getString(TAG_ACCESS_TOKEN_IAT)");
            return Long.parseLong(string) * j10;
        }

        public final String getCommonUri(String accessToken) {
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            try {
                // A missing app_metadata or common_content_uri ends in the catch, so callers get
                // null instead of an exception.
                return parsePayload(accessToken).getJSONObject("https://club.panasonic.jp/userinfo/app_metadata").getString("common_content_uri");
            } catch (JSONException e) {
                Logger.error(AccessTokenUtil.tag, "getCommonContentUriFromAccessToken failed, e=" + e.getLocalizedMessage());
                return null;
            }
        }

        public final String getEncryptionCustomerId(String accessToken) throws JSONException {
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            // Unlike getCommonUri, failures propagate as JSONException; isSameEncryptionCustomerId
            // and AuthStorage.saveCredentials catch and log them.
            String string = parsePayload(accessToken).getJSONObject("https://club.panasonic.jp/userinfo/app_metadata").getString(AccessTokenUtil.extInfoEncryptionIdMember);
            Intrinsics.checkNotNullExpressionValue(string, "jsonObject.getString(EXT\u2026NFO_ENCRYPTION_ID_MEMBER)");
            return string;
        }

        // True when a stored iat exists, differs from the token's iat and the token was issued more than 30 minutes ago.
        public final boolean hasIssuedAtMismatch(Credentials credentials, AuthStorage storage) {
            Intrinsics.checkNotNullParameter(credentials, "credentials");
            Intrinsics.checkNotNullParameter(storage, "storage");
            long timeInMillis = Calendar.getInstance().getTimeInMillis();
            boolean z = true;
            try {
                long issuedMillis = getIssuedMillis(credentials);
                long accessTokenIatMillis = storage.getAccessTokenIatMillis();
                // The -1 default (never saved, or removed by clearSession) leaves nothing to
                // compare against, so no mismatch is reported.
                if (accessTokenIatMillis < 0) {
                    return false;
                }
                if (issuedMillis == accessTokenIatMillis) {
                    z = false;
                } else if (Math.abs(timeInMillis - issuedMillis) <= 1800000) {
                    z = false;
                }
                return z;
            } catch (JSONException e) {
                Logger.error(AccessTokenUtil.tag, "getAccessTokenIatMillisFromCredentials failed, e=" + e.getLocalizedMessage());
                return false;
            }
        }

        public final boolean isSameEncryptionCustomerId(Credentials credentials, AuthStorage storage) {
            Intrinsics.checkNotNullParameter(credentials, "credentials");
            Intrinsics.checkNotNullParameter(storage, "storage");
            try {
                String encryptionCustomerId = getEncryptionCustomerId(credentials.getAccessToken());
                String loadEncryptionCustomerId = storage.loadEncryptionCustomerId();
                // A missing stored id counts as the same customer; loadEncryptionCustomerId
                // returns null when nothing was saved, after clearEncryptionCustomerId, and when
                // decryption fails.
                if (loadEncryptionCustomerId == null || Intrinsics.areEqual(encryptionCustomerId, loadEncryptionCustomerId)) {
                    return true;
                }
                return false;
            } catch (JSONException e) {
                Logger.error(AccessTokenUtil.tag, "isSameEncryptionCustomerId getEncryptionCustomerIdFromAccessToken failed, e=" + e.getLocalizedMessage());
                return false;
            }
        }

        public final boolean shouldClearSsoFlag(String accessToken, AuthStorage storage) throws JSONException {
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(storage, "storage");
            // A missing sso_expire claim propagates JSONException to the caller.
            String ssoExpire = getSsoExpire(accessToken);
            boolean z11 = true;
            // True only when sso_expire is neither "expiring" nor "shorter" and the extension flag
            // is set; e.g. "expiring" with the flag set gives false, any other value with the flag
            // set gives true.
            if (Intrinsics.areEqual(ssoExpire, "expiring") || Intrinsics.areEqual(ssoExpire, "shorter") || !storage.isSsoExtensionExecuted()) {
                z11 = false;
            }
            return z11;
        }

        public final boolean needsSsoLogin(String accessToken, AuthStorage storage) throws JSONException {
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(storage, "storage");
            String ssoExpire = getSsoExpire(accessToken);
            boolean z11 = false;
            // True when sso_expire is "expiring" or "shorter" and the flag is unset; after
            // AuthStorage.markSsoExtensionExecuted the same token yields false. Because the flag
            // must be unset here and set in shouldClearSsoFlag, the two methods never both return
            // true.
            if ((Intrinsics.areEqual(ssoExpire, "expiring") || Intrinsics.areEqual(ssoExpire, "shorter")) && !storage.isSsoExtensionExecuted()) {
                z11 = true;
            }
            return z11;
        }
    }
}
