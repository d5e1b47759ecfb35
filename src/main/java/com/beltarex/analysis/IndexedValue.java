/*
 * Pairs a DupStats value with an int index; both fields are set once.
 */
package com.beltarex.analysis;

import com.beltarex.duplicates.DupStats;

final class IndexedValue {
   final int index;
   final DupStats value;

   IndexedValue(final int index, final DupStats value ) {
      this.index = index;
      this.value = value;
   }
}
