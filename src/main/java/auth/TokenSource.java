package auth;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

/**
 * Token來源
 */
@KeepForSdk
public interface TokenSource {

    /**
     * Token來源的監聽器
     */
    @KeepForSdk
    interface TokenListener {

    }

    /**
     * 註冊監聽器
     *
     * @param listener 監聽器
     */
    @KeepForSdk
    void requestToken(TokenListener listener);

    /**
     * 以Task取得Token
     *
     * @return Token的Task
     */
    @KeepForSdk
    Task<String> fetchToken();

    /**
     * 取得Token
     *
     * @return Token
     */
    @KeepForSdk
    String getToken();
}
