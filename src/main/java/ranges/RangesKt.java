/*
 * Public entry point whose static methods forward their arguments unchanged to the same-named
 * methods of RangesInternal, so results and exceptions match those methods. Redeclaring each
 * method here hides the inherited one.
 */
package ranges;

import kotlin.ranges.IntProgression;

public final class RangesKt extends RangesInternal {
   public static int coerceAtLeast(int value, int minimumValue) {
      return RangesInternal.coerceAtLeast(value, minimumValue);
   }

   public static long coerceAtLeast(long value, long minimumValue) {
      return RangesInternal.coerceAtLeast(value, minimumValue);
   }

   public static int coerceAtMost(int value, int maximumValue) {
      return RangesInternal.coerceAtMost(value, maximumValue);
   }

   public static long coerceAtMost(long value, long maximumValue) {
      return RangesInternal.coerceAtMost(value, maximumValue);
   }

   /**
    * Throws just as the helper does when the minimum is greater than the maximum.
    */
   public static int coerceIn(int value, int minimumValue, int maximumValue) {
      return RangesInternal.coerceIn(value, minimumValue, maximumValue);
   }

   public static long coerceIn(long value, long minimumValue, long maximumValue) {
      return RangesInternal.coerceIn(value, minimumValue, maximumValue);
   }

   public static IntProgression downTo(int from, int to) {
      return RangesInternal.downTo(from, to);
   }

   public static IntProgression step(IntProgression progression, int step) {
      return RangesInternal.step(progression, step);
   }

   /**
    * until(from, Integer.MIN_VALUE) returns the shared empty range rather than a new instance.
    */
   public static IntRange until(int from, int to) {
      return RangesInternal.until(from, to);
   }
}
