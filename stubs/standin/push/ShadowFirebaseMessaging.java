// Stand-in for Firebase Cloud Messaging's token service (its servers can't be reached here, nor the app
// registered with them): a Robolectric shadow of FirebaseMessaging whose getToken answers this installation's
// push token, made at random on first asking and kept in the app's own storage, one token an installation.
package standin.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Shadow of {@link FirebaseMessaging}: getInstance needs no Firebase app, getToken answers the installation's token. */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken() {
        SharedPreferences store = RuntimeEnvironment.getApplication()
                .getSharedPreferences("standin.fcm", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            store.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
