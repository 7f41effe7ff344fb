package app.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Base class for context elements: keeps the element's [CoroutineContext.Key]
 * and uses the default [get] and [fold] implementations.
 */
public abstract class AbstractContextElement implements CoroutineContext.Element {
	/**
	 * Fixed at construction and returned by getKey. The get and fold below delegate to the element
	 * defaults, so matching goes by this key.
	 */
	private final CoroutineContext.Key<?> key;

	public AbstractContextElement(CoroutineContext.Key<?> key) {
		this.key = key;
	}

	@Override
	public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
		return CoroutineContext.Element.DefaultImpls.get(this, key);
	}

	@Override
	public CoroutineContext.Key<?> getKey() {
		return key;
	}

	@Override
	public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
		return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
	}
}
