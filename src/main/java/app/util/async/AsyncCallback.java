package app.util.async;

import com.auth0.android.Auth0Exception;

/**
 * Result receiver whose errors are limited to Auth0Exception subtypes.
 */
public interface AsyncCallback<T, U extends Auth0Exception> {

  public void onSuccess(T result);

  public void onError(U exception);

}
