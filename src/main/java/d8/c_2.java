package d8;

import b8.g_2;
import java.io.Serializable;

public abstract class c_2 {

	public static final a_2 f = new a_2(null);
	private static final c_2 g = v7.b_2.a.b();

	public static final c_2 a() {
		return g;
	}

	public abstract int b();

	public static final class a_2 extends c_2 implements Serializable {

		@Override
		public int b() {
			// This delegates to g. If g were itself an a_2, the call would recurse without end.
			return c_2.a().b();
		}

		private a_2() {
			super();
		}

		/**
		 * marker is ignored. It only gives callers a way to reach the private constructor.
		 */
		public a_2(g_2 marker) {
			this();
		}
	}

}
