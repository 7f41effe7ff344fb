package d8;

import java.util.Random;

/**
 * Per-thread storage of b_2: each thread gets its own Random on its first get().
 */
final class b_2$a extends ThreadLocal<Random> {

	@Override
	protected Random initialValue() {
		return new Random();
	}
}
