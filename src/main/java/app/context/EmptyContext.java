package app.context;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * An empty coroutine context.
 */
public final class EmptyContext implements CoroutineContext , Serializable{

	/**
	 * Private so EMPTY stays the only instance built here; get always gives null and fold returns
	 * initial unchanged.
	 */
	private EmptyContext(){
		
	}
	
    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key){
    	return null;
    }
	
	@Override
	public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation){
		return (R)initial;
	}

	/**
	 * Adding to the empty context gives the other context itself.
	 */
	@Override
	public CoroutineContext plus(CoroutineContext context){
		return context;
	}

	/**
	 * Nothing to remove, so the empty context is returned.
	 */
	@Override
	public CoroutineContext minusKey(CoroutineContext.Key<?> key){
		return this;
	}
	
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
    
    public static final EmptyContext EMPTY = new EmptyContext();

}
