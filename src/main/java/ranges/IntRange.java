/*
 * Closed integer range with step 1 built on Kotlin's IntProgression, with a shared empty instance
 * 1..0. A range is empty when its first value exceeds its last, and all empty ranges compare
 * equal.
 */
package ranges;

import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

   public static final Companion Companion = new Companion();
   private static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   public static final IntRange getEmpty() {
      return EMPTY;
   }

   public boolean contains(int value) {
      return this.getFirst() <= value && value <= this.getLast();
   }

   public boolean equals(Object other) {
      if (other instanceof IntRange) {
         // Any two empty ranges are equal whatever their bounds, so 5..3 equals 1..0; otherwise
         // both ends must match.
         if (this.isEmpty() && ((IntRange)other).isEmpty() || (this.getFirst() == ((IntRange)other).getFirst() && this.getLast() == ((IntRange)other).getLast())) {
            return true;
         }
      }

      return false;
   }

   public int hashCode() {
      // Every empty range hashes to -1, keeping hashCode consistent with equals; 2..4 hashes to 2
      // * 31 + 4 = 66.
      return this.isEmpty()?-1:this.getFirst() * 31 + this.getLast();
   }

   public Integer getEndInclusive() {
      return this.getLast();
   }

   public boolean isEmpty() {
      return this.getFirst() > this.getLast();
   }

   public Integer getStart() {
      return this.getFirst();
   }

   public String toString() {
      return this.getFirst() + ".." + this.getLast();
   }

   public static final class Companion {
      private Companion() {
      }

      public final IntRange getEmptyRange() {
         return IntRange.getEmpty();
      }
   }
}
