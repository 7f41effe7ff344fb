package app.context;

import kotlin.coroutines.CoroutineContext;

/**
 * Receives a result value and exposes the [CoroutineContext] it belongs to.
 */
public interface ContextHolder<T> {
	
	public CoroutineContext getContext();
	/**
	 * Takes Object rather than T, so the value's type is not checked at compile time.
	 */
	public void deliver(Object value);
	
}
