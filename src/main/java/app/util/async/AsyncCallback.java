package app.util.async;

import app.core.AppError;

/**
 * Result receiver whose errors are limited to AppError subtypes.
 */
public interface AsyncCallback<T, U extends AppError> {

  public void onSuccess(T result);

  public void onError(U exception);

}
