package d8;

import b8.k_2;

import java.util.Random;

public final class b_2 extends a_2 {

	@Override
	public Random c() {
		Object object = this.implStorage.get();
		k_2.d(object, "implStorage.get()");
		// The cast assumes implStorage always holds a Random.
		return (Random)object;
	}

	private final b_2$a implStorage = new b_2$a();
}
