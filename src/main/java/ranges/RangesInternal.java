/*
 * Static helpers that clamp int and long values and build integer progressions from Kotlin's range
 * classes.
 */
package ranges;

import kotlin.ranges.IntProgression;

class RangesInternal {
   public static int coerceAtLeast(int value, int minimumValue) {
      return value < minimumValue?minimumValue:value;
   }

   public static long coerceAtLeast(long value, long minimumValue) {
      return value < minimumValue?minimumValue:value;
   }

   public static int coerceAtMost(int value, int maximumValue) {
      return value > maximumValue?maximumValue:value;
   }

   public static long coerceAtMost(long value, long maximumValue) {
      return value > maximumValue?maximumValue:value;
   }

   /**
    * Throws IllegalArgumentException when the minimum exceeds the maximum; otherwise coerceIn(15,
    * 0, 10) gives 10 and coerceIn(-3, 0, 10) gives 0.
    */
   public static int coerceIn(int value, int minimumValue, int maximumValue) {
      if(minimumValue > maximumValue) {
         throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue
                 + " is less than minimum " + minimumValue + ".");
      } else if(value < minimumValue) {
         return minimumValue;
      } else {
         return value > maximumValue?maximumValue:value;
      }
   }

   public static long coerceIn(long value, long minimumValue, long maximumValue) {
      if(minimumValue > maximumValue) {
         throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue
                 + " is less than minimum " + minimumValue + ".");
      } else if(value < minimumValue) {
         return minimumValue;
      } else {
         return value > maximumValue?maximumValue:value;
      }
   }

   public static IntProgression downTo(int from, int to) {
      // Counts down by one, so downTo(3, 1) yields 3, 2, 1 and downTo(1, 3) is empty.
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }

   /**
    * Rejects a step that is not positive, then keeps the progression's direction by negating the
    * step for descending ones: downTo(10, 1) with step 3 becomes step -3 and yields 10, 7, 4, 1.
    */
   public static IntProgression step(IntProgression progression, int step) {
      kotlin.ranges.RangesKt.checkStepIsPositive(step > 0, step);
      return IntProgression.Companion.fromClosedRange(progression.getFirst(), progression.getLast(), progression.getStep() <= 0 ? -step : step);
   }

   public static IntRange until(int from, int to) {
      // to - 1 would overflow at Integer.MIN_VALUE, so that case returns the empty range;
      // otherwise until(0, 3) gives 0..2.
      return to <= Integer.MIN_VALUE?IntRange.Companion.getEmptyRange():new IntRange(from, to - 1);
   }
}
