/*
 * Provides a Kotlin platform random whose getImpl returns the object held in implStorage, checked
 * non-null and cast to java.util.Random.
 */
package d8;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

public final class b_2 extends AbstractPlatformRandom {

	@Override
	public Random getImpl() {
		Object object = this.implStorage.get();
		Intrinsics.checkNotNullExpressionValue(object, "implStorage.get()");
		return (Random)object;
	}

	private final b_2$a implStorage = new b_2$a();
}
