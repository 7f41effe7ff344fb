/*
 * Abstract int source with one shared default, taken once from Kotlin's platform implementations
 * when the class loads. The nested serializable subclass a_2 forwards each b() call to that shared
 * instance.
 */
package d8;

import java.io.Serializable;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class c_2 {

	public static final a_2 f = new a_2(null);
	private static final c_2 g = PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();

	public static final c_2 a() {
		return g;
	}

	public abstract int b();

	public static final class a_2 extends c_2 implements Serializable {

		@Override
		public int b() {
			return c_2.a().b();
		}

		private a_2() {
			super();
		}

		public a_2(DefaultConstructorMarker marker) {
			this();
		}
	}

}
