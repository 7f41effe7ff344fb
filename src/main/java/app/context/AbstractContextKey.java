package app.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

/**
 * Used as a base class for context [CoroutineContext.Key] implementations.
 *
 * @param <B> base element type of this element.
 * @param <E> element type identified by this key.
 */
public abstract class AbstractContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
	private final Function1<CoroutineContext.Element, E> safeCast;
	private final CoroutineContext.Key<?> topmostKey;

	/**
	 * @param baseKey base key that identifies elements of base element type [B].
	 * This key could be either topmost key for all context elements or a subkey for a subset of elements.
	 * @param safeCast a cast that either casts [CoroutineContext.Element] to a subtype [E] this element, or returns `null`.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public AbstractContextKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
		this.safeCast = (Function1<CoroutineContext.Element, E>) (Function1) safeCast;
		// A key built on another AbstractContextKey takes over that key's topmost key. A chain of
		// subkeys therefore shares one root, and isSubKey stays a single comparison.
		this.topmostKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey<?, ?>) baseKey).topmostKey : baseKey;
	}

	/**
	 * Returns `true` if the specified [key] is a sub-key of this key.
	 * This operation is O(1).
	 */
	public final boolean isSubKey(CoroutineContext.Key<?> key) {
		// Identity comparison: true for this key itself or the root base key, never for a sibling
		// subkey.
		return key == this || topmostKey == key;
	}

	/**
	 * Casts the [element] to element type of this key [E],
	 * or returns `null` if it is not an instance of [E].
	 */
	public final E tryCast(CoroutineContext.Element element) {
		return safeCast.invoke(element);
	}
}
