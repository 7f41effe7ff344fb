package bytes;

import okio.SegmentedByteString;

public final class SegmentSearch {
   /**
    * Searches ascending values in [fromIndex, toIndex) and returns the match index or -(insertion
    * point) - 1. For {10, 20, 30} and 25, the result is -3.
    */
   public static final int binarySearch(int[] values, int value, int fromIndex, int toIndex) {
      int low = fromIndex;
      int high = toIndex - 1;

      int index;
      while (true) {
         if (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            int mid = low + high >>> 1;
            int midVal = values[mid];
            if (midVal < value) {
               low = mid + 1;
               continue;
            }

            if (midVal <= value) {
               index = mid;
               break;
            }

            high = mid - 1;
            continue;
         }

         index = -low - 1;
         break;
      }

      return index;
   }

   /**
    * Returns the first index, among the first getSegments$okio().length entries of
    * getDirectory$okio(), whose value exceeds pos.
    * For {3, 7} and pos 3, the result is 1.
    */
   public static final int segmentIndex(SegmentedByteString segmented, int pos) {
      int i = binarySearch(segmented.getDirectory$okio(), pos + 1, 0, segmented.getSegments$okio().length);
      return i < 0 ? ~i : i;
   }
}
