package com.garrobex.camera.system.capture.burst;

import java.util.Comparator;

public interface RankedItem {

    long getPrimaryKey();

    long getSecondaryKey();

    /**
     * Ranked items are compared by their primary key when both primary keys are positive,
     * and then by their secondary key. Null items sort last.
     */
    class RankComparator
            implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // Arguments that are not RankedItem throw ClassCastException. Nulls pass through to
            // compareItems.
            return compareItems((RankedItem) o1, (RankedItem) o2);
        }

        /**
         * Explicit comparisons avoid subtraction, which could overflow when the result is narrowed
         * to int.
         */
        private static int compareLongs(long l1, long l2) {
            final int lessThan = -1;
            final int equalTo = 0;
            final int greaterThan = 1;
            if (l1 < l2) {
                return lessThan;
            }
            if (l1 > l2) {
                return greaterThan;
            }
            return equalTo;
        }

        public int compareItems(RankedItem item1, RankedItem item2) {
            int result = 0;
            if ((item1 == null) && (item2 == null)) {
                result = 0;
            } else if (item1 == null) {
                result = 1;
            } else if (item2 == null) {
                result = -1;
            } else {
                // Items with a positive primary key rank above items without one, as in the
                // newest-first store order; items that both lack one compare by secondary key only.
                if ((item1.getPrimaryKey() > 0) && (item2.getPrimaryKey() > 0)) {
                    result = compareLongs(item1.getPrimaryKey(), item2.getPrimaryKey());
                    if (result == 0) {
                        // Primary keys are equal, delegate to secondary key.
                        result = compareLongs(item1.getSecondaryKey(), item2.getSecondaryKey());
                    }
                } else if (item1.getPrimaryKey() > 0) {
                    result = 1;
                } else if (item2.getPrimaryKey() > 0) {
                    result = -1;
                } else {
                    // Primary key rank impossible, delegate to secondary key.
                    result = compareLongs(item1.getSecondaryKey(), item2.getSecondaryKey());
                }
            }
            return result;
        }
    }

}
